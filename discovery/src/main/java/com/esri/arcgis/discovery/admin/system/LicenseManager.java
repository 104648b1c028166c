// The type filters stand in for the licence authorization: no licence is authorized, so they pass nothing.
package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.servicelib.type.ExtensionTypeInfo;
import com.esri.arcgis.discovery.servicelib.type.ServiceTypeInfo;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The licences of this server, read from the key-codes file {@code license/keycodes} under the
 * product home, one licensed feature a line. Nothing here makes or checks a key: without the file
 * the server has no licence, and the answers are empty.
 * <p>
 * The licence authorization that grants service and extension types is not part of this program
 * (a stand-in here): none is authorized on this server, so the type filters let none through.
 */
public class LicenseManager {
  /**
   * File.separator, so the relative path suits the platform.
   */
  private static final String KEYCODES_FILE = "license" + File.separator + "keycodes";

  /**
   * The licensed features of a version (all of them for an empty or null version); none without
   * the key-codes file.
   *
   * @throws IOException when the file cannot be read
   */
  public License[] queryLicenses(String version) throws IOException {
    List<License> licenses = new ArrayList<License>();
    // Splits on LF or CRLF. An empty file still yields one empty line, skipped below.
    for (String line : readKeyCodesFile(version).split("\\r?\\n")) {
      // Trimmed first, so leading blanks do not make an empty first field. A blank line splits to
      // one empty field.
      String[] fields = line.trim().split("\\s+");
      if (fields[0].isEmpty()) {
        continue;
      }
      // For example, "  srv  10.9  " gives name "srv", version "10.9" and expiration null. Fields
      // after the third are ignored.
      License license = new License(fields[0], fields.length > 1 ? fields[1] : null, fields.length > 2 ? fields[2] : null);
      // The version must match exactly and with case.
      if (version == null || version.isEmpty() || version.equals(license.getVersion())) {
        licenses.add(license);
      }
    }
    return licenses.toArray(new License[0]);
  }

  /**
   * The text of the key-codes file; "" without it.
   *
   * @param version the version asked for; the file holds the features of every version
   * @throws IOException when the file cannot be read
   */
  public String readKeyCodesFile(String version) throws IOException {
    File file = new File(PathFinder.getProductHomeDir(), KEYCODES_FILE);
    // A folder of that name counts as no file.
    return file.isFile() ? FileUtil.readFileAsString(file.getPath()) : "";
  }

  /** The service types that a licence grants: none. */
  public ServiceTypeInfo[] filterServiceTypes(ServiceTypeInfo[] types) {
    return new ServiceTypeInfo[0];
  }

  /** The extension types that a licence grants: none. */
  public ExtensionTypeInfo[] filterExtensionTypes(ExtensionTypeInfo[] types) {
    return new ExtensionTypeInfo[0];
  }
}
