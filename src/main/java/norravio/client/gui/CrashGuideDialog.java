/*
 * Shows a modal dialog after a crash that explains how to report it. The dialog has an error icon,
 * translated tip lines, a button that opens the logs directory and a button that copies the
 * feedback email address to the clipboard. The constructor creates the shell and checks a
 * precondition. open() then builds the widgets and runs a nested event loop, so the caller gets
 * control back only once the dialog's shell is disposed.
 */
package norravio.client.gui;

import com.google.common.base.Preconditions;

import norravio.client.DAO.NorravioDb;
import norravio.client.DAO.Property;
import norravio.client.DAO.PropertyDAO;
import norravio.client.common.DirectoryUtils;
import norravio.client.common.Platform;
import norravio.client.helper.GUIHelper;
import norravio.client.helper.WebUrlHelper;
import norravio.client.nativeos.NativeOSHelper;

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
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.SWTResourceManager;

public class CrashGuideDialog extends Dialog {
  private static final Logger logger_ = Logger.getLogger(CrashGuideDialog.class);

  protected Shell        shlCrashWindow;

  public CrashGuideDialog(Shell parent) {
    super(parent);
    // Reads "user_name" from the "config" table and throws NullPointerException when it is absent;
    // the value is not used after the check, so it only enforces that a user name exists before
    // the dialog can be built.
    Property name = PropertyDAO.get(NorravioDb.instance(), "config", "user_name");
    Preconditions.checkNotNull(name);
    // On OS X the shell is also kept on top; on every platform it is closeable, bordered and
    // primary modal, which blocks input to the parent shell only.
    shlCrashWindow = new Shell(getParent(), Platform.isOSX() ? SWT.CLOSE | SWT.BORDER | SWT.PRIMARY_MODAL | SWT.ON_TOP : SWT.CLOSE | SWT.BORDER | SWT.PRIMARY_MODAL);
    shlCrashWindow.setText(Translations.getString("CrashGuideDialog.shlTitle"));
  }

  /**
   * Open the dialog.
   */
  public void open() {
    createContents();
    shlCrashWindow.open();
    shlCrashWindow.layout();
    Display display = getParent().getDisplay();
    // Dispatches queued events and sleeps while the queue is empty, so open() returns only after
    // the user closes the shell.
    while (!shlCrashWindow.isDisposed()) {
      if (!display.readAndDispatch()) {
        display.sleep();
      }
    }
  }

  public Shell getShell() {
    return shlCrashWindow;
  }

  /**
   * Create contents of the dialog.
   */
  private void createContents() {
    // Widgets are placed with fixed pixel bounds, so any bounds changed below must still fit
    // inside the 596x173 shell size set here.
    shlCrashWindow.setImage(SWTResourceManager.getImage(SyncFolderMngWindow.class, "/norravio/client/gui/pics/norravio.png"));
    shlCrashWindow.setSize(596, 173);
    GUIHelper.centerShell(shlCrashWindow);

    Composite composite = new Composite(shlCrashWindow, SWT.NONE);
    // This small composite exists only to display the error image as its background.
    composite.setBounds(26, 10, 32, 34);
    composite.setBackgroundImage(SWTResourceManager.getImage(CrashGuideDialog.class, "/norravio/client/gui/pics/Error.jpg"));

    Label label = new Label(shlCrashWindow, SWT.NONE);
    label.setBounds(67, 10, 428, 17);
    label.setText(Translations.getString("CrashGuideDialog.label.text"));

    Label lblTip1 = new Label(shlCrashWindow, SWT.NONE);
    lblTip1.setBounds(67, 43, 383, 17);
    lblTip1.setText(Translations.getString("CrashGuideDialog.lblTip1.text"));

    Label lblTip2 = new Label(shlCrashWindow, SWT.NONE);
    lblTip2.setBounds(67, 75, 383, 17);
    String fmt = Translations.getString("CrashGuideDialog.lblTip2.text");
    // The translated tip is a format string whose placeholder receives the feedback email address.
    lblTip2.setText(String.format(fmt, WebUrlHelper.EMAIL_ADDRESS_FEEDBACK));

    Button btnOpenLogsDir = new Button(shlCrashWindow, SWT.NONE);
    btnOpenLogsDir.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // Passes the absolute path of the logs directory to the native OS helper, which opens it.
        NativeOSHelper.instance().asyncOpenFileOrURL(DirectoryUtils.NORRAVIO_LOGS_DIR.getAbsolutePath());
      }
    });
    btnOpenLogsDir.setBounds(456, 42, 102, 27);
    btnOpenLogsDir.setText(Translations.getString("CrashGuideDialog.btnNewButton.text"));

    Button btnCopy = new Button(shlCrashWindow, SWT.NONE);
    btnCopy.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // A clipboard is created on each click and disposed in the finally block, so its native
        // resources are released even when setting the contents throws.
        Clipboard clipboard = new Clipboard(shlCrashWindow.getDisplay());
        TextTransfer textTransfer = TextTransfer.getInstance();
        try {
          clipboard.setContents(new Object[] {
              WebUrlHelper.EMAIL_ADDRESS_FEEDBACK
          }, new Transfer[] { textTransfer });
        } catch (SWTError ex) {
          // A busy clipboard only logs at info level and the copy is lost until the user clicks
          // again; any other SWTError is rethrown after the clipboard is disposed.
          if (ex.code == DND.ERROR_CANNOT_SET_CLIPBOARD) {
            if (logger_.isInfoEnabled())
              logger_.info("Clipboard is locked, retry it");
          } else {
            throw ex;
          }
        } finally {
          clipboard.dispose();
        }
      }
    });
    btnCopy.setBounds(456, 75, 102, 27);
    btnCopy.setText(Translations.getString("CrashGuideDialog.btnNewButton_1.text"));

    Label lblText = new Label(shlCrashWindow, SWT.NONE);
    lblText.setBounds(67, 110, 383, 17);
    lblText.setText(Translations.getString("CrashGuideDialog.lblNewLabel_1.text"));
  }
}
