/*
 * Tests PropertyDAO on a small SqliteOperator subclass that counts its createTable calls. A new
 * file gets its table exactly once and keeps its rows when it is opened again. A value is read
 * back only from the table it was saved in, reads work from another thread, and a request that
 * fails leaves none of its writes behind.
 */
package norravio.client.DAO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.almworks.sqlite4java.SQLiteConnection;
import com.almworks.sqlite4java.SQLiteException;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import norravio.client.DAO.SqliteOperator.SqliteOperation;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The key/value tables on a database built like NorravioDb and EventDb. */
public class PropertyDAOTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static final class ConfigDb extends SqliteOperator {
    int tablesCreated;

    ConfigDb(File file) {
      // databaseFile must be set before init(). The first test shows that init() calls createTable
      // for a new file but not for an existing one.
      databaseFile = file;
      init();
    }

    @Override
    protected void createTable() {
      tablesCreated++;
      PropertyDAO.createTable(this, "config");
    }
  }

  @Test
  public void newDatabaseGetsItsTablesAndKeepsThemOnReopen() throws Exception {
    File file = new File(tmp.getRoot(), "db/norravio.db");
    final ConfigDb db = new ConfigDb(file);
    PropertyDAO.save(db, "config", "user_name", "alice");
    assertEquals(1, db.tablesCreated);
    // callers come from many threads
    String name = Executors.newSingleThreadExecutor().submit(new Callable<String>() {
      @Override
      public String call() {
        return PropertyDAO.get(db, "config", "user_name", null);
      }
    }).get();
    assertEquals("alice", name);

    ConfigDb reopened = new ConfigDb(file);
    assertEquals("alice", PropertyDAO.get(reopened, "config", "user_name", null));
    // On an existing file createTable is not called, yet the value saved earlier is still read
    // back.
    assertEquals(0, reopened.tablesCreated);
  }

  @Test
  public void propertyIsReadBackFromItsOwnTableOnly() {
    ConfigDb db = new ConfigDb(new File(tmp.getRoot(), "norravio.db"));
    PropertyDAO.createTable(db, "sndconfig1");
    PropertyDAO.save(db, "sndconfig1", "is_experimental", true);
    PropertyDAO.save(db, "config", "enable_lansync", 0L);

    // The boolean true is stored and read back as the text "true".
    assertEquals("true", PropertyDAO.get(db, "sndconfig1", "is_experimental").getValue());
    assertNull(PropertyDAO.get(db, "config", "is_experimental"));
    // The stored 0 is returned instead of the default of 1.
    assertEquals(0L, PropertyDAO.get(db, "config", "enable_lansync", 1L));
    assertNull(PropertyDAO.get(db, "sndconfig1", "enable_lansync"));
  }

  @Test
  public void failedRequestIsRolledBackAndReported() {
    ConfigDb db = new ConfigDb(new File(tmp.getRoot(), "norravio.db"));
    try {
      db.execSQLRequest(new SqliteOperation<Void>() {
        @Override
        public Void doWork(SQLiteConnection conn) throws SQLiteException {
          PropertyDAO.saveOp("config", "token", "t0").doWork(conn);
          // The exception is thrown after the write in the same request, and the final assertion
          // checks that this write was not kept.
          throw new SQLiteException(0, "fails after the write");
        }
      }, false);
      fail("the failure must reach the caller");
    } catch (SQLiteException expected) {
    }
    assertNull(PropertyDAO.get(db, "config", "token"));
  }
}
