/*
 * Handles a newly created local file. process first ensures the parent directories exist and
 * computes the block list. It then tries to satisfy the create by moving or copying an existing
 * object in the same sandbox with an identical hash and size. Only when no candidate works does it
 * upload the data, send a create request and insert a new local record. Moves are attempted for
 * every candidate before any copy. isMoveSrc decides whether a candidate's path can act as a move
 * source, releasing this machine's lock when needed. saveFileRecord builds the signature and
 * inserts the record, deleting the signature file if the insert fails.
 */
package norravio.client.exe.upstream;

import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import norravio.client.DAO.LockedFileDAO;
import norravio.client.DAO.NorravioObject;
import norravio.client.DAO.NorravioObjectDAO;
import norravio.client.common.IOUtils;
import norravio.client.common.LogUtil;
import norravio.client.common.NSSandboxContainer;
import norravio.client.common.NSSandboxContext;
import norravio.client.common.NorravioPath;
import norravio.client.common.SandboxACL;
import norravio.client.common.exceptions.ConflictException;
import norravio.client.connection.NorravioRequest;
import norravio.client.connection.RequestException;
import norravio.client.context.UpstreamCommand;
import norravio.client.disk.BlockListCalculator;
import norravio.client.disk.BlockListName;
import norravio.client.helper.NorravioRequestHelper;
import norravio.client.helper.RdiffHelper;

import org.apache.log4j.Logger;

public final class UpstreamCreateFileProcessor extends
    UpstreamUpdateFileProcessor {
  private static final Logger logger_ = Logger.getLogger(UpstreamCreateFileProcessor.class);

  /**
   * build the signature of the file and insert the object record into local db,
   * the signature file is removed if the record is not saved
   * 
   * @param nb
   * @param sameSigFileAbsolutePath
   * @param sigFileCRC32
   * @param data
   */
  private void saveFileRecord(NorravioObject.Builder nb, String sameSigFileAbsolutePath, long sigFileCRC32, File data) {
    // bSucceed becomes true only after the insert. If signature building succeeded but the insert
    // threw, the finally block deletes the new signature file so no unrecorded file remains.
    boolean bSucceed = false;
    RdiffHelper.RdiffSigInfo info = null;
    assert nb.getPath() != null;
    try {
      info = buildSignature(sameSigFileAbsolutePath, sigFileCRC32, data, nb.getPath());
      nb.setSigFilePath(info.getSigFileAbsolutePath()).setSigFileCRC32(info.getSigFileCRC32());
      NorravioRequestHelper.insertToLocalDB(nb.build());
      bSucceed = true;
    } finally {
      if (!bSucceed && info != null) {
        IOUtils.deleteFileQuietly(info.getSigFileAbsolutePath());
      }
    }
  }

  /**
   * @param path
   * @return true if path is not locked or the lock of this machine is released
   *         false if the file still exists or path is locked by others
   * @throws RequestException if there are other errors
   */
  private boolean isMoveSrc(NorravioPath path) {
    // A file still present on disk cannot be the source of a move, so the candidate is rejected
    // before any lock is examined.
    if (path.toAbsolutePath().isFile()) {
      return false;
    }
    NSSandboxContext ctx = NSSandboxContainer.instance().getOrThrow(
        path.getSandbox());
    LockedFileDAO.LockInfo lockInfo = ctx.getLockInfo(path);
    // With no lock the path is free. A lock held by another machine rejects the candidate.
    if (lockInfo == null) {
      return true;
    } else if (!lockInfo.isLockedBythisMachine()) {
      return false;
    } else {
      // The server lock is released before the local one, so a failed server call leaves the local
      // lock in place.
      try {
        NorravioRequestHelper.updateFileLock(path, false);
        ctx.unlock(path);
        return true;
      } catch (RequestException e) {
        // ObjectNotFound, ConcurrentUpdate and FileBeingLocked are logged and turn the candidate
        // into a non-source by returning false. Any other error code propagates.
        if (e.getErrorCode().equals("ObjectNotFound")) {
          logger_.warn("File was removed when try to unlock file " + path, e);
        } else if (e.getErrorCode().equals("ConcurrentUpdate")) {
          logger_.warn("File was updated by others while it is locked by us "
              + path, e);
        } else if (e.getErrorCode().equals("FileBeingLocked")) {
          logger_
              .warn(
                  "Lock owner is changed "
                      + path.toNorravioPath(),
                  e);
        } else {
          throw e;
        }
        return false;
      }
    }
  }

  /**
   * move or copy an existing {@link NorravioObject} with the same content to
   * the new path
   * 
   * on move: insert a new object record and delete the old object record
   * on copy: insert a new object record
   * 
   * @param command
   * @param data
   * @param info 
   * @param blockListName 
   * @return true if file object is copied or moved to dest.
   *         false if there is no available move/copy object
   */
  private boolean moveOrCopyFileProcessor(UpstreamCommand command, File data, FileInfo info, BlockListName blockListName) {
    NorravioPath path = command.getNorravioPath();
    NSSandboxContext context = NSSandboxContainer.instance().getOrThrow(
        path.getSandbox());

    // Candidates are matched only by sandbox, SHA-256 hash and size. An empty list skips both
    // loops and returns false.
    List<NorravioObject> objectList = NorravioObjectDAO.getSameObjects(
        path.getSandbox(), blockListName.getSHA256HashBase64(),
        blockListName.getSize());

    for (NorravioObject item : objectList) {
      assert !item.isDir();

      // check the read/write authority
      if (!SandboxACL.Caps.hasReadWriteCap(context.getPathCaps(item.getPath()))) {
        continue;
      }

      if (!isMoveSrc(item.getPath())) {
        continue;
      }

      if (logger_.isTraceEnabled()) {
        logger_.trace("Try to send a move request from " + item.getPath()
            + " to " + command.getNorravioPath());
      }

      try {
        NorravioRequestHelper.UpdateMetaDataResult ret = NorravioRequestHelper.renameOrMoveFile(
            command.getNorravioPath(), item);
        NorravioObject.Builder nb = NorravioObject.Builder
            .fileBuilder(ret.path, ret.version, item.getSize(),
                item.getSHA256HashBase64(), info.lastModifyTime, info.createTime)
            .setLocalNSExAttr(item.getLocalExAttr());
        // An existing signature file and its CRC are handed on only when the server object matches
        // the local content. Otherwise the record is inserted without a signature but carries the
        // candidate's local attribute.
        if (!item.isServerObjectDifferent()) {
          saveFileRecord(nb, item.getSigFileAbsolutePath(), item.getSigFileCRC32(), data);
        } else {
          NorravioRequestHelper.insertToLocalDB(nb.build());
        }
        // The old record is removed only after the new one has been saved, and only on the move
        // path.
        NorravioRequestHelper.deleteFromLocalDB(item);

        return true;
      } catch (RequestException e) {
        // ConcurrentUpdate moves on to the next candidate; any other request error aborts the
        // whole create.
        if ("ConcurrentUpdate".equals(e.getErrorCode())) {
          if (logger_.isDebugEnabled()) {
            logger_.debug(LogUtil.throwableToString("There is source "
              + "path exception during move/rename from "
              + item.getPath() + " to " + command.getNorravioPath(), e));
          }
          continue;
        }
        throw e;
      }
    }

    // The copy loop does not check isMoveSrc, so a candidate rejected for moving can still be
    // copied. The source record is kept.
    for (NorravioObject item : objectList) {

      if (!SandboxACL.Caps.hasReadCap(context.getPathCaps(item.getPath()))) {
        continue;
      }

      if (logger_.isTraceEnabled()) {
        logger_.trace("Try to send a copy request from " + item.getPath()
            + " to " + command.getNorravioPath());
      }

      try {
        NorravioRequestHelper.UpdateMetaDataResult ret = NorravioRequestHelper.copyFile(command
            .getNorravioPath(), item);
        NorravioObject.Builder nb = NorravioObject.Builder
            .fileBuilder(ret.path, ret.version, item.getSize(),
                item.getSHA256HashBase64(), info.lastModifyTime, info.createTime)
            .setLocalNSExAttr(item.getLocalExAttr());
        if (!item.isServerObjectDifferent()) {
          saveFileRecord(nb, item.getSigFileAbsolutePath(), item.getSigFileCRC32(), data);
        } else {
          NorravioRequestHelper.insertToLocalDB(nb.build());
        }
        return true;
      } catch (RequestException e) {
        if ("ConcurrentUpdate".equals(e.getErrorCode())) {
          if (logger_.isDebugEnabled()) {
            logger_.debug(LogUtil.throwableToString("There is source "
                + "path exception during move/rename from "
                + item.getPath() + " to " + command.getNorravioPath(), e));
          }
          continue;
        }
        throw e;
      }
    }

    // Reached only when every candidate was skipped or failed with ConcurrentUpdate.
    return false;
  }

  /**
   * tell the server to create a new {@link NorravioObject}
   * 
   * @param localObjectBlockListName
   * @param path
   * @param syncRet
   * @param info 
   * @return
   * @throws RequestException
   */
  private NorravioRequestHelper.UpdateMetaDataResult synchronizeMetData(BlockListName localObjectBlockListName,
      NorravioPath path,
      SyncResult syncRet,
      FileInfo info) {
    long mtime = info.lastModifyTime;
    // Same conversion as for modify: milliseconds to whole seconds, negative times clamped to 0.
    mtime = mtime < 0 ? 0 : TimeUnit.MILLISECONDS.toSeconds(mtime);

    NorravioRequestHelper.CreateFileParam param = new NorravioRequestHelper.CreateFileParam();

    BlockListName uploadedObjectBlockListName = localObjectBlockListName; 
    // For a transformed upload the server receives the transformed hash and size, while exAttr
    // keeps the local file's size and hash.
    if (syncRet.transformedBlockList != null) {
      param.exAttr = new NorravioRequest.ExAttribute(localObjectBlockListName.getSize(),
          localObjectBlockListName.getSHA256HashBase64(), mtime);
      uploadedObjectBlockListName = syncRet.transformedBlockList;
    } else {
      param.exAttr = new NorravioRequest.ExAttribute(mtime);
    }

    param.size = uploadedObjectBlockListName.getSize();
    param.hashBase64 = uploadedObjectBlockListName.getSHA256HashBase64();
    param.path = path;
    param.compressible = syncRet.isCompressible;
    // A create has no delta, so the choice is only between the full object name and the block list
    // name, with the full object preferred.
    if (syncRet.fullObjectName != null) {
      param.fullObjectNameBase64 = syncRet.fullObjectName;
    } else {
      param.blockListNameBase64 = uploadedObjectBlockListName.getNameBase64();
    }
    return NorravioRequestHelper.createFile(param);
  }

  public void process(UpstreamCommand command, File data, FileInfo info) {

    NorravioPath path = command.getNorravioPath();
    if (logger_.isTraceEnabled()) {
      logger_.trace("Process upstream create file command on " + path);
    }

    // Parents are checked and created before anything else, so the create or move request targets
    // an existing directory.
    ParentCheckerForCreate.checkAndCreateParents(command.getNorravioPath());

    BlockListCalculator calculator = BlockListCalculator.getCalculator(data);
    try {
      calculator.calculate();
    } catch (IOException e) {
      throw new ConflictException("Can not caculate the block list of file", e);
    }
    BlockListName blockListName = calculator.getBlockListName();
    // the object is moved or copied
    if (moveOrCopyFileProcessor(command, data, info, blockListName)) {
      return;
    }

    SyncResult syncRet = synchronizeFileToServer(path, data, calculator);
    // A new file has no previous version to diff against. A non-null delta name throws
    // IllegalStateException before any metadata is sent.
    Preconditions.checkState(syncRet.deltaObjectName == null,
        "Why delta object is uploaded?  I suppose the previous version"
            + " does not exist");

    if (logger_.isTraceEnabled()) {
      logger_.trace(path + " is uploaded to norravio "
          + (syncRet.isCompressible ? " with " : " without ")
          + "compression");
    }

    NorravioRequestHelper.UpdateMetaDataResult ret = synchronizeMetData(blockListName, path, syncRet, info);
    NorravioObject.Builder nb = NorravioObject.Builder
        .fileBuilder(ret.path, ret.version, blockListName.getSize(),
            blockListName.getSHA256HashBase64(), info.lastModifyTime, info.createTime);
    if (syncRet.transformedBlockList == null) {
      // No reusable signature path is given, with -1 as the CRC, unlike the move and copy paths,
      // which pass the source's signature.
      saveFileRecord(nb, null, -1, data);
    } else {
      logger_
          .trace("The uploaded object is transformed, "
              + "so it is different from the object on "
              + "local disk");
      BlockListName transformedObject = syncRet.transformedBlockList;
      // The record holds the local file's size and hash, while LocalNSExAttribute holds the size
      // and hash of the transformed object that was uploaded.
      nb.setLocalNSExAttr(new NorravioObject.LocalNSExAttribute(
          transformedObject.getSize(), transformedObject
              .getSHA256HashBase64()));
      NorravioRequestHelper.insertToLocalDB(nb.build());
    }
  }
}
