/*
 * Exercises DataspaceManager, as the data servlets call it, on a new site in a fresh home. Each
 * test also creates an images folder in that home, which folder items point at. Items are built by
 * DataItem.fromJson and saved by registerItem. The stored helper reads each item's file,
 * data/items/ plus the URL-encoded path plus .json, straight from the config store, so checks see
 * what was persisted rather than what is held in memory. The data store tests start from
 * STORE_ITEM, a nosql item with primary A and standby B. They apply ArcGISDataStore operations and
 * read the machines back from the stored file through the machine helper.
 */
package com.esri.arcgis.discovery.admin.dataspace;

import static com.esri.arcgis.discovery.admin.TestSite.newHomeWithSite;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.util.ArcGISDataStore;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.KeyUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * The data jobs of the admin API through the manager calls their servlet methods make, on a site
 * created in a fresh product home; the results are read back from the config store.
 */
public class DataspaceManagerTest {
  /**
   * Single-quoted JSON, which the JSON parser here accepts, as every JSON literal in these tests
   * does. Both machines start as STARTED.
   */
  static final String STORE_ITEM = "{'path':'/nosqlDatabases/ds','type':'nosql','provider':'ArcGISDataStore',"
      + "'info':{'machines':[{'name':'A','role':'PRIMARY','status':'STARTED'},"
      + "{'name':'B','role':'STANDBY','status':'STARTED'}]}}";

  SiteManager site = SiteManager.getInstance();
  DataspaceManager data;
  File home;
  File folder;

  @Before
  public void freshSite() throws Exception {
    // Each test gets a new site, so the config store holds no items from an earlier test.
    home = newHomeWithSite("data");
    data = site.getDataspaceManager();
    // Folder items point at this real folder, so validation finds it until a test deletes it.
    folder = new File(home, "images");
    folder.mkdirs();
  }

  @Test
  public void rootItemsAreOneATypeOfItem() {
    // One root per kind of item, in this order.
    assertEquals("[\"/fileShares\",\"/enterpriseDatabases\",\"/nosqlDatabases\"]",
        data.toRootItemsJson().getJSONArray("rootItems").toString());
  }

  @Test
  public void registerWritesTheItemWithItsPasswordEncrypted() throws Exception {
    // The register result serialises with status success.
    assertEquals("success", register(folderItem("/fileShares/images", "pw1")).toJson().getString("status"));
    JSONObject stored = stored("/fileShares/images");
    // Registration gives the item a non-empty id.
    assertFalse(stored.getString("id").isEmpty());
    // The password is stored encrypted, not as given.
    assertTrue(KeyUtil.isEncrypted(stored.getJSONObject("info").getString("password")));
  }

  @Test
  public void itemInfoDecryptsOnlyWhenAskedAndListsTheChildren() throws Exception {
    register(folderItem("/fileShares/images", "pw1"));
    // A null password is left out of info, since putOpt skips null values.
    register(folderItem("/fileShares/images/2024", null));
    DataItem item = data.findItemByPath("/fileShares/images");
    assertTrue(KeyUtil.isEncrypted(item.getInfo().getString("password")));
    // decryptCredentials changes the item it is given and returns that same object.
    assertSame("in place, as the find job uses it", item, data.decryptCredentials(item));
    assertEquals("pw1", item.getInfo().getString("password"));
    ArrayList<DataItem> children = new ArrayList<DataItem>();
    // Fills the list with items under the path; the caller attaches them as children itself.
    data.getAllItems(item.getPath(), null, children);
    item.setChildren(children);
    assertEquals("/fileShares/images/2024", item.toJson().getJSONArray("children").getJSONObject(0).getString("path"));
  }

  @Test
  public void editReplacesTheItemKeepingItsId() throws Exception {
    register(folderItem("/fileShares/images", "pw1"));
    String id = stored("/fileShares/images").getString("id");
    // The new JSON carries no id, yet the stored file keeps the one from registration.
    data.editItem(DataItem.fromJson(folderItem("/fileShares/images", "pw2")));
    assertEquals(id, stored("/fileShares/images").getString("id"));
    assertEquals("pw2", data.decryptCredentials(data.findItemByPath("/fileShares/images")).getInfo().getString("password"));
  }

  @Test
  public void unregisterDeletesTheItemsFile() throws Exception {
    register(folderItem("/fileShares/images", null));
    // Unregistering returns SUCCESS, and the item's file is gone, so stored gives null.
    assertEquals(DataItemUnregisterResult.SUCCESS, data.unregisterItem("/fileShares/images"));
    assertNull(stored("/fileShares/images"));
  }

  @Test
  public void findFiltersByIdParentAncestorManagedAndTypes() throws Exception {
    register(folderItem("/fileShares/images", null));
    register(folderItem("/fileShares/images/2024", null));
    register(new JSONObject("{'path':'/enterpriseDatabases/gis','type':'egdb','info':{'isManaged':true}}"));
    String id = stored("/fileShares/images").getString("id");
    Collection<DataItemType> folders = List.of(DataItemType.FOLDER);
    // An id filter finds only the item with that id.
    assertEquals("[/fileShares/images]", paths(DataItemFilter.newIdFilter(id)));
    // With a trailing slash, the parent filter finds the direct child folder.
    assertEquals("[/fileShares/images/2024]", paths(DataItemFilter.newParentFilter("/fileShares/images/", folders)));
    // The same parent restricted to EGDB finds nothing, since both children are folders.
    assertEquals("[]", paths(DataItemFilter.newParentFilter("/fileShares/images", List.of(DataItemType.EGDB))));
    // An ancestor filter on /fileShares finds both folders, in the order shown.
    assertEquals("[/fileShares/images/2024, /fileShares/images]",
        paths(DataItemFilter.newAncestorFilter("/fileShares", folders)));
    // Only the database registered with isManaged true is managed.
    assertEquals("[/enterpriseDatabases/gis]", paths(DataItemFilter.newManagedFilter(true)));
    // The two folders, which have no isManaged flag, count as unmanaged.
    assertEquals(2, data.findItems(DataItemFilter.newManagedFilter(false)).size());
    assertEquals("[/enterpriseDatabases/gis]", paths(DataItemFilter.newTypesOnlyFilter(List.of(DataItemType.EGDB))));
  }

  @Test
  public void validateItemGivesOneResultAMachineAndFailsForAMissingFolder() throws Exception {
    ServerMachine[] machines = site.getServerMachineManager().getAllServerMachines();
    // A new site has exactly one server machine.
    assertEquals(1, machines.length);
    assertTrue(data.validateItem(DataItem.fromJson(folderItem("/fileShares/images", null)), machines[0]).isValid());
    folder.delete();
    DataItemValidationResult missing = data.validateItem(DataItem.fromJson(folderItem("/fileShares/images", null)), machines[0]);
    assertFalse(missing.isValid());
    // The JSON form lists each result under items with its valid flag.
    JSONObject json = DataItemValidationResult.convertToJSON(List.of(missing), machines[0].getMachineName());
    assertFalse(json.getJSONArray("items").getJSONObject(0).getBoolean("valid"));
  }

  @Test
  public void validateAllItemsChecksEveryRegisteredItem() throws Exception {
    ServerMachine machine = site.getServerMachineManager().getAllServerMachines()[0];
    register(folderItem("/fileShares/images", null));
    register(new JSONObject(STORE_ITEM));
    // Both the folder and the data store item validate.
    assertEquals(2, data.validateAllItems(machine).stream().filter(DataItemValidationResult::isValid).count());
    register(new JSONObject("{'path':'/enterpriseDatabases/gis','type':'egdb'}"));
    // An egdb item with no info is the single invalid result.
    assertEquals(1, data.validateAllItems(machine).stream().filter(result -> !result.isValid()).count());
  }

  @Test
  public void dataConfigIsStoredAndReadBack() throws Exception {
    // A new site has an empty data config.
    assertEquals(0, data.getDataspaceConfig().length());
    // Written through the static instance and read back through the site's manager; the check
    // holds only because both use one config store.
    DataspaceManager.getInstance().updateDataspaceConfig(new DataspaceConfig("{'blockDataCopy':true}"));
    assertTrue(data.getDataspaceConfig().getBoolean("blockDataCopy"));
    // The config is kept as data/config.json in the config store.
    assertTrue(data.getConfigStore().readJSON("data/config.json").getBoolean("blockDataCopy"));
  }

  @Test
  public void dataStoreListsItsMachinesWithTheirRoles() throws Exception {
    register(new JSONObject(STORE_ITEM));
    DataItem item = data.findItemByPath("/nosqlDatabases/ds");
    assertEquals(2, item.getInfo().optJSONArray("machines").length());
    // The primary and standby names come from the roles in the item's machines list.
    assertEquals("A", DataspaceManager.getPrimaryMachine(item));
    assertEquals("B", DataspaceManager.getStandbyMachine(item));
  }

  @Test
  public void startAndStopAMachineAreKeptInTheItem() throws Exception {
    register(new JSONObject(STORE_ITEM));
    // Each step builds a new ArcGISDataStore from a freshly found item, so the change must have
    // been written to the stored item.
    new ArcGISDataStore(data.findItemByPath("/nosqlDatabases/ds")).stopMachine("B");
    assertEquals("STOPPED", machine("B").getString("status"));
    new ArcGISDataStore(data.findItemByPath("/nosqlDatabases/ds")).startMachine("B");
    assertEquals("STARTED", machine("B").getString("status"));
  }

  @Test
  public void makePrimarySwapsTheRolesAndValidateAnswersTheMachine() throws Exception {
    register(new JSONObject(STORE_ITEM));
    // Making B primary turns A into the standby.
    new ArcGISDataStore(data.findItemByPath("/nosqlDatabases/ds")).makePrimary("B");
    assertEquals("PRIMARY", machine("B").getString("role"));
    assertEquals("STANDBY", machine("A").getString("role"));
    // Validating a started machine returns that machine's entry, with its name.
    assertEquals("A", new ArcGISDataStore(data.findItemByPath("/nosqlDatabases/ds")).validateMachine("A").getString("name"));
  }

  @Test
  public void removeTakesAStandbyMachineButRefusesThePrimary() throws Exception {
    register(new JSONObject(STORE_ITEM));
    new ArcGISDataStore(data.findItemByPath("/nosqlDatabases/ds")).removeMachine("B");
    // Once B is removed, the item has no standby.
    assertNull(DataspaceManager.getStandbyMachine(data.findItemByPath("/nosqlDatabases/ds")));
    // Removing the primary is refused and leaves A as primary.
    assertThrows(AdminException.class,
        () -> new ArcGISDataStore(data.findItemByPath("/nosqlDatabases/ds")).removeMachine("A"));
    assertEquals("A", DataspaceManager.getPrimaryMachine(data.findItemByPath("/nosqlDatabases/ds")));
  }

  @Test
  public void aStoppedOrUnknownMachineIsNeitherValidNorMadePrimary() throws Exception {
    register(new JSONObject(STORE_ITEM));
    ArcGISDataStore store = new ArcGISDataStore(data.findItemByPath("/nosqlDatabases/ds"));
    // B is stopped and C is not in the item; both are refused for makePrimary and validateMachine.
    store.stopMachine("B");
    for (String name : new String[] {"B", "C"}) {
      assertThrows(name, AdminException.class, () -> store.makePrimary(name));
      assertThrows(name, AdminException.class, () -> store.validateMachine(name));
    }
    assertEquals("A", DataspaceManager.getPrimaryMachine(data.findItemByPath("/nosqlDatabases/ds")));
  }

  @Test
  public void anItemRegisteredTwiceOrAnUnknownPathIsRefused() throws Exception {
    register(folderItem("/fileShares/images", "pw1"));
    // A second registration of the same path returns ALREADY_EXISTS and keeps the first password.
    assertEquals(DataItemRegisterResult.ALREADY_EXISTS, register(folderItem("/fileShares/images", "pw2")));
    assertEquals("pw1", data.decryptCredentials(data.findItemByPath("/fileShares/images")).getInfo().getString("password"));
    assertNull(data.findItemByPath("/fileShares/other"));
    assertEquals(DataItemUnregisterResult.NOT_FOUND, data.unregisterItem("/fileShares/other"));
    // Editing an item that was never registered throws instead of creating it.
    assertThrows(AdminException.class, () -> data.editItem(DataItem.fromJson(folderItem("/fileShares/other", null))));
  }

  @Test
  public void anInvalidTypeOrAPathOutsideTheTypesRootIsRefused() throws Exception {
    // Refused: an unknown type, a type under another type's root, a path with .., and a path with
    // nothing after the root.
    for (String json : new String[] {"{'path':'/fileShares/a','type':'tape'}", "{'path':'/enterpriseDatabases/a','type':'folder'}",
        "{'path':'/fileShares/../a','type':'folder'}", "{'path':'/fileShares/','type':'folder'}"}) {
      assertThrows(json, AdminException.class, () -> DataItem.fromJson(new JSONObject(json)));
    }
    assertNull(DataItemType.fromName("tape"));
    // fromName gives null for an unknown name, and matches FOLDER with a leading space and
    // different case.
    assertEquals(DataItemType.FOLDER, DataItemType.fromName(" Folder"));
  }

  DataItemRegisterResult register(JSONObject json) throws Exception {
    return data.registerItem(DataItem.fromJson(json));
  }

  /**
   * Builds a folder item whose info path is the real images folder; a null password leaves the
   * password key out.
   */
  JSONObject folderItem(String path, String password) {
    JSONObject info = new JSONObject();
    info.put("path", folder.getPath());
    info.putOpt("password", password);
    JSONObject json = new JSONObject("{'type':'folder'}");
    json.put("path", path);
    json.put("info", info);
    return json;
  }

  /**
   * Returns null when no file exists for the path, as the unregister check relies on.
   */
  JSONObject stored(String path) throws Exception {
    return data.getConfigStore().readJSON("data/items/" + java.net.URLEncoder.encode(path, "UTF-8") + ".json");
  }

  /**
   * Returns a copy of the named machine's entry from the stored item, or null if no entry has that
   * name.
   */
  JSONObject machine(String name) throws Exception {
    org.json.JSONArray machines = stored("/nosqlDatabases/ds").getJSONObject("info").getJSONArray("machines");
    for (int i = 0; i < machines.length(); i++) {
      if (machines.getJSONObject(i).getString("name").equals(name)) {
        return new JSONObject(machines.getJSONObject(i).toString());
      }
    }
    return null;
  }

  /**
   * Joins the found paths in a list's string form, for example [/fileShares/images].
   */
  String paths(DataItemFilter filter) throws Exception {
    List<String> paths = new ArrayList<String>();
    for (DataItem item : data.findItems(filter)) {
      paths.add(item.getPath());
    }
    return paths.toString();
  }
}
