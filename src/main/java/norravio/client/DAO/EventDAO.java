package norravio.client.DAO;

import com.almworks.sqlite4java.SQLiteConnection;
import com.almworks.sqlite4java.SQLiteException;
import com.almworks.sqlite4java.SQLiteStatement;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import norravio.client.common.IOUtils;
import norravio.client.common.NSSandbox;
import norravio.client.common.exceptions.FatalException;
import norravio.client.context.ServerAppCommand;

import org.apache.log4j.Logger;

/**
 * EventDAO 事件数据访问对象
 */
public class EventDAO {
  private static final Logger                    logger_           = Logger.getLogger(EventDAO.class);
  private static final String                    TABLE_NAME        = "event";
  private static final String                    COLUMN_ID         = "id";
  private static final String                    COLUMN_TIME       = "time";
  private static final String                    COLUMN_SANDBOX_ID = "sandbox_id";
  private static final String                    COLUMN_EVENT_ID   = "event_id";
  private static final String                    COLUMN_COMMAND    = "command";

  /** LATEST_SCHEMA_VERSION 当前数据库模式的版本 */
  public static final int                        LATEST_SCHEMA_VERSION;

  private static final String                    SCHEMA            = String.format("%s, %s, %s, %s",
      COLUMN_TIME, COLUMN_SANDBOX_ID, COLUMN_EVENT_ID, COLUMN_COMMAND);

  static {
    LATEST_SCHEMA_VERSION = 1;
  }

  public static class Event {
    /** timestamp 事件发生时间 */
    private long                 timestamp;
    /** sandboxId 沙盒资料库id */
    private long                 sandboxId;
    /** cmd 服务器事件指令 */
    private ServerAppCommand.Bean cmd;

    public Event(long timestamp, long sandboxId, ServerAppCommand.Bean cmd) {
      this.timestamp = timestamp;
      this.sandboxId = sandboxId;
      this.cmd = cmd;
    }

    public long getEventId() {
      return cmd.id;
    }

    public long getSandboxId() {
      return sandboxId;
    }

    public long getTimestamp() {
      return timestamp;
    }

    public ServerAppCommand.Bean getCommand() {
      return cmd;
    }
  }

  public static class CurrentDBUpdateException extends SQLiteException {
    private static final long serialVersionUID = -2980842792427835822L;

    public CurrentDBUpdateException(String msg) {
      super(0, msg);
    }

    public CurrentDBUpdateException(String msg, Throwable e) {
      super(0, msg, e);
    }
  }

  private static String buildInsertSql() {
    return String.format("INSERT OR IGNORE INTO %s (%s) VALUES(?, ?, ?, ?)", TABLE_NAME, SCHEMA);
  }

  private static String buildGetSql(long offset, int num) {
    return String.format("SELECT %s, %s, %s FROM %s ORDER BY %s DESC LIMIT %d OFFSET %d",
        COLUMN_TIME, COLUMN_SANDBOX_ID, COLUMN_COMMAND, TABLE_NAME, COLUMN_TIME, num, offset);
  }

  private static String buildGetBySandboxIdSql(long offset, int num, long sndId) {
    return String.format("SELECT %s, %s, %s FROM %s WHERE %s = %s ORDER BY %s DESC LIMIT %d OFFSET %d",
        COLUMN_TIME, COLUMN_SANDBOX_ID, COLUMN_COMMAND, TABLE_NAME, COLUMN_SANDBOX_ID,
        sndId, COLUMN_TIME, num, offset);
  }

  private static String buildDeleteSql() {
    return String.format("DELETE FROM %s WHERE %s = ?", TABLE_NAME, COLUMN_SANDBOX_ID);
  }

  private static String buildCleanSql() {
    return String.format("DELETE FROM %s WHERE %s <= ?", TABLE_NAME, COLUMN_ID);
  }

  private static SqliteOperator.SqliteOperation<Void> createTableOp() {
    return new SqliteOperator.SqliteOperation<Void>() {
      @Override
      public Void doWork(SQLiteConnection conn) throws SQLiteException {
        Preconditions.checkState(!conn.getAutoCommit(), "Auto commit should have heen disabled");
        if (logger_.isDebugEnabled()) {
          logger_.debug("create event table: " + TABLE_NAME);
        }
        String sql = String.format("CREATE TABLE %s (" + //
            "%s INTEGER PRIMARY KEY AUTOINCREMENT," + //
            "%s INTEGER NOT NULL," + //
            "%s INTEGER NOT NULL," + //
            "%s INTEGER NOT NULL," + //
            "%s TEXT NOT NULL)", //
            TABLE_NAME, //
            COLUMN_ID, //
            COLUMN_TIME, //
            COLUMN_SANDBOX_ID, //
            COLUMN_EVENT_ID, //
            COLUMN_COMMAND//
            );
        conn.exec(sql);

        sql = String.format("CREATE INDEX %s ON %s (%s)",//
            TABLE_NAME + "_" + COLUMN_TIME, TABLE_NAME, COLUMN_TIME);
        conn.exec(sql);

        sql = String.format("CREATE UNIQUE INDEX %s ON %s (%s, %s)",//
            TABLE_NAME + "_" + COLUMN_SANDBOX_ID + "_" + COLUMN_EVENT_ID,
            TABLE_NAME, COLUMN_SANDBOX_ID, COLUMN_EVENT_ID);
        conn.exec(sql);

        return null;
      }
    };
  }

  private static SqliteOperator.SqliteOperation<Void> saveEventOp(final NSSandbox sandbox,
      final Collection<ServerAppCommand> commands) {
    return new SqliteOperator.SqliteOperation<Void>() {
      @Override
      public Void doWork(SQLiteConnection conn) throws SQLiteException {
        long count = 0;
        SQLiteStatement st = null;
        long sandboxId = sandbox.getId();
        for (ServerAppCommand cmd : commands) {
          String json;
          try {
            json = IOUtils.toJson(cmd.toBean());
          } catch (IOException e) {
            throw new FatalException(e);
          }

          try {
            st = conn.prepare(buildInsertSql());
            st.bind(1, cmd.getTimestamp());
            st.bind(2, sandboxId);
            st.bind(3, cmd.getEventId());
            st.bind(4, json);
            st.stepThrough();
            count += conn.getChanges();
          } finally {
            if (st != null) {
              st.dispose();
            }
          }
        }
        addUnreadCountOp(count).doWork(conn);
        return null;
      }
    };

  }

  private static SqliteOperator.SqliteOperation<List<Event>> getEventOp(long startId, long offset, int num) {
    return getEventOpCore(startId, num, buildGetSql(offset, num));
  }

  private static SqliteOperator.SqliteOperation<List<Event>> getEventsBySandboxIdOp(long startId, long offset,
      int num, long sndId) {
    return getEventOpCore(startId, num, buildGetBySandboxIdSql(offset, num, sndId));
  }

  private static SqliteOperator.SqliteOperation<List<Event>> getEventOpCore(final long startId, final int num,
      final String sqlQuery) {
    if (logger_.isTraceEnabled()) {
      logger_.trace("read " + Integer.toString(num) + "events");
    }

    return new SqliteOperator.SqliteOperation<List<Event>>() {
      @Override
      public List<Event> doWork(SQLiteConnection conn) throws SQLiteException {
        /**
         * 考虑以下场景：
         * 第0次读取：从id值为5开始，一页读取30个事件，返回id值为5~35的事件
         * 第1次读取：又从id值为5开始，一页读取60个事件
         * 此时结果集应该和第0次读取相同，但是这是有id值为5~35之间的事件被删除了，使得结果集中相应位置后面的元素都前移了，导致第1次读取结果集不同
         * 于是，我们检查数据库中最大id值，如果和参数startId相同，说明中间没有删除，可以执行查询；
         * 否则，抛出CurrentDBUpdateException
         */
        if (getMaxIdOp().doWork(conn) != startId) {
          throw new CurrentDBUpdateException("database has been updated");
        }

        List<Event> events = Lists.newArrayList();
        SQLiteStatement st = null;
        try {
          st = conn.prepare(sqlQuery);
          while (st.step()) {
            long timestamp = st.columnLong(0);
            long sandboxId = st.columnLong(1);
            ServerAppCommand.Bean bean;
            try {
              bean = IOUtils.fromJson(st.columnString(2), ServerAppCommand.Bean.class);
            } catch (IOException e) {
              throw new FatalException("parse server app cmd failed", e);
            }
            events.add(new Event(timestamp, sandboxId, bean));
          }
        } finally {
          if (st != null) {
            st.dispose();
          }
        }
        return events;
      }
    };
  }

  private static SqliteOperator.SqliteOperation<Long> getMaxIdOp() {
    return new SqliteOperator.SqliteOperation<Long>() {
      @Override
      public Long doWork(SQLiteConnection conn) throws SQLiteException {
        SQLiteStatement st = null;
        String sql = String.format("SELECT MAX(%s) FROM %s", COLUMN_ID, TABLE_NAME);
        try {
          st = conn.prepare(sql);
          if (st.step()) {
            return st.columnLong(0);
          }
        } finally {
          if (st != null) {
            st.dispose();
          }
        }
        return 0L;
      }
    };
  }

  private static SqliteOperator.SqliteOperation<Void> addUnreadCountOp(final long count) {
    return new SqliteOperator.SqliteOperation<Void>() {
      @Override
      public Void doWork(SQLiteConnection conn) throws SQLiteException {
        if (count <= 0) {
          return null;
        }
        Property pUnreadCount = PropertyDAO.getOp("config", "unread_events_count").doWork(conn);
        long oldCount = 0;
        if (pUnreadCount != null && !Strings.isNullOrEmpty(pUnreadCount.getValue())) {
          oldCount = Long.parseLong(pUnreadCount.getValue());
        }
        PropertyDAO
            .saveOp("config", new Property("unread_events_count", Long.toString(oldCount + count)))
            .doWork(conn);
        return null;
      }
    };
  }

  private static SqliteOperator.SqliteOperation<Void> deleteEventOp(final long sandboxId) {
    if (logger_.isTraceEnabled()) {
      logger_.trace("delete events with sandbox id:" + Long.toString(sandboxId));
    }

    return new SqliteOperator.SqliteOperation<Void>() {
      @Override
      public Void doWork(SQLiteConnection conn) throws SQLiteException {
        SQLiteStatement st = null;
        try {
          st = conn.prepare(buildDeleteSql());
          st.bind(1, sandboxId);
          st.stepThrough();
        } finally {
          if (st != null) {
            st.dispose();
          }
        }
        return null;
      }
    };
  }

  private static SqliteOperator.SqliteOperation<Void> cleanEventsOp(final int maxEventsNum) {
    if (logger_.isTraceEnabled()) {
      logger_.trace("delete events");
    }

    return new SqliteOperator.SqliteOperation<Void>() {
      @Override
      public Void doWork(SQLiteConnection conn) throws SQLiteException {
        long minId = getMaxIdOp().doWork(conn) - maxEventsNum;
        if (minId <= 0) {
          return null;
        }

        SQLiteStatement st = null;
        try {
          st = conn.prepare(buildCleanSql());
          st.bind(1, minId);
          st.stepThrough();
        } finally {
          if (st != null) {
            st.dispose();
          }
        }
        return null;
      }
    };
  }

  /**
   * 创建一个名为TABLE_NAME的数据表及其索引
   */
  static void createTable() {
    try {
      EventDb.instance().execSQLRequest(createTableOp(), false);
    } catch (SQLiteException e) {
      throw new FatalException("can not create table", e);
    }
  }

  /**
   * 添加事件
   * 
   * @param sandbox
   *            事件所属沙盒资料库
   * @param cmds
   *            沙盒资料库产生的事件
   * @throws FatalException
   *             保存事件失败
   */
  public static void addEvents(final NSSandbox sandbox, final Collection<ServerAppCommand> cmds) {
    try {
      EventDb.instance().execSQLRequest(saveEventOp(sandbox, cmds), false);
    } catch (SQLiteException e) {
      throw new FatalException("save events to db failed", e);
    }
  }

  /**
   * 读取由参数指定的某个范围的事件指令
   * 
   * @param startId
   *            开始事件的id
   * @param offset
   *            开始事件的偏移量
   * @param num
   *            规定读取的条目数
   * @return 返回事件的列表 [offset , offset + num)
   */
  public static List<Event> getEvents(long startId, long offset, int num)
      throws CurrentDBUpdateException {
    return getEventsCore(getEventOp(startId, offset, num));
  }

  /**
   * 读取由参数指定的某个范围的事件指令，并且这个事件的沙盒id应该是特定的
   * 
   * @param startId
   *            开始事件的id
   * @param offset
   *            开始事件的偏移量
   * @param num
   *            规定读取的条目数
   * @param sndId
   *            期望的事件的沙盒id
   * @return 返回事件的列表 [offset , offset + num) ，并且满足沙盒id为sndId的条件
   */
  public static List<Event> getEventsBySandboxId(long startId, long offset, int num,
      final long sndId) throws CurrentDBUpdateException {
    return getEventsCore(getEventsBySandboxIdOp(startId, offset, num, sndId));
  }

  /**
   * 从EventDb中获取List<Event>的核心方法
   * @param sqlEventOp 将要执行的sql语句
   * @return 返回EventDb的查询结果，基于上面getEvents的不同方式，Sql语句会有不同的方式
   */
  private static <E> E getEventsCore(
      SqliteOperator.SqliteOperation<E> sqlEventOp) throws CurrentDBUpdateException {
    E ret;
    try {
      ret = EventDb.instance().execSQLRequest(sqlEventOp, false);
    } catch (SQLiteException e) {
      if (e instanceof CurrentDBUpdateException) {
        throw ((CurrentDBUpdateException) e);
      }
      throw new FatalException("get events failed", e);
    }
    return ret;
  }

  /**
   * 清除数据库中沙盒的所有事件
   * 
   * @param sandboxId
   *            沙盒资料库id
   * @throws FatalException
   *             数据库执行失败
   */
  public static void clearEventsOfSandbox(long sandboxId) {
    try {
      EventDb.instance().execSQLRequest(deleteEventOp(sandboxId), true);
    } catch (SQLiteException e) {
      throw new FatalException("clean events of sandbox failed", e);
    }
  }

  /**
   * 清除数据库中较旧的事件，只保留最新的 maxEventsNum 条
   * 
   * @param maxEventsNum
   *            保留的最大事件数
   * @throws FatalException
   *             数据库执行失败
   */
  public static void cleanEvents(int maxEventsNum) {
    try {
      EventDb.instance().execSQLRequest(cleanEventsOp(maxEventsNum), false);
    } catch (SQLiteException e) {
      throw new FatalException("clean events failed", e);
    }
  }

  /**
   * 返回数据库可访问以来获取事件的最大ID
   * 
   * @return 获取指定的事件最大的ID
   * @throws FatalException
   *             获取最大id失败
   */
  public static long getMaxId() {
    try {
      return EventDb.instance().execSQLRequest(getMaxIdOp());
    } catch (SQLiteException e) {
      throw new FatalException("get last id failed", e);
    }
  }

  /**
   * 得到未读事件的总数
   *
   * @return 用户未读事件的总数
   */
  public static int getUnreadCount() {
    String count = PropertyDAO.get(EventDb.instance(), "config", "unread_events_count", "0");
    return Strings.isNullOrEmpty(count) ? 0 : Integer.parseInt(count);
  }

  /**
   * 将未读事件数置为0
   */
  public static void clearUnreadCount() {
    PropertyDAO.save(EventDb.instance(), "config", "unread_events_count", "");
  }

  /**
   * 存储最新的事件数据库的SchemaVersion
   */
  static void saveLatestSchemaVersion() {
    PropertyDAO.save(EventDb.instance(), "config", "norravioDAO_schema_version", Integer.toString(LATEST_SCHEMA_VERSION));
  }
}
