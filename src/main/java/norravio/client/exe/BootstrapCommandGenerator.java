package norravio.client.exe;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import norravio.client.DAO.EventDAO;
import norravio.client.DAO.NorravioObject;
import norravio.client.DAO.NorravioObjectDAO;
import norravio.client.common.DirectoryUtils;
import norravio.client.common.NSSandbox;
import norravio.client.common.NSSandboxContainer;
import norravio.client.common.NSSandboxContext;
import norravio.client.common.NorravioPath;
import norravio.client.common.SandboxACL;
import norravio.client.common.exceptions.ServerException;
import norravio.client.connection.NorravioRequest;
import norravio.client.context.DownstreamCommand;
import norravio.client.context.DownstreamObjectCommand;
import norravio.client.context.DownstreamPreambleTask;
import norravio.client.context.RuntimeContext;
import norravio.client.context.UpstreamCommand;
import norravio.client.exe.downstream.GetAllObjectsResponse;
import norravio.client.fslistener.FileSystemEventListener;
import norravio.client.helper.NSSandboxHelper;
import norravio.client.helper.NorravioRequestHelper;

import org.apache.log4j.Logger;

/**
 * Reconciles one sandbox's local DB with the server's get-all-objects response. It enqueues
 * downstream commands, rolls back local records the server contradicts and confirms deletions for
 * local-only objects. It then restarts event polling and the upstream scan.
 */
public final class BootstrapCommandGenerator {
    private static final Logger logger_ = Logger.getLogger(BootstrapCommandGenerator.class);

    /**
     * List of objects from server.
     */
    private final GetAllObjectsResponse allObjectsRsp_;

    /**
     * List of objects from local DB.
     */
    private final ListMapNorravioObjects localObjects_;

    private final FileSystemEventListener listener_;

    /**
     * Local objects in DB order, plus a path index. Removal drops only the path from the index, so
     * getAllObjects returns what remains in the original order. If paths are duplicated, the last
     * object wins in the index.
     */
    private static class ListMapNorravioObjects {
        private final List<NorravioObject> allObjects_;
        private final Map<NorravioPath, NorravioObject> dict_;

        ListMapNorravioObjects(List<NorravioObject> objects) {
            allObjects_ = new ArrayList<NorravioObject>(objects);
            dict_ = new HashMap<NorravioPath, NorravioObject>();
            for (NorravioObject o : objects) {
                dict_.put(o.getPath(), o);
            }
        }

        /**
         * Get a copy of the objects that have not been removed, in their original order.
         */
        List<NorravioObject> getAllObjects() {
            List<NorravioObject> objects = new ArrayList<NorravioObject>();
            for (NorravioObject o : allObjects_) {
                if (dict_.containsKey(o.getPath())) {
                    objects.add(o);
                }
            }
            return objects;
        }

        NorravioObject getObject(NorravioPath path) {
            return dict_.get(path);
        }

        void removeObject(NorravioObject norravioObject) {
            dict_.remove(norravioObject.getPath());
        }
    }

    public BootstrapCommandGenerator(
            GetAllObjectsResponse response, FileSystemEventListener listener) {
        Preconditions.checkNotNull(response);
        Preconditions.checkNotNull(listener);
        allObjectsRsp_ = response;
        listener_ = listener;

        NSSandbox sandbox = response.getSandbox();
        // All local records under the sandbox root are loaded once here. generateCommands removes
        // each record that the server response mentions.
        List<NorravioObject> objectList =
                NorravioObjectDAO.getSubObjects(NorravioPath.getRoot(sandbox));
        if (logger_.isDebugEnabled()) {
            logger_.debug("There are " + objectList.size() + " objects in local DB");
        }
        localObjects_ = new ListMapNorravioObjects(objectList);
    }

    /**
     * True when the command should be executed. False means the local record should be rolled back
     * to match the command instead. A null command (no server metadata) returns false, so the
     * record gets deleted.
     */
    private boolean isCommandSupercedeLocalObject(NorravioObject localObject, DownstreamObjectCommand command) {
        assert localObject != null;
        if (command == null) {
            // local DB records should be cleared
            return false;
        }

        // Paths must agree after toNorravioPath(), otherwise IllegalArgumentException.
        Preconditions.checkArgument(localObject.getPath().toNorravioPath()
                .equals(command.getNorravioPath().toNorravioPath()),
                "%s vs %s. Did you handled the case conflict?",
                localObject.getPath(), command.getNorravioPath());

        // A higher server version wins and a lower one loses. Equal versions fall through to the
        // checks below.
        if (command.getVersion() > localObject.getVersion()) {
            return true;
        }
        if (command.getVersion() < localObject.getVersion()) {
            return false;
        }

        // As for the rest conditions, the command.getVersion() == localObject.getVersion()
        // holds that
        if (command.isDeleted()) {
            // server has deleted the object at the same version as the local record; the local
            // record is rolled back instead of enqueuing the command.
            return false;
        }

        // Equal version and not deleted: execute only if the types match and, for files,
        // isSameFile agrees. Other object types are always executed.
        switch (command.getObjectType()) {
        case DIRECTORY:
            if (localObject.isDir()) {
                // versions equal, same type, never is deletion, safe to put the downstream command
                // into the execution queue.
                return true;
            } else {
                return false;
            }
        case FILE:
            if (localObject.isDir()) {
                // a directory locally but a file on the server at the same version
                return false;
            }

            return command.isSameFile(localObject);
        default:
            return true;
        }
    }

    /**
     * The local DB needs to be updated according to the new command
     */
    private void rollbackLocalDBRecord(NorravioObject localObject, DownstreamObjectCommand command) {
        // Precondition (asserted): the command does not supersede the local record. A null or
        // deleted command deletes the local record. Otherwise the record is replaced by one built
        // from the command at the command's version. Unknown types throw IllegalArgumentException.
        assert !isCommandSupercedeLocalObject(localObject, command);

        if (command == null || command.isDeleted()) {
            if (localObject.isDir()) {
                // TODO Can we handle sub-object sync here more efficiently?
            }
            NorravioRequestHelper.deleteFromLocalDB(localObject);
            return;
        }

        switch (command.getObjectType()) {
        case DIRECTORY:
            NorravioObject.Builder builder = NorravioObject.Builder.directoryBuilder(
                    command.getNorravioPath(), command.getVersion());
            NorravioRequestHelper.replaceDBRecord(localObject, builder.build());
            break;

        case FILE:
            // We use a long enough timestamp to ensure there is no event happens in the same time
            long randomTime = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(3650L);
            String hash = command.getSHA256HashBase64();
            long size = command.getSize();

            NorravioObject.LocalNSExAttribute localExAttr = null;
            // Applies when the local record is a file with a hash and the command matches it
            // through its extended attribute. The record then stores the original hash and size
            // from that attribute, and the command's own size and hash go into the local extended
            // attribute.
            if (!localObject.isDir() && localObject.getSHA256HashBase64() != null) {
                if (command.isSameFileAsExAttr(localObject)) {
                    NorravioRequest.ExAttribute exAttr = command.getExAttr();
                    hash = exAttr.getOrigSha256HashBase64();
                    size = exAttr.getOrigSize();
                    localExAttr = new NorravioObject.LocalNSExAttribute(command.getSize(),
                            command.getSHA256HashBase64());
                }
            }

            NorravioObject newObject = NorravioObject.Builder.fileBuilder(command.getNorravioPath(),
                    command.getVersion(), size, hash, randomTime, randomTime)
                    .setLocalNSExAttr(localExAttr)
                    .build();
            NorravioRequestHelper.replaceDBRecord(localObject, newObject);
            break;

        default:
            throw new IllegalArgumentException(
                    "Unknown object type " + command.getObjectType());
        }
    }

    /**
     * Resolves local records missing from the get-all response. Metadata is fetched in rounds.
     * Each round removes at least the first remaining object, so the loop ends.
     */
    private void confirmDeletedObjects(NSSandboxContext sandboxContext, List<NorravioObject> deletedObjects) {
        if (deletedObjects.size() == 0) {
            return;
        }

        Map<NorravioPath, NorravioObject> deletedObjectMap = new HashMap<NorravioPath, NorravioObject>();
        for (NorravioObject o : deletedObjects) {
            deletedObjectMap.put(o.getPath(), o);
        }
        LinkedList<NorravioObject> clone = new LinkedList<NorravioObject>(deletedObjects);
        Map<NorravioPath, DownstreamObjectCommand> commands = new HashMap<NorravioPath, DownstreamObjectCommand>();

        List<NorravioPath> paths = Lists.newArrayList();
        while (!clone.isEmpty()) {
            // fetching the remaining objects
            paths.clear();
            // Within one round, objects under a directory already taken in that round are skipped.
            // They are left for a later round, after the directory's own metadata is known.
            NorravioPath lastDirAdded = null;
            Iterator<NorravioObject> it = clone.iterator();
            while (it.hasNext()) {
                NorravioObject o = it.next();
                NorravioPath nsPath = o.getPath();
                if (lastDirAdded != null && lastDirAdded.isAncestorOf(nsPath)) {
                    continue;
                }
                it.remove();

                // Only readable paths, or ancestors of readable paths, are requested. Others get
                // no command and are rolled back (deleted) below.
                if (SandboxACL.Caps.hasReadCap(sandboxContext.getPathCaps(nsPath)) ||
                        sandboxContext.isAncestorOfReadablePath(nsPath)) {
                    paths.add(nsPath);
                }

                if (o.isDir()) {
                    lastDirAdded = nsPath;
                }
            }
            for (DownstreamObjectCommand command : NorravioRequestHelper
                    .batchGetObjectMetaData(sandboxContext.getName(), paths)) {
                NorravioPath path = command.getNorravioPath();
                commands.put(command.getNorravioPath(), command);
                NorravioObject deletedObject = deletedObjectMap.get(path);
                // A directory confirmed deleted at a newer version gets synthesized delete
                // commands for its remaining descendants, which removes them from later rounds. A
                // directory that still exists has its children fetched in the next round.
                if (deletedObject.isDir() &&
                        isCommandSupercedeLocalObject(deletedObject, command) &&
                        // If the sub-objects has been deleted, there is no need to traverse them
                        command.isDeleted()) {
                    // if directory is not deleted, the subpaths WILL be fetched next round,
                    // however this is heuristics, trade deleted directory one additional
                    // get-object request for reading the whole dir hierarchy of same local DB
                    // and save the local DB read requests.
                    addDelCmdOfSubObj(clone, commands, deletedObject);
                }
            }
        }

        // With more detailed metadata from server, let's judge what kind of response should be
        // enqueued to downstream or where the local database needs rollback.
        for (int i = deletedObjects.size() - 1; i >= 0; --i) {
            // Walks the list in reverse order. An object whose command supersedes it but is not a
            // deletion enqueues nothing here.
            NorravioObject item = deletedObjects.get(i);
            DownstreamObjectCommand command = commands.get(item.getPath());
            if (!isCommandSupercedeLocalObject(item, command)) {
                logger_.warn("Server has lost some records because the local "
                        + " object is " + item + " while the downstream command is " + command
                        + " . Let's rollback the local record");
                rollbackLocalDBRecord(item, command);

            } else {
                if (command.isDeleted()) {
                    if (logger_.isTraceEnabled()) {
                        logger_.trace("Get downstream delete command " + command);
                    }
                    new DownstreamPreambleTask(sandboxContext, command).run();
                }
            }
        }
    }

    private void addDelCmdOfSubObj(
            LinkedList<NorravioObject> clone, Map<NorravioPath, DownstreamObjectCommand> commands,
            NorravioObject obj) {
        Preconditions.checkArgument(obj.isDir());
        NorravioPath path = obj.getPath();
        Iterator<NorravioObject> it = clone.iterator();
        while (it.hasNext()) {
            NorravioObject o = it.next();
            if (path.isAncestorOf(o.getPath())) {
                assert !path.equals(o.getPath()) : path + " should have been removed from the list";
                it.remove();
                commands.put(o.getPath(), getDeleteCommand(o));
            }
        }
    }

    /**
     * The version is the local version plus one, so isCommandSupercedeLocalObject treats the
     * command as newer than the record. The origin is this machine's name.
     */
    private DownstreamObjectCommand getDeleteCommand(NorravioObject o) {
        DownstreamObjectCommand.Builder builder = new DownstreamObjectCommand.Builder(
                o.getPath(), o.isDir() ? DownstreamCommand.DownstreamObjectType.DIRECTORY
                        : DownstreamCommand.DownstreamObjectType.FILE,
                o.getVersion() + 1, true,
                RuntimeContext.getContext().getMachineName());

        return builder.build();
    }

    private void reInitLocalEventsDB(NSSandbox sandbox, long latestEventId) {
        // NOTE this method should be called *STRICTLY* AFTER all downstream commands
        // have been enqueued into the execution queue.
        EventDAO.clearEventsOfSandbox(sandbox.getId());
        final int MAX_FETCH_EVENTS_NUM = 500;
        // Example: a latest event of 1200 polls from 700, and anything below 500 polls from 0.
        long startEventId = latestEventId < MAX_FETCH_EVENTS_NUM ? 0 : latestEventId
                - MAX_FETCH_EVENTS_NUM;
        NorravioRequestHelper.pollAndSaveEvents(sandbox, startEventId);
    }

    /**
     * Order matters. Server commands run first, then deletion of local-only objects, then deferred
     * directory-to-file commands. Only after that come the event checkpoint, root scan, event
     * reinit, permission check and watcher start.
     */
    public void generateCommands() {
        NSSandbox sandbox = allObjectsRsp_.getSandbox();
        List<DownstreamObjectCommand> deferredCommands = new ArrayList<DownstreamObjectCommand>();

        NSSandboxContext sandboxContext = NSSandboxContainer.instance().getOrThrow(sandbox);
        for (DownstreamObjectCommand command : allObjectsRsp_.getDownstreamCommandList()) {

            // A delete here throws ServerException and aborts the whole bootstrap. Commands
            // already handled are not undone.
            if (command.isDeleted()) {
                throw new ServerException("Server should not return delete commands here.");
            }

            // Let's compare the local DB record and the server command.
            NorravioObject localObject = localObjects_.getObject(command.getNorravioPath());
            if (localObject == null) {
                // no local DB record for this path
                new DownstreamPreambleTask(sandboxContext, command).run();

            } else if (!localObject.getPath().toNorravioPath()
                    .equals(command.getNorravioPath().toNorravioPath())) {
                // The local record and the server path differ only in case, which can only
                // happen on a case in-sensitive file system.
                assert !DirectoryUtils.CASE_SENSITIVE :
                        "Case conflict when the underlying system is case sensitive?";
                new DownstreamPreambleTask(sandboxContext, command).run();

            } else if ((localObject.getVersion() + 1 < command.getVersion()) &&
                    localObject.isDir() &&
                    command.getObjectType() == DownstreamCommand.DownstreamObjectType.FILE) {
                // TODO Heuristics. We call it transition from directory to file, if (1)
                // the operation on the same path is kind of update but (2) the version rolls
                // beyond one. The case is when a directory is deleted first and then created
                // as file on the server side. To make sure both the replace and deletion of
                // directory suceeds, we put the command here to be put into downstream
                // queue only after the bootstrap routine that sync local DB removes the
                // local database record corresponding to the old directory and its
                // sub-objects.
                if (logger_.isTraceEnabled()) {
                    logger_.trace("Directory to file transition on " + command.getNorravioPath()
                            + " . Add it to queue only after the deletion of sub-items are enqueued. ");
                }
                deferredCommands.add(command);

            } else {
                if (!isCommandSupercedeLocalObject(localObject, command)) {
                    logger_.warn("Server has lost some records because the local "
                            + " object is " + localObject + " while the downstream command is "
                            + command + ". Let's rollback the local record");
                    rollbackLocalDBRecord(localObject, command);

                } else {
                    new DownstreamPreambleTask(sandboxContext, command).run();
                }
            }

            // Every local record the server mentions, including case-variant matches, is dropped
            // from the index. Only local-only objects then remain for confirmDeletedObjects.
            if (localObject != null) {
                localObjects_.removeObject(localObject);
            }
        }

        // The rest of local DB records needs to be deleted, if the corresponding file or directory
        // does not exists on the server side. However, we need server send a new get-object request
        // to fetch the latest object metadata that does not exists in the first round of
        // get-all-objects request.
        List<NorravioObject> deletedObjects = localObjects_.getAllObjects();
        if (logger_.isTraceEnabled()) {
            logger_.trace("There are " + deletedObjects.size() + " objects to be deleted");
        }
        confirmDeletedObjects(sandboxContext, deletedObjects);

        // After all other commands are enqueued, we put directory to file transition here.
        for (DownstreamCommand command : deferredCommands) {
            if (logger_.isDebugEnabled()) {
                logger_.debug("Add [directory to file | sandbox bound] command:" + command
                        + " after sub-objects are deleted");
            }
            new DownstreamPreambleTask(sandboxContext, command).run();
        }

        // Bootstrap stage has finished, just like the event polling has finished before. We are now
        // at the same stage as the beginning of the event poll.
        sandboxContext.getDownstreamQ().checkPointEventId(allObjectsRsp_.getLatestEventID());

        // Full upstream scan of the sandbox root.
        UpstreamCommand rootCommand = new UpstreamCommand.UpstreamScanCommand(
                NorravioPath.getRoot(sandboxContext.getName()),
                UpstreamCommand.UpstreamCommandDestination.ExecutionQueueTail);
        sandboxContext.getUpstreamQ().enqueue(rootCommand);

        // Must follow all the enqueuing above, as reInitLocalEventsDB requires.
        reInitLocalEventsDB(sandboxContext.getName(), allObjectsRsp_.getLatestEventID());

        // Check permissions of sandbox
        NSSandboxHelper.detectPathPermsChanged(sandboxContext, false, false);

        listener_.rootReadyToWatch(sandboxContext.getName().getLocalAbsPath());
    }
}
