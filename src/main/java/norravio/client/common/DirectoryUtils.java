/*
 * Lays out and creates the client's per-user directory tree under the home folder when the class
 * loads, then offers helpers that work on that tree and on user-chosen folders. Static
 * initialization runs top to bottom. It builds the app, db, signature, download cache, logs, temp
 * and web edit directories, empties the temp directory, and probes whether the file system is case
 * sensitive. CASE_SENSITIVE then drives every path comparison below. UserDataPath names an
 * account's parked db_ and sigs_ directory pair, and the switch, list and delete helpers move,
 * find or remove such pairs by renaming or deleting the active db and signature directories.
 */
package norravio.client.common;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.io.Files;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.Set;

import norravio.client.common.exceptions.FatalException;

import org.apache.log4j.Logger;

public class DirectoryUtils {
  private static final Logger logger_ = Logger.getLogger(DirectoryUtils.class);
  /**
   * scanRecursively reports TOO_MANY_FILES once its count, which also includes each directory
   * visited, goes past this.
   */
  private static final int FILE_NUM_WARNING_THRESHOLD = 500;
  /**
   * 250 * 1024 * 1024 is computed in int arithmetic as 262,144,000, which still fits in an int
   * before it is widened to long.
   */
  private static final long FILES_SIZE_WARNING_THRESHOLD = 250 * 1024 * 1024; // 250M
  private static final String DB_FILE_NAME = "norravio.db";
  private static final String EVENT_DB_FILE_NAME = "event.db";
  private static final String DB_DIR_NAME = "db";
  private static final String DB_DIR_PREFIX = "db_";
  private static final String RDIFF_SIG_DIR_NAME = "sigs";
  private static final String RDIFF_SIG_DIR_PREFIX = "sigs_";
  private static final String DLCACHE_DIR_NAME = "dlcache";
  private static final String LOGS_DIR_NAME = "logs";
  public static final String TMP_SUFFIX = ".tmp";
  private static final String CUSTOM_IGNORE_EXT_RULES_NAME = "customExtRules.cfg";
  private static final String WEB_EDIT_DIR_NAME = "webedit";
  private static final String SERVER_DATA_NAME = "server.dat";

  public static final File USER_HOME_DIR = new File(System.getProperty("user.home"));

  /**
   * Set once by the static block below: to the Documents folder under home on OS X when that is a
   * directory, otherwise to the home directory itself.
   */
  public static File DEFAULT_SYNC_FOLDER_LOCATION;

  
  static {
    if (Platform.isOSX()) {
      File tmpDir = new File(USER_HOME_DIR, "Documents");
      tmpDir = tmpDir.isDirectory() ? tmpDir : USER_HOME_DIR;
      DEFAULT_SYNC_FOLDER_LOCATION = tmpDir;
    } else {
      DEFAULT_SYNC_FOLDER_LOCATION = USER_HOME_DIR;
    }
  }

  public static final File NORRAVIO_APP_DIR = new File(USER_HOME_DIR, ".norravio");

  public static final File NORRAVIO_SIG_DIR;

  public static final File NORRAVIO_TMP_DIR;

  public static final File NORRAVIO_DLCACHE_DIR;

  public static final File NORRAVIO_LOGS_DIR;

  public static final File NORRAVIO_DB_DIR;

  public static final File NORRAVIO_WEBEDIT_TMP_DIR;

  public static final File NORRAVIO_DB_FILE;
  public static final File NORRAVIO_EVENT_DB_FILE;
  public static final File CUSTOM_IGNORE_EXT_RULES_FILE;
  public static final File NORRAVIO_SERVER_FILE;

  public final static boolean CASE_SENSITIVE;

  static {
    // Each directory is created only when missing. A FatalException here aborts class
    // initialization, so any later use of this class fails instead of running with a partial tree.
    if (!NORRAVIO_APP_DIR.isDirectory() && !NORRAVIO_APP_DIR.mkdirs()) {
      throw new FatalException("Can not create the norravio application dir on "
          + NORRAVIO_APP_DIR);
    }

    NORRAVIO_DB_DIR = new File(NORRAVIO_APP_DIR, DB_DIR_NAME);

    if (!NORRAVIO_DB_DIR.isDirectory() && !NORRAVIO_DB_DIR.mkdirs()) {
      throw new FatalException("Can not create the db dir on "
          + NORRAVIO_DB_DIR);
    }

    // These are only paths and none is created here. They sit inside the db directory, so the
    // renames in switchFromUser and switchToUser carry them along.
    NORRAVIO_DB_FILE = new File(NORRAVIO_DB_DIR, DB_FILE_NAME);
    NORRAVIO_EVENT_DB_FILE = new File(NORRAVIO_DB_DIR, EVENT_DB_FILE_NAME);
    CUSTOM_IGNORE_EXT_RULES_FILE = new File(NORRAVIO_DB_DIR, CUSTOM_IGNORE_EXT_RULES_NAME);
    NORRAVIO_SERVER_FILE = new File(NORRAVIO_DB_DIR, SERVER_DATA_NAME);
    NORRAVIO_SIG_DIR = new File(NORRAVIO_APP_DIR, RDIFF_SIG_DIR_NAME);

    if (!NORRAVIO_SIG_DIR.isDirectory() && !NORRAVIO_SIG_DIR.mkdirs()) {
      throw new FatalException("Can not create the signature dir under "
          + NORRAVIO_APP_DIR);
    }

    NORRAVIO_DLCACHE_DIR = new File(NORRAVIO_APP_DIR, DLCACHE_DIR_NAME);

    if (!NORRAVIO_DLCACHE_DIR.isDirectory() && !NORRAVIO_DLCACHE_DIR.mkdirs()) {
      throw new FatalException("Can not create the download cache dir under "
          + NORRAVIO_DLCACHE_DIR);
    }

    NORRAVIO_LOGS_DIR = new File(NORRAVIO_APP_DIR, LOGS_DIR_NAME);

    if (!NORRAVIO_LOGS_DIR.isDirectory() && !NORRAVIO_LOGS_DIR.mkdirs()) {
      throw new FatalException("Can not create the logs dir under "
          + NORRAVIO_LOGS_DIR);
    }

    NORRAVIO_TMP_DIR = new File(NORRAVIO_APP_DIR, "NutstoreTmp0xyz");

    if (!NORRAVIO_TMP_DIR.isDirectory() && !NORRAVIO_TMP_DIR.mkdir()) {
      throw new FatalException("Can not create the temporary directory");
    }

    // Emptied on every class load, before the case probe below writes its scratch file here.
    purgeTmpDir();

    NORRAVIO_WEBEDIT_TMP_DIR = new File(NORRAVIO_APP_DIR, WEB_EDIT_DIR_NAME);

    if (!NORRAVIO_WEBEDIT_TMP_DIR.isDirectory() && !NORRAVIO_WEBEDIT_TMP_DIR.mkdir()) {
      throw new FatalException("Can not create web edit temp directory");
    }

    // probe case sensitivity: write random bytes to an upper-case file and read them back via the lower-case name
    try {
      File upperCase = File.createTempFile("UPPERCASE", "CASE", NORRAVIO_TMP_DIR);
      byte[] rndBytes = new byte[128];
      Random r = new Random();
      r.nextBytes(rndBytes);

      Files.write(rndBytes, upperCase);

      File lowerCase = new File(NORRAVIO_TMP_DIR, upperCase.getName().toLowerCase());
      // True when the lower-case name is not a file or holds other bytes. False only when it reads
      // back the exact 128 random bytes, which means both names reach the same file. Random
      // contents keep an unrelated lower-case file from matching by accident.
      CASE_SENSITIVE = !lowerCase.isFile() || !Arrays.equals(rndBytes, Files.toByteArray(lowerCase));
      // A failed delete is ignored; the next purgeTmpDir clears the leftover file.
      upperCase.delete();

      if (logger_.isInfoEnabled()) {
        logger_.info("The underlying file system is "
            + (CASE_SENSITIVE ? "case sensitive" : "case insensitive"));
      }
    } catch (IOException e) {
      throw new FatalException("Can not create a file to test the case sensitive", e);
    }
  }

  /**
   * Declared after the static block, so CASE_SENSITIVE is already set when this is used. Compares
   * absolute paths; /A/x and /a/x compare equal on a case-insensitive file system.
   */
  public static final Comparator<File> PATH_COMPARATOR = new Comparator<File>() {
    @Override
    public int compare(File o1, File o2) {
      String p1 = o1.getAbsolutePath();
      String p2 = o2.getAbsolutePath();

      if (CASE_SENSITIVE) {
        return p1.compareTo(p2);
      } else {
        return p1.compareToIgnoreCase(p2);
      }
    }
  };

  /**
   * Failures are logged as warnings and swallowed, so callers cannot tell whether the directory
   * was emptied. The directory itself is kept.
   */
  public static void purgeSignatureDir() {
    try {
      Files.deleteDirectoryContents(NORRAVIO_SIG_DIR);
    } catch (IOException e) {
      logger_.warn(LogUtil.throwableToString("Can not purge the signature dir", e));
    }
  }

  /**
   * beforeMillis is an epoch-millisecond cutoff. Only regular files whose lastModified is strictly
   * older are deleted. Subdirectories are left alone, and failed deletes are ignored.
   */
  public static void purgeDLCacheDir(long beforeMillis) {
    for (File f : NORRAVIO_DLCACHE_DIR.listFiles()) {
      if (f.isFile() && f.lastModified() < beforeMillis) {
        f.delete();
      }
    }
  }

  public static void purgeTmpDir() {
    try {
      Files.deleteDirectoryContents(NORRAVIO_TMP_DIR);
    } catch (IOException e) {
      logger_.warn(LogUtil.throwableToString("Can not purge the tmp dir", e));
    }
  }

  public static void createDirectory(File path) throws IOException {
    createDirectory(path, null);
  }

  /**
   * A relative path throws IllegalArgumentException. perms, in the PosixFilePermissions.fromString
   * form such as rwx------, is applied only to the leaf directory created here, not to parents
   * made by mkdirs. An existing directory is left unchanged.
   */
  public static void createDirectory(File path, String perms) throws IOException {
    Preconditions.checkArgument(path.isAbsolute(),
        "%s is not absolute", path.getAbsoluteFile());

    if (!path.isDirectory()) {
      if (!path.mkdirs()) {
        throw new IOException("Can not create the directory " + path.getAbsolutePath());
      }
      if (perms != null) {
        chmod(path, perms);
      }
    }
  }

  /**
   * The ancestor's absolute path must prefix the descendant's, ignoring case when CASE_SENSITIVE
   * is false, and be followed by a separator. With ancestor /a/b, /a/b/c qualifies but /a/bc does
   * not, because the next character is c. Equal paths count only when inclusive is true.
   */
  public static boolean isDescendant(File ancestorPath, File descendantPath, boolean inclusive) {
    String ancestorAbsPath = ancestorPath.getAbsolutePath();
    String descendantAbsPath = descendantPath.getAbsolutePath();

    if (ancestorAbsPath.length() > descendantAbsPath.length()) return false;
    if (ancestorAbsPath.length() == descendantAbsPath.length()) {
      return inclusive && (
        CASE_SENSITIVE && ancestorAbsPath.equals(descendantAbsPath) ||
        !CASE_SENSITIVE && ancestorAbsPath.equalsIgnoreCase(descendantAbsPath)
        );
    }

    return descendantAbsPath.regionMatches(!CASE_SENSITIVE, 0, ancestorAbsPath, 0,
        ancestorAbsPath.length()) && descendantAbsPath.charAt(ancestorAbsPath.length()) == File.separatorChar;
  }

  /**
   * On OS X, iCloud Drive syncs its own folder and, when "Desktop & Documents" is turned on, the
   * Desktop and Documents folders too.
   */
  public static boolean isFolderMayManagedByICloud(File path) {
    if (!Platform.isOSX()) {
      return false;
    }
    // True for anything under Library/Mobile Documents in the home folder. Desktop and Documents
    // count only when a Desktop directory exists inside com~apple~CloudDocs there. All checks are
    // inclusive, so the folders themselves qualify.
    File iCloudDrive = new File(USER_HOME_DIR, "Library/Mobile Documents");
    if (isDescendant(iCloudDrive, path, true)) {
      return true;
    }
    return new File(iCloudDrive, "com~apple~CloudDocs/Desktop").isDirectory()
        && (isDescendant(new File(USER_HOME_DIR, "Desktop"), path, true)
            || isDescendant(new File(USER_HOME_DIR, "Documents"), path, true));
  }

  /**
   * Rejects an existing non-directory. It also rejects a last name component that ends in a space
   * or dot or contains a character NorravioPath.isAllowedNameChar refuses; only that last
   * component is checked this way. The canonical path must then match the absolute path, ignoring
   * case when CASE_SENSITIVE is false, so . or .. segments and symbolic links give false, as does
   * an IOException.
   */
  public static boolean isDirPathValidAndNormalized(File dirPath) {
    if (dirPath.exists() && !dirPath.isDirectory()) return false;
    String dirName = dirPath.getName();
    if (dirName.endsWith(" ") ||
        dirName.endsWith(".")) {
      return false;
    }
    for (int i = 0; i < dirName.length(); i++) {
      Character c = dirName.charAt(i);
      if (!NorravioPath.isAllowedNameChar(c)) {
        return false;
      }
    }

    try {
      String canonicalPath = dirPath.getCanonicalPath();
      if (CASE_SENSITIVE) {
        if (!canonicalPath.equals(dirPath.getAbsolutePath())) {
          return false;
        } else {
          return true;
        }
      } else {
        if (canonicalPath.equalsIgnoreCase(dirPath.getAbsolutePath())) {
          return true;
        } else {
          return false;
        }
      }
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * Throws NullPointerException when either argument is null. Otherwise it compares plain strings,
   * ignoring case only on a case-insensitive file system, and does not normalize separators or .
   * segments.
   */
  public static boolean isPathEqulas(String a, String b) {
    Preconditions.checkNotNull(a);
    Preconditions.checkNotNull(b);

    if (CASE_SENSITIVE) {
      return a.equals(b);
    }

    return a.equalsIgnoreCase(b);
  }

  /**
   * fromString throws IllegalArgumentException on a malformed string. setPosixFilePermissions
   * throws UnsupportedOperationException on file systems without POSIX attributes.
   */
  public static void chmod(File dirPath, String perms) throws IOException {
    Path path = dirPath.toPath();
    Set<PosixFilePermission> permSet = PosixFilePermissions.fromString(perms);
    java.nio.file.Files.setPosixFilePermissions(path, permSet);
  }
  
  public enum CheckSyncFolderResult {
    DUPLICATE_NAME,
    TOO_MANY_FILES,
    DIR_SIZE_TOO_BIG,
    OK
  }

  public static CheckSyncFolderResult scanRecursively(File root) {
    return scanRecursively(root, null, null, true);
  }

  /**
   * fileNum and totalSize are accumulators shared through the recursion and created at zero when
   * null, so a caller can pass its own and read the totals afterwards. Every directory visited,
   * the root included, adds one to fileNum, and so does each regular file, whose length also adds
   * to totalSize. For example, a root holding exactly 500 files counts 501 and gives
   * TOO_MANY_FILES, leaving the totals partial. An unreadable directory, where listFiles is null,
   * counts as OK.
   */
  public static CheckSyncFolderResult scanRecursively(File root, BasicUtils.Ref<Long> fileNum,
      BasicUtils.Ref<Long> totalSize, boolean withThreshold) {
    if (fileNum == null) {
      fileNum = new BasicUtils.Ref<>(0L);
    }

    if (totalSize == null) {
      totalSize = new BasicUtils.Ref<>(0L);
    }

    fileNum.value++;

    File[] children = root.listFiles();
    if (children == null) {
      return CheckSyncFolderResult.OK;
    }

    for (File file : children) {
      if (file.isFile()) {
        totalSize.value += file.length();

        fileNum.value++;

        if (withThreshold) {
          if (fileNum.value > FILE_NUM_WARNING_THRESHOLD) return CheckSyncFolderResult.TOO_MANY_FILES;
          if (totalSize.value > FILES_SIZE_WARNING_THRESHOLD)
            return CheckSyncFolderResult.DIR_SIZE_TOO_BIG;
        }
      } else if (file.isDirectory()) {
        // A non-OK result from a subdirectory ends the whole scan at once. Entries that are
        // neither a file nor a directory are skipped.
        CheckSyncFolderResult result = scanRecursively(file, fileNum, totalSize, withThreshold);
        if (result != CheckSyncFolderResult.OK) {
          return result;
        }
      }
    }
    
    return CheckSyncFolderResult.OK;
  }

  /**
   * Removes the active account's db and signature directories. An IOException becomes
   * IllegalStateException, possibly after the db directory is already gone.
   */
  public static void deleteUserData() {
    try {
      if (NORRAVIO_DB_DIR.exists()) {
        Files.deleteRecursively(NORRAVIO_DB_DIR);
      }

      if (NORRAVIO_SIG_DIR.exists()) {
        Files.deleteRecursively(NORRAVIO_SIG_DIR);
      }
    } catch (IOException e) {
      throw new IllegalStateException("delete current user's data failed", e);
    }
  }

  public static void deleteUserData(UserDataPath dataPath) {
    logger_.warn("we are going to delete user data: " + dataPath);

    try {
      Files.deleteRecursively(dataPath.getDbDir());
      Files.deleteRecursively(dataPath.getSigDir());
    } catch (IOException e) {
      throw new IllegalStateException("delete user data failed: " + dataPath, e);
    }
  }

  /**
   * Keeps app-directory entries whose names start with db_, strips that prefix and rebuilds a
   * UserDataPath from the rest. Names that fail to decode are logged at debug level and skipped.
   * Only accounts whose db_ and sigs_ directories both exist are returned. The list is sorted
   * newest first by the time of norravio.db inside each db_ directory; a missing file reads as 0
   * and sorts last.
   */
  public static List<UserDataPath> getOtherUsers() {
    String[] dirs = NORRAVIO_APP_DIR.list(new FilenameFilter() {
      @Override
      public boolean accept(File dir, String name) {
        if (dir.isDirectory() && name.startsWith(DB_DIR_PREFIX)) {
          return true;
        } else {
          return false;
        }
      }
    });

    List<UserDataPath> pathList = Lists.newArrayList();
    for (String dir : dirs) {
      String encodedName = new File(dir).getName().substring(DB_DIR_PREFIX.length());
      UserDataPath dataPath = null;
      try {
        dataPath = UserDataPath.fromEncodedName(encodedName);
      } catch (IllegalArgumentException e) {
        if (logger_.isDebugEnabled()) {
          logger_.debug("invalid encoded name: " + encodedName, e); // $NON-NLS-1$
        }
      }

      if (dataPath != null && dataPath.isAvailable()) {
        pathList.add(dataPath);
      }
    }

    Collections.sort(pathList, new Comparator<UserDataPath>() {
      @Override
      public int compare(UserDataPath o1, UserDataPath o2) {
// from the most recent to the oldest
        return Long.compare(o2.getLastModified(), o1.getLastModified());
      }
    });

    return pathList;
  }

  /**
   * Identifies an account's parked data by encodedName, which is the StringUtils encoding of the
   * account with @@@ prepended for enterprise accounts. Equality and hashing use only encodedName,
   * so one account name used as personal and as enterprise gets two separate directory pairs.
   */
  public static class UserDataPath {
    private static final String ENTERPRISE_PREFIX = "@@@";
    private String encodedName;
    private String account;
    private boolean isEp;

    /**
     * Treats a leading @@@ in the decoded text as the enterprise flag and strips it from the
     * account. getOtherUsers catches the IllegalArgumentException this may throw.
     */
    public static UserDataPath fromEncodedName(String encodedName) throws IllegalArgumentException {
      String tmp = StringUtils.decodeBase64ToString(encodedName);
      boolean isEp = tmp.startsWith(ENTERPRISE_PREFIX);
      String account = isEp ? tmp.substring(ENTERPRISE_PREFIX.length()) : tmp;

      return new UserDataPath(encodedName, account, isEp);
    }

    public static UserDataPath fromAccount(String account, boolean isEp)
        throws IllegalArgumentException {
      Preconditions.checkArgument(
          !Strings.isNullOrEmpty(account), "account is empty or invalid");

      String encodedName = StringUtils.encodeToBase64String(isEp ? ENTERPRISE_PREFIX + account
          : account);

      return new UserDataPath(encodedName, account, isEp);
    }

    private UserDataPath(String encodedName, String account, boolean isEp) {
      this.encodedName = encodedName;
      this.account = account;
      this.isEp = isEp;
    }

    public String getAccount() {
      return account;
    }

    public String getEncodedName() {
      return encodedName;
    }

    public File getDbDir() {
      return new File(NORRAVIO_APP_DIR, DB_DIR_PREFIX + encodedName);
    }

    public File getSigDir() {
      return new File(NORRAVIO_APP_DIR, RDIFF_SIG_DIR_PREFIX + encodedName);
    }

    public boolean isEnterpriseUser() {
      return isEp;
    }

    /**
     * getOtherUsers, switchToUser and isUserExisting all filter on this check.
     */
    public boolean isAvailable() {
      return getDbDir().isDirectory() && getSigDir().isDirectory();
    }

    public long getLastModified() {
      return new File(getDbDir(), DB_FILE_NAME).lastModified();
    }

    @Override
    public String toString() {
      return String.format("UserDataPath [account=%s, isEp=%s, encodedName=%s]", account,
          isEp, encodedName);
    }

    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((encodedName == null) ? 0 : encodedName.hashCode());
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) return true;
      if (obj == null) return false;
      if (getClass() != obj.getClass()) return false;
      UserDataPath other = (UserDataPath)obj;
      if (encodedName == null) {
        if (other.encodedName != null) return false;
      } else if (!encodedName.equals(other.encodedName)) return false;
      return true;
    }
  }

  /**
   * Parks the active account by renaming the db and signature directories to this account's db_
   * and sigs_ names. Both active directories must exist, or checkState throws
   * IllegalStateException. The sigs rename is tried only after the db rename succeeds.
   */
  public static void switchFromUser(UserDataPath dataPath) {
    logger_.warn("switch account from " + dataPath);
    Preconditions.checkState(NORRAVIO_DB_DIR.isDirectory(), "current user's db dir not found");
    Preconditions.checkState(NORRAVIO_SIG_DIR.isDirectory(), "current user's sig dir not found");

    if (!(NORRAVIO_DB_DIR.renameTo(dataPath.getDbDir())
        && NORRAVIO_SIG_DIR.renameTo(dataPath.getSigDir()))) {
      throw new IllegalStateException("move db or sig failed: " + dataPath);
    }
  }

  /**
   * The reverse of switchFromUser: renames this account's parked pair back to the active names.
   * The pair must exist, and the sigs rename runs only after the db rename succeeds.
   */
  public static void switchToUser(UserDataPath dataPath) {
    logger_.warn("switch account to " + dataPath);
    Preconditions.checkState(dataPath.isAvailable(), "specified account not available: " + dataPath);

    if (!(dataPath.getDbDir().renameTo(NORRAVIO_DB_DIR)
        && dataPath.getSigDir().renameTo(NORRAVIO_SIG_DIR))) {
      throw new IllegalStateException("move db or sig dir failed");
    }
  }

  /**
   * An empty or null account throws IllegalArgumentException from fromAccount.
   */
  public static boolean isUserExisting(String account, boolean isEp) {
    return UserDataPath.fromAccount(account, isEp).isAvailable();
  }
}
