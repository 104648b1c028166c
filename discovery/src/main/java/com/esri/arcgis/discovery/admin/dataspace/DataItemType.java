package com.esri.arcgis.discovery.admin.dataspace;

/**
 * The kinds of data items, each registered under its own root item: folders under
 * {@code /fileShares}, enterprise databases under {@code /enterpriseDatabases} and the databases of
 * a managed data store under {@code /nosqlDatabases}.
 */
public enum DataItemType {
  /**
   * Type names and root paths appear in stored item files and paths. Changing one stops stored
   * items from parsing.
   */
  FOLDER("folder", "/fileShares"),
  EGDB("egdb", "/enterpriseDatabases"),
  NOSQL("nosql", "/nosqlDatabases");

  private final String typeName;
  private final String rootPath;

  DataItemType(String typeName, String rootPath) {
    this.typeName = typeName;
    this.rootPath = rootPath;
  }

  /** The type of a name, in any case; null when there is no such type. */
  public static DataItemType fromName(String name) {
    for (DataItemType type : values()) {
      // A null name compares as "" and others are trimmed, so " Folder " gives FOLDER and "" gives
      // null.
      if (type.typeName.equalsIgnoreCase(name == null ? "" : name.trim())) {
        return type;
      }
    }
    return null;
  }

  public String getTypeName() {
    return typeName;
  }

  /** The path of the root item that items of this type are registered under. */
  public String getRootPath() {
    return rootPath;
  }
}
