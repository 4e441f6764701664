/*
 * Asks for a directory to be scanned. Built from a sandbox, it targets the root in initial-sync
 * mode. Built with a path, it carries the permissions from the last scan, which wasScanned uses to
 * guess whether a path was already covered. listingPath_ is the only mutable field and is read and
 * written under the instance lock.
 */
package norravio.client.context;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

import net.jcip.annotations.GuardedBy;

import norravio.client.common.NSSandbox;
import norravio.client.common.NSSandboxContext;
import norravio.client.common.NorravioPath;
import norravio.client.common.SandboxACL;
import norravio.client.gui.SandboxInfo;

/**
 * 表示一条用于扫描给定目录的下行指令
 * 
 */
public final class DownstreamScanCommand extends DownstreamCommand {
    /**
     * 当前记录正在扫描下行数据的本地路径
     */
    @GuardedBy("this")
    private NorravioPath        listingPath_;

    /**
     * 初始化或同步过程中扫描该路径
     */
    private final boolean duringSyncInit;

    /**
     * 最近一次扫描此路径时的权限信息
     * <p/>
     * 如果没有扫描过返回空List
     */
    private final List<SandboxInfo.CapsOnPath> permsWhenLastScan;

    /**
     * 实例化一个扫描命令
     * 
     * @param sandbox
     *            指令对应的SandboxID
     */
    public DownstreamScanCommand(NSSandbox sandbox) {
        // Sandbox form: always the root path, initial-sync mode, and an empty permission list.
        super(NorravioPath.getRoot(sandbox));
        this.duringSyncInit = true;
        this.permsWhenLastScan = Lists.newArrayList();
    }

    /**
     * 实例化一个扫描命令
     * 
     * @param path
     *            扫描路径
     * @param permsWhenLastScan: 最近一次扫描此路径时的权限信息
     */
    public DownstreamScanCommand(NorravioPath path,
            List<SandboxInfo.CapsOnPath> permsWhenLastScan) {
        super(path);
        // The list must be non-null but may be empty. It is stored as given, not copied.
        Preconditions.checkNotNull(permsWhenLastScan);
        this.duringSyncInit = false;
        this.permsWhenLastScan = permsWhenLastScan;
    }

    /**
     * 设置当前扫描指令的实际行动路径
     * 
     * @param dirPath
     *            实际行动路径
     */
    public synchronized void setListingPath(NorravioPath dirPath) {
        listingPath_ = dirPath;
    }

    /**
     * 获得当前扫描指令的实际行动路径
     * 
     * @return listingPath_
     */
    public synchronized NorravioPath getListingPath() {
        return listingPath_;
    }

    /**
     * 获取初始化或同步过程中是否扫描
     * 
     * @return duringSyncInit
     */
    public boolean isDuringSyncInit() {
        return duringSyncInit;
    }

    /**
     * 判断给定的{@code NorravioPath}所在的目录是否已经扫描过。
     * <p>
     * 由于本方法不接触任何文件系统，因而它只能根据{@code NorravioPath}的祖先路径已经被标记为"已扫描"的
     * 情况进行推测，因此本方法仅是提供一个倾向性的预测，其返回"false"的情况下，方法的调用方仍不能据此认为该路径从未扫描过。
     */
    public boolean wasScanned(NorravioPath path) {
        // During initial sync, every path is reported as not yet scanned.
        if (duringSyncInit) {
            return false;
        }

        // Otherwise a path counts as scanned when the capabilities NSSandboxContext.getPathCaps
        // derives for it from the last-scan permissions include read.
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
