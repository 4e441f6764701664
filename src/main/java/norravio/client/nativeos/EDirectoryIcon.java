package norravio.client.nativeos;

/**
 * Icon choice for a directory; the two sandbox values differ only in whether the binding is
 * read-only or read-write.
 */
public enum EDirectoryIcon {
  SANDBOX_RONLY_BOUND /* 只读绑定  */,

  SANDBOX_RW_BOUND /* 读写绑定 */,

  NORMAL /* 普通目录 */
}
