package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.util.ServiceNameBuilder;

/**
 * A thing that permissions are set on: the root folder, a folder, or a service in one of them.
 * A folder given as null, "" or "/" is the root folder; a null service name means the folder itself.
 */
public class Resource {
  private final String folder;
  private final String serviceName;
  private final String type;

  public Resource(String folder, String serviceName, String type) {
    // A root folder in any of its forms becomes null, so getFolder() returning null always means
    // the root.
    this.folder = ServiceNameBuilder.isRootFolder(folder) ? null : folder;
    this.serviceName = serviceName;
    this.type = type;
  }

  /**
   * A resource from its path: "" or "/" (root), "Maps" (folder), "Roads.MapServer" (service in the
   * root folder) or "Maps/Roads.MapServer". A segment with a '.' names a service and its type.
   */
  public Resource(String path) {
    // Leading and trailing slashes are dropped: "/Maps/" reads as "Maps".
    String p = path == null ? "" : path.replaceAll("^/+|/+$", "");
    String folderPart = null;
    String servicePart = null;
    // Only the first slash splits, so "a/b/c.MapServer" gives folder "a" and service "b/c" of type
    // MapServer.
    int slash = p.indexOf('/');
    if (slash >= 0) {
      folderPart = p.substring(0, slash);
      servicePart = p.substring(slash + 1);
    } else if (p.contains(".")) {
      servicePart = p;
    } else if (!p.isEmpty()) {
      folderPart = p;
    }
    this.folder = folderPart;
    if (servicePart != null) {
      // The last dot splits, so "Maps/A.B.MapServer" is service "A.B" of type "MapServer". A
      // segment with no dot has a null type.
      int dot = servicePart.lastIndexOf('.');
      this.serviceName = dot < 0 ? servicePart : servicePart.substring(0, dot);
      this.type = dot < 0 ? null : servicePart.substring(dot + 1);
    } else {
      this.serviceName = null;
      this.type = null;
    }
  }

  /** The folder's name, or null for the root folder. */
  public String getFolder() {
    return folder;
  }

  /** The service's name, or null when the resource is a folder. */
  public String getServiceName() {
    return serviceName;
  }

  public String getType() {
    return type;
  }

  /** The resource's path below the root ({@link #toString()}), or null for the root folder. */
  public String getChildURLAsNullIfRoot() {
    return folder == null && serviceName == null ? null : toString();
  }

  @Override
  public String toString() {
    // This gives back the form the path constructor reads, with "/" for the root.
    String service = serviceName == null ? null : serviceName + (type == null ? "" : "." + type);
    if (folder == null) {
      return service == null ? "/" : service;
    }
    return service == null ? folder : folder + "/" + service;
  }
}
