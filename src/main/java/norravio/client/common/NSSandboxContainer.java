/*
 * Keeps a process-wide registry of sandbox contexts, created on first use of instance() and filled
 * from the database at that time. A read/write lock guards a map keyed by sandbox and an immutable
 * list of the same contexts sorted by local path. Each write (load, add, remove) rebuilds that
 * list under the write lock, so readers receive a snapshot they can iterate after releasing the
 * lock. Path lookup uses the sort order to stop early, while the channel and id lookups scan the
 * whole list.
 */
package norravio.client.common;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import norravio.client.DAO.NSSandboxDAO;

/**
 * 这是NSSandbox的存储容器, 用于添加或删除沙盒时的管理
 **/
@ThreadSafe
public final class NSSandboxContainer {
  /**
   * 我们拥有一个也只拥有一个NSSandboxContainer单件,且这个实例就在这里被实例化
   **/
  final private static class Holder {
    /**
     * Class initialization of Holder runs once, when instance() first touches it, and the
     * constructor reads every sandbox from the database.
     */
    private final static NSSandboxContainer instance_ = new NSSandboxContainer();
  }

  /**
   * 对外界获取单件实例的途径
   **/
  public final static NSSandboxContainer instance() {
    return Holder.instance_;
  }

  private final ReentrantReadWriteLock rwLock_ = new ReentrantReadWriteLock();

  /**
   * 根据NSSandbox的name(ID)来快速的获取到沙盒上下文
   **/
  @GuardedBy("rwLock_")
  private final Map<NSSandbox, NSSandboxContext> map_ = new HashMap<NSSandbox, NSSandboxContext>();

  // 按localPath排序的沙盒列表, 每次写入时全量重建
  @GuardedBy("rwLock_")
  private ImmutableList<NSSandboxContext> sortList_;

  private NSSandboxContainer() {
    loadFromDB();
  }

  private void load(List<NSSandbox> snds) {
    rwLock_.writeLock().lock();
    try {
      // Discards all existing contexts and builds a fresh one for each sandbox; each new context
      // reads its own config table in its constructor.
      map_.clear();
      for (NSSandbox snd : snds) {
        map_.put(snd, new NSSandboxContext(snd));
      }

      sortList_ = newSortList(map_.values());
    } finally {
      rwLock_.writeLock().unlock();
    }
  }

  /**
   * 从Storage(数据库)里面读取所有沙盒, 放到map里来
   *
   */
  public void loadFromDB() {
    List<NSSandbox> snds = NSSandboxDAO.readAllSandboxes();
    load(snds);
  }

  private ImmutableList<NSSandboxContext> newSortList(Collection<NSSandboxContext> snds) {
    List<NSSandboxContext> list = new ArrayList<NSSandboxContext>(snds);
    // Two sandboxes with the same local path (ignoring case on case-insensitive filesystems) make
    // the comparator throw IllegalStateException; the load, add or remove that triggered the
    // rebuild then fails, and sortList_ is not reassigned.
    Collections.sort(list, new Comparator<NSSandboxContext>() {
      @Override
      public int compare(NSSandboxContext o1, NSSandboxContext o2) {
        String localPathA = o1.getName().getLocalAbsPath().getAbsolutePath();
        String localPathB = o2.getName().getLocalAbsPath().getAbsolutePath();

        int ret = DirectoryUtils.CASE_SENSITIVE ? localPathA.compareTo(localPathB)
            : localPathA.compareToIgnoreCase(localPathB);
        if (ret == 0) {
          throw new IllegalStateException(localPathA + " is bound to the same sandbox twice");
        }
        return ret;
      }
    });
    return ImmutableList.copyOf(list);
  }

  /**
   * 根据沙盒的name(ID)去容器里查沙盒
   *
   * @param name
   * @return 查询到的沙盒, 没找到返回null
   */
  public NSSandboxContext get(NSSandbox name) {
    rwLock_.readLock().lock();
    try {
      return map_.get(name);
    } finally {
      rwLock_.readLock().unlock();
    }
  }

  /**
   * 根据沙盒的name(ID)去容器里查沙盒
   *
   * @param name
   * @return 查询到的沙盒
   * @throws IllegalStateException 如果容器内没有这个沙盒, 则抛异常
   */
  public NSSandboxContext getOrThrow(NSSandbox name) throws IllegalStateException {
    NSSandboxContext context = get(name);
    Preconditions.checkState(context != null, "%s is missed, why?", name);
    return context;
  }

  /**
   * 根据绝对路径去容器里查询沙盒
   *
   * @param absolutePath 绝对路径
   * @return 如果找到匹配的沙盒,返回该沙盒, 否则返回null
   */
  public NSSandboxContext get(File absolutePath) {
    Preconditions.checkArgument(absolutePath.isAbsolute(), "%s is not absolute ", absolutePath);

    // XXX
    // 因为我们是按localPath排序的,因此我们遍历判断的结果集可以这样过滤:
    //   如果断定比某个沙盒的localPath还小, 则直接返回
    for (NSSandboxContext context : getContextOrderByLocalPath()) {
      NSSandbox sandbox = context.getName();

      // Returns the first context whose local root contains absolutePath, checked in local-path
      // order.
      if (DirectoryUtils.isDescendant(sandbox.getLocalAbsPath(), absolutePath, true)) {
        return context;
      }
      // Relies on the sort order: once a root compares greater than the queried path under
      // PATH_COMPARATOR, the scan stops and returns null.
      if (DirectoryUtils.PATH_COMPARATOR.compare(sandbox.getLocalAbsPath(), absolutePath) > 0) {
        // 比当前这个还小了, 直接返回null
        return null;
      }
    }

    return null;
  }

  /**
   * 根据绝对路径去容器里查询沙盒
   *
   * @param absolutePath
   * @return 如果找到匹配的沙盒,返回该沙盒
   * @throws IllegalStateException 如果找不到，才会抛出异常
   */
  public NSSandboxContext getOrThrow(File absolutePath) throws IllegalStateException {
    NSSandboxContext context = get(absolutePath);
    Preconditions.checkState(context != null, "no matched sandbox for %s, why?", absolutePath);
    return context;
  }

  /**
   * 根据长轮询订阅频道ID查询沙盒信息
   *
   * @param channelId 订阅的频道ID
   * @return 查询到的沙盒, 没找到返回null
   */
  public NSSandboxContext GetByPollingChannel(String channelId) {
    Preconditions.checkArgument(!Strings.isNullOrEmpty(channelId));

    // XXX
    // 需要遍历沙盒列表, 但遍历并不需要过滤
    for (NSSandboxContext context : getContextOrderByLocalPath()) {
      // getChannelId throws IllegalStateException for a context that has not finished setInfo, so
      // an uninitialized sandbox earlier in the list makes this lookup throw.
      String contextChannelId = context.getChannelId();
      if (contextChannelId != null && channelId.equals(contextChannelId)) {
        return context;
      }
    }

    return null;
  }

  public NSSandboxContext getByID(long sandboxId) {

    // Scans every context by numeric id and returns null when none matches.
    for (NSSandboxContext context : getContextOrderByLocalPath()) {
      NSSandbox sandbox = context.getName();

      if (sandbox.getId() == sandboxId) {
        return context;
      }
    }

    return null;
  }

  /**
   * 根据长轮询订阅频道ID查询沙盒信息
   *
   * @param channel 订阅的频道ID
   * @return 查询到的沙盒，如果没有查询到, 则抛出异常
   */
  public NSSandboxContext GetByPollingChannelOrThrow(String channel) {
    NSSandboxContext context = GetByPollingChannel(channel);
    Preconditions.checkState(context != null, "No sandbox for polling channel: " + channel);
    return context;
  }

  public ImmutableList<NSSandboxContext> getContextOrderByLocalPath() {
    rwLock_.readLock().lock();
    try {
      // load in the constructor assigns sortList_, so it is set once instance() returns; the
      // assert only runs with assertions enabled.
      assert sortList_ != null;
      return sortList_;
    } finally {
      rwLock_.readLock().unlock();
    }
  }

  public List<NSSandbox> getAllSandboxeNames() {
    List<NSSandboxContext> sortList = getContextOrderByLocalPath();
    // Builds a new mutable list in local-path order, so a caller's changes never affect the
    // container.
    List<NSSandbox> sandboxCloneList = new ArrayList<NSSandbox>(sortList.size());
    for (NSSandboxContext sandboxContext : sortList) {
      sandboxCloneList.add(sandboxContext.getName());
    }
    return sandboxCloneList;
  }

  /**
   * 往容器里添加一个沙盒
   *
   * @param newContext 被添加到容器里的沙盒
   */
  public void add(NSSandboxContext newContext) {
    // 直写法, 加写锁
    rwLock_.writeLock().lock();
    try {
      // A context whose sandbox is already present replaces the old entry, and the rebuilt list
      // then holds only the new one.
      map_.put(newContext.getName(), newContext);

      // 全量copy方式准备新sortList
      sortList_ = newSortList(map_.values());
    } finally {
      rwLock_.writeLock().unlock();
    }
  }

  /**
   * 删除某个沙盒
   *
   * @param sandbox 要删除的沙盒
   */
  public void remove(NSSandbox sandbox) {
    // 直写法, 加写锁
    rwLock_.writeLock().lock();
    try {
      // Rebuilds the list only when the sandbox was actually present, so removing an unknown
      // sandbox changes nothing.
      if (map_.remove(sandbox) != null) {
        // 全量copy方式准备新sortList
        sortList_ = newSortList(map_.values());
      }
    } finally {
      rwLock_.writeLock().unlock();
    }
  }

  public int size() {
    // Counts the sorted snapshot, which holds one entry per map key.
    return getContextOrderByLocalPath().size();
  }

}
