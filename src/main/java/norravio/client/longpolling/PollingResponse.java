/*
 * Holds one long-poll reply as a bean, filled by Jackson through the getters and setters. The
 * JsonIgnore helpers are the read-only view that the polling manager uses. A missing public IP
 * marks a not-modified reply, and the IP and channel accessors reject that case. Each channel
 * entry may carry a notification, new peers, both or neither, and each matching has-check must be
 * true before its getter is called.
 */
package norravio.client.longpolling;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;

import net.jcip.annotations.NotThreadSafe;

import norravio.client.common.exceptions.ServerException;
import norravio.client.lansync.NSPeer;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * Response of a long polling request: the public IP of the client and the
 * notifications and new LAN peers per channel.
 */
@NotThreadSafe
public final class PollingResponse {

  /**
   * Bound from the reply's JSON. The message is read only through getNotifyMessage, and the etag
   * is stored by the manager for each channel.
   */
  private static final class Notification {
    public String message;
    public String etag;

    @Override
    public String toString() {
      return "Notification [etag=" + etag + ", message=" + message + "]";
    }

  }

  /**
   * Pairs the server's peer timestamp with raw peer beans, which are converted only when
   * getPeerList is called.
   */
  private static final class NewPeers {
    public long              peerTs;
    public NSPeer.EntityBean[] peerList;

    @Override
    public String toString() {
      return "NewPeers [peerList=" + Arrays.toString(peerList) + ", peerTs="
          + peerTs + "]";
    }
  }

  /**
   * Both the bean getter getId and getChannelId return the same field, and only getId is
   * serialized.
   */
  public static final class ChannelResponse {
    private String       id_;
    private Notification notification_;
    private NewPeers     newPeers_;

    public String getId() {
      return id_;
    }

    public void setId(String id) {
      id_ = id;
    }

    public Notification getNotification() {
      return notification_;
    }

    public void setNotification(Notification notification) {
      notification_ = notification;
    }

    public NewPeers getNewPeers() {
      return newPeers_;
    }

    public void setNewPeers(NewPeers newPeers) {
      newPeers_ = newPeers;
    }

    @JsonIgnore
    public String getChannelId() {
      return id_;
    }

    @JsonIgnore
    public boolean hasNotification() {
      return notification_ != null;
    }

    @JsonIgnore
    public boolean hasNewPeers() {
      return newPeers_ != null;
    }

    @JsonIgnore
    public String getNotifyMessage() {
      Preconditions.checkState(hasNotification());
      return notification_.message;
    }

    @JsonIgnore
    public String getNotifyEtag() {
      Preconditions.checkState(hasNotification());
      return notification_.etag;
    }

    /**
     * Builds a fresh list on every call by converting each bean in order. An empty array gives an
     * empty list.
     */
    @JsonIgnore
    public List<NSPeer> getPeerList() {
      Preconditions.checkState(hasNewPeers());
      List<NSPeer> peers = Lists.newArrayListWithExpectedSize(newPeers_.peerList.length);
      for (int i = 0; i < newPeers_.peerList.length; ++i) {
        peers.add(newPeers_.peerList[i].toNSPeer());
      }
      return peers;
    }

    @JsonIgnore
    public long getPeerTs() {
      Preconditions.checkState(hasNewPeers());
      return newPeers_.peerTs;
    }

    @Override
    public String toString() {
      return "ChannelResponse [id_=" + id_ + ", newPeers_=" + newPeers_
          + ", notification_=" + notification_ + "]";
    }
  }

  /**
   * Has no IP and no channels, so isNotModified returns true for it.
   */
  public static PollingResponse getNotModifiedResopnse() {
    return new PollingResponse();
  }

  // Used by Jackson and by getNotModifiedResopnse
  private PollingResponse() {
  }

  @JsonIgnore
  public boolean isNotModified() {
    // A response without public IP is a not modified response.
    return selfPubIP_ == null;
  }

  @JsonIgnore
  public InetAddress getPubIP() {
    Preconditions.checkState(!isNotModified());
    try {
      // Java accepts only 4-byte or 16-byte addresses here. Any other length raises
      // UnknownHostException, which is wrapped as a ServerException.
      return InetAddress.getByAddress(selfPubIP_);
    } catch (UnknownHostException e) {
      throw new ServerException("Illegal public IP address", e);
    }
  }

  @JsonIgnore
  public List<ChannelResponse> getRspOnChannels() {
    Preconditions.checkState(!isNotModified());
    // Returns the response's own list rather than a copy.
    return channels_;
  }

  private byte[]                   selfPubIP_;
  private List<ChannelResponse> channels_;

  public byte[] getSelfPubIP() {
    return selfPubIP_;
  }

  public void setSelfPubIP(byte[] selfPubIP) {
    selfPubIP_ = selfPubIP;
  }

  public List<ChannelResponse> getChannels() {
    return channels_;
  }

  public void setChannels(List<ChannelResponse> channels) {
    channels_ = channels;
  }

  @Override
  public String toString() {
    return "PollingResponse [channels_=" + channels_ + ", selfPubIP_="
        + Arrays.toString(selfPubIP_) + "]";
  }

}
