package norravio.client.exe.upstream;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import norravio.client.DAO.NorravioObject;
import norravio.client.common.IOUtils;
import norravio.client.common.exceptions.ConflictException;
import norravio.client.connection.NorravioRequest;
import norravio.client.connection.RequestException;
import norravio.client.disk.BlockListCalculator;
import norravio.client.disk.BlockListName;
import norravio.client.helper.NorravioRequestHelper;
import norravio.client.helper.RdiffHelper;

import org.apache.log4j.Logger;

/**
 * When file modified, the file upload request is needed and the meta data will
 * be updated after we generate the signature file successfully.
 */
public final class UpstreamModifyFileProcessor extends
        UpstreamUpdateFileProcessor {
    private static final Logger logger_ = Logger
                                                .getLogger(UpstreamModifyFileProcessor.class);

    private NorravioRequestHelper.UpdateMetaDataResult synchronizeMetaData(SyncResult syncRet,
                                                     BlockListName localObjectBlockListName,
                                                     NorravioObject oldObject,
                                                     FileInfo info) {
        // If the object has transformed when uploading, we need to change the
        // block list name to update meta data on server side, otherwise, we can
        // directly use the block list name of current object
        long mtime = info.lastModifyTime;
        // A negative time is clamped to 0; otherwise milliseconds are truncated to whole seconds,
        // so 1500 ms is sent as 1.
        mtime = mtime < 0 ? 0 : TimeUnit.MILLISECONDS.toSeconds(mtime);
        NorravioRequestHelper.ModifyFileParam param = new NorravioRequestHelper.ModifyFileParam();
        BlockListName uploadedObjectBlockListName = localObjectBlockListName;
        // When the upload was transformed, the extra attributes carry the local file's size and
        // hash, while size and hash below describe the transformed object.
        if (syncRet.transformedBlockList != null) {
            param.exAttr = new NorravioRequest.ExAttribute(localObjectBlockListName.getSize(),
                    localObjectBlockListName.getSHA256HashBase64(),
                    mtime);
            uploadedObjectBlockListName = syncRet.transformedBlockList;
        } else {
            param.exAttr = new NorravioRequest.ExAttribute(mtime);
        }
        // the param.path is no needed here since the path is not changed
        param.compressible = syncRet.isCompressible;
        param.hashBase64 = uploadedObjectBlockListName.getSHA256HashBase64();
        param.size = uploadedObjectBlockListName.getSize();
        // The server is asked to store exactly one version above the one recorded locally.
        param.newVersion = oldObject.getVersion() + 1; // increment the old
                                                       // version
        param.oldObject = oldObject;

        // Only one object name is sent, in the order delta, then full object, then block list.
        if (syncRet.deltaObjectName != null) {
            param.deltaObjectNameBase64 = syncRet.deltaObjectName;
        } else if (syncRet.fullObjectName != null) {
            param.fullObjectNameBase64 = syncRet.fullObjectName;
        } else {
            param.blockListNameBase64 = uploadedObjectBlockListName
                    .getNameBase64();
        }

        try {
            return NorravioRequestHelper.modifyFile(param);
        } catch (RequestException e) {
            // The local record is rebuilt without signature file path or CRC before the exception
            // is rethrown, so that record no longer carries the signature the rejected delta was
            // built against.
            if (e.getErrorCode().equals("DeltaObjectNotAccepted")) {
                assert param.deltaObjectNameBase64 != null;
                logger_.error("The server does not accept our delta object."
                        + " Is there any data lost on the server?");
                // The delta object is not accepted, so the local record is
                // rebuilt without its signature file information.
                NorravioObject newObject = NorravioObject.Builder
                        .fileBuilder(oldObject.getPath(),
                                oldObject.getVersion(),
                                oldObject.getSize(),
                                oldObject.getSHA256HashBase64(),
                                oldObject.getMtime(),
                                oldObject.getCtime())
                        .setLocalNSExAttr(oldObject.getLocalExAttr())
                        .build();
                NorravioRequestHelper.replaceDBRecord(oldObject, newObject);
            }
            // don't catch the exception but forward it
            throw e;
        }
    }

    /**
     * Builds the signature for the local data and stores it with the new record. If writing the
     * record fails after the signature file was created, that file is deleted.
     */
    private void saveFileObject(NorravioObject.Builder nb,
                                File data,
                                NorravioObject oldObject) {
        boolean bSucceed = false;
        RdiffHelper.RdiffSigInfo info = null;
        assert nb.getPath() != null;
        try {
            // generate the signature file and update the record in the database
            // to reflect these changes.
            info = buildSignature(data, nb.getPath());
            nb.setSigFileCRC32(info.getSigFileCRC32()).setSigFilePath(
                    info.getSigFileAbsolutePath());
            NorravioRequestHelper.replaceDBRecord(oldObject, nb.build());
            bSucceed = true;
        } finally {
            // info is null only when buildSignature itself failed, so there is then no signature
            // file to remove.
            if (!bSucceed && info != null) {
                IOUtils.deleteFileQuietly(info.getSigFileAbsolutePath());
            }
        }
    }

    /**
     * Steps run in order: hash the local file, stop if unchanged, upload, update server metadata,
     * then replace the local record. An exception from the upload or metadata step leaves the old
     * record in place.
     */
    public void process(File data,
                        NorravioObject oldObject,
                        FileInfo info) {
        assert oldObject != null;
        if (logger_.isTraceEnabled()) {
            logger_.trace("Process upstream modify file command on "
                    + oldObject.getPath());
        }
        BlockListCalculator calculator = BlockListCalculator.getCalculator(data);
        try {
            calculator.calculate();
        } catch (IOException e) {
            // A failure to read the file is reported as a conflict, not as an I/O error.
            throw new ConflictException("Cannot calculate the block list of file "
                    + oldObject.getPath(), e);
        }
        BlockListName blockListName = calculator.getBlockListName();
        // Both hash and size must match to skip the upload. The record keeps its version and
        // signature file, and only takes the new times.
        if (oldObject.getSHA256HashBase64()
                .equals(blockListName.getSHA256HashBase64())
                && oldObject.getSize() == blockListName.getSize()) {
            // The content is unchanged, so only the times of the local record
            // are refreshed and nothing is uploaded.
            if (logger_.isTraceEnabled()) {
                logger_.trace("The object " + oldObject.getPath() + " is not changed"
                        + " because the hash value remains the same");
            }
            NorravioObject.Builder nb = NorravioObject.Builder
                    .fileBuilder(oldObject.getPath(),
                            oldObject.getVersion(),
                            blockListName.getSize(),
                            blockListName.getSHA256HashBase64(),
                            info.lastModifyTime,
                            info.createTime)
                    .setSigFilePath(oldObject.getSigFileAbsolutePath())
                    .setSigFileCRC32(oldObject.getSigFileCRC32())
                    .setLocalNSExAttr(oldObject.getLocalExAttr());
            NorravioRequestHelper.replaceDBRecord(oldObject, nb.build());
            return;
        }

        // Make sure the file is really updated on the server and obtain the
        // object name of uploaded file.
        SyncResult syncRet = synchronizeFileToServer(oldObject.getPath(),
                data,
                calculator,
                oldObject);
        if (logger_.isTraceEnabled()) {
            logger_.trace(oldObject.getPath()
                    + " is uploaded to server "
                    + (syncRet.isCompressible ? " with " : " without ")
                    + "compression");
        }

        // Path and version for the new record come from the server result, not from oldObject.
        NorravioRequestHelper.UpdateMetaDataResult metaDataResult = synchronizeMetaData(syncRet,
                blockListName,
                oldObject,
                info);

        // The record always holds the local file's size and hash and the times in their original
        // units. The server was sent mtime in seconds.
        NorravioObject.Builder nb = NorravioObject.Builder
                .fileBuilder(metaDataResult.path,
                        metaDataResult.version,
                        blockListName.getSize(),
                        blockListName.getSHA256HashBase64(),
                        info.lastModifyTime,
                        info.createTime);
        // A signature file is built only for an untransformed upload. A transformed object's
        // record carries no signature path or CRC.
        if (syncRet.transformedBlockList == null) {
            saveFileObject(nb, data, oldObject);
        } else {
            // The record keeps the size and hash of the transformed object as
            // local extra attributes.
            logger_.trace("The uploaded object is transformed, so it is different from the object on local disk");
            BlockListName transformedObject = syncRet.transformedBlockList;
            nb.setLocalNSExAttr(new NorravioObject.LocalNSExAttribute(transformedObject.getSize(),
                    transformedObject.getSHA256HashBase64()));
            NorravioRequestHelper.replaceDBRecord(oldObject, nb.build());
        }
    }
}
