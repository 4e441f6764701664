/*
 * Modal SWT dialog that asks for the account password and checks it by logging in again on a
 * background thread. open() builds the widgets, trims them to the enable or disable variant, then
 * runs the event loop until the shell is disposed and returns result. OK rejects empty input,
 * disables itself and hands validPassword to BackgroundExecutor. validCompleted moves the outcome
 * back onto the UI thread, where it either closes the dialog with result true or shows a message
 * in lblError and re-enables OK. Cancel closes with result still false.
 */
package norravio.client.gui;

import com.google.common.base.Strings;

import java.beans.Beans;

import norravio.client.DAO.NorravioDb;
import norravio.client.DAO.PropertyDAO;
import norravio.client.common.BackgroundExecutor;
import norravio.client.common.exceptions.FatalException;
import norravio.client.connection.RemoteException;
import norravio.client.connection.RequestException;
import norravio.client.context.RuntimeContext;
import norravio.client.helper.GUIHelper;
import norravio.client.helper.NorravioRequestHelper;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class SafeSettingsDialog extends Dialog {

  private static final Logger logger = Logger
      .getLogger(SafeSettingsDialog.class);
  
  /**
   * Picks the variant: true keeps the compositeEnable explanation and hides lblDisable; false
   * hides compositeEnable and shrinks the shell.
   */
  private boolean isEnableAction;

  /**
   * Holds a Boolean as Object: false from the constructor, set true only by onAuthSuccesses just
   * before the shell closes.
   */
  protected Object result;
  protected Shell shlPasswordProtect;

  private Button btnOk;
  private Button btnCancel;
  private Text txtPassword;
  private Label lblDisable;
  private Label lblInfo;
  private Composite compositeEnable;
  private Label lblError;


  public SafeSettingsDialog(Shell parent, boolean isEnableAction) {
    super(parent, SWT.DIALOG_TRIM);
    this.isEnableAction = isEnableAction;
    this.result = false;
  }

  /**
   * Blocks the caller until the shell is disposed by OK, Cancel or the window close box.
   * createContents must run before load, because load reads the shell size and the widgets it
   * created.
   */
  public Object open() {
    createContents();
    load();
    shlPasswordProtect.open();
    shlPasswordProtect.layout();
    Display display = getParent().getDisplay();
    while (!shlPasswordProtect.isDisposed()) {
      if (!display.readAndDispatch())
        display.sleep();
    }
    return result;
  }

  private void load() {
    // In a design-time environment the widgets are left as built, so both variants stay visible.
    if (Beans.isDesignTime()) {
      return;
    }

    if(isEnableAction) {
      lblDisable.setVisible(false);
    } else {
      // Disable variant: the 360x257 shell becomes 360x157, reclaiming most of the 141 px that the
      // hidden compositeEnable occupied; the bottom-anchored controls move up with the new bottom
      // edge.
      Point size = shlPasswordProtect.getSize();
      size.y -= 100;
      shlPasswordProtect.setSize(size);
      compositeEnable.setVisible(false);
    }
  }

  private void createContents() {
    shlPasswordProtect = new Shell(getParent(), getStyle());
    shlPasswordProtect.setSize(360, 257);
    shlPasswordProtect.setText(Translations
        .getString("SafeSettingsDialog.shlPasswordProtect.text"));
    shlPasswordProtect.setLayout(new FormLayout());

    // OK is anchored to the bottom-right corner; Cancel, the password field and lblError chain off
    // it, so they follow when load changes the shell height.
    btnOk = new Button(shlPasswordProtect, SWT.NONE);
    FormData fd_btnOk = new FormData();
    fd_btnOk.right = new FormAttachment(100, -10);
    fd_btnOk.bottom = new FormAttachment(100, -10);
    fd_btnOk.width = 90;
    btnOk.setLayoutData(fd_btnOk);
    btnOk.setText(Translations.getString("SafeSettingsDialog.btnOk.text")); //$NON-NLS-1$
    btnOk.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        onBtnOkClicked();
      }
    });
    // Enter in the password field triggers onBtnOkClicked through this default button.
    shlPasswordProtect.setDefaultButton(btnOk);

    btnCancel = new Button(shlPasswordProtect, SWT.NONE);
    FormData fd_btnCancel = new FormData();
    fd_btnCancel.right = new FormAttachment(btnOk, -10, SWT.LEFT);
    fd_btnCancel.bottom = new FormAttachment(btnOk, 0, SWT.BOTTOM);
    fd_btnCancel.width = 90;
    btnCancel.setLayoutData(fd_btnCancel);
    btnCancel.setText(Translations.getString("SafeSettingsDialog.btnCancel.text")); //$NON-NLS-1$
    btnCancel.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        shlPasswordProtect.close();
      }
    });

    // Only the bottom and left are attached, so the field sits 10 px above Cancel whatever the
    // shell height.
    txtPassword = new Text(shlPasswordProtect, SWT.PASSWORD | SWT.BORDER);
    FormData fd_text = new FormData();
    fd_text.bottom = new FormAttachment(btnCancel, -10, SWT.TOP);
    fd_text.left = new FormAttachment(0, 10);
    fd_text.width = 150;
    txtPassword.setLayoutData(fd_text);

    // Spans from the password field to the right edge; setTips writes both progress and error
    // messages here.
    lblError = new Label(shlPasswordProtect, SWT.NONE);
    FormData fd_lblError = new FormData();
    fd_lblError.left = new FormAttachment(txtPassword, 10, SWT.RIGHT);
    fd_lblError.right = new FormAttachment(100, -10);
    fd_lblError.top = new FormAttachment(txtPassword, 4, SWT.TOP);
    lblError.setLayoutData(fd_lblError);

    // Has no layout, so its labels are placed with absolute setLocation/setBounds values.
    compositeEnable = new Composite(shlPasswordProtect, SWT.NONE);
    FormData fd_compositeEnable = new FormData();
    fd_compositeEnable.right = new FormAttachment(0, 344);
    fd_compositeEnable.top = new FormAttachment(0, 10);
    fd_compositeEnable.left = new FormAttachment(0, 10);
    fd_compositeEnable.height = 141;
    compositeEnable.setLayoutData(fd_compositeEnable);
    
    Label lblEnable = new Label(compositeEnable, SWT.NONE);
    lblEnable.setLocation(10, 118);
    lblEnable.setSize(315, 23);
    lblEnable.setText(Translations.getString("SafeSettingsDialog.lblEnable.text"));
    
    lblInfo = new Label(compositeEnable, SWT.NONE);
    lblInfo.setBounds(10, 10, 315, 91);
    lblInfo.setText(Translations.getString("SafeSettingsDialog.lblInfo.text"));
    
    
    lblDisable = new Label(shlPasswordProtect, SWT.NONE);
    FormData fd_lblDisable = new FormData();
    fd_lblDisable.top = new FormAttachment(0, 10);
    fd_lblDisable.left = new FormAttachment(0, 20);
    lblDisable.setLayoutData(fd_lblDisable);
    lblDisable.setText(Translations.getString("SafeSettingsDialog.lblDisable.text"));
    
    // Focus is put back on every activation, so the user can type at once, including after
    // switching away and back.
    shlPasswordProtect.addShellListener(new ShellAdapter() {
      @Override
      public void shellActivated(ShellEvent e) {
        txtPassword.setFocus();
      }
    });
  }


  /**
   * Runs on the background thread; success means userLogin returned normally, and any exception is
   * passed on to validCompleted by the caller. The login name is the stored config user_id when it
   * is non-empty, otherwise the runtime context user name.
   */
  private void validPassword(String password) {
    String userId = PropertyDAO.get(NorravioDb.instance(), "config", "user_id", null);
    String username = Strings.isNullOrEmpty(userId) ? RuntimeContext.getContext()
        .getUserName() : userId;
    NorravioRequestHelper.userLogin(username, password, null);
  }

  /**
   * A null e means success. The work is posted to the UI thread, and it returns early if the
   * dialog was already closed while the request was running.
   */
  private void validCompleted(final Exception e) {
    GUIHelper.executeInUIThread(shlPasswordProtect, new Runnable() {
      @Override
      public void run() {
        if (shlPasswordProtect.isDisposed()) {
          return;
        }

        if (e != null) {
          if (e instanceof RequestException) {
            RequestException ex = (RequestException) e;
            // A status of 500 or above is shown as a connection failure and leaves the typed
            // password in place.
            if (ex.getHttpStatus() >= 500) {
              setTips(
                  Translations.getString("Common.failedToConnectServer"), true);
            } else if ("NeedTwoFactorsAuthentication".equals(ex.getErrorCode()) ||
                "NeedSmsAuthentication".equals(ex.getErrorCode()) ||
                "NeedWechatAuthentication".equals(ex.getErrorCode()) ||
                "NeedSetupTwoFactorsAuth".equals(ex.getErrorCode())) {
              // the password was accepted; only a second factor is pending
              onAuthSuccesses();
              return;
            } else {
              // Any other request error counts as a wrong password: the field is cleared and
              // refocused for another try.
              setTips(
                  Translations
                      .getString("SigninDialog.others.invalidPassword"), true);
              txtPassword.setText("");
              txtPassword.setFocus();
            }
          } else if (e instanceof RemoteException) {
            setTips(Translations.getString("Common.failedToConnectServer"), true);
          } else {
            // Anything that is neither a request nor a remote error is logged and rethrown as
            // FatalException from inside the UI runnable.
            logger.error(e);
            throw new FatalException(e);
          }
          // Every error path that shows a message re-enables OK, which onBtnOkClicked disabled;
          // success closes the shell instead.
          btnOk.setEnabled(true);
          return;
        }
        onAuthSuccesses();
      }
    });
  }

  private void onBtnOkClicked() {
    final String password = txtPassword.getText();
    // Empty input is rejected locally, without a server call, and OK stays enabled.
    if (Strings.isNullOrEmpty(password)) {
      setTips(
          Translations.getString("SafeSettingsDialog.others.invalidInputData"), true);
      return;
    }

    setTips(
        Translations.getString("SafeSettingsDialog.others.authenticating"), false);
    
    // Disabled so a second click cannot start another login while the first one is still
    // outstanding.
    btnOk.setEnabled(false);

    // The password is read into a final local first, because SWT widgets may only be touched on
    // the UI thread and this runnable runs elsewhere.
    BackgroundExecutor.instance().submitNoExceptionCatch(new Runnable() {
      @Override
      public void run() {
        try {
          validPassword(password);
        } catch (Exception e) {
          validCompleted(e);
          return;
        }
        // Placed after the try, so success is reported only when validPassword returned normally
        // and a failure is reported once.
        validCompleted(null);
      }
    });
  }
  
  /**
   * Red marks errors; the default widget foreground marks progress text such as the authenticating
   * notice.
   */
  private void setTips(String msg, boolean isError) {
    lblError.setForeground(SWTResourceManager.getColor(isError ? SWT.COLOR_RED
        : SWT.COLOR_WIDGET_FOREGROUND));
    lblError.setText(msg);
  }

  private void onAuthSuccesses() {
    this.result = true;
    shlPasswordProtect.close();
  }
}
