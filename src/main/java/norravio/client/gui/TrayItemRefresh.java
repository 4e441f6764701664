/*
 * Polls the shared runtime context every two seconds and turns its state into an icon type, a
 * tooltip message and an optional balloon message for the tray item and the main window. start
 * schedules a single timer task that calls refresh, which takes one snapshot from getTrayItemInfo
 * and passes it to NorravioGUI. getTrayItemInfo checks states in a fixed priority order. For a
 * running upload or download it calls buildMsgOnCurrentCommand, which reads the rate, remaining
 * time and queue size and shortens the file name to fit a 128-character budget.
 */
package norravio.client.gui;

import java.io.File;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import norravio.client.common.StringUtils;
import norravio.client.common.TimerTaskExecutor;
import norravio.client.connection.NorravioNetManager;
import norravio.client.context.DownstreamObjectCommand;
import norravio.client.context.ICommand;
import norravio.client.context.RuntimeContext;
import norravio.client.context.UpstreamCommand;
import norravio.client.gui.PicturesManager.NotifyIconType;

/**
 * 刷新任务栏信息, 包括 Icon, Tooltip.
 */
@ThreadSafe
public final class TrayItemRefresh {

  /**
   * 状态提示信息不能超过这么多个字符
   */
  private static final int MAX_TRAYITEM_TOOLTIP_SIZE = 128;

  /**
   * 自动刷新间隔
   */
  private static final long TIMER_INTERVAL_SECONDS = 2; // seconds;

  /**
   * Binary units that choose between B/s, KB/s and MB/s: 1024 bytes per KB and 1048576 per MB.
   */
  private static final long KB = 1024;
  private static final long MB = KB * 1024;
  /**
   * start sets this once under the class lock and nothing resets it, so a second start call
   * returns without scheduling another timer.
   */
  @GuardedBy("TrayItemRefresh.class")
  private static boolean bStarted = false; // 标记本模块是否已经启动.

  /**
   * 启动定时刷新
   */
  public synchronized static void start() {
    if (bStarted) {
      return;
    }
    bStarted = true;
    final TrayItemRefresh instance = new TrayItemRefresh();
    // With a fixed delay the first refresh runs two seconds after start, and each later one runs
    // two seconds after the previous one finishes, so a slow refresh never overlaps the next.
    TimerTaskExecutor.instance().scheduleWithFixedDelay(
        new Runnable() {

          @Override
          public void run() {
            instance.refresh();
          }
        }, TIMER_INTERVAL_SECONDS, TIMER_INTERVAL_SECONDS, TimeUnit.SECONDS);
  }

  /**
   * Uses the largest whole unit and truncates the rest: 3700 gives 1 hour, 90 gives 1 minute and
   * 45 gives 45 seconds. Zero or a negative value gives an empty string, which adds nothing to the
   * caller's suffix.
   */
  public static String remainTimeString(long remaningSeconds) {
    if (remaningSeconds >= TimeUnit.HOURS.toSeconds(1)) {
      long hours = TimeUnit.SECONDS.toHours(remaningSeconds);
      return String.format(Translations.getString("TrayItemRefresh.remainTime.hours"), hours); //$NON-NLS-1$
    } else if (remaningSeconds >= TimeUnit.MINUTES.toSeconds(1)) {
      long minutes = TimeUnit.SECONDS.toMinutes(remaningSeconds);
      return String.format(Translations.getString("TrayItemRefresh.remainTime.minutes"), minutes); //$NON-NLS-1$
    } else if (remaningSeconds > 0) {
      return String.format(Translations.getString("TrayItemRefresh.remainTime.seconds"), remaningSeconds); //$NON-NLS-1$
    } else { // return empty string
      return "";
    }
  }

  public static String buildMsgOnCurrentCommand(String fileName,
      boolean bUpStream,
      long trafficRate,
      long remainSeconds,
      int queueSize) {

    // These are checked only when the JVM runs with assertions enabled. The other overload passes
    // 0 for remainSeconds when no rate is known.
    assert trafficRate >= 0;
    assert remainSeconds >= 0;
    if (trafficRate == 0) { // 文件分析中...
      String prefix = Translations.getString("TrayItemRefresh.msg.analyzing") + " "; //$NON-NLS-1$
      return prefix + StringUtils
          .shortenString(fileName, MAX_TRAYITEM_TOOLTIP_SIZE - prefix.length());
    }

    String prefix = bUpStream ? Translations.getString("TrayItemRefresh.msg.uploading") //$NON-NLS-1$
        : Translations.getString("TrayItemRefresh.msg.downloading"); //$NON-NLS-1$

    String suffix;
    // Integer division truncates, so 1536 is shown as 1 KB/s and 2621440 as 2 MB/s.
    if (trafficRate < KB) {
      suffix = String.format(", %d B/s", trafficRate); //$NON-NLS-1$
    } else if (trafficRate < MB) {
      suffix = String.format(", %d KB/s", trafficRate / KB); //$NON-NLS-1$
    } else { /* MB */
      suffix = String.format(", %d MB/s", trafficRate / MB); //$NON-NLS-1$
    }

    // append remain time
    suffix += remainTimeString(remainSeconds);

    prefix += " "; //$NON-NLS-1$

    // If the prefix and suffix alone reach 128 characters, the rate and time are dropped. Only the
    // prefix and the shortened name are returned, without the queue count.
    if (prefix.length() + suffix.length() >= MAX_TRAYITEM_TOOLTIP_SIZE) {
      // fallback
      return prefix + StringUtils
          .shortenString(fileName, MAX_TRAYITEM_TOOLTIP_SIZE - prefix.length());
    }

    StringBuilder sb = new StringBuilder(MAX_TRAYITEM_TOOLTIP_SIZE);
    sb.append(prefix);
    // The name gets only the room left after the prefix and suffix, so the rate and time text are
    // never cut.
    sb.append(StringUtils.shortenString(
        fileName, MAX_TRAYITEM_TOOLTIP_SIZE - prefix.length() - suffix.length()));
    sb.append(suffix);

    String remainFilesStr = Translations.getString("TrayItemRefresh.msg.remainFilesToSync", queueSize);
    sb.append(", ");
    sb.append(remainFilesStr);

    return sb.toString();
  }

  /**
   * The command's type decides the direction and which traffic rate is read. Any other command
   * type yields only the shortened file name, with no rate, time or queue count.
   */
  public static String buildMsgOnCurrentCommand(ICommand currentCommand) {
    File absolutePath = currentCommand.getNorravioPath().toAbsolutePath();
    String fileName = absolutePath.getName();

    boolean bUpstream = true;
    long trafficRatePerSecond = 0;
    long remainSeconds = 0;

    if (currentCommand instanceof DownstreamObjectCommand) {
      trafficRatePerSecond = RuntimeContext.getContext().getDownstreamTrafficRate();
      bUpstream = false;
    } else if (currentCommand instanceof UpstreamCommand) {
      trafficRatePerSecond = RuntimeContext.getContext().getUpstreamTrafficRate();
      bUpstream = true;
    } else { // Other commands
      return StringUtils.shortenString(fileName, MAX_TRAYITEM_TOOLTIP_SIZE);
    }

    // Remaining time is requested only for a positive rate. A zero rate leaves remainSeconds at 0
    // and leads to the analyzing message.
    if (trafficRatePerSecond > 0) {
      remainSeconds = RuntimeContext.getContext().getCommandRemainSeconds(trafficRatePerSecond);
    }

    int queueSize = RuntimeContext.getContext().getQueueSize();

    return buildMsgOnCurrentCommand(fileName,
        bUpstream,
        trafficRatePerSecond,
        remainSeconds,
        queueSize);
  }

  /**
   * Runs on the timer thread and takes one snapshot, so the tray and the main window get the same
   * state and message.
   */
  private void refresh() {
    TrayItemInfo info = getTrayItemInfo();
    NorravioGUI.instance().refreshTrayItemAsync(info.ballonMsg, info.msg, PicturesManager.getNotifyIcon(info.type));
    NorravioGUI.instance().asyncRefreshMainWindowSyncStatus(info.type, info.msg);
  }

  /**
   * The first matching state wins, in this order: paused, traffic exhausted, error, auth failed,
   * offline, syncing, synced. The icon stays OOPS for the exhausted, error and auth-failed cases.
   * Only auth failure sets a balloon message, which is null otherwise.
   */
  public static TrayItemInfo getTrayItemInfo(){
    String balloonMsg = null;
    String msg = null;
    NotifyIconType iconType = NotifyIconType.OOPS;
    if (RuntimeContext.getContext().isPaused()) {
      iconType = NotifyIconType.PAUSED;
      msg = Translations.getString("TrayItemRefresh.msg.syncIsPausing"); //$NON-NLS-1$
    } else if (RuntimeContext.getContext().isTrafficRateExhausted()) {
      if (RuntimeContext.getContext().isPaidUser()) {
        msg = Translations.getString("TrayItemRefresh.msg.proAccountRateExhausted"); //$NON-NLS-1$
      } else {
        msg = Translations.getString("TrayItemRefresh.msg.trafficRateExhausted"); //$NON-NLS-1$
      }
    } else if (RuntimeContext.getContext().isError()) {
      msg = RuntimeContext.getContext().getSyncErrMsg();
    } else if (RuntimeContext.getContext().isAuthFailed()) {
      balloonMsg = Translations.getString("TrayItemRefresh.balloon.authFailed");
      msg = Translations.getString("TrayItemRefresh.msg.authFailed");
    } else if (!NorravioNetManager.isOnline()) {
      msg = Translations.getString("TrayItemRefresh.msg.offLine"); //$NON-NLS-1$
      iconType = NotifyIconType.OFFLINE;
    } else if (RuntimeContext.getContext().isSyncing()) {
      ICommand currentCommand = RuntimeContext.getContext().getCurrentCommand();
      if (currentCommand == null) {
        msg = Translations.getString("TrayItemRefresh.msg.syncing"); //$NON-NLS-1$
        iconType = NotifyIconType.SYNCING;
      } else { /* 有当前执行命令 */
        msg = buildMsgOnCurrentCommand(currentCommand);
        iconType = NotifyIconType.SYNCING;
      }
    } else { // 同步完毕
      msg = Translations.getString("TrayItemRefresh.msg.synced"); //$NON-NLS-1$
      iconType = NotifyIconType.SYNCED;
    }
    return new TrayItemInfo(iconType, msg, balloonMsg);
  }
  
  /**
   * 任务栏显示信息
   * */
  public static class TrayItemInfo {

    /**
     * Holds the values built by getTrayItemInfo; ballonMsg is null unless authentication failed.
     */
    public NotifyIconType type;
    public String msg;
    public String ballonMsg;

    public TrayItemInfo(NotifyIconType type, String msg, String ballonMsg) {
      this.type = type;
      this.msg = msg;
      this.ballonMsg = ballonMsg;
    }
  }
}
