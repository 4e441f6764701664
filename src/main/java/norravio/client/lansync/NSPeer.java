/*
 * Immutable value describing another client by its machine name plus public and local addresses,
 * all of which must be non-null. EntityBean is the form exchanged with the server, with the
 * addresses held as raw bytes. toNSPeer converts them with InetAddress.getByAddress and reports
 * bad addresses as ServerException.
 */
package norravio.client.lansync;

import com.google.common.base.Preconditions;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

import net.jcip.annotations.ThreadSafe;

import norravio.client.common.exceptions.ServerException;

@ThreadSafe
public class NSPeer {
    private final String machineName_;
    private final InetAddress pubIP_; // peer 的公网 IP
    private final InetAddress localIP_; // peer 的本地 IP

    public NSPeer(String machineName, InetAddress pubIP, InetAddress localIP) {
        Preconditions.checkNotNull(machineName);
        Preconditions.checkNotNull(pubIP);
        Preconditions.checkNotNull(localIP);

        this.machineName_ = machineName;
        this.pubIP_ = pubIP;
        this.localIP_ = localIP;
    }

    public String getMachineName() {
        return machineName_;
    }

    public InetAddress getPubIP() {
        return pubIP_;
    }

    public InetAddress getLocalIP() {
        return localIP_;
    }

    /**
     * 判断两个 peer 的机器名, 公网 IP 和本地 IP 是否都相同.
     * 
     * @param that The other peer to compare with
     * @return If machine name, public IP and local IP are all equal
     */
    public boolean equalWithoutState(NSPeer that) {

        // Compares the peers field by field; equals is not overridden and stays identity-based, so
        // this method is the value comparison. A null argument throws NullPointerException.
        return this.machineName_.equals(that.machineName_)
                && this.pubIP_.equals(that.pubIP_)
                && this.localIP_.equals(that.localIP_);
    }

    /**
     * 用于和服务器交互的实体类
     */
    public static final class EntityBean {
        public String machineName;
        public byte[] publicIP;
        public byte[] localIP;

        public NSPeer toNSPeer() {
            try {
                // getByAddress accepts only 4- or 16-byte arrays and raises UnknownHostException
                // for other lengths, which is wrapped together with this bean's text.
                return new NSPeer(
                        this.machineName,
                        InetAddress.getByAddress(this.publicIP),
                        InetAddress.getByAddress(this.localIP));
            } catch (UnknownHostException e) {
                throw new ServerException("Failed to parse ip returned from server. It is not valid " + this, e);
            }
        }
        @Override
        public String toString() {
            // Arrays.toString prints the raw address bytes, since the bean may hold values that do
            // not form valid addresses.
            return "EntityBean [localIP="
                    + Arrays.toString(localIP)
                    + ", machineName="
                    + machineName
                    + ", pubIP="
                    + Arrays.toString(publicIP)
                    + "]";
        }
    }
    @Override
    public String toString() {
        return "NSPeer [localIP_="
                + localIP_
                + ", machineName_="
                + machineName_
                + ", pubIP_="
                + pubIP_
                + "]";
    }
}
