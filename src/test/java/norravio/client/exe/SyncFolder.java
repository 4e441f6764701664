/*
 * Lets a test bind the user's default sync folder at several local folders and sync each one the
 * way SyncThread would, without watching the disk. bind sets up the sandbox row and context, runs
 * a downstream scan and then drains the queues. sync brings the server's new events down and then
 * scans the disk up. up only scans the disk. run empties one folder's queues through the shared
 * post-interceptors and processors, downstream before upstream. The processors, the interceptors
 * and the no-op listener are static and shared by every folder.
 */
package norravio.client.exe;

import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Random;

import norravio.client.DAO.NSSandboxDAO;
import norravio.client.common.NSSandbox;
import norravio.client.common.NSSandboxContainer;
import norravio.client.common.NSSandboxContext;
import norravio.client.common.NorravioPath;
import norravio.client.common.exceptions.ConflictException;
import norravio.client.connection.RequestException;
import norravio.client.context.DownstreamCommand;
import norravio.client.context.DownstreamObjectCommand;
import norravio.client.context.DownstreamPreambleTask;
import norravio.client.context.DownstreamScanCommand;
import norravio.client.context.ICommand;
import norravio.client.context.RuntimeContext;
import norravio.client.context.UpstreamCheckPoint;
import norravio.client.context.UpstreamCommand;
import norravio.client.exe.downstream.DownstreamCommandProcessor;
import norravio.client.exe.downstream.DownstreamEventsResponse;
import norravio.client.exe.upstream.UpstreamCommandProcessor;
import norravio.client.fslistener.FileSystemEventListener;
import norravio.client.helper.NorravioRequestHelper;
import norravio.client.helper.NorravioRequestHelper.UserInfoBean;
import norravio.client.helper.NorravioRequestHelper.UserInfoBean.SandboxInfoBean;
import norravio.client.interceptors.IgnoredObjectInterceptor;
import norravio.client.interceptors.Interceptors;
import norravio.client.interceptors.RemoveNsSyncFileInterceptor;
import norravio.client.interceptors.SandboxAclInterceptor;

/**
 * The signed-in user's default sync folder bound at a folder of the test JVM, each folder as if on a computer of
 * its own (own tables, own queues), synced by the processors and post-interceptors that SyncThread joins.
 */
final class SyncFolder {
  /**
   * A listener that watches nothing and asks for a root scan every time, so changes on disk are
   * found only by the upstream scans that up enqueues.
   */
  private static final FileSystemEventListener NOT_WATCHED = new FileSystemEventListener() {
    @Override
    public void start(Map<File, UpstreamCheckPoint> pathCheckPoints) {
    }

    @Override
    public void rootReadyToWatch(File root) {
    }

    @Override
    public void removeWatchedRoot(File dir) {
    }

    @Override
    public boolean needUpstreamRootScan(File root) {
      return true;
    }
  };
  /**
   * One downstream and one upstream processor, both built on the no-op listener and shared by all
   * folders.
   */
  private static final DownstreamCommandProcessor DOWN = new DownstreamCommandProcessor.Builder(NOT_WATCHED).build();
  private static final UpstreamCommandProcessor UP = new UpstreamCommandProcessor.Builder(NOT_WATCHED).build();
  /**
   * Every command passes through these interceptors before it runs; in run, a null from process
   * means the command is dropped.
   */
  private static final Interceptors POST = new Interceptors();

  static {
    POST.addInterceptor(new RemoveNsSyncFileInterceptor());
    POST.addInterceptor(new IgnoredObjectInterceptor());
    POST.addInterceptor(new SandboxAclInterceptor());
  }

  private SyncFolder() {
  }

  /** Binds the default sync folder at dir as the complete page does, and runs its first sync as SyncThread does. */
  static NSSandboxContext bind(File dir) {
    UserInfoBean user = NorravioRequestHelper.getUserInfo();
    RuntimeContext.getContext().setUserNickName(user.nickName);
    SandboxInfoBean info = null;
    for (SandboxInfoBean sb : user.sandboxes) {
      // The last default sandbox in the list wins; if none is default, info stays null and the
      // next line throws NullPointerException.
      info = sb.isDefault ? sb : info;
    }
    NSSandbox sandbox = new NSSandbox(info.sandboxId, info.magic, dir);
    dir.mkdirs();
    // The folder has to exist before the sandbox row is set up with the server's caps and path
    // permissions.
    NSSandboxDAO.initSandbox(sandbox, info.caps, info.pathPerms, false);
    NSSandboxContext ctx = new NSSandboxContext(sandbox);
    ctx.setInfo(info);
    // Registers the context in the shared NSSandboxContainer instance.
    NSSandboxContainer.instance().add(ctx);
    // The downstream scan compares the server's tree with the folder and fills the queues, and run
    // then carries those commands out.
    new DownstreamPreambleTask(ctx, new DownstreamScanCommand(sandbox)).run();
    run(ctx);
    return ctx;
  }

  /** The server's new events down (as long polling brings them), then what changed on disk up (a root scan). */
  static void sync(NSSandboxContext ctx) {
    // Fetches only the events after the last event id this folder saved, then runs them before
    // scanning the disk, so server changes land before local ones are sent.
    DownstreamEventsResponse events = NorravioRequestHelper.pollAndSaveEvents(ctx.getName(),
        ctx.getSavedDownstreamEventId());
    new DownstreamPreambleTask(ctx, events).run();
    run(ctx);
    up(ctx);
  }

  static void up(NSSandboxContext ctx) {
    // A scan of the whole folder, placed at the tail of the execution queue.
    ctx.getUpstreamQ().enqueue(new UpstreamCommand.UpstreamScanCommand(NorravioPath.getRoot(ctx.getName()),
        UpstreamCommand.UpstreamCommandDestination.ExecutionQueueTail));
    run(ctx);
  }

  /** SyncThread's loop on one folder's queues until they are empty, then its downstream checkpoint. */
  static void run(NSSandboxContext ctx) {
    // next takes from the downstream queue until it is empty and only then from the upstream
    // queue, so the loop ends when both are empty.
    for (ICommand command = next(ctx); command != null; command = next(ctx)) {
      // An interceptor may drop the command by returning null.
      command = POST.process(command);
      if (command == null) {
        continue;
      }
      // The current command is set only while it runs; if any exception other than those caught
      // below escapes, it stays set and the test sees the exception.
      RuntimeContext.getContext().setCurrentCommand(command);
      try {
        if (command instanceof UpstreamCommand) {
          UP.executeCommand((UpstreamCommand) command);
        } else {
          DOWN.executeCommand((DownstreamCommand) command);
        }
      } catch (RequestException e) { // SyncThread only logs these conflicts
        // ConcurrentUpdate and DuplicateName refusals drop the command and the loop goes on; any
        // other code, such as DeltaObjectNotAccepted, reaches the test.
        if (!"ConcurrentUpdate".equals(e.getErrorCode()) && !"DuplicateName".equals(e.getErrorCode())) {
          throw e;
        }
      } catch (ConflictException e) { // and puts the command into the pending queue
        // On a conflict an upstream command is queued again as a copy aimed at the head of the
        // pending queue, and a downstream command goes to the downstream pending queue.
        if (command instanceof UpstreamCommand) {
          ctx.getUpstreamQ().enqueue(((UpstreamCommand) command).cloneWithNewDest(
              UpstreamCommand.UpstreamCommandDestination.PendingQueueHead));
        } else {
          ctx.getDownstreamQ().enqueuePendingCommand((DownstreamCommand) command);
        }
      }
      RuntimeContext.getContext().setCurrentCommand(null);
    }
    NSSandboxContext.NSSandboxCheckPoint ck = ctx.getCheckPoint();
    // The downstream checkpoint is written to the database only when it reports itself safe.
    if (ck.getDownstreamCheckPoint().isSafe()) {
      ck.getDownstreamCheckPoint().saveToDb(ctx);
    }
  }

  private static ICommand next(NSSandboxContext ctx) {
    ICommand command = ctx.getDownstreamQ().dequeue();
    return command != null ? command : ctx.getUpstreamQ().dequeue();
  }

  /**
   * Seeded with size, so the same size always gives the same bytes; random(300_000) is identical
   * on every call and every run.
   */
  static byte[] random(int size) {
    byte[] data = new byte[size];
    new Random(size).nextBytes(data);
    return data;
  }

  /**
   * Maps a sync-folder path such as "/docs/a.txt" to its file under the folder this context is
   * bound at.
   */
  static File file(NSSandboxContext ctx, String path) {
    return NorravioPath.fromNorravioPath(ctx.getName(), path).toAbsolutePath();
  }

  static File write(NSSandboxContext ctx, String path, byte[] data) throws IOException {
    File f = file(ctx, path);
    // Creates any missing parent folders, so paths such as "/docs/mid.bin" can be written straight
    // away.
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), data);
    return f;
  }

  /** Overwrites a few bytes in place, the edit seen a second later as the client's one-second times need. */
  static void change(NSSandboxContext ctx, String path, long offset) throws IOException {
    File f = file(ctx, path);
    try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
      raf.seek(offset);
      raf.write("a small change".getBytes());
    }
    // Moving the modified time 2000 ms forward, more than one second, lets the edit be seen even
    // when it happens within the same second as the write.
    f.setLastModified(f.lastModified() + 2000);
  }

  /**
   * Asks the server for the metadata of this one path; null when the server has none, otherwise
   * the first command returned.
   */
  static DownstreamObjectCommand server(NSSandboxContext ctx, String path) {
    List<DownstreamObjectCommand> found = NorravioRequestHelper.batchGetObjectMetaData(ctx.getName(),
        ImmutableList.of(NorravioPath.fromNorravioPath(ctx.getName(), path)));
    return found.isEmpty() ? null : found.get(0);
  }
}
