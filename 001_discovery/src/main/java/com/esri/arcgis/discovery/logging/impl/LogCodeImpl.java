package com.esri.arcgis.discovery.logging.impl;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The value, bundle key and current parameters of one log code.
 */
public class LogCodeImpl {
  private final int value;
  private final String key;
  private Object[] params = new Object[0];

  public LogCodeImpl(int value, String key) {
    this.value = value;
    this.key = key;
  }

  public int value() {
    return value;
  }

  public void params(Object[] params) {
    this.params = params == null ? new Object[0] : params;
  }

  public String message(ResourceBundle bundle) {
    return MessageFormat.format(bundle.getString(key), params);
  }
}
