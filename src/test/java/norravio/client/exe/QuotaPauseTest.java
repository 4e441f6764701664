package norravio.client.exe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import norravio.client.Standin;
import norravio.client.context.RuntimeContext;
import norravio.client.helper.NorravioRequestHelper;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The free account's limits, lowered on the stand-in: a full storage and then used-up traffic each halt the running
 * program's SyncThread (it sleeps 12 hours in handleRequestException) and leave the file unsent.
 */
public class QuotaPauseTest {
  private static File folder;

  @BeforeClass
  public static void start() throws Exception {
    System.setProperty("standin.freeStorage", "100000");
    System.setProperty("standin.freeUp", "120000");
    Standin.start();
    Standin.signUp("quota@example.com");
    folder = Standin.bindFolders().get(0).getLocalAbsPath();
    Standin.startGUI();
  }

  @Test
  public void storageSpaceAndTrafficExhaustedPauseSync() throws Exception {
    // 150_000 bytes is over the 100_000-byte storage, so the first try stops on storage while the
    // traffic is not yet exhausted.
    Files.write(new File(folder, "big.bin").toPath(), SyncFolder.random(150_000));
    Thread sync = awaitPause();
    assertTrue(RuntimeContext.getContext().isError());
    assertFalse(RuntimeContext.getContext().isTrafficRateExhausted());
    assertNotNull(RuntimeContext.getContext().getSyncErrMsg());

    // Interrupting wakes the SyncThread from its 12-hour sleep, so the retry happens now.
    sync.interrupt(); // the next try sends the file again, past the traffic of the month
    assertTrue(Standin.waitFor(() -> RuntimeContext.getContext().isTrafficRateExhausted()));
    awaitPause();
    // Neither try stored the file, so the used space is still 0.
    assertEquals("the file is not stored", 0, NorravioRequestHelper.getUserInfo().sandboxes.get(0).usedSpace);
  }

  /** The SyncThread once it sleeps in handleRequestException (at most 30 s). */
  private static Thread awaitPause() throws InterruptedException {
    // 300 rounds of 100 ms is the 30 s limit.
    for (int i = 0; i < 300; i++) {
      for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
        for (StackTraceElement frame : e.getValue()) {
          // handleRequestException may be any frame of the stack. TIMED_WAITING is the state of a
          // sleep with a timeout.
          if (e.getKey().getName().equals("SyncThread") && frame.getMethodName().equals("handleRequestException")
              && e.getKey().getState() == Thread.State.TIMED_WAITING) {
            return e.getKey();
          }
        }
      }
      Thread.sleep(100);
    }
    throw new AssertionError("sync did not pause");
  }
}
