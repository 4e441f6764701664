/*
 * Ties local sync folders to the server's list of subscribed sandboxes. Binding and unbinding
 * update the local database, the sandbox container, the polling list, folder icons and a macOS
 * sidebar link, and updateBoundSandbox checks bound contexts against a fresh list and unbinds
 * those that are gone or unreadable. When path-level capabilities change, detectPathPermsChanged
 * compares the stored path perms with the context's current ones and turns each difference into
 * downstream scans, upstream scans or unbind commands, handling parent folders first. JSON copies
 * of the subscribed ids and of the full info list are kept as properties, so later calls can spot
 * newly offered sandboxes and answer lookups without a request. The remaining methods check a
 * folder chosen as a sync target and warn the user through SWT dialogs.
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
import norravio.client.common.BackgroundExecutor;
import norravio.client.common.DirectoryUtils;
import norravio.client.common.IOUtils;
import norravio.client.common.NSSandbox;
import norravio.client.common.NSSandboxContainer;
import norravio.client.common.NSSandboxContext;
import norravio.client.common.NorravioPath;
import norravio.client.common.ObjectMapperFactory;
import norravio.client.common.Platform;
import norravio.client.common.SandboxACL;
import norravio.client.common.TimerTaskExecutor;
import norravio.client.common.exceptions.FatalException;
import norravio.client.connection.ConnectionRetryTimer;
import norravio.client.connection.RemoteException;
import norravio.client.context.DownstreamObjectCommand;
import norravio.client.context.DownstreamPreambleTask;
import norravio.client.context.DownstreamScanCommand;
import norravio.client.context.RuntimeContext;
import norravio.client.context.UpstreamCommand.UpstreamCommandDestination;
import norravio.client.context.UpstreamCommand.UpstreamFolderChangeCommand;
import norravio.client.context.UpstreamCommand.UpstreamScanCommand;
import norravio.client.context.UpstreamCommand.UpstreamUnbindCommand;
import norravio.client.fslistener.FileSystemEventListener;
import norravio.client.gui.FolderExistsNoticeDialog;
import norravio.client.gui.NorravioGUI;
import norravio.client.gui.SandboxInfo;
import norravio.client.gui.Translations;
import norravio.client.helper.NorravioRequestHelper.UserInfoBean;
import norravio.client.nativeos.EDirectoryIcon;
import norravio.client.nativeos.NativeOSHelper;

import org.apache.log4j.Logger;
import org.codehaus.jackson.type.TypeReference;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * Static methods penetrating context layers
 */
public final class NSSandboxHelper {

  private static final Logger logger_ = Logger.getLogger(NSSandboxHelper.class);

  /**
   * Limit on the last path segment only, enforced by checkNameLength and also shown in the
   * too-long message.
   */
  public static final int MAX_SYNC_FOLDER_NAME_LENGTH = 30;

  /**
   * Picks the icon from the capability bits: read-write gives the RW icon, no write bit gives the
   * read-only icon, and a write bit without read-write is accepted only for private sandboxes,
   * which keep the normal icon.
   */
  public static void assignIcon(File dir, int caps, boolean isPrivate) throws FatalException {
    // On other platforms the method returns at once and the folder icon stays untouched.
    if (!Platform.isOSX() && !Platform.isLinux()) {
      return;
    }

    EDirectoryIcon icon;
    if (SandboxACL.Caps.hasReadWriteCap(caps)) {
      icon = EDirectoryIcon.SANDBOX_RW_BOUND;
    } else if (!SandboxACL.Caps.hasWriteCap(caps)) {
      icon = EDirectoryIcon.SANDBOX_RONLY_BOUND;
    } else {
      // A write bit without the read-write combination has no icon of its own, so non-private
      // sandboxes with such caps are rejected.
      if (!isPrivate) {
        throw new UnsupportedOperationException(caps + "is not supported");
      } else {
        icon = EDirectoryIcon.NORMAL;
      }
    }

    if (logger_.isDebugEnabled()) {
      logger_.debug("change the icon of " + dir + " to " + caps);
    }

    // The icon is set synchronously, and a refused change is treated as fatal instead of being
    // logged.
    if (!NativeOSHelper.instance().syncSetDirectoryIcon(icon, dir)) {
      throw new FatalException("Can not set the directory icon " + icon + " on directory " + dir);
    }
  }

  /**
   * Unlike assignIcon this has no platform check, so on any platform a failed reset throws
   * FatalException.
   */
  public static void removeIcon(File dir) {
    if (!NativeOSHelper.instance().syncSetDirectoryIcon(EDirectoryIcon.NORMAL, dir)) {
      throw new FatalException("Can not set the directory back to default icon on directory "
          + dir);
    }
  }

  /**
   * Unbind the sandbox in {@link RuntimeContext} #SandboxSync thread.
   *
   * @param ctx the context to be unbound
   * @param fsListener the filesystem event listener
   */
  public static void unbindSandbox(NSSandboxContext ctx, FileSystemEventListener fsListener) {
    // getName() returns the NSSandbox itself, whose id and local path drive every cleanup step
    // below.
    final NSSandbox sandbox = ctx.getName();

    // stop listen the file change event
    fsListener.removeWatchedRoot(sandbox.getLocalAbsPath());

    // The wipe is only queued on the background executor, and unbinding carries on without
    // waiting. The wipe can therefore still be running after the database rows and the container
    // entry below are gone, which is why it works from its own final reference to the context.
    if (ctx.getWipeDataWhenLostAccess()) {
      logger_.info("We are going to wipe " + ctx.getName() + " by encryption on a background thread.");
      //  clear content on background thread
      final NSSandboxContext sandboxCtx = ctx;
      BackgroundExecutor.instance().execute(new Runnable() {
        @Override
        public void run() {
          IOUtils.wipeDirByEncryption(sandboxCtx);
        }
      });
    }

    // remove entry from local database
    NSSandboxDAO.removeSandbox(sandbox);
    // Rdiff signatures are kept under the sandbox root and are deleted together with the sandbox
    // record.
    RdiffHelper.deleteSigDirectory(NorravioPath.getRoot(sandbox));

    // remove the sync thread
    RuntimeContext.getContext().removePollingSandbox(ctx);
    // The context leaves the polling list before it leaves the container, so the polling code no
    // longer picks it up while it is being removed.
    NSSandboxContainer.instance().remove(sandbox);

    // clear locked and event table
    EventDAO.clearEventsOfSandbox(sandbox.getId());
    // Events and locked-file rows are keyed by sandbox id, so they are cleared by id and not by
    // path.
    LockedFileDAO.removeSandbox(sandbox.getId());

    // remove the directory shortcuts in the system file manager
    NativeOSHelper.instance().asyncRefreshNSRoots();

    // remove the icon
    NativeOSHelper.instance().asyncSetDirectoryIcon(EDirectoryIcon.NORMAL, sandbox.getLocalAbsPath());

    // The GUI refresh is asynchronous and may run before the symlink below is deleted.
    NorravioGUI.instance().asyncNotifyMainFormUpdateSandbox();

    // Does nothing off macOS, and its boolean result is ignored here.
    deleteSideBarSymLink(sandbox.getLocalAbsPath());
  }

  /**
   * Used when the caller is not on the sync thread. The unbind itself happens later, when the sync
   * thread takes the command off its queue.
   */
  public static void notifySyncThreadToUnbindSandbox(NSSandbox sandbox) {
    RuntimeContext.getContext().enqueueSandboxUnbindCommand(sandbox);
  }

  /**
   * Bind the new sandbox to the local directory in {@link RuntimeContext} #SandboxSync thread.
   *
   * @param newSandbox              the new sandbox to be bound
   * @param info                    the sandbox's info
   */
  public static void bindSandbox(NSSandbox newSandbox,
                                 NorravioRequestHelper.UserInfoBean.SandboxInfoBean info) {
    // The local directory is created before any database row exists, so a failure here leaves no
    // half-registered sandbox.
    try {
      DirectoryUtils.createDirectory(newSandbox.getLocalAbsPath());
    } catch (IOException e) {
      throw new FatalException(e);
    }

    // The last argument forces the sandbox into the synced state whatever the info bean says.
    NSSandboxDAO.initSandbox(newSandbox, info.caps, info.pathPerms,
        true /* new sandboxes [in the wizard] should be always synced */);

    NSSandboxContext newContext = new NSSandboxContext(newSandbox);
    newContext.setInfo(info);
    // The context is in the container before the preamble scan runs, so code that looks it up
    // during the scan can find it.
    NSSandboxContainer.instance().add(newContext);

    // Do a root downstream scan so that the server's ids is stored.
    new DownstreamPreambleTask(newContext, new DownstreamScanCommand(newSandbox)).run();

    // Polling starts only after the root scan above has run to completion on the calling thread,
    // so the server ids are already stored when polling begins.
    RuntimeContext.getContext().addPollingSandbox(newContext);

    // create a shortcut in finder of mac and nautilus of ubuntu
    NativeOSHelper.instance().asyncRefreshNSRoots();

    NorravioGUI.instance().asyncNotifyMainFormUpdateSandbox();

    // On macOS this adds the sidebar link, and its result is ignored.
    createSideBarSymLink(newSandbox.getLocalAbsPath());
  }

  /**
   * 创建收藏夹
   */
  public static boolean createSideBarSymLink(File dirFile) {
    // Sidebar links exist only on macOS. Elsewhere false is returned and nothing is created.
    if (!Platform.isOSX()) {
      return false;
    }

    // Links live under DEFAULT_SYNC_FOLDER_LOCATION/.hidden_shortcuts/<translated
    // Common.norravio>/. For example, a folder named Docs gets the link
    // .hidden_shortcuts/<name>/Docs pointing at the folder.
    final File hiddenDir = new File(DirectoryUtils.DEFAULT_SYNC_FOLDER_LOCATION, ".hidden_shortcuts");
    final File sideBarDir = new File(hiddenDir, Translations.getString("Common.norravio"));

    // The link is named after the folder's last segment only, so two sync folders with the same
    // name map to the same link.
    File symlink = new File(sideBarDir, dirFile.getName());
    // Files.exists follows links, so an existing link is treated as done. A link whose target is
    // missing reads as absent, and the create below then fails and returns false.
    if(Files.exists(symlink.toPath()))return true;

    try{
      // Any failure, including an existing entry at that name, is logged and reported as false
      // instead of being thrown.
      java.nio.file.Files.createSymbolicLink(symlink.toPath(), dirFile.toPath());
    }catch (Exception e){
      logger_.warn("Cannot create sidebar symlink for " + dirFile.getAbsolutePath(), e);
      return false;
    }

    return true;
  }

  /**
   * 删除收藏夹
   */
  public static boolean deleteSideBarSymLink(File dirFile) {
    // Mirrors createSideBarSymLink and builds the same link path from the folder's last segment.
    if (!Platform.isOSX()) {
      return false;
    }

    final File hiddenDir = new File(DirectoryUtils.DEFAULT_SYNC_FOLDER_LOCATION, ".hidden_shortcuts");
    final File sideBarDir = new File(hiddenDir, Translations.getString("Common.norravio"));

    File symlink = new File(sideBarDir, dirFile.getName());

    try {
      // Returns true only when a link was actually removed.
      if (java.nio.file.Files.deleteIfExists(symlink.toPath())) {
        return true;
      }
    } catch (Exception e) {
      logger_.warn("Cannot remove sidebar symlink for " + dirFile.getAbsolutePath(), e);
      return false;
    }
    // Reached when there was no link at that name, which the caller cannot tell apart from a
    // failure.
    return false;
  }

  /**
   * Lists readable, syncable sandboxes that are neither in the stored id snapshot nor already
   * bound, and after two seconds asks the GUI to offer them. The snapshot is written by
   * snapshotSandboxes.
   */
  public static void notifyNewSandbox(List<UserInfoBean.SandboxInfoBean> allSubscribedSnds) {
    // we schedule this notification task in timer thread, the execution may be a little bit later
    // than the invocation of this method.
    String json = PropertyDAO.get(NorravioDb.instance(), "config", "sndid_snapshot", null);
    // With no snapshot stored yet there is nothing to compare against, so no notification is shown
    // at all.
    if (Strings.isNullOrEmpty(json)) {
      return;
    }
    final Set<Long> sndIdSnapshot = Sets.newHashSet();
    try {
      // The snapshot is a JSON array of ids such as [3,7]. A parse failure is fatal.
      List<Long> ids = IOUtils.fromJson(json, new TypeReference<List<Long>>(){});
      sndIdSnapshot.addAll(ids);
    } catch (IOException e) {
      throw new FatalException("Unexpected exception", e);
    }

    // Bound sandboxes count as known even when they are missing from the snapshot.
    for (NSSandboxContext cxt : NSSandboxContainer.instance().getContextOrderByLocalPath()) {
      sndIdSnapshot.add(cxt.getName().getId());
    }

    // The filter keeps a bean only if its id is unknown, it has the read cap and it is not marked
    // doNotSync. Example: with snapshot {3,7}, a readable bean with id 9 is kept, and id 7 or an
    // unreadable id 9 is dropped.
    final List<UserInfoBean.SandboxInfoBean> newSnds = Lists.newArrayList(Iterables.filter(allSubscribedSnds, new Predicate<UserInfoBean.SandboxInfoBean>() {
      @Override
      public boolean apply(UserInfoBean.SandboxInfoBean input) {
        if (sndIdSnapshot.contains(input.sandboxId)) {
          return false;
        }
        int caps = input.caps;
        if (!SandboxACL.Caps.hasReadCap(caps)) {
          return false;
        }

        if (input.doNotSync) {
          return false;
        }

        // The syncFolder is not in the sndIdSnapshot, means it's not localized on the client side.
        return true;
      }
    }));

    if (newSnds.isEmpty()) {
      return;
    }

    // Runs on the timer thread, so a sandbox bound between the call and the run must be excluded
    // again.
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        // Re-adds the ids bound by now to the same set captured above, then keeps only the new
        // beans that are still unknown.
        for (NSSandboxContext cxt : NSSandboxContainer.instance().getContextOrderByLocalPath()) {
          sndIdSnapshot.add(cxt.getName().getId());
        }

        // double check
        List<SandboxInfo> newSyncFolders = Lists.newArrayListWithCapacity(newSnds.size());
        for (UserInfoBean.SandboxInfoBean bean : newSnds) {
          if (!sndIdSnapshot.contains(bean.sandboxId)) {
            newSyncFolders.add(new SandboxInfo(bean));
          }
        }

        if (!newSyncFolders.isEmpty()) {
          if (logger_.isTraceEnabled()) {
            logger_.trace("The user has received notification of several sync folders " + newSyncFolders);
          }
          NorravioGUI.instance().asyncOpenNewSyncFolderNotifyWindow(newSyncFolders);
        }
      }
    };
    // The two-second delay gives binds started meanwhile time to register before the recheck.
    TimerTaskExecutor.instance().schedule(runnable, 2, TimeUnit.SECONDS);
  }

  /**
   * Stores the full subscribed id list as JSON under config/sndid_snapshot. notifyNewSandbox
   * compares against it later. For example, ids 3 and 7 are stored as [3,7].
   */
  public static void snapshotSandboxes(List<Long> allSubscribedSndIds) {
    StringWriter sw = new StringWriter();
    try {
      ObjectMapperFactory.instance().get().writeValue(sw, allSubscribedSndIds);
    } catch (IOException e) {
      throw new FatalException("Unexpected exception", e);
    }

    // Overwrites the previous snapshot unconditionally.
    PropertyDAO.save(NorravioDb.instance(), "config", "sndid_snapshot", sw.toString());
  }

  /**
   * Bind sandboxes subscribed by the user with local absolute paths
   *
   * @param allSubscribedSnds     the subscribed sandboxes
   * @param inSyncThread          Invoked by SyncThread or not
   * @param fsListener            Filesystem Event Listener, needed when in SyncThread. If not
   *                              needed, pass <code>null</code>
   */
  public static void updateBoundSandbox(List<UserInfoBean.SandboxInfoBean> allSubscribedSnds,
                                        boolean inSyncThread, FileSystemEventListener fsListener) {
    // store last login json message
    saveAllSandboxInfoBeanToDb(allSubscribedSnds);

    NorravioGUI.instance().asyncNotifyMainFormUpdateSandbox();

    // Unbinding in place needs the listener, so fsListener may be null only when inSyncThread is
    // false.
    Preconditions.checkArgument(!inSyncThread || null != fsListener);

    // Beans are indexed by sandbox id. If an id appears twice, the later bean wins.
    Map<Long, UserInfoBean.SandboxInfoBean> idToInfo = Maps.newHashMap();
    for (UserInfoBean.SandboxInfoBean b : allSubscribedSnds) {
      idToInfo.put(b.sandboxId, b);
    }

    // Only locally bound sandboxes are visited. Subscribed sandboxes without a context are left to
    // notifyNewSandbox.
    for (NSSandboxContext ctx : NSSandboxContainer.instance().getContextOrderByLocalPath()) {
      final NSSandbox sandbox = ctx.getName();
      UserInfoBean.SandboxInfoBean bean = idToInfo.get(ctx.getName().getId());

      // A bound sandbox missing from the list is unbound directly on the sync thread and queued
      // for the sync thread otherwise.
      if (bean == null) {
        logger_.warn(String.format("Sandbox %s is not subscribed by user, so we unbound the local directory", sandbox));
        if (inSyncThread) {
          unbindSandbox(ctx, fsListener);
        } else {
          notifySyncThreadToUnbindSandbox(sandbox);
        }
        continue;
      }

      // Losing the read cap is handled the same way as losing the subscription.
      if (!SandboxACL.Caps.hasReadCap(bean.caps)) {
        logger_.warn(String.format("Sandbox %s can not be read by user, so we unbound the local directory", sandbox));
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

      // The context receives the new info before the perm diff, since detectPathPermsChanged reads
      // the new path caps from the context.
      ctx.setInfo(bean);

      // Off the sync thread both scan kinds are scheduled. The sync thread does not run the diff
      // here.
      if (!inSyncThread) {
        detectPathPermsChanged(ctx, true, true);
      }
    }
  }

  /**
   * Outcome of comparing old and new caps on one path: scan upstream only, scan both ways, do
   * nothing, or unbind that path.
   */
  private static enum ActionOnPerm {
    UpstreamOnlyScan, AllScan, Nothing, Remove
  }

  /**
   * Read changes decide first: gaining read gives AllScan and losing it gives Remove. Otherwise
   * gaining read-write gives UpstreamOnlyScan. Example: old read only, new read-write gives
   * UpstreamOnlyScan. Old read-write, new read only gives Nothing.
   */
  private static ActionOnPerm takeAction(int oldCaps, int newCaps) {
    boolean oldCanRead = SandboxACL.Caps.hasReadCap(oldCaps);
    boolean oldCanWrite = SandboxACL.Caps.hasReadWriteCap(oldCaps);
    boolean newCanRead = SandboxACL.Caps.hasReadCap(newCaps);
    boolean newCanWrite = SandboxACL.Caps.hasReadWriteCap(newCaps);
    if (newCanRead) {
      if (!oldCanRead) {
        return ActionOnPerm.AllScan;
      }
    } else {
      if (oldCanRead) {
        return ActionOnPerm.Remove;
      }
    }
    if (newCanWrite && !oldCanWrite) {
      return ActionOnPerm.UpstreamOnlyScan;
    }

    return ActionOnPerm.Nothing;
  }

  private static void addDownstreamParentPathCommand(
      NSSandboxContext sandboxCtx, NorravioPath path, Set<NorravioPath> pathScheduled) {
    // Walks from path itself up toward the root, stopping before the root or at the first path
    // already scheduled. Every visited path is marked in the shared set, so later calls skip the
    // shared ancestors.
    List<NorravioPath> parents = Lists.newArrayList();
    for (NorravioPath parent = path;
         !parent.isRoot() && !pathScheduled.contains(parent);
         parent = parent.getParent()) {
      parents.add(parent);
      pathScheduled.add(parent);
    }
    // The retry timer is created lazily, so the first failed attempt starts the back-off sequence.
    ConnectionRetryTimer timer = null;
    while (true) {
      try {
        if (parents.size() > 0) {
          // The list is reversed so metadata is fetched and applied from the top down. Example:
          // path /a/b/c with /a already scheduled collects [/a/b/c, /a/b], which is requested as
          // [/a/b, /a/b/c].
          List<DownstreamObjectCommand> commands = NorravioRequestHelper.
              batchGetObjectMetaData(sandboxCtx.getName(), Lists.reverse(parents));
          for (DownstreamObjectCommand command : commands) {
            new DownstreamPreambleTask(sandboxCtx, command).run();
          }
        }
        break;
      } catch (RemoteException e) {
        logger_.warn("remote exception", e);
        if (timer == null) {
          timer = new ConnectionRetryTimer();
        }
        try {
          // RemoteException is retried with back-off and no limit, so this call blocks until the
          // server answers. Interrupts are swallowed and the loop continues.
          Thread.sleep(timer.nextBackOffMilliSeconds());
        } catch (InterruptedException e1) {
          // ignore
        }
      }
    }
  }

  private static void addUpstreamParentPathCommand(
      NSSandboxContext sandboxCtx, NorravioPath path, Set<NorravioPath> pathScheduled) {

    // Same upward walk as the downstream variant, but the paths are queued from the deepest upward
    // without reversal.
    List<NorravioPath> parents = Lists.newArrayList();
    for (NorravioPath parent = path;
         !parent.isRoot() && !pathScheduled.contains(parent);
         parent = parent.getParent()) {
      pathScheduled.add(parent);
      parents.add(parent);
    }
    if (parents.size() > 0) {
      for (NorravioPath p : parents) {
        // Each path becomes a folder change command at the tail of the upstream queue, ahead of
        // the scan command the caller enqueues next.
        sandboxCtx.getUpstreamQ().enqueue(
            new UpstreamFolderChangeCommand(p, UpstreamCommandDestination.ExecutionQueueTail));
      }
    }
  }

  /**
   * Pairs a path with the action chosen for it during the perm diff.
   */
  private static final class ActionOnPath {
    private final NorravioPath path;
    private final ActionOnPerm action;

    ActionOnPath(NorravioPath path, ActionOnPerm action) {
      this.path = path;
      this.action = action;
    }
  }

  /**
   * Compares the path perms stored in the database with the context's current path caps and runs
   * downstream scans, enqueues upstream scans or unbinds for each changed path. The two flags only
   * gate scans, and Remove actions are always enqueued. It ends with setPermDiffFromDb, which is
   * skipped when nothing differs.
   */
  public static void detectPathPermsChanged(final NSSandboxContext sandboxCtx, boolean
      scheduleUpstreamScan, boolean scheduleDownstreamScan) {
    final NSSandbox sandbox = sandboxCtx.getName();
    // Old perms come from the database and are converted to the same CapsOnPath type as the
    // context's current caps, so both lists can be compared directly.
    List<SandboxInfo.CapsOnPath> oldCaps = new ArrayList<>(Lists
        .transform(NSSandboxDAO.getPathPerms(sandbox),
            new Function<UserInfoBean.SandboxInfoBean.CapsOnPathBean,
                SandboxInfo.CapsOnPath>() {
              @Override
              public SandboxInfo.CapsOnPath apply(UserInfoBean.SandboxInfoBean
                                                      .CapsOnPathBean input) {
                return new SandboxInfo.CapsOnPath(sandbox, input);
              }
            }));
    List<SandboxInfo.CapsOnPath> newCaps = new ArrayList<>(sandboxCtx.getPathCaps());

    // Both lists are sorted in reverse of compareTo(..., true), the same comparison the merge loop
    // uses to decide which side to advance.
    Comparator<SandboxInfo.CapsOnPath> cmp = new Comparator<SandboxInfo.CapsOnPath>() {
      @Override
      public int compare(SandboxInfo.CapsOnPath o1, SandboxInfo.CapsOnPath o2) {
        return o2.getPath().compareTo(o1.getPath(), true);
      }
    };
    Collections.sort(oldCaps, cmp);
    Collections.sort(newCaps, cmp);

    // When the sorted lists are equal the method returns early and setPermDiffFromDb is not
    // called.
    if (SandboxInfo.CapsOnPath.equals(oldCaps, newCaps)) {
      return;
    }

    int i = 0;
    int j = 0;
    List<ActionOnPath> actions = Lists.newArrayList();
    List<SandboxInfo.CapsOnPath> notMatchedOldPerms = Lists.newArrayList();
    List<SandboxInfo.CapsOnPath> notMatchedNewPerms = Lists.newArrayList();
    // A two-pointer merge. Entries whose path has no exact partner on the other side are parked,
    // and each parked entry is compared later against the first entry from the other list that is
    // its ancestor, whose caps act as the inherited ones.
    while (i < oldCaps.size() && j < newCaps.size()) {
      SandboxInfo.CapsOnPath oldPerm = oldCaps.get(i);
      SandboxInfo.CapsOnPath newPerm = newCaps.get(j);

      // First, match the unmatched old perms that lie under the current new perm
      for (int k = notMatchedOldPerms.size() - 1; k >= 0; k--) {
        // The backward index lets remove(k) drop a parked entry without shifting entries not yet
        // visited.
        SandboxInfo.CapsOnPath o = notMatchedOldPerms.get(k);
        if (newPerm.getPath().isAncestorOfByServerOrder(o.getPath())) {
          ActionOnPerm action = takeAction(o.getCaps(), newPerm.getCaps());
          // A parked old perm is judged against the new ancestor's caps, and the action is
          // recorded on the old perm's own path.
          actions.add(new ActionOnPath(o.getPath(), action));
          notMatchedOldPerms.remove(k);
        }
      }
      // Second, match the unmatched new perms that lie under the current old perm
      for (int k = notMatchedNewPerms.size() - 1; k >= 0; k--) {
        SandboxInfo.CapsOnPath o = notMatchedNewPerms.get(k);
        if (oldPerm.getPath().isAncestorOfByServerOrder(o.getPath())) {
          // A parked new perm is judged against the old ancestor's caps, and the action is
          // recorded on the new perm's path.
          ActionOnPerm action = takeAction(oldPerm.getCaps(), o.getCaps());
          actions.add(new ActionOnPath(o.getPath(), action));
          notMatchedNewPerms.remove(k);
        }
      }

      // Third, check if a pair can match
      int compareResult = oldPerm.getPath().compareTo(newPerm.getPath(), true);
      // Equal paths are compared directly. Example: /x with read only before and read-write now
      // gives UpstreamOnlyScan on /x.
      if (compareResult == 0) {
        NorravioPath path = oldPerm.getPath();
        ActionOnPerm action = takeAction(oldPerm.getCaps(), newPerm.getCaps());
        actions.add(new ActionOnPath(path, action));
        i++;
        j++;
      } else if (compareResult > 0) {
        notMatchedOldPerms.add(oldPerm);
        i++;
      } else {
        notMatchedNewPerms.add(newPerm);
        j++;
      }
    }
    // Actions become path lists here, so scans can be sorted and deduplicated before anything
    // runs.
    List<NorravioPath> needDownstreamScan = Lists.newArrayList();
    List<NorravioPath> needUpstreamScan = Lists.newArrayList();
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

        // Unbinds are queued on the upstream queue whatever the scan flags are.
        case Remove:
          logger_.info("unbind directories for new path perm, nsPath: " + path);
          sandboxCtx.getUpstreamQ().enqueue(
              new UpstreamUnbindCommand(path, UpstreamCommandDestination.ExecutionQueueTail));
          break;

        case Nothing:
          // do nothing
          break;

        default:
          throw new IllegalArgumentException("unknown action: " + action);
      }
    }

    // Downstream scans run synchronously on this thread, each after the metadata of its parents
    // has been applied.
    if (needDownstreamScan.size() > 0) {
      Set<NorravioPath> parentPathQueued = Sets.newHashSet();
      // Natural ascending order here, unlike the reversed order used in the merge.
      Collections.sort(needDownstreamScan);
      NorravioPath prev = null;
      for (NorravioPath path : needDownstreamScan) {
        // prev is assigned only once, from the first path. Later paths are skipped only when they
        // lie under that first path.
        if (prev == null) {
          prev = path;
        } else if (prev.isAncestorOf(path)) {
          continue;
        }

        logger_.info(String.format("Downstream scan over %s for permission change",
            path.toString()));
        addDownstreamParentPathCommand(sandboxCtx, path, parentPathQueued);
        // The old caps go along with the scan command.
        new DownstreamPreambleTask(sandboxCtx, new DownstreamScanCommand(path, oldCaps)).run();
      }
    }

    // Upstream work is only enqueued. Parent folder commands are queued before each scan so they
    // run earlier.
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
        sandboxCtx.getUpstreamQ().enqueue(new UpstreamScanCommand(
            path, UpstreamCommandDestination.ExecutionQueueTail, oldCaps));
      }
    }

    // Records the applied diff on the context once all commands have been issued.
    sandboxCtx.setPermDiffFromDb();
  }

  /**
   * check the availability of syncfolder, show warning if necessary
   */
  public static boolean checkSyncFolderExistsAndWarn(Shell parent, File destPath, String name, boolean showAlert) {
    // check if the folder is not empty, expecting user for confirm
    if (destPath.isDirectory() && destPath.list().length != 0) {
      if (!showAlert) {
        return false;
      }

      // Reached only for a non-empty existing directory when alerts are allowed. An empty or
      // missing directory returns true earlier.
      FolderExistsNoticeDialog dialog
          = new FolderExistsNoticeDialog(parent, destPath.getAbsolutePath(), name);
      // Returns true for any dialog result other than SWT.YES and false for SWT.YES.
      return (Integer) dialog.open() != SWT.YES;
    }
    return true;
  }

  /*
  * 判断path下由根路径开始是否有可读可写存在权限, 查找存在权限即可.
  */
  private static boolean checkReadWriteRight(File dir) {
    // The nearest path that exists, starting with dir itself, decides the result. Example: for
    // /home/u/new/sub where only /home/u exists, the read and write rights of /home/u are used.
    for (File f = dir; f != null; f = f.getParentFile()) {
      if (f.exists()) {
        return f.canWrite() && f.canRead();
      }
    }
    // No existing path was found on the way up, for example a relative path whose parents do not
    // exist.
    return false;
  }

  /**
   * Only the last segment counts. A 31-character folder name fails even under a short parent path.
   */
  private static boolean checkNameLength(File dir) {
    return dir.getName().length() <= MAX_SYNC_FOLDER_NAME_LENGTH;
  }

  /**
   * The JSON of the list is written under config/all_sandbox_list only when it differs from the
   * stored text, so unchanged lists cause no database write.
   */
  public static void saveAllSandboxInfoBeanToDb(List<UserInfoBean.SandboxInfoBean> allSandboxInfos) {
    String json = null;
    try {
      json = IOUtils.toJson(allSandboxInfos);
    } catch (IOException e) {
      throw new FatalException("to json failed", e);
    }
    String jsonInDb = PropertyDAO.get(NorravioDb.instance(), "config", "all_sandbox_list", null);
    // A null value from the database does not equal the new JSON, so a first save always writes.
    if (json.equals(jsonInDb)) {
      return;
    }
    PropertyDAO.save(NorravioDb.instance(), "config", "all_sandbox_list", json);
  }


  /**
   * Reads back what saveAllSandboxInfoBeanToDb stored. Returns null when nothing or an empty
   * string is stored, and corrupt JSON is fatal, with the text included in the message.
   */
  public static List<UserInfoBean.SandboxInfoBean> readAllSandboxInfoFromDbOrNull() {
    String json = PropertyDAO.get(NorravioDb.instance(), "config", "all_sandbox_list", null);
    if (Strings.isNullOrEmpty(json)) {
      return null;
    }
    try {
      return IOUtils.fromJson(json, new TypeReference<List<UserInfoBean.SandboxInfoBean>>() {
      });
    } catch (IOException e) {
      throw new FatalException("from json failed: " + json, e);
    }
  }

  /**
   * Null means no list is stored. A stored list, even an empty one, must contain a default entry,
   * or an IllegalStateException is thrown. The first entry flagged isDefault is returned.
   */
  public static SandboxInfo getDefaultSandboxInfoOrNull() {
    List<UserInfoBean.SandboxInfoBean> sndInfoList = readAllSandboxInfoFromDbOrNull();
    if (sndInfoList == null) {
      return null;
    }

    for(UserInfoBean.SandboxInfoBean sndInfoBean:sndInfoList){
      if(sndInfoBean.isDefault){
        return new SandboxInfo(sndInfoBean);
      }
    }

    throw new IllegalStateException("No default sandbox can be found");
  }

  /**
   * Null covers both no stored list and no entry with that id. If an id appears twice, the first
   * match wins.
   */
  public static SandboxInfo getSandboxInfoByIdOrNull(long sndId) {
    List<UserInfoBean.SandboxInfoBean> sndInfoList = readAllSandboxInfoFromDbOrNull();
    if (sndInfoList == null) {
      return null;
    }

    for(UserInfoBean.SandboxInfoBean sndInfoBean:sndInfoList){
      if(sndInfoBean.sandboxId == sndId){
        return new SandboxInfo(sndInfoBean);
      }
    }

    return null;
  }

  /**
   * Check if folder is descendant of home dir, ask the user if not
   * @return true if ok or confirmed by the user
     */
  public static boolean checkSyncFolderInUserDirAndWarn(Shell parent, File destinationPath) {
    // 选择的不是用户家目录的子目录，则弹出一个提示框，由用户确认
    if (!DirectoryUtils.isDescendant(
        DirectoryUtils.USER_HOME_DIR, destinationPath, false)) {
      // Shown only when the folder is outside the user's home directory. Returns true for OK and
      // false for Cancel or close.
      MessageBox box = new MessageBox(parent, SWT.OK | SWT.CANCEL | SWT.ICON_WARNING);
      box.setText(Translations.getString("SyncFolderHomeSelector.others.warning"));
      box.setMessage(String.format(Translations.getString("SyncFolderHomeSelector.others" +
          ".systemFolderHint"), destinationPath));
      return box.open() == SWT.OK;
    }

    return true;
  }


  /**
   * Check if folder could be automatically managed by ICloud, ask the user if so
   */
  public static boolean checkSyncFolderMayManagedByICloudAndWarn(Shell parent, File destPath) {
    // Both arguments are required even though a dialog is only opened when the folder may be
    // managed by iCloud.
    Preconditions.checkNotNull(parent);
    Preconditions.checkNotNull(destPath);

    // Returns true without asking when iCloud is not a concern. Otherwise the user's OK decides.
    if(!DirectoryUtils.isFolderMayManagedByICloud(destPath)){
      return true;
    }

    // 同步文件夹可能被iCloud自动同步，弹出一个提示框，由用户确认
    MessageBox info = new MessageBox(parent, SWT.OK | SWT.CANCEL | SWT.ICON_WARNING);
    info.setMessage(Translations.getString("SyncFolderWizardWindow" +
            ".others.maySyncWithICloud", destPath.getAbsolutePath()));
    info.setText(Translations.getString("Common.tipsTitle"));

    return info.open() == SWT.OK;
  }

  /**
   * Outcomes of checkForbiddenSyncFolder. Ok is returned only when every check passes.
   */
  public enum CheckFolderResult {
    Ok,
    AncestorNested,
    ProgenyNested,
    PathInvalid,
    PermissionDenied,
    NameTooLong
  }

  /**
   * 检查选中的文件夹是否可用作同步文件夹
   */
  public static CheckFolderResult checkForbiddenSyncFolder(Shell parent, File destinationPath, List<NSSandbox> existingSandboxes, boolean showAlert) {
    // Checks run in a fixed order and the first failure is returned: file system type on macOS,
    // path validity, name length, read and write rights, then nesting with existing sandboxes.
    try{
      if (Platform.isOSX()) {
        // Files.getFileStore throws for a path that does not exist yet, so a new folder skips the
        // file system check through the catch below.
        FileStore store = Files.getFileStore(Paths.get(destinationPath.getAbsolutePath()));
        logger_.info("FileSystem of " + store.name() + " is: " + store.type());

        // On macOS only hfs and apfs volumes are accepted. Any other type, such as a network or
        // FAT volume, gives PathInvalid.
        if (!store.type().equals("hfs") && !store.type().equals("apfs")) {
          logger_.warn("cannot create sync folder on path " + store.name() + ",  file system is "
              + store.type());

          if (showAlert) {
            MessageBox box = new MessageBox(parent, SWT.OK | SWT.ICON_WARNING);
            box.setText(Translations.getString("SyncFolderHomeSelector.others" + ".warning"));
            box.setMessage(String.format(Translations.getString("SyncFolderHomeSelector.others.incompatibleFileSystem"), destinationPath));
            box.open();
          }
          return CheckFolderResult.PathInvalid;
        }
      }
    }catch(IOException e){
      // An unreadable store is only logged at debug level, and the remaining checks still run.
      logger_.debug("Files.getFileStore() failed ", e);
    }

    // Validity and normalisation are decided by DirectoryUtils. The alert is shown only when
    // showAlert is set.
    if(!DirectoryUtils.isDirPathValidAndNormalized(destinationPath)){
      if (showAlert) {
        MessageBox box = new MessageBox(parent, SWT.OK | SWT.ICON_ERROR);
        box.setText(Translations.getString("SyncFolderHomeSelector.others" + ".error"));
        box.setMessage(Translations.getString("SyncFolderHomeSelector.others.invalidPath"));
        box.open();
      }
      return CheckFolderResult.PathInvalid;
    }

    // 检查路径的名称长度
    if (!checkNameLength(destinationPath)) {
      // The hint text is formatted with the limit so the dialog shows the allowed length.
      if (showAlert) {
        GUIHelper.messageBox(parent, Translations.getString("SyncFolderConfigDialog.others" + ".nameTooLong"),
		        String.format(Translations.getString("SyncFolderConfigDialog.others" + ".nameTooLongHint")
				        , MAX_SYNC_FOLDER_NAME_LENGTH),
		        (SWT.ICON_WARNING | SWT.OK));
      }
      return CheckFolderResult.NameTooLong;
    }

    // 检查读写权限
    if(!checkReadWriteRight(destinationPath)){
      // This error box is shown whatever showAlert is set to, and the parent shell is used as
      // given.
      MessageBox box = new MessageBox(parent, SWT.OK | SWT.ICON_ERROR);
      box.setText(Translations.getString("SyncFolderHomeSelector.others" + ".error"));
      box.setMessage(Translations.getString("SyncFolderHomeSelector.others" + ".noPermission"));
      box.open();
      return CheckFolderResult.PermissionDenied;
    }

    // 检查嵌套关系
    if(existingSandboxes != null) {
      // A null list skips the nesting checks. Otherwise the first existing sandbox that nests with
      // the target decides the result.
      for (NSSandbox sandbox:existingSandboxes) {

        // 创建的同步文件夹为已有同步文件夹的祖先目录
        CheckFolderResult result = CheckFolderResult.Ok;
        // isDescendant(a, b, true) holds when b lies under a. Here it means the new folder
        // contains an existing sync folder.
        if (DirectoryUtils.isDescendant(destinationPath, sandbox.getLocalAbsPath(), true)) {
          result = CheckFolderResult.AncestorNested;
        }
        // 创建的同步文件夹为已有同步文件夹的子目录
        else if (DirectoryUtils.isDescendant(sandbox.getLocalAbsPath(), destinationPath, true)) {
          result = CheckFolderResult.ProgenyNested;
        }

        if(result != CheckFolderResult.Ok){
          if (showAlert) {
            MessageBox box = new MessageBox(parent, SWT.OK | SWT.ICON_ERROR);
            box.setText(Translations.getString("SyncFolderHomeSelector.others" + ".nestedSyncFolder"));

            // The message key gets a suffix that depends on the direction of nesting, so ancestor
            // and child cases show different hints.
            String msgKey = "SyncFolderHomeSelector.others.nestedSyncFolderHint";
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

    return CheckFolderResult.Ok;
  }
}
