/*
 * Builds SqliteOperation objects that create, read, upsert and delete rows of a two-column
 * key/value table. Static helpers run each one synchronously through SqliteOperator.execSQLRequest
 * and turn a SQLiteException into a FatalException. The builders need the connection to already be
 * inside a transaction, which execSQLRequest provides by issuing BEGIN first. The batch helpers
 * rely on this to run many ops in one transaction. The typed getters and setters store booleans
 * and longs as text and parse them back.
 */
package norravio.client.DAO;

import com.almworks.sqlite4java.SQLiteConnection;
import com.almworks.sqlite4java.SQLiteException;
import com.almworks.sqlite4java.SQLiteStatement;
import com.google.common.base.Preconditions;
import com.google.common.collect.Multimap;

import java.util.List;
import java.util.Map;

import norravio.client.DAO.SqliteOperator.SqliteOperation;
import norravio.client.common.exceptions.FatalException;

/**
 * Key/value tables: "config" in each database, and the config table of each sandbox. A value
 * is kept as text; boolean and long values as Boolean.toString and Long.toString.
 */
public final class PropertyDAO {
  private static final String COLUMN_KEY = "key";
  private static final String COLUMN_VALUE = "value";

  private PropertyDAO() {
  }

  /**
   * Auto-commit is off only between BEGIN and COMMIT, so this throws IllegalStateException when an
   * op runs outside the transaction that execSQLRequest opens.
   */
  private static void checkInTransaction(SQLiteConnection conn) throws SQLiteException {
    Preconditions.checkState(!conn.getAutoCommit(), "Auto commit should have been disabled");
  }

  public static SqliteOperation<Void> createTableOp(final String table) {
    return new SqliteOperation<Void>() {
      @Override
      public Void doWork(SQLiteConnection conn) throws SQLiteException {
        checkInTransaction(conn);
        // Table names cannot be bound as statement parameters, so the table is formatted into the
        // SQL. Key and value are bound. The key column is the primary key, so a table holds at
        // most one row per key.
        conn.exec(String.format("CREATE TABLE %s (%s TEXT PRIMARY KEY NOT NULL, %s TEXT)", table,
            COLUMN_KEY, COLUMN_VALUE));
        return null;
      }
    };
  }

  /** @return the property, or null when the key is not in the table */
  public static SqliteOperation<Property> getOp(final String table, final String key) {
    return new SqliteOperation<Property>() {
      @Override
      public Property doWork(SQLiteConnection conn) throws SQLiteException {
        checkInTransaction(conn);
        SQLiteStatement st = conn.prepare(String.format("SELECT %s FROM %s WHERE %s = ?",
            COLUMN_VALUE, table, COLUMN_KEY));
        try {
          st.bind(1, key);
          // step() is true only when a row matched, and the primary key allows at most one match.
          // The dispose in the finally block frees the statement even when binding or stepping
          // throws.
          return st.step() ? new Property(key, st.columnString(0)) : null;
        } finally {
          st.dispose();
        }
      }
    };
  }

  public static SqliteOperation<Void> saveOp(final String table, final Property property) {
    return new SqliteOperation<Void>() {
      @Override
      public Void doWork(SQLiteConnection conn) throws SQLiteException {
        checkInTransaction(conn);
        // INSERT OR REPLACE makes the save an upsert: a row with the same key is replaced, so
        // saving a key twice keeps only the last value.
        SQLiteStatement st = conn.prepare(String.format(
            "INSERT OR REPLACE INTO %s (%s, %s) VALUES (?, ?)", table, COLUMN_KEY, COLUMN_VALUE));
        try {
          st.bind(1, property.getKey());
          st.bind(2, property.getValue());
          st.stepThrough();
          return null;
        } finally {
          st.dispose();
        }
      }
    };
  }

  public static SqliteOperation<Void> saveOp(String table, String key, String value) {
    return saveOp(table, new Property(key, value));
  }

  public static SqliteOperation<Void> deleteOp(final String table, final String key) {
    return new SqliteOperation<Void>() {
      @Override
      public Void doWork(SQLiteConnection conn) throws SQLiteException {
        checkInTransaction(conn);
        SQLiteStatement st = conn.prepare(String.format("DELETE FROM %s WHERE %s = ?", table,
            COLUMN_KEY));
        try {
          st.bind(1, key);
          st.stepThrough();
          return null;
        } finally {
          st.dispose();
        }
      }
    };
  }

  /**
   * Runs the op synchronously (async false) so its result comes back to the caller. The table name
   * only labels the FatalException message.
   */
  private static <T> T exec(SqliteOperator db, SqliteOperation<T> op, String table) {
    try {
      return db.execSQLRequest(op, false);
    } catch (SQLiteException e) {
      throw new FatalException("sql request on the table " + table + " failed", e);
    }
  }

  public static void createTable(SqliteOperator db, String table) {
    exec(db, createTableOp(table), table);
  }

  public static Property get(SqliteOperator db, String table, String key) {
    return exec(db, getOp(table, key), table);
  }

  public static String get(SqliteOperator db, String table, String key, String defaultValue) {
    Property property = get(db, table, key);
    return property == null ? defaultValue : property.getValue();
  }

  public static boolean get(SqliteOperator db, String table, String key, boolean defaultValue) {
    Property property = get(db, table, key);
    // Boolean.parseBoolean gives true only for "true" in any letter case. For example, a stored
    // "TRUE" reads as true, while "yes" or "1" reads as false.
    return property == null ? defaultValue : Boolean.parseBoolean(property.getValue());
  }

  public static long get(SqliteOperator db, String table, String key, long defaultValue) {
    Property property = get(db, table, key);
    // A stored value that is not a decimal long, such as "abc", makes Long.parseLong throw
    // NumberFormatException. A stored "42" reads as 42.
    return property == null ? defaultValue : Long.parseLong(property.getValue());
  }

  public static void save(SqliteOperator db, String table, String key, String value) {
    exec(db, saveOp(table, key, value), table);
  }

  public static void save(SqliteOperator db, String table, String key, boolean value) {
    save(db, table, key, Boolean.toString(value));
  }

  public static void save(SqliteOperator db, String table, String key, long value) {
    save(db, table, key, Long.toString(value));
  }

  public static void delete(SqliteOperator db, String table, String key) {
    exec(db, deleteOp(table, key), table);
  }

  /** Saves all the properties in one transaction. */
  public static void batchSave(SqliteOperator db, final String table,
      final List<Property> properties) {
    exec(db, new SqliteOperation<Void>() {
      @Override
      public Void doWork(SQLiteConnection conn) throws SQLiteException {
        // Every saveOp shares the connection and the single transaction opened by exec. If any
        // save throws, SqliteOperator rolls back the rows already written.
        for (Property property : properties) {
          saveOp(table, property).doWork(conn);
        }
        return null;
      }
    }, table);
  }

  /** Deletes the keys (values) of each table (key) in one transaction. */
  public static void batchDelete(SqliteOperator db, final Multimap<String, String> tableKeys) {
    exec(db, new SqliteOperation<Void>() {
      @Override
      public Void doWork(SQLiteConnection conn) throws SQLiteException {
        for (Map.Entry<String, String> entry : tableKeys.entries()) {
          // Each entry is one (table, key) pair, so a key listed under two tables is deleted from
          // both. An empty multimap commits an empty transaction.
          deleteOp(entry.getKey(), entry.getValue()).doWork(conn);
        }
        return null;
      }
    }, tableKeys.keySet().toString());
  }
}
