/*
 * A busy dialog that runs work on a background executor and shows its message window only if the
 * work takes longer than DelayMs. run(obj) starts a one-shot daemon timer and submits the work
 * listener with an Event whose data is obj. If the work has not finished when the timer fires, the
 * dialog opens on the UI thread. When the work ends, even by throwing, a UI-thread callback marks
 * it done, hides the shell, passes the same Event to completedListener and closes the shell. The
 * done flag also stops the user from closing the window early.
 */
package norravio.client.gui.ui;

import com.google.common.base.Strings;

import java.util.Timer;
import java.util.TimerTask;

import norravio.client.common.BackgroundExecutor;
import norravio.client.gui.Translations;
import norravio.client.helper.GUIHelper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public class LoadingDialog extends Dialog {
  private boolean isDone;
  private String msg;
  private Listener workListener;
  private Listener completedListener;
  /**
   * Delay in milliseconds before the dialog appears; it is read when run() is called.
   */
  public int DelayMs = 1000;

  /**
   * Create the dialog.
   */
  public LoadingDialog(Shell parent) {
    this(parent, null);
  }

  public LoadingDialog(Shell parent, String msg) {
    super(parent, SWT.DIALOG_TRIM | GUIHelper.getOnTopFlag());
    setText(Translations.getString("Common.norravio"));
    // The shell is made here, not in open(), so that run() can post to its UI thread before the
    // dialog is ever shown.
    shlLoading = new Shell(getParent(), getStyle());
    this.msg = msg;
  }

  /**
   * Open the dialog.
   * 
   * @return the result
   */
  public Object open() {
    createContents();
    GUIHelper.centerShell(shlLoading);
    if (!Strings.isNullOrEmpty(msg)) {
      lblMsg.setText(msg);
    }
    shlLoading.open();
    shlLoading.layout();
    Display display = getParent().getDisplay();
    // Nested event loop; open() returns only when the shell is disposed, normally by the
    // completion callback in run().
    while (!shlLoading.isDisposed()) {
      if (!display.readAndDispatch()) {
        display.sleep();
      }
    }
    return result;
  }

  protected Object result;
  protected Shell shlLoading;
  private Label lblMsg;

  /**
   * Create contents of the dialog.
   */
  private void createContents() {
    // Fixed layout: the label spans 333 of the 339 pixels at y=38, giving a centred one-line
    // message.
    shlLoading.setSize(339, 120);
    shlLoading.setText(getText());
    
    lblMsg = new Label(shlLoading, SWT.NONE);
    lblMsg.setAlignment(SWT.CENTER);
    lblMsg.setBounds(0, 38, 333, 17);
    lblMsg.setText(Translations.getString("LoadingDialog.lblMsg.text"));
    
    shlLoading.addShellListener(new ShellAdapter() {
      @Override
      public void shellClosed(ShellEvent e) {
        // Close requests are ignored until the work is done.
        if (!LoadingDialog.this.isDone) {
          e.doit = false;
        }
      }
    });
  }

  public void run(final Object obj) {
    isDone = false;
    final Timer timer = new Timer(true);
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        // Cancelling after the single run lets the daemon timer thread end.
        timer.cancel(); //cancel next schedule
        GUIHelper.executeInUIThread(shlLoading, new Runnable() {
          @Override
          public void run() {
            // If the work finished within the delay, the dialog is never opened.
            if (shlLoading.isDisposed() || isDone)
              return;
            LoadingDialog.this.open();
          }
        });
      }
    }, DelayMs);
    BackgroundExecutor.instance().submitNoExceptionCatch(new Runnable() {

      @Override
      public void run() {
        final Event event = new Event();
        event.data = obj;
        // The finally block makes the completion callback run even when the work listener throws.
        try {
          if (workListener != null) {
            workListener.handleEvent(event);
          }
        } finally {
          GUIHelper.executeInUIThread(shlLoading, new Runnable() {

            @Override
            public void run() {
              if (shlLoading.isDisposed())
                return;
              // isDone is set before close() so the shellClosed handler lets the close through.
              isDone = true;
              shlLoading.setVisible(false);
              if (completedListener != null) {
                completedListener.handleEvent(event);
              }
              // The completed listener may have disposed the shell itself.
              if (shlLoading.isDisposed())
                return;
              shlLoading.close();
            }
          });
        }
      }
    });

  }

  public void setWorkListener(Listener listener) {
    this.workListener = listener;
  }

  public void setCompletedListener(Listener listener) {
    this.completedListener = listener;
  }

}
