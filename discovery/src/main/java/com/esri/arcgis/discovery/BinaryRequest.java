package com.esri.arcgis.discovery;

/**
 * A request in the binary message format: the bytes as the client sent them.
 */
public class BinaryRequest extends Request {
  private static final long serialVersionUID = 1L;

  /**
   * Null until setBinaryRequest is called; the array is kept as given, not copied.
   */
  private byte[] binaryRequest;

  public BinaryRequest(RequestTarget target) {
    super(target);
  }

  public byte[] getBinaryRequest() {
    return binaryRequest;
  }

  public void setBinaryRequest(byte[] binaryRequest) {
    this.binaryRequest = binaryRequest;
  }
}
