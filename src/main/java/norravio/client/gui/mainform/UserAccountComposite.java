/*
 * Shows the signed-in account in the main window as a head icon, a name label and a drop-down
 * triangle, all of which open one popup menu. One mouse-track listener is shared by the three
 * controls; it swaps the two icon names held in fields, recolours the name and repaints both icon
 * composites, whose paint listeners draw whatever names the fields hold. A mouse-up on any of the
 * three calls showMenu, which drops the menu below the composite. The menu items open the account
 * info dialog, the pricing page, account switching or the configuration window. setName replaces
 * the label text with a shortened form of the given name.
 */
package norravio.client.gui.mainform;

import java.beans.Beans;

import norravio.client.common.Platform;
import norravio.client.common.StringUtils;
import norravio.client.connection.EndPointMgr;
import norravio.client.gui.AccountInfoDialog;
import norravio.client.gui.MainWindow;
import norravio.client.gui.NorravioGUI;
import norravio.client.gui.PicturesManager;
import norravio.client.gui.Translations;
import norravio.client.gui.ui.ExButton;
import norravio.client.helper.GUIHelper;
import norravio.client.helper.WebUrlHelper;
import norravio.client.nativeos.NativeOSHelper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.wb.swt.SWTResourceManager;

public class UserAccountComposite extends Composite {

  private Label lblName;
  private MenuItem mntmInfo;
  private Menu menu;
  private MenuItem mntmUpgrade;
  private MenuItem mntmSwitch;
  private MenuItem mntmSettings;

  private Composite picHeadIcon;
  private Composite picMenudrop;
  private String imgHeadName;
  private String imgMenuName;

  public UserAccountComposite(Composite parent, int style) {
    super(parent, style);
    // INHERIT_FORCE makes the children paint with this composite's background.
    setBackgroundMode(SWT.INHERIT_FORCE);
    setLayout(new FormLayout());

    // Non-hover icon names; mouseExit restores these same values.
    imgHeadName = "user_head_icon.png";
    imgMenuName = "menu_triangle_icon.png";

    // One instance is registered on the icon, the label and the triangle, so hovering any of them
    // highlights all three.
    MouseTrackAdapter mouseTracker = new MouseTrackAdapter() {
      @Override
      public void mouseEnter(MouseEvent e) {
        imgHeadName = "user_head_hover_icon.png";
        imgMenuName = "menu_triangle_hover_icon.png";

        lblName.setForeground(MainWindow.COLOR_ACTIVE);

        picHeadIcon.redraw();
        picMenudrop.redraw();
      }

      @Override
      public void mouseExit(MouseEvent e) {
        imgHeadName = "user_head_icon.png";
        imgMenuName = "menu_triangle_icon.png";

        lblName.setForeground(SWTResourceManager.getColor(SWT.COLOR_WIDGET_FOREGROUND));

        picHeadIcon.redraw();
        picMenudrop.redraw();
      }
    };

    picHeadIcon = new Composite(this, SWT.NONE);
    FormData fd_picHeadIcon = new FormData();
    fd_picHeadIcon.width = 16;
    fd_picHeadIcon.height = 16;
    fd_picHeadIcon.top = new FormAttachment(0, 6);
    fd_picHeadIcon.left = new FormAttachment(0, 8);
    picHeadIcon.setLayoutData(fd_picHeadIcon);
    picHeadIcon.addPaintListener(new PaintListener() {

      @Override
      public void paintControl(PaintEvent e) {
        GUIHelper.drawRetinaImage(e.gc, imgHeadName, 0, 0);
      }
    });
    picHeadIcon.addMouseTrackListener(mouseTracker);
    picHeadIcon.addMouseListener(new MouseAdapter() {

      @Override
      public void mouseUp(MouseEvent e) {
        showMenu(e);
      }
    });

    // The triangle is attached to this label's right edge, so its position follows the width of
    // the name.
    lblName = new Label(this, SWT.WRAP);
    lblName.addMouseListener(new MouseAdapter() {

      @Override
      public void mouseUp(MouseEvent e) {
        showMenu(e);
      }
    });
    FormData fd_lblName = new FormData();
    fd_lblName.left = new FormAttachment(picHeadIcon, 5);
    fd_lblName.top = new FormAttachment(picHeadIcon, 0, SWT.TOP);
    lblName.setLayoutData(fd_lblName);
    lblName.setText("Name");
    lblName.addMouseTrackListener(mouseTracker);

    picMenudrop = new Composite(this, SWT.NONE);
    picMenudrop.addMouseListener(new MouseAdapter() {

      @Override
      public void mouseUp(MouseEvent e) {
        showMenu(e);
      }
    });
    FormData fd_picMenudrop = new FormData();
    fd_picMenudrop.width = 12;
    fd_picMenudrop.top = new FormAttachment(picHeadIcon, 0, SWT.TOP);
    // Top and bottom attach to the head icon, so the triangle composite takes the icon's 16 px
    // height.
    fd_picMenudrop.bottom = new FormAttachment(picHeadIcon, 0, SWT.BOTTOM);
    fd_picMenudrop.left = new FormAttachment(lblName, 5, SWT.RIGHT);
    picMenudrop.setLayoutData(fd_picMenudrop);
    picMenudrop.addPaintListener(new PaintListener() {
      @Override
      public void paintControl(PaintEvent e) {
        // Assumed image size used to centre it; for example a 12x16 area puts the image at
        // ((12-7)/2, (16-4)/2) = (2, 6).
        int width = 7;
        int height = 4;

        Point size = picMenudrop.getSize();

        GUIHelper.drawRetinaImage(e.gc, imgMenuName, (size.x - width) / 2, (size.y - height) / 2);
      }
    });
    picMenudrop.addMouseTrackListener(mouseTracker);

    menu = new Menu(this);

    mntmInfo = new MenuItem(menu, SWT.NONE);
    mntmInfo.addSelectionListener(new SelectionAdapter() {

      @Override
      public void widgetSelected(SelectionEvent e) {
        new AccountInfoDialog(getShell(), SWT.DIALOG_TRIM).open();
      }
    });
    mntmInfo.setText(Translations.getString("UserAccountComposite.mntmInfo.text")); //$NON-NLS-1$
    mntmInfo.setImage(PicturesManager.getImage("user_head_icon.png"));

    // The upgrade item is created only at design time or when the endpoint is not a private
    // server; otherwise mntmUpgrade stays null and the menu has three items.
    if (Beans.isDesignTime() || (!EndPointMgr.instance().isPrivateServer())) {
      mntmUpgrade = new MenuItem(menu, SWT.NONE);
      mntmUpgrade.addSelectionListener(new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent e) {
          NativeOSHelper.instance().asyncOpenFileOrURL(WebUrlHelper.getPricingPage());
        }
      });
      mntmUpgrade.setText(Translations.getString("UserAccountComposite.mntmUpgrade.text"));
      mntmUpgrade.setImage(SWTResourceManager.getImage(
          UserAccountComposite.class,
          "/norravio/client/gui/pics/upgrade_icon.png"));
    }

    mntmSwitch = new MenuItem(menu, SWT.NONE);
    mntmSwitch.addSelectionListener(new SelectionAdapter() {

      @Override
      public void widgetSelected(SelectionEvent e) {
        NorravioGUI.instance().syncSwitchAccount();
      }
    });
    mntmSwitch.setText(Translations.getString("UserAccountComposite.mntmSwitch.text")); //$NON-NLS-1$
    mntmSwitch.setImage(SWTResourceManager.getImage(
        UserAccountComposite.class,
        "/norravio/client/gui/pics/switch_account_icon.png"));

    mntmSettings = new MenuItem(menu, SWT.NONE);
    mntmSettings.addSelectionListener(new SelectionAdapter() {

      @Override
      public void widgetSelected(SelectionEvent e) {
        NorravioGUI.instance().asyncOpenConfigurationWindow();
      }
    });
    mntmSettings.setText(Translations.getString("UserAccountComposite.mntmSettings.text")); //$NON-NLS-1$
    mntmSettings.setImage(SWTResourceManager.getImage(
        UserAccountComposite.class,
        PicturesManager.getMainFormSettingsBtn(ExButton.HoverState.Normal)));
  }

  @Override
  protected void checkSubclass() {
  }

  public void setName(String name) {
    // Names longer than 16 characters are shortened by StringUtils.shortenString before display.
    lblName.setText(StringUtils.shortenString(name, 16));
  }

  private void showMenu(MouseEvent e) {
    // While the menu is already open, further clicks neither reopen nor move it.
    if (menu.getVisible()) {
      return;
    }

    // On macOS the release point is converted from the clicked widget's coordinates to this
    // composite's, and the menu opens only if the release lies inside the composite's bounds.
    if (Platform.isOSX()) {
      Point mousePos = toControl(((Control) e.widget).toDisplay(e.x, e.y));
      Rectangle rect = new Rectangle(0, 0, getSize().x, getSize().y);

      if (!rect.contains(mousePos)) {
        return;
      }
    }

    // The menu opens at the composite's bottom edge, 5 px left of the head icon; with the icon at
    // x = 8 that is x = 3, converted to display coordinates.
    int menuLeftOffset = -5;
    menu.setLocation(toDisplay(picHeadIcon.getLocation().x + menuLeftOffset, getSize().y));
    menu.setVisible(true);
  }
}
