/*
 * Holds one entry of a file's version history, filled through setters. It maps the raw operation
 * string to OperationType and back. getOpType parses strings regardless of case, getOpRAW gives
 * the canonical upper-case string, and getOperationText turns a type into a translated label.
 */
package norravio.client.common;

import norravio.client.gui.Translations;

import java.util.Locale;

public class FileVersionObjectInfo {

  private static final String OP_ADD = "ADD"; //$NON-NLS-1$
  private static final String OP_EDIT = "EDIT"; //$NON-NLS-1$
  private static final String OP_RENAME = "RENAME"; //$NON-NLS-1$
  private static final String OP_MOVE = "MOVE"; //$NON-NLS-1$
  private static final String OP_COPY = "COPY"; //$NON-NLS-1$
  private static final String OP_DELETE = "DELETE"; //$NON-NLS-1$
  private static final String OP_RESTORE = "RESTORE"; //$NON-NLS-1$
  private static final String OP_PURGE = "PURGE"; //$NON-NLS-1$
  private static final String OP_LOCK = "LOCK"; //$NON-NLS-1$
  private static final String OP_UNLOCK = "UNLOCK"; //$NON-NLS-1$

  private long version_;
  /**
   * Kept as the raw string and parsed again on every getOpType call.
   */
  private String op_;
  private String editorNick_;
  private String editorAccount_;
  private long mtime_;
  private long size_;
  private String altPath_;

  public enum OperationType {
    Unknown,
    Add,
    Edit,
    Rename,
    Move,
    Copy,
    Delete,
    Restore,
    Purge,
    Lock,
    Unlock
  }

  @Override
  public String toString() {
    return "[Version: " + version_ + ", op: " + op_ + ", nick: " + editorNick_ + ", account: "
        + editorAccount_ + ", time: " + mtime_ + ", size: " + size_ + ", altPath: " + altPath_
        + "]";
  }

  public long GetVersion() {
    return version_;
  }

  /**
   * Builds the key from the lower-cased enum name, so Rename gives FileHistoryWindow.other.rename,
   * and Unknown gives FileHistoryWindow.other.unknown.
   */
  public static String getOperationText(OperationType type) {
    String key = "FileHistoryWindow.other." + type.toString().toLowerCase();
    return Translations.getString(key);
  }

  /**
   * The inverse of getOpType for every constant except Unknown, which has no raw string and throws
   * IllegalArgumentException.
   */
  public static String getOpRAW(OperationType type) {
    switch (type) {
    case Add:
      return OP_ADD;
    case Edit:
      return OP_EDIT;
    case Rename:
      return OP_RENAME;
    case Move:
      return OP_MOVE;
    case Copy:
      return OP_COPY;
    case Delete:
      return OP_DELETE;
    case Restore:
      return OP_RESTORE;
    case Purge:
      return OP_PURGE;
    case Lock:
      return OP_LOCK;
    case Unlock:
      return OP_UNLOCK;
    }

    throw new IllegalArgumentException("unknown op type: " + type.toString());
  }

  /**
   * Upper-cases with Locale.ROOT so that edit and Edit both give Edit whatever the default locale
   * is. An unmatched string gives Unknown, while null throws NullPointerException.
   */
  public static OperationType getOpType(String opStr) {
    opStr = opStr.toUpperCase(Locale.ROOT);
    switch (opStr) {
    case OP_ADD:
      return OperationType.Add;
    case OP_EDIT:
      return OperationType.Edit;
    case OP_RENAME:
      return OperationType.Rename;
    case OP_MOVE:
      return OperationType.Move;
    case OP_COPY:
      return OperationType.Copy;
    case OP_DELETE:
      return OperationType.Delete;
    case OP_RESTORE:
      return OperationType.Restore;
    case OP_PURGE:
      return OperationType.Purge;
    case OP_LOCK:
      return OperationType.Lock;
    case OP_UNLOCK:
      return OperationType.Unlock;
    default:
      return OperationType.Unknown;
    }
  }

  /**
   * Only Lock and Unlock count; Unknown does not.
   */
  public static boolean isLockOp(OperationType opType) {
    return opType == OperationType.Unlock || opType == OperationType.Lock;
  }

  /**
   * A record whose op was never set throws NullPointerException here.
   */
  public OperationType getOpType() {
    return getOpType(op_);
  }

  public String getEditorNickname() {
    return editorNick_;
  }

  /**
   * False for a null or empty nickname, returned boxed.
   */
  public Boolean hasNickname() {
    return editorNick_ != null && editorNick_.length() > 0;
  }

  public String getEditorAccount() {
    return editorAccount_;
  }

  public long getTime() {
    return mtime_;
  }

  public long getSize() {
    return size_;
  }

  public void setVersion(long version) {
    version_ = version;
  }

  public void setOp(String op) {
    op_ = op;
  }

  public void setEditorNick(String editorNick) {
    this.editorNick_ = editorNick;
  }

  public void setEditorAccount(String editorAccount) {
    this.editorAccount_ = editorAccount;
  }

  public void setMtime(long mtime) {
    this.mtime_ = mtime;
  }

  public void setSize(long size) {
    this.size_ = size;
  }

  public String getAltPath() {
    return altPath_;
  }

  public void setAltPath(String altPath) {
    this.altPath_ = altPath;
  }

};
