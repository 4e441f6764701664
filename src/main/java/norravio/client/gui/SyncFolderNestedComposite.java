/*
 * Builds a fixed-layout white warning panel with an alarm icon painted on a transparent canvas,
 * three translated labels and a picture from sync_folder_nested.png. setFolderName fills the
 * folder name into the third label's text with String.format.
 */
package norravio.client.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.wb.swt.SWTResourceManager;

@SuppressWarnings("all")
public class SyncFolderNestedComposite extends Composite {
  private Canvas picNested;
  private Canvas picAlarm;
  private Label label1;
  private Label label2;
  private Label label3;

  public SyncFolderNestedComposite(Composite parent, int style) {
    super(parent, SWT.NONE);
    createContents();
  }

  private void createContents() {
    setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));

    picNested = new Canvas(this, SWT.NONE);
    picNested.setBounds(8, 90, 431, 188);
    picNested.setBackgroundImage(SWTResourceManager.getImage(getClass(),
        "/norravio/client/gui/pics/sync_folder_nested.png"));

    picAlarm = new Canvas(this, SWT.TRANSPARENT);
    picAlarm.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
    picAlarm.setBounds(15, 13, 32, 32);
    // The icon is drawn at (0, 0) on every paint event, rather than set as a background image like
    // the larger picture.
    picAlarm.addPaintListener(new PaintListener() {
      @Override
      public void paintControl(PaintEvent e) {
        e.gc.drawImage(SWTResourceManager.getImage(getClass(), "/norravio/client/gui/pics/alarm.png")
            , 0, 0);
      }
    });

    label1 = new Label(this, SWT.NONE);
    label1.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
    label1.setBounds(60, 10, 379, 17);
    label1.setText(Translations.getString("SyncFolderNestedComposite.label1.text"));

    label2 = new Label(this, SWT.NONE);
    label2.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
    label2.setText(Translations.getString("SyncFolderNestedComposite.label2.text"));
    label2.setBounds(60, 31, 379, 17);

    label3 = new Label(this, SWT.WRAP);
    label3.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
    label3.setText(Translations.getString("SyncFolderNestedComposite.label3.text"));
    label3.setBounds(60, 53, 379, 36);
  }

  // The label3 text is a format pattern that takes the folder name
  public void setFolderName(String name) {
    // The label's current text is the pattern, so the first call replaces its placeholder and a
    // later call formats text that is already filled in. For example, a pattern "Folder %s is
    // nested" with name Docs becomes "Folder Docs is nested". Because the name is passed as an
    // argument, a % inside it is not treated as format syntax.
    label3.setText(String.format(label3.getText(), name));
  }

  @Override
  protected void checkSubclass() {
    // Disable the check that prevents subclassing of SWT components
  }
}
