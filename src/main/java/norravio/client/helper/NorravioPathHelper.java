/*
 * Decides which local file system objects are ignored, builds unused conflict-copy names, and
 * answers name, ancestry and permission questions on slash-separated server paths. A static
 * initializer checks the length limits against each other and loads an optional extension rules
 * file once. That load sets the shared extRulesMode and ignoreExtNames, which isIgnoredByExtRule
 * reads later. isIgnoredFSObject runs name, length and size checks first and ends with
 * isGarbageFSObject, which also inspects the disk. toConflictPath probes the file system until a
 * name is free, and getPathCaps walks a permission list through isAncestorOf.
 */
package norravio.client.helper;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import norravio.client.common.ConfigManager;
import norravio.client.common.DirectoryUtils;
import norravio.client.common.NSSandboxContainer;
import norravio.client.common.NSSandboxContext;
import norravio.client.common.NorravioPath;
import norravio.client.common.Platform;
import norravio.client.common.StringUtils;
import norravio.client.common.exceptions.FatalException;
import norravio.client.context.DownstreamCommand;
import norravio.client.context.DownstreamObjectCommand;
import norravio.client.context.EtpConfig;

import org.apache.log4j.Logger;

/**
 * Encapsulate path processing utilities
 */
public class NorravioPathHelper {
	private static final Logger logger = Logger
			.getLogger(NorravioPathHelper.class);
	/**
	 * Accepts a string that starts with '/' and contains no backslash, colon, asterisk, question
	 * mark, double quote, angle bracket, pipe or control character; isServerAcceptable also caps
	 * its UTF-8 size.
	 */
	private static final Pattern SERVER_ACCEPT_PATH_PATTERN = Pattern
			.compile("^\\/[^\\\\\\:\\*\\?\\\"\\>\\<\\|\\p{Cntrl}]*$");

	/**
	 * Limit on a full local absolute path, and on generated conflict names for files.
	 */
	public static final int MAX_PATH_LENGTH = 255;
	/**
	 * Upper bound on the UTF-8 byte length of a server path, checked in isServerAcceptable.
	 */
	public static final int MAX_UTF8BYTES_LEN = 767;
	/**
	 * 5 GiB, the size limit getMaxFileSize uses when the configuration is not enterprise.
	 */
	public static final long MAX_FILE_SIZE = 5L * 1024 * 1024 * 1024;
	/**
	 * Conflict names for directories must stay below this, which is lower than MAX_PATH_LENGTH.
	 */
	public static final int MAX_DIRECTORY_PATH_LENGTH = 248;

	static {
		// Class loading fails if the limits are edited into an inconsistent order. readExtRules
		// then runs only here, so later edits to the rules file are not seen until the class is
		// loaded again.
		Preconditions.checkState(MAX_UTF8BYTES_LEN >= MAX_PATH_LENGTH);
		Preconditions.checkState(MAX_DIRECTORY_PATH_LENGTH < MAX_PATH_LENGTH);
		readExtRules();
	}

	public enum EConflictType {
		CASE_CONFLICT,
		CONTENT_CONFLICT
	}

	private enum ExtRulesMode {
		Disabled,
		White,
		Black
	}

	/**
	 * Set only by readExtRules. ignoreExtNames stays null unless the mode is White or Black, which
	 * is why isIgnoredByExtRule checks for Disabled before touching it.
	 */
	private static ExtRulesMode extRulesMode;
	private static Set<String> ignoreExtNames;

	/**
	 * Blank lines and lines starting with '#' are dropped. The first remaining line must be
	 * exactly mode=whitelist or mode=blacklist. Each later line is an extension, with a leading
	 * dot added when missing, so 'pdf' and '.pdf' both become '.pdf'. A missing or unreadable
	 * file, or any other first line, leaves the rules disabled.
	 */
	private static void readExtRules() {
		List<String> lines = readAllLines(DirectoryUtils.CUSTOM_IGNORE_EXT_RULES_FILE.getAbsolutePath());
		if (lines == null) {
			extRulesMode = ExtRulesMode.Disabled;
			return;
		}
		// Walks backwards so removing an entry does not shift the indices still to be visited.
		for (int i = lines.size() - 1; i >= 0; --i) {
			String line = lines.get(i);
			line = line.trim();
			if (Strings.isNullOrEmpty(line) || line.startsWith("#")) {
				lines.remove(i);
			} else {
				lines.set(i, line);
			}
		}

		if (lines.size() == 0) {
			extRulesMode = ExtRulesMode.Disabled;
			return;
		}

		String modeLine = lines.get(0);
		switch (modeLine) {
			case "mode=whitelist":
				extRulesMode = ExtRulesMode.White;
				break;
			case "mode=blacklist":
				extRulesMode = ExtRulesMode.Black;
				break;
			default:
				extRulesMode = ExtRulesMode.Disabled;
				return;
		}

		Set<String> set = Sets.newHashSetWithExpectedSize(lines.size() - 1);
		for (int i = 1; i < lines.size(); ++i) {
			String line = lines.get(i);
			if (!line.startsWith(".")) {
				line = "." + line;
			}
			set.add(line);
		}
		ignoreExtNames = Collections.unmodifiableSet(set);
	}

	/**
	 * Returns null both when the file is absent and when reading fails; readExtRules treats either
	 * case as disabled rules.
	 */
	private static List<String> readAllLines(String filePath) {
		List<String> lines = null;
		try {
			Path path = Paths.get(filePath);
			if (Files.exists(path)) {
				lines = Files.readAllLines(path, Charset.forName("UTF-8"));
			}
		} catch (IOException e) {
			logger.warn("can't read custom ignore rules file", e);
		}
		return lines;
	}

	/**
	 * Builds an unused conflict path next to the given path, tagged with the
	 * conflict type and, for files, the user's nick name, kept under the
	 * maximum path length.
	 */
	public static NorravioPath toConflictPath(NorravioPath path,
			EConflictType type, boolean isFile, String userNickName) {
		Preconditions.checkNotNull(userNickName, "The user's nick name should not be null");
		String parentPath = path.toAbsolutePath().getParent();
		String extension = path.getExtension();
		String name = path.getName();
		Preconditions.checkNotNull(name, "You are reporting the root directory is conflict");

		// Strip the extension parts from the full name
		// As there are ".." ext we trim file from end rather than file extension
		name = extension.isEmpty() ? name : name.substring(0, name.length() - extension.length());
		// Strip the current tag
		int index = Math.max(name.indexOf("-NSConflict"),
				name.indexOf("-NSCaseConflict"));
		// For 'report-NSConflict37-bob' this cuts the name back to 'report', so repeated conflicts
		// do not stack tags. Math.max takes the later tag when both occur; an absent tag yields
		// -1.
		if (index != -1) {
			name = name.substring(0, index);
		}

		String suffix;
		switch (type) {
			case CASE_CONFLICT:
				suffix = "-NSCaseConflict";
				break;
			case CONTENT_CONFLICT:
				suffix = "-NSConflict";
				break;
			default:
				throw new IllegalArgumentException("Unknown conflict type " + type);
		}
		final int maxLength = isFile ? NorravioPathHelper.MAX_PATH_LENGTH : NorravioPathHelper.MAX_DIRECTORY_PATH_LENGTH;

		StringBuilder sb = new StringBuilder();
		int count = 0;
		// The first attempt carries no number. The value is incremented after every attempt, so a
		// draw of 42 gives report-NSConflict-bob.txt, then report-NSConflict43-bob.txt, then
		// report-NSConflict44-bob.txt.
		int randomNumber = new Random().nextInt(9900);

		// Arbitrary limit to guard against bugs in the above code
		while (count < 50) {
			sb.append(parentPath);
			sb.append(File.separatorChar);
			sb.append(name);
			sb.append(suffix);

			if (count != 0) {
				sb.append(randomNumber);
			}

			// Add user info
			if (!Strings.isNullOrEmpty(userNickName) && isFile) {
				int offset = sb.length();
				sb.append('-');
				String trimed = userNickName.trim();
				for (int i = 0; i < trimed.length(); ++i) {
					char c = trimed.charAt(i);

					if (NorravioPath.isAllowedNameChar(c)) {
						sb.append(c);
					}
				}
				if (sb.length() + extension.length() >= maxLength) {
					sb.delete(offset, sb.length());
				}
			}

			/*
			 * Add extension
			 */
			sb.append(extension);

			// Fallback when the tagged form is still too long. The name is rebuilt as one digit of
			// randomNumber followed by the original name minus its first character, which drops
			// the conflict tag and nick. If the name is empty, the extension minus its first
			// character is used.
			if (sb.length() >= maxLength) {
				// Make sure the new generated name is under max path limit
				sb.delete(0, sb.length());
				sb.append(parentPath);
				sb.append(File.separatorChar);
				sb.append(randomNumber % 10);
				if (!name.isEmpty()) {
					sb.append(name.substring(1));
					sb.append(extension);
				} else {
					assert !extension.isEmpty() : "What's the hell, both name and extension is empty " + path;
					sb.append(extension.substring(1));
				}
			}

			// Finally we do a physical disk check
			File file = new File(sb.toString());
			// Only a name that does not exist on disk is returned. Otherwise the buffer is cleared
			// and the next number is tried, up to 50 attempts before FatalException.
			if (!file.exists()) {
				return NorravioPath.fromAbsolutePath(path.getSandbox(), file);
			}

			sb.delete(0, sb.length());
			count++;
			randomNumber++;
		}

		throw new FatalException("We tries 50 times but can not get a not used path on " + path);
	}

	/**
	 * Determines if a path is a temporary, hidden, special or symbolic-linked
	 * file system object
	 */
	public static boolean isGarbageFSObject(NorravioPath nsPath) {
		File file = nsPath.toAbsolutePath();
		
		// On macOS, a path inside a '..namedfork' directory is a resource fork view, not a
		// separate file.
		if (Platform.isOSX() && file.getParentFile().getName().equals("..namedfork")) {
			return true;
		}
		
		// Extension and name rules apply only to existing regular files; directories go straight
		// to the link checks below.
		if (file.isFile()) {
			String ext = nsPath.getExtension().toLowerCase();
			if (ext.equals(".tmp") || ext.equals(".tmp") || ext.equals(".$$$")
					|| ext.equals(".swp")) {
				return true;
			} else if (ext.equals(".ac$") || ext.equals(".sv$")) {
				return true;
			} else if (ext.equals(".lock")) {
				return true;
			} else if (ext.equals(".part")) {
				return true;
			}

			String name = nsPath.getName();
			if (!Strings.isNullOrEmpty(name)) {
				if (name.charAt(0) == '#') {
					return true;
				}
				if (name.charAt(name.length() - 1) == '~') {
					return true;
				}
				if (Platform.isOSX() && name.startsWith("~$")) {
					return true;
				}
			}

			// On Windows every hidden file is ignored; elsewhere only the listed hidden names and
			// prefixes are.
			if (file.isHidden()) {
				if (Platform.isWindows()) {
					return true;
				}

				if (!Strings.isNullOrEmpty(name)) {
					if (name.startsWith("._"))
						return true;
					if (name.equalsIgnoreCase(".DS_Store")
							|| name.equalsIgnoreCase(".hotfiles.btree"))
						return true;
					if (name.startsWith(".gouputstream"))
						return true;
					if (name.startsWith(".~lock"))
						return true;
				}
			}
		}

		if (file.exists()) {
			// Anything that exists but is neither a regular file nor a directory, such as a device
			// or pipe, counts as garbage.
			if (!(file.isFile() || file.isDirectory())) {
				return true;
			}
			Path path = file.toPath();
			if (Files.isSymbolicLink(path)) {
				logger.info(String.format("file is ignored for symbolic, path: %s", path));
				return true;
			}
			// toRealPath resolves links in every component, so a path reached through a linked
			// parent directory differs from its real path and is ignored too. An I/O failure here
			// also ignores the path.
			try {
				Path realPath = path.toRealPath();
				boolean isSame = DirectoryUtils.isPathEqulas(realPath.toString(), path.toString());
				if (isSame) {
					return false;
				} else {
					logger.info(String.format("file is ignored for symbolic, realPath: %s, path: %s",
							realPath, path));
					return true;
				}
			} catch (IOException e) {
				logger.info("IOException", e);
				return true;
			}
		}
		
		return false;
	}

	/**
	 * true: means ignored by rule.
	 */
	private static boolean isIgnoredByExtRule(NorravioPath path) {
		if (extRulesMode == ExtRulesMode.Disabled) {
			return false;
		}
		String ext = path.getExtension();
		// In White mode a file with an empty extension is always ignored, because no stored entry
		// is empty.
		boolean isExistsInRules = ignoreExtNames.contains(ext);

		switch (extRulesMode) {
			case White:
				return !isExistsInRules;
			case Black:
				return isExistsInRules;
			default:
				throw new FatalException("unknown mode: " + extRulesMode);
		}
	}

	/**
	 * Only FILE commands are filtered; other object types are never ignored by extension.
	 */
	public static boolean isIgnoredByExtRule(DownstreamObjectCommand command) {
		if (command.getObjectType() != DownstreamCommand.DownstreamObjectType.FILE) {
			return false;
		}
		return isIgnoredByExtRule(command.getNorravioPath());
	}

	/**
	 * The sandbox's own ignore list is checked before the general rules.
	 */
	public static boolean isIgnoredFSObject(NSSandboxContext cxt, NorravioPath path) {
		if (cxt.getIgnorePathList().isPathIgnored(path)) {
			return true;
		}
		return isIgnoredFSObject(path);
	}

	private static long getMaxFileSize() {
		return ConfigManager.instance().isEnterprise() ? EtpConfig.getInstance().getMaxFileSize() : MAX_FILE_SIZE;
	}

	/**
	 * Checks run in this order: server syntax, total length, size and extension for files,
	 * per-character rules below the sandbox root, Windows name restrictions on each component, and
	 * finally isGarbageFSObject.
	 */
	public static boolean isIgnoredFSObject(NorravioPath path) {

		if (!path.isServerAcceptable()) {
			return true;
		}

		File file = path.toAbsolutePath();

		String absPath = file.getAbsolutePath();
		if (absPath.length() > MAX_PATH_LENGTH) {
			return true;
		}

		if (file.isFile()) {
			if (file.length() > getMaxFileSize()) {
				return true;
			}

			if (NorravioPathHelper.isIgnoredByExtRule(path)) {
				return true;
			}
		}

		// Those are characters not allowed by server or even not allowed by file
		// system API whatever platform
		for (int i = path.getSandbox().getLocalAbsPath().getAbsolutePath().length(); i < absPath.length(); ++i) {
			char c = absPath.charAt(i);
			if (c == File.separatorChar) {
				continue;
			}
			if (!NorravioPath.isAllowedNameChar(c)) {
				return true;
			}
		}
		
		List<String> names = path.splitNorravioPath();
		for (String name : names) {
			// Windows OS restricted paths
			char c = name.charAt(name.length() - 1);
			if (c == ' ' || c == '.') {
				logger.info(path.toAbsolutePath().getAbsolutePath() + " is ignored because some components ends with white space or period.");
				return true;
			}

			// Windows reserved device names
            String[] parts = name.split("\\.");
            String firstPart = parts[0].replaceFirst("\\s++$", "");
            if (firstPart.length() == "CON".length()) {
            	String upper = firstPart.toUpperCase();
                if (upper.equals("CON") ||
                                upper.equals("PRN") ||
                                upper.equals("AUX") ||
                                upper.equals("NUL")) {
                	logger.info(path.toAbsolutePath().getAbsolutePath() + " is ignored because it is a reserved device name on Windows OS");
                	return true;
                }
            }
            if (firstPart.length() == "COMx".length()) {
            	String upper = firstPart.toUpperCase();
                if (upper.startsWith("COM") || upper.startsWith("LPT")) {
                    c = upper.charAt(upper.length() - 1);
                    if (c >= '0' && c <= '9') {
                    	logger.info(path.toAbsolutePath().getAbsolutePath() + " is ignored because it is a reserved device name on Windows OS");
                	    return true;
                    }
                }
            }
		}

		return isGarbageFSObject(path);
	}

	/**
	 * Both conditions must hold. For example, a matching path of 300 three-byte UTF-8 characters
	 * is 900 bytes and fails the MAX_UTF8BYTES_LEN cap.
	 */
	public static boolean isServerAcceptable(String nsPath) {
		Matcher matcher = SERVER_ACCEPT_PATH_PATTERN.matcher(nsPath);
		if (!matcher.matches()) {
			return false;
		}

		if (StringUtils.stringToUTF8Bytes(nsPath).length > MAX_UTF8BYTES_LEN) {
			return false;
		}

		return true;
	}

	public static boolean isRootPath(String nsPath) {
		return nsPath.equals("/");
	}

	/**
	 * Query the componet name of the path
	 */
	public static String getName(String nsPath) {
		// Root has no name and yields null. A path with no slash, or one ending in a slash,
		// throws. Otherwise the text after the last slash is returned, e.g. '/a/b.txt' gives
		// 'b.txt'.
		if (isRootPath(nsPath)) {
			return null;
		}

		int index = nsPath.lastIndexOf("/");
		if (index == -1 || index == nsPath.length() - 1) {
			throw new IllegalStateException(nsPath + " does not return a valid seperator");
		}
		return nsPath.substring(index + 1);
	}

	public static int getPathCaps(String nsPath,
			List<NorravioRequestHelper.UserInfoBean.SandboxInfoBean.CapsOnPathBean> perms) {

		// The first entry whose path is an ancestor of, or equal to, nsPath wins, so list order
		// decides the caps when several match. With no match at all the method throws.
		for (NorravioRequestHelper.UserInfoBean.SandboxInfoBean.CapsOnPathBean bean : perms) {
			if (isAncestorOfByServerOrder(bean.path, nsPath)) {
				return bean.caps;
			}
		}

		throw new FatalException("Is there no root path acl in " + perms);
	}

	public static boolean isAncestorOfByServerOrder(String ancestor,
			String descendant) {
		// Server paths are compared case-sensitively.
		return isAncestorOf(ancestor, descendant, true);
	}

	/**
	 * Determines an ancestor of a descendant
	 */
	public static boolean isAncestorOf(final String ancestor,
			final String descendant, boolean caseSensitive) {
		final String a, d;
		if (!caseSensitive) {
			a = ancestor.toLowerCase();
			d = descendant.toLowerCase();
		} else {
			a = ancestor;
			d = descendant;
		}

		// Root is an ancestor of everything, itself included. Otherwise a path is its own
		// ancestor, and a longer path must continue with '/' right after the prefix, so '/a' is an
		// ancestor of '/a/b' but not of '/ab'.
		if (isRootPath(a)) {
			return true;
		}

		if (a.length() > d.length()) {
			return false;
		}
		
		if (a.length() == d.length()) {
			return a.equals(d);
		}

		return d.startsWith(a) && d.charAt(a.length()) == '/';
	}
	
	public static NorravioPath getNorravioPathFromAbsolutePath(File localFile) {
		NSSandboxContext context = NSSandboxContainer.instance().get(localFile);
		// Returns null when no sandbox context covers the local file.
		return context == null ? null : NorravioPath.fromAbsolutePath(context.getName(), localFile);
	}
}
