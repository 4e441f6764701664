/*
 * Collects a sync folder's name and optional description on a fixed-layout white panel. The
 * description box doubles as a placeholder: when given no text it shows grey example text and
 * descTipShowing_ records that. A focus listener clears the placeholder on first focus, and
 * getSyncFolderDesc returns an empty string while the flag is set. setDefaultSandbox turns name
 * editing off or on.
 */
package norravio.client.gui;

import com.google.common.base.Strings;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

@SuppressWarnings("all")
public class SyncFolderDescComposite extends Composite {
  private Text txtName;
  private Text txtDesc;
  private Label lblDescription;

  /**
   * True while txtDesc holds the grey example rather than user text; every write to txtDesc in
   * this class sets or clears it.
   */
  private boolean descTipShowing_;
  private boolean defaultSandbox_;

  /**
   * Create the composite.
   * 
   * @param parent
   */
  public SyncFolderDescComposite(Composite parent) {
    super(parent, SWT.NONE);
    createContents();
  }

  public void setDefaultSandbox(boolean defaultSandbox) {
    defaultSandbox_ = defaultSandbox;
    txtName.setEnabled(!defaultSandbox_);
  }

  private void createContents() {
    setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));

    Label lblNewLabel = new Label(this, SWT.WRAP);
    lblNewLabel.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
    lblNewLabel.setBounds(20, 20, 411, 44);
    lblNewLabel.setText(Translations.getString("SyncFolderDescComposite.lblNewLabel" +
        ".text"));

    Label lblNewLabel_1 = new Label(this, SWT.NONE);
    lblNewLabel_1.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
    lblNewLabel_1.setBounds(20, 81, 63, 17);
    lblNewLabel_1.setText(Translations.getString("SyncFolderDescComposite.lblNewLabel_1" +
        ".text"));

    txtName = new Text(this, SWT.BORDER);
    txtName.setBounds(122, 78, 307, 23);
    if (defaultSandbox_) {
      txtName.setEnabled(false);
    }

    lblDescription = new Label(this, SWT.NONE);
    lblDescription.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
    lblDescription.setBounds(20, 120, 98, 17);
    lblDescription.setText(Translations.getString("SyncFolderDescComposite.lblDescription" +
        ".text"));

    txtDesc = new Text(this, SWT.BORDER | SWT.WRAP | SWT.MULTI | SWT.V_SCROLL);
    txtDesc.setBounds(123, 117, 307, 140);
    // Clear the placeholder text once the user starts editing
    txtDesc.addFocusListener(new FocusAdapter() {
      @Override
      public void focusGained(FocusEvent e) {
        if (descTipShowing_) {
          txtDesc.setText("");
          // Switches from the grey placeholder colour back to normal text by borrowing the label's
          // foreground colour.
          txtDesc.setForeground(lblDescription.getForeground());
          descTipShowing_ = false;
        }
      }
    });
    // Puts the description box into the placeholder state from the start.
    setSyncFolderDesc("");

    Label lblnotRequired = new Label(this, SWT.NONE);
    lblnotRequired.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
    lblnotRequired.setBounds(20, 140, 98, 17);
    lblnotRequired.setText(Translations.getString("SyncFolderDescComposite" +
        ".lblnotRequired" +
        ".text"));
  }

  public void setSyncFolderName(String name) {
    txtName.setText(name);
  }

  public String getSyncFolderName() {
    return txtName.getText();
  }

  public void setSyncFolderDesc(String desc) {
    // Null or empty input, checked with Guava, shows the placeholder instead. For example,
    // setSyncFolderDesc("") shows the example in grey (128, 128, 128), and getSyncFolderDesc then
    // returns "" until the user focuses the box.
    if (!Strings.isNullOrEmpty(desc)) {
      txtDesc.setText(desc);
      txtDesc.setForeground(lblDescription.getForeground());
      descTipShowing_ = false;
    } else {
      txtDesc.setText(Translations.getString("SyncFolderDescComposite.others.descExample"));
      txtDesc.setForeground(SWTResourceManager.getColor(128, 128, 128));
      descTipShowing_ = true;
    }
  }

  public String getSyncFolderDesc() {
    // Keeps the example text from ever being returned as a real description; once the placeholder
    // is cleared, the typed text is returned as is, including an empty string.
    if (descTipShowing_) {
      return "";
    }

    return txtDesc.getText();
  }
}
