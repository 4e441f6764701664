/*
 * Models upstream commands as value objects that each carry a path, a command type and a
 * destination queue, set once in final fields through null-checked constructors. Four final
 * subclasses fix the type, and two of them add state: scan commands record whether to scan
 * everything, whether to recurse and the permissions seen at the last scan; unbind commands record
 * whether the whole sandbox is unbound. Equality and hashing cover every field, so a deduplicating
 * set treats two commands as one only when path, type, destination and extra state all match. The
 * cloneWithNewPath and cloneWithNewDest methods return a copy of the same subclass with one field
 * replaced.
 */
package norravio.client.context;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.collect.Lists;

import java.util.List;

import norravio.client.common.NSSandbox;
import norravio.client.common.NSSandboxContext;
import norravio.client.common.NorravioPath;
import norravio.client.common.SandboxACL.Caps;
import norravio.client.gui.SandboxInfo.CapsOnPath;

public abstract class UpstreamCommand implements ICommand {
  public static enum UpstreamCommandType {
    Scan, FileChange, FolderChange, Unbind
  }

  /**
   * Each value names a queue and the end a command joins; UpstreamCommandQueue.innerCommandEnqueue
   * maps every value to one add call on the execution, delete or pending queue.
   */
  public static enum UpstreamCommandDestination {
    ExecutionQueueTail,
    ExecutionQueueHead,
    DeleteQueue,
    PendingQueueTail,
    PendingQueueHead,
  }

  private final NorravioPath path_;
  private final UpstreamCommandType type_;
  private final UpstreamCommandDestination destination_;

  /**
   * All three fields are required; checkNotNull throws NullPointerException for a null argument,
   * so a command always has a path, type and destination.
   */
  protected UpstreamCommand(NorravioPath path, UpstreamCommandType type,
      UpstreamCommandDestination dest) {
    checkNotNull(path);
    checkNotNull(type);
    checkNotNull(dest);

    this.path_ = path;
    this.type_ = type;
    this.destination_ = dest;
  }

  @Override
  public NorravioPath getNorravioPath() {
    return path_;
  }

  public UpstreamCommandType getType() {
    return type_;
  }

  public UpstreamCommandDestination getDestination() {
    return destination_;
  }

  /**
   * Combines destination, path and type with multiplier 31 to match equals, so two commands on the
   * same path that differ only in destination are distinct entries in a hash set.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result
        + ((destination_ == null) ? 0 : destination_.hashCode());
    result = prime * result + ((path_ == null) ? 0 : path_.hashCode());
    result = prime * result + ((type_ == null) ? 0 : type_.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // Comparing runtime classes means a subclass instance never equals an instance of another
    // subclass; subclasses call this first and then compare their own fields.
    if (getClass() != obj.getClass())
      return false;
    UpstreamCommand other = (UpstreamCommand) obj;
    if (destination_ == null) {
      if (other.destination_ != null)
        return false;
    } else if (!destination_.equals(other.destination_))
      return false;
    if (path_ == null) {
      if (other.path_ != null)
        return false;
    } else if (!path_.equals(other.path_))
      return false;
    if (type_ == null) {
      if (other.type_ != null)
        return false;
    } else if (!type_.equals(other.type_))
      return false;
    return true;
  }

  @Override
  public String toString() {
    return "UpstreamCommand [destination=" + destination_ + ", path=" + path_
        + ", type=" + type_ + "]";
  }

  public static final class UpstreamScanCommand extends UpstreamCommand {
    /**
     * True when built by the two path-only constructors, which makes needScan accept every path;
     * false only when built from recorded permissions.
     */
    private final boolean forceScanAll;
    /**
     * Held by reference as passed in and handed unchanged to clones, so a clone shares the same
     * list.
     */
    private final List<CapsOnPath> permsWhenLastScan;
    private final boolean needRecursiveScan;

    /**
     * Scan everything recursively: forceScanAll true, needRecursiveScan true and an empty
     * permission list.
     */
    public UpstreamScanCommand(NorravioPath path,
        UpstreamCommandDestination dest) {
      this(path, dest, true, true, Lists.<CapsOnPath> newArrayList());
    }

    public UpstreamScanCommand(NorravioPath path,
        UpstreamCommandDestination dest,
        boolean needRecursiveScan) {
      this(path, dest, true, needRecursiveScan, Lists.<CapsOnPath> newArrayList());
    }

    /**
     * Scan guided by earlier permissions: forceScanAll false and recursion on, so needScan decides
     * per path from this list.
     */
    public UpstreamScanCommand(NorravioPath path,
        UpstreamCommandDestination dest,
        List<CapsOnPath> permsWhenLastScan) {
      this(path, dest, false, true, permsWhenLastScan);
    }

    private UpstreamScanCommand(NorravioPath path,
        UpstreamCommandDestination dest, boolean forceScanAll,
        boolean needRecursiveScan,
        List<CapsOnPath> permsWhenLastScan) {
      super(path, UpstreamCommandType.Scan, dest);
      checkNotNull(permsWhenLastScan);
      this.forceScanAll = forceScanAll;
      this.needRecursiveScan = needRecursiveScan;
      this.permsWhenLastScan = permsWhenLastScan;
    }

    /**
     * Returns true for every path when forceScanAll is set; otherwise it asks
     * NSSandboxContext.getPathCaps for the caps the recorded list gives this path and returns true
     * only when they lack read-write capability.
     */
    public boolean needScan(NorravioPath path) {
      if (forceScanAll) {
        return true;
      }
      return !Caps.hasReadWriteCap(NSSandboxContext.getPathCaps(path,
          permsWhenLastScan));
    }

    public boolean needRecursiveScan() {
      return needRecursiveScan;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      if (!super.equals(o)) return false;

      UpstreamScanCommand that = (UpstreamScanCommand) o;

      if (forceScanAll != that.forceScanAll) return false;
      if (needRecursiveScan != that.needRecursiveScan) return false;
      // List.equals compares elements in order, so the same permissions recorded in a different
      // order make the commands unequal.
      if (permsWhenLastScan != null ?
          !permsWhenLastScan.equals(that.permsWhenLastScan) :
          that.permsWhenLastScan != null)
        return false;

      return true;
    }

    @Override
    public int hashCode() {
      int result = super.hashCode();
      result = 31 * result + (forceScanAll ? 1 : 0);
      result = 31 * result + (needRecursiveScan ? 1 : 0);
      result = 31 * result + (permsWhenLastScan != null ? permsWhenLastScan.hashCode() : 0);
      return result;
    }

    /**
     * Uses the private constructor so forceScanAll, needRecursiveScan and the permission list
     * carry over; only the path changes.
     */
    @Override
    public UpstreamCommand cloneWithNewPath(NorravioPath newPath) {
      return new UpstreamScanCommand(newPath, this.getDestination(), this.forceScanAll, this.needRecursiveScan,
          this.permsWhenLastScan);
    }

    @Override
    public UpstreamCommand cloneWithNewDest(UpstreamCommandDestination dest) {
      return new UpstreamScanCommand(this.getNorravioPath(), dest, this.forceScanAll, this.needRecursiveScan,
          this.permsWhenLastScan);
    }
  }

  public static final class UpstreamUnbindCommand extends UpstreamCommand {
    /**
     * True only when created from a sandbox, in which case the path is that sandbox's root.
     */
    private final boolean unbindWholeSandbox;

    /**
     * Private so that clones can copy the flag as it is; the public constructors derive it from
     * the argument kind.
     */
    private UpstreamUnbindCommand(NorravioPath path, UpstreamCommandDestination dest,
        boolean unbindWholeSandbox) {
      super(path, UpstreamCommandType.Unbind, dest);
      this.unbindWholeSandbox = unbindWholeSandbox;
    }

    /**
     * Unbinds a whole sandbox: the path becomes NorravioPath.getRoot(sandbox) and the flag is
     * true.
     */
    public UpstreamUnbindCommand(NSSandbox sandbox,
        UpstreamCommandDestination dest) {
      this(NorravioPath.getRoot(sandbox), dest, true);
    }

    /**
     * Unbinds one path: the flag is false even if the given path happens to be a sandbox root.
     */
    public UpstreamUnbindCommand(NorravioPath path,
        UpstreamCommandDestination dest) {
      this(path, dest, false);
    }

    public boolean isUnbindWholeSandbox() {
      return unbindWholeSandbox;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      if (!super.equals(o)) return false;

      UpstreamUnbindCommand that = (UpstreamUnbindCommand) o;

      if (unbindWholeSandbox != that.unbindWholeSandbox) return false;

      return true;
    }

    @Override
    public int hashCode() {
      int result = super.hashCode();
      result = 31 * result + (unbindWholeSandbox ? 1 : 0);
      return result;
    }

    @Override
    public UpstreamCommand cloneWithNewPath(NorravioPath newPath) {
      return new UpstreamUnbindCommand(newPath, this.getDestination(), this.unbindWholeSandbox);
    }

    @Override
    public UpstreamCommand cloneWithNewDest(UpstreamCommandDestination dest) {
      return new UpstreamUnbindCommand(this.getNorravioPath(), dest, this.unbindWholeSandbox);
    }
  }

  /**
   * File and folder change commands carry no extra state, so their equality and hash come entirely
   * from the base class.
   */
  public static final class UpstreamFileChangeCommand extends UpstreamCommand {
    public UpstreamFileChangeCommand(NorravioPath path,
        UpstreamCommandDestination dest) {
      super(path, UpstreamCommandType.FileChange, dest);
    }

    @Override
    public UpstreamCommand cloneWithNewPath(NorravioPath newPath) {
      return new UpstreamFileChangeCommand(newPath, this.getDestination());
    }

    @Override
    public UpstreamCommand cloneWithNewDest(UpstreamCommandDestination dest) {
      return new UpstreamFileChangeCommand(this.getNorravioPath(), dest);
    }
  }

  public static final class UpstreamFolderChangeCommand extends UpstreamCommand {
    public UpstreamFolderChangeCommand(NorravioPath path,
        UpstreamCommandDestination dest) {
      super(path, UpstreamCommandType.FolderChange, dest);
    }

    @Override
    public UpstreamCommand cloneWithNewPath(NorravioPath newPath) {
      return new UpstreamFolderChangeCommand(newPath, getDestination());
    }

    @Override
    public UpstreamCommand cloneWithNewDest(UpstreamCommandDestination dest) {
      return new UpstreamFolderChangeCommand(getNorravioPath(), dest);
    }
  }

  /**
   * Each subclass returns a new instance of its own class with only the path replaced, keeping
   * type, destination and subclass state.
   */
  public abstract UpstreamCommand cloneWithNewPath(NorravioPath newPath);

  /**
   * UpstreamCommandQueue.dequeue uses this to move a command to PendingQueueTail; the result is a
   * new object, and the original keeps its destination.
   */
  public abstract UpstreamCommand cloneWithNewDest(UpstreamCommandDestination dest);
}
