/*
 * Shows a modal SWT dialog that sends an SMS passcode for the given email and password, then
 * finishes sign-in with the six-digit code the user types. open builds the widgets, calls load to
 * show the phone and send the first SMS, then runs the event loop until the shell is disposed and
 * returns result_. The SMS send and the login run on BackgroundExecutor. Their results come back
 * through GUIHelper.executeInUIThread, and each callback checks isDisposed first. A one-second
 * timer counts down a one-minute wait before retry is enabled again, and callers read
 * getSandboxInfoList after open returns SWT.OK.
 */
package norravio.client.gui;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import norravio.client.common.BackgroundExecutor;
import norravio.client.common.DirectoryUtils;
import norravio.client.common.Platform;
import norravio.client.common.TimerTaskExecutor;
import norravio.client.connection.RemoteException;
import norravio.client.connection.RequestException;
import norravio.client.context.EtpConfig;
import norravio.client.helper.GUIHelper;
import norravio.client.helper.NorravioRequestHelper;
import norravio.client.helper.WebUrlHelper;
import norravio.client.nativeos.NativeOSHelper;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class SmsAuthDialog extends Dialog {
  private static final Logger LOGGER = Logger.getLogger(SmsAuthDialog.class);
  protected Shell shlCellphoneDynamicPasscode;
  private Text txtPasscode;
  private Button btnAuth;
  /**
   * Becomes SWT.OK only in the success callback of twofactorAuth; closing the shell any other way
   * leaves SWT.CANCEL.
   */
  protected int result_;
  private final String email_;
  private final String password_;
  private final boolean fetchUserInfo_;
  /**
   * Wall-clock milliseconds at which retry may be re-enabled, set one minute ahead on every SMS
   * send.
   */
  private long nextRetryTime;
  /**
   * Future of the running login; twofactorAuth refuses to start another while this one is not
   * done.
   */
  private Future<?> bgSignInAndLoadSyncFolderInfoRequest_;
  /**
   * Set only on successful login; it stays null when fetchUserInfo_ is false.
   */
  private List<SandboxInfo> sandboxInfoList_;
  private final boolean isEnterpriseMode_;
  private final String phone_;
  private Label lblNewLabel;
  private Label lblNewLabel_1;
  private Label lblPhone;
  private Button btnRetry;
  private Label lblError;
  /**
   * Countdown task; it cancels itself and is set to null once the wait reaches zero.
   */
  private ScheduledFuture<?> timer;

  public SmsAuthDialog(Shell parent, String email, String password, boolean fetchUserInfo,
                       boolean isEnterpriseMode, String phone) {
    // Both styles are primary-modal with a close box and border; on OS X the shell is also kept on
    // top.
    super(parent, Platform.isOSX() ? SWT.CLOSE | SWT.BORDER | SWT.ON_TOP | SWT.PRIMARY_MODAL
        : SWT.CLOSE | SWT.BORDER | SWT.PRIMARY_MODAL);
    // Both values are sent by the SMS request and by the login, so they are required; phone is not
    // checked and goes straight into lblPhone.
    Preconditions.checkNotNull(email);
    Preconditions.checkNotNull(password);
    email_ = email;
    password_ = password;
    fetchUserInfo_ = fetchUserInfo;
    result_ = SWT.CANCEL;
    isEnterpriseMode_ = isEnterpriseMode;
    phone_ = phone;

  }

  /**
   * Resetting result_ makes a reopened dialog start as cancelled. Widgets must exist before load,
   * since load writes lblPhone and sendTfSms uses btnRetry and the shell.
   */
  public int open() {
    result_ = SWT.CANCEL;
    createContents();
    load();
    shlCellphoneDynamicPasscode.open();
    shlCellphoneDynamicPasscode.layout();
    Display display = getParent().getDisplay();
    while (!shlCellphoneDynamicPasscode.isDisposed()) {
      if (!display.readAndDispatch()) {
        display.sleep();
      }
    }
    return result_;
  }

  private void load() {
    lblPhone.setText(phone_);
    sendTfSms();
  }

  /**
   * Retry is disabled before sending and re-enabled only when the countdown ends and cancels its
   * own timer. So a new timer from a retry press never overwrites one that is still running.
   */
  private void sendTfSms() {
    btnRetry.setEnabled(false);
    BackgroundExecutor.BackgroundWorker<Void, Void> worker = new BackgroundExecutor.BackgroundWorker<Void, Void>() {
      @Override
      public Void doWork(WorkEvent event, Void aVoid) throws Exception {
        NorravioRequestHelper.sendTfSms(email_, password_);
        return null;
      }

      @Override
      public void completed(CompletedEvent<Void> event) {
        // A null error means the SMS was sent. Only a RequestException with code
        // BlockedTemporarily gets its own message; any other error shows the generic connection
        // message.
        Exception ex = event.error;
        if (ex == null) {
          return;
        }
        LOGGER.warn(ex);
        if (ex instanceof RequestException) {
          RequestException requestException = (RequestException) ex;
          if (requestException.getErrorCode().equals("BlockedTemporarily")) {
            GUIHelper.messageBox(event.shell, Translations.getString("SmsAuthDialog.others.smsBlockTemporarily"));
            return;
          }
        }
        GUIHelper.messageBox(event.shell, Translations.getString("Common.failedToConnectServer"));
      }
    };
    BackgroundExecutor.instance().submit(shlCellphoneDynamicPasscode, worker, null);
    nextRetryTime = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(1);
    // Ticks at once and then every second, and each tick hops to the UI thread because it edits
    // btnRetry.
    timer = TimerTaskExecutor.instance()
        .scheduleWithFixedDelay(new Runnable() {
          @Override
          public void run() {
            GUIHelper.executeInUIThread(shlCellphoneDynamicPasscode, new Runnable() {
              @Override
              public void run() {
                if (shlCellphoneDynamicPasscode.isDisposed()) return;
                // toSeconds truncates: with 40500 ms left the label shows 40, and with 999 ms left
                // the value is 0, so retry unlocks just under a second early.
                long estTime = TimeUnit.MILLISECONDS.toSeconds(nextRetryTime - System.currentTimeMillis());
                if (estTime <= 0) {
                  btnRetry.setText(Translations.getString("SmsAuthDialog.others.retry"));
                  btnRetry.setEnabled(true);
                  // cancel(false) lets a tick already running finish; a null field means no
                  // countdown is active.
                  timer.cancel(false);
                  timer = null;
                  return;
                }
                btnRetry.setText(Translations.getString("SmsAuthDialog.others.retryInSeconds", estTime));
              }
            });
          }
        }, 0, 1, TimeUnit.SECONDS);
  }

  private void createContents() {
    // Widgets use fixed bounds inside a fixed 440 by 209 shell, so moving or resizing one means
    // editing its coordinates.
    shlCellphoneDynamicPasscode = new Shell(getParent(), getStyle());
    shlCellphoneDynamicPasscode.setText(Translations.getString("SmsAuthDialog.shlCellphoneDynamicPasscode.text"));
    shlCellphoneDynamicPasscode.setSize(440, 209);

    Label lblTitle = new Label(shlCellphoneDynamicPasscode, SWT.NONE);
    lblTitle.setAlignment(SWT.CENTER);
    lblTitle.setFont(SWTResourceManager.getFont(Display.getDefault()
        .getSystemFont()
        .getFontData()[0].getName(), 12, SWT.NORMAL));
    lblTitle.setBounds(20, 10, 424, 17);
    lblTitle.setText(Translations.getString("SmsAuthDialog.lblTitle.text"));

    Label lblTip1 = new Label(shlCellphoneDynamicPasscode, SWT.NONE);
    lblTip1.setAlignment(SWT.CENTER);
    lblTip1.setText(Translations.getString("SmsAuthDialog.lblTip1.text"));
    lblTip1.setBounds(91, 33, 294, 17);

    txtPasscode = new Text(shlCellphoneDynamicPasscode, SWT.BORDER);
    txtPasscode.setBounds(120, 111, 155, 23);
    txtPasscode.forceFocus();

    btnAuth = new Button(shlCellphoneDynamicPasscode, SWT.NONE);
    btnAuth.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        twofactorAuth();
      }
    });
    btnAuth.setBounds(120, 140, 81, 29);
    btnAuth.setText(Translations.getString("TwofactorAuthDialog.btnNewButton.text")); //$NON-NLS-1$

    Link link = new Link(shlCellphoneDynamicPasscode, SWT.NONE);
    link.setBounds(277, 76, 149, 17);
    link.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        NativeOSHelper.instance().asyncOpenFileOrURL(WebUrlHelper.getResetPasswordPage());
      }
    });
    link.setText(Translations.getString("TwofactorAuthDialog.link.text"));
    // Pressing Enter in the shell fires btnAuth, so the code can be submitted from the keyboard.
    shlCellphoneDynamicPasscode.setDefaultButton(btnAuth);

    lblNewLabel = new Label(shlCellphoneDynamicPasscode, SWT.NONE);
    lblNewLabel.setBounds(44, 76, 70, 17);
    lblNewLabel.setText(Translations.getString("SmsAuthDialog.lblNewLabel.text"));

    lblNewLabel_1 = new Label(shlCellphoneDynamicPasscode, SWT.NONE);
    lblNewLabel_1.setBounds(44, 111, 70, 17);
    lblNewLabel_1.setText(Translations.getString("SmsAuthDialog.lblNewLabel_1.text"));

    lblPhone = new Label(shlCellphoneDynamicPasscode, SWT.NONE);
    lblPhone.setBounds(120, 76, 100, 17);
    // Placeholder text; load replaces it with phone_.
    lblPhone.setText(Translations.getString("SmsAuthDialog.lblPhone.text"));

    btnRetry = new Button(shlCellphoneDynamicPasscode, SWT.NONE);
    btnRetry.setBounds(205, 140, 100, 29);
    btnRetry.setText(Translations.getString("SmsAuthDialog.btnRetry.text"));
    btnRetry.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        sendTfSms();
      }
    });

    lblError = new Label(shlCellphoneDynamicPasscode, SWT.NONE);
    lblError.setForeground(SWTResourceManager.getColor(SWT.COLOR_RED));
    lblError.setBounds(281, 114, 145, 17);
    lblError.setText(Translations.getString("SmsAuthDialog.lblError.text"));
    // Shown only when the server reports TwoFactorsAuthenticationFailed; nothing in this class
    // hides it again.
    lblError.setVisible(false);
  }

  /**
   * Validates and locks input on the UI thread, then logs in on a background thread.
   */
  private void twofactorAuth() {
    // A press while a login is still in flight is ignored, so the same code is never sent twice at
    // once.
    if (bgSignInAndLoadSyncFolderInfoRequest_ != null && !bgSignInAndLoadSyncFolderInfoRequest_.isDone()) {
      return;
    }
    final String passcode = txtPasscode.getText();
    // Exactly six ASCII digits: 123456 passes, while 12345 or "123 456" shows a warning and sends
    // nothing.
    if (!passcode.matches("^[0-9]{6}$")) {
      MessageBox mb = new MessageBox(shlCellphoneDynamicPasscode, SWT.ICON_WARNING | SWT.OK);
      mb.setText(Translations.getString("TwofactorAuthDialog.other.failedToAuth"));
      mb.setMessage(Translations.getString("TwofactorAuthDialog.other.passcodeShouldBeSixNumbers"));
      mb.open();
      return;
    }

    btnAuth.setText(Translations.getString("TwofactorAuthDialog.other.authenticating"));
    btnAuth.setEnabled(false);
    txtPasscode.setEnabled(false);

    final Runnable runnable = new Runnable() {
      @Override
      public void run() {
        List<SandboxInfo> sandboxInfoList;
        try {
          NorravioRequestHelper.UserLoginResponse response = NorravioRequestHelper.userLogin(email_, password_, passcode);
          // With custom auth on, an existing local user of that name ends the flow with a message.
          // result_ stays CANCEL, and input is not restored on this path.
          if (EtpConfig.getInstance().isUseCustomAuth()
              && DirectoryUtils.isUserExisting(response.userName, isEnterpriseMode_)) {
            GUIHelper.executeInUIThread(shlCellphoneDynamicPasscode, new Runnable() {
              @Override
              public void run() {
                if (shlCellphoneDynamicPasscode.isDisposed()) return;
                SigninWizardPage.showDuplicatedUserMsg(shlCellphoneDynamicPasscode);
              }
            });
            return;
          }

          // The user is saved before user info is requested. If getUserInfo then throws one of the
          // two caught exceptions, the failure handlers run while the saved user remains.
          SigninWizardPage.saveUser(response.userName, response.token, email_);

          if (fetchUserInfo_) {
            NorravioRequestHelper.UserInfoBean userInfo = NorravioRequestHelper.getUserInfo();
            // Each sandbox bean from the server is wrapped in a SandboxInfo, keeping the server's
            // order.
            sandboxInfoList = Lists.newArrayListWithCapacity(userInfo.sandboxes.size());
            for (NorravioRequestHelper.UserInfoBean.SandboxInfoBean bean : userInfo.sandboxes) {
              sandboxInfoList.add(new SandboxInfo(bean));
            }
          } else {
            sandboxInfoList = null;
          }
        } catch (final RemoteException e) {
          GUIHelper.executeInUIThread(shlCellphoneDynamicPasscode, new Runnable() {
            @Override
            public void run() {
              if (shlCellphoneDynamicPasscode.isDisposed()) return;
              handleRemoteException(e);
            }
          });
          return;
        } catch (final RequestException e) {
          GUIHelper.executeInUIThread(shlCellphoneDynamicPasscode, new Runnable() {
            @Override
            public void run() {
              if (shlCellphoneDynamicPasscode.isDisposed()) return;
              handleRequestException(e);
            }
          });
          return;
        }

        // The list is published and result_ set to OK on the UI thread; closing the shell ends the
        // event loop in open.
        GUIHelper.executeInUIThread(shlCellphoneDynamicPasscode, new Runnable() {
          @Override
          public void run() {
            if (shlCellphoneDynamicPasscode.isDisposed()) return;
            sandboxInfoList_ = sandboxInfoList;
            result_ = SWT.OK;
            shlCellphoneDynamicPasscode.close();
          }
        });
      }
    };
    // Only RemoteException and RequestException are caught inside runnable. The returned Future
    // feeds the in-flight guard at the top of this method.
    bgSignInAndLoadSyncFolderInfoRequest_ =
        BackgroundExecutor.instance().submitNoExceptionCatch(runnable);
  }

  /**
   * Remote errors are reported as a failed connection; the exception is not logged here.
   */
  private void handleRemoteException(RemoteException e) {
    MessageBox mb = new MessageBox(shlCellphoneDynamicPasscode, SWT.ICON_WARNING | SWT.OK);
    mb.setText(Translations.getString("TwofactorAuthDialog.other.failedToAuth"));
    mb.setMessage(Translations.getString("TwofactorAuthDialog.other.failedToConnectToServer"));
    mb.open();

    restoreInput();
  }

  /**
   * Checks run in order: status 500 or above shows the connection message whatever the code, so a
   * 503 with TwoFactorsAuthenticationFailed still gets that message. Otherwise that code shows
   * only the red label, and anything else is logged and reported as a generic failure. Every
   * branch re-enables input.
   */
  private void handleRequestException(RequestException e) {
    int httpStatus = e.getHttpStatus();
    if (httpStatus >= 500) {
      MessageBox mb = new MessageBox(shlCellphoneDynamicPasscode, SWT.ICON_WARNING | SWT.OK);
      mb.setText(Translations.getString("TwofactorAuthDialog.other.failedToAuth"));
      mb.setMessage(Translations.getString("TwofactorAuthDialog.other.failedToConnectToServer"));
      mb.open();
    } else if (e.getErrorCode().equals("TwoFactorsAuthenticationFailed")) {
      lblError.setVisible(true);
    } else {
      LOGGER.warn(e);
      MessageBox mb = new MessageBox(shlCellphoneDynamicPasscode, SWT.ICON_WARNING | SWT.OK);
      mb.setText(Translations.getString("TwofactorAuthDialog.other.failedToAuth"));
      mb.setMessage(Translations.getString("TwofactorAuthDialog.other.failedToAuth"));
      mb.open();
    }

    restoreInput();
  }

  /**
   * Undoes the locking done in twofactorAuth and puts the original button caption back.
   */
  private void restoreInput() {
    btnAuth.setText(Translations.getString("TwofactorAuthDialog.btnNewButton.text"));
    btnAuth.setEnabled(true);
    txtPasscode.setEnabled(true);
  }

  /**
   * Null unless a login succeeded with fetchUserInfo_ true; meaningful after open returns SWT.OK.
   */
  public List<SandboxInfo> getSandboxInfoList() {
    return sandboxInfoList_;
  }
}
