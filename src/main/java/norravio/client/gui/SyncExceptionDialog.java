/*
 * Shows a small modal dialog saying that syncing hit a problem in a given directory, with the text
 * chosen by the exception type. The constructor creates the shell and stores the directory and
 * type. open() then builds the widgets and runs a local event loop, returning only after the shell
 * is disposed. The buttons open the directory, close the dialog and call asyncPauseSync(false), or
 * only close it.
 */
package norravio.client.gui;

import com.google.common.base.Preconditions;

import norravio.client.common.Platform;
import norravio.client.helper.GUIHelper;
import norravio.client.nativeos.NativeOSHelper;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.SWTResourceManager;

public class SyncExceptionDialog extends Dialog {
  public enum SyncExceptionType {
    E_UNKNOWN, E_NO_WRITE_ACCESS, E_FILE_CHANGED
  };

  /**
   * A mutable holder for a SyncExceptionType that starts at E_UNKNOWN, so one shared reference can
   * carry a value set elsewhere.
   */
  public static class SyncExceptionTypeRef {
    public SyncExceptionType ref = SyncExceptionType.E_UNKNOWN;
  }

  private static final Logger logger_ = Logger.getLogger(SyncExceptionDialog.class);

  protected Shell shConflictWindow;

  private String exceptionDir_;
  private SyncExceptionType syncExceptionType_;

  /**
   * Both arguments must be non-null; Preconditions.checkNotNull throws NullPointerException before
   * any shell is created.
   */
  public SyncExceptionDialog(Shell parent, String exceptionDir, SyncExceptionType exceptionType) {
    super(parent);
    Preconditions.checkNotNull(exceptionDir);
    Preconditions.checkNotNull(exceptionType);
    // On macOS the shell also gets SWT.ON_TOP; on every platform it is primary-modal, which blocks
    // input to its parent.
    if (Platform.isOSX()) {
      this.shConflictWindow = new Shell(getParent(), SWT.CLOSE | SWT.BORDER | SWT.ON_TOP | SWT.PRIMARY_MODAL);
    } else {
      this.shConflictWindow = new Shell(getParent(), SWT.CLOSE | SWT.BORDER | SWT.PRIMARY_MODAL);
    }

    this.shConflictWindow.setText(Translations.getString("SyncExceptionDialog.shTitle"));
    this.exceptionDir_ = exceptionDir;
    this.syncExceptionType_ = exceptionType;
  }

  /**
   * Blocks the caller, pumping display events, until a button or the close box disposes the shell;
   * the widgets are built here rather than in the constructor.
   */
  public void open() {
    createContents();
    shConflictWindow.open();
    shConflictWindow.layout();
    Display display = getParent().getDisplay();
    while (!shConflictWindow.isDisposed()) {
      if (!display.readAndDispatch()) {
        display.sleep();
      }
    }
  }

  public Shell getShell() {
    return this.shConflictWindow;
  }

  private void createContents() {
    shConflictWindow.setImage(SWTResourceManager.getImage(SyncExceptionDialog.class,
                                                          "/norravio/client/gui/pics/norravio.png"));
    shConflictWindow.setSize(430, 160);
    GUIHelper.centerShell(shConflictWindow);

    Composite composite = new Composite(shConflictWindow, SWT.NONE);
    composite.setBounds(25, 35, 53, 45);
    composite.setBackgroundImage(SWTResourceManager.getImage(SyncExceptionDialog.class,
                                                             "/norravio/client/gui/pics/sync_exception_icon.png"));

    Label label = new Label(shConflictWindow, SWT.WRAP);
    label.setBounds(100, 15, 300, 80);

    // Picks one of three translated texts; the default branch logs a warning and leaves the label
    // empty.
    switch (this.syncExceptionType_) {
      case E_UNKNOWN:
        label.setText(Translations.getString("SyncExceptionDialog.label.unknown.text")); break;
      case E_NO_WRITE_ACCESS:
        label.setText(Translations.getString("SyncExceptionDialog.label.no_write_access.text")); break;
      case E_FILE_CHANGED:
        label.setText(Translations.getString("SyncExceptionDialog.label.file_changed.text")); break;
      default:
        logger_.warn("Unswtiched sync exception type: " + this.syncExceptionType_);
        break;
    }

    Button btnOpenDir = new Button(shConflictWindow, SWT.NONE);
    btnOpenDir.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // Opens the stored directory through the native OS helper without closing the dialog, so
        // the user can come back to Finish or Later.
        NativeOSHelper.instance().asyncOpenFileOrURL(exceptionDir_);
      }
    });
    btnOpenDir.setBounds(13, 110, 80, 26);
    btnOpenDir.setText(Translations.getString("SyncExceptionDialog.btnOpenDir.text"));

    Button btnFinish = new Button(shConflictWindow, SWT.NONE);
    btnFinish.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // Closes and then calls asyncPauseSync(false); this call is what separates Finish from
        // Later, which only closes.
        shConflictWindow.close();
        NorravioGUI.instance().asyncPauseSync(false);
      }
    });
    btnFinish.setBounds(250, 110, 80, 26);
    btnFinish.setText(Translations.getString("SyncExceptionDialog.btnFinish.text"));

    Button btnLater = new Button(shConflictWindow, SWT.NONE);
    btnLater.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        shConflictWindow.close();
      }
    });
    btnLater.setBounds(335, 110, 80, 26);
    btnLater.setText(Translations.getString("SyncExceptionDialog.btnLater.text"));
  }
}
