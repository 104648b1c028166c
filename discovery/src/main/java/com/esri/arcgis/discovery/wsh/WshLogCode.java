/*
 * Numbered log codes for the web service handler, each with its text held in a resource bundle.
 * Every constant wraps one LogCodeImpl built from its number and constant name. message() resolves
 * text through that shared bundle. params() stores arguments and returns the constant itself, so
 * calls chain as in ERROR_CACHE_DIR_NOT_CONFIGURED.params(fqsn).message().
 */
package com.esri.arcgis.discovery.wsh;

import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.impl.LogCodeImpl;

import java.util.ResourceBundle;

/**
 * Log codes and messages for wsHandler
 */

public enum WshLogCode implements LogCode {
    AUTHORIZATION_FAILED(9501),
    LOGGED_IN_USER(9502),
    SERVICE_NOT_FOUND(9503),
    LOOKING_UP_SERVICE(9504),
    UNABLE_TO_REACH_SERVER_FRAMEWORK(9505),
    UNABLE_TO_REACH_SERVER_DIRECTORY(9506),
    MISSING_INDEX_FOLDER_OR_SERVICE_NAME(9507),
    MISSING_REQUEST(9508),
    UNEXPECTED_ERROR(9509),
    AUTHENTICATION_FAILED(9510),
    SERVICE_WAIT_TIMEOUT(9511),
    INVALID_REQUEST(9512),
    FOLDER_DOES_NOT_EXIST(9513),
    MISSING_HANDLER_PROP_FILE(9514),
    MISSING_FILE(9515),
    MISSING_TILE(9516),
    ERROR_TILE_INFO_REQUEST(9517),
    ERROR_CACHE_DIR_NOT_CONFIGURED(9518),
    UNSUPPORTED_CACHE_FORMAT(9519),
    MISSING_PARAMETER(9520),
    REQUEST_NULL(9521),
    UNCONFIGURED_AGS_SITE(9522),
    FOLDER_NOT_FOUND(9523),
    UNAUTHORIZED_USER(9524),
    NO_USER(9525),
    RESPONDING_NO_USER(9526),
    /**
     * Numbers need not follow declaration order; 9529 is declared before 9527 and 9528.
     */
    RESPONDING_USER(9529),
    ERROR_HANDLING_REQUEST(9527),
    ERROR_HANDLING_REQUEST_WITH_REASON(9528),
    ;
    /**
     * Loaded once when the enum class initializes; a missing bundle makes that initialization
     * fail.
     */
    private static final ResourceBundle resourceBundle = ResourceBundle.getBundle("com.esri.arcgis.discovery.wsh.message");
    private LogCodeImpl logCode;

    WshLogCode(int value) {
        logCode = new LogCodeImpl(value, this.toString());
    }

    public int value() {
        return logCode.value();
    }

    public String message() {
        return logCode.message(resourceBundle);
    }

    /**
     * Parameters are stored on the constant's LogCodeImpl for the calling thread, so the following
     * message() call in that thread formats with them.
     */
    public LogCode params(Object... params) {
        logCode.params(params);
        // Returning the constant allows message() or a logger call to follow directly on the same
        // expression.
        return this;
    }
}
