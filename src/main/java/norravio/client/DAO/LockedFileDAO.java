/*
 * Keeps a per-sandbox record of locked files in the SQLite table locked_files, one row per sandbox
 * id and file path, with the LockInfo holder stored as JSON text in the data column. Each public
 * method builds a SqliteOperation that prepares, binds, steps and disposes one statement, runs it
 * through NorravioDb.instance().execSQLRequest(op, false), and turns any SQLiteException into a
 * FatalException. A schema version kept under the "config" property "lockedFileDAO_schema_version"
 * tracks whether the table exists: a missing value reads as 0, and upgradeSchema creates the table
 * and records version 1 in a single operation.
 */
package norravio.client.DAO;

import com.almworks.sqlite4java.SQLiteConnection;
import com.almworks.sqlite4java.SQLiteException;
import com.almworks.sqlite4java.SQLiteStatement;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import norravio.client.common.IOUtils;
import norravio.client.common.NSSandbox;
import norravio.client.common.NorravioPath;
import norravio.client.common.exceptions.FatalException;
import norravio.client.context.RuntimeContext;
import norravio.client.helper.NorravioRequestHelper;

import org.apache.log4j.Logger;
import org.codehaus.jackson.annotate.JsonIgnore;

public class LockedFileDAO {
    private final static Logger logger_ = Logger.getLogger(LockedFileDAO.class);

    /**
     * Table and schema
     */
    private final static String TABLE_NAME = "locked_files";
    /**
     * Column names are shared by the SQL builders below and by the CREATE TABLE statement, so
     * renaming one here renames it everywhere.
     */
    private final static String COLUMN_ID = "id";
    private final static String COLUMN_SANDBOX_ID = "sandbox_id";
    private final static String COLUMN_FILE_PATH = "file_path";
    private final static String COLUMN_DATA = "data";

    /**
     * Compared against the stored property by shouldUpgradeSchema and upgradeSchema; a stored
     * value above it makes both fail with IllegalStateException.
     */
    private final static int LATEST_SCHEMA_VERSION = 1;

    /**
     * Omits id so AUTOINCREMENT assigns it; the order here must match the three placeholders bound
     * in insertOp (sandbox id, path, JSON).
     */
    private final static String SCHEMA = String.format("%s, %s, %s",
            COLUMN_SANDBOX_ID, COLUMN_FILE_PATH, COLUMN_DATA);

    /**
     * REPLACE leans on the unique index over (sandbox_id, file_path): when a row for the same pair
     * exists, SQLite deletes it and inserts the new one, so a second lock on the same path
     * overwrites the first instead of adding a duplicate.
     */
    private static String buildInsertSql() {
        return String.format("REPLACE INTO %s(%s) VALUES (?, ?, ?)" + "",
                TABLE_NAME, SCHEMA);
    }

    /**
     * The unique index means this matches at most one row, which is why selectOp reads only the
     * first step.
     */
    private static String buildGetSql() {
        return String.format("SELECT %s FROM %s WHERE %s = ? AND %s = ?",
                COLUMN_DATA, TABLE_NAME, COLUMN_SANDBOX_ID, COLUMN_FILE_PATH);
    }

    /**
     * Column order matters: selectAllOp reads file_path from index 0 and data from index 1.
     */
    private static String buildGetAllSql() {
        return String.format(
                "SELECT %s, %s FROM %s WHERE %s = ?",
                COLUMN_FILE_PATH, COLUMN_DATA, TABLE_NAME, COLUMN_SANDBOX_ID);
    }

    /**
     * With deleteAll true the text is "DELETE FROM locked_files WHERE sandbox_id = ?"; with false
     * it gains " AND file_path = ?", which adds the second parameter deleteOp binds only in that
     * case.
     */
    private static String buildDeleteSql(boolean deleteAll) {
        String sql = String.format("DELETE FROM %s WHERE %s = ?", TABLE_NAME,
                COLUMN_SANDBOX_ID);
        if(!deleteAll) {
            sql += String.format(" AND %s = ?", COLUMN_FILE_PATH);
        }
        return sql;
    }

    /**
     * Describes who holds a lock and since when; lockedTime is in seconds, not milliseconds.
     */
    public static class LockInfo {
        public String userName;
        public String nickName;
        public long lockedTime;
        public String machineName;

        public LockInfo() {
        }

        /**
         * Fails with IllegalArgumentException unless bean.isLocked is set, so a lock record is
         * never built from an unlocked file's info.
         */
        public static LockInfo fromAuxInfo(NorravioRequestHelper.AuxInfoBean bean) {
            Preconditions.checkArgument(bean.isLocked);
            LockInfo info = new LockInfo();
            info.userName = bean.userName;
            info.nickName = bean.nickName;
            info.lockedTime = bean.lockedTime;
            info.machineName = bean.machineName;
            return info;
        }

        public static LockInfo fromThisPc() {
            LockInfo info = new LockInfo();
            RuntimeContext ctx = RuntimeContext.getContext();
            info.userName = ctx.getUserName();
            info.nickName = ctx.getUserNickName();
            info.machineName = ctx.getMachineName();
            // Converts to whole seconds by dropping the remainder, e.g. 1500000000999 ms becomes
            // 1500000000.
            info.lockedTime = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
            return info;
        }

        @JsonIgnore
        public boolean isLockedBythisMachine() {
            // Only user name and machine name decide ownership; nickName and lockedTime are
            // ignored, and a null userName or machineName throws NullPointerException.
            return this.userName.equals(RuntimeContext.getContext().getUserName()) &&
                    this.machineName.equals(RuntimeContext.getContext().getMachineName());
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // The exact class test, rather than instanceof, makes a subclass instance never equal
            // to a LockInfo.
            if (o == null || getClass() != o.getClass()) return false;

            LockInfo lockInfo_ = (LockInfo) o;

            if (lockedTime != lockInfo_.lockedTime) return false;
            // machineName and userName are dereferenced without null checks, while nickName is
            // compared null-safely.
            if (!machineName.equals(lockInfo_.machineName)) return false;
            if (nickName != null ? !nickName.equals(lockInfo_.nickName) : lockInfo_.nickName != null)
                return false;
            if (!userName.equals(lockInfo_.userName)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result;
            result = userName.hashCode();
            result = 31 * result + (nickName != null ? nickName.hashCode() : 0);
            // Folds the 64-bit time into 32 bits by XOR of its high and low halves; the hash uses
            // the same four fields as equals, so equal objects hash alike.
            result = 31 * result + (int) (lockedTime ^ (lockedTime >>> 32));
            result = 31 * result + machineName.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return "LockInfo [userName=" + userName + ", nickName=" + nickName + ", lockedTime="
                    + lockedTime + ", machineName=" + machineName + "]";
        }
    }

    /**
     * Requires auto-commit to be off, so it must run inside a transaction on the connection it
     * receives. Plain CREATE TABLE without IF NOT EXISTS fails if the table is already there,
     * which is why it is reached only from createTable and the version-zero upgrade.
     */
    private static SqliteOperator.SqliteOperation<Void> createTableOp() {
        return new SqliteOperator.SqliteOperation<Void>() {
            @Override
            public Void doWork(SQLiteConnection conn) throws SQLiteException {
                Preconditions
                        .checkState(!conn.getAutoCommit(), "Auto commit should have been disabled");
                if (logger_.isDebugEnabled()) {
                    logger_.debug("Create locked file table: " + TABLE_NAME);
                }

                String sql = String.format("CREATE TABLE %s (" +
                        "%s INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "%s INTEGER NOT NULL," +
                        "%s TEXT NOT NULL," +
                        "%s TEXT NOT NULL" +
                        ")",
                        TABLE_NAME,
                        COLUMN_ID,
                        COLUMN_SANDBOX_ID,
                        COLUMN_FILE_PATH,
                        COLUMN_DATA);
                conn.exec(sql);

                // The unique index on (sandbox_id, file_path) is what lets the REPLACE in insertOp
                // overwrite an earlier row and keeps getAllFile's path keys distinct.
                sql = String
                        .format("CREATE UNIQUE INDEX %s ON %s (%s, %s)", TABLE_NAME
                                + "_sandbox_id_file_path", TABLE_NAME,
                                COLUMN_SANDBOX_ID, COLUMN_FILE_PATH);
                conn.exec(sql);

                return null;
            }
        };
    }

    private static SqliteOperator.SqliteOperation<Boolean> insertOp(final long sandboxId, final String path,
                                                                    final LockInfo result) {
        return new SqliteOperator.SqliteOperation<Boolean>() {
            @Override
            public Boolean doWork(SQLiteConnection conn) throws SQLiteException {
                if (logger_.isDebugEnabled()) {
                    logger_.debug(String.format("insert file, sandboxId: %d, path: %s", sandboxId,
                            path));
                }

                String sql = LockedFileDAO.buildInsertSql();
                SQLiteStatement st = null;
                String json = null;
                // Serialization happens before any statement is prepared, so a JSON failure ends
                // the operation as FatalException without touching the database.
                try {
                    json = IOUtils.toJson(result);
                } catch (IOException e) {
                    throw new FatalException(e);
                }
                try {
                    st = conn.prepare(sql);
                    st.bind(1, sandboxId);
                    st.bind(2, path);
                    st.bind(3, json);
                    // sqlite4java step returns true only when a result row is available, so for
                    // this write it yields false after running; addFile ignores the value.
                    return st.step();
                } finally {
                    // Disposing in finally frees the prepared statement whether binding, stepping
                    // or the caller fails.
                    if (st != null) {
                        st.dispose();
                    }
                }
            }
        };
    }

    private static SqliteOperator.SqliteOperation<LockInfo> selectOp(final long sandboxId, final String path) {
        return new SqliteOperator.SqliteOperation<LockInfo>() {
            @Override
            public LockInfo doWork(SQLiteConnection conn) throws SQLiteException {
                if (logger_.isDebugEnabled()) {
                    logger_.debug(String.format("select file, sandboxId: %d, path: %s", sandboxId,
                            path));
                }
                String sql = LockedFileDAO.buildGetSql();
                SQLiteStatement st = null;
                LockInfo info;
                try {
                    st = conn.prepare(sql);
                    st.bind(1, sandboxId);
                    st.bind(2, path);
                    // No row for this sandbox and path yields null, which getFile passes straight
                    // to its caller.
                    if (!st.step()) {
                        return null;
                    }

                    String json = st.columnString(0);
                    // An empty or null data column breaks the NOT NULL JSON contract and raises
                    // IllegalStateException rather than returning a blank LockInfo.
                    Preconditions.checkState(!Strings.isNullOrEmpty(json));
                    try {
                        info = IOUtils.fromJson(json, LockInfo.class);
                    } catch (IOException e) {
                        throw new FatalException(e);
                    }
                } finally {
                    if (st != null) {
                        st.dispose();
                    }
                }
                return info;
            }
        };
    }

    private static SqliteOperator.SqliteOperation<Map<String, LockInfo>> selectAllOp(final NSSandbox sandbox) {
        return new SqliteOperator.SqliteOperation<Map<String, LockInfo>>() {
            @Override
            public Map<String, LockInfo> doWork(SQLiteConnection conn) throws SQLiteException {
                if (logger_.isDebugEnabled()) {
                    logger_.debug("select all locked files in sandbox: " + sandbox);
                }
                String sql = LockedFileDAO.buildGetAllSql();
                SQLiteStatement st = null;
                try {
                    st = conn.prepare(sql);
                    st.bind(1, sandbox.getId());
                    // A sandbox with no locked rows gives an empty map, never null.
                    HashMap<String, LockInfo> dict = Maps.newHashMap();
                    while (st.step()) {
                        String path = st.columnString(0);
                        String json = st.columnString(1);
                        Preconditions.checkState(!Strings.isNullOrEmpty(json));
                        LockInfo info = null;
                        try {
                            info = IOUtils.fromJson(json, LockInfo.class);
                        } catch (IOException e) {
                            throw new FatalException(e);
                        }
                        // Keys are the stored file_path strings as written by addFile through
                        // toNorravioPath.
                        dict.put(path, info);
                    }
                    return dict;
                } finally {
                    if (st != null) {
                        st.dispose();
                    }
                }
            }
        };
    }

    private static SqliteOperator.SqliteOperation<Void> deleteOp(final long sandboxId, final String path) {
        return new SqliteOperator.SqliteOperation<Void>() {
            @Override
            public Void doWork(SQLiteConnection conn) throws SQLiteException {
                if (logger_.isDebugEnabled()) {
                    logger_.debug(String.format("delete file, sandboxId: %d, path: %s", sandboxId,
                            path));
                }
                // A null path is the signal for removing every lock of the sandbox; removeSandbox
                // uses it, while removeFile always passes a path.
                boolean isDeleteAll = path == null;
                String sql = LockedFileDAO.buildDeleteSql(isDeleteAll);
                SQLiteStatement st = null;
                try {
                    st = conn.prepare(sql);
                    st.bind(1, sandboxId);
                    if(!isDeleteAll) {
                        st.bind(2, path);
                    }
                    // Deleting a row that does not exist is not an error; step simply finishes
                    // with nothing removed.
                    st.step();
                    return null;
                } finally {
                    if (st != null) {
                        st.dispose();
                    }
                }
            }
        };
    }

    static void createTable() {
        try {
            // Package-private; wraps a creation failure, including an already existing table, into
            // FatalException.
            NorravioDb.instance().execSQLRequest(createTableOp(), false);
        } catch (SQLiteException e) {
            throw new FatalException("can not create table", e);
        }
    }

    /**
     * Replaces any earlier lock for the same sandbox and path, because the insert is a REPLACE.
     */
    public static void addFile(NorravioPath nsPath, LockInfo lockInfo) {
        try {
            NorravioDb.instance().execSQLRequest(
                    insertOp(nsPath.getSandbox().getId(),
                            nsPath.toNorravioPath(),
                            lockInfo), false);
        } catch (SQLiteException e) {
            throw new FatalException("can't add file", e);
        }
    }

    /**
     * Returns null when the path has no lock row; a stored row whose JSON cannot be parsed ends in
     * FatalException.
     */
    public static LockInfo getFile(NorravioPath nsPath) {
        try {
            return NorravioDb.instance().execSQLRequest(
                    selectOp(nsPath.getSandbox().getId(), nsPath.toNorravioPath()), false);
        } catch (SQLiteException e) {
            throw new FatalException("can not get file info", e);
        }
    }

    public static void removeFile(NorravioPath nsPath) {
        try {
            NorravioDb.instance().execSQLRequest(
                    deleteOp(nsPath.getSandbox().getId(), nsPath.toNorravioPath()), false);
        } catch (SQLiteException e) {
            throw new FatalException("can not remove file", e);
        }
    }

    /**
     * Removes all lock rows whose sandbox_id matches, regardless of path.
     */
    public static void removeSandbox(long sandboxId) {
        try {
            NorravioDb.instance().execSQLRequest(deleteOp(sandboxId, null), false);
        } catch (SQLiteException e) {
            throw new FatalException("can not remove sandbox", e);
        }
    }

    /**
     * Returns a map from path string to LockInfo for the given sandbox, built from every matching
     * row.
     */
    public static Map<String, LockInfo> getAllFile(NSSandbox sandbox) {
        try {
            return NorravioDb.instance().execSQLRequest(selectAllOp(sandbox), false);
        } catch (SQLiteException e) {
            throw new FatalException("can get all file", e);
        }
    }

    static void saveLatestSchemaVersion() {
        // Writes version 1 as a long, the same property and default key that shouldUpgradeSchema
        // and upgradeSchema read.
        PropertyDAO.save(NorravioDb.instance(), "config",
                "lockedFileDAO_schema_version",
                (long) LATEST_SCHEMA_VERSION);
    }

    public static boolean shouldUpgradeSchema() {
        // A missing property reads as 0, meaning the table has never been created, so a fresh
        // database returns true here.
        long curVersion = PropertyDAO.get(NorravioDb.instance(),
                "config",
                "lockedFileDAO_schema_version", 0L);
        Preconditions.checkState(
                curVersion <= LATEST_SCHEMA_VERSION,
                String.format("The current schema version %d is greater than the latest schema version %d",
                        curVersion, LATEST_SCHEMA_VERSION));
        return curVersion < LATEST_SCHEMA_VERSION;
    }

    public static void upgradeSchema() {
        long curVersion = PropertyDAO.get(NorravioDb.instance(),
                "config",
                "lockedFileDAO_schema_version", 0L);
        Preconditions.checkState(
                curVersion <= LATEST_SCHEMA_VERSION,
                String.format("The current schema version %d is greater than the latest schema version %d",
                        curVersion, LATEST_SCHEMA_VERSION));
        // Already at version 1 means the table exists, so nothing is done and calling this again
        // is harmless.
        if (curVersion == LATEST_SCHEMA_VERSION) {
            return;
        }

        // Version 0 is the only older version, and its step both creates the table and stores
        // version 1.
        if (curVersion == 0) {
            upgradeSchemaFromZeroToOne();
            curVersion = 1;
        }
    }

    /**
     * Table creation and the version write run inside one operation on the same connection, so
     * they go through execSQLRequest as one request; createTableOp's auto-commit check applies
     * here as well.
     */
    private static void upgradeSchemaFromZeroToOne() {
        NorravioDb db = NorravioDb.instance();
        try {
            db.execSQLRequest(new SqliteOperator.SqliteOperation<Void>() {
                @Override
                public Void doWork(SQLiteConnection sqLiteConnection) throws SQLiteException {
                    logger_.info("we are going to upgrade the schema from version zero to " +
                            "one by add table");
                    createTableOp().doWork(sqLiteConnection);
                    // The version is saved as the string "1" through PropertyDAO.saveOp on this
                    // connection, and later reads see it through PropertyDAO.get with a long
                    // default.
                    PropertyDAO.saveOp(
                            "config",
                            new Property(
                                    "lockedFileDAO_schema_version",
                                    String.valueOf(LATEST_SCHEMA_VERSION))).doWork(sqLiteConnection);
                    return null;
                }
            }, false);
        } catch (SQLiteException e) {
            throw new FatalException("upgrade schema from zero to one failed", e);
        }
    }
}
