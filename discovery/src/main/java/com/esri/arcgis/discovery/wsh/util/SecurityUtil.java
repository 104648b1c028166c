/*
 * Guards servlet requests. checkAdministratorOrPublisher authenticates the caller and demands
 * publisher status. applySecurity authenticates, then, unless asked to skip it, authorizes against
 * the folder, service and type parsed into the WSRequest and records an administer or publish
 * privilege on it. It then stores a SecurityCredential as a request attribute and logs who called.
 * applySecurity needs the WSRequest already stored under RequestScopeAttributes.WS_REQUEST_OBJ.
 * Every failure path calls response.sendError and then rethrows, so callers must stop handling the
 * request and not write to the response.
 */
package com.esri.arcgis.discovery.wsh.util;

import com.esri.arcgis.discovery.SecurityCredential;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.security.Privilege;
import com.esri.arcgis.discovery.admin.security.Resource;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.security.manager.WebSecurityManager;
import com.esri.arcgis.discovery.security.manager.WebSecurityManagerException;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.wsh.DispatcherServlet;
import com.esri.arcgis.discovery.wsh.WshLogCode;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SecurityUtil {
	protected static Logger logger = LoggerFactory.getSoapLogger(PathFinder.getDefaultLogHomeDir(),
			PathFinder.getEtcDir(false),PathFinder.getDefaultStatsDir());
	
	public static void checkAdministratorOrPublisher(HttpServletRequest request, HttpServletResponse response) throws WebSecurityManagerException, IOException{
		WebSecurityManager securityMgr = new WebSecurityManager(request, response);
		WSRequest wsRequest = (WSRequest) request.getAttribute(RequestScopeAttributes.WS_REQUEST_OBJ);		
		try { 
			securityMgr.authenticate(new String[0]);
			if (!securityMgr.isUserPublisher()) {
				// Thrown inside the try, so the catch below treats it like any authentication
				// failure: it logs AUTHENTICATION_FAILED and sends 401.
				throw new WebSecurityManagerException(HttpServletResponse.SC_UNAUTHORIZED, WshLogCode.UNAUTHORIZED_USER.message());
			}
		} catch (WebSecurityManagerException e) {
			logger.log(Level.INFO, WshLogCode.AUTHENTICATION_FAILED, new String[0]);
			response.sendError(e.getErrorCode());
			throw e;
		}
	}
	
    /**
     * Full checking: authorization is not skipped.
     */
    public static void applySecurity(HttpServletRequest request, HttpServletResponse response) throws WebSecurityManagerException, IOException {
    	applySecurity(request,response,false);
    }
	public static void applySecurity(HttpServletRequest request, HttpServletResponse response, boolean ignoreAuthorization) throws WebSecurityManagerException, IOException {

		WebSecurityManager securityMgr = new WebSecurityManager(request, response);
        WSRequest wsRequest = (WSRequest) request.getAttribute(RequestScopeAttributes.WS_REQUEST_OBJ);

        /*First Authenticate the user*/
        try {
            // Authentication always runs, even when ignoreAuthorization is true.
            securityMgr.authenticate(new String[0]);
        } catch (WebSecurityManagerException e) {
            // When the site is not ready, the client gets 503 with the unconfigured-site message,
            // whatever code the exception carried, and nothing is logged.
            if (!SiteManager.getInstance().isSiteReady()) { //Throwing Unconfigured AGS Site error if AGS site is not configured
                response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, WshLogCode.UNCONFIGURED_AGS_SITE.message());
                throw e;
            }

            // Only a 498 failure puts the exception message into the log entry. The client still
            // receives only the status code.
            switch (e.getErrorCode()) {
                case 498: //498 - Invalid Token
                    logger.log(Level.INFO, WshLogCode.AUTHENTICATION_FAILED, new String[]{e.getMessage()});
                    break;
                default:
                    logger.log(Level.INFO, WshLogCode.AUTHENTICATION_FAILED, new String[0]);
                    break;
            }
            response.sendError(e.getErrorCode());
            throw e;
        }
        /*Authentication ends here*/

        /*Authorize the user against the requested service*/
        if (!ignoreAuthorization) {
            try {
                // For catalog requests WSRequest leaves the service name and type null, so the
                // resource can carry null parts.
                Resource resource = new Resource(wsRequest.getFolderName(), wsRequest.getServiceName(), wsRequest.getServiceType());
                //This should check the roles defined on the resource
                securityMgr.authorize(resource, null);
                //Check if the user has privilege as Administer or Publish
                if (securityMgr.isUserAdmin()) {
                    // Admin is tested first, so a user who is both admin and publisher is recorded
                    // as ADMINISTER. A user who is neither leaves the privilege null.
                    // WSRequest.getRequestProperties later exposes it under privilege.
                    wsRequest.setLoggedInUserPrivilege(Privilege.ADMINISTER);
                } else if (securityMgr.isUserPublisher()) {
                    wsRequest.setLoggedInUserPrivilege(Privilege.PUBLISH);
                }
            } catch (WebSecurityManagerException e) {
                if (!SiteManager.getInstance().isSiteReady()) { //Throwing Unconfigured AGS Site error if AGS site is not configured
                    response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, WshLogCode.UNCONFIGURED_AGS_SITE.message());
                    throw e;
                }

                switch (e.getErrorCode()) {
                    // 403 and 499 failures log the exception message; all other codes log without
                    // it.
                    case (HttpServletResponse.SC_FORBIDDEN):
                    case 499: //499 Need Higher Privileges
                        logger.log(Level.INFO, WshLogCode.AUTHORIZATION_FAILED, new String[]{e.getMessage()});
                        break;
                    default:
                        logger.log(Level.INFO, WshLogCode.AUTHORIZATION_FAILED, new String[0]);
                        break;
                }
                response.sendError(e.getErrorCode());
                throw e;
            }
        }

        /*Add the username and the user roles to the request*/
        String username = null;
        // A credential is made when there is a user or at least one role. With roles but no user,
        // username stays null, and the log below reports the caller as anonymous.
        if (securityMgr.getUser() != null || (securityMgr.getRoles() != null && securityMgr.getRoles().size() > 0)) {
            SecurityCredential credential = new SecurityCredential();
            credential.setUsername(securityMgr.getUser());
            if (securityMgr.getRoles() != null && securityMgr.getRoles().size() > 0) {
                credential.setRoles(securityMgr.getRolesAsString());
            }
            username = credential.getUsername();
            // When there is neither a user nor a role, this attribute is not set at all.
            request.setAttribute(DispatcherServlet.SECURITY_CREDENTIALS, credential);
        }

        /*Now Log the user context for the user*/
        if (wsRequest.getRequestType() != WSRequestType.CATALOG && wsRequest.getRequestType() != WSRequestType.ADMIN) {
            // Catalog and admin requests are not logged. getFqsn builds and caches the service
            // name on the WSRequest here if it was not built before.
            if (username != null) {
                logger.log(Level.INFO, WshLogCode.LOGGED_IN_USER.params(username, wsRequest.getFqsn()), null, username, -1.0, new String[0]);
            } else {
                logger.log(Level.INFO, WshLogCode.NO_USER.params(wsRequest.getFqsn()), null, "anonymous", -1.0, new String[0]);
            }
        }

    }
}
