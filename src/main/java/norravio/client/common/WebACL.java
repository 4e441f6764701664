package norravio.client.common;

import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.List;

import net.jcip.annotations.Immutable;

/** Who may open a published link: everyone, signed-in users, or the listed accounts and groups. */
@Immutable
public final class WebACL {

  public enum ACL {
    PUBLIC(0), SIGNIN_USER(1), AUTHORIZED(2);

    private final int id_;

    ACL(int id) {
      id_ = id;
    }

    public int getID() {
      return id_;
    }

    /**
     * An unknown id throws IllegalArgumentException. The ids are what gets stored, so they must
     * not change.
     */
    public static ACL fromID(int id) {
      for (ACL acl : values()) {
        if (acl.id_ == id) {
          return acl;
        }
      }
      throw new IllegalArgumentException("Unknown web acl id " + id);
    }
  }

  /** A team group allowed to open the link. */
  public static class Group {
    public int gid;
    public String name;
  }

  private final List<String> acList_;
  private final List<Group> groups_;

  private WebACL(List<String> acList, List<Group> groups) {
    acList_ = acList;
    groups_ = groups;
  }

  /** Only an {@link ACL#AUTHORIZED} acl keeps the accounts and groups. */
  public static WebACL getInstance(ACL acl, Collection<String> accounts, Collection<Group> groups) {
    // PUBLIC and SIGNIN_USER drop the given accounts and groups, which may then be null.
    if (acl != ACL.AUTHORIZED) {
      return new WebACL(ImmutableList.<String>of(), ImmutableList.<Group>of());
    }
    // Copies into immutable lists; a null collection or element throws NullPointerException. The
    // Group objects are not copied and stay mutable.
    return new WebACL(ImmutableList.copyOf(accounts), ImmutableList.copyOf(groups));
  }

  public List<String> getAcList() {
    return acList_;
  }

  public List<Group> getGroups() {
    return groups_;
  }
}
