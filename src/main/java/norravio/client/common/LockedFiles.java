package norravio.client.common;

import com.google.common.collect.Maps;

import java.util.Map;

import javax.annotation.concurrent.GuardedBy;

import net.jcip.annotations.ThreadSafe;

import norravio.client.DAO.LockedFileDAO;
import norravio.client.DAO.LockedFileDAO.LockInfo;

/** The locked files of one sandbox, kept in memory and written through to {@link LockedFileDAO}. */
@ThreadSafe
public final class LockedFiles {
  @GuardedBy("this")
  private final Map<NorravioPath, LockInfo> locks_ = Maps.newHashMap();

  public LockedFiles(NSSandbox sandbox) {
    // No lock is needed here, as the object is not shared before the constructor ends.
    for (Map.Entry<String, LockInfo> entry : LockedFileDAO.getAllFile(sandbox).entrySet()) {
      locks_.put(NorravioPath.fromNorravioPath(sandbox, entry.getKey()), entry.getValue());
    }
  }

  public synchronized void add(NorravioPath path, LockInfo info) {
    // The DAO is written first, so a failing write leaves the in-memory map unchanged.
    LockedFileDAO.addFile(path, info);
    locks_.put(path, info);
  }

  public synchronized LockInfo get(NorravioPath path) {
    return locks_.get(path);
  }

  /** @return whether the path was locked */
  public synchronized boolean remove(NorravioPath path) {
    // The DAO is touched only for paths known as locked.
    if (locks_.remove(path) == null) {
      return false;
    }
    LockedFileDAO.removeFile(path);
    return true;
  }

  /** Whether a file under the directory (not the directory itself) is locked. */
  public synchronized boolean hasSubFilesLocked(NorravioPath dir) {
    for (NorravioPath path : locks_.keySet()) {
      // isAncestorOf also matches the directory itself, hence the equals check.
      if (!path.equals(dir) && dir.isAncestorOf(path)) {
        return true;
      }
    }
    return false;
  }
}
