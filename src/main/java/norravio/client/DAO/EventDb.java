package norravio.client.DAO;

import norravio.client.common.DirectoryUtils;

/**
 * 数据库EventDb使用单例模式，事件的保存和读取等操作依赖单一的本地磁盘文件
 * 
 * @see EventDAO
 */
public class EventDb extends SqliteOperator {
  private static final EventDb instance = new EventDb();

  private EventDb() {
    databaseFile = DirectoryUtils.NORRAVIO_EVENT_DB_FILE;
    init("normal");
  }

  /**
   * instance 返回事件数据库的实例
   * 
   * @return 事件数据库单例
   */
  public static EventDb instance() {
    return instance;
  }

  @Override
  public void overwriteDatabase() {
    super.overwriteDatabase();
    instance.setJournalMode("WAL");
  }

  @Override
  protected void createTable() {
    PropertyDAO.createTable(instance, "config");
    EventDAO.saveLatestSchemaVersion();
    EventDAO.createTable();
  }
}
