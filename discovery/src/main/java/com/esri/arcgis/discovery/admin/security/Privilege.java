package com.esri.arcgis.discovery.admin.security;

/**
 * What a role lets its users do. {@link #value()} orders the privileges, so a check such as
 * {@code p.value() < PUBLISH.value()} means "less than publisher".
 */
public enum Privilege {
  /** The web adaptor's own account: neither access to services nor publishing. */
  WEBADAPTOR(0),
  /** Access to the services that the permissions open to the user's roles. */
  ACCESS(1),
  /** Publishing, and access to every service. */
  PUBLISH(2),
  /** Administration, and everything a publisher may do. */
  ADMINISTER(3);

  private final int value;

  /**
   * Values rise with privilege, 0 to 3, and comparisons rely on that order. A new privilege needs
   * a value that keeps it.
   */
  Privilege(int value) {
    this.value = value;
  }

  public int value() {
    return value;
  }
}
