/*
 * Dispatches each upstream command from a sandbox's queue to one of six sub-processors, chosen by
 * the command type and by what the path currently is on disk and in the local object database.
 * Unbind and Scan commands go straight to their processors. Other commands branch into handleFile,
 * handleDir or objectNotFound, each of which reports whether the command finished, and only a
 * finished command releases a lock this machine holds on the path. Deletions run only from the
 * delete queue: a command arriving from another queue is cloned onto the delete queue and reported
 * unfinished. Before a file is uploaded it is copied into a temporary snapshot while its file
 * channel is locked, and the snapshot is deleted whatever the outcome.
 */
package norravio.client.exe.upstream;

import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.FileSystemException;
import java.nio.file.OpenOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import norravio.client.DAO.LockedFileDAO;
import norravio.client.DAO.LockedFileDAO.LockInfo;
import norravio.client.DAO.NorravioObject;
import norravio.client.DAO.NorravioObjectDAO;
import norravio.client.common.DirectoryUtils;
import norravio.client.common.IOUtils;
import norravio.client.common.NSSandboxContainer;
import norravio.client.common.NSSandboxContext;
import norravio.client.common.NorravioPath;
import norravio.client.common.Platform;
import norravio.client.common.exceptions.ConflictException;
import norravio.client.common.exceptions.FatalException;
import norravio.client.connection.ConnectionRetryTimer;
import norravio.client.connection.RemoteException;
import norravio.client.connection.RequestException;
import norravio.client.context.DownstreamObjectCommand;
import norravio.client.context.UpstreamCommand;
import norravio.client.context.UpstreamCommand.UpstreamCommandDestination;
import norravio.client.context.UpstreamCommand.UpstreamCommandType;
import norravio.client.exe.upstream.UpstreamUpdateFileProcessor.FileInfo;
import norravio.client.fslistener.FileSystemEventListener;
import norravio.client.helper.NorravioRequestHelper;

import org.apache.log4j.Logger;

public final class UpstreamCommandProcessor {
  private static final Logger logger_ = Logger.getLogger(UpstreamCommandProcessor.class);

  /**
   * The six sub-processors are fixed at construction and are the instance's only state, so every
   * command goes through the same set.
   */
  private final UpstreamCreateFileProcessor createFileProcess_;
  private final UpstreamCreateDirectoryProcessor createDirectoryProcess_;
  private final UpstreamDeleteProcessor deleteProcess_;
  private final UpstreamModifyFileProcessor modifyFileProcess_;
  private final UpstreamScanProcessor scanPathProcess_;
  private final UpstreamUnbindProcessor unbindSandboxProcess_;

  private UpstreamCommandProcessor(UpstreamCreateFileProcessor createFileProcess,
                                   UpstreamCreateDirectoryProcessor createDirectoryProcess,
                                   UpstreamDeleteProcessor deleteProcess,
                                   UpstreamModifyFileProcessor modifyFileProcess,
                                   UpstreamScanProcessor scanPathProcess,
                                   UpstreamUnbindProcessor unbindSandboxProcess) {
    this.createFileProcess_ = createFileProcess;
    this.createDirectoryProcess_ = createDirectoryProcess;
    this.deleteProcess_ = deleteProcess;
    this.modifyFileProcess_ = modifyFileProcess;
    this.scanPathProcess_ = scanPathProcess;
    this.unbindSandboxProcess_ = unbindSandboxProcess;
  }

  /**
   * Starts with default-constructed processors for every step except unbind, which needs the
   * file-system listener given to the constructor; any of them can be replaced before build().
   */
  public static final class Builder {
    private UpstreamCreateFileProcessor createFileProcess = new UpstreamCreateFileProcessor();
    private UpstreamCreateDirectoryProcessor createDirectoryProcess = new UpstreamCreateDirectoryProcessor();
    private UpstreamDeleteProcessor deleteProcess = new UpstreamDeleteProcessor();
    private UpstreamModifyFileProcessor modifyFileProcess = new UpstreamModifyFileProcessor();
    private UpstreamScanProcessor scanPathProcess = new UpstreamScanProcessor();
    private UpstreamUnbindProcessor unbindProcessor;

    public Builder(FileSystemEventListener fsListener) {
      this.unbindProcessor = new UpstreamUnbindProcessor(fsListener);
    }

    public UpstreamCommandProcessor build() {
      return new UpstreamCommandProcessor(this.createFileProcess, this.createDirectoryProcess,
          this.deleteProcess, this.modifyFileProcess, this.scanPathProcess, this.unbindProcessor);
    }

    public Builder createFileProcess(UpstreamCreateFileProcessor p) {
      this.createFileProcess = p;
      return this;
    }

    public Builder createDirectoryProcess(UpstreamCreateDirectoryProcessor p) {
      this.createDirectoryProcess = p;
      return this;
    }

    public Builder deleteProcess(UpstreamDeleteProcessor p) {
      this.deleteProcess = p;
      return this;
    }

    public Builder modifyFileProcess(UpstreamModifyFileProcessor p) {
      this.modifyFileProcess = p;
      return this;
    }

    public Builder scanPathProcess(UpstreamScanProcessor p) {
      this.scanPathProcess = p;
      return this;
    }

    public Builder unbindProcess(UpstreamUnbindProcessor p) {
      this.unbindProcessor = p;
      return this;
    }
  }

  /**
   * @return Whether the command is from DeleteQueue. If not, we will
   *         made a cloned command with the new destination as DeleteQueue
   *         and enqueue it.
   */
  private boolean assureFromDeleteCommandQueue(UpstreamCommand command) {
    // Callers that get false must return false themselves, so the current command ends without
    // unlocking and the cloned DeleteQueue copy does the actual deletion later.
    boolean isFromDeleteCommandQueue = true;

    if (command.getDestination() != UpstreamCommandDestination.DeleteQueue) {
      isFromDeleteCommandQueue = false;
      // The command comes from another queue, we clone it to the delete queue
      UpstreamCommand deleteCommand = command.cloneWithNewDest(UpstreamCommandDestination.DeleteQueue);
      NSSandboxContext context = NSSandboxContainer.instance().getOrThrow(
          command.getNorravioPath().getSandbox());
      context.getUpstreamQ().enqueue(deleteCommand);
    }
    return isFromDeleteCommandQueue;
  }

  /**
   * Failing to create the temporary file is escalated to FatalException, while copy errors stay
   * IOException so handleFile can turn them into a ConflictException.
   */
  private File snapshotFile(FileChannel src) throws IOException {
    File snapShot;
    try {
      snapShot = File.createTempFile("Syncing", "Snapshot", DirectoryUtils.NORRAVIO_TMP_DIR);
    } catch (IOException ex) {
      throw new FatalException("Can not create the temporary file", ex);
    }

    long size = src.size();
    try (FileOutputStream fos = new FileOutputStream(snapShot)) {
      long copied;
      // Files larger than the int range are copied through IOUtils.copy instead of a single
      // transferTo call.
      if (size <= Integer.MAX_VALUE) {
        copied = src.transferTo(0, src.size(), fos.getChannel());
      } else {
        copied = IOUtils.copy(src, fos.getChannel());
      }

      // transferTo may move fewer bytes than asked, e.g. 4096 of a 5000-byte file; that throws
      // instead of leaving a truncated snapshot to upload.
      if (copied != size) {
        throw new IOException("Size is " + size + " while only " + copied + " bytes are copied");
      }
    }

    return snapShot;
  }

  /**
   * Process upstream command. If command is no longer valid, it will be
   * dropped.
   */
  public void executeCommand(UpstreamCommand command) {
    if (logger_.isTraceEnabled()) {
      logger_.trace("Begin to execute upstream command: " + command);
    }

    // Unbind and Scan return here, so they never reach the unlock step below.
    switch (command.getType()) {
    case Unbind:
      unbindSandboxProcess_.process(command);
      return;
    case Scan:
      scanPathProcess_.process(command);
      return;
    default:
      // The disk state picks the branch: a regular file, a directory, or neither because the path
      // was deleted or is missing.
      File onDiskFile = command.getNorravioPath().toAbsolutePath();
      boolean commandExecuted;
      if (onDiskFile.isFile()) {
        commandExecuted = handleFile(command);
      } else if (onDiskFile.isDirectory()) {
        commandExecuted = handleDir(command);
      } else {
        commandExecuted = objectNotFound(command);
      }

      // False means the command was moved to the delete queue or did not fit the on-disk kind, so
      // any lock is kept.
      if (commandExecuted) {
        unlock(command.getNorravioPath());
      }
    }
  }

  /**
   * Queues a delete command for each database sub-object of the path, a folder command for
   * directories and a file command otherwise, all aimed at the DeleteQueue.
   */
  private void enqueueSubObjectsDeletion(UpstreamCommand command) {
    NSSandboxContext sndContext = NSSandboxContainer.instance().getOrThrow(
        command.getNorravioPath().getSandbox());
    List<NorravioObject> subObjects = NorravioObjectDAO.getSubObjects(command.getNorravioPath());
    if (subObjects.isEmpty()) {
      return;
    }

    // Orders the sub-objects by path in the reverse of NorravioPath's natural order before they
    // are enqueued.
    Collections.sort(subObjects, new Comparator<NorravioObject>() {
      @Override
      public int compare(NorravioObject o1, NorravioObject o2) {
        return o2.getPath().compareTo(o1.getPath());
      }
    });

    for (NorravioObject subObj : subObjects) {
      if (subObj.isDir()) {
        UpstreamCommand dirDelCommand = new UpstreamCommand.UpstreamFolderChangeCommand(
            subObj.getPath(), UpstreamCommandDestination.DeleteQueue);
        sndContext.getUpstreamQ().enqueue(dirDelCommand);
      } else {
        UpstreamCommand fileDelCommand = new UpstreamCommand.UpstreamFileChangeCommand(
            subObj.getPath(), UpstreamCommandDestination.DeleteQueue);
        sndContext.getUpstreamQ().enqueue(fileDelCommand);
      }
    }
  }

  /**
   * Handle the case that the object to be uploaded can not be found on
   * the file system
   * 
   * @param command
   * @return true if the command is processed
   */
  private boolean objectNotFound(UpstreamCommand command) {
    // Returns true when the command is finished, including when the database record does not match
    // the command kind: a FolderChange on a file record, or a FileChange on a directory record,
    // deletes nothing and is dropped.
    NorravioObject oldObject = NorravioObjectDAO.getObject(command.getNorravioPath());

    // Neither in the database nor on the file system, nothing to do
    if (oldObject == null) {
      return true;
    }

    // A folder deletion takes two passes: the first, from another queue, queues the sub-object
    // deletions and moves this command to the delete queue; the second, from the delete queue,
    // deletes the directory record.
    if (command.getType() == UpstreamCommandType.FolderChange && oldObject.isDir()) {
      if (command.getDestination() != UpstreamCommandDestination.DeleteQueue) {
        // Enqueue the deletion of the sub-objects (deepest paths first), then
        // move this command to the delete queue
        this.enqueueSubObjectsDeletion(command);

        assureFromDeleteCommandQueue(command);
        return false;
      }
      deleteProcess_.process(oldObject);
    } else if (command.getType() == UpstreamCommandType.FileChange && !oldObject.isDir()) {
      // Deletion is only done from the delete queue
      if (!assureFromDeleteCommandQueue(command)) {
        return false;
      }
      deleteProcess_.process(oldObject);
    }
    return true;
  }

  /**
   * Non-folder commands return false and keep their lock. A folder command creates the directory
   * when unknown, does nothing when the record is already a directory, and otherwise deletes the
   * file record and creates the directory, without going through the delete queue.
   */
  private boolean handleDir(UpstreamCommand command) {
    // Only a folder change command applies to a directory on disk
    if (command.getType() != UpstreamCommandType.FolderChange) {
      return false;
    } else {
      NorravioObject oldObject = NorravioObjectDAO.getObject(command.getNorravioPath());
      if (oldObject == null) {
        createDirectoryProcess_.process(command);
      } else {
        if (oldObject.isDir()) {
          if (logger_.isTraceEnabled()) {
            logger_.trace("File " + command.getNorravioPath()
                + " is the same as DB, no need to update");
          }
        } else {
          deleteProcess_.process(oldObject);
          createDirectoryProcess_.process(command);
        }
      }
    }
    return true;
  }

  /**
   * 
   * @param command
   * @return Whether the command has been executed. If false is returned,
   *         the file lock is kept
   */
  private boolean handleFile(UpstreamCommand command) {
    File onDiskFile = command.getNorravioPath().toAbsolutePath();
    FileInfo info = new FileInfo();

    // Creation and modification time both come from the file on disk
    info.createTime = info.lastModifyTime = IOUtils.fixFileTime(onDiskFile);

    File snapShot = null;
    try {
      if (command.getType() != UpstreamCommandType.FileChange) {
        // If we do not want to trigger upload for any reason, we exit in this
        // state
        return false;
      }

      NorravioObject oldObject = NorravioObjectDAO.getObject(command.getNorravioPath());
      // An unchanged file returns true, so any lock is released without a snapshot or upload.
      if (null != oldObject && oldObject.isSame(onDiskFile)) {
        if (logger_.isTraceEnabled()) {
          logger_.trace("File " + command.getNorravioPath()
              + " is the same as DB, no need to update");
        }
        return true;
      }

      // Throws ConflictException when the local database shows a lock held by another machine; a
      // lock held by this machine lets the upload go on.
      checkFileLocked(command.getNorravioPath());

      // The loop runs at most twice. It first opens the file read-write and asks for an exclusive
      // lock. On macOS, a FileSystemException in that mode switches to a read-only channel with a
      // shared lock and retries once. Any other IOException, including one thrown while copying
      // the snapshot, becomes a ConflictException.
      boolean readOnly = false; // Snapshot the file
      while (true) {
        Set<? extends OpenOption> o;
        if (readOnly) {
          o = ImmutableSet.of(StandardOpenOption.READ);
        } else {
          o = ImmutableSet.of(StandardOpenOption.READ, StandardOpenOption.WRITE);
        }
        try (FileChannel src = FileChannel.open(onDiskFile.toPath(), o);) {
          try (FileLock lock = readOnly ? src.tryLock(0, Long.MAX_VALUE, true) : src.tryLock()) {
            // A null lock means another program holds an overlapping lock; lock() then either
            // discards the command, returning true, or the ConflictException sends it back to be
            // retried.
            if (lock == null) {
              if (logger_.isDebugEnabled()) {
                logger_.debug("Can not acquire exclusive lock on " + onDiskFile);
              }
              if (lock(oldObject) == LockResult.Discard) {
                return true;
              }
              throw new ConflictException("file is locked by another program, add it to pending queue");
            }
            snapShot = snapshotFile(src);
            break;
          }
        } catch (IOException e) {
          if (e instanceof FileSystemException && Platform.isOSX() && !readOnly) {
            logger_.warn("Can not exclusive lock file " + onDiskFile + " So try shared lock");
            readOnly = true;
          } else {
            throw new ConflictException("Can not lock and snapshot file " + onDiskFile, e);
          }
        }
      }

      // The snapshot exists from here on. No record means create. A directory record means the
      // directory must be replaced by a file, which only happens from the delete queue; on the
      // first pass the snapshot is thrown away and false is returned. Otherwise the existing file
      // is modified.
      if (null == oldObject) {
        createFileProcess_.process(command, snapShot, info);
      } else {
        if (oldObject.isDir()) {
          if (!assureFromDeleteCommandQueue(command)) {
            return false;
          }
          deleteProcess_.process(oldObject);
          createFileProcess_.process(command, snapShot, info);
        } else {
          modifyFileProcess_.process(snapShot, oldObject, info);
        }
      }
      return true;
    } finally {
      /*
       * If the file can not be snapshot, we still want to delete the
       * snapshotFile
       */
      IOUtils.deleteFileQuietly(snapShot);
    }
  }

  /**
   * Passes silently when there is no lock record or when the record belongs to this machine.
   */
  private void checkFileLocked(NorravioPath nsPath) {
    NSSandboxContext ctx = NSSandboxContainer.instance().getOrThrow(nsPath.getSandbox());
    LockInfo lockInfo = ctx.getLockInfo(nsPath);

    if (lockInfo == null) { // file is not locked in local db
      return;
    }
    if (lockInfo.isLockedBythisMachine()) {
      return;
    }

    throw new ConflictException("file is being locked, " + lockInfo);
  }

  private enum LockResult {
    Pending, Discard
  }

  /**
   * Tries to take this file's lock both locally and on the server. A null object, a directory or
   * an existing lock record returns Pending without locking. Every path that does not throw
   * returns Pending, except the two error codes that return Discard. Even a successful lock gives
   * Pending, so handleFile still throws ConflictException and the command is retried later.
   */
  private LockResult lock(NorravioObject nsObject) {
    if (nsObject == null || nsObject.isDir()) {
      return LockResult.Pending;
    }

    NorravioPath nsPath = nsObject.getPath();
    NSSandboxContext context = NSSandboxContainer.instance().getOrThrow(nsPath.getSandbox());
    if (context.getLockInfo(nsPath) != null) {
      if (logger_.isDebugEnabled()) {
        logger_.debug("file can't be locked again: " + nsPath);
      }
      return LockResult.Pending;
    }

    boolean locked = false;
    try {
      // The local record is written first, and locked becomes true only after the server call also
      // succeeds; the finally block removes the local record otherwise, so local and server state
      // stay the same.
      context.lock(nsObject.getPath(), LockedFileDAO.LockInfo.fromThisPc());
      NorravioRequestHelper.updateFileLock(nsPath, true);
      locked = true;
    } catch (RequestException e) {
      // ObjectNotFound and SandboxAccessDenied discard the command, FileBeingLocked is fatal, and
      // any other code is rethrown; in every one of these cases the local lock record is removed.
      if (e.getErrorCode().equals("ObjectNotFound")
          || e.getErrorCode().equals("SandboxAccessDenied")) {
        /*
        the object is gone or can not be accessed, discard the command
         */
        logger_.info("lock file failed: {0}, discard it " + nsPath);
        return LockResult.Discard;
      } else if (e.getErrorCode().equals("FileBeingLocked")) {
        /*
        the file is locked by others on the server
         */
        throw new FatalException("The file is being locked by others, restart to fix it");
      }
      throw e;
    } catch (RemoteException e) {
      logger_.info("Remote exception when try to lock file, query server to see whether it is locked",
          e);
      List<NorravioPath> pathList = new ArrayList<>();
      pathList.add(nsPath);

      List<DownstreamObjectCommand> cmds = new ArrayList<>();
      int count = 0;
      ConnectionRetryTimer retryTimer = null;
      // ++count < 10 allows at most nine attempts, with back-off delays from a timer created on
      // the first failure. If all nine fail, cmds stays empty and the check below throws
      // FatalException.
      while (++count < 10) {
        try {
          cmds = NorravioRequestHelper.batchGetObjectMetaData(nsPath.getSandbox(), pathList);
          break;
        } catch (RemoteException re) {
          if (retryTimer == null) retryTimer = new ConnectionRetryTimer();
          try {
            Thread.sleep(retryTimer.nextBackOffMilliSeconds());
          } catch (InterruptedException ie) {
            // ignore
          }
        }
      }

      // Exactly one result, for the same path, is accepted; anything else is fatal.
      if (cmds.size() == 1 && cmds.get(0).getNorravioPath().equals(nsPath)) {
        NorravioRequestHelper.AuxInfoBean auxInfo = cmds.get(0).getAuxInfo();
        if (auxInfo != null && auxInfo.isLocked) {
          LockInfo lockInfo = LockInfo.fromAuxInfo(auxInfo);
          locked = lockInfo.isLockedBythisMachine();
        } else {
          locked = false;
        }
      } else {
        throw new FatalException("We request meta data of " + nsPath
            + " while no right response is returned");
      }
      return LockResult.Pending;
    } finally {
      if (!locked) {
        context.unlock(nsObject.getPath());
      }
    }

    if (logger_.isDebugEnabled()) {
      logger_.debug("lock file success: " + nsPath);
    }
    return LockResult.Pending;
  }

  /**
   * Releases only a lock this machine owns, first on the server and then locally. If the server
   * call throws, the local record stays.
   */
  private void unlock(NorravioPath path) {
    NSSandboxContext context = NSSandboxContainer.instance().getOrThrow(path.getSandbox());
    LockInfo lockInfo = context.getLockInfo(path);
    if (lockInfo == null) {
      return;
    }
    if (!lockInfo.isLockedBythisMachine()) {
      return;
    }
    NorravioRequestHelper.updateFileLock(path, false);
    context.unlock(path);
  }

}
