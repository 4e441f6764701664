package norravio.client.exe.upstream;

import norravio.client.DAO.NorravioObject;
import norravio.client.DAO.NorravioObjectDAO;
import norravio.client.common.NorravioPath;
import norravio.client.helper.NorravioRequestHelper;

import org.apache.log4j.Logger;

/**
 * Checker for parent obj to prevent we try to create the directory on the
 * server, while the parent of the dir does not exist on the server side In such
 * case, we create the parent first
 * 
 */
public class ParentCheckerForCreate {
  private static final Logger logger_ = Logger.getLogger(ParentCheckerForCreate.class);

  /**
   * Creates missing ancestors top-down: it recurses before creating the parent, so a grandparent
   * exists first. Only the local database is consulted, so an ancestor recorded there is taken to
   * exist on the server.
   */
  public static void checkAndCreateParents(NorravioPath pathToCheck) {
    NorravioPath parentPath = pathToCheck.getParent();

    // A child of the root needs no parent created.
    if (parentPath.isRoot()) {
      return;
    }

    NorravioObject parent = NorravioObjectDAO.getObject(parentPath);
    if (parent == null) {
      checkAndCreateParents(parentPath);
      logger_.info("The parent dir of current object at " + pathToCheck
          + " does not exist, we will create it");
      NorravioRequestHelper.UpdateMetaDataResult ret = NorravioRequestHelper
          .createDirectory(parentPath);
      NorravioObject newObject = NorravioObject.Builder
          .directoryBuilder(ret.path, ret.version).build();
      NorravioRequestHelper.insertToLocalDB(newObject);
    }
  }
}
