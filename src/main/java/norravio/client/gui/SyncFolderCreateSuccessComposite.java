/*
 * Shows one of three result panels after a sync folder is set up: a private-folder notice, a share
 * link with a copy button, or an email-sent notice. The constructor builds all three panels over
 * roughly the same area and, outside design time, hides them all. Init then makes the panel for
 * the given Mode visible. setShareLink fills the read-only link field, and the copy button puts
 * that text on the system clipboard, showing a success label afterwards or a warning box if the
 * clipboard cannot be set.
 */
package norravio.client.gui;

import java.beans.Beans;

import norravio.client.common.exceptions.FatalException;
import norravio.client.helper.GUIHelper;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

@SuppressWarnings("all")
public class SyncFolderCreateSuccessComposite extends Composite {
  private static final Logger logger_ = Logger.getLogger(SyncFolderCreateSuccessComposite.class);
  private Text txtShareLink;
  private Button btnCopy;
  private Label lblShareLinkTip;
  private Composite compositeLink;
  private Composite compositeEmail;
  private Label lblTips;
  private Label lblLinkCopySuccess;
  private Label lblSendSuccess;
  private Composite compositePrivate;

  public SyncFolderCreateSuccessComposite(Composite parent, int style) {
    super(parent, style);
    createContents();
    // Hiding is skipped when a GUI builder reports design time, so every panel stays visible there
    // for layout editing.
    if (!Beans.isDesignTime()) {
      compositePrivate.setVisible(false);
      compositeEmail.setVisible(false);
      compositeLink.setVisible(false);
      // The copy-success label starts hidden and is only shown after a copy that did not throw;
      // nothing in this class hides it again, so it stays visible after the first successful copy.
      lblLinkCopySuccess.setVisible(false);
    }
  }

  private void createContents() {
    // Layout is absolute: every size and position in this method is in pixels, with no layout
    // manager.
    this.setSize(450, 280);
    this.setBackground(this.getDisplay().getSystemColor(SWT.COLOR_WHITE));

    // compositePrivate and compositeEmail share the bounds (20, 30, 404, 245), and compositeLink
    // at (10, 85) overlaps them, so only one panel is meant to be visible at a time.
    compositePrivate = new Composite(this, SWT.NONE);
    compositePrivate.setLocation(20, 30);
    compositePrivate.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
    compositePrivate.setSize(404, 245);

    Label lblFolderIsSyncing = new Label(compositePrivate, SWT.NONE);
    lblFolderIsSyncing.setText(Translations.getString("SyncFolderCreateSuccessComposite." +
        "lblFolderIsSyncing.text"));
    // Uses the name of the first FontData of the system font, at 11 points.
    lblFolderIsSyncing.setFont(SWTResourceManager.getFont(this.getDisplay().getSystemFont()
        .getFontData()[0].getName(), 11, SWT.NONE));
    lblFolderIsSyncing.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
    lblFolderIsSyncing.setAlignment(SWT.CENTER);
    lblFolderIsSyncing.setBounds(0, 105, 404, 24);

    Label label_1 = new Label(compositePrivate, SWT.WRAP);
    label_1.setText(Translations.getString("SyncFolderCreateSuccessComposite.label_1.text"));

    label_1.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_GRAY));
    label_1.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
    label_1.setBounds(27, 160, 377, 78);

    Composite picPrivate = new Composite(compositePrivate, SWT.NONE);
    picPrivate.setBounds(145, 10, 113, 78);
    picPrivate.setBackgroundImage(SWTResourceManager.getImage(SyncFolderCreateSuccessComposite.class,
        "/norravio/client/gui/pics/folder_sycing.png"));

    compositeLink = new Composite(this, SWT.NONE);
    compositeLink.setBounds(10, 85, 430, 107);
    compositeLink.setBackground(this.getDisplay().getSystemColor(SWT.COLOR_WHITE));

    txtShareLink = new Text(compositeLink, SWT.BORDER | SWT.READ_ONLY);
    txtShareLink.setBounds(10, 38, 404, 25);

    lblShareLinkTip = new Label(compositeLink, SWT.NONE);
    lblShareLinkTip.setText(Translations.getString("SyncFolderCreateSuccessComposite." +
        "lblShareLinkTip.text"));
    lblShareLinkTip.setBounds(10, 10, 404, 18);
    lblShareLinkTip.setBackground(this.getDisplay().getSystemColor(SWT.COLOR_WHITE));

    btnCopy = new Button(compositeLink, SWT.NONE);
    btnCopy.setText(Translations.getString("SyncFolderCreateSuccessComposite.btnCopy.text"));
    btnCopy.setBounds(334, 69, 80, 27);
    btnCopy.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // A fresh Clipboard is made on each click and disposed in the finally block, so the native
        // handle is released whether the copy succeeds, returns early or rethrows.
        Clipboard clipboard = new Clipboard(getDisplay());
        TextTransfer textTransfer = TextTransfer.getInstance();
        try {
          clipboard.setContents(
              new Object[] { txtShareLink.getText() },
              new Transfer[] { textTransfer });
        } catch (SWTError ex) {
          // The clipboard may be held by another application
          if (ex.code == DND.ERROR_CANNOT_SET_CLIPBOARD) {
            if (logger_.isInfoEnabled()) {
              logger_.info("Clipboard is locked, retry it");
            }

            // The warning box is shown and the method returns before the success label is
            // revealed; any other SWTError code is rethrown below after the clipboard is disposed.
            GUIHelper.messageBox(getShell(),
                Translations.getString("Common.tipsTitle"),
                Translations.getString("SyncFolderWizardWindow.others.copyFailed"),
                SWT.ICON_WARNING | SWT.OK);
            return;
          }
          throw ex;
        } finally {
          clipboard.dispose();
        }
        // Reached only when setContents did not throw.
        lblLinkCopySuccess.setVisible(true);
      }
    });

    lblLinkCopySuccess = new Label(compositeLink, SWT.NONE);
    lblLinkCopySuccess.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
    lblLinkCopySuccess.setBounds(200, 75, 120, 17);
    lblLinkCopySuccess.setText(Translations.getString("SyncFolderCreateSuccessComposite." +
        "lblNewLabel.text"));

    compositeEmail = new Composite(this, SWT.NONE);
    compositeEmail.setBounds(20, 30, 404, 245);
    compositeEmail.setBackground(this.getDisplay().getSystemColor(SWT.COLOR_WHITE));

    Composite picEmail = new Composite(compositeEmail, SWT.NONE);
    picEmail.setBounds(145, 10, 113, 78);
    picEmail.setBackgroundImage(SWTResourceManager.getImage(getClass(),
        "/norravio/client/gui/pics/email_success.png"));

    lblSendSuccess = new Label(compositeEmail, SWT.NONE);
    lblSendSuccess.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
    lblSendSuccess.setAlignment(SWT.CENTER);
    lblSendSuccess.setFont(SWTResourceManager.getFont(Display.getDefault().getSystemFont()
        .getFontData()[0].getName(), 11, SWT.NONE));
    lblSendSuccess.setBounds(0, 105, 404, 24);
    lblSendSuccess.setText(Translations.getString("SyncFolderCreateSuccessComposite.lblNewLabel" +
        ".text_1"));

    lblTips = new Label(compositeEmail, SWT.WRAP);
    lblTips.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_GRAY));
    lblTips.setBounds(27, 160, 367, 78);
    lblTips.setText(Translations.getString("SyncFolderCreateSuccessComposite.lblTips.text"));
    lblTips.setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
  }

  @Override
  protected void checkSubclass() {
  }

  /**
   * Each case only sets one panel visible and never hides the others, so a second call with a
   * different mode leaves two overlapping panels shown. A value outside the three cases ends in
   * FatalException, and a null mode fails at the switch with a NullPointerException.
   */
  public void Init(Mode mode) {
    switch (mode) {
      case Private:
        compositePrivate.setVisible(true);
        break;
      case LinkShare:
        compositeLink.setVisible(true);
        break;
      case EmailShare:
        compositeEmail.setVisible(true);
        break;
      default:
        throw new FatalException("unknown mode: " + mode);
    }
  }

  /**
   * The copy button reads this field at click time, so the link copied is whatever was last set
   * here.
   */
  public void setShareLink(String url) {
    txtShareLink.setText(url);
  }

  /**
   * Chooses which result panel Init reveals.
   */
  public static enum Mode {
    Private, EmailShare, LinkShare
  }
}
