package com.esri.arcgis.discovery.admin;

/**
 * The state of a service: the one it is configured to be in, or the one the engine reports.
 */
public enum State {
  STARTED,
  STOPPED;

  /** The state of a name in any case; null for null or a name that is no state. */
  public static State fromName(String name) {
    // equalsIgnoreCase is false for null, so a null name falls through to the null return.
    for (State state : values()) {
      if (state.name().equalsIgnoreCase(name)) {
        return state;
      }
    }
    return null;
  }
}
