/*
 * Closes shells on Command+W and, where permitted, exits the application on Command+Q, by
 * filtering every key-down event on the display. attachListener registers the filter and removes
 * it again when the given shell is disposed.
 */
package norravio.client.gui;

import com.google.common.base.Preconditions;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * A key listener that auto close the shell when the keyboard event comes from
 * the {@link SWT#COMMAND Command} key.
 * <p>
 * Remember to call {@link CommandKeyListener#attachListener(Shell, boolean)} to enable
 * the function.
 */
public class CommandKeyListener implements Listener {

  private final Shell shell_;
  /**
   * Q exits the application only when this flag is set and the focused shell's data is Boolean
   * true.
   */
  private final boolean canExitApp_;

  public CommandKeyListener(Shell shell, boolean canExitApp) {
    this.shell_ = shell;
    this.canExitApp_ = canExitApp;
  }

  @Override
  public void handleEvent(Event event) {
    // stateMask must equal COMMAND exactly, so the shortcut is ignored when another modifier is
    // also held.
    if (event.stateMask == SWT.COMMAND && (event.keyCode == 'w' || event.keyCode == 'q')) {
      if (this.shell_ == null || this.shell_.isDisposed())
        return;

      Shell focusShell = null;
      // The shell acted on is the one holding focus, found by walking up from the focused control
      // to its nearest Shell ancestor, which is not necessarily the shell this listener was
      // attached for. The walk stops at the first Shell found, even when that shell is disposed.
      Control focusControl = this.shell_.getDisplay().getFocusControl();
      if (focusControl != null) {
        if (focusControl instanceof Shell && !focusControl.isDisposed()) {
          ((Shell) focusControl).close();
          return;
        }

        Composite parent = focusControl.getParent();
        while (parent != null) {
          if (parent instanceof Shell) {
            if (!parent.isDisposed()) {
              focusShell = ((Shell) parent);
              if (event.keyCode == 'w') {
                focusShell.close();
              } else if (this.canExitApp_ && event.keyCode == 'q') {
                if (focusShell.getData() != null) {
                  if ((Boolean) focusShell.getData()) {
                    NorravioGUI.instance().syncExit(true);
                  }
                }
              }
            }
            return;
          }
          parent = parent.getParent();
        }
      }
    }
  }

  public static void attachListener(Shell shell, boolean canExitApp) {
    Preconditions.checkNotNull(shell);
    final Listener cmdKeyListener = new CommandKeyListener(shell, canExitApp);
    final Display display = shell.getDisplay();
    // A display filter sees key events for all of the display's shells. The dispose listener
    // removes it together with the shell, and it skips removal when the display is already gone.
    display.addFilter(SWT.KeyDown, cmdKeyListener);
    shell.addListener(SWT.Dispose, new Listener() {
      @Override
      public void handleEvent(Event event) {
        if (!display.isDisposed())
          display.removeFilter(SWT.KeyDown, cmdKeyListener);
      }
    });
  }
}
