package com.esri.arcgis.discovery.ejb;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.Response;

/**
 * A service in the engine, as a remote proxy that {@link ServicesDirectory} looks up. It answers a
 * request with the response of the request's kind: a SoapResponse for a SoapRequest, a
 * BinaryResponse for a BinaryRequest, and likewise for WSDL, web and REST requests.
 */
public interface GISService {

  /**
   * @throws java.rmi.RemoteException when the service cannot be reached through this proxy; a
   *           fresh proxy may work
   * @throws com.esri.arcgis.discovery.servicelib.AGSUsageTimeoutException when the request held
   *           the service longer than its usage timeout
   * @throws Exception when the service fails the request
   */
  Response handleRequest(Request request) throws Exception;
}
