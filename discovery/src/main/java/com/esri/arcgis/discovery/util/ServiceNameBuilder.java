package com.esri.arcgis.discovery.util;

/**
 * Builds the names of services. A folder given as null, "" or "/" is the root folder, whose
 * services have no folder part: {@code Maps/Roads.MapServer}, but {@code Roads.MapServer}.
 */
public class ServiceNameBuilder {
  private static final String SERVICE_CATALOG = "ServiceCatalog";

  /** The fully qualified name, {@code folder/name.type}. */
  public static String buildFQServiceName(String folder, String name, String type) {
    String nameAndType = name + "." + type;
    // Only the three root spellings drop the folder. Any other folder text is joined as given,
    // slashes included.
    return isRootFolder(folder) ? nameAndType : folder + "/" + nameAndType;
  }

  /**
   * The name that logs, caches and startup results use for a service; the same form as
   * {@link #buildFQServiceName}.
   */
  public static String buildClassicFQServiceName(String folder, String name, String type) {
    return buildFQServiceName(folder, name, type);
  }

  /**
   * The name a service is looked up under in the engine; the same form as
   * {@link #buildFQServiceName}, so that {@code services/<lookup name>.json} in the config store
   * is the service's file.
   */
  public static String getServiceLookupName(String folder, String name, String type) {
    return buildFQServiceName(folder, name, type);
  }

  /** The name the service catalog is looked up under in the engine. */
  public static String getServiceCatalogName() {
    // The catalog has no folder and no type part.
    return SERVICE_CATALOG;
  }

  public static boolean isRootFolder(String folder) {
    // Only "/" exactly is root; " " or "//" is not.
    return folder == null || folder.isEmpty() || folder.equals("/");
  }
}
