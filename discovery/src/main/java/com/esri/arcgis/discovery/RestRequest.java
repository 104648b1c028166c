package com.esri.arcgis.discovery;

/**
 * A REST request for a resource or an operation of a service. An empty resource and operation
 * name the service's root resource.
 */
public class RestRequest extends Request {
  private static final long serialVersionUID = 1L;

  private String capabilities;
  private String resourceName;
  private String operationName;
  private String operationInput;
  private String outputFormat;
  private String requestProperties;

  public RestRequest(RequestTarget target) {
    super(target);
  }

  /**
   * @param operationInput the operation's parameters as a JSON object
   * @param requestProperties further properties of the request as a JSON object
   */
  public void setRestRequest(String capabilities, String resourceName, String operationName, String operationInput, String outputFormat, String requestProperties) {
    // All six fields are replaced together; null for one clears what an earlier call set.
    this.capabilities = capabilities;
    this.resourceName = resourceName;
    this.operationName = operationName;
    this.operationInput = operationInput;
    this.outputFormat = outputFormat;
    this.requestProperties = requestProperties;
  }

  public String getResourceName() {
    return resourceName;
  }

  public String getOperationName() {
    return operationName;
  }

  public String getOperationInput() {
    return operationInput;
  }
}
