/*
 * Turns a scan command into change commands at the head of the sandbox's upstream queue. First it
 * walks the local tree under the command's path, enqueuing a folder or file change for each entry
 * whose record is missing or does not match the disk. Then it checks the path's own record.
 * Finally it goes through the stored child records, enqueuing changes for any that no longer
 * match, including records the disk walk did not reach. Both passes honour the command's needScan
 * filter and the sandbox's ignore list.
 */
package norravio.client.exe.upstream;

import com.google.common.base.Preconditions;

import java.io.File;
import java.util.List;

import norravio.client.DAO.NorravioObject;
import norravio.client.DAO.NorravioObjectDAO;
import norravio.client.common.NSSandbox;
import norravio.client.common.NSSandboxContainer;
import norravio.client.common.NSSandboxContext;
import norravio.client.common.NorravioPath;
import norravio.client.context.UpstreamCommand;
import norravio.client.context.UpstreamCommand.UpstreamCommandDestination;
import norravio.client.context.UpstreamCommand.UpstreamFileChangeCommand;
import norravio.client.context.UpstreamCommand.UpstreamFolderChangeCommand;
import norravio.client.context.UpstreamCommand.UpstreamScanCommand;

import org.apache.log4j.Logger;

public final class UpstreamScanProcessor {
  private static final Logger logger_ = Logger.getLogger(UpstreamScanProcessor.class);

  public void process(UpstreamCommand command) {
    if (logger_.isTraceEnabled()) {
      logger_.trace("Process upstream scan directory command on " + command.getNorravioPath());
    }
    NSSandbox sandbox = command.getNorravioPath().getSandbox();
    NSSandboxContext context = NSSandboxContainer.instance().getOrThrow(sandbox);
    // The argument check runs only after the context lookup.
    Preconditions.checkArgument(command instanceof UpstreamScanCommand);
    scanAndAddCommandRecursively((UpstreamScanCommand) command, command.getNorravioPath(), context);
    // The sandbox root gets no folder change for itself; any other scanned path does when its
    // record is absent or stale.
    if (!command.getNorravioPath().isRoot()) {
      NorravioObject dbObject = NorravioObjectDAO.getObject(command.getNorravioPath());
      if (dbObject == null || !dbObject.isSame(command.getNorravioPath())) {
        UpstreamCommand folderCommand = new UpstreamFolderChangeCommand(
            command.getNorravioPath(), UpstreamCommandDestination.ExecutionQueueHead);
        context.getUpstreamQ().enqueue(folderCommand);
      }
    }
    // A null list means there are no stored children to compare, so the scan ends here.
    List<NorravioObject> objectList = NorravioObjectDAO.getSubObjects(command.getNorravioPath());
    if (objectList == null) {
      return;
    }
    enqueueCommandsByDbRecords((UpstreamScanCommand) command, context, objectList);
  }

  private void enqueueCommandsByDbRecords(UpstreamScanCommand command,
      NSSandboxContext context,
      List<NorravioObject> objectList) {
    for (NorravioObject item : objectList) {
      // Applies the same filters as the disk walk, so ignored or unscanned records produce no
      // commands.
      if (!command.needScan(item.getPath()) || context.getIgnorePathList().isPathIgnored(item.getPath())) {
        continue;
      }
      // A record that still matches its path needs no command.
      if (item.isSame(item.getPath())) {
        continue;
      }
      UpstreamCommand dbGeneratedCommand = item.isDir() ? new UpstreamFolderChangeCommand(
          item.getPath(), UpstreamCommandDestination.ExecutionQueueHead)
          : new UpstreamFileChangeCommand(item.getPath(),
              UpstreamCommandDestination.ExecutionQueueHead);

      context.getUpstreamQ().enqueue(dbGeneratedCommand);

    }
  }

  /**
   * Enqueues commands for entries under the path, going into subdirectories only when the command
   * asks for a recursive scan.
   */
  private void scanAndAddCommandRecursively(UpstreamScanCommand command, NorravioPath path,
      NSSandboxContext context) {
    if (!command.needScan(path)) {
      return;
    }
    if (context.getIgnorePathList().isPathIgnored(path)) {
      return;
    }

    File dir = path.toAbsolutePath();
    File[] files = dir.listFiles();
    // listFiles is null when the path is not a directory or cannot be read; either way the scan of
    // this branch stops quietly.
    if (files == null) {
      return;
    }
    for (File entry : files) {
      NorravioPath sub = NorravioPath.fromAbsolutePath(context.getName(), entry);
      NorravioObject dbObject = NorravioObjectDAO.getObject(sub);
      if (entry.isDirectory()) {
        // When recursion is on, a subdirectory's contents are scanned and enqueued before the
        // subdirectory's own change command.
        if (command.needRecursiveScan()) {
          scanAndAddCommandRecursively(command, sub, context);
        }
        if (dbObject == null || !dbObject.isSame(entry)) {
          UpstreamCommand c = new UpstreamFolderChangeCommand(sub,
              UpstreamCommandDestination.ExecutionQueueHead);
          context.getUpstreamQ().enqueue(c);

        }
      } else if (entry.isFile()) {
        if (dbObject == null || !dbObject.isSame(entry)) {
          UpstreamCommand c = new UpstreamFileChangeCommand(sub,
              UpstreamCommandDestination.ExecutionQueueHead);
          context.getUpstreamQ().enqueue(c);
        }
      }
    }
  }
}
