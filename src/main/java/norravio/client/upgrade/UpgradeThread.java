/*
 * Runs a daemon polling loop. Each pass fetches the latest-version list, asks UpgradeChecker for a
 * newer package URL, downloads that package into the temp directory and hands it to the native OS
 * helper. When the helper accepts the package, a GUI exit is scheduled five seconds later. The
 * channel is chosen once in the constructor from stored config. Each failure is logged, and the
 * loop waits four hours, or two minutes after a RemoteException, before the next check.
 */
package norravio.client.upgrade;

import com.google.common.base.Strings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import norravio.client.DAO.NorravioDb;
import norravio.client.DAO.PropertyDAO;
import norravio.client.common.ConfigManager;
import norravio.client.common.DirectoryUtils;
import norravio.client.common.IOUtils;
import norravio.client.common.Platform;
import norravio.client.common.TimerTaskExecutor;
import norravio.client.connection.EndPointMgr;
import norravio.client.connection.NorravioNetManager;
import norravio.client.connection.NorravioRequest;
import norravio.client.connection.RemoteException;
import norravio.client.connection.RequestException;
import norravio.client.gui.NorravioGUI;
import norravio.client.gui.Translations;
import norravio.client.nativeos.NativeOSHelper;

import org.apache.log4j.Logger;

public class UpgradeThread extends Thread {
    private static final Logger logger_ = Logger.getLogger(UpgradeThread.class);

    private final String internalUserEmailSuffix_ = "@corp.example";
    private final long POLL_INTERVAL = TimeUnit.HOURS.toMillis(4);
    private final UpgradeChecker checker_;

    public UpgradeThread() {
        setName("UpgradeThread");
        setDaemon(true);
        // Logs anything that escapes run at fatal level. The thread still ends after that.
        setUncaughtExceptionHandler(new UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                logger_.fatal("Unexpected exception on upgrade thread", e);
            }
        });

        // The experimental channel is on when the stored flag is set, or when the stored user name
        // ends with the internal email suffix. A missing name defaults to empty, which leaves the
        // channel off.
        boolean isExperimental = PropertyDAO.get(NorravioDb.instance(), "config", "is_experimental",
                false);
        if (!isExperimental) {
            String uname = PropertyDAO.get(NorravioDb.instance(), "config", "user_name", "");
            if (!Strings.isNullOrEmpty(uname) && uname.endsWith(internalUserEmailSuffix_)) {
                isExperimental = true;
            }
        }

        checker_ = new UpgradeChecker(isExperimental);
    }

    /**
     * Sends the latest-version request and fails through confirmStatusCode unless the status is
     * 200. It then parses the JSON body as an array of entries, and the stream is closed even when
     * a step throws.
     */
    private List<LatestVersionInfo> getLatestVersions() {
        NorravioRequest checkUpdateRequest = NorravioRequest.makeGetLatestNorravioVersionRequest();
        NorravioNetManager.HttpInputStream is = null;
        try {
            is = NorravioNetManager.sendHttpRequest(checkUpdateRequest);
            NorravioNetManager.confirmStatusCode(200, is.getResponseCode(),
                    checkUpdateRequest);

            LatestVersionInfo[] infos = NorravioNetManager.retrieveJsonString(is,
                    new LatestVersionInfo[0].getClass());
            return Arrays.asList(infos);
        } finally {
            IOUtils.closeQuietly(is);
        }
    }

    public File downloadFile(String urlStr) throws IOException {
        URL url = new URL(urlStr);
        File localFile;

        // macOS gets a .zip name and other platforms a .tar.gz name. createTempFile adds a unique
        // middle part, so repeated downloads get distinct files.
        if (Platform.isOSX()) {
            localFile = File.createTempFile("Norravio.app", ".zip",
                    DirectoryUtils.NORRAVIO_TMP_DIR);
        } else {
            localFile = File.createTempFile("NorravioDistPackage", ".tar.gz",
                    DirectoryUtils.NORRAVIO_TMP_DIR);
        }

        FileOutputStream fos = null;
        InputStream is = null;
        try {
            fos = new FileOutputStream(localFile);
            is = url.openStream();
            // The whole response is copied before the file is returned. Any IOException propagates
            // to run, which logs it and waits for the next pass.
            IOUtils.copy(is, fos);
        } finally {
            IOUtils.closeQuietly(fos);
            IOUtils.closeQuietly(is);
        }

        return localFile;
    }

    @Override
    public void run() {
        // Enterprise installs check for upgrades only against a private server. Otherwise run
        // returns at once and the thread ends.
        if (ConfigManager.instance().isEnterprise()
                && !EndPointMgr.instance().isPrivateServer()) {
            return;
        }

        boolean retryImmediately = false;

        while (true) {
            try {
                List<LatestVersionInfo> latestVersions = getLatestVersions();
                String url = checker_.getUpgradeURL(latestVersions);

                if (url != null) {
                    if (logger_.isDebugEnabled()) {
                        logger_.debug("We are going to upgrade by getting " + url);
                    }

                    File upgradeFile = downloadFile(url);

                    String desc = Translations.getString("UpgradeThread.notifier.upgrade.msg");
                    String title = Translations.getString("UpgradeThread.notifier.upgrade.title");
                    String whatsnewLog = "http://help.example/?p=1419";
                    NativeOSHelper.instance().asyncShowNotifier(title, desc,
                            NativeOSHelper.NotifierLevel.NORMAL, whatsnewLog, 10);

                    // The client exits only when the native helper accepts the file. It then exits
                    // five seconds later through asyncExit(false).
                    if (NativeOSHelper.instance().syncNotifyUpgrade(upgradeFile)) {
                        TimerTaskExecutor.instance().schedule(new Runnable() {
                            @Override
                            public void run() {
                                NorravioGUI.instance().asyncExit(false);
                            }
                        }, 5, TimeUnit.SECONDS);
                    } else {
                        logger_.warn("Cannot notify the python daemon for upgrade");
                    }
                }
            } catch (IOException e) {
                logger_.warn("can't download the upgrade file", e);
            } catch (RequestException e) {
                logger_.warn("Request exception", e);
            } catch (RemoteException e) {
                // A RemoteException shortens the next wait to two minutes. The flag is reset after
                // one such sleep completes.
                retryImmediately = true;
                logger_.info("Remote exception, could be connection problem ", e);
            } catch (Throwable e) {
                logger_.warn("Unknown exception", e);
            }

            try {
                // An interrupt is swallowed and the loop continues. In that case retryImmediately
                // keeps its value for the next wait.
                Thread.sleep(retryImmediately ? TimeUnit.MINUTES.toMillis(2) : POLL_INTERVAL);
                retryImmediately = false;
            } catch (InterruptedException e) {
            }
        }
    }
}
