package com.esri.arcgis.discovery;

import java.io.Serializable;

/**
 * The answer of a service in the engine to a {@link Request}.
 */
public abstract class Response implements Serializable {
  /**
   * Fixed at 1: changing it stops instances serialized before from deserializing.
   */
  private static final long serialVersionUID = 1L;
}
