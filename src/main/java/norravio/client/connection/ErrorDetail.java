package norravio.client.connection;

/**
 * The json body of an error answer: {"errorCode":..., "detailMsg":..., "payload":...}; the
 * payload is a string, json itself for some error codes.
 */
public class ErrorDetail {
  /**
   * Jackson fills these public fields by name, so the names must match the json keys.
   */
  public String errorCode;
  public String detailMsg;
  public String payload;

  public ErrorDetail() {
    // Used by Jackson
  }

  public ErrorDetail(String errorCode, String detailMsg, String payload) {
    this.errorCode = errorCode;
    this.detailMsg = detailMsg;
    this.payload = payload;
  }
}
