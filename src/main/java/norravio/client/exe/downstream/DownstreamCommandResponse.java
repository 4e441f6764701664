/*
 * Holds, for one non-null sandbox, the latest detected event ID and a list of downstream commands
 * kept in the order they were appended. It is marked as not thread-safe.
 */
package norravio.client.exe.downstream;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.concurrent.NotThreadSafe;

import norravio.client.common.NSSandbox;
import norravio.client.context.DownstreamObjectCommand;

@NotThreadSafe
public abstract class DownstreamCommandResponse {
  private final NSSandbox sandbox_;
  private final long latestEventID;
  private final List<DownstreamObjectCommand> downstreamCommandList_;

  public DownstreamCommandResponse(long latestEventID_, NSSandbox sandbox) {
    downstreamCommandList_ = new ArrayList<DownstreamObjectCommand>();
    // A null sandbox throws NullPointerException; the empty list is created before this check.
    Preconditions.checkNotNull(sandbox);
    latestEventID = latestEventID_;
    sandbox_ = sandbox;
  }

  public void appendCommand(DownstreamObjectCommand command) {
    downstreamCommandList_.add(command);
  }

  public void appendCommand(List<DownstreamObjectCommand> commands) {
    downstreamCommandList_.addAll(commands);
  }

  /**
   * This function returns the id of last detected event.
   *
   * @return latest event id
   */
  public long getLatestEventID() {
    return latestEventID;
  }

  public List<DownstreamObjectCommand> getDownstreamCommandList() {
    // Returns the internal list itself, so changes made by callers show up in this response.
    return downstreamCommandList_;
  }

  public NSSandbox getSandbox() {
    return sandbox_;
  }
}
