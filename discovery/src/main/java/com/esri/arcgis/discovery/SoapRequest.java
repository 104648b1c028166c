package com.esri.arcgis.discovery;

/**
 * A SOAP request: the XML envelope as the client sent it.
 */
public class SoapRequest extends Request {
  private static final long serialVersionUID = 1L;

  /**
   * Null until setSoapRequest is called; holds the whole envelope as one string.
   */
  private String soapRequest;

  public SoapRequest(RequestTarget target) {
    super(target);
  }

  public String getSoapRequest() {
    return soapRequest;
  }

  public void setSoapRequest(String soapRequest) {
    this.soapRequest = soapRequest;
  }
}
