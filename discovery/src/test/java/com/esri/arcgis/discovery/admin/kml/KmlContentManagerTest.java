/*
 * Creates KMZ items from KML JSON through the site's KmlContentManager and checks what it lists
 * and what it writes. Each test starts from a new product home with a site. The create helper
 * turns a JSON body into a KmlContent and an Item before handing both to createKmz.
 */
package com.esri.arcgis.discovery.admin.kml;

import static com.esri.arcgis.discovery.admin.TestSite.newHomeWithSite;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.uploads.Item;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Test;

/** The KML jobs through the KmlContentManager calls of KmlServlet, on a fresh site each. */
public class KmlContentManagerTest {
  SiteManager site = SiteManager.getInstance();

  @Before
  public void freshSite() throws Exception {
    newHomeWithSite("kml");
  }

  @Test
  public void aCreatedKmzIsListedWithItsDocument() throws Exception {
    Item item = create("{\"name\": \"roads\", \"description\": \"the roads\", \"kmlDocument\": \"<kml/>\"}");
    Item[] items = site.getKmlContentManager().getKmzItems();
    assertEquals(1, items.length);
    assertEquals(item.getItemID(), items[0].getItemID());
    // The archive is looked up by the item name alone, under the item's server folder. Its doc.kml
    // entry must hold the document unchanged when read as UTF-8.
    try (ZipFile kmz = new ZipFile(new File(item.getPathOnServer(), "roads"))) {
      assertEquals("<kml/>", new String(kmz.getInputStream(kmz.getEntry("doc.kml")).readAllBytes(), StandardCharsets.UTF_8));
    }
  }

  @Test
  public void aSecondKmzOfTheSameNameIsRefused() throws Exception {
    create("{\"name\": \"roads\", \"kmlDocument\": \"<kml/>\"}");
    assertNotNull(site.getKmlContentManager().getKmzItem("roads"));
    // The refused second create leaves the listing at one item, so nothing of it is kept.
    assertThrows(AdminException.class, () -> create("{\"name\": \"roads\", \"kmlDocument\": \"<kml/>\"}"));
    assertEquals(1, site.getKmlContentManager().getKmzItems().length);
  }

  /** As KmlServlet does it, whose KMZ suffix is a blank string. */
  Item create(String json) throws Exception {
    KmlContent kml = KmlContent.fromJson(json);
    Item item = new Item();
    item.setItemName(kml.getName());
    item.setDescription(kml.getDescription());
    site.getKmlContentManager().createKmz(kml.getKmlDocument(), item);
    return item;
  }
}
