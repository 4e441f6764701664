/*
 * Holds the settings of one published link as a mutable bean: its URL, access level, allowed
 * lists, flags, expiry and password. The access level is stored as an integer ID and turned back
 * into the ACL type on demand. The list getters return an empty immutable list when nothing was
 * set, while getGroupIds returns null in that case.
 */
package norravio.client.gui.contextmenu;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import norravio.client.common.WebACL;

public class PublishedObjectInfo {
  private String      url;
  private int         acl;
  private List<String> aclist;
  private List<WebACL.Group> groups;

  private boolean     shareOutOfTeamDisabled;
  private boolean     downloadDisabled;
  private boolean     enableUpload;
  private long        expireMillsSinceEpoch;
  private String      password;

  /**
   * Leaves every field at its default: null URL and password, acl 0, false flags and expiry 0.
   */
  public PublishedObjectInfo() {
  }

  public PublishedObjectInfo(WebACL.ACL acl) {
    // Stores only the ACL's numeric ID. getACLType maps it back through WebACL.ACL.fromID.
    this.acl = acl.getID();
  }

  public int getAcl() {
    return acl;
  }

  public void setAcl(int acl) {
    this.acl = acl;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public String getUrl() {
    return url;
  }

  public void setAclist(List<String> aclist) {
    this.aclist = aclist;
  }

  public List<String> getAclist() {
    if (null == aclist) {
      // The returned empty list is immutable, so callers cannot add to it. A list passed to
      // setAclist is returned as given.
      return ImmutableList.of();
    }
    return aclist;
  }

  public List<WebACL.Group> getGroups() {
    if (groups == null) {
      return ImmutableList.of();
    } else {
      return groups;
    }
  }

  public void setGroups(List<WebACL.Group> groups) {
    this.groups = groups;
  }

  public WebACL.ACL getACLType() {
    return WebACL.ACL.fromID(acl);
  }

  public boolean isShareOutOfTeamDisabled() {
    return shareOutOfTeamDisabled;
  }

  public void setShareOutOfTeamDisabled(boolean shareOutOfTeamDisabled) {
    this.shareOutOfTeamDisabled = shareOutOfTeamDisabled;
  }

  public boolean isDownloadDisabled() {
    return downloadDisabled;
  }

  public void setDownloadDisabled(boolean downloadDisabled) {
    this.downloadDisabled = downloadDisabled;
  }

  public boolean isEnableUpload() {
    return enableUpload;
  }

  public void setEnableUpload(boolean enableUpload) {
    this.enableUpload = enableUpload;
  }

  public long getExpireMillsSinceEpoch() {
    return expireMillsSinceEpoch;
  }

  public void setExpireMillsSinceEpoch(long expireMillsSinceEpoch) {
    this.expireMillsSinceEpoch = expireMillsSinceEpoch;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  /**
   * Collects each group's gid in list order into a new mutable list, which is empty for an empty
   * groups list. Unlike getGroups, this returns null when groups was never set.
   */
  public List<Integer> getGroupIds() {
    if (groups != null) {
      List<Integer> list = new ArrayList<Integer>();
      for (WebACL.Group group : groups) {
        list.add(group.gid);
      }
      return list;
    } else {
      return null;
    }
  }
}
