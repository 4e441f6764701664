/*
 * Applies a server-side deletion locally: with no local record it does nothing; otherwise the
 * inherited tryToDeleteOrRenameDiskItem handles the item at the command's path, then the record is
 * removed.
 */
package norravio.client.exe.downstream;

import norravio.client.DAO.NorravioObject;
import norravio.client.context.DownstreamCommand;
import norravio.client.helper.NorravioRequestHelper;

import org.apache.log4j.Logger;

public final class DownstreamDeleteProcessor extends DownstreamProcessor {
  private static final Logger logger_ = Logger
      .getLogger(DownstreamDeleteProcessor.class);

  public void process(DownstreamCommand command, NorravioObject oldObject) {
    if (logger_.isTraceEnabled()) {
      logger_.trace("Process delete operation on " + command.getNorravioPath());
    }

    if (oldObject == null) {
      if (logger_.isTraceEnabled()) {
        logger_.trace("No object in local database on "
            + command.getNorravioPath());
      }
      return; // nothing to delete
    }

    // The record is removed only after the disk step returns, so if that step throws, the record
    // stays in the local database.
    tryToDeleteOrRenameDiskItem(oldObject, command.getNorravioPath());
    NorravioRequestHelper.deleteFromLocalDB(oldObject);
  }
}
