/*
 * Command for a server-side listing scan starting at a path. The sandbox-only constructor starts
 * at the root, marks the scan as the initial sync and records no permissions. The other
 * constructor keeps the capability list from the last scan. wasScanned uses that list to decide
 * whether a path was readable then. listingPath_ holds the directory currently being listed and is
 * set and read under the instance lock.
 */
package norravio.client.context;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

import javax.annotation.concurrent.GuardedBy;

import norravio.client.common.NSSandbox;
import norravio.client.common.NSSandboxContext;
import norravio.client.common.NorravioPath;
import norravio.client.common.SandboxACL;
import norravio.client.gui.SandboxInfo;

/**
 * Allows client to scan the server-side files and update local files if they
 * are different.
 */
public final class DownstreamScanCommand extends DownstreamCommand {
    @GuardedBy("this")
    private NorravioPath listingPath_;

    private final boolean duringSyncInit;
    /**
     * The caller's list is kept as given, not copied; it must not be null for a non-initial scan.
     */
    private final List<SandboxInfo.CapsOnPath> permsWhenLastScan;

    public DownstreamScanCommand(NSSandbox sandbox) {
        super(NorravioPath.getRoot(sandbox));
        duringSyncInit = true;
        permsWhenLastScan = Lists.newArrayList();
    }

    public DownstreamScanCommand(NorravioPath path, List<SandboxInfo.CapsOnPath> permsWhenLastScan) {
        super(path);
        Preconditions.checkNotNull(permsWhenLastScan);
        duringSyncInit = false;
        this.permsWhenLastScan = permsWhenLastScan;
    }

    public synchronized void setListingPath(NorravioPath dirPath) {
        this.listingPath_ = dirPath;
    }

    public synchronized NorravioPath getListingPath() {
        return this.listingPath_;
    }

    public boolean isDuringSyncInit() {
        return duringSyncInit;
    }

    public boolean wasScanned(NorravioPath path) {
        // During the initial scan the result is always false, so no path counts as already
        // scanned.
        if (duringSyncInit)
            // Initial sync scan command doesn't save path ACLs because it
            // recursively scans all files under the root.
            return false;
        // True only when the capabilities recorded for this path at the last scan include read.
        return SandboxACL.Caps.hasReadCap(NSSandboxContext.getPathCaps(path, permsWhenLastScan));
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("listingPath_", listingPath_)
                .add("duringSyncInit", duringSyncInit)
                .add("permsWhenLastScan", permsWhenLastScan)
                .toString();
    }
}
