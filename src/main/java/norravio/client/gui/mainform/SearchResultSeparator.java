/*
 * Draws a group header in the result list: a 16-pixel icon, a folder or file caption, and a
 * horizontal line running from after the caption to the right edge. The constructor picks the icon
 * and caption from the flag once createContents has built the widgets. The chosen image is painted
 * on demand by the icon composite's own paint listener.
 */
package norravio.client.gui.mainform;

import norravio.client.gui.MainWindow;
import norravio.client.gui.PicturesManager;
import norravio.client.gui.Translations;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class SearchResultSeparator extends Composite {
  /**
   * Header height; the owning list adds it to its running y offset after each separator.
   */
  public final static int ITEM_HEIGHT = 25;
  private final static int TITLE_MARGIN = 6;

  private Image headImage;

  private Composite pic_Head;
  private Label lblTitle;

  public SearchResultSeparator(Composite parent, int style, boolean isFolder) {
    super(parent, style);
    createContents();

    Image img;
    String title;
    if (isFolder) {
      img = PicturesManager.getImage("search_folder_icon.png");
      title = Translations.getString("Common.folder");
    } else {
      img = PicturesManager.getImage("search_file_icon.png");
      title = Translations.getString("Common.file");
    }

    // Kept in a field because the icon is painted from it on each repaint instead of being set on
    // a widget.
    headImage = img;
    lblTitle.setText(title);

    addPaintListener(new PaintListener() {
      @Override
      public void paintControl(PaintEvent e) {
        GC gc = e.gc;
        // The line starts TITLE_MARGIN pixels right of the caption at its vertical middle; a
        // caption at (30, 4) sized 40 by 15 gives a line from (76, 11) to the right edge.
        int x = lblTitle.getLocation().x + lblTitle.getSize().x + TITLE_MARGIN;
        int y = lblTitle.getLocation().y + lblTitle.getSize().y / 2;
        gc.setForeground(MainWindow.COLOR_SEPARATOR_LINE);
        gc.drawLine(x, y, getSize().x, y);
      }
    });
  }

  /**
   * Create contents of the composite.
   */
  private void createContents() {
    setSize(434, 25);
    setLayout(new FormLayout());

    pic_Head = new Composite(this, SWT.NONE);
    FormData fd_pic_Head = new FormData();
    fd_pic_Head.top = new FormAttachment(0, 4);
    fd_pic_Head.left = new FormAttachment(0, 8);
    fd_pic_Head.width = 16;
    fd_pic_Head.height = 16;
    pic_Head.setLayoutData(fd_pic_Head);
    pic_Head.addPaintListener(new PaintListener() {
      @Override
      public void paintControl(PaintEvent e) {
        GC gc = e.gc;
        gc.drawImage(headImage, 0, 0);
      }
    });

    lblTitle = new Label(this, SWT.NONE);
    FormData fd_lblTitle = new FormData();
    fd_lblTitle.top = new FormAttachment(0, 4);
    // The caption sits 6 pixels right of the icon, the same gap that separates it from the line.
    fd_lblTitle.left = new FormAttachment(pic_Head, TITLE_MARGIN);
    lblTitle.setLayoutData(fd_lblTitle);
    lblTitle.setFont(getFont());
  }

  @Override
  protected void checkSubclass() {
    // Disable the check that prevents subclassing of SWT components
  }
}
