/*
 * Unchecked exception with three constructors taking a message, a cause, or both, each passed
 * unchanged to RuntimeException.
 */
package com.esri.arcgis.discovery.admin.rest;

public class ResponseFormatException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ResponseFormatException(String message) {
        super(message);
    }

    public ResponseFormatException(Exception e) {
        super(e);
    }

    public ResponseFormatException(String message, Exception e) {
        super(message, e);
    }
}
