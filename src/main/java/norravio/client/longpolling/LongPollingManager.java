/*
 * Runs one daemon thread that keeps long-polling the server for the user channel and for every
 * registered sandbox channel, then acts on each channel's notification and new-peer data. Each
 * channel has a PollingContext whose state decides three things: whether the channel is sent in
 * the poll, whether its notification starts a downstream-event fetch or a user-info refresh, and
 * whether new LAN peers are accepted. Network and HTTP failures go through shared handlers. These
 * handlers put active channels back into the restart state, back off through one retry timer, and
 * drop the cached local IP after connection errors. start must run before any polling happens, and
 * sandboxes can be added or removed at any time under the manager's lock.
 */
package norravio.client.longpolling;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import norravio.client.common.NSSandboxContext;
import norravio.client.connection.ConnectionException;
import norravio.client.connection.ConnectionRetryTimer;
import norravio.client.connection.EndPointMgr;
import norravio.client.connection.NorravioNetManager;
import norravio.client.connection.RemoteException;
import norravio.client.connection.RequestException;
import norravio.client.context.DownstreamPreambleTask;
import norravio.client.context.RuntimeContext;
import norravio.client.exe.downstream.DownstreamEventsResponse;
import norravio.client.gui.NorravioGUI;
import norravio.client.helper.NSSandboxHelper;
import norravio.client.helper.NorravioRequestHelper;

import org.apache.log4j.Logger;

public final class LongPollingManager {

  private static final Logger logger_ = Logger
      .getLogger(LongPollingManager.class);

  /**
   * A channel in DISABLE_ALL is left out of polling entirely. DISABLE_EVENT_POLLING stops
   * notifications from causing fetches, and DISABLE_PEER_POLLING stops peers from being accepted.
   * A channel in RESART_EVENT_POLLING moves to ENABLE_ALL after its next successful fetch.
   */
  enum PollingState {
    DISABLE_ALL,
    DISABLE_EVENT_POLLING // Event polling is disabled but sandbox need to ask
                          // server to push LAN peers for synchronizing
    ,
    DISABLE_PEER_POLLING,
    RESART_EVENT_POLLING // Restart event polling
    ,
    ENABLE_ALL
  }

  /**
   * Each accessor locks only this context, so a read followed by a write are separate critical
   * sections. A new context starts in DISABLE_EVENT_POLLING with an empty etag and a peer
   * timestamp of 0.
   */
  @ThreadSafe
  static public final class PollingContext {
    @GuardedBy("this")
    private PollingState state_;
    @GuardedBy("this")
    private String       notifyEtag_; // Etag in the response

    @GuardedBy("this")
    private long         peerTs_; // Timestamp for peer list
    @GuardedBy("this")
    private long         latestEventID_; // The ID of latest downstream event

    {
      state_ = PollingState.DISABLE_EVENT_POLLING;
      notifyEtag_ = "";
      peerTs_ = 0;
    }

    public synchronized String getNotifyEtag() {
      return notifyEtag_;
    }

    synchronized void setNotifyEtag(String notifyEtag) {
      Preconditions.checkNotNull(notifyEtag);
      notifyEtag_ = notifyEtag;
    }

    public synchronized long getPeerTs() {
      return peerTs_;
    }

    synchronized void setPeerTs(long peerTs) {
      Preconditions
          .checkArgument(peerTs >= 0, "Why there is negative peer timestamp?");
      peerTs_ = peerTs;
    }

    /**
     * Sets a starting event ID and moves the channel to RESART_EVENT_POLLING rather than
     * ENABLE_ALL, so the first successful downstream fetch is what promotes it.
     */
    public synchronized void enableEventPolling(long latestEventId) {
      Preconditions.checkArgument(latestEventId >= 0L);
      latestEventID_ = latestEventId;
      state_ = PollingState.RESART_EVENT_POLLING;
    }

    /**
     * Fails with IllegalStateException from DISABLE_ALL or DISABLE_EVENT_POLLING, so an outage
     * cannot reactivate a channel that was deliberately switched off. Callers check the state
     * before calling.
     */
    synchronized void restartEventPolling() {
      Preconditions
          .checkState(state_ != PollingState.DISABLE_ALL
              && state_ != PollingState.DISABLE_EVENT_POLLING,
              "Overwrite state semantic. Current state is ", state_);
      state_ = PollingState.RESART_EVENT_POLLING;
    }

    public synchronized void disableAllPolling() {
      state_ = PollingState.DISABLE_ALL;
    }

    synchronized void enableAllPolling() {
      state_ = PollingState.ENABLE_ALL;
    }

    synchronized void setLatestEventId(long latestEventId) {
      Preconditions.checkArgument(latestEventId >= 0);
      this.latestEventID_ = latestEventId;
    }

    synchronized long getLatestEventId() {
      return latestEventID_;
    }

    synchronized PollingState getState() {
      return state_;
    }

    @Override
    public synchronized String toString() {
      return "LongPollingContext [latestEventID_=" + latestEventID_
          + ", notifyEtag_=" + notifyEtag_ + ", peerTs_=" + peerTs_
          + ", state_=" + state_ + "]";
    }

  }

  /**
   * Shared by every failure path, so back-off grows across consecutive failures of any kind until
   * a full poll round succeeds.
   */
  private final ConnectionRetryTimer retryTimer_;
  private final Thread               pollingThread_;
  private final PollingContext       userChannelCtx_;
  @GuardedBy("this")
  private String                     userChannelId_;
  @GuardedBy("this")
  private final List<NSSandboxContext> sandboxes_;
  @GuardedBy("this")
  private InetAddress                localIPCache_; // Cached local IP address,
                                                    // evicted on connection
                                                    // failures

  public LongPollingManager() {

    sandboxes_ = Lists.newArrayList();
    retryTimer_ = new ConnectionRetryTimer();
    // Any Throwable that escapes the poll loop ends the process with exit code -1. This includes a
    // failed precondition while handling a response.
    pollingThread_ = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          polling();
        } catch (Throwable e) {
          logger_.fatal("Unknown exception of long polling thread", e);
          System.exit(-1);
        }
      }
    }, "LongPolling");
    pollingThread_.setDaemon(true);
    userChannelCtx_ = new PollingContext();
    // The user channel starts fully enabled, so its first notification can refresh user info
    // straight away.
    userChannelCtx_.enableAllPolling();
  }

  /**
   * The cache is read and written under the manager's lock, but the server lookup runs without it,
   * so other synchronized methods are not blocked while it runs.
   */
  private InetAddress getLocalIP() throws ConnectionException {
    InetAddress ip;
    synchronized (this) {
      ip = localIPCache_;
    }
    if (ip == null) {
      // Resolve the local IP against a comet sub server and cache it
      EndPointMgr.EpServerInfo remoteServer = EndPointMgr.instance()
          .getCometSubServer();
      ip = NorravioNetManager.getLocalIP(remoteServer);
      synchronized (this) {
        localIPCache_ = ip;
      }
    }
    return ip;
  }

  /**
   * Check whether the LAN peer uses the same IP version as the local client.
   * 
   * @param lanPeer
   *            the lan peer to check
   * @return true if both the local client and the peer use IPv6 or both use
   *         IPv4; false if the local IP address can not be obtained.
   */
  public boolean isConnectable(InetAddress lanPeer) {
    // This may contact a comet sub-server when the cache is empty. For example, an IPv4 peer with
    // an IPv6 local address gives false.
    try {
      final InetAddress localIp = getLocalIP();
      return lanPeer instanceof Inet4Address && localIp instanceof Inet4Address
          || lanPeer instanceof Inet6Address && localIp instanceof Inet6Address;
    } catch (ConnectionException e) {
      if (logger_.isDebugEnabled()) {
        logger_.debug("We can not get the local IP address", e);
      }
      return false;
    }
  }

  private synchronized void evictLocalIPCache() {
    localIPCache_ = null;
  }

  /**
   * Every sandbox channel ID is checked before any state changes, so a null ID leaves the manager
   * untouched.
   */
  public synchronized void start(String userChannel, List<NSSandboxContext> snds) {
    Preconditions.checkNotNull(userChannel);
    Preconditions.checkState(!pollingThread_.isAlive());
    for (NSSandboxContext cxt : snds) {
      Preconditions.checkNotNull(cxt.getChannelId());
    }

    userChannelId_ = userChannel;
    sandboxes_.addAll(snds);
    pollingThread_.start();
  }

  /**
   * Only channels in ENABLE_ALL or DISABLE_PEER_POLLING are reset: they move to restart, their
   * peer timestamp goes back to 0 and their known peers are cleared. Skipping disabled or
   * already-restarting channels also keeps restartEventPolling's precondition from failing.
   */
  private synchronized void markOffline() {
    for (NSSandboxContext cxt : sandboxes_) {
      switch (cxt.getPollingContext().getState()) {
        case DISABLE_ALL:
        case DISABLE_EVENT_POLLING:
        case RESART_EVENT_POLLING:
          break;
        default:
          cxt.getPollingContext().restartEventPolling();
          cxt.getPollingContext().setPeerTs(0L);
          cxt.getNSPeerContainer().clear();
      }
    }
    userChannelCtx_.restartEventPolling();
  }

  private void handleRemoteException(RemoteException e) {
    markOffline();
    if (logger_.isTraceEnabled()) {
      logger_.trace(e);
    }
    // Taken before the IP cache is evicted and before sleeping. An interrupt during the sleep is
    // swallowed, and the method simply returns so the caller retries.
    long toWait = retryTimer_.nextBackOffMilliSeconds();
    if (logger_.isInfoEnabled()) {
      logger_.info("Server failed because we can not establish the "
          + "connection, wait " + toWait + " milliseconds");
    }
    if (e instanceof ConnectionException) {
      evictLocalIPCache();
    }

    try {
      Thread.sleep(toWait);
    } catch (InterruptedException e1) {
    }
  }

  /**
   * The back-off is drawn first, so every handled case advances the timer. A 5xx error marks
   * channels offline. Unauthorized flags an auth failure, opens the sign-in dialog, sleeps 12
   * hours and then also sleeps the back-off. Any other error is rethrown if requested, or else
   * logged and treated like an outage.
   */
  private void handleRequestException(RequestException e,
      boolean throwUnhandledException) {
    if (logger_.isTraceEnabled()) {
      logger_.trace(e);
    }
    long toWait = retryTimer_.nextBackOffMilliSeconds();
    if (e.isInternalError()) {
      markOffline();
      if (logger_.isInfoEnabled()) {
        logger_.info("Server failed because it returns 5xx error, "
            + "wait " + toWait + " milliseconds");
      }
    } else if (e.isUnthorized()) {
      RuntimeContext.getContext().setAuthFailed(true);
      NorravioGUI.instance().asyncOpenSigninDialog();
      if (logger_.isInfoEnabled()) {
        logger_.info("Authentication failed."
            + " Long polling manager is halted for 12 hours");
      }
      try {
        Thread.sleep(TimeUnit.HOURS.toMillis(12));
      } catch (InterruptedException e1) {
      }
    } else {
      if (throwUnhandledException) {
        throw e;
      } else {
        logger_.info("Unhandled exception", e);
        markOffline();
      }
    }
    try {
      Thread.sleep(toWait);
    } catch (InterruptedException e1) {
    }
  }

  /**
   * Used from the nested fetches, so an unexpected request error propagates to the poll loop and
   * is handled there with rethrowing switched off.
   */
  private void handleRequestException(RequestException e) {
    handleRequestException(e, true);
  }

  /**
   * Repeats until one fetch succeeds, sleeping through the handlers after each failure. A changed
   * user channel fails the precondition and ends the process through the thread's catch-all.
   */
  private void pollUserInfo() {
    while (true) {
      NorravioRequestHelper.UserInfoBean bean;
      try {
        bean = NorravioRequestHelper.getUserInfo();
      } catch (RequestException e) {
        handleRequestException(e);
        continue;
      } catch (RemoteException e) {
        handleRemoteException(e);
        continue;
      }
      if (userChannelCtx_.getState() == PollingState.RESART_EVENT_POLLING) {
        // Enable polling if user info is fetched successfully
        userChannelCtx_.enableAllPolling();
      }

      RuntimeContext.getContext().setUserNickName(bean.nickName);
      Preconditions.checkState(userChannelId_.equals(bean.userChannel),
          "user channel should not be changed");
      NSSandboxHelper.updateBoundSandbox(bean.sandboxes, false, null);
      NSSandboxHelper.notifyNewSandbox(bean.sandboxes);

      // The IDs are collected in the same order as the server's sandbox list before the snapshot
      // is taken.
      List<Long> sndIds = Lists.newArrayListWithCapacity(bean.sandboxes.size());
      for (NorravioRequestHelper.UserInfoBean.SandboxInfoBean o : bean.sandboxes) {
        sndIds.add(o.sandboxId);
      }
      NSSandboxHelper.snapshotSandboxes(sndIds);
      break;
    }
  }

  private void pollDownstreamEvents(NSSandboxContext sandbox) {
    if (logger_.isTraceEnabled()) {
      logger_.trace("Start polling downstream events of sandbox "
          + sandbox.getName());
    }
    // The context is read again on each attempt, and the stored latest event ID is passed so that
    // only newer events are returned.
    while (true) {
      PollingContext pollCtx = sandbox.getPollingContext();
      try {
        DownstreamEventsResponse response = NorravioRequestHelper
            .pollAndSaveEvents(sandbox.getName(), pollCtx.getLatestEventId());
        // Promotion happens before the preamble task runs. The event ID is stored only after the
        // task finishes, so if the task throws, the old ID is used again on the next poll.
        if (pollCtx.getState() == PollingState.RESART_EVENT_POLLING) {
          pollCtx.enableAllPolling();
        }
        new DownstreamPreambleTask(sandbox, response).run();
        sandbox.getPollingContext().setLatestEventId(
            response.getLatestEventID());
        break;
      } catch (RequestException e) {
        if ("TooManyEvents".equals(e.getErrorCode())) {
          logger_
              .fatal("The server refuses to return the event list. "
                  + "It's probably the event list is too large or some events "
                  + "we haven't seen  were wiped out on the server. This should "
                  + "only happen in a radical world . We solve it by killing "
                  + "the background process and let the GUI wizard to restart "
                  + "it and fetch all object meta data  during the bootstrap "
                  + "phase to synchronize.");
          // If we don't shutdown the client, the whole sync system is screwed
          System.exit(-1);
        } else {
          handleRequestException(e);
          // Don't enable the state of pollCtx here, because the right state may
          // be DISABLE_ALL.
        }
      } catch (RemoteException e) {
        handleRemoteException(e);
        // Don't enable the state of pollCtx here, because the right state may
        // be DISABLE_ALL.
      }
    }
  }

  /**
   * A not-modified response yields an empty map, so only the restart-driven branches below can
   * trigger fetches. Decisions are made under the lock, but the fetches run after the lock is
   * released.
   */
  private void handleResponse(PollingResponse response) {
    Map<String, PollingResponse.ChannelResponse> idToChannelRsp;
    if (!response.isNotModified()) {
      idToChannelRsp = Maps.newHashMapWithExpectedSize(
          response.getRspOnChannels().size());
      for (PollingResponse.ChannelResponse o : response.getRspOnChannels()) {
        idToChannelRsp.put(o.getChannelId(), o);
      }
    } else {
      idToChannelRsp = ImmutableMap.of();
    }

    List<NSSandboxContext> needToPoll = Lists
        .newArrayListWithCapacity(idToChannelRsp.size());
    boolean pollUserInfo = false;
    synchronized (this) {
      Iterator<NSSandboxContext> it = sandboxes_.iterator();
      // Becomes true if any sandbox is in DISABLE_ALL or DISABLE_EVENT_POLLING. That defers the
      // user-info refresh and moves the user channel to restart instead.
      boolean sandboxDisableEventPolling = false; // Whether
      // sandbox's
      // event polling
      // is disabled
      while (it.hasNext()) {
        NSSandboxContext sandbox = it.next();
        PollingState state = sandbox.getPollingContext().getState();
        if (state == PollingState.DISABLE_ALL) {
          sandboxDisableEventPolling = true; // This sandbox is not ready
          continue;
        } else if (state == PollingState.DISABLE_EVENT_POLLING) {
          sandboxDisableEventPolling = true; // Keep the user channel from
                                             // polling user info while
                                             // this sandbox is not ready

        }

        // Example: a sandbox in restart with no entry, including every sandbox on a not-modified
        // reply, is still queued. A sandbox in ENABLE_ALL with no entry is skipped.
        PollingResponse.ChannelResponse chRsp = idToChannelRsp.get(sandbox.getChannelId());
        if (chRsp == null) {
          if (state == PollingState.RESART_EVENT_POLLING) {
            /**
             * While event polling is being restarted we may have missed the
             * notification of remote file modification. So we trigger events
             * polling here.
             */
            needToPoll.add(sandbox);
          }
          continue;
        }
        // The peer timestamp advances even when peer polling is disabled; only accepting the peers
        // depends on the state.
        if (chRsp.hasNewPeers()) {
          sandbox.getPollingContext().setPeerTs(chRsp.getPeerTs());
          if (state != PollingState.DISABLE_PEER_POLLING) {
            sandbox.getNSPeerContainer().tryAcceptNewPeer(
                sandbox.getName(),
                response.getPubIP(),
                chRsp.getPeerList());
          }
        }
        // The etag is always stored, but a fetch is queued only if event polling is not disabled.
        if (chRsp.hasNotification()) {
          sandbox.getPollingContext().setNotifyEtag(chRsp.getNotifyEtag());
          if (state != PollingState.DISABLE_EVENT_POLLING) {
            needToPoll.add(sandbox);
          }
        }

      }
      final PollingContext ctx = userChannelCtx_;
      // Trace: the user channel is ENABLE_ALL, a notification arrives and one sandbox is in
      // DISABLE_EVENT_POLLING. The user channel moves to restart, and a later round with every
      // sandbox ready refreshes user info through the check below, even without a new
      // notification.
      final PollingState state = ctx.state_;
      PollingResponse.ChannelResponse chRsp = idToChannelRsp.get(userChannelId_);
      if (state != PollingState.DISABLE_ALL && chRsp != null) {
        if (chRsp.hasNotification()) {
          ctx.setNotifyEtag(chRsp.getNotifyEtag());
          if (state == PollingState.ENABLE_ALL && !sandboxDisableEventPolling) {
            /**
             * if the event polling were disabled neither for the user channel
             * nor for the sandboxes, we fetch user info for the newest sandbox
             * list.
             */
            pollUserInfo = true;
          } else {
            userChannelCtx_.restartEventPolling();
          }
        }
        if (chRsp.hasNewPeers()) {
          ctx.setPeerTs(chRsp.getPeerTs());
        }
      }
      // If we are blocked by events not ready, try again when all event
      // polling is
      // restored.
      if (state == PollingState.RESART_EVENT_POLLING
          && !sandboxDisableEventPolling) {
        pollUserInfo = true;
      }
    }

    // User info is refreshed before any downstream fetch, and each fetch blocks until it succeeds.
    if (pollUserInfo) {
      pollUserInfo();
    }

    for (NSSandboxContext sandbox : needToPoll) {
      pollDownstreamEvents(sandbox);
    }
  }

  /**
   * Maps each channel ID that is not in DISABLE_ALL to its live context object. The capacity
   * leaves room for the user channel plus every sandbox.
   */
  private synchronized Map<String, PollingContext> preparePollingContext() {
    Map<String, PollingContext> map = Maps
        .newHashMapWithExpectedSize(sandboxes_.size() + 1);
    if (userChannelCtx_.state_ != PollingState.DISABLE_ALL) {
      map.put(userChannelId_, userChannelCtx_);
    }
    for (NSSandboxContext ctx : sandboxes_) {
      if (ctx.getPollingContext().getState() != PollingState.DISABLE_ALL) {
        map.put(ctx.getChannelId(), ctx.getPollingContext());
      }
    }
    return map;
  }

  /**
   * A ping runs first whenever the manager reports being offline. The retry timer is reset only
   * after the whole response, including nested fetches, has been handled.
   */
  private void polling() {
    while (!Thread.interrupted()) {
      try {
        if (!NorravioNetManager.isOnline()) {
          NorravioRequestHelper.pingCometServer();
        }
        PollingResponse response = NorravioRequestHelper.polling(
            getLocalIP(), preparePollingContext());
        handleResponse(response);
        retryTimer_.reset();
      } catch (RemoteException e) { // handle network error
        handleRemoteException(e);
      } catch (RequestException e) { // handle Http request error
        handleRequestException(e, false);
      }
    }
  }

  /**
   * The new sandbox takes part from the next poll round, when the context map is rebuilt.
   */
  public synchronized void addSandbox(final NSSandboxContext sandbox) {
    sandboxes_.add(sandbox);
  }

  /**
   * The context is disabled as well as removed, so anything still holding the same context object
   * sees it as DISABLE_ALL. Removal relies on the sandbox's equals method.
   */
  public synchronized void removeSandbox(final NSSandboxContext sandbox) {
    sandbox.getPollingContext().disableAllPolling();
    sandboxes_.remove(sandbox);
  }
}
