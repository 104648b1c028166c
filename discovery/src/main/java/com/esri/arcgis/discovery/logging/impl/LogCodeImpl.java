package com.esri.arcgis.discovery.logging.impl;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The value, bundle key and parameters of one log code. The parameters are kept per thread, so that
 * message() formats with the values its own thread set last.
 */
public class LogCodeImpl {
  private final int value;
  private final String key;
  /**
   * Kept per thread so that threads sharing one code never format each other's parameters. A
   * thread that never set any formats with none.
   */
  private final ThreadLocal<Object[]> params = ThreadLocal.withInitial(() -> new Object[0]);

  public LogCodeImpl(int value, String key) {
    this.value = value;
    this.key = key;
  }

  public int value() {
    return value;
  }

  public void params(Object[] params) {
    // null is stored as no parameters.
    this.params.set(params == null ? new Object[0] : params);
  }

  public String message(ResourceBundle bundle) {
    // A key missing from the bundle makes getString throw MissingResourceException.
    return MessageFormat.format(bundle.getString(key), params.get());
  }
}
