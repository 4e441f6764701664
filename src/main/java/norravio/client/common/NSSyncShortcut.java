/*
 * Stands in for a downstream file that does not exist locally. For a file command on OS X,
 * tryCreate makes an empty sibling file whose extension is replaced by .nssyncsc. It stores the
 * command, serialized to JSON with its sandbox identifier, in one extended attribute and the
 * original extension in another; for a directory command it just creates the missing directory.
 * read turns a shortcut's JSON attribute back into an instance, and toCommand rebuilds the
 * downstream command for the matching sandbox. The remaining helpers map paths to and from
 * shortcut names and delete shortcuts.
 */
package norravio.client.common;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.File;
import java.io.IOException;

import javax.annotation.Nullable;

import net.norravio.xattr4j.XAttr4J;

import norravio.client.common.exceptions.FatalException;
import norravio.client.context.DownstreamCommand;
import norravio.client.context.DownstreamObjectCommand;
import norravio.client.context.RuntimeContext;

import org.apache.log4j.Logger;

/**
 * {@link NSSyncShortcut} represents a norravio sync shortcut.
 * This class is JSON serializable.
 */
public class NSSyncShortcut {

  private static final Logger logger_ =
      Logger.getLogger(NSSyncShortcut.class);

  public NSSyncShortcut() {
    // some libraries need a default constructor
  }

  /**
   * Only non-deleted FILE commands can be captured; anything else throws IllegalStateException.
   * Only the sandbox identifier and the command bean are kept, which is all the JSON holds.
   */
  private NSSyncShortcut(DownstreamObjectCommand cmd) {
    this();
    Preconditions.checkState(!cmd.isDeleted());
    Preconditions.checkState(cmd.getObjectType() ==
        DownstreamCommand.DownstreamObjectType.FILE);
    NorravioPath nspath = cmd.getNorravioPath();
    NSSandbox nssandbox = nspath.getSandbox();
    sandboxId = nssandbox.getIdentifier();
    cmdBean = cmd.toBean();
  }

  /**
   * Set by the private constructor or filled in by JSON deserialization; they stay null after the
   * no-arg constructor otherwise.
   */
  private NSSandbox.Identifier sandboxId = null;
  private DownstreamObjectCommand.Bean cmdBean = null;

  public NSSandbox.Identifier getSandboxId() {
    return sandboxId;
  }

  public DownstreamObjectCommand.Bean getCmdBean() {
    return cmdBean;
  }

  /**
   * Serializes through the shared mapper; any IOException surfaces as a FatalException.
   */
  private String toJson() throws FatalException {
    try {
      return ObjectMapperFactory
          .instance()
          .get()
          .writeValueAsString(this);
    } catch (IOException e) {
      throw new FatalException("Exception during JSON serialization from "
          + NSSyncShortcut.class.getClass().getName());
    }
  }

  private static NSSyncShortcut fromJson(String json)
      throws FatalException {
    try {
      return ObjectMapperFactory.instance().get()
          .readValue(json, NSSyncShortcut.class);
    } catch (IOException e) {
      throw
          new FatalException
              ("Exception during JSON deserialization to "
                  + NSSyncShortcut.class.getClass().getName(), e);
    }
  }

  /* -------------------
   * static utilities
   * -------------------
   */

  /**
   * Create a sync file shortcut for the specified downstream command
   * <p>
   * <b>Note</b>: This will only be effective if sync shortcut is supported
   * (see {@link RuntimeContext#enableSyncFileShortcut()}
   */
  public static void tryCreate(DownstreamObjectCommand cmd) {
    // Does nothing unless the runtime enables shortcuts, and nothing for deleted objects.
    if (!RuntimeContext.getContext().enableSyncFileShortcut())
      return;

    if (cmd.isDeleted())
      return;
    File absFile = cmd.getNorravioPath().toAbsolutePath();
    switch (cmd.getObjectType()) {
      // A directory is created for real rather than as a shortcut, but only when it is missing and
      // its parent exists; failures are logged, not thrown.
      case DIRECTORY:
        if (absFile.exists())
          return;
        if (absFile.getParentFile() == null
            || !absFile.getParentFile().exists())
          return;
        try {
          if (!absFile.mkdir())
            logger_.warn("failed to create direcotry '" + absFile.getName() + "'");
        } catch (SecurityException e) {
          logger_.warn("permission denied when creating direcotry '" + absFile.getName() + "'", e);
        }
        break;
      case FILE:
        // File shortcuts depend on extended attributes and are made only on OS X, and only when
        // the file is missing but its parent directory exists.
        if (!Platform.isOSX())
          return;
        if (absFile.exists())
          return;
        if (absFile.getParentFile() == null
            || !absFile.getParentFile().exists())
          return;
        // The shortcut path replaces the file's own extension with .nssyncsc: /docs/report.pdf
        // becomes /docs/report.nssyncsc, and /docs/notes becomes /docs/notes.nssyncsc.
        String absPath =
            getFileNameWithoutExtension(absFile.getAbsolutePath()) + NS_SYNC_FILE_EXT;
        String attrValue = null;
        File shortcutFile = new File(absPath);
        try {
          attrValue =
              new NSSyncShortcut(cmd).toJson();
          // An existing shortcut file is reused, and its attributes are overwritten below.
          if (!shortcutFile.exists() && !shortcutFile.createNewFile()) {
            logger_.warn("error occured when writing file '"
                + shortcutFile.getAbsolutePath() + "'");
            return;
          }
        } catch (IOException e) {
          logger_.error("I/O error occured during serializing sync shortcut object", e);
        }
        int flags = 0;
        // The JSON attribute is set first; if that fails, the shortcut file is deleted and the
        // extension attribute is never written.
        int retno = XAttr4J.setxattr(absPath, NS_SYNC_XATTR_JSON,
            attrValue, flags);
        if (retno != 0) {
          logger_.warn("retno: " + retno
              + " failed to set " + NS_SYNC_XATTR_JSON
              + " for '" + absPath + "'");
          if (!shortcutFile.delete())
            logger_.warn("failed to write extended attributes and delete it");
          break;
        }

        // Records the original extension, which the shortcut name dropped; a failure here also
        // deletes the shortcut.
        attrValue = cmd.getNorravioPath().getExtension();
        retno = XAttr4J.setxattr(absPath, NS_SYNC_XATTR_FEXT,
            attrValue, flags);
        if (retno != 0) {
          logger_.warn("retno: " + retno
              + " failed to set " + NS_SYNC_XATTR_FEXT
              + " for '" + absPath + "'");
          if (!shortcutFile.delete())
            logger_.warn("failed to write extended attributes and delete it");
        }
        break;
      default:
        // Only DIRECTORY and FILE are handled; any other type throws.
        throw new IllegalArgumentException("unknown object type: "
            + cmd.getObjectType());
    }
  }

  /**
   * @param path pathname string
   * @return the path without the extension of its last name element
   */
  private static String getFileNameWithoutExtension(String path) {
    Preconditions.checkNotNull(path);
    // Only a dot after the last separator counts as an extension: /a.b/c is returned unchanged,
    // while /a/c.txt becomes /a/c.
    int dot = path.lastIndexOf('.');
    if (dot == -1)
      return path;
    int slh = path.lastIndexOf(File.separatorChar);
    return dot > slh ? path.substring(0, dot) : path;
  }

  /**
   * Removes the sync shortcut that belongs to {@code absPath}, which must be absolute.
   */
  public static void replaceExtensionAndDelete(String absPath) {
    // Maps an original file path to its shortcut and deletes it; for example, /docs/report.pdf
    // removes /docs/report.nssyncsc if it exists. A relative path throws IllegalArgumentException.
    File file = new File(absPath);
    Preconditions.checkArgument(file.isAbsolute(),
        "Why " + absPath + " not absolute?");
    remove(NSSyncShortcut.getFileNameWithoutExtension(absPath)
        + NSSyncShortcut.NS_SYNC_FILE_EXT);
  }

  /**
   * @see #replaceExtensionAndDelete(String)
   */
  public static void replaceExtensionAndDelete(NorravioPath nsPath) {
    replaceExtensionAndDelete(
        nsPath.toAbsolutePath().getAbsolutePath());
  }

  /**
   * Remove the specified shortcut file.
   * <p>
   * <b>Note:</b> If {@code absPath} does not represent a sync shortcut,
   * this method will just return.
   *
   * @param absPath (shortcut) file to be removed
   */
  public static void remove(String absPath) {
    // Paths without the shortcut extension are ignored, so this never deletes a regular file; a
    // missing file is not an error, and a failed delete is only logged.
    if (!isShortcut(absPath))
      return;
    File file = new File(absPath);
    if (file.exists())
      if (!file.delete())
        logger_.warn("Failed to delete " + absPath);
  }

  /**
   * The shortcut extension, then the names of the two extended attributes: one holds the JSON form
   * of this class, the other the original file extension.
   */
  private static final String NS_SYNC_FILE_EXT = ".nssyncsc";
  private static final String NS_SYNC_XATTR_JSON = "net.norravio.syncShortcutJson";
  private static final String NS_SYNC_XATTR_FEXT = "net.norravio.origFileExtension";

  public static boolean isShortcut(String absPath) {
    // The extension is everything from the last dot in the whole path. Case is ignored only on
    // case-insensitive platforms, so /a/B.NSSYNCSC counts as a shortcut only there.
    int idx = absPath.lastIndexOf('.');
    if (idx < 0)
      return false;
    String ext = absPath.substring(idx);
    return DirectoryUtils.CASE_SENSITIVE ? ext.equals(NS_SYNC_FILE_EXT)
        : ext.equalsIgnoreCase(NS_SYNC_FILE_EXT);
  }

  /**
   * @return <code>null</code> if the specified path does not contain any xattr
   * specifying sync shortcut information
   */
  @Nullable
  public static NSSyncShortcut read(String absPath) {
    // Throws for non-shortcut paths. A missing or empty JSON attribute, or JSON that fails to
    // parse (which is logged), yields null.
    Preconditions.checkArgument(isShortcut(absPath));
    String syncShortcutInfo =
        XAttr4J.getxattr(absPath, NS_SYNC_XATTR_JSON);
    if (Strings.isNullOrEmpty(syncShortcutInfo))
      return null;
    try {
      return fromJson(syncShortcutInfo);
    } catch (FatalException e) {
      logger_.error("failed to deserialize "
          + "sync shortcut info "
          + "absPath: " + absPath
          + " sandboxInfo: " + syncShortcutInfo, e);
      return null;
    }
  }

  /**
   * @return absolute path <b>without</b> sync shortcut extension
   */
  public static String removeShortcutExtension(String absPath) {
    // Strips exactly the 9-character suffix: /docs/report.nssyncsc becomes /docs/report. The
    // original extension lives in its own attribute and is not restored here.
    Preconditions.checkArgument(isShortcut(absPath));
    return absPath.substring(0,
        absPath.length() - NS_SYNC_FILE_EXT.length());
  }

  public DownstreamObjectCommand toCommand(NSSandbox sandbox) {
    // The given sandbox must have the identifier stored in the shortcut, otherwise
    // IllegalArgumentException is thrown.
    Preconditions.checkArgument(sandbox.getIdentifier()
        .equals(sandboxId));
    return new DownstreamObjectCommand(sandbox, cmdBean);
  }
}
