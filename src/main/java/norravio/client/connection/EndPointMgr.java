/*
 * Keeps the endpoint the client talks to (an app server, an optional comet subscribe server and a
 * web root URL) in an atomic reference. The singleton loads it from the saved settings file, or
 * from configured defaults when the file is absent or empty. setPrivateServer persists a chosen
 * endpoint as JSON, and clearPrivateServer deletes that file and restores the defaults. setAltEps
 * records alternative endpoints derived from the current one. It then starts a background thread
 * that pings their comet servers and switches to the fastest, but only if that endpoint is still
 * in the alternative list. Methods that hold both locks take the manager's lock before the list's.
 */
package norravio.client.connection;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import net.jcip.annotations.GuardedBy;

import norravio.client.common.ConfigManager;
import norravio.client.common.DirectoryUtils;
import norravio.client.common.IOUtils;
import norravio.client.common.StringUtils;
import norravio.client.common.exceptions.FatalException;
import norravio.client.context.EtpConfig;
import norravio.client.helper.NorravioRequestHelper;

import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;

public final class EndPointMgr {

  private static final Logger logger_ = Logger.getLogger(EndPointMgr.class);
  /**
   * Host names ending in this suffix count as public; isPrivateServer treats every other host as
   * private.
   */
  private static final String PUBLIC_SERVER_SUFFIX = ".jianguoyun.com";

  /**
   * The instance is created on the first instance() call, which reads the settings file. A
   * FatalException from the constructor surfaces as an initializer error of this holder class.
   */
  private static final class Holder {
    public static final EndPointMgr instance_ = new EndPointMgr();
  }

  public static EndPointMgr instance() {
    return Holder.instance_;
  }

  /**
   * Input to setAltEps, where both fields must be non-null host names; the scheme and root URL
   * come from the current endpoint.
   */
  public static final class EndPointBean {
    public String appServer;
    public String cometSubServer;

    @Override
    public String toString() {
      return "EndPointBean [appServer=" + appServer
          + ", cometSubServer=" + cometSubServer + "]";
    }
  }

  /**
   * Host-and-scheme pair whose equals and hashCode compare both fields null-safely, which lets the
   * probe use it as a map key. The no-argument form, with both fields null, stands for an absent
   * comet subscribe server.
   */
  public static class EpServerInfo {
    public static final String SCHEME_DELIMITER = "://";

    private final String hostName;
    private final String protoScheme;

    /**
     *
     * @param hostName host或者host:port
     * @param protoScheme 协议
     */
    public EpServerInfo(String hostName, String protoScheme) {
      Preconditions.checkNotNull(hostName, "host name should not be null");
      Preconditions.checkNotNull(protoScheme, "scheme should not be null");
      Preconditions.checkArgument(!protoScheme.endsWith(EpServerInfo.SCHEME_DELIMITER),
          "CometSubServerScheme is not correct");

      this.hostName = hostName;
      this.protoScheme = protoScheme;
    }

    public EpServerInfo() {
      this.hostName = null;
      this.protoScheme = null;
    }

    public String getHostName() {
      return hostName;
    }

    public String getProtoScheme() {
      return protoScheme;
    }

    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result;
      result = prime * result
          + ((hostName == null) ? 0 : hostName.hashCode());
      result = prime * result
          + ((protoScheme == null) ? 0 : protoScheme.hashCode());
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (!(obj instanceof EpServerInfo)) {
        return false;
      }
      EpServerInfo other = (EpServerInfo) obj;
      if (hostName == null) {
        if (other.hostName != null)
          return false;
      } else if (!hostName.equals(other.hostName))
        return false;
      if (protoScheme == null) {
        if (other.protoScheme != null)
          return false;
      } else if (!protoScheme.equals(other.protoScheme))
        return false;
      return true;
    }

    @Override
    public String toString() {
      return String.format("hostName:{%s},  scheme:{%s}", hostName, protoScheme);
    }
  }

  /**
   * Immutable triple of app server, comet subscribe server and web root URL. It does not override
   * equals, so list lookups match only the same instance.
   */
  public static final class EndPoint {
    public static final String HTTP = "http";
    public static final String HTTPS = "https";

    private final EpServerInfo appServer_;
    private final EpServerInfo cometSubServer_;
    private final String webSiteRootUrl_; // 服务器的根目录，必须/结尾

    /**
     * Flat, string-only form of an endpoint; toJson and fromJson go through it, so the stored JSON
     * holds five plain string fields.
     */
    private static final class LocalEndPointBean {
      public String appServer_;
      public String cometSubServer_;
      public String appServerScheme_;
      public String cometSubScheme_;
      public String webSiteRootUrl_;

      @SuppressWarnings("unused")
      private LocalEndPointBean() {
      }

      /**
       * Copies the comet host and scheme as they are, so both are null for an endpoint built
       * without a comet server.
       */
      public LocalEndPointBean(EndPoint ep) {
        this(ep.appServer_.getHostName(),
            ep.appServer_.getProtoScheme(),
            ep.cometSubServer_.getHostName(),
            ep.cometSubServer_.getProtoScheme(),
            ep.webSiteRootUrl_);
      }

      public LocalEndPointBean(String appServer, String appServerScheme, String cometSubServer,
          String cometSubScheme,
          String webSiteRootUrl) {
        appServer_ = appServer;
        appServerScheme_ = appServerScheme;
        cometSubServer_ = cometSubServer;
        cometSubScheme_ = cometSubScheme;
        webSiteRootUrl_ = webSiteRootUrl;
      }

      public EndPoint toEndPoint() {
        // A missing comet field means no comet server, so the placeholder is used again. This lets
        // an endpoint without one survive the JSON round trip instead of failing the non-null
        // checks of EpServerInfo.
        if (cometSubScheme_ == null || cometSubServer_ == null) {
          return new EndPoint(new EpServerInfo(appServer_, appServerScheme_), webSiteRootUrl_);
        } else {
          return new EndPoint(appServer_, appServerScheme_, cometSubServer_, cometSubScheme_,
              webSiteRootUrl_);
        }
      }
    }

    public EndPoint(EpServerInfo appServer, String webSiteRootUrl) {
      this(appServer, new EpServerInfo(), webSiteRootUrl);
    }

    /**
     * Requires a root URL ending in a slash and a fully set app server; the comet server is taken
     * as given, including the null-field placeholder.
     */
    public EndPoint(EpServerInfo appServer, EpServerInfo cometSubServer, String webSiteRootUrl) {
      Preconditions.checkNotNull(webSiteRootUrl, "root url is null");
      Preconditions.checkArgument(webSiteRootUrl.endsWith("/"), webSiteRootUrl
          + " should end with slash");
      Preconditions.checkNotNull(appServer.getHostName());
      Preconditions.checkNotNull(appServer.getProtoScheme());

      this.appServer_ = appServer;
      this.cometSubServer_ = cometSubServer;
      this.webSiteRootUrl_ = webSiteRootUrl;
    }

    public EndPoint(String appServer, String appServerScheme, String cometSubServer,
        String cometSubScheme, String webSiteRootUrl) {
      this(new EpServerInfo(appServer, appServerScheme),
          new EpServerInfo(cometSubServer, cometSubScheme), webSiteRootUrl);
    }

    public LocalEndPointBean toLocalEndPointBean() {
      return new LocalEndPointBean(this);
    }

    public static EndPoint fromJson(String str) throws JsonParseException, JsonMappingException,
        IOException {
      return IOUtils.fromJson(str, LocalEndPointBean.class).toEndPoint();
    }

    public String toJson() throws JsonGenerationException, JsonMappingException, IOException {
      return IOUtils.toJson(this.toLocalEndPointBean());
    }

    /**
     * <pre>
     * 根据输入的host地址解析并且构造EndPoint
     * 返回空代表输入的服务器地址非法
     * </pre>
     * @param host eg. im.example.com or 127.0.0.1 or 127.0.0.1:80
     */
    public static EndPoint parseEnterpriseServerAddress(String host) {
      Preconditions.checkNotNull(host);

      final URL url;
      try {
        url = new URL((EtpConfig.getInstance().isUseSsl() ? HTTPS : HTTP) + "://" + host + "/");
      } catch (MalformedURLException e) {
        if (logger_.isDebugEnabled()) {
          logger_.debug("invalid host: " + host, e);
        }
        return null;
      }
      return new EndPoint(new EpServerInfo(url.getAuthority(), url.getProtocol()), url.toString());
    }

    @Override
    public String toString() {
      return String.format("EndPoint [appServer_=%s, cometSubServer_=%s, webSiteRootUrl_=%s]",
          appServer_, cometSubServer_, webSiteRootUrl_);
    }
  }

  /**
   * Alternatives from the latest setAltEps call, guarded by locking the list itself. Where the
   * manager's own lock is also held, it is always taken first.
   */
  @GuardedBy("itself")
  private final List<EndPoint> altEps_ = Lists.newArrayList();

  // 用户实际访问的服务器
  private final AtomicReference<EndPoint> accessedEp_ = new AtomicReference<EndPoint>();

  /**
   * Only a regular, non-empty settings file is parsed; otherwise the configured default is used.
   * Jackson's parse and mapping exceptions are IOExceptions, so a malformed file also ends in
   * FatalException.
   */
  private EndPointMgr() {
    String settings = null;
    try {
      File file = DirectoryUtils.NORRAVIO_SERVER_FILE;
      if (file.isFile()) {
        settings = Files.toString(file, Charset.forName("UTF-8"));
      }

      EndPoint ep = Strings.isNullOrEmpty(settings)
          ? getDefaultEndPoint()
          : EndPoint.fromJson(settings);
      accessedEp_.set(ep);
    } catch (IOException e) {
      throw new FatalException("why it can not be read");
    }
  }

  private static EndPoint getDefaultEndPoint() {
    ConfigManager mgr = ConfigManager.instance();
    String scheme = mgr.getHttpScheme();
    String url = String.format("%s://%s/", scheme, mgr.getWebServer());
    return new EndPoint(new EpServerInfo(mgr.getAppServer(), scheme), url);
  }

  /**
   * Replaces the alternatives with endpoints that share the current app server's scheme and root
   * URL, then asks for a latency probe.
   */
  public void setAltEps(List<EndPointBean> eps) {
    EndPoint ep = accessedEp_.get();

    synchronized (altEps_) {
      altEps_.clear();

      for (EndPointBean o : eps) {
        // A null host throws after the list was cleared, leaving only the entries built before it.
        Preconditions.checkNotNull(o.appServer);
        Preconditions.checkNotNull(o.cometSubServer);
        String scheme = ep.appServer_.getProtoScheme();
        altEps_.add(new EndPoint(new EpServerInfo(o.appServer, scheme),
            new EpServerInfo(o.cometSubServer, scheme), ep.webSiteRootUrl_));
      }
    }
    // Runs outside the list lock; the probe takes its own snapshot, and does nothing when the list
    // is empty.
    probeMinLatencyEp();
  }

  /**
   * Clearing the alternatives first means a probe still running finds its chosen endpoint missing
   * in switchEndPoint, so it cannot override the private server.
   */
  public void setPrivateServer(EndPoint ep) {
    synchronized (this) {
      synchronized (altEps_) {
        altEps_.clear();
      }

      // The file is written before the endpoint changes. If writing fails, FatalException leaves
      // the alternatives cleared and the old endpoint active.
      try {
        Files.write(StringUtils.stringToUTF8Bytes(ep.toJson()),
            DirectoryUtils.NORRAVIO_SERVER_FILE);
      } catch (IOException e) {
        throw new FatalException("save server settings failed");
      }
      accessedEp_.set(ep);
    }
  }

  public void clearPrivateServer() {
    synchronized (this) {
      synchronized (altEps_) {
        altEps_.clear();
      }

      // With the file gone, the next start also falls back to the defaults.
      IOUtils.deleteFileQuietly(DirectoryUtils.NORRAVIO_SERVER_FILE);
      accessedEp_.set(getDefaultEndPoint());
    }
  }

  /**
   * 当前端点是否是私有服务器
   */
  public boolean isPrivateServer() {
    String appServer = accessedEp_.get().appServer_.hostName;
    int index = appServer.indexOf(":"); // remove the port part
    String hostname = index > 0 ? appServer
        .substring(0, index)
        : appServer;
    return !hostname.endsWith(PUBLIC_SERVER_SUFFIX);
  }

  /**
   * Returns a copy so callers can iterate without holding the lock.
   */
  List<EndPoint> getAllAltEps() {
    synchronized (altEps_) {
      return Lists.newArrayList(altEps_);
    }
  }

  /**
   * Only the comet server is swapped; the app server and root URL are kept.
   */
  public void setCometSubServer(EpServerInfo cometSub) {
    EndPoint ep = accessedEp_.get();
    Preconditions.checkNotNull(cometSub);
    accessedEp_.set(new EndPoint(ep.appServer_, cometSub, ep.webSiteRootUrl_));
  }

  public EpServerInfo getAppServer() {
    EndPoint ep = accessedEp_.get();
    Preconditions.checkNotNull(ep);
    return ep.appServer_;
  }

  public void updateHttpScheme(boolean useSSL) {
    // A public endpoint makes this throw IllegalArgumentException.
    Preconditions.checkArgument(isPrivateServer(), "Only private deployment's scheme can be updated");
    EndPoint ep = accessedEp_.get();
    String scheme = useSSL ? EndPoint.HTTPS : EndPoint.HTTP;
    EpServerInfo appServer = ep.appServer_;
    final EpServerInfo newAppServer = new EpServerInfo(appServer.getHostName(), scheme);
    EpServerInfo cometServer = ep.cometSubServer_;
    // An empty or null comet host means there is no comet server, so only the app server gets the
    // new scheme. The root URL and the saved settings file are left unchanged.
    accessedEp_.set(Strings.isNullOrEmpty(cometServer.getHostName())
        ? new EndPoint(newAppServer, ep.webSiteRootUrl_)
        : new EndPoint(newAppServer, new EpServerInfo(cometServer.getHostName(), scheme),
        ep.webSiteRootUrl_));
  }

  public EpServerInfo getCometSubServer() {
    EndPoint ep = accessedEp_.get();
    Preconditions.checkNotNull(ep);
    // The null-field placeholder passes this check, so for an endpoint without a comet server the
    // returned object has null host and scheme.
    Preconditions.checkNotNull(ep.cometSubServer_, "The comet subscribe server has not been set " + ep);
    return ep.cometSubServer_;
  }

  public String getWebRootUrl() {
    EndPoint ep = accessedEp_.get();
    Preconditions.checkNotNull(ep);
    return ep.webSiteRootUrl_;
  }

  private void switchEndPoint(EndPoint ep) {
    Preconditions.checkNotNull(ep);

    synchronized (this) {
      synchronized (altEps_) {
        // contains compares by identity, so only an instance still in the current list qualifies;
        // after the list is replaced or cleared, this returns without switching.
        if (!altEps_.contains(ep)) {
          return;
        }
      }
      accessedEp_.set(ep);
    }
  }

  /**
   * A snapshot keeps the probe on a fixed list even if setAltEps runs again meanwhile.
   */
  void probeMinLatencyEp() {
    List<EndPoint> altEps = getAllAltEps();
    if (altEps.isEmpty()) {
      return;
    }

    EPProbeThread prober = new EPProbeThread(altEps);
    prober.start();
  }

  /**
   * Daemon thread that measures comet server latency for a fixed list of endpoints and switches to
   * the fastest. The static flag lets at most one probe run at a time across all instances.
   */
  private static class EPProbeThread extends Thread {
    private static final int HTTP_PING_REPEAT_TIMES = 5;
    private static final AtomicBoolean isProbeLatency_ = new AtomicBoolean(false);

    private final List<EndPoint> altEps_;

    public EPProbeThread(List<EndPoint> altEps) {
      Preconditions.checkArgument(!altEps.isEmpty());
      altEps_ = ImmutableList.copyOf(altEps);

      setDaemon(true);
      setName("EPProbeThread");
    }

    @Override
    public synchronized void start() {
      // If a probe is already running, this thread is never started, and the request is dropped
      // rather than queued.
      if (isProbeLatency_.compareAndSet(false, true)) {
        super.start();
      }
    }

    private void switchEPByLatency() {
      // The configured default app server is resolved so it can be recognised among the
      // alternatives by address rather than by name.
      InetAddress defaultAppServerAddr;
      try {
        String host = ConfigManager.instance().getAppServer();
        defaultAppServerAddr = InetAddress.getByName(host);
      } catch (UnknownHostException e) {
        logger_.debug(
            "Unknown app server host. The client might not connect to Internet, so disable the host auto switch memchanism",
            e);
        return;
      }

      String defaultAppServerName = null;
      Map<EpServerInfo, Long> latencies = Maps.newHashMap();
      for (EndPoint ep : altEps_) {
        String appServer = ep.appServer_.getHostName();
        try {
          InetAddress addr = InetAddress.getByName(appServer);
          // If several alternatives resolve to that address, the last one wins.
          if (addr.equals(defaultAppServerAddr)) {
            defaultAppServerName = appServer;
          }
        } catch (UnknownHostException e) {
          if (logger_.isDebugEnabled()) {
            logger_
                .debug("Unknown host "
                    + appServer
                    + ". The client might not connect to Internet, so disable the host auto switch memchanism",
                    e);
          }
          // Any alternative that fails to resolve stops the whole probe without switching.
          return;
        }

        // Every comet server gets an entry here, so the later get calls never unbox a null. Values
        // are running totals in milliseconds.
        latencies.put(ep.cometSubServer_, 0L);
      }

      Preconditions.checkArgument(true);

      Random random = new Random();
      // Each of the five rounds pings every server once and then pauses 30 to 59 seconds, so a
      // probe takes at least two and a half minutes.
      for (int i = 0; i < HTTP_PING_REPEAT_TIMES; ++i) {
        for (EndPoint ep : altEps_) {
          EpServerInfo server = ep.cometSubServer_;
          long latency = latencies.get(server);

          long startTime = System.nanoTime();
          // ping取响应的时间，失败增加3s的惩罚
          try {
            NorravioRequestHelper.pingCometServer(server);
            latency += TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime);

          } catch (RemoteException e) {
            if (logger_.isTraceEnabled()) {
              logger_.trace("ping failed with host " + server, e);
            }

            // A failed ping adds its elapsed time plus 3000 ms; a failure after 200 ms adds 3200.
            latency += TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime)
                + TimeUnit.SECONDS.toMillis(3);
          }

          latencies.put(server, latency);
        }

        // 30s + [0,30)的随机时间
        try {
          Thread.sleep(TimeUnit.SECONDS.toMillis(30 + random.nextInt(30)));
        } catch (InterruptedException e) {
          ;
        }
      }

      long minLatency = Long.MAX_VALUE;
      long defaultHostLatency = Long.MAX_VALUE;
      EndPoint minLatencyEp = null;

      for (EndPoint ep : altEps_) {
        // Integer average over the five rounds: totals 480 and 3700 give 96 and 740. Strict
        // less-than keeps the earlier endpoint on a tie.
        long avgLatency = latencies.get(ep.cometSubServer_) / HTTP_PING_REPEAT_TIMES;
        if (avgLatency < minLatency) {
          minLatency = avgLatency;
          minLatencyEp = ep;
        }

        if (defaultAppServerName != null && ep.appServer_.getHostName().equals(defaultAppServerName)) {
          defaultHostLatency = avgLatency;
        }
      }

      // The list is non-empty, so this is reached only if every average equals Long.MAX_VALUE.
      if (minLatencyEp == null) {
        throw new IllegalStateException("Why no endpoint with minimum latency");
      }

      // A faster non-default endpoint replaces the default only if the default is more than 30%
      // slower. With a best of 100, a default of 125 is kept and a default of 140 is switched away
      // from.
      if (defaultAppServerName != null && !minLatencyEp.appServer_.getHostName()
          .equals(defaultAppServerName)) {
        if (defaultHostLatency > minLatency * 1.3) {
          if (logger_.isDebugEnabled()) {
            logger_.debug("The host with minimum latency is " + minLatencyEp
                + " the latency to default server is " + defaultHostLatency);
          }
          instance().switchEndPoint(minLatencyEp);
        } else {
          if (logger_.isDebugEnabled()) {
            logger_.debug("The latency of host " + minLatencyEp
                + " is not marginally smaller than default host " + defaultAppServerName);
          }
        }
      } else {
        // If no alternative matched the default address, or the default is itself fastest, the
        // best endpoint is applied directly. switchEndPoint still ignores it if the list has
        // changed.
        if (logger_.isDebugEnabled()) {
          logger_.debug("The host with minimum latency is " + minLatencyEp);
        }
        instance().switchEndPoint(minLatencyEp);
      }
    }

    @Override
    public void run() {
      if (logger_.isDebugEnabled()) {
        logger_.debug("Try to probe the latency to different appserver endpoint "
            + instance().getAllAltEps());
      }

      switchEPByLatency();

      // Clears the shared flag after the probe so a later setAltEps can start a new one.
      boolean result = isProbeLatency_.compareAndSet(true, false);
      Preconditions.checkState(result, "Why the flag is not true");
    }
  }
}
