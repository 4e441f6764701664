/*
 * Keeps each sandbox's state in two SQLite tables whose names come from an MD5 hash of the sandbox
 * id and local absolute path. A config table holds key/value properties: the sandbox's own JSON
 * under "sandbox_name", plus its path permissions. An object table is created by the object DAO.
 * readAllSandboxesOp finds sandboxes by listing config tables and parsing "sandbox_name". The
 * init, remove and migrate operations require a connection with autocommit off, so each one runs
 * inside a single transaction.
 */
package norravio.client.DAO;

import com.almworks.sqlite4java.SQLiteConnection;
import com.almworks.sqlite4java.SQLiteException;
import com.almworks.sqlite4java.SQLiteStatement;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.primitives.Longs;
import com.google.common.primitives.UnsignedBytes;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import norravio.client.DAO.SqliteOperator.SqliteOperation;
import norravio.client.common.DirectoryUtils;
import norravio.client.common.IOUtils;
import norravio.client.common.NSSandbox;
import norravio.client.common.SandboxACL.SandboxPermission;
import norravio.client.common.StringUtils;
import norravio.client.common.exceptions.FatalException;
import norravio.client.common.exceptions.PropertyNotSetException;
import norravio.client.helper.HashAlgorithms;
import norravio.client.helper.NorravioRequestHelper.UserInfoBean.SandboxInfoBean.CapsOnPathBean;

import org.codehaus.jackson.type.TypeReference;

public final class NSSandboxDAO {

  private static final String OBJECT_TABLE_PREFIX = "sndobject";
  private static final String CONFIG_TABLE_PREFIX = "sndconfig";

  /**
   * Because the hash covers both id and path, moving a sandbox to another directory changes its
   * table names (see migrateHome). Each digest byte is appended as the hex of its unsigned value;
   * for example, byte -1 becomes 255 and then "ff".
   */
  private static String tableSuffix(NSSandbox sandbox) {
    MessageDigest digest = HashAlgorithms.getMD5Digest();
    digest.update(Longs.toByteArray(sandbox.getId()));
    digest.update(StringUtils.stringToUTF8Bytes(sandbox.getLocalAbsPath().getAbsolutePath()));
    byte[] data = digest.digest();
    StringBuilder sb = new StringBuilder(data.length * 2);
    for (byte b : data) {
      sb.append(Integer.toHexString(UnsignedBytes.toInt(b)));
    }
    return sb.toString();
  }

  /**
   * Holds the config and object table names built from one hash, so callers needing both compute
   * the digest only once.
   */
  public static final class TableNamePair {
    private final String configTableName_;
    private final String objectTableName_;

    TableNamePair(String configTableName, String objectTableName) {
      configTableName_ = configTableName;
      objectTableName_ = objectTableName;
    }

    public String getConfigTableName() {
      return configTableName_;
    }

    public String getObjectTableName() {
      return objectTableName_;
    }
  }

  static String objectTableName(String tableSuffix) {
    return OBJECT_TABLE_PREFIX + tableSuffix;
  }

  static String configTableName(String tableSuffix) {
    return CONFIG_TABLE_PREFIX + tableSuffix;
  }

  static String objectTableName(NSSandbox sandbox) {
    String suffix = tableSuffix(sandbox);
    return objectTableName(suffix);
  }

  public static String configTableName(NSSandbox sandbox) {
    String suffix = tableSuffix(sandbox);
    return configTableName(suffix);
  }

  /**
   * All the config-table lookups and the check in readAllSandboxesOp depend on this name being
   * recomputable from the sandbox alone.
   */
  public static TableNamePair getTableName(NSSandbox sandbox) {
    String suffix = tableSuffix(sandbox);
    TableNamePair pair = new TableNamePair(configTableName(suffix), objectTableName(suffix));
    return pair;
  }

  /** 只读读取所有sandbox list. */
  static SqliteOperation<List<NSSandbox>> readAllSandboxesOp() {
    return new SqliteOperation<List<NSSandbox>>() {

      @Override
      public java.util.List<NSSandbox> doWork(SQLiteConnection conn) throws SQLiteException {
        List<String> tables = new ArrayList<String>();
        SQLiteStatement st = null;
        try {
          // 找到所有的sandbox
          st = conn.prepare(
              "SELECT name FROM sqlite_master WHERE type='table' AND name LIKE ? ESCAPE ?", false);
          // '|' is the LIKE escape character. Literal '|', '_' and '%' in the prefix are escaped
          // so that only the trailing '%' acts as a wildcard, giving the pattern "sndconfig%" for
          // the current prefix.
          String pattern =
              CONFIG_TABLE_PREFIX.replace("|", "||").replace("_", "|_").replace("%", "|%");
          pattern += "%";
          st.bind(1, pattern);
          st.bind(2, "|");
          // The names are collected before any table is read, so this statement's cursor is fully
          // stepped before inner operations prepare statements on the same connection.
          while (st.step()) {
            String tableName = st.columnString(0);
            tables.add(tableName);
          }

          List<NSSandbox> snds = new ArrayList<NSSandbox>();
          for (String table : tables) {
            // 读取sandbox信息
            SqliteOperation<Property> innerOp = PropertyDAO.getOp(table, "sandbox_name");
            Property property = innerOp.doWork(conn);
            // A table matching the prefix without a "sandbox_name" row makes the whole listing
            // fail, rather than being skipped.
            if (property == null)
              throw new PropertyNotSetException("No sandbox name in table: " + table);
            String js = property.getValue();
            NSSandbox sandbox = NSSandbox.fromJson(js);
            String configTableName = configTableName(sandbox);
            // The stored id and path must hash back to this very table name. A config table left
            // under a stale name, for example by a half-done path change, fails here.
            Preconditions.checkState(table.equals(configTableName),
                "%s vs %s", table, configTableName);
            snds.add(sandbox);
          }
          return snds;
        } finally {
          if (st != null)
            st.dispose();
        }
      }
    };
  }

  /** 读取所有sandbox list. */
  public static List<NSSandbox> readAllSandboxes() {
    try {
      return NorravioDb.instance().execSQLRequest(readAllSandboxesOp(), false);
    } catch (SQLiteException e) {
      throw new FatalException("Can not read the sandbox config tables", e);
    }
  }

  static SqliteOperation<Void> initSandboxOp(
      final NSSandbox newSandbox,
      final int perm,
      final List<CapsOnPathBean> pathPerms,
      final boolean throwIfInvalid) {
    return new SqliteOperation<Void>() {
      @Override
      public Void doWork(SQLiteConnection conn) throws SQLiteException {
        // Reading the existing sandboxes and creating the tables happen in one transaction, so two
        // concurrent inits cannot both pass the duplicate and nesting checks.
        Preconditions.checkState(!conn.getAutoCommit(),
            "autocommit should be disabled on this connection");
        Preconditions.checkArgument(pathPerms != null && pathPerms.size() > 0);
        // When throwIfInvalid is false, neither the duplicate-id check nor the nesting check runs.
        if (throwIfInvalid) {
          // 找到所有现存的sandbox，并检查是否和新建的sandbox是相互包含的关系
          for (NSSandbox sandbox : readAllSandboxesOp().doWork(conn)) {
            if (sandbox.getId() == newSandbox.getId()) {
              throw new FatalException("Failed to add sandbox: duplicated sandbox. new sandbox: "
                  + newSandbox + " conflict sandbox: " + sandbox);
            }
            /* Nested sandboxes are not allowed */
            if (DirectoryUtils.isDescendant(sandbox.getLocalAbsPath(), newSandbox.getLocalAbsPath(), true) ||
                DirectoryUtils.isDescendant(newSandbox.getLocalAbsPath(), sandbox.getLocalAbsPath(), true)) {
              throw new FatalException("Failed to add sandbox: nested sandbox. new sandbox: "
                  + newSandbox + " conflict sandbox: " + sandbox);
            }
          }
        }
        // 因为初始化的时候conn是事务状态，所以不用担心多个sandbox初始化的时候会因为多线程出现冲突
        TableNamePair pair = getTableName(newSandbox);
        SqliteOperation<Void> op = PropertyDAO.createTableOp(pair.getConfigTableName());
        op.doWork(conn);

        /* sandbox_name */
        op = PropertyDAO.saveOp(pair.getConfigTableName(),
            new Property("sandbox_name", newSandbox.toJson()));
        op.doWork(conn);

        /* sandbox_pathperms */
        try {
          op = PropertyDAO.saveOp(pair.getConfigTableName(),
              new Property("sandbox_pathperms", IOUtils.toJson(pathPerms)));
        } catch (IOException e) {
          throw new FatalException("to json failed", e);
        }
        op.doWork(conn);

        op = NorravioObjectDAO.createTableOp(pair.getObjectTableName());
        op.doWork(conn);
        return null;
      }
    };
  }

  public static Void initSandbox(
      NSSandbox sandbox,
      int perm,
      List<CapsOnPathBean> pathPerms,
      boolean throwIfInvalid) {
    try {
      return NorravioDb.instance().execSQLRequest(
          initSandboxOp(sandbox, perm, pathPerms, throwIfInvalid), false);
    } catch (SQLiteException e) {
      throw new FatalException("Can not initialize the sandbox tables", e);
    }
  }

  static SqliteOperation<Void> removeSandboxOp(final NSSandbox sandbox) {
    return new SqliteOperation<Void>() {

      @Override
      public Void doWork(SQLiteConnection conn) throws SQLiteException {
        // The two drops must commit together. Otherwise an orphaned object table, or a config
        // table with no object table, could be left behind.
        Preconditions.checkState(!conn.getAutoCommit(),
            "autocommit should be disabled on this connection");
        TableNamePair pair = getTableName(sandbox);
        // IF EXISTS makes removing an already-removed or partly created sandbox a no-op instead of
        // an error.
        String sql = String.format("DROP TABLE IF EXISTS %s", pair.getConfigTableName());
        conn.exec(sql);
        sql = String.format("DROP TABLE IF EXISTS %s", pair.getObjectTableName());
        conn.exec(sql);
        return null;
      }
    };
  }

  public static Void removeSandbox(NSSandbox sandbox) {
    try {
      return NorravioDb.instance().execSQLRequest(removeSandboxOp(sandbox), false);
    } catch (SQLiteException e) {
      throw new FatalException("Can not remove the sandbox tables", e);
    }
  }

  /**
   * 早期版本用. 服务器权限管理没有和路径相关, 因此在目录权限改变的时候，就不能用这一条了，改用
   * {@link NSSandboxDAO#putPathPerms(NSSandbox, List)}
   */
  @Deprecated
  public static void putMonoPerm(NSSandbox sandbox, SandboxPermission acl) {
    // The permission is stored as its numeric id in "sandbox_permission" of the config table.
    PropertyDAO.save(NorravioDb.instance(), getTableName(sandbox).getConfigTableName(),
        "sandbox_permission", acl.getId());
  }

  /**
   * 这个和{@link #putMonoPerm(NSSandbox, SandboxPermission)}
   * 一样，不要使用
   */
  @Deprecated
  public static SandboxPermission getMonoPerm(NSSandbox sandbox) {
    Property property = PropertyDAO.get(NorravioDb.instance(),
        getTableName(sandbox).getConfigTableName(), "sandbox_permission");
    if (property == null) {
      // A sandbox that never stored a mono permission reads back as UNDEFINED. A stored value that
      // is not an integer makes Integer.parseInt throw.
      return SandboxPermission.UNDEFINED;
    }
    return SandboxPermission.fromId(Integer.parseInt(property.getValue()));
  }

  public static List<CapsOnPathBean> getPathPerms(NSSandbox sandbox) {
    Property property = PropertyDAO.get(NorravioDb.instance(), configTableName(sandbox),
        "sandbox_pathperms");
    if (property == null) {
      // A missing property yields a new, empty, mutable list, not null.
      return Lists.newArrayList();
    }
    try {
      return IOUtils.fromJson(property.getValue(), new TypeReference<List<CapsOnPathBean>>() {});
    } catch (IOException e) {
      throw new FatalException("from json failed", e);
    }
  }

  /**
   * Overwrites the whole "sandbox_pathperms" JSON list in one save; it does not merge with the
   * stored list.
   */
  public static void putPathPerms(NSSandbox sandbox, List<CapsOnPathBean> beans) {
    try {
      PropertyDAO.save(NorravioDb.instance(), configTableName(sandbox), "sandbox_pathperms",
          IOUtils.toJson(beans));
    } catch (IOException e) {
      throw new FatalException("to json failed", e);
    }
  }

  public static void migrateHome(final NSSandbox oldSandbox, final File newHome) {
    // The new home must differ from the current one. Otherwise the old and new table names would
    // be identical and the renames would target existing tables.
    Preconditions.checkArgument(newHome.isAbsolute());
    Preconditions.checkArgument(!newHome.equals(oldSandbox.getLocalAbsPath()));
    SqliteOperation<Void> op = new SqliteOperation<Void>() {
      @Override
      public Void doWork(SQLiteConnection conn) throws SQLiteException {
        Preconditions.checkState(!conn.getAutoCommit(), "auto commit should have been disabled");
        // Only the path changes; id and magic are carried over, so the sandbox keeps its identity
        // while its table suffix changes.
        NSSandbox newSandbox = new NSSandbox(oldSandbox.getId(), oldSandbox.getMagic(), newHome);
        TableNamePair oldNamePair = getTableName(oldSandbox);
        TableNamePair newNamePair = getTableName(newSandbox);
        // Rename the two tables first, then store the new sandbox name
        conn.exec("ALTER TABLE " + oldNamePair.getConfigTableName() + " RENAME TO "
            + newNamePair.getConfigTableName());
        conn.exec("ALTER TABLE " + oldNamePair.getObjectTableName() + " RENAME TO "
            + newNamePair.getObjectTableName());
        // "sandbox_name" must be rewritten after the renames with the new path. Otherwise the
        // check in readAllSandboxesOp would find a table name that no longer matches the stored
        // sandbox.
        SqliteOperation<Void> childOp = PropertyDAO.saveOp(newNamePair.getConfigTableName(),
            new Property("sandbox_name", newSandbox.toJson()));
        childOp.doWork(conn);
        return null;
      }
    };
    try {
      NorravioDb.instance().execSQLRequest(op, false);
    } catch (SQLiteException e) {
      throw new FatalException("Can not migrate sandbox", e);
    }
  }
}
