package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * Whether a permission allows or denies, with an optional constraint on what it allows:
 * {@code {"isAllowed":true,"constraint":..}}.
 */
public class PermissionRule {
  /**
   * allowed is fixed at construction. The constraint starts null and changes only through
   * setConstraint.
   */
  private final boolean allowed;
  private String constraint;

  public PermissionRule(boolean allowed) {
    this.allowed = allowed;
  }

  public void setConstraint(String constraint) {
    this.constraint = constraint;
  }

  public boolean isAllowed() {
    return allowed;
  }

  public JSONObject toJSON() {
    JSONObject json = new JSONObject();
    json.put("isAllowed", allowed);
    json.put("constraint", constraint);
    return json;
  }
}
