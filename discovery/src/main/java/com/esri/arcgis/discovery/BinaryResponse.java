package com.esri.arcgis.discovery;

/**
 * The bytes that answer a {@link BinaryRequest}.
 */
public class BinaryResponse extends Response {
  private static final long serialVersionUID = 1L;

  private final byte[] response;

  public BinaryResponse(byte[] response) {
    // The array is kept as given, so the caller shares it with this response.
    this.response = response;
  }

  public byte[] getResponse() {
    return response;
  }
}
