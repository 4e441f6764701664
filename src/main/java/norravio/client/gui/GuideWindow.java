/*
 * Shows a five-page introduction wizard in its own shell. A canvas paints one fixed picture per
 * page, with Back and Next/Finish buttons and a link in a bar below it. The current page lives in
 * guideIndex_, which runs from 1 to GUIDE_PAGE_NUMBER. The buttons change it and then call
 * onPageShown, which repaints the canvas and updates the button label and what is visible. When a
 * default folder path is given, the last page also shows a checkbox, checked by default; if it is
 * still checked on Finish, that folder is opened.
 */
package norravio.client.gui;

import com.google.common.base.Preconditions;

import java.beans.Beans;

import norravio.client.common.exceptions.FatalException;
import norravio.client.helper.GUIHelper;
import norravio.client.nativeos.NativeOSHelper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.SWTResourceManager;

public class GuideWindow extends Shell {

  private static final int GUIDE_PAGE_NUMBER = 5;
  private Canvas canvas;
  private Button btnBack;
  private Button btnNextOrFinish;

  /**
   * 1-based page number; every switch on it throws for values outside 1 to 5.
   */
  private int guideIndex_ = 1;
  private Link linkNotifier;
  private String defaultFolderPath;

  private Button btnOpenFolder;

  public GuideWindow(Shell parent) {
    // With no folder path, the open-folder checkbox is not created outside design time, so Finish
    // only closes the window.
    this(parent, null);
  }

  public GuideWindow(Shell parent, String defaultFolderPath) {
    super(parent, SWT.CLOSE | SWT.MIN | SWT.TITLE);

    this.defaultFolderPath = defaultFolderPath;

    // No layout manager: every child is placed with absolute bounds.
    setLayout(null);

    createContents();
  }

  @Override
  protected void checkSubclass() {
  }

  protected void createContents() {
    setImage(SWTResourceManager.getImage(GuideWindow.class, "/norravio/client/gui/pics/norravio.png"));
    setSize(513, 450);
    setText(Translations.getString("GuideWindow.this.text"));
    GUIHelper.centerShell(this);

    Composite composite = new Composite(this, SWT.BORDER);
    // The button bar sits directly below the 379-pixel-high canvas.
    composite.setBounds(-12, 380, 540, 64);

    btnNextOrFinish = new Button(composite, SWT.NONE);
    btnNextOrFinish.setBounds(425, 8, 88, 27);
    btnNextOrFinish.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // On the last page the button acts as Finish: it opens the folder if the checkbox is
        // checked, then closes. Otherwise it advances; for example, from page 4 it moves to page
        // 5, and onPageShown relabels it with the completion text.
        if (guideIndex_ == GUIDE_PAGE_NUMBER) {
          if (getOpenFolderChecked()) {
            NativeOSHelper.instance().asyncOpenFileOrURL(defaultFolderPath);
          }
          close();
          return;
        }
        ++guideIndex_;
        onPageShown();
      }
    });
    btnNextOrFinish.setText(Translations.getString("GuideWindow.btnNextOrFinish.text"));
    // Makes Enter trigger Next or Finish.
    setDefaultButton(btnNextOrFinish);

    btnBack = new Button(composite, SWT.NONE);
    btnBack.setBounds(327, 8, 88, 27);
    btnBack.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // onPageShown hides Back on page 1, and this check additionally refuses to move below page
        // 1.
        Preconditions.checkState(guideIndex_ > 1);
        --guideIndex_;
        onPageShown();
      }
    });
    btnBack.setText(Translations.getString("GuideWindow.btnBack.text"));

    linkNotifier = new Link(composite, SWT.NONE);
    linkNotifier.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // The link is visible only on pages 2 and 5, so any other index reaching here is treated
        // as fatal.
        switch (guideIndex_) {
        case 2:
          NativeOSHelper.instance().asyncOpenFileOrURL("http://help.cloudsync.example/?p=871");
          break;
        case 5:
          NativeOSHelper.instance().asyncOpenFileOrURL("http://help.cloudsync.example/");
          break;
        default:
          throw new FatalException("Unknow user guide index " + guideIndex_);
        }
      }
    });
    linkNotifier.setBounds(24, 12, 290, 17);
    linkNotifier.setText(Translations.getString("GuideWindow.linkNotifier.text"));

    canvas = new Canvas(this, SWT.TRANSPARENT);
    canvas.addPaintListener(new PaintListener() {
      public void paintControl(final PaintEvent e) {
        // Runs on each redraw requested by onPageShown and draws the picture for the current page.
        String picPath = null;
        switch (guideIndex_) {
        case 1:
          picPath = "/norravio/client/gui/pics/guide1.jpg";
          break;
        case 2:
          picPath = "/norravio/client/gui/pics/guide2.jpg";
          break;
        case 3:
          picPath = "/norravio/client/gui/pics/guide3.jpg";
          break;
        case 4:
          picPath = "/norravio/client/gui/pics/guide4.jpg";
          break;
        case 5:
          picPath = "/norravio/client/gui/pics/guide5.jpg";
          break;
        default:
          throw new FatalException("unknown index");
        }
        Image image = SWTResourceManager.getImage(GuideWindow.class, picPath);
        e.gc.drawImage(image, 0, 0);
      }
    });
    canvas.setBounds(0, 0, 513, 379);
    // The checkbox is created when a folder path was given, or when Beans.isDesignTime() is true.
    // It starts checked but hidden, and onPageShown reveals it only on the last page.
    if (Beans.isDesignTime() || defaultFolderPath != null) {
      btnOpenFolder = new Button(canvas, SWT.CHECK | SWT.TRANSPARENT);
      btnOpenFolder.setBounds(10, 345, 150, 24);
      btnOpenFolder.setText(Translations.getString("GuideWindow.btnOpenFolder.text"));
      btnOpenFolder.setBackground(SWTResourceManager.getColor(247, 244, 239));
      btnOpenFolder.setVisible(false);
      btnOpenFolder.setSelection(true);
    }
    // Sets up the page 1 state: Back and the link are hidden and the button reads Next.
    onPageShown();
  }

  private void onPageShown() {
    canvas.redraw();
    if (guideIndex_ == GUIDE_PAGE_NUMBER) {
      btnNextOrFinish.setText(Translations.getString("GuideWindow.btnComplete.text"));
    } else {
      btnNextOrFinish.setText(Translations.getString("GuideWindow.btnNextOrFinish.text"));
    }
    btnBack.setVisible(guideIndex_ != 1);
    if (btnOpenFolder != null) {
      btnOpenFolder.setVisible(guideIndex_ == GUIDE_PAGE_NUMBER);
    }

    // The link is hidden first, then shown again with page-specific text only on pages 2 and 5.
    linkNotifier.setVisible(false);
    switch (guideIndex_) {
    case 1:
    case 3:
    case 4:
      break;
    case 2:
      linkNotifier.setText(Translations.getString("GuideWindow.linkNotifier.text_1"));
      linkNotifier.setVisible(true);
      break;
    case 5:
      linkNotifier.setText(Translations.getString("GuideWindow.linkNotifier.text_2"));
      linkNotifier.setVisible(true);
      break;
    default:
      throw new IllegalArgumentException("Unknow user guide index " + guideIndex_);
    }
  }

  private boolean getOpenFolderChecked() {
    // Treats a checkbox that was never created as unchecked, so Finish opens no folder.
    return (btnOpenFolder == null) ? false : btnOpenFolder.getSelection();
  }
}
