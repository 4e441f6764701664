/*
 * Shows a row of flat header buttons across the top and a stack of body controls beneath them,
 * with only the body whose key is selected made visible. Add creates a header button that carries
 * its key as widget data, attaches the body to fill the area under the header band, and lays out
 * every header again as an equal-width slice in insertion order. The first key added becomes the
 * selection and later bodies start hidden. Clicking a header calls selectTab, which stores the
 * key, shows only the matching body and repaints the headers. Each header's paint listener reads
 * the selection and hover state to draw either a thin border line or a thick coloured bar.
 */
package norravio.client.gui.ui;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;

import java.util.Map;

import norravio.client.gui.MainWindow;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * 这是一个模仿选项卡与头按钮的组件；通过{@link #Add(String, String, Control)}以加
 * 入对应的头与选项卡，名字参数为空时头按钮不设置文字；通过
 * {@link #selectTab(String)}切换对应的头与对应的卡。
 *
 */
public class TabComposite
    extends Composite {
  /**
   * Height given to every header button; Add attaches each body 33 pixels from the top, so bodies
   * start just under this band.
   */
  public static final int     HEADER_HEIGHT = 33;
  /**
   * Thickness of the bar that head_Paint draws along the bottom of a selected or hovered header.
   */
  private static final int    FOCUSED_BORDER_WIDTH = 3;
  private static final Color  COLOR_HOVER = SWTResourceManager.getColor(126, 195, 230);
  /**
   * Key of the visible tab. It stays null until the first Add sets it, and selectTab changes it
   * afterwards.
   */
  private String              selectTabKey;
  /**
   * A linked map keeps insertion order, and updateTabHeader uses that order for the left-to-right
   * position of the headers.
   */
  private Map<String, ExButton>            heads;
  private Map<String, Control> bodys;

  /**
   * 构造TabComposite,该构造将使用{@link FormLayout}布局
   * @param parent
   * @param style
   */
  public TabComposite(Composite parent, int style) {
    super(parent, style);
    setLayout(new FormLayout());
    heads = Maps.newLinkedHashMap();
    bodys = Maps.newHashMap();
  }

  /**
   * 增加对应key值的头与选项卡；字符串{@code key}唯一的映射到头与对应的选项卡
   * @param key
   * @param name 头的名字
   * @param control 对应选项卡的组件
   */
  public void Add(String key, String name, Control control) {
    ExButton tabHead = createTabHead(key, name);
    FormData fd_control = new FormData();
    fd_control.top = new FormAttachment(0, 33);
    fd_control.left = new FormAttachment();
    fd_control.right = new FormAttachment(100);
    fd_control.bottom = new FormAttachment(100);
    control.setLayoutData(fd_control);
    // If the key is already present, put replaces the stored header and body, but the earlier
    // widgets remain children of this composite.
    heads.put(key, tabHead);
    bodys.put(key, control);
    if (Strings.isNullOrEmpty(selectTabKey)) {
      // 如果还没有选择的tab,那么就将此选择为选择的Tab
      selectTabKey = key;
    } else {
      control.setVisible(false);
    }
    updateTabHeader();
  }

  private ExButton createTabHead(String key, String name) {
    ExButton btn = new ExButton(this, SWT.FLAT);
    // The key is stored on the button so that the click and paint handlers can map the widget back
    // to its tab.
    btn.setData(key);
    if (!Strings.isNullOrEmpty(name)) {
      btn.setText(name);
    }
    btn.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        head_Click(e);
      }
    });
    btn.addPaintListener(new PaintListener() {
      @Override
      public void paintControl(PaintEvent e) {
        head_Paint(e);
      }
    });
    return btn;
  }

  protected void head_Paint(PaintEvent e) {
    GC gc = e.gc;
    ExButton header = (ExButton) e.widget;
    Point size = header.getSize();
    int width = size.x;
    int height = size.y;
    boolean isSelected = isSelectTab(header);
    // An unselected header that is not hovered gets only a one-pixel line on its bottom row.
    // Otherwise a 3-pixel band is filled from height-3 to the bottom, in the active colour when
    // selected and the hover colour when not.
    if (!isSelected && header.getHoverState() == ExButton.HoverState.Normal) {
      gc.setForeground(MainWindow.COLOR_BORDER);
      gc.drawLine(0, height - 1, width, height - 1);
    } else {
      Color color = isSelected
          ? MainWindow.COLOR_ACTIVE
          : COLOR_HOVER;
      gc.setBackground(color);
      gc.fillRectangle(0, height - 3, width, FOCUSED_BORDER_WIDTH);
    }
  }

  protected void head_Click(SelectionEvent e) {
    selectTab((String)e.widget.getData());
    for (ExButton head : heads.values()) {
      head.redraw();
    }
  }

  /**
   * 通过将指定的tab头选择，切换到对应的选项卡；在点击头的时候，将自动切换对应Tab头的
   * 选项卡
   * @param key
   */
  public void selectTab(String key) {
    // No check is made that the key exists; an unknown key hides every body while still being
    // recorded as the selection.
    selectTabKey = key;
    for (ExButton btn : heads.values()) {
      btn.redraw();
    }

    for (Map.Entry<String, Control> body : bodys.entrySet()) {
      body.getValue().setVisible(body.getKey().equals(key));
    }
  }

  /**
   * 检查指定的头是不是被选中
   * @param tabHead
   * @return {@code true} 指选中，{@code false}否则
   */
  public boolean isSelectTab(ExButton tabHead) {
    String key = (String) tabHead.getData();
    return isSelectTab(key);
  }

  /**
   * 检查指定key的头是不是被选中
   * @param key
   * @return {@code true} 指选中，{@code false}否则
   */
  public boolean isSelectTab(String key) {
    // A null or empty key throws IllegalArgumentException before the comparison is made.
    Preconditions.checkArgument(!Strings.isNullOrEmpty(key));
    return selectTabKey.equals(key);
  }

  /**
   * 每次调用{@link TabComposite#Add(String, String, Control)}时重新排列所有的头
   */
  private void updateTabHeader(){
    int index = 0;
    final int count = heads.size();
    // Add stores an entry before it calls this method, so the count is at least one on that path.
    Preconditions.checkState(count > 0, "heads have not element");
    for (Map.Entry<String, ExButton> head : heads.entrySet()) {
      ExButton btn = head.getValue();
      FormData fd_btn = new FormData();
      fd_btn.top = new FormAttachment();
      // The post-increment makes the right edge of one header equal the left edge of the next.
      // With 3 heads the edges are 0..33, 33..66 and 66..100, because integer division gives
      // 100/3=33 and 200/3=66, and the last header always ends at 100.
      fd_btn.left = new FormAttachment(index++ * 100 /count);
      fd_btn.right = new FormAttachment(index * 100 / count);
      fd_btn.height = HEADER_HEIGHT;
      btn.setLayoutData(fd_btn);
      if (!btn.getVisible()) {
        btn.setVisible(true);
      }
    }
  }

  /**
   * SWT normally rejects subclasses of its widgets from outside its own package; an empty override
   * lifts that restriction.
   */
  @Override
  protected void checkSubclass() {
    //允许被继承
  }

  /**
   * 根据指定的key得到对应的头，如果没有对应key的头，那么将会抛出异常
   * @param key
   * @return {@link ExButton}
   */
  public ExButton getTabHeader(String key) {
    // Throws rather than returning null, so callers get a clear error for an unknown key.
    ExButton btn = heads.get(key);
    if (btn == null) throw new IllegalArgumentException("tab head not found: " + key);
    return btn;
  }

  /**
   * 根据指定的key得到对应的组件被选项卡；如果没有对应的内容，那么将抛出一个异常
   * @param key
   * @return {@link Control}
   */
  public Control getTabBody(String key) {
    Control control = bodys.get(key);
    if (control == null) throw new IllegalArgumentException("tab body not found: " + key);
    return control;
  }

}
