/*
 * Records which files were downloaded and turns them into a throttled desktop notification.
 * noteDownloadedFile updates the latest file and a running count under the instance lock.
 * showNotifier reads both under that lock, shows at most one notification per ten seconds, and
 * resets the count once a message is built. The native notifier is called only after the lock is
 * released.
 */
package norravio.client.context;

import java.io.File;
import java.util.concurrent.TimeUnit;

import javax.annotation.concurrent.GuardedBy;

import norravio.client.common.NorravioPath;
import norravio.client.common.Platform;
import norravio.client.common.StringUtils;
import norravio.client.gui.Translations;
import norravio.client.nativeos.NativeOSHelper;

/**
 * Keep track of the files downloaded from the server.
 */
public final class DownloadHistory {
    /**
     * Minimum gap between two shown notifications: 10 seconds, which is 10000 ms.
     */
    private static final long NOTIFY_SHOW_INTERVAL = TimeUnit.SECONDS.toMillis(10);
    @GuardedBy("this")
    private File recentFile_;
    @GuardedBy("this")
    private int filesDownloaded_;
    @GuardedBy("this")
    private long lastShowMills_;


    @GuardedBy("this")
    public File latestDownloadedFile() {
        return recentFile_;
    }

    public void noteDownloadedFile(NorravioPath nspath) {
        synchronized (this) {
            // Only the latest path is kept, so a single-file message always names the most recent
            // download.
            recentFile_ = nspath.toAbsolutePath();
            ++filesDownloaded_;
        }
    }

    @GuardedBy("this")
    private void clearStatistics() {
        filesDownloaded_ = 0;
    }

    public void showNotifier() {
        // With notifications off, the count is zeroed so that downloads made meanwhile are not
        // reported later in one burst.
        if (!RuntimeContext.getContext().shouldNotifyOnFilesUpdated()) {
            clearStatistics();
            return;
        }

        String title, desc, url;
        synchronized (this) {
            long numFilesDownloaded = filesDownloaded_;
            if (numFilesDownloaded == 0) return;
            long now = System.currentTimeMillis();
            // Example: shown at 100000 and called again at 105000 gives 5000 < 10000, so it
            // returns. The count is kept, so the next eligible call reports the total.
            if (now - lastShowMills_ < NOTIFY_SHOW_INTERVAL) {
                // Not eligible
                return;
            }
            // The time is stamped before the null-file check, so even a call that shows nothing
            // starts a new ten-second window.
            lastShowMills_ = now;

            File file = latestDownloadedFile();
            if (file == null) return;
            // By default a click opens the folder that holds the file.
            url = file.getParentFile().getAbsolutePath();
            // Several files produce a count message; one file produces its name cut to 40
            // characters.
            if (numFilesDownloaded > 1) {
                String fmt = Translations.getString("NorravioGUI.others.downStreamFinishedMsg");
                desc = String.format(fmt, numFilesDownloaded);
            } else {
                String fmt = Translations.getString("NorravioGUI.others.singleFileDownloadFinishedMsg");
                desc = String.format(fmt, StringUtils.shortenString(file.getName(), 40));
                if (Platform.isOSX()) {
                    // On Mac OS we open the file itself on mouse click
                    url = file.getAbsolutePath();
                }
            }
            // The count is reset only here; every early return above leaves it for a later call.
            clearStatistics();
        }

        title = Translations.getString("TrayItemRefresh.msg.synced");
        NativeOSHelper.instance().asyncShowNotifier(title, desc, NativeOSHelper.NotifierLevel.NORMAL,
                url, 10);
    }
}
