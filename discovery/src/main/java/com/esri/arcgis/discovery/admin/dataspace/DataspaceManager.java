package com.esri.arcgis.discovery.admin.dataspace;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.rest.AdminRestLogCode;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.util.ArcGISDataStore;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.KeyUtil;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * The site's data items and its data settings, read fresh from the config store. Each item is
 * {@code data/items/<path>.json}, its path URL-encoded (UTF-8) into one file name, holding
 * {@link DataItem#toJson()}; the settings are {@code data/config.json} ({@link DataspaceConfig}).
 * <p>
 * A credential of an item, its info's {@code "password"}, is stored encrypted with the site's key
 * ({@link KeyUtil}) and comes back decrypted only from {@link #decryptCredentials(DataItem)}.
 */
public class DataspaceManager {
  /** The provider of the items of a managed data store ({@link ArcGISDataStore}). */
  public static final String DATA_STORE_PROVIDER = "ArcGISDataStore";
  /** The info member that marks a database the site manages. */
  public static final String IS_MANAGED = "isManaged";
  /** The info member of a folder item that names its folder. */
  public static final String FOLDER_PATH = "path";
  public static final String PASSWORD = "password";

  private static final String ITEMS_DIR = "data/items";
  private static final String CONFIG_FILE = "data/config.json";
  private static final String ROOT_ITEMS = "rootItems";

  private final ConfigStore store;

  public DataspaceManager(ConfigStore store) {
    this.store = store;
  }

  /** The manager of the site's store ({@link SiteManager#getDataspaceManager()}). */
  public static DataspaceManager getInstance() {
    return SiteManager.getInstance().getDataspaceManager();
  }

  public ConfigStore getConfigStore() {
    return store;
  }

  /** The paths of the root items, one a type, that the items are registered under. */
  public List<String> getRootItems() {
    List<String> roots = new ArrayList<String>();
    for (DataItemType type : DataItemType.values()) {
      roots.add(type.getRootPath());
    }
    return roots;
  }

  /** {@code {"rootItems":[..]}}. */
  public JSONObject toRootItemsJson() {
    JSONObject json = new JSONObject();
    json.put(ROOT_ITEMS, new JSONArray(getRootItems()));
    return json;
  }

  /** The item at a path, as stored; null when there is none. */
  public DataItem findItemByPath(String path) throws AdminException {
    // A stored file that is not a valid item makes this throw rather than return null.
    JSONObject json = store.readJSON(file(path));
    return json == null ? null : DataItem.fromJson(json);
  }

  /** The items that the filter accepts, in the order of their files, as stored. */
  public Collection<DataItem> findItems(DataItemFilter filter) throws AdminException {
    List<DataItem> found = new ArrayList<DataItem>();
    // Every item file is read and parsed on each find. One file that is not a valid item makes the
    // whole find throw.
    for (JSONObject json : store.readAllJSON(ITEMS_DIR)) {
      DataItem item = DataItem.fromJson(json);
      if (filter.accept(item)) {
        found.add(item);
      }
    }
    return found;
  }

  /**
   * Adds to a list the items under a path, as stored.
   *
   * @param type the type of the items; null for any
   */
  public void getAllItems(String ancestorPath, DataItemType type, ArrayList<DataItem> items) throws AdminException {
    // A null type becomes a null list, which the filter takes as any type.
    items.addAll(findItems(DataItemFilter.newAncestorFilter(ancestorPath, type == null ? null : List.of(type))));
  }

  /**
   * Registers an item, with a new id when it has none, its password encrypted.
   *
   * @return ALREADY_EXISTS when an item is registered at its path
   */
  public DataItemRegisterResult registerItem(DataItem item) throws AdminException {
    // An existing file at the path means the item is not written and keeps its old id and
    // password.
    if (store.getFile(file(item.getPath())).exists()) {
      return DataItemRegisterResult.ALREADY_EXISTS;
    }
    if (item.getId() == null) {
      // The id is set on the caller's item. save also encrypts the caller's password in place, so
      // afterwards the item holds the encrypted text.
      item.setId(UUID.randomUUID().toString());
    }
    save(item);
    return DataItemRegisterResult.SUCCESS;
  }

  /**
   * Puts an item in place of the one registered at its path, keeping that one's id when it has none.
   *
   * @throws AdminException when no item is registered at its path
   */
  public void editItem(DataItem item) throws AdminException {
    DataItem old = findItemByPath(item.getPath());
    if (old == null) {
      throw new AdminException(AdminRestLogCode.ITEM_NOT_FOUND);
    }
    // The new item keeps the old one's id only when it has none of its own. A given id replaces
    // the old one.
    if (item.getId() == null) {
      item.setId(old.getId());
    }
    save(item);
  }

  /** @return NOT_FOUND when no item is registered at the path */
  public DataItemUnregisterResult unregisterItem(String path) throws AdminException {
    // This relies on delete answering false when no file exists at the path.
    return store.delete(file(path)) ? DataItemUnregisterResult.SUCCESS : DataItemUnregisterResult.NOT_FOUND;
  }

  /** Decrypts the item's password in place; the item is returned. */
  public DataItem decryptCredentials(DataItem item) throws AdminException {
    String password = item.getInfo().optString(PASSWORD, null);
    // Only a password marked as encrypted is decrypted. A plain one is left as it is.
    if (password != null && KeyUtil.isEncrypted(password)) {
      try {
        // This changes only the object that was read, never the stored file. Each find reads a
        // fresh copy.
        item.getInfo().put(PASSWORD, KeyUtil.decryptKey(password));
      } catch (GeneralSecurityException | IllegalArgumentException e) {
        throw new AdminException("The credentials of " + item.getPath() + " cannot be decrypted: " + e.getMessage(), e);
      }
    }
    return item;
  }

  /**
   * Whether an item is valid for a machine of the site. The check runs on this machine, which
   * shares the site's folders: a folder item's folder must exist and be readable; a data store's
   * item must have a started primary machine ({@link ArcGISDataStore#validateMachine(String)}). Any
   * other database is a server of its own that no client here reaches, so its item is not valid.
   */
  public DataItemValidationResult validateItem(DataItem item, ServerMachine machine) {
    String problem = null;
    // Folders are checked first, so a folder item is never treated as a data store, whatever its
    // provider.
    if (item.getType() == DataItemType.FOLDER) {
      String folder = item.getInfo().optString(FOLDER_PATH, "");
      File dir = new File(folder);
      // The empty name is tested on its own so that a missing "path" gives a clear problem.
      if (folder.isEmpty() || !dir.isDirectory() || !dir.canRead()) {
        problem = "The folder '" + folder + "' does not exist or cannot be read.";
      }
    } else if (DATA_STORE_PROVIDER.equalsIgnoreCase(item.getProvider())) {
      try {
        new ArcGISDataStore(item).validateMachine(getPrimaryMachine(item));
      } catch (AdminException e) {
        problem = e.getMessage();
      }
    } else {
      problem = "The database of the item cannot be reached from this server.";
    }
    return new DataItemValidationResult(item.getPath(), problem == null, problem);
  }

  /** The results of {@link #validateItem} for every registered item. */
  public List<DataItemValidationResult> validateAllItems(ServerMachine machine) throws AdminException {
    List<DataItemValidationResult> results = new ArrayList<DataItemValidationResult>();
    // A null types filter accepts every registered item.
    for (DataItem item : findItems(DataItemFilter.newTypesOnlyFilter(null))) {
      results.add(validateItem(item, machine));
    }
    return results;
  }

  /** {@link #validateItem} on this machine. */
  public static DataItemValidationResult validateItemLocal(DataItem item) {
    return getInstance().validateItem(item, new ServerMachine(SiteManager.localMachineName()));
  }

  /** {@link #validateAllItems} on this machine. */
  public List<DataItemValidationResult> validateAllItemsLocal() throws AdminException {
    return validateAllItems(new ServerMachine(SiteManager.localMachineName()));
  }

  /**
   * Takes the new connection of a data item that the site changed ({@link DataItem#toJson()}): this
   * machine's copy of the item is replaced by it ({@link #editItem}).
   *
   * @throws AdminException for text that is not a data item, or when no item is registered at its path
   */
  public void updateDataStoreConnectionLocal(String itemJSON) throws AdminException {
    DataItem item;
    try {
      item = DataItem.fromJson(new JSONObject(itemJSON));
    } catch (RuntimeException e) {
      throw new AdminException("The data store connection is not a data item: " + e.getMessage(), e);
    }
    editItem(item);
  }

  /** The settings; none set when the site has no such file. */
  public DataspaceConfig getDataspaceConfig() throws AdminException {
    JSONObject json = store.readJSON(CONFIG_FILE);
    // The stored object is copied through its text, because DataspaceConfig is built only from a
    // string. Missing settings become "{}".
    return new DataspaceConfig(json == null ? "{}" : json.toString());
  }

  public void updateDataspaceConfig(DataspaceConfig config) throws AdminException {
    store.writeJSON(CONFIG_FILE, config);
  }

  /** The name of the data store's primary machine; null when it has none. */
  public static String getPrimaryMachine(DataItem item) {
    return ArcGISDataStore.machineOfRole(item, ArcGISDataStore.PRIMARY);
  }

  /** The name of the data store's standby machine; null when it has none. */
  public static String getStandbyMachine(DataItem item) {
    return ArcGISDataStore.machineOfRole(item, ArcGISDataStore.STANDBY);
  }

  /** Writes the item's file, its password encrypted unless it is already. */
  private void save(DataItem item) throws AdminException {
    String password = item.getInfo().optString(PASSWORD, null);
    // The isEncrypted test stops an item read back without decryption, as editItem may get, from
    // having its password encrypted twice.
    if (password != null && !KeyUtil.isEncrypted(password)) {
      try {
        item.getInfo().put(PASSWORD, KeyUtil.encryptKey(password, true));
      } catch (GeneralSecurityException e) {
        throw new AdminException("The credentials of " + item.getPath() + " cannot be encrypted: " + e.getMessage(), e);
      }
    }
    // The item is written with its info already changed, so the caller's item holds the encrypted
    // password too.
    store.writeJSON(file(item.getPath()), item.toJson());
  }

  private static String file(String path) {
    // URLEncoder turns '/' into %2F, so each path is one file name in ITEMS_DIR. For example,
    // "/fileShares/images" gives "data/items/%2FfileShares%2Fimages.json".
    return ITEMS_DIR + "/" + URLEncoder.encode(path, StandardCharsets.UTF_8) + ".json";
  }
}
