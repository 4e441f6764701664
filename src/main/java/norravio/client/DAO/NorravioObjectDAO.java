/*
 * Maps each NorravioObject to one row of its sandbox's SQLite object table, keyed by parent path
 * plus name, and runs the reads, writes and deletes on that table. Each public method builds a
 * SqliteOperation and runs it through NorravioDb.instance().execSQLRequest, turning any
 * SQLiteException into a FatalException. The private *Op factories are also composed inside one
 * connection, so replace and deleteRecursively run several steps under a single doWork. The sql*
 * builders and the readObject/insertOp column positions all follow the SCHEMA order. A chain of
 * schema upgrades, driven by the version stored in the "config" properties, migrates older layouts
 * to LATEST_SCHEMA_VERSION.
 */
package norravio.client.DAO;

import com.almworks.sqlite4java.SQLiteConnection;
import com.almworks.sqlite4java.SQLiteException;
import com.almworks.sqlite4java.SQLiteStatement;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import norravio.client.DAO.NorravioObject.Builder;
import norravio.client.DAO.NorravioObject.LocalNSExAttribute;
import norravio.client.DAO.SqliteOperator.SqliteOperation;
import norravio.client.common.DirectoryUtils;
import norravio.client.common.IOUtils;
import norravio.client.common.NSSandbox;
import norravio.client.common.NorravioPath;
import norravio.client.common.SandboxACL.Caps;
import norravio.client.common.SandboxACL.SandboxPermission;
import norravio.client.common.exceptions.FatalException;
import norravio.client.helper.NorravioRequestHelper.UserInfoBean.SandboxInfoBean;
import norravio.client.helper.NorravioRequestHelper.UserInfoBean.SandboxInfoBean.CapsOnPathBean;

import org.apache.log4j.Logger;
import org.codehaus.jackson.type.TypeReference;

/**
 * NorravioObjectDAO defines all the persistence operations for
 * {@link NorravioObject}
 */
public final class NorravioObjectDAO {

    private static final Logger logger_ = Logger.getLogger(NorravioObjectDAO.class);

    /**
     * Column names of the object table; dir_path and file_name together identify a row, and the
     * unique index built in createTableOp enforces this.
     */
    private static final String  COLUMN_VERSION  = "version";
    private static final String  COLUMN_DIR      = "dir";
    private static final String  COLUMN_DIR_PATH = "dir_path";
    private static final String  COLUMN_FILE_NAME= "file_name";
    private static final String  COLUMN_HASH     = "hash";
    private static final String  COLUMN_MTIME    = "mtime";
    private static final String  COLUMN_CTIME    = "ctime";
    private static final String  COLUMN_SIZE     = "size";
    private static final String  COLUMN_SIGFILE  = "sig";
    private static final String  COLUMN_SIG_CRC32= "sigcrc32";
    private static final String  COLUMN_LOCAL_EXATTR
                                                 = "localexattr";
    /**
     * The column order here fixes the bind positions 1..11 in insertOp and the read indices 0..10
     * in readObject, so any change must be mirrored in both. The upgrade to version 4 also uses
     * this list to copy rows between tables.
     */
    private static final String  SCHEMA          = String.format(
        "%s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s",
        COLUMN_DIR_PATH,
        COLUMN_FILE_NAME,
        COLUMN_VERSION,
        COLUMN_DIR,
        COLUMN_HASH,
        COLUMN_MTIME,
        COLUMN_CTIME,
        COLUMN_SIZE,
        COLUMN_SIGFILE,
        COLUMN_SIG_CRC32,
        COLUMN_LOCAL_EXATTR);
    
    /**
     * Target version for upgradeSchema; each step from 0 up to this value has its own method, and
     * the stored version may never exceed it.
     */
    public static final int      LATEST_SCHEMA_VERSION
                                                 = 5;
    
    /**
     * Light result row for findObject: a path with a directory flag and a time, without the full
     * NorravioObject fields.
     */
    public static class SearchResult {
        public NorravioPath nsPath;
        public boolean isDir;
        public long time;   // 0 for dir and mtime for file
        
        @Override
        public String toString() {
            return String.format(
              "SearchResult [nsPath=%s, isDir=%b, time=%d", nsPath, isDir, time);
        }
    };
    
    /**
     * One placeholder per SCHEMA column, in the same order, so bind index n sets the n-th SCHEMA
     * column.
     */
    private static final String sqlInsert(String tableName) {
        return String.format(
                "INSERT INTO %s (%s) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", 
                tableName, SCHEMA);
    }
    
    /**
     * Exact lookup of one row by its parent path and name, the same pair the unique index covers.
     */
    private static final String sqlGetObject(String tableName) {
        return String.format(
                "SELECT %s FROM %s WHERE %s = ? AND %s = ?",
                SCHEMA,
                tableName,
                COLUMN_DIR_PATH, COLUMN_FILE_NAME);
    }
    
    /**
     * Matches the directory itself (dir_path = ?) and every deeper level (dir_path LIKE ?), with
     * the escape character given as the third parameter; rows come sorted by directory and then by
     * name.
     */
    private static final String sqlGetSubObjects(String tableName) {
        return String.format(
                "SELECT %s FROM %s WHERE %s = ? OR %s LIKE ? ESCAPE ? ORDER BY %s ASC, %s ASC",
                SCHEMA,
                tableName,
                COLUMN_DIR_PATH, COLUMN_DIR_PATH, COLUMN_DIR_PATH, COLUMN_FILE_NAME);
    }
    
    /**
     * Finds rows whose content matches by hash and size; the hash_size index from createTableOp
     * supports this lookup.
     */
    private static final String sqlGetSameObjects(String tableName) {
        return String.format(
                "SELECT %s FROM %s WHERE %s=? AND %s=?",
                SCHEMA,
                tableName,
                COLUMN_HASH, COLUMN_SIZE);
    }
    
    /**
     * Deletes at most one row, because (dir_path, file_name) is unique.
     */
    private static final String sqlDeleteObject(String tableName) {
        return String.format(
                "DELETE FROM %s WHERE %s=? AND %s=?",
                tableName,
                COLUMN_DIR_PATH, COLUMN_FILE_NAME);
    }
    
    /**
     * Builds one "file_name LIKE ? ESCAPE ?" clause per query, all ANDed, so a row must contain
     * every term. Each clause takes two parameters, pattern then escape char; count is formatted
     * straight into LIMIT.
     */
    private static final String sqlFindObject(String tableName, int count, int queriescount) {
        final String QUERY = String.format(" AND %s LIKE ? ESCAPE ?", COLUMN_FILE_NAME);
        StringBuilder sb = new StringBuilder();
        sb.append(
                String.format(
                        "SELECT %s,%s,%s,%s FROM %s WHERE %s LIKE ? ESCAPE ?",
                        COLUMN_DIR_PATH,
                        COLUMN_FILE_NAME,
                        COLUMN_DIR,
                        COLUMN_MTIME,                        
                        tableName,
                        COLUMN_FILE_NAME));        
        // Starts at 1 because the first clause is already in the SELECT; for queriescount 3 this
        // adds two clauses, for 6 parameters in all.
        for (int i = 1; i < queriescount; i++) {
            sb.append(QUERY);
        }
        sb.append(
                String.format(" LIMIT %d;", count));  
        return sb.toString();
    }
    
    /**
     * Reads the stored version the same way upgradeSchema does and reports whether any upgrade
     * step is still pending.
     */
    public static boolean shouldUpgradeSchema() {
        int curVersion = 0;
        Property property = PropertyDAO.get(NorravioDb.instance(), 
                "config",
                "norravioDAO_schema_version");
        // A missing property counts as version 0, so every upgrade step runs; a non-numeric value
        // throws NumberFormatException from parseInt.
        if (property != null) {
            curVersion = Integer.parseInt(property.getValue());
        }
        // A database written at a newer version than this code knows is rejected with
        // IllegalStateException rather than read.
        Preconditions.checkState(curVersion <= LATEST_SCHEMA_VERSION, 
                "%d is greater than latest version %d", curVersion, LATEST_SCHEMA_VERSION);   
        return (curVersion < LATEST_SCHEMA_VERSION);
    }
    
    /**
     * Runs the steps in ascending order through a chain of plain ifs, so a database at version 2
     * runs steps 2→3, 3→4 and 4→5 in that order and skips the earlier ones. curVersion is only a
     * local counter; each step that writes data saves its own version number in the same op as its
     * changes.
     */
    public static void upgradeSchema(UpdateSchemaHelper helper) {
      int curVersion = 0;
          Property property = PropertyDAO.get(NorravioDb.instance(), 
                  "config",
                  "norravioDAO_schema_version");
          if (property != null) {
              curVersion = Integer.parseInt(property.getValue());
          }
          Preconditions.checkState(curVersion <= LATEST_SCHEMA_VERSION, 
                  "%d is greater than latest version %d", curVersion, LATEST_SCHEMA_VERSION);   
          // Already current: nothing to do, and the helper is not consulted.
          if (curVersion == LATEST_SCHEMA_VERSION) {
              // No need to upgrade the schema
              return;
          }
          // Steps must stay in this order because each later step expects the table layout the
          // earlier one leaves.
          if (curVersion == 0) {
              // We need to upgrade the schema from version 0 to 1
              upgradeSchemaFromZeroToOne();
              curVersion = 1;
          }
          if (curVersion == 1) {
              // We need to upgrade the schema from version 1 to 2
              upgradeSchemaFromOneToTwo();
              curVersion = 2;
          }
          if (curVersion == 2) {
            // We need to upgrade the schema from version 2 to 3
            upgradeSchemaFromTwoToThree(helper);
            curVersion = 3;
          }
          if (curVersion == 3) {
            // Upgrade from three to four
            upgradeSchemaFromThreeToFour();
            curVersion = 4;
          }
          if (curVersion == 4) {
            // Upgrade from four to five
            upgradeSchemaFromFourToFive();
            curVersion = 5;
          }
    }
    
    /**
     * Upgrade schema from version 0 (initial version) to version 1.
     */
    private static void upgradeSchemaFromZeroToOne() {
        logger_.info("We are going to upgrade the " +
                "object_journal" + " schema from version 0 to 1");
        // Adds the extended-attribute column to the old single table and records version 1 in the
        // same op, so the new column and the new version number are stored together.
        final SqliteOperator.SqliteOperation<Void> addLocalExAttrColumn =
                new SqliteOperator.SqliteOperation<Void>() {
                    @Override
                    public Void doWork(SQLiteConnection conn) throws SQLiteException {
                        conn.exec(String.format(
                                "ALTER TABLE %s ADD COLUMN %s TEXT", 
                                "object_journal",
                                COLUMN_LOCAL_EXATTR));
                        // Runs the property save op directly on this connection instead of through
                        // PropertyDAO.save, keeping it in the same unit of work as the ALTER.
                        PropertyDAO.saveOp("config",
                                new Property(
                                        "norravioDAO_schema_version",
                                        Integer.toString(1))).doWork(conn);
                        return null;
                    }
                };
        // An upgrade failure becomes a FatalException, which stops the whole upgradeSchema chain
        // before later steps run.
        try {
            NorravioDb.instance().execSQLRequest(addLocalExAttrColumn, false);
        } catch (SQLiteException e) {
            throw new FatalException("Cannot add the local extended attribute column to the table", e);
        }
    }
    
    /**
     * Upgrade schema from version 1 to version 2.
     */
    private static void upgradeSchemaFromOneToTwo() {
        logger_.info("We are going to upgrade the scheme version from one to two by " +
                "removing the path containing invalid characters");
    }

    /**
     * Upgrade schema from version 2 to 3
     */
    private static void upgradeSchemaFromTwoToThree(final UpdateSchemaHelper helper) {
      // Moves the single object_journal table into a per-sandbox table for a default sandbox built
      // from the stored root directory.
      logger_.info("We are going to upgrade the scheme version from two to three");
      Property prop = PropertyDAO.get(NorravioDb.instance(),
          "config", "root_ns");
 
      // The root_ns property must be present; without it there is no root directory from which to
      // build the default sandbox.
      Preconditions.checkNotNull(prop);

      // The helper is read outside the SQL op, so only the database work runs inside
      // execSQLRequest.
      final NSSandbox defaultSandbox = helper.getDefaultSandbox(new File(prop.getValue()));
      
      SqliteOperation<Void> op = new SqliteOperation<Void>() {
        @Override
        public Void doWork(SQLiteConnection conn) throws SQLiteException {
          // Creating the sandbox, copying the rows, dropping the old table and updating the
          // properties must all share one transaction, so auto commit has to be off.
          Preconditions.checkState(!conn.getAutoCommit(),
              "Auto commit should be disabled");

          /* 
           * Create a default sandbox 
           */
          List<SandboxInfoBean.CapsOnPathBean> perms = Lists.newArrayList();
          // Caps ids are combined with bitwise OR into one mask, giving the default sandbox read,
          // write and manage rights on its root.
          int caps = Caps.READ.getId() | Caps.WRITE.getId() | Caps.MANAGE.getId();
          perms.add(new SandboxInfoBean.CapsOnPathBean(NorravioPath.getRoot(defaultSandbox), caps));
          
          // Runs the sandbox-creation op on this same connection, so the sandbox's tables exist
          // before insertOp writes into them.
          SqliteOperator.SqliteOperation<Void> initOp = NSSandboxDAO.initSandboxOp(
              defaultSandbox, SandboxPermission.READ_WRITE.getId(), perms, false);
          initOp.doWork(conn);
          
          /*
           * Transfer all the data to the new sandbox.
           */
          String sql = sqlGetSubObjects("object_journal");
          NorravioObjectList objects;
          SQLiteStatement st = null;
          try {
            st = conn.prepare(sql);
            // With escape char '|', the pattern "/%" plus the equality on "/" selects every row in
            // the old table, both at the top level and deeper.
            String path = "/%"; // Move all the objects under '/' directory
            st.bind(1, "/");
            st.bind(2, path);
            st.bind(3, "|");
            // readObjectList builds NorravioPaths that belong to defaultSandbox, so insertOp later
            // resolves the new sandbox's table name from each path.
            objects = readObjectList(defaultSandbox, st);
          } finally {
            if (st != null) {
              st.dispose();
            }
          }
          
          for (NorravioObject object : objects.getList()) {
            // Rows whose path fails isServerAcceptable are not copied; they disappear when the old
            // table is dropped.
            if (object.getPath().isServerAcceptable()) {              
              insertOp(object).doWork(conn);
            }
          }
          
          /*
           * Upgrade the schema and remove the old data
           */
          conn.exec(String.format("DROP TABLE %s", "object_journal"));
          
          // After the old table is dropped, root_ns is removed, since the root now lives in the
          // default sandbox, and version 3 is written in the same transaction.
          PropertyDAO.deleteOp(
              "config", 
              "root_ns").doWork(conn);
          
          PropertyDAO.saveOp(
              "config", 
              new Property("norravioDAO_schema_version", 
                  Integer.toString(3))).doWork(conn);
          
          return null;
        }
      };
      
      try {
        NorravioDb.instance().execSQLRequest(op, false);
      } catch (SQLiteException e) {
        throw new FatalException("Cannot save the norravio object to DB", e);
      }
    }
    
    /**
     * For every sandbox, splits the old single path column into dir_path and file_name, then
     * rebuilds the table in the current layout without the old path column.
     */
    private static void upgradeSchemaFromThreeToFour() {
      logger_.info("We are going to upgrade the scheme version from three to four");
      SqliteOperation<Void> op = new SqliteOperation<Void>() {
        @Override
        public Void doWork(SQLiteConnection conn) throws SQLiteException {
          // The op's result is cast to a list of sandboxes; it is read inside this connection, so
          // each sandbox's table is changed within the same op.
          List<NSSandbox> allsSandboxes = (List<NSSandbox>) NSSandboxDAO.readAllSandboxesOp().doWork(conn);
          
          for (NSSandbox sandbox : allsSandboxes) {
            String tableName = NSSandboxDAO.getTableName(sandbox).getObjectTableName();
  
            // add two columns for dir path and filename
            String sql = String.format("ALTER TABLE %s ADD COLUMN dir_path TEXT%s;" +
                                       "ALTER TABLE %s ADD COLUMN file_name TEXT%s;",
                                       tableName, DirectoryUtils.CASE_SENSITIVE ? "" : " COLLATE NOCASE",
                                       tableName, DirectoryUtils.CASE_SENSITIVE ? "" : " COLLATE NOCASE");
            // Both ALTERs go in one exec string; when paths are not case-sensitive the new columns
            // get NOCASE collation, the same as createTableOp gives them.
            conn.exec(sql);

            // dump all utf8 paths for this sandbox
            Map<Long, String> allPaths = new HashMap<Long, String>();
            // All id/path pairs are read into memory first and the statement is disposed before
            // any UPDATE runs, so no read cursor is open while rows change.
            sql = String.format("SELECT id,path FROM %s;", tableName);
            {
              SQLiteStatement st = null;
              try {
                st = conn.prepare(sql);
                while (st.step()) {
                  allPaths.put(st.columnLong(0), st.columnString(1));
                }
              } finally {
                if (st != null) {
                  st.dispose();
                }
                st = null;
              }
            }

            // iterate all dumped paths and update new columns
            for (Map.Entry<Long, String> item : allPaths.entrySet()) {
              // Example: the stored path "/docs/a.txt" gives dirPath from the parent "/docs" and
              // fileName "a.txt", the same split insertOp uses for new rows.
              String path = item.getValue();
              NorravioPath nsPath = NorravioPath.fromNorravioPath(sandbox, path);
              String dirPath = nsPath.getParent().toNorravioPath();
              String fileName = nsPath.getName();

              // update
              sql = String.format("UPDATE %s SET %s = ?, %s = ? WHERE id = ?;", tableName, COLUMN_DIR_PATH, COLUMN_FILE_NAME);
              {
                // The UPDATE is prepared again for each row and disposed in finally, so every
                // statement is released even if a bind or step fails.
                SQLiteStatement st = null;
                try {
                  st = conn.prepare(sql);
                  st.bind(1, dirPath);
                  st.bind(2, fileName);
                  st.bind(3, item.getKey());
                  st.stepThrough();
                } finally {
                  if (st != null) {
                    st.dispose();
                  }
                  st = null;
                }
              }
            }
            
            // create dup table without path column and copy all other columns
            // rename table first
            sql = String.format("ALTER TABLE %s RENAME TO %s_old", tableName, tableName);
            // The rename frees the table name for createTableOp, which builds the current columns
            // and both indexes; the rows are then copied by SCHEMA columns, so the old path column
            // is left behind and dropped with the _old table.
            conn.exec(sql);
            // create table
            createTableOp(tableName).doWork(conn);
            // copy from old table
            sql = String.format("INSERT INTO %s (%s) SELECT %s FROM %s_old;",
                                tableName,
                                SCHEMA,
                                SCHEMA,
                                tableName);
            // The copy lists only SCHEMA columns, so the new table assigns fresh id values and the
            // old ids are not kept.
            conn.exec(sql);
            // drop the old table
            sql = String.format("DROP TABLE %s_old;", tableName);
            conn.exec(sql);
          }
          
          // update version
          PropertyDAO.saveOp("config", 
                  new Property("norravioDAO_schema_version",
                      Integer.toString(4))).doWork(conn);
          // Version 4 is saved once, after every sandbox table has been rebuilt within this same
          // op.
          return null;
        }
      };
      
      try {
        NorravioDb.instance().execSQLRequest(op, false);
      } catch (SQLiteException e) {
        throw new FatalException("Cannot upgrade from three to four", e);
      }
    }
    
    /**
     * Rewrites the JSON stored in properties so that old perm values become caps: first the global
     * sandbox list, then each sandbox's path permissions.
     */
    private static void upgradeSchemaFromFourToFive() {
      logger_.info("We are going to upgrade the scheme version from four to five by "
          + "replacing perm in pathperms to caps");
      SqliteOperation<Void> op = new SqliteOperation<Void>() {
        @Override
        public Void doWork(SQLiteConnection conn) throws SQLiteException {
          
          /*
           * First, we need to update all_sandbox_list
           */
          Property property = PropertyDAO.getOp("config",
              "all_sandbox_list").doWork(conn);
          
          // A missing or empty all_sandbox_list is skipped, and the per-sandbox pass below still
          // runs.
          if (property != null && !Strings.isNullOrEmpty(property.getValue())) {
            String oldJson = property.getValue();
            List<SandboxInfoBean> sandboxList;
            try {
              // The JSON is parsed into SandboxInfoBean objects, converted in place and written
              // back; malformed JSON stops the upgrade with a FatalException carrying the text.
              sandboxList = IOUtils.fromJson(oldJson,
                  new TypeReference<List<SandboxInfoBean>>() {
              });
            } catch (IOException e) {
              throw new FatalException("from json failed: " + oldJson, e);
            }
            for (SandboxInfoBean info : sandboxList) {
              info.convertPermToCaps();
              // A sandbox entry may have no pathPerms list; only a non-null list is walked.
              if (!info.isPathPermNull()) {
                for (CapsOnPathBean bean : info.pathPerms) {
                  bean.convertPermToCaps();
                }
              }
            }
            String newJson;
            try {
              newJson = IOUtils.toJson(sandboxList);
            } catch (IOException e) {
              throw new FatalException(e);
            }
            // The converted JSON overwrites the same key in the config table.
            PropertyDAO.saveOp("config", "all_sandbox_list",
                newJson).doWork(conn);
          }
          
          /*
           * Second, we need to update all pathperms
           */
          List<NSSandbox> allSandboxes = (List<NSSandbox>) 
              NSSandboxDAO.readAllSandboxesOp().doWork(conn);
          
          // Each sandbox keeps its path permissions in its own config table, reached through
          // configTableName.
          for (NSSandbox sandbox : allSandboxes) {
            String tableName = NSSandboxDAO.configTableName(sandbox);
            property = PropertyDAO.getOp(tableName,
                "sandbox_pathperms").doWork(conn);
            // A sandbox with no stored sandbox_pathperms needs no change and is skipped.
            if (property == null) {
              continue;
            }
            String oldJson = property.getValue();
            List<CapsOnPathBean> oldList;
            try {
              oldList = IOUtils.fromJson(oldJson,
                  new TypeReference<List<CapsOnPathBean>>() {
              });
            } catch (IOException e) {
              throw new FatalException("from json failed: " + oldJson, e);
            } 
            // Each bean converts its own perm field to caps; the list is then written back under
            // the same key.
            for (CapsOnPathBean bean : oldList) {
              bean.convertPermToCaps();
            }
            String newJson;
            try {
              newJson = IOUtils.toJson(oldList);
            } catch (IOException e) {
              throw new FatalException(e);
            }
            PropertyDAO.saveOp(tableName, "sandbox_pathperms",
                newJson).doWork(conn);
          }   
          
          /*
           * Update version
           */
          PropertyDAO.saveOp("config", "norravioDAO_schema_version",
              "5").doWork(conn);
          // Version 5 is saved as the string "5" in the same op, so the JSON rewrite and the
          // version change are applied together.
          return null;
        }
      };
      
      try {
        NorravioDb.instance().execSQLRequest(op, false);
      } catch (SQLiteException e) {
        throw new FatalException("Cannot upgrade from four to five", e);
      }
    }
    /**
     * Saves the latest schema version to the database. This method assumes that
     * we already have the latest schema.
     */
    static void saveLatestSchemaVersion() {
        // Writes the version as a long without running any upgrade, so the tables must already
        // match the current layout.
        PropertyDAO.save(NorravioDb.instance(), 
                "config",
                "norravioDAO_schema_version", 
                (long) LATEST_SCHEMA_VERSION);
    }
    
    /**
     * Creates one sandbox's object table with both indexes. Run inside a transaction, it is used
     * here by the 3→4 rebuild and is also reachable from elsewhere in the package.
     */
    static SqliteOperator.SqliteOperation<Void> createTableOp(final String tableName) {
        return new SqliteOperator.SqliteOperation<Void>() {

            @Override
            public Void doWork(SQLiteConnection conn) throws SQLiteException {
                // Creating the table and its two indexes must be one unit, so auto commit has to
                // be off.
                Preconditions.checkState(
                        !conn.getAutoCommit(), "Auto commit should have been disabled");
                // create the table
                String sql = String.format(
                        "CREATE TABLE %s (" +
                        "id INTEGER PRIMARY KEY," +
                        "%s TEXT NOT NULL" + (DirectoryUtils.CASE_SENSITIVE ? "," : " COLLATE NOCASE,") +
                        "%s TEXT NOT NULL" + (DirectoryUtils.CASE_SENSITIVE ? "," : " COLLATE NOCASE,") +
                        "%s INTEGER NOT NULL," +
                        "%s INTEGER NOT NULL," +
                        "%s TEXT," +
                        "%s INTEGER," +
                        "%s INTEGER," +
                        "%s INTEGER," +
                        "%s TEXT," +
                        "%s INTEGER," +
                        "%s TEXT)",
                        tableName,
                        COLUMN_DIR_PATH,
                        COLUMN_FILE_NAME,
                        COLUMN_VERSION,
                        COLUMN_DIR,
                        COLUMN_HASH,
                        COLUMN_MTIME,
                        COLUMN_CTIME,
                        COLUMN_SIZE,
                        COLUMN_SIGFILE, 
                        COLUMN_SIG_CRC32,
                        COLUMN_LOCAL_EXATTR);
                // When paths are not case-sensitive, dir_path and file_name use NOCASE, so "/A"
                // and "/a" compare equal in lookups and in the unique index.
                conn.exec(sql);
                // create index
                sql = String.format("CREATE UNIQUE INDEX %s ON %s (%s, %s)",
                        tableName + "_path_file", tableName, COLUMN_DIR_PATH, COLUMN_FILE_NAME);
                // The unique (dir_path, file_name) index makes a second insert of the same path
                // fail with a SQLiteException, which insert reports as a FatalException.
                conn.exec(sql);
                sql = String.format("CREATE INDEX %s ON %s (%s, %s)", 
                        tableName + "_hash_size", tableName, COLUMN_HASH, COLUMN_SIZE);
                // Secondary index on (hash, size) serving getSameObjects.
                conn.exec(sql);
                return null;
            }
        };
    }
    
    /**
     * Builds the insert op eagerly: the table name and the root check are settled when the op is
     * created, not when it runs.
     */
    private static SqliteOperator.SqliteOperation<Void> insertOp(
            final NorravioObject norravioObject) {
        if (logger_.isTraceEnabled()) {
            logger_.trace("Save the object " + norravioObject);
        }
        // The target table comes from the object's own sandbox, so objects of different sandboxes
        // land in different tables.
        final String tableName = NSSandboxDAO.objectTableName(norravioObject.getPath().getSandbox());
        // The root has no parent and so no (dir_path, file_name) pair; it is never stored, and
        // getObjectOp and deleteOp refuse it too.
        Preconditions.checkArgument(!norravioObject.getPath().isRoot(),
                "Root object can not be inserted to the table");
        return new SqliteOperator.SqliteOperation<Void>() {

            @Override
            public Void doWork(SQLiteConnection conn) throws SQLiteException {
                SQLiteStatement st = null;
                try {
                    st = conn.prepare(sqlInsert(tableName));
                    // Binds follow SCHEMA order: parent path, name, version, dir flag, then the
                    // optional fields.
                    st.bind(1, norravioObject.getPath().getParent().toNorravioPath());
                    st.bind(2, norravioObject.getPath().getName());
                    st.bind(3, norravioObject.getVersion());
                    st.bind(4, norravioObject.isDir() ? 1 : 0);
                    // Each optional field is stored as SQL NULL when absent (null, or a negative
                    // number); readObject maps NULL back to null or -1, so values round-trip.
                    // Example: mtime -1 goes in as NULL and comes back as -1.
                    if (norravioObject.getSHA256HashBase64() == null) {
                        st.bindNull(5);
                    } else {
                        st.bind(5, norravioObject.getSHA256HashBase64());
                    }
                    if (norravioObject.getMtime() < 0) {
                        st.bindNull(6);
                    } else {
                        st.bind(6, norravioObject.getMtime());
                    }
                    if (norravioObject.getCtime() < 0) {
                        st.bindNull(7);
                    } else {
                        st.bind(7, norravioObject.getCtime());
                    }
                    if (norravioObject.getSize() < 0) {
                        st.bindNull(8);
                    } else {
                        st.bind(8, norravioObject.getSize());
                    }
                    String sigPath = norravioObject.getSigFileRelativePath();
                    if (sigPath == null) {
                        st.bindNull(9);
                    } else {
                        st.bind(9, sigPath);
                    }
                    if (norravioObject.getSigFileCRC32() < 0) {
                        st.bindNull(10);
                    } else {
                        st.bind(10, norravioObject.getSigFileCRC32());
                    }
                    if (norravioObject.getLocalExAttr() == null) {
                        st.bindNull(11);
                    } else {
                        st.bind(11, norravioObject.getLocalExAttr().toJson());
                    }
                    st.stepThrough();
                    // A plain INSERT that succeeds adds exactly one row, so any other change count
                    // fails this state check.
                    Preconditions.checkState(conn.getChanges() == 1,
                            "%d rows has been updated " + conn.getChanges());
                    return null;
                } finally {
                    if (st != null) {
                        st.dispose();
                    }
                }
            }

        };
    }
    
    /**
     * Inserts a {@link NorravioObject} to the data store.
     * 
     * @param norravioObject
     *            Object to insert.
     */
    public static void insert(NorravioObject norravioObject) {
        // Runs the insert on its own; a duplicate path, rejected by the unique index, ends up as a
        // FatalException.
        try {
            NorravioDb.instance().execSQLRequest(insertOp(norravioObject), false);
        } catch (SQLiteException e) {
            throw new FatalException("Cannot save the norravio object to DB", e);
        }
    }
    
    /**
     * Swaps the stored row for a path by deleting the old row and inserting the new one in a
     * single op.
     */
    public static void replace(final NorravioObject oldObject, final NorravioObject newObject) {
        Preconditions.checkNotNull(oldObject);
        Preconditions.checkNotNull(newObject);
        // Both objects must have the same path; otherwise the delete and the insert would touch
        // different rows.
        Preconditions.checkArgument(
                oldObject.getPath().equals(newObject.getPath()),
                "path not equal, %s vs %s", oldObject, newObject);
        SqliteOperator.SqliteOperation<Void> op = new SqliteOperator.SqliteOperation<Void>() {
            @Override
            public Void doWork(SQLiteConnection conn) throws SQLiteException {
                Preconditions.checkState(
                        !conn.getAutoCommit(), "Auto commit should be disabled");
                // Delete must come first: inserting first would break the unique (dir_path,
                // file_name) index.
                deleteOp(oldObject).doWork(conn);
                insertOp(newObject).doWork(conn);
                return null;
            }
        };

        try {
            NorravioDb.instance().execSQLRequest(op, false);
        } catch (SQLiteException e) {
            throw new FatalException("Cannot save the norravio object to DB", e);
        }
    } 
    
    /**
     * Reads the current row in SCHEMA order (index 0 = dir_path ... 10 = localexattr) and rebuilds
     * a NorravioObject, turning NULLs into the same sentinels insertOp turns into NULL.
     */
    private static NorravioObject readObject(NSSandbox sandbox, SQLiteStatement st)
            throws SQLiteException {
        String pathStr = st.columnString(0);
        String nameStr = st.columnString(1);
        // The path is rebuilt from the parent string and the name, the reverse of the split used
        // when the row was written.
        NorravioPath path = NorravioPath.fromNorravioPath(sandbox, pathStr, nameStr);
        
        long version = st.columnLong(2);
        // A NULL dir flag counts as a file; only the value 1 marks a directory.
        boolean isDir = st.columnNull(3) ? false : st.columnInt(3) == 1;
        String hashBase64 = st.columnNull(4) ? null : st.columnString(4);
        // -1 stands for a NULL time, size or CRC, matching the negative-means-absent rule in
        // insertOp.
        long mtime = st.columnNull(5) ? -1 : st.columnLong(5);
        long ctime = st.columnNull(6) ? -1 : st.columnLong(6);
        long size = st.columnNull(7) ? -1 : st.columnLong(7);
        String sigFilePath = st.columnNull(8) ? null : st.columnString(8);
        long sigCRC32 = st.columnNull(9) ? -1 : st.columnLong(9);
        String localExAttrStr = st.columnNull(10) ? null : st.columnString(10);
        LocalNSExAttribute localExAttr = null;
        if (localExAttrStr != null) {
            localExAttr = LocalNSExAttribute.fromJson(localExAttrStr);
        }
        Builder builder;
        // Directories are built from path and version only, so any hash, size or times in their
        // row are not used.
        if (isDir) {
            builder = Builder.directoryBuilder(path, version);
        } else {
            builder = Builder.fileBuilder(path, version, size, hashBase64, mtime, ctime);
        }
        // The extended attribute, signature CRC and signature path are set on both kinds of
        // builder.
        builder.setLocalNSExAttr(localExAttr)
               .setSigFileCRC32(sigCRC32)
               .setSigFilePath(sigFilePath);

        return builder.build();
    }
    
    /**
     * Root is refused up front, when the op is created, because it has no row.
     */
    private static SqliteOperator.SqliteOperation<NorravioObject> getObjectOp(final NorravioPath path) {
        Preconditions.checkArgument(!path.isRoot(),
                "You can not query the root object in this way");
        return new SqliteOperator.SqliteOperation<NorravioObject>() {

            @Override
            public NorravioObject doWork(SQLiteConnection conn) throws SQLiteException {
                SQLiteStatement st = null;
                try {
                    String tableName = NSSandboxDAO.objectTableName(path.getSandbox());
                    st = conn.prepare(sqlGetObject(tableName));
                    st.bind(1, path.getParent().toNorravioPath());
                    st.bind(2, path.getName());
                    // No matching row gives null rather than an exception.
                    if (!st.step()) {
                        return null;
                    }
                    return readObject(path.getSandbox(), st);
                } finally {
                    if (st != null) {
                        st.dispose();
                    }
                }
            }
        };
    }

    /**
     * Returns the {@link NorravioObject} corresponding to
     * the specified path.
     * 
     * @param path
     *            The path for which we want to obtain information.
     * @return The corresponding NorravioObject.
     */
    public static NorravioObject getObject(NorravioPath path) {
        if (logger_.isTraceEnabled()) {
            logger_.trace("Get norravio object with path: " + path);
        }
        try {
            // Returns null when the path has no stored row; SQL errors become a FatalException.
            return NorravioDb.instance().execSQLRequest(getObjectOp(path));
        } catch (SQLiteException e) {
            throw new FatalException("Cannot read the norravio object from DB", e);
        }

    }

    /**
     * Holds the rows read by readObjectList; the constructor requires a non-null list, so callers
     * get an empty list, never null, when nothing matches.
     */
    private static final class NorravioObjectList {

        private final List<NorravioObject> list_;

        public NorravioObjectList(List<NorravioObject> list) {
            Preconditions.checkNotNull(list);
            list_ = list;
        }

        public List<NorravioObject> getList() {
            return list_;
        }

    }

    /**
     * Steps the prepared statement to the end, turning each row into an object of the given
     * sandbox; the caller keeps ownership of the statement and disposes it.
     */
    private static NorravioObjectList readObjectList(NSSandbox sandbox, SQLiteStatement st)
            throws SQLiteException {
        List<NorravioObject> list = new ArrayList<NorravioObject>();
        while (st.step()) {
            NorravioObject object = readObject(
                    sandbox, st);
            list.add(object);
        }
        return new NorravioObjectList(list);
    }
    
    /**
     * Returns rootPath's direct children and every deeper descendant in the sandbox's table, but
     * not the row for rootPath itself.
     */
    private static SqliteOperator.SqliteOperation<NorravioObjectList> getSubObjectsOp(
            final NorravioPath rootPath) {
        return new SqliteOperator.SqliteOperation<NorravioObjectList>() {
            @Override
            public NorravioObjectList doWork(SQLiteConnection conn) throws SQLiteException {
                if (DirectoryUtils.CASE_SENSITIVE) {
                    conn.exec("PRAGMA case_sensitive_like = 1");
                }
                SQLiteStatement st = null;
                try {
                    String tableName = NSSandboxDAO.objectTableName(rootPath.getSandbox());
                    st = conn.prepare(sqlGetSubObjects(tableName));
                    String path = rootPath.toNorravioPath();
                    // '|' is the escape char: it is doubled first, then '_' and '%' are escaped so
                    // that they match only themselves. Example: "/a_b" becomes "/a|_b/%", which
                    // matches dir_path "/a_b/c" but not "/axb/c".
                    String pattern = path.replace("|", "||").replace("_", "|_").replace("%", "|%");
                    // Appending "/" keeps "/ab" from matching the sibling "/abc"; for the root no
                    // slash is added and the pattern is the root string followed by %.
                    if (!rootPath.isRoot()) {
                        pattern += "/";
                    }
                    pattern += "%";
                    // Parameter 1 catches rows sitting directly in rootPath, parameter 2 those in
                    // deeper directories.
                    st.bind(1, path);
                    st.bind(2, pattern);
                    st.bind(3, "|");
                    return readObjectList(rootPath.getSandbox(), st);
                } finally {
                    if (st != null) {
                        st.dispose();
                    }
                }
            }

        };

    }

    /**
     * Returns all the {@link NorravioObject} with a given
     * prefix in its path.
     * 
     * @param rootPath
     *            Path prefix.
     * @return List of objects.
     */
    public static List<NorravioObject> getSubObjects(NorravioPath rootPath) {
        if (logger_.isTraceEnabled()) {
            logger_.trace("Get norravio object with prefix: " + rootPath);
        }
        Preconditions.checkNotNull(rootPath);
        try {
            // Rows come back ordered by dir_path and then file_name, as set in sqlGetSubObjects.
            return NorravioDb.instance().execSQLRequest(getSubObjectsOp(rootPath)).getList();
        } catch (SQLiteException e) {
            throw new FatalException("Cannot read the sub norravio object from DB", e);
        }
    }
    
    /**
     * Returns all objects with same sha256hash and size.
     * 
     * @param sha256HashBase64
     *            SHA256HashBase64.
     * @param size
     *            Size.
     * @return List of objects.
     */
    public static List<NorravioObject> getSameObjects(final NSSandbox sandbox,
            String sha256HashBase64, long size) {
        if (logger_.isTraceEnabled()) {
            logger_.trace("Get norravio object with hash: " + sha256HashBase64 +
                    " and size: " + size);
        }
        // A null hash or a negative size is rejected, because absent values are stored as NULL,
        // which equality cannot match.
        Preconditions.checkNotNull(sha256HashBase64);
        Preconditions.checkArgument(size >= 0);
        SqliteOperator.SqliteOperation<NorravioObjectList> op = 
                new SqliteOperator.SqliteOperation<NorravioObjectList>() {
                    @Override
                    public NorravioObjectList doWork(SQLiteConnection conn) throws SQLiteException {
                        SQLiteStatement st = null;
                        try {
                            String tableName = NSSandboxDAO.objectTableName(sandbox);
                            // Searches only the given sandbox's table, so content matches never
                            // cross sandboxes.
                            st = conn.prepare(sqlGetSameObjects(tableName));
                            st.bind(1, sha256HashBase64);
                            st.bind(2, size);
                            return readObjectList(sandbox, st);
                        } finally {
                            if (st != null) {
                                st.dispose();
                            }
                        }
                    }
            
        };
        try {
            return NorravioDb.instance().execSQLRequest(op).getList();
        } catch (SQLiteException e) {
            throw new FatalException("Cannot read the norravio object with same hash and size", e);
        }
    }
    
    /**
     * Root is refused because it has no row; the table name is resolved when the op runs.
     */
    private static SqliteOperator.SqliteOperation<Void> deleteOp(
            final NorravioObject norravioObject) {
        Preconditions.checkNotNull(norravioObject, "the object should not be null");
        Preconditions.checkArgument(!norravioObject.getPath().isRoot(), "the object path should not be root");
        if (logger_.isTraceEnabled()) {
            logger_.trace("Delete the norravio object form DB : " + norravioObject);
        }
        Preconditions.checkNotNull(norravioObject);
        return new SqliteOperator.SqliteOperation<Void>() {
            @Override
            public Void doWork(SQLiteConnection conn) throws SQLiteException {
                SQLiteStatement st = null;
                try {
                    NorravioPath path = norravioObject.getPath();
                    String tableName = NSSandboxDAO.objectTableName(path.getSandbox());
                    st = conn.prepare(sqlDeleteObject(tableName));
                    st.bind(1, path.getParent().toNorravioPath());
                    st.bind(2, path.getName());
                    // Deleting a path with no row changes nothing and raises no error.
                    st.stepThrough();
                    return null;
                } finally {
                    if (st != null) {
                        st.dispose();
                    }
                }
            }
        };

    }
    
    /**
     * Deletes the specified {@link NorravioObject} from
     * the data store.
     * 
     * @param norravioObject
     *            Object to delete.
     */
    public static void delete(NorravioObject norravioObject) {
        // Runs one delete on its own, by the object's path only; the other fields are not
        // compared.
        try {
            NorravioDb.instance().execSQLRequest(deleteOp(norravioObject), false);
        } catch (SQLiteException e) {
            throw new FatalException("Cannot delete the norravio object from DB", e);
        }
    }
    
    /**
     * Filter used by deleteRecursively: a false result keeps that path's row.
     */
    public interface CanDelete {
      public boolean call(NorravioPath path);
    }

    /**
     * Recursively deletes the {@link NorravioObject}
     * whose path start with <code>rootPath</code>. Indeed we delete all the
     * sub-objects and then the object itself.
     * 
     * @param rootPath
     *            Root of the objects to delete.
     */
    public static void deleteRecursively(NorravioPath rootPath) {
      // Deletes everything under rootPath and rootPath itself, with a filter that accepts every
      // path.
      deleteRecursively(rootPath, new CanDelete() {
        @Override
        public boolean call(NorravioPath path) {
          return true;
        }
      });
    }
    
    /**
     * Deletes every descendant that canDelete accepts, then rootPath itself if accepted and
     * stored, all in one op.
     */
    public static void deleteRecursively(final NorravioPath rootPath,
                                         final CanDelete canDelete) {
        Preconditions.checkNotNull(rootPath);
        if (logger_.isTraceEnabled()) {
            logger_.trace("Delete all norravio objects under: " + rootPath);
        }
        SqliteOperator.SqliteOperation<Void> op = new SqliteOperator.SqliteOperation<Void>() {
            @Override
            public Void doWork(SQLiteConnection conn) throws SQLiteException {
                Preconditions.checkArgument(
                        !conn.getAutoCommit(), "auto commit should be disabled");
                // The list is read fully before any row is deleted, so the deletes do not run
                // while a read statement is open.
                List<NorravioObject> subObjects = getSubObjectsOp(rootPath).doWork(conn).getList();
                // Each path is filtered on its own; rejecting a directory does not spare its
                // contents, since they are separate rows in the list.
                for (NorravioObject o : subObjects) {
                    if (!canDelete.call(o.getPath())) {
                        continue;
                    }
                    deleteOp(o).doWork(conn);
                }
                // The root is never stored, so for the root only its descendants are removed.
                if (!rootPath.isRoot()) {
                  if (canDelete.call(rootPath)) {
                    // Looks up rootPath's own row; if it was never stored, the lookup returns null
                    // and nothing more is deleted.
                    NorravioObject dirObject = getObjectOp(rootPath).doWork(conn);
                    if (dirObject != null) {
                        deleteOp(dirObject).doWork(conn);
                    }
                  }
                }
                return null;
            }
        };
        try {
            NorravioDb.instance().execSQLRequest(op, false);
        } catch (SQLiteException e) {
            throw new FatalException(
                    "Cannot delete the objects from DB under " + rootPath, e);
        }
    }
    
    /**
     * Supplies the sandbox that the 2→3 upgrade moves the old rows into, built from the stored
     * root directory.
     */
    public interface UpdateSchemaHelper {
      NSSandbox getDefaultSandbox(File rootDir);
    }
    
    /**
     * Returns at most count entries whose file name contains every query term, ignoring ASCII
     * case.
     */
    public static List<SearchResult> findObject(
        final NSSandbox sandbox, final String[] queries, final int count) {
      try {
        return NorravioDb.instance().execSQLRequest(findObjectOp(sandbox, queries, count));
      } catch (SQLiteException e) {
        throw new FatalException("Cannot find object from DB", e);
      }      
    }

    /**
     * The checks run when the op is built, so a null or empty queries array fails before any SQL.
     */
    private static SqliteOperator.SqliteOperation<List<SearchResult>>
        findObjectOp(final NSSandbox sandbox, final String[] queries, final int count) {
      Preconditions.checkNotNull(sandbox, "sandbox can't be null");
      Preconditions.checkNotNull(queries);
      Preconditions.checkArgument(queries.length > 0, "queries length must great that 1");
      return new SqliteOperator.SqliteOperation<List<SearchResult>>() {
        @Override
        public List<SearchResult> doWork(SQLiteConnection conn) throws SQLiteException {
          List<SearchResult> result = new ArrayList<SearchResult>();
          
          // Uses one pattern/escape pair of parameters per query, matching the clauses
          // sqlFindObject adds.
          String sql = sqlFindObject(NSSandboxDAO.getTableName(sandbox).getObjectTableName(),
              count, queries.length);
          
          SQLiteStatement st = null;
          try {
            // Makes LIKE ignore case for this search, overriding whatever getSubObjectsOp may have
            // left set on the connection.
            conn.exec("PRAGMA case_sensitive_like = 0");
            
            st = conn.prepare(sql);                        
            int i = 0;
            for (String query : queries) {
              // Same escaping as getSubObjectsOp, so literal '_', '%' and '|' in a query match
              // only themselves.
              query = query.replace("|", "||").replace("_", "|_").replace("%", "|%");
              // Wrapping in % makes each term a substring match. Example: "ab" becomes "%ab%",
              // which matches "xaby".
              query = "%" + query + "%";
              // Query i takes positions 2i+1 and 2i+2; for three queries the pairs are (1,2),
              // (3,4) and (5,6).
              int index = 2 * i++ + 1;
              st.bind(index, query);
              st.bind(index + 1, "|");
            }
            while (st.step()) {
              String dirPath = st.columnString(0);
              String fileName = st.columnString(1);
              // Unlike readObject, this reads the dir column with no NULL check, so a NULL reads
              // as 0 and the row counts as a file.
              boolean isDir = st.columnInt(2) == 1;
              // Directories report time 0 and files their mtime.
              long mtime = isDir ? 0 : st.columnLong(3);
              SearchResult sr = new SearchResult();
              sr.nsPath = NorravioPath.fromNorravioPath(sandbox, dirPath, fileName);
              sr.isDir = isDir;
              sr.time = mtime;
              result.add(sr);
            } 
          } finally {
            if (st != null) {
              st.dispose();
              st = null;
            }
          }
          return result;
        }        
      };
      
    }
}
