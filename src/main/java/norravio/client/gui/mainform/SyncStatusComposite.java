/*
 * Shows the main window's sync status strip, made of a status icon, a title, a shortened detail
 * message and a pause/resume button. refresh passes its work to GUIHelper.executeInUIThread. That
 * work maps a status to an icon name, a title and details, stores the icon name and pause flag in
 * fields, sets the label texts and asks for repaints. Paint listeners read those fields: the icon
 * composite draws statusIconName, and the button painter picks pause or resume text and icon from
 * isPause and the hover state. A button click inverts the runtime pause state and asks the GUI to
 * pause or resume asynchronously.
 */
package norravio.client.gui.mainform;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.beans.Beans;

import norravio.client.common.StringUtils;
import norravio.client.context.RuntimeContext;
import norravio.client.gui.MainWindow;
import norravio.client.gui.NorravioGUI;
import norravio.client.gui.PicturesManager;
import norravio.client.gui.Translations;
import norravio.client.gui.ui.ExButton;
import norravio.client.helper.GUIHelper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class SyncStatusComposite extends Composite {
  /**
   * Length limit handed to StringUtils.shortenString for the details text; when shortening changes
   * the text, the full details go into the tooltip.
   */
  private static final int MAX_MSG_LENGTH = 24;
  /**
   * Decides whether the button paints as pause or resume; set from the runtime context at
   * construction, by refresh (true only for PAUSED) and on click.
   */
  private boolean isPause;
  /**
   * Stays null until the first refresh, so the icon composite paints nothing before then.
   */
  private String statusIconName;
  private Composite picSyncStatus;
  private Label lblSyncstatus;
  private Label lblDetails;
  private ExButton btnPause;

  public SyncStatusComposite(Composite parent, int style) {
    super(parent, style);
    createContents();
    // In a GUI designer the runtime context is not read, so isPause stays false.
    if (Beans.isDesignTime()) {
      return;
    }
    isPause = RuntimeContext.getContext().isPaused();
  }

  private void createContents() {
    // FormLayout places the icon at (16,4) at 24x24 and the title at (46,8); the details label
    // follows the title, and the button fills the right 84 pixels at full height.
    setSize(480, 33);
    setLayout(new FormLayout());

    picSyncStatus = new Composite(this, SWT.NONE);
    FormData fd_picSyncStatus = new FormData();
    fd_picSyncStatus.top = new FormAttachment(0, 4);
    fd_picSyncStatus.left = new FormAttachment(0, 16);
    fd_picSyncStatus.width = 24;
    fd_picSyncStatus.height = 24;
    picSyncStatus.setLayoutData(fd_picSyncStatus);
    picSyncStatus.addPaintListener(new PaintListener() {

      @Override
      public void paintControl(PaintEvent e) {
        if (statusIconName == null) {
          return;
        }
        GUIHelper.drawRetinaImage(e.gc, statusIconName, 0, 0);
      }
    });

    lblSyncstatus = new Label(this, SWT.NONE);
    FormData fd_lblSyncstatus = new FormData();
    fd_lblSyncstatus.top = new FormAttachment(0, 8);
    fd_lblSyncstatus.left = new FormAttachment(0, 46);
    lblSyncstatus.setLayoutData(fd_lblSyncstatus);
    lblSyncstatus.setFont(getFont());

    btnPause = new ExButton(this, SWT.FLAT);
    btnPause.addSelectionListener(new SelectionAdapter() {

      @Override
      public void widgetSelected(SelectionEvent e) {
        btnPause_Click();
      }
    });
    FormData fd_btnPause = new FormData();
    fd_btnPause.bottom = new FormAttachment(100);
    fd_btnPause.right = new FormAttachment(100);
    fd_btnPause.top = new FormAttachment(0);
    fd_btnPause.width = 84;
    btnPause.setLayoutData(fd_btnPause);
    btnPause.addPaintListener(new PaintListener() {

      @Override
      public void paintControl(PaintEvent e) {
        GC gc = e.gc;

        // getSize() here belongs to the enclosing composite, since PaintListener has no size of
        // its own.
        int width = getSize().x;
        // One is subtracted because drawRectangle covers height+1 pixel rows, which keeps the
        // bottom edge inside.
        int height = getSize().y - 1;

        gc.setForeground(MainWindow.COLOR_BORDER);
        gc.drawRectangle(0, 0, width, height);

        btnPause_Paint(gc);
      }
    });

    lblDetails = new Label(this, SWT.NONE);
    FormData fd_lblDetails = new FormData();
    // Details sit 10 px right of the title and end at the button's left edge, so a longer title
    // narrows the space left for details.
    fd_lblDetails.left = new FormAttachment(lblSyncstatus, 10);
    fd_lblDetails.right = new FormAttachment(btnPause);
    fd_lblDetails.top = new FormAttachment(0, 8);
    lblDetails.setLayoutData(fd_lblDetails);
    lblDetails.setFont(getFont());

    addPaintListener(new PaintListener() {

      @Override
      public void paintControl(PaintEvent e) {
        composite_Paint(e.gc);
      }
    });
  }

  public void refresh(final PicturesManager.NotifyIconType status, final String msg) {
    GUIHelper.executeInUIThread(this, new Runnable() {
      @Override
      public void run() {
        // The widget may be disposed before the queued runnable runs.
        if (isDisposed()) {
          return;
        }
        // Reset first so that only the PAUSED case leaves the button in resume mode.
        isPause = false;

        String imgName;
        String title;
        String details;

        switch (status) {
        // OOPS and OFFLINE share the failure look and show msg unchanged.
        case OOPS:
        case OFFLINE:
          imgName = "sync_failed_icon.png";
          title = Translations.getString("SyncStatusComposite.others.syncFailed");
          details = msg;
          break;
        case PAUSED:
          isPause = true;
          imgName = "sync_pause_icon.png";
          title = Translations.getString("SyncStatusComposite.others.pause");
          details = "";
          break;
        case SYNCING:
          imgName = "syncing_icon.png";
          title = Translations.getString("SyncStatusComposite.others.syncing");
          // While syncing, a null or empty msg is replaced by the "finding differences" text.
          details = Strings.isNullOrEmpty(msg)
              ? Translations.getString("SyncStatusComposite.others.findingDiffs")
              : msg;
          break;
        case SYNCED:
          imgName = "sync_success_icon.png";
          title = Translations.getString("SyncStatusComposite.others.syncFinished");
          details = "";
          break;
        default:
          // Any other enum constant throws inside the runnable, before any widget changes.
          throw new IllegalArgumentException("Unsupported main process status: " + status);
        }

        // For OOPS or OFFLINE with a null msg, details is null and this throws
        // NullPointerException before any widget changes.
        Preconditions.checkNotNull(imgName);
        Preconditions.checkNotNull(title);
        Preconditions.checkNotNull(details);

        statusIconName = imgName;
        lblSyncstatus.setText(title);

        String shortString = StringUtils.shortenString(details, MAX_MSG_LENGTH);
        lblDetails.setText(shortString);
        // The tooltip appears only when shortening altered the text; otherwise it is cleared with
        // null.
        lblDetails.setToolTipText(shortString.equals(details) ? null : details);

        btnPause.redraw();

        // Relayout is needed because the title's new width moves the details label attached to it.
        layout(true, false);
        picSyncStatus.redraw();
      }
    });
  }

  private void btnPause_Paint(GC gc) {
    String text = null;
    String imgName = null;
    // Any hover state other than Normal counts as hovered.
    boolean isHover = btnPause.getHoverState() != ExButton.HoverState.Normal;

    if (isPause) {
      text = Translations.getString("SyncStatusComposite.others.resume");
      imgName = isHover ? "resume_sync_hover_icon.png" : "resume_sync_icon.png";
    } else {
      text = Translations.getString("SyncStatusComposite.others.pause");
      imgName = isHover ? "pause_sync_hover_icon.png" : "pause_sync_icon.png";
    }

    Point size = btnPause.getSize();

    int textMargin = 4;

    Point iconSize = new Point(16, 16);
    Point textSize = gc.stringExtent(text);

    // Centres the 16 px icon, the 4 px gap and the text as one group; for example an 84 px button
    // with 40 px text gives (84 - 60) / 2 = 12, so the icon is at 12 and the text at 32.
    int x = (size.x - (iconSize.x + textSize.x + textMargin)) / 2;
    int y = (size.y - iconSize.y) / 2;

    GUIHelper.drawRetinaImage(gc, imgName, x, y);

    x += iconSize.x + textMargin;
    // The text is centred vertically on its own height, apart from the icon.
    y = (size.y - textSize.y) / 2;

    gc.setForeground(isHover ? MainWindow.COLOR_ACTIVE : btnPause.getForeground());
    gc.drawString(text, x, y);
  }

  private void btnPause_Click() {
    // The current pause state comes from the runtime context and is inverted; isPause is set
    // before the async call so the next paint shows the new mode until a later refresh overrides
    // it.
    isPause = !RuntimeContext.getContext().isPaused();
    NorravioGUI.instance().asyncPauseSync(isPause);
  }

  private void composite_Paint(GC gc) {
    int width = getSize().x;

    gc.setForeground(MainWindow.COLOR_BORDER);
    // Draws a border line along the top of the strip.
    gc.drawLine(0, 0, width, 0);
  }
}
