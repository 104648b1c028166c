package com.esri.arcgis.discovery.admin.kml;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.admin.system.SystemManager;
import com.esri.arcgis.discovery.admin.uploads.Item;
import com.esri.arcgis.discovery.admin.uploads.UploadsManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The KMZ items of the site, kept as uploaded items are (see {@link UploadsManager}) in the KML
 * server directory. A KMZ is a zip archive whose {@code doc.kml} is the KML document.
 */
public class KmlContentManager {
  private static final String DOC_KML = "doc.kml";

  private final UploadsManager items;

  public KmlContentManager(SystemManager systemManager) {
    this.items = new UploadsManager(systemManager, ServerDirectoryType.KML);
  }

  /** The KMZ items, in the order of their ids. */
  public Item[] getKmzItems() throws AdminException {
    return items.getAllItems();
  }

  /** The KMZ item of a name (without regard to case); null when there is none. */
  public Item getKmzItem(String name) throws AdminException {
    // Reads every item on each call and returns the first match, so names that differ only in case
    // count as the same name.
    for (Item item : items.getAllItems()) {
      if (item.getItemName().equalsIgnoreCase(name)) {
        return item;
      }
    }
    return null;
  }

  /**
   * Makes a KMZ item of a KML document, under the item's name; the item is dated now and committed,
   * and gets its id and path on the server.
   *
   * @throws AdminException when a KMZ item of that name exists, or the item cannot be written
   */
  public void createKmz(String kmlDocument, Item item) throws AdminException {
    // The name check comes before any zip work, so a duplicate name costs no archive. The first
    // item whose name matches in any case counts.
    if (getKmzItem(item.getItemName()) != null) {
      throw new AdminException("The KMZ item " + item.getItemName() + " exists already.");
    }
    ByteArrayOutputStream kmz = new ByteArrayOutputStream();
    // The zip must be closed before toByteArray below, because closing writes the entry's end and
    // the archive directory. Reading kmz inside this block would give a cut-off archive.
    try (ZipOutputStream zip = new ZipOutputStream(kmz)) {
      zip.putNextEntry(new ZipEntry(DOC_KML));
      // The KML is stored as UTF-8 whatever the platform charset is.
      zip.write(kmlDocument.getBytes(StandardCharsets.UTF_8));
    } catch (IOException e) {
      throw new AdminException("Cannot make the KMZ " + item.getItemName() + ": " + e.getMessage());
    }
    // The date and the commit flag are set on the caller's own item, which the upload then stores.
    item.setDate(System.currentTimeMillis());
    item.setCommitted(true);
    items.uploadItem(item, new ByteArrayInputStream(kmz.toByteArray()));
  }
}
