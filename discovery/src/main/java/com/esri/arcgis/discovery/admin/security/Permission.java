package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * A principal's permission on a resource (the root folder, a folder or a service), as the admin API
 * takes it: {"principal":..., "permission":{"isAllowed":true|false, "constraint":...},
 * "resource":"&lt;folder&gt;/&lt;name&gt;.&lt;Type&gt;", "operation":...}. The principal is a role name
 * or esriEveryone.
 */
public class Permission {
  private static final String PRINCIPAL = "principal";
  private static final String PERMISSION = "permission";
  private static final String IS_ALLOWED = "isAllowed";
  private static final String CONSTRAINT = "constraint";
  private static final String RESOURCE = "resource";
  private static final String OPERATION = "operation";

  private final String principal;
  private final PermissionRule rule;
  private final Resource resource;
  private final String operation;

  public Permission(String principal, PermissionRule rule, Resource resource, String operation) {
    this.principal = principal;
    this.rule = rule;
    this.resource = resource;
    this.operation = operation;
  }

  /**
   * A permission without a "permission" object allows; without a "resource", it is the root folder's.
   *
   * @throws org.json.JSONException for text that is not a JSON object with a principal
   */
  public static Permission fromJSONString(String json) {
    JSONObject object = new JSONObject(json);
    JSONObject ruleJson = object.optJSONObject(PERMISSION);
    // Only an explicit "isAllowed":false denies. A missing "permission" object, or one without
    // "isAllowed", allows.
    PermissionRule rule = new PermissionRule(ruleJson == null || ruleJson.optBoolean(IS_ALLOWED, true));
    // The constraint is read only from a present "permission" object; otherwise it stays null.
    if (ruleJson != null) {
      rule.setConstraint(ruleJson.optString(CONSTRAINT, null));
    }
    // A missing resource becomes "", which Resource reads as the root folder. A missing operation
    // stays null, meaning all operations.
    return new Permission(object.getString(PRINCIPAL), rule, new Resource(object.optString(RESOURCE, "")),
        object.optString(OPERATION, null));
  }

  public String getPrincipal() {
    return principal;
  }

  public PermissionRule getRule() {
    return rule;
  }

  public Resource getResource() {
    return resource;
  }

  /** The operation the permission is for; null for all. */
  public String getOperation() {
    return operation;
  }
}
