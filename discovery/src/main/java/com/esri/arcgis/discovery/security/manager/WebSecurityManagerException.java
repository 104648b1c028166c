package com.esri.arcgis.discovery.security.manager;

/**
 * A request refused by the {@link WebSecurityManager}. The error code is the HTTP status to answer:
 * 498 invalid or expired token, 499 token required, 403 not permitted, 401 not a publisher (set by
 * the callers), or -1 for a failure of the check itself (the config store could not be read).
 */
public class WebSecurityManagerException extends Exception {
  private static final long serialVersionUID = 1L;
  /**
   * May be -1, which is not an HTTP status; see the class comment.
   */
  private final int errorCode;

  public WebSecurityManagerException(int errorCode, String message) {
    super(message);
    this.errorCode = errorCode;
  }

  public int getErrorCode() {
    return errorCode;
  }
}
