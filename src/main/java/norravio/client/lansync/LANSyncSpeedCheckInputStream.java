/*
 * Wraps an input stream and fails a read with LANSyncSpeedBelowLimitException once the average
 * throughput drops below a bytes-per-second floor. Throughput is measured only over time spent
 * inside the wrapped stream's read calls. Each successful read passes its byte count and duration
 * to checkRate, which re-evaluates at most once per accumulated second.
 */
package norravio.client.lansync;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe
class LANSyncSpeedCheckInputStream extends FilterInputStream {
    private final long limitBytesPerSecond_;

    private long totalBytes_;
    /**
     * Sum of the time spent inside underlying reads; time between calls is not counted.
     */
    private long elapsedNanos_;
    private long lastCheckedNanos_;// start from 0

    LANSyncSpeedCheckInputStream(InputStream is, long limitBytesPerSecond) {
        super(is);
        limitBytesPerSecond_ = limitBytesPerSecond;
    }

    private void checkRate(long start, long end, int count) throws LANSyncSpeedBelowLimitException {
        totalBytes_ += count;
        elapsedNanos_ += end - start;

        // we only check the rate every second
        if (elapsedNanos_ - lastCheckedNanos_ < TimeUnit.SECONDS.toNanos(1)) {
            return;
        }

        // Records where this evaluation happened so the next one waits for another full second of
        // read time.
        lastCheckedNanos_ = elapsedNanos_;

        long elaspedSeconds = TimeUnit.NANOSECONDS.toSeconds(elapsedNanos_);
        if (elaspedSeconds > 0) {
            // Integer division by whole seconds: 3000 bytes over 1.5 s gives 1 second and a rate
            // of 3000, which throws if the limit is 4000.
            long rate = totalBytes_ / elaspedSeconds;

            if (rate < limitBytesPerSecond_) {
                throw new LANSyncSpeedBelowLimitException("The traffic rate is " + rate + " bytes/second while the limit is "
                        + limitBytesPerSecond_);
            }
        }
    }

    @Override
    public int read() throws IOException {
        long start = System.nanoTime();
        int readByte = super.read();

        // End of stream (-1) is not counted, so it never triggers a check.
        if (readByte != -1) {
            long end = System.nanoTime();
            checkRate(start, end, 1);
        }

        return readByte;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        long start = System.nanoTime();
        int readBytes = super.read(b, off, len);

        if (readBytes != -1) {
            long end = System.nanoTime();
            checkRate(start, end, readBytes);
        }

        return readBytes;
    }

    @Override
    public int read(byte[] b) throws IOException {
        // Routes through the three-argument read so bulk reads are timed and counted on the same
        // path.
        return this.read(b, 0, b.length);
    }
}
