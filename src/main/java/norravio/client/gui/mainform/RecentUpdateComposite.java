/*
 * Shows a scrollable list of the most recent file events, up to 50, for all synced folders or for
 * one folder picked in a combo. A daemon thread polls every 3 seconds while the control is shown.
 * Each round submits updateEvents to the background executor unless the previous run is still
 * pending. updateEvents loads events off the UI thread and hands them to updateFileList on the UI
 * thread. lastId holds the max event row id last loaded, so a poll that sees the same id skips
 * work, and resetting it to 0 makes the next run reload. Each row is a FileItem, a custom-painted
 * button that draws a title, a coloured action tag, the editor and a relative time, and opens the
 * file through its open listener when clicked.
 */
package norravio.client.gui.mainform;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import norravio.client.DAO.EventDAO;
import norravio.client.DAO.EventDAO.CurrentDBUpdateException;
import norravio.client.common.BackgroundExecutor;
import norravio.client.common.BasicUtils;
import norravio.client.common.FileVersionObjectInfo;
import norravio.client.common.FileVersionObjectInfo.OperationType;
import norravio.client.common.NSSandbox;
import norravio.client.common.NSSandboxContainer;
import norravio.client.common.NorravioPath;
import norravio.client.common.Platform;
import norravio.client.common.exceptions.FatalException;
import norravio.client.gui.MainWindow;
import norravio.client.gui.Translations;
import norravio.client.gui.ui.ExButton;
import norravio.client.helper.AlphanumComparator;
import norravio.client.helper.GUIHelper;
import norravio.client.helper.event.EventMergeHelper;
import norravio.client.helper.event.IEventHandler.DownstreamEvent;
import norravio.client.nativeos.NativeOSHelper;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class RecentUpdateComposite extends Composite {
  private static final Logger logger =
          Logger.getLogger(RecentUpdateComposite.class);
  /**
   * Cap on the number of events requested from EventMergeHelper per refresh.
   */
  private static final int MAX_RECENT_EVENT_NUM = 50;
  /**
   * Pause between polling rounds, in milliseconds.
   */
  private static final int AUTO_UPDATE_MILLIS = 3000;
  /**
   * Max event row id of the last loaded list. It is written by background runs, the combo handler
   * and updateSandboxesCombo, hence atomic; 0 makes getEvents reload unless the max id is itself
   * 0.
   */
  private AtomicLong lastId = new AtomicLong();
  /**
   * 0 means all folders; otherwise the id of one sandbox, taken from the combo's data.
   */
  private long selectedSandboxId;
  /**
   * Last submitted refresh, checked so polls don't pile up and cancelled when the combo selection
   * changes.
   */
  private Future<?> bgWorker;
  private Thread updaterThread;
  /**
   * Written by the Show/Hide listeners on the UI thread and read by the poller, hence volatile.
   */
  private volatile boolean threadSuspended;
  private ScrolledComposite scrolledComposite;
  private Composite compositeFileList;
  private FormData fd_scrolledComposite;
  private Combo comboSandboxes;

  public RecentUpdateComposite(Composite parent, int style) {
    super(parent, style);
    createContents();
    updateSandboxesCombo();

    // Only created here; it is started by the first SWT.Show event, and an interrupt during sleep
    // ends the loop.
    updaterThread = new Thread(new Runnable() {
      @Override
      public void run() {
        while (true) {
          if (!threadSuspended) {
            // A round is skipped while the previous refresh is unfinished, so this loop never
            // queues a second one.
            if (bgWorker == null || bgWorker.isDone()) {
              bgWorker = BackgroundExecutor.instance()
                      .submitNoExceptionCatch(new Runnable() {
                        @Override
                        public void run() {
                          updateEvents();
                        }
                      });
            }
          }
          try {
            Thread.sleep(AUTO_UPDATE_MILLIS);
          } catch (InterruptedException e) {
            break;
          }
        }

      }
    });
    // Must be set before start(), which happens in the Show listener.
    updaterThread.setDaemon(true);
  }

  /**
   * Runs on a background thread. A load failure is logged and rethrown as FatalException; an
   * unchanged id ends the run with no UI work.
   */
  private void updateEvents() {
    final List<DownstreamEvent> allEvents;
    try {
      allEvents = getEvents();
    } catch (Exception e) {
      logger.error("get events failed", e);
      throw new FatalException(e);
    }

    if (allEvents == null) {
      return;
    }

    GUIHelper.executeInUIThread(this, new Runnable() {
      @Override
      public void run() {
        // The composite can be disposed between posting this runnable and running it.
        if (isDisposed())
          return;
        updateFileList(allEvents);
      }
    });
  }

  /**
   * Returns null when the max row id equals lastId. Otherwise it retries until EventMergeHelper
   * returns a list, re-reading the max id on each attempt, and stores the id of the successful
   * attempt. E.g. lastId 120 and max 125: the first attempt throws CurrentDBUpdateException, the
   * second reads 126 and succeeds, and lastId becomes 126.
   */
  private List<DownstreamEvent> getEvents() {
    long rowId = EventDAO.getMaxId();
    if (lastId.get() == rowId) {
      return null;
    }

    List<NSSandbox> allSandboxes =
            NSSandboxContainer.instance().getAllSandboxeNames();
    EventMergeHelper mergeHelper = null;
    List<DownstreamEvent> allEvents = null;
    // No retry limit; the loop repeats as long as no list has been obtained.
    while (allEvents == null) {
      rowId = EventDAO.getMaxId();
      mergeHelper = new EventMergeHelper(rowId, allSandboxes);
      try {
        allEvents =
                mergeHelper.getEventsBySandboxId(MAX_RECENT_EVENT_NUM,
                        selectedSandboxId);
      } catch (CurrentDBUpdateException e) {
        logger.info("database is concurrently updated, old id:" + rowId, e);
      }
    }
    lastId.set(rowId);
    return allEvents;
  }

  /**
   * Runs on the UI thread. All rows are disposed and rebuilt, stacked by index at ITEM_HEIGHT
   * each, so the third event (index 2) sits 104 px from the top.
   */
  private void updateFileList(final List<DownstreamEvent> allEvents) {
    for (Control c : compositeFileList.getChildren()) {
      c.dispose();
    }
    // Redraw stays off while rows are rebuilt and sized, and is turned back on at the end.
    compositeFileList.setRedraw(false);

    int index = 0;
    // Refreshes the shared tomorrow-midnight reference that each new row's time text is computed
    // from.
    FileItem.updateCurTime();
    for (DownstreamEvent evt : allEvents) {
      FileItem item = new FileItem(compositeFileList, evt);
      FormData fd_item = new FormData();
      fd_item.top = new FormAttachment(0, index++ * FileItem.ITEM_HEIGHT);
      fd_item.left = new FormAttachment();
      fd_item.right = new FormAttachment(100);
      fd_item.height = FileItem.ITEM_HEIGHT;
      item.setLayoutData(fd_item);
      // The click handler passes the file in event.data, and this listener has the OS open it
      // asynchronously.
      item.open = new Listener() {
        @Override
        public void handleEvent(Event event) {
          final File file = (File) event.data;
          NativeOSHelper.instance().asyncOpenFileOrURL(file.getAbsolutePath());
        }
      };
    }

    // An empty list shows a centred tip label instead of rows.
    if (allEvents.size() <= 0) {
      Label lblNoEvents = new Label(compositeFileList, SWT.NONE);
      lblNoEvents.setText(Translations
              .getString("RecentUpdateComposite.others.noRecentEventsTip"));
      lblNoEvents.setAlignment(SWT.CENTER);
      FormData fd_lblNoEvents = new FormData();
      fd_lblNoEvents.right = new FormAttachment(100, -10);
      fd_lblNoEvents.top = new FormAttachment(0, 10);
      fd_lblNoEvents.left = new FormAttachment(0, 10);
      lblNoEvents.setLayoutData(fd_lblNoEvents);
    }

    // The content is set to its preferred size, and the same size becomes the scrolled composite's
    // minimum, so the vertical scrollbar covers every row.
    Point preferredSize = compositeFileList.computeSize(-1, -1);
    compositeFileList.setSize(preferredSize);
    scrolledComposite.setMinSize(preferredSize);
    compositeFileList.setRedraw(true);
  }

  private void createContents() {
    setLayout(new FormLayout());
    setSize(479, 583);

    scrolledComposite = new ScrolledComposite(this, SWT.V_SCROLL);
    scrolledComposite.setExpandVertical(true);
    scrolledComposite.setExpandHorizontal(true);
    scrolledComposite.setLayout(new FormLayout());

    fd_scrolledComposite = new FormData();
    fd_scrolledComposite.bottom = new FormAttachment(100, -10);
    fd_scrolledComposite.left = new FormAttachment(0, 8);
    fd_scrolledComposite.right = new FormAttachment(100, -8);
    scrolledComposite.setLayoutData(fd_scrolledComposite);

    compositeFileList = new Composite(scrolledComposite, SWT.NONE);
    FormLayout fl_compositeFileList = new FormLayout();
    compositeFileList.setLayout(fl_compositeFileList);
    FormData fd_compositeFileList = new FormData();
    fd_compositeFileList.top = new FormAttachment(0, 30);
    fd_compositeFileList.left = new FormAttachment(0, 8);
    fd_compositeFileList.right = new FormAttachment(100, -8);
    fd_compositeFileList.bottom = new FormAttachment(100, 0);
    compositeFileList.setLayoutData(fd_compositeFileList);
    scrolledComposite.setContent(compositeFileList);

    comboSandboxes = new Combo(this, SWT.BORDER | SWT.DROP_DOWN | SWT.READ_ONLY);
    // The list area starts 36 px from the top, and the combo is attached to end 8 px above it.
    fd_scrolledComposite.top = new FormAttachment(0, 36);
    FormData fd_combo = new FormData();
    fd_combo.bottom = new FormAttachment(scrolledComposite, -8);
    fd_combo.left = new FormAttachment(0, 8);
    fd_combo.right = new FormAttachment(100, -8);
    comboSandboxes.setLayoutData(fd_combo);

    // Create listeners
    comboSandboxes.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent selectionEvent) {
        // Data keys are combo indices as strings, set in updateSandboxesCombo; index 0 maps to 0L,
        // all folders.
        int selectionIndex = comboSandboxes.getSelectionIndex();
        selectedSandboxId =
                (Long) comboSandboxes.getData(String.valueOf(selectionIndex));
        // An unfinished refresh for the previous selection is cancelled before the new one is
        // submitted.
        if (bgWorker != null && !bgWorker.isDone()) {
          bgWorker.cancel(true);
        }
        bgWorker =
                BackgroundExecutor.instance().submitNoExceptionCatch(
                        new Runnable() {
                          @Override
                          public void run() {
                            // Resetting lastId keeps getEvents from returning null for an
                            // unchanged max id, so the list reloads under the new filter.
                            lastId.set(0);
                            updateEvents();
                          }
                        });
      }
    });

    addListener(SWT.Show, new Listener() {
      @Override
      public void handleEvent(Event event) {
        // Polling resumes on every show; only the first show starts the thread.
        threadSuspended = false;
        if (updaterThread.getState() == Thread.State.NEW) {
          updaterThread.start();
        }
      }
    });
    addListener(SWT.Hide, new Listener() {
      @Override
      public void handleEvent(Event event) {
        // Hiding only suspends work; the thread keeps waking every 3 seconds.
        threadSuspended = true;
      }
    });
  }

  /**
   * Rebuilds the combo with the all-folders entry at index 0, followed by the sandboxes sorted by
   * folder name with AlphanumComparator. It then selects index 0 and zeroes selectedSandboxId and
   * lastId, so the next poll reloads the full list.
   */
  public void updateSandboxesCombo() {
    comboSandboxes.removeAll();
    String allSandboxesText = Translations.getString("RecentUpdateComposite.others.allSycFoldersText");
    comboSandboxes.add(allSandboxesText);
    comboSandboxes.setData("0", 0L); // by index: two folders may have one name
    final List<NSSandbox> allSandboxes =
            NSSandboxContainer.instance().getAllSandboxeNames();
    Collections.sort(allSandboxes, new Comparator<NSSandbox>() {
      @Override
      public int compare(NSSandbox o1, NSSandbox o2) {
        String sndName1 = o1.getLocalAbsPath().getName();
        String sndName2 = o2.getLocalAbsPath().getName();
        return new AlphanumComparator().compare(sndName1, sndName2);
      }
    });

    for (NSSandbox sandbox : allSandboxes) {
      String sndName = sandbox.getLocalAbsPath().getName();
      comboSandboxes.add(sndName);
      // The key is the index the name has just taken; e.g. the first sandbox lands at index 1
      // under key "1".
      comboSandboxes.setData(String.valueOf(comboSandboxes.getItemCount() - 1), sandbox.getId());
    }

    comboSandboxes.select(0);
    selectedSandboxId = 0L; // the list follows the combo back to all folders
    lastId.set(0);
  }

  @Override
  protected void checkSubclass() {
    // Disable the check that prevents subclassing of SWT components
  }

  /**
   * One row per event, drawn entirely in FileItem_Paint. A row is disabled for delete events, or
   * on click when its file no longer exists.
   */
  public static class FileItem extends ExButton {
    public static final int ITEM_HEIGHT = 52;
    /**
     * 明天零点，精确到天
     */
    public static Date tomorrow;
    private static final Color COLOR_BOTTOM_BORDER = SWTResourceManager
            .getColor(248, 248, 248);
    private static final Color COLOR_SUB_TITLE = SWTResourceManager.getColor(
            196, 196, 196);
    private static final Point POS_TITLE = new Point(5, 5);
    private static final int POS_SUB_TEXT_Y = 28;
    private static final Point PADDING_ACTION_TEXT = new Point(4, 2);
    private static final int MARGIN_RIGHT_TIME = 4;

    /**
     * The action tag starts at the title's x on the sub-text line.
     */
    private static final Point POS_ACTION_TEXT = new Point(POS_TITLE.x,
            POS_SUB_TEXT_Y);
    private DownstreamEvent evt;
    public Listener open;

    public FileItem(Composite parent, DownstreamEvent evt) {
      super(parent, 8388608);
      createContents();
      this.evt = evt;
      // Deleted entries can't be opened, so the row is disabled and painted grey.
      if (evt.type == OperationType.Delete) {
        setEnabled(false);
      }

      // The tooltip shows the full source path, plus a "to" line and the destination path when
      // there is one.
      String tooltips = evt.srcPath.toAbsolutePath().getAbsolutePath();

      if (evt.destPath != null) {
        tooltips += Text.DELIMITER;
        tooltips += Translations.getString("Common.to");
        tooltips += Text.DELIMITER;
        tooltips += evt.destPath.toAbsolutePath().getAbsolutePath();
      }

      setToolTipText(tooltips);
    }

    private void createContents() {
      setHoverColor(MainWindow.COLOR_HOVER);
      setPressColor(MainWindow.COLOR_BORDER);
      addSelectionListener(new SelectionAdapter() {
        public void widgetSelected(SelectionEvent e) {
          Fileitem_Click();
        }
      });
      addPaintListener(new PaintListener() {
        public void paintControl(PaintEvent e) {
          FileItem_Paint(e.gc);
        }
      });
    }

    /**
     * Clicks open the destination for events that have one, and otherwise the source.
     */
    public NorravioPath getNsPath() {
      return evt.destPath != null ? evt.destPath : evt.srcPath;
    }

    /**
     * Builds midnight of the next day; a day past month end rolls over because Calendar is lenient
     * by default, e.g. 31 Jan gives 1 Feb 00:00.
     */
    public static void updateCurTime() {
      Calendar today = Calendar.getInstance();
      tomorrow = new GregorianCalendar(today.get(Calendar.YEAR), today.get(Calendar.MONTH),
              today.get(Calendar.DATE) + 1).getTime();
    }

    /**
     * A missing file disables the row instead of being opened.
     */
    private void Fileitem_Click() {
      File file = getNsPath().toAbsolutePath();
      if (!file.exists()) {
        setEnabled(false);
        return;
      }
      Listener tmp = open;
      if (tmp != null) {
        Event event = new Event();
        event.data = file;
        open.handleEvent(event);
      }
    }

    /**
     * Paints the title in the normal, hover or grey colour, then the action tag on a rectangle
     * padded 4 by 2 px. The editor name goes 6 px right of the tag, the time is right-aligned with
     * a 4 px margin, and a separator is drawn on the last pixel row (y 51).
     */
    private void FileItem_Paint(GC gc) {
      boolean isHover = getHoverState() != HoverState.Normal;
      String title = getTitle();
      Color color = getEnabled() ? (isHover ? MainWindow.COLOR_ACTIVE : getForeground())
              : SWTResourceManager.getColor(SWT.COLOR_GRAY);
      gc.setForeground(color);
      gc.drawString(title, POS_TITLE.x, POS_TITLE.y, true);
      String actionText = getActionText();
      String editorText = getEditor();
      String time = getTimeText();
      int actionWidth = gc.textExtent(actionText).x;
      int timeWidth = gc.textExtent(time).x;

      // The extent of a sample string gives the line height for the tag background.
      int textHeight = gc.textExtent("Holder").y;
      // E.g. an action text 40 px wide with a 15 px line height gives a rectangle at (1, 26) of
      // size 48 by 19.
      Rectangle rectAction = new Rectangle(POS_ACTION_TEXT.x
              - PADDING_ACTION_TEXT.x, POS_ACTION_TEXT.y
              - PADDING_ACTION_TEXT.y, actionWidth + PADDING_ACTION_TEXT.x * 2,
              textHeight + PADDING_ACTION_TEXT.y * 2);
      gc.setBackground(ActionBackColor.getColor(evt.type));
      gc.fillRectangle(rectAction);

      if (Platform.isOSX()) {
        actionText += " ";
        editorText += " ";
      }

      gc.setForeground(ActionForeColor.getColor(evt.type));
      gc.drawString(actionText, POS_ACTION_TEXT.x, POS_ACTION_TEXT.y, true);

      gc.setForeground(COLOR_SUB_TITLE);
      gc.drawString(editorText, rectAction.x + rectAction.width + 6,
              POS_SUB_TEXT_Y, true);
      // The time is drawn without transparency, so the background is reset to the control's own.
      gc.setBackground(getBackground());
      gc.drawString(time, getSize().x - timeWidth - MARGIN_RIGHT_TIME,
              POS_SUB_TEXT_Y);

      gc.setForeground(COLOR_BOTTOM_BORDER);
      int y = ITEM_HEIGHT - 1;
      gc.drawLine(0, y, getSize().x, y);
    }

    /**
     * Returns the operation name followed by the virus, folder or file label, with a space between
     * them except in the Chinese UI.
     */
    private String getActionText() {
      // ex: 编辑文件
      String type = null;
      if (evt.exAttr.isInfectedByVirus()) {
        type = Translations.getString("Common.virus");
      } else {
        type = Translations.getString(evt.isDir ? "Common.folder"
                : "Common.file");
      }
      String action = FileVersionObjectInfo.getOperationText(evt.type);
      if (!BasicUtils.isChinese()) {
        action += " ";
      }
      action += type;
      return action;
    }

    /**
     * Returns the source name, plus "-> destination name" when a destination exists and the type
     * is not Move. For folder Add or Delete it also appends a note on content and the file count.
     */
    private String getTitle() {
      // ex: 架构设计.doc -> 架构设计_new.doc
      StringBuilder sb = new StringBuilder();
      sb.append(evt.srcPath.getName());
      if (evt.destPath != null && evt.type != OperationType.Move) {
        sb.append(" -> ");
        sb.append(evt.destPath.getName());
      }
      if (evt.isDir
              && (evt.type == OperationType.Add || evt.type == OperationType.Delete)) {
        sb.append(" - ");
        sb.append(Translations
                .getString("RecentUpdateComposite.others.hasContent"));
        sb.append(" ");
        sb.append(String.format(Translations
                .getString("RecentUpdateComposite.others.fileStatistic"),
                evt.fileCount));
      }
      return sb.toString();
    }

    private String getEditor() {
      return evt.editor;
    }

    /**
     * The timestamp is in seconds, and 0 gives the unknown text. Whole days until tomorrow's
     * midnight pick the prefix: 0 gives none, 1 gives yesterday, 2 gives the-day-before only in
     * the Chinese UI, and anything else gives "M.dd". E.g. an event at 23:00 yesterday is 25 h
     * before that midnight, so 1 day, giving the yesterday prefix and "23:00".
     */
    private String getTimeText() {
      if (evt.timestamp == 0) {
        return Translations.getString("Common.unknown");
      }

      String DATE_FORMAT = "M.dd";
      String TIME_FORMAT = "HH:mm";

      String prefix = null;
      Date now = new Date(TimeUnit.SECONDS.toMillis(evt.timestamp));
      String time = new SimpleDateFormat(TIME_FORMAT).format(now);
      long diffDays =
              TimeUnit.MILLISECONDS.toDays(tomorrow.getTime() - now.getTime());

      if (diffDays == 0) { // 今天
        prefix = null;
      } else if (diffDays == 1) { // 昨天
        prefix = Translations.getString("Common.yesterday");
      } else if (diffDays == 2 && BasicUtils.isChinese()) { // 前天(仅中文界面需要)
        prefix = Translations.getString("Common.theDayBeforeYesterday");
      } else {
        prefix = new SimpleDateFormat(DATE_FORMAT).format(now);
      }

      if (prefix == null) {
        return time;
      }
      return String.format("%s %s", prefix, time);
    }

    /**
     * Text colour of the action tag for each group of operation types; an unlisted type throws
     * IllegalArgumentException.
     */
    private final static class ActionForeColor {
      public static final Color Edit = SWTResourceManager.getColor(22, 141, 201);
      public static final Color Delete = SWTResourceManager.getColor(206, 104, 21);
      public static final Color Add = SWTResourceManager.getColor(75, 179, 12);
      public static final Color Lock = SWTResourceManager.getColor(128, 128, 128);

      public static Color getColor(OperationType type) {
        switch (type) {
        case Add:
        case Copy:
        case Restore:
          return Add;
        case Edit:
        case Rename:
        case Move:
          return Edit;
        case Delete:
        case Purge:
          return Delete;
        case Lock:
        case Unlock:
          return Lock;
        default:
          throw new IllegalArgumentException("unknown op type: " + type);
        }
      }
    }

    /**
     * Background colours of the action tag, grouped the same way as ActionForeColor so each tag's
     * text and fill match.
     */
    private final static class ActionBackColor {
      /**
       * 操作 背景色
       */
      public static final Color Edit = SWTResourceManager.getColor(225, 241, 249);
      public static final Color Delete = SWTResourceManager.getColor(249, 234, 225);
      public static final Color Add = SWTResourceManager.getColor(234, 249, 225);
      public static final Color Lock = SWTResourceManager.getColor(211, 211, 211);

      public static Color getColor(OperationType type) {
        switch (type) {
        case Add:
        case Copy:
        case Restore:
          return Add;
        case Edit:
        case Rename:
        case Move:
          return Edit;
        case Delete:
        case Purge:
          return Delete;
        case Lock:
        case Unlock:
          return Lock;
        default:
          throw new IllegalArgumentException("unknown op type: " + type);
        }
      }
    }
  }
}
