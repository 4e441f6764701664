// Stands in for JUDS' com.etsy.net.UnixDomainSocketClient (no registry serves it): connects to a
// unix-domain socket file through the JDK's SocketChannel.
package com.etsy.net;

import java.io.IOException;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.SocketChannel;

public class UnixDomainSocketClient extends UnixDomainSocket {
  public UnixDomainSocketClient(String socketFile, int socketType) throws IOException {
    super(connect(socketFile, socketType));
  }

  private static SocketChannel connect(String socketFile, int socketType) throws IOException {
    checkType(socketType);
    try {
      return SocketChannel.open(UnixDomainSocketAddress.of(socketFile));
    } catch (IOException e) {
      throw new IOException("Unable to open Unix domain socket " + socketFile, e);
    }
  }
}
