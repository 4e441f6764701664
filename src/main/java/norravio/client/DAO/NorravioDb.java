/*
 * Process-wide SQLite database in NORRAVIO_DB_FILE. On a fresh database, createTable makes the
 * global "config" property table and records the latest schema versions for the object and
 * locked-file stores.
 */
package norravio.client.DAO;

import norravio.client.common.DirectoryUtils;

public class NorravioDb extends SqliteOperator {

  private static final NorravioDb instance = new NorravioDb();

  protected NorravioDb() {
    super();
    this.databaseFile = DirectoryUtils.NORRAVIO_DB_FILE;
    init();
  }

  public static NorravioDb instance() {
    return instance;
  }

  @Override
  public void overwriteDatabase() {
    super.overwriteDatabase();
    // After the base class replaces the database file, journal mode is set back to WAL on the
    // shared instance.
    instance.setJournalMode("WAL");
  }

  @Override
  protected void createTable() {
    PropertyDAO.createTable(instance, "config");
    NorravioObjectDAO.saveLatestSchemaVersion();
    LockedFileDAO.createTable();
    LockedFileDAO.saveLatestSchemaVersion();
  }
}
