/*
 * Shows a modal dialog that verifies the user's phone number in two steps: request an SMS passcode
 * for a country code plus number, then submit the passcode. Listeners on the text fields and
 * country combo keep `phoneNum`, `passcode` and the enabled state of both buttons in step with the
 * input. Each network call runs on a background executor, and its outcome is posted back to the UI
 * thread, where the shell may already be disposed. A one-second timer counts down a one-minute
 * wait before another passcode can be requested. `open` returns SWT.OK only after a successful
 * verification.
 */
package norravio.client.gui;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import norravio.client.common.BackgroundExecutor;
import norravio.client.common.Platform;
import norravio.client.common.StringUtils;
import norravio.client.common.TimerTaskExecutor;
import norravio.client.connection.RemoteException;
import norravio.client.connection.RequestException;
import norravio.client.helper.GUIHelper;
import norravio.client.helper.NorravioRequestHelper;
import norravio.client.nativeos.NativeOSHelper;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class PhoneVerifyDialog extends Dialog {
  private static final Logger logger_ = Logger.getLogger(PhoneVerifyDialog.class);

  private Shell shlVerifyPhone;
  private int result;
  private Text txtPhoneNum;
  private Text txtPasscode;
  private Button btnGetPasscode;
  private Button btnOK;
  private Label lblErrorMsg;
  private Label lblTextDesc;
  private Link lnk;
  private String phoneNum;
  private String passcode;
  private String selectedCountryCode;
  private Future<?> bgSendPhoneNumExecutor;
  private Future<?> bgVerifyPhoneExecutor;
  /**
   * Epoch milliseconds at which the passcode button may be re-enabled; set to one minute after
   * each request.
   */
  private long nextRetryTime; // next try to request new verify passcode
  /**
   * Non-null only while the retry countdown runs. It is set and cleared on the UI thread, and the
   * listeners test it so that valid input cannot re-enable the passcode button mid-countdown.
   */
  private ScheduledFuture<?> timer;

  private static final String DETAIL_MSG_INVALID_PHONE = "ENUM_PHONE_INVALID";
  private static final String DETAIL_MSG_INVALID_CODE = "ENUM_CODE_INVALID";
  private Combo combo;
  private Label lblCountry;

  /**
   * On OS X the shell also gets SWT.ON_TOP; otherwise the style is the same primary-modal,
   * bordered, closable window.
   */
  public PhoneVerifyDialog(Shell parent) {
    super(parent, (Platform.isOSX())
        ? SWT.PRIMARY_MODAL | SWT.ON_TOP | SWT.BORDER | SWT.CLOSE
        : SWT.PRIMARY_MODAL | SWT.BORDER | SWT.CLOSE);
  }

  /**
   * Opens PhoneVerifyDialog
   * 
   * @wbp.parser.entryPoint
   */
  public int open() {
    // Stays CANCEL unless the verify task succeeds, so closing the window any other way reports
    // cancellation.
    result = SWT.CANCEL;
    createContents();
    // Must run after createContents because it touches the widgets; it blanks the error label that
    // createContents filled with a translated string.
    load();
    shlVerifyPhone.open();
    shlVerifyPhone.layout();
    Display display = getParent().getDisplay();
    // Standard SWT modal loop: this blocks the caller until the shell is disposed by the OK path
    // or by the user closing it.
    while (!shlVerifyPhone.isDisposed()) {
      if (!display.readAndDispatch()) {
        display.sleep();
      }
    }
    return result;
  }

  private void load() {
    lblErrorMsg.setText("");
    btnGetPasscode.setEnabled(false);
    btnOK.setEnabled(false);
  }

  /**
   * Creates content of PhoneVerifyDialog
   */
  private void createContents() {
    shlVerifyPhone = new Shell(getParent(), getStyle());
    shlVerifyPhone.setText(Translations.getString("PhoneVerifyDialog.Title")); //$NON-NLS-1$
    shlVerifyPhone.setSize(338, 302);

    lblTextDesc = new Label(shlVerifyPhone, SWT.NONE);
    lblTextDesc.setBounds(29, 18, 290, 42);
    lblTextDesc.setText(Translations.getString("PhoneVerifyDialog.lblTextDesc.text"));//$NON-NLS-1$

    Label lblPhoneNum = new Label(shlVerifyPhone, SWT.NONE);
    lblPhoneNum.setBounds(34, 118, 59, 14);
    lblPhoneNum.setText(Translations.getString("PhoneVerifyDialog.lblPhoneNum.text")); //$NON-NLS-1$

    txtPhoneNum = new Text(shlVerifyPhone, SWT.BORDER);
    txtPhoneNum.addModifyListener(new ModifyListener() {
      @Override
      public void modifyText(ModifyEvent event) {
        String phoneNumText = txtPhoneNum.getText();
        if (isPhoneNumTextValid(phoneNumText)) {
          // The button is enabled only when no countdown is active, so typing cannot bypass the
          // one-minute wait.
          btnGetPasscode.setEnabled(timer == null);// avoid trigger change if timer is working
          // Stores the selected country code followed by the digits taken from the text, which is
          // the form sent to the server.
          phoneNum = selectedCountryCode + StringUtils.extractDigitsFromString(phoneNumText);
        } else {
          btnGetPasscode.setEnabled(false);
          phoneNum = "";
        }
      }
    });
    txtPhoneNum.setBounds(34, 138, 231, 19);

    Label lblPasscode = new Label(shlVerifyPhone, SWT.NONE);
    lblPasscode.setBounds(34, 167, 59, 14);
    lblPasscode.setText(Translations.getString("PhoneVerifyDialog.lblPasscode.text")); //$NON-NLS-1$

    txtPasscode = new Text(shlVerifyPhone, SWT.BORDER);
    txtPasscode.addModifyListener(new ModifyListener() {
      @Override
      public void modifyText(ModifyEvent event) {
        String passcodeText = txtPasscode.getText();
        // The OK button is only usable while the passcode field holds exactly six digits.
        if (isPasscodeValid(passcodeText)) {
          btnOK.setEnabled(true);
          passcode = passcodeText;
        } else {
          btnOK.setEnabled(false);
          passcode = "";
        }
      }
    });
    txtPasscode.setBounds(34, 187, 97, 19);

    btnGetPasscode = new Button(shlVerifyPhone, SWT.NONE);
    btnGetPasscode.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent event) {
        // Ignores clicks while an earlier send is still running, so only one send request is in
        // flight at a time.
        if (bgSendPhoneNumExecutor != null && !bgSendPhoneNumExecutor.isDone()) {
          return;
        }
        lblErrorMsg.setText("");
        txtPasscode.setFocus();
        btnGetPasscode.setEnabled(false);

        Runnable task = new Runnable() {
          public void run() {
            try {
              // Success needs no UI update; failures are shown through the error label on the UI
              // thread.
              NorravioRequestHelper.SendVerifyPhoneMsg(phoneNum);
              return;
            } catch (final RequestException ex) {
              GUIHelper.executeInUIThread(shlVerifyPhone, new Runnable() {
                @Override
                public void run() {
                  if (shlVerifyPhone.isDisposed())
                    return;
                  handleRequestException(ex);
                }
              });
              return;
            } catch (final RemoteException ex) {
              GUIHelper.executeInUIThread(shlVerifyPhone, new Runnable() {
                @Override
                public void run() {
                  if (shlVerifyPhone.isDisposed())
                    return;
                  handleRemoteException(ex);
                }
              });
              return;
            }
          }
        };

        bgSendPhoneNumExecutor = BackgroundExecutor.instance().submitNoExceptionCatch(task);
        // The countdown starts whether or not the send succeeds, so after an error the button
        // stays disabled until the minute passes.
        nextRetryTime = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(1);
        // Zero initial delay means the first tick immediately replaces the button text with the
        // seconds remaining; later ticks follow each second.
        timer = TimerTaskExecutor.instance().scheduleWithFixedDelay(new Runnable() {
          @Override
          public void run() {
            GUIHelper.executeInUIThread(shlVerifyPhone, new Runnable() {
              @Override
              public void run() {
                if (shlVerifyPhone.isDisposed())
                  return;
                // toSeconds truncates. For example, 59,400 ms left shows 59, and any value under
                // 1,000 ms gives 0, which ends the countdown.
                long remainTime = TimeUnit.MILLISECONDS.toSeconds(nextRetryTime -
                                                                  System.currentTimeMillis());
                if (remainTime <= 0) {
                  btnGetPasscode.setText(Translations.getString("SmsAuthDialog.others.retry"));
                  // The phone text is re-checked here because it may have changed during the
                  // countdown; an invalid number leaves the button disabled.
                  if (isPhoneNumTextValid(txtPhoneNum.getText()))//check phone number
                    btnGetPasscode.setEnabled(true);
                  // cancel(false) lets this tick finish, and clearing the field tells the
                  // listeners no countdown is active.
                  timer.cancel(false);
                  timer = null;
                } else {
                  btnGetPasscode.setText(Translations
                      .getString("SmsAuthDialog.others.retryInSeconds", remainTime));
                }
              }
            });
          }
        }, 0, 1, TimeUnit.SECONDS);
      }
    });
    btnGetPasscode.setBounds(147, 183, 118, 28);
    btnGetPasscode.setText(Translations.getString("PhoneVerifyDialog.btnGetPasscode.text")); //$NON-NLS-1$

    btnOK = new Button(shlVerifyPhone, SWT.NONE);
    btnOK.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent event) {
        // Same single-in-flight guard as the send button, applied to verification.
        if (bgVerifyPhoneExecutor != null && !bgVerifyPhoneExecutor.isDone()) {
          return;
        }
        lblErrorMsg.setText("");
        btnOK.setEnabled(false);
        Runnable task = new Runnable() {
          public void run() {
            try {
              NorravioRequestHelper.VerifyPhone(phoneNum, passcode);
            } catch (final RequestException ex) {
              GUIHelper.executeInUIThread(shlVerifyPhone, new Runnable() {
                @Override
                public void run() {
                  if (shlVerifyPhone.isDisposed())
                    return;
                  handleRequestException(ex);
                }
              });
              return;
            } catch (final RemoteException ex) {
              GUIHelper.executeInUIThread(shlVerifyPhone, new Runnable() {
                @Override
                public void run() {
                  if (shlVerifyPhone.isDisposed())
                    return;
                  handleRemoteException(ex);
                }
              });
              return;
            } finally {
              GUIHelper.executeInUIThread(shlVerifyPhone, new Runnable() {
                @Override
                public void run() {
                  if (shlVerifyPhone.isDisposed())
                    return;
                  btnOK.setEnabled(true);
                }
              });
            }

            // Reached only when VerifyPhone returned normally, because both catch blocks return.
            GUIHelper.executeInUIThread(shlVerifyPhone, new Runnable() {
              @Override
              public void run() {
                if (shlVerifyPhone.isDisposed())
                  return;
                // The only place the result becomes OK.
                result = SWT.OK;
                shlVerifyPhone.close();
              }
            });
          }
        };
        bgVerifyPhoneExecutor = BackgroundExecutor.instance().submitNoExceptionCatch(task);
      }
    });
    btnOK.setBounds(29, 240, 107, 28);
    btnOK.setText(Translations.getString("PhoneVerifyDialog.btnOK.text")); //$NON-NLS-1$

    lblErrorMsg = new Label(shlVerifyPhone, SWT.NONE);
    lblErrorMsg.setForeground(SWTResourceManager.getColor(SWT.COLOR_RED));
    lblErrorMsg.setBounds(34, 217, 285, 14);
    lblErrorMsg.setText(Translations.getString("PhoneVerifyDialog.lblErrorMsg.text")); //$NON-NLS-1$

    lnk = new Link(shlVerifyPhone, SWT.NONE);
    lnk.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent event) {
        NativeOSHelper.instance().asyncOpenFileOrURL("http://help.example/?p=2924");
      }
    });
    lnk.setBounds(154, 246, 105, 15);
    lnk.setText(Translations.getString("PhoneVerifyDialog.lnk.text")); //$NON-NLS-1$

    combo = new Combo(shlVerifyPhone, SWT.READ_ONLY);
    combo.setBounds(29, 90, 236, 22);

    // Combo items are the map's keys in iteration order, so the combo listener can map a selected
    // name back to its code.
    final ImmutableMap<String, String> map = StringUtils.getCountryCodeMap();

    // 键为国家名称
    for (String country : map.keySet()) {
      combo.add(country);
    }
    // 聚焦在 中国 选项上
    combo.select(42);
    selectedCountryCode = "+86";

    lblCountry = new Label(shlVerifyPhone, SWT.NONE);
    lblCountry.setBounds(34, 70, 59, 14);
    lblCountry.setText(Translations.getString("PhoneVerifyDialog.lblCountry.text")); //$NON-NLS-1$
    combo.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent selectionEvent) {
        // The combo is read-only, so its text is always one of the map's keys.
        String selectedCountry = combo.getText();
        String countryCode = map.get(selectedCountry);
        txtPhoneNum.setFocus();
        selectedCountryCode = countryCode;
        // Changing country can change whether the typed number is valid, so the button state and
        // `phoneNum` are recomputed just as in the phone text listener.
        if (isPhoneNumTextValid(txtPhoneNum.getText())) {
          btnGetPasscode.setEnabled(timer == null);
          phoneNum = selectedCountryCode + StringUtils.extractDigitsFromString(txtPhoneNum.getText());
        } else {
          btnGetPasscode.setEnabled(false);
          phoneNum = "";
        }
      }
    });
  }

  /**
   * Reads the combo selection, so it may only be called after createContents has built the combo.
   */
  private boolean isPhoneNumTextValid(String phoneNumText) {
    if (Strings.isNullOrEmpty(phoneNumText)) {
      return false;
    }

    // For index 42 the raw text is checked by its own validator without the country prefix; every
    // other country is checked as code plus digits.
    if ((combo.getSelectionIndex() == 42))//chinese check
      return StringUtils.isValidChineseCellPhoneNum(phoneNumText);

    String digitsOnly = StringUtils.extractDigitsFromString(phoneNumText);
    return StringUtils.isValidInternationalPhoneNum(selectedCountryCode + digitsOnly);
  }

  private boolean isPasscodeValid(String passcodeText) {
    if (Strings.isNullOrEmpty(passcodeText)) {
      return false;
    }

    // The pattern must match the whole string. For example, "123456" passes, while "12345" and
    // "12345a" fail.
    Pattern sixDigitsPattern = Pattern.compile("^[0-9]{6}$");
    return sixDigitsPattern.matcher(passcodeText).matches();
  }

  /**
   * Maps server error codes to translated messages. An IllegalArgument error is further split by
   * its detail message, and unrecognised cases show the exception's message unchanged.
   */
  private void handleRequestException(RequestException e) {
    logger_.error(e);
    if ("IllegalArgument".equals(e.getErrorCode())) {
      if (e.getMessage().equals(DETAIL_MSG_INVALID_PHONE)) {
        lblErrorMsg.setText(Translations.getString("PhoneVerifyDialog.others.invalidPhone"));
      } else if (e.getMessage().equals(DETAIL_MSG_INVALID_CODE)) {
        lblErrorMsg.setText(Translations.getString("PhoneVerifyDialog.others.invalidPasscode"));
      } else
        lblErrorMsg.setText(e.getMessage());
    } else if ("BlockedTemporarily".equals(e.getErrorCode())) {
      lblErrorMsg.setText(Translations.getString("PhoneVerifyDialog.others.smsBlockTemporarily"));
    }

    else if ("DisabledForFreeUser".equals(e.getErrorCode())) {
      lblErrorMsg.setText(Translations
          .getString("PhoneVerifyDialog.others.internationalSMSOnlyForPaidUser"));
    } else {
      lblErrorMsg.setText(e.getMessage());
    }
  }

  /**
   * Connection failures are shown as one fixed message; unlike request errors, they are not
   * logged.
   */
  private void handleRemoteException(RemoteException e) {
    lblErrorMsg.setText(Translations.getString("PhoneVerifyDialog.others.failedToConnectToServer"));
  }
}
