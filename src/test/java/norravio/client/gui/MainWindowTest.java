package norravio.client.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import norravio.client.DAO.NorravioDb;
import norravio.client.DAO.PropertyDAO;
import norravio.client.Standin;
import norravio.client.gui.mainform.SandboxMgrComposite;
import norravio.client.gui.mainform.SearchBarComposite;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.junit.BeforeClass;
import org.junit.Test;

/** The main window of a signed-in start lists the sync folders on this computer and can be searched. */
public class MainWindowTest {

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
    final List<Integer> itemWidths = new ArrayList<Integer>();
    final int[] queryWidth = new int[1];
    display.syncExec(new Runnable() {
      @Override
      public void run() {
        // before the first sync has stored the folders' server info, the list shows the local folders
        PropertyDAO.delete(NorravioDb.instance(), "config", "all_sandbox_list");
        find(window, SandboxMgrComposite.class).get(0).syncUpdateSandbox();
        for (Control item : find(window, SandboxMgrComposite.SandboxItem.class)) {
          itemWidths.add(item.getSize().x);
        }
        queryWidth[0] = find(find(window, SearchBarComposite.class).get(0), Text.class).get(0)
            .getSize().x;
      }
    });
    assertEquals("one item for the default folder", 1, itemWidths.size());
    assertTrue("the folder item is laid out", itemWidths.get(0) > 200);
    assertTrue("the search box is laid out", queryWidth[0] > 100);
  }

  private static <T> List<T> find(Control control, Class<T> type) {
    List<T> found = new ArrayList<T>();
    if (type.isInstance(control)) {
      found.add(type.cast(control));
    }
    if (control instanceof Composite) {
      for (Control child : ((Composite) control).getChildren()) {
        found.addAll(find(child, type));
      }
    }
    return found;
  }
}
