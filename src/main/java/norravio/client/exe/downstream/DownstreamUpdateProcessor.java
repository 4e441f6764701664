/*
 * Applies a server's downstream update command for one object to the local sync folder and records
 * the result in the local database. For a file, process tries four sources in order and stops at
 * the first whose CopyResult has isLocalFileOK set: the file already at the target path, another
 * tracked local file with the same hash and size, the LAN peer named as the command's source
 * machine, and finally the server. A server download goes through a hash-named cache file that can
 * be resumed, or through delta objects patched onto a verified copy of the old version. Each
 * source stages data in temporary files, checks hashes, then moves the result into place and saves
 * a record with its rdiff signature info. A directory command only creates the directory and saves
 * its record.
 */
package norravio.client.exe.downstream;

import com.google.common.base.Preconditions;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;
import com.google.common.io.LimitInputStream;
import com.google.common.primitives.Longs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import norravio.client.DAO.NorravioObject;
import norravio.client.DAO.NorravioObject.Builder;
import norravio.client.DAO.NorravioObject.LocalNSExAttribute;
import norravio.client.DAO.NorravioObjectDAO;
import norravio.client.common.DirectoryUtils;
import norravio.client.common.IOUtils;
import norravio.client.common.NSSandboxContainer;
import norravio.client.common.NSSandboxContext;
import norravio.client.common.NorravioPath;
import norravio.client.common.exceptions.ConflictException;
import norravio.client.common.exceptions.DirectoryNotFoundException;
import norravio.client.common.exceptions.FatalException;
import norravio.client.common.exceptions.FileSystemAccessDenyException;
import norravio.client.common.exceptions.ServerException;
import norravio.client.common.exceptions.SpaceNotEnoughException;
import norravio.client.connection.ConnectionException;
import norravio.client.connection.NorravioRequest;
import norravio.client.connection.NorravioRequest.GetRange;
import norravio.client.context.DownstreamCommand;
import norravio.client.context.DownstreamObjectCommand;
import norravio.client.context.RuntimeContext;
import norravio.client.disk.BlockListCalculator;
import norravio.client.disk.BlockListName;
import norravio.client.helper.NorravioRequestHelper;
import norravio.client.helper.NorravioRequestHelper.DownloadFileResult;
import norravio.client.helper.RdiffHelper;
import norravio.client.helper.RdiffHelper.RdiffSigInfo;
import norravio.client.lansync.LANSyncClient;
import norravio.client.lansync.LANSyncClient.GetFileResult;
import norravio.client.lansync.LANSyncHeader;
import norravio.client.lansync.LANSyncPeerMisbehavingException;
import norravio.client.lansync.NSPeer;
import norravio.client.lansync.NSPeerContainer;

import org.apache.log4j.Logger;

import rdiff.RdiffException;
import rdiff.RdiffPatch;

/**
 * This class processor received download file command. There are several ways to download file.
 * At first the client will check whether there is a duplicate file on the local file system, then it
 * will check whether another machine on same LAN network has this duplicate file, if all failed, it
 * will try the remote server.
 *
 */
public class DownstreamUpdateProcessor extends DownstreamProcessor {
  private static final Logger logger_ = Logger.getLogger(DownstreamUpdateProcessor.class);

  /**
   * Helper function that takes a file and returns true if hash of the file is the same as given
   */
  private boolean hashEquals(File file, String sha256HashBase64) throws IOException {
    // Computes the block-list hash of the whole file and compares its SHA-256 Base64 form with the
    // expected string; an IOException from reading the file goes to the caller.
    BlockListCalculator calculator = BlockListCalculator.getCalculator(file);
    calculator.calculate();
    return sha256HashBase64.equals(calculator.getBlockListName().getSHA256HashBase64());
  }

  /**
   * Outcome of one attempt to obtain the file without a server download. isLocalFileOK is false by
   * default, which process reads as "try the next source". sha256HashBase64 and size describe the
   * content actually placed. sigInfo starts as the empty RdiffSigInfo.init() value. localExAttr is
   * set only when the placed content matches the command's extended-attribute original rather than
   * the command itself.
   */
  private static final class CopyResult {
    private boolean isLocalFileOK;
    private String sha256HashBase64;
    private long size;
    private RdiffSigInfo sigInfo = RdiffSigInfo.init();
    private LocalNSExAttribute localExAttr;
  }

  /**
   * Reuses the rdiff signature of an object with identical content by copying its signature file
   * for the new path. A CRC32 of -1 or a null path means the source has no signature. That case
   * and any copy failure both return the empty init value, so a missing signature never stops the
   * update.
   */
  private RdiffSigInfo copySignature(NorravioObject sameObject, NorravioPath path) {
    if (sameObject.getSigFileCRC32() != -1L &&
        sameObject.getSigFileAbsolutePath() != null) {
      try {
        String sigFilePath = RdiffHelper.copySignature(sameObject.getSigFileAbsolutePath(), path);
        return new RdiffSigInfo(sigFilePath, sameObject.getSigFileCRC32());
      } catch (Exception e) {
        logger_.warn("Can't copy  the same signature file " +
            sameObject.getSigFileAbsolutePath() + " because of " + e);
      }
    }
    return RdiffSigInfo.init();
  }

  /**
   * Check file on disk is same to given command
   *
   * @return result with isLocalFileOK set if the on-disk file matches the command's sha256hash and size
   */
  private CopyResult isOnDiskFileSameAsCommand(DownstreamObjectCommand command, NorravioObject oldObject) {
    // Decides whether the file already at the target path can be kept as is. Returns isLocalFileOK
    // false whenever a match cannot be confirmed, and throws ConflictException only when the file
    // looked comparable but could not be read.
    File onDiskObject = command.getNorravioPath().toAbsolutePath();
    NorravioRequest.ExAttribute exAttr = command.getExAttr();
    CopyResult result = new CopyResult();

    // An empty command matched by an empty regular file needs no hashing. An empty command facing
    // a directory or a missing file falls through to the checks below.
    if (command.getSize() == 0 && onDiskObject.isFile() &&
        onDiskObject.length() == 0) {
      result.isLocalFileOK = true;
      result.sha256HashBase64 = command.getSHA256HashBase64();
      result.size = 0L;
      return result;
    }

    // Without a regular file there is nothing to keep, for example when the path holds a
    // directory.
    if (!onDiskObject.isFile()) {
      return result;
    }
    // When isFileSameAsDB accepts the old record, the record's hash and size stand in for the
    // file, so the file is not hashed here.
    if (oldObject != null && isFileSameAsDB(oldObject)) {
      // A file that matches its old record but differs from the command is rejected at once, and
      // the caller then tries the other sources.
      if (!command.isSameFile(oldObject)) {
        return result;
      }

      result.isLocalFileOK = true;
      result.sha256HashBase64 = oldObject.getSHA256HashBase64();
      result.size = oldObject.getSize();
      // Only an exact match with the command may reuse the old signature. A match through the
      // extended attribute gets no signature and records localExAttr with the command's size and
      // hash instead.
      if (command.isIdenticalFile(oldObject)) {
        result.sigInfo = copySignature(oldObject, command.getNorravioPath());
      } else {
        assert (command.isSameFileAsExAttr(oldObject));
        logger_.trace("The local object is the same as extended attribute, so we do not copy the signature");
        result.localExAttr = new LocalNSExAttribute(command.getSize(), command.getSHA256HashBase64());
      }
      return result;
    }
    File tmpFile = null;
    // Reached when there is no usable DB record or isFileSameAsDB rejects it.
    long onDiskFileLen = onDiskObject.length();

    // Hashing is attempted only if the length equals the command size or the extended attribute's
    // original size. For example, a 500-byte file against a 700-byte command with no such
    // attribute is returned as not OK without being read.
    if (onDiskFileLen == command.getSize() ||
        (exAttr != null && exAttr.isOrigObjectSet() && exAttr.getOrigSize() == onDiskFileLen)) {
      // Compare modified time and hash
      try {
        // The extended-attribute mtime is in seconds, so it is converted to milliseconds to
        // compare with File.lastModified; -1 stands for no attribute.
        long mtimeInCommand = exAttr == null ? -1L : TimeUnit.SECONDS.toMillis(exAttr.getMtime());
        // The file is hashed through a temporary copy, so the hash and any signature come from one
        // snapshot. The copy is deleted in the finally block.
        tmpFile = File.createTempFile("CompareLocal", "dat", DirectoryUtils.NORRAVIO_TMP_DIR);
        Files.copy(onDiskObject, tmpFile);
        BlockListCalculator calculator = BlockListCalculator.getCalculator(tmpFile);
        calculator.calculate();
        BlockListName blockListName = calculator.getBlockListName();
        // A same-length file is accepted if its mtime equals the command's or its hash equals the
        // command's hash, so an equal mtime alone is enough without a matching hash.
        if (onDiskFileLen == command.getSize() &&
            (mtimeInCommand == onDiskObject.lastModified() ||
                command.getSHA256HashBase64().equals(blockListName.getSHA256HashBase64()))) {
          if (logger_.isDebugEnabled()) {
            logger_.debug("file " + command.getNorravioPath() +
                " has same mtime or hash as downstream command. Don't report it as conflict ");
          }
          result.isLocalFileOK = true;
          result.sha256HashBase64 = command.getSHA256HashBase64();
          result.size = command.getSize();
          // A signature is built only when the hash proved the content and the copy is larger than
          // 64 KiB. With an mtime-only match, or a file of exactly 65536 bytes, sigInfo stays
          // empty.
          if (tmpFile.length() > 65536L &&
              command.getSHA256HashBase64().equals(blockListName.getSHA256HashBase64())) {
            result.sigInfo = RdiffHelper.buildRdiffSignature(tmpFile, command.getNorravioPath());
          }
          return result;
        } else if (exAttr != null && exAttr.isOrigObjectSet() &&
            exAttr.getOrigSize() == onDiskFileLen &&
            (mtimeInCommand == onDiskObject.lastModified() ||
                exAttr.getOrigSha256HashBase64().equals(blockListName.getSHA256HashBase64()))) {
          if (logger_.isDebugEnabled()) {
            logger_.debug("file " + command.getNorravioPath() +
                " has same mtime or hash as downstream command specified in extended attribute. Don't report it as conflict ");
          }
          // This branch accepts a file equal to the extended attribute's original object by size
          // and by mtime or original hash. The result reports the original's hash and size, while
          // localExAttr carries the command's.
          result.isLocalFileOK = true;
          result.sha256HashBase64 = exAttr.getOrigSha256HashBase64();
          result.size = exAttr.getOrigSize();
          logger_.trace("The local object is the same as extended attribute, so we do not build the signature");
          result.localExAttr = new LocalNSExAttribute(command.getSize(), command.getSHA256HashBase64());
          return result;
        }
      } catch (IOException e) {
        if (logger_.isDebugEnabled()) {
          logger_.debug("Can't read the information of on-disk file", e);
        }
        // A read failure on a comparable file becomes a conflict rather than a mismatch. The
        // exception leaves process, so no other source overwrites the file.
        throw new ConflictException("Can not verify the hash", e);
      } finally {
        IOUtils.deleteFileQuietly(tmpFile);
      }
    }
    return result;
  }

  /**
   * Moves a regular file to a path that must not exist yet, after checking free space there.
   * Preconditions reject a null target, equal paths and a source that is not a regular file. An
   * existing destination raises ConflictException rather than being overwritten.
   */
  public void moveFile(File from, File to) throws ConflictException {
    Preconditions.checkNotNull(to);
    Preconditions.checkArgument(!from.equals(to),
        "Source %s and destination %s must be different", from, to);
    Preconditions.checkArgument(from.isFile(),
        "%s is not a file", from);

    if (to.exists()) {
      throw new ConflictException("The dest file exists. We can not overwrite it");
    }

    // Free space is checked on the destination's nearest existing ancestor, because the copy
    // fallback below needs the full length there.
    checkDestFreeSpace(from.length(), to);

    if (!from.renameTo(to)) {
      // Rename can fail, e.g. when the source and destination paths are on different
      // file devices. We will then copy the file and delete the old copy
      try {
        Files.copy(from, to);
      } catch (IOException e) {
        throw new ConflictException("Can not move the file from " + from + " to " + to, e);
      }
      from.delete();
    }
  }

  /**
   * Given a sha256HashBase64 and size, get all objects that has same hashcode
   * except for the one located @ondiskPath
   *
   * @param sha256HashBase64
   * @param size
   * @param ondiskPath the object will not be returned even if it has same hash & size
   * @return List of NorravioObject with specified hashcode & size
   */
  private List<NorravioObject> getSameNorravioObject(String sha256HashBase64, long size, NorravioPath ondiskPath) {
    // Queries each sandbox context in the container's local-path order and concatenates the
    // matches, so copyFromLocalFile tries candidates from earlier contexts first. The target path
    // itself is excluded, so a file is never copied onto itself.
    List<NorravioObject> ret = new ArrayList<NorravioObject>();
    for (NSSandboxContext context : NSSandboxContainer.instance().getContextOrderByLocalPath()) {
      List<NorravioObject> sameObjects = NorravioObjectDAO.getSameObjects(context.getName(), sha256HashBase64, size);
      for (NorravioObject item : sameObjects) {
        if (item.getPath().equals(ondiskPath)) {
          continue;
        }
        ret.add(item);
      }
    }
    return ret;
  }

  private void moveFileToDest(DownstreamCommand command, NorravioObject oldObject, File src) {
    // Places a verified temporary file at the command's path. The existing disk item is first
    // passed to tryToDeleteOrRenameDiskItem and missing parents are created; this order matters
    // because moveFile refuses an existing destination.
    tryToDeleteOrRenameDiskItem(oldObject, command.getNorravioPath());
    createParentDirectories(command.getNorravioPath());
    File dst = command.getNorravioPath().toAbsolutePath();
    moveFile(src, dst);
  }

  private CopyResult copyFromLocalFile(DownstreamObjectCommand command, NorravioObject oldObject) {
    // Looks for another tracked file with the command's hash and size, or failing that with the
    // extended attribute's original hash and size. It places the first candidate whose copied
    // bytes match its recorded hash.
    CopyResult result = new CopyResult();
    // Empty files are left to downloadFromServer, which creates them directly.
    if (command.getSize() == 0) {
      return result;
    }

    boolean sameAsExAttr = false;
    List<NorravioObject> sameObjects =
        getSameNorravioObject(command.getSHA256HashBase64(), command.getSize(), command.getNorravioPath());
    // The extended-attribute lookup runs only when no object matches the command itself;
    // sameAsExAttr then decides whether a signature is copied.
    if (sameObjects.isEmpty() && command.getExAttr() != null &&
        command.getExAttr().isOrigObjectSet()) {
      NorravioRequest.ExAttribute exAttr = command.getExAttr();
      sameObjects =
          getSameNorravioObject(exAttr.getOrigSha256HashBase64(), exAttr.getOrigSize(), command.getNorravioPath());
      sameAsExAttr = true;
    }
    if (sameObjects.isEmpty()) {
      return result;
    }

    File tmpFile = null;
    try {
      // One temporary file serves every candidate, and each Files.copy overwrites it.
      tmpFile = File.createTempFile("copy", "data", DirectoryUtils.NORRAVIO_TMP_DIR);
      for (NorravioObject item : sameObjects) {
        if (logger_.isTraceEnabled()) {
          logger_.trace("Norravio object " + item.getPath() +
              " has the same hash " + (sameAsExAttr ? " with the extended attribute" : ""));
        }

        File src = item.getPath().toAbsolutePath();
        try {
          // The candidate is copied before any check, so the hash below is computed on the same
          // bytes that are moved into place.
          Files.copy(src, tmpFile);
        } catch (IOException e) {
          if (logger_.isDebugEnabled()) {
            logger_.debug("IOException", e);
          }
          // An unreadable candidate is skipped rather than failing the command.
          continue;
        }
        if (!isFileSameAsDB(item)) {
          continue;
        }

        if (logger_.isTraceEnabled()) {
          logger_.trace("Copy from " + item.getPath() + " to " + command.getNorravioPath());
        }
        // The copy's hash must equal the candidate's recorded hash, otherwise the next candidate
        // is tried.
        if (!hashEquals(tmpFile, item.getSHA256HashBase64())) {
          continue;
        }
        // moveFileToDest consumes tmpFile by renaming or copying it, so the finally block deletes
        // it only if it still exists.
        moveFileToDest(command, oldObject, tmpFile);
        result.isLocalFileOK = true;
        result.size = item.getSize();
        result.sha256HashBase64 = item.getSHA256HashBase64();
        if (!sameAsExAttr) {
          result.sigInfo = copySignature(item, command.getNorravioPath());
        } else {
          logger_.trace("The local object is the same as extended attribute, so we do not copy the signature");
          result.localExAttr = new LocalNSExAttribute(command.getSize(), command.getSHA256HashBase64());
        }
        return result;
      }
    } catch (IOException e) {
      // An IOException here comes from creating the temporary file or hashing the copy, and is
      // treated as fatal.
      throw new FatalException("Unexpected exception", e);
    } finally {
      if (tmpFile != null && tmpFile.exists()) {
        tmpFile.delete();
      }
    }

    return result;
  }

  /**
   * Stores a directory record, replacing oldObject's record if there is one or inserting a new
   * one. Directories carry no signature data, which the asserts check when assertions are enabled.
   */
  private void saveDirObject(NorravioObject oldObject, NorravioObject newObject) {
    assert (newObject.isDir());
    assert (newObject.getSigFileAbsolutePath() == null &&
        newObject.getSigFileCRC32() == -1L);
    if (oldObject != null) {
      NorravioRequestHelper.replaceDBRecord(oldObject, newObject);
    } else {
      NorravioRequestHelper.insertToLocalDB(newObject);
    }
  }

  private void saveFileObject(Builder nb, RdiffSigInfo info, NorravioObject oldObject) {
    // Attaches the signature info to the builder, builds the record, and replaces or inserts it.
    // If building or the DB write throws, the signature file is deleted so it is not left without
    // a record; on success it is kept for the stored record.
    boolean bSucceed = false;
    try {
      nb.setSigFilePath(info.getSigFileAbsolutePath());
      nb.setSigFileCRC32(info.getSigFileCRC32());

      NorravioObject newObject = nb.build();
      assert (!newObject.isDir());

      if (oldObject != null) {
        NorravioRequestHelper.replaceDBRecord(oldObject, newObject);
      } else {
        NorravioRequestHelper.insertToLocalDB(newObject);
      }
      bSucceed = true;
    } finally {
      if (!bSucceed) {
        IOUtils.deleteFileQuietly(info.getSigFileAbsolutePath());
      }
    }
  }

  /**
   * Copy current version of file on disk to the tmp dir, against which delta objects will be applied
   *
   * @param oldObject This method will check oldObject for correctness
   * @return File pointer to the copy in the tmp dir, or null if the basis version can not be captured
   */
  private File captureBasisVersion(NorravioObject oldObject) {
    // A delta download needs the exact old version as its basis, so each failed check returns null
    // and forces a full download. The failed checks are no old record, a directory, a set
    // isServerObjectDifferent flag, isFileSameAsDB rejecting the record, or a hash mismatch of the
    // copy.
    boolean bSucceed = false;
    File tmpFile = null;
    try {
      if (oldObject == null || oldObject.isDir()) {
        return null;
      }

      if (oldObject.isServerObjectDifferent()) {
        return null;
      }

      if (!isFileSameAsDB(oldObject)) {
        if (logger_.isTraceEnabled()) {
          logger_.trace("The basis version on local file  system is not the same as the record in DB");
        }
        return null;
      }

      // The basis is copied into the tmp dir because the caller clears the original path before
      // downloading; the caller deletes the copy.
      tmpFile = File.createTempFile("copybasis", ".dat", DirectoryUtils.NORRAVIO_TMP_DIR);
      Files.copy(oldObject.getPath().toAbsolutePath(), tmpFile);

      if (logger_.isTraceEnabled()) {
        logger_.trace("Copy the basis version of " + oldObject.getPath());
      }

      if (!hashEquals(tmpFile, oldObject.getSHA256HashBase64())) {
        logger_.info("The hash signature does not match the object in database, so do not capture the basis file");
        return null;
      }
      bSucceed = true;
      return tmpFile;
    } catch (IOException e) {
      logger_.info("Can not read the basis file", e);
      return null;
    } finally {
      // Each null return deletes a partly created copy, so only a verified copy survives.
      if (!bSucceed) {
        IOUtils.deleteFileQuietly(tmpFile);
      }
    }
  }

  /**
   * @param basisVersion
   * @param in InputStream, end of the stream is aligned
   * @return
   */
  private List<File> parseDeltaObjects(long basisVersion, InputStream in) {
    // Reads records made of an 8-byte big-endian version, an 8-byte length and that many bytes of
    // delta data, storing each delta in its own temp file. Versions must rise by one from
    // basisVersion: with basisVersion 7 the records must be 8, 9, 10 and so on, otherwise
    // ServerException.
    List<File> deltaObjects = new ArrayList<File>();
    long prevVersion = basisVersion;
    byte[] numBuf = new byte[8];
    while (true) {
      int n;
      try {
        // ByteStreams.read fills the buffer as far as the stream allows, so a short count means
        // the stream ended inside a field.
        n = ByteStreams.read(in, numBuf, 0, numBuf.length);
      } catch (IOException e) {
        throw new FatalException("The stream is closed when we read version");
      }
      // Zero bytes at a record boundary is the normal end; an empty stream gives an empty list.
      if (n == 0) {
        if (logger_.isTraceEnabled()) {
          logger_.trace("Server gives us " + deltaObjects.size() + " delta objects to apply");
        }
        return deltaObjects;
      }
      if (n != numBuf.length) {
        throw new ServerException("The server does not return valid version number with only " + n + " bytes");
      }
      long version = Longs.fromByteArray(numBuf);
      if (version != prevVersion + 1) {
        throw new ServerException("The previous version is " + prevVersion + " while the current version is " + version);
      }
      prevVersion = version;
      try {
        n = ByteStreams.read(in, numBuf, 0, numBuf.length);
      } catch (IOException e) {
        throw new FatalException("The stream is closed when we read length");
      }
      if (n != numBuf.length) {
        throw new ServerException("The stream does not give a valid length with only " + n + "bytes");
      }
      long length = Longs.fromByteArray(numBuf);
      if (logger_.isTraceEnabled()) {
        logger_.trace("Read delta object " + version + " with length " + length);
      }

      boolean bSucceed = false;
      File tmpFile;
      try {
        tmpFile = File.createTempFile("delta", ".dat", DirectoryUtils.NORRAVIO_TMP_DIR);
      } catch (IOException e) {
        throw new FatalException("Can not create the temporary file", e);
      }
      FileOutputStream fos = null;
      try {
        // LimitInputStream stops the copy after length bytes, which leaves the shared stream at
        // the next record's header.
        LimitInputStream limitIs = new LimitInputStream(in, length);
        fos = new FileOutputStream(tmpFile);
        long readLen = ByteStreams.copy(limitIs, fos);
        // Fewer bytes than announced means the stream ended inside a delta.
        if (length != readLen) {
          throw new ServerException("We get " + readLen + " while we expect " + length);
        }
        bSucceed = true;
      } catch (IOException e) {
        throw new FatalException("We can not write data to the temporary file");
      } finally {
        IOUtils.closeQuietly(fos);
        // On any failure, this temp file and all deltas already collected are deleted before the
        // exception propagates. The returned list belongs to the caller, which deletes the files.
        if (bSucceed) {
          deltaObjects.add(tmpFile);
        } else {
          IOUtils.deleteFileQuietly(tmpFile);
          for (File deltaObject : deltaObjects) {
            IOUtils.deleteFileQuietly(deltaObject);
          }
        }
      }
    }
  }

  /**
   * Apply set of delta objects on basis file
   *  @param basisFilePath
   * @param deltaObjects List of deltaObjects
   * @return File pointer to temporary file in the tmp dir, or the basis file if the list is empty
   */
  private File applyDeltaObjects(File basisFilePath, List<File> deltaObjects) {
    if (logger_.isTraceEnabled()) {
      logger_.trace("Apply multiple delta objects to the basis file. " +
          " The size of list is " + deltaObjects.size());
    }

    // Applies the deltas in order, each one producing a new temp file that becomes the basis of
    // the next. With deltas for versions 8 and 9, the output of patch 8 is patched with 9.
    // Intermediate outputs are deleted once the next exists, and the caller's basis file is never
    // deleted here.
    RdiffPatch patcher = new RdiffPatch(false);
    boolean bSucceed = false;
    File tmpFile = null;
    File newFile = null;
    try {
      for (File deltaObject : deltaObjects) {
        newFile = File.createTempFile("ApplyDelta", "dat", DirectoryUtils.NORRAVIO_TMP_DIR);
        patcher.apply(basisFilePath, deltaObject, newFile);

        // tmpFile is null on the first pass, so the caller's basis is kept; later passes delete
        // the previous intermediate.
        IOUtils.deleteFileQuietly(tmpFile);
        tmpFile = newFile;
        basisFilePath = newFile;
      }

      bSucceed = true;
      // With an empty list the unchanged basis file is returned.
      return basisFilePath;
    } catch (IOException e) {
      throw new FatalException(e);
    } catch (RdiffException e) {
      throw new FatalException(e);
    } finally {
      // On failure only the intermediate files made here are removed.
      if (!bSucceed) {
        IOUtils.deleteFileQuietly(tmpFile);
        IOUtils.deleteFileQuietly(newFile);
      }
    }
  }

  /**
   * Try to download the file from another user machine who subscribed to same directories
   *
   * @param command Downstream command sent from server
   * @param oldObject Old record in database
   * @return result with isLocalFileOK set if the copy operation succeeded
   */
  private CopyResult copyFileFromLANPeer(DownstreamObjectCommand command, NorravioObject oldObject) {
    // LAN sync is attempted only when it is enabled, the file is non-empty, and the command names
    // a source machine known to this sandbox's peer container with an IPv4 local address.
    if (!RuntimeContext.getContext().isLANSyncEnabled()) {
      return new CopyResult();
    }

    if (command.getSize() == 0) {
      return new CopyResult();
    }
    NSSandboxContext sandboxContext = NSSandboxContainer
        .instance().get(command.getNorravioPath().getSandbox());
    final NSPeerContainer peerContainer = sandboxContext.getNSPeerContainer();
    String srcMachine = command.getSrcMachineName();
    NSPeer peer = srcMachine == null ? null : peerContainer.get(srcMachine);
    if (peer == null || !(peer.getLocalIP() instanceof Inet4Address)) {
      if (logger_.isTraceEnabled()) {
        logger_.trace("No suitable LAN sync peer for " +
            command.getNorravioPath());
      }
      return new CopyResult();
    }
    if (logger_.isTraceEnabled()) {
      logger_.trace("Try to fetch the file " + command.getNorravioPath() +
          " from LAN peer " + peer);
    }

    GetFileResult lansyncResult = null;
    File tmpFile;
    boolean bSucceed = false;
    try {
      // The temp file is created before the request, so the finally block below can delete it on
      // every failure.
      tmpFile = File.createTempFile("Download", "dat", DirectoryUtils.NORRAVIO_TMP_DIR);
    } catch (IOException ex) {
      throw new FatalException("Can not create tmp file", ex);
    }
    try {
      LANSyncClient lanSyncClient = new LANSyncClient(sandboxContext, peer);
      lansyncResult = lanSyncClient.getFile(command);
      // Any code other than GET_FILE_SUCCESS means the peer declined, and the peer stays in the
      // container.
      if (lansyncResult.getReturnCode() != LANSyncHeader.MsgCode.GET_FILE_SUCCESS) {
        if (logger_.isTraceEnabled()) {
          logger_.trace("LAN Sync peer " + peer +
              " reject our lan sync request by code " + lansyncResult.getReturnCode());
        }
        return new CopyResult();
      }
      OutputStream os = null;
      InputStream is = null;
      try {
        os = new FileOutputStream(tmpFile);
        is = lansyncResult.getStream();
        long size = ByteStreams.copy(is, os);
        // A transfer shorter than the peer's advertised size is handled as misbehaviour: it is
        // logged and the caller falls back, but the peer is not removed.
        if (size != lansyncResult.getSize()) {
          throw new LANSyncPeerMisbehavingException("The advertised size is " +
              lansyncResult.getSize() + " while we only get " + size);
        }
      } finally {
        IOUtils.closeQuietly(os);
        IOUtils.closeQuietly(is);
      }
      if (logger_.isTraceEnabled()) {
        logger_.trace("Download the file from LAN sync peer successfully " + peer);
      }
      bSucceed = true;
    } catch (IOException e) {
      if (logger_.isDebugEnabled()) {
        logger_.debug("Failed to get file from peer.", e);
      }
      // A network error returns a not-OK result, so process falls back to the server.
      return new CopyResult();
    } catch (LANSyncPeerMisbehavingException e) {
      logger_.warn("The peer is misbehaving", e);
      return new CopyResult();
    } finally {
      if (!bSucceed) {
        IOUtils.deleteFileQuietly(tmpFile);
      }
    }

    CopyResult copyResult = new CopyResult();
    bSucceed = false;
    try {
      boolean contentMatches;
      try {
        // The received bytes are first checked against the hash the peer advertised; that hash and
        // size are then compared with the command.
        contentMatches = hashEquals(tmpFile, lansyncResult.getSha256HashBase64());
      } catch (IOException e) {
        throw new FatalException("Why IOException when we are working on tmp file", e);
      }
      // Content that does not match the peer's own advertised hash removes the peer from the
      // container, and the result stays not OK.
      if (!contentMatches) {
        logger_.warn("The file sent by LAN sync peer " + peer + " for " + command.getNorravioPath() +
            " does not match the advertised hash " + lansyncResult.getSha256HashBase64() +
            " Remove  the peer from our peer list");
        peerContainer.remove(peer);
      } else if (command.isIdenticalFile(lansyncResult.getSha256HashBase64(), lansyncResult.getSize())) {
        copyResult.isLocalFileOK = true;
        copyResult.sha256HashBase64 = lansyncResult.getSha256HashBase64();
        copyResult.size = lansyncResult.getSize();
        copyResult.sigInfo = buildSignatureFromTmpFile(tmpFile, command);
        moveFileToDest(command, oldObject, tmpFile);
      } else if (command.isSameFileAsExAttr(lansyncResult.getSha256HashBase64(), lansyncResult.getSize())) {
        copyResult.isLocalFileOK = true;
        copyResult.sha256HashBase64 = lansyncResult.getSha256HashBase64();
        copyResult.size = lansyncResult.getSize();
        copyResult.localExAttr = new LocalNSExAttribute(command.getSize(), command.getSHA256HashBase64());
        moveFileToDest(command, oldObject, tmpFile);
      } else {
        // Content that matches its advertised hash but neither the command nor its attribute also
        // removes the peer.
        logger_.warn("downstream command is " + command + ", while we get LAN sync response with hash = " +
            lansyncResult.getSha256HashBase64() + ", size = " + lansyncResult.getSize() +
            " Remove  the evil peer from our peer list");
        peerContainer.remove(peer);
      }
      bSucceed = true;
      return copyResult;
    } finally {
      // After a successful move tmpFile no longer exists; otherwise it is removed here. A
      // signature built before a failed move is deleted too.
      if (tmpFile.exists()) {
        tmpFile.delete();
      }
      if (!bSucceed && copyResult.sigInfo != null && copyResult.sigInfo.isValid()) {
        RdiffHelper.deleteSignatureQuietly(copyResult.sigInfo.getSigFileAbsolutePath());
      }
    }
  }

  private File commandToDLCacheFile(DownstreamObjectCommand command) {
    // Turns the command's Base64 hash into a file name by mapping '/' to '_' and '+' to '-' and
    // dropping '=' padding, so 'ab+c/d==' becomes 'ab-c_d'. Commands with the same hash therefore
    // share one entry in the DLCACHE dir.
    String hash = command.getSHA256HashBase64();
    StringBuilder sb = new StringBuilder(hash.length());
    for (int i = 0; i < hash.length(); i++) {
      char c = hash.charAt(i);
      if (c == '/') {
        sb.append('_');
      } else if (c == '+') {
        sb.append('-');
      } else if (c == '=') {
        continue;
      } else {
        sb.append(c);
      }
    }
    return new File(DirectoryUtils.NORRAVIO_DLCACHE_DIR, sb.toString());
  }

  /**
   * Download the file command points to. A full download is stored in the DLCACHE file named
   * after the hash and can be resumed; if the server returns a delta stream, the delta objects
   * are applied to the basis file in the tmp dir
   *
   * @param oldObject old record representing this file within database
   * @param basisFilePath The basis file against which delta object should be applied
   * @return The file downloaded from server, either the DLCACHE file or a temporary file
   * built from the delta objects
   */
  private File downloadFile(DownstreamObjectCommand command, NorravioObject oldObject, File basisFilePath) {
    if (logger_.isTraceEnabled()) {
      logger_.trace("Try to download file " + command.getNorravioPath());
    }

    // Use "hash" as file name for temp file in DLCACHE folder,
    // this guarantees that file with same hash will not be
    // download twice
    File dlFile = commandToDLCacheFile(command);
    // Declared outside the loop so the outer finally can delete the delta files however the method
    // exits.
    List<File> deltaObjects = null;

    InputStream is = null;
    FileOutputStream fos = null;
    // Only counts resumed attempts for logging; retries after connection errors are not limited.
    int retryCount = 0;

    try {
      while (true) {

        // TODO apply and resume of same sync process,
        // will not check whether dlFile is of same sync process.
        try {
          // Delta streams are offered only when a basis copy exists.
          boolean acceptDeltaStream = (basisFilePath != null);
          GetRange range = null;
          long len = 0;
          if (dlFile.isFile()) {
            len = dlFile.length();
            // A cache file already at full length is returned without contacting the server; the
            // caller's size and hash check then validates it.
            if (len == command.getSize()) {
              if (logger_.isInfoEnabled()) {
                logger_.info("The cache file has the same length as the download file," +
                    " copy it directly " + command);
              }
              return dlFile;
            }
            // A partial cache file turns the request into a range request for the rest and
            // disables deltas, because the remaining bytes are appended to the cache file. For
            // example, 400 of 1000 bytes cached gives the range 400 to 1000.
            if (len > 0) {
              acceptDeltaStream = false;
              assert (len < command.getSize());
              range = new GetRange(len, command.getSize());
              retryCount++;
              if (logger_.isInfoEnabled()) {
                logger_.info(retryCount + " times Resume download from offset: " + range.start);
              }
            }
          }
          // Only the missing bytes need free space: 1000 minus 400 needs 600 bytes.
          checkDestFreeSpace(command.getSize() - len, dlFile);

          DownloadFileResult ret = NorravioRequestHelper.downloadFile(
              command.getNorravioPath(),
              oldObject == null ? 0L : oldObject.getVersion(),
              command.getVersion(),
              acceptDeltaStream, range);

          // The server's reply decides whether the stream holds deltas, whatever was offered.
          acceptDeltaStream = ret.bDeltaStream;
          is = ret.stream;

          if (acceptDeltaStream) {
            if (logger_.isTraceEnabled()) {
              logger_.trace("Server returns back delta objects");
            }
            if (oldObject == null) {
              throw new ServerException("Why server returns delta stream, even if the old object does not exist");
            }
            // Delta versions are checked against the old record's version, the same version that
            // was sent in the request.
            deltaObjects = parseDeltaObjects(oldObject.getVersion(), is);
            return applyDeltaObjects(basisFilePath, deltaObjects);
          } else {
            // Full content is appended to the cache file, and the byte count must equal the range
            // length (600 in the example) or the whole size.
            long toBeCopied = range == null ? command.getSize() : (range.end - range.start);
            fos = new FileOutputStream(dlFile, true);
            long length = ByteStreams.copy(is, fos);
            if (length != toBeCopied) {
              throw new ServerException("We expect " + toBeCopied + " but we get " + length);
            }
            return dlFile;
          }
        } catch (ConnectionException e) {
          // A broken connection waits 10 seconds and loops, and the next pass resumes from
          // whatever reached the cache file.
          logger_.debug("Connection broken", e);
          try {
            Thread.sleep(10000); // wait before retrying
          } catch (InterruptedException e1) {
            // ignored
          }
        } catch (IOException e) {
          // Other IO failures are fatal, and the partial cache file stays for a later resume.
          throw new FatalException(e);
        } finally {
          IOUtils.closeQuietly(is);
          IOUtils.closeQuietly(fos);
        }
      }
    } finally {
      if (deltaObjects != null) {
        for (File o : deltaObjects) {
          IOUtils.deleteFileQuietly(o);
        }
      }
    }
  }

  private void createParentDirectories(NorravioPath path) {
    // Walks up from the path, collecting ancestors until one exists as a directory or the root is
    // reached, then creates them from the top down. An ancestor occupied by a non-directory is
    // first passed to tryToDeleteOrRenameDiskItem so that mkdirs can succeed.
    List<NorravioPath> parentPaths = new ArrayList<NorravioPath>();
    while (!path.isRoot()) {
      NorravioPath parent = path.getParent();
      if (parent.toAbsolutePath().isDirectory()) {
        break;
      }
      parentPaths.add(parent);
      path = parent;
    }
    for (int i = parentPaths.size() - 1; i >= 0; i--) {
      NorravioPath parent = parentPaths.get(i);
      File dir = parent.toAbsolutePath();
      if (!dir.isDirectory()) {
        tryToDeleteOrRenameDiskItem(null, parent);
        if (!dir.mkdirs()) {
          throw new DirectoryNotFoundException(parent, "Cannot create directory for " + parent);
        }
        // A 50 ms pause follows each created level, and interruption is ignored.
        try {
          Thread.sleep(50);
        } catch (InterruptedException e) {
        }
      }
    }
  }

  private void moveEmtpyFileToDest(DownstreamCommand command, NorravioObject oldObject) {
    // Creates an empty file at the target after clearing the old item and creating parents.
    // createNewFile returns false when something still exists there, and that becomes a
    // ConflictException.
    tryToDeleteOrRenameDiskItem(oldObject, command.getNorravioPath());
    createParentDirectories(command.getNorravioPath());
    File dst = command.getNorravioPath().toAbsolutePath();
    try {
      if (!dst.createNewFile()) {
        throw new ConflictException("Can not create the empty file");
      }
    } catch (IOException e) {
      throw new ConflictException("Can not create the empty file", e);
    }
  }

  /**
   * Check if there is enough space to download the file by fetching the free space of the
   * partition which holds the @param dest. If partition does not exists, then check the
   * free space of the first existing parent directory
   *
   * @param fileSize File size to download
   * @param file destination file to be downloaded
   *
   * @throws norravio.client.common.exceptions.SpaceNotEnoughException If there is not enough
   * free space on file system
   */
  private void checkDestFreeSpace(long fileSize, File file) throws SpaceNotEnoughException {
    Preconditions.checkNotNull(file, "file is null, we cannot check dest free space");
    // Climbs to the nearest existing ancestor so getFreeSpace has a real path; if none exists the
    // check is skipped. The test is inclusive, so needing 100 bytes with exactly 100 free throws.
    File path = file;
    while (path != null && !path.exists()) {
      path = path.getParentFile();
    }
    if (path == null) {
      return;
    }

    long freeSpace = (path).getFreeSpace();
    if (fileSize >= freeSpace) {
      logger_.warn(String.format("space not enough, path: %s, free space: %s",
          path.getAbsolutePath(), freeSpace));
      throw new SpaceNotEnoughException(path, "Space not enough");
    }
  }

  /**
   * Check if there is write access to current directory.
   *
   * @param file destination file to be downloaded
   *
   * @throws norravio.client.common.exceptions.FileSystemAccessDenyException If target path have no write access
   */
  private void CheckPathWriteAccess(File file) {
    Preconditions.checkNotNull(file, "file is null, we cannot check path write access");
    // Uses the nearest existing ancestor, as checkDestFreeSpace does. The exception's flag tells
    // whether the path checked was an ancestor rather than the file itself.
    File path = file;
    while (path != null && !path.exists()) {
      path = path.getParentFile();
    }
    if (path == null) {
      return;
    }

    if (!path.canWrite()) {
      logger_.warn("Don't have write access to  " + path.getAbsolutePath());
      throw new FileSystemAccessDenyException(path, !path.equals(file));
    }
  }

  /**
   * Build signature file and return file name of newly created sig file
   *
   * @param tmpFile Local copy of file with same hash as downstream command, which hashes are uncertain
   * @param command Learn NorravioPath from this one
   * @return (Sig name, CRC32 of this sig file)
   */
  private RdiffSigInfo buildSignatureFromTmpFile(File tmpFile, DownstreamCommand command) {
    // Files up to 64 KiB get no signature: 65536 bytes returns the empty init value, while 65537
    // bytes builds one.
    long length = tmpFile.length();
    if (length <= 65536L) {
      if (logger_.isTraceEnabled()) {
        logger_.trace("The file " + command.getNorravioPath() + " with size " +
            length + " is too small, so don't create signature file");
      }
      return RdiffSigInfo.init();
    }
    try {
      return RdiffHelper.buildRdiffSignature(tmpFile, command.getNorravioPath());
    } catch (IOException e) {
      // it can't happen, because tmp file is local and have checked space enough
      throw new FatalException("Unexpected exception because we are working on tmp file", e);
    }
  }

  private RdiffSigInfo downloadFromServer(DownstreamObjectCommand command, NorravioObject oldObject) {
    if (logger_.isTraceEnabled()) {
      logger_.trace("No duplicate file found on local disk or peers for " +
          command.getNorravioPath() + " , try to download it from server");
    }
    // Empty files skip the network entirely.
    if (command.getSize() == 0) {
      if (logger_.isTraceEnabled()) {
        logger_.trace("Empty file " + command.getNorravioPath() +
            " try to create it");
      }
      moveEmtpyFileToDest(command, oldObject);
      return RdiffSigInfo.init();
    }
    // Space and write access are checked on the final path before anything on disk changes.
    checkDestFreeSpace(command.getSize(), command.getNorravioPath().toAbsolutePath());
    CheckPathWriteAccess(command.getNorravioPath().toAbsolutePath());
    File tmpFile = null;
    File basisFile = null;
    RdiffSigInfo info = RdiffSigInfo.init();
    boolean bSucceed = false;
    try {
      // The basis is captured before tryToDeleteOrRenameDiskItem clears the old item, which may
      // remove the old content from its path.
      basisFile = captureBasisVersion(oldObject);
      tryToDeleteOrRenameDiskItem(oldObject, command.getNorravioPath());
      tmpFile = downloadFile(command, oldObject, basisFile);
      try {
        // The downloaded or patched file must match both size and hash; a corrupt result is fatal
        // and nothing is moved.
        if (tmpFile.length() != command.getSize() ||
            !hashEquals(tmpFile, command.getSHA256HashBase64())) {
          logger_.error(tmpFile + " is corrupted, its size is " +
              tmpFile.length() + " and the command is " + command);
          throw new FatalException("Can not complete the command " + command);
        }
        info = buildSignatureFromTmpFile(tmpFile, command);
      } catch (IOException e) {
        // it can't happen, because tmp file is local and have check space enough
        throw new FatalException("Why exception when we are working on tmp file", e);
      }
      if (logger_.isTraceEnabled()) {
        logger_.trace("Finished downloading file, trying to copy it to " +
            command.getNorravioPath());
      }
      createParentDirectories(command.getNorravioPath());
      // moveFile throws ConflictException if something has appeared at the target since it was
      // cleared.
      moveFile(tmpFile, command.getNorravioPath().toAbsolutePath());
      bSucceed = true;
      return info;
    } finally {
      // tmpFile may be the cache file: after a successful move it is already gone, and after a
      // later failure its cached data is removed. If downloadFile itself throws, tmpFile is still
      // null and a partial cache file survives for resuming.
      IOUtils.deleteFileQuietly(tmpFile);
      IOUtils.deleteFileQuietly(basisFile);
      if (!bSucceed && info.isValid()) {
        RdiffHelper.deleteSignatureQuietly(info.getSigFileAbsolutePath());
      }
    }
  }

  private void tryCreateDirectory(NorravioPath path) {
    if (logger_.isTraceEnabled()) {
      logger_.trace("Try to create directory at " + path);
    }
    // mkdirs returns false when the directory already exists, so callers use this only when the
    // path is not a directory.
    File dir = path.toAbsolutePath();
    if (!dir.mkdirs()) {
      throw new DirectoryNotFoundException(path, "Cannot create directory for " + dir);
    }
  }

  private void createDirecotry(DownstreamCommand command, NorravioObject oldObject) {
    File dst = command.getNorravioPath().toAbsolutePath();
    // An existing directory is kept as is; anything else at the path is cleared first.
    if (dst.isDirectory()) {
      // Dir already exists, so do nothing
    } else {
      tryToDeleteOrRenameDiskItem(oldObject, command.getNorravioPath());
      createParentDirectories(command.getNorravioPath());
      tryCreateDirectory(command.getNorravioPath());
    }
  }

  private static void setModifiedTime(NorravioPath file, NorravioRequest.ExAttribute attr) {
    // A missing attribute or a non-positive mtime leaves the file time untouched.
    if (attr == null || attr.getMtime() <= 0) {
      return;
    }
    long mtime = TimeUnit.SECONDS.toMillis(attr.getMtime());
    if (logger_.isTraceEnabled()) {
      logger_.trace("set mtime of file " + file.toAbsolutePath() +
          " to " + DateFormat.getInstance().format(new Date(mtime)));
    }
    // A failure to set the time is only logged, and IOUtils.fixFileTime runs afterwards either
    // way.
    if (!file.toAbsolutePath().setLastModified(mtime)) {
      logger_.error("can't set the modified time of file or dir:" + file);
    }
    IOUtils.fixFileTime(file.toAbsolutePath());
  }

  /**
   * Process downstream update command, the target file will be copied to the new location
   * if duplicate files are found, otherwise we will download the file from the server.
   *
   * @param command The update command
   * @param oldObject Old record to the file which will be updated
   */
  public void process(DownstreamObjectCommand command, NorravioObject oldObject) {
    if (logger_.isTraceEnabled()) {
      logger_.trace("Process update command: " + command);
    }
    switch (command.getObjectType()) {
      case FILE:
        CopyResult result;
        RdiffSigInfo info;
        String sha256HashBase64;
        long size;
        LocalNSExAttribute localExAttr;

        // Short-circuit || tries the sources in order and stops at the first OK result, so later
        // sources are not contacted once one succeeds. Each call assigns result before it is
        // tested.
        if ((result = isOnDiskFileSameAsCommand(command, oldObject)).isLocalFileOK ||
            (result = copyFromLocalFile(command, oldObject)).isLocalFileOK ||
            (result = copyFileFromLANPeer(command, oldObject)).isLocalFileOK) {
          info = result.sigInfo;
          sha256HashBase64 = result.sha256HashBase64;
          size = result.size;
          localExAttr = result.localExAttr;
        } else {
          // Only the server path reports the command's own hash and size, and it never sets
          // localExAttr.
          info = downloadFromServer(command, oldObject);
          size = command.getSize();
          sha256HashBase64 = command.getSHA256HashBase64();
          localExAttr = null;
        }
        // The mtime is applied before it is read back, so the record stores the time the file
        // system actually holds; ctime is set to the same value.
        setModifiedTime(command.getNorravioPath(), command.getExAttr());
        File dst = command.getNorravioPath().toAbsolutePath();
        long mtime = dst.lastModified();
        long ctime = mtime;
        final Builder nb = Builder.fileBuilder(
            command.getNorravioPath(), command.getVersion(),
            size, sha256HashBase64, mtime, ctime).setLocalNSExAttr(localExAttr);
        // The record is saved only after the file is in place, and the download is noted in
        // history only after the save succeeds.
        saveFileObject(nb, info, oldObject);
        RuntimeContext.getContext().getDownloadHistory().noteDownloadedFile(command.getNorravioPath());
        break;
      case DIRECTORY:
        // Directory commands skip all copy sources and signatures.
        createDirecotry(command, oldObject);
        NorravioObject newObject =
            Builder.directoryBuilder(command.getNorravioPath(), command.getVersion()).build();
        saveDirObject(oldObject, newObject);
        break;
      // Other object types are ignored.
      default:
        break;
    }
  }
}
