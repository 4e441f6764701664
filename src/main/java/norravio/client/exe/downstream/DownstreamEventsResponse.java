/*
 * Downstream response type for event results, adding no state or behaviour to its base class.
 */
package norravio.client.exe.downstream;

import javax.annotation.concurrent.NotThreadSafe;

import norravio.client.common.NSSandbox;

@NotThreadSafe
public class DownstreamEventsResponse extends DownstreamCommandResponse {

  public DownstreamEventsResponse(long latestEventID, NSSandbox sandbox) {
    super(latestEventID, sandbox);
  }
}
