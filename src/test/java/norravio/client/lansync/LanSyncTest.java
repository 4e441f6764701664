/*
 * Sets up one peer by writing a 300,000-byte file into the default sync folder, starting the GUI
 * and polling until the folder has finished its first sync and holds a record for the file. The
 * tests then play a second peer on loopback: fetching the file with LANSyncClient, sending a raw
 * LIST_DIR frame to the LAN server's TCP port, and round-tripping a LANSyncHeader before and after
 * one byte is flipped. The folder context found during setup supplies both the key the frames are
 * built with and the key the listing is decrypted with.
 */
package norravio.client.lansync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Random;

import norravio.client.Standin;
import norravio.client.DAO.NorravioObject;
import norravio.client.DAO.NorravioObjectDAO;
import norravio.client.common.CipherUtils;
import norravio.client.common.NSSandboxContainer;
import norravio.client.common.NSSandboxContext;
import norravio.client.common.NorravioPath;
import norravio.client.context.DownstreamCommand.DownstreamObjectType;
import norravio.client.context.DownstreamObjectCommand;
import norravio.client.lansync.LANSyncHeader.MsgCode;
import norravio.client.lansync.server.LANSyncServer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * LAN sync between two peers on loopback: the running program synced a file and serves it on 34642; another peer
 * of the same sync folder fetches it with LANSyncClient instead of from the server, or lists the folder.
 */
public class LanSyncTest {
  /**
   * Filled from Random seeded with 1, so the content is the same on every run.
   */
  private static final byte[] DATA = new byte[300_000];
  private static InetAddress loopback;
  private static NSSandboxContext sandbox;
  private static NorravioObject synced;

  @BeforeClass
  public static void syncAFile() throws Exception {
    Standin.start();
    Standin.signUp("lan@example.com");
    File folder = Standin.bindFolders().get(0).getLocalAbsPath();
    new Random(1).nextBytes(DATA);
    File file = new File(folder, "a.bin");
    Files.write(file.toPath(), DATA);
    Standin.startGUI();
    // Polls every 100 ms for at most 600 tries, about 60 seconds; if time runs out, synced stays
    // null and the tests fail on it.
    for (int i = 0; i < 600 && synced == null; i++) {
      Thread.sleep(100);
      sandbox = NSSandboxContainer.instance().get(folder);
      // The record is looked up only after the folder's context exists and its init has finished.
      synced = sandbox == null || !sandbox.isInitFinished() ? null
          : NorravioObjectDAO.getObject(NorravioPath.fromAbsolutePath(sandbox.getName(), file));
    }
    loopback = InetAddress.getByName("127.0.0.1");
  }

  /**
   * The path is always /a.bin; only the hash and size vary, so one path can ask for content the
   * peer has or content it lacks.
   */
  private static DownstreamObjectCommand command(String hash, long size) {
    return new DownstreamObjectCommand.Builder(NorravioPath.fromNorravioPath(sandbox.getName(), "/a.bin"),
        DownstreamObjectType.FILE, 1, false, "peer").size(size).sha256HashBase64(hash).build();
  }

  @Test
  public void aPeerGetsASyncedFileAndNoUnknownOne() throws Exception {
    // Loopback for both addresses makes the client talk to the LAN server of the program started
    // in setup.
    LANSyncClient peer = new LANSyncClient(sandbox, new NSPeer("peer", loopback, loopback));
    LANSyncClient.GetFileResult got = peer.getFile(command(synced.getSHA256HashBase64(), synced.getSize()));
    assertEquals(MsgCode.GET_FILE_SUCCESS, got.getReturnCode());
    assertArrayEquals(DATA, ByteStreams.toByteArray(got.getStream()));
    // A hash no synced object has, so the same path must come back as NO_SUCH_FILE.
    String unknown = "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=";
    assertEquals(MsgCode.NO_SUCH_FILE, peer.getFile(command(unknown, 5)).getReturnCode());
  }

  @Test
  public void aPeerListsTheSyncedFolder() throws Exception {
    byte[] json = "{\"path\":\"/\",\"contentSize\":0}".getBytes("UTF-8");
    // The parameters are a 4-byte length, big-endian as ByteBuffer writes by default, followed by
    // the JSON.
    byte[] params = ByteBuffer.allocate(4 + json.length).putInt(json.length).put(json).array();
    // The same IV goes into the header and is used again to decrypt the answer.
    byte[] iv = CipherUtils.generateAES128IV();
    try (Socket s = new Socket(loopback, LANSyncServer.TCP_SERVER_PORT)) {
      s.setSoTimeout(10_000);
      // With flag 0, unlike the 1 in the next test, the listing that follows the answer header
      // comes back encrypted.
      s.getOutputStream().write(new LANSyncHeader(sandbox, iv, MsgCode.LIST_DIR, (byte) 0, params).serialize());
      InputStream in = s.getInputStream();
      assertEquals(MsgCode.LIST_DIR_SUCCESS, LANSyncHeader.deserialize(in).getCode());
      // Reads until the server closes the connection, so everything after the header is the
      // listing.
      byte[] listing = ByteStreams.toByteArray(in);
      listing = CipherUtils.aes128Decrypt(listing, 0, listing.length, sandbox.getLANSyncAES128Key(), iv);
      assertTrue(new String(listing, "UTF-8").contains("\"path\":\"/a.bin\""));
    }
  }

  @Test
  public void theHeaderRoundTripsEncryptedAndABadHmacIsRefused() throws Exception {
    byte[] iv = CipherUtils.generateAES128IV(), msg = "a message longer than three AES blocks".getBytes();
    byte[] frame = new LANSyncHeader(sandbox, iv, MsgCode.GET_FILE, (byte) 1, msg).serialize();
    // ISO-8859-1 maps each byte to one char, so this searches the raw bytes for the plaintext and
    // shows the message is encrypted in the frame.
    assertFalse(new String(frame, "ISO-8859-1").contains("message"));
    LANSyncHeader back = LANSyncHeader.deserialize(new ByteArrayInputStream(frame));
    assertEquals(MsgCode.GET_FILE, back.getCode());
    // Flag 1, as set when the header was built, reads back as data encryption disabled.
    assertTrue(back.isDataCryptDisabled());
    assertArrayEquals(iv, back.getAes128IV());
    assertArrayEquals(msg, back.getMsgBytes());

    frame[frame.length - 28] ^= 1; // in the middle one of three cipher blocks: it decrypts, only the HMAC sees it
    try {
      LANSyncHeader.deserialize(new ByteArrayInputStream(frame));
      fail("a frame whose HMAC does not match was read");
    } catch (LANSyncPeerMisbehavingException expected) {
    }
    // The tampered frame is sent to the live LAN server as well.
    try (Socket s = new Socket(loopback, LANSyncServer.TCP_SERVER_PORT)) {
      s.setSoTimeout(10_000);
      s.getOutputStream().write(frame);
      // A read of -1 means the server closed the connection without sending any answer.
      assertEquals("the LAN server answered a bad HMAC", -1, s.getInputStream().read());
    }
  }
}
