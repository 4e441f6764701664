/*
 * Holds two shared string constants, suffixes named for path conflicts and case conflicts.
 */
package norravio.client.common;

public final class Resource {
  public final static String NORRAVIO_PATH_CONFLICT_SUFFIX = "-NSConflict";
  public final static String NORRAVIO_PATH_CASECONFLICT_SUFFIX = "-NSCaseConflict";

}
