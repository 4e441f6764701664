/*
 * Serves the file-manager shell extension on a loopback TCP port. run() binds once, then accepts
 * connections forever and hands each to the inherited executor_, which runs processCommand. A
 * connection carries a series of commands: a type line, then tab-separated key/value lines, closed
 * by a "done" line. Each command is dispatched to a handler that writes a reply starting with
 * "rsp" and ending with "done"; several then start GUI actions asynchronously. Parse errors throw
 * IllegalArgumentException, which ends that connection.
 */
package norravio.client.nativeos;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import norravio.client.common.LogUtil;
import norravio.client.common.NSSandboxContainer;
import norravio.client.common.NSSandboxContext;
import norravio.client.common.StringUtils;
import norravio.client.gui.NorravioGUI;

import org.apache.log4j.Logger;

public final class LinuxShellExtServer extends ShellExtRequestServer {
  private static final Logger logger_      = Logger.getLogger(LinuxShellExtServer.class);

  private static final int    SERVER_PORT = 19080;

  private static final class KeyValuePair {
    private final String key_;
    private final String value_;

    public KeyValuePair(String key, String value) {
      this.key_ = key;
      this.value_ = value;
    }

    public String getKey() {
      return this.key_;
    }

    public String getValue() {
      return this.value_;
    }
  }

  private ServerSocket setupListenSocket() throws IOException {
    ServerSocket listen = null;
    boolean bSucceed = false;
    try {
      listen = new ServerSocket();
      // SO_REUSEADDR is set before bind so a restarted client can rebind the port while earlier
      // connections still linger; the flag pattern closes the socket if bind fails.
      listen.setReuseAddress(true);
      listen.bind(new InetSocketAddress("127.0.0.1", SERVER_PORT));
      bSucceed = true;
      return listen;
    } finally {
      if (!bSucceed) {
        if (listen != null) {
          try {
            listen.close();
          } catch (IOException e) {
            // Just log out, ignore it
            logger_.info(LogUtil.throwableToString(e));
          }
        }
      }
    }
  }

  /**
   * This function will parse the command line.
   * 
   * @param line
   *          the command line
   * @return a key value pair
   * @throws IllegalArgumentException
   *           if any parse error happens
   */
  private KeyValuePair parseKeyValue(String line) {
    // The key has at least one character, so the search starts at index 1
    int i = 1;
    // Finds the first tab; later tabs stay inside the value. "path\t/home/a" stops at i=4, giving
    // key "path" and value "/home/a". An empty line or a one-character line leaves i at or past
    // the length and throws.
    for (; i < line.length(); i++) {
      int c = line.charAt(i);
      if (c == '\t') {
        break;
      }
    }

    if (i >= line.length()) {
      // We can not find tab splitter, so the line is malformed
      throw new IllegalArgumentException("Malformed command line without tab splitter " + line);
    }

    String key = NativeOSHelper.unescapeString(line.substring(0, i));
    String value = NativeOSHelper.unescapeString(line.substring(i + 1));
    // Checked after unescaping, so a field that unescapes to nothing is also rejected.
    if (key.isEmpty() || value.isEmpty()) {
      // The key/value is empty
      throw new IllegalArgumentException("Malformed command line because key/value is empty "
          + line);
    }

    return new KeyValuePair(key, value);
  }

  private List<KeyValuePair> parseCommand(BufferedReader reader) throws IOException {
    List<KeyValuePair> pairs = new ArrayList<KeyValuePair>();

    while (true) {
      String line = reader.readLine();
      // End of stream also ends the field list, so a command cut off mid-way returns the pairs
      // read so far.
      if (line == null || line.equals("done")) {
        break;
      }

      pairs.add(parseKeyValue(line));

      // Checked after adding, so 20 pairs pass and the 21st throws.
      if (pairs.size() > 20) {
        // Limit the number of key/value pairs in one command
        throw new IllegalArgumentException(
            "Malformed command with too many key/value pairs " + pairs);
      }
    }

    return pairs;
  }

  private String separatePath(List<KeyValuePair> pairs) {
    String path = null;
    for (KeyValuePair pair : pairs) {
      // Only the first "path" field is used; later ones are ignored.
      if (pair.getKey().equals("path")) {
        path = pair.getValue();
        break;
      }
    }
    if (path == null) {
      throw new IllegalArgumentException("no path in pairs");
    }
    return path;
  }

  @Override
  protected void queryState(String absPath, OutputStream os, int reqVer) throws IOException {
    // reqVer is 1 for query_stat and 2 for query_stat_v2. The reply is "rsp\nstat\t<id>\ndone\n",
    // for example id 1 when the state is SYNCING.
    NativeOSHelper.ObjectState state = NativeOSHelper.getObjectStat(new File(absPath), reqVer);
    StringBuilder sb = new StringBuilder();
    sb.append("rsp\n");
    sb.append("stat\t").append(state.stat.getID()).append("\n");
    if (!Strings.isNullOrEmpty(state.payload)) {
      // The payload is not sent to the shell
    }
    sb.append("done\n");
    os.write(StringUtils.stringToUTF8Bytes(sb.toString()));
  }

  @Deprecated
  protected void getNorravioRoot(OutputStream os) throws IOException {
    // Answers the older get_ns_root command with one constant path not taken from any sandbox;
    // get_ns_roots returns the configured roots.
    String root = "/tmp/randomDirectoryNeverComesOn";
    String rsp = "rsp\npath\t" + NativeOSHelper.escapeString(root) + "\ndone\n";
    os.write(StringUtils.stringToUTF8Bytes(rsp));
  }

  @Override
  protected void getNorravioRoots(OutputStream os) throws IOException {
    StringBuilder sb = new StringBuilder();
    sb.append("rsp\n");
    ImmutableList<NSSandboxContext> contexts = NSSandboxContainer.instance()
        .getContextOrderByLocalPath();
    // Every root goes on one "path" line, tab-separated and ordered by local path: roots /a and /b
    // give "rsp\npath\t/a\t/b\ndone\n". With no roots the reply is just "rsp\ndone\n".
    if (!contexts.isEmpty()) {
      sb.append("path");
      for (NSSandboxContext cxt : contexts) {
        String root = cxt.getName().getLocalAbsPath().getAbsolutePath();
        sb.append('\t').append(NativeOSHelper.escapeString(root));
      }
      sb.append('\n');
    }
    sb.append("done\n");
    os.write(StringUtils.stringToUTF8Bytes(sb.toString()));
  }

  @Override
  protected void publishObject(String absPath, OutputStream os, boolean byEmail) throws IOException {
    File absolutePath = new File(absPath);
    // The reply is written before the GUI call, so the extension's wait ends without depending on
    // the window opening.
    String rsp = "rsp\ndone\n";
    os.write(StringUtils.stringToUTF8Bytes(rsp));

    if (byEmail) {
      NorravioGUI.instance().asyncOpenPubByEmailWindow(absolutePath);
    } else {
      NorravioGUI.instance().asyncOpenPubByLinkWindow(absolutePath);
    }
  }

  @Deprecated
  protected void openCollectionDir(String absPath, OutputStream os) throws IOException {
    // Acknowledges the command without taking any action.
    String rsp = "rsp\ndone\n";
    os.write(StringUtils.stringToUTF8Bytes(rsp));
  }

  @Override
  protected void createSyncFolder(String absPath, OutputStream os, boolean inviteFriends)
      throws IOException {
    File absolutePath = new File(absPath);
    String rsp = "rsp\ndone\n";
    os.write(StringUtils.stringToUTF8Bytes(rsp));

    // The flag picks the GUI flow: the invite-friends dialog or a private sync folder; both
    // receive false as their second argument.
    if (inviteFriends) {
      NorravioGUI.instance().asyncInviteFriendsToSync(absolutePath, false);
    } else {
      NorravioGUI.instance().asyncCreatePrivateSyncFolder(absolutePath, false);
    }
  }

  @Override
  protected void browseFileHistory(String absPath, OutputStream os) throws IOException {
    File absolutePath = new File(absPath);
    String rsp = "rsp\ndone\n";
    os.write(StringUtils.stringToUTF8Bytes(rsp));

    NorravioGUI.instance().asyncOpenBrowseFileHistory(absolutePath);
  }

  @Override
  protected void uploadFiles(String absPath, OutputStream os) throws IOException {
    String rsp = "rsp\ndone\n";
    os.write(StringUtils.stringToUTF8Bytes(rsp));
    // Unlike the other handlers, the path goes to the GUI as the raw string, not a File.
    NorravioGUI.instance().asyncUploadFiles(absPath);
  }

  @Override
  protected void openSyncFolderPropertiesWindow(String absPath, OutputStream os)
      throws IOException {
    File absolutePath = new File(absPath);
    String rsp = "rsp\ndone\n";
    os.write(StringUtils.stringToUTF8Bytes(rsp));

    // The sandbox lookup runs after the reply, so the extension gets "done" even when the path is
    // no longer bound and only an info log results.
    NSSandboxContext cxt = NSSandboxContainer.instance().get(absolutePath);
    if (cxt != null) {
      NorravioGUI.instance().asyncOpenSyncFolderMngWindow(cxt.getName().getId());
    } else {
      logger_.info("The directory " + absolutePath
          + " is not bound with any sandbox any more, so ignore the shell request");
    }
  }

  private static void closeSocket(Socket socket) {
    if (socket != null) {
      try {
        socket.close();
      } catch (IOException e) {
        if (logger_.isDebugEnabled()) {
          logger_.debug("Exception when we are going to close the socket", e);
        }
      }
    }
  }

  /**
   * Handles commands one after another on one connection until end of stream or an unknown type.
   * IllegalArgumentException from parsing or a missing path falls to the generic catch, is logged
   * as a warning, and the socket is closed.
   */
  private void processCommand(Socket conn) {
    try {
      InputStream is = conn.getInputStream();
      OutputStream os = conn.getOutputStream();

      BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
      while (true) {
        String type = reader.readLine();
        if (type == null) {
          if (logger_.isDebugEnabled()) {
            logger_.debug("Connection to shell extension is broken");
          }
          break;
        }

        // Fields are read before the type is checked, so even field-less commands such as
        // get_ns_roots must send their "done" line before any reply is written.
        List<KeyValuePair> pairs = parseCommand(reader);

        if (type.equals("query_stat")) {
          String absPath = separatePath(pairs);
          queryState(absPath, os, 1);
        } else if (type.equals("query_stat_v2")) {
          String absPath = separatePath(pairs);
          queryState(absPath, os, 2);
        } else if (type.equals("get_ns_root")) {
          getNorravioRoot(os);
        } else if (type.equals("get_ns_roots")) {
          getNorravioRoots(os);
        } else if (type.equals("share_by_email")) {
          String absPath = separatePath(pairs);
          publishObject(absPath, os, true);
        } else if (type.equals("publish_obj")) {
          String absPath = separatePath(pairs);
          publishObject(absPath, os, false);
        } else if (type.equals("create_sync_folder")) {
          String absPath = separatePath(pairs);
          createSyncFolder(absPath, os, false);
        } else if (type.equals("invite_friends")) {
          String absPath = separatePath(pairs);
          createSyncFolder(absPath, os, true);
        } else if (type.equals("show_sync_folder_properties")) {
          String absPath = separatePath(pairs);
          openSyncFolderPropertiesWindow(absPath, os);
        } else if (type.equals("open_coldir")) {
          String absPath = separatePath(pairs);
          openCollectionDir(absPath, os);
        } else if (type.equals("browse_file_history")) {
          String absPath = separatePath(pairs);
          browseFileHistory(absPath, os);
        } else if (type.equals("upload_files")) {
          String absPath = separatePath(pairs);
          uploadFiles(absPath, os);
        } else {
          // An unknown type gets no reply and closes the connection, since its fields may not have
          // been understood.
          logger_.warn("unknown command type " + type);
          break;
        }
      }
    } catch (IOException e) {
      // Just log out the exception
      if (logger_.isDebugEnabled()) {
        logger_.debug(LogUtil.throwableToString("connection is broken", e));
      }
    } catch (Exception e) {
      // Just log out the exception
      logger_.warn(LogUtil.throwableToString(e));
    } finally {
      closeSocket(conn);
    }
  }

  @Override
  public void run() {
    ServerSocket here = null;
    try {
      // If the port cannot be bound, run() returns and the extension gets no server until restart.
      here = setupListenSocket();
    } catch (IOException e) {
      logger_.warn(LogUtil.throwableToString("Exception on listening socket", e));
      return;
    }

    while (true) {
      // When we reach this line, we must have a valid socket binding on
      // 127.0.0.1:SERVER_PORT.
      // No one can steal the port until we restart.
      Socket newSocket = null;
      try {
        newSocket = here.accept();

        // A final copy is needed so the anonymous Runnable can capture the accepted socket.
        final Socket conn = newSocket;
        Runnable task = new Runnable() {

          @Override
          public void run() {
            processCommand(conn);
          }
        };
        executor_.execute(task);
      } catch (IOException e) {
        logger_.warn(LogUtil.throwableToString("Exception when accept new connection", e));
        // newSocket is still null when accept itself threw; closeSocket ignores null.
        closeSocket(newSocket);
      } catch (RejectedExecutionException e) {
        logger_.warn("The thread pool is full. We can not accept more connections");
        // Closing the refused connection lets the extension see the disconnect instead of waiting
        // for a reply.
        closeSocket(newSocket);
      }
    }
  }
}
