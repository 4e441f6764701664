/*
 * Works out a file's sync status for display and carries out operating-system actions by sending
 * text requests to a local socket service through a platform subclass, which instance() picks and
 * caches. getObjectStat resolves the sandbox context and then runs checks in a fixed order:
 * current command, lock, locked children, ignore rules, pending or syncing paths, then read and
 * write capabilities. The first check that matches decides the status. Requests are
 * newline-separated lines ending in "done", passed to the subclass's two abstract send methods,
 * and a two-line reply ending in "done" counts as success. Each async variant wraps its sync twin
 * in a Runnable on BackgroundExecutor.
 */
package norravio.client.nativeos;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import norravio.client.DAO.LockedFileDAO;
import norravio.client.common.BackgroundExecutor;
import norravio.client.common.DirectoryUtils;
import norravio.client.common.LogUtil;
import norravio.client.common.NSSandboxContainer;
import norravio.client.common.NSSandboxContext;
import norravio.client.common.NorravioPath;
import norravio.client.common.Platform;
import norravio.client.common.SandboxACL;
import norravio.client.common.StringUtils;
import norravio.client.common.exceptions.FatalException;
import norravio.client.context.ICommand;
import norravio.client.context.RuntimeContext;
import norravio.client.gui.Translations;
import norravio.client.helper.NorravioPathHelper;
import norravio.client.helper.WebUrlHelper;

import org.apache.log4j.Logger;

/**
 * 帮助与操作系统进行交互
 *
 */
public abstract class NativeOSHelper {
    private static final Logger logger_ = Logger.getLogger(NativeOSHelper.class);
    private static NativeOSHelper instance_;

    /**
     * Picks the subclass by platform on the first call and caches it. On an unsupported platform
     * instance_ stays null, so every call throws FatalException again.
     */
    public static NativeOSHelper instance() {
        if (instance_ == null) {
            if (Platform.isLinux()) {
                instance_ = LinuxHelper.instance();
            } else if (Platform.isOSX()) {
                instance_ = OSXHelper.instance();
            } else {
                throw new FatalException("We didn't implement NativeOSHelper on other platforms");
            }
        }

        return instance_;
    }


    /**
     * A mutable status result. In the shown code payload is set only for LOCKED, where it holds
     * the locker's display name; it is null otherwise.
     */
    public final static class ObjectState {
        public EObjectStatus stat;
        public String payload;

        public ObjectState(EObjectStatus stat) {
            this(stat, null);
        }

        public ObjectState(EObjectStatus stat, String payload) {
            this.stat = stat;
            this.payload = payload;
        }
    }

    /**
     * 获取给定路径的同步状态信息
     */
    public static ObjectState getObjectStat(File absPath) {
        // The default protocol version 2 turns on the LOCKED status and the readable-ancestor
        // handling in the NorravioPath overload.
        return getObjectStat(absPath, 2);
    }

    public static ObjectState getObjectStat(File absPath, int reqVer) {
        // A path whose sandbox context is missing or has not finished initialising reports
        // NOT_SYNC without running any of the later checks.
        NSSandboxContext context = NSSandboxContainer.instance().get(absPath);
        if (context != null && context.isInitFinished()) {
            NorravioPath norravioPath = NorravioPath.fromAbsolutePath(context.getName(), absPath);
            return getObjectStat(norravioPath, reqVer);
        }

        return new ObjectState(EObjectStatus.NOT_SYNC);
    }

    /**
     * 获取真正的文件同步状态
     */
    public static ObjectState getObjectStat(NorravioPath absPath) {
        return getObjectStat(absPath, 2);
    }

    /* reqVer 决定返回的同步状态: 只有对于版本>=2的协议, 才返回 locked 状态及只读祖先目录的处理,
     * 否则返回 pending / not_sync. */
    public static ObjectState getObjectStat(NorravioPath path, int reqVer) {

        // Looks the context up by sandbox name. Without a context, nothing else is checked.
        NSSandboxContext context = NSSandboxContainer.instance().get(path.getSandbox());
        if (context == null) {
            return new ObjectState(EObjectStatus.NOT_SYNC);
        }

        ICommand currentCommand = RuntimeContext.getContext().getCurrentCommand();
        // Checked before locks and ACLs. Any path that DirectoryUtils reports as a descendant of
        // the running command's path shows SYNCING, even if it is locked or ignored.
        if (currentCommand != null && DirectoryUtils.isDescendant(path.toAbsolutePath(), currentCommand.getNorravioPath().toAbsolutePath(), true)) {
            return new ObjectState(EObjectStatus.SYNCING);
        }

        LockedFileDAO.LockInfo lockInfo = context.getLockInfo(path);
        if (lockInfo != null) {
            // Callers on protocol versions below 2 cannot show a lock, so a locked file degrades
            // to PENDING for them.
            if (reqVer >= 2) {
                // 这个文件已经被锁定
                String locker = lockInfo.isLockedBythisMachine() ? Translations.getString("FileHistoryWindow.other.myself")
                                                                 : StringUtils.getFriendlyAccount(lockInfo.userName, lockInfo.nickName);
                return new ObjectState(EObjectStatus.LOCKED, locker);
            } else {
                return new ObjectState(EObjectStatus.PENDING);
            }
        }

        // A folder with any locked file beneath it shows PENDING. This comes before the ignore
        // check, so it wins over IGNORED.
        if (context.hasSubFilesLocked(path)) {
            // 如果子文件夹中有文件正在锁定
            return new ObjectState(EObjectStatus.PENDING);
        }

        if (NorravioPathHelper.isIgnoredFSObject(context, path)) {
            return new ObjectState(EObjectStatus.IGNORED);
        }

        // Pending is tested before syncing, so a path present in both sets reports PENDING.
        if (RuntimeContext.getContext().hasPendingPath(path)) {
            return new ObjectState(EObjectStatus.PENDING);
        }

        if (RuntimeContext.getContext().hasSyncingPath(path)) {
            return new ObjectState(EObjectStatus.SYNCING);
        }

        // The capability bits decide the last three outcomes. Without read access, version 2 gives
        // READONLY or NOT_SYNC; with read but no write access the result is READONLY; with both it
        // is SYNCED.
        int caps = context.getPathCaps(path);

        if (!SandboxACL.Caps.hasReadCap(caps)) {
            if (reqVer >= 2) {
                // A directory the user cannot read still shows READONLY when it leads to some
                // readable path beneath it, so the way to shared content stays visible.
                boolean readable = context.isAncestorOfReadablePath(path);
                return new ObjectState(readable ? EObjectStatus.READONLY : EObjectStatus.NOT_SYNC);
            } else {
                return new ObjectState(EObjectStatus.NOT_SYNC);
            }
        }

        if (!SandboxACL.Caps.hasWriteCap(caps)) {
            return new ObjectState(EObjectStatus.READONLY);
        }

        return new ObjectState(EObjectStatus.SYNCED);
    }

    /**
     * 将给定的字符串进行转义处理, 要处理的保留字符有 '\\', '\t', '\n'
     */
    public static String escapeString(String src) {
        // Only backslash, tab and newline are rewritten, so a value holding line breaks fits on a
        // single line of the newline-framed protocol. For example, a value of a, tab, b becomes a,
        // backslash, t, b; unescapeString reverses this.
        StringBuilder sb = new StringBuilder(src.length());
        for (int i = 0; i < src.length(); ++i) {
            char c = src.charAt(i);
            switch (c) {
                case '\n':
                    sb.append('\\').append('n');
                    break;
                case '\t':
                    sb.append('\\').append('t');
                    break;
                case '\\':
                    sb.append('\\').append('\\');
                    break;
                default:
                    sb.append(c);
                    break;
            }
        }

        return sb.toString();
    }

    public static String unescapeString(String src) {
        StringBuilder sb = new StringBuilder(src.length());
        for (int i = 0; i < src.length(); ++i) {
            char c = src.charAt(i);
            switch (c) {
                case '\\': {
                    // A lone backslash at the very end has nothing to escape and is kept as it is.
                    if (i == src.length() - 1) {
                        sb.append(c);
                        break;
                    }

                    c = src.charAt(++i);
                    switch (c) {
                        case 't':
                            sb.append('\t');
                            break;
                        case 'n':
                            sb.append('\n');
                            break;
                        case '\\':
                            sb.append('\\');
                            break;
                        // An unknown escape is logged and the backslash is dropped, so backslash
                        // followed by q decodes to just q.
                        default:
                            logger_.warn("Illegal escaped string " + src + " as " + c + " should not be escaped");
                            sb.append(c);
                            break;
                    }
                }
                // Ends the outer backslash case. The index was already advanced past the escaped
                // character at the ++i above.
                break;
                default:
                    sb.append(c);
                    break;
            }
        }

        return sb.toString();
    }


    /**
     * Shared across threads and set only by syncExit; nothing shown ever resets it.
     */
    private final AtomicBoolean bExiting = new AtomicBoolean(false);

    public boolean isExiting() {
        return bExiting.get();
    }



    /**
     * 以当前文本中的内容作为请求, 发送到后台 socket server 上
     */
    protected abstract String sendReqToSocketServer(String req) throws IOException;

    /**
     * 异步发送数据到后台 socket, 不等待, 返回
     */
    protected abstract void sendReqToSocketServerNoResponse(String req) throws IOException;

    public void syncOpenFileOrURL(String fileOrURL) {
        StringBuilder sb = new StringBuilder();
        // The target is sent as Base64 of its UTF-8 bytes, so any characters, newlines included,
        // cannot break the three-line request (open, payload, done).
        byte[] bytes = StringUtils.stringToUTF8Bytes(fileOrURL);
        sb.append("open\n").append(StringUtils.bytesToBase64String(bytes)).append("\n").append("done\n");

        try {
            sendReqToSocketServerNoResponse(sb.toString());

        } catch (IOException e) {
            // The call is fire-and-forget: a socket failure is only logged, and the caller is not
            // told.
            logger_.info(LogUtil.throwableToString("Socket communication error ", e));
        }
    }

    /**
     *
     * Async version of external app invocation utilities
     *
     */
    public void asyncOpenFileOrURL(final String fileOrURL) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                syncOpenFileOrURL(fileOrURL);
            }
        };

        BackgroundExecutor.instance().execute(task);
    }

    // 调用 app 打开文件
    public abstract void asyncOpenFileWithApp(String filePath);

    public abstract void asyncRefreshNSRoots();

    public abstract void asyncRefreshObjStat(NorravioPath absPath);

    /**
     * 调用系统默认的邮件客户端处理邮件
     */
    public void asyncOpenEmailClient(String body) {
        // Builds a mailto URL with no recipient and the URL-encoded body, then opens it like any
        // other URL.
        String mailto = String.format("mailto:?body=%s", WebUrlHelper.urlPathEncode(body));
        asyncOpenFileOrURL(mailto);
    }

    /**
     * 标记为正在退出
     * @param exitPyDaemon 是否同时通知 python 后台关闭自己
     */
    public void syncExit(boolean exitPyDaemon) {
        // The flag is set before the exit line is sent, so isExiting reports true even when the
        // send fails.
        bExiting.set(true);
        if (exitPyDaemon) {
            syncWriteLinesToSocketSvr("exit");
        }
    }


    public void asyncExit(final boolean exitPyDaemon) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                syncExit(exitPyDaemon);
            }
        };

        BackgroundExecutor.instance().execute(task);
    }

    /**
     * 该方法会将给定的多行发送的给 norravio daemon python 所监听的 socket 服务
     *
     * @return 是否发送成功
     */
    protected boolean syncWriteLinesToSocketSvr(String ... lines) {
        // Each argument becomes one line, followed by a done terminator. For example, migrate_home
        // with /x is sent as three lines: migrate_home, /x and done.
        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
            sb.append(line).append("\n");
        }

        sb.append("done\n");

        try {
            String response = sendReqToSocketServer(sb.toString());
            String[] respLines = response.split("\\r?\\n");
            // String.split drops trailing empty strings, so a reply of ok, newline, done, newline
            // yields the two pieces ok and done and succeeds. A bare done line yields one piece
            // and fails.
            if (respLines.length == 2 && respLines[respLines.length - 1].equals("done")) {
                return true;
            } else {
                logger_.warn("The python daemon returns malformed response " + response);
                return false;
            }
        }
        catch (IOException e) {
            logger_.info(LogUtil.throwableToString("Socket communication error ", e));
            return false;
        }
    }

    public boolean syncNotifyRestart() {
        return syncWriteLinesToSocketSvr("restart");
    }

    public boolean syncNotifyIgnorePathSetting() {
        // The request is sent as two lines: the ignore_paths command and the fixed line dumy.
        return syncWriteLinesToSocketSvr("ignore_paths", "dumy");
    }


    /**
     * 通知 python daemon 迁移指定目录
     */
    public boolean syncNotifyMigrateHome(String newHomeDir) {
        return syncWriteLinesToSocketSvr("migrate_home", newHomeDir);
    }

    /**
     * 通知 python daemon 切换到新的账户
     */
    public boolean syncNotifySwitchAccount(String newAccount) {
        return syncWriteLinesToSocketSvr("switch_account", newAccount);
    }

    /**
     * 通知 python daemon 注销
     */
    public boolean syncNotifyLogout() {
        return syncWriteLinesToSocketSvr("logout");
    }

    /**
     * 通知 python daemon 进行升级
     */
    public boolean syncNotifyUpgrade(File upgradeFile) {
        // The assert runs only when assertions are enabled; the absolute path is sent in any case.
        assert upgradeFile.isAbsolute() : upgradeFile + " is not absolulte";
        return syncWriteLinesToSocketSvr("upgrade", upgradeFile.getAbsolutePath());
    }

    public boolean syncSetDirectoryIcon(final EDirectoryIcon icon, final File dirPath) {
        StringBuilder sb = new StringBuilder();
        sb.append("set_folder_icon\n");
        byte[] bytes = StringUtils.stringToUTF8Bytes(dirPath.getAbsolutePath());
        sb.append(StringUtils.bytesToBase64String(bytes));
        sb.append('\n');
        // The icon keyword goes on its own line after the Base64 path. An icon value that none of
        // these cases match adds no keyword line.
        switch (icon) {
            case NORMAL:
                sb.append("normal\n");
                break;
            case SANDBOX_RW_BOUND:
                sb.append("sandbox_rw_bound\n");
                break;
            case SANDBOX_RONLY_BOUND:
                sb.append("sandbox_ronly_bound\n");
                break;
        }
        sb.append("done\n");

        try {
            String response = sendReqToSocketServer(sb.toString());
            String[] lines = response.split("\\r?\\n");
            // Uses the same success rule as syncWriteLinesToSocketSvr: exactly two reply lines,
            // the last being done.
            if (lines.length == 2 && lines[lines.length - 1].equals("done")) {
                return true;
            } else {
                logger_.warn("The socket server returns malformed response " + response);
                return false;
            }
        } catch (IOException e) {
            logger_.info(LogUtil.throwableToString("Socket communication error ", e));
            return false;
        }
    }

    public void asyncSetDirectoryIcon(final EDirectoryIcon icon, final File dirPath) {
        BackgroundExecutor.instance().execute(new Runnable() {
            @Override
            public void run() {
                syncSetDirectoryIcon(icon, dirPath);
            }
        });
    }

    /**
     * @return true if autostart script of norravio daemon is installed
     */
    public abstract boolean isAutoStartSet();
    public abstract void disableAutoStart();
    public abstract void enableAutoStart();

    /**
     * 在系统的消息中心显示一个 Notification
     *
     * @param title 必须的参数, 用以显示  Notification 的标题
     * @param desc 要显示的具体消息
     * @param level Notification 等级
     * @param url 右侧显示的 URL, 可以为空
     * @param timeout 该 Notification 停留的最大时间, 可以用来控制窗口的显示为永久还是固定的多少秒, 若为负数则使用系统默认
     */
    public abstract void syncShowNotifier(String title, String desc, NotifierLevel level,
                                          String url, int timeout);
    /**
     * See comment of {@link #syncShowNotifier(String, String, NotifierLevel, String, int)}
     */
    public enum NotifierLevel {
        /**
         * getValue returns the lowercase string that a subclass can put into the notification
         * request.
         */
        CRITICAL("critical"), NORMAL("normal"), LOW("low");

        private final String value_;

        NotifierLevel(String value) {
            value_ = value;
        }

        public String getValue() {
            return value_;
        }
    }

    /**
     * Runs the notification on BackgroundExecutor so the caller does not wait for the socket
     * reply.
     */
    public void asyncShowNotifier(final String title, final String desc, final NotifierLevel level,
                                  final String url, final int timeout) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                syncShowNotifier(title, desc, level, url, timeout);
            }
        };

        BackgroundExecutor.instance().execute(task);
    }
}
