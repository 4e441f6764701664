/*
 * Creates a directory on the server for a command's path, after creating any missing ancestor
 * directories, and records the returned path and version as a directory object in the local
 * database.
 */
package norravio.client.exe.upstream;

import norravio.client.DAO.NorravioObject;
import norravio.client.connection.RequestException;
import norravio.client.context.UpstreamCommand;
import norravio.client.helper.NorravioRequestHelper;

import org.apache.log4j.Logger;

public final class UpstreamCreateDirectoryProcessor {
  private static final Logger logger_ = Logger.getLogger(UpstreamCreateDirectoryProcessor.class);

  /**
   * Handle creating a directory on server, creating missing parents first
   */
  public void process(UpstreamCommand command) throws RequestException {
    if (logger_.isTraceEnabled()) {
      logger_.trace("Process upstream create directory command on " + command.getNorravioPath());
    }

    // Walks up the path until it reaches root, and creates top-down every ancestor missing from
    // the local database before this directory is created.
    ParentCheckerForCreate.checkAndCreateParents(command.getNorravioPath());

    NorravioRequestHelper.UpdateMetaDataResult ret = NorravioRequestHelper.createDirectory(command.getNorravioPath());

    NorravioObject newObject = NorravioObject.Builder.directoryBuilder(ret.path, ret.version).build();
    NorravioRequestHelper.insertToLocalDB(newObject);
  }
}
