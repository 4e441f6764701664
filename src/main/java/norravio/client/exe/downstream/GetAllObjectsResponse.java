/*
 * Holds the latest event id and sandbox for a full remote listing, adding nothing to its parent.
 */
package norravio.client.exe.downstream;

import net.jcip.annotations.NotThreadSafe;

import norravio.client.common.NSSandbox;

@NotThreadSafe
public class GetAllObjectsResponse extends DownstreamCommandResponse {

  public GetAllObjectsResponse(long latestEventID, NSSandbox sandbox) {
    super(latestEventID, sandbox);
  }
}
