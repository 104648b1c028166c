package com.esri.arcgis.discovery;

/**
 * The bytes that answer a {@link RestRequest}: JSON text or an image.
 */
public class RestResponse extends Response {
  private static final long serialVersionUID = 1L;

  private final byte[] response;

  public RestResponse(byte[] response) {
    // The array is kept as given, whether it holds JSON text or an image.
    this.response = response;
  }

  public byte[] getResponse() {
    return response;
  }
}
