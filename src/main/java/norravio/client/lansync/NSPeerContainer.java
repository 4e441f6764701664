package norravio.client.lansync;

import java.net.InetAddress;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;

import norravio.client.common.LRUMap;
import norravio.client.common.NSSandbox;
import norravio.client.context.RuntimeContext;

import org.apache.log4j.Logger;

/**
 * 一个可以动态添加 {@link NSPeer} 的容器, 会缓存观察到的 peer
 */
@ThreadSafe
public class NSPeerContainer {
    private static final Logger logger_ = Logger.getLogger(NSPeerContainer.class);

    private static final int MAX_PEER_STORED = 50;
    /**
     * Keyed by machine name. The synchronized wrapper makes each single call atomic, but the whole
     * loop in tryAcceptNewPeer is not atomic.
     */
    private final Map<String, NSPeer> map_ =
            Collections.synchronizedMap(new LRUMap<String, NSPeer>(MAX_PEER_STORED));

    // peer 的公网 IP 与本地 IP 相同, 或与自己的公网 IP 相同时, 认为位于同一局域网
    private boolean isInSameLAN(InetAddress myPubIP, NSPeer peer) {
        InetAddress pubIp = peer.getPubIP();
        InetAddress localIp = peer.getLocalIP();

        // A peer whose public and local IPs match counts as on our LAN regardless of our own
        // public IP.
        if (pubIp.equals(localIp)) {
            return true;
        }

        return pubIp.equals(myPubIP);
    }

    /**
     * 如果有新的 LAN sync peer, 把这些 peer 加入到 NSPeerContainer. 本方法会使用
     * {@link RuntimeContext} 来获取自身机器名, 并判断 peer 是否可连接.<br>
     * <br>
     * 一个 peer 能被接受需要满足以下条件: <br>
     * <ul>
     * <li>{@link RuntimeContext} 认为其本地 IP 可连接
     * <li>其公网 IP 与自己的公网 IP 相同, 或与其本地 IP 相同
     * <li>不是自己
     * </ul>
     * 
     * @param sandbox 本次观察到 peer 的 sandbox
     * @param selfPubIP 自己的公网 IP
     * @param newPeers 新观察到的 peers
     */
    public void tryAcceptNewPeer(
            NSSandbox sandbox, InetAddress selfPubIP, List<NSPeer> newPeers) {

        if (logger_.isTraceEnabled()) {
            logger_.trace("observe peers [ "
                    + newPeers
                    + " ] on " + sandbox + " self public IP is " + selfPubIP);
        }

        String selfMachineName = RuntimeContext.getContext().getMachineName();

        for (NSPeer peer : newPeers) {
            // Skips any peer reporting our own machine name, even if its addresses differ.
            if (selfMachineName.equals(peer.getMachineName())) {
                continue;
            }

            boolean inSameLAN = isInSameLAN(selfPubIP, peer);
            boolean connectable = RuntimeContext.getContext().isLANPeerConnectable(peer.getLocalIP());

            // Both conditions are required. A rejected peer leaves any stored entry under its name
            // untouched.
            if (inSameLAN && connectable) {
                if (logger_.isDebugEnabled()) {
                    logger_.debug("accept a new LAN sync peer " + peer + " on " + sandbox);
                }

                // Replaces any earlier peer stored under the same machine name with this latest
                // observation.
                map_.put(peer.getMachineName(), peer);
            }
        }
    }

    /**
     * Returns null when the name was never accepted, was removed or cleared, or is no longer held
     * by the LRUMap.
     */
    public NSPeer get(String machineName) {
        return this.map_.get(machineName);
    }

    public void remove(String machineName) {
        this.map_.remove(machineName);
    }

    public void remove(NSPeer peer) {
        this.remove(peer.getMachineName());
    }

    public void clear() {
        this.map_.clear();
    }
}
