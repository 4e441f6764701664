/*
 * Runs a modal SWT dialog that shows up to two stored user accounts as custom-painted panels and
 * reports what the user chose. open builds the shell, runs the event loop until the shell is
 * disposed, and returns the result set by a handler, or Cancel if none was set. Clicking a panel
 * switches to that account and returns Selected. Clicking its trash icon asks for confirmation,
 * deletes the account's data, removes it from the shared list, and then either rebuilds the panels
 * or returns New when no account is left. The new-user button returns New unless two accounts
 * already exist.
 */
package norravio.client.gui;

import com.google.common.base.Preconditions;

import java.beans.Beans;
import java.util.List;

import norravio.client.common.BasicUtils;
import norravio.client.common.DirectoryUtils;
import norravio.client.gui.ui.ExButton;
import norravio.client.gui.ui.PicButton;
import norravio.client.helper.GUIHelper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.SWTResourceManager;

public class UserSelecterDialog extends Dialog {
  /**
   * The constructor stores the caller's list without copying it, so deletions made here also
   * shrink the caller's list. The list must allow remove and must not be empty when the panels are
   * built.
   */
  private List<DirectoryUtils.UserDataPath> userDataPaths;
  /**
   * Stays null until selectUser, deleteUser or addUser sets it; open maps null, for example when
   * the window is closed from its title bar, to Cancel.
   */
  protected Choice result;
  protected Shell shlSwitchUser;
  private Label lblAllUser;
  private UserPanel userPanel1;
  private UserPanel userPanel2;
  private PicButton btnNewUser;
  /**
   * Checked by addUser. It also matches updateUserPanel, which only ever builds two panel slots.
   */
  private static final int MAX_ACCOUNT_NUMBER = 2;

  /**
   * Create the dialog.
   */
  public UserSelecterDialog(Shell parent, int style, List<DirectoryUtils.UserDataPath> userDataPaths) {
    super(parent, style);
    this.userDataPaths = userDataPaths;
  }

  /**
   * Open the dialog.
   * 
   * @return the result
   */
  public Choice open() {
    // The shell is created anew on each call, so every open call starts with fresh widgets.
    createContents();
    GUIHelper.centerShell(shlSwitchUser, false);
    shlSwitchUser.open();
    shlSwitchUser.layout();
    Display display = getParent().getDisplay();
    // Standard SWT modal loop: open blocks here until a handler calls close or the user closes the
    // window, and only then is result read.
    while (!shlSwitchUser.isDisposed()) {
      if (!display.readAndDispatch()) {
        display.sleep();
      }
    }
    return result == null ? Choice.Cancel : result;
  }

  /**
   * Create contents of the dialog.
   */
  private void createContents() {
    shlSwitchUser = new Shell(getParent(), getStyle());
    shlSwitchUser.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
    shlSwitchUser.setImage(SWTResourceManager.getImage(getClass(),
        "/norravio/client/gui/pics/norravio.png"));
    shlSwitchUser.setSize(400, 350);
    shlSwitchUser.setText(Translations.getString("UserSelecterDialog.shlSwitchUser.text")); //$NON-NLS-1$


    lblAllUser = new Label(shlSwitchUser, SWT.NONE);
    lblAllUser.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
    lblAllUser.setBounds(20, 16, 140, 17);
    lblAllUser.setText(Translations.getString("UserSelecterDialog.lblAllUser.text")); //$NON-NLS-1$

    btnNewUser = new PicButton(shlSwitchUser, SWT.NONE);
    btnNewUser.setNormalImage(SWTResourceManager.getImage(getClass(),
        PicturesManager.getNewSignInBtn(ExButton.HoverState.Normal)));
    btnNewUser.setHoverImage(SWTResourceManager.getImage(getClass(),
        PicturesManager.getNewSignInBtn(ExButton.HoverState.Hover)));
    btnNewUser.setPressImage(SWTResourceManager.getImage(getClass(),
        PicturesManager.getNewSignInBtn(ExButton.HoverState.Press)));
    // The button is centred horizontally in the 400-pixel shell: a width of 244 gives x = (400 -
    // 244) / 2 = 78, and the Chinese width of 200 gives x = 100.
    int width = BasicUtils.isChinese() ? 200 : 244;
    btnNewUser.setBounds((shlSwitchUser.getSize().x - width) / 2, 255, width, 45);
    btnNewUser.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        addUser();
      }
    });

    // Design-time editors have no real account list, so panel building is skipped there.
    if (!Beans.isDesignTime()) {
      updateUserPanel();
    }
  }

  /**
   * This method maybe called many time, even if user did nothing that should removed an UI
   * component. It will be called when: user delete an account, and just one account left: 1 ->
   * 0(this should not happen); user delete one account, and there are two account: 2 -> 1;
   */
  private void updateUserPanel() {
    if (Beans.isDesignTime()) {
      return;
    }

    // Throws IllegalStateException on an empty list; deleteUser closes the dialog instead of
    // calling here once the last account is gone.
    Preconditions.checkState(!userDataPaths.isEmpty());
    // Both listeners read the account's UserDataPath from event.data, which UserPanel's mouseUp
    // fills from the panel's getData.
    Listener selectionListener = new Listener() {

      public void handleEvent(Event event) {
        DirectoryUtils.UserDataPath tmp = (DirectoryUtils.UserDataPath) event.data;
        selectUser(tmp);
      }

    };

    Listener deleteListener = new Listener() {

      public void handleEvent(Event event) {
        DirectoryUtils.UserDataPath tmp = (DirectoryUtils.UserDataPath) event.data;
        deleteUser(tmp);
      }

    };

    // Old panels are disposed before new ones are built, so a deleted account's panel disappears.
    // When the count drops from 2 to 1, userPanel2 is disposed and not recreated.
    for (UserPanel userPanel : new UserPanel[] { userPanel1, userPanel2 }) {
      if (userPanel != null && !userPanel.isDisposed()) {
        userPanel.dispose();
      }
    }

    DirectoryUtils.UserDataPath userData = userDataPaths.get(0);
    userPanel1 = new UserPanel(shlSwitchUser, userData);
    userPanel1.setLocation(20, 50);
    // Only the first panel draws the check icon and the highlighted account text.
    userPanel1.setFirst(true);
    userPanel1.setSelectionListener(selectionListener);
    userPanel1.setDeleteListener(deleteListener);

    if (userDataPaths.size() > 1) {
      userData = userDataPaths.get(1);
      userPanel2 = new UserPanel(shlSwitchUser, userData);
      // The first panel sits at y = 50 and is 60 pixels high, so y = 110 places the second
      // directly below it.
      userPanel2.setLocation(20, 110);
      userPanel2.setSelectionListener(selectionListener);
      userPanel2.setDeleteListener(deleteListener);
    }
  }

  private void selectUser(DirectoryUtils.UserDataPath dataPath) {
    // The switch happens before result is set and the shell closes, so a Selected result means the
    // switch has already run.
    DirectoryUtils.switchToUser(dataPath);
    this.result = Choice.Selected;
    shlSwitchUser.close();
  }

  private void deleteUser(DirectoryUtils.UserDataPath dataPath) {
    // Returns early unless the answer is Yes, so nothing is deleted when the user says No or
    // dismisses the box.
    if (GUIHelper.messageBox(
        shlSwitchUser,
        Translations.getString("UserSelecterDialog.others.confirmDeleteTitle"), String.format(Translations.getString("UserSelecterDialog.others.confirmDelete"), dataPath.getAccount()), SWT.ICON_QUESTION | SWT.YES | SWT.NO) != SWT.YES) { //$NON-NLS-3$
      return;
    }

    DirectoryUtils.deleteUserData(dataPath);
    // Finds the entry by equals so it can be removed by index; the first match wins.
    int index = -1;
    for (int i = 0, length = userDataPaths.size(); i < length; ++i) {
      if (userDataPaths.get(i).equals(dataPath)) {
        index = i;
        break;
      }
    }
    // The clicked panel's data should always be in the list, so a miss means the list and the
    // panels no longer match.
    if (index < 0) {
      throw new IllegalStateException("can't found the account in list: " + dataPath);
    }

    this.userDataPaths.remove(index);
    // With no accounts left the dialog returns New so that one can be created; otherwise the
    // panels are rebuilt from the shortened list.
    if (userDataPaths.isEmpty()) {
      this.result = Choice.New;
      shlSwitchUser.close();
    } else {
      updateUserPanel();
    }
  }

  private void addUser() {
    // With two accounts already stored, a message is shown and the dialog stays open with result
    // unchanged.
    if (userDataPaths.size() >= MAX_ACCOUNT_NUMBER) {
      GUIHelper.messageBox(shlSwitchUser, Translations.getString("UserSelecterDialog.others.tooManyAccount")); //$NON-NLS-1$
      return;
    }

    this.result = Choice.New;
    shlSwitchUser.close();
  }

  /**
   * A user panel which can show user data.
   */
  private static class UserPanel extends Composite {
    /**
     * Layout worked through: CHECK_POS.x = 16, HEAD_ICON_POS.x = 38, ACCOUNT_TEXT_POS.x = 60,
     * TRASH_ICON_POS.x = 360 - 16 - 22 = 322, all with y = 22. TRASH_AREA is then (320, 20, 18,
     * 18).
     */
    private static final int WIDTH = 360;
    private static final int HEIGHT = 60;
    private static final int ICON_MARGIN = 22;
    private static final int TRASH_ICON_PADDING = 2;
    private static final Point ICON_SIZE = new Point(16, 16);

    private static final Color HOVER_BG_COLOR = SWTResourceManager.getColor(0xEF, 0xFA, 0xFF);
    private static final Color HOVER_BR_COLOR = SWTResourceManager.getColor(0x72, 0xC9, 0xF4);
    private static final Color PRESS_BG_COLOR = SWTResourceManager.getColor(0xD0, 0xEF, 0xFF);
    private static final Color PRESS_BR_COLOR = SWTResourceManager.getColor(0x3A, 0xA1, 0xD5);
    private static final Color FORE_TEXT_COLOR = SWTResourceManager.getColor(0x1C, 0x86, 0xD8);

    private static final Point CHECK_POS = new Point(ICON_MARGIN - 6, 22);
    private static final Point HEAD_ICON_POS = new Point(CHECK_POS.x + ICON_MARGIN, 22);
    private static final Point ACCOUNT_TEXT_POS = new Point(HEAD_ICON_POS.x + ICON_MARGIN, 22);
    private static final Point TRASH_ICON_POS = new Point(WIDTH - ICON_SIZE.x - ICON_MARGIN, 22);
    private static final Rectangle TRASH_AREA =
        new Rectangle(TRASH_ICON_POS.x - TRASH_ICON_PADDING, TRASH_ICON_POS.y
            - TRASH_ICON_PADDING, ICON_SIZE.x + TRASH_ICON_PADDING, ICON_SIZE.y
            + TRASH_ICON_PADDING);

    private enum State {
      Noraml, Hover, Press,
    }

    /**
     * These static images are shared by all panels and reassigned whenever a panel is constructed;
     * the paint listener reads them.
     */
    private static Image CHECK_ICON;
    private static Image HEAD_ICON;
    private static Image EP_HEAD_ICON;
    private static Image TRASH_ICON;

    private String account;
    private boolean isEnterprise;
    private State state;
    private Listener selectionListener;
    private Listener deleteListener;
    /**
     * Captured after createContents has called setSize, so it covers the 360 by 60 panel and is
     * used for hit tests and painting.
     */
    private Rectangle clientArea;
    private boolean isFirst;

    public UserPanel(Composite parent, DirectoryUtils.UserDataPath dataPath) {
      // NO_BACKGROUND means SWT does not clear the panel, so the paint listener fills the whole
      // client area itself in every state.
      super(parent, SWT.NO_BACKGROUND | SWT.DOUBLE_BUFFERED);
      CHECK_ICON = SWTResourceManager.getImage(getClass(),
          "/norravio/client/gui/pics/check_icon.png");
      HEAD_ICON = SWTResourceManager.getImage(getClass(),
          "/norravio/client/gui/pics/normal_user_icon.png");
      EP_HEAD_ICON = SWTResourceManager.getImage(getClass(),
          "/norravio/client/gui/pics/ep_user_icon.png");
      TRASH_ICON = SWTResourceManager.getImage(getClass(),
          "/norravio/client/gui/pics/trash_icon.png");
      this.account = dataPath.getAccount();
      this.isEnterprise = dataPath.isEnterpriseUser();
      state = State.Noraml;
      this.setData(dataPath);
      createContents();
      clientArea = getClientArea();
    }

    private void createContents() {
      setSize(WIDTH, HEIGHT);
      setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));

      addMouseTrackListener(new MouseTrackAdapter() {
        @Override
        public void mouseExit(MouseEvent e) {
          state = State.Noraml;
          redraw();
        }

        @Override
        public void mouseEnter(MouseEvent e) {
          state = State.Hover;
          redraw();
        }
      });

      addMouseMoveListener(new MouseMoveListener() {

        @Override
        public void mouseMove(MouseEvent e) {
          // The cursor is replaced only when it changes, turning into a hand over the trash area.
          Cursor curCursor = getCursor();
          Cursor destCursor =
              TRASH_AREA.contains(e.x, e.y) ? SWTResourceManager.getCursor(SWT.CURSOR_HAND)
                  : SWTResourceManager.getCursor(SWT.CURSOR_ARROW);

          if (!destCursor.equals(curCursor)) {
            setCursor(destCursor);
          }
        }
      });

      addMouseListener(new MouseAdapter() {

        @Override
        public void mouseUp(MouseEvent e) {
          // A press that is dragged off the panel and released outside it is ignored, so it acts
          // as a cancelled click.
          if (!clientArea.contains(e.x, e.y)) {
            return;
          }

          // The pointer is still over the panel after release, so the panel goes back to its hover
          // look.
          state = State.Hover;
          redraw();
          Listener listener =
              TRASH_AREA.contains(e.x, e.y) ? deleteListener : selectionListener;
          if (listener != null) {
            Event event = new Event();
            // getData returns the UserDataPath set in the constructor, which the dialog's
            // listeners cast back.
            event.data = getData();
            listener.handleEvent(event);
          }
        }

        @Override
        public void mouseDown(MouseEvent e) {
          state = State.Press;
          redraw();
        }

      });

      addPaintListener(new PaintListener() {

        public void paintControl(PaintEvent e) {
          GC gc = e.gc;
          Image headImg = isEnterprise ? EP_HEAD_ICON : HEAD_ICON;
          if (state == State.Noraml) {
            // In the normal state the fill uses the GC's default background, which is the panel's
            // white background.
            gc.fillRectangle(clientArea);
          } else {
            Color bgColor = null;
            Color brColor = null;
            if (state == State.Hover) {
              bgColor = HOVER_BG_COLOR;
              brColor = HOVER_BR_COLOR;
            } else if (state == State.Press) {
              bgColor = PRESS_BG_COLOR;
              brColor = PRESS_BR_COLOR;
            }

            gc.setBackground(bgColor);
            gc.setForeground(brColor);
            gc.fillRectangle(clientArea);
            // Width and height are reduced by 1 so that the one-pixel border falls inside the
            // client area.
            gc.drawRectangle(0, 0, clientArea.width - 1, clientArea.height - 1);
            // Restores the default text colour so that only the first panel's text is drawn in the
            // highlight colour.
            gc.setForeground(getForeground());
          }

          if (isFirst) {
            gc.drawImage(CHECK_ICON, CHECK_POS.x, CHECK_POS.y);
          }

          gc.drawImage(headImg, HEAD_ICON_POS.x, HEAD_ICON_POS.y);

          if (isFirst) {
            gc.setForeground(FORE_TEXT_COLOR);
          }

          gc.drawText(account, ACCOUNT_TEXT_POS.x, ACCOUNT_TEXT_POS.y);
          gc.drawImage(TRASH_ICON, TRASH_ICON_POS.x, TRASH_ICON_POS.y);
        }
      });

    }

    @Override
    protected void checkSubclass() {
    }

    public void setSelectionListener(Listener listener) {
      this.selectionListener = listener;
    }

    public void setDeleteListener(Listener listener) {
      this.deleteListener = listener;
    }

    public void setFirst(boolean isFirst) {
      this.isFirst = isFirst;
    }
  }

  /**
   * Selected means switchToUser has already run, New asks the caller to create an account, and
   * Cancel covers any other way the dialog closed.
   */
  public static enum Choice {
    Selected, New, Cancel,
  }
}
