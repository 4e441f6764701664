/*
 * Holds the state of one web-edited file and saves it as JSON in manifest.json beside that file.
 * The state is the local path, the file modification time recorded at the last upload, the server
 * edit info and two server-lock flags. The upload thread updates these fields and calls write()
 * afterwards, and WebEditFiles reads the manifests back at startup.
 */
package norravio.client.helper.webedit;

import com.google.common.base.Preconditions;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

import norravio.client.common.IOUtils;
import norravio.client.common.exceptions.FatalException;
import norravio.client.helper.NorravioRequestHelper;

/**
 * Stored as manifest.json in the directory of the edited file.
 */
public class WebEditFileInfo {
  public static final String MANIFEST_NAME = "manifest.json";
  public String LocalPath = null; // The temporary path
  /**
   * File modification time in milliseconds, as File.lastModified() gives it, at the last completed
   * upload; an equal time means the file is already uploaded.
   */
  public long LastSyncTimeUtcTicks;
  public NorravioRequestHelper.WebEditInfo Info = null; // The information of the file to edit
  public boolean lockedOnServer;
  /**
   * Cleared after a server lock attempt fails, after which shouldLock() stays false.
   */
  public boolean shouldLockOnServer = true;

  public WebEditFileInfo(String localPath, long timeUtc, NorravioRequestHelper.WebEditInfo info) {
    Preconditions.checkNotNull(localPath, "local path can not be null");
    Preconditions.checkNotNull(info, "Web edit info should not be null");

    this.LocalPath = localPath;
    LastSyncTimeUtcTicks = timeUtc;
    this.Info = info;
    lockedOnServer = false;
  }

  /**
   * No-argument constructor used when fromJson rebuilds an instance from manifest.json.
   */
  public WebEditFileInfo() {
  }

  public void write() {
    try {
      String jsonStr = IOUtils.toJson(this);
      // The manifest sits in the parent directory of LocalPath, the same directory deleteAll
      // removes whole.
      File f = new File(new File(this.LocalPath).getParentFile(), MANIFEST_NAME);
      try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8))) {
        writer.write(jsonStr);
        writer.flush();
      }
    } catch (IOException e) {
      throw new FatalException("Failed to write info to manifest file", e);
    }
  }

  public boolean shouldLock() {
    return !this.lockedOnServer && shouldLockOnServer;
  }

  public void deleteAll() {
    File dir = new File(LocalPath).getParentFile();
    IOUtils.deleteDirQuietly(dir);
  }
}
