/*
 * Holds the runtime state of one sandbox: its downstream and upstream command queues, LAN peers,
 * polling state, ignore list, file locks, saved checkpoints, and the channel id, LAN sync cipher
 * and per-path caps received from the server. The constructor loads the ignore list, locks and
 * remote-wipe setting from the local db. When remote wipe is on, it also restores the cipher from
 * the sandbox config table, so the cipher can be read before setInfo runs. setInfo validates the
 * server data, fills in the cipher, channel id and caps, syncs the remote-wipe properties to the
 * db and marks the context initialized. Until then getChannelId and getPathCaps() throw.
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

import javax.annotation.concurrent.GuardedBy;
import javax.annotation.concurrent.ThreadSafe;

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

/**
 * {@link NSSandboxContext} represents runtime state of a {@link
 * norravio.client.common.NSSandbox}.
 */
@ThreadSafe
public final class NSSandboxContext {

  /**
   * Sandbox this context belongs to; setInfo and the path checks require incoming data to match
   * its id, magic or identity.
   */
  private final NSSandbox sandboxName_;
  private final String configTableName_;
  private final DownstreamCommandQueue downstreamQ_ = new DownstreamCommandQueue();
  private final UpstreamCommandQueue upstreamQ_ = new UpstreamCommandQueue();
  private final NSPeerContainer nspeerContainer_ = new NSPeerContainer();
  private final LongPollingManager.PollingContext pollingctx_ = new LongPollingManager.PollingContext();
  private final IgnorePathList ignorePathList_;
  /**
   * Last downstream event id given to the setter; it is kept only in memory, and nothing in this
   * class loads it from the db.
   */
  @GuardedBy("this")
  private long savedDownstreamEventId_;
  /**
   * Cached upstream checkpoint; the getter reloads it from the db on every call, overwriting
   * whatever the setter stored.
   */
  @GuardedBy("this")
  private UpstreamCheckPoint savedUpstreamCheckPoint_;
  /**
   * Written only by setInfo, under the monitor; it gates getChannelId and getPathCaps(), and gates
   * cipher access unless remote wipe is on.
   */
  @GuardedBy("this")
  private boolean initFinished_; // becomes true when sandbox info is received

  /**
   * LAN SYNC ==========
   */

  @GuardedBy("this")
  private byte[] lanSyncCipher_;
  /**
   * Null until setInfo stores it; getChannelIdOrThrow also rejects a null value that came from the
   * server.
   */
  @GuardedBy("this")
  private String channelId_;

  /**
   * SANDBOX TEAM ========
   */
  private List<SandboxInfo.CapsOnPath> pathCaps_;
  /**
   * Set when the path perms differ from the copy in the local sandbox db; {@link #savePermToDb()}
   * writes them back and clears it.
   */
  private boolean permDiffFromDb_;

  /**
   * Reads the local db during construction, so that db must be usable; a null sandbox or a null
   * config table name fails fast with NullPointerException.
   */
  public NSSandboxContext(NSSandbox sandboxName) {
    Preconditions.checkNotNull(sandboxName);
    this.sandboxName_ = sandboxName;
    this.configTableName_ = NSSandboxDAO.configTableName(sandboxName_);
    Preconditions.checkNotNull(configTableName_);
    ignorePathList_ = IgnorePathList.loadFromDB(sandboxName);
    lockedFiles_ = new LockedFiles(sandboxName);
    // Defaults to false when the property is absent, in which case the cipher stays null until
    // setInfo runs.
    wipeDataWhenLostAccess_ = PropertyDAO.get(NorravioDb.instance(),
        configTableName_,
        "wipe_data_when_lost_access", false);
    if (wipeDataWhenLostAccess_) {
      String sandboxCipherStr = PropertyDAO.get(
          NorravioDb.instance(),
          configTableName_, "lan_sync_cipher", "");
      // A remote-wipe sandbox must have a stored cipher, because getLANSyncCipher hands it out
      // before initialization; an empty or missing value throws IllegalStateException here.
      Preconditions.checkState(
          !Strings.isNullOrEmpty(sandboxCipherStr),
          "Why remote cipher is enabled but no lan sync cipher?");
      lanSyncCipher_ = StringUtils.decodeBase64ToBytes(sandboxCipherStr);
    }
  }

  /**
   * @return true if the sandbox has an valid initialized lan sync cipher which is received from
   * cloud successfully
   */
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

  /**
   * Pairs the current checkpoints of both queues with this context; each call builds a new object.
   */
  public NSSandboxCheckPoint getCheckPoint() {
    return new NSSandboxCheckPoint(this,
        downstreamQ_.getCheckPoint(),
        upstreamQ_.getCheckPoint());
  }

  synchronized public long getSavedDownstreamEventId() {
    return savedDownstreamEventId_;
  }

  synchronized public void setSavedDownstreamEventId(long eventId) {
    savedDownstreamEventId_ = eventId;
  }

  /**
   * Ignores any value passed to setSavedUpstreamCheckPoint: each call reads the checkpoint from
   * the db, caches it in the field and returns it.
   */
  synchronized public UpstreamCheckPoint getSavedUpstreamCheckPoint() {
    return savedUpstreamCheckPoint_ = UpstreamCheckPoint.readFromDB(this);
  }

  synchronized public void setSavedUpstreamCheckPoint(UpstreamCheckPoint checkPoint) {
    savedUpstreamCheckPoint_ = checkPoint;
  }

  /**
   * Throws if the context is not initialized or the cipher is null, and returns a fresh copy so
   * callers cannot alter the stored key.
   */
  private byte[] getLANSyncCipherOrThrow() {
    byte[] cipher = getLANSyncCipher();
    Preconditions.checkNotNull(cipher,
        "You should not retrieve the cipher key if you have not initialize it");
    return Arrays.copyOf(cipher, cipher.length);
  }

  /**
   * @return the raw bytes of LAN sync HMAC256 key
   */
  public byte[] getLANSyncHMAC256Key() {
    // The HMAC key is the whole cipher, which after setInfo is all 32 bytes.
    return getLANSyncCipherOrThrow();
  }

  /**
   * @return the raw bytes of LAN sync AES-128 key
   */
  public byte[] getLANSyncAES128Key() {
    // The AES key is the first 16 bytes of the same cipher, e.g. bytes 0 to 15 of the 32-byte
    // value from setInfo, returned in a new array.
    byte[] cipher = getLANSyncCipher();
    Preconditions.checkNotNull(cipher,
        "You should not retrieve the cipher key if you have not initialize it");
    return Arrays.copyOf(cipher, 16);
  }

  /**
   * Whether this sandbox is a "remote wipe" sandbox; if so, the lan sync cipher is also kept in
   * the sandbox config table.
   */

  private boolean wipeDataWhenLostAccess_;

  public boolean getWipeDataWhenLostAccess() {
    return wipeDataWhenLostAccess_;
  }

  /**
   * The remote-wipe flag is read before taking the monitor; the checks and all state changes then
   * run as one step with respect to the other synchronized methods.
   */
  public void setInfo(NorravioRequestHelper.UserInfoBean.SandboxInfoBean info) {
    // The remote wipe setting is taken from the runtime context.
    boolean remoteWipe = RuntimeContext.getContext().shouldRemoteWipe();
    synchronized (this) {
      // A cipher that is not 32 bytes long, or info for a different sandbox id or magic, is
      // rejected before anything changes, so a failed check leaves the previous state intact.
      Preconditions.checkArgument(
          info.lanSyncCipher.length == 32,
          "The length of cipher should be 256 bytes");
      Preconditions.checkArgument(info.sandboxId == sandboxName_.getId());
      Preconditions.checkArgument(info.magic == sandboxName_.getMagic());
      channelId_ = info.channelId;
      // The cipher is copied so later changes to the bean's array do not reach the stored key.
      lanSyncCipher_ = Arrays.copyOf(info.lanSyncCipher, info.lanSyncCipher.length);
      // Lists.transform returns a lazy view over info.pathPerms: each access builds a new
      // CapsOnPath, and changes to the bean list show through. The unmodifiable wrapper only
      // blocks writes made through pathCaps_.
      pathCaps_ = Collections.unmodifiableList(Lists.transform(
          info.pathPerms,
          new Function<NorravioRequestHelper.UserInfoBean.SandboxInfoBean.CapsOnPathBean, SandboxInfo.CapsOnPath>() {
            @Override
            public SandboxInfo.CapsOnPath apply(
                NorravioRequestHelper.UserInfoBean.SandboxInfoBean.CapsOnPathBean bean) {
              return new SandboxInfo.CapsOnPath(sandboxName_, bean);
            }
          }));
      // Only a change in the remote-wipe setting touches the db. Turning it on stores the cipher
      // as Base64 plus the flag, so the constructor can restore both; turning it off deletes both
      // properties.
      if (wipeDataWhenLostAccess_ != remoteWipe) {
        wipeDataWhenLostAccess_ = remoteWipe;
        if (remoteWipe) {
          List<Property> properties = new ArrayList<>();
          properties.add(new Property("lan_sync_cipher",
              StringUtils.bytesToBase64String(lanSyncCipher_)));
          properties.add(
              new Property("wipe_data_when_lost_access", Boolean.TRUE.toString()));
          PropertyDAO.batchSave(NorravioDb.instance(), configTableName_, properties);
        } else {
          Multimap<String, String> map = ArrayListMultimap.create();
          map.put(configTableName_, "lan_sync_cipher");
          map.put(configTableName_, "wipe_data_when_lost_access");
          PropertyDAO.batchDelete(NorravioDb.instance(), map);
        }
      }
      // Set last, so the context is reported as initialized only after the cipher, channel id,
      // caps and db properties are in place; if a check or db call above throws, the flag stays
      // unchanged.
      initFinished_ = true;
    }
  }

  private synchronized byte[] getLANSyncCipher() {
    // With remote wipe on, the cipher loaded by the constructor may be handed out before setInfo
    // has run.
    Preconditions.checkState(initFinished_ || wipeDataWhenLostAccess_,
        "This sandbox context is NOT inited yet!");
    return lanSyncCipher_;
  }

  public String getChannelIdOrThrow() {
    String channelId = getChannelId();
    Preconditions.checkNotNull(channelId, "Channel ID should be set before it is retrieved");
    return channelId;
  }

  synchronized public String getChannelId() {
    // Throws IllegalStateException until setInfo has run.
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

  /**
   * @see LockedFiles#add(NorravioPath, LockedFileDAO.LockInfo)
   */
  public void lock(NorravioPath nsPath, LockedFileDAO.LockInfo lockInfo) {
    // Lock bookkeeping is delegated entirely to LockedFiles; these methods add no synchronization
    // of their own.
    lockedFiles_.add(nsPath, lockInfo);
  }

  /**
   * return lock info for the specified file if it is locked
   */
  public LockedFileDAO.LockInfo getLockInfo(NorravioPath nsPath) {
    return lockedFiles_.get(nsPath);
  }

  public boolean unlock(NorravioPath nsPath) {
    return lockedFiles_.remove(nsPath);
  }

  public boolean hasSubFilesLocked(NorravioPath nsPath) {
    return lockedFiles_.hasSubFilesLocked(nsPath);
  }

  /**
   * The file locks for this sandbox. {@link LockedFiles} is designed to easily
   * add/remove/check locks of sandbox tree.
   */
  private final LockedFiles lockedFiles_;

  /**
   * Returns the caps on paths for this sandbox.
   */
  public List<SandboxInfo.CapsOnPath> getPathCaps() {
    // Throws until setInfo has run; returns the read-only view built there.
    Preconditions.checkState(initFinished_, "why is it not initialized?");
    return pathCaps_;
  }

  /**
   * @param nsPath    we are trying to find our caps for this path
   * @param capsOnAnc the caps on the paths that containing the path
   * @return the caps of the first entry whose path is an ancestor of {@code nsPath}
   */
  public static int getPathCaps(NorravioPath nsPath, List<SandboxInfo.CapsOnPath> capsOnAnc) {
    // The first entry whose path is an ancestor of nsPath by server order wins, so list order
    // matters. For example, if /a/b comes before the root entry, a file under /a/b gets the /a/b
    // caps even though the root entry also matches.
    for (SandboxInfo.CapsOnPath cap : capsOnAnc) {
      if (cap.getPath().isAncestorOfByServerOrder(nsPath)) {
        return cap.getCaps();
      }
    }
    // An empty list, or one with no entry covering nsPath, ends in IllegalStateException.
    throw new IllegalStateException("Is there no root path acl in " + capsOnAnc);
  }

  public int getPathCaps(NorravioPath nsPath) {
    // The path's sandbox must be this very instance (reference comparison). There is no init
    // check: before setInfo, pathCaps_ is null and the loop throws NullPointerException.
    Preconditions.checkArgument(nsPath.getSandbox() == sandboxName_);
    return getPathCaps(nsPath, pathCaps_);
  }

  /**
   * Returns true iff {@code path} is an ancestor of a readable path
   */
  public boolean isAncestorOfReadablePath(NorravioPath path) {
    Preconditions.checkArgument(path.getSandbox().equals(sandboxName_));
    // The test runs the opposite way from getPathCaps: path must be the ancestor of a readable
    // entry's path. For example, /a is reported when only /a/b is readable. Entries without the
    // read cap are skipped, and no entries yields false.
    for (SandboxInfo.CapsOnPath pathPerm : pathCaps_) {
      if (!SandboxACL.Caps.hasReadCap(pathPerm.getCaps())) {
        continue;
      }
      // Case-sensitive platforms compare by server order; the others use isAncestorOf.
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

  synchronized public void setPermDiffFromDb() {
    permDiffFromDb_ = true;
  }

  synchronized public void savePermToDb() {
    // Writes the current caps back to the sandbox db only when setPermDiffFromDb has been called
    // since the last save; each entry is converted back into a bean.
    if (!permDiffFromDb_) {
      return;
    }
    List<NorravioRequestHelper.UserInfoBean.SandboxInfoBean.CapsOnPathBean> beans =
        Lists.newArrayListWithExpectedSize(pathCaps_.size());
    for (SandboxInfo.CapsOnPath pathPerm : pathCaps_) {
      beans.add(new NorravioRequestHelper.UserInfoBean.SandboxInfoBean.CapsOnPathBean(pathPerm));
    }
    NSSandboxDAO.putPathPerms(sandboxName_, beans);
    // Cleared only after putPathPerms returns, so if the write throws the flag stays set and the
    // next call tries again.
    permDiffFromDb_ = false;
  }

  /**
   * An inner class, so each instance also carries a hidden reference to the context that created
   * it, besides context_. All three parts must be non-null.
   */
  public class NSSandboxCheckPoint {
    private NSSandboxContext context_;
    private DownstreamCommandQueue.DownstreamCheckPoint downCk_;
    private UpstreamCheckPoint upCk_;

    public NSSandboxCheckPoint(NSSandboxContext context,
        DownstreamCommandQueue.DownstreamCheckPoint downCk,
        UpstreamCheckPoint upCk) {
      Preconditions.checkNotNull(context, "context can't be null");
      Preconditions.checkNotNull(downCk, "downstream check point can't be null");
      Preconditions.checkNotNull(upCk, "upstream check point can't be null");
      context_ = context;
      downCk_ = downCk;
      upCk_ = upCk;
    }

    public DownstreamCommandQueue.DownstreamCheckPoint getDownstreamCheckPoint() {
      return downCk_;
    }

    public UpstreamCheckPoint getUpstreamCheckPoint() {
      return upCk_;
    }

    public NSSandboxContext getContext() {
      return context_;
    }
  }
}
