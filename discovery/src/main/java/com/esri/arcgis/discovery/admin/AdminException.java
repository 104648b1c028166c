package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.logging.LogCode;

import javax.servlet.http.HttpServletResponse;

/**
 * A failed admin operation, with the HTTP status code to answer it with (500 unless set).
 */
public class AdminException extends Exception {
  private static final long serialVersionUID = 1L;

  /**
   * Stays 500 unless setHttpErrorCode is called; no constructor changes it.
   */
  private int httpErrorCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;

  public AdminException(String message) {
    super(message);
  }

  public AdminException(String message, Throwable cause) {
    super(message, cause);
  }

  /** The code's message, with the parameters last set on it. */
  public AdminException(LogCode code) {
    // The message is read now, so later params calls on the same code do not change it.
    super(code.message());
  }

  public int getHttpErrorCode() {
    return httpErrorCode;
  }

  public void setHttpErrorCode(int httpErrorCode) {
    this.httpErrorCode = httpErrorCode;
  }
}
