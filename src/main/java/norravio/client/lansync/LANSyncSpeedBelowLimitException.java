/*
 * IOException subtype, created only within this package, signalling that read throughput fell
 * below a configured floor.
 */
package norravio.client.lansync;

import java.io.IOException;

public class LANSyncSpeedBelowLimitException extends IOException {
    private static final long serialVersionUID = 3511238102845239167L;

    LANSyncSpeedBelowLimitException(String msg) {
        super(msg);
    }
}
