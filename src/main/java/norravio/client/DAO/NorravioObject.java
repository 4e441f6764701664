/*
 * An immutable snapshot of one synced file or directory: path, version, SHA-256 hash, size,
 * timestamps, an optional signature file under NORRAVIO_SIG_DIR with its CRC32, and an optional
 * record of the server-side size and hash. Instances are made only through Builder, starting from
 * directoryBuilder or fileBuilder. isServerObjectDifferent compares the local values with the
 * server record, and isSame compares them with what is on disk.
 */
package norravio.client.DAO;

import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Date;

import norravio.client.common.DirectoryUtils;
import norravio.client.common.NorravioPath;
import norravio.client.common.ObjectMapperFactory;
import norravio.client.common.exceptions.FatalException;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * 表示nutstore中的一个对象，文件或者是文件夹
 */
public final class NorravioObject {
  /**
   * This value equals the Builder's default CRC32, so an object built without setSigFileCRC32
   * reports this value.
   */
  public static final long INVALID_CRC32_VALUE = -1;

  /**
   * The size and hash the server reports for the object, serialized to JSON with the shared
   * mapper. Jackson's bean deserialization in fromJson uses the no-argument constructor and
   * setters.
   */
  public static final class LocalNSExAttribute {
    private long serverSize_;
    private String serverSHA256HashBase64_;

    public LocalNSExAttribute() {
    }

    public LocalNSExAttribute(long serverSize, String serverSHA256HashBase64) {
      serverSize_ = serverSize;
      serverSHA256HashBase64_ = serverSHA256HashBase64;
    }

    public long getServerSize() {
      return serverSize_;
    }

    public void setServerSize(long serverSize) {
      serverSize_ = serverSize;
    }

    public String getServerSHA256HashBase64() {
      return serverSHA256HashBase64_;
    }

    public void setServerSHA256HashBase64(String serverSHA256HashBase64) {
      serverSHA256HashBase64_ = serverSHA256HashBase64;
    }

    @Override
    public String toString() {
      return "LocalNSExAttribute [serverSHA256HashBase64_="
          + serverSHA256HashBase64_ + ", serverSize_=" + serverSize_ + "]";
    }

    @JsonIgnore
    public String toJson() {
      ObjectMapper mapper = ObjectMapperFactory.instance().get();
      StringWriter writer = new StringWriter();
      try {
        mapper.writeValue(writer, this);
      } catch (IOException e) {
        throw new FatalException("Why this happens", e);
      }
      return writer.toString();
    }

    public static LocalNSExAttribute fromJson(String js) {
      try {
        return ObjectMapperFactory.instance().get()
            .readValue(js, LocalNSExAttribute.class);
      } catch (IOException e) {
        // The cause is not attached; only the offending JSON text is kept in the message.
        throw new FatalException("Can not de-serialize the local extended attribute " + js);
      }
    }

  }

  public static final class Builder {
    private final NorravioPath path_;
    private final long version_;
    private final boolean dir_;

    private String sha256HashBase64_ = null;
    /**
     * These defaults stay in place for a directory: size, mtime and ctime are -1 and the hash is
     * null, because only fileBuilder fills them.
     */
    private long size_ = -1;
    private long mtime_ = -1;
    private long ctime_ = -1;
    private String sigFileAbsolutePath_ = null;
    private long sigFileCRC32_ = -1;

    private LocalNSExAttribute localExAttr_ = null;

    private Builder(NorravioPath path, long version, boolean dir) {
      // The version must be positive, so 0 is rejected just as negative values are.
      Preconditions.checkArgument(path != null && version > 0);
      path_ = path;
      version_ = version;
      dir_ = dir;
    }

    public static Builder directoryBuilder(NorravioPath path, long version) {
      return new Builder(path, version, true);
    }

    public static Builder fileBuilder(NorravioPath path, long version, long size,
        String sha256HashBase64, long mtime, long ctime) {
      Preconditions.checkArgument(size >= 0 && version > 0, "size:%s, version:%s", size, version);
      Date now = new Date();
      // A negative timestamp means "unknown" and is replaced by the current time in milliseconds,
      // so a file object never carries -1 times.
      if (mtime < 0) {
        mtime = now.getTime();
      }
      if (ctime < 0) {
        ctime = now.getTime();
      }
      Preconditions.checkNotNull(sha256HashBase64);
      Preconditions.checkNotNull(path);
      Builder instance = new Builder(path, version, false);
      instance.sha256HashBase64_ = sha256HashBase64;
      instance.size_ = size;
      instance.mtime_ = mtime;
      instance.ctime_ = ctime;
      return instance;
    }

    /**
     * 1. 如果是相对路径，那么这个path相对于{@link DirectoryUtils#NORRAVIO_SIG_DIR}. 2. 如果是绝对路径，那么必须在{@link DirectoryUtils#NORRAVIO_SIG_DIR}之下
     */
    public Builder setSigFilePath(String pathStr) {
      if (pathStr == null) {
        sigFileAbsolutePath_ = null;
        return this;
      }

      final File path = new File(pathStr);
      if (path.isAbsolute()) {
        // 一定要在{@link DirectoryUtils#NORRAVIO_SIG_DIR}之下
        final String root = DirectoryUtils.NORRAVIO_SIG_DIR.getAbsolutePath();
        // The path must lie strictly below the root: with root /x/sig, "/x/sig/ab" passes, while
        // "/x/sig" and "/x/sigother/ab" fail. The check runs only when assertions are enabled;
        // otherwise any absolute path is accepted.
        assert pathStr.length() > root.length()
            && pathStr.startsWith(root)
            && pathStr.charAt(root.length()) == File.separatorChar : String.format(
            "%s is not under the signature directory", pathStr);
        sigFileAbsolutePath_ = pathStr;
      } else {
        // A relative name is resolved against the signature directory, so "ab/cd" becomes <sig
        // dir>/ab/cd, and only the absolute form is stored.
        sigFileAbsolutePath_ = new File(DirectoryUtils.NORRAVIO_SIG_DIR, pathStr).getAbsolutePath();
      }
      return this;
    }

    public Builder setSigFileCRC32(long crc32) {
      sigFileCRC32_ = crc32;
      return this;
    }

    public NorravioPath getPath() {
      return path_;
    }

    public Builder setLocalNSExAttr(LocalNSExAttribute localExAttr) {
      localExAttr_ = localExAttr;
      return this;
    }

    public NorravioObject build() {
      return new NorravioObject(path_, version_, dir_, sha256HashBase64_, size_, mtime_, ctime_,
          sigFileAbsolutePath_, sigFileCRC32_, localExAttr_);
    }
  }

  private final NorravioPath path_;
  private final String sha256HashBase64_;
  private final long size_;
  private final long version_;
  private final boolean dir_;
  private final long mtime_;
  private final long ctime_;

  // 如果是个绝对路径，那么一定要在{@link DirectoryUtils#NORRAVIO_SIG_DIR}之下 如果是个相对路径,那么相对于{@link DirectoryUtils#NORRAVIO_SIG_DIR}
  private final String sigFileAbsolutePath_;
  private final long sigFileCRC32_;

  private final LocalNSExAttribute localExAttr_;

  private NorravioObject(NorravioPath path, long version,
      boolean dir, String hashBase64, long size, long mtime, long ctime,
      String sigFileAbsolutePath, long sigFileCRC32, LocalNSExAttribute localExAttr) {
    path_ = path;
    version_ = version;
    dir_ = dir;
    sha256HashBase64_ = hashBase64;
    size_ = size;
    mtime_ = mtime;
    ctime_ = ctime;
    sigFileAbsolutePath_ = sigFileAbsolutePath;
    sigFileCRC32_ = sigFileCRC32;
    localExAttr_ = localExAttr;
  }

  public NorravioPath getPath() {
    return path_;
  }

  public String getSHA256HashBase64() {
    return sha256HashBase64_;
  }

  public long getSize() {
    return size_;
  }

  public long getVersion() {
    return version_;
  }

  public boolean isDir() {
    return dir_;
  }

  public long getMtime() {
    return mtime_;
  }

  public long getCtime() {
    return ctime_;
  }

  /**
   * @return Can be null
   */
  public String getSigFileAbsolutePath() {
    return sigFileAbsolutePath_;
  }

  /**
   * @return Can be null
   */
  public String getSigFileRelativePath() {
    if (sigFileAbsolutePath_ == null) {
      return null;
    }
    final String root = DirectoryUtils.NORRAVIO_SIG_DIR.getAbsolutePath();
    assert sigFileAbsolutePath_.startsWith(root);
    // The root prefix and then the separator are stripped. For example, with root /x/sig,
    // "/x/sig/ab/cd" gives "ab/cd", the same relative form that setSigFilePath accepts.
    String path = sigFileAbsolutePath_.substring(root.length());
    assert path.length() > 0 && path.charAt(0) == File.separatorChar;
    return path.substring(1);
  }

  /**
   * @return May be {@link NorravioObject#INVALID_CRC32_VALUE}
   */
  public long getSigFileCRC32() {
    return sigFileCRC32_;
  }

  public LocalNSExAttribute getLocalExAttr() {
    return localExAttr_;
  }

  /**
   * The result is false when there is no server record and always false for directories. For
   * files, any size mismatch counts. A hash mismatch counts only when the server hash is known, so
   * a null server hash with equal sizes gives false.
   */
  public boolean isServerObjectDifferent() {
    if (localExAttr_ == null) {
      return false;
    }
    if (this.isDir()) {
      return false;
    }
    return localExAttr_.getServerSize() != getSize()
        || (localExAttr_.getServerSHA256HashBase64() != null
        && !localExAttr_.getServerSHA256HashBase64().equals(getSHA256HashBase64()));
  }

  /**
   * A file matches only if its modification time equals the stored mtime to the millisecond and
   * its length equals the stored size. The content hash is not checked.
   */
  public boolean isSame(File path) {
    if (isDir()) {
      return path.isDirectory();
    } else {
      return path.isFile()
          && path.lastModified() == getMtime()
          && path.length() == getSize();
    }
  }

  public boolean isSame(NorravioPath path) {
    return isSame(path.toAbsolutePath());
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + (int) (ctime_ ^ (ctime_ >>> 32));
    result = prime * result + (dir_ ? 1231 : 1237);
    result = prime * result + (int) (mtime_ ^ (mtime_ >>> 32));
    result = prime * result + ((path_ == null) ? 0 : path_.hashCode());
    result = prime * result
        + ((sha256HashBase64_ == null) ? 0 : sha256HashBase64_.hashCode());
    result = prime * result + (int) (size_ ^ (size_ >>> 32));
    result = prime * result + (int) (version_ ^ (version_ >>> 32));
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final NorravioObject other = (NorravioObject) obj;
    if (ctime_ != other.ctime_) {
      return false;
    }
    if (dir_ != other.dir_) {
      return false;
    }
    if (mtime_ != other.mtime_) {
      return false;
    }
    if (path_ == null) {
      if (other.path_ != null) {
        return false;
      }
    } else if (!path_.equals(other.path_)) {
      return false;
    }
    if (sha256HashBase64_ == null) {
      if (other.sha256HashBase64_ != null) {
        return false;
      }
    } else if (!sha256HashBase64_.equals(other.sha256HashBase64_)) {
      return false;
    }
    if (size_ != other.size_) {
      return false;
    }
    if (version_ != other.version_) {
      return false;
    }
    return true;
  }

  @Override
  public String toString() {
    return String.format("path:%s, ctime:%d, dir:%b, mtime:%d, hash:%s, " +
        "sigpath:%s, sigcrc32:%d, size:%d, version:%d, localExAttr:%s",
        path_, ctime_, dir_, mtime_, sha256HashBase64_, sigFileAbsolutePath_,
        sigFileCRC32_, size_, version_,
        localExAttr_ != null ? localExAttr_.toString() : "NULL");
  }
}
