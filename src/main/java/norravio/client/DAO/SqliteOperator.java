package norravio.client.DAO;

import com.almworks.sqlite4java.SQLiteConnection;
import com.almworks.sqlite4java.SQLiteException;
import com.almworks.sqlite4java.SQLiteStatement;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.annotation.concurrent.GuardedBy;

import net.jcip.annotations.ThreadSafe;

import norravio.client.common.exceptions.FatalException;

import org.apache.log4j.Logger;

/**
 * One sqlite database file. A sqlite4java connection may only be used by the thread that opened
 * it, so the connection lives on a single database thread and every request of every caller
 * thread runs there in turn. The database is opened on the first request; a database without a
 * config table is new and gets its tables through {@link #overwriteDatabase()}.
 */
@ThreadSafe
public abstract class SqliteOperator {
  private static final Logger logger_ = Logger.getLogger(SqliteOperator.class);
  private static final int BUSY_TIMEOUT_MILLIS = 10000;
  private static final String[] FILE_SUFFIXES = { "", "-journal", "-wal", "-shm" };
  /** sqlite4java logs each open and close through java.util.logging; keep only its warnings. */
  private static final java.util.logging.Logger sqliteLogger_ =
      java.util.logging.Logger.getLogger("com.almworks.sqlite4java");

  static {
    sqliteLogger_.setLevel(java.util.logging.Level.WARNING);
  }

  public interface SqliteOperation<T> {
    T doWork(SQLiteConnection conn) throws SQLiteException;
  }

  protected File databaseFile;
  private String synchronousMode_;

  /**
   * One thread keeps every request in submit order, one at a time, on the thread that owns the
   * connection. It is a daemon thread, so it does not keep the JVM alive.
   */
  private final ExecutorService dbThread_ = Executors.newSingleThreadExecutor(
      new ThreadFactoryBuilder().setDaemon(true)
          .setNameFormat(getClass().getSimpleName() + "Thread-%d").build());
  /** Only used on the database thread. */
  private SQLiteConnection conn_;
  @GuardedBy("this")
  private boolean opened_;

  protected void init() {
    init(null);
  }

  /**
   * @param synchronousMode the sqlite "synchronous" pragma of the connection, or null for the
   *          default (full)
   */
  protected void init(String synchronousMode) {
    Preconditions.checkNotNull(databaseFile, "Set the database file before init");
    synchronousMode_ = synchronousMode;
  }

  /** Creates the tables of a new database. */
  protected abstract void createTable();

  public <T> T execSQLRequest(SqliteOperation<T> op) throws SQLiteException {
    return execSQLRequest(op, false);
  }

  /**
   * Runs the operation in a transaction on the database thread; the transaction is rolled back
   * when the operation throws.
   *
   * @param async true to return at once, with null: a failure is then only logged
   */
  public <T> T execSQLRequest(final SqliteOperation<T> op, boolean async) throws SQLiteException {
    // The open happens under the lock on the caller thread before the request is queued.
    ensureOpened();
    return runOnDbThread(new SqliteOperation<T>() {
      @Override
      public T doWork(SQLiteConnection conn) throws SQLiteException {
        conn.exec("BEGIN");
        boolean committed = false;
        try {
          T result = op.doWork(conn);
          conn.exec("COMMIT");
          committed = true;
          return result;
        } finally {
          // Roll back only while a transaction is still open; a ROLLBACK with none open would
          // throw. A failed rollback is only logged, so the operation's own exception is the one
          // that propagates.
          if (!committed && !conn.getAutoCommit()) {
            try {
              conn.exec("ROLLBACK");
            } catch (SQLiteException e) {
              logger_.error("Can not roll back on " + databaseFile, e);
            }
          }
        }
      }
    }, async);
  }

  /** Deletes the database file and creates a new database with empty tables. */
  public synchronized void overwriteDatabase() {
    logger_.info("Create a new database " + databaseFile);
    // Close before deleting the files, and reopen only after they are gone. openConnection sets
    // opened_, so the requests made by createTable do not come back here through ensureOpened.
    closeConnection();
    deleteFiles();
    try {
      openConnection();
    } catch (SQLiteException e) {
      throw new FatalException("Can not open the database " + databaseFile, e);
    }
    createTable();
  }

  public void setJournalMode(final String mode) {
    runOutsideTransaction(new SqliteOperation<Void>() {
      @Override
      public Void doWork(SQLiteConnection conn) throws SQLiteException {
        conn.exec("PRAGMA journal_mode=" + mode);
        return null;
      }
    });
  }

  /** True when more than a quarter of the database file is free pages. */
  public boolean shouldVacuum() {
    return runOutsideTransaction(new SqliteOperation<Boolean>() {
      @Override
      public Boolean doWork(SQLiteConnection conn) throws SQLiteException {
        long freePages = queryLong(conn, "PRAGMA freelist_count");
        // 300 free pages of 1000 gives 1200 > 1000, so the database should be vacuumed.
        return freePages * 4 > queryLong(conn, "PRAGMA page_count");
      }
    });
  }

  public void vacuumDBFile() {
    logger_.info("Vacuum the database " + databaseFile);
    runOutsideTransaction(new SqliteOperation<Void>() {
      @Override
      public Void doWork(SQLiteConnection conn) throws SQLiteException {
        // VACUUM cannot run inside a transaction, hence runOutsideTransaction.
        conn.exec("VACUUM");
        return null;
      }
    });
  }

  /** Closes the database and deletes its file; the next request creates a new one. */
  public synchronized void deleteNorravioDatabase() {
    logger_.warn("Delete the database " + databaseFile);
    closeConnection();
    deleteFiles();
  }

  private synchronized void ensureOpened() throws SQLiteException {
    // A file without a config table is treated as new and overwritten. This includes a file that
    // open(true) has just created.
    if (!opened_ && !openConnection()) {
      overwriteDatabase();
    }
  }

  /** @return whether the database has its tables */
  private synchronized boolean openConnection() throws SQLiteException {
    boolean hasTables = runOnDbThread(new SqliteOperation<Boolean>() {
      @Override
      public Boolean doWork(SQLiteConnection unused) throws SQLiteException {
        // The connection is opened here, on the database thread, because only the opening thread
        // may use it.
        File dir = databaseFile.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) {
          throw new FatalException("Can not create the database directory " + dir);
        }
        SQLiteConnection conn = new SQLiteConnection(databaseFile);
        conn.open(true);
        conn.setBusyTimeout(BUSY_TIMEOUT_MILLIS);
        if (synchronousMode_ != null) {
          conn.exec("PRAGMA synchronous=" + synchronousMode_);
        }
        conn_ = conn;
        // True only when a table named config exists.
        return queryLong(conn,
            "SELECT count(*) FROM sqlite_master WHERE type='table' AND name='config'") > 0;
      }
    }, false);
    opened_ = true;
    return hasTables;
  }

  private synchronized void closeConnection() {
    if (!opened_) {
      return;
    }
    // Cleared before closing, so after a failed close the next request opens a new connection.
    opened_ = false;
    try {
      runOnDbThread(new SqliteOperation<Void>() {
        @Override
        public Void doWork(SQLiteConnection conn) {
          conn.dispose();
          conn_ = null;
          return null;
        }
      }, false);
    } catch (SQLiteException e) {
      throw new FatalException("Can not close the database " + databaseFile, e);
    }
  }

  private void deleteFiles() {
    // The journal, WAL and shm files belong to the deleted database and must not stay beside a new
    // one.
    for (String suffix : FILE_SUFFIXES) {
      File f = new File(databaseFile.getPath() + suffix);
      if (f.exists() && !f.delete()) {
        throw new FatalException("Can not delete the database file " + f);
      }
    }
  }

  private <T> T runOutsideTransaction(SqliteOperation<T> op) {
    try {
      ensureOpened();
      return runOnDbThread(op, false);
    } catch (SQLiteException e) {
      throw new FatalException("sql request failed on " + databaseFile, e);
    }
  }

  private <T> T runOnDbThread(final SqliteOperation<T> op, final boolean async)
      throws SQLiteException {
    Future<T> future = dbThread_.submit(new Callable<T>() {
      @Override
      public T call() throws Exception {
        try {
          // conn_ is null before the first open; the open operation ignores its argument.
          return op.doWork(conn_);
        } catch (Exception e) {
          // An async future is never read, so a failure there would be lost without this log.
          // Synchronous failures reach the caller instead.
          if (async) {
            logger_.error("sql request failed on " + databaseFile, e);
          }
          throw e;
        }
      }
    });
    if (async) {
      return null;
    }
    try {
      return future.get();
    } catch (InterruptedException e) {
      // Restore the interrupt flag for the caller.
      Thread.currentThread().interrupt();
      throw new FatalException("Interrupted while waiting for " + databaseFile, e);
    } catch (ExecutionException e) {
      // A SQLiteException is rethrown as is. Other checked exceptions are wrapped in a
      // RuntimeException, and unchecked ones pass through.
      Throwables.propagateIfInstanceOf(e.getCause(), SQLiteException.class);
      throw Throwables.propagate(e.getCause());
    }
  }

  private static long queryLong(SQLiteConnection conn, String sql) throws SQLiteException {
    SQLiteStatement st = conn.prepare(sql);
    try {
      // A query that returns no row gives 0.
      return st.step() ? st.columnLong(0) : 0;
    } finally {
      st.dispose();
    }
  }
}
