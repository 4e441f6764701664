/*
 * Writes the ten bytes "0123456789" to a temporary file and checks that a PartialFileInputStream
 * yields only its block, and that a block reaching past the end fails as soon as it is created.
 */
package norravio.client.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import java.io.EOFException;
import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.google.common.io.ByteStreams;

/** A block upload reads exactly its block of the file, and a block past the end is refused. */
public class PartialFileInputStreamTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void readsOnlyTheBlockAndRefusesOnePastTheEnd() throws Exception {
    File file = tmp.newFile();
    Files.write(file.toPath(), "0123456789".getBytes("UTF-8"));

    // Offset 4 with length 3 covers indexes 4, 5 and 6, so the stream must give "456" and then
    // end.
    PartialFileInputStream in = new PartialFileInputStream(file, 4, 3);
    assertArrayEquals("456".getBytes("UTF-8"), ByteStreams.toByteArray(in));
    in.close();

    try {
      // Offset 8 plus length 3 ends at 11, past the 10-byte file, so the constructor itself must
      // throw EOFException before any read.
      new PartialFileInputStream(file, 8, 3);
      fail("a block past the end of the file must be refused");
    } catch (EOFException expected) {
    }
  }
}
