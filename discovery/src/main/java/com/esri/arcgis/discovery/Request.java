package com.esri.arcgis.discovery;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A request that the web handler sends to a service (or one of its extensions) in the engine.
 * Each request has its own ID and records when it was made.
 */
public abstract class Request implements Serializable {
  private static final long serialVersionUID = 1L;

  private final RequestTarget target;
  /**
   * Made once, when the object is built. The field is serialized, so a deserialized copy keeps the
   * same ID.
   */
  private final String requestID = UUID.randomUUID().toString();
  /**
   * Set when the object is constructed, not when it is sent or handled.
   */
  private final long startTime = System.currentTimeMillis();
  /**
   * Setting a name again replaces its value; being a HashMap, it also keeps null names and values.
   */
  private final Map<String, String> envProperties = new HashMap<String, String>();
  private String extension;
  private String folderName;
  private String requestURL;
  private SecurityCredential securityCredential;

  protected Request(RequestTarget target) {
    this.target = target;
  }

  public RequestTarget getTarget() {
    return target;
  }

  public String getRequestID() {
    return requestID;
  }

  /** When the request was made, in milliseconds since the epoch. */
  public long getStartTime() {
    return startTime;
  }

  public void setEnvProperty(String name, String value) {
    envProperties.put(name, value);
  }

  /** The extension a {@link RequestTarget#SERVER_OBJECT_EXTENSION} request is for. */
  public String getExtension() {
    return extension;
  }

  public void setExtension(String extension) {
    this.extension = extension;
  }

  public String getFolderName() {
    return folderName;
  }

  public void setFolderName(String folderName) {
    this.folderName = folderName;
  }

  public String getRequestURL() {
    return requestURL;
  }

  public void setRequestURL(String requestURL) {
    this.requestURL = requestURL;
  }

  public void setSecurityCredential(SecurityCredential securityCredential) {
    this.securityCredential = securityCredential;
  }
}
