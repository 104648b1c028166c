package com.esri.arcgis.discovery.admin.system;

/**
 * What a server directory holds. The public ones (OUTPUT, JOBS, CACHE and SYSTEM) are those an
 * administrator registers and sees; the others are kept under the system directory. The public
 * ones may be shared by the machines of several sites.
 */
public enum ServerDirectoryType {
  OUTPUT, JOBS, CACHE, SYSTEM, UPLOADS, JOBREGISTRY, INPUT, KML, INDEX;

  /**
   * True for exactly OUTPUT, JOBS, CACHE and SYSTEM. INDEX is not public, and it is not among the
   * types SystemManager keeps either.
   */
  public boolean isPublic() {
    return this == OUTPUT || this == JOBS || this == CACHE || this == SYSTEM;
  }

  /** Whether the folder may be shared with other sites (a shared one is warned of). */
  public boolean isSharable() {
    // Follows isPublic, so a change there changes this too.
    return isPublic();
  }
}
