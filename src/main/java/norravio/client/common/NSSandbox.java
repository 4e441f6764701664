/*
 * Identifies a sync folder by two server-side numbers plus its local directory, with equality and
 * hashing over all three. It converts to and from JSON through the mutable NSSandboxBean, which
 * Jackson fills by its setters. Identifier keeps only the two numbers, so sandboxes that differ
 * only in directory share one Identifier.
 */
package norravio.client.common;

import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;

import net.jcip.annotations.Immutable;

import norravio.client.common.exceptions.FatalException;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The identity of a sync folder: its id and magic on the server and the local directory it is
 * bound to.
 */
@Immutable
public final class NSSandbox {
  private final long id_;
  private final long magic_;
  private final File localAbsPath_;

  public NSSandbox(long id, long magic, File localAbsPath) {
    // id and magic are primitives, so only the directory needs a null check. hashCode and equals
    // dereference it without checking.
    Preconditions.checkNotNull(localAbsPath);
    id_ = id;
    magic_ = magic;
    localAbsPath_ = localAbsPath;
  }

  public NSSandbox(NSSandboxBean bean) {
    this(bean.getId(), bean.getMagic(), new File(bean.getPath()));
  }

  public long getId() {
    return id_;
  }

  public long getMagic() {
    return magic_;
  }

  public File getLocalAbsPath() {
    return localAbsPath_;
  }

  public Identifier getIdentifier() {
    return new Identifier(id_, magic_);
  }

  public String toJson() {
    try {
      return IOUtils.toJson(new NSSandboxBean(this));
    } catch (IOException e) {
      throw new FatalException("Can not convert the sandbox to json: " + this, e);
    }
  }

  public static NSSandbox fromJson(String js) {
    try {
      // Any Jackson parse error becomes a FatalException carrying the input string.
      return new NSSandbox(IOUtils.fromJson(js, NSSandboxBean.class));
    } catch (IOException e) {
      throw new FatalException("Can not parse the sandbox json: " + js, e);
    }
  }

  @Override
  public int hashCode() {
    // Folds each long into an int by XOR of its high and low halves, then combines the parts with
    // 31. For example, an id of 1L<<32 folds to 1.
    int result = (int) (id_ ^ (id_ >>> 32));
    result = 31 * result + (int) (magic_ ^ (magic_ >>> 32));
    return 31 * result + localAbsPath_.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (!(obj instanceof NSSandbox))
      return false;
    NSSandbox other = (NSSandbox) obj;
    // Compares the same three fields that hashCode uses, so equal sandboxes always hash alike.
    // File.equals compares abstract pathnames, not the files they point to.
    return id_ == other.id_ && magic_ == other.magic_
        && localAbsPath_.equals(other.localAbsPath_);
  }

  @Override
  public String toString() {
    return "NSSandbox [id=" + id_ + ", magic=" + magic_ + ", localAbsPath=" + localAbsPath_ + "]";
  }

  /** The server-side identity of a sandbox, without its local directory. */
  @Immutable
  public static final class Identifier {
    private final long id_;
    private final long magic_;

    @JsonCreator
    public Identifier(@JsonProperty("id") long id, @JsonProperty("magic") long magic) {
      id_ = id;
      magic_ = magic;
    }

    public long getId() {
      return id_;
    }

    public long getMagic() {
      return magic_;
    }

    @Override
    public int hashCode() {
      return 31 * (int) (id_ ^ (id_ >>> 32)) + (int) (magic_ ^ (magic_ >>> 32));
    }

    @Override
    public boolean equals(Object obj) {
      // A null obj fails instanceof, so no separate null check is needed.
      if (!(obj instanceof Identifier))
        return false;
      Identifier other = (Identifier) obj;
      return id_ == other.id_ && magic_ == other.magic_;
    }

    @Override
    public String toString() {
      return "Identifier [id=" + id_ + ", magic=" + magic_ + "]";
    }
  }

  /** Jackson form of a sandbox, used in the config table and in start parameters. */
  public static class NSSandboxBean {
    private long id;
    private long magic;
    private String path;

    /**
     * Jackson creates the bean through this no-argument constructor and then fills it with the
     * setters.
     */
    public NSSandboxBean() {
      // Used by Jackson
    }

    public NSSandboxBean(NSSandbox sandbox) {
      id = sandbox.getId();
      magic = sandbox.getMagic();
      // getAbsolutePath means fromJson always returns a sandbox with an absolute directory, even
      // when this one was built from a relative File.
      path = sandbox.getLocalAbsPath().getAbsolutePath();
    }

    public long getId() {
      return id;
    }

    public void setId(long id) {
      this.id = id;
    }

    public long getMagic() {
      return magic;
    }

    public void setMagic(long magic) {
      this.magic = magic;
    }

    public String getPath() {
      return path;
    }

    public void setPath(String path) {
      this.path = path;
    }
  }
}
