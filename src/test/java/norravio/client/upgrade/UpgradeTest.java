/*
 * Tests the client's upgrade check against server files under Standin.root: the first test
 * publishes two release archives and acts as the launcher daemon on a loopback TCP socket to learn
 * where the download landed, and the second passes version entries straight to
 * UpgradeChecker.getUpgradeURL.
 */
package norravio.client.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import norravio.client.Standin;

import org.junit.BeforeClass;
import org.junit.Test;

/** The upgrade check: a newer version on the server is downloaded and handed to the launcher daemon. */
public class UpgradeTest {

  @BeforeClass
  public static void startStandin() throws Exception {
    Standin.start();
  }

  @Test
  public void aNewerVersionIsDownloadedAndHandedToTheDaemon() throws Exception {
    File releases = new File(Standin.root, "server/releases");
    releases.mkdirs();
    // Release archives are named by the OS type the checker reports, an underscore and a version,
    // so both files below belong to this machine's OS.
    String os = new UpgradeChecker(false).osType_;
    // The 2.9.0 archive holds "old", so the final assertion fails if the older release is the one
    // handed over.
    Files.write(new File(releases, os + "_2.9.0.tar.gz").toPath(), "old".getBytes());
    Files.write(new File(releases, os + "_3.1.0.tar.gz").toPath(), "package 3.1.0".getBytes());
    String upgrade = null;
    try (ServerSocket daemon = new ServerSocket(19645, 8, InetAddress.getByName("127.0.0.1"))) {
      // Each accept waits at most 30 seconds and then throws, so the test fails instead of hanging
      // when no upgrade request arrives.
      daemon.setSoTimeout(30_000);
      new UpgradeThread().start();
      // Connections whose first line is not "upgrade" are closed without a reply, and the loop
      // keeps accepting.
      while (upgrade == null) { // the notifier's request comes too
        try (Socket s = daemon.accept()) {
          BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
          if (in.readLine().equals("upgrade")) {
            // The second line of an upgrade request is the path of the downloaded archive, which
            // the assertion reads back.
            upgrade = in.readLine();
            s.getOutputStream().write("rsp\ndone\n".getBytes(StandardCharsets.UTF_8));
          }
        }
      }
    }
    assertEquals("package 3.1.0", new String(Files.readAllBytes(Paths.get(upgrade)), StandardCharsets.UTF_8));
  }

  @Test
  public void anOlderOrTheSameLatestVersionIsIgnored() {
    UpgradeChecker checker = new UpgradeChecker(false);
    // Both entries carry the checker's own OS type and differ only in version and URL, so the
    // expected null means the checker takes neither 2.9.9 nor 3.0.0 as an upgrade.
    LatestVersionInfo older = new LatestVersionInfo(), same = new LatestVersionInfo();
    older.setOS(checker.osType_);
    older.setStVer("2.9.9");
    older.setStUrl("older");
    same.setOS(checker.osType_);
    same.setStVer("3.0.0");
    same.setStUrl("same");
    assertNull(checker.getUpgradeURL(Arrays.asList(older, same)));
  }
}
