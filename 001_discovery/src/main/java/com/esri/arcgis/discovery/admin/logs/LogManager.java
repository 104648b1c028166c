package com.esri.arcgis.discovery.admin.logs;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.dataspace.DataItem;
import com.esri.arcgis.discovery.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The logs of the site.
 */
public class LogManager {
  /** The folder of the config store that holds the registered enterprise databases. */
  private static final String EGDB_ITEMS = "data/items/enterpriseDatabases";
  private static final String DATA_STORE_PROVIDER = "ArcGISDataStore";

  /**
   * The enterprise databases that the site's data store provides ({@code "provider":"ArcGISDataStore"}),
   * in the order of their file names.
   *
   * @throws AdminException when a file cannot be read
   */
  public static List<DataItem> getEGDBItemByDataStoreProvider() throws AdminException {
    List<DataItem> items = new ArrayList<DataItem>();
    for (JSONObject json : SiteManager.getInstance().getConfigStore().readAllJSON(EGDB_ITEMS)) {
      if (DATA_STORE_PROVIDER.equals(json.optString("provider"))) {
        items.add(DataItem.fromJson(json));
      }
    }
    return items;
  }
}
