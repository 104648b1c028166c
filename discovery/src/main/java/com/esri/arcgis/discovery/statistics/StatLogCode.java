package com.esri.arcgis.discovery.statistics;

import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.impl.LogCodeImpl;

import java.util.ResourceBundle;

/**
 * Log codes of the per-service request statistics (level STAT). The messages are in the bundle
 * {@code com.esri.arcgis.discovery.statistics.message}, under the constant's name.
 */
public enum StatLogCode implements LogCode {
  REQUEST_RECEIVED(9601),
  RESPONSE_TIME(9602),
  WAIT_TIMEDOUT(9603),
  WAIT_TIME(9604),
  FAILED(9605),
  ;
  /**
   * The constructor cannot use this bundle, since an enum's static fields are set after its
   * constants. So message() looks the text up on each call.
   */
  private static final ResourceBundle resourceBundle = ResourceBundle.getBundle("com.esri.arcgis.discovery.statistics.message");
  private LogCodeImpl logCode;

  StatLogCode(int value) {
    // The constant's name is the key of its message in the bundle.
    logCode = new LogCodeImpl(value, this.toString());
  }

  public int value() {
    return logCode.value();
  }

  public String message() {
    return logCode.message(resourceBundle);
  }
}
