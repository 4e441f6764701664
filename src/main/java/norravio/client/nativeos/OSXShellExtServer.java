/*
 * Runs a Unix domain socket server that a Finder shell extension talks to in a line-based UTF-8
 * text protocol. run binds the socket, accepts connections while server_alive_ is true, and hands
 * each one to the inherited executor_, which runs processCommand. processCommand reads a command
 * type line, then the command's lines up to "done", takes a path from the first of those lines and
 * dispatches to a handler. Query handlers write a reply that starts with a header line and ends
 * with "done"; the other handlers only start GUI or OS actions asynchronously. shutdownServer
 * clears the flag, connects once to unblock accept, then drains the executor.
 */
package norravio.client.nativeos;

import com.etsy.net.UnixDomainSocket;
import com.etsy.net.UnixDomainSocketClient;
import com.etsy.net.UnixDomainSocketServer;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.io.Files;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import norravio.client.common.ConfigManager;
import norravio.client.common.LogUtil;
import norravio.client.common.NSSandbox;
import norravio.client.common.NSSandboxContainer;
import norravio.client.common.NSSandboxContext;
import norravio.client.common.NSSyncShortcut;
import norravio.client.common.NorravioPath;
import norravio.client.common.ObjectMapperFactory;
import norravio.client.common.SandboxACL;
import norravio.client.common.StringUtils;
import norravio.client.context.DownstreamObjectCommand;
import norravio.client.gui.NorravioGUI;
import norravio.client.gui.SandboxInfo;
import norravio.client.gui.Translations;
import norravio.client.helper.AlphanumComparator;
import norravio.client.helper.NSSandboxHelper;
import norravio.client.helper.NorravioPathHelper;
import norravio.client.helper.NorravioRequestHelper;
import norravio.client.helper.WebUrlHelper;

import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;

public class OSXShellExtServer extends ShellExtRequestServer {
	private static final Logger logger_ = Logger.getLogger(OSXShellExtServer.class);

	/**
	 * Socket file path fixed at construction; the constructor rejects null or empty values before
	 * storing it.
	 */
	private final String SOCKET_FILE_PATH;
	/**
	 * Read by the accept loop in run and cleared by shutdownServer from another thread; once
	 * false, the loop exits after the next accept returns.
	 */
	private AtomicBoolean server_alive_ = new AtomicBoolean(true);

	public OSXShellExtServer(String javaSvrSocketPath) {
		logger_.debug("javaSvrSocketPath = " + javaSvrSocketPath);
		Preconditions.checkArgument(!Strings.isNullOrEmpty(javaSvrSocketPath),
				"Java server socket path cannot be null or empty ");

		this.SOCKET_FILE_PATH = javaSvrSocketPath;
	}

	/**
	 * Deletes any leftover socket file before binding and throws IOException if that delete fails,
	 * so run logs and returns without serving.
	 */
	private UnixDomainSocketServer setupListenSocket() throws IOException {
		UnixDomainSocketServer listen = null;

		boolean bSucceed = false;
		try {
			File socketFile = new File(SOCKET_FILE_PATH);
			if (socketFile.exists()) {
				// on OSX, the java domain file can not be bind if the
				// socket file exists
				if (socketFile.delete() == false) {
					throw new IOException("Can not remove on disk socket file: " + SOCKET_FILE_PATH
							+ " and unix domain socket can not be created");
				}
			}

			listen = new UnixDomainSocketServer(SOCKET_FILE_PATH, 1, 32);
			bSucceed = true;

		} finally {
			// The listener is closed here only when an exception escapes after it was created, so
			// a caller never gets a half-built server.
			if (bSucceed == false) {
				if (listen != null) {
					listen.close();
				}
			}
		}

		return listen;
	}

	void closeSocket(UnixDomainSocket socket) {
		if (socket != null) {
			socket.close();
		}
	}

	/**
	 * Collects the command's lines until a "done" line or end of stream. More than 20 lines throws
	 * IllegalArgumentException: the 21st line makes the size 21 and fails the check.
	 * processCommand catches it, logs it and closes the connection.
	 */
	List<String> parseCommand(BufferedReader reader) throws IOException {
		List<String> pairs = new ArrayList<String>();

		while (true) {
			String line = reader.readLine();
			if (line == null || line.equals("done")) {
				break;
			}

			pairs.add(line);
			if (pairs.size() > 20) {
				throw new IllegalArgumentException("Malformed command with too many pairs" + pairs);
			}
		}
		return pairs;
	}
	
	/**
	 * Returns null for no lines. A first line with no tab, or with a tab at index 0, is returned
	 * whole, e.g. "42" for a sandbox id. "path\t/Users/a" yields "/Users/a" after escapeString.
	 * Any other key throws, which ends the connection.
	 */
	private String separatePath(List<String> lines) {
		String path = null;
		if (lines.size() <= 0) {
			return path;
		}

		String line = lines.get(0);
		int index = line.indexOf("\t");
		if (index <= 0) {
			path = line;
			return path;
		}

		String key = NativeOSHelper.escapeString(line.substring(0, index));
		String value = NativeOSHelper.escapeString(line.substring(index + 1));

		if (key.equals("path")) {
			path = value;
		} else {
			throw new IllegalArgumentException("no path found in lines" + line);
		}
		return path;
	}

	@Override
	protected void queryState(String path, OutputStream os, int reqVer) throws IOException {
		// Reply is a header line, a path line, a stat line and an optional payload line, then
		// "done"; every value is tab-separated from its key. processCommand always passes request
		// version 2.
		NativeOSHelper.ObjectState state = NativeOSHelper.getObjectStat(new File(path), reqVer);

		StringBuilder sb = new StringBuilder();

		sb.append("file_sync_stat\n");
		sb.append("path\t").append(path).append("\n");
		sb.append("stat\t").append(state.stat.getID()).append("\n");
		if (!Strings.isNullOrEmpty(state.payload)) {
			sb.append("payload\t").append(state.payload).append("\n");
		}

		sb.append("done\n");

		os.write(StringUtils.stringToUTF8Bytes(sb.toString()));
	}

	@Override
	protected void getNorravioRoots(OutputStream os) throws IOException {
		// Each sandbox takes five lines: escaped name, local path or an empty line, sandbox id,
		// sync-to-disk flag, then default flag. If the database returns null, the reply is only
		// the header and "done".
		StringBuilder sb = new StringBuilder();
		sb.append("ns_roots_list\n");

		List<NorravioRequestHelper.UserInfoBean.SandboxInfoBean> sndInfoBeanList = NSSandboxHelper.readAllSandboxInfoFromDbOrNull();
		if (sndInfoBeanList == null) {
			sndInfoBeanList = new ArrayList<NorravioRequestHelper.UserInfoBean.SandboxInfoBean>();
		}else {
			// The sort works on a copy so the list from the database helper is left unchanged.
			sndInfoBeanList = new ArrayList<NorravioRequestHelper.UserInfoBean.SandboxInfoBean>(sndInfoBeanList);//Don't modify the returned list
		}
		Collections.sort(sndInfoBeanList, new Comparator<NorravioRequestHelper.UserInfoBean.SandboxInfoBean>() {
			@Override
			public int compare(NorravioRequestHelper.UserInfoBean.SandboxInfoBean o1,
					NorravioRequestHelper.UserInfoBean.SandboxInfoBean o2) {
				// Default sandboxes sort ahead of the rest; the others are ordered by name with
				// the alphanumeric comparator.
				if (o1.isDefault) {
					return -1;
				} else if (o2.isDefault) {
					return 1;
				} else {
					return new AlphanumComparator().compare(o1.name, o2.name);
				}
			}
		});
		for (NorravioRequestHelper.UserInfoBean.SandboxInfoBean infoBean : sndInfoBeanList) {
			SandboxInfo sndInfo = new SandboxInfo(infoBean);
			sndInfo.loadLocalSandbox();
			// The default sync folder is reported under its translated display name rather than
			// its stored name.
			String sndName = sndInfo.isDefaultSyncFolder() ? Translations.getString("NorravioGUI.others.defaultSandboxName")
					: sndInfo.getName();
			sb.append(NativeOSHelper.escapeString(sndName)).append("\n");
			// The newline below is written even with no sync location, so each entry keeps exactly
			// five lines for the reader.
			if (sndInfo.isSyncLocationSet()) {
				sb.append(sndInfo.getSandbox().getLocalAbsPath().getAbsolutePath());
			}
			sb.append('\n');
			sb.append(sndInfo.getSandboxId()).append('\n');
			sb.append(sndInfo.isSyncToDisk() ? '1' : '0').append('\n');
			sb.append(sndInfo.isDefaultSyncFolder() ? '1' : '0').append('\n');
		}
		sb.append("done\n");
		os.write(StringUtils.stringToUTF8Bytes(sb.toString()));
	}

	// 返回指定的sandbox的url
	private void getSandboxAccessUri(List<String> lines, OutputStream os) throws IOException {
		// The first line must be a decimal sandbox id; with no lines the id is -1. A non-numeric
		// line throws NumberFormatException, which ends the connection.
		long sndId = -1;
		if (lines.size() > 0) {
			sndId = Long.parseLong(lines.get(0));
		}

		StringBuilder sb = new StringBuilder();
		sb.append("sandbox_access_uri\n");
		String url = getAccessUriFromSandboxId(sndId);
		sb.append(NativeOSHelper.escapeString(url)).append("\n");
		sb.append("done\n");

		os.write(StringUtils.stringToUTF8Bytes(sb.toString()));
	}

	/**
	 * Linear search over the database entries. Returns "" when the list is null or no id matches,
	 * and the reply then carries an empty URL line.
	 */
	private String getAccessUriFromSandboxId(long sndId) {
		List<NorravioRequestHelper.UserInfoBean.SandboxInfoBean> sndInfoBeanList = NSSandboxHelper.readAllSandboxInfoFromDbOrNull();
		if (sndInfoBeanList != null) {
			for (NorravioRequestHelper.UserInfoBean.SandboxInfoBean infoBean : sndInfoBeanList) {
				if (infoBean.sandboxId == sndId) {
					SandboxInfo sndInfo = new SandboxInfo(infoBean);
					sndInfo.loadLocalSandbox();
					return sndInfo.getWebAccessUrl();
				}
			}
		}
		return "";
	}

	@Override
	protected void publishObject(String path, OutputStream os, boolean byEmail) throws IOException {
		File absolutePath = new File(path);

		if (byEmail) {
			NorravioGUI.instance().asyncOpenPubByEmailWindow(absolutePath);
		} else {
			NorravioGUI.instance().asyncOpenPubByLinkWindow(absolutePath);
		}
	}

	@Override
	protected void createSyncFolder(String path, OutputStream os, boolean inviteFriends) throws IOException {
		File absolutePath = new File(path);
		if (absolutePath.isAbsolute() == false) {
			throw new IllegalArgumentException("no path in the lines " + absolutePath);
		}
		if (inviteFriends) {
			NorravioGUI.instance().asyncInviteFriendsToSync(absolutePath, false);
		} else {
			NorravioGUI.instance().asyncCreatePrivateSyncFolder(absolutePath, false);
		}
	}

	@Override
	protected void browseFileHistory(String path, OutputStream os) throws IOException {
		File absolutePath = new File(path);
		if (absolutePath.isAbsolute() == false) {
			throw new IllegalArgumentException("no path in the lines " + absolutePath);
		}

		NorravioGUI.instance().asyncOpenBrowseFileHistory(absolutePath);
	}

	@Override
	protected void uploadFiles(String path, OutputStream os) throws IOException {
		NorravioGUI.instance().asyncUploadFiles(path);
	}

	@Override
	protected void openSyncFolderPropertiesWindow(String path, OutputStream os) throws IOException {
		File absolutePath = new File(path);
		if (absolutePath.isAbsolute() == false) {
			throw new IllegalArgumentException("no path in the lines " + absolutePath);
		}

		NSSandboxContext cxt = NSSandboxContainer.instance().get(absolutePath);
		if (cxt != null) {
			NorravioGUI.instance().asyncOpenSyncFolderMngWindow(cxt.getName().getId());
		} else {
			logger_.warn("The directory " + absolutePath + " is not bound with any sandbox "
					+ "any more, so ignore the shell request");
		}
	}

	/**
	 * Uses the raw first line as the URL, with no escapeString. The path "/webEditV1" splits into
	 * ["", "webEditV1"], so segments[1] is the action. Only the text after the first '=' of each
	 * parameter is used; the keys are never checked. For "key=abc&path=/", openLocalFileV1 gets
	 * pubKey "abc" and relPath "", because "/" means the root. Other actions do nothing.
	 */
	void openCustomUrl(List<String> lines, OutputStream os) {
		String customUrl = lines.get(0);

		if (customUrl == null) {
			throw new IllegalArgumentException("CustomUrl cannot be null");
		}

		URI uri = null;
		try {
			uri = new URI(customUrl);
		} catch (URISyntaxException e) {
			logger_.warn(String.format("Invalid custom url: %s", customUrl), e);
			return;
		}

		Preconditions.checkState(uri.getScheme().equals("norravio"));
		Preconditions.checkState(uri.getHost().equals("jianguoyun"));
		String[] segments = uri.getPath().split("/");
		String action = segments[1];
		String query = uri.getQuery();
		String[] params = query.split("&");

		// String.split drops trailing empty strings, so a query of only "&" gives an empty array
		// and returns here.
		if (params.length == 0) {
			return;
		}

		int index = params[0].indexOf('=');
		if (index == -1) {
			throw new IllegalArgumentException("No action is specified " + params[0]);
		}

		if (action.equals("webEditV1")) {
			String url = params[0].substring(index + 1);
			NorravioGUI.instance().asyncOpenWebEditWindow(url);
		} else if (action.equals("openLocalFileV1")) {
			String pubKey = params[0].substring(index + 1);
			String relPath = "";
			if (params.length == 2) {
				index = params[1].indexOf('=');
				if (index == -1) {
					throw new IllegalArgumentException("Rel path is invalid" + params[1]);
				}

				relPath = params[1].substring(index + 1);
				if (relPath.equals("/")) {
					relPath = "";
				}
			}
			NorravioGUI.instance().asyncOpenLocalFile(pubKey, relPath);
		}
	}

	private void createNsLinkFile(String path, OutputStream os) {
		// Maps the absolute path to its sandbox path and asks the request helper to create the
		// link. The notifier shows the shortcut name, or only the suffix text when the bean is
		// null. Any exception becomes a message box via the finally block.
		Preconditions.checkArgument(!Strings.isNullOrEmpty(path), "nslink target path cannot be null or empty");

		String errMsg = "";
		try {
			File targetFile = new File(path);
			NorravioPath targetNsPath = NorravioPathHelper.getNorravioPathFromAbsolutePath(targetFile);
			NorravioRequestHelper.CreateShortcutBean shortcutBean = NorravioRequestHelper.createNsLinkFile(
					targetNsPath.getSandbox().getIdentifier(), targetNsPath.toNorravioPath());

			OSXHelper.instance().asyncShowNotifier(
					Translations.getString("Common.tipsTitle"),
					(shortcutBean == null ? "" : shortcutBean.shortcutName)
							+ Translations.getString("OSXHelper.AddedBookMark"), NativeOSHelper.NotifierLevel.NORMAL, null, 10);
		} catch (Exception e) {
			logger_.error("Failed to create nslink file : ", e);
			errMsg = Translations.getString("OSXHelper.FailedToAddBookmark: ") + System.getProperty("line.separator")
					+ e.getMessage();
		} finally {
			if (!Strings.isNullOrEmpty(errMsg)) {
				NorravioGUI.instance().asyncShowMessageBox(errMsg);
			}
		}
	}

	/**
	 * The name must end in NSLNK in any case. Each failure sets errMsg, and the finally block
	 * shows it, including on the early returns.
	 */
	private void openNsLinkFile(String path, OutputStream os) {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(path), "nslink file cannot be null or empty");
		Preconditions.checkArgument(path.toUpperCase().endsWith("NSLNK"));

		String errMsg = "";
		try {
			File nsLinkFile = new File(path);
			String json = Files.toString(nsLinkFile, Charset.forName("UTF-8"));

			ObjectMapper mapper = ObjectMapperFactory.instance().get();
			NorravioRequestHelper.NsLinkBean nsLinkBean = mapper.readValue(json, NorravioRequestHelper.NsLinkBean.class);
			if (nsLinkBean == null || !nsLinkBean.isValid()) {
				logger_.info("Invalid nsLinkBean: " + nsLinkBean);
				errMsg = Translations.getString("OSXHelper.InvalidBookmarkCannotFindLinkedFile");
				return;
			}

			SandboxInfo targetSndInfo = NSSandboxHelper.getSandboxInfoByIdOrNull(nsLinkBean.sndId);
			if (targetSndInfo == null) {
				logger_.info("Can't open, target sandbox not found: " + nsLinkBean.sndId);
				errMsg = Translations.getString("OSXHelper.InvalidBookmarkCannotFindLinkedFile");
				return;
			}

			targetSndInfo.loadLocalSandbox();
			// With the sandbox present locally, the file opens in place only if the user has read
			// capability and the file exists. Without read capability it opens the web view
			// instead. A missing file shows an error.
			if (targetSndInfo.getSandbox() != null) {
				// 本地已经存在同步盘, 直接打开文件
				NSSandbox targetSandbox = targetSndInfo.getSandbox();
				NorravioPath targetNsPath = NorravioPath.fromNorravioPath(targetSandbox, nsLinkBean.path);

				NSSandboxContext context = NSSandboxContainer.instance().getByID(nsLinkBean.sndId);
				int caps = context.getPathCaps(targetNsPath);

				if (SandboxACL.Caps.hasReadCap(caps)) {
					File targetFile = targetNsPath.toAbsolutePath();
					if (targetFile.exists()) {
						OSXHelper.instance().asyncOpenFileWithApp(targetFile.getAbsolutePath());
					} else {
						errMsg = Translations.getString("OSXHelper.InvalidBookmarkCannotFindLinkedFile");
					}
				} else {
					// 没有读权限则转到Web上
					String url = WebUrlHelper.getBrowseFileUrl(targetNsPath);
					OSXHelper.instance().asyncOpenFileOrURL(url);
				}
			} else {
				// 本地没有同步盘, 在Web上打开此文件
				String url = WebUrlHelper.getBrowseFileUrl(targetSndInfo.getSandboxId(), targetSndInfo.getSandboxMagic(),
						nsLinkBean.path);
				OSXHelper.instance().asyncOpenFileOrURL(url);
			}
		} catch (Exception e) {
			logger_.error(e);
			errMsg = Translations.getString("OSXHelper.InvalidBookmarkCannotFindLinkedFile")
					+ System.getProperty("line.separator") + e.getMessage();
		} finally {
			if (!Strings.isNullOrEmpty(errMsg)) {
				NorravioGUI.instance().asyncShowMessageBox(errMsg);
			}
		}
	}

	/**
	 * Checks the shortcut file, reads it and finds the locally loaded sandbox by id; each failed
	 * step shows a message box and returns. The save path is the shortcut path without its
	 * shortcut extension plus the target's extension, so the download lands beside the shortcut.
	 */
	private static void openNsSyncShortcutFile(String path, OutputStream os) {
		if (!NSSyncShortcut.isShortcut(path)) {
			String errMsg = Translations.getString("OSXHelper.InvalidSyncShortcutContent");
			NorravioGUI.instance().asyncShowMessageBox(errMsg);
			return;
		}

		NSSyncShortcut shortcutData = NSSyncShortcut.read(path);
		if (shortcutData == null) {
			String errMsg = Translations.getString("OSXHelper.InvalidSyncShortcutContent");
			NorravioGUI.instance().asyncShowMessageBox(errMsg);
			return;
		}

		NSSandbox.Identifier sandboxId = shortcutData.getSandboxId();
		NSSandboxContext sandboxCtx = NSSandboxContainer.instance().getByID(sandboxId.getId());
		if (sandboxCtx == null) {
			String errMsg = Translations.getString("NorravioGUI.others.noSyncFolder");
			NorravioGUI.instance().asyncShowMessageBox(errMsg);
			return;
		}

		DownstreamObjectCommand cmd = shortcutData.toCommand(sandboxCtx.getName());
		NorravioPath nsPath = cmd.getNorravioPath();
		String savePath = NSSyncShortcut.removeShortcutExtension(path) + nsPath.getExtension();
		NorravioGUI.instance().asyncOpenFileDownloadDialog(nsPath, savePath, cmd.getVersion(), cmd.getSize(), true, true);
	}

	/**
	 * Starts the GUI exit; processCommand then stops reading from this connection.
	 */
	void exitJavaClient(OutputStream os) {
		NorravioGUI.instance().asyncExit(true);
	}

	/**
	 * Handles any number of commands on one connection. It stops at end of stream, at an unknown
	 * type, or after the exit, declare and internal commands. The finally block closes the
	 * connection unless keepAlive was set.
	 */
	void processCommand(UnixDomainSocket conn) {
		// 默认要关闭connection
		boolean keepAlive = false;
		try {
			InputStream is = conn.getInputStream();
			OutputStream os = conn.getOutputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

			while (true) {
				String type = reader.readLine();
				if (type == null) {
					logger_.debug("Connection to shell extension is broken");
					break;
				}

				List<String> lines = parseCommand(reader);
				// Computed for every command, even those that ignore it. For id-carrying commands
				// it is just the first line.
				String path = separatePath(lines);

				if (type.equals("query_sync_stat")) {
					queryState(path, os, 2);

				} else if (type.equals("get_ns_roots")) {
					getNorravioRoots(os);

				} else if (type.equals("get_sandbox_access_uri")) {
					getSandboxAccessUri(lines, os);

				} else if (type.equals("share_by_email")) {
					publishObject(path, os, true);

				} else if (type.equals("publish_obj")) {
					publishObject(path, os, false);

				} else if (type.equals("create_sync_folder")) {
					createSyncFolder(path, os, false);

				} else if (type.equals("invite_friends")) {
					createSyncFolder(path, os, true);

				} else if (type.equals("show_sync_folder_properties")) {
					openSyncFolderPropertiesWindow(path, os);

				} else if (type.equals("browse_file_history")) {
					browseFileHistory(path, os);

				} else if (type.equals("upload_files")) {
					uploadFiles(path, os);

				} else if (type.equals("open_main_window")) {
					openMainWindow();

				} else if (type.equals("open_file")) {
					// Opens the path as given, with no absolute-path check.
					NativeOSHelper.instance().asyncOpenFileWithApp(path);

				} else if (type.equals("open_custom_url")) {
					openCustomUrl(lines, os);

				} else if (type.equals("_exit_shell_ext_server")) { 
					// internal command to notify the server socket has been free from blocking, so the server can exit gracefully.
					break;
				} else if (type.equals("declare_finder_sync_extension")) {
					// keepAlive stops the finally block from closing a socket that OSXHelper now
					// owns. A timeout of 0 disables read timeouts on this long-lived link.
					keepAlive = true;

					// 这个命令比较特殊, 把这个长联接交给OSXHelper来管理
					conn.setSoTimeout(0);
					OSXHelper.instance().addToSyncExtList(conn);
					break;

				} else if (type.equals("exit_java_client")) {
					exitJavaClient(os);
					break;

				} else if (type.equals("open_nslink_file")) {
					openNsLinkFile(path, os);

				} else if (type.equals("create_nslink_file")) {
					createNsLinkFile(path, os);

				} else if (type.equals("open_nssyncsc_file")) {
					openNsSyncShortcutFile(path, os);

				} else {
					// An unknown type ends the connection instead of skipping its lines.
					logger_.warn("unknown command type " + type);
					break;
				}

			}

		} catch (IOException e) {
			// Broken connections are logged only at trace level. Other exceptions, such as
			// malformed commands or failing handlers, are logged as warnings; both paths close the
			// connection.
			if (logger_.isTraceEnabled()) {
				logger_.trace(LogUtil.throwableToString("connection is broken " + e.getMessage(), e));
			}
		} catch (Exception e) {
			logger_.warn(LogUtil.throwableToString(e));

		} finally {
			if (keepAlive == false) {
				closeSocket(conn);
			}
		}
	}

	private void sendExitShellExtServerMessage() {
		// Connects to the socket path from ConfigManager and writes the internal exit command
		// without a newline. readLine still returns it once the stream closes. Failures are only
		// logged.
		String javaServerSocketFile = ConfigManager.instance().getOsxJavaUnixDomainPath();
		
		UnixDomainSocketClient socket = null;
		String exitShellExtServerCmd = "_exit_shell_ext_server";
		try {
			socket = new UnixDomainSocketClient(javaServerSocketFile, 1);
			OutputStream os = socket.getOutputStream();
			os.write(StringUtils.stringToUTF8Bytes(exitShellExtServerCmd));
			
		} catch (IOException e) {
			logger_.error("Failed to send " + exitShellExtServerCmd + " to Java server socket", e);
			
		}finally {
			if (socket != null) {
				closeSocket(socket);
			}
		}
	}
	
	/**
	 * Order matters: the flag is cleared first, so when the exit message makes accept return, the
	 * loop sees false and stops. The executor is then shut down and given up to one minute. An
	 * interrupt during that wait is swallowed before the inherited interrupt is called.
	 */
	public void shutdownServer(){
		server_alive_.set(false);
		sendExitShellExtServerMessage();
		executor_.shutdown();
		try {
			if (!executor_.awaitTermination(1, TimeUnit.MINUTES)) {
				logger_.warn(getClass().getName() + "'s executor is not closed in 1 minutes");
			}
		} catch (InterruptedException e) {
			;
		}

		super.interrupt();
	}
	
	@Override
	public void run() {
		UnixDomainSocketServer socket;
		try {
			// If binding fails, run returns at once and no connections are served.
			socket = this.setupListenSocket();
		} catch (IOException e) {
			logger_.warn(LogUtil.throwableToString("Exception on listening socket", e));
			return;
		}

		try {
			while (server_alive_.get()) {
				UnixDomainSocket newSocket = null;

				try {
					// Blocks until a client connects; each connection is then processed on an
					// executor thread, not this one.
					newSocket = socket.accept();
					final UnixDomainSocket conn = newSocket;

					Runnable task = new Runnable() {
						@Override
						public void run() {
							processCommand(conn);
						}
					};

					executor_.execute(task);
				} catch (IOException e) {
					logger_.warn(LogUtil.throwableToString("Exception when accept new connection", e));
					closeSocket(newSocket);
				} catch (RejectedExecutionException e) {
					logger_.warn(LogUtil.throwableToString(
							"The thread pool is full. We can not accept more connections", e));
					closeSocket(newSocket);
				}
			}
		} finally {
			// The listener is closed when the loop ends or an unchecked exception escapes it.
			socket.close();
		}
	}
}
