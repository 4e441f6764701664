// Stands in for JUDS' com.etsy.net.UnixDomainSocketServer (no registry serves it): listens on a
// unix-domain socket file through the JDK's ServerSocketChannel; close() leaves the file in place.
package com.etsy.net;

import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;

public class UnixDomainSocketServer extends UnixDomainSocket {
  private final ServerSocketChannel server_;

  public UnixDomainSocketServer(String socketFile, int socketType, int backlog) throws IOException {
    super(null);
    checkType(socketType);
    server_ = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
    try {
      server_.bind(UnixDomainSocketAddress.of(socketFile), backlog);
    } catch (IOException e) {
      closeQuietly(server_);
      throw e;
    }
  }

  public UnixDomainSocket accept() throws IOException {
    return new UnixDomainSocket(server_.accept()) {
    };
  }

  @Override
  public void close() {
    closeQuietly(server_);
  }
}
