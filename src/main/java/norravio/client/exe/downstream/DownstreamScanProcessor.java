/*
 * Handles a downstream scan command in one of two modes. During sync init, addInitialCommands
 * replays the remote events since the saved checkpoint. If there is no checkpoint, the lag is too
 * large, or the server answers TooManyEvents, it instead lists the whole remote tree for a
 * bootstrap generator. Either way it then enables event polling from the latest event id. Outside
 * sync init, the remote tree under the command path is listed and a DownstreamPreambleTask runs
 * for each object on the calling thread. Remote listing retries on RemoteException with back-off
 * sleeps, and the scan command is updated with the path being listed.
 */
package norravio.client.exe.downstream;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import norravio.client.DAO.NSSandboxDAO;
import norravio.client.DAO.NorravioDb;
import norravio.client.DAO.PropertyDAO;
import norravio.client.common.NSSandbox;
import norravio.client.common.NSSandboxContainer;
import norravio.client.common.NSSandboxContext;
import norravio.client.common.NorravioPath;
import norravio.client.connection.ConnectionRetryTimer;
import norravio.client.connection.RemoteException;
import norravio.client.connection.RequestException;
import norravio.client.context.DownstreamCommand;
import norravio.client.context.DownstreamObjectCommand;
import norravio.client.context.DownstreamPreambleTask;
import norravio.client.context.DownstreamScanCommand;
import norravio.client.exe.BootstrapCommandGenerator;
import norravio.client.exe.CommandGeneratorForRestart;
import norravio.client.fslistener.FileSystemEventListener;
import norravio.client.helper.NorravioRequestHelper;

import org.apache.log4j.Logger;

public class DownstreamScanProcessor extends DownstreamProcessor {

  private static final Logger logger_ = Logger
                                          .getLogger(DownstreamScanProcessor.class);

  /**
   * This is the largest gap between the checkpoint and the latest remote event id that is still
   * replayed. For example, checkpoint 100 with latest 20101 gives a gap of 20001, which forces a
   * full bootstrap.
   */
  private static final int MAX_EVENTS_TO_SYNC = 20000;

  private final FileSystemEventListener fsListener_;

  public DownstreamScanProcessor(FileSystemEventListener fsListener) {
    Preconditions.checkNotNull(fsListener);
    fsListener_ = fsListener;
  }

  /**
   * Sleeps for the timer's next back-off and returns the timer, creating it on the first call so
   * that repeated failures in one loop share a timer. An interrupt is ignored and the caller keeps
   * retrying.
   */
  private ConnectionRetryTimer backoff(ConnectionRetryTimer timer) {
    if (timer == null) {
      timer = new ConnectionRetryTimer();
    }
    long milliSeconds = timer.nextBackOffMilliSeconds();
    try {
      Thread.sleep(milliSeconds);
    } catch (InterruptedException e) {
      // do nothing
    }
    return timer;
  }

  /**
   * Retries without limit on RemoteException; any other exception from listDir propagates.
   */
  private List<DownstreamObjectCommand> listRemoteDir(NorravioPath dir) {
    ConnectionRetryTimer retryTimer = null;
    while (true) {
      try {
        return NorravioRequestHelper.listDir(dir, null);
      } catch (RemoteException e) {
        logger_.info("RemoteException while list remote dir, backoff and try again", e);
        retryTimer = backoff(retryTimer);
      }
    }
  }

  /**
   * Lists the remote dir and all its subdirectories, skipping ignored and
   * already scanned paths.
   */
  private List<DownstreamObjectCommand> listRemoteDirRecursively(DownstreamScanCommand scanCommand, NorravioPath dir) {
    List<DownstreamObjectCommand> commands = new ArrayList<>();

    NSSandboxContext sandboxContext = NSSandboxContainer.instance()
        .getOrThrow(scanCommand.getNorravioPath().getSandbox());
    // An ignored directory contributes nothing, and its subtree is not listed either.
    if (sandboxContext.getIgnorePathList().isPathIgnored(dir)) {
      return commands;
    }

    if (scanCommand.wasScanned(dir)) {
      return commands;
    }
    for (DownstreamObjectCommand command : listRemoteDir(dir)) {
      NorravioPath path = command.getNorravioPath();
      commands.add(command);
      // A directory entry is added before its children, so the result is in pre-order. For
      // example, listing a directory holding directory b (containing c) and then file d yields b,
      // b/c, d.
      if (command.getObjectType() == DownstreamCommand.DownstreamObjectType.DIRECTORY) {

        scanCommand.setListingPath(command.getNorravioPath());

        commands.addAll(listRemoteDirRecursively(scanCommand, path));
      }
    }

    return commands;
  }

  /**
   * Returns the pre-order listing of the command's own path, after pointing the listing path at
   * that root.
   */
  private List<DownstreamObjectCommand> getAllObjects(DownstreamScanCommand command) {
    List<DownstreamObjectCommand> result = Lists.newArrayList();

    command.setListingPath(command.getNorravioPath());

    result.addAll(listRemoteDirRecursively(command, command.getNorravioPath()));
    return result;
  }

  /**
   * Produces the same listing as above, but appends it to a response that the bootstrap generator
   * consumes.
   */
  private void getAllObjects(DownstreamScanCommand command, GetAllObjectsResponse response) {
    command.setListingPath(command.getNorravioPath());

    response.appendCommand(listRemoteDirRecursively(command, command.getNorravioPath()));
  }

  private void addInitialCommands(DownstreamScanCommand scanCommand) {
    NSSandbox sandbox = scanCommand.getNorravioPath().getSandbox();

    NSSandboxContext sandboxContext = NSSandboxContainer.instance().getOrThrow(sandbox);

    String configTable = NSSandboxDAO.configTableName(sandbox);
    // A missing checkpoint reads as 0, and only a positive value counts as a checkpoint to resume
    // from.
    final long ckEventId = PropertyDAO.get(NorravioDb.instance(), configTable,
        "eventid_checkpoint", (long) 0);
    boolean useCkEventId = ckEventId > 0;

    // The saved id is recorded on the context before any remote call is made.
    sandboxContext.setSavedDownstreamEventId(ckEventId);

    long latestEventID;
    // Resume from the saved checkpoint if possible, otherwise bootstrap from all remote metadata
    while (true) {
      try {
        if (useCkEventId) {
          long latestEventId = NorravioRequestHelper.getLatestEventId(sandbox);
          // When the lag is too large, the stored checkpoint is deleted and the next loop pass
          // takes the bootstrap branch.
          if (latestEventId - ckEventId > MAX_EVENTS_TO_SYNC) {
            logger_.info(Long.toString(latestEventId - ckEventId)
                + " events are lagged. We need go through a full sync");
            useCkEventId = false;
            PropertyDAO.delete(NorravioDb.instance(), configTable, "eventid_checkpoint");
          } else {
            DownstreamEventsResponse response = NorravioRequestHelper.pollAndSaveEvents(sandbox, ckEventId);
            latestEventID = response.getLatestEventID();
            CommandGeneratorForRestart generator = new CommandGeneratorForRestart(response, fsListener_);
            generator.generateCommands();
            break;
          }
        } else {
          latestEventID = NorravioRequestHelper.getLatestEventId(sandbox);

          GetAllObjectsResponse response = new GetAllObjectsResponse(latestEventID, sandbox);
          getAllObjects(scanCommand, response);
          BootstrapCommandGenerator generator = new BootstrapCommandGenerator(response, fsListener_);
          generator.generateCommands();
          break;
        }
      } catch (RequestException e) {
        // Only the TooManyEvents error code switches to bootstrap. Any other RequestException
        // leaves the method without enabling event polling.
        if ("TooManyEvents".equals(e.getErrorCode())) {
          logger_.info("Too many events to process."
              + "Let's turn to bootstrap from all meta data", e);
          useCkEventId = false;
          PropertyDAO.delete(NorravioDb.instance(), configTable,
              "eventid_checkpoint");
        } else {
          throw e;
        }
      }
    }

    // Every break out of the loop has assigned latestEventID, so polling resumes from the id the
    // replay or bootstrap covered.
    sandboxContext.enableEventPolling(latestEventID);
  }

  /**
   * During sync init, generates the initial commands for the sandbox;
   * otherwise lists the remote tree recursively and puts every object into
   * the downstream queue.
   *
   * @param command
   */
  public void process(DownstreamScanCommand command) {
    if (command.isDuringSyncInit()) {
      addInitialCommands(command);
    } else {
      NSSandbox sandbox = command.getNorravioPath().getSandbox();
      List<DownstreamObjectCommand> commands = getAllObjects(command);
      NSSandboxContext context = NSSandboxContainer.instance().getOrThrow(sandbox);

      for (DownstreamObjectCommand c : commands) {
        // Tasks run one after another in listing order, so each directory is handled before its
        // contents.
        new DownstreamPreambleTask(context, c).run();
      }
    }

  }
}
