package com.esri.arcgis.discovery.servicelib.type;

import com.esri.arcgis.discovery.admin.SiteManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The service types the server knows and the extension types each can carry: those of the table
 * below, then those registered on the site from extension files
 * ({@link com.esri.arcgis.discovery.admin.services.ExtensionManager}). Type names are matched
 * without regard to case.
 */
public class TypeManager {
  /** Each row: a service type, then its extension types. */
  private static final String[][] TYPES = {
    {"MapServer", "WMSServer", "WCSServer", "WFSServer", "KmlServer", "FeatureServer", "NAServer",
        "MobileServer", "SchematicsServer"},
    {"ImageServer", "WMSServer", "WCSServer", "KmlServer"},
    {"GeocodeServer"},
    {"GlobeServer"},
    {"GPServer"},
    {"GeometryServer"},
    {"GeoDataServer"},
    {"FeatureServer"},
    {"SearchServer"},
  };

  /**
   * Built when the class loads; the lists and map are filled only in the constructor.
   */
  private static final TypeManager typeManager = new TypeManager();

  private final List<ServiceTypeInfo> serviceTypes = new ArrayList<ServiceTypeInfo>();
  /**
   * Case-insensitive keys, so a lookup of mapserver finds the MapServer row.
   */
  private final Map<String, ExtensionTypeInfo[]> extensionTypes =
      new TreeMap<String, ExtensionTypeInfo[]>(String.CASE_INSENSITIVE_ORDER);

  private TypeManager() {
    for (String[] row : TYPES) {
      serviceTypes.add(new ServiceTypeInfo(row[0]));
      // A row with only the service type gives an empty array, not null, so the type still counts
      // as known.
      ExtensionTypeInfo[] extensions = new ExtensionTypeInfo[row.length - 1];
      for (int i = 1; i < row.length; i++) {
        extensions[i - 1] = new ExtensionTypeInfo(row[i], null);
      }
      extensionTypes.put(row[0], extensions);
    }
  }

  public static TypeManager getTypeManager() {
    return typeManager;
  }

  public ServiceTypeInfo[] getServiceTypeInfos() {
    // A new array on each call, so callers cannot change the list.
    return serviceTypes.toArray(new ServiceTypeInfo[0]);
  }

  /** A service type by name; null when it is not known. */
  public ServiceTypeInfo getServiceTypeInfo(String name) {
    for (ServiceTypeInfo type : serviceTypes) {
      if (type.getName().equalsIgnoreCase(name)) {
        return type;
      }
    }
    return null;
  }

  /**
   * The extension types of a service type, the site's registered ones last; none for a type that
   * is not known. The table is flat, so a deep listing is the same as a shallow one.
   *
   * @throws IllegalStateException when the site's extension files cannot be read
   */
  public ExtensionTypeInfo[] getExtensionTypeInfos(String serviceType, boolean deep) {
    ExtensionTypeInfo[] extensions = extensionTypes.get(serviceType);
    if (extensions == null) {
      return new ExtensionTypeInfo[0];
    }
    // Copied, so adding the site's types leaves the stored array as it is.
    List<ExtensionTypeInfo> all = new ArrayList<ExtensionTypeInfo>(List.of(extensions));
    // Looked up on each call, so an extension registered since shows up at once. Only known
    // service types get here.
    all.addAll(SiteManager.getInstance().getExtensionManager().getExtensionTypes(serviceType));
    return all.toArray(new ExtensionTypeInfo[0]);
  }
}
