/*
 * Shows a modal dialog for editing the proxy settings. open builds the widgets, hands them to
 * ProxyConfigDelegate, which fills them from the stored settings, and then runs a nested event
 * loop until the shell is disposed. OK validates and saves through the delegate, reloads the
 * network manager's proxy from storage and closes; a validation failure keeps the dialog open.
 */
package norravio.client.gui;

import norravio.client.connection.NorravioNetManager;
import norravio.client.helper.GUIHelper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ProxySettingDialog extends Dialog {

  protected Object result;
  protected Shell shlProxyconfig;
  private Text txtProxyHost;
  private Text txtProxyPort;
  private Text txtProxyPassword;
  private Text txtProxyAccount;
  private ProxyConfigDelegate proxyDelegate_;
  private Label lblProxyAccount;
  private Label lblProxyPassword;
  private Label lblProxyPort;
  private Label lblProxyHost;
  private Button btnProxyAuthentication;
  private Label lblProxyType;
  private Combo comboProxyType;

  public ProxySettingDialog(Shell parent) {
    super(parent);
  }

  public Object open() {
    // Widgets must exist before the delegate is built, because its constructor reads and fills
    // them.
    createContents();

    proxyDelegate_ =
        new ProxyConfigDelegate(shlProxyconfig, comboProxyType, lblProxyHost, txtProxyHost,
            lblProxyPort, txtProxyPort, btnProxyAuthentication, lblProxyAccount, txtProxyAccount,
            lblProxyPassword, txtProxyPassword);

    shlProxyconfig.open();
    shlProxyconfig.layout();
    Display display = getParent().getDisplay();
    // Blocks the caller, dispatching events, until OK or Cancel disposes the shell.
    while (!shlProxyconfig.isDisposed()) {
      if (!display.readAndDispatch()) {
        display.sleep();
      }
    }
    return result;
  }

  private void createContents() {
    // PRIMARY_MODAL blocks input to the parent shell while the dialog is open.
    shlProxyconfig = new Shell(getParent(), SWT.BORDER | SWT.CLOSE | SWT.PRIMARY_MODAL);
    shlProxyconfig.setSize(390, 314);
    shlProxyconfig.setText(Translations.getString("ProxySettingDialog.shlProxyconfig.text"));

    GUIHelper.centerShell(shlProxyconfig);

    comboProxyType = new Combo(shlProxyconfig, SWT.READ_ONLY);
    // Order must be no proxy, HTTP, SOCKS, because the delegate turns the selection index into a
    // ProxyType through ProxyType.valueOf.
    comboProxyType.setItems(new String[] {Translations.getString("ConfigurationWindow.others.noProxy"), "HTTP",
        "SOCKS"});
    comboProxyType.setBounds(95, 17, 113, 25);
    // Replaced when the delegate selects the stored type.
    comboProxyType.select(0);

    txtProxyHost = new Text(shlProxyconfig, SWT.BORDER);
    txtProxyHost.setBounds(95, 48, 113, 27);

    txtProxyPort = new Text(shlProxyconfig, SWT.BORDER);
    txtProxyPort.setBounds(298, 48, 71, 27);

    btnProxyAuthentication = new Button(shlProxyconfig, SWT.CHECK);
    btnProxyAuthentication.setBounds(10, 94, 171, 22);
    btnProxyAuthentication.setText(Translations.getString("ConfigurationWindow.checkBoxProxyAuthentication.text"));

    txtProxyAccount = new Text(shlProxyconfig, SWT.BORDER);
    txtProxyAccount.setBounds(95, 122, 113, 27);

    // PASSWORD masks the typed characters.
    txtProxyPassword = new Text(shlProxyconfig, SWT.BORDER | SWT.PASSWORD);
    txtProxyPassword.setBounds(298, 122, 71, 27);

    lblProxyType = new Label(shlProxyconfig, SWT.NONE);
    lblProxyType.setText(Translations.getString("ConfigurationWindow.lblProxyType.text"));
    lblProxyType.setAlignment(SWT.RIGHT);
    lblProxyType.setBounds(10, 20, 71, 17);

    lblProxyHost = new Label(shlProxyconfig, SWT.NONE);
    lblProxyHost.setAlignment(SWT.RIGHT);
    lblProxyHost.setBounds(10, 51, 71, 17);
    lblProxyHost.setText(Translations.getString("ConfigurationWindow.lblProxyHost.text"));

    lblProxyAccount = new Label(shlProxyconfig, SWT.NONE);
    lblProxyAccount.setAlignment(SWT.RIGHT);
    lblProxyAccount.setBounds(10, 125, 71, 17);
    lblProxyAccount.setText(Translations.getString("ConfigurationWindow.lblProxyAccount.text"));

    lblProxyPort = new Label(shlProxyconfig, SWT.NONE);
    lblProxyPort.setAlignment(SWT.RIGHT);
    lblProxyPort.setBounds(214, 51, 71, 17);
    lblProxyPort.setText(Translations.getString("ConfigurationWindow.lblProxyPort.text"));

    lblProxyPassword = new Label(shlProxyconfig, SWT.NONE);
    lblProxyPassword.setAlignment(SWT.RIGHT);
    lblProxyPassword.setBounds(214, 125, 71, 17);
    lblProxyPassword.setText(Translations.getString("ConfigurationWindow.lblProxyPassword.text"));

    Button btnOK = new Button(shlProxyconfig, SWT.NONE);
    btnOK.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        ok();
      }
    });
    btnOK.setBounds(289, 244, 80, 27);
    btnOK.setText(Translations.getString("ConfigurationWindow.btnOk.text"));

    Button btnCancel = new Button(shlProxyconfig, SWT.NONE);
    btnCancel.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // Closes without applying, so field edits are dropped and nothing is saved.
        shlProxyconfig.close();
      }
    });
    btnCancel.setBounds(205, 244, 80, 27);
    btnCancel.setText(Translations.getString("ConfigurationWindow.btnCancel.text"));

    // Pressing Enter triggers OK.
    shlProxyconfig.setDefaultButton(btnOK);
  }

  /**
   * On invalid input the delegate has already shown a warning, so returning keeps the dialog open
   * for correction; otherwise the network manager reloads the proxy from storage even when nothing
   * changed.
   */
  private void ok() {
    try {
      proxyDelegate_.applyIfChanged();
    } catch (ProxyConfigDelegate.InvalidProxySettingException ex) {
      return;
    }

    NorravioNetManager.initProxyFromDB();
    shlProxyconfig.close();
  }
}
