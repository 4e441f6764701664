/*
 * Deletes an object upstream. A lock held by another machine aborts with ConflictException before
 * anything is deleted. A lock held by this machine is released on the server and then locally. The
 * object is deleted on the server first and only then from the local database.
 */
package norravio.client.exe.upstream;

import norravio.client.DAO.LockedFileDAO;
import norravio.client.DAO.NorravioObject;
import norravio.client.common.NSSandboxContainer;
import norravio.client.common.NSSandboxContext;
import norravio.client.common.NorravioPath;
import norravio.client.common.exceptions.ConflictException;
import norravio.client.helper.NorravioRequestHelper;

import org.apache.log4j.Logger;

public final class UpstreamDeleteProcessor {
  private static final Logger logger_ = Logger
      .getLogger(UpstreamDeleteProcessor.class);

  /**
   * delete the object on the server and its record in local db,
   * a lock held by this machine is released first
   * 
   * @param norravioObject
   */
  public void process(NorravioObject norravioObject) {
    NorravioPath nsPath = norravioObject.getPath();
    if (logger_.isTraceEnabled()) {
      logger_.trace("Process upstream delete command on " + nsPath);
    }

    NSSandboxContext ctx = NSSandboxContainer.instance().getOrThrow(
        nsPath.getSandbox());
    LockedFileDAO.LockInfo lockInfo = ctx.getLockInfo(nsPath);
    if (lockInfo != null) {
      if (!lockInfo.isLockedBythisMachine()) {
        throw new ConflictException("file is being locked, " + lockInfo);
      }
      NorravioRequestHelper.updateFileLock(nsPath, false);
      ctx.unlock(nsPath);
    }

    NorravioRequestHelper.deleteObject(norravioObject);
    NorravioRequestHelper.deleteFromLocalDB(norravioObject);
  }
}
