/*
 * Holds a group's id, name and permission value; prepareToSend clears name to an empty string.
 */
package norravio.client.common;

public class GroupEntity {

  public int id;
  public String name;
  public int perm;

  public void prepareToSend() {
    this.name = ""; //$NON-NLS-1$
  }

  @Override
  public String toString() {
    return String.format("<GroupEnity name=%s, id=%d, perm=%d>", name, id, perm); //$NON-NLS-1$
  }
};
