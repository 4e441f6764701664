/*
 * Shows the version history of one synced file in a table and lets the user open a download dialog
 * for one of its versions. Each time the shell is shown, loadHistory fetches the history on a
 * background thread, unless an earlier fetch is still running. The result goes back to the UI
 * thread, where it either fills the table or puts a red error text in the notification label.
 * Selecting a row enables the Download button only for versions that getSelectedVersion accepts.
 * The button and a double-click both lead to downloadSelectedVersion, which opens
 * FileDownloadWindow for that version.
 */
package norravio.client.gui.contextmenu;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import norravio.client.common.BackgroundExecutor;
import norravio.client.common.BasicUtils;
import norravio.client.common.FileVersionObjectInfo;
import norravio.client.common.FileVersionObjectInfo.OperationType;
import norravio.client.common.NorravioPath;
import norravio.client.common.StringUtils;
import norravio.client.connection.RemoteException;
import norravio.client.connection.RequestException;
import norravio.client.context.RuntimeContext;
import norravio.client.gui.CommandKeyListener;
import norravio.client.gui.PicturesManager;
import norravio.client.gui.Translations;
import norravio.client.helper.GUIHelper;
import norravio.client.helper.NorravioRequestHelper;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.wb.swt.SWTResourceManager;

public class FileHistoryWindow extends Shell {
  private static final Logger logger_ = Logger.getLogger(FileHistoryWindow.class);
  private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm";

  private final NorravioPath nsPath_;
  private Label lblNotification;
  private Table table;
  private Button btnDownload;
  private Future<?> bgRequest_;

  /**
   * Create the shell.
   */
  public FileHistoryWindow(Shell parent, NorravioPath nsPath) {
    // Without SWT.RESIZE or SWT.MAX the user cannot resize the shell, so it keeps the 560x360 size
    // that createContents sets.
    super(parent, SWT.CLOSE | SWT.TITLE | SWT.MIN);
    nsPath_ = nsPath;
    createContents();
  }

  /**
   * SWT's Shell throws when it is subclassed outside SWT unless checkSubclass is overridden, so
   * this empty override is what lets the class extend Shell.
   */
  @Override
  protected void checkSubclass() {
  }

  /**
   * Create contents of the shell.
   */
  protected void createContents() {
    setImage(SWTResourceManager.getImage(FileHistoryWindow.class, PicturesManager.NORRAVIO_PIC));
    setText(Translations.getString("FileHistoryWindow.this.text") + nsPath_.getName());
    setSize(560, 360);
    GUIHelper.centerShell(this);
    setLayout(new FormLayout());

    lblNotification = new Label(this, SWT.NONE);
    FormData fd_lblNotification = new FormData();
    fd_lblNotification.top = new FormAttachment(0, 10);
    fd_lblNotification.left = new FormAttachment(0, 10);
    fd_lblNotification.right = new FormAttachment(100, -10);
    lblNotification.setLayoutData(fd_lblNotification);
    lblNotification.setText(Translations.getString("FileHistoryWindow.lblNotification.text"));

    btnDownload = new Button(this, SWT.NONE);
    FormData fd_btnDownload = new FormData();
    fd_btnDownload.bottom = new FormAttachment(100, -10);
    fd_btnDownload.right = new FormAttachment(100, -10);
    btnDownload.setLayoutData(fd_btnDownload);
    btnDownload.setText(Translations.getString("FileHistoryWindow.btnDownload.text"));
    // The button stays disabled until the table's selection listener finds a version that can be
    // downloaded.
    btnDownload.setEnabled(false);
    btnDownload.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        downloadSelectedVersion();
      }
    });

    // SWT.SINGLE allows at most one selected row, which matches the length check in
    // getSelectedVersion.
    table = new Table(this, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE);
    FormData fd_table = new FormData();
    // The table is attached to the label above and the button below, so it takes all the height
    // between them.
    fd_table.top = new FormAttachment(lblNotification, 10);
    fd_table.left = new FormAttachment(0, 10);
    fd_table.right = new FormAttachment(100, -10);
    fd_table.bottom = new FormAttachment(btnDownload, -10);
    table.setLayoutData(fd_table);
    table.setHeaderVisible(true);
    table.setLinesVisible(true);
    // The order of these columns must match the order of the texts that showVersions sets on each
    // row.
    addColumn(Translations.getString("FileHistoryWindow.tblclmnVersion.text"), 60);
    addColumn(Translations.getString("FileHistoryWindow.tblclmnOperation.text"), 90);
    addColumn(Translations.getString("FileHistoryWindow.tblclmnEditor.text"), 150);
    addColumn(Translations.getString("FileHistoryWindow.tblclmnTime.text"), 130);
    addColumn(Translations.getString("FileHistoryWindow.tblclmnSize.text"), 80);
    table.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // This is checked again on every selection change, so selecting a Delete or Purge entry
        // disables the button again.
        btnDownload.setEnabled(getSelectedVersion() != null);
      }

      @Override
      public void widgetDefaultSelected(SelectionEvent e) {
        // Default selection (a double-click or Enter) goes through the same check, so it does
        // nothing on a deleted or purged version.
        downloadSelectedVersion();
      }
    });

    // The history is loaded on the Show event rather than in the constructor, and it is loaded
    // again each time the shell is shown.
    addListener(SWT.Show, new Listener() {
      @Override
      public void handleEvent(Event event) {
        loadHistory();
      }
    });
    CommandKeyListener.attachListener(this, false);
  }

  private void addColumn(String text, int width) {
    TableColumn column = new TableColumn(table, SWT.NONE);
    column.setText(text);
    column.setWidth(width);
  }

  private void loadHistory() {
    // This guard runs on the UI thread and keeps repeated Show events from starting a second
    // request while one is still pending.
    if (bgRequest_ != null && !bgRequest_.isDone()) {
      return;
    }
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        String errMsg;
        try {
          // The network call runs on the background thread so the UI thread is not blocked while
          // it waits.
          final List<FileVersionObjectInfo> versions =
              NorravioRequestHelper.getFileHistory(nsPath_);
          // Widgets may only be touched on the UI thread, and the isDisposed check covers a window
          // that was closed before the request finished.
          GUIHelper.executeInUIThread(FileHistoryWindow.this, new Runnable() {
            @Override
            public void run() {
              if (isDisposed())
                return;
              showVersions(versions);
            }
          });
          // Returning here skips the error reporting below, which only a caught exception reaches.
          return;
        } catch (RemoteException e) {
          logger_.info("Can not establish connection to the server", e);
          errMsg = Translations.getString("Common.failedToConnectServer");
        } catch (RequestException e) {
          logger_.info("Request exception", e);
          // An internal server error is shown as a connection failure and an unauthorized request
          // as the sign-in failure text. Any other error shows the exception's own message.
          if (e.isInternalError()) {
            errMsg = Translations.getString("Common.failedToConnectServer");
          } else if (e.isUnauthorized()) {
            errMsg = Translations.getString("FileDownloadWindow.other.authFailed");
          } else {
            errMsg = e.getMessage();
          }
        }
        // errMsg is assigned in several branches, so the anonymous class needs this final copy of
        // it.
        final String errMsg2 = errMsg;
        GUIHelper.executeInUIThread(FileHistoryWindow.this, new Runnable() {
          @Override
          public void run() {
            if (isDisposed())
              return;
            lblNotification.setText(errMsg2);
            lblNotification.setForeground(SWTResourceManager.getColor(SWT.COLOR_RED));
          }
        });
      }
    };
    // The Future is kept only so that the guard at the top can tell whether this request is still
    // running.
    bgRequest_ = BackgroundExecutor.instance().submitNoExceptionCatch(runnable);
  }

  private void showVersions(List<FileVersionObjectInfo> versions) {
    // On success the path of the file replaces the initial notification text or an earlier error.
    lblNotification.setText(nsPath_.toAbsolutePath().getAbsolutePath());
    // Clearing the table first keeps rows from being duplicated when the shell is shown again.
    table.removeAll();
    for (FileVersionObjectInfo version : versions) {
      TableItem item = new TableItem(table, SWT.NONE);
      // The row keeps its version object, and getSelectedVersion reads it back from there.
      item.setData(version);
      // The time from the server is in seconds and is converted to milliseconds for Date. For
      // example, 90 becomes 90000 ms.
      item.setText(new String[] {
          Long.toString(version.GetVersion()),
          FileVersionObjectInfo.getOperationText(version.getOpType()),
          getEditorText(version),
          new SimpleDateFormat(TIME_FORMAT).format(
              new Date(TimeUnit.SECONDS.toMillis(version.getTime()))),
          BasicUtils.toShortFormatStorageSize(version.getSize())
      });
    }
  }

  private static String getEditorText(FileVersionObjectInfo version) {
    // When the editor is the signed-in user, the row shows a translated "myself" text instead of
    // the account.
    if (RuntimeContext.getContext().getUserName().equals(version.getEditorAccount())) {
      return Translations.getString("FileHistoryWindow.other.myself");
    }
    return StringUtils.getFriendlyAccount(version.getEditorAccount(), version.getEditorNickname());
  }

  /**
   * @return the selected version, or null when nothing or a version without content is selected
   */
  private FileVersionObjectInfo getSelectedVersion() {
    TableItem[] selection = table.getSelection();
    // A selection of any length other than one, including an empty one, counts as no version.
    if (selection.length != 1) {
      return null;
    }
    FileVersionObjectInfo version = (FileVersionObjectInfo) selection[0].getData();
    OperationType op = version.getOpType();
    // Delete and Purge entries have no content to download, so they count as not selected.
    return op == OperationType.Delete || op == OperationType.Purge ? null : version;
  }

  private void downloadSelectedVersion() {
    FileVersionObjectInfo version = getSelectedVersion();
    if (version == null) {
      return;
    }
    FileDownloadWindow dialog = new FileDownloadWindow(this, nsPath_, version.GetVersion(),
        version.getSize());
    // The dialog is only opened, and then brought to the front, when load() returns true.
    if (dialog.load()) {
      dialog.open();
      dialog.forceActive();
    }
  }
}
