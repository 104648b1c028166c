package com.esri.arcgis.discovery;

/**
 * The SOAP envelope that answers a {@link SoapRequest}.
 */
public class SoapResponse extends Response {
  private static final long serialVersionUID = 1L;

  private final String response;

  public SoapResponse(String response) {
    // Kept as given; null is stored without a check.
    this.response = response;
  }

  public String getResponse() {
    return response;
  }
}
