/*
 * Checked exception raised when bytes from a LAN sync peer fail parsing, authentication or
 * decryption, carrying a message, a cause or both.
 */
package norravio.client.lansync;

/**
 * 如果 LAN Sync peer 发来的消息被认为是恶意的或是非预期的, 抛出本异常
 */
public class LANSyncPeerMisbehavingException extends Exception {
    private static final long serialVersionUID = -4189365107876854664L;

    public LANSyncPeerMisbehavingException(String msg) {
        super(msg);
    }
    
    public LANSyncPeerMisbehavingException(Exception e) {
        super(e);
    }

    public LANSyncPeerMisbehavingException(String msg, Exception e) {
        super(msg, e);
    }
}
