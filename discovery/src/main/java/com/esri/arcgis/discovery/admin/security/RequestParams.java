package com.esri.arcgis.discovery.admin.security;

/** What a token's client check looks at in the request that presents the token. */
public class RequestParams {
  /**
   * Every field stays null until its setter runs.
   */
  private String referer;
  private String remoteIPAddr;
  private String xForwardedFor;

  /** The request's Referer header. */
  public String getReferer() {
    return referer;
  }

  public void setReferer(String referer) {
    this.referer = referer;
  }

  /** The address the request came from (the servlet request's remote address). */
  public String getRemoteIPAddr() {
    return remoteIPAddr;
  }

  public void setRemoteIPAddr(String remoteIPAddr) {
    this.remoteIPAddr = remoteIPAddr;
  }

  /** The request's X-Forwarded-For header, set by a proxy in front of the server. */
  public String getxForwardedFor() {
    return xForwardedFor;
  }

  public void setxForwardedFor(String xForwardedFor) {
    this.xForwardedFor = xForwardedFor;
  }
}
