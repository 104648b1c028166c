package com.esri.arcgis.discovery.wsh.util;

/**
 * Enumeration that holds information about type of REST request
 */
public enum WSRequestType {
	/**
	 * Reordering changes ordinal() values and natural ordering; append new types last.
	 */
	SERVICE, CATALOG, TILE, SEARCH, ADMIN ;
}
