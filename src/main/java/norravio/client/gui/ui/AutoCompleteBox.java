/*
 * A drop-down suggestion list placed directly under a target control as its sibling, hidden until
 * show() is called with at least one item. Keyboard focus moves between target and list: Down in
 * the target focuses the first item, Up on the first item returns to the target, and Enter, Tab or
 * a left click reports the chosen index to itemSelectedListener as data {index, selectByMouse}. A
 * focus adapter on every sibling remembers the last control to lose focus, and when focus leaves
 * the target or the list for another sibling, leaveAllListener receives that control. Size and
 * position are taken once from the target's bounds when the list is built.
 */
package norravio.client.gui.ui;

import com.google.common.base.Preconditions;

import norravio.client.common.Platform;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;

public class AutoCompleteBox extends List {
  private static final Logger logger = Logger.getLogger(AutoCompleteBox.class);
  /**
   * The list is sized to show five rows before it scrolls.
   */
  private static final int MAX_DISPLAY_ITEM = 5;
  /**
   * Horizontal inset applied on each side of the list; it is zero on OS X.
   */
  private static final int MARGIN = Platform.isOSX() ? 0 : 2;

  private final Control target;

  private Listener itemSelectedListener;

  private Listener leaveAllListener;

  /**
   * The target must already have a parent, because the list is created in that parent and hooks
   * every child that exists at this moment; children added later get no focus listener.
   */
  public AutoCompleteBox(Control target, int style) {
    super(target.getParent(),
        style | SWT.BORDER | SWT.V_SCROLL);
    this.target = target;
    updateWidth();
    updateLocation();

    FocusAdapter focusAdapter = new FocusAdapter() {
      @Override
      public void focusGained(FocusEvent e) {
        // lastFocusedControl was set by an earlier focusLost, so this fires only when focus moves
        // from the target or the list to some other sibling.
        if (isComponent(lastFocusedControl)
            && !isComponent((Control) e.widget)) {
          onLeaveAll(lastFocusedControl);
        }
      }

      @Override
      public void focusLost(FocusEvent e) {
        lastFocusedControl = (Control) e.widget;
      }

      private boolean isComponent(Control c) {
        if (c == null)
          return false;
        return c.equals(AutoCompleteBox.this)
            || c.equals(target);
      }
    };
    for (Control control : target.getParent().getChildren()) {
      control.addFocusListener(focusAdapter);
    }
    target.addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent e) {
        parent_KeyPressed(e);
      }
    });
    addTraverseListener(new TraverseListener() {
      @Override
      public void keyTraversed(TraverseEvent e) {
        AutoCompleteBox_TabKeyPressed(e);
      }
    });
    // While the list is showing, Escape traversal is cancelled here, so the Escape key goes to the
    // key handlers that hide the list.
    target.getParent().addTraverseListener(new TraverseListener() {
      @Override
      public void keyTraversed(TraverseEvent e) {
        if (e.detail == SWT.TRAVERSE_ESCAPE && getVisible())
          e.doit = false;
      }
    });
    addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent e) {
        AutoCompleteBox_KeyPressed(e);
      }
    });
    addMouseListener(new MouseAdapter() {
      @Override
      public void mouseUp(MouseEvent e) {
        mouseClick(e);
      }
    });
    addFocusListener(new FocusAdapter() {
      @Override
      public void focusLost(FocusEvent event) {
        // Clearing the selection on focus loss means each return to the list starts with no item
        // selected.
        deselectAll();
      }
    });
    setVisible(false);
  }

  @Override
  protected void checkSubclass() {}

  public void show() {
    // An empty list is never shown.
    if (getItemCount() > 0) {
      // moveAbove(null) raises the list above its siblings in z-order, so controls below the
      // target cannot cover it.
      moveAbove(null); // bring up to topmost
      setVisible(true);
    }
  }

  public void hide() {
    deselectAll();
    setVisible(false);
  }

  public void setCompleteItems(String[] strs) {
    Preconditions.checkNotNull(strs);
    updateItems(strs);
  }

  private void updateLocation() {
    Point loc = target.getLocation();
    loc.x += MARGIN;
    // The list sits just below the target, e.g. a target at (10,20) with height 25 puts the list
    // at (12,45) on non-OS X platforms.
    loc.y += target.getSize().y;
    setLocation(loc.x, loc.y);
  }

  private void updateWidth() {
    Point size = target.getSize();
    // For example, a 200-pixel-wide target gives a 196-pixel list on non-OS X platforms, and the
    // height is five item rows.
    size.x = target.getSize().x - MARGIN * 2;
    size.y = MAX_DISPLAY_ITEM * getItemHeight();
    setSize(size);
  }

  private void updateItems(String[] strs) {
    deselectAll();
    // Redraw is switched off so that the empty state between removeAll and setItems is never
    // painted.
    setRedraw(false);
    removeAll();
    setItems(strs);
    setRedraw(true);
  }

  public void setItemSelectedListener(Listener listener) {
    this.itemSelectedListener = listener;
  }

  public void setLeaveAllListener(Listener listener) {
    this.leaveAllListener = listener;
  }

  private void mouseClick(MouseEvent e) {
    final int FIRST_BUTTON = 1;
    // Only the first mouse button selects an item.
    if (e.button != FIRST_BUTTON) return;
    int index = getSelectionIndex();
    if (index < 0) {
      if (logger.isDebugEnabled()) {
        logger.debug("selection index is " + 0);
      }
      return;
    }
    onItemSelected(index, true);
  }

  private void AutoCompleteBox_TabKeyPressed(TraverseEvent e) {
    // Tab selects the current item only while the list has focus; setting doit to false keeps
    // focus from moving on.
    if (!isFocusControl() || e.detail != SWT.TRAVERSE_TAB_NEXT)
      return;
    onItemSelected(getSelectionIndex(), false);
    e.doit = false;
  }

  private void AutoCompleteBox_KeyPressed(KeyEvent e) {
    int index = getSelectionIndex();
    switch (e.keyCode) {
      case SWT.CR:
      case SWT.KEYPAD_CR:
        // With nothing selected the listener receives index -1.
        onItemSelected(index, false);
        e.doit = false;
        break;
      case SWT.ESC:
        this.hide();
        this.target.setFocus();
        e.doit = false;
        break;
      case SWT.ARROW_UP:
        // Up on the first row returns focus to the target; on other rows the list's own arrow
        // navigation runs.
        if (index == 0) {
          target.setFocus();
          e.doit = false;
        }
        break;
      default:
        break;
    }
  }

  private void parent_KeyPressed(KeyEvent e) {
    if (!getVisible())
      return;

    if (e.keyCode == SWT.ESC) {
      hide();
      return;
    }

    if (e.keyCode != SWT.ARROW_DOWN)
      return;

    // Setting doit to false stops the target from also acting on the Down key that moved focus
    // into the list.
    select(0);
    setFocus();
    e.doit = false;
  }

  private void onItemSelected(int index, boolean selectByMouse) {
    Listener tmp = itemSelectedListener;
    if (tmp != null) {
      Event event = new Event();
      // The data is an Object[] holding a boxed Integer index and a Boolean that is true only for
      // mouse selection.
      event.data = new Object[] {index, selectByMouse};
      tmp.handleEvent(event);
    }
  }

  private void onLeaveAll(Control control) {
    Listener tmp = leaveAllListener;
    if (tmp != null) {
      Event event = new Event();
      event.data = control;
      tmp.handleEvent(event);
    }
  }

  /**
   * Written in focusLost and read in the next focusGained of any sibling.
   */
  private Control lastFocusedControl;
}
