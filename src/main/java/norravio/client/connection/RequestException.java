package norravio.client.connection;

import com.google.common.base.Strings;

/**
 * The server refused a request (http status 400 and above). It is not a {@link RemoteException}:
 * callers handle it apart from connection problems.
 */
public class RequestException extends RuntimeException {
  private static final long serialVersionUID = -2797402880405547153L;
  private final int httpStatus_;
  private final String errorCode_;
  private final String payload_;

  public RequestException(int httpStatus, ErrorDetail detail) {
    this(httpStatus, detail.errorCode, detail.detailMsg, detail.payload);
  }

  public RequestException(int httpStatus, String errorCode, String message, String payload) {
    super(message);
    httpStatus_ = httpStatus;
    // A null error code is stored as an empty string, so getErrorCode never returns null and
    // callers can compare it without a null check.
    errorCode_ = Strings.nullToEmpty(errorCode);
    payload_ = payload;
  }

  public int getHttpStatus() {
    return httpStatus_;
  }

  /** Never null. */
  public String getErrorCode() {
    return errorCode_;
  }

  public String getPayload() {
    return payload_;
  }

  public boolean isUnauthorized() {
    // Only status 401 counts; 403 and other refusals return false.
    return httpStatus_ == 401;
  }

  /** Same as {@link #isUnauthorized()}. */
  public boolean isUnthorized() {
    return isUnauthorized();
  }

  /** The server failed (5xx). */
  public boolean isInternalError() {
    // Any status of 500 or more counts here, including values above 599.
    return httpStatus_ >= 500;
  }

  @Override
  public String toString() {
    return "RequestException [httpStatus=" + httpStatus_ + ", errorCode=" + errorCode_
        + ", message=" + getMessage() + ", payload=" + payload_ + "]";
  }
}
