package com.esri.arcgis.discovery.admin;

/**
 * The names of admin operations that the code compares resource names with.
 */
public class AdminOperations {
  /** Editing the usage statistics settings. */
  public static final String STAT_CONFIG_EDIT = "edit";
}
