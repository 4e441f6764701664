/*
 * A resizable shell listing the given sandboxes, sorted by local folder name, as owner-drawn table
 * rows: an icon, then the folder name in bold over its full path. Selecting a row asks the native
 * OS helper to open that folder and closes the window. Rows are created when the shell is shown,
 * by a background task that posts back to the UI thread. The window size is restored in the
 * constructor from the "config"/"quick_open_size" property as JSON with "x" and "y", and saved
 * there on close when it has changed.
 */
package norravio.client.gui;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import norravio.client.DAO.NorravioDb;
import norravio.client.DAO.PropertyDAO;
import norravio.client.common.BackgroundExecutor;
import norravio.client.common.IOUtils;
import norravio.client.common.NSSandbox;
import norravio.client.common.Platform;
import norravio.client.common.exceptions.FatalException;
import norravio.client.helper.GUIHelper;
import norravio.client.nativeos.NativeOSHelper;

import org.codehaus.jackson.type.TypeReference;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.wb.swt.SWTResourceManager;

public class SyncFolderSelectWindow extends Shell {
    private Table table;
    /**
     * Size loaded from the property store, or null when none was stored; formClosed compares
     * against it to avoid rewriting an unchanged size.
     */
    private Point preSize;
    private final List<NSSandbox> sandboxList_;
    /**
     * Pending row-filling task; while it is unfinished, a second Show event submits nothing.
     */
    private Future<?> bgRequest_;

    /**
     * Create the shell.
     * 
     * @param parent
     * @param sandboxList
     * @wbp.parser.constructor
     */
    public SyncFolderSelectWindow(Shell parent, List<NSSandbox> sandboxList) {
        super(parent, SWT.CLOSE | SWT.TITLE | SWT.RESIZE);

        // Sorted on a copy, so the caller's list keeps its order.
        sandboxList_ = Lists.newArrayList(sandboxList);
        Collections.sort(sandboxList_, new Comparator<NSSandbox>() {
            @Override
            public int compare(NSSandbox o1, NSSandbox o2) {
                // Compares only the last path segment, with String.compareTo, so the order is
                // case-sensitive: "Zeta" sorts before "alpha".
                String snd1Name = o1.getLocalAbsPath().getName();
                String snd2Name = o2.getLocalAbsPath().getName();
                return snd1Name.compareTo(snd2Name);
            }
        });

        // createContents sets the default 460x400 size and centers the shell; a stored size
        // applied below overrides it and re-centers.
        createContents();
        String json = PropertyDAO.get(NorravioDb.instance(), "config", "quick_open_size", null);
        if (!Strings.isNullOrEmpty(json)) {
            try {
                Map<String, Integer> map = IOUtils.fromJson(json,
                                                            new TypeReference<Map<String, Integer>>() {
                                                            });
                // A map lacking "x" or "y" yields null, and intValue then throws; the catch wraps
                // that, like a JSON parse error, in FatalException.
                preSize = new Point(map.get("x").intValue(), map.get("y").intValue());
            } catch (Exception e) {
                throw new FatalException(e);
            }
            if (preSize != null) {
                setSize(preSize);
                GUIHelper.centerShell(this);
            }
        }
    }

    /**
     * Create contents of the shell.
     */
    protected void createContents() {
        // The minimum equals the default size, so the user can enlarge the window but never make
        // it smaller than its initial size.
        setMinimumSize(new Point(460, 400));
        setImage(SWTResourceManager.getImage(SyncFolderSelectWindow.class,
                "/norravio/client/gui/pics/norravio.png"));
        final Image syncFolderIcon = SWTResourceManager.getImage(SyncFolderSelectWindow.class,
                "/norravio/client/gui/pics/SyncFolder40px.png");
        setSize(460, 400);
        setText(Translations.getString("SyncFolderSelectWindow.this.text"));
        GUIHelper.centerShell(this);
        setLayout(new FormLayout());

        // Saves the size before the close goes ahead, while the shell is still undisposed.
        addShellListener(new ShellAdapter() {
            @Override
            public void shellClosed(ShellEvent e) {
                formClosed();
                super.shellClosed(e);
            }
        });

        final Label lblClickTheSync = new Label(this, SWT.NONE);
        FormData fd_lblClickTheSync = new FormData();
        fd_lblClickTheSync.top = new FormAttachment(0, 20);
        fd_lblClickTheSync.left = new FormAttachment(0, 20);
        lblClickTheSync.setLayoutData(fd_lblClickTheSync);
        lblClickTheSync
                .setText(Translations.getString("SyncFolderSelectWindow.lblClickTheSync.text"));

        table = new Table(this, SWT.BORDER | SWT.FULL_SELECTION);
        FormData fd_table = new FormData();
        fd_table.top = new FormAttachment(lblClickTheSync, 10);
        fd_table.left = new FormAttachment(lblClickTheSync, 0, SWT.LEFT);
        fd_table.bottom = new FormAttachment(100, -20);
        fd_table.right = new FormAttachment(100, -20);
        table.setLayoutData(fd_table);

        // Column 0 holds the icon and column 1 the two text lines; items carry no text, and
        // everything is painted from the item's NSSandbox data.
        new TableColumn(table, SWT.NONE).setWidth(50);
        new TableColumn(table, SWT.NONE).setWidth(350);

        table.addListener(SWT.MeasureItem, new Listener() {
            @Override
            public void handleEvent(Event event) {
                // Fixed row height that fits the icon drawn at y + 5 and the text lines drawn from
                // y + 8 (or + 12) down to y + 28.
                event.height = 54;
            }
        });
        table.addListener(SWT.PaintItem, new Listener() {
            @Override
            public void handleEvent(Event event) {
                // Font sizes depend on the platform: 11 bold over 8 on Linux, 13 bold over 11 on
                // OS X. On any other platform this throws FatalException while painting.
                if (event.index == 0) {
                    event.gc.drawImage(syncFolderIcon, 5, event.y + 5);
                } else if (event.index == 1) {
                    TableItem item = (TableItem) event.item;
                    NSSandbox sandbox = (NSSandbox) item.getData();
                    if (Platform.isLinux()) {
                        event.gc.setFont(SWTResourceManager.getFont(Display.getDefault()
                                .getSystemFont().getFontData()[0].getName(), 11, SWT.BOLD));
                        event.gc.drawText(sandbox.getLocalAbsPath().getName(), event.x + 8,
                                          event.y + 8, true);
                        event.gc.setFont(SWTResourceManager.getFont(Display.getDefault()
                                .getSystemFont().getFontData()[0].getName(), 8, SWT.NORMAL));
                        event.gc.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_GRAY));
                        event.gc.drawText(sandbox.getLocalAbsPath().getAbsolutePath(), event.x + 8,
                                          event.y + 28, true);
                    } else if (Platform.isOSX()) {
                        event.gc.setFont(SWTResourceManager.getFont(Display.getDefault()
                                .getSystemFont().getFontData()[0].getName(), 13, SWT.BOLD));
                        event.gc.drawText(sandbox.getLocalAbsPath().getName(), event.x + 8,
                                          event.y + 12, true);
                        event.gc.setFont(SWTResourceManager.getFont(Display.getDefault()
                                .getSystemFont().getFontData()[0].getName(), 11, SWT.NORMAL));
                        event.gc.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_GRAY));
                        event.gc.drawText(sandbox.getLocalAbsPath().getAbsolutePath(), event.x + 8,
                                          event.y + 28, true);
                    } else {
                        throw new FatalException("Unsupported OS");
                    }
                }
            }
        });
        table.addListener(SWT.EraseItem, new Listener() {
            @Override
            public void handleEvent(Event event) {
                // Clearing FOREGROUND stops the native item content from being drawn, so only the
                // PaintItem output shows, while background and selection are still drawn natively.
                event.detail &= ~SWT.FOREGROUND;
            }
        });
        table.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // A single selection opens the folder and closes the window at once.
                TableItem item = (TableItem) e.item;
                NSSandbox sandbox = (NSSandbox) item.getData();
                NativeOSHelper.instance().asyncOpenFileOrURL(
                        sandbox.getLocalAbsPath().getAbsolutePath());
                close();
            }
        });

        // Rows are filled when the shell is shown, not in the constructor.
        addListener(SWT.Show, new Listener() {
            @Override
            public void handleEvent(Event event) {
                addInitialSandboxList();
            }
        });
    }

    private void addInitialSandboxList() {
        // Returns while an earlier submission is still pending, so two overlapping Show events
        // cannot both add rows.
        if (bgRequest_ != null && !bgRequest_.isDone()) {
            return;
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // TableItems must be created on the UI thread. The disposed check covers a window
                // closed before the posted runnable runs.
                GUIHelper.executeInUIThread(SyncFolderSelectWindow.this, new Runnable() {
                    @Override
                    public void run() {
                        if (isDisposed()) {
                            return;
                        }
                        for (NSSandbox sandbox : sandboxList_) {
                            TableItem item = new TableItem(table, SWT.NONE);
                            item.setData(sandbox);
                        }
                    }
                });
            }
        };
        bgRequest_ = BackgroundExecutor.instance().submitNoExceptionCatch(runnable);
    }

    /**
     * Any size differs from a null preSize, so the first close with no stored size always saves.
     */
    private void formClosed() {
        Point size = getSize();
        if (!size.equals(preSize)) {
            String json = null;
            try {
                json = IOUtils.toJson(size);
            } catch (Exception e) {
                throw new FatalException(e);
            }
            PropertyDAO.save(NorravioDb.instance(), "config", "quick_open_size", json);
        }
    }

    @Override
    protected void checkSubclass() {
        // Disable the check that prevents subclassing of SWT components
    }
}
