/*
 * Drives the web-edit flow for a file whose sync folder is not bound on this machine. Setup puts
 * doc.txt, containing "first", on the server through the block-list upload and overwrite calls. It
 * then asks the local HTTP command endpoint for a web-edit info URL, as the web page would, and
 * starts the GUI. The test opens that URL, polls the web-edit temporary directory until the
 * download appears, edits the file, and polls the server copy until the new content is there.
 */
package norravio.client.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import norravio.client.Standin;
import norravio.client.common.DirectoryUtils;
import norravio.client.common.NSSandbox;
import norravio.client.common.NorravioPath;
import norravio.client.context.RuntimeContext;
import norravio.client.disk.BlockListCalculator;
import norravio.client.disk.BlockListName;
import norravio.client.helper.NorravioRequestHelper;
import norravio.client.helper.NorravioRequestHelper.UserInfoBean.SandboxInfoBean;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Web edit of a file in a sync folder that is not on this computer: the info URL the web page hands over is opened
 * as the OS X URL handler opens it; the file is downloaded, and once edited it is uploaded back.
 */
public class WebEditTest {
  private static String infoUrl;

  @BeforeClass
  public static void putAFileOnTheServer() throws Exception {
    Standin.start();
    Standin.signUp("web@example.com");
    SandboxInfoBean home = NorravioRequestHelper.getUserInfo().sandboxes.get(0);
    // Built from the id and magic the server reports for the first sandbox, with a local path
    // under the root that this test never creates or binds.
    NSSandbox sandbox = new NSSandbox(home.sandboxId, home.magic, new File(Standin.root, "elsewhere"));
    File doc = new File(Standin.root, "doc.txt");
    Files.write(doc.toPath(), "first".getBytes(StandardCharsets.UTF_8));
    // The block list is computed first because the upload is keyed by its URL-safe name, and the
    // overwrite by its name, hash and size.
    BlockListCalculator list = BlockListCalculator.getCalculator(doc);
    list.calculate();
    BlockListName name = list.getBlockListName();
    try (InputStream in = new FileInputStream(doc)) {
      NorravioRequestHelper.uploadMMediaFile(sandbox, in, doc.length(), name.getNameURLSafeBase64());
    }
    NorravioRequestHelper.overwriteFile(NorravioPath.fromNorravioPath(sandbox, "/doc.txt"), name.getNameBase64(), null,
        false, name.getSHA256HashBase64(), name.getSize(), null);

    // what the web page does for "edit on this computer"
    RuntimeContext rc = RuntimeContext.getContext();
    // The sandbox id and magic go into the query as hexadecimal. The request is authorized with
    // the running context's user name, machine name and session token.
    HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + Standin.port + "/cmd/webEditV1?sndId="
        + Long.toHexString(home.sandboxId) + "&sndMagic=" + Long.toHexString(home.magic) + "&path=/doc.txt")
        .openConnection();
    c.setRequestProperty("Authorization", Standin.authorization(rc.getUserName(), rc.getMachineName(),
        rc.getSessionToken()));
    // The url field of the JSON reply is kept for the test, and the GUI is started only once it
    // has been fetched.
    infoUrl = new ObjectMapper().readTree(c.getInputStream()).get("url").getTextValue();
    Standin.startGUI();
  }

  private static String read(File f) throws Exception {
    return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
  }

  @Test
  public void theFileIsDownloadedAndUploadedBackOnceEdited() throws Exception {
    NorravioGUI.instance().asyncOpenWebEditWindow(infoUrl);
    File local = null;
    // Polls up to 300 times, 100 ms apart, which is about 30 seconds. A candidate counts only when
    // its directory holds manifest.json and doc.txt reads "first". For a missing file, read
    // returns an empty string, so the comparison never throws.
    for (int i = 0; i < 300 && local == null; i++) {
      Thread.sleep(100);
      for (File dir : DirectoryUtils.NORRAVIO_WEBEDIT_TMP_DIR.listFiles()) {
        File doc = new File(dir, "doc.txt");
        local = new File(dir, "manifest.json").isFile() && read(doc).equals("first") ? doc : local;
      }
    }
    assertNotNull("the file was not downloaded", local);
    Files.write(local.toPath(), "second".getBytes(StandardCharsets.UTF_8));
    local.setLastModified(local.lastModified() + 2000);
    // A fresh info lookup gives the download URL. The server copy is then fetched every 100 ms,
    // for about 30 seconds at most, until it reads "second".
    String url = NorravioRequestHelper.getWebEditInfo(infoUrl).url, onServer = "";
    for (int i = 0; i < 300 && !onServer.equals("second"); i++) {
      Thread.sleep(100);
      try (InputStream in = NorravioRequestHelper.downloadWebEditFile(url)) {
        onServer = new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8);
      }
    }
    assertEquals("second", onServer);
  }
}
