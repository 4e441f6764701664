/*
 * Wraps a server-side SandboxInfoBean for one sync folder together with client-side sync state:
 * the NSSandbox bound to a local directory, its ignore list and a sync-to-disk flag. Bean getters
 * and setters read and write the wrapped bean in place, so edits show through getSandboxInfoBean.
 * Local state is filled by loadLocalSandbox for folders already known to NSSandboxContainer, or by
 * setSyncLocation when a directory is chosen. compareTo orders folders for display, and clone
 * copies the bean but shares the local objects. The nested CapsOnPath pairs a path with capability
 * bits.
 */
package norravio.client.gui;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.List;

import norravio.client.common.DirectoryUtils;
import norravio.client.common.IgnorePathList;
import norravio.client.common.NSSandbox;
import norravio.client.common.NSSandboxContainer;
import norravio.client.common.NSSandboxContext;
import norravio.client.common.NorravioPath;
import norravio.client.helper.NorravioRequestHelper.UserInfoBean.SandboxInfoBean;
import norravio.client.helper.NorravioRequestHelper.UserInfoBean.SandboxInfoBean.CapsOnPathBean;
import norravio.client.helper.WebUrlHelper;

public class SandboxInfo implements Comparable<SandboxInfo>, Cloneable {
  private static final String DEFAULT_SANDBOX_NAME = Translations
      .getString("NorravioGUI.others.defaultSandboxName");
  /**
   * Never null, enforced by the constructor, and mutated by the name, desc and caps setters.
   */
  private final SandboxInfoBean bean_;

  /**
   * Can be false while sandbox_ is set, after unsetSyncToDisk; isSyncLocationSet looks only at
   * sandbox_.
   */
  private boolean syncToDisk_;
  private NSSandbox sandbox_;
  private IgnorePathList ignoreList_;

  public SandboxInfo(SandboxInfoBean bean) {
    Preconditions.checkNotNull(bean);
    this.bean_ = bean;
  }

  /**
   * Looks the folder up by sandbox id; when no local context exists, all three local fields stay
   * as they were.
   */
  public void loadLocalSandbox() {
    NSSandboxContext sandboxContext = NSSandboxContainer.instance().getByID(
        getSandboxId());
    if (sandboxContext != null) {
      this.sandbox_ = sandboxContext.getName();
      this.ignoreList_ = sandboxContext.getIgnorePathList();
      this.syncToDisk_ = true;
    }
  }

  /**
   * Builds a new NSSandbox from id, magic and the chosen location. An existing ignore list is
   * rebuilt against it by turning each entry into its sandbox-relative form and resolving that
   * under newSandbox, so the entries survive a move; otherwise a list is created from newSandbox
   * alone.
   */
  public void setSyncLocation(final File location) {
    final NSSandbox newSandbox = new NSSandbox(getSandboxId(),
        getSandboxMagic(),
        location);
    this.sandbox_ = newSandbox;
    if (this.ignoreList_ != null) {
      this.ignoreList_ = new IgnorePathList(newSandbox, Lists.newArrayList(
          Iterables.transform(this.ignoreList_.getPaths(),
              new Function<NorravioPath, NorravioPath>() {
                @Override
                public NorravioPath apply(NorravioPath input) {
                  return NorravioPath.fromNorravioPath(newSandbox,
                      input.toNorravioPath());
                }
              }))
          );
    } else {
      this.ignoreList_ = new IgnorePathList(newSandbox);
    }
    this.syncToDisk_ = true;
  }

  public boolean isSyncLocationSet() {
    return this.sandbox_ != null;
  }

  public void unsetSyncToDisk() {
    this.syncToDisk_ = false;
  }

  public void setSyncToDisk() {
    this.syncToDisk_ = true;
  }

  /**
   * Only the default folder with a null or empty name gets the localized default name; any other
   * folder returns the bean name as is, null included.
   */
  public String getName() {
    if (bean_.isDefault && Strings.isNullOrEmpty(bean_.name)) {
      return DEFAULT_SANDBOX_NAME;
    } else {
      return bean_.name;
    }
  }

  public void setName(String name) {
    this.bean_.name = name;
  }

  /**
   * Null descriptions are returned as "", so callers can display the value directly.
   */
  public String getDesc() {
    return bean_.desc == null ? "" : bean_.desc;
  }

  public void setDesc(String desc) {
    this.bean_.desc = desc;
  }

  public long getSandboxId() {
    return bean_.sandboxId;
  }

  public long getSandboxMagic() {
    return bean_.magic;
  }

  public NSSandbox.Identifier getIdentifier() {
    return new NSSandbox.Identifier(bean_.sandboxId, bean_.magic);
  }

  /**
   * Owners see the localized "You"; others see the owner nick followed by the owner in angle
   * brackets.
   */
  public String getDisplayOwnerName() {
    if (bean_.isOwner) {
      return Translations.getString("SyncFolderInfo.others.You");
    } else {
      return String.format("%s<%s>", bean_.ownerNick, bean_.owner);
    }
  }

  public int getCaps() {
    return bean_.caps;
  }

  public void setCaps(int caps) {
    bean_.caps = caps;
  }

  public boolean isPrivate() {
    return bean_.exclusiveUser;
  }

  public boolean isDefaultSyncFolder() {
    return bean_.isDefault;
  }

  public boolean isOwner() {
    return bean_.isOwner;
  }

  public NSSandbox getSandbox() {
    return sandbox_;
  }

  public boolean isSyncToDisk() {
    return this.syncToDisk_;
  }

  public IgnorePathList getIgnoreList() {
    return ignoreList_;
  }

  public void setIgnoreList(IgnorePathList ignoreList) {
    this.ignoreList_ = ignoreList;
  }

  public boolean DoNotSync() {
    return bean_.doNotSync;
  }

  public String getWebAccessUrl() {
    return WebUrlHelper.getBrowseFileUrl(getSandboxId(),
        getSandboxMagic(),
        "/");
  }

  public String getShareUrl() {
    return WebUrlHelper.getSyncFolderPubPageUrl(getSandboxId(),
        getSandboxMagic());
  }

  public List<SandboxInfoBean.CapsOnPathBean> getPathPerms() {
    return this.bean_.pathPerms;
  }

  public SandboxInfoBean getSandboxInfoBean() {
    return this.bean_;
  }

  /**
   * Default folder first, then folders the user owns, then by name, with case sensitivity
   * following DirectoryUtils.CASE_SENSITIVE. For example, an owned non-default "B" sorts before a
   * shared non-default "A", because ownership is checked before names.
   */
  @Override
  public int compareTo(SandboxInfo that) {
    if (this.isDefaultSyncFolder() && !that.isDefaultSyncFolder()) {
      return -1;
    }

    if (!this.isDefaultSyncFolder() && that.isDefaultSyncFolder()) {
      return 1;
    }

    if (this.isOwner() && !that.isOwner()) {
      return -1;
    }

    if (!this.isOwner() && that.isOwner()) {
      return 1;
    }

    return DirectoryUtils.CASE_SENSITIVE ? this.getName()
        .compareTo(that.getName())
        : this.getName().compareToIgnoreCase(that.getName());
  }

  /**
   * The bean is copied through its own clone, while the ignoreList_ and sandbox_ references are
   * shared with the original.
   */
  @Override
  public SandboxInfo clone() {
    SandboxInfoBean bean = this.bean_.clone();
    SandboxInfo info = new SandboxInfo(bean);
    info.ignoreList_ = this.ignoreList_;
    info.sandbox_ = this.sandbox_;
    info.syncToDisk_ = this.syncToDisk_;
    return info;
  }

  @Override
  public String toString() {
    return "SyncFolderInfo [bean_=" + bean_ + ", syncToDisk_=" + syncToDisk_
        + ", sandbox_=" + sandbox_ + ", ignoreList_=" + ignoreList_ + "]";
  }

  public static final class CapsOnPath {
    private NorravioPath path;
    private int caps;

    public CapsOnPath(NorravioPath path, int caps) {
      Preconditions.checkNotNull(path);
      Preconditions.checkNotNull(caps);
      this.path = path;
      this.caps = caps;
    }

    /**
     * Resolves the bean's path string relative to the given sandbox before delegating to the main
     * constructor.
     */
    public CapsOnPath(NSSandbox sandbox, CapsOnPathBean bean) {
      this(NorravioPath.fromNorravioPath(sandbox, bean.path), bean.caps);
    }

    public NorravioPath getPath() {
      return this.path;
    }

    public int getCaps() {
      return this.caps;
    }

    @Override
    public String toString() {
      return Objects.toStringHelper(this).add("path", path).add("caps", caps)
          .toString();
    }

    /**
     * Compares element by element in order, so equal elements in a different order give false, as
     * do lists of different length.
     */
    public static boolean equals(List<CapsOnPath> o1, List<CapsOnPath> o2) {
      if (o1.size() != o2.size()) {
        return false;
      }

      for (int i = 0, length = o1.size(); i < length; i++) {
        if (!o1.get(i).equals(o2.get(i))) {
          return false;
        }
      }
      return true;
    }

    /**
     * Mixes the path hash and the caps with the usual prime 31.
     */
    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((path == null) ? 0 : path.hashCode());
      result = prime * result + caps;
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      CapsOnPath other = (CapsOnPath) obj;
      if (path == null) {
        if (other.path != null)
          return false;
      } else if (!path.equals(other.path, true))
        return false;
      if (caps != other.caps)
        return false;
      return true;
    }

  }
}
