/*
 * Hands out read streams over temporary snapshot copies of local files so that several peers can
 * download the same content at once. A snapshot is keyed by its NorravioObject in a map and
 * carries a reference count. acquireFileStream reuses a live snapshot or copies a matching file
 * into a new one. Closing the returned stream calls releaseFileStream, which decrements the count.
 * When the count reaches zero, deletion is scheduled 15 seconds later and goes ahead only if
 * nobody has re-acquired the snapshot. All map and count changes happen under the singleton's
 * monitor.
 */
package norravio.client.lansync.server;

import com.google.common.base.Preconditions;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.NotThreadSafe;
import net.jcip.annotations.ThreadSafe;

import norravio.client.DAO.NorravioObject;
import norravio.client.common.BackgroundExecutor;
import norravio.client.common.DirectoryUtils;
import norravio.client.common.IOUtils;
import norravio.client.common.TimerTaskExecutor;
import norravio.client.common.exceptions.FatalException;

import org.apache.log4j.Logger;

@ThreadSafe
public class GetFileExecutorContext {
    private static final Logger logger_ = Logger.getLogger(GetFileExecutorContext.class);

    /**
     * One snapshot of an object's file and the number of open streams over it; the count starts at
     * 1 because it is created for the stream about to be returned.
     */
    @NotThreadSafe
    private class TransmitFile {
        private NorravioObject norravioObject_;
        private int refCount_;
        private File tmpFile_;

        TransmitFile(NorravioObject norravioObject, File tmpFile) {
            Preconditions.checkNotNull(tmpFile);
            Preconditions.checkNotNull(norravioObject);
            norravioObject_ = norravioObject;
            refCount_ = 1;
            tmpFile_ = tmpFile;
        }

        @GuardedBy("GetFileExecutorContext.this")
        void incrRefCount() {
            Preconditions.checkState(refCount_ >= 0, "Reference count should never be negative value");
            refCount_++;
        }

        @GuardedBy("GetFileExecutorContext.this")
        void decrRefCount() {
            Preconditions.checkState(refCount_ > 0);
            // Example: two peers open streams (count 2), and both close (count 0); a task fires 15
            // seconds later. If a third peer acquired the snapshot in between, the count is 1 and
            // the file stays.
            if (--refCount_ == 0) {
                // Keep the snapshot for a while so that follow-up requests can reuse it
                TimerTaskExecutor.instance().schedule(new Runnable() {
                    @Override
                    public void run() {
                        BackgroundExecutor.instance().execute(new Runnable() {
                            @Override
                            public void run() {
                                // The timer callback only submits work; the check, map removal and
                                // delete run on BackgroundExecutor while holding the context lock,
                                // the same lock acquireFileStream uses.
                                synchronized (GetFileExecutorContext.this) {
                                    // The delete happens only if this call removed the map entry,
                                    // so a snapshot already dropped from the map is not deleted
                                    // twice here.
                                    if (refCount_ == 0
                                            && transmitFiles_.remove(getNorravioObject()) != null) {
                                        getTmpFile().delete();
                                    }
                                }
                            }
                        });
                    }
                } , 15, TimeUnit.SECONDS);
            }
        }

        File getTmpFile() {
            return tmpFile_;
        }

        NorravioObject getNorravioObject() {
            return norravioObject_;
        }
    }

    /**
     * Lookups depend on NorravioObject's equals and hashCode, so requests that resolve to an equal
     * object share one snapshot.
     */
    @GuardedBy("this")
    private final Map<NorravioObject, TransmitFile> transmitFiles_ = new HashMap<>();

    /**
     * A FileInputStream over a snapshot that returns its reference exactly once when closed.
     */
    @NotThreadSafe
    public class LANSyncTransmitFileInputStream extends FileInputStream {
        private final TransmitFile tf_;
        private boolean bClosed_;

        public LANSyncTransmitFileInputStream(TransmitFile tf) throws FileNotFoundException {
            super(tf.getTmpFile());
            Preconditions.checkNotNull(tf);
            tf_ = tf;
        }

        @Override
        public void close() throws IOException {
            // The flag makes repeated close calls harmless, so the reference count is decremented
            // only once per stream.
            if (bClosed_) return;
            bClosed_ = true;
            try {
                super.close();
            } finally {
                // In finally so the reference is released even if closing the underlying file
                // throws.
                releaseFileStream(tf_);
            }
        }

        public NorravioObject getNorravioObject() {
            return tf_.getNorravioObject();
        }
    }

    private static final class SingletonHolder {
        private static final GetFileExecutorContext instance_ = new GetFileExecutorContext();
    }

    public static GetFileExecutorContext instance() {
        return SingletonHolder.instance_;
    }

    /**
     * Copies the whole source file while the caller holds the context lock, so other acquires and
     * releases wait for the copy.
     */
    @GuardedBy("this")
    private File snapshotFile(File src) {
        File snapShot;
        try {
            // Failing to create the temporary file is treated as fatal, unlike a failed copy,
            // which only yields null.
            snapShot = File.createTempFile("LANSync", "Snapshot", DirectoryUtils.NORRAVIO_TMP_DIR);
        } catch (IOException ex) {
            throw new FatalException("Can not create the temporary file", ex);
        }

        boolean bSucceed = false;
        try {
            Files.copy(src, snapShot);
            bSucceed = true;
            return snapShot;
        } catch (IOException e) {
            // A partial copy is deleted in the finally block below, and null tells the caller to
            // try the next candidate.
            logger_.warn("Can not snapshot the file", e);
        } finally {
            if (!bSucceed) {
                IOUtils.deleteFileQuietly(snapShot);
            }
        }

        return null;
    }

    /**
     * Returns null when noList is empty, when no object's file still matches on disk, or when
     * every snapshot attempt fails or throws IOException.
     */
    public synchronized LANSyncTransmitFileInputStream acquireFileStream(List<NorravioObject> noList) {
        boolean bSucceed = false;
        File tmpFile = null;
        TransmitFile tf;
        try {

            // First pass: any existing snapshot for an object in the list wins, in list order,
            // with no disk access.
            for (NorravioObject no : noList) {
                Preconditions.checkState(!no.isDir(), "Why the passed in object is a directory?");
                tf = transmitFiles_.get(no);
                if (tf != null) {
                    tf.incrRefCount();
                    bSucceed = true;
                    if (logger_.isTraceEnabled()) {
                        logger_.trace("Acquire an existing file stream for " + no.getPath());
                    }
                    return new LANSyncTransmitFileInputStream(tf);
                }
            }

            // Second pass: the first object whose file on disk still matches the object (isSame)
            // is copied into a new snapshot and registered in the map.
            for (NorravioObject no : noList) {
                File src = no.getPath().toAbsolutePath();
                if (no.isSame(src)) {
                    tmpFile = snapshotFile(src);
                    if (tmpFile != null) {
                        if (logger_.isTraceEnabled()) {
                            logger_.trace("Acquire a new file stream for " + no.getPath());
                        }

                        TransmitFile newTf = new TransmitFile(no, tmpFile);
                        transmitFiles_.put(no, newTf);
                        bSucceed = true;
                        return new LANSyncTransmitFileInputStream(newTf);
                    }
                }
            }
        } catch (IOException e) {
            logger_.warn("Can not acquire the file stream", e);
        } finally {
            // Deletes a snapshot only when the method did not reach a success point.
            if (!bSucceed && tmpFile != null) {
                tmpFile.delete();
            }
        }

        return null;
    }

    /**
     * Synchronized so that decrRefCount runs under the context lock its GuardedBy annotation
     * requires.
     */
    private synchronized void releaseFileStream(TransmitFile tf) {
        tf.decrRefCount();
    }
}
