/*
 * Holds the ignored paths of one sandbox as an immutable list, replaced whole under the object's
 * lock. The list moves to and from the sandbox's config table as a JSON array of path strings
 * under one property key. loadFromDB builds a list from the table, isPathIgnored checks a path
 * against it, and save writes it back. save can first take over the paths of another list for the
 * same sandbox.
 */
package norravio.client.common;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

import javax.annotation.concurrent.GuardedBy;

import net.jcip.annotations.ThreadSafe;

import norravio.client.DAO.NSSandboxDAO;
import norravio.client.DAO.NorravioDb;
import norravio.client.DAO.PropertyDAO;
import norravio.client.common.exceptions.FatalException;

import org.codehaus.jackson.type.TypeReference;

/**
 * The paths of a sandbox left out of sync (selective sync). A path is ignored with everything
 * under it. The list is kept as json in the config table of the sandbox.
 */
@ThreadSafe
public final class IgnorePathList {
  private static final String PROPERTY_KEY = "ignore_path_list";

  private final NSSandbox sandbox_;
  @GuardedBy("this")
  private List<NorravioPath> paths_;

  public IgnorePathList(NSSandbox sandbox) {
    this(sandbox, ImmutableList.<NorravioPath>of());
  }

  public IgnorePathList(NSSandbox sandbox, List<NorravioPath> paths) {
    Preconditions.checkNotNull(sandbox);
    sandbox_ = sandbox;
    // Every value of paths_ is an ImmutableList, either from copyOf here or from another list's
    // paths_ in save(newList). That is why getPaths can hand it out without copying.
    paths_ = ImmutableList.copyOf(paths);
  }

  public static IgnorePathList loadFromDB(NSSandbox sandbox) {
    String js = PropertyDAO.get(NorravioDb.instance(), NSSandboxDAO.configTableName(sandbox),
        PROPERTY_KEY, null);
    List<NorravioPath> paths = Lists.newArrayList();
    if (js != null) {
      try {
        for (String path : IOUtils.fromJson(js, new TypeReference<List<String>>() {})) {
          paths.add(NorravioPath.fromNorravioPath(sandbox, path));
        }
      } catch (IOException e) {
        throw new FatalException("Can not parse the ignore path list " + js, e);
      }
    }
    return new IgnorePathList(sandbox, paths);
  }

  public NSSandbox getSandbox() {
    return sandbox_;
  }

  public synchronized List<NorravioPath> getPaths() {
    return paths_;
  }

  /** True for an ignored path and for every path under it. */
  public synchronized boolean isPathIgnored(NorravioPath path) {
    // Linear scan: the first ignored path that isAncestorOf the given path decides the result, and
    // an empty list ignores nothing.
    for (NorravioPath ignored : paths_) {
      if (ignored.isAncestorOf(path)) {
        return true;
      }
    }
    return false;
  }

  public synchronized void save() {
    List<String> paths = Lists.newArrayListWithCapacity(paths_.size());
    for (NorravioPath path : paths_) {
      paths.add(path.toNorravioPath());
    }
    try {
      PropertyDAO.save(NorravioDb.instance(), NSSandboxDAO.configTableName(sandbox_),
          PROPERTY_KEY, IOUtils.toJson(paths));
    } catch (IOException e) {
      throw new FatalException("Can not save the ignore path list of " + sandbox_, e);
    }
  }

  /** Takes the paths of newList and saves them. */
  public synchronized void save(IgnorePathList newList) {
    // Rejects a list from another sandbox with IllegalArgumentException, since its paths would
    // otherwise be written into this sandbox's config table.
    Preconditions.checkArgument(sandbox_.equals(newList.getSandbox()), "%s vs %s", sandbox_,
        newList.getSandbox());
    paths_ = newList.getPaths();
    save();
  }
}
