package norravio.client.fslistener;

import java.io.File;
import java.util.Map;

import norravio.client.context.UpstreamCheckPoint;

public interface FileSystemEventListener {
  /**
   * Start this listener.
   * 
   * @param pathCheckPoints
   *          root dir to check point
   */
  public void start(Map<File, UpstreamCheckPoint> pathCheckPoints);

  /**
   * The inotify implementation ignores a root that is already registered.
   */
  public void rootReadyToWatch(File root);

  public void removeWatchedRoot(File dir);
  
  /**
   * Tells whether the given watched root needs an upstream scan.
   */
  public boolean needUpstreamRootScan(File root);
}
