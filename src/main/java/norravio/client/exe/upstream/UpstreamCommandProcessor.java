/*
 * Executes one upstream sync command by comparing the local path with its database record and
 * handing the work to the matching create, delete, modify, scan, unbind or shortcut processor.
 * executeCommand sends Unbind and Scan straight to their processors. Every other command goes to
 * handleFile, handleDir or objectNotFound, chosen by what is on disk, and a true result releases
 * this machine's lock on the path. Deletes and file-over-folder replacements take two passes: the
 * first pass re-enqueues the command to the sandbox's delete queue and returns false, and the
 * second pass does the work. Files are uploaded from a temporary snapshot copied while an OS file
 * lock is held.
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

import norravio.client.DAO.LockedFileDAO.LockInfo;
import norravio.client.DAO.NorravioObject;
import norravio.client.DAO.NorravioObjectDAO;
import norravio.client.common.DirectoryUtils;
import norravio.client.common.IOUtils;
import norravio.client.common.NSSandboxContainer;
import norravio.client.common.NSSandboxContext;
import norravio.client.common.NSSyncShortcut;
import norravio.client.common.NorravioPath;
import norravio.client.common.Platform;
import norravio.client.common.exceptions.ConflictException;
import norravio.client.common.exceptions.FatalException;
import norravio.client.common.exceptions.SyncWithICloudException;
import norravio.client.connection.ConnectionRetryTimer;
import norravio.client.connection.RemoteException;
import norravio.client.connection.RequestException;
import norravio.client.context.DownstreamObjectCommand;
import norravio.client.context.UpstreamCommand;
import norravio.client.context.UpstreamCommand.UpstreamCommandDestination;
import norravio.client.context.UpstreamCommand.UpstreamCommandType;
import norravio.client.context.UpstreamCommand.UpstreamFileChangeCommand;
import norravio.client.context.UpstreamCommand.UpstreamFolderChangeCommand;
import norravio.client.exe.upstream.UpstreamUpdateFileProcessor.FileInfo;
import norravio.client.fslistener.FileSystemEventListener;
import norravio.client.helper.NorravioRequestHelper;
import norravio.client.helper.NorravioRequestHelper.AuxInfoBean;

import org.apache.log4j.Logger;

public final class UpstreamCommandProcessor {
  private static final Logger logger_ = Logger
      .getLogger(UpstreamCommandProcessor.class);

  /**
   * One processor per kind of upstream work; executeCommand and its helpers pick among them by
   * command type and by disk and database state.
   */
  private final UpstreamCreateFileProcessor createFileProcess_;
  private final UpstreamCreateDirectoryProcessor createDirectoryProcess_;
  private final UpstreamDeleteProcessor deleteProcess_;
  private final UpstreamModifyFileProcessor modifyFileProcess_;
  private final UpstreamScanProcessor scanPathProcess_;
  private final UpstreamUnbindProcessor unbindSandboxProcess_;
  private final UpstreamNSSyncShortcutProcessor nsSyncShortcutProcessor_;

  private UpstreamCommandProcessor(
      UpstreamCreateFileProcessor createFileProcess,
      UpstreamCreateDirectoryProcessor createDirectoryProcess,
      UpstreamDeleteProcessor deleteProcess,
      UpstreamModifyFileProcessor modifyFileProcess,
      UpstreamScanProcessor scanPathProcess,
      UpstreamUnbindProcessor unbindSandboxProcess,
      UpstreamNSSyncShortcutProcessor nsSyncShortcutProcessor) {
    createFileProcess_ = createFileProcess;
    createDirectoryProcess_ = createDirectoryProcess;
    deleteProcess_ = deleteProcess;
    modifyFileProcess_ = modifyFileProcess;
    scanPathProcess_ = scanPathProcess;
    unbindSandboxProcess_ = unbindSandboxProcess;
    nsSyncShortcutProcessor_ = nsSyncShortcutProcessor;
  }

  /**
   * Starts with default create, directory, delete, modify and scan processors; the unbind
   * processor needs the file system listener, so it and the shortcut processor are made in the
   * constructor. Each setter replaces one default and returns the builder for chaining.
   */
  public static final class Builder {
    private UpstreamCreateFileProcessor createFileProcess = new UpstreamCreateFileProcessor();
    private UpstreamCreateDirectoryProcessor createDirectoryProcess = new UpstreamCreateDirectoryProcessor();
    private UpstreamDeleteProcessor deleteProcess = new UpstreamDeleteProcessor();
    private UpstreamModifyFileProcessor modifyFileProcess = new UpstreamModifyFileProcessor();
    private UpstreamScanProcessor scanPathProcess = new UpstreamScanProcessor();
    private UpstreamUnbindProcessor unbindProcessor;
    private UpstreamNSSyncShortcutProcessor nsSyncShortcutProcessor;

    public Builder(FileSystemEventListener fsListener) {
      unbindProcessor = new UpstreamUnbindProcessor(fsListener);
      nsSyncShortcutProcessor = new UpstreamNSSyncShortcutProcessor();
    }

    /**
     * Uses the processors set at this moment, so two build calls share the same processor
     * instances.
     */
    public UpstreamCommandProcessor build() {
      return new UpstreamCommandProcessor(createFileProcess,
          createDirectoryProcess, deleteProcess, modifyFileProcess,
          scanPathProcess, unbindProcessor, nsSyncShortcutProcessor);
    }

    public Builder createFileProcess(UpstreamCreateFileProcessor processor) {
      createFileProcess = processor;
      return this;
    }

    public Builder createDirectoryProcess(
        UpstreamCreateDirectoryProcessor processor) {
      createDirectoryProcess = processor;
      return this;
    }

    public Builder deleteProcess(UpstreamDeleteProcessor processor) {
      deleteProcess = processor;
      return this;
    }

    public Builder modifyFileProcess(UpstreamModifyFileProcessor processor) {
      modifyFileProcess = processor;
      return this;
    }

    public Builder scanPathProcess(UpstreamScanProcessor processor) {
      scanPathProcess = processor;
      return this;
    }

    public Builder unbindProcess(UpstreamUnbindProcessor processor) {
      unbindProcessor = processor;
      return this;
    }

    public Builder NsFileProcessor(UpstreamNSSyncShortcutProcessor processor) {
      this.nsSyncShortcutProcessor = processor;
      return this;
    }
  }

  /**
   * Enqueue a command if it's not from delete command queue
   * 
   * @param command
   *          which may has been enqueued
   * @return true if the command is already in delete command queue
   */
  private boolean assureFromDeleteCommandQueue(UpstreamCommand command) {
    // Flips to false only when the command had to be re-sent, so true tells the caller this is the
    // second pass and may act.
    boolean isFromDeleteCommandQueue = true;
    if (command.getDestination() != UpstreamCommandDestination.DeleteQueue) {
      isFromDeleteCommandQueue = false;
      UpstreamCommand deleteCommand = command
          .cloneWithNewDest(UpstreamCommandDestination.DeleteQueue);
      NSSandboxContext context = NSSandboxContainer.instance().getOrThrow(
          command.getNorravioPath().getSandbox());
      context.getUpstreamQ().enqueue(deleteCommand);
    }
    return isFromDeleteCommandQueue;
  }

  /**
   * Snapshot a specific file
   * 
   * @param src
   *          of the file to be copy
   * @return the file which has same content as src
   * @throws IOException
   */
  private File snapshotFile(FileChannel src) throws IOException {
    File snapShot;
    try {
      // Failing to create the temp file is rethrown as FatalException, while copy errors below
      // stay IOException.
      snapShot = File.createTempFile("Syncing", "Snapshot",
          DirectoryUtils.NORRAVIO_TMP_DIR);
    } catch (IOException e) {
      throw new FatalException("Can not create the temporary file", e);
    }
    // Size is read once, both to pick the copy method and to verify the result. Example: a 3 GB
    // file exceeds Integer.MAX_VALUE + 1L (2147483648) and goes through IOUtils.copy, while a 10
    // KB file uses one transferTo call.
    final long size = src.size();
    try (FileOutputStream fos = new FileOutputStream(snapShot)) {

      long copied;
      if (size < (Integer.MAX_VALUE + 1L)) {
        copied = src.transferTo(0, src.size(), fos.getChannel());
      } else {
        copied = IOUtils.copy(src, fos.getChannel());
      }

      // transferTo may move fewer bytes than asked, so a short copy is reported as IOException,
      // which handleFile turns into ConflictException.
      if (copied != size) {
        throw new IOException("Size is " + size + " while only " + copied
            + " bytes are copied");
      }
    }
    return snapShot;
  }

  /**
   * Unbind and Scan skip the disk check and the unlock step.
   */
  public void executeCommand(UpstreamCommand command) {
    if (logger_.isTraceEnabled()) {
      logger_.trace("Begin to execute upstream command: " + command);
    }
    switch (command.getType()) {
    case Unbind:
      unbindSandboxProcess_.process(command);
      return;
    case Scan:
      scanPathProcess_.process(command);
      return;
    }

    // The kind of object on disk picks the handler, not the command type; a handler returns false
    // when it re-enqueued the command or the type does not fit, and the path then stays locked.
    File onDiskFile = command.getNorravioPath().toAbsolutePath();
    boolean commandExecuted = false;
    if (onDiskFile.isFile())
      commandExecuted = handleFile(command);
    else if (onDiskFile.isDirectory())
      commandExecuted = handleDir(command);
    else
      commandExecuted = objectNotFound(command);

    // Example: a first-pass folder delete returns false, so the lock is kept until its
    // delete-queue copy finishes.
    if (commandExecuted)
      unlock(command.getNorravioPath());
  }

  /**
   * Queues one delete-queue command per database descendant of the path, a folder or file command
   * matching each record. Nothing is deleted here; each command comes back already on its second
   * pass.
   */
  private void enqueueSubObjectsDeletion(UpstreamCommand command) {
    NSSandboxContext sndContext = NSSandboxContainer.instance()
        .getOrThrow(command.getNorravioPath().getSandbox());
    List<NorravioObject> subObjects = NorravioObjectDAO.getSubObjects(command
        .getNorravioPath());
    if (subObjects.isEmpty()) {
      return;
    }
    // delete sub objects, deepest paths first
    Collections.sort(subObjects, new Comparator<NorravioObject>() {
      @Override
      public int compare(NorravioObject o1, NorravioObject o2) {
        return o2.getPath().compareTo(o1.getPath());
      }
    });
    // All child commands are enqueued before the parent's own delete-queue copy, which
    // objectNotFound adds after this returns.
    for (NorravioObject subObj : subObjects) {
      if (subObj.isDir()) {
        UpstreamCommand dirDelCommand = new UpstreamFolderChangeCommand(
            subObj.getPath(), UpstreamCommandDestination.DeleteQueue);
        sndContext.getUpstreamQ().enqueue(dirDelCommand);
      } else {
        UpstreamCommand fileDelCommand = new UpstreamFileChangeCommand(
            subObj.getPath(), UpstreamCommandDestination.DeleteQueue);
        sndContext.getUpstreamQ().enqueue(fileDelCommand);
      }
    }
  }

  /**
   * Handles a path that is neither a file nor a directory on disk, using the database record to
   * decide what to delete. True means finished: no record, a completed delete, or a record whose
   * kind does not match the command type, which is left untouched.
   */
  private boolean objectNotFound(UpstreamCommand command) {
    NorravioObject oldObject = NorravioObjectDAO.getObject(command
        .getNorravioPath());

    if (oldObject == null)
      return true;
    else {
      // if command.type is folderChange && oldObject is a folder
      // 1. delete db record change the command destination
      // 1a. enqueue the delete request right now
      // 2. put the sub object deletion command into the queue
      // 3. abort this command

      if (command.getType() == UpstreamCommandType.FolderChange) {
        if (oldObject.isDir()) {
          // the first step to delete a dir
          if (command.getDestination() != UpstreamCommandDestination.DeleteQueue) {
            enqueueSubObjectsDeletion(command);
            assureFromDeleteCommandQueue(command);
            // Returning false keeps the path locked; the re-enqueued copy returns with DeleteQueue
            // destination and takes the else branch.
            return false;
          } else {
            // the second step to delete a dir
            deleteProcess_.process(oldObject);
          }
        }
      } else if (command.getType() == UpstreamCommandType.FileChange) {
        // command type is FileChange && oldObject is not a folder
        // if the command is not from delete queue
        // enqueue the command
        // abort this command
        if (!oldObject.isDir()) {
          // First pass re-enqueues and returns false; the delete-queue copy deletes the record.
          if (assureFromDeleteCommandQueue(command)) {
            deleteProcess_.process(oldObject);
          } else {
            return false;
          }
        }
      }
    }
    return true;
  }

  /**
   * Handles a path that is a directory on disk; only FolderChange applies. A file record at this
   * path is deleted and the folder created in its place within one pass.
   */
  private boolean handleDir(UpstreamCommand command) {
    if (command.getType() != UpstreamCommandType.FolderChange)
      return false;
    NorravioObject oldObject = NorravioObjectDAO.getObject(command
        .getNorravioPath());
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
    return true;
  }

  /**
   * Handles a path that is a regular file on disk. The upload works from a copy made under an OS
   * lock, so writes to the real file after the copy do not change what is sent.
   */
  private boolean handleFile(UpstreamCommand command) {
    File onDiskFile = command.getNorravioPath().toAbsolutePath();

    if (NSSyncShortcut.isShortcut(onDiskFile.getAbsolutePath())) {
      // shortcut files are handled by their own processor
      nsSyncShortcutProcessor_.process(command);
      return true;
    }

    // The extension is compared against .icloud with its dot; on macOS such a file raises
    // SyncWithICloudException before any lock or snapshot.
    String fileExt = command.getNorravioPath().getExtension();
    if (Platform.isOSX()
        && ((DirectoryUtils.CASE_SENSITIVE && fileExt.equals(".icloud")) || fileExt
            .equalsIgnoreCase(".icloud")))
      throw new SyncWithICloudException(command.getNorravioPath()
          .toAbsolutePath(), "Conflict, upload a file which may synced with iCloud");

    File snapShot = null;
    FileInfo info = new FileInfo();
    // Both times get the same fixed-up on-disk value, computed even for commands rejected by the
    // type check below.
    info.createTime = info.lastModifyTime = IOUtils.fixFileTime(onDiskFile);

    try {
      if (command.getType() != UpstreamCommandType.FileChange) {
        return false;
      } else {
        NorravioObject oldObject = NorravioObjectDAO.getObject(command
            .getNorravioPath());
        // A record that matches the disk file ends the command without locking or copying.
        if (oldObject != null && oldObject.isSame(onDiskFile)) {
          if (logger_.isTraceEnabled()) {
            logger_.trace("File " + command.getNorravioPath()
                + " is the same as DB, no need to update");
          }
          return true;
        } else {
          // A server lock held by another machine aborts with ConflictException before the file is
          // opened.
          checkFileLocked(command.getNorravioPath());

          ImmutableSet<OpenOption> fileOptions;
          boolean readOnly = false;

          // Runs at most twice: a read-write channel with an exclusive lock, then, only on macOS
          // after a FileSystemException, a read-only channel with a shared lock. FileChannel needs
          // WRITE for an exclusive lock and READ for a shared one.
          for (;;) {
            if (readOnly) {
              fileOptions = ImmutableSet.of(StandardOpenOption.READ);
            } else {
              fileOptions = ImmutableSet.of(StandardOpenOption.READ,
                  StandardOpenOption.WRITE);
            }

            try (FileChannel channel = FileChannel.open(onDiskFile.toPath(),
                fileOptions)) {

              try (FileLock fileLock = readOnly
                  ? channel.tryLock(0, Long.MAX_VALUE, true)
                  : channel.tryLock()) {
                // tryLock returns null when another program holds an overlapping lock; the server
                // lock result then chooses between dropping the command and ConflictException.
                if (fileLock == null) {
                  if (logger_.isDebugEnabled()) {
                    logger_.debug("Can not acquire exclusive lock on "
                        + onDiskFile);
                  }

                  // if we can get the exclusiveLock, we will upload this file
                  // else, the file is locked by other program, and should be
                  // added to pending queue
                  if (lock(oldObject) == LockResult.Discard) {
                    return true;
                  } else {
                    throw new ConflictException("file is locked by another program, add it to pending queue");
                  }
                } else {
                  // break leaves through try-with-resources, closing lock and channel, so the
                  // processors below only see the snapshot.
                  snapShot = snapshotFile(channel);
                  break;
                }
              }
            } catch (FileSystemException fsEx) {
              if (Platform.isOSX() && !readOnly) {
                // on macOS retry once with a shared lock
                logger_.warn("Can not exclusive lock file " + onDiskFile
                    + " So try shared lock");
                // With readOnly now true, a second FileSystemException goes to ConflictException.
                readOnly = true;
                continue;
              }

              throw new ConflictException("Can not lock and snapshot file "
                  + onDiskFile, fsEx);
            } catch (IOException ioEx) {
              throw new ConflictException("Can not lock and snapshot file "
                  + onDiskFile, ioEx);
            }
          }

          // A missing record creates the file, a folder record is replaced in two passes, and a
          // file record is modified.
          if (oldObject == null)
            createFileProcess_.process(command, snapShot, info);
          else if (oldObject.isDir()) {
            // 1. If first entering this step as FileChange, enqueue the command
            // and delete it
            // 2. encounter this command the second time, create file
            if (assureFromDeleteCommandQueue(command)) {
              deleteProcess_.process(oldObject);
              createFileProcess_.process(command, snapShot, info);
            } else {
              return false;
            }
          } else
            modifyFileProcess_.process(snapShot, oldObject, info);
          return true;
        }
      }
    } finally {
      // Runs on every exit, early returns and exceptions included, removing any snapshot made in
      // this call.
      IOUtils.deleteFileQuietly(snapShot);
    }
  }

  /**
   * Check whether the file has been locked by another machine
   * @param nsPath
   */
  private void checkFileLocked(NorravioPath nsPath) {
    // Passes when there is no lock record or this machine owns it.
    NSSandboxContext ctx = NSSandboxContainer.instance().getOrThrow(
        nsPath.getSandbox());
    LockInfo lockInfo = ctx.getLockInfo(nsPath);
    if (lockInfo != null && !lockInfo.isLockedBythisMachine()) {
      throw new ConflictException("file is being locked, " + lockInfo);
    }
  }

  /**
   * Discard makes handleFile drop the command and return true; Pending makes it raise
   * ConflictException.
   */
  private enum LockResult {
    Pending,
    Discard
  }

  /**
   * Lock the object if it is a file.
   * @param nsObject
   * @return Discard: the lock command is not accepted by server because the
   *         object is missing or access is denied, Pending: otherwise
   */
  private LockResult lock(NorravioObject nsObject) {
    // Null or folder records have nothing to lock.
    if (nsObject == null || nsObject.isDir())
      return LockResult.Pending; // no need to exclusive lock
    NorravioPath nsPath = nsObject.getPath();
    NSSandboxContext context = NSSandboxContainer.instance().getOrThrow(
        nsPath.getSandbox());
    LockInfo lockInfo = context.getLockInfo(nsPath);
    if (lockInfo != null) {
      if (logger_.isDebugEnabled())
        logger_.debug("file can't be locked again: " + nsPath);
      return LockResult.Pending; // lock the file again is meaningless
    }

    // Unless locked becomes true, the finally block removes the local lock record written below.
    boolean locked = false;
    try {
      // The local record comes before the server request so finally can roll it back if the server
      // refuses.
      context.lock(nsObject.getPath(), LockInfo.fromThisPc());
      NorravioRequestHelper.updateFileLock(nsPath, true);
      locked = true;
    } catch (RequestException requestError) {
      // Missing object or denied sandbox access gives Discard, FileBeingLocked is fatal, and any
      // other RequestException propagates; all leave locked false.
      if (requestError.getErrorCode().equals("ObjectNotFound") ||
          requestError.getErrorCode().equals("SandboxAccessDenied")) {
        // if the file does not exist on server, then of course we can not lock
        // it
        // Or the file has been unshared, we will discard the command
        logger_.info("lock file failed: {0}, discard it " + nsPath);
        return LockResult.Discard;
      } else if (requestError.getErrorCode().equals("FileBeingLocked")) {
        throw new FatalException("The file is being locked by others, restart to fix it");
      } else {
        // if there are some other errors, throw the request exception
        throw requestError;
      }
    } catch (RemoteException remoteError) {
      // for locking action, we have to check the remote state to make sure we
      // own
      // the lock, thus we can not simply throw exception, otherwise we may
      // succeed
      // locking a file which should not be locked by local machine
      logger_.info("Remote exception when try to lock file, query server to see whether it is locked",
          remoteError);

      // Asks the server for the path's metadata to learn whether the failed request actually took
      // the lock.
      List<NorravioPath> pathList = new ArrayList<NorravioPath>();
      pathList.add(nsPath);
      List<DownstreamObjectCommand> cmds = new ArrayList<DownstreamObjectCommand>();
      int count = 0;
      ConnectionRetryTimer retryTimer = null;
      // ++count < 10 allows nine attempts. The backoff timer is created at the first failure, and
      // an interrupted sleep just moves on. If all nine fail, cmds stays empty and the check below
      // throws FatalException.
      while (++count < 10) {
        try {
          cmds = NorravioRequestHelper.batchGetObjectMetaData(
              nsPath.getSandbox(), pathList);
          break;
        } catch (RemoteException retryError) {
          if (retryTimer == null) {
            retryTimer = new ConnectionRetryTimer();
          }
          try {
            Thread.sleep(retryTimer.nextBackOffMilliSeconds());
          } catch (InterruptedException interruptedError) {
          }
        }
      }
      // Needs exactly one answer for this path. locked is true only when the server reports a lock
      // owned by this machine; the result is Pending either way.
      if (cmds.size() == 1 && cmds.get(0).getNorravioPath().equals(nsPath)) {
        AuxInfoBean auxInfo = cmds.get(0).getAuxInfo();
        locked = auxInfo != null && auxInfo.isLocked
            ? (lockInfo = LockInfo.fromAuxInfo(auxInfo))
                .isLockedBythisMachine()
            : false;
        return LockResult.Pending;
      } else
        throw new FatalException("We request meta data of " + nsPath + " while no right response is returned");
    } finally {
      if (!locked)
        context.unlock(nsObject.getPath());
    }
    if (logger_.isDebugEnabled()) {
      logger_.debug("lock file success: " + nsPath);
    }
    // Success also returns Pending, so handleFile still raises ConflictException.
    return LockResult.Pending;

  }

  /**
   * Tells the server first, then removes the local record, so a failing server call leaves the
   * local record in place. Paths with no record or one owned by another machine are left alone.
   */
  private void unlock(NorravioPath path) {
    NSSandboxContext context = NSSandboxContainer.instance().getOrThrow(
        path.getSandbox());
    LockInfo lockInfo = context.getLockInfo(path);
    if (lockInfo == null)
      return; // already unlocked
    if (!lockInfo.isLockedBythisMachine())
      return; // locked by other machine

    NorravioRequestHelper.updateFileLock(path, false);
    context.unlock(path);
  }
}
