package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.system.handlers.SoapConfigManager;
import com.esri.arcgis.discovery.admin.uploads.Item;
import com.esri.arcgis.discovery.admin.uploads.UploadsManager;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.servicelib.type.ExtensionTypeInfo;
import com.esri.arcgis.discovery.servicelib.type.TypeManager;
import com.esri.arcgis.discovery.util.StreamUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.http.HttpServletResponse;

/**
 * The server object extensions registered on the site from extension files, each uploaded first as
 * an item of the uploads ({@link UploadsManager}). An extension file is a zip archive whose entry
 * {@value #DESCRIPTOR} describes the extension types it holds:
 * {@code {"extensions":[{"name":"MyExtension","serviceType":"MapServer","description":..}]}}. The
 * config store keeps, per registered file, the file itself as {@code extensions/files/<file name>}
 * and its types as {@code extensions/<file name>.json}
 * ({@code {"filename":..,"extensions":[..]}}); {@link TypeManager} adds those types to their service
 * type's extensions.
 */
public class ExtensionManager {
  static final String DESCRIPTOR = "extensions.json";
  private static final String DIR = "extensions";
  /**
   * Ends in "/", so FILES + name is the file's path.
   */
  private static final String FILES = DIR + "/files/";
  private static final String JSON = ".json";
  private static final String EXTENSIONS = "extensions";
  private static final String SERVICE_TYPE = "serviceType";
  private static final String SERVICES = "services";

  private final ConfigStore store;

  public ExtensionManager(ConfigStore store) {
    this.store = store;
  }

  /** The names of the registered extension files, sorted. */
  public String[] getAllExtensionFilenames() throws AdminException {
    List<String> names = new ArrayList<String>();
    for (JSONObject json : store.readAllJSON(DIR)) {
      // Every registered JSON must have "filename"; getString throws otherwise.
      names.add(json.getString("filename"));
    }
    return names.toArray(new String[0]);
  }

  /**
   * The extension types of a registered file.
   *
   * @throws AdminException when no such file is registered
   */
  public ExtensionTypeInfo[] getExtensionsInFile(String filename) throws AdminException {
    List<ExtensionTypeInfo> types = new ArrayList<ExtensionTypeInfo>();
    JSONArray extensions = readRegistered(filename).getJSONArray(EXTENSIONS);
    for (int i = 0; i < extensions.length(); i++) {
      JSONObject extension = new JSONObject(extensions.getJSONObject(i).toString());
      types.add(new ExtensionTypeInfo(extension.getString("name"), extension.optString("description", null)));
    }
    return types.toArray(new ExtensionTypeInfo[0]);
  }

  /**
   * The registered extension types of a service type.
   *
   * @throws IllegalStateException when a file of the registered extensions cannot be read
   */
  public List<ExtensionTypeInfo> getExtensionTypes(String serviceType) {
    List<ExtensionTypeInfo> types = new ArrayList<ExtensionTypeInfo>();
    try {
      for (JSONObject json : store.readAllJSON(DIR)) {
        JSONArray extensions = json.getJSONArray(EXTENSIONS);
        for (int i = 0; i < extensions.length(); i++) {
          JSONObject extension = new JSONObject(extensions.getJSONObject(i).toString());
          // Service types match in any case: "mapserver" finds entries of "MapServer". An entry
          // without serviceType throws, but save accepts none without one.
          if (extension.getString(SERVICE_TYPE).equalsIgnoreCase(serviceType)) {
            types.add(new ExtensionTypeInfo(extension.getString("name"), extension.optString("description", null)));
          }
        }
      }
    } catch (AdminException e) {
      // Unchecked, because this method declares no AdminException.
      throw new IllegalStateException(e.getMessage(), e);
    }
    return types;
  }

  /**
   * Registers the extension file of an uploaded item.
   *
   * @param deleteItem whether to delete the item from the uploads once registered
   * @throws AdminException when there is no such item, its file is registered already, it is not an
   *         extension file, or it names a service type that is not known
   */
  public void registerExtension(String itemId, boolean deleteItem) throws AdminException {
    // Saved first, so the uploaded item is deleted only after registering succeeds; a failure
    // leaves it in the uploads.
    save(itemId, false);
    if (deleteItem) {
      SiteManager.getInstance().getUploadsManager().deleteItem(itemId);
    }
  }

  /**
   * Replaces a registered extension file by the uploaded item of the same file name.
   *
   * @throws AdminException when there is no such item, no file of its name is registered, or it is
   *         not an extension file
   */
  public void updateExtension(String itemId) throws AdminException {
    save(itemId, true);
  }

  /**
   * Unregisters an extension file; its types are no longer offered.
   *
   * @throws AdminException when no such file is registered
   */
  public void unregisterExtension(String filename) throws AdminException {
    // Throws for an unknown file instead of deleting nothing.
    readRegistered(filename);
    // The types are removed before the file, so they are no longer offered even if deleting the
    // file fails.
    store.delete(DIR + "/" + filename + JSON);
    store.delete(FILES + filename);
  }

  /**
   * This machine's part of registering an extension file: the services that use its types,
   * {@code {"services":[<FQServiceName JSON>,..]}}, are served anew here ({@link #redeployLocal}).
   *
   * @throws AdminException for text that is not such a list, or a service that does not exist
   */
  public void registerExtensionLocal(String serviceListJSON) throws AdminException {
    redeployLocal(serviceListJSON);
  }

  /** This machine's part of unregistering an extension file; as {@link #registerExtensionLocal}. */
  public void unregisterExtensionLocal(String serviceListJSON) throws AdminException {
    redeployLocal(serviceListJSON);
  }

  /** Drops the services web app's copies of the listed services, which must exist. */
  private void redeployLocal(String serviceListJSON) throws AdminException {
    List<FQServiceName> names = new ArrayList<FQServiceName>();
    try {
      // The whole list is parsed before any service is looked up, so a bad entry fails the request
      // before any lookup is made.
      JSONArray services = new JSONObject(serviceListJSON).getJSONArray(SERVICES);
      for (int i = 0; i < services.length(); i++) {
        names.add(FQServiceName.fromJSONString(services.get(i).toString()));
      }
    } catch (RuntimeException e) {
      throw ServiceManager.error("The service list is not valid: " + e.getMessage(), HttpServletResponse.SC_BAD_REQUEST);
    }
    ServiceManager manager = new ServiceManager(store);
    for (FQServiceName name : names) {
      // Every service is checked before the cache is cleared, so a missing one leaves the cache as
      // it was.
      if (manager.getService(name.getFolder(), name.getName(), name.getType()) == null) {
        throw ServiceManager.error("There is no service '" + name + "'.", HttpServletResponse.SC_NOT_FOUND);
      }
    }
    // Registering and unregistering do the same here: clearing the SOAP cache.
    SoapConfigManager.clearSoapCache();
  }

  private void save(String itemId, boolean replace) throws AdminException {
    Item item = SiteManager.getInstance().getUploadsManager().getItem(itemId);
    if (item == null) {
      throw ServiceManager.error("There is no uploaded item '" + itemId + "'.", HttpServletResponse.SC_NOT_FOUND);
    }
    String filename = item.getItemName();
    ConfigStore.checkFileName("extension file", filename);
    // A file counts as registered by its types JSON: registering needs it absent, updating needs
    // it present.
    boolean registered = store.getFile(DIR + "/" + filename + JSON).isFile();
    if (registered != replace) {
      throw ServiceManager.error(replace ? "The extension file '" + filename + "' is not registered."
          : "The extension file '" + filename + "' is registered already.", HttpServletResponse.SC_BAD_REQUEST);
    }
    File file = new File(item.getPathOnServer(), filename);
    JSONArray extensions = readDescriptor(file).optJSONArray(EXTENSIONS);
    if (extensions == null || extensions.length() == 0) {
      throw ServiceManager.error("The file '" + filename + "' describes no extension.", HttpServletResponse.SC_BAD_REQUEST);
    }
    // Every entry is checked before anything is copied, so an invalid one leaves the store
    // unchanged.
    for (int i = 0; i < extensions.length(); i++) {
      JSONObject extension = new JSONObject(extensions.getJSONObject(i).toString());
      if (extension.optString("name").isEmpty()
          || TypeManager.getTypeManager().getServiceTypeInfo(extension.optString(SERVICE_TYPE)) == null) {
        throw ServiceManager.error("The extension " + extension + " needs a name and a known service type.", HttpServletResponse.SC_BAD_REQUEST);
      }
    }
    try {
      Files.createDirectories(store.getFile(FILES).toPath());
      // REPLACE_EXISTING lets an update overwrite the old file. The file is copied before its
      // types are written, so the types are listed only once the file is in place.
      Files.copy(file.toPath(), store.getFile(FILES + filename).toPath(), StandardCopyOption.REPLACE_EXISTING);
    } catch (IOException e) {
      throw ServiceManager.error("Cannot copy " + file + ": " + e.getMessage(), HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
    JSONObject json = new JSONObject();
    json.put("filename", filename);
    // The entries are kept as the descriptor gave them, any extra fields included.
    json.put(EXTENSIONS, extensions);
    store.writeJSON(DIR + "/" + filename + JSON, json);
  }

  private static JSONObject readDescriptor(File file) throws AdminException {
    try (ZipInputStream zip = new ZipInputStream(new FileInputStream(file))) {
      for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
        // Matched in any case, against the full entry name: "extensions.json" at the archive root
        // matches, "sub/extensions.json" does not. The first match wins.
        if (entry.getName().equalsIgnoreCase(DESCRIPTOR)) {
          // The stream gives only the bytes of the current entry.
          return new JSONObject(new String(StreamUtil.readBytesFromStream(zip), StandardCharsets.UTF_8));
        }
      }
    } catch (IOException | RuntimeException e) {
      throw ServiceManager.error("Cannot read the extension file " + file.getName() + ": " + e.getMessage(), HttpServletResponse.SC_BAD_REQUEST);
    }
    throw ServiceManager.error("The file " + file.getName() + " is not an extension file: it has no " + DESCRIPTOR + ".",
        HttpServletResponse.SC_BAD_REQUEST);
  }

  private JSONObject readRegistered(String filename) throws AdminException {
    // The name is checked before it becomes part of a path.
    ConfigStore.checkFileName("extension file", filename);
    JSONObject json = store.readJSON(DIR + "/" + filename + JSON);
    if (json == null) {
      throw ServiceManager.error("The extension file '" + filename + "' is not registered.", HttpServletResponse.SC_NOT_FOUND);
    }
    return json;
  }
}
