// Stand-in for the licence authorization: no licence is authorized, so its filters pass nothing.
package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.servicelib.type.ExtensionTypeInfo;
import com.esri.arcgis.discovery.servicelib.type.ServiceTypeInfo;

/**
 * Stand-in for the product's licence authorization, which is not part of this program: the
 * service and extension types offered are those a licence grants, and no licence is authorized on
 * this server, so the filters let none through.
 */
public class LicenseManager {
  /** The service types that a licence grants: none. */
  public ServiceTypeInfo[] filterServiceTypes(ServiceTypeInfo[] types) {
    return new ServiceTypeInfo[0];
  }

  /** The extension types that a licence grants: none. */
  public ExtensionTypeInfo[] filterExtensionTypes(ExtensionTypeInfo[] types) {
    return new ExtensionTypeInfo[0];
  }
}
