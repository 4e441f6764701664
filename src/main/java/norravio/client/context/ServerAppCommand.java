/*
 * A downstream object command that also carries the editor's account and nickname, a timestamp and
 * an operation type, and converts to and from a flat Bean form.
 */
package norravio.client.context;

import norravio.client.common.FileVersionObjectInfo;
import norravio.client.common.NSSandbox;

public final class ServerAppCommand extends DownstreamObjectCommand {

  private String editorAccount;
  private String editorNickName;
  private long timestamp;
  private FileVersionObjectInfo.OperationType opType;

  public ServerAppCommand(NSSandbox sandbox, Bean bean) {
    super(sandbox, bean);
    editorAccount = bean.editorAccount;
    editorNickName = bean.editorNickName;
    timestamp = bean.timestamp;
    // The operation type is held in parsed form from the bean's string via getOpType; toBean
    // writes it back with getOpRAW.
    opType = FileVersionObjectInfo.getOpType(bean.opType);
  }

  public String getEditorAccount() {
    return editorAccount;
  }

  public String getEditorNickName() {
    return editorNickName;
  }

  public long getTimestamp() {
    return timestamp;
  }

  public FileVersionObjectInfo.OperationType getOpType() {
    return opType;
  }

  @Override
  public String toString() {
    return String.format("ServerAppCommand [%s, editorAccount=%s, editorNickname=%s, "
        + "timestamp=%d, opType=%s", super.toString(), editorAccount, editorNickName, timestamp,
        FileVersionObjectInfo.getOperationText(opType));
  }

  /**
   * Builds a bean from the inherited fields plus the editor data, writing the path as UTF-8 bytes
   * and the object type as "file" or "directory".
   */
  public Bean toBean() {
    Bean bean = new Bean();
    bean.id = id_;
    bean.path = getNorravioPath().toNorravioPathUTF8Bytes();
    if (objectType_ == DownstreamCommand.DownstreamObjectType.FILE) {
      bean.objectType = "file";
    } else if (objectType_ == DownstreamCommand.DownstreamObjectType.DIRECTORY) {
      bean.objectType = "directory";
    } else {
      // Any other object type has no string form here, so the bean is not built at all.
      throw new IllegalStateException("unknown object type: " + objectType_);
    }
    bean.version = version_;
    bean.size = size_;
    bean.hash = hash_;
    bean.deleted = deleted_;
    bean.compressible = compressible_;
    bean.srcMachineName = srcMachineName_;
    bean.editorAccount = editorAccount;
    bean.editorNickName = editorNickName;
    bean.timestamp = timestamp;
    bean.opType = FileVersionObjectInfo.getOpRAW(opType);
    bean.exAttr = exAttr_;
    bean.auxInfo = auxInfo_;
    return bean;
  }

  /**
   * Plain public fields so the bean can be filled and read as data; opType stays in its raw string
   * form.
   */
  public static class Bean extends DownstreamObjectCommand.Bean {
    public String editorAccount;
    public String editorNickName;
    public long timestamp;
    public String opType;
  }

}
