package com.esri.arcgis.discovery.admin.security;

/** Where users or roles are kept. */
public enum IdentityStoreType {
  /** In the config store, {@code security/users/} and {@code security/roles/}. */
  BUILTIN,
  /** A directory server: a host that is not here, so it cannot be reached. */
  LDAP,
  /** The Windows domain: a host that is not here, so it cannot be reached. */
  WINDOWS
}
