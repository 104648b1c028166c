/*
 * Tests the uploads jobs through the UploadsManager of the SiteManager singleton: upload,
 * register, multi-part commit, delete, download, 7z extraction, and refusing names that leave an
 * item's folder. Each test gets a new home and site, and uploads points at that site's UPLOADS
 * directory. The upload helper builds a committed item and sends its content as one stream. Parts
 * are then added with uploadPart and joined with commitItem.
 */
package com.esri.arcgis.discovery.admin.uploads;

import static com.esri.arcgis.discovery.admin.TestSite.newHomeWithSite;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.rest.uploads.ItemServlet;
import com.esri.arcgis.discovery.admin.rest.uploads.UploadUtil;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.junit.Before;
import org.junit.Test;

/**
 * The upload jobs through the UploadsManager calls their servlets make, on a fresh site each, with
 * the items in its UPLOADS directory.
 */
public class UploadsManagerTest {
  SiteManager site = SiteManager.getInstance();
  File uploads;

  @Before
  public void freshSite() throws Exception {
    newHomeWithSite("uploads");
    // This first UPLOADS directory of the new site is where loose files are registered from and
    // where each item's JSON sits beside its folder.
    uploads = new File(site.getSystemManager().getAllDirectories(ServerDirectoryType.UPLOADS)[0].getDirectoryPath());
  }

  @Test
  public void anUploadedItemIsListedWithItsFile() throws Exception {
    // The file is named item.json to show that the uploaded file and the item's own JSON are kept
    // apart.
    String id = upload("item.json", "two roads");
    Item[] items = site.getUploadsManager().getAllItems();
    assertEquals(1, items.length);
    JSONObject json = Item.toJSON(site.getUploadsManager().getItem(id));
    assertEquals("item.json", json.getString("itemName"));
    assertEquals("a file", json.getString("description"));
    assertTrue(json.getBoolean("committed"));
    assertEquals("the file, not the item's JSON", "two roads", read(new File(json.getString("pathOnServer"), "item.json")));
  }

  @Test
  public void registerMakesAnItemOfAFileInTheUploadsDirectory() throws Exception {
    Files.write(new File(uploads, "lakes.txt").toPath(), "lakes".getBytes(StandardCharsets.UTF_8));
    // Registering moves a file already in the uploads root into a new item folder, and the root
    // copy is gone afterwards.
    String id = site.getUploadsManager().registerItem("lakes.txt", "lakes of the site");
    Item item = site.getUploadsManager().getItem(id);
    assertEquals("lakes", read(new File(item.getPathOnServer(), "lakes.txt")));
    assertFalse(new File(uploads, "lakes.txt").exists());
  }

  @Test
  public void commitJoinsThePartsInOrder() throws Exception {
    // Parts are sent out of order and listItemParts gives them sorted; adding a part leaves the
    // item uncommitted even though upload had marked it committed.
    String id = upload("big.bin", "");
    UploadsManager manager = site.getUploadsManager();
    manager.uploadPart(id, "2", stream("world"));
    manager.uploadPart(id, "1", stream("hello "));
    assertArrayEquals(new String[] {"1", "2"}, manager.listItemParts(id));
    assertFalse(Item.toJSON(manager.getItem(id)).getBoolean("committed"));
    // The order is one comma-separated string, so 1,2 puts hello before world; the commit also
    // deletes the parts and marks the item committed.
    manager.commitItem(id, new String[] {"1,2"}, null);
    assertEquals("hello world", read(new File(manager.getItem(id).getPathOnServer(), "big.bin")));
    assertEquals(0, manager.listItemParts(id).length);
    assertTrue(Item.toJSON(manager.getItem(id)).getBoolean("committed"));
  }

  @Test
  public void deleteRemovesTheItemFolder() throws Exception {
    String id = upload("roads.txt", "roads");
    String folder = site.getUploadsManager().getItem(id).getPathOnServer();
    // Deleting removes both the folder and the item's JSON, leaving the uploads root empty.
    site.getUploadsManager().deleteItem(id);
    assertFalse(new File(folder).exists());
    assertArrayEquals("nor its JSON", new String[0], uploads.list());
  }

  @Test
  public void downloadCopiesTheItemFile() throws Exception {
    String id = upload("roads.txt", "roads");
    UploadsManager manager = site.getUploadsManager();
    Item item = manager.getItem(id);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The download reads the file named after the item inside the folder given by
    // getItemDirectory.
    FileUtil.copy(new FileInputStream(new File(manager.getItemDirectory(item), item.getItemName())), out);
    assertEquals("roads", out.toString(StandardCharsets.UTF_8));
  }

  @Test
  public void aFileInsideA7zItemIsExtracted() throws Exception {
    File archive = new File(uploads, "pack.7z");
    // The archive is written straight into the uploads root with one entry named item.json, then
    // registered as an item.
    try (SevenZOutputFile out = new SevenZOutputFile(archive)) {
      SevenZArchiveEntry entry = out.createArchiveEntry(new File(uploads, "item.json"), "item.json");
      out.putArchiveEntry(entry);
      out.write("inside".getBytes(StandardCharsets.UTF_8));
      out.closeArchiveEntry();
    }
    String id = site.getUploadsManager().registerItem("pack.7z", null);
    String directory = site.getUploadsManager().getItem(id).getPathOnServer();
    // Extraction writes the named entry into the item folder and returns it; the item still names
    // the archive, and asking for an entry the archive lacks throws.
    File extracted = UploadUtil.extract7Zip(directory + File.separator + "pack.7z", directory, "item.json");
    assertEquals("inside", read(extracted));
    assertTrue("deleted after the download", extracted.delete());
    assertEquals("pack.7z", site.getUploadsManager().getItem(id).getItemName());
    assertThrows(Exception.class,
        () -> UploadUtil.extract7Zip(directory + File.separator + "pack.7z", directory, "missing.txt"));
  }

  @Test
  public void aMissingOrWrongPartNumberIsRefused() throws Exception {
    String id = upload("big.bin", "");
    // Both a null part number and a non-numeric one are refused before anything is stored.
    for (String part : new String[] {null, "one"}) {
      assertThrows(part, AdminException.class, () -> site.getUploadsManager().uploadPart(id, part, stream("x")));
    }
    assertEquals(0, site.getUploadsManager().listItemParts(id).length);
  }

  @Test
  public void aCommitOfPartsNeverSentChangesNothing() throws Exception {
    String id = upload("big.bin", "old");
    // A commit naming no parts, or naming part 3 that was never sent, is refused; the old file and
    // part 1 are both left as they were.
    assertThrows("no parts at all", AdminException.class, () -> site.getUploadsManager().commitItem(id, null, null));
    site.getUploadsManager().uploadPart(id, "1", stream("new"));
    assertThrows(AdminException.class, () -> site.getUploadsManager().commitItem(id, new String[] {"1", "3"}, null));
    assertEquals("old", read(new File(site.getUploadsManager().getItem(id).getPathOnServer(), "big.bin")));
    assertArrayEquals(new String[] {"1"}, site.getUploadsManager().listItemParts(id));
  }

  @Test
  public void namesThatLeaveTheItemFolderAreRefused() throws Exception {
    String id = upload("big.bin", "");
    // An item id, file name or part number containing .. is refused, and nothing is written
    // outside the item folder.
    assertNull(site.getUploadsManager().getItem(".."));
    assertThrows(AdminException.class, () -> upload("../outside.txt", "x"));
    assertThrows(AdminException.class, () -> site.getUploadsManager().uploadPart(id, "../1", stream("x")));
    assertFalse(new File(uploads, "outside.txt").exists());
    String folder = site.getUploadsManager().getItem(id).getPathOnServer();
    assertFalse(new File(folder, "1").exists());
    // isWithinDirectory is private and static, so it is called by reflection with a null receiver.
    // A name inside the folder passes, and ../<id>.json, the item's JSON beside the folder, fails.
    Method guard = ItemServlet.class.getDeclaredMethod("isWithinDirectory", String.class, String.class);
    guard.setAccessible(true);
    assertTrue((Boolean) guard.invoke(null, folder, "big.bin"));
    assertFalse("a download path that leaves the item's folder", (Boolean) guard.invoke(null, folder, "../" + id + ".json"));
  }

  /** As the upload servlet does it. */
  String upload(String name, String content) throws Exception {
    // As a one-stream upload, the item is already complete and so is marked committed, dated at
    // the current time.
    Item item = new Item();
    item.setItemName(name);
    item.setDescription("a file");
    item.setDate(System.currentTimeMillis());
    item.setCommitted(true);
    return site.getUploadsManager().uploadItem(item, stream(content));
  }

  /**
   * Both helpers use UTF-8, so the strings compare exactly with file contents.
   */
  static ByteArrayInputStream stream(String content) {
    return new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
  }

  static String read(File file) throws Exception {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }
}
