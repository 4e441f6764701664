/*
 * Models a sandbox access list: a default permission in signed_, per-account permissions kept in
 * insertion order, a list of GroupEntity and an account-to-nickname map. SandboxACLBean mirrors it
 * with plain ints and public fields for JSON through Jackson, and converts in both directions.
 * Caps defines capability bit flags, and convertPermToCaps maps permission ids onto them. The
 * getters return the live collections, so callers can change the ACL through them.
 */
package norravio.client.common;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonValue;

public class SandboxACL {

  /**
   * Indexed by SandboxPermission id 0 to 5, with bits PREVIEW 1, READ 2, WRITE 4 and MANAGE 8.
   * E.g. READ_WRITE (3) gives 1|2|4 = 7, MANAGE (4) gives 15, and PREVIEW_ONLY (5) gives 1.
   */
  private static final int[] PERM_TO_CAPS = { Caps.NO_RIGHT.getId(),
      Caps.PREVIEW.getId() | Caps.READ.getId(), Caps.WRITE.getId(),
      Caps.PREVIEW.getId() | Caps.READ.getId() | Caps.WRITE.getId(),
      Caps.PREVIEW.getId() | Caps.READ.getId() | Caps.WRITE.getId()
          | Caps.MANAGE.getId(),
      Caps.PREVIEW.getId() };

  /**
   * NO_RIGHT is 0, so it cannot be tested with a mask; each check below ANDs one single-bit flag
   * and compares with zero.
   */
  public static enum Caps {
    NO_RIGHT(0), PREVIEW(0x1 << 0), READ(0x1 << 1), WRITE(0x1 << 2), MANAGE(0x1 << 3);

    private final int id_;

    private Caps(int id) {
      this.id_ = id;
    }

    public int getId() {
      return id_;
    }

    /**
     * E.g. caps 6 (read and write) gives true; caps 3 (preview and read) gives false.
     */
    public static boolean hasReadWriteCap(int caps) {
      return hasReadCap(caps) && hasWriteCap(caps);
    }

    public static boolean hasReadCap(int caps) {
      return (caps & READ.getId()) > 0;
    }

    public static boolean hasWriteCap(int caps) {
      return (caps & WRITE.getId()) > 0;
    }

    public static boolean hasPreviewCaps(int caps) {
      return (caps & PREVIEW.getId()) > 0;
    }

    /**
     * E.g. caps 3 gives true, caps 7 gives false because the write bit is set.
     */
    public static boolean isReadonlyCaps(int caps) {
      return hasReadCap(caps) && !hasWriteCap(caps);
    }

    public static boolean hasManageCap(int caps) {
      return (caps & MANAGE.getId()) > 0;
    }
  }

  @Deprecated
  // 将 SandboxPermission 的 id 转换为 Caps 位组合
  public static int convertPermToCaps(int perm) {
    // Negative ids, including UNDEFINED's -1, are rejected; ids 0 to 5 are looked up in
    // PERM_TO_CAPS.
    if (perm < 0) {
      throw new IllegalArgumentException("unkonw perm" + perm);
    }
    return PERM_TO_CAPS[perm];
  }

  public static enum SandboxPermission {
    UNDEFINED(-1), NO_RIGHT(0), READ_ONLY(0x1), WRITE_ONLY(0x2), READ_WRITE(
        0x3), MANAGE(0x4), PREVIEW_ONLY(0x5);

    /**
     * Inverse of getId; any id outside -1 to 5 throws IllegalArgumentException.
     */
    public static SandboxPermission fromId(int id) {
      switch (id) {
        case -1:
          return UNDEFINED;
        case 0:
          return NO_RIGHT;
        case 1:
          return READ_ONLY;
        case 2:
          return WRITE_ONLY;
        case 3:
          return READ_WRITE;
        case 4:
          return MANAGE;
        case 5:
          return PREVIEW_ONLY;
        default:
          throw new IllegalArgumentException("unknown id " + id);
      }
    }

    private final int id_;

    private SandboxPermission(int id) {
      this.id_ = id;
    }

    @JsonValue
    public int getId() {
      return id_;
    }
  }

  /*
   * bean form of SandboxACL
   */
  public static class SandboxACLBean {
    /**
     * Holds a SandboxPermission id; a bean built without setting it keeps the int default 0, which
     * toSandboxACL reads as NO_RIGHT.
     */
    public int signed;
    public LinkedHashMap<String, Integer> users;
    public List<GroupEntity> groups;
    public HashMap<String, String> userNicks;

    public SandboxACLBean() {

    }

    /**
     * Fills fresh collections, so later changes to the bean's maps and list do not touch the
     * ACL's; the GroupEntity objects themselves are the same references.
     */
    public SandboxACLBean(SandboxACL sandboxACL) {

      this.signed = sandboxACL.getSigned().getId();
      this.users = Maps.newLinkedHashMap();
      this.groups = Lists.newArrayList();
      this.userNicks = Maps.newHashMap();

      if (!sandboxACL.getUsers().isEmpty()) {
        Iterator<Map.Entry<String, SandboxPermission>> itr = sandboxACL.getUsers().entrySet().iterator();
        while (itr.hasNext()) {
          Map.Entry<String, SandboxPermission> entry = itr.next();
          this.users.put(entry.getKey(), entry.getValue().getId());
        }
      }

      if (!sandboxACL.getGroups().isEmpty()) {
        this.groups.addAll(sandboxACL.getGroups());
      }

      if (!sandboxACL.getUserNicks().isEmpty()) {
        this.userNicks.putAll(sandboxACL.getUserNicks());
      }
    }

    /**
     * Null or empty bean collections are skipped, so fields absent from JSON produce empty ones.
     * An unknown id in signed or users throws IllegalArgumentException from fromId.
     */
    public SandboxACL toSandboxACL() {
      SandboxACL sandboxACL = new SandboxACL(SandboxPermission.fromId(signed));
      if (this.users != null && !this.users.isEmpty()) {
        Iterator<Map.Entry<String, Integer>> itr = this.users.entrySet().iterator();
        while (itr.hasNext()) {
          Map.Entry<String, Integer> entry = itr.next();

          sandboxACL.addUser(entry.getKey(), SandboxPermission.fromId(entry.getValue()));
        }
      }

      if (this.groups != null && !this.groups.isEmpty()) {
        // The nested class writes groups_ and userNicks_ directly because SandboxACL has no adder
        // for them.
        sandboxACL.groups_.addAll(this.groups);
      }

      if (this.userNicks != null && !this.userNicks.isEmpty()) {
        Iterator<Map.Entry<String, String>> itr = this.userNicks.entrySet().iterator();
        while (itr.hasNext()) {
          Map.Entry<String, String> entry = itr.next();
          sandboxACL.userNicks_.put(entry.getKey(), entry.getValue());
        }
      }
      return sandboxACL;
    }
  }

  public static class NsPathAclBean {
    public String path;
    public SandboxACLBean acl;
  }

  private SandboxPermission signed_;
  // account => permission
  private final LinkedHashMap<String, SandboxPermission> users_;
  private final List<GroupEntity> groups_;
  private final HashMap<String, String> userNicks_;

  public SandboxACL(SandboxPermission signed) {
    this.signed_ = signed;
    this.users_ = Maps.newLinkedHashMap();
    this.groups_ = Lists.newArrayList();
    this.userNicks_ = Maps.newHashMap();
  }

  @JsonIgnore
  public boolean isPrivate() {
    return signed_ == SandboxPermission.NO_RIGHT && users_.isEmpty() && groups_.isEmpty();
  }

  public SandboxPermission getSigned() {
    return signed_;
  }

  public void setSigned(SandboxPermission signed) {
    this.signed_ = signed;
  }

  public LinkedHashMap<String, SandboxPermission> getUsers() {
    return users_;
  }

  public List<GroupEntity> getGroups() {
    return groups_;
  }

  public HashMap<String, String> getUserNicks() {
    return userNicks_;
  }

  /**
   * Adds a new account at the end of the insertion order, or replaces an existing one's permission
   * while keeping its position.
   */
  public void addUser(String account, SandboxPermission permission) {
    this.users_.put(account, permission);
  }

  /**
   * Only updates accounts already present; an unknown account makes checkNotNull throw
   * NullPointerException and leaves the map unchanged.
   */
  public void setACLOrThrow(String account, SandboxPermission permission) {
    SandboxPermission oldACL = users_.get(account);
    Preconditions.checkNotNull(oldACL);

    users_.put(account, permission);
  }

  public void removeUser(String account) {
    users_.remove(account);
  }

  /**
   * Linear scan comparing each group's id with gid; stops at the first match.
   */
  public boolean existsGroup(int gid) {
    boolean found = false;
    for (GroupEntity group : groups_) {
      if (group.id == gid) {
        found = true;
        break;
      }
    }
    return found;
  }

  @Override
  public String toString() {
    // Leaves out groups and nicknames.
    return "SandboxACL [signed_=" + signed_ + ", users_=" + users_ + "]";
  }
}
