/*
 * Replaces the server content at a path with the current local file. process computes the block
 * list of the file at the path's absolute location and uploads it without an old object. It
 * requires that no delta was produced and stamps both times from fixFileTime. synchronizeMetData
 * then sends the overwrite with either a full object name or a block list name. No local database
 * record is written here.
 */
package norravio.client.exe.upstream;

import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import norravio.client.common.IOUtils;
import norravio.client.common.NorravioPath;
import norravio.client.common.exceptions.ConflictException;
import norravio.client.connection.NorravioRequest;
import norravio.client.disk.BlockListCalculator;
import norravio.client.disk.BlockListName;
import norravio.client.helper.NorravioRequestHelper;

import org.apache.log4j.Logger;

public class UpstreamOverwriteFileProcessor extends
    UpstreamUpdateFileProcessor {
  private static final Logger logger_ = Logger.getLogger(UpstreamOverwriteFileProcessor.class);

  /**
   * tell the server to overwrite the object at path with the uploaded content
   * 
   * @param localObjectBlockListName
   * @param path
   * @param syncRet
   * @param info 
   */
  private void synchronizeMetData(BlockListName localObjectBlockListName,
      NorravioPath path,
      SyncResult syncRet,
      FileInfo info) {
    long mtime = info.lastModifyTime;
    // Milliseconds become whole seconds and negative times become 0; for example 2999 ms gives 2.
    mtime = mtime < 0 ? 0 : TimeUnit.MILLISECONDS.toSeconds(mtime);
    NorravioRequest.ExAttribute exAttr;

    BlockListName uploadedObjectBlockListName = localObjectBlockListName;
    if (syncRet.transformedBlockList != null) {
      exAttr = new NorravioRequest.ExAttribute(localObjectBlockListName.getSize(),
          localObjectBlockListName.getSHA256HashBase64(), mtime);
      uploadedObjectBlockListName = syncRet.transformedBlockList;
    } else {
      exAttr = new NorravioRequest.ExAttribute(mtime);
    }

    // Exactly one content reference is passed: the block list name stays null when a full object
    // name exists, and fullObjectName is null otherwise.
    String blockListName = null;
    if (syncRet.fullObjectName == null) {
      blockListName = uploadedObjectBlockListName.getNameBase64();
    } 
    // else use full object name

    NorravioRequestHelper.overwriteFile(path, blockListName, syncRet.fullObjectName,
        syncRet.isCompressible,
        uploadedObjectBlockListName.getSHA256HashBase64(),
        uploadedObjectBlockListName.getSize(),
        exAttr);
  }

  public void process(NorravioPath path) {
    if (logger_.isDebugEnabled()) {
      logger_.debug("Process upstream overwrite file command of " + path);
    }

    File file = path.toAbsolutePath();
    BlockListCalculator calculator = BlockListCalculator.getCalculator(file);
    try {
      calculator.calculate();
    } catch (IOException e) {
      throw new ConflictException("Can not calculate the block list of file", e);
    }

    BlockListName blockListName = calculator.getBlockListName();
    SyncResult syncRet = synchronizeFileToServer(path, file, calculator);
    // An overwrite must not produce a delta; if one was uploaded, IllegalStateException is thrown
    // before the server is told to overwrite.
    Preconditions.checkState(syncRet.deltaObjectName == null,
      "Why delta object is uploaded?  I suppose the previous version"
        + " does not exist");

    if (logger_.isTraceEnabled()) {
      logger_.trace(path + " is uploaded to norravio "
          + (syncRet.isCompressible ? " with " : " without ")
          + "compression");
    }

    FileInfo info = new FileInfo();
    // The creation and modification times are both set to the same adjusted file time.
    info.createTime = info.lastModifyTime = IOUtils.fixFileTime(file);
    synchronizeMetData(blockListName, path, syncRet, info);
  }

}
