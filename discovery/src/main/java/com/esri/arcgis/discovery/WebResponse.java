package com.esri.arcgis.discovery;

/**
 * The answer to a {@link WebRequest}: bytes, their content type and what the bytes are.
 */
public class WebResponse extends Response {
  private static final long serialVersionUID = 1L;

  private final byte[] response;
  private final String responseContentType;
  /**
   * Says how to read the bytes: as the answer itself, or as a path to a file to return.
   */
  private final WebResponseDataType responseDataType;

  public WebResponse(byte[] response, String responseContentType, WebResponseDataType responseDataType) {
    // No argument is checked or copied; null bytes are kept as they are.
    this.response = response;
    this.responseContentType = responseContentType;
    this.responseDataType = responseDataType;
  }

  public byte[] getResponse() {
    return response;
  }

  public String getResponseContentType() {
    return responseContentType;
  }

  public WebResponseDataType getResponseDataType() {
    return responseDataType;
  }
}
