package norravio.client.exe.downstream;

import net.jcip.annotations.NotThreadSafe;

import norravio.client.common.NSSandbox;

/**
 * Represent the response of querying long polling events
 * 
 */
@NotThreadSafe
public class DownstreamEventsResponse extends DownstreamCommandResponse {

  /**
   * Carries the newest event ID returned by a long-polling query, together with its sandbox.
   */
  public DownstreamEventsResponse(long latestEventID, NSSandbox sandbox) {
    super(latestEventID, sandbox);
  }

}
