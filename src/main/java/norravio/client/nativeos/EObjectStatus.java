package norravio.client.nativeos;

public enum EObjectStatus {

  /**
   * Each id is set explicitly, so getID stays the same even if constants are reordered.
   */
  SYNCED(0) /* 已同步 */,

  SYNCING(1) /* 正在同步 */,

  PENDING(2) /* 等待同步 */,

  READONLY(3) /* 只读文件 */,

  NOT_SYNC(4) /* 未同步 */,

  LOCKED(5) /* 加锁文件 */,

  IGNORED(6) /* 忽略文件 */,
  ;

  private final int id_;

  private EObjectStatus(int id) {
    this.id_ = id;
  }

  public int getID() {
    return this.id_;
  }
}
