package com.esri.arcgis.discovery;

/**
 * The WSDL document that answers a {@link WsdlRequest}.
 */
public class WsdlResponse extends Response {
  private static final long serialVersionUID = 1L;

  private final String response;

  public WsdlResponse(String response) {
    // The whole document as one string, kept as given.
    this.response = response;
  }

  public String getResponse() {
    return response;
  }
}
