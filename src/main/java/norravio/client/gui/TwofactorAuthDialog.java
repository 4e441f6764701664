/*
 * Asks for a six-digit passcode as the second step of signing in with an email and password, then
 * finishes the login in the background. open builds the widgets and runs the SWT event loop until
 * the shell is disposed, then returns result_, which stays SWT.CANCEL unless a login succeeds.
 * twofactorAuth checks the input, locks it and submits a task that logs in, saves the user and, if
 * fetchUserInfo_ is set, gathers the sandbox list. Each outcome is posted back to the UI thread,
 * which either closes the dialog with SWT.OK or shows an error and unlocks the input.
 */
package norravio.client.gui;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Future;

import norravio.client.common.BackgroundExecutor;
import norravio.client.common.DirectoryUtils;
import norravio.client.common.Platform;
import norravio.client.connection.RemoteException;
import norravio.client.connection.RequestException;
import norravio.client.context.EtpConfig;
import norravio.client.helper.GUIHelper;
import norravio.client.helper.NorravioRequestHelper;
import norravio.client.helper.NorravioRequestHelper.UserInfoBean;
import norravio.client.helper.NorravioRequestHelper.UserInfoBean.SandboxInfoBean;
import norravio.client.helper.NorravioRequestHelper.UserLoginResponse;
import norravio.client.helper.WebUrlHelper;
import norravio.client.nativeos.NativeOSHelper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class TwofactorAuthDialog extends Dialog {

  protected Shell shlCellphoneDynamicPasscode;
  private Text txtPasscode;
  private Button btnAuth;

  /**
   * Starts as SWT.CANCEL and becomes SWT.OK only on the UI thread after a successful login, just
   * before the shell closes.
   */
  protected int result_;
  private final String email_;
  private final String password_;
  private final boolean fetchUserInfo_;
  /**
   * Future of the pending background login; while it is not done, further clicks or Enter presses
   * are ignored.
   */
  private Future<?> bgSignInAndLoadSyncFolderInfoRequest_;
  /**
   * Set on the UI thread on success. It is null when fetchUserInfo_ is false or before any login
   * has succeeded.
   */
  private List<SandboxInfo> sandboxInfoList_;
  private final boolean isEnterpriseMode_;

  public TwofactorAuthDialog(Shell parent, String email, String password,
      boolean fetchUserInfo, boolean isEnterpriseMode) {
    // On macOS the dialog is also kept on top; on other platforms it is only primary-modal, with a
    // close button and a border.
    super(parent, Platform.isOSX() ? (SWT.PRIMARY_MODAL | SWT.ON_TOP | SWT.CLOSE | SWT.BORDER)
        : (SWT.PRIMARY_MODAL | SWT.CLOSE | SWT.BORDER));
    Preconditions.checkNotNull(email);
    Preconditions.checkNotNull(password);
    email_ = email;
    password_ = password;
    fetchUserInfo_ = fetchUserInfo;
    result_ = SWT.CANCEL;
    isEnterpriseMode_ = isEnterpriseMode;
  }

  /**
   * Open the dialog
   */
  public int open() {
    createContents();
    shlCellphoneDynamicPasscode.open();
    shlCellphoneDynamicPasscode.layout();
    Display display = getParent().getDisplay();
    // Blocks the caller while dispatching events. The loop ends when the user closes the shell or
    // a successful login closes it; close disposes the shell.
    while (!shlCellphoneDynamicPasscode.isDisposed()) {
      if (!display.readAndDispatch()) {
        display.sleep();
      }
    }
    return result_;
  }

  private void createContents() {
    shlCellphoneDynamicPasscode = new Shell(getParent(), getStyle());
    shlCellphoneDynamicPasscode.setSize(450, 235);
    shlCellphoneDynamicPasscode.setText(Translations.getString("TwofactorAuthDialog.shlCellphoneDynamicPasscode.text"));

    Label lblTitle = new Label(shlCellphoneDynamicPasscode, SWT.NONE);
    lblTitle.setAlignment(SWT.CENTER);
    lblTitle.setFont(SWTResourceManager.getFont(Display.getDefault()
        .getSystemFont()
        .getFontData()[0]
        .getName(), 12, SWT.NORMAL));
    lblTitle.setBounds(10, 20, 424, 38);
    lblTitle.setText(Translations.getString("TwofactorAuthDialog.lblTitle.text"));

    Composite composite = new Composite(shlCellphoneDynamicPasscode, SWT.NONE);
    composite.setBounds(44, 64, 64, 64);
    composite.setBackgroundImage(SWTResourceManager.getImage(TwofactorAuthDialog.class,
        "/norravio/client/gui/pics/GoogleAuthenticatorLogo.png"));

    Label lblTip1 = new Label(shlCellphoneDynamicPasscode, SWT.NONE);
    lblTip1.setBounds(132, 64, 294, 17);
    lblTip1.setText(Translations.getString("TwofactorAuthDialog.lblTip1.text"));

    Label lblTip2 = new Label(shlCellphoneDynamicPasscode, SWT.NONE);
    lblTip2.setBounds(132, 89, 294, 17);
    lblTip2.setText(Translations.getString("TwofactorAuthDialog.lblTip2.text"));

    Label lblTip3 = new Label(shlCellphoneDynamicPasscode, SWT.NONE);
    lblTip3.setBounds(132, 114, 294, 17);
    lblTip3.setText(Translations.getString("TwofactorAuthDialog.lblTip3.text"));

    txtPasscode = new Text(shlCellphoneDynamicPasscode, SWT.BORDER);
    txtPasscode.setBounds(44, 159, 155, 23);
    txtPasscode.forceFocus();

    btnAuth = new Button(shlCellphoneDynamicPasscode, SWT.NONE);
    btnAuth.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        twofactorAuth();
      }
    });
    btnAuth.setBounds(206, 157, 80, 27);
    btnAuth.setText(Translations.getString("TwofactorAuthDialog.btnNewButton.text"));

    Link link = new Link(shlCellphoneDynamicPasscode, SWT.NONE);
    link.setBounds(295, 162, 149, 17);
    link.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // Passes the reset-password page URL to the OS helper to open it.
        NativeOSHelper.instance().asyncOpenFileOrURL(WebUrlHelper.getResetPasswordPage());
      }
    });
    link.setText(Translations.getString("TwofactorAuthDialog.link.text"));

    // Makes Enter run the same handler as clicking the button.
    shlCellphoneDynamicPasscode.setDefaultButton(btnAuth);
  }

  /**
   * A finished future does not block, so a retry after a failure starts a new request.
   */
  private void twofactorAuth() {
    // 重复登录
    if (bgSignInAndLoadSyncFolderInfoRequest_ != null && !bgSignInAndLoadSyncFolderInfoRequest_
        .isDone()) {
      return;
    }

    final String passcode = txtPasscode.getText();

    // Requires exactly six ASCII digits and nothing else. "123456" passes, while "12345" or "123
    // 456" shows a warning and returns without contacting the server.
    if(!passcode.matches("^[0-9]{6}$")){     //$NON-NLS-1$
      MessageBox mb = new MessageBox(shlCellphoneDynamicPasscode, SWT.ICON_WARNING | SWT.OK);
      mb.setText(Translations.getString("TwofactorAuthDialog.other.failedToAuth")); //$NON-NLS-1$
      mb.setMessage(Translations.getString("TwofactorAuthDialog.other.passcodeShouldBeSixNumbers")); //$NON-NLS-1$
      mb.open();
      return;
    }

    // The input is locked before the request starts, and restoreInput unlocks it on a remote or
    // request error.
    btnAuth.setText(Translations.getString("TwofactorAuthDialog.other.authenticating")); //$NON-NLS-1$
    btnAuth.setEnabled(false);
    txtPasscode.setEnabled(false);

    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        List<SandboxInfo> sandboxInfoList;
        try {
          // request login
          final UserLoginResponse response = NorravioRequestHelper.userLogin(email_, password_, passcode);
          // If custom auth is configured and this user name already exists locally, a message is
          // shown. The task then ends without saving the user or closing the dialog.
          if (EtpConfig.getInstance().isUseCustomAuth()
              && DirectoryUtils.isUserExisting(response.userName, isEnterpriseMode_)) {
            // Every UI callback first checks for disposal, because the user can close the dialog
            // while the request runs. Touching a disposed widget makes SWT throw.
            GUIHelper.executeInUIThread(shlCellphoneDynamicPasscode, new Runnable() {
              @Override
              public void run() {
                if (shlCellphoneDynamicPasscode.isDisposed())
                  return;
                SigninWizardPage.showDuplicatedUserMsg(shlCellphoneDynamicPasscode);
              }
            });
            return;
          }
          // save user
          SigninWizardPage.saveUser(response.userName, response.token, email_);
          // The user has already been saved above, before this optional request, so a failure here
          // comes after the login is stored.
          if (fetchUserInfo_) {
            // request user info
            final UserInfoBean userInfo = NorravioRequestHelper.getUserInfo();
            sandboxInfoList = Lists.newArrayListWithCapacity(userInfo.sandboxes.size());
            for (SandboxInfoBean sandboxInfoBean : userInfo.sandboxes) {
              sandboxInfoList.add(new SandboxInfo(sandboxInfoBean));
            }
          } else {
            sandboxInfoList = null;
          }
        } catch (final RemoteException e) {
          GUIHelper.executeInUIThread(shlCellphoneDynamicPasscode, new Runnable() {
            @Override
            public void run() {
              if (shlCellphoneDynamicPasscode.isDisposed())
                return;
              handleRemoteException(e);
            }
          });
          return;
        } catch (final RequestException e) {
          GUIHelper.executeInUIThread(shlCellphoneDynamicPasscode, new Runnable() {
            @Override
            public void run() {
              if (shlCellphoneDynamicPasscode.isDisposed())
                return;
              handleRequestException(e);
            }
          });
          return;
        }

        GUIHelper.executeInUIThread(shlCellphoneDynamicPasscode, new Runnable() {
          @Override
          public void run() {
            if (shlCellphoneDynamicPasscode.isDisposed())
              return;
            // The list and result_ are set on the UI thread before close, so open returns with
            // both already in place.
            sandboxInfoList_ = sandboxInfoList;
            result_ = SWT.OK;
            shlCellphoneDynamicPasscode.close();
          }
        });
      }
    };
    // The future is kept only for the repeat-click check at the start of this method.
    bgSignInAndLoadSyncFolderInfoRequest_ = BackgroundExecutor.instance().submitNoExceptionCatch(runnable);

  }

  /**
   * A connection-level failure shows a generic cannot-connect warning, then unlocks the input.
   */
  private void handleRemoteException(RemoteException e) {
    MessageBox mb = new MessageBox(shlCellphoneDynamicPasscode, SWT.ICON_WARNING | SWT.OK);
    mb.setText(Translations.getString("TwofactorAuthDialog.other.failedToAuth")); //$NON-NLS-1$
    mb.setMessage(Translations.getString("TwofactorAuthDialog.other.failedToConnectToServer")); //$NON-NLS-1$
    mb.open();
    restoreInput();
  }

  private void handleRequestException(RequestException e) {
    // A status of 500 or above is treated as a connection failure. For other statuses the server's
    // error code decides the text.
    int httpStatus = e.getHttpStatus();
    MessageBox mb = new MessageBox(shlCellphoneDynamicPasscode, SWT.ICON_WARNING | SWT.OK);
    if (httpStatus >= 500) {
      mb.setText(Translations.getString("TwofactorAuthDialog.other.failedToAuth")); //$NON-NLS-1$
      mb.setMessage(Translations.getString("TwofactorAuthDialog.other.failedToConnectToServer")); //$NON-NLS-1$
    } else {
      if (e.getErrorCode().equals("TwoFactorsAuthenticationFailed")) {
        // The payload is read as milliseconds since the epoch and formatted as hours:minutes in
        // the default time zone. That server time is then inserted into the wrong-passcode
        // message.
        long time = Long.parseLong(e.getPayload());
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        String serverTime = sdf.format(new Date(time));
        mb.setText(Translations.getString("TwofactorAuthDialog.other.failedToAuth")); //$NON-NLS-1$
        mb.setMessage(String.format(Translations.getString("TwofactorAuthDialog.other.passcodeWrongText"), serverTime)); //$NON-NLS-1$
      } else {
        mb.setText(Translations.getString("TwofactorAuthDialog.other.failedToAuth")); //$NON-NLS-1$
        // Any other error code is shown to the user exactly as received.
        mb.setMessage(e.getErrorCode());
      }
    }
    mb.open();
    restoreInput();
  }

  /**
   * Undoes the locking done before submission, so the user can enter a new passcode.
   */
  private void restoreInput() {
    btnAuth.setText(Translations.getString("TwofactorAuthDialog.btnNewButton.text"));
    btnAuth.setEnabled(true);
    txtPasscode.setEnabled(true);
  }

  public List<SandboxInfo> getSandboxInfoList() {
    return sandboxInfoList_;
  }
}
