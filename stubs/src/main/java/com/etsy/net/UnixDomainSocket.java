// Stands in for JUDS' com.etsy.net.UnixDomainSocket (no registry serves it): one stream connection
// over the JDK's unix-domain SocketChannel.
package com.etsy.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.Channel;
import java.nio.channels.SocketChannel;

public abstract class UnixDomainSocket {
  static final int SOCK_STREAM = 1;

  private final SocketChannel channel_;

  // Channels.newInputStream/newOutputStream lock reads against writes on JDK 17, so plain adapters
  private final InputStream in_ = new InputStream() {
    @Override
    public int read() throws IOException {
      byte[] b = new byte[1];
      return read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
      return len == 0 ? 0 : channel_.read(ByteBuffer.wrap(b, off, len));
    }
  };

  private final OutputStream out_ = new OutputStream() {
    @Override
    public void write(int b) throws IOException {
      write(new byte[] { (byte) b }, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
      ByteBuffer buf = ByteBuffer.wrap(b, off, len);
      while (buf.hasRemaining()) {
        channel_.write(buf);
      }
    }
  };

  UnixDomainSocket(SocketChannel channel) {
    channel_ = channel;
  }

  static void checkType(int socketType) throws IOException {
    if (socketType != SOCK_STREAM) {
      throw new IOException("Only SOCK_STREAM unix domain sockets are supported");
    }
  }

  static void closeQuietly(Channel channel) {
    try {
      channel.close();
    } catch (IOException e) {
      // closing is best effort, as with the native library
    }
  }

  public InputStream getInputStream() {
    return in_;
  }

  public OutputStream getOutputStream() {
    return out_;
  }

  /** A blocking channel has no read timeout, so only 0 (wait forever) can be honoured. */
  public void setSoTimeout(int timeout) throws IOException {
    if (timeout != 0) {
      throw new SocketException("Only an infinite timeout (0) is supported");
    }
  }

  public void close() {
    closeQuietly(channel_);
  }
}
