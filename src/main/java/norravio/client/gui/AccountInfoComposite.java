/*
 * Shows the signed-in user's account usage inside an SWT composite: a centred notice label first,
 * then either free-plan upload and download meters or paid-plan storage and expiry details. Every
 * widget is built once in the constructor, and the metering panels start hidden. Each Show event
 * calls fetchAndFillAccountInfo. That method submits a request to a background executor and hands
 * the outcome back to the UI thread, either as a red error notice or by filling the meters and
 * hiding the notice. The fields accountInfoFetched_ and bgRequest_ keep the fetch from repeating
 * after a success or from overlapping a request that is still running.
 */
package norravio.client.gui;

import com.google.common.base.Preconditions;

import java.beans.Beans;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import norravio.client.common.BackgroundExecutor;
import norravio.client.common.StringUtils;
import norravio.client.connection.EndPointMgr;
import norravio.client.connection.RemoteException;
import norravio.client.connection.RequestException;
import norravio.client.context.RuntimeContext;
import norravio.client.helper.GUIHelper;
import norravio.client.helper.NorravioRequestHelper;
import norravio.client.helper.WebUrlHelper;
import norravio.client.nativeos.NativeOSHelper;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.wb.swt.SWTResourceManager;

public class AccountInfoComposite extends Composite {
  private static final Logger logger_ = Logger.getLogger(AccountInfoComposite.class);

  private Label lblNotifier;
  private Composite compositeAccountMetering;
  private Label lblAccountTip;
  private Label lblAccount;
  private Composite compositeProAccountMetering;
  private Label lblStorageTip;
  private Label lblExpireTip;
  private Label lblExpire;
  private ProgressBar proBarStorage;
  private Label lblStorage;
  private Composite compositeFreeMetering;
  private Label lblDownloadTip;
  private Label lblUploadTip;
  private ProgressBar proBarDownload;
  private Label lblDownload;
  private ProgressBar proBarUpload;
  private Label lblUpload;
  /**
   * Set only on the UI thread after a successful fill. Failures leave it false, so a later Show
   * event retries the request.
   */
  private boolean accountInfoFetched_;
  /**
   * Handle of the last submitted request, checked so that a second Show event does not start
   * another request while one is still running.
   */
  private Future<?> bgRequest_;

  public AccountInfoComposite(Composite parent, int style) {
    super(parent, style);
    createContents();

    // The fetch is tied to every Show event rather than to construction, so data is requested when
    // the composite is actually displayed.
    addListener(SWT.Show, new Listener() {
      @Override
      public void handleEvent(Event event) {
        fetchAndFillAccountInfo();
      }
    });
  }

  /**
   * Create contents of the composite.
   */
  private void createContents() {
    setSize(390, 200);

    // Notice label across the middle of the composite that carries the fetching,
    // connection-failure and authentication-failure messages; it is hidden once data arrives.
    lblNotifier = new Label(this, SWT.NONE);
    lblNotifier.setLocation(0, 93);
    lblNotifier.setSize(390, 17);
    lblNotifier.setAlignment(SWT.CENTER);
    lblNotifier.setText(Translations.getString("ConfigurationWindow.lblNewLabel.text_4"));

    compositeAccountMetering = new Composite(this, SWT.NONE);
    compositeAccountMetering.setVisible(false);
    compositeAccountMetering.setBounds(10, 10, 370, 182);

    lblAccountTip = new Label(compositeAccountMetering, SWT.NONE);
    lblAccountTip.setSize(91, 17);
    lblAccountTip.setText(Translations.getString("ConfigurationWindow.lblNewLabel.text"));

    lblAccount = new Label(compositeAccountMetering, SWT.NONE);
    lblAccount.setBounds(97, 0, 273, 17);
    lblAccount.setText(Translations.getString("ConfigurationWindow.lblNewLabel.text_2"));

    // The paid and free panels share the same origin at (0, 40) inside the metering composite, and
    // the if/else after the fetch makes exactly one of them visible.
    compositeProAccountMetering = new Composite(compositeAccountMetering, SWT.NONE);
    compositeProAccountMetering.setBounds(0, 40, 370, 87);
    compositeProAccountMetering.setVisible(false);

    lblStorageTip = new Label(compositeProAccountMetering, SWT.NONE);
    lblStorageTip.setLocation(0, 40);
    lblStorageTip.setSize(91, 17);
    lblStorageTip.setText(Translations.getString("ConfigurationWindow.labelUsedStorageTip.text"));

    lblExpireTip = new Label(compositeProAccountMetering, SWT.NONE);
    lblExpireTip.setSize(91, 17);
    lblExpireTip.setText(Translations.getString("ConfigurationWindow.labelExpireTimeTip.text"));

    lblExpire = new Label(compositeProAccountMetering, SWT.NONE);
    lblExpire.setText(Translations.getString("ConfigurationWindow.labelExpire.text"));
    lblExpire.setBounds(97, 0, 77, 17);

    proBarStorage = new ProgressBar(compositeProAccountMetering, SWT.SMOOTH);
    proBarStorage.setBounds(97, 40, 135, 20);

    lblStorage = new Label(compositeProAccountMetering, SWT.NONE);
    lblStorage.setBounds(238, 40, 132, 17);
    lblStorage.setText(Translations.getString("ConfigurationWindow.lblNewLabel.text_3"));

    // The recharge link is left out for a private server and also at design time, where the
    // short-circuit means the endpoint manager is not consulted.
    if (!Beans.isDesignTime() && !EndPointMgr.instance().isPrivateServer()) {
      Link linkRechargeAccount = new Link(compositeProAccountMetering, SWT.NONE);
      linkRechargeAccount.setBounds(238, 0, 132, 17);
      linkRechargeAccount.addSelectionListener(new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent e) {
          NativeOSHelper.instance().asyncOpenFileOrURL(WebUrlHelper.getPricingPage());
        }
      });
      linkRechargeAccount.setText(Translations
          .getString("ConfigurationWindow.linkRechargeAccount.text"));
    }

    compositeFreeMetering = new Composite(compositeAccountMetering, SWT.NONE);
    compositeFreeMetering.setBounds(0, 40, 370, 102);
    compositeFreeMetering.setVisible(false);

    lblDownloadTip = new Label(compositeFreeMetering, SWT.NONE);
    lblDownloadTip
        .setText(Translations.getString("ConfigurationWindow.lblDownloadTip.text"));
    lblDownloadTip.setBounds(0, 40, 91, 17);

    lblUploadTip = new Label(compositeFreeMetering, SWT.NONE);
    lblUploadTip.setText(Translations.getString("ConfigurationWindow.lblUploadTip.text"));
    lblUploadTip.setBounds(0, 0, 91, 17);

    proBarDownload = new ProgressBar(compositeFreeMetering, SWT.SMOOTH);
    proBarDownload.setBounds(97, 40, 135, 20);

    lblDownload = new Label(compositeFreeMetering, SWT.NONE);
    lblDownload.setText(Translations.getString("ConfigurationWindow.lblDownload.text"));
    lblDownload.setBounds(238, 40, 132, 17);

    proBarUpload = new ProgressBar(compositeFreeMetering, SWT.SMOOTH);
    proBarUpload.setBounds(97, 0, 135, 20);

    lblUpload = new Label(compositeFreeMetering, SWT.NONE);
    lblUpload.setText(Translations.getString("ConfigurationWindow.lblUpload.text"));
    lblUpload.setBounds(238, 0, 132, 17);

    // The account label is filled from the runtime context when the widgets are built, not by the
    // fetch.
    lblAccount.setText(StringUtils.getFriendlyAccount(RuntimeContext.getContext()
        .getUserName(), RuntimeContext.getContext().getUserNickName()));

    // The upgrade link below the free meters is only built when not talking to a private server.
    if (!EndPointMgr.instance().isPrivateServer()) {
      Link linkUpgradeAccount = new Link(compositeFreeMetering, SWT.NONE);
      linkUpgradeAccount.setBounds(97, 80, 263, 17);
      linkUpgradeAccount.addSelectionListener(new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent e) {
          NativeOSHelper.instance().asyncOpenFileOrURL(WebUrlHelper.getPricingPage());
        }
      });
      linkUpgradeAccount.setText(Translations
          .getString("ConfigurationWindow.linkUpgradeAccount.text"));
    }
  }

  /**
   * Two guards come first: nothing happens after a successful fill, and a warning is logged
   * instead of submitting a second request while the previous future is not done. The network call
   * then runs on the background executor, and every widget update is posted back through
   * GUIHelper.executeInUIThread, since SWT widgets may only be touched from the UI thread.
   */
  private void fetchAndFillAccountInfo() {
    if (accountInfoFetched_)
      return;

    if (bgRequest_ != null && !bgRequest_.isDone()) {
      logger_.warn("The background worker is busy when we tries to fetch user info");
      return;
    }

    // Runs on the UI thread before submission, so the user sees the fetching message while the
    // request is outstanding.
    lblNotifier.setText(Translations.getString("ConfigurationWindow.others.fetchingAccountInfo"));

    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        NorravioRequestHelper.UserInfoBean userInfo;
        try {
          userInfo = NorravioRequestHelper.getUserInfo();
        } catch (final RemoteException e) {
          // A connection failure only shows a red notice; accountInfoFetched_ stays false so the
          // next Show event tries again.
          GUIHelper.executeInUIThread(AccountInfoComposite.this, new Runnable() {
            @Override
            public void run() {
              if (logger_.isInfoEnabled())
                logger_.info("Can not establish connection to the server", e);

              // The composite may have been disposed while the request was running, so widgets are
              // left alone in that case.
              if (isDisposed())
                return;

              lblNotifier.setText(Translations.getString("ConfigurationWindow.others.connectionFailed"));
              lblNotifier.setForeground(getDisplay().getSystemColor(SWT.COLOR_RED));
            }
          });
          return;
        } catch (final RequestException e) {
          GUIHelper.executeInUIThread(AccountInfoComposite.this, new Runnable() {
            @Override
            public void run() {
              int httpStatus = e.getHttpStatus();
              if (logger_.isInfoEnabled())
                logger_.info("Request exception", e);

              if (isDisposed())
                return;

              // Status 500 and above reads as a connection failure, and an unauthorized response
              // reads as an authentication failure. Any other request error is logged and rethrown
              // from the UI-thread task instead of being shown.
              if (httpStatus >= 500) {
                lblNotifier.setText(Translations.getString("ConfigurationWindow.others.connectionFailed"));
              } else if (e.isUnthorized()) {
                lblNotifier.setText(Translations
                    .getString("ConfigurationWindow.others.failedToAuthenticate"));
              } else {
                logger_.error(e);
                throw e;
              }

              lblNotifier.setForeground(getDisplay().getSystemColor(SWT.COLOR_RED));
            }
          });
          return;
        }

        GUIHelper.executeInUIThread(AccountInfoComposite.this, new Runnable() {
          @Override
          public void run() {
            lblNotifier.setVisible(false);
            compositeAccountMetering.setVisible(true);

            if (!userInfo.isPaidUser) {
              compositeFreeMetering.setVisible(true);

              // The total is used plus free, so the percentage is the used share of the whole
              // allowance.
              long usedUpRate = userInfo.usedUpRate;
              long totalUpRate = usedUpRate + userInfo.freeUpRate;
              // Example: 80 used and 20 free give 80 * 100 / 100 = 80. That is past 70 but not 90,
              // so the bar goes to the PAUSED state and the label keeps its normal colour.
              int usedUpRatePercentage = (int) ((usedUpRate * 100) / totalUpRate);

              // Theoretically it shouldn't happen
              Preconditions.checkState(usedUpRatePercentage <= 100,
                  "used up rate: %d, total up rate: %d", usedUpRate, totalUpRate);

              proBarUpload.setSelection(usedUpRatePercentage);
              // Above 90 percent the bar switches to the ERROR state and the figure turns red;
              // from 71 to 90 it only pauses, and at 70 or below it keeps its default state.
              if (usedUpRatePercentage > 90) {
                proBarUpload.setState(SWT.ERROR);
                lblUpload.setForeground(getDisplay().getSystemColor(SWT.COLOR_RED));
              } else if (usedUpRatePercentage > 70) {
                proBarUpload.setState(SWT.PAUSED);
              }

              String uploadMetering = toShortFormatStorageSize(usedUpRate) + " / "
                  + toShortFormatStorageSize(totalUpRate);
              proBarUpload.setToolTipText(uploadMetering);
              lblUpload.setText(uploadMetering);

              long usedDownRate = userInfo.usedDownRate;
              long totalDownRate = usedDownRate + userInfo.freeDownRate;
              int usedDownRatePercentage = (int) ((usedDownRate * 100) / totalDownRate);

              // Theoretically it shouldn't happen
              Preconditions.checkState(usedDownRatePercentage <= 100,
                  "used up rate: %d, total up rate: %d", usedDownRate, totalDownRate);

              proBarDownload.setSelection(usedDownRatePercentage);
              if (usedDownRatePercentage > 90) {
                proBarDownload.setState(SWT.ERROR);
                lblDownload.setForeground(getDisplay().getSystemColor(SWT.COLOR_RED));
              } else if (usedDownRatePercentage > 70) {
                proBarDownload.setState(SWT.PAUSED);
              }

              String downloadMetering = toShortFormatStorageSize(usedDownRate) + " / "
                  + toShortFormatStorageSize(totalDownRate);
              proBarDownload.setToolTipText(downloadMetering);
              lblDownload.setText(downloadMetering);
            } else {
              compositeProAccountMetering.setVisible(true);

              // An expiry more than 20 years away, in milliseconds, is shown as undated rather
              // than as a day count.
              if (userInfo.accountExpireLeftTime > TimeUnit.DAYS.toMillis(20L * 365L)) {
                // Larger than 20 years, treat it as undated account
                lblExpire.setText(Translations.getString("AccountInfoComposite.others.undated"));
              } else {
                lblExpire.setText(toShortFormatTime(userInfo.accountExpireLeftTime));

                // Fewer than five days left also turns the expiry text red.
                if (userInfo.accountExpireLeftTime < TimeUnit.DAYS.toMillis(5)) {
                  lblExpire.setForeground(SWTResourceManager.getColor(SWT.COLOR_RED));
                }
              }

              long usedStorageSize = userInfo.usedStorageSize;
              long totalStorageSize = userInfo.totalStorageSize;
              // Storage uses the reported total directly instead of used plus free, and it follows
              // the same 70 and 90 percent thresholds as the free meters.
              int usedStoragePercentage = (int) ((usedStorageSize * 100) / totalStorageSize);

              // Theoretically it shouldn't happen
              Preconditions.checkState(usedStoragePercentage <= 100,
                  "used storage: %d, total storage: %d", usedStorageSize, totalStorageSize);

              proBarStorage.setSelection(usedStoragePercentage);
              if (usedStoragePercentage > 90) {
                proBarStorage.setState(SWT.ERROR);
                lblStorage.setForeground(getDisplay().getSystemColor(SWT.COLOR_RED));
              } else if (usedStoragePercentage > 70) {
                proBarStorage.setState(SWT.PAUSED);
              }

              String storageMetering = toShortFormatStorageSize(usedStorageSize) + " / "
                  + toShortFormatStorageSize(totalStorageSize);

              proBarStorage.setToolTipText(storageMetering);
              lblStorage.setText(storageMetering);
            }

            // Set only here, at the end of a successful fill, which is what stops later Show
            // events from requesting again.
            accountInfoFetched_ = true;
          }
        });
      }
    };

    // The future is kept for the busy check at the top of this method.
    bgRequest_ = BackgroundExecutor.instance().submitNoExceptionCatch(runnable);
  }

  /**
   * Format a storage size in MB or GB, e.g., 100MB, 1.20GB
   *
   * @return a user-readable string
   */
  private static String toShortFormatStorageSize(long size) {
    // Bytes are divided by 1048576 (1024 * 1024) with integer truncation, and 1024 MB or more
    // becomes gigabytes with two decimals. For example, 1610612736 bytes is 1536 MB and prints
    // 1.50GB, while 524288000 bytes prints 500MB.
    long mb = size / 1048576;
    if (mb >= 1024) {
      double gb = (double) mb / (double) 1024;
      return String.format("%.2fGB", gb);
    } else {
      return mb + "MB";
    }
  }

  /**
   * Format a time span in days or hours, e.g., 1 days, 3 hours
   *
   * @param milliseconds
   *          time span
   * @return a user-readable string
   */
  private static String toShortFormatTime(long milliseconds) {
    // Zero means already expired. Otherwise the whole unit count is raised by one: 36 hours gives
    // toDays 1, shown as 2 days, and 30 minutes gives toHours 0, shown as 1 hours.
    if (milliseconds == 0) {
      return Translations.getString("ConfigurationWindow.others.alreadyExpired");
    } else if (milliseconds >= TimeUnit.DAYS.toMillis(1)) {
      return TimeUnit.MILLISECONDS.toDays(milliseconds) + 1 + " "
          + Translations.getString("ConfigurationWindow.others.days");
    } else {
      return TimeUnit.MILLISECONDS.toHours(milliseconds) + 1 + " "
          + Translations.getString("ConfigurationWindow.others.hours");
    }
  }

  /**
   * SWT rejects subclasses of its widgets through checkSubclass, and the empty override lets this
   * class extend Composite.
   */
  @Override
  protected void checkSubclass() {
  }
}
