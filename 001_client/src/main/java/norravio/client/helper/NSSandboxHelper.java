/*
 * Manages the client's local sandbox folders: binding and unbinding them in a fixed stage order,
 * reconciling bound folders with the subscription list from the server, turning per-path
 * permission changes into scan and unbind commands, and checking a folder before it becomes a sync
 * folder. Subscription data is kept as JSON in the property store under the "config" group;
 * snapshotSandboxes writes the ID snapshot that notifyNewSandbox later compares against.
 * updateBoundSandbox either unbinds directly when running in the sync thread, which needs a
 * file-system listener, or queues an unbind command for that thread, and then calls
 * detectPathPermsChanged. Shared state is the NSSandboxContainer singleton, each context's
 * upstream and downstream queues, and the runtime polling list.
 */
package norravio.client.helper;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import norravio.client.DAO.EventDAO;
import norravio.client.DAO.LockedFileDAO;
import norravio.client.DAO.NSSandboxDAO;
import norravio.client.DAO.NorravioDb;
import norravio.client.DAO.PropertyDAO;
import norravio.client.common.DirectoryUtils;
import norravio.client.common.IOUtils;
import norravio.client.common.NSSandbox;
import norravio.client.common.NSSandboxContainer;
import norravio.client.common.NSSandboxContext;
import norravio.client.common.NorravioPath;
import norravio.client.common.ObjectMapperFactory;
import norravio.client.common.Platform;
import norravio.client.common.SandboxACL.Caps;
import norravio.client.common.TimerTaskExecutor;
import norravio.client.common.exceptions.FatalException;
import norravio.client.connection.ConnectionRetryTimer;
import norravio.client.connection.RemoteException;
import norravio.client.context.DownstreamObjectCommand;
import norravio.client.context.DownstreamScanCommand;
import norravio.client.context.DownstreamUnbindSandboxCommand;
import norravio.client.context.RuntimeContext;
import norravio.client.context.UpstreamCommand.UpstreamCommandDestination;
import norravio.client.context.UpstreamCommand.UpstreamFolderChangeCommand;
import norravio.client.context.UpstreamCommand.UpstreamScanCommand;
import norravio.client.context.UpstreamCommand.UpstreamUnbindCommand;
import norravio.client.fslistener.FileSystemEventListener;
import norravio.client.gui.FolderExistsNoticeDialog;
import norravio.client.gui.NorravioGUI;
import norravio.client.gui.SandboxInfo;
import norravio.client.gui.SandboxInfo.CapsOnPath;
import norravio.client.gui.Translations;
import norravio.client.helper.NorravioRequestHelper.UserInfoBean;
import norravio.client.helper.NorravioRequestHelper.UserInfoBean.SandboxInfoBean;
import norravio.client.helper.NorravioRequestHelper.UserInfoBean.SandboxInfoBean.CapsOnPathBean;
import norravio.client.nativeos.EDirectoryIcon;
import norravio.client.nativeos.NativeOSHelper;

import org.apache.log4j.Logger;
import org.codehaus.jackson.type.TypeReference;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public final class NSSandboxHelper {
    private static final Logger logger_               = Logger.getLogger(NSSandboxHelper.class);

    /**
     * Upper bound on the length of the sync folder's own name, not its full path, enforced by
     * checkNameLength and quoted in the name-too-long warning.
     */
    public static final int     MAX_SYNC_FOLDER_NAME_LENGTH = 30;

    /**
     * Only OSX and Linux get a custom icon; other platforms return at once. Read-write caps map to
     * the bound read-write icon and caps without write to the read-only icon. The remaining case
     * is write without full read-write, which is only allowed for a private folder and then keeps
     * the normal icon.
     */
    public static void assignIcon(File dir, int caps, boolean isPrivate) throws FatalException {
        if (!Platform.isOSX() && !Platform.isLinux()) {
            return;
        }

        EDirectoryIcon icon;

        if (Caps.hasReadWriteCap(caps)) {
            icon = EDirectoryIcon.SANDBOX_RW_BOUND;
        } else if (!Caps.hasWriteCap(caps)) {
            icon = EDirectoryIcon.SANDBOX_RONLY_BOUND;
        } else {
            // Write-but-not-read-write caps on a shared folder have no icon, so they are rejected
            // with UnsupportedOperationException rather than shown wrongly.
            if (!isPrivate) {
                throw new UnsupportedOperationException(caps + "is not supported");
            } else {
                icon = EDirectoryIcon.NORMAL;
            }

        }

        if (logger_.isDebugEnabled()) {
            logger_.debug("change the icon of " + dir + " to " + caps);
        }

        // The icon is set synchronously, so a failure is reported here as a FatalException instead
        // of being lost in a background task.
        if (!NativeOSHelper.instance().syncSetDirectoryIcon(icon, dir)) {
            throw new FatalException(
                    "Can not set the directory icon " + icon + " on directory " + dir);
        }

    }

    /**
     * Synchronous counterpart of stage 9 of unbindSandbox; a refused icon change becomes a
     * FatalException.
     */
    public static void removeIcon(File dir) {
        if (!NativeOSHelper.instance().syncSetDirectoryIcon(EDirectoryIcon.NORMAL, dir)) {
            throw new FatalException(
                    "Can not set the directory back to default icon on directory " + dir);
        }
    }

    /**
     * 解除绑定按下面的顺序完成：
     *   1. 从文件监听系统中移除此文件夹上的监听
     *   2. 如果有必要，加密本地文件夹内所有文件
     *   3. 删除数据库中此沙盒的记录
     *   4. 删除对应的 .rdiff-sigs 目录
     *   5. 停止对沙盒的轮询，并将沙盒从本地沙盒容器中删除
     *   6. 删除沙盒 ID 指向的事件记录
     *   7. 删除沙盒 ID 指向的锁定文件记录
     *   8. 刷新Finder侧边栏
     *   9. 将文件夹设回普通文件夹图标
     *  10. 通知主界面刷新沙盒
     */
    public static void unbindSandbox(NSSandboxContext ctx, FileSystemEventListener fsListener) {
        // The local path is taken from the sandbox before stage 5 drops it from the container.
        // Removing the watch first keeps the wipe in stage 2 and the later deletions from being
        // reported back as file-system events.
        NSSandbox sandbox = ctx.getName();
        // Stage 1
        fsListener.removeWatchedRoot(sandbox.getLocalAbsPath());
        // Stage 2
        if (ctx.getWipeDataWhenLostAccess()) {
            // The wipe only runs when the context asks for data to be wiped on lost access;
            // otherwise the local files stay as plain files.
            logger_.info("We are going to wipe " + ctx.getName() + " by encryption");
            IOUtils.wipeDirByEncryption(ctx);
        }
        // Stage 3
        NSSandboxDAO.removeSandbox(sandbox);
        // Stage 4
        RdiffHelper.deleteSigDirectory(NorravioPath.getRoot(sandbox));
        // Stage 5
        RuntimeContext.getContext().removePollingSandbox(ctx);
        NSSandboxContainer.instance().remove(sandbox);
        // Stage 6
        EventDAO.clearEventsOfSandbox(sandbox.getId());
        // Stage 7
        LockedFileDAO.removeSandbox(sandbox.getId());
        // Stage 8
        NativeOSHelper.instance().asyncRefreshNSRoots();
        // Stage 9
        NativeOSHelper.instance().asyncSetDirectoryIcon(EDirectoryIcon.NORMAL,
                                                        sandbox.getLocalAbsPath());
        // Stage 10
        NorravioGUI.instance().asyncNotifyMainFormUpdateSandbox();
    }
    
    /**
     * Used when the caller is not the sync thread: instead of unbinding directly it queues a
     * DownstreamUnbindSandboxCommand on the runtime's downstream root queue, which the sync thread
     * picks up.
     */
    public static void notifySyncThreadToUnbindSandbox(NSSandbox sandbox) {
        RuntimeContext.getContext().getDownstreamRootQueue().enqueue(new DownstreamUnbindSandboxCommand(sandbox));
    }

    /**
     * 绑定沙盒按下面的顺序完成：
     *   1. 本地创建此文件夹对应的目录，失败则抛出异常
     *   2. 更新沙盒对应的数据库记录
     *   3. 将沙盒加入本地沙盒容器中
     *   4. 发送扫描沙盒根目录的命令
     *   5. 将沙盒加入轮询列表，使系统在绑定之后马上启动对它的 Polling
     *   6. 刷新Finder侧边栏
     *   7. 通知主界面刷新沙盒
     */
    public static void bindSandbox(NSSandbox newSandbox,
                                   NorravioRequestHelper.UserInfoBean.SandboxInfoBean info) {
        // stage 1
        try {
            // The folder must exist before any database record or container entry is made; an
            // IOException here aborts the whole bind as a FatalException, leaving no partial state
            // behind.
            DirectoryUtils.createDirectory(newSandbox.getLocalAbsPath());
        } catch (IOException e) {
            throw new FatalException(e);
        }
        // stage 2
        NSSandboxDAO.initSandbox(newSandbox, info.caps, info.pathPerms, true);
        // stage 3
        NSSandboxContext newContext = new NSSandboxContext(newSandbox);
        // The server info is attached before the context is added to the container, so any code
        // that finds it there sees caps and path permissions already set.
        newContext.setInfo(info);
        NSSandboxContainer.instance().add(newContext);
        // stage 4
        newContext.getDownstreamQ().enqueue(new DownstreamScanCommand(newSandbox));
        // stage 5
        RuntimeContext.getContext().addPollingSandbox(newContext);
        // stage 6
        NativeOSHelper.instance().asyncRefreshNSRoots();
        // stage 7
        NorravioGUI.instance().asyncNotifyMainFormUpdateSandbox();
    }

    /**
     * 根据数据库中保存的沙盒 ID 快照，找出用户新订阅的、可读且需要同步的沙盒，
     * 并在 2 秒后再次排除已绑定到本地的沙盒，弹出提示框通知用户这些新同步文件夹。
     * 没有快照时什么也不做。
     */
    public static void notifyNewSandbox(List<UserInfoBean.SandboxInfoBean> allSubscribedSnds) {

        // A missing or empty snapshot means snapshotSandboxes never ran, so there is no baseline
        // to tell new subscriptions apart and nothing is shown.
        String json = PropertyDAO
                .get(NorravioDb.instance(), "config", "sndid_snapshot",
                        null);

        if (Strings.isNullOrEmpty(json)) {
            return;
        }

        // This set is shared with the delayed task below, which adds to it again later, so it is
        // declared final and filled before the task is scheduled.
        final Set<Long> sndIdSnapshot = Sets.newHashSet();
        try {
            List<Long> ids = IOUtils.fromJson(json, new TypeReference<List<Long>>() {
            });
            sndIdSnapshot.addAll(ids);
        } catch (IOException e) {
            throw new FatalException("Unexpected exception", e);
        }

        // IDs of sandboxes already bound locally are added to the snapshot, so a bound sandbox is
        // never reported as new even when the stored snapshot lacks it.
        for (NSSandboxContext cxt : NSSandboxContainer.instance().getContextOrderByLocalPath()) {
            sndIdSnapshot.add(cxt.getName().getId());
        }

        // A sandbox counts as new only if its ID is in neither the snapshot nor the bound set, the
        // user holds read caps, and it is not marked doNotSync. Example: snapshot {1,2}, bound
        // {3}, subscribed 1..5 with 5 unreadable gives just 4.
        final List<SandboxInfoBean> newSnds = Lists.newArrayList(Iterables
                .filter(allSubscribedSnds, new Predicate<SandboxInfoBean>() {
                    @Override
                    public boolean apply(SandboxInfoBean input) {
                        if (sndIdSnapshot.contains(input.sandboxId)) {
                            return false;
                        }

                        int caps = input.caps;
                        if (!Caps.hasReadCap(caps)) {
                            return false;
                        }

                        if (input.doNotSync) {
                            return false;
                        }

                        return true;
                    }
                }));

        if (newSnds.isEmpty()) {
            return;
        }

        // Runs on the timer thread two seconds later; bound IDs are gathered again because a
        // sandbox may have been bound in the meantime, and such a sandbox is dropped from the
        // notice.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for (NSSandboxContext cxt : NSSandboxContainer.instance().getContextOrderByLocalPath()) {
                    sndIdSnapshot.add(cxt.getName().getId());
                }

                List<SandboxInfo> newSyncFolders = Lists
                        .newArrayListWithCapacity(newSnds.size());
                // Each remaining bean becomes a SandboxInfo for the GUI; if all were bound during
                // the delay, no window is opened.
                for (SandboxInfoBean bean : newSnds) {
                    if (!sndIdSnapshot.contains(bean.sandboxId)) {
                        newSyncFolders.add(new SandboxInfo(bean));
                    }
                }
                if (!newSyncFolders.isEmpty()) {
                    if (logger_.isTraceEnabled()) {
                        logger_.trace("The user has received notification of several sync folders " +
                                newSyncFolders);
                    }
                    NorravioGUI.instance().asyncOpenNewSyncFolderNotifyWindow(newSyncFolders);
                }
            }
        };
        // The delay gives pending binds time to finish before the check in the task above is
        // repeated.
        TimerTaskExecutor.instance().schedule(runnable, 2, TimeUnit.SECONDS);
    }

    /**
     * 对当前的沙盒 ID 集合进行快照.
     */
    public static void snapshotSandboxes(List<Long> allSubscribedSndIds) {
        // The ID list is serialized with the shared ObjectMapper into a string and stored under
        // "sndid_snapshot", the key notifyNewSandbox reads.
        StringWriter sw = new StringWriter();
        try {
            ObjectMapperFactory.instance().get().writeValue(sw, allSubscribedSndIds);
        } catch (IOException e) {
            throw new FatalException("Unexpected exception", e);
        }
        PropertyDAO.save(NorravioDb.instance(), "config",
                "sndid_snapshot", sw.toString());
    }

    /**
     * <p>根据服务器返回的沙盒列表，更新本地的状态
     * 并通知主窗口刷新沙盒列表
     *
     * 更新动作包括：
     * 1) 记录最新的沙盒列表
     * 2) 解绑不再订阅或不可读的沙盒，并更新其余沙盒的信息
     * </p>
     *
     * @param fsListener must not be null when inSyncThread is true
     */
    public static void updateBoundSandbox(List<SandboxInfoBean> allSubscribedSnds,
            boolean inSyncThread, FileSystemEventListener fsListener) {
        // The full list is stored before reconciling, so readAllSandboxInfoFromDbOrNull and the
        // GUI refresh on the next line already see the new list.
        saveAllSandboxInfoBeanToDb(allSubscribedSnds);

        NorravioGUI.instance().asyncNotifyMainFormUpdateSandbox(); // New
        // Sandbox!

        Preconditions.checkArgument(inSyncThread == false || fsListener != null);

        // Index by sandbox ID for the lookup per bound context; with duplicate IDs in the list the
        // later bean wins.
        Map<Long, SandboxInfoBean> idToInfo = Maps.newHashMap();

        for (SandboxInfoBean b : allSubscribedSnds) {
            idToInfo.put(b.sandboxId, b);
        }

        for (NSSandboxContext ctx : NSSandboxContainer.instance().getContextOrderByLocalPath()) {
            NSSandbox sandbox = ctx.getName();

            // A bound sandbox missing from the subscribed list, or lacking read caps, is unbound;
            // every other one gets the fresh bean.
            SandboxInfoBean bean = idToInfo.get(ctx.getName().getId());

            if (bean == null) {
                logger_.warn(String
                        .format("Sandbox %s is not subscribed by user, so we unbound the local directory",
                                sandbox));
                // Inside the sync thread the unbind runs at once with the given listener, which
                // the precondition above requires; elsewhere it is handed to the sync thread
                // through its queue.
                if (inSyncThread) {
                    unbindSandbox(ctx, fsListener);
                } else {
                    notifySyncThreadToUnbindSandbox(sandbox);
                }
                continue;
            }

            if (!Caps.hasReadCap(bean.caps)) {
                logger_.warn(String
                        .format("Sandbox %s can not be read by user, so we unbound the local directory",
                                sandbox));
                if (inSyncThread) {
                    unbindSandbox(ctx, fsListener);
                } else {
                    notifySyncThreadToUnbindSandbox(sandbox);
                }

                continue;
            }

            if (logger_.isDebugEnabled()) {
                logger_.debug("update sandbox: " + bean);
            }
            ctx.setInfo(bean);

            // Permission diffs are only scheduled here outside the sync thread, and then with both
            // upstream and downstream scans.
            if (!inSyncThread) {
                detectPathPermsChanged(ctx, true, true);
            }

        }
    }

    /**
     * Result of comparing old and new caps on one path, as computed by takeAction and acted on in
     * detectPathPermsChanged.
     */
    private enum ActionOnPerm {
        /**
         * Scan upstream only
         */
        UpstreamOnlyScan,
        /**
         * Full scan upstream and downstream
         */
        AllScan,
        /**
         * Do nothing
         */
        Nothing,
        /**
         * Remove the path from local sync folder
         */
        Remove
    }

    /**
     * 根据新旧权限决定动作：
     * 新获得读权限则全扫，失去读权限则删除，
     * 读权限不变且新获得写权限则只扫上行，否则什么也不做
     */
    private static ActionOnPerm takeAction(int oldCaps, int newCaps) {
        // Write is judged by hasReadWriteCap, so a write cap without read counts as no write here.
        // Examples: no read to read gives AllScan; read to none gives Remove; read-only to
        // read-write gives UpstreamOnlyScan; read-write to read-only gives Nothing.
        boolean oldCanRead = Caps.hasReadCap(oldCaps);
        boolean oldCanWrite = Caps.hasReadWriteCap(oldCaps);
        boolean newCanRead = Caps.hasReadCap(newCaps);
        boolean newCanWrite = Caps.hasReadWriteCap(newCaps);

        if (newCanRead) {
            if (!oldCanRead) {
                return ActionOnPerm.AllScan;
            }
        } else {
            if (oldCanRead) {
                return ActionOnPerm.Remove;
            }
        }

        // read permission unchanged
        if (newCanWrite && !oldCanWrite) {
            return ActionOnPerm.UpstreamOnlyScan;
        }
        return ActionOnPerm.Nothing;
    }

    /**
     * Collects the path and its ancestors up to but not including the root, stopping at the first
     * one already in pathScheduled, and marks each as scheduled so later calls sharing the set
     * skip them.
     */
    private static void addDownstreamParentPathCommand(final NSSandboxContext sandboxCtx,
                                                       NorravioPath path,
                                                       Set<NorravioPath> pathScheduled) {
        List<NorravioPath> parents = Lists.newArrayList();

        for (NorravioPath parent = path;
                !parent.isRoot() && !pathScheduled.contains(parent);
                parent = parent.getParent()) {
            parents.add(parent);
            pathScheduled.add(parent);
        }
        ConnectionRetryTimer timer = null;
        // Reversed so the topmost missing ancestor comes first; for a/b/c with nothing scheduled
        // the batch order is a, a/b, a/b/c, and its commands are queued in the order returned.
        parents = Lists.reverse(parents);
        // Retry with back-off until the metadata of the parents is fetched
        while (true) {
            // Loops until the metadata batch succeeds; each RemoteException is logged and followed
            // by a back-off sleep, so this call can block the caller for a long time while the
            // server is unreachable.
            try {
                if (parents.size() > 0) {
                    List<DownstreamObjectCommand> commands = NorravioRequestHelper
                            .batchGetObjectMetaData(sandboxCtx.getName(), parents);

                    for (DownstreamObjectCommand command : commands) {
                        sandboxCtx.getDownstreamQ().enqueue(command);
                    }
                }

                return;
            } catch (RemoteException e) {
                logger_.warn("remote exception", e);
                // The retry timer is created lazily on the first failure and then reused, so its
                // back-off grows across retries within this one call.
                if (timer == null) {
                    timer = new ConnectionRetryTimer();
                }
                try {
                    Thread.sleep(timer.nextBackOffMilliSeconds());
                } catch (InterruptedException e1) {
                }
            }
        }
    }

    /**
     * Same ancestor walk as the downstream variant, but without fetching metadata: each
     * unscheduled path from the given one up to, but not including, the root gets a folder-change
     * command at the tail of the upstream queue, in leaf-to-root order.
     */
    private static void addUpstreamParentPathCommand(NSSandboxContext sandboxCtx,
                                                     NorravioPath path,
                                                     Set<NorravioPath> pathScheduled) {
        List<NorravioPath> parents = Lists.newArrayList();

        for (NorravioPath parent = path;
                !parent.isRoot() && !pathScheduled.contains(parent);
                parent = parent.getParent()) {
            pathScheduled.add(parent);
            parents.add(parent);
        }

        if (parents.size() > 0) {
            for (NorravioPath p : parents) {
                sandboxCtx.getUpstreamQ()
                        .enqueue(new UpstreamFolderChangeCommand(
                                p,
                                UpstreamCommandDestination.ExecutionQueueTail));
            }
        }
    }

    /**
     * Pairs a path with the action chosen for it, so all actions can be collected first and
     * scheduled afterwards.
     */
    private static final class ActionOnPath {
        private final NorravioPath  path;
        private final ActionOnPerm action;

        ActionOnPath(NorravioPath path, ActionOnPerm action) {
            this.path = path;
            this.action = action;
        }
    }

    /**
     * 比较数据库中记录的路径权限与沙盒当前的路径权限，
     * 根据变化安排上行/下行扫描或解绑对应路径
     */
    public static void detectPathPermsChanged(final NSSandboxContext sandboxCtx,
                                              boolean scheduleUpstreamScan,
                                              boolean scheduleDownstreamScan) {
        // Old permissions come from the database as beans and are wrapped as CapsOnPath for this
        // sandbox; the ArrayList copy is needed because the transformed view cannot be sorted in
        // place.
        final NSSandbox sandbox = sandboxCtx.getName();
        List<CapsOnPathBean> beans = NSSandboxDAO.getPathPerms(sandbox);
        List<CapsOnPath> oldCaps = new ArrayList<>(Lists.transform(beans, new Function<CapsOnPathBean, CapsOnPath>() {
            @Override
            public CapsOnPath apply(CapsOnPathBean input) {
                return new CapsOnPath(sandbox, input);
            }
        }));

        // NOTE: Make it an array list, because we need to sort it
        List<CapsOnPath> newCaps = new ArrayList<>(sandboxCtx.getPathCaps());

        // Sort by path in descending order
        Comparator<CapsOnPath> cmp = new Comparator<CapsOnPath>() {
            // Operands are swapped to sort descending; the boolean flag passed to compareTo is
            // kept the same as in the merge loop, so both use one ordering.
            @Override
            public int compare(CapsOnPath o1, CapsOnPath o2) {
                return o2.getPath().compareTo(o1.getPath(), true);
            }
        };

        // Both lists must be in the same order for the equality shortcut and the two-pointer merge
        // below.
        Collections.sort(oldCaps, cmp);
        Collections.sort(newCaps, cmp);

        // No change in path permissions means no scans, no unbinds and no call to
        // setPermDiffFromDb.
        if (CapsOnPath.equals(oldCaps, newCaps)) {
            return;
        }

        List<ActionOnPath> actions = Lists.newArrayList();

        List<CapsOnPath> notMatchedOldPerms = Lists.newArrayList();
        List<CapsOnPath> notMatchedNewPerms = Lists.newArrayList();

        // Two-pointer merge over both descending lists. Equal paths compare old and new caps
        // directly; a path present on one side only is held back until an entry on the other side
        // turns out to be its ancestor. The loop ends when either list runs out, and entries left
        // over or still held get no action.
        for (int i = 0, j = 0; i < oldCaps.size() && j < newCaps.size();) {
            CapsOnPath oldPerm = oldCaps.get(i);
            CapsOnPath newPerm = newCaps.get(j);

            // A held old path is judged against the caps of its nearest new ancestor, since that
            // ancestor's rule now covers it; the list is walked backward so removing index k does
            // not shift entries not yet visited.
            for (int k = notMatchedOldPerms.size() - 1; k >= 0; --k) {
                CapsOnPath o = notMatchedOldPerms.get(k);
                if (newPerm.getPath().isAncestorOfByServerOrder(o.getPath())) {
                    ActionOnPerm action = takeAction(o.getCaps(), newPerm.getCaps());
                    actions.add(new ActionOnPath(o.getPath(), action));
                    notMatchedOldPerms.remove(k);
                }
            }
            // Mirror case: a new path that had no old entry is compared with the caps its old
            // ancestor used to grant it.
            for (int k = notMatchedNewPerms.size() - 1; k >= 0; --k) {
                CapsOnPath o = notMatchedNewPerms.get(k);
                if (oldPerm.getPath().isAncestorOfByServerOrder(o.getPath())) {
                    ActionOnPerm action = takeAction(oldPerm.getCaps(), o.getCaps());
                    actions.add(new ActionOnPath(o.getPath(), action));
                    notMatchedNewPerms.remove(k);
                }
            }

            int compareResult = oldPerm.getPath().compareTo(newPerm.getPath(), true);

            // Example: old a/b read-only and new a/b read-write both advance, adding
            // UpstreamOnlyScan for a/b.
            if (compareResult == 0) {
                NorravioPath path = oldPerm.getPath();
                ActionOnPerm action = takeAction(oldPerm.getCaps(), newPerm.getCaps());
                actions.add(new ActionOnPath(path, action));
                ++i;
                ++j;
            } else if (compareResult > 0) {
                notMatchedOldPerms.add(oldPerm);
                ++i;
            } else {
                // compareResult < 0
                notMatchedNewPerms.add(newPerm);
                ++j;
            }
        }

        // Schedule scans and unbinds for each action

        List<NorravioPath> needDownstreamScan = Lists.newArrayList();
        List<NorravioPath> needUpstreamScan = Lists.newArrayList();

        // AllScan and UpstreamOnlyScan only collect paths when the caller asked for that
        // direction; Remove always queues an unbind at the tail of the upstream queue, whatever
        // the flags say.
        for (ActionOnPath ac : actions) {
            ActionOnPerm action = ac.action;
            NorravioPath path = ac.path;

            switch (action) {
            case AllScan:
                if (scheduleDownstreamScan) {
                    needDownstreamScan.add(path);
                }
                if (scheduleUpstreamScan) {
                    needUpstreamScan.add(path);
                }
                break;
            case UpstreamOnlyScan:
                if (scheduleUpstreamScan) {
                    needUpstreamScan.add(path);
                }
                break;
            case Remove:
                logger_.info("unbind directories for new path perm, nsPath: " + path);
                sandboxCtx
                        .getUpstreamQ()
                        .enqueue(new UpstreamUnbindCommand(path,
                                UpstreamCommandDestination.ExecutionQueueTail));
                break;
            case Nothing:
                break;
            default:
                throw new IllegalArgumentException("unknown action: " + action);
            }
        }

        // Sorted in natural order; prev is set to the first path only, and a later path is skipped
        // when that first path is its ancestor, since a scan of the first path already covers it.
        if (needDownstreamScan.size() > 0) {
            Set<NorravioPath> parentPathQueued = Sets.newHashSet();
            Collections.sort(needDownstreamScan);
            NorravioPath prev = null;

            for (NorravioPath path : needDownstreamScan) {
                if (prev == null) {
                    prev = path;
                } else if (prev.isAncestorOf(path)) {
                    continue;
                }
                
                logger_.info(String.format("Downstream scan over %s for permission change",
                                           path.toString()));
                // Metadata for missing ancestors is queued before the scan, and parentPathQueued
                // is shared across iterations so a common ancestor is fetched once.
                addDownstreamParentPathCommand(sandboxCtx, path, parentPathQueued);

                // The old caps list goes with the scan command, so the scan can tell what was
                // visible before the change.
                sandboxCtx.getDownstreamQ().enqueue(new DownstreamScanCommand(path, oldCaps));
            }
        }

        // Same pass as the downstream one, but ancestors are queued as folder-change commands and
        // the scan goes to the tail of the upstream queue.
        if (needUpstreamScan.size() > 0) {
            Set<NorravioPath> parentPathQueued = Sets.newHashSet();
            Collections.sort(needUpstreamScan);
            NorravioPath prev = null;

            for (NorravioPath path : needUpstreamScan) {
                if (prev == null) {
                    prev = path;
                } else if (prev.isAncestorOf(path)) {
                    continue;
                }
                logger_.info(String.format("Upstream scan over %s for permission change",
                                           path.toString()));

                addUpstreamParentPathCommand(sandboxCtx, path, parentPathQueued);

                sandboxCtx.getUpstreamQ().enqueue(
                        new UpstreamScanCommand(path,
                                UpstreamCommandDestination.ExecutionQueueTail,
                                oldCaps));
            }
        }

        // Reached only when the permissions differed; it runs after all commands are queued.
        sandboxCtx.setPermDiffFromDb();
    }

    /**
     * Returns true when the destination is not a non-empty directory. For a non-empty directory it
     * returns false without an alert; with an alert it opens the notice dialog and returns true
     * unless the dialog answers SWT.YES.
     */
    public static boolean checkSyncFolderExistsAndWarn(Shell parent,
                                                       File destPath,
                                                       String name,
                                                       boolean showAlert) {
        if (destPath.isDirectory() && destPath.list().length != 0) {
            if (!showAlert) {
                return false;
            }

            FolderExistsNoticeDialog dialog = new FolderExistsNoticeDialog(parent,
                    destPath.getAbsolutePath(),
                    name);

            return (Integer) dialog.open() != SWT.YES;
        } else {
            return true;
        }
    }

    /**
     * 检查给定的目录（不存在时取其最近的已存在祖先目录）是否可读可写
     */
    private static boolean checkReadWriteRight(File dir) {
        // Walks up to the nearest existing directory and judges only that one. Example: for /a/b/c
        // where only /a exists, the result is /a's read and write access; if no ancestor exists it
        // returns false.
        for (; dir != null; dir = dir.getParentFile()) {
            if (dir.exists()) {
                return dir.canWrite() && dir.canRead();
            }
        }

        return false;
    }

    /**
     * Only the last path segment counts: a 30-character name passes, 31 fails.
     */
    private static boolean checkNameLength(File dir) {
        return dir.getName().length() <= MAX_SYNC_FOLDER_NAME_LENGTH;
    }

    /**
     * The JSON text is compared with the stored string, and the write is skipped when they match
     * exactly, so an unchanged list costs no database write.
     */
    public static void saveAllSandboxInfoBeanToDb(List<SandboxInfoBean> allSandboxInfos) {
        String json = null;
        try {
            json = IOUtils.toJson(allSandboxInfos);
        } catch (IOException e) {
            throw new FatalException("to json failed", e);
        }

        String jsonInDb = PropertyDAO.get(NorravioDb.instance(),
                                          "config",
                                          "all_sandbox_list", null);

        if (json.equals(jsonInDb)) {
            return;
        }

        PropertyDAO.save(NorravioDb.instance(), "config",
                         "all_sandbox_list", json);

    }

    /**
     * Null means nothing has been stored yet; stored JSON that fails to parse is a FatalException
     * carrying the text.
     */
    public static List<SandboxInfoBean> readAllSandboxInfoFromDbOrNull() {
        String json = PropertyDAO.get(NorravioDb.instance(), "config",
                                      "all_sandbox_list", null);
        if (Strings.isNullOrEmpty(json)) {
            return null;
        }

        try {
            return IOUtils.fromJson(json,
                                    new TypeReference<List<SandboxInfoBean>>() {
                                    });
        } catch (IOException e) {
            throw new FatalException("from json failed: " + json, e);
        }

    }

    /**
     * Null only when no list is stored; a stored list with no bean flagged isDefault throws
     * IllegalStateException instead.
     */
    public static SandboxInfo getDefaultSandboxInfoOrNull() {
        List<SandboxInfoBean> sndInfoList = readAllSandboxInfoFromDbOrNull();
        if (sndInfoList == null) {
            return null;
        }

        for (SandboxInfoBean sndInfoBean : sndInfoList) {
            if (sndInfoBean.isDefault) {
                return new SandboxInfo(sndInfoBean);
            }
        }

        throw new IllegalStateException("No default sandbox can be found");
    }

    /**
     * Null both when no list is stored and when no bean has the given ID.
     */
    public static SandboxInfo getSandboxInfoByIdOrNull(long sndId) {
        List<SandboxInfoBean> sndInfoList = readAllSandboxInfoFromDbOrNull();
        if (sndInfoList == null) {
            return null;
        }

        for (SandboxInfoBean sndInfoBean : sndInfoList) {
            if (sndInfoBean.sandboxId == sndId) {
                return new SandboxInfo(sndInfoBean);
            }
        }

        return null;
    }

    public static boolean checkSyncFolderInUserDirAndWarn(Shell parent, File destinationPath) {
        // Only paths outside the user's home directory trigger the warning; the return value is
        // true if the user confirms with OK and false on Cancel.
        if (!DirectoryUtils.isDescendant(DirectoryUtils.USER_HOME_DIR, destinationPath, false)) {
            final MessageBox box = new MessageBox(parent, SWT.OK | SWT.CANCEL | SWT.ICON_WARNING);
            box.setText(Translations.getString("SyncFolderHomeSelector.others.warning"));
            box.setMessage(String.format(
                    Translations.getString("SyncFolderHomeSelector.others.systemFolderHint"),
                    destinationPath));
            return box.open() == SWT.OK;
        }

        return true;
    }

    /**
     * Outcome of checkForbiddenSyncFolder: AncestorNested means the chosen folder contains an
     * existing sync folder, ProgenyNested means it lies inside one.
     */
    public enum CheckFolderResult {
        Ok, AncestorNested, ProgenyNested, PathInvalid, PermissionDenied, NameTooLong
    }

    /**
     * Checks run in a fixed order and the first failure is returned: file system type on OSX, path
     * validity, name length, read-write access, then nesting against every existing sandbox.
     * showAlert only controls whether a message box is shown, never the result.
     */
    public static CheckFolderResult checkForbiddenSyncFolder(Shell parent,
                                                 File destinationPath,
                                                 List<NSSandbox> existingSandboxes,
                                                 boolean showAlert) {
        // On OSX, only HFS file systems are accepted
        try {
            // A file system type other than "hfs" rejects the path as PathInvalid; an IOException
            // while reading the file store is only logged at debug and lets the other checks
            // decide.
            if (Platform.isOSX()) {
                FileStore store = Files.getFileStore(Paths.get(destinationPath.getAbsolutePath()));
                if (!store.type().equals("hfs")) {
                    logger_.warn("cannot create sync folder on path " + store.name()
                            + ",  file system is " + store.type());

                    if (showAlert) {
                        final MessageBox box = new MessageBox(parent, SWT.OK | SWT.ICON_WARNING);
                        box.setText(Translations.getString("SyncFolderHomeSelector.others.warning"));
                        box.setMessage(String
                                .format(Translations
                                        .getString("SyncFolderHomeSelector.others.incompatibleFileSystem"),
                                        destinationPath));
                        box.open();
                    }
                    return CheckFolderResult.PathInvalid;
                }
            }
        } catch (IOException e) {
            logger_.debug("Files.getFileStore() failed ",e);
        }

        if (!DirectoryUtils.isDirPathValidAndNormalized(destinationPath)) {
            if (showAlert) {
                final MessageBox box = new MessageBox(parent, SWT.OK | SWT.ICON_ERROR);
                box.setText(Translations.getString("SyncFolderHomeSelector.others.error"));
                box.setMessage(Translations
                        .getString("SyncFolderHomeSelector.others.invalidPath"));
                box.open();
            }
            return CheckFolderResult.PathInvalid;
        }

        // The hint message shows MAX_SYNC_FOLDER_NAME_LENGTH through its format placeholder.
        if (!checkNameLength(destinationPath)) {
            if (showAlert) {
                GUIHelper.messageBox(parent, Translations
                        .getString("SyncFolderConfigDialog.others.nameTooLong"), String.format(
                        Translations.getString("SyncFolderConfigDialog.others.nameTooLongHint"),
                        MAX_SYNC_FOLDER_NAME_LENGTH), SWT.OK | SWT.ICON_WARNING);
            }
            return CheckFolderResult.NameTooLong;
        }

        // Checked against the nearest existing ancestor, so a folder not created yet can still
        // pass.
        if (!checkReadWriteRight(destinationPath)) {
            if (showAlert) {
                final MessageBox box = new MessageBox(parent, SWT.OK | SWT.ICON_ERROR);
                box.setText(Translations.getString("SyncFolderHomeSelector.others.error"));
                box.setMessage(Translations
                        .getString("SyncFolderHomeSelector.others.noPermission"));
                box.open();
            }
            return CheckFolderResult.PermissionDenied;
        }
        
        // check nested folder
        if (existingSandboxes != null) {
            // A null list skips nesting checks. The ancestor test runs first, so a path equal to
            // an existing one is reported as AncestorNested if isDescendant treats a folder as its
            // own descendant.
            for (NSSandbox sandbox : existingSandboxes) {
                CheckFolderResult result = CheckFolderResult.Ok;
                if (DirectoryUtils.isDescendant(destinationPath, sandbox.getLocalAbsPath(), true)) {
                    result = CheckFolderResult.AncestorNested;
                } else if(DirectoryUtils.isDescendant(sandbox.getLocalAbsPath(), destinationPath, true)) {
                    result = CheckFolderResult.ProgenyNested;
                } 
                
                if (result != CheckFolderResult.Ok) {
                    if (showAlert) {
                        MessageBox box = new MessageBox(parent, SWT.OK | SWT.ICON_ERROR);
                        box.setText(Translations.getString("SyncFolderHomeSelector.others.nestedSyncFolder"));
                        String msgKey = "SyncFolderHomeSelector.others.nestedSyncFolderHint";
                        // The message key gets the suffix "_Ancestor" or "_Progeny" to match the
                        // nesting direction.
                        if (result == CheckFolderResult.AncestorNested) {
                            msgKey += "_Ancestor";
                        } else if (result == CheckFolderResult.ProgenyNested) {
                            msgKey += "_Progeny";
                        }
                        box.setMessage(Translations.getString(msgKey));
                        box.open();
                    }
                    return result;
                }
            }
        }

        // Every check passed; the folder may be used as a new sync folder.
        return CheckFolderResult.Ok;
    }
}
