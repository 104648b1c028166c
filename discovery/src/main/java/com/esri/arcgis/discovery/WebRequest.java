package com.esri.arcgis.discovery;

/**
 * A plain HTTP request for an extension that handles web requests (such as WMS): method, URL,
 * query string, content type and body.
 */
public class WebRequest extends Request {
  private static final long serialVersionUID = 1L;

  /**
   * These stay null until setWebRequest is called.
   */
  private HttpMethod httpMethod;
  private String queryString;
  private String contentType;
  private String payload;

  public WebRequest(RequestTarget target) {
    super(target);
  }

  public void setWebRequest(HttpMethod httpMethod, String requestURL, String queryString, String contentType, String payload) {
    this.httpMethod = httpMethod;
    // The URL goes into Request's field, so getRequestURL returns it for this type too.
    setRequestURL(requestURL);
    this.queryString = queryString;
    this.contentType = contentType;
    this.payload = payload;
  }

  public HttpMethod getHttpMethod() {
    return httpMethod;
  }

  public String getQueryString() {
    return queryString;
  }

  public String getContentType() {
    return contentType;
  }

  public String getPayload() {
    return payload;
  }
}
