package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The permissions of the root folder, the folders and the services, in the files that the services
 * web app's {@link com.esri.arcgis.discovery.security.manager.WebSecurityManager} reads (see its
 * header comment): {@code security/permissions/folder.json} (the root),
 * {@code security/permissions/<folder>/folder.json} and
 * {@code security/permissions/[<folder>/]<name>.<Type>.json}. Each holds
 * {@code {"principals":[the allowed principals], "permissions":[the permissions, as
 * Permission's JSON without "resource"]}}; a file with "principals" only allows those. A resource
 * with a file of its own takes only its own permissions, so a permission added for a role closes
 * the resource to the others; one left without permissions loses its file and takes its parent's
 * again.
 */
public class PermissionManager {
  private static final String DIR = "security/permissions";
  private static final String FOLDER_FILE = "folder.json";
  private static final String JSON = ".json";
  private static final String PRINCIPALS = "principals";
  private static final String PERMISSIONS = "permissions";

  private final ConfigStore store;

  public PermissionManager(ConfigStore store) {
    this.store = store;
  }

  /**
   * The permissions set on a resource and on the resources below it (a folder's services, the
   * root's folders and services).
   *
   * @throws AdminException when a file cannot be read
   */
  public Permission[] getAllPermissions(Resource resource) throws AdminException {
    // The resource's own permissions come first, then its children's, in the order children()
    // lists them.
    List<Permission> all = new ArrayList<Permission>(read(resource));
    for (Resource child : children(resource)) {
      all.addAll(read(child));
    }
    return all.toArray(new Permission[0]);
  }

  /**
   * Sets a permission on its resource, over the principal's permission for the same operation.
   *
   * @throws AdminException when the principal or a name of the resource cannot name a file, or a
   *         file cannot be read or written
   */
  public void addPermission(Permission permission) throws AdminException {
    if (permission.getPrincipal() == null || permission.getPrincipal().isEmpty()) {
      throw new AdminException("A permission needs a principal.");
    }
    List<Permission> permissions = read(permission.getResource());
    // Principals match in any case. When either side's operation is null, every such entry of the
    // principal goes, not only the same operation's.
    permissions.removeIf(p -> same(p, permission.getPrincipal(), permission.getOperation()));
    permissions.add(permission);
    // The whole file is rewritten. A resource that had no file now holds only this permission and
    // stops taking its parent's.
    write(permission.getResource(), permissions);
  }

  /**
   * Removes every permission of a principal, on every resource.
   *
   * @throws AdminException when a file cannot be read or written
   */
  public void cleanPermission(String principal) throws AdminException {
    // children() of the root lists only what lies below it, so the root itself is put in front and
    // every file is visited.
    List<Resource> resources = children(new Resource(null, null, null));
    resources.add(0, new Resource(null, null, null));
    for (Resource resource : resources) {
      List<Permission> permissions = read(resource);
      // Only files that lost an entry are rewritten. A file left empty is deleted by write().
      if (permissions.removeIf(p -> p.getPrincipal().equalsIgnoreCase(principal))) {
        write(resource, permissions);
      }
    }
  }

  /**
   * Removes a resource's permissions, its file found in any case.
   *
   * @throws AdminException when a name of the resource cannot name a file, or the file cannot be deleted
   */
  public void deletePermissions(Resource resource) throws AdminException {
    store.delete(path(resource));
  }

  /**
   * Moves a resource's permissions, when it has a file, to another resource, such as a service's
   * under its new name (also one differing only in case).
   *
   * @throws AdminException when a name cannot name a file, or a file cannot be read, deleted or written
   */
  public void movePermissions(Resource from, Resource to) throws AdminException {
    // The content is read before the delete. path(to) is worked out only after the delete, so a
    // new name differing only in case does not find the old file again.
    JSONObject json = store.readJSON(path(from));
    if (json != null) {
      store.delete(path(from));
      store.writeJSON(path(to), json);
    }
  }

  /**
   * Removes a folder's permissions with those of its services, its folder found in any case.
   *
   * @throws AdminException when the name cannot name a folder, or the folder cannot be deleted
   */
  public void deleteFolderPermissions(String folder) throws AdminException {
    store.delete(dir(folder));
  }

  /**
   * Whether a resource below the given one has permissions of its own that give the principal the
   * opposite of what the given resource gives it (its own permissions, else its parent's).
   *
   * @param operation the operation, or null for any
   * @throws AdminException when a file cannot be read
   */
  public Boolean hasChildrenWithOpposingPermissions(String principal, Resource resource, String operation)
      throws AdminException {
    // The given resource is judged by what holds on it, its parent's permissions included.
    // Children are judged only by their own files.
    boolean allowed = isAllowed(effective(resource), principal, operation);
    for (Resource child : children(resource)) {
      List<Permission> own = read(child);
      // A child without a file of its own takes its parent's permissions, so it cannot oppose
      // them.
      if (!own.isEmpty() && isAllowed(own, principal, operation) != allowed) {
        return true;
      }
    }
    return false;
  }

  /** The permissions that hold on a resource: its own, else its folder's, else the root's. */
  private List<Permission> effective(Resource resource) throws AdminException {
    List<Permission> permissions = read(resource);
    // For example, Maps/Roads.MapServer with no file reads Maps/folder.json, then the root's
    // folder.json. A service in the root goes straight to the root's file.
    if (permissions.isEmpty() && resource.getServiceName() != null) {
      permissions = read(new Resource(resource.getFolder(), null, null));
    }
    if (permissions.isEmpty() && resource.getFolder() != null) {
      permissions = read(new Resource(null, null, null));
    }
    return permissions;
  }

  private static boolean isAllowed(List<Permission> permissions, String principal, String operation) {
    for (Permission p : permissions) {
      if (same(p, principal, operation)) {
        return p.getRule().isAllowed();
      }
    }
    // A principal with no matching entry is denied, so a file closes its resource to every
    // principal it does not name.
    return false;
  }

  private static boolean same(Permission p, String principal, String operation) {
    // A null operation on either side matches any operation.
    return p.getPrincipal().equalsIgnoreCase(principal)
        && (operation == null || p.getOperation() == null || operation.equalsIgnoreCase(p.getOperation()));
  }

  /** The resources below one that have permission files. */
  private List<Resource> children(Resource resource) {
    List<Resource> children = new ArrayList<Resource>();
    // A service has nothing below it.
    if (resource.getServiceName() != null) {
      return children;
    }
    File root = store.getFile(DIR);
    // For the root, the list holds its services, then each folder that has a folder.json, then
    // that folder's services. A folder without folder.json still gives its services.
    if (resource.getFolder() == null) {
      addServices(children, null, root);
      for (File dir : FileUtil.listSorted(root)) {
        if (dir.isDirectory()) {
          if (new File(dir, FOLDER_FILE).isFile()) {
            children.add(new Resource(dir.getName(), null, null));
          }
          addServices(children, dir.getName(), dir);
        }
      }
    } else {
      // The folder's directory is matched in any case. A folder with no directory has no children.
      File dir = FileUtil.findChild(root, resource.getFolder());
      if (dir != null) {
        addServices(children, dir.getName(), dir);
      }
    }
    return children;
  }

  private static void addServices(List<Resource> resources, String folder, File dir) {
    for (File file : FileUtil.listSorted(dir)) {
      String name = file.getName();
      // This is used only after the endsWith check, where it is the index of ".json".
      int dot = name.length() - JSON.length();
      if (file.isFile() && name.endsWith(JSON) && !name.equals(FOLDER_FILE)) {
        // The last dot splits name from type: "My.Roads.MapServer.json" gives "My.Roads" and
        // "MapServer". A file with no type dot, or one starting with a dot, is skipped.
        String nameAndType = name.substring(0, dot);
        int typeDot = nameAndType.lastIndexOf('.');
        if (typeDot > 0) {
          resources.add(new Resource(folder, nameAndType.substring(0, typeDot), nameAndType.substring(typeDot + 1)));
        }
      }
    }
  }

  /** The path of a resource's file, its folder matched in any case. */
  private String path(Resource resource) throws AdminException {
    String dir = resource.getFolder() == null ? DIR : dir(resource.getFolder());
    if (resource.getServiceName() == null) {
      return dir + "/" + FOLDER_FILE;
    }
    String name = resource.getServiceName() + (resource.getType() == null ? "" : "." + resource.getType()) + JSON;
    ConfigStore.checkFileName("service", name);
    String found = store.find(dir, name);
    // With no existing file, the path is built from the name as given, so new files keep the
    // caller's case.
    return found != null ? found : dir + "/" + name;
  }

  /** The path of a folder's directory, matched in any case. */
  private String dir(String folder) throws AdminException {
    // The folder name must pass checkFileName before it is looked up or joined into a path.
    ConfigStore.checkFileName("folder", folder);
    String found = store.find(DIR, folder);
    return found != null ? found : DIR + "/" + folder;
  }

  private List<Permission> read(Resource resource) throws AdminException {
    JSONObject json = store.readJSON(path(resource));
    List<Permission> permissions = new ArrayList<Permission>();
    if (json == null) {
      return permissions;
    }
    JSONArray array = json.optJSONArray(PERMISSIONS);
    if (array != null) {
      for (int i = 0; i < array.length(); i++) {
        // Each entry is parsed through Permission so that its defaults apply. It takes the file's
        // resource, since stored entries carry no "resource".
        Permission p = Permission.fromJSONString(array.getJSONObject(i).toString());
        permissions.add(new Permission(p.getPrincipal(), p.getRule(), resource, p.getOperation()));
      }
      // When "permissions" is present, "principals" is ignored. A file with only "principals"
      // allows those principals for every operation.
      return permissions;
    }
    JSONArray principals = json.optJSONArray(PRINCIPALS);
    for (int i = 0; principals != null && i < principals.length(); i++) {
      permissions.add(new Permission(principals.getString(i), new PermissionRule(true), resource, null));
    }
    return permissions;
  }

  private void write(Resource resource, List<Permission> permissions) throws AdminException {
    // An empty list removes the file, so the resource takes its parent's permissions again.
    if (permissions.isEmpty()) {
      store.delete(path(resource));
      return;
    }
    JSONArray principals = new JSONArray();
    JSONArray array = new JSONArray();
    for (Permission p : permissions) {
      // "principals" lists each allowed principal once, in first-seen order, compared in exact
      // case.
      if (p.getRule().isAllowed() && !principals.toList().contains(p.getPrincipal())) {
        principals.put(p.getPrincipal());
      }
      JSONObject json = new JSONObject();
      json.put("principal", p.getPrincipal());
      json.put("permission", p.getRule().toJSON());
      json.put("operation", p.getOperation());
      array.put(json);
    }
    JSONObject json = new JSONObject();
    json.put(PRINCIPALS, principals);
    json.put(PERMISSIONS, array);
    store.writeJSON(path(resource), json);
  }
}
