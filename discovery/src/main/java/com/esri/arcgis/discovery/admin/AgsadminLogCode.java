package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.impl.LogCodeImpl;

import java.util.ResourceBundle;

/**
 * Log codes and messages of the site administration. The messages are in the bundle
 * {@code com.esri.arcgis.discovery.admin.message}, under the constant's name.
 */
public enum AgsadminLogCode implements LogCode {
  WEB_ADAPTOR_AUTH_ONLY(7501),
  ADMIN_URL_INACCESSIBLE(7502),
  INV_LOGIN(7503),
  INVALID_USERNAME(7504),
  INVALID_PASSWORD(7505),
  UNSUPPORTED_EXTENSIONS(7506),
  GP_PUBLISHING_RESTRICTED_TO_ADMINS(7507),
  SOE_PUBLISHING_RESTRICTED_TO_ADMINS(7508),
  CONFIG_STORE_CONNECTION_FAILED(7509),
  FAILED_TO_VALIDATE_DS_MACHINE(7510),
  FAILED_TO_START_DS_MACHINE(7511),
  FAILED_TO_STOP_DS_MACHINE(7512),
  CANNOT_REMOVE_DS_MACHINE_THAT_IS_PRIMARY(7513),
  FAILED_TO_MAKE_PRIMARY_DS_MACHINE(7514),
  ;
  /**
   * Loaded when the enum class initializes; a missing bundle makes the class fail to load.
   */
  private static final ResourceBundle resourceBundle = ResourceBundle.getBundle("com.esri.arcgis.discovery.admin.message");
  /**
   * One instance per constant, shared by every caller, so the params last set by any caller fill
   * the next message.
   */
  private LogCodeImpl logCode;

  AgsadminLogCode(int value) {
    // The bundle key is the enum constant's name.
    logCode = new LogCodeImpl(value, this.toString());
  }

  public int value() {
    return logCode.value();
  }

  public String message() {
    return logCode.message(resourceBundle);
  }

  /** Sets the parameters of the constant's next message. */
  public LogCode params(Object... params) {
    logCode.params(params);
    // Returns the constant, so a call such as new AdminException(code.params(...)) can be chained.
    return this;
  }
}
