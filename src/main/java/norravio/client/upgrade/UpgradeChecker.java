/*
 * Chooses an upgrade download URL by finding the entries for this client's platform tag and
 * comparing the selected channel's version with the running version. The constructor fixes the
 * platform tag, channel and current version once, and getUpgradeURL only reads them.
 */
package norravio.client.upgrade;

import java.util.List;

import norravio.client.common.ConfigManager;
import norravio.client.common.Platform;
import norravio.client.common.Version;

public final class UpgradeChecker {
    public final String osType_;
    public final Version curVersion_;
    public final boolean isExperimental_;

    UpgradeChecker(boolean isExperimental) {
        isExperimental_ = isExperimental;
        curVersion_ = new Version(ConfigManager.instance().getVersion());

        // Boolean.parseBoolean returns false when the property is absent, so Linux falls back to
        // the x86 tag.
        boolean isX64 = Boolean.parseBoolean(System.getProperty("norravio.x64"));

        if (Platform.isLinux()) {
            osType_ = "linux-jdk7-" + (isX64 ? "x64" : "x86");
        } else if (Platform.isOSX()) {
            osType_ = "osx";
        } else if (Platform.isWindows()) {
            osType_ = "windows";
        } else {
            // Any other platform makes construction fail, so a checker always has a platform tag.
            throw new IllegalStateException("Unknown OS type");
        }
    }

    String getUpgradeURL(List<LatestVersionInfo> latestVersions) {
        for (LatestVersionInfo info : latestVersions) {
            if (!info.getOS().equals(osType_))
                continue;

            if (isExperimental_) {
                Version version = new Version(info.getExVer());
                // Only a strictly newer version counts. Equal or older entries are skipped and the
                // loop goes on, so the first matching newer entry wins.
                if (version.compareTo(curVersion_) > 0) {
                    return info.getExUrl();
                }
            } else {
                Version version = new Version(info.getStVer());
                if (version.compareTo(curVersion_) > 0) {
                    return info.getStUrl();
                }
            }
        }

        // null means no upgrade is due, and the caller then skips the download.
        return null;
    }
}
