package com.esri.arcgis.discovery.admin.security;

/** Whether a permission allows or denies, with an optional constraint on what it allows. */
public class PermissionRule {
  private final boolean allowed;
  private String constraint;

  public PermissionRule(boolean allowed) {
    this.allowed = allowed;
  }

  public void setConstraint(String constraint) {
    this.constraint = constraint;
  }
}
