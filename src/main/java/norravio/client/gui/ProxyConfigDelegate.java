/*
 * Binds a set of proxy widgets to the stored proxy settings and writes edits back. The
 * constructor's initFromDB loads the active setting plus stored HTTP and SOCKS settings, selects
 * the combo entry and fills the fields. The combo and checkbox listeners update selectedType and
 * hasCredential and refill the fields from the stored setting of the selected type. applyIfChanged
 * validates the field text, showing a warning box and throwing InvalidProxySettingException on bad
 * input, and saves a new setting only when it differs from the stored one.
 */
package norravio.client.gui;

import com.google.common.base.Preconditions;

import java.net.InetSocketAddress;
import java.net.Proxy;

import norravio.client.common.ProxySetting;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ProxyConfigDelegate {
  private final Shell parent;
  private final Combo comboProxyType;
  private final Label lblProxyAddress;
  private final Text txtProxyAddress;
  private final Label lblProxyPort;
  private final Text txtProxyPort;
  private final Button checkBoxProxyUseCredentials;
  private final Label lblProxyUserName;
  private final Text txtProxyUserName;
  private final Label lblProxyPassword;
  private final Text txtProxyPassword;

  /**
   * Mapped to the combo through ProxyType.valueOf(index) and getValue(), so the combo's item order
   * must match the type values.
   */
  private ProxySetting.ProxyType selectedType = ProxySetting.ProxyType.NoProxy;
  /**
   * Mirrors the checkbox, but is reset from the stored setting of the type on every type change.
   */
  private boolean hasCredential = false;
  
  /**
   * Loaded once in initFromDB; field edits never update these, so switching away from a type and
   * back refills the fields with the stored values.
   */
  private ProxySetting httpProxy = null;
  private ProxySetting socksProxy = null;
  
  public ProxyConfigDelegate(Shell parent, Combo comboProxyType, Label lblProxyAddress,
      Text txtProxyAddress, Label lblProxyPort, Text txtProxyPort,
      Button checkBoxProxyUseCredentials, Label lblProxyUserName, Text txtProxyUserName,
      Label lblProxyPassword, Text txtProxyPassword) {
    this.parent = parent;
    this.comboProxyType = comboProxyType;
    this.lblProxyAddress = lblProxyAddress;
    this.txtProxyAddress = txtProxyAddress;
    this.lblProxyPort = lblProxyPort;
    this.txtProxyPort = txtProxyPort;
    this.checkBoxProxyUseCredentials = checkBoxProxyUseCredentials;
    this.lblProxyUserName = lblProxyUserName;
    this.txtProxyUserName = txtProxyUserName;
    this.lblProxyPassword = lblProxyPassword;
    this.txtProxyPassword = txtProxyPassword;

    // Fills the widgets before the listeners below are attached.
    initFromDB();

    this.comboProxyType.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        int index = ProxyConfigDelegate.this.comboProxyType.getSelectionIndex();
        ProxyConfigDelegate.this.selectedType = ProxySetting.ProxyType.valueOf(index);
        onProxyTypeChanged();
      }
    });

    this.checkBoxProxyUseCredentials.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        ProxyConfigDelegate.this.hasCredential = ProxyConfigDelegate.this.checkBoxProxyUseCredentials.getSelection();
        onProxyHasCredentialChanged();
      }
    });
  }

  private void initFromDB() {
    ProxySetting setting = ProxySetting.loadFromDB();
    // With no stored setting the view falls back to NoProxy without credentials.
    selectedType = setting != null ? setting.getType() : ProxySetting.ProxyType.NoProxy;
    hasCredential = setting != null ? setting.hasCredential() : false;
    httpProxy = ProxySetting.loadSettingsOfProxyType(ProxySetting.ProxyType.HttpProxy);
    socksProxy = ProxySetting.loadSettingsOfProxyType(ProxySetting.ProxyType.SOCKSProxy);
    
    // A programmatic select fires no SWT selection event, so the fields are refreshed explicitly.
    comboProxyType.select(selectedType.getValue());
    onProxyTypeChanged();
  }

  private ProxySetting getSettingsOfProxyType(ProxySetting.ProxyType type) {
    switch (type) {
    case HttpProxy:
      return httpProxy;
    
    case SOCKSProxy:
      return socksProxy;
    
    case NoProxy:
      // NoProxy has no stored record; a fresh default ProxySetting supplies the field contents.
      return new ProxySetting();
      
    default:
      throw new IllegalStateException("unknown proxy type "+ type);
    }
  }
  
  private void onProxyTypeChanged() {
    ProxySetting setting = getSettingsOfProxyType(selectedType);
    // Discards the current checkbox state: switching from HTTP stored with credentials to SOCKS
    // stored without clears the checkbox and empties the user name and password fields.
    hasCredential = setting.hasCredential();
    lblProxyAddress.setEnabled(setting.getType() != ProxySetting.ProxyType.NoProxy);
    txtProxyAddress.setEnabled(setting.getType() != ProxySetting.ProxyType.NoProxy);
    txtProxyAddress.setText(setting.getAddress());
    lblProxyPort.setEnabled(setting.getType() != ProxySetting.ProxyType.NoProxy);
    txtProxyPort.setEnabled(setting.getType() != ProxySetting.ProxyType.NoProxy);
    txtProxyPort.setText(setting.getPort());
    checkBoxProxyUseCredentials.setEnabled(selectedType != ProxySetting.ProxyType.NoProxy);
    checkBoxProxyUseCredentials.setSelection(hasCredential);
    onProxyHasCredentialChanged();
  }

  private void onProxyHasCredentialChanged() {
    // When credentials are on, the fields are filled from the stored setting, so ticking the
    // checkbox restores the stored user name and password rather than anything typed before.
    ProxySetting setting = getSettingsOfProxyType(selectedType);
    lblProxyUserName.setEnabled(hasCredential);
    txtProxyUserName.setEnabled(hasCredential);
    txtProxyUserName.setText(hasCredential ? setting.getUserName() : "");
    lblProxyPassword.setEnabled(hasCredential);
    txtProxyPassword.setEnabled(hasCredential);
    txtProxyPassword.setText(hasCredential ? setting.getPassword() : "");
  }
  
  /**
   * Thrown only after the user has already seen a warning box, so callers only need to abort.
   */
  public static class InvalidProxySettingException extends Exception {
    private static final long serialVersionUID = -9013731828600016675L;

    public InvalidProxySettingException(String msg) {
      super(msg);
    }
  }
  
  /**
   * @return false if nothing changed, true if it is changed and also applied.
   * @throws InvalidProxySettingException
   */
  public boolean applyIfChanged() throws InvalidProxySettingException {
    // May be null when nothing is stored; compared against the new setting at the end.
    ProxySetting currentSetting = ProxySetting.loadFromDB();
    
    boolean isProxyChanged = false;

    if (selectedType == ProxySetting.ProxyType.NoProxy) {
      // Counts as a change only if a stored setting exists with another type; a null stored
      // setting returns false and saves nothing.
      isProxyChanged = currentSetting != null && currentSetting.getType() != ProxySetting.ProxyType.NoProxy;
      if (isProxyChanged) {
        new ProxySetting().saveProxySetting();
      }
      return isProxyChanged;
    }

    String newAddress = txtProxyAddress.getText().trim();
    String newPort = txtProxyPort.getText().trim();
    
    // credentials are taken from the controls, not from the previously stored setting
    String newUserName = txtProxyUserName.getText().trim();
    String newPassword = txtProxyPassword.getText().trim();
    // Credentials count only if the box is ticked and both trimmed values are non-empty; ticked
    // with user name "u" and a blank password gives false.
    boolean newHasCredential = checkBoxProxyUseCredentials.getSelection() &&
        newUserName.length() > 0 && newPassword.length() > 0;

    // Checks run in order: empty host, empty port, number format, then port range and host
    // resolution; each shows its own warning before throwing.
    if (newAddress.isEmpty()) {
      MessageBox info = new MessageBox(parent, SWT.ICON_WARNING | SWT.OK);
      info.setMessage(Translations.getString("ProxyConfigDelegate.error.emptyHost"));
      info.setText(Translations.getString("ProxyConfigDelegate.others.settingError"));
      info.open();
      throw new InvalidProxySettingException("Empty proxy host");
    }

    if (newPort.isEmpty()) {
      MessageBox info = new MessageBox(parent, SWT.ICON_WARNING | SWT.OK);
      info.setMessage(Translations.getString("ProxyConfigDelegate.error.emptyPort"));
      info.setText(Translations.getString("ProxyConfigDelegate.others.settingError"));
      info.open();
      throw new InvalidProxySettingException("Empty proxy port");
    }
    
    try {
      // "80a" throws NumberFormatException and gets the invalidPort message; the socket address
      // constructor throws IllegalArgumentException for a port outside 0..65535, such as 70000,
      // and gets invalidHostOrPort.
      int port = Integer.parseInt(newPort);
      InetSocketAddress socketAddress = new InetSocketAddress(newAddress, port);
      // The constructor tries to resolve the host name; an unresolvable host is rejected. This
      // exception extends Exception, so neither catch below intercepts it.
      if(socketAddress.isUnresolved()){
        MessageBox info = new MessageBox(parent, SWT.ICON_WARNING | SWT.OK);
        info.setMessage(Translations.getString("ProxyConfigDelegate.error.invalidHost"));
        info.setText(Translations.getString("ProxyConfigDelegate.error.invalidProxy"));
        info.open();
        throw new InvalidProxySettingException("Invalid proxy address or port!");
      }
      
      switch (selectedType) {
      case HttpProxy:
        new Proxy(Proxy.Type.HTTP, socketAddress);
        break;

      case SOCKSProxy:
        new Proxy(Proxy.Type.SOCKS, socketAddress);
        break;
      
      default:
        break;
      }
    } catch (NumberFormatException e) {
      MessageBox info = new MessageBox(parent, SWT.ICON_WARNING | SWT.OK);
      info.setMessage(Translations.getString("ProxyConfigDelegate.error.invalidPort"));
      info.setText(Translations.getString("ProxyConfigDelegate.error.invalidProxy"));
      info.open();
      throw new InvalidProxySettingException("Invalid proxy address or port!");
    } catch (IllegalArgumentException e) {
      MessageBox info = new MessageBox(parent, SWT.ICON_WARNING | SWT.OK);
      info.setMessage(Translations.getString("ProxyConfigDelegate.error.invalidHostOrPort"));
      info.setText(Translations.getString("ProxyConfigDelegate.error.invalidProxy"));
      info.open();
      throw new InvalidProxySettingException("Invalid proxy address or port!");
    }

    // Without active credentials the stored user name and password of this type are kept in the
    // new record with the flag false; checkNotNull throws NullPointerException if that type has no
    // stored setting.
    if(!newHasCredential){
      ProxySetting oldSetting = ProxySetting.loadSettingsOfProxyType(selectedType);
      Preconditions.checkNotNull(oldSetting);
      newUserName = oldSetting.getUserName();
      newPassword = oldSetting.getPassword();
    }
    
    ProxySetting newSetting = new ProxySetting(selectedType,
                                               newAddress, newPort,
                                               newHasCredential, newUserName, newPassword);
    // A null stored setting always counts as a change, since equals(null) is false by the Object
    // contract.
    isProxyChanged = ! newSetting.equals(currentSetting);
    if (isProxyChanged) {
      newSetting.saveProxySetting();
      return true;
    }
   
    return false;
  }
}
