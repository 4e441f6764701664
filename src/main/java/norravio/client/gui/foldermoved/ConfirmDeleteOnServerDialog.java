/*
 * Asks the user to confirm deleting the sandbox's folder on the server and runs that delete
 * request. open builds the widgets, then loops until the shell is disposed and returns result.
 * Cancel gives SWT.NO, a successful delete gives SWT.YES and a failed one gives SWT.CANCEL.
 * Closing from the title bar leaves result null. The request runs on the background executor so
 * the UI keeps responding, and its outcome is posted back to the UI thread, which shows any error
 * and closes the shell.
 */
package norravio.client.gui.foldermoved;

import com.google.common.base.Preconditions;

import norravio.client.common.BackgroundExecutor;
import norravio.client.common.NSSandbox;
import norravio.client.connection.RequestException;
import norravio.client.gui.Translations;
import norravio.client.helper.GUIHelper;
import norravio.client.helper.NorravioRequestHelper;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.SWTResourceManager;

public class ConfirmDeleteOnServerDialog extends Dialog {
  private static final Logger logger = Logger.getLogger(ConfirmDeleteOnServerDialog.class);
  private NSSandbox sandbox;
  protected Object result;
  protected Shell shlConfirm;
  private Label label;
  private Button btnCancel;
  private Button btnDelete;

  /**
   * Create the dialog.
   * @param parent
   * @param style
   */
  public ConfirmDeleteOnServerDialog(Shell parent, int style, NSSandbox sandbox) {
    super(parent, style);
    setText(Translations.getString("ConfirmDeleteOnServerDialog.this.text")); //$NON-NLS-1$
    // A null sandbox fails here at construction rather than later inside the background task.
    Preconditions.checkNotNull(sandbox);
    this.sandbox = sandbox;
  }

  /**
   * Open the dialog.
   * @return the result
   */
  public Object open() {
    // Widgets are created on each open call, so every open builds a fresh shell.
    createContents();
    shlConfirm.open();
    shlConfirm.layout();
    Display display = shlConfirm.getDisplay();
    while (!shlConfirm.isDisposed()) {
      if (!display.readAndDispatch()) display.sleep();
    }
    return result;
  }

  /**
   * Create contents of the dialog.
   */
  private void createContents() {
    shlConfirm = new Shell(getParent(), getStyle());
    shlConfirm.setSize(340, 158);
    shlConfirm.setText(Translations.getString("ConfirmDeleteOnServerDialog.shlConfirm.text")); //$NON-NLS-1$

    Canvas picAlarm = new Canvas(shlConfirm, SWT.TRANSPARENT);
    picAlarm.setBounds(20, 32, 32, 32);
    picAlarm.addPaintListener(new PaintListener() {
      @Override
      public void paintControl(PaintEvent e) {
        e.gc.drawImage(
          SWTResourceManager.getImage(getClass(), "/norravio/client/gui/pics/alarm.png"), 0, 0);
      }
    });

    label = new Label(shlConfirm, SWT.WRAP);
    label.setForeground(SWTResourceManager.getColor(SWT.COLOR_RED));
    label.setBounds(60, 30, 264, 34);
    label.setText(Translations.getString("ConfirmDeleteOnServerDialog.label.text")); //$NON-NLS-1$

    btnCancel = new Button(shlConfirm, SWT.NONE);
    btnCancel.setBounds(136, 94, 91, 29);
    btnCancel.setText(Translations.getString("ConfirmDeleteOnServerDialog.btnNewButton.text")); //$NON-NLS-1$
    btnCancel.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // Cancel reports NO, which is kept apart from the CANCEL used for failed deletes.
        result = SWT.NO;
        shlConfirm.close();
      }
    });

    btnDelete = new Button(shlConfirm, SWT.NONE);
    btnDelete.setBounds(233, 94, 91, 29);
    btnDelete.setText(Translations.getString("ConfirmDeleteOnServerDialog.btnDelete.text")); //$NON-NLS-1$
    btnDelete.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        delete();
      }
    });
  }

  private void delete() {
    // The button is relabelled and disabled so the request cannot be sent twice while it runs;
    // every outcome then closes the dialog, so it is never re-enabled.
    btnDelete.setText(Translations.getString("ConfirmDeleteOnServerDialog.others.deleting")); //$NON-NLS-1$
    btnDelete.setEnabled(false);
    // Runs the server request off the UI thread; the runnable catches its own exceptions so each
    // failure is reported to the user.
    BackgroundExecutor.instance().submitNoExceptionCatch(new Runnable() {
      @Override
      public void run() {
        try {
          NorravioRequestHelper.deleteSyncFolder(sandbox.getId(), sandbox.getMagic());
        } catch (final Exception e) {
          if (logger.isDebugEnabled()) {
            logger.debug("delete sync folder failed", e);
          }
          // Widgets may only be touched on the UI thread, so error handling is posted there, and
          // the disposed check covers the dialog having been closed in the meantime.
          GUIHelper.executeInUIThread(shlConfirm, new Runnable() {
            @Override
            public void run() {
              if (shlConfirm.isDisposed()) {
                return;
              }
              if (e instanceof RequestException) {
                RequestException ex = (RequestException) e;
                // Only the SandboxAccessDenied error code gets its own message; every other
                // failure, including exceptions that are not RequestException, falls through to
                // the generic server-connection message.
                if ("SandboxAccessDenied".equals(ex.getErrorCode())) { //$NON-NLS-1$
                  MessageBox msgBox = new MessageBox(shlConfirm, SWT.OK | SWT.ICON_ERROR);
                  msgBox.setText(Translations.getString("Common.norravio")); //$NON-NLS-1$
                  msgBox.setMessage(Translations.getString("ConfirmDeleteOnServerDialog.others.cannotDelete")); //$NON-NLS-1$
                  msgBox.open();
                  result = SWT.CANCEL;
                  shlConfirm.close();
                  return;
                }
              }
              logger.warn(e);
              MessageBox msgBox = new MessageBox(shlConfirm, SWT.OK | SWT.ICON_ERROR);
              msgBox.setText(Translations.getString("Common.norravio")); //$NON-NLS-1$
              msgBox.setMessage(Translations.getString("FileDownloadWindow.other.failedToConnectServer")); //$NON-NLS-1$
              msgBox.open();
              result = SWT.CANCEL;
              shlConfirm.close();
            }
          });
          return;
        }
        // result is set before the close is posted, so open already sees YES once the shell is
        // disposed.
        result = SWT.YES;
        GUIHelper.executeInUIThread(shlConfirm, new Runnable() {
          @Override
          public void run() {
            if (shlConfirm.isDisposed()) {
              return;
            }
            shlConfirm.close();
          }
        });
      }
    });

  }
}
