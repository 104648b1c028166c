package com.esri.arcgis.discovery.admin.rest;

import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.impl.LogCodeImpl;

import java.util.ResourceBundle;

/**
 * Log codes and messages of the admin REST API. The messages are in the bundle
 * {@code com.esri.arcgis.discovery.admin.rest.message}, under the constant's name.
 */
public enum AdminRestLogCode implements LogCode {
  AUTH_FAIL_PRIVILEGES(6501),
  UNABLE_TO_GET_PUBLIC_KEYS(6502),
  MISSING_ADMIN_PROPERTIES_FILE(6503),
  RESOURCE_NOT_FOUND_EXCEPTION(6504),
  BAD_REQUEST(6505),
  UNABLE_TO_DECRYPT_REQUEST_PARAMS(6506),
  POSSIBLE_CSRF_ATTACK(6507),
  UNSUPPORTED_RESPONSE_FORMAT(6508),
  TOMCAT_CONTROLLER_CANNOT_BE_INITIALIZED(6509),
  MISSING_REQUIRED_PARAMETER(6510),
  INVALID_CREDENTIALS(6511),
  AUTHORIZATION_FAILED(6512),
  INVALID_REDIRECT_PARAM(6513),
  SHOULD_BE_POSITIVE_INT(6514),
  CLIENT_TYPE_ID_INVALID(6515),
  EXPIRATION_TIME_INVALID(6516),
  SHORT_LONG_TIMEOUT_INVALID(6517),
  CANNOT_BE_NULL(6518),
  SHOULD_BE_ONE_OF(6519),
  USE_JSON_IN_PARAMETER(6520),
  AUTHORIZATION_FAILED_FOR_RESOURCE(6521),
  RESPONSE_NOT_SET(6522),
  OBJECT_NOT_SET(6523),
  NO_IP_INFO(6524),
  IP_INFO(6525),
  USER_DOES_NOT_EXIST(6526),
  USER_NAME_ALREADY_EXISTS(6527),
  INVALID_VALUE(6528),
  MUST_BE_MULITPART(6600),
  NO_FILE_FOR_UPLOAD_PART(6601),
  NOT_A_VALID_NUMBER(6602),
  MISSING_PART_NUMBER(6603),
  UNABLE_TO_LOCATE_FILE(6604),
  KML_DOC_EXISTS(6605),
  PARAMETER_INVALID(7000),
  ;
  private static final ResourceBundle resourceBundle = ResourceBundle.getBundle("com.esri.arcgis.discovery.admin.rest.message");
  private LogCodeImpl logCode;

  AdminRestLogCode(int value) {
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
    return this;
  }
}
