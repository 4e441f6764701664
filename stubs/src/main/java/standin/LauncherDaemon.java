// Stand-in for the launcher daemon the Linux client talks to on 127.0.0.1:19645: prints each request it gets
// ("open <url>", "restart", "upgrade <file>", ...) and answers "rsp\ndone\n". Usage: java standin.LauncherDaemon
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public final class LauncherDaemon {
  public static void main(String[] args) throws IOException {
    try (ServerSocket server = new ServerSocket(19645, 16, InetAddress.getByName("127.0.0.1"))) {
      System.out.println("stand-in launcher daemon on 127.0.0.1:19645");
      while (true) {
        try (Socket s = server.accept()) {
          s.setSoTimeout(5000);
          BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
          List<String> request = new ArrayList<String>();
          for (String line = in.readLine(); line != null && !line.equals("done"); line = in.readLine()) {
            request.add(line);
          }
          // "open" and "set_folder_icon" carry their path or URL in base64
          if (request.size() > 1 && (request.get(0).equals("open") || request.get(0).equals("set_folder_icon"))) {
            request.set(1, new String(Base64.getDecoder().decode(request.get(1)), StandardCharsets.UTF_8));
          }
          System.out.println(String.join(" ", request));
          // Every request gets this same answer, whatever it asks; nothing is opened, restarted or
          // upgraded here.
          s.getOutputStream().write("rsp\ndone\n".getBytes(StandardCharsets.UTF_8));
        } catch (IOException | IllegalArgumentException e) {
          System.out.println("request broken: " + e);
        }
      }
    }
  }
}
