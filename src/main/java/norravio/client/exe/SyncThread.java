/*
 * Runs the client's background sync loop on a single daemon thread: it builds a platform
 * file-system listener, upstream and downstream command processors, interceptors and local
 * servers, then `init` fetches the user's account data, binds and scans each sandbox and starts
 * the listener and polling. `mainLoop` then repeatedly takes one command, first from the global
 * root queues and then from each sandbox's queues, and runs it through the interceptors and the
 * matching processor. The command being worked on lives in `RuntimeContext` as the current
 * command, so a command that fails with a network or server error stays current and is retried on
 * the next pass. Conflicts move it into a pending queue instead, and idle passes save queue
 * checkpoints.
 */
package norravio.client.exe;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import norravio.client.common.ConfigManager;
import norravio.client.common.DirectoryUtils;
import norravio.client.common.LogUtil;
import norravio.client.common.NSSandbox;
import norravio.client.common.NSSandboxContainer;
import norravio.client.common.NSSandboxContext;
import norravio.client.common.NorravioPath;
import norravio.client.common.Platform;
import norravio.client.common.StringUtils;
import norravio.client.common.exceptions.ConflictException;
import norravio.client.common.exceptions.DirectoryNotFoundException;
import norravio.client.common.exceptions.FatalException;
import norravio.client.common.exceptions.FileSystemAccessDenyException;
import norravio.client.common.exceptions.SpaceNotEnoughException;
import norravio.client.common.exceptions.SyncWithICloudException;
import norravio.client.connection.ConnectionRetryTimer;
import norravio.client.connection.EndPointMgr;
import norravio.client.connection.RemoteException;
import norravio.client.connection.RequestException;
import norravio.client.context.DownstreamCommand;
import norravio.client.context.DownstreamCommandQueue;
import norravio.client.context.DownstreamPreambleTask;
import norravio.client.context.DownstreamScanCommand;
import norravio.client.context.EtpConfig;
import norravio.client.context.ICommand;
import norravio.client.context.RuntimeContext;
import norravio.client.context.UpstreamCheckPoint;
import norravio.client.context.UpstreamCommand;
import norravio.client.exe.downstream.DownstreamCommandProcessor;
import norravio.client.exe.upstream.UpstreamCommandProcessor;
import norravio.client.fslistener.FileSystemEventConsumer;
import norravio.client.fslistener.FileSystemEventListener;
import norravio.client.fslistener.linux.InotifyListener;
import norravio.client.fslistener.mac.OSXFsListener;
import norravio.client.gui.NorravioGUI;
import norravio.client.gui.TaskbarNotifierMgr;
import norravio.client.gui.Translations;
import norravio.client.helper.NSSandboxHelper;
import norravio.client.helper.NorravioPathHelper;
import norravio.client.helper.NorravioRequestHelper;
import norravio.client.interceptors.IgnoredObjectInterceptor;
import norravio.client.interceptors.Interceptors;
import norravio.client.interceptors.RemoveNsSyncFileInterceptor;
import norravio.client.interceptors.SandboxAclInterceptor;
import norravio.client.lansync.server.LANSyncServer;
import norravio.client.nativeos.LinuxShellExtServer;
import norravio.client.nativeos.NativeOSHelper;
import norravio.client.nativeos.OSXShellExtServer;
import norravio.client.nativeos.ShellExtRequestServer;

import org.apache.log4j.Logger;

/**
 * 同步服务线程
 */
public final class SyncThread extends Thread {
    private final static Logger logger_ = Logger.getLogger(SyncThread.class);
    /**
     * Age limit for the download cache purged at the end of `init`: three days, or 259,200,000 ms.
     */
    private static final long DLCACHE_KEPT_MILLS = TimeUnit.DAYS.toMillis(3);
    /**
     * Idle pause in `noMoreCommand` between empty polls of the queues: 3,000 ms.
     */
    public static final long COMMAND_WAIT_INTERVAL = TimeUnit.SECONDS.toMillis(3);
    /**
     * Minimum gap between upstream checkpoint saves in `saveSandboxCheckpoints`: 60,000 ms, so
     * upstream checkpoints are written at most about once a minute while downstream ones go out on
     * every idle pass.
     */
    private static final long UPSTREAMCK_SAVE_INTERVAL = TimeUnit.SECONDS.toMillis(60);

    /**
     * Passed to both command processors, to sandbox bind and unbind helpers, and started in `init`
     * with each sandbox's saved upstream checkpoint.
     */
    private final FileSystemEventListener fsListener_;

    /*
     * 各种命令处理器
     */
    private final DownstreamCommandProcessor downstreamCommandProcessor_;
    private final UpstreamCommandProcessor upstreamCommandProcessor_;
    /**
     * Back-off source for network and 5xx failures; reset only on the first failure after a
     * successful pass, through `getBackOffMilliSeconds`.
     */
    private final ConnectionRetryTimer retryTimer_;
    /**
     * Run in insertion order on every command freshly taken from a queue; any of them may drop the
     * command by returning null.
     */
    private final Interceptors postInterceptors_;

    private final ShellExtRequestServer shellExtServer_;
    private final LANSyncServer lanSyncServer_;

    /**
     * Starts at construction time, so the first upstream checkpoint save happens only once 60
     * seconds have passed since the thread was built.
     */
    private long whenUpstreamCksSaved_ = System.currentTimeMillis();

    /**
     * Set by the first failure that asks for a back-off and cleared at the end of each pass of
     * `executeCommand` that throws nothing, so a run of failures keeps growing one back-off
     * sequence.
     */
    private boolean isOffLine_;

    /**
     * Builds the Linux listener with a consumer that maps each changed absolute path to its
     * sandbox and queues work for it. Paths outside every sandbox are dropped. An event on a
     * sandbox root queues an unbind command on the global upstream root queue, which
     * `getNextAvailableCommand` checks before any sandbox queue. Ignored objects are skipped,
     * directories get a scan command and files a change command, each appended to the tail of that
     * sandbox's upstream queue.
     */
    private FileSystemEventListener initLinuxFSListener() {
        Preconditions.checkState(Platform.isLinux(),
                "Do we implement the file system listener on other platforms?");
        final Logger consumerLogger = Logger.getLogger(FileSystemEventConsumer.class);
        FileSystemEventConsumer consumer = new FileSystemEventConsumer() {
            @Override
            public void consume(File absolutePath, boolean isDir) {

                NSSandboxContext context = NSSandboxContainer.instance().get(absolutePath);
                if (context == null) {
                    if (consumerLogger.isDebugEnabled()) {
                        consumerLogger.debug("No matched context of " + absolutePath);
                    }
                    return;
                }

                // Turns the absolute path into a sandbox-relative path so the root check and the
                // ignore rules below work on the sandbox's own namespace.
                NorravioPath path = NorravioPath.fromAbsolutePath(
                        context.getName(), absolutePath);
                if (path.isRoot()) {
                    if (consumerLogger.isDebugEnabled()) {
                        consumerLogger.debug("Receive root directory event " + path);
                    }

                    UpstreamCommand command = new UpstreamCommand.UpstreamUnbindCommand(
                            path.getSandbox(), UpstreamCommand.UpstreamCommandDestination.ExecutionQueueTail);
                    RuntimeContext.getContext().getUpstreamRootQueue().enqueue(command);
                    return;
                }

                if (NorravioPathHelper.isIgnoredFSObject(context, path)) {
                    if (consumerLogger.isTraceEnabled()) {
                        consumerLogger.trace(path + " is ignored");
                    }
                    return;
                }

                UpstreamCommand command = isDir
                        ? new UpstreamCommand.UpstreamScanCommand(path,
                                UpstreamCommand.UpstreamCommandDestination.ExecutionQueueTail)
                                : new UpstreamCommand.UpstreamFileChangeCommand(path,
                                        UpstreamCommand.UpstreamCommandDestination.ExecutionQueueTail);
                context.getUpstreamQ().enqueue(command);
            }
        };

        return new InotifyListener(consumer);
    }

    /**
     * Picks the listener by platform before the processors because both builders take it. The
     * shell extension server is started here, but the LAN sync server is only created; `init`
     * starts it later if the user enabled LAN sync. Only OS X and Linux are handled: the listener
     * branch fails its state check elsewhere, and the shell server branch throws a
     * `FatalException`.
     */
    public SyncThread() {
        if (logger_.isTraceEnabled()) {
            logger_.trace("Begin construct all service models...");
        }

        if (Platform.isOSX()) {
            fsListener_ = new OSXFsListener();
        } else {
            Preconditions.checkState(Platform.isLinux(), "It is linux based system");
            fsListener_ = initLinuxFSListener();
        }

        downstreamCommandProcessor_ = new DownstreamCommandProcessor.Builder(fsListener_).build();
        upstreamCommandProcessor_ = new UpstreamCommandProcessor.Builder(fsListener_).build();
        retryTimer_ = new ConnectionRetryTimer();

        postInterceptors_ = new Interceptors();
        postInterceptors_.addInterceptor(new RemoveNsSyncFileInterceptor());
        postInterceptors_.addInterceptor(new IgnoredObjectInterceptor());
        postInterceptors_.addInterceptor(new SandboxAclInterceptor());

        /*
         * Shut down the simple shell extension server before starting the full one
         */
        NorravioGUI.instance().shutdownSimpleShellExtServer();

        if (Platform.isOSX()) {
            shellExtServer_ = new OSXShellExtServer(ConfigManager.instance()
                    .getOsxJavaUnixDomainPath());
        } else if (Platform.isLinux()) {
            shellExtServer_ = new LinuxShellExtServer();
        } else {
            throw new FatalException("We didn't implement ShellExtRequestServer on other platforms");
        }
        shellExtServer_.start();
        lanSyncServer_ = new LANSyncServer();

        // As a daemon the thread does not keep the JVM alive on its own, and any uncaught
        // throwable ends the whole process with exit code -1 after it is logged.
        this.setDaemon(true);
        this.setName("SyncThread");
        this.setUncaughtExceptionHandler(new UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                logger_.fatal(LogUtil
                        .throwableToString("Uncaught exception on synchronization thread", e));
                System.exit(-1);
            }
        });
    }

    /**
     * 若当前是第一次出现网络问题，则重置重试定时器，然后取下次重试的毫秒数
     * @return
     */
    private long getBackOffMilliSeconds() {
        // The first failure after a successful pass restarts the timer, so its sequence begins
        // again. Later failures while still offline take the next, longer value. For example,
        // three 5xx errors in a row reset the timer once and then draw three successive back-offs.
        if (!isOffLine_) {
            isOffLine_ = true;
            retryTimer_.reset();
        }
        return retryTimer_.nextBackOffMilliSeconds();
    }

    /**
     * 远程服务器异常处理
     * @param e
     */
    private void handleRemoteException(RemoteException e){
        // SSL failures flag a sync error with a translated message, alert the GUI and wait 12
        // hours. Any other server failure waits for the retry timer's back-off. The command stays
        // current in `RuntimeContext`, so it runs again after the wait.
        long toWait = 0;
        if(e.getCause() instanceof SSLException){
            RuntimeContext.getContext().setError(true);
            RuntimeContext.getContext().setSyncErrMsg(Translations.getString("NorravioGUI.others.sslErrorTitle"));
            NorravioGUI.instance().notifySSLError();

            /*
             * 若为SSL证书问题，暂停12小时
             */
            toWait = TimeUnit.HOURS.toMillis(12);
        }else{
            /*
             * 由重试定时器决定等待的毫秒数
             */
            toWait = getBackOffMilliSeconds();
        }

        if (logger_.isInfoEnabled()) {
            logger_.info("Server failed, wait " + toWait + " milliseconds", e);
        }

        try {
            Thread.sleep(toWait);
        } catch (InterruptedException e1) {
        }
    }

    /**
     * 请求异常处理
     * @param e
     */
    private void handleRequestException(RequestException e){
        // Maps server error responses to a wait. A status of 500 or more uses the retry timer.
        // Exhausted traffic, unauthorized requests, expired accounts and exhausted storage each
        // set a flag or message and wait 12 hours. Any other request error is rethrown, so it
        // leaves this method and the caller. From `executeCommand` or `init` it then reaches the
        // thread's uncaught-exception handler and the process exits.
        logger_.info("request exception", e);
        try {
            /*
             * 若请求异常返回结果大于等500，则按重试定时器等待
             */
            if (e.getHttpStatus() >= 500) {
                long toWait = getBackOffMilliSeconds();
                if (logger_.isInfoEnabled()) {
                    logger_.info("Server unavailable, wait " + toWait + " ms");
                }
                Thread.sleep(toWait);
            } else if ("TrafficRateExhausted".equals(e.getErrorCode())) {

                TaskbarNotifierMgr.asyncShowNotifier(TaskbarNotifierMgr.MsgKind.RATE_EXHAUSTED);

                RuntimeContext.getContext().setTrafficRateExhausted(true);

                if (logger_.isInfoEnabled()) {
                    logger_.info("Traffic rate exhausted, Background process is halted for 12 hours");
                }
                /*
                 * 暂停12个小时
                 */
                Thread.sleep(TimeUnit.HOURS.toMillis(12));
            } else if (e.isUnauthorized()) {
                /* Password is not availble */
                RuntimeContext.getContext().setAuthFailed(true);
                NorravioGUI.instance().asyncOpenSigninDialog();

                if (logger_.isInfoEnabled()) {
                    logger_
                    .info("Authentication failed. Background process is halted for 12 hours");
                }
                Thread.sleep(TimeUnit.HOURS.toMillis(12));
            } else if ("AccountExpired".equals(e.getErrorCode())) {
                // When the payload names an owner other than the signed-in user, the message names
                // that owner in friendly form. Otherwise it is the user's own account, so the
                // expired-account notifier is also shown.
                NorravioRequestHelper.AccountExpiredPayload payload = NorravioRequestHelper.AccountExpiredPayload.from(e);
                String msg = null;
                if (payload != null && !payload.owner.equals(RuntimeContext.getContext().getUserName())) {
                    String owner = StringUtils.getFriendlyAccount(payload.owner,
                            payload.nickName);
                    msg = String
                            .format(
                                    Translations.getString("SyncThread.others.uplaodTheFileFailedNotifyMsgForAccountExpired"),
                                    owner);
                } else {
                    TaskbarNotifierMgr.asyncShowNotifier(TaskbarNotifierMgr.MsgKind.PRO_ACCOUNT_EXPIRED);
                    msg = Translations.getString("SyncThread.others.accountExpiredMsg");
                }

                RuntimeContext.getContext().setError(true);
                RuntimeContext.getContext().setSyncErrMsg(msg);
                if (logger_.isInfoEnabled()) {
                    logger_
                    .info(msg
                            + ", Background process is halted for 12 hours",
                            e);
                }
                Thread.sleep(TimeUnit.HOURS.toMillis(12));
            } else if ("StorageSpaceExhausted".equals(e.getErrorCode())) {
                /* Stop the processing when running out of the user's quota space */
                RuntimeContext.getContext().setError(true);
                // The current command's path is only logged by `handleStorageSpaceExhausted`; the
                // quota message itself comes from the request payload.
                NorravioPath nsPath = RuntimeContext
                        .getContext().getCurrentCommand()
                        .getNorravioPath();
                handleStorageSpaceExhausted(nsPath, e);
                Thread.sleep(TimeUnit.HOURS.toMillis(12));
            } else {
                throw e;
            }
        } catch (InterruptedException e1) {
        }
    }

    /**
     * Builds the storage-exhausted message from the request's payload. The owner check uses
     * `Objects.equals`, so a null owner compares cleanly. When the owner is absent, matches the
     * user, or there is no payload, the message is filled with the translated word for "you"
     * instead of an account name.
     */
    private void handleStorageSpaceExhausted(NorravioPath nsPath, RequestException e) {
        NorravioRequestHelper.StorageExhaustedPayload payload = NorravioRequestHelper.StorageExhaustedPayload.From(e);
        String msg;
        if (payload != null
                && !Objects.equals(payload.owner, RuntimeContext.getContext().getUserName())) {
            String owner = StringUtils.getFriendlyAccount(payload.owner,
                    payload.nickName);
            msg = String
                    .format(Translations.getString("SyncThread.others.uploadTheFileFailedNotifyMsgForSpaceExhausted"),
                            owner);
        } else {
            msg = String
                    .format(Translations.getString("SyncThread.others.uploadTheFileFailedNotifyMsgForSpaceExhausted"),
                            Translations.getString("SyncThread.others.you"));
        }

        RuntimeContext.getContext().setSyncErrMsg(msg);
        if (logger_.isInfoEnabled()) {
            logger_
                    .info(
                            msg
                                    + ", Background process is halted for 12 hours: " + nsPath, e);
        }
    }

    /**
     * Fixed priority: the global downstream root queue, then the global upstream root queue, then
     * the sandboxes in local-path order. Within a sandbox, downstream comes before upstream. A
     * sandbox earlier in the order is always drained before a later one gets a turn. Returns null
     * only when every queue is empty.
     */
    private ICommand getNextAvailableCommand() {
        // 先找出下行队列根的命令，没有再找上行队列根的命令
        ICommand nextCommand = RuntimeContext.getContext().getDownstreamRootQueue().dequeue();
        if (nextCommand != null) {
            return nextCommand;
        }

        nextCommand = RuntimeContext.getContext().getUpstreamRootQueue().dequeue();
        if (nextCommand != null) {
            return nextCommand;
        }

        for (NSSandboxContext context : NSSandboxContainer.instance().getContextOrderByLocalPath()) {
            // 检出命令，优先下行队列，然后是上行队列
            nextCommand = context.getDownstreamQ().dequeue();

            if (nextCommand == null) {
                nextCommand = context.getUpstreamQ().dequeue();
            }
            if (nextCommand != null) {
                return nextCommand;
            }
        }
        return null;
    }

    /**
     * Concurrent-update and duplicate-name errors count as finished, so `executeCommand` clears
     * the current command and does not retry it. Any other request error goes back to
     * `executeCommand`'s request handler.
     */
    private void executeUpstreamCommand(UpstreamCommand upstreamCommand) {
        try {
            upstreamCommandProcessor_.executeCommand(upstreamCommand);
        } catch (RequestException e) {
            if ("ConcurrentUpdate".equals(e.getErrorCode())
                    || "DuplicateName".equals(e.getErrorCode())) {
                /*
                 * Conflicts are only logged
                 */
                if (logger_.isDebugEnabled()) {
                    logger_
                            .debug(
                                    LogUtil.throwableToString("conflict occurs: ", e));
                }
            } else {
                throw e;
            }
        }
    }

    private void executeDownstreamCommand(DownstreamCommand downstreamCommand) {
        downstreamCommandProcessor_.executeCommand(downstreamCommand);
    }

    /**
     * Runs one step of the loop. A new command is taken and filtered only when none is current. If
     * nothing is left, the thread idles. After a successful run the current command is cleared.
     * Remote and request failures leave the command current, so the next call retries it. Conflict
     * exceptions usually move it into the pending queue, and any other throwable ends the process.
     */
    private void executeCommand() {
        ICommand command = null;

        try {
            // 获取命令，并处理命令
            if (RuntimeContext.getContext().getCurrentCommand() == null) {
                command = getNextAvailableCommand();
                if (command != null) {
                    // The path is read before the interceptors run, because a dropped command
                    // comes back as null and the OS status of its path still has to be refreshed.
                    NorravioPath path = command.getNorravioPath();
                    command = postInterceptors_.process(command);
                    if (command == null) {
                        NativeOSHelper.instance().asyncRefreshObjStat(path);
                        return;
                    }
                    // The command is stored as current before it runs, so a failure part-way
                    // through keeps it for retry or for the pending queue.
                    RuntimeContext.getContext().setCurrentCommand(command);
                }
            }

            command = RuntimeContext.getContext().getCurrentCommand();
            if (command == null) {
                noMoreCommand();
            } else {
                // The syncing flag is set here and cleared only in `noMoreCommand`, so it stays on
                // across a series of commands.
                RuntimeContext.getContext().setSyncing(true);
                if (command instanceof UpstreamCommand) {
                    executeUpstreamCommand((UpstreamCommand) command);
                } else if (command instanceof DownstreamCommand) {
                    executeDownstreamCommand((DownstreamCommand) command);
                } else {
                    throw new IllegalArgumentException("unknown command type" + command);
                }
                RuntimeContext.getContext().setCurrentCommand(null);
            }

            // Reached only when the pass threw nothing, which makes the next network failure
            // restart the back-off sequence.
            isOffLine_ = false;

        } catch (RemoteException e) {
            handleRemoteException(e);
        } catch (RequestException e) {// 请求异常
            handleRequestException(e);
        } catch (ConflictException e) {
            // Local disk space and access-denied errors set a translated error message, show a
            // critical notifier for 10 seconds and wait 12 hours. The command then falls through
            // to the pending queue.
            if (e instanceof SpaceNotEnoughException) {
                RuntimeContext.getContext().setError(true);

                String errMsg = Translations.getString("SyncThread.others.spaceNotEnough");
                RuntimeContext.getContext().setSyncErrMsg(errMsg);
                NativeOSHelper.instance().asyncShowNotifier(
                        Translations.getString("Common.tipsTitle"),
                        errMsg, NativeOSHelper.NotifierLevel.CRITICAL, null, 10);

                if (logger_.isInfoEnabled()) {
                    logger_.info(
                            "available space not enough on : "
                                    + ((SpaceNotEnoughException) e).getPath(), e);
                }

                try {
                    Thread.sleep(TimeUnit.HOURS.toMillis(12));
                } catch (InterruptedException e1) {
                }
            } else if (e instanceof FileSystemAccessDenyException) {
                FileSystemAccessDenyException ex = (FileSystemAccessDenyException) e;
                boolean isDirectory = ex.isDirectory();

                RuntimeContext.getContext().setError(true);
                File path = ex.getPath();
                String errMsg = isDirectory
                        ? Translations.getString("SyncThread.others.dirCannotAccess",
                                path.getName())
                        : Translations.getString("SyncThread.others.fileCannotAccess",
                                path.getName());

                RuntimeContext.getContext().setSyncErrMsg(errMsg);
                NativeOSHelper.instance().asyncShowNotifier(
                        Translations.getString("Common.tipsTitle"),
                        errMsg,
                        NativeOSHelper.NotifierLevel.CRITICAL,
                        path.getAbsolutePath(),
                        10);

                if (logger_.isInfoEnabled()) {
                    logger_.info("access denied: " + path.getAbsolutePath(), e);
                }

                try {
                    Thread.sleep(TimeUnit.HOURS.toMillis(12));
                } catch (InterruptedException e1) {
                }
            } else if (e instanceof DirectoryNotFoundException) {
                /*
                 * Fail if the root directory of the sandbox no longer exists
                 */
                NorravioPath path = ((DirectoryNotFoundException) e).getPath();
                // A missing directory inside an existing sandbox root just sends the command to
                // the pending queue. If the root itself is gone, the `FatalException` escapes this
                // method and the uncaught-exception handler exits.
                File rootDir = path.getSandbox().getLocalAbsPath();
                if (!rootDir.isDirectory()) {
                    throw new FatalException("The root directory of " + path.getSandbox()
                            + " does not exist?");
                }
            } else if (e instanceof SyncWithICloudException) {
                // Pauses syncing through the GUI and shows a 15-second notifier with a help link.
                // The early return skips the pending queue, so the command stays current until
                // syncing resumes.
                NorravioGUI.instance().asyncPauseSync(true, false);
                String absPath = ((SyncWithICloudException) e).getPath().getAbsolutePath();
                String promptMsg = Translations.getString("SyncThread.others.syncWithICloud",
                        absPath);
                NativeOSHelper.instance().asyncShowNotifier(
                        Translations.getString("Common.tipsTitle"),
                        promptMsg,
                        NativeOSHelper.NotifierLevel.CRITICAL,
                        "http://help.example/?p=3965",
                        15);
                return;
            }

            if (logger_.isDebugEnabled()) {
                logger_.debug(LogUtil.throwableToString("Add command '"
                        + RuntimeContext.getContext().getCurrentCommand()
                        + "' to pending queue since a conflict exception occurs: ", e));
            } else {
                logger_.info("Add command " + RuntimeContext.getContext().getCurrentCommand() +
                        " to pending queue as ", e);
            }

            // Clears the current command, so the next pass takes fresh work from the queues.
            moveCurrentCommandIntoPendingQueue();

        } catch (Throwable e) {
            // Anything not handled above is treated as unrecoverable: it is logged with the
            // command and the process exits with -1.
            logger_.fatal("Uncaught exception on command " + command, e);

            System.exit(-1);
        }

    }

    /**
     * 见名之意,没有更多命令可执行了
     */
    private void noMoreCommand() {
        // Runs only when every queue was empty. It clears the syncing flag, persists checkpoints,
        // shows any pending download notifier, then sleeps `COMMAND_WAIT_INTERVAL` before the loop
        // polls again.
        RuntimeContext.getContext().setSyncing(false);

        // 把每个同写内容保存数据库中
        saveSandboxCheckpoints();
        RuntimeContext.getContext().getDownloadHistory().showNotifier();

        try {
            Thread.sleep(COMMAND_WAIT_INTERVAL);
        } catch (InterruptedException e) {
        }
    }

    /**
     * All checkpoints are taken before any is written, so every sandbox's pair comes from the same
     * idle moment. A downstream checkpoint is saved only when it reports itself safe. An upstream
     * one is saved only when valid and when more than 60 seconds have passed since the last save.
     * Each sandbox's permissions are saved on every call.
     */
    private void saveSandboxCheckpoints() {
        ImmutableList<NSSandboxContext> sandboxContexts = NSSandboxContainer
                .instance().getContextOrderByLocalPath();
        List<NSSandboxContext.NSSandboxCheckPoint> checkPoints = new ArrayList<NSSandboxContext.NSSandboxCheckPoint>(
                sandboxContexts.size());
        for (NSSandboxContext context : sandboxContexts) {
            checkPoints.add(context.getCheckPoint());
        }

        boolean saveUpstreamCks = false;
        long now = System.currentTimeMillis();
        // Example: with the last save at 10,000 ms, a call at 70,000 ms does not save, because
        // 70,000 is not greater than 70,000. A call at 70,001 saves and moves the mark to 70,001.
        if (now > whenUpstreamCksSaved_ + UPSTREAMCK_SAVE_INTERVAL) {
            whenUpstreamCksSaved_ = now;
            saveUpstreamCks = true;
        }

        for (NSSandboxContext.NSSandboxCheckPoint ck : checkPoints) {
            NSSandboxContext context = ck.getContext();
            DownstreamCommandQueue.DownstreamCheckPoint downCk = ck.getDownstreamCheckPoint();
            UpstreamCheckPoint upCk = ck.getUpstreamCheckPoint();
            if (downCk.isSafe()) {
                downCk.saveToDb(context);
            }

            if (saveUpstreamCks && upCk.isValid()) {
                upCk.saveToDB(context);
            }
        }

        for (NSSandboxContext ctx : sandboxContexts) {
            ctx.savePermToDb();
        }
    }

    /**
     * Requires a current command whose sandbox is still registered, because `getOrThrow` fails
     * otherwise. Upstream commands are re-created with the pending-queue head as their destination
     * before being queued. Downstream commands go through the queue's own pending entry point.
     */
    private void moveCurrentCommandIntoPendingQueue() {
        ICommand command = RuntimeContext.getContext().getCurrentCommand();
        NSSandbox sandbox = command.getNorravioPath().getSandbox();
        NSSandboxContext context = NSSandboxContainer.instance().getOrThrow(sandbox);
        if (command instanceof UpstreamCommand) {
            UpstreamCommand currentUpstreamCommand = (UpstreamCommand) command;
            /*
             * Re-create the upstream command with the pending queue head as its destination
             */
            UpstreamCommand pendingUpstreamCommand = currentUpstreamCommand
                    .cloneWithNewDest(UpstreamCommand.UpstreamCommandDestination.PendingQueueHead);
            context.getUpstreamQ().enqueue(pendingUpstreamCommand);
        } else if (command instanceof DownstreamCommand) {
            DownstreamCommand currentDownstreamCommand = (DownstreamCommand) command;
            context.getDownstreamQ().enqueuePendingCommand(currentDownstreamCommand);
        }
        RuntimeContext.getContext().setCurrentCommand(null);
    }

    /**
     * 主循环
     */
    private void mainLoop() {
        // Never returns. While paused it checks again every second without touching the current
        // command. Otherwise each pass runs exactly one `executeCommand` step.
        while (true) {
            if (RuntimeContext.getContext().isPaused()) {
                try {
                    Thread.sleep(1000);
                    continue;
                } catch (InterruptedException e) {
                    logger_.warn("sleep when pause sync failed", e);
                }
            } else {
                executeCommand();
            }
        }
    }

    /**
     * 获取用户信息，初始化各同步盘并启动文件系统监听
     */
    private void init(){
        // Repeats until the user info request succeeds and no request or remote error is raised.
        // Each failure goes through the same handlers as commands, which wait before the next
        // attempt. After success the remaining steps run once and the loop breaks.
        while (true) {
            NorravioRequestHelper.UserInfoBean bean;
            try {
                // Private servers load their customized settings and HTTP scheme first, so the
                // user info request below already uses them.
                if(EndPointMgr.instance().isPrivateServer()){
                    EtpConfig.applyEtpConf(NorravioRequestHelper.getEtpCustomizedConf());
                    EndPointMgr.instance().updateHttpScheme(EtpConfig.getInstance().isUseSsl());
                }
                bean = NorravioRequestHelper.getUserInfo();
                EndPointMgr.instance().setCometSubServer(new EndPointMgr.EpServerInfo(
                        bean.cometSubServer,
                        bean.cometUseHttps ? "https" : "http")
                );
                EndPointMgr.instance().setAltEps(bean.altEps);
                RuntimeContext.getContext().setPaidUser(bean.isPaidUser);
                RuntimeContext.getContext().setLanguage(bean.language);
                RuntimeContext.getContext().setIsPhoneVerified(bean.phoneVerified);
                RuntimeContext.getContext().setUserNickName(bean.nickName);
                if(bean.isInTeam) {
                    RuntimeContext.getContext().setRemoteWipe(bean.remoteWipe);
                }

                // An expired paid account still gets its bound sandboxes updated. A synthetic 403
                // `AccountExpired` error then goes through `handleRequestException`, which sets
                // the message and waits 12 hours before this loop asks again.
                if (bean.isPaidUser && bean.accountExpireLeftTime <= 0) {
                    NSSandboxHelper.updateBoundSandbox(bean.sandboxes, true, fsListener_);
                    throw new RequestException(403, "AccountExpired", "account expired", null);
                }
            } catch (RequestException e) {
                handleRequestException(e);
                continue;
            } catch (RemoteException e) {
                handleRemoteException(e);
                continue;
            }

            // Free users are warned when either quota is zero or when usage is more than nine
            // times the free rate. The zero checks come first, so the divisions never run with a
            // zero divisor.
            if (!bean.isPaidUser) {
                if (bean.freeUpRate == 0
                        || bean.freeDownRate == 0
                        || (bean.usedUpRate / bean.freeUpRate > 9)
                        || (bean.usedDownRate / bean.freeDownRate > 9)) {
                    TaskbarNotifierMgr.asyncShowNotifier(TaskbarNotifierMgr.MsgKind.RATE_NEARLY_EXHAUSTED);
                }
            }

            if (bean.isPaidUser) {
                // Paid users with less than five days left (432,000,000 ms) are warned. Expired
                // accounts never reach this point because of the throw above.
                if (bean.accountExpireLeftTime < TimeUnit.DAYS.toMillis(5)) {
                    TaskbarNotifierMgr.asyncShowNotifier(TaskbarNotifierMgr.MsgKind.PRO_ACCOUNT_NEARLY_EXPIRED);
                }
            }

            NSSandboxHelper.updateBoundSandbox(bean.sandboxes, true, fsListener_);

            NSSandboxHelper.notifyNewSandbox(bean.sandboxes);

            NativeOSHelper.instance().asyncRefreshNSRoots();

            // The LAN server is started only here, after sandboxes are bound, and only if the user
            // enabled LAN sync.
            if (RuntimeContext.getContext().isLANSyncEnabled()) {
                lanSyncServer_.start();
            } else {
                logger_.info("LAN sync is disabled by the user");
            }

            // Sandboxes whose local root has gone are unbound before the scans below, so only
            // existing roots are scanned and watched.
            checkMissedSandbox();

            /*
             * Snapshot the sandboxes for latter querying
             */
            List<Long> sndIds = Lists.newArrayListWithCapacity(bean.sandboxes.size());
            for (NorravioRequestHelper.UserInfoBean.SandboxInfoBean o : bean.sandboxes) {
                sndIds.add(o.sandboxId);
            }
            NSSandboxHelper.snapshotSandboxes(sndIds);

            ImmutableList<NSSandboxContext> sandboxContexts = NSSandboxContainer.instance()
                    .getContextOrderByLocalPath();

            HashMap<File, UpstreamCheckPoint> rootUpstreamCheckPointMap
                    = new HashMap<File, UpstreamCheckPoint>(sandboxContexts.size());
            // Each sandbox's preamble scan runs synchronously, in local-path order, before the
            // listener starts. The map pairs each root directory with its saved upstream
            // checkpoint so the listener can resume from it.
            for (NSSandboxContext context : sandboxContexts) {
                /*
                 * 扫描同写盘，并收集保存的上行检查点
                 */
                new DownstreamPreambleTask(context, new DownstreamScanCommand(
                        context.getName())).run();
                rootUpstreamCheckPointMap.put(context.getName().getLocalAbsPath(),
                        context.getSavedUpstreamCheckPoint());

                NSSandboxHelper.createSideBarSymLink(context.getName().getLocalAbsPath());
            }
            fsListener_.start(rootUpstreamCheckPointMap);

            RuntimeContext.getContext().startPollingMgr(bean.userChannel,
                    NSSandboxContainer.instance().getContextOrderByLocalPath());

            // Removes download cache entries older than three days before now.
            DirectoryUtils.purgeDLCacheDir(System.currentTimeMillis() - DLCACHE_KEPT_MILLS);
            break;
        }
    }

    /**
     * Unbinds every registered sandbox whose local root is no longer a directory and tells the GUI
     * the folder moved.
     */
    private void checkMissedSandbox(){
        ImmutableList<NSSandboxContext> allSandbox = NSSandboxContainer.instance()
                .getContextOrderByLocalPath();
        for (NSSandboxContext ctx : allSandbox) {
            /*
             * Check if the root directory of the sandbox exists.
             * If it doesn't, the directory may have been renamed, moved or removed,
             * so the sandbox is unbound.
             */
            File rootDir = ctx.getName().getLocalAbsPath();
            if (!rootDir.isDirectory()) {
                logger_
                        .warn("Norravio root directory " + rootDir
                                + " does not exist. Unbound the directory "
                                + " with the sandbox");
                NSSandboxHelper.unbindSandbox(ctx, fsListener_);
                NorravioGUI.instance().asyncShowFolderMovedNotify(ctx.getName());
            }
        }
    }

    /**
     * Setup must finish before the loop, because the loop relies on the bound sandboxes, the
     * started listener and the polling set up by `init`.
     */
    @Override
    public void run() {
        //获取用户信息，初始化各同步盘并启动文件系统监听
        init();
        //从各个同写盘中搜集命令，并处理命令，直到达到无可处理的命令，然后将保存checkpoint到数据库中
        mainLoop();
    }

}
