/*
 * Runs the sign-in step of a setup wizard, either logging in directly or, in enterprise mode,
 * first fetching a server's configuration and then logging in. loginMode_ drives the flow:
 * setEnterpriseMode must be called before the page is used, EtpServer submits only the server
 * address, and a successful fetch moves the page to EtpLogin. Network calls run as tasks on
 * BackgroundExecutor, and their outcomes are posted back to the UI thread with
 * GUIHelper.executeInUIThread. A successful login stores the credentials and hands over to
 * CompleteWizardPage with the account's sandboxes, while Back returns to WelcomeWizardPage.
 * Closing the window any other way exits the application.
 */
package norravio.client.gui;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.beans.Beans;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Future;

import javax.net.ssl.SSLException;

import norravio.client.DAO.NorravioDb;
import norravio.client.DAO.Property;
import norravio.client.DAO.PropertyDAO;
import norravio.client.common.BackgroundExecutor;
import norravio.client.common.ConfigManager;
import norravio.client.common.DirectoryUtils;
import norravio.client.common.StringUtils;
import norravio.client.connection.EndPointMgr;
import norravio.client.connection.RemoteException;
import norravio.client.connection.RequestException;
import norravio.client.context.EtpConfig;
import norravio.client.helper.GUIHelper;
import norravio.client.helper.NorravioRequestHelper;
import norravio.client.helper.WebUrlHelper;
import norravio.client.nativeos.NativeOSHelper;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * Shell laid out entirely with absolute bounds and null layouts, so moving or resizing a widget
 * means editing its setBounds numbers.
 */
public class SigninWizardPage extends Shell {
  private static final Logger logger_ = Logger.getLogger(SigninWizardPage.class);

  private Text txtEmailAddress;
  private Text txtPassword;
  private Label lblNotification;
  private Button btnNextStep;
  private Composite compositeLogin;
  private Composite compositeEnterpriseInfo;
  private Label label;
  private Label lblServer;
  private Text txtServer;
  private Link linkSeeEnterprise;
  private Label lblPleaseSignIn;
  private Label lblEmailAddress;

  /**
   * Set to true just before close() whenever the page hands over to another wizard page, so the
   * shellClosed listener does not exit the application.
   */
  private boolean doNotExitApp_ = false;
  /**
   * Future of the most recently submitted request task; null until the first request, and used
   * only to refuse a second request while one is running.
   */
  private Future<?> bgWorker;
  private LoginMode loginMode_;
  private Composite compositeServer;

  /**
   * None until setEnterpriseMode runs; NormalLogin logs in directly; EtpServer asks for the server
   * address; EtpLogin logs in against the server whose configuration was applied.
   */
  private enum LoginMode {
    None, NormalLogin, EtpServer, EtpLogin
  }

  /**
   * Create the dialog.
   */
  public SigninWizardPage(Shell parent) {
    // Title, close and minimize only, so the fixed-size layout cannot be resized.
    super(parent, SWT.TITLE | SWT.CLOSE | SWT.MIN);

    this.addShellListener(new ShellAdapter() {

      @Override
      public void shellClosed(ShellEvent e) {
        // Reached when the user closes the window, or when close() is called without the flag set;
        // either way the whole application exits.
        if (!doNotExitApp_) {
          NorravioGUI.instance().syncExit(true);
        }
      }

    });

    setImage(SWTResourceManager.getImage(SigninWizardPage.class,
        "/norravio/client/gui/pics/norravio.png"));
    setLayout(null);
    createContents();

    // Inside a visual designer the constructor stops here, leaving loginMode_ unset.
    if (Beans.isDesignTime()) {
      return;
    }

    loginMode_ = LoginMode.None;
    // Moves the login fields to where the server row sits (20, 141); the two panels are never both
    // visible, so whichever is shown occupies the same spot.
    compositeLogin.setLocation(compositeServer.getLocation());
  }

  /**
   * Create contents of the dialog.
   *
   */
  protected void createContents() {
    setText(Translations.getString("SigninWizardPage.this.text"));
    setSize(584, 489);
    GUIHelper.centerShell(this);

    Canvas sideBar = new Canvas(this, SWT.NONE);
    sideBar.addPaintListener(new PaintListener() {
      @Override
      public void paintControl(PaintEvent e) {
        Image image = SWTResourceManager.getImage(SigninWizardPage.class,
            "/norravio/client/gui/pics/NorravioSideBar.png");
        e.gc.drawImage(image, 0, 0);
      }
    });
    sideBar.setBounds(20, 36, 205, 379);
    sideBar.setLayout(null);

    Composite parentComposite = new Composite(this, SWT.BORDER);
    parentComposite.setBounds(237, 36, 324, 379);
    parentComposite.setLayout(null);

    lblPleaseSignIn = new Label(parentComposite, SWT.NONE);
    lblPleaseSignIn.setBounds(20, 10, 278, 30);
    lblPleaseSignIn.setAlignment(SWT.CENTER);
    // Uses the name of the first system font at 14 points with style 0, which is normal weight.
    lblPleaseSignIn
        .setFont(SWTResourceManager.getFont(Display.getDefault()
            .getSystemFont().getFontData()[0].getName(), 14, 0));
    lblPleaseSignIn.setText(Translations.getString("SigninWizardPage.lblPleaseSignIn.text"));

    lblNotification = new Label(parentComposite, SWT.NONE);
    lblNotification.setText("");
    lblNotification.setBounds(10, 347, 302, 18);
    lblNotification.setAlignment(SWT.CENTER);

    compositeEnterpriseInfo = new Composite(parentComposite, SWT.NONE);
    compositeEnterpriseInfo.setBackground(SWTResourceManager.getColor(34));
    compositeEnterpriseInfo.setBounds(20, 40, 278, 95);

    linkSeeEnterprise = new Link(compositeEnterpriseInfo, SWT.NONE);
    linkSeeEnterprise
        .setText(Translations.getString("SigninWizardPage.linkSeeEnterprise.text"));
    linkSeeEnterprise.setBackground(SWTResourceManager.getColor(34));
    linkSeeEnterprise.setForeground(SWTResourceManager.getColor(169, 169, 169));
    linkSeeEnterprise.setBounds(140, 70, 128, 17);

    label = new Label(compositeEnterpriseInfo, SWT.WRAP);
    label.setBackground(SWTResourceManager.getColor(34));
    label.setForeground(SWTResourceManager.getColor(114, 114, 114));
    label.setBounds(10, 10, 258, 51);
    label.setText(Translations.getString("SigninWizardPage.label.text"));

    linkSeeEnterprise.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        NativeOSHelper.instance().asyncOpenFileOrURL("http://cloud-vendor.example/s/enterprise");
      }
    });

    compositeLogin = new Composite(parentComposite, SWT.NONE);
    // The y position here is replaced in the constructor by the server panel's position.
    compositeLogin.setBounds(20, 211, 280, 140);

    txtEmailAddress = new Text(compositeLogin, SWT.BORDER);
    txtEmailAddress.setBounds(78, 0, 202, 24);

    txtPassword = new Text(compositeLogin, SWT.PASSWORD | SWT.BORDER);
    txtPassword.setBounds(78, 33, 202, 24);

    lblEmailAddress = new Label(compositeLogin, SWT.NONE);
    lblEmailAddress.setBounds(0, 3, 72, 17);
    lblEmailAddress.setText(Translations.getString("SigninWizardPage.lblEmailAddress.text"));

    Label lblPassword = new Label(compositeLogin, SWT.NONE);
    lblPassword.setBounds(0, 36, 72, 17);
    lblPassword.setText(Translations.getString("SigninWizardPage.lblPassword.text"));

    Link linkForgotPwd = new Link(compositeLogin, SWT.NONE);
    linkForgotPwd.setBounds(78, 85, 202, 17);
    linkForgotPwd.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // In enterprise mode the reset page depends on the private server, so a valid email and a
        // parsable server address are both required. setEnterpriseServer also installs that server
        // as a side effect. With NormalLogin the page opens at once.
        if (isEnterpriseMode()) {
          if (!StringUtils.isEmailAddr(txtEmailAddress.getText())
              || !setEnterpriseServer(txtServer.getText())) {
            GUIHelper.messageBox(getShell(),
                Translations.getString("SigninWizardPage.others.forgetPwd"));
            return;
          }
        }
        NativeOSHelper.instance().asyncOpenFileOrURL(WebUrlHelper.getResetPasswordPage());
      }
    });
    linkForgotPwd.setText(Translations.getString("SigninWizardPage.link.text"));

    Link linkNetworkConfig = new Link(compositeLogin, SWT.NONE);
    linkNetworkConfig.setBounds(78, 108, 202, 17);
    linkNetworkConfig.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        ProxySettingDialog proxySettingDialog = new ProxySettingDialog(SigninWizardPage.this);
        proxySettingDialog.open();
      }
    });
    linkNetworkConfig.setText(Translations.getString("SigninWizardPage.link_1.text"));

    compositeServer = new Composite(parentComposite, SWT.NONE);
    compositeServer.setBounds(20, 141, 280, 64);

    lblServer = new Label(compositeServer, SWT.NONE);
    lblServer.setBounds(0, 10, 72, 17);
    lblServer.setText(Translations.getString("SigninWizardPage.lblServer.text"));

    txtServer = new Text(compositeServer, SWT.BORDER);
    txtServer.setBounds(78, 10, 202, 24);

    btnNextStep = new Button(this, SWT.NONE);
    btnNextStep.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // Also fired by Enter, because this button is the shell's default button.
        signInAndFetchSyncFolders();
      }
    });
    btnNextStep.setBounds(478, 425, 88, 27);
    btnNextStep.setText(Translations.getString("SigninWizardPage.btnNextStep.text"));

    Button btnBack = new Button(this, SWT.NONE);
    btnBack.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // Must come before close() so the shellClosed listener does not exit the application.
        doNotExitApp_ = true;
        // The next page shares this page's parent shell; this page is closed before the new one is
        // shown.
        WelcomeWizardPage welcomeWizardPage = new WelcomeWizardPage((Shell) getParent());
        close();
        welcomeWizardPage.open();
        welcomeWizardPage.layout();
      }
    });
    btnBack.setText(Translations.getString("SigninWizardPage.btnBack.text"));
    btnBack.setBounds(384, 425, 88, 27);
    setDefaultButton(btnNextStep);

    addShellListener(new ShellAdapter() {
      @Override
      public void shellActivated(ShellEvent e) {
        // Each time the shell is activated, focus goes to the first field of the current mode.
        // Like every isEnterpriseMode call, this needs loginMode_ to have been set.
        if (isEnterpriseMode()) {
          txtServer.setFocus();
        }
        else {
          txtEmailAddress.setFocus();
        }
      }
    });
  }

  /**
   * Shows an SSL-specific tip when the connection failed in TLS, otherwise a generic no-connection
   * tip, then re-enables Next. Re-enabling the text fields is left to the caller.
   */
  private void handleRemoteException(RemoteException e) {
    logger_.info("Can not establish connection to the server", e);

    String tips = null;
    if (e.getCause() instanceof SSLException) {
      tips = Translations.getString("NorravioGUI.others.sslErrorTitle");
    }
    else {
      tips = Translations.getString("SigninWizardPage.others.noConnection");
    }
    setTips(tips, true);
    btnNextStep.setEnabled(true);
  }

  /**
   * Dispatches on HTTP status first, so any status of 500 or higher shows the no-connection text
   * even if an error code is present. For the verification codes, a dialog that returns SWT.OK
   * finishes sign-in and returns without re-enabling Next. A cancelled dialog falls through to
   * re-enabling Next so the user can retry.
   */
  private void handleRequestException(RequestException e) {
    int httpStatus = e.getHttpStatus();
    if (logger_.isDebugEnabled()) {
      logger_.debug("Request exception", e);
    }


    if (httpStatus >= 500) {
      lblNotification.setText(Translations.getString("SigninWizardPage.others.noConnection"));
      lblNotification.setForeground(lblNotification.getDisplay().getSystemColor(SWT.COLOR_RED));
    }
    else if (e.getErrorCode().equals("NeedTwoFactorsAuthentication")) {
      TwofactorAuthDialog twofactorAuthDialog = new TwofactorAuthDialog(
          this, txtEmailAddress.getText(), txtPassword.getText(), true, isEnterpriseMode());
      if (twofactorAuthDialog.open() == SWT.OK) {
        goToCompletePage(twofactorAuthDialog.getSandboxInfoList());
        return;
      }
    }
    else if (e.getErrorCode().equals("NeedSmsAuthentication")) {
      // The payload parsed from the exception supplies the phone number the SMS dialog works with.
      NorravioRequestHelper.NeedSmsAuthPayload payload = NorravioRequestHelper.NeedSmsAuthPayload.from(e);
      SmsAuthDialog smsAuthDialog = new SmsAuthDialog(
          this, txtEmailAddress.getText(), txtPassword.getText(), true, isEnterpriseMode(),
          payload.phone);
      if (smsAuthDialog.open() == SWT.OK) {
        goToCompletePage(smsAuthDialog.getSandboxInfoList());
        return;
      }
    }
    else if (e.getErrorCode().equals("NeedWechatAuthentication")) {
      WeChatAuthDialog wechatAuthDialog = new WeChatAuthDialog(
          this, txtEmailAddress.getText(), txtPassword.getText(), true);
      if (wechatAuthDialog.open() == SWT.OK) {
        goToCompletePage(wechatAuthDialog.getSandboxInfoList());
        return;
      }
    }
    else if (e.getErrorCode().equals("NeedSetupTwoFactorsAuth")) {
      NorravioRequestHelper.NeedSetupTfAuthPayload payload = NorravioRequestHelper.NeedSetupTfAuthPayload.from(e);
      NeedSetupTfAuthDialog dialog = new NeedSetupTfAuthDialog(this, payload.url);
      // The setup dialog's result is not checked; the page stays open and Next is re-enabled
      // below.
      dialog.open();
    }
    else {
      String msg = null;
      // For an account disabled by a team admin, the payload picks the message: for example
      // "TooManyLoginfailures" selects the too-many-failures text. Any other payload gets the
      // generic disabled text.
      if (e.getErrorCode().equals("DisabledByTeamAdmin")) {
        switch (e.getPayload()) {
        case "TooManyLoginfailures":
          msg = Translations.getString("SigninDialog.others.tooManyLoginFailures");
          break;
        case "NotInAccessibleNetwork":
          msg = Translations.getString("SigninDialog.others.notInAccessibleNetwork");
          break;
        default:
          msg = Translations.getString("SigninDialog.others.yourAccounIsDisabledByTeamAdmin");
          break;
        }
      }
      else {
        // Other error codes are only logged, with no message box. The invalid-credentials label
        // below is set in this case and in the team-admin case alike.
        logger_.warn(e);
      }
      if (msg != null) {
        GUIHelper.messageBox(getShell(), Translations.getString("Common.tipsTitle"), msg, SWT.ICON_WARNING);
      }
      lblNotification
          .setText(Translations.getString("SigninWizardPage.others.invalidEmailOrPassword"));
      lblNotification.setForeground(lblNotification.getDisplay().getSystemColor(SWT.COLOR_RED));
    }

    btnNextStep.setEnabled(true);
  }

  /**
   * May be reached from a posted UI callback after the page was already closed, hence the disposal
   * check. The flag is set before close() so the shell listener does not exit the application.
   */
  private void goToCompletePage(List<SandboxInfo> syncFolderList) {
    if (isDisposed()) {
      return;
    }
    doNotExitApp_ = true;
    CompleteWizardPage completePage =
        new CompleteWizardPage((Shell) getParent(), syncFolderList);
    this.close();
    completePage.open();
    completePage.layout();
  }

  /**
   * Handles the Next button. Field values and the mode are read here on the UI thread before any
   * background work starts. NormalLogin drops any private server so the login goes to the default
   * endpoint. EtpServer only fetches server configuration and stops. EtpLogin keeps the private
   * server and continues.
   */
  private void signInAndFetchSyncFolders() {
    if (isBgWorkerBusy()) {
      return;
    }

    final String server = txtServer.getText();
    final String email = txtEmailAddress.getText();
    final String password = txtPassword.getText();
    final boolean isEnterprise = isEnterpriseMode();

    if (loginMode_ == LoginMode.NormalLogin) {
      EndPointMgr.instance().clearPrivateServer();
    }
    else if (loginMode_ == LoginMode.EtpServer) {
      startGetServerInfo(server, false);
      return;
    }

    // With custom authentication any login name is accepted; otherwise it must look like an email
    // address. For example, "bob" with custom auth off, or any empty password, only shows the
    // invalid-credentials tip.
    boolean validAccount = EtpConfig.getInstance().isUseCustomAuth() || StringUtils.isEmailAddr(email);
    if (!validAccount || password.isEmpty()) {
      setTips(Translations.getString("SigninWizardPage.others.invalidEmailOrPassword"), true);
      return;
    }


    // Without custom authentication the duplicate check uses the typed email before any request.
    // With custom authentication it happens after login, using the user name returned by the
    // server.
    if (!EtpConfig.getInstance().isUseCustomAuth()
        && DirectoryUtils.isUserExisting(email, isEnterprise)) {
      showDuplicatedUserMsg(this);
      return;
    }

    startSignIn(email, password);
  }

  /**
   * Shows the account-exists message, then asks the native helper to notify a restart. If that
   * notification fails, an IllegalStateException is thrown before the exit call is reached;
   * otherwise the application exits with false.
   */
  public static void showDuplicatedUserMsg(Shell shell) {
    GUIHelper.messageBox(shell, Translations.getString("SigninWizardPage.others.accountExist"));
    if (!NativeOSHelper.instance().syncNotifyRestart()) {
      throw new IllegalStateException("can't notify daemon restart");
    }
    NorravioGUI.instance().syncExit(false);
  }

  /**
   * A finished future counts as idle, as does no future at all.
   */
  private boolean isBgWorkerBusy() {
    return bgWorker != null && !bgWorker.isDone();
  }

  /**
   * Disables Next and both text fields, then runs the whole login on the background executor. Only
   * RemoteException and RequestException are caught here. Success posts the sandbox list to
   * goToCompletePage on the UI thread.
   */
  private void startSignIn(final String email, final String password) {
    // Callers must already have checked isBgWorkerBusy; a second overlapping request fails here.
    Preconditions.checkState(!isBgWorkerBusy());

    setTips(Translations.getString("SigninWizardPage.others.sendingRequest"), false);
    btnNextStep.setEnabled(false);
    txtEmailAddress.setEnabled(false);
    txtPassword.setEnabled(false);

    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        List<SandboxInfo> sandboxInfoList = null;
        try {
          NorravioRequestHelper.UserLoginResponse response = NorravioRequestHelper.userLogin(email, password, null);

          if (EtpConfig.getInstance().isUseCustomAuth()
              && DirectoryUtils.isUserExisting(response.userName, isEnterpriseMode())) {
            GUIHelper.executeInUIThread(SigninWizardPage.this, new Runnable() {
              @Override
              public void run() {
                if (isDisposed()) {
                  return;
                }
                showDuplicatedUserMsg(SigninWizardPage.this);
              }
            });
            return;
          }

          // Credentials are stored before getUserInfo runs, so a failure there reaches the catch
          // blocks with the save already done.
          saveUser(response.userName, response.token, email);

          NorravioRequestHelper.UserInfoBean userInfo = NorravioRequestHelper.getUserInfo();
          sandboxInfoList = Lists.newArrayListWithCapacity(userInfo.sandboxes.size());
          for (NorravioRequestHelper.UserInfoBean.SandboxInfoBean bean : userInfo.sandboxes) {
            sandboxInfoList.add(new SandboxInfo(bean));
          }
        }
        catch (final RemoteException e) {
          GUIHelper.executeInUIThread(SigninWizardPage.this, new Runnable() {
            @Override
            public void run() {
              if (isDisposed()) {
                return;
              }
              // Clears the "sending request" tip before the handler writes its own text.
              setTips(null, false);
              handleRemoteException(e);
              // The handler may have closed this page, for example after a successful verification
              // dialog, so disposal is checked again before the fields are touched.
              if (isDisposed()) {
                return;
              }
              txtEmailAddress.setEnabled(true);
              txtPassword.setEnabled(true);
            }
          });
          return;
        }
        catch (final RequestException e) {
          GUIHelper.executeInUIThread(SigninWizardPage.this, new Runnable() {
            @Override
            public void run() {
              if (isDisposed()) {
                return;
              }
              setTips(null, false);
              handleRequestException(e);
              if (isDisposed()) {
                return;
              }
              txtEmailAddress.setEnabled(true);
              txtPassword.setEnabled(true);
            }
          });
          return;
        }

        // Copied into a final local so the anonymous UI-thread runnable can capture it.
        final List<SandboxInfo> sandboxInfoList_ = sandboxInfoList;
        GUIHelper.executeInUIThread(SigninWizardPage.this, new Runnable() {
          @Override
          public void run() {
            goToCompletePage(sandboxInfoList_);
          }
        });
      }
    };

    this.bgWorker = BackgroundExecutor.instance().submitNoExceptionCatch(runnable);
  }

  /**
   * Generates a fresh random machine name on every call and writes all values to the "config"
   * table in one batch. user_id is stored only under custom authentication. startSignIn passes the
   * typed login name as userId.
   */
  public static void saveUser(String userName, String token, String userId) {
    String machineName = StringUtils.uuidToString(UUID.randomUUID());
    List<Property> toSave = Lists.newArrayList();

    if (EtpConfig.getInstance().isUseCustomAuth()) {
      toSave.add(new Property("user_id", userId));
    }

    toSave.add(new Property("user_name", userName));
    toSave.add(new Property("token", token));
    toSave.add(new Property("machine_name", machineName));
    toSave.add(new Property("app_version", ConfigManager.instance().getVersion()));

    PropertyDAO.batchSave(NorravioDb.instance(), "config", toSave);
  }

  /**
   * Fetches the enterprise configuration for the typed server address, with SSL chosen by the
   * caller. Success applies the configuration, installs the private server and switches to
   * EtpLogin before the UI is refreshed.
   */
  private void startGetServerInfo(final String server, final boolean useSsl) {
    Preconditions.checkState(!isBgWorkerBusy());

    setTips(Translations.getString("SigninWizardPage.others.sendingRequest"), false);
    txtServer.setEnabled(false);
    btnNextStep.setEnabled(false);

    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        NorravioRequestHelper.EtpConfBean bean = null;
        try {
          bean = NorravioRequestHelper.getEtpCustomizedConf(server, useSsl);
        }
        catch (Exception e) {
          if (e instanceof RemoteException) {
            GUIHelper.executeInUIThread(SigninWizardPage.this, new Runnable() {
              @Override
              public void run() {
                if (isDisposed()) {
                  return;
                }
                handleRemoteException((RemoteException) e);
              }
            });
          }
          else if (e instanceof RequestException) {
            GUIHelper.executeInUIThread(SigninWizardPage.this, new Runnable() {
              @Override
              public void run() {
                if (isDisposed()) {
                  return;
                }
                handleRequestException((RequestException) e);
              }
            });
          }
          else {
            throw e;
          }
          // Posted after the handler's own runnable so that the server field and Next become
          // usable again once the failure has been reported.
          GUIHelper.executeInUIThread(SigninWizardPage.this, new Runnable() {
            @Override
            public void run() {
              if (isDisposed()) {
                return;
              }
              txtServer.setEnabled(true);
              btnNextStep.setEnabled(true);
            }
          });
          return;
        }

        // Runs on the background thread; the applied configuration can change the login label, for
        // example through a custom uid name.
        EtpConfig.applyEtpConf(bean);
        boolean success = setEnterpriseServer(server);
        // The mode becomes EtpLogin only after the private server was installed successfully.
        Preconditions.checkState(success);
        loginMode_ = LoginMode.EtpLogin;

        GUIHelper.executeInUIThread(SigninWizardPage.this, new Runnable() {
          @Override
          public void run() {
            if (isDisposed()) {
              return;
            }
            txtServer.setEnabled(true);
            btnNextStep.setEnabled(true);
            // Rebuilds labels and panel visibility for EtpLogin, using the configuration just
            // applied.
            updateUIForMode();
          }
        });
      }
    };

    this.bgWorker = BackgroundExecutor.instance().submitNoExceptionCatch(runnable);
  }

  /**
   * A null message becomes empty, which clears the notification. Error tips are red; other tips
   * use the default widget colour.
   */
  private void setTips(String msg, boolean isError) {
    msg = Strings.nullToEmpty(msg);
    lblNotification.setText(msg);
    Color color =
        getDisplay().getSystemColor(isError ? SWT.COLOR_RED : SWT.COLOR_WIDGET_FOREGROUND);
    lblNotification.setForeground(color);
  }

  /**
   * Returns false and leaves the endpoint unchanged for a null, empty or unparsable address.
   * Otherwise it installs the parsed address as the private server before returning true.
   */
  public boolean setEnterpriseServer(String address) {
    if (Strings.isNullOrEmpty(address)) {
      return false;
    }

    EndPointMgr.EndPoint ep = EndPointMgr.EndPoint.parseEnterpriseServerAddress(address);
    if (ep == null) {
      return false;
    }
    EndPointMgr.instance().setPrivateServer(ep);
    return true;
  }

  public void setEnterpriseMode(boolean isEnterprise) {
    // Allowed only before the enterprise flow has started, so it cannot be called again once the
    // mode is EtpServer or EtpLogin.
    Preconditions.checkState(loginMode_ == LoginMode.None || loginMode_ == LoginMode.NormalLogin);
    loginMode_ = isEnterprise? LoginMode.EtpServer : LoginMode.NormalLogin;
    updateUIForMode();
  }

  private void updateUIForMode() {
    setTips(null, false);

    String uidName;
    // When the enterprise configuration names a custom uid, the label becomes that name plus a
    // localized colon; otherwise the email label is used.
    if (Strings.isNullOrEmpty(EtpConfig.getInstance().getCustomUid())) {
      uidName = Translations.getString("SigninWizardPage.lblEmailAddress.text");
    } else {
      uidName = EtpConfig.getInstance().getCustomUid()
          + Translations.getString("SigninWizardPage.others.colon");
    }

    lblEmailAddress.setText(uidName);

    if (loginMode_ == LoginMode.NormalLogin) {
      compositeEnterpriseInfo.setVisible(false);
      compositeLogin.setVisible(true);
      lblPleaseSignIn
          .setText(Translations.getString("SigninWizardPage.lblPleaseSignIn.text"));
    }
    else {
      compositeEnterpriseInfo.setVisible(true);
      lblPleaseSignIn
          .setText(Translations.getString("SigninWizardPage.lblPleaseSignInEnterprise.text"));
      if (loginMode_ == LoginMode.EtpServer) {
        // Pre-fills the field with the host of a private server that is already set.
        if (EndPointMgr.instance().isPrivateServer()) {
          txtServer.setText(EndPointMgr.instance().getAppServer().getHostName());
        }
        compositeLogin.setVisible(false);
        compositeServer.setVisible(true);
      }
      else {
        compositeLogin.setVisible(true);
        txtEmailAddress.setFocus();
        compositeServer.setVisible(false);
      }
    }
  }

  @Override
  protected void checkSubclass() {
    // Disable the check that prevents subclassing of SWT components
  }

  /**
   * True for both EtpServer and EtpLogin. Throws while the mode is still None, so it must not run
   * before setEnterpriseMode.
   */
  private boolean isEnterpriseMode() {
    Preconditions.checkState(loginMode_ != LoginMode.None);
    return loginMode_ != LoginMode.NormalLogin;
  }
}
