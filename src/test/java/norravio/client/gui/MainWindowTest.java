/*
 * Signs up a user, binds the default folder, starts the GUI and opens the main window, then reads
 * and drives its widgets on the UI thread through Standin.ui. The tests run in name order because
 * the second one relies on the display the first started and the window it opened, both kept in
 * static fields. The first checks the folder list when no server info has been stored yet and that
 * the list and search box get a real width. The second binds a second folder of the same local
 * name, checks that picking each entry in the recent-updates combo selects a different folder id,
 * then checks where "tomorrow" starts under a non-UTC time zone.
 */
package norravio.client.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

import norravio.client.DAO.NorravioDb;
import norravio.client.DAO.PropertyDAO;
import norravio.client.Standin;
import norravio.client.common.DirectoryUtils;
import norravio.client.common.NSSandbox;
import norravio.client.common.SandboxACL;
import norravio.client.common.SandboxACL.SandboxPermission;
import norravio.client.gui.mainform.RecentUpdateComposite;
import norravio.client.gui.mainform.SandboxMgrComposite;
import norravio.client.gui.mainform.SearchBarComposite;
import norravio.client.helper.NSSandboxHelper;
import norravio.client.helper.NorravioRequestHelper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The main window of a signed-in start lists the sync folders on this computer and can be searched; its recent
 * updates follow the folder chosen.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainWindowTest {
  /**
   * The first bound folder, whose id must be one of those the combo selects.
   */
  private static NSSandbox defaultFolder;
  /**
   * Set only by the first test; the second test needs it to have run first.
   */
  private static Display display;

  @BeforeClass
  public static void signedInUser() throws Exception {
    Standin.start();
    Standin.signUp("main@example.com");
    defaultFolder = Standin.bindFolders().get(0);
  }

  @Test
  public void listsTheFoldersWithOrWithoutTheirServerInfoAndLaysOutTheSearchBar() throws Exception {
    display = Standin.startGUI();
    NorravioGUI.instance().asyncOpenMainWindow();
    final MainWindow window = Standin.waitForShell(display, MainWindow.class);
    List<SandboxMgrComposite.SandboxItem> items = Standin.ui(display, () -> {
      // before the first sync has stored the folders' server info, the list shows the local folders
      PropertyDAO.delete(NorravioDb.instance(), "config", "all_sandbox_list");
      Standin.find(window, SandboxMgrComposite.class).get(0).syncUpdateSandbox();
      return Standin.find(window, SandboxMgrComposite.SandboxItem.class);
    });
    assertEquals("one item for the default folder", 1, items.size());
    // Widths above 200 and 100 show that layout gave the widgets real sizes rather than leaving
    // them at zero.
    assertTrue("the folder item is laid out", Standin.ui(display, () -> items.get(0).getSize().x) > 200);
    assertTrue("the search box is laid out", Standin.ui(display, () -> Standin.find(
        Standin.find(window, SearchBarComposite.class).get(0), Text.class).get(0).getSize().x) > 100);
  }

  @Test
  public void recentUpdatesTellFoldersOfOneNameApartAndCountDaysFromLocalMidnight() throws Exception {
    // The same local name as the default folder under a different parent, so the combo entries can
    // only differ by folder id.
    File elsewhere = new File(DirectoryUtils.USER_HOME_DIR, "elsewhere/My Norravio");
    elsewhere.mkdirs();
    SandboxInfo info = NorravioRequestHelper.createSyncFolder("Elsewhere", "",
        new SandboxACL(SandboxPermission.NO_RIGHT));
    // Created on the server first, then bound locally with the id and magic the server returned.
    NSSandboxHelper.bindSandbox(new NSSandbox(info.getSandboxId(), info.getSandboxMagic(), elsewhere),
        info.getSandboxInfoBean());
    RecentUpdateComposite recent = Standin.field(Standin.waitForShell(display, MainWindow.class), "recentUpdate");
    List<Long> chosen = Standin.ui(display, () -> {
      recent.updateSandboxesCombo();
      Combo combo = Standin.field(recent, "comboSandboxes");
      List<Long> ids = new ArrayList<Long>();
      for (int i = 1; i < combo.getItemCount(); i++) { // after "all sync folders", both named "My Norravio"
        combo.select(i);
        // Combo.select does not fire selection events, so the listener is run by hand to make it
        // set selectedSandboxId.
        combo.notifyListeners(SWT.Selection, new Event());
        ids.add(Standin.<Long>field(recent, "selectedSandboxId"));
      }
      return ids;
    });
    // Compared as sets since the combo's order is not fixed; both ids must appear, which fails if
    // the two entries select the same folder.
    assertEquals(new HashSet<Long>(Arrays.asList(defaultFolder.getId(), info.getSandboxId())),
        new HashSet<Long>(chosen));

    // GMT+08:00 puts local midnight eight hours away from UTC midnight; the default zone is
    // changed for the whole JVM and not restored.
    TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
    Calendar tomorrow = Calendar.getInstance();
    tomorrow.setTime(Standin.ui(display, () -> {
      RecentUpdateComposite.FileItem.updateCurTime(); // "today" and "yesterday" are counted back from it
      return RecentUpdateComposite.FileItem.tomorrow;
    }));
    // HOUR_OF_DAY is read in the new default zone, so anything but 0 means tomorrow was not
    // counted from local midnight.
    assertEquals("tomorrow does not start at local midnight", 0, tomorrow.get(Calendar.HOUR_OF_DAY));
  }
}
