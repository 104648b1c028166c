/*
 * Declares a class with only an empty no-argument constructor and no state.
 */
package com.esri.arcgis.discovery.admin.rest.util;

public class MapCacheManagerProxy
{
    public MapCacheManagerProxy()
    {
    }
}
