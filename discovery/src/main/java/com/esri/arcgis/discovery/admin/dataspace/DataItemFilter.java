package com.esri.arcgis.discovery.admin.dataspace;

import java.util.Collection;
import java.util.function.Predicate;

/**
 * Which data items a find returns: one by its id; those of a parent or under an ancestor path, of
 * the given types (none given: any type); those managed by the site or not; or those of the types.
 */
public class DataItemFilter {
  private final String description;
  private final Predicate<DataItem> test;

  private DataItemFilter(String description, Predicate<DataItem> test) {
    this.description = description;
    this.test = test;
  }

  public static DataItemFilter newIdFilter(String id) {
    // The id must not be null. Items without an id never match.
    return new DataItemFilter("id " + id, item -> id.equals(item.getId()));
  }

  public static DataItemFilter newParentFilter(String parentPath, Collection<DataItemType> types) {
    // The trailing slash is dropped so that "/fileShares/" matches items whose parent path is
    // "/fileShares".
    String parent = withoutTrailingSlash(parentPath);
    return new DataItemFilter("parent " + parent + " types " + types,
        item -> item.getParentPath().equals(parent) && ofTypes(item, types));
  }

  public static DataItemFilter newAncestorFilter(String ancestorPath, Collection<DataItemType> types) {
    // The appended "/" keeps "/fileShares" from matching "/fileSharesOld/x" and leaves the
    // ancestor item itself out.
    String ancestor = withoutTrailingSlash(ancestorPath) + "/";
    return new DataItemFilter("ancestor " + ancestor + " types " + types,
        item -> item.getPath().startsWith(ancestor) && ofTypes(item, types));
  }

  /** The items whose info says {@code "isManaged"} as given (an item that does not say is not managed). */
  public static DataItemFilter newManagedFilter(Boolean managed) {
    // managed must not be null, because it is unboxed.
    return new DataItemFilter("managed " + managed,
        item -> item.getInfo().optBoolean(DataspaceManager.IS_MANAGED, false) == managed.booleanValue());
  }

  public static DataItemFilter newTypesOnlyFilter(Collection<DataItemType> types) {
    return new DataItemFilter("types " + types, item -> ofTypes(item, types));
  }

  public boolean accept(DataItem item) {
    return test.test(item);
  }

  @Override
  public String toString() {
    return description;
  }

  private static boolean ofTypes(DataItem item, Collection<DataItemType> types) {
    // A null or empty collection accepts every type.
    return types == null || types.isEmpty() || types.contains(item.getType());
  }

  private static String withoutTrailingSlash(String path) {
    return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
  }
}
