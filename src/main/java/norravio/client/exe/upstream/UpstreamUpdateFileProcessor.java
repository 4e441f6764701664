/*
 * Uploads one local file's content to the server, choosing one path in a fixed order. Image files
 * go through a media upload. Other files first try an rdiff delta against the previous version's
 * signature. If that fails, files up to 384KB go up whole and larger ones are sent as a block list
 * whose blocks are uploaded only when the server lacks them. Each data path may gzip into a
 * temporary file, keeps the compressed copy only when the saving passes a size-or-percentage test,
 * and deletes the temporary file afterwards. The outcome is a SyncResult naming any full or delta
 * object created and whether compression helped.
 */
package norravio.client.exe.upstream;

import com.google.common.io.ByteStreams;
import com.google.common.io.Files;
import com.google.common.io.InputSupplier;
import com.google.common.io.OutputSupplier;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import norravio.client.DAO.NorravioObject;
import norravio.client.common.DirectoryUtils;
import norravio.client.common.IOUtils;
import norravio.client.common.LogUtil;
import norravio.client.common.NSSandbox;
import norravio.client.common.NorravioPath;
import norravio.client.common.PartialFileInputStream;
import norravio.client.common.StringUtils;
import norravio.client.common.exceptions.ConflictException;
import norravio.client.common.exceptions.FatalException;
import norravio.client.connection.NorravioRequest;
import norravio.client.disk.BlockListCalculator;
import norravio.client.disk.BlockListName;
import norravio.client.disk.BlockName;
import norravio.client.disk.CompressedFileList;
import norravio.client.helper.HashAlgorithms;
import norravio.client.helper.ImageHelper;
import norravio.client.helper.NorravioRequestHelper;
import norravio.client.helper.RdiffHelper;

import org.apache.log4j.Logger;

import rdiff.RdiffDelta;
import rdiff.RdiffException;

/**
 * Abstract base holding the upload strategies; subclasses reach them through
 * synchronizeFileToServer and buildSignature, and may override wrapStream to change how every
 * outgoing stream is wrapped.
 */
public abstract class UpstreamUpdateFileProcessor {

    private static final Logger logger_ = Logger.getLogger(UpstreamUpdateFileProcessor.class);

    /**
     * A gzipped block is kept when it saves at least this many bytes or more than
     * MIN_BLOCK_COMPRESSION_GAIN_PERCENTAGE percent; see isBlockCompressible.
     */
    public static final long MIN_BLOCK_COMPRESSION_GAIN_SIZE = 32768; // byte
    public static final long MIN_BLOCK_COMPRESSION_GAIN_PERCENTAGE = 10; // percent
    /**
     * Same two-part test for whole files and delta objects in isFileCompressible: a saving of at
     * least 32768 bytes, or above 10 percent of the original, keeps the compressed copy.
     */
    public static final long MIN_FILE_COMPRESSION_GAIN_SIZE = 32768; // byte
    public static final long MIN_FILE_COMPRESSION_GAIN_PERCENTAGE = 10; // percent
    /**
     * A delta larger than this is discarded even when it passes the percentage test, so the upload
     * falls back to a full object or block list.
     */
    public static final long MAX_DELTA_OBJECT_SIZE = 10485760; // 10MB
    /**
     * The delta must shrink the file by at least this percentage; for a 100000-byte file the delta
     * must be at most 70000 bytes.
     */
    public static final long MIN_DELTA_PERCENTAGE_GAIN = 30;
    /**
     * Files at or below this size get no signature in buildSignature, while synchronizeDeltaObject
     * only skips files strictly below it, so a 65536-byte file gets no signature of its own but
     * could still be delta-encoded against an existing one.
     */
    public static final long MIN_DELTA_ENCODING_FILE_SIZE = 65536; // Bytes
    /* 如果当file小的时候(不大于384KB)，直接整个上传 */
    public static final long MAX_FULL_OBJECT_UPLOAD_SIZE = 393216; //384KB
    /**
     * Images at or below this size are always sent through the media upload; larger ones are first
     * checked for an existing block list on the server.
     */
    public static final long MAX_IMAGE_AS_FULL_OBJECT_UPLOAD_SIZE = 163840; // 160KB
    /** 如果JPEG图片不小于MIN_JPEG_SCALE_DOWN（以字节为单位的阈值），则尝试进行缩小 */
    public static final long MIN_JPEG_SCALE_DOWN = 524288;
    /* 缩小JPEG图片时使用的最长边尺寸 */
    public static final int JPEG_SCALE_DOWN_DIMENSION = 1920;
    /**
     * Together with MIN_JPEG_SCALE_DOWN_PERCENTAGE, a scaled image is kept when it saves more than
     * 524288 bytes or more than 40 percent.
     */
    public static final long MIN_JPEG_SCALE_DOWN_GAIN_SIZE = 524288; // 512KB
    /* 只有缩小后减少的比例超过MIN_JPEG_SCALE_DOWN_PERCENTAGE（或减少的大小超过MIN_JPEG_SCALE_DOWN_GAIN_SIZE）才采用缩小后的图片 */
    public static final int MIN_JPEG_SCALE_DOWN_PERCENTAGE = 40;

    /**
     * Every upload stream in this class passes through this hook before it reaches the request
     * helper, so overriding it changes the wrapping for all of them at once.
     */
    protected InputStream wrapStream(InputStream stream) {
        return NorravioRequestHelper.wrapByMeterAndLimiter(stream, true);
    }

    /**
     * Produces the rdiff signature used by later delta uploads. When a ready signature path and a
     * CRC32 other than -1 are supplied, that file is copied instead of recomputed; if the copy
     * fails, control falls through to building. Small files and build errors yield
     * RdiffSigInfo.init(), so an IOException never escapes to the caller.
     */
    protected RdiffHelper.RdiffSigInfo buildSignature(String sameSigFileAbsolutePath,
                                          long sigFileCRC32,
                                          File data,
                                          NorravioPath path) {
        // 如果已经有现成的signature文件，直接复制过来
        if (sigFileCRC32 != -1L && sameSigFileAbsolutePath != null) {
            // A failed copy is only logged as a warning; the method then builds the signature from
            // the data as if no copy had been offered.
            try {
                if (logger_.isTraceEnabled())
                    logger_.trace("Copy the signature for " + path.toNorravioPath());
                String sigFile = RdiffHelper.copySignature(sameSigFileAbsolutePath, path);
                // Pairs the copied file with the CRC32 supplied by the caller rather than
                // recomputing it.
                return new RdiffHelper.RdiffSigInfo(sigFile, sigFileCRC32);
            } catch (IOException e) {
                logger_.warn(LogUtil.throwableToString("Can't copy the same signature file "
                        + sameSigFileAbsolutePath + " because of ", e));
            }
        }

        try {
            long length = data.length();
            if (length <= MIN_DELTA_ENCODING_FILE_SIZE) {
                if (logger_.isTraceEnabled())
                    logger_.trace("The size " + length + " of file " + path.toNorravioPath()
                            + " is too small. We don't build signature files ");
                // The same init() value is returned for a too-small file and for a build failure,
                // so the return value alone does not tell the two apart.
                return RdiffHelper.RdiffSigInfo.init();
            }

            if (logger_.isTraceEnabled())
                logger_.trace("Build the signature for " + path.toNorravioPath());
            return RdiffHelper.buildRdiffSignature(data, path);
        } catch (IOException e) {
            logger_.warn(LogUtil.throwableToString("Can't build the binary signature for file "
                    + path.toNorravioPath() + " because of ", e));
            return RdiffHelper.RdiffSigInfo.init();
        }
    }

    /**
     * Overload with nothing to copy; passing -1L and null disables the copy branch.
     */
    protected RdiffHelper.RdiffSigInfo buildSignature(File data, NorravioPath path) {
        return buildSignature(null, -1L, data, path);
    }

    static class FileInfo {
        public FileInfo() {};
        public long lastModifyTime;
        public long createTime;
    };

    /**
     * Outcome of one synchronization. The methods here set at most one of fullObjectName and
     * deltaObjectName. Both stay null when content went up as blocks or as an image stored under
     * its block list name, was already on the server, or the file is empty.
     */
    static class SyncResult {
        // 压缩后文件是否变小了
        public boolean isCompressible;
        public String fullObjectName;
        public String deltaObjectName;
        public BlockListName transformedBlockList;
    };

    /**
     * 上传delta object
     * @param sandbox 用来保存delta object的sandbox
     * @param deltaData delta object
     * @param size delta object的原始大小
     * @param bytesInStream delta object在流中占的大小,有可能是压缩过的
     * @param method 压缩类型
     * @param urlSafeBase64Md5Sum  delta object的MD5
     */
    public String uploadDeltaObject(NSSandbox sandbox,
                                    File deltaData,
                                    long size,
                                    long bytesInStream,
                                    NorravioRequest.CompressionMethod method,
                                    String urlSafeBase64Md5Sum) {
        // Opens deltaData and hands the wrapped stream to the request helper, returning the name
        // the server gives the delta object. size and bytesInStream differ only when deltaData is
        // a gzip copy.
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(deltaData);
            return NorravioRequestHelper.uploadDeltaObject(sandbox, wrapStream(fis), size,
                    bytesInStream, method, urlSafeBase64Md5Sum);
        } catch (FileNotFoundException e) {
            // A missing file becomes FatalException, unlike the ConflictException thrown for
            // compression and digest failures.
            throw new FatalException("The delta data " + deltaData + " is missing", e);
        } finally {
            // Runs on every outcome, including when the upload itself throws.
            IOUtils.closeQuietly(fis);
        }
    }

    /**
     * Full-object counterpart of the public delta upload, with the same stream handling and
     * FatalException on a missing file.
     */
    private String uploadFullObject(NSSandbox sandbox,
                                    final File data,
                                    final long size,
                                    final long bytesInStream,
                                    final NorravioRequest.CompressionMethod method,
                                    final String urlSafeBase64Md5Sum) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(data);
            return NorravioRequestHelper.uploadFullObject(sandbox, wrapStream(fis), size,
                    bytesInStream, method, urlSafeBase64Md5Sum);
        } catch (FileNotFoundException e) {
            throw new FatalException("The full object data " + data + " is missing", e);
        } finally {
            IOUtils.closeQuietly(fis);
        }
    }

    /**
     * Gzips everything the supplier yields into a new temporary file in the client temp directory
     * and returns it; the caller owns that file and must delete it. Failure to create the file
     * throws FatalException; an IOException while copying deletes the partial file and throws
     * ConflictException.
     */
    private File compressData(InputSupplier<InputStream> data) {
        final File result;
        boolean bSucceed = false;
        try {
            result = File.createTempFile("Syncing", "compressed",
                    DirectoryUtils.NORRAVIO_TMP_DIR);
        } catch (IOException e) {
            throw new FatalException("Cannot create temporary file", e);
        }

        try {
            // Guava's supplier-based copy opens and closes both ends itself. Closing the
            // GZIPOutputStream writes the gzip trailer, so the length read by callers afterwards
            // is the final compressed size.
            ByteStreams.copy(data, new OutputSupplier<OutputStream>() {
                @Override
                public OutputStream getOutput() throws IOException {
                    return new GZIPOutputStream(
                            new FileOutputStream(result));
                }
            });
            // Set only after the copy finishes, so the finally below keeps the file only on
            // success.
            bSucceed = true;
            return result;
        } catch (IOException e) {
            throw new ConflictException("Can not compress the data", e);
        } finally {
            if (bSucceed == false) {
                IOUtils.deleteFileQuietly(result);
            }
        }
    }
    /**
     * File-based convenience: a fresh FileInputStream is opened when the copy asks for input.
     */
    private File compressData(final File data) {
        return compressData(new InputSupplier<InputStream>() {
            @Override
            public InputStream getInput() throws IOException {
                return new FileInputStream(data);
            }
        });

    }

    /**
     * True when gzip saves a positive amount that is either at least 32768 bytes or above 10
     * percent of origSize. Example: 100000 to 92000 saves 8000, or 8 percent, so false; 100000 to
     * 85000 saves 15 percent, so true. The early return also keeps origSize above zero when the
     * division runs.
     */
    private boolean isFileCompressible(long origSize, long afterSize) {
        long delta = origSize - afterSize;
        if (delta <= 0)
            return false;

        // Integer division truncates, so a 10.9 percent saving counts as 10 and is rejected when
        // it is also under 32768 bytes.
        if ((delta < MIN_FILE_COMPRESSION_GAIN_SIZE)
                && ((delta * 100 / origSize) <= MIN_FILE_COMPRESSION_GAIN_PERCENTAGE))
            return false;
        return true;
    }

    /**
     * 上传delta object
     * @param sandbox 用于保存delta的sandbox
     * @param deltaData delta object
     * @param method 不能使用DEFLATE,会自动检查是否要压缩
     */
    private SyncResult uploadDeltaObject(NSSandbox sandbox,
                                         File deltaData,
                                         NorravioRequest.CompressionMethod method) {
        // Uploads one delta file and records its server name. The MD5 is always taken over the
        // uncompressed delta, so the same digest is sent whether or not the gzip copy is used.
        // With GZIP, the compressed copy is used only if isFileCompressible accepts it; otherwise
        // the raw file goes with method NONE.
        SyncResult result = new SyncResult();
        long origSize = deltaData.length();
        if (logger_.isTraceEnabled())
            logger_.trace("try to upload delta object with size " + origSize);
        String urlSafeBase64Md5sum;
        try {
            // The digest is URL-safe Base64 encoded for the request.
            byte[] bytes = Files.getDigest(deltaData, HashAlgorithms.getMD5Digest());
            urlSafeBase64Md5sum = StringUtils.bytesToURLSafeBase64String(bytes);
        } catch (IOException e) {
            throw new ConflictException("Can not get md5 digest of delta object", e);
        }
        // DEFLATE and unknown methods throw IllegalArgumentException after the digest but before
        // any upload.
        switch (method) {
        case NONE:
            result.isCompressible = false;
            result.deltaObjectName = uploadDeltaObject(sandbox,
                                                       deltaData,
                                                       origSize,
                                                       origSize,
                                                       method,
                                                       urlSafeBase64Md5sum);
            return result;
        case GZIP:
            File tmpFile = null;
            try {
                tmpFile = compressData(deltaData);
                // The compressed length is passed as bytesInStream, while origSize stays the
                // declared size.
                long afterSize = tmpFile.length();
                if (logger_.isTraceEnabled())
                    logger_.trace("Compress the delta object from " + origSize + " to " + afterSize);
                if (isFileCompressible(origSize, afterSize)) {
                    result.isCompressible = true;
                    if (logger_.isTraceEnabled())
                        logger_.trace("Upload delta object with compression");
                    result.deltaObjectName = uploadDeltaObject(sandbox,
                                                               tmpFile,
                                                               origSize,
                                                               afterSize,
                                                               method,
                                                               urlSafeBase64Md5sum);
                } else {
                    // Falls back to the raw file and forces NONE, so the declared method matches
                    // the bytes actually sent.
                    result.isCompressible = false;
                    if (logger_.isTraceEnabled())
                        logger_.trace("Upload delta object without compression");
                    result.deltaObjectName = uploadDeltaObject(sandbox,
                                                               deltaData,
                                                               origSize,
                                                               origSize,
                                                               NorravioRequest.CompressionMethod.NONE,
                                                               urlSafeBase64Md5sum);
                }
                return result;
            } finally {
                // Removes the gzip copy on every outcome, including exceptions from the upload.
                IOUtils.deleteFileQuietly(tmpFile);
            }
        case DEFLATE:
            throw new IllegalArgumentException("Please use GZIP compression to upload object");
        default:
            throw new IllegalArgumentException("Unknow compression method " + method);
        }
    }

    /** 尝试缩小JPEG格式的图片以加快同步 */
    private File scaleDownJPEG(File jpeg) {
        // Returns a smaller JPEG for upload, or null. It returns null for files under 524288
        // bytes, when ImageHelper gives no result, or when the gain is neither above 524288 bytes
        // nor above 40 percent. A returned file belongs to the caller. Example: 2000000 to 1300000
        // saves 700000, so it is taken; 600000 to 400000 saves 33 percent, so it is rejected.
        long origSize = jpeg.length();
        /* 仅当JPEG图片不小于MIN_JPEG_SCALE_DOWN时进行缩小 */
        if (origSize < MIN_JPEG_SCALE_DOWN) {
            return null;
        }

        boolean isScaledDown = false;
        File scaledJpeg = null;
        try {
            scaledJpeg = ImageHelper.scaleDownJPEG(jpeg, JPEG_SCALE_DOWN_DIMENSION);
            /* 没有生成缩小的图片，则不进行缩小 */
            if (scaledJpeg == null) {
                return null;
            }
            long afterSize = scaledJpeg.length();
            long delta = origSize - afterSize;
            if (logger_.isTraceEnabled())
                logger_.trace("The image size before scale down is " + origSize + " while after scale down it is "
                        + afterSize);
            // Rejects only when the byte saving and the percentage are both at or under their
            // limits; exceeding either one is enough to keep the image.
            if ((delta <= MIN_JPEG_SCALE_DOWN_GAIN_SIZE)
                    && ((delta * 100 / origSize) <= MIN_JPEG_SCALE_DOWN_PERCENTAGE)) {
                if (logger_.isTraceEnabled())
                    logger_.trace("Do not take the scaled down JPEG image");
            } else {
                isScaledDown = true;
                if (logger_.isTraceEnabled())
                    logger_.trace("Take the scaled down JPEG image");
            }
        } finally {
            // The scaled file is deleted unless it is about to be returned; this also covers a
            // helper exception after the file was made.
            if (!isScaledDown) {
                IOUtils.deleteFileQuietly(scaledJpeg);
            }
        }
        return isScaledDown ? scaledJpeg : null;
    }

    private SyncResult synchronizeImage(NSSandbox sandbox,
                                        ImageHelper.EImageMagick magick,
                                        File data,
                                        BlockListName blockListName) {
        // Sends an image whole through the media upload, never compressing it. Images over 160KB
        // whose block list already exists on the server are skipped, returning an empty result. If
        // the name the server returns differs from the block list's Base64 name, it is recorded as
        // fullObjectName; otherwise the image stays under its block list name.
        if (logger_.isTraceEnabled())
            logger_.trace("Upload the file as image file, it's magick is " + magick);
        assert magick != ImageHelper.EImageMagick.UNKNOWN;
        SyncResult result = new SyncResult();
        result.isCompressible = false;
        // The short-circuit && means smaller images never trigger the existence call and are
        // always uploaded.
        if (blockListName.getSize() > MAX_IMAGE_AS_FULL_OBJECT_UPLOAD_SIZE
                && NorravioRequestHelper.checkBlockListExists(sandbox, blockListName.getNameBase64())) {
            if (logger_.isTraceEnabled())
                logger_.trace("The image file exists on norravio");
            return result;
        }
        FileInputStream fis = null;
        File scaledJPEG = null;
        try {
            fis = new FileInputStream(data);
            // The declared size comes from the block list name, which synchronizeFileToServer
            // asserts equals data.length().
            long size = blockListName.getSize();
            String name = NorravioRequestHelper.uploadMMediaFile(sandbox,
                                                                  wrapStream(fis),
                                                                  size,
                                                                  blockListName.getNameURLSafeBase64());
            // The reply is compared to the standard Base64 form of the name, although the URL-safe
            // form was sent with the upload.
            if (!name.equals(blockListName.getNameBase64())) {
                if (logger_.isTraceEnabled()) {
                    logger_.trace("The server stores the image file as full object");
                 }
                result.fullObjectName = name;
             } else
                if (logger_.isTraceEnabled()) {
                    logger_.trace("The server stores the image file as block list");
                 }
        } catch (FileNotFoundException e) {
            throw new FatalException("The file " + data + " is missing", e);
        } finally {
            IOUtils.closeQuietly(fis);
            IOUtils.deleteFileQuietly(scaledJPEG);
        }
         return result;
    }

    /**
     * Tries to send data as an rdiff delta against oldObject's stored signature. It returns a
     * result with a null deltaObjectName, telling the caller to fall back, in several cases: no
     * old object or signature, a CRC32 of -1, a differing server copy, a missing signature file, a
     * file under 64KB, a gain under 30 percent, a delta over 10MB, or a failed delta build.
     */
    private SyncResult synchronizeDeltaObject(File data,
                                              NorravioObject oldObject) {
        // 如果有签名文件则进行delta
        SyncResult result = new SyncResult();
        if ((oldObject != null)
                && oldObject.getSigFileAbsolutePath() != null
                && oldObject.getSigFileCRC32() != -1L) {
            // When the server copy differs from the local basis, no delta is attempted at all and
            // the caller falls back to another upload path.
            if(oldObject.isServerObjectDifferent()){
                if (logger_.isTraceEnabled())
                    logger_.trace("The object on local disk is different from the object uploaded to the server."
                    		+ " So we should do delta encoding on this version as the signature is generated from the local object,"
                    		+ " instead of the object uploaded to the server");
                return result;
            }
            File sigFile = new File(oldObject.getSigFileAbsolutePath());
            if (!sigFile.isFile()) {
                if (logger_.isTraceEnabled())
                    logger_.trace("The basis signature doesn't exist, "
                            + " so we don't do delta encoding");
                return result;
            }

            // Types that CompressedFileList marks as already compressed get NONE; others get GZIP,
            // which uploadDeltaObject still drops if gzip does not pay off.
            NorravioRequest.CompressionMethod method = !CompressedFileList.isFileCompressed(oldObject.getPath()) ?
                    NorravioRequest.CompressionMethod.GZIP
                    : NorravioRequest.CompressionMethod.NONE;

            File deltaObject;
            long origSize = data.length();

            if (origSize < MIN_DELTA_ENCODING_FILE_SIZE) {
                if (logger_.isTraceEnabled())
                    logger_.trace("The size of file: " + origSize
                            + " is too small, so we don't do delta encoding");
                return result;
            }

            try {
                // Created only after the cheap checks, so early returns leave no temp file; the
                // finally below deletes it on every later path.
                deltaObject = File.createTempFile("Syncing", "delta",
                        DirectoryUtils.NORRAVIO_TMP_DIR);
            } catch (IOException e) {
                throw new FatalException("Cannot create temp file", e);
            }
            try {
                // The delta is built against the stored signature, using that signature's CRC32;
                // the other arguments are fixed.
                RdiffDelta rdelta = new RdiffDelta(oldObject.getSigFileCRC32(),
                        8096, false);
                rdelta.build(sigFile, data, deltaObject);
                long size = deltaObject.length();
                long delta = origSize - size;
                // Example: a 200000-byte file with a 150000-byte delta saves 25 percent, under 30,
                // so the delta is dropped; a 120000-byte delta saves 40 percent and goes on.
                // Testing delta <= 0 first keeps origSize positive for the division.
                if (delta <= 0 || (delta * 100 / origSize < MIN_DELTA_PERCENTAGE_GAIN)) {
                    if (logger_.isTraceEnabled())
                        logger_.trace("Delta encoding just brings marginal benifit: " + delta + " . So we give it up");
                    return result;
                }
                // Having passed the 30 percent test, the delta is at most about 70 percent of the
                // file, so this limit only applies to files above roughly 15MB.
                if (size > MAX_DELTA_OBJECT_SIZE) {
                    if (logger_.isTraceEnabled())
                        logger_.trace("The delta object is too big: " + size + " . Don't take the delta encoding approach");
                    return result;
                }
                // Uploads into the sandbox of oldObject's path; the new data is assumed to belong
                // to the same sandbox.
                result = uploadDeltaObject(oldObject.getPath().getSandbox(), deltaObject, method);
                if (logger_.isTraceEnabled())
                    logger_.trace("The delta object has been uploaded to norravio successfully");
                return result;
            } catch (RdiffException e) {
                logger_.info(LogUtil.throwableToString("We can not build the binary delta data", e));
                // An rdiff failure also deletes the signature file. Later syncs of this object
                // then fail the isFile check above and skip delta until a new signature exists.
                RdiffHelper.deleteSignatureQuietly(sigFile);
                return result;
            } catch (IOException e) {
                // Plain I/O failures keep the signature and just fall back.
                logger_.info(LogUtil.throwableToString("We can't calculate binary delta data", e));
                return result;
            } finally {
                IOUtils.deleteFileQuietly(deltaObject);
            }
        } else {
            if (logger_.isTraceEnabled())
                logger_.trace("The basis signature doesn't exist, "
                        + " so we don't do delta encoding");
            return result;
        }
    }

    /**
     * Uploads the whole file as one full object and returns its server name in fullObjectName.
     * Files not listed in CompressedFileList are gzipped to a temp file, and the compressed copy
     * is sent only when isFileCompressible accepts the saving. The MD5 is always of the
     * uncompressed file.
     */
    private SyncResult uploadFullObject(NorravioPath path, File fullObject) {
        SyncResult result = new SyncResult();
        if (logger_.isTraceEnabled()) {
            logger_.trace("Upload full object...");
        }
        NorravioRequest.CompressionMethod method = !CompressedFileList.isFileCompressed(path) ? NorravioRequest.CompressionMethod.GZIP
                : NorravioRequest.CompressionMethod.NONE;
        String urlSafeBase64Md5sum;
        try {
            byte[] bytes = Files.getDigest(fullObject, HashAlgorithms.getMD5Digest());
            urlSafeBase64Md5sum = StringUtils.bytesToURLSafeBase64String(bytes);
        } catch (IOException e) {
            throw new ConflictException("Can not get md5 digest of delta object", e);
        }
        long origSize = fullObject.length();
        switch (method) {
        case NONE:
            result.fullObjectName = uploadFullObject(path.getSandbox(),
                                                     fullObject,
                                                     origSize,
                                                     origSize,
                                                     method,
                                                     urlSafeBase64Md5sum);
            result.isCompressible = false;
            return result;
        case GZIP:
            File tmpFile = null;
            try {
                tmpFile = compressData(fullObject);
                long afterSize = tmpFile.length();
                if (logger_.isDebugEnabled())
                    logger_.trace("Compress the full file from " + origSize + " to " + afterSize);

                if (isFileCompressible(origSize, afterSize)) {
                    result.isCompressible = true;
                    if (logger_.isDebugEnabled()) {
                        logger_.trace("Upload full object with compression");
                    }
                    result.fullObjectName = uploadFullObject(path.getSandbox(),
                                                             tmpFile,
                                                             origSize,
                                                             afterSize,
                                                             method,
                                                             urlSafeBase64Md5sum);
                } else {
                    result.isCompressible = false;
                    if (logger_.isDebugEnabled()) {
                        logger_.trace("Upload full object without compression");
                    }
                    // The raw file goes with NONE, so the declared compression matches the bytes
                    // sent.
                    result.fullObjectName = uploadFullObject(path.getSandbox(),
                                                             fullObject,
                                                             origSize,
                                                             origSize,
                                                             NorravioRequest.CompressionMethod.NONE,
                                                             urlSafeBase64Md5sum);
                }
                return result;
            } finally {
                // The gzip copy is removed on every outcome.
                IOUtils.deleteFileQuietly(tmpFile);
            }
        case DEFLATE:
            throw new IllegalArgumentException("Please use GZIP compression to upload object");
        default:
            throw new IllegalArgumentException("Unknow compression method " + method);
        }
    }

    private SyncResult synchronizeFullObject(NorravioPath path, File fullObject) {
        if (logger_.isTraceEnabled())
            logger_.trace("file " + path + " is not in norravio. "
                    + " Try to upload it as full object");
        return uploadFullObject(path, fullObject);
    }

    /**
     * 上传数据块
     * @param blockData 数据块，可能是压缩过的
     * @param bytesInStream block在流中所占用的大小
     * @param blockNameURLSafeBase64 block的名字
     */
    public void uploadBlockData(NSSandbox sandbox,
                                InputSupplier<InputStream> blockData,
                                long bytesInStream,
                                String blockNameURLSafeBase64,
                                NorravioRequest.CompressionMethod method) {
        // Opens the block's stream from the supplier, sends it wrapped and closes it in finally;
        // any IOException in the try becomes FatalException. bytesInStream must equal what the
        // supplier yields, which is the compressed length when a gzip copy is passed.
        InputStream is = null;
        try {
            is = blockData.getInput();
            NorravioRequestHelper.uploadBlock(sandbox,
                                              wrapStream(is),
                                              bytesInStream,
                                              blockNameURLSafeBase64,
                                              method);
        } catch (IOException e) {
            throw new FatalException("The block data " + blockData + " can not be read", e);
        } finally {
            IOUtils.closeQuietly(is);
        }
    }

    /**
     * Same rule as isFileCompressible, using the block thresholds, which have the same values
     * (32768 bytes, 10 percent).
     */
    private boolean isBlockCompressible(long origSize, long afterSize) {
        long delta = origSize - afterSize;
        if (delta <= 0)
            return false;

        if ((delta < MIN_BLOCK_COMPRESSION_GAIN_SIZE)
                && ((delta * 100 / origSize) <= MIN_BLOCK_COMPRESSION_GAIN_PERCENTAGE))
            return false;
        return true;
    }

    /**
     * Uploads one block under its content name. With GZIP, the supplier is read once into a gzip
     * temp file. If isBlockCompressible accepts it, the block is sent from that file with the
     * compressed size; otherwise the supplier is opened again to send raw bytes with NONE. The
     * block name is the same in both cases.
     */
    private SyncResult uploadBlock(NSSandbox sandbox,
                                   final InputSupplier<InputStream> blockData,
                                   final long size,
                                   String urlSafeBase64BlockName,
                                   NorravioRequest.CompressionMethod method) {
        SyncResult result = new SyncResult();
        if (logger_.isTraceEnabled())
            logger_.trace("Block is not in server, try to upload block...");
        switch (method) {
        case NONE:
            result.isCompressible = false;
            uploadBlockData(sandbox, blockData, size, urlSafeBase64BlockName, method);
            return result;
        case GZIP:
            File tmpFile = null;
            try {
                tmpFile = compressData(blockData);
                long afterSize = tmpFile.length();
                if (logger_.isTraceEnabled())
                    logger_.trace("Compress the block from " + size + " to " + afterSize);

                if (isBlockCompressible(size, afterSize)) {
                    result.isCompressible = true;
                    // Held in a final local so the anonymous supplier can reopen the compressed
                    // file; it is read within this call, before the finally deletes it.
                    final File compressedFiel = tmpFile;
                    if (logger_.isTraceEnabled())
                        logger_.trace("Upload the block with compression");
                    uploadBlockData(sandbox, new InputSupplier<InputStream>() {
                        @Override
                        public InputStream getInput() throws IOException {
                            return new FileInputStream(compressedFiel);
                        }
                    }, afterSize, urlSafeBase64BlockName, method);
                } else {
                    result.isCompressible = false;
                    if (logger_.isTraceEnabled())
                        logger_.trace("Upload the block without compression");
                    uploadBlockData(sandbox, blockData, size, urlSafeBase64BlockName,
                            NorravioRequest.CompressionMethod.NONE);
                }
                return result;
            } finally {
                // The gzip copy is deleted after the upload on every outcome.
                IOUtils.deleteFileQuietly(tmpFile);
            }
        case DEFLATE:
            throw new IllegalArgumentException("Please use GZIP compression to upload object");
        default:
            throw new IllegalArgumentException("Unknow compression method " + method);
        }
    }

    /**
     * Measures whether gzip would help the whole file without uploading anything.
     * Already-compressed types and files under 32768 bytes return false at once. Otherwise the
     * file is compressed to a temp file only to compare sizes, and that file is then deleted.
     */
    private boolean isFileCompressible(NorravioPath path, File data) {
        if (CompressedFileList.isFileCompressed(path)) {
            return false;
        }

        long origSize = data.length();
        if (origSize < MIN_FILE_COMPRESSION_GAIN_SIZE) {
            return false;
        }

        File tmpFile = null;
        try {
            tmpFile = compressData(data);
            long afterSize = tmpFile.length();
            return isFileCompressible(origSize, afterSize);
        } finally {
            IOUtils.deleteFileQuietly(tmpFile);
        }
    }

    /**
     * Uploads a file as a block list. If the server already has the list, nothing is sent and
     * isCompressible comes from a local trial compression. Otherwise each block is read from its
     * offset in data and uploaded if the server lacks it. The list entity is uploaded last under
     * its URL-safe name, and isCompressible is true if any uploaded block went compressed.
     */
    private SyncResult synchronizeBlockList(NorravioPath path,
                                            final File data,
                                            BlockListCalculator calculator) {
        SyncResult result = new SyncResult();
        assert calculator.getBlockLists().size() > 0;
        NSSandbox sandbox = path.getSandbox();
        BlockListName blockListName = calculator.getBlockListName();
        boolean isBlockListExists = NorravioRequestHelper.checkBlockListExists(sandbox,
                        blockListName.getNameBase64());
        boolean isCompressible = false;

        // 若压缩过了就不要压缩了
        NorravioRequest.CompressionMethod method = !CompressedFileList.isFileCompressed(path) ?
                NorravioRequest.CompressionMethod.GZIP :
                NorravioRequest.CompressionMethod.NONE;

        if (!isBlockListExists) {
            if (logger_.isTraceEnabled())
                logger_.trace("Block list of file " + path + " is not in norravio, "
                        + "try to upload blocks to norravio...");

            // Blocks must be in file order, with sizes that add up to the file, because offsets
            // come from running sums. Example: with sizes 100 and 50, the blocks read [0,100) and
            // [100,150).
            List<BlockName> blockList = calculator.getBlockLists();
            boolean isSingleBlock = (blockList.size() == 1);
            long syncedSize = 0L;
            for (BlockName block : blockList) {
                if (logger_.isTraceEnabled())
                    logger_.trace("Try to upload block ["
                            + syncedSize
                            + ","
                            + (syncedSize + block.getSize()) + ")");
                // Copied into finals for the anonymous supplier; each supplier reads only its own
                // byte range through PartialFileInputStream.
                final long offset = syncedSize;
                final long size = block.getSize();
                // A single-block file skips the per-block existence call and always uploads its
                // block.
                if (isSingleBlock
                        || !NorravioRequestHelper.checkBlockExists(sandbox, block.getNameBase64())) {
                    SyncResult blockResult = uploadBlock(sandbox,
                                                         new InputSupplier<InputStream>() {
                                                             @Override
                                                             public InputStream getInput() throws IOException {
                                                                 return new PartialFileInputStream(data,
                                                                                                   offset,
                                                                                                   size);
                                                             }
                                                         },
                                                         size,
                                                         block.getNameURLSafeBase64(),
                                                         method);
                    // ORed across uploaded blocks; blocks the server already had do not affect the
                    // flag.
                    isCompressible = blockResult.isCompressible || isCompressible;
                } else {
                    if (logger_.isTraceEnabled())
                        logger_.trace("Block exists, seek for the next block...");
                }
                syncedSize += size;
            }
            result.isCompressible = isCompressible;
            String blockListEntity = calculator.getBlockListEntity();
            assert blockListEntity != null;
            // Posted only after the loop, so an exception while uploading a block means no block
            // list is sent.
            NorravioRequestHelper.uploadBlockList(sandbox, blockListEntity,
                    blockListName.getNameURLSafeBase64());
        } else {
            if (logger_.isTraceEnabled())
                logger_.trace("Block list exists in norravio.");
            // No block was uploaded here to learn the flag from, so it is found by compressing the
            // file locally.
            result.isCompressible = isFileCompressible(path, data);
        }
        return result;
    }

    /**
     * Overload without a previous version, so the delta path always falls back.
     */
    protected SyncResult synchronizeFileToServer(NorravioPath path,
                                                 File data,
                                                 BlockListCalculator calculator) {
        return synchronizeFileToServer(path, data, calculator, null);
    }

    /**
     * Entry point that picks the upload strategy. Empty files return at once with nothing
     * uploaded. Non-empty images go only through synchronizeImage. Others try a delta first; with
     * no delta name back, files up to 393216 bytes go as one full object and larger ones as a
     * block list. The calculator must already describe data, since its block list name supplies
     * the size.
     */
    protected SyncResult synchronizeFileToServer(NorravioPath path,
                                                 File data,
                                                 BlockListCalculator calculator,
                                                 NorravioObject oldObject) {
        if (logger_.isTraceEnabled())
            logger_.trace("Prepare Uploading file " + path + " to server...");

        long size = calculator.getBlockListName().getSize();
        // Checked only when assertions are enabled.
        assert (data.length() == size);
        if (size > 0) {
            ImageHelper.EImageMagick magick = ImageHelper.detectImageMagick(path, data);
            if (magick != ImageHelper.EImageMagick.UNKNOWN) {
                return synchronizeImage(path.getSandbox(), magick, data, calculator
                        .getBlockListName());
            }
            // 先delta，若失败再full object
            SyncResult result = synchronizeDeltaObject(data, oldObject);
            // A null delta name covers every fallback case in synchronizeDeltaObject, including a
            // null oldObject.
            if (result.deltaObjectName != null)
                return result;
            // <=384KB文件则直接上传全部
            if (size <= MAX_FULL_OBJECT_UPLOAD_SIZE) {
                // Example: a 393216-byte file goes up as a full object, while 393217 bytes goes to
                // the block list.
                return synchronizeFullObject(path, data);
            }
            // block list机制
            return synchronizeBlockList(path, data, calculator);
        } else {
            // 空文件是不需要压缩的
            SyncResult result = new SyncResult();
            // Zero-length files are not uploaded; the result carries no object name.
            result.isCompressible = false;
            return result;
        }
    }
}
