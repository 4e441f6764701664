/*
 * Builds the fixed-position sign-up window of a setup wizard and runs account creation. A click on
 * the sign-up button, or Enter since it is the default button, checks the email, the password and
 * the optional nickname on the UI thread; each failed check shows a warning box. If an account for
 * that email already exists locally, the process asks for a restart and exits. Otherwise a
 * background task registers with the server, saves the returned token with other settings, loads
 * the account's sandbox list, and then switches back to the UI thread to open the completion page
 * or show an error. The doNotExitApp_ flag separates wizard navigation from the user closing the
 * window, which exits the application.
 */
package norravio.client.gui;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Future;

import norravio.client.DAO.NorravioDb;
import norravio.client.DAO.Property;
import norravio.client.DAO.PropertyDAO;
import norravio.client.common.BackgroundExecutor;
import norravio.client.common.ConfigManager;
import norravio.client.common.DirectoryUtils;
import norravio.client.common.StringUtils;
import norravio.client.connection.RemoteException;
import norravio.client.connection.RequestException;
import norravio.client.helper.GUIHelper;
import norravio.client.helper.NorravioRequestHelper;
import norravio.client.nativeos.NativeOSHelper;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * A Shell subclass with a null layout, so every widget is placed by absolute pixel bounds inside
 * the fixed 584x489 window.
 */
public class SignupWizardPage extends Shell {
  private static final Logger logger_ = Logger.getLogger(SignupWizardPage.class);

  /**
   * Email length bounds are inclusive: checkEmail rejects fewer than 4 or more than 54 characters,
   * so lengths of 4 and 54 both pass.
   */
  private static final int EMAIL_MIN_LENGTH = 4;
  private static final int EMAIL_MAX_LENGTH = 54;

  /**
   * Inclusive password length bounds; for example a 5-character password is rejected as too short,
   * and a 6-character one goes on to the match check.
   */
  private static final int PASSWORD_MIN_LENGTH = 6;
  private static final int PASSWORD_MAX_LENGTH = 54;

  /**
   * Upper bound only: an empty nickname is accepted, and a 21-character one is rejected.
   */
  private static final int NICK_NAME_MAX_LENGTH = 20;

  private Text txtEmail;
  private Text txtPassword;
  private Text txtVerifyPassword;
  private Label lblNotification;
  private Label lblNickName;
  private Text txtNickName;
  private Button btnSignup_;
  private Button btnBack;
  /**
   * Handle to the running sign-up task; while it is set and not done, further clicks on sign-up
   * are ignored.
   */
  private Future<?> bgSignUpAndLoadSyncFolderInfoRequest_;

  /**
   * Set to true just before this shell is closed to move to another page, so the close listener
   * does not exit the application.
   */
  private boolean doNotExitApp_;
  /**
   * True while txtEmail still shows its hint text rather than user input; it is cleared on the
   * first focus.
   */
  private boolean emailTipShowing_ = true;

  private Composite picShield;
  private Label lblTips;
  private Link linkNetworkConfig;

  /**
   * Create the shell.
   */
  public SignupWizardPage(Shell parent) {
    // Only close, minimize and title styles are given, so the window has no resize border or
    // maximize box, which keeps the absolute widget positions in place.
    super(parent, SWT.CLOSE | SWT.MIN | SWT.TITLE);
    setLayout(null);
    createContents();
  }

  /**
   * Create contents of the shell.
   */
  protected void createContents() {
    setImage(SWTResourceManager.getImage(WelcomeWizardPage.class,
                                         "/norravio/client/gui/pics/norravio.png"));
    setText(Translations.getString("SignupWizardPage.this.text"));
    setSize(584, 489);
    GUIHelper.centerShell(this);
    // Any close not preceded by setting doNotExitApp_, such as the title-bar close button, ends
    // the whole application.
    this.addShellListener(new ShellAdapter() {
      @Override
      public void shellClosed(ShellEvent e) {
        if (!doNotExitApp_)
          NorravioGUI.instance().syncExit(true);
      }
    });

    Canvas sideBar = new Canvas(this, SWT.NULL);
    sideBar.addPaintListener(new PaintListener() {
      public void paintControl(PaintEvent e) {
        Image image = SWTResourceManager.getImage(WelcomeWizardPage.class,
                                                  "/norravio/client/gui/pics/NorravioSideBar.png");
        e.gc.drawImage(image, 0, 0);
      }
    });
    sideBar.setLayout(null);
    sideBar.setBounds(20, 36, 205, 379);

    Composite composite = new Composite(this, SWT.BORDER);
    composite.setLayout(null);
    composite.setBounds(237, 36, 324, 379);

    Label lblWelcomeTitle = new Label(composite, SWT.CENTER);
    lblWelcomeTitle.setText(Translations.getString("SignupWizardPage.lblWelcomeTitle.text"));
    // Uses the face of the platform's default system font at 14 points, so the title follows the
    // native look.
    lblWelcomeTitle.setFont(SWTResourceManager.getFont(Display.getDefault().getSystemFont()
                                                              .getFontData()[0].getName(),
                                                       14,
                                                       SWT.NORMAL));
    lblWelcomeTitle.setAlignment(SWT.CENTER);
    lblWelcomeTitle.setBounds(20, 10, 278, 30);

    // label and edit
    final Label lblEmail = new Label(composite, SWT.NONE);
    lblEmail.setText(Translations.getString("SignupWizardPage.lblEmail.text"));
    lblEmail.setBounds(20, 91, 72, 17);

    txtEmail = new Text(composite, SWT.BORDER);
    // The email box starts with a translated hint in dark gray instead of being empty.
    txtEmail.setText(Translations.getString("SignupWizardPage.txtEmail.text"));
    txtEmail.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_GRAY));
    txtEmail.addFocusListener(new FocusAdapter() {
      @Override
      public void focusGained(FocusEvent e) {
        // Clears the hint and switches to the label's normal color only on the first focus; later
        // focus events keep whatever the user typed.
        if (emailTipShowing_) {
          txtEmail.setText("");
          txtEmail.setForeground(lblEmail.getForeground());
          emailTipShowing_ = false;
        }
      }
    });
    txtEmail.setBounds(98, 88, 202, 24);

    Label lblPassword = new Label(composite, SWT.NONE);
    lblPassword.setText(Translations.getString("SignupWizardPage.lblPassword.text"));
    lblPassword.setBounds(20, 124, 72, 17);

    // SWT.PASSWORD masks the typed characters, as it does for the verify field below.
    txtPassword = new Text(composite, SWT.BORDER | SWT.PASSWORD);
    txtPassword.setBounds(98, 121, 202, 24);

    Label lblVerifyPssword = new Label(composite, SWT.NONE);
    lblVerifyPssword.setText(Translations.getString("SignupWizardPage.lblVerifyPssword.text"));
    lblVerifyPssword.setBounds(20, 157, 72, 17);

    txtVerifyPassword = new Text(composite, SWT.BORDER | SWT.PASSWORD);
    txtVerifyPassword.setBounds(98, 154, 202, 24);

    lblNickName = new Label(composite, SWT.NONE);
    lblNickName.setText(Translations.getString("SignupWizardPage.lblNickName.text"));
    lblNickName.setBounds(20, 190, 72, 17);

    txtNickName = new Text(composite, SWT.BORDER);
    txtNickName.setBounds(98, 187, 202, 24);

    // link
    Link linkServiceTerms = new Link(composite, SWT.NONE);
    linkServiceTerms.setForeground(SWTResourceManager.getColor(169, 169, 169));
    linkServiceTerms.setBounds(20, 229, 278, 17);
    linkServiceTerms.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        NativeOSHelper.instance().asyncOpenFileOrURL("http://help.cloudsync.example/?page_id=490");
      }
    });
    linkServiceTerms.setText(Translations.getString("SignupWizardPage.linkServiceTerms.text"));

    // notification
    lblNotification = new Label(composite, SWT.NONE);
    lblNotification.setBounds(10, 349, 302, 18);
    lblNotification.setAlignment(SWT.CENTER);
    lblNotification.setText("");

    // shield
    picShield = new Composite(composite, 0);
    picShield.setBounds(98, 66, 16, 16);
    picShield.addPaintListener(new PaintListener() {
      @Override
      public void paintControl(PaintEvent e) {
        e.gc.drawImage(SWTResourceManager.getImage(getClass(),
                                                   "/norravio/client/gui/pics/green_shield.png"),
                       0,
                       0);
      }
    });

    // tips
    lblTips = new Label(composite, SWT.NONE);
    lblTips.setForeground(SWTResourceManager.getColor(97, 97, 97));
    lblTips.setBounds(120, 66, 178, 17);
    lblTips.setText(Translations.getString("SignupWizardPage.lblTips.text"));

    linkNetworkConfig = new Link(composite, SWT.NONE);
    linkNetworkConfig.setText(Translations.getString("SignupWizardPage.linkNetworkConfig.text"));
    linkNetworkConfig.setBounds(20, 254, 202, 17);
    // Opens the proxy settings as a child of this shell, so the user can fix network access before
    // retrying sign-up.
    linkNetworkConfig.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        ProxySettingDialog proxySettingDialog = new ProxySettingDialog(SignupWizardPage.this);
        proxySettingDialog.open();
      }
    });

    // buttons
    btnSignup_ = new Button(this, SWT.NONE);
    btnSignup_.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        signUpAndFetchSyncFolders();
      }
    });
    btnSignup_.setText(Translations.getString("SignupWizardPage.btnSignup.text"));
    btnSignup_.setBounds(478, 425, 88, 27);

    btnBack = new Button(this, SWT.NONE);
    btnBack.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // Set before close() so that the shell-closed listener treats this as navigation and does
        // not exit.
        doNotExitApp_ = true;
        // The welcome page shares this shell's parent and is built before close() disposes this
        // page.
        WelcomeWizardPage welcomeWizardPage = new WelcomeWizardPage((Shell) getParent());
        close();
        welcomeWizardPage.open();
        welcomeWizardPage.layout();
      }
    });
    btnBack.setText(Translations.getString("SignupWizardPage.btnBack.text"));
    btnBack.setBounds(384, 425, 88, 27);

    // Makes Enter in any field trigger sign-up.
    setDefaultButton(btnSignup_);
  }

  /**
   * 
   * If email address valid
   * If password valid
   * If verify password consists with password
   * Send signup request to server and get specific account's
   * basic info back
   * 
   * If success, go to CompleteWizardPage
   */
  private void signUpAndFetchSyncFolders() {

    // Blocks a second submission while an earlier request is still running; a finished task, or
    // none at all, lets a new one through.
    if (this.bgSignUpAndLoadSyncFolderInfoRequest_ != null &&
        !bgSignUpAndLoadSyncFolderInfoRequest_.isDone()) {
      return;
    }
    final String email = txtEmail.getText();
    final String password = txtPassword.getText();
    String verifyPassword = txtVerifyPassword.getText();
    // Only the nickname is trimmed; email and passwords are checked exactly as typed, so a
    // trailing space in the email counts toward its length.
    final String nickName = txtNickName.getText().trim();

    // The checks short-circuit, so only the first failing one shows its warning; a bad email hides
    // any password or nickname problem.
    if (!checkEmail(email) || !checkPassword(password, verifyPassword) || !checkNickName(nickName)) {
      return;
    }

    // An account already set up locally for this email stops sign-up: the user is told, a restart
    // is requested, and the GUI exits with false, where the close listener passes true.
    if (DirectoryUtils.isUserExisting(email, false)) {
      GUIHelper.messageBox(this, Translations.getString("SigninWizardPage.others.accountExist"));
      if (!NativeOSHelper.instance().syncNotifyRestart()) {
        // A failed restart request is raised as an exception, and the exit call below is not
        // reached.
        throw new IllegalStateException("can't notify daemon restart");
      }
      NorravioGUI.instance().syncExit(false);
      return;
    }

    // Shows the sending status in black, replacing any red error from an earlier attempt, and
    // disables the button until the request ends.
    lblNotification.setText(Translations.getString("SignupWizardPage.others.sendingRequest"));
    lblNotification.setForeground(SWTResourceManager.getColor(SWT.COLOR_BLACK));
    btnSignup_.setEnabled(false);

    Runnable runnable = new Runnable() {
      public void run() {
        List<SandboxInfo> sandboxInfoList;
        try {
          // Runs off the UI thread, so no widget is touched here; results and errors are passed
          // back through executeInUIThread.
          String token = NorravioRequestHelper.userSignup(email, password, nickName);
          // A fresh random UUID, turned into a string, names this machine for the new account.
          String machineName = StringUtils.uuidToString(UUID.randomUUID());

          List<Property> toSave = Lists.newArrayList();
          toSave.add(new Property("user_name", email));
          toSave.add(new Property("token", token));
          toSave.add(new Property("machine_name", machineName));
          toSave.add(new Property("app_version", ConfigManager.instance().getVersion()));
          // All four settings are written to the config table in one batch call, after signup has
          // returned the token and before the user info is requested.
          PropertyDAO.batchSave(NorravioDb.instance(), "config", toSave);

          // Each server sandbox entry is wrapped in a SandboxInfo, in server order, for the
          // completion page.
          NorravioRequestHelper.UserInfoBean userInfo = NorravioRequestHelper.getUserInfo();
          sandboxInfoList = Lists.newArrayListWithCapacity(userInfo.sandboxes.size());
          for (NorravioRequestHelper.UserInfoBean.SandboxInfoBean b : userInfo.sandboxes) {
            sandboxInfoList.add(new SandboxInfo(b));
          }

        } catch (final RemoteException e) {
          // Each caught failure is handed to its handler on the UI thread, and the return skips
          // the success step.
          GUIHelper.executeInUIThread(SignupWizardPage.this, new Runnable() {
            public void run() {
              // The window may have been closed while the request ran, so a disposed shell is left
              // alone.
              if (isDisposed()) return;
              handleRemoteException(e);
            }
          });
          return;
        } catch (final RequestException e) {
          GUIHelper.executeInUIThread(SignupWizardPage.this, new Runnable() {
            public void run() {
              if (isDisposed()) return;
              handleRequestException(e);
            }
          });
          return;
        }

        GUIHelper.executeInUIThread(SignupWizardPage.this, new Runnable() {
          @Override
          public void run() {
            if (isDisposed()) return;

            // Opens the completion page with the loaded sandboxes, using the same flag, close,
            // open order as the back button.
            doNotExitApp_ = true;
            CompleteWizardPage completePage =
                new CompleteWizardPage((Shell) getParent(), sandboxInfoList);
            close();
            completePage.open();
            completePage.layout();
          }

        });
      }
    };
    // The returned Future is kept so that the guard at the top of this method can tell whether a
    // request is still in flight.
    this.bgSignUpAndLoadSyncFolderInfoRequest_ = BackgroundExecutor.instance()
                                                                   .submitNoExceptionCatch(runnable);
  }

  /**
   * Handles failures to reach the server: it shows the no-connection message in red and enables
   * sign-up again for a retry.
   */
  private void handleRemoteException(RemoteException e) {
    lblNotification.setText(Translations.getString("SignupWizardPage.others.noConnection"));
    lblNotification.setForeground(lblNotification.getDisplay()
                                                 .getSystemColor(SWT.COLOR_RED));
    btnSignup_.setEnabled(true);
  }

  /**
   * Maps a server reply to a message. The status is tested before the error code, so a 503 reply
   * that carries UserExisted still shows the no-connection text.
   */
  private void handleRequestException(RequestException e) {
    int httpStatus = e.getHttpStatus();

    if (logger_.isDebugEnabled()) {
      logger_.debug("Request exception", e);
    }

    // HTTP_INTERNAL_ERROR is 500, so every 5xx status lands here.
    if (httpStatus >= HttpURLConnection.HTTP_INTERNAL_ERROR) {
      // api server may not work properly
      lblNotification.setText(Translations.getString("SignupWizardPage.others.noConnection"));
      lblNotification.setForeground(SWTResourceManager.getColor(SWT.COLOR_RED));
    } else if ("UserExisted".equals(e.getErrorCode())) {
      lblNotification.setText(Translations.getString("SignupWizardPage.others.accountExists"));
      lblNotification.setForeground(SWTResourceManager.getColor(SWT.COLOR_RED));
    } else if ("IllegalArgument".equals(e.getErrorCode())) {
      lblNotification.setText(Translations.getString("SignupWizardPage.others.invalidSignupInfo"));
      lblNotification.setForeground(SWTResourceManager.getColor(SWT.COLOR_RED));
    } else {
      // Unknown codes are logged at error level, unlike the others, and shown as invalid sign-up
      // information.
      logger_.error("Unexpected signup request exception", e);
      lblNotification.setText(Translations.getString("SignupWizardPage.others.invalidSignupInfo"));
      lblNotification.setForeground(SWTResourceManager.getColor(SWT.COLOR_RED));
    }
    // Every branch ends with sign-up enabled again, so the user can correct the input and
    // resubmit.
    btnSignup_.setEnabled(true);
  }

  private boolean checkEmail(String email) {
    if (Strings.isNullOrEmpty(email)) {
      MessageBox info = new MessageBox(SignupWizardPage.this, SWT.ICON_WARNING | SWT.OK);
      info.setMessage(Translations.getString("SignupWizardPage.others.enterEmailHint"));
      info.setText(Translations.getString("SignupWizardPage.others.invalidSignupInfo"));
      info.open();
      return false;
    }

    if (email.length() < EMAIL_MIN_LENGTH) {
      MessageBox info = new MessageBox(SignupWizardPage.this, SWT.ICON_WARNING | SWT.OK);
      info.setMessage(Translations.getString("SignupWizardPage.others.emailTooShort"));
      info.setText(Translations.getString("SignupWizardPage.others.invalidSignupInfo"));
      info.open();
      return false;
    }

    if (email.length() > EMAIL_MAX_LENGTH) {
      MessageBox info = new MessageBox(SignupWizardPage.this, SWT.ICON_WARNING | SWT.OK);
      info.setMessage(Translations.getString("SignupWizardPage.others.emailTooLong"));
      info.setText(Translations.getString("SignupWizardPage.others.invalidSignupInfo"));
      info.open();
      return false;
    }

    // Catches a likely misspelling of .com with its own message; the test is case-sensitive, so
    // .CON is left to the format check.
    if (email.endsWith(".con")) {
      MessageBox info = new MessageBox(SignupWizardPage.this, SWT.ICON_WARNING | SWT.OK);
      info.setMessage(Translations.getString("SignupWizardPage.others.emailSuffixTypoForCom"));
      info.setText(Translations.getString("SignupWizardPage.others.invalidSignupInfo"));
      info.open();
      return false;
    }

    if (!StringUtils.isEmailAddr(email)) {
      MessageBox info = new MessageBox(SignupWizardPage.this, SWT.ICON_WARNING | SWT.OK);
      info.setMessage(Translations.getString("SignupWizardPage.others.invalidEmailFormat"));
      info.setText(Translations.getString("SignupWizardPage.others.invalidSignupInfo"));
      info.open();
      return false;
    }

    return true;
  }

  /**
   * The match against verifyPwd comes last, so a too-short password reports its length even when
   * the two entries differ; the comparison is exact and case-sensitive.
   */
  private boolean checkPassword(String pwd, String verifyPwd) {
    if (Strings.isNullOrEmpty(pwd)) {
      MessageBox info = new MessageBox(SignupWizardPage.this, SWT.ICON_WARNING | SWT.OK);
      info.setMessage(Translations.getString("SignupWizardPage.others.enterPasswordHint"));
      info.setText(Translations.getString("SignupWizardPage.others.invalidSignupInfo"));
      info.open();
      return false;
    }

    if (pwd.length() < PASSWORD_MIN_LENGTH) {
      MessageBox info = new MessageBox(SignupWizardPage.this, SWT.ICON_WARNING | SWT.OK);
      info.setMessage(Translations.getString("SignupWizardPage.others.passwordTooShort"));
      info.setText(Translations.getString("SignupWizardPage.others.invalidSignupInfo"));
      info.open();
      return false;
    }

    if (pwd.length() > PASSWORD_MAX_LENGTH) {
      MessageBox info = new MessageBox(SignupWizardPage.this, SWT.ICON_WARNING | SWT.OK);
      info.setMessage(Translations.getString("SignupWizardPage.others.passwordTooLong"));
      info.setText(Translations.getString("SignupWizardPage.others.invalidSignupInfo"));
      info.open();
      return false;
    }

    if (!pwd.equals(verifyPwd)) {
      MessageBox info = new MessageBox(SignupWizardPage.this, SWT.ICON_WARNING | SWT.OK);
      info.setMessage(Translations.getString("SignupWizardPage.others.passwordNotMatch"));
      info.setText(Translations.getString("SignupWizardPage.others.invalidSignupInfo"));
      info.open();
      return false;
    }

    return true;
  }

  /**
   * Accepts an empty nickname; otherwise the length limit is checked before the characters are
   * scanned.
   */
  private boolean checkNickName(String nickName) {
    if (Strings.isNullOrEmpty(nickName)) {
      return true;
    }

    if (nickName.length() > NICK_NAME_MAX_LENGTH) {
      MessageBox info = new MessageBox(SignupWizardPage.this, SWT.ICON_WARNING | SWT.OK);
      info.setMessage(Translations.getString("SignupWizardPage.others.nickTooLong"));
      info.setText(Translations.getString("SignupWizardPage.others.invalidSignupInfo"));
      info.open();
      return false;
    }

    // For example, Bob_1 and Jo Ann pass, a.b fails at the dot, and é passes because it lies above
    // 0x7F.
    for (int i = 0; i < nickName.length(); i++) {
      char c = nickName.charAt(i);
      // non-ASCII characters are allowed; ASCII ones must be letters, digits, '-', '_' or ' '
      if (c >= 0 && c <= 0x7F && c != '-' && c != '_' && c != ' ' && (c < '0' || c > '9') &&
          (c < 'a' || c > 'z') && (c < 'A' || c > 'Z')) {
        MessageBox info = new MessageBox(SignupWizardPage.this, SWT.ICON_WARNING | SWT.OK);
        info.setMessage(Translations.getString("SignupWizardPage.others.invalidNick"));
        info.setText(Translations.getString("SignupWizardPage.others.invalidSignupInfo"));
        info.open();
        return false;
      }
    }

    return true;
  }

  @Override
  protected void checkSubclass() {
    // Disable the check that prevents subclassing of SWT
    // components
  }
}
