/*
 * Receives each file-system change as a file plus directory flag.
 */
package norravio.client.fslistener;

import java.io.File;

public interface FileSystemEventConsumer {
  public void consume(File f, boolean directory);
}
