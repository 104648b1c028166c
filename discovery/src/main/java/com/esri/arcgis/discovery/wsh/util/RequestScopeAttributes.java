package com.esri.arcgis.discovery.wsh.util;

/**
 * Class defines the names of the attribute values stored in HttpServletRequest
 *<p>The name of these attributes are just the class names of the objects stored.
 */
public class RequestScopeAttributes {
    /**Attribute name for web request object*/
    public final static String WS_REQUEST_OBJ =  WSRequest.class.getName() ;

}
