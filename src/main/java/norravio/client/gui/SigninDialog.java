/*
 * Shows a modal SWT window that asks for the password of the stored account, sends the login
 * request off the UI thread and reacts to the result back on the UI thread. The constructor
 * resolves the account and creates the shell; open() builds the widgets, sets the title for the
 * mode and runs an event loop until the shell is disposed, then returns result_. Pressing OK runs
 * signinAgain: on success the token is saved and onAuthSuccessed runs, while failures go to
 * handleRemoteException or handleRequestException, which may open a second-factor dialog. The
 * static lastAuthTime is set on each success, shared by every instance and read by needReAuth.
 */
package norravio.client.gui;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import norravio.client.DAO.NorravioDb;
import norravio.client.DAO.PropertyDAO;
import norravio.client.common.BackgroundExecutor;
import norravio.client.common.exceptions.FatalException;
import norravio.client.connection.EndPointMgr;
import norravio.client.connection.RemoteException;
import norravio.client.connection.RequestException;
import norravio.client.helper.GUIHelper;
import norravio.client.helper.NorravioRequestHelper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SigninDialog extends Dialog {

    private static final long AUTH_LIVE_SECONDS = 600;//10min
    /**
     * Future of the pending login request; signinAgain ignores further clicks while it is not
     * done.
     */
    private Future<?> bgRequest_;
    private final String userName_;
    private final OpenMode openMode_;
    /**
     * Static and starting at 0, so with the safe guard on, the first needReAuth call sees a huge
     * elapsed time and returns true.
     */
    private static long lastAuthTime = 0;

    protected Shell shlSignin;
    private Text txtPassword;
    private Label lblNotification;
    private Label lblAccount;
    private Button btnOk;
    private Button btnCancel;
    /**
     * Returned by open(); only onAuthSuccessed sets SWT.OK, so closing the window any other way
     * reports SWT.CANCEL.
     */
    private int result_;
    private Button btnSwitchAccount;

    /**
     * Reauth hides the switch-account button and just closes on success; the other modes show a
     * restart notice after success.
     */
    public static enum OpenMode {AuthFailed, Reauth, Resignin};

    /**
     * Returns false whenever the config flag enable_safe_guard is off, and it defaults to false
     * when unset. Otherwise it compares whole elapsed seconds with a strict greater-than: 601
     * seconds since the last success gives true, exactly 600 gives false.
     */
    public static boolean needReAuth() {

        boolean enableSafeGuard = PropertyDAO.get(NorravioDb.instance(), "config",
                "enable_safe_guard", false);
        if (!enableSafeGuard)
            return false;
        long now = System.currentTimeMillis();
        return TimeUnit.MILLISECONDS.toSeconds(now - lastAuthTime) > AUTH_LIVE_SECONDS;
    }


    /**
     * Prefers config user_id and falls back to user_name only when user_id is null or empty; if
     * both are null, checkNotNull throws. The shell is created here so getShell works before
     * open().
     */
    public SigninDialog(Shell parent, OpenMode openMode) {
        super(parent);

        String account = PropertyDAO.get(NorravioDb.instance(),
            "config", "user_id", null);
        if (Strings.isNullOrEmpty(account)) {
            account = PropertyDAO.get(NorravioDb.instance(),
                "config", "user_name", null);
        }
        Preconditions.checkNotNull(account, "The user name is not set");
        shlSignin = new Shell(getParent(), SWT.PRIMARY_MODAL | SWT.BORDER | SWT.CLOSE | GUIHelper.getOnTopFlag());
        userName_ = account;
        openMode_ = openMode;
        result_ = SWT.CANCEL;
    }

    /**
     * Blocks in a nested event loop until the shell is disposed, whether by Cancel, the close box
     * or the Reauth success path.
     */
    public int open() {
        createContents();
        onLoad();

        shlSignin.open();
        shlSignin.layout();

        Display display = getParent().getDisplay();

        while (!shlSignin.isDisposed()) {
            if (!display.readAndDispatch())
                display.sleep();
        }

        return result_;
    }

    /**
     * Must run after createContents, since the Reauth case hides btnSwitchAccount, which would
     * still be null before it.
     */
    private void onLoad() {
        String title = null;
        switch (openMode_) {
        case AuthFailed:
            title = Translations.getString("SigninDialog.others.signInFailed");
            break;
        case Reauth:
            title = Translations.getString("SigninDialog.others.reauth");
            btnSwitchAccount.setVisible(false);
            break;
        case Resignin:
            title = Translations.getString("SigninDialog.others.signin");
            break;
        default:
            throw new FatalException("unknown open mode: " + openMode_);
        }

        shlSignin.setText(title);
    }

    public Shell getShell() {
        return shlSignin;
    }

    private void createContents() {
        // Widgets use fixed pixel bounds within this 410x189 shell, so any resize needs the bounds
        // below adjusted too.
        shlSignin.setSize(410, 189);
        GUIHelper.centerShell(shlSignin);

        Label lblAccountText = new Label(shlSignin, SWT.NONE);
        lblAccountText.setBounds(27, 25, 61, 17);
        lblAccountText.setText(Translations.getString("SigninWizardPage.lblEmailAddress.text"));

        Label lblPasswordText = new Label(shlSignin, SWT.NONE);
        lblPasswordText.setBounds(27, 61, 68, 17);
        lblPasswordText.setText(Translations.getString("SigninWizardPage.lblPassword.text"));

        txtPassword = new Text(shlSignin, SWT.BORDER | SWT.PASSWORD);
        txtPassword.setBounds(101, 58, 282, 23);

        lblAccount = new Label(shlSignin, SWT.NONE);
        lblAccount.setBounds(101, 25, 293, 17);
        lblAccount.setText(userName_);

        lblNotification = new Label(shlSignin, SWT.CENTER);
        lblNotification.setBounds(27, 102, 367, 17);

        btnCancel = new Button(shlSignin, SWT.NONE);
        btnCancel.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                shlSignin.close();
            }
        });
        btnCancel.setBounds(228, 125, 80, 27);
        btnCancel.setText(Translations.getString("ConfigurationWindow.btnCancel.text"));

        btnOk = new Button(shlSignin, SWT.NONE);
        btnOk.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                signinAgain();
            }
        });
        btnOk.setBounds(314, 125, 80, 27);
        btnOk.setText(Translations.getString("ConfigurationWindow.btnOk.text"));

        // Pressing Enter in the password field triggers OK and therefore signinAgain.
        shlSignin.setDefaultButton(btnOk);

        btnSwitchAccount = new Button(shlSignin, SWT.NONE);
        btnSwitchAccount.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                NorravioGUI.instance().syncSwitchAccount();
            }
        });
        btnSwitchAccount.setText(Translations.getString("SigninDialog.btnSwitchAccount.text"));
        btnSwitchAccount.setBounds(10, 125, 120, 27);

    }


    /**
     * Validates input on the UI thread, then hands the network call to the background executor;
     * results always come back through executeInUIThread.
     */
    private void signinAgain() {
        if (bgRequest_ != null && !bgRequest_.isDone())
            return;

        // An empty password shows a red hint and sends nothing.
        if (txtPassword.getText().isEmpty()) {
            lblNotification.setText(Translations.getString("SigninDialog.others.shouldEnterPassword"));
            lblNotification.setForeground(shlSignin.getDisplay().getSystemColor(SWT.COLOR_RED));
            return;
        } else {
            lblNotification.setText(Translations.getString("SigninDialog.others.sendingRequest"));
            // Restores the normal label colour, since an earlier failure may have left the text
            // red.
            lblNotification.setForeground(lblAccount.getForeground());
        }

        // Stays disabled until a failure handler re-enables it; on success it is never re-enabled.
        btnOk.setEnabled(false);

        // Read here on the UI thread, because SWT widgets may only be touched from that thread,
        // and the background runnable uses this copy.
        final String password = txtPassword.getText();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                String token;
                try {
                    NorravioRequestHelper.UserLoginResponse response =
                        NorravioRequestHelper.userLogin(userName_, password, null);
                    token = response.token;
                } catch (final RemoteException e) {
                    // The user may close the dialog while the request runs, so each UI-thread
                    // callback first checks that the shell still exists.
                    GUIHelper.executeInUIThread(shlSignin, new Runnable() {
                        @Override
                        public void run() {
                            if (shlSignin.isDisposed()) return;
                            handleRemoteException(e);
                        }
                    });
                    return;
                } catch (final RequestException e) {
                    GUIHelper.executeInUIThread(shlSignin, new Runnable() {
                        @Override
                        public void run() {
                            if (shlSignin.isDisposed()) return;
                            handleRequestException(e);
                        }
                    });
                    return;
                }

                // The token is stored from the background thread before the UI is told of success.
                PropertyDAO.save(NorravioDb.instance(), "config", "token", token);
                GUIHelper.executeInUIThread(shlSignin, new Runnable() {
                    @Override
                    public void run() {
                        if (shlSignin.isDisposed())
                            return;
                        onAuthSuccessed();
                    }
                });

            }
        };

        bgRequest_ = BackgroundExecutor.instance().submitNoExceptionCatch(runnable);
    }

    /**
     * Shows a blocking information box, and once it is dismissed asks the main GUI to exit.
     */
    private void notifyAndRestart() {
        MessageBox info = new MessageBox(shlSignin, SWT.ICON_INFORMATION | SWT.OK);
        info.setMessage(Translations.getString("SigninDialog.others.willRestartHint"));
        info.setText(Translations.getString("SigninDialog.others.willRestart"));
        info.open();
        NorravioGUI.instance().syncExit(false);
    }

    /**
     * Records the time for needReAuth and sets the result to OK. In Reauth mode closing the shell
     * makes open() return SWT.OK; the other modes go through the restart notice.
     */
    private void onAuthSuccessed() {
        lastAuthTime = System.currentTimeMillis();
        result_ = SWT.OK;
        if (openMode_ == OpenMode.Reauth) {
            shlSignin.close();
        } else {
            notifyAndRestart();
        }
    }

    /**
     * Any RemoteException is shown as a connection problem, and OK is re-enabled so the user can
     * retry.
     */
    private void handleRemoteException(final RemoteException e) {
        lblNotification.setText(Translations.getString("SigninDialog.others.noConnection"));
        lblNotification.setForeground(lblNotification.getDisplay().getSystemColor(SWT.COLOR_RED));

        btnOk.setEnabled(true);
    }

    /**
     * Status 500 and above is shown like a connection failure; below 500 the error code picks the
     * path. The three second-factor codes count as immediate success in Reauth mode, and in other
     * modes they open the matching dialog with the typed password. Every other code shows the
     * invalid-password text.
     */
    private void handleRequestException(final RequestException e) {
        int httpStatus = e.getHttpStatus();
        // Repeats the caller's disposed check before any widget is touched.
        if (shlSignin.isDisposed()) {
            return;
        }
        if (httpStatus >= 500) {
            lblNotification.setText(Translations.getString("SigninDialog.others.noConnection"));
            lblNotification.setForeground(lblNotification.getDisplay().getSystemColor(SWT.COLOR_RED));
        } else {
            if (e.getErrorCode().equals("NeedTwoFactorsAuthentication")) {
                if (openMode_ == OpenMode.Reauth) {
                    onAuthSuccessed();
                    return;
                }

                // For example, NeedTwoFactorsAuthentication in Resignin mode opens
                // TwofactorAuthDialog on top of this shell. If it returns SWT.OK, onAuthSuccessed
                // runs; otherwise the notification is cleared and OK is re-enabled.
                TwofactorAuthDialog twofactorAuthDialog = new TwofactorAuthDialog(shlSignin, userName_,
                    txtPassword.getText(), false, EndPointMgr.instance().isPrivateServer());
                if (twofactorAuthDialog.open() == SWT.OK) {
                    onAuthSuccessed();
                    return;
                }
                lblNotification.setText("");
            } else if (e.getErrorCode().equals("NeedSmsAuthentication")) {

                if (openMode_ == OpenMode.Reauth) {
                    onAuthSuccessed();
                    return;
                }

                // The phone value that SmsAuthDialog receives comes from the payload built from
                // this exception.
                NorravioRequestHelper.NeedSmsAuthPayload payload =
                    NorravioRequestHelper.NeedSmsAuthPayload.from(e);

                SmsAuthDialog smsAuthDialog = new SmsAuthDialog(shlSignin, userName_,
                    txtPassword.getText(), false, EndPointMgr.instance().isPrivateServer(), payload.phone);
                if (smsAuthDialog.open() == SWT.OK) {
                    onAuthSuccessed();
                    return;
                }
                lblNotification.setText("");
            } else if (e.getErrorCode().equals("NeedWechatAuthentication")) {

                if (openMode_ == OpenMode.Reauth) {
                    onAuthSuccessed();
                    return;
                }

                // Unlike the other two second-factor dialogs, this one is not given the
                // private-server flag.
                WeChatAuthDialog wechatAuthDialog = new WeChatAuthDialog(shlSignin, userName_,
                    txtPassword.getText(), false);

                if (wechatAuthDialog.open() == SWT.OK) {
                    onAuthSuccessed();
                    return;
                }
                lblNotification.setText("");
            } else {
                // DisabledByTeamAdmin adds a warning box, and the invalid-password text is still
                // shown after it closes.
                if (e.getErrorCode().equals("DisabledByTeamAdmin")) {
                    GUIHelper.messageBox(
                        getShell(),
                        Translations.getString("Common.tipsTitle"),
                        Translations.getString("SigninDialog.others.yourAccounIsDisabledByTeamAdmin"),
                        SWT.ICON_WARNING);
                }
                lblNotification.setText(Translations.getString("SigninDialog.others.invalidPassword"));
                lblNotification.setForeground(lblNotification.getDisplay().getSystemColor(SWT.COLOR_RED));
            }
        }

        // Reached on every path that does not end in onAuthSuccessed, so the user can try again.
        btnOk.setEnabled(true);
    }
}
