package com.esri.arcgis.discovery;

/**
 * Asks a service (or extension) for its WSDL document.
 */
public class WsdlRequest extends Request {
  private static final long serialVersionUID = 1L;

  /**
   * Has no fields of its own; the target alone says what to describe.
   */
  public WsdlRequest(RequestTarget target) {
    super(target);
  }
}
