package norravio.client.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import norravio.client.DAO.NorravioDb;
import norravio.client.DAO.PropertyDAO;
import norravio.client.Standin;
import norravio.client.gui.mainform.SandboxMgrComposite;
import norravio.client.gui.mainform.SearchBarComposite;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.junit.BeforeClass;
import org.junit.Test;

/** The main window of a signed-in start lists the sync folders on this computer and can be searched. */
public class MainWindowTest {

  /**
   * Runs once for the class, so the window starts with a signed-in user whose default folder is
   * already bound.
   */
  @BeforeClass
  public static void signedInUser() throws Exception {
    Standin.start();
    Standin.signUp("main@example.com");
    Standin.bindFolders();
  }

  @Test
  public void listsTheFoldersWithOrWithoutTheirServerInfoAndLaysOutTheSearchBar() throws Exception {
    Display display = Standin.startGUI();
    NorravioGUI.instance().asyncOpenMainWindow();
    final MainWindow window = Standin.waitForShell(display, MainWindow.class);
    List<SandboxMgrComposite.SandboxItem> items = Standin.ui(display, () -> {
      // before the first sync has stored the folders' server info, the list shows the local folders
      PropertyDAO.delete(NorravioDb.instance(), "config", "all_sandbox_list");
      // Rebuilds the list on the UI thread right after the stored server list is removed, so only
      // the local folders can fill it.
      Standin.find(window, SandboxMgrComposite.class).get(0).syncUpdateSandbox();
      return Standin.find(window, SandboxMgrComposite.SandboxItem.class);
    });
    assertEquals("one item for the default folder", 1, items.size());
    // Widths are read on the UI thread. A width of zero would mean the item was added but never
    // laid out.
    assertTrue("the folder item is laid out", Standin.ui(display, () -> items.get(0).getSize().x) > 200);
    assertTrue("the search box is laid out", Standin.ui(display, () -> Standin.find(
        Standin.find(window, SearchBarComposite.class).get(0), Text.class).get(0).getSize().x) > 100);
  }
}
