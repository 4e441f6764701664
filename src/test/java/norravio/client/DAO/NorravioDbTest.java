package norravio.client.DAO;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import norravio.client.common.NSSandbox;

import org.junit.Test;

/** A first start gets the whole schema of the client database (PropertyDAOTest reopens a database). */
public class NorravioDbTest {

  @Test
  public void newDatabaseHasTheLatestSchema() {
    NorravioDb db = NorravioDb.instance();
    // Deleting first makes the calls below build a new database, so neither DAO should report a
    // pending schema upgrade.
    db.deleteNorravioDatabase();
    assertFalse(NorravioObjectDAO.shouldUpgradeSchema());
    assertFalse(LockedFileDAO.shouldUpgradeSchema());
    assertTrue(LockedFileDAO.getAllFile(new NSSandbox(1, 2, new File("/snd"))).isEmpty());
  }
}
