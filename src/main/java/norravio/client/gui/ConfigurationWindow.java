/*
 * Builds and runs a settings dialog with General, Account, Network and About tabs, used to change
 * client options such as auto start, LAN sync, proxy, file-update notices, safe guard and the
 * experimental build. The constructor builds every widget through createContents and then fills
 * the check boxes from its arguments and from NativeOSHelper. Each check box listener only raises
 * a matching trace flag, and proxy editing is handed to ProxyConfigDelegate. Pressing OK runs
 * applyAllChanges. It applies only the traced settings, writes them under the "config" key group
 * of PropertyDAO, mirrors them in RuntimeContext, and asks for an application restart when LAN
 * sync or the proxy changed.
 */
package norravio.client.gui;

import norravio.client.DAO.NorravioDb;
import norravio.client.DAO.PropertyDAO;
import norravio.client.common.ConfigManager;
import norravio.client.common.Platform;
import norravio.client.connection.EndPointMgr;
import norravio.client.context.RuntimeContext;
import norravio.client.helper.GUIHelper;
import norravio.client.helper.StartParamsHelper;
import norravio.client.nativeos.NativeOSHelper;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class ConfigurationWindow extends Shell {
  private static final Logger logger_ =
      Logger.getLogger(ConfigurationWindow.class);


  private Text txtProxyPort;
  private Text txtProxyAddress;
  private Text txtProxyAccount;
  private Text txtProxyPassword;
  private Button btnOk;
  private Button btnCancel;
  private Button checkBoxIsExperimental;
  private Label lblExperimentalTip;
  private Label lblProxyType;
  private Combo comboProxyType;
  private Label lblProxyHost;
  private Label lblProxyPort;
  private Button checkBoxProxyAuthentication;
  private Label lblProxyAccount;
  private Label lblProxyPassword;
  private Button checkBoxAutoStart;
  private Button checkBoxLANSync;
  private Button checkBoxNotifyOnFilesUpdated;
  private Label lblVersion;
  private Label lblVersionText;
  /**
   * Built in the constructor rather than here because it needs the proxy widgets, which exist only
   * after createContents has run.
   */
  private final ProxyConfigDelegate proxyDelegate_;
  /**
   * Trace flags are raised by the check box listeners when the user clicks, and each apply method
   * clears its flag before acting. A setting whose flag is still false is left untouched on OK,
   * even if its box differs from the stored value.
   */
  private boolean experimentalUserTrace_;
  private boolean autoStartTrace_;
  private boolean lanSyncTrace_;
  private boolean notifyOnFilesUpdatedTrace_;
  private boolean safeGuardTrace_;
  private Text txtPrivateServer;
  private Label lblPrivateAddress;
  private Button btnPrivateServer;
  private AccountInfoComposite accountInfoComposite;
  private Button checkBoxSafeGuard;

  /**
   * Create the shell.
   */
  public ConfigurationWindow(Shell parent, boolean isExperimental, boolean enableLANSync, boolean notifyOnFilesUpdated, boolean enableSafeGuard) {
    super(parent, SWT.CLOSE | SWT.MIN | SWT.TITLE);
    // Must come before any setSelection call below, since every widget field is still null until
    // createContents has run.
    createContents();
    // SWT's setSelection does not fire selection events, so filling the boxes here leaves every
    // trace flag false. Only real user clicks mark a setting for saving.
    checkBoxAutoStart.setSelection(NativeOSHelper.instance().isAutoStartSet());
    checkBoxLANSync.setSelection(enableLANSync);
    checkBoxIsExperimental.setSelection(isExperimental);
    checkBoxNotifyOnFilesUpdated.setSelection(notifyOnFilesUpdated);
    checkBoxSafeGuard.setSelection(enableSafeGuard);
    proxyDelegate_ = new ProxyConfigDelegate(this, comboProxyType, lblProxyHost,
        txtProxyAddress, lblProxyPort, txtProxyPort,
        checkBoxProxyAuthentication, lblProxyAccount, txtProxyAccount,
        lblProxyPassword, txtProxyPassword);
    lblVersionText.setText(ConfigManager.instance().getVersion());
    // The private server controls are created disabled, so they act as a read-only display of the
    // configured web root. With no private server they are hidden entirely.
    if (EndPointMgr.instance().isPrivateServer()) {
      btnPrivateServer.setSelection(true);
      txtPrivateServer.setText(EndPointMgr.instance().getWebRootUrl());
    } else {
      btnPrivateServer.setVisible(false);
      lblPrivateAddress.setVisible(false);
      txtPrivateServer.setVisible(false);
    }
  }

  /**
   * Create contents of the shell.
   */
  protected void createContents() {
    setSize(470, 383);
    setText(Translations.getString("ConfigurationWindow.this.text"));
    setImage(SWTResourceManager.getImage(ConfigurationWindow.class, "/norravio/client/gui/pics/norravio.png"));
    // Centering uses the shell size, so it has to follow setSize.
    GUIHelper.centerShell(this);

    final TabFolder tabFolder = new TabFolder(this, SWT.NONE);

    final TabItem tbtmGeneral = new TabItem(tabFolder, SWT.NONE);
    tbtmGeneral.setText(Translations.getString("ConfigurationWindow.tbtmGeneral.text"));

    TabItem tbtmAccount = new TabItem(tabFolder, SWT.NONE);
    tbtmAccount.setText(Translations.getString("ConfigurationWindow.tbtmNewItem.text"));
    
    // The account panel starts hidden and is shown only the first time its tab is selected,
    // through the tab folder listener further down.
    Composite compositeAccount = new Composite(tabFolder, SWT.NONE);
    accountInfoComposite = new AccountInfoComposite(compositeAccount, SWT.NONE);
    accountInfoComposite.setSize(390, 200);
    accountInfoComposite.setLocation(28, 18);
    accountInfoComposite.setVisible(false);
    tbtmAccount.setControl(compositeAccount);

    final TabItem tbtmNetwork = new TabItem(tabFolder, SWT.NONE);
    tbtmNetwork.setText(Translations.getString("ConfigurationWindow.tbtmNetwork.text"));
    Composite compositeNetwork = new Composite(tabFolder, SWT.NONE);
    tbtmNetwork.setControl(compositeNetwork);

    // The proxy host, port, account and password fields and their labels all start disabled, and
    // the combo starts at "no proxy". Their later state is left to ProxyConfigDelegate.
    lblProxyHost = new Label(compositeNetwork, SWT.NONE);
    lblProxyHost.setAlignment(SWT.RIGHT);
    lblProxyHost.setEnabled(false);
    lblProxyHost.setLocation(20, 60);
    lblProxyHost.setSize(62, 17);
    lblProxyHost.setText(Translations.getString("ConfigurationWindow.lblProxyHost.text"));

    txtProxyAddress = new Text(compositeNetwork, SWT.BORDER);
    txtProxyAddress.setEnabled(false);
    txtProxyAddress.setLocation(97, 55);
    txtProxyAddress.setSize(136, 27);

    lblProxyPort = new Label(compositeNetwork, SWT.NONE);
    lblProxyPort.setAlignment(SWT.RIGHT);
    lblProxyPort.setEnabled(false);
    lblProxyPort.setLocation(242, 60);
    lblProxyPort.setSize(67, 17);
    lblProxyPort.setText(Translations.getString("ConfigurationWindow.lblProxyPort.text"));

    txtProxyPort = new Text(compositeNetwork, SWT.BORDER);
    txtProxyPort.setEnabled(false);
    txtProxyPort.setLocation(324, 55);
    txtProxyPort.setSize(85, 27);

    lblProxyAccount = new Label(compositeNetwork, SWT.NONE);
    lblProxyAccount.setAlignment(SWT.RIGHT);
    lblProxyAccount.setEnabled(false);
    lblProxyAccount.setLocation(20, 133);
    lblProxyAccount.setSize(62, 17);
    lblProxyAccount.setText(Translations.getString("ConfigurationWindow.lblProxyAccount.text"));

    txtProxyAccount = new Text(compositeNetwork, SWT.BORDER);
    txtProxyAccount.setEnabled(false);
    txtProxyAccount.setLocation(97, 128);
    txtProxyAccount.setSize(136, 27);

    lblProxyPassword = new Label(compositeNetwork, SWT.NONE);
    lblProxyPassword.setAlignment(SWT.RIGHT);
    lblProxyPassword.setEnabled(false);
    lblProxyPassword.setLocation(239, 133);
    lblProxyPassword.setSize(70, 17);
    lblProxyPassword.setText(Translations.getString("ConfigurationWindow.lblProxyPassword.text"));

    txtProxyPassword = new Text(compositeNetwork, SWT.BORDER | SWT.PASSWORD);
    txtProxyPassword.setEnabled(false);
    txtProxyPassword.setLocation(324, 128);
    txtProxyPassword.setSize(85, 27);

    lblProxyType = new Label(compositeNetwork, SWT.NONE);
    lblProxyType.setAlignment(SWT.RIGHT);
    lblProxyType.setBounds(20, 27, 62, 17);
    lblProxyType.setText(Translations.getString("ConfigurationWindow.lblProxyType.text"));
    // Read-only, so the user can only pick one of the three items. Index 0 is the translated
    // no-proxy entry, followed by HTTP and SOCKS.
    comboProxyType = new Combo(compositeNetwork, SWT.READ_ONLY);
    comboProxyType.setItems(new String[] {Translations.getString("ConfigurationWindow.others.noProxy"), "HTTP", "SOCKS"});
    comboProxyType.setBounds(97, 24, 136, 25);
    comboProxyType.select(0);
    checkBoxProxyAuthentication = new Button(compositeNetwork, SWT.CHECK);
    checkBoxProxyAuthentication.setEnabled(false);
    checkBoxProxyAuthentication.setLocation(20, 95);
    checkBoxProxyAuthentication.setSize(389, 27);
    checkBoxProxyAuthentication.setText(Translations.getString("ConfigurationWindow.checkBoxProxyAuthentication.text"));
    
    txtPrivateServer = new Text(compositeNetwork, SWT.BORDER);
    txtPrivateServer.setEnabled(false);
    txtPrivateServer.setBounds(97, 234, 295, 27);
    
    lblPrivateAddress = new Label(compositeNetwork, SWT.NONE);
    lblPrivateAddress.setEnabled(false);
    lblPrivateAddress.setText(Translations.getString("ConfigurationWindow.lblPrivateServerAddress.text"));
    lblPrivateAddress.setAlignment(SWT.RIGHT);
    lblPrivateAddress.setBounds(11, 237, 71, 17);
    
    btnPrivateServer = new Button(compositeNetwork, SWT.CHECK);
    btnPrivateServer.setEnabled(false);
    btnPrivateServer.setText(Translations.getString("ConfigurationWindow.btnPrivateServer.text"));
    btnPrivateServer.setBounds(20, 206, 389, 22);

    Composite compositeGeneral = new Composite(tabFolder, SWT.NONE);
    tbtmGeneral.setControl(compositeGeneral);
    
    checkBoxAutoStart = new Button(compositeGeneral, SWT.CHECK);
    checkBoxAutoStart.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        autoStartTrace_ = true;
      }
    });
    checkBoxAutoStart.setBounds(20, 20, 239, 28);
    checkBoxAutoStart.setText(Translations.getString("ConfigurationWindow.checkBoxAutoStart.text"));
    
    // Although it is created among the General options, this box's parent is compositeNetwork, so
    // it appears on the Network tab.
    checkBoxLANSync = new Button(compositeNetwork, SWT.CHECK);
    checkBoxLANSync.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        lanSyncTrace_ = true;
      }
    });
    checkBoxLANSync.setBounds(20, 170, 239, 28);
    checkBoxLANSync.setText(Translations.getString("ConfigurationWindow.checkBoxLANSync.text"));

    checkBoxIsExperimental = new Button(compositeGeneral, SWT.CHECK);
    checkBoxIsExperimental.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        experimentalUserTrace_ = true;
      }
    });
    checkBoxIsExperimental.setBounds(20, 122, 388, 21);
    checkBoxIsExperimental.setText(Translations.getString("ConfigurationWindow.checkBoxIsExperimental.text"));

    lblExperimentalTip = new Label(compositeGeneral, SWT.WRAP);
    lblExperimentalTip.setText(Translations.getString("ConfigurationWindow.lblExperimentalTip.text"));
    lblExperimentalTip.setFont(SWTResourceManager.getFont(Display.getDefault()
        .getSystemFont().getFontData()[0].getName(), Platform.isLinux() ? 8
        : 9, SWT.NORMAL));
    lblExperimentalTip.setBounds(47, 145, 369, 45);
    
    checkBoxNotifyOnFilesUpdated = new Button(compositeGeneral, SWT.CHECK);
    checkBoxNotifyOnFilesUpdated.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent arg0) {
        notifyOnFilesUpdatedTrace_ = true;
      }
    });
    checkBoxNotifyOnFilesUpdated.setText(Translations.getString("ConfigurationWindow.checkBoxNotifyOnFilesUpdated.text"));
    // This default and the one given to the safe guard box are overwritten by the constructor with
    // its arguments.
    checkBoxNotifyOnFilesUpdated.setSelection(false);
    checkBoxNotifyOnFilesUpdated.setBounds(20, 88, 287, 24);
    
    checkBoxSafeGuard = new Button(compositeGeneral, SWT.CHECK);
    checkBoxSafeGuard.setText(Translations.getString("ConfigurationWindow.checkBoxSafeGuard.text"));
    checkBoxSafeGuard.setSelection(true);
    checkBoxSafeGuard.setBounds(20, 53, 239, 28);
    // Unlike the other boxes, this click does not raise its trace flag directly. It goes through
    // onSafeGuardClicked, which asks the user for confirmation first.
    checkBoxSafeGuard.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        onSafeGuardClicked();
      }
    });

    TabItem tbtmAbout = new TabItem(tabFolder, SWT.NONE);
    tbtmAbout.setText(Translations.getString("ConfigurationWindow.tbtmAbout.text"));
    Composite compositeAbout = new Composite(tabFolder, SWT.NONE);
    tbtmAbout.setControl(compositeAbout);
    tabFolder.setBounds(10, 10, 450, 302);
    
    tabFolder.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // Index 1 is the account tab because tab items are indexed in creation order: General 0,
        // Account 1, Network 2, About 3. Adding or reordering tabs would break this check.
        if (tabFolder.getSelectionIndex() == 1) { // AccountInfoComposite
          /* Show account info once its tab is selected */
          if (!accountInfoComposite.getVisible()) {
            accountInfoComposite.setVisible(true);
          }
          
        }
        
      }
    });
    
    Label lblCopyRight = new Label(compositeAbout, SWT.NONE);
    lblCopyRight.setBounds(35, 75, 91, 17);
    lblCopyRight.setText(Translations.getString("ConfigurationWindow.lblCopyRight.text"));
    
    Label lblNorravioTeam = new Label(compositeAbout, SWT.NONE);
    lblNorravioTeam.setBounds(132, 75, 277, 17);
    lblNorravioTeam.setText(Translations.getString("ConfigurationWindow.lblNorravioTeam.text"));
    
    Label lblContectUs = new Label(compositeAbout, SWT.NONE);
    lblContectUs.setText(Translations.getString("ConfigurationWindow.lblContectUs.text"));
    lblContectUs.setBounds(35, 115, 91, 17);
    
    Label lblContactusnutstorenet = new Label(compositeAbout, SWT.NONE);
    lblContactusnutstorenet.setBounds(132, 115, 277, 17);
    lblContactusnutstorenet.setText(Translations.getString("ConfigurationWindow.lblContactusnutstorenet.text"));
    
    lblVersion = new Label(compositeAbout, SWT.NONE);
    lblVersion.setText(Translations.getString("ConfigurationWindow.lblVersion.text"));
    lblVersion.setBounds(35, 35, 91, 17);
    
    lblVersionText = new Label(compositeAbout, SWT.NONE);
    lblVersionText.setBounds(132, 35, 287, 17);
    
    btnCancel = new Button(this, SWT.NONE);
    btnCancel.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // Closing without calling any apply method discards every traced change made in this
        // dialog.
        close();
      }
    });
    btnCancel.setBounds(294, 318, 80, 27);
    btnCancel.setText(Translations.getString("ConfigurationWindow.btnCancel.text"));
    btnCancel.setFocus();
    
    btnOk = new Button(this, SWT.NONE);
    btnOk.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        applyAllChanges();
      }
    });
    btnOk.setBounds(380, 318, 80, 27);
    btnOk.setText(Translations.getString("ConfigurationWindow.btnOk.text"));
    // Makes the Enter key trigger OK, so it runs applyAllChanges as well.
    setDefaultButton(btnOk);
    
    CommandKeyListener.attachListener(this, false);
  }

  @Override
  protected void checkSubclass() {
    // Disable the check that prevents subclassing of SWT components
  }
  
  /**
   * Applies pending changes and then either closes the dialog or requests a restart. LAN sync goes
   * first because its return value starts the restart decision. The proxy step comes next because
   * an invalid proxy aborts the whole apply.
   */
  private void applyAllChanges() {
    boolean bRestart = applyLANSyncChange();
    
    try {
      // The call is kept apart from the || so that applyIfChanged always runs. Written as bRestart
      // || applyIfChanged(), it would be skipped whenever LAN sync had already asked for a
      // restart.
      boolean proxyChanged = proxyDelegate_.applyIfChanged();
      bRestart = bRestart || proxyChanged;      
    } catch (ProxyConfigDelegate.InvalidProxySettingException e) {
      // Invalid proxy input leaves the dialog open and skips the remaining settings. Any LAN sync
      // change has already been written at this point, and its trace flag cleared.
      return;
    }
    
    applyAutoStart();
    applyExperimentalUserChange();
    applyNotifyOnFilesUpdated();
    applySafeGuardChange();
    // Auto start, experimental, notification and safe guard changes take effect without a restart,
    // so only LAN sync or proxy changes reach the restart branch.
    if (!bRestart) {
      close();
    } else {
      // The restart hint is shown only after the restart request succeeds, and then syncExit shuts
      // this process down. If the request fails, the failure is only logged and the dialog stays
      // open.
      if (StartParamsHelper.notifyRestart()) {
        MessageBox info = new MessageBox(ConfigurationWindow.this, SWT.OK
            | SWT.ICON_INFORMATION);
        info.setMessage(Translations.getString("ConfigurationWindow.others.restartHint"));
        info.setText(Translations.getString("ConfigurationWindow.others.willRestart"));
        info.open();
        NorravioGUI.instance().syncExit(false);
      } else {
        logger_.warn("Can not notify the python deamon to restart the java application");
      }
    }
  }

  /**
   * Applies the box state through NativeOSHelper only after the user clicked it. For example, a
   * box that was toggled on and back off still re-applies "disabled".
   */
  private void applyAutoStart() {
    if (autoStartTrace_) {
      autoStartTrace_ = false;
      if (checkBoxAutoStart.getSelection()) {
        NativeOSHelper.instance().enableAutoStart();
      } else {
        NativeOSHelper.instance().disableAutoStart();
      }
    }
  }

  /**
   * Returns true only when the box really differs from the runtime state, which is what triggers a
   * restart. Turning off stores 0 under "enable_lansync", and turning on deletes that key, so a
   * missing key means enabled. Clicking the box twice before OK leaves it equal to the runtime
   * state, so nothing is written and false is returned.
   */
  private boolean applyLANSyncChange() {
    if (lanSyncTrace_) {
      lanSyncTrace_ = false;
      if (!checkBoxLANSync.getSelection()
          && RuntimeContext.getContext().isLANSyncEnabled()) {
        PropertyDAO.save(NorravioDb.instance(), "config",
            "enable_lansync", 0L);
        RuntimeContext.getContext().setLANSyncEnabled(false);
        return true;
      } else if (checkBoxLANSync.getSelection()
          && !RuntimeContext.getContext().isLANSyncEnabled()) {
        PropertyDAO.delete(NorravioDb.instance(), "config",
            "enable_lansync");
        RuntimeContext.getContext().setLANSyncEnabled(true);
        return true;
      }
    }
    return false;
  }

  /**
   * Uses the opposite storage convention from LAN sync. The enabled state is stored as true under
   * "is_experimental", and disabling deletes the key, so a missing key means disabled. The change
   * updates RuntimeContext only and never requests a restart.
   */
  private void applyExperimentalUserChange() {
    if (experimentalUserTrace_) {
      experimentalUserTrace_ = false;
      if (checkBoxIsExperimental.getSelection()) {
        PropertyDAO.save(NorravioDb.instance(), "config", "is_experimental",
            true);
        RuntimeContext.getContext().setUseExperimentalApp(true);
      } else {
        PropertyDAO.delete(NorravioDb.instance(), "config", "is_experimental");
        RuntimeContext.getContext().setUseExperimentalApp(false);
      }
    }
  }

  /**
   * Same convention as LAN sync: unchecked stores 0 under "notify_on_files_updated", and checked
   * deletes the key. Unlike LAN sync, it writes on every traced click without comparing to the
   * runtime state.
   */
  private void applyNotifyOnFilesUpdated() {
    if (notifyOnFilesUpdatedTrace_) {
      notifyOnFilesUpdatedTrace_ = false;
      if (!checkBoxNotifyOnFilesUpdated.getSelection()) {
        PropertyDAO.save(NorravioDb.instance(), "config",
            "notify_on_files_updated", 0L);
        RuntimeContext.getContext().setNotifyOnFilesUpdated(false);
      } else {
        PropertyDAO.delete(NorravioDb.instance(), "config",
            "notify_on_files_updated");
        RuntimeContext.getContext().setNotifyOnFilesUpdated(true);
      }
    }
  }
  
  /**
   * Stores the current box state as a boolean in both cases instead of deleting a key, and does
   * not update RuntimeContext.
   */
  private void applySafeGuardChange() {
    if (safeGuardTrace_) {
      safeGuardTrace_ = false;
      PropertyDAO.save(NorravioDb.instance(), "config", "enable_safe_guard", checkBoxSafeGuard.getSelection());
    }
  }
  
  /**
   * By the time this listener runs, SWT has already flipped the box, so its selection is the
   * action the user is asking for. Enabling or disabling is passed to SafeSettingsDialog, and its
   * result is read as a Boolean.
   */
  private void onSafeGuardClicked() {
    
    boolean isEnableAction = checkBoxSafeGuard.getSelection();
    boolean result = (Boolean)(new SafeSettingsDialog(this, isEnableAction)).open();
    if (result) {
      safeGuardTrace_ = true;
    } else {
      // On refusal the box is reset to its previous state. setSelection fires no event, so this
      // does not re-enter the listener. An earlier confirmed click keeps safeGuardTrace_ set, and
      // applySafeGuardChange then saves the reverted state.
      checkBoxSafeGuard.setSelection(!isEnableAction);
    }
    
  }
}
