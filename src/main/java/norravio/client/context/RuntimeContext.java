/*
 * Holds the client's process-wide state in one lazily built instance: account settings read from
 * the config table at construction, atomic status flags, global byte counters, the root command
 * queues and counting sets of syncing and pending paths. Queues in this package mark and unmark
 * command paths through addSyncingPath/removeSyncingPath and addPendingPath/removePendingPath, so
 * hasSyncingPath and hasPendingPath reflect what they hold. setCurrentCommand moves the syncing
 * mark from the previous command to the new one and restarts metering. getCommandRemainSeconds
 * then estimates time left from how far the byte counters have grown since that command was set.
 */
package norravio.client.context;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import net.jcip.annotations.ThreadSafe;

import norravio.client.DAO.NorravioDb;
import norravio.client.DAO.Property;
import norravio.client.DAO.PropertyDAO;
import norravio.client.common.BackgroundExecutor;
import norravio.client.common.NSSandbox;
import norravio.client.common.NSSandboxContainer;
import norravio.client.common.NSSandboxContext;
import norravio.client.common.NorravioPath;
import norravio.client.common.exceptions.PropertyNotSetException;
import norravio.client.longpolling.LongPollingManager;
import norravio.client.nativeos.NativeOSHelper;

/**
 * The singleton class containing client state.
 */
@ThreadSafe
public final class RuntimeContext {

  /**
   * Tracks the command in progress with its total size and snapshots of the global byte counters
   * taken when it was set, so its progress is how much a counter has grown since then; the public
   * methods are synchronized on this object.
   */
  @ThreadSafe
  private final static class CurrentCommandMetering {
    private ICommand command_;
    /**
     * Total bytes the current command must move in each direction; resetCommand sets at most one
     * of them, chosen by the command's type, and a null command leaves both at 0.
     */
    private long totalDownstreamBytes_;
    private long totalUpstreamBytes_;
    /**
     * Counter values recorded when the command was set; remainingSeconds subtracts them from the
     * live counters to get bytes done for this command alone.
     */
    private long lastDownstreamByteCounter_;
    private long lastUpstreamByteCounter_;

    public CurrentCommandMetering() {
    }

    /**
     * Zeroes every field before looking at the new command, so a null command or one that is
     * neither a DownstreamObjectCommand nor an UpstreamCommand ends with all totals and snapshots
     * at 0.
     */
    private void resetCommand(ICommand command) {
      command_ = command;
      totalDownstreamBytes_ = 0;
      totalUpstreamBytes_ = 0;
      lastDownstreamByteCounter_ = 0;
      lastUpstreamByteCounter_ = 0;

      if (command == null) {
        return;
      }

      // A download's total comes from the command's own size, an upload's from the local file's
      // length at this moment; for example a 4096-byte file gives totalUpstreamBytes_ 4096.
      if (command instanceof DownstreamObjectCommand) {
        totalDownstreamBytes_ = ((DownstreamObjectCommand) command).getSize();
      } else if (command instanceof UpstreamCommand) {
        NorravioPath path = ((UpstreamCommand) command).getNorravioPath();
        File file = path.toAbsolutePath();
        // File.length returns 0 for a file that does not exist, which leaves the upload total at
        // 0.
        totalUpstreamBytes_ = file.length();
      } else {
        return;
      }

      // Snapshot both counters now so that bytes counted before this command do not count toward
      // its progress.
      lastDownstreamByteCounter_ = RuntimeContext.getContext().getDownstreamBytesCounter();
      lastUpstreamByteCounter_ = RuntimeContext.getContext().getUpstreamBytesCounter();
    }

    public synchronized ICommand getCommand() {
      return command_;
    }

    public synchronized void setCommand(ICommand command) {
      resetCommand(command);
    }

    /**
     * Returns whole seconds left as remaining bytes divided by the rate, with integer division: a
     * 1000-byte total, 400 bytes counted since the snapshot and a rate of 200 give (1000 - 400) /
     * 200 = 3.
     */
    public synchronized long remainingSeconds(long trafficRateBytesPerSecond) {
      Preconditions.checkArgument(trafficRateBytesPerSecond >= 0, "Invalid traffic rate %d",
          trafficRateBytesPerSecond);
      // A zero rate cannot project an end, so it reports Long.MAX_VALUE rather than divide by
      // zero; a negative rate fails the check above with IllegalArgumentException.
      if (trafficRateBytesPerSecond == 0) {
        return Long.MAX_VALUE;
      }

      if (command_ == null) {
        return 0;
      }

      long remainSize;
      if (command_ instanceof DownstreamCommand) {
        // The global counter also grows with any other transfer, so completedSize can exceed the
        // total; remainSize then turns negative and is clamped to 0 below.
        long completedSize = RuntimeContext.getContext().getDownstreamBytesCounter()
            - lastDownstreamByteCounter_;
        remainSize = totalDownstreamBytes_ - completedSize;
      } else if (command_ instanceof UpstreamCommand) {
        long completedSize = RuntimeContext.getContext().getUpstreamBytesCounter()
            - lastUpstreamByteCounter_;
        remainSize = totalUpstreamBytes_ - completedSize;
      } else {
        return 0;
      }

      if (remainSize <= 0) {
        return 0;
      }
      return remainSize / trafficRateBytesPerSecond;
    }
  }

  // <!-- singleton class --
  private final static class Holder {
    /**
     * Holder idiom: the JVM initializes Holder, and so runs the constructor, once, on the first
     * getContext call. If the constructor throws, that first call fails with
     * ExceptionInInitializerError and later calls with NoClassDefFoundError.
     */
    public static final RuntimeContext instance_ = new RuntimeContext();
  }

  /**
   * Two seconds in milliseconds, passed to the TrafficRateMeter below as its interval.
   */
  private static final long TRAFFIC_RATE_METER_INTERVAL = TimeUnit.SECONDS.toMillis(2);

  public static RuntimeContext getContext() {
    return Holder.instance_;
  }

  // Set of the paths of objects being synced.
  private final PathCountingSet syncingPathSet_ = new PathCountingSet();
  // Set of the paths of objects being pending for being synced.
  private final PathCountingSet pendingPathSet_ = new PathCountingSet();

  /**
   * Required account settings, read once in the constructor and never reassigned.
   */
  private final String userName_;
  private final String machineName_;
  private final String sessionToken_;
  private final AtomicReference<String> language_ = new AtomicReference<String>();
  private final AtomicReference<String> syncErrMsg_ = new AtomicReference<String>();
  private final LongPollingManager pollingMgr_ = new LongPollingManager();
  private final CurrentCommandMetering currentCommand_ = new CurrentCommandMetering();
  /**
   * Running totals of bytes moved in each direction across all commands; CurrentCommandMetering
   * snapshots and rereads them to measure one command.
   */
  private final AtomicLong downstreamByteCounter_ = new AtomicLong();
  private final AtomicLong upstreamByteCounter_ = new AtomicLong();
  private final TrafficRateMeter trafficMeter_ = new TrafficRateMeter(TRAFFIC_RATE_METER_INTERVAL);
  private final AtomicBoolean isTrafficRateExhausted_ = new AtomicBoolean();
  private final AtomicBoolean isAuthFailed_ = new AtomicBoolean();
  /**
   * The constructor overwrites these two defaults from the config table, turning them on when the
   * entry is absent.
   */
  private final AtomicBoolean lanSyncEnabled_ = new AtomicBoolean(true);
  private final AtomicBoolean notifyOnFilesUpdated_ = new AtomicBoolean(true);
  private final AtomicBoolean isPaidUser_ = new AtomicBoolean();
  private final AtomicBoolean isPhoneVerified_ = new AtomicBoolean();
  private final AtomicBoolean remoteWipe_ = new AtomicBoolean();
  private final AtomicBoolean useExperimentalApp_ = new AtomicBoolean();
  private final AtomicBoolean isPaused_ = new AtomicBoolean();
  private final AtomicBoolean isError_ = new AtomicBoolean();
  private final AtomicBoolean isSyncing_ = new AtomicBoolean(true);
  private final AtomicBoolean enableSyncFileShortcut_ = new AtomicBoolean();

  private final UpstreamCommandQueue upstreamRootQueue_ = new UpstreamCommandQueue();
  private final DownstreamCommandQueue downstreamRootQueue_ = new DownstreamCommandQueue();

  private final AtomicReference<String> userNickName_ = new AtomicReference<String>();
  private final DownloadHistory downloadHistory_ = new DownloadHistory();

  /**
   * Reads settings from the config table; a missing user_name, token or machine_name throws
   * PropertyNotSetException and an empty value fails the argument check, so no instance exists
   * without all three.
   */
  private RuntimeContext() {
    Property property = PropertyDAO.get(NorravioDb.instance(), "config", //
        "user_name");

    if (property == null) {
      throw new PropertyNotSetException("user_name");
    }

    userName_ = property.getValue();
    Preconditions.checkArgument(!Strings.isNullOrEmpty(userName_));

    property = PropertyDAO.get(NorravioDb.instance(), "config", //
        "token");

    if (property == null) {
      throw new PropertyNotSetException("token");
    }

    sessionToken_ = property.getValue();
    Preconditions.checkArgument(!Strings.isNullOrEmpty(sessionToken_));

    property = PropertyDAO.get(NorravioDb.instance(), "config", //
        "machine_name");

    if (property == null) {
      throw new PropertyNotSetException("machine_name");
    }

    machineName_ = property.getValue();
    Preconditions.checkArgument(!Strings.isNullOrEmpty(machineName_));

    property = PropertyDAO.get(NorravioDb.instance(), "config", //
        "enable_lansync");
    if (property != null) {
      // The stored value is parsed as an integer and any nonzero value enables it; a non-numeric
      // value throws NumberFormatException out of the constructor.
      lanSyncEnabled_.set((Integer.parseInt(property.getValue()) != 0));
    } else {
      lanSyncEnabled_.set(true);
    }

    property = PropertyDAO.get(NorravioDb.instance(), "config", //
        "notify_on_files_updated");
    if (property != null) {
      notifyOnFilesUpdated_.set(Integer.parseInt(property.getValue()) != 0);
    } else {
      notifyOnFilesUpdated_.set(true);
    }

    property = PropertyDAO.get(NorravioDb.instance(), //
        "config", //
        "is_experimental");

    // Only the exact string "true" turns this on; an absent entry or any other value leaves it
    // off.
    useExperimentalApp_.set(property != null && property.getValue().equals("true"));

    enableSyncFileShortcut_.set(PropertyDAO.get(NorravioDb.instance(), "config", //
        "enable_sync_file_shortcut", false));
  }

  public boolean hasSyncingPath(NorravioPath path) {
    return syncingPathSet_.hasPath(path);
  }

  public boolean hasPendingPath(NorravioPath path) {
    return pendingPathSet_.hasPath(path);
  }

  /**
   * Returns whatever PathCountingSet.removePath returns; setCurrentCommand treats 0 as the path no
   * longer being marked.
   */
  public int removeSyncingPath(NorravioPath path) {
    int count = syncingPathSet_.removePath(path);
    return count;
  }

  public void addSyncingPath(NorravioPath path) {
    syncingPathSet_.addPath(path);
  }

  public void addPendingPath(NorravioPath path) {
    pendingPathSet_.addPath(path);
  }

  public int removePendingPath(NorravioPath path) {
    return pendingPathSet_.removePath(path);
  }

  // #getDownstreamBytesCounter() and #getUpstreamBytesCounter() can be
  // changed even in sync block.
  public long getDownstreamBytesCounter() {
    return downstreamByteCounter_.get();
  }

  public long getUpstreamBytesCounter() {
    return upstreamByteCounter_.get();
  }

  public void addToDownstreamBytesCounter(long bytes) {
    downstreamByteCounter_.addAndGet(bytes);
  }

  public void addToUpStreamBytesCounter(long bytes) {
    upstreamByteCounter_.addAndGet(bytes);
  }

  public String getUserName() {
    return userName_;
  }

  public String getSessionToken() {
    return sessionToken_;
  }

  public String getMachineName() {
    return machineName_;
  }

  public long getUpstreamTrafficRate() {
    return trafficMeter_.getUpstreamRatePerSecond();
  }

  public long getDownstreamTrafficRate() {
    return trafficMeter_.getDownstreamRatePerSecond();
  }

  public void startTrafficRateMeter() {
    trafficMeter_.start();
  }

  public void pauseTrafficRateMeter() {
    trafficMeter_.pause();
  }

  public boolean isTrafficRateExhausted() {
    return isTrafficRateExhausted_.get();
  }

  public void setTrafficRateExhausted(boolean exhausted) {
    isTrafficRateExhausted_.set(exhausted);
  }

  public boolean isAuthFailed() {
    return isAuthFailed_.get();
  }

  public void setAuthFailed(boolean failed) {
    isAuthFailed_.set(failed);
  }

  public boolean shouldNotifyOnFilesUpdated() {
    return notifyOnFilesUpdated_.get();
  }

  public void setNotifyOnFilesUpdated(boolean val) {
    notifyOnFilesUpdated_.set(val);
  }

  public long getCommandRemainSeconds(long trafficRatePerSecond) {
    return currentCommand_.remainingSeconds(trafficRatePerSecond);
  }

  public ICommand getCurrentCommand() {
    return currentCommand_.getCommand();
  }

  /**
   * Swaps the current command under this object's lock: the old command's path is unmarked, the
   * new one's marked, then metering restarts for the new command. The old command is returned only
   * when removeSyncingPath gives 0 for its path, otherwise null.
   */
  public ICommand setCurrentCommand(ICommand command) {
    ICommand removedCommand = null;
    synchronized (this) {
      ICommand tmp = currentCommand_.getCommand();
      if (tmp != null) {
        int oldCounter = removeSyncingPath(tmp.getNorravioPath());
        if (oldCounter == 0) {
          removedCommand = tmp;
        }
      }

      if (command != null) {
        addSyncingPath(command.getNorravioPath());
      }
      currentCommand_.setCommand(command);
    }

    // The native refreshes run after the synchronized block ends, so the lock is not held while
    // they are issued.
    if (removedCommand != null) {
      NativeOSHelper.instance().asyncRefreshObjStat(removedCommand.getNorravioPath());
    }

    if (command != null) {
      NativeOSHelper.instance().asyncRefreshObjStat(command.getNorravioPath());
    }

    return removedCommand;
  }

  public boolean isLANSyncEnabled() {
    return lanSyncEnabled_.get();
  }

  public boolean enableSyncFileShortcut() {
    return enableSyncFileShortcut_.get();
  }

  public boolean isPaused() {
    return isPaused_.get();
  }

  public boolean isError() {
    return isError_.get();
  }

  public boolean isLANPeerConnectable(InetAddress lanPeer) {
    return pollingMgr_.isConnectable(lanPeer);
  }

  public boolean isSyncing() {
    return isSyncing_.get();
  }

  public void setLANSyncEnabled(boolean lanSyncEnabled) {
    lanSyncEnabled_.set(lanSyncEnabled);
  }

  public void setPaused(boolean isPaused) {
    isPaused_.set(isPaused);
  }

  public void setError(boolean isError) {
    isError_.set(isError);
  }

  public void setSyncing(boolean isSyncing) {
    isSyncing_.set(isSyncing);
  }

  public UpstreamCommandQueue getUpstreamRootQueue() {
    return upstreamRootQueue_;
  }

  public DownstreamCommandQueue getDownstreamRootQueue() {
    return downstreamRootQueue_;
  }

  public void enqueueSandboxUnbindCommand(NSSandbox sandbox) {
    downstreamRootQueue_.enqueue(new DownstreamUnbindSandboxCommand(sandbox));
  }

  /**
   * Compare-and-set loop that retries only when another thread changed the name between get and
   * compareAndSet, and schedules a database write only when this call made the change. Setting the
   * same non-null name again does nothing, but a null argument on an unset name still passes the
   * null check and schedules a delete.
   */
  public void setUserNickName(final String nickName) {
    boolean updateDb = false;
    boolean casComplete = true;
    do {
      casComplete = true;
      String oldNickName = userNickName_.get();
      if (oldNickName == null || !oldNickName.equals(nickName)) {
        casComplete = userNickName_.compareAndSet(oldNickName, nickName);
        updateDb = casComplete;
      }
    } while (!casComplete);

    if (updateDb) {
      // The write runs on the background executor, so the stored value can lag the in-memory one;
      // a non-null name is saved and null deletes the entry.
      BackgroundExecutor.instance().execute(new Runnable() {
        @Override
        public void run() {
          if (nickName != null) {
            PropertyDAO.save(NorravioDb.instance(), //
                "config", //
                "nick_name", nickName);
          } else {
            PropertyDAO.delete(NorravioDb.instance(), //
                "config", //
                "nick_name");
          }
        }
      });

    }
  }

  public String getUserNickName() {
    return userNickName_.get();
  }

  public String getSyncErrMsg() {
    return syncErrMsg_.get();
  }

  public void setSyncErrMsg(String msg) {
    syncErrMsg_.set(msg);
  }

  public void addPollingSandbox(NSSandboxContext sandbox) {
    pollingMgr_.addSandbox(sandbox);
  }

  public void removePollingSandbox(NSSandboxContext sandbox) {
    pollingMgr_.removeSandbox(sandbox);
  }

  public void startPollingMgr(String userChannel, List<NSSandboxContext> snds) {
    pollingMgr_.start(userChannel, snds);
  }

  public String getLanguage() {
    // An unset or empty language reads as "zh".
    return Strings.isNullOrEmpty(language_.get()) ? "zh" : language_.get();
  }

  public void setLanguage(String language) {
    language_.set(language);
  }

  public boolean isPaidUser() {
    return isPaidUser_.get();
  }

  public void setPaidUser(boolean paid) {
    isPaidUser_.set(paid);
  }

  public boolean isPhoneVerified() {
    return isPhoneVerified_.get();
  }

  public void setIsPhoneVerified(boolean verified) {
    isPhoneVerified_.set(verified);
  }

  public boolean shouldRemoteWipe() {
    return remoteWipe_.get();
  }

  public void setRemoteWipe(boolean wipe) {
    remoteWipe_.set(wipe);
  }

  public boolean useExperimentalApp() {
    return useExperimentalApp_.get();
  }

  public void setUseExperimentalApp(boolean useExperimental) {
    useExperimentalApp_.set(useExperimental);
  }

  public void init() {
  }

  public DownloadHistory getDownloadHistory() {
    return downloadHistory_;
  }

  public boolean getPreferNativeEmailClient() {
    return EtpConfig.getInstance().isPreferNativeEmailClient();
  }

  public TrafficRateLimiter getTrafficRateLimiter() {
    return EtpConfig.getInstance().getRateLimiter();
  }

  /**
   * Sums upstream and downstream queue counts over every sandbox context the container returns;
   * the root queues held by this class are not counted.
   */
  public int getQueueSize() {
    int size = 0;
    ImmutableList<NSSandboxContext> allSandbox = NSSandboxContainer.instance()
        .getContextOrderByLocalPath();
    for (NSSandboxContext context : allSandbox) {
      size += context.getUpstreamQ().getCount();
      size += context.getDownstreamQ().getCount();
    }

    return size;
  }
}
