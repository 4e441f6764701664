/*
 * Holds the per-sandbox runtime state: both command queues, the peer container, the polling
 * context, the ignore list and the locked files, plus the server data (channel id, LAN sync key
 * bytes, path capability list) that setInfo fills in. The constructor reads the wipe flag and,
 * when it is set, the Base64 key from the sandbox's config table, so the key getters work before
 * setInfo; otherwise the channel and key getters throw IllegalStateException until setInfo sets
 * initFinished_. setInfo stores or deletes the wipe flag and key whenever the remote-wipe setting
 * changes. savePermToDb writes the capability list back only after setPermDiffFromDb has marked it
 * changed.
 */
package norravio.client.common;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import norravio.client.DAO.LockedFileDAO;
import norravio.client.DAO.NSSandboxDAO;
import norravio.client.DAO.NorravioDb;
import norravio.client.DAO.Property;
import norravio.client.DAO.PropertyDAO;
import norravio.client.context.DownstreamCommandQueue;
import norravio.client.context.RuntimeContext;
import norravio.client.context.UpstreamCheckPoint;
import norravio.client.context.UpstreamCommandQueue;
import norravio.client.gui.SandboxInfo;
import norravio.client.helper.NorravioRequestHelper;
import norravio.client.lansync.NSPeerContainer;
import norravio.client.longpolling.LongPollingManager;

@ThreadSafe
public final class NSSandboxContext {
  private final NSSandbox         sandboxName_;
  private final String            configTableName_;
  private final DownstreamCommandQueue downstreamQ_ = new DownstreamCommandQueue();
  private final UpstreamCommandQueue upstreamQ_   = new UpstreamCommandQueue();
  private final NSPeerContainer   nspeerContainer_ = new NSPeerContainer();
  private final LongPollingManager.PollingContext pollingctx_ = new LongPollingManager.PollingContext();
  private final IgnorePathList    ignorePathList_;

  @GuardedBy("this")
  private long                    savedDownstreamEventId_;
  @GuardedBy("this")
  private UpstreamCheckPoint      savedUpstreamCheckPoint_;

  @GuardedBy("this")
  private boolean                 initFinished_;

  @GuardedBy("this")
  private byte[]                  lanSyncCipher_;
  @GuardedBy("this")
  private String                  channelId_;

  private List<SandboxInfo.CapsOnPath> pathCaps_;
  private boolean                 permDiffFromDb_;

  private final LockedFiles       lockedFiles_;
  private boolean                 wipeDataWhenLostAccess_;

  public NSSandboxContext(NSSandbox name) {
    // Both the sandbox and the table name derived from it must be non-null, because every later
    // property read and write uses configTableName_.
    Preconditions.checkNotNull(name);
    sandboxName_ = name;
    configTableName_ = NSSandboxDAO.configTableName(name);
    Preconditions.checkNotNull(configTableName_);
    ignorePathList_ = IgnorePathList.loadFromDB(name);
    lockedFiles_ = new LockedFiles(name);

    wipeDataWhenLostAccess_ = PropertyDAO.get(NorravioDb.instance(), configTableName_,
        "wipe_data_when_lost_access", false);
    // When the stored wipe flag is true, the key must also be stored; an empty value fails
    // checkState, so a table holding the flag without the key makes construction throw.
    if (wipeDataWhenLostAccess_) {
      String lanSyncCipherStr = PropertyDAO.get(NorravioDb.instance(), configTableName_,
          "lan_sync_cipher", "");
      Preconditions.checkState(!Strings.isNullOrEmpty(lanSyncCipherStr),
          "Why remote cipher is enabled but no lan sync cipher?");
      lanSyncCipher_ = StringUtils.decodeBase64ToBytes(lanSyncCipherStr);
    }
  }

  public boolean isInitFinished() {
    return initFinished_;
  }

  public String getConfigTableName() {
    return configTableName_;
  }

  public DownstreamCommandQueue getDownstreamQ() {
    return downstreamQ_;
  }

  public UpstreamCommandQueue getUpstreamQ() {
    return upstreamQ_;
  }

  public NSSandbox getName() {
    return sandboxName_;
  }

  public NSPeerContainer getNSPeerContainer() {
    return nspeerContainer_;
  }

  public NSSandboxCheckPoint getCheckPoint() {
    // Each call builds a new snapshot that pairs this context with the current checkpoint of each
    // queue.
    return new NSSandboxCheckPoint(this, downstreamQ_.getCheckPoint(), upstreamQ_.getCheckPoint());
  }

  public synchronized long getSavedDownstreamEventId() {
    return savedDownstreamEventId_;
  }

  public synchronized void setSavedDownstreamEventId(long eventId) {
    this.savedDownstreamEventId_ = eventId;
  }

  public synchronized UpstreamCheckPoint getSavedUpstreamCheckPoint() {
    // Reads from the database on every call, overwriting any value passed to
    // setSavedUpstreamCheckPoint, and returns the freshly read checkpoint.
    return savedUpstreamCheckPoint_ = UpstreamCheckPoint.readFromDB(this);
  }

  public synchronized void setSavedUpstreamCheckPoint(UpstreamCheckPoint checkPoint) {
    this.savedUpstreamCheckPoint_ = checkPoint;
  }

  private byte[] getLANSyncCipherOrThrow() {
    byte[] cipher = getLANSyncCipher();
    Preconditions.checkNotNull(cipher, "You should not retrieve the cipher key if you have not initialize it");
    // Returns a full-length copy, so changes a caller makes to the array never reach
    // lanSyncCipher_.
    return Arrays.copyOf(cipher, cipher.length);
  }

  public byte[] getLANSyncHMAC256Key() {
    return getLANSyncCipherOrThrow();
  }

  // For AES encryption
  public byte[] getLANSyncAES128Key() {
    byte[] cipher = getLANSyncCipher();
    Preconditions.checkNotNull(cipher, "You should not retrieve the cipher key if you have not initialize it");
    // Uses only the first 16 bytes of the same key material that the HMAC key uses in full; with
    // the 32-byte key that setInfo requires, bytes 0 to 15 become the AES-128 key.
    return Arrays.copyOf(cipher, 16);
  }

  public boolean getWipeDataWhenLostAccess() {
    return wipeDataWhenLostAccess_;
  }

  public void setInfo(NorravioRequestHelper.UserInfoBean.SandboxInfoBean info) {
    // The remote-wipe decision is read before this object's lock is taken and is compared below
    // against the stored flag.
    boolean remoteWipe = RuntimeContext.getContext().shouldRemoteWipe();
    synchronized (this) {
      // All three checks run before any field is assigned, so info with a key that is not 32
      // bytes, or a mismatched id or magic, leaves the context unchanged.
      Preconditions.checkArgument(info.lanSyncCipher.length == 32, "The length of cipher should be 256 bytes");
      Preconditions.checkArgument(info.sandboxId == sandboxName_.getId());
      Preconditions.checkArgument(info.magic == sandboxName_.getMagic());
      channelId_ = info.channelId;
      lanSyncCipher_ = Arrays.copyOf(info.lanSyncCipher, info.lanSyncCipher.length);
      // Lists.transform returns a lazy view that converts a bean each time an element is read;
      // unmodifiableList stops callers from changing the list.
      pathCaps_ = Collections.unmodifiableList(Lists.transform(info.pathPerms,
          new Function<NorravioRequestHelper.UserInfoBean.SandboxInfoBean.CapsOnPathBean, SandboxInfo.CapsOnPath>() {
        @Override
        public SandboxInfo.CapsOnPath apply(NorravioRequestHelper.UserInfoBean.SandboxInfoBean.CapsOnPathBean input) {
          return new SandboxInfo.CapsOnPath(
              sandboxName_, input);
        }
      }));
      // Only a change in the setting touches the database. Turning it on stores the Base64 key
      // together with the flag, and turning it off deletes both rows, so the constructor never
      // finds one row without the other from this path.
      if (wipeDataWhenLostAccess_ != remoteWipe) {
        wipeDataWhenLostAccess_ = remoteWipe;
        if (remoteWipe) {
          List<Property> properties = new ArrayList<>();
          properties.add(new Property(
              "lan_sync_cipher", StringUtils.bytesToBase64String(lanSyncCipher_)));
          properties.add(new Property(
              "wipe_data_when_lost_access", Boolean.TRUE.toString()));
          PropertyDAO.batchSave(NorravioDb.instance(), configTableName_, properties);
        } else {
          Multimap<String, String> map = ArrayListMultimap.create();
          map.put(configTableName_, "lan_sync_cipher");
          map.put(configTableName_, "wipe_data_when_lost_access");
          PropertyDAO.batchDelete(NorravioDb.instance(), map);
        }
      }
      // Set last, still inside the lock, so that getChannelId and getLANSyncCipher see every field
      // above already assigned.
      initFinished_ = true;
    }
  }

  private synchronized byte[] getLANSyncCipher() {
    // Also passes before setInfo when the constructor loaded the wipe flag, because the key was
    // then read from the config table.
    Preconditions.checkState(initFinished_ || wipeDataWhenLostAccess_,
        "This sandbox context is NOT inited yet!");
    return lanSyncCipher_;
  }

  public String getChannelIdOrThrow() {
    String channelId = getChannelId();
    // getChannelId already throws before setInfo; this check also rejects a null channel id that
    // setInfo stored.
    Preconditions.checkNotNull(channelId, "Channel ID should be set before it is retrieved");
    return channelId;
  }

  public synchronized String getChannelId() {
    Preconditions.checkState(initFinished_, "This sandbox context is NOT inited yet!");
    return channelId_;
  }

  public IgnorePathList getIgnorePathList() {
    return ignorePathList_;
  }

  public LongPollingManager.PollingContext getPollingContext() {
    return pollingctx_;
  }

  public void enableEventPolling(long latestEventId) {
    pollingctx_.enableEventPolling(latestEventId);
  }

  public void lock(NorravioPath nsPath, LockedFileDAO.LockInfo lockInfo) {
    lockedFiles_.add(nsPath, lockInfo);
  }

  public LockedFileDAO.LockInfo getLockInfo(NorravioPath nsPath) {
    return lockedFiles_.get(nsPath);
  }

  public boolean unlock(NorravioPath nsPath) {
    return lockedFiles_.remove(nsPath);
  }

  public boolean hasSubFilesLocked(NorravioPath nsPath) {
    return lockedFiles_.hasSubFilesLocked(nsPath);
  }

  public List<SandboxInfo.CapsOnPath> getPathCaps() {
    Preconditions.checkState(initFinished_, "why is it not initialized?");
    return pathCaps_;
  }

  /**
   * Returns the caps of the first entry, in list order, that passes the server-order ancestor
   * test, so when a deeper path sits ahead of the root entry, paths under it take the deeper
   * entry's caps. An empty list, or one with no matching entry, throws IllegalStateException.
   */
  public static int getPathCaps(NorravioPath nsPath, List<SandboxInfo.CapsOnPath> caps) {
    for (SandboxInfo.CapsOnPath cap : caps) {
      if (cap.getPath().isAncestorOfByServerOrder(nsPath)) {
        return cap.getCaps();
      }
    }

    throw new IllegalStateException("Is there no root path acl in " + caps);
  }

  public int getPathCaps(NorravioPath nsPath) {
    // The sandbox is compared by reference; the lookup then uses this context's current capability
    // list.
    Preconditions.checkArgument(nsPath.getSandbox() == sandboxName_);
    return getPathCaps(nsPath, pathCaps_);
  }

  /**
   * True when an entry with read caps passes the ancestor test against path, meaning something
   * readable exists beneath it. The server-order test is used on case-sensitive filesystems and
   * the plain test otherwise.
   */
  public boolean isAncestorOfReadablePath(NorravioPath path) {
    Preconditions.checkArgument(path.getSandbox().equals(sandboxName_));
    for (SandboxInfo.CapsOnPath pathPerm : pathCaps_) {
      if (!SandboxACL.Caps.hasReadCap(pathPerm.getCaps())) {
        continue;
      }
      if (DirectoryUtils.CASE_SENSITIVE) {
        if (path.isAncestorOfByServerOrder(pathPerm.getPath())) {
          return true;
        }
      } else {
        if (path.isAncestorOf(pathPerm.getPath())) {
          return true;
        }
      }
    }
    return false;
  }

  public synchronized void setPermDiffFromDb() {
    permDiffFromDb_ = true;
  }

  public synchronized void savePermToDb() {
    // Skips the write unless setPermDiffFromDb was called since the last save.
    if (!permDiffFromDb_) {
      return;
    }
    List<NorravioRequestHelper.UserInfoBean.SandboxInfoBean.CapsOnPathBean> beans =
        Lists.newArrayListWithExpectedSize(pathCaps_.size());
    for (SandboxInfo.CapsOnPath pathPerm : pathCaps_) {
      beans.add(new NorravioRequestHelper.UserInfoBean.SandboxInfoBean.CapsOnPathBean(pathPerm));
    }
    NSSandboxDAO.putPathPerms(sandboxName_, beans);
    // Cleared only after the write returns, so if putPathPerms throws, the flag stays set and a
    // later call writes again.
    permDiffFromDb_ = false;
  }

  /** 沙盒当前的检查点 */
  public class NSSandboxCheckPoint {
    /** 所属沙盒上下文 */
    private NSSandboxContext context_;
    /** 用于记录下载队列的当前状态 */
    private DownstreamCommandQueue.DownstreamCheckPoint downCk_;
    /** 用于记录上传队列的当前的状态 */
    private UpstreamCheckPoint upCk_;

    /**
     * @param context <tt>NSSandboxContext</tt>
     * @param downCk <tt>DownstreamCheckPoint</tt>
     * @param upCk <tt>UpstreamCheckPoint</tt>
     */
    public NSSandboxCheckPoint(NSSandboxContext context,
        DownstreamCommandQueue.DownstreamCheckPoint downCk,
        UpstreamCheckPoint upCk) {
      // All three parts are required, so a checkpoint always carries both queue states and its
      // owning context.
      Preconditions.checkNotNull(context, "context can't be null");
      Preconditions.checkNotNull(downCk, "downstream check point can't be null");
      Preconditions.checkNotNull(upCk, "upstream check point can't be null");
      context_ = context;
      downCk_ = downCk;
      upCk_ = upCk;
    }

    /**
     * 获取下载队列的状态
     *
     * @return <tt>DownstreamCheckPoint</tt>
     */
    public DownstreamCommandQueue.DownstreamCheckPoint getDownstreamCheckPoint() {
      return downCk_;
    }

    /**
     * 获取上传队列的状态
     *
     * @return <tt>UpstreamCheckPoint</tt>
     */
    public UpstreamCheckPoint getUpstreamCheckPoint() {
      return upCk_;
    }

    /**
     * 获取所属上下文
     *
     * @return <tt>NSSandboxContext</tt>
     */
    public NSSandboxContext getContext() {
      return context_;
    }
  }

}
