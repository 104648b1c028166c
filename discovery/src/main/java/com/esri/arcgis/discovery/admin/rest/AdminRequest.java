/*
 * Wraps one incoming admin HTTP request and decides who is making it and what they may do. The
 * constructor works out the externally visible base URL from forwarded headers or the servlet
 * request, decodes the relative path and query string, and calls parseRequest to read the response
 * format, path tokens, request type and the token and privilege cookies. It then registers an
 * AdminOperationContext built from this object, which later steps read back to record token and
 * privilege values. validateSecurity must run after construction: it tries web adaptor
 * credentials, a token parameter, the token cookie and a shared-key parameter in that order,
 * resolves a privilege and, for HTML responses, issues fresh cookies. validateClientIP separately
 * checks the caller's address against the configured allow list, and the static securityEnabled
 * flag set by configureSecurity applies to every instance.
 */
package com.esri.arcgis.discovery.admin.rest;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AdminOperationContext;
import com.esri.arcgis.discovery.admin.AdminOperationContextManager;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.CSRFProtector;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.admin.security.AuthenticationMode;
import com.esri.arcgis.discovery.admin.security.AuthenticationTier;
import com.esri.arcgis.discovery.admin.security.IdentityStoreType;
import com.esri.arcgis.discovery.admin.security.InvalidTokenException;
import com.esri.arcgis.discovery.admin.security.Privilege;
import com.esri.arcgis.discovery.admin.security.PrivilegeCookie;
import com.esri.arcgis.discovery.admin.security.RequestParams;
import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.admin.security.SiteSecurityManager;
import com.esri.arcgis.discovery.admin.security.Token;
import com.esri.arcgis.discovery.admin.security.TokenManager;
import com.esri.arcgis.discovery.admin.security.TokenParams;
import com.esri.arcgis.discovery.admin.security.portal.ArcGISPortal;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.system.SystemManager;
import com.esri.arcgis.discovery.admin.system.WebAdaptor;
import com.esri.arcgis.discovery.admin.util.CookieFactory;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.security.AESCryptographer;
import com.esri.arcgis.discovery.security.SecurityHeaders;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.StringUtil;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class AdminRequest {
	public static boolean controlFlag, directAccessingDenied, flowFlag, toggleFlag;

	/**
	 * Parses one admin property from the servlet context as a boolean; Boolean.parseBoolean gives
	 * false for a missing property, which turns authentication off for every later request, while
	 * a missing Properties attribute throws NullPointerException.
	 */
	public static void configureSecurity(ServletContext servletCtx) {
		securityEnabled = Boolean.parseBoolean(((Properties) servletCtx.getAttribute(ContextListener.ADMIN_PROPS)).getProperty(stringTable[44]));
	}

	public AdminRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {

		// Must come before any parameter is read, because the servlet container applies the
		// character encoding only to parameters parsed after it is set.
		request.setCharacterEncoding(stringTable[14]);
		// The base URL is resolved first because fqBaseUrl and contextName are both derived from
		// it.
		baseUrl = resolveBaseUrl(request);
		fqBaseUrl = baseUrl + "" + adminPathSegment;

		contextName = extractContextName(baseUrl);

		String _contextPath = request.getContextPath();
		// The URI is decoded before the context path is removed, and String.replace removes every
		// occurrence rather than only the prefix; with context /arcgis, the URI
		// /arcgis/admin/services becomes /admin/services.
		relativeRequestPath = URLDecoder.decode(request.getRequestURI(), stringTable[14]);
		relativeRequestPath = relativeRequestPath.replace(_contextPath, "");
		rawRequestPath = "" + contextName + "" + adminPathSegment + relativeRequestPath;
		// Unlike rawRequestPath, this copy is passed through AdminMacros.encodeHtmlSpaceAsPlus
		// before the context and admin segment are prefixed.
		requestPath = "" + contextName + "" + adminPathSegment + AdminMacros.encodeHtmlSpaceAsPlus(relativeRequestPath);

		// A missing query string is normalised to empty so that fqRequestUrl and
		// getUndecodedFQRequestURL never contain the text null.
		queryString = request.getQueryString();
		if (queryString == null)
			queryString = "";
		else if (queryString.isEmpty() || queryString.startsWith(""))
			;
		else {
			queryString = "" + queryString;
			if (ResponseFormat.controlFlag != 0) {
				directAccessDenied = !directAccessDenied;
				queryString = "";
			}
		}
		// Built from the decoded relative path; getUndecodedFQRequestURL rebuilds the same URL
		// from the raw request URI instead.
		fqRequestUrl = fqBaseUrl + relativeRequestPath + queryString;

		this.servletRequest = request;
		this.servletResponse = response;
		// parseRequest tokenizes relativeRequestPath, so that field must already be set when this
		// call runs.
		parseRequest(request);

		// The context is registered only after parsing so that buildRequestProperties sees the
		// final format, type and cookies; validateSecurity and the token helpers later fetch it
		// through AdminOperationContextManager.getContext() and would have nothing to update
		// without this step.
		AdminOperationContext context = new AdminOperationContext();
		context.setRequestProperties(AdminMacros.buildRequestProperties(this));
		AdminOperationContextManager.registerContext(context);
	}

	public HttpServletRequest getRequest() {
		return servletRequest;
	}

	public HttpServletResponse getResponse() {
		return servletResponse;
	}

	/**
	 * Compares a web adaptor id header with the ids of all registered web adaptors, ignoring case;
	 * it returns false when the header is absent (equalsIgnoreCase with null is false), when no
	 * adaptor is registered, or when the system manager throws AdminException.
	 */
	public boolean isWebAdaptorRequest() {

		try {
			String webAdaptorId = RequestUtil.getHeaderIgnoreCase(stringTable[30], servletRequest);
			SiteManager mgr = SiteManager.getInstance();
			WebAdaptor[] was = mgr.getSystemManager().getAllWebAdaptors();
			for (WebAdaptor wa : was) {
				if (wa.getId().equalsIgnoreCase(webAdaptorId)) {
					return true;
				}

				if (ResponseFormat.controlFlag != 0)
					break;
			}
			return false;
		} catch (AdminException e) {
			return false;
		}
	}

	public ResponseFormat getResponseFormat() {
		return this.responseFormat;
	}

	public AdminResourceType getRequestType() {
		return requestType;
	}

	public List<String> getURITokens() {
		return uriTokens;
	}

	public String getRequestPath() {
		return this.requestPath;
	}

	public String getRelativeRequestPath() {
		return this.relativeRequestPath;
	}

	public String getContextPath() {
		return "" + contextName + "" + adminPathSegment;
	}

	public String getContextName() {
		return "" + contextName;
	}

	public List<String> getMessages() {
		return messages;
	}

	public boolean hasMessages() {
		if (messages.size() > 0)
			return true;
		return false;
	}

	public void addMessage(String msg) {
		this.messages.add(msg);
	}

	public int getResponseErrorCode() {
		return responseErrorCode;
	}

	/**
	 * Returns this so callers can chain; until it is called the code stays at the field default of
	 * 500.
	 */
	public AdminRequest setResponseErrorCode(int code) {
		this.responseErrorCode = code;
		return this;
	}

	public String getFQRequestURL() {
		return fqRequestUrl;
	}

	/**
	 * Uses the raw request URI so percent-escapes survive, but still appends the normalised
	 * queryString field.
	 */
	public String getUndecodedFQRequestURL() {
		String _contextPath = servletRequest.getContextPath();
		String _relativeRequestPath = servletRequest.getRequestURI().replace(_contextPath, "");
		return fqBaseUrl + _relativeRequestPath + queryString;
	}

	public String getFQBaseURL() {
		return fqBaseUrl;
	}

	public List<FileItem> getMultipartContent() {
		return multipartContent;
	}

	public boolean isMultipart() {
		return multipart;
	}

	/**
	 * loggedInUser is set only by validateSecurity, which clears it again when the privilege check
	 * fails, so this is false before validation and after a rejected login.
	 */
	public boolean isLoggedIn() {
		if (this.loggedInUser != null)
			return true;
		return false;
	}

	public String getLoggedInUser() {
		return loggedInUser;
	}

	public boolean isLoggedInAdmin() {
		return this.privilege == Privilege.ADMINISTER;
	}

	/**
	 * ADMINISTER counts as publishing too, while WEBADAPTOR does not; before validateSecurity sets
	 * privilege, every one of these checks is false.
	 */
	public boolean isLoggedInPublisher() {
		return this.privilege == Privilege.PUBLISH || this.privilege == Privilege.ADMINISTER;
	}

	public Privilege getLoggedInUserPrivilege() {
		return this.privilege;
	}

	public boolean isLoggedInWebAdaptor() {
		return this.privilege == Privilege.WEBADAPTOR;
	}

	public Cookie getTokenCookie() {
		return this.tokenCookie;
	}

	public Privilege getPrivilege() {
		return privilege;
	}

	public Cookie getPrivilegeCookie() {
		return privilegeCookie;
	}

	/**
	 * Fills the format, URI tokens, request type and cookie fields from the request; it reads
	 * nothing that validateSecurity produces, so it is safe to call from the constructor.
	 */
	private void parseRequest(HttpServletRequest request) throws Exception {

		String value = null;
		// For multipart bodies the format value is looked for among the parsed form fields first,
		// falling back to the ordinary parameter lookup when no field matches.
		if (ServletFileUpload.isMultipartContent(request)) {
			multipart = true;
			multipartContent = RequestUtil.getFilesFromRequest(request);
			for (FileItem item : multipartContent) {
				if (item.getFieldName().equalsIgnoreCase("")) {
					value = item.getString();
					break;
				}
			}
			if (value == null)
				value = RequestUtil.getParameterIgnoreCase("", request);
		} else
			value = RequestUtil.getParameterIgnoreCase("", request);

		if (value != null) {
			try {
				// The value is upper-cased and matched to a ResponseFormat constant; valueOf
				// throws IllegalArgumentException for a name with no constant, which the catch
				// maps to INVALID, while an absent value defaults to HTML.
				responseFormat = ResponseFormat.valueOf(StringUtil.normalize(value, StringUtil.UPPER));
			} catch (Exception ex) {
				responseFormat = ResponseFormat.INVALID;
				if (ResponseFormat.controlFlag != 0) {
					responseFormat = ResponseFormat.HTML;
				}
			}
		} else
			responseFormat = ResponseFormat.HTML;
		// Stored for getUsernameFromToken, which follows a different validation path when a
		// referer is present.
		refererHeader = RequestUtil.getHeaderIgnoreCase(stringTable[32], request);

		// The path is decoded once more with RequestUtil.decode and split; empty pieces are
		// dropped so leading or doubled separators add no empty tokens.
		String decodedUri = RequestUtil.decode(relativeRequestPath);
		String[] tokens = decodedUri.split("");
		if (tokens != null) {
			for (String token : tokens) {
				if (!token.equals("")) {
					uriTokens.add(token);
				}

				if (ResponseFormat.controlFlag != 0)
					break;
			}
		}

		// detect the request type
		if (uriTokens.size() > 0) {
			// Only the first token decides the type: WWW and LOGIN are matched case-insensitively
			// against the enum names, four fixed names give PUBLIC, and anything else goes to
			// ADMIN_SERVLETS; validateSecurity skips authentication for WWW, PUBLIC and LOGIN.
			String firstToken = uriTokens.get(0);

			if (firstToken.equalsIgnoreCase(AdminResourceType.WWW.toString())) {
				this.requestType = AdminResourceType.WWW;
			} else if (firstToken.equalsIgnoreCase(AdminResourceType.LOGIN.toString())) {
				this.requestType = AdminResourceType.LOGIN;
			} else if (firstToken.equalsIgnoreCase(stringTable[41]) || firstToken.equalsIgnoreCase(stringTable[40]) || firstToken.equalsIgnoreCase(stringTable[37])
					|| firstToken.equalsIgnoreCase(stringTable[42])) {
				this.requestType = AdminResourceType.PUBLIC;

				if (ResponseFormat.controlFlag != 0)
					this.requestType = AdminResourceType.ADMIN_SERVLETS;
			} else {
				// let the servlet handle it?
				this.requestType = AdminResourceType.ADMIN_SERVLETS;
			}

			if (ResponseFormat.controlFlag != 0)
				this.requestType = AdminResourceType.ADMIN_SERVLETS;
		} else
			this.requestType = AdminResourceType.ADMIN_SERVLETS; // let the
																	// servlet
																	// handle
																	// this

		// check cookies for the token and privilege cookies
		Cookie[] cookies = request.getCookies();
		// getCookies returns null when the request carries none; names are matched ignoring case,
		// and when the same name appears twice the later cookie replaces the earlier one.
		if (cookies != null) {
			for (Cookie c : cookies) {
				if (c.getName().equalsIgnoreCase(stringTable[39])) {
					tokenCookie = c;
				} else if (c.getName().equalsIgnoreCase(stringTable[38])) {
					privilegeCookie = c;
				}

				if (ResponseFormat.controlFlag != 0)
					break;
			}
		}
	}

	/**
	 * Returns true when no site is configured, when there is no security manager, or when the
	 * allow list is empty, so the restriction only applies once addresses are configured; a
	 * missing remote address throws instead of returning false.
	 */
	public boolean validateClientIP(HttpServletRequest request) throws Exception {

		SiteManager mgr = SiteManager.getInstance();
		if (mgr == null || !mgr.isSiteConfigured())
			return true;

		SiteSecurityManager secMgr = mgr.getSecurityManager();
		if (secMgr == null)
			return true;

		SecurityConfig secConfig = secMgr.getSecurityConfig();
		String[] allowedIPs = secConfig.getAllowedAdminAccessIPs();
		if (allowedIPs == null || allowedIPs.length == 0)
			return true; // turned off

		String clientIP = request.getRemoteAddr();
		if (clientIP == null)
			throw new Exception(stringTable[21]);

		// Local host addresses, the local IP and two fixed patterns are accepted before the allow
		// list is consulted; String.matches treats each entry as a full regular expression, so a
		// dot in an entry matches any character.
		List<String> hostIPs = IPUtil.getAllIPsForLocalHost();
		Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());

		int i = 0;
		while (i < hostIPs.size()) {
			if (clientIP.matches(hostIPs.get(i)))
				return true;

			if (ResponseFormat.controlFlag != 0)
				break;
			i++;
		}
		if (clientIP.matches(IPUtil.getLocalIP()))
			return true;
		if (clientIP.matches(stringTable[27]) || clientIP.matches(stringTable[19]))
			return true;

		// Reverse lookup of the client address; it may yield null, in which case every host-name
		// check below is skipped and the method ends with false.
		String clientHost = IPUtil.getHostFromIP(clientIP);
		// These headers are read from the stored servletRequest, not from the request argument.
		String xForwardedFor = servletRequest.getHeader(stringTable[25]);
		String hostHeader = servletRequest.getHeader(stringTable[10]);
		// the forwarded address counts only on a request from the machine of a registered web adaptor
		boolean forwardedByWebAdaptor = false;
		if (xForwardedFor != null && clientHost != null && isWebAdaptorRequest())
			for (WebAdaptor wa : mgr.getSystemManager().getAllWebAdaptors())
				forwardedByWebAdaptor |= clientHost.equalsIgnoreCase(wa.getMachineName());
		// Null entries are skipped; each entry is tried against the client IP, against the
		// resolved host with a fixed prefix, and, only when forwardedByWebAdaptor is set, against
		// the forwarded header wrapped in fixed text.
		for (String allowedIP : allowedIPs) {
			// first check IP
			if (allowedIP != null && (clientIP.matches(allowedIP) || (clientHost != null && clientHost.matches(stringTable[29] + allowedIP))
					|| (forwardedByWebAdaptor && xForwardedFor.matches(stringTable[16] + allowedIP + stringTable[20]))))
				return true;

			if (ResponseFormat.controlFlag != 0)
				break;
		}
		if (clientHost == null) {
			logger.debug(stringTable[23]);
			return false;
		}

		// then check the host
		if (clientHost.matches(stringTable[22]))
			return true;

		// also check machines in our cluster
		ServerMachine[] machines = null;
		// Cluster members are accepted by machine name, compared with the resolved host ignoring
		// case; null machines and null names are skipped.
		if (mgr.getServerMachineManager() != null)
			machines = mgr.getServerMachineManager().getAllServerMachines();
		if (machines != null && machines.length > 0) {
			for (ServerMachine machine : machines) {
				if (machine != null && machine.getMachineName() != null)
					if (machine.getMachineName().equalsIgnoreCase(clientHost))
						return true;

				if (ResponseFormat.controlFlag != 0)
					break;
			}
		}

		// still here?
		if (logger.getLevel() == Level.DEBUG) {
			StringBuilder sMsg = new StringBuilder();
			sMsg.append(stringTable[24] + clientIP + stringTable[28] + clientHost);
			sMsg.append(stringTable[18] + Arrays.asList(allowedIPs).toString());
			sMsg.append(stringTable[15] + hostIPs.toString());
			sMsg.append(stringTable[17] + xForwardedFor);
			sMsg.append(stringTable[26] + hostHeader);
			logger.debug(sMsg.toString());
		}

		return false;
	}

	/**
	 * Sets loggedInUser and privilege, possibly adding token and privilege cookies to the
	 * response. A site that is not ready returns without marking validation done, so a later call
	 * checks again; otherwise the result is cached in securityValidated unless forceCheck is true.
	 */
	public void validateSecurity(boolean forceCheck) throws Exception {

		SiteManager mgr = SiteManager.getInstance();
		if (!mgr.isSiteReady())
			return;

		if (!forceCheck && this.securityValidated)
			return;

		// With security turned off every request is treated as an administrator without looking
		// for any credentials.
		if (!securityEnabled)
		{
			privilege = Privilege.ADMINISTER;
			this.securityValidated = true;
			return;
		}

		switch (this.requestType) {
		case WWW:
		case PUBLIC:
		case LOGIN: {
			this.securityValidated = true;
			return;
		}
		default:
			break;
		}

		SiteSecurityManager secMgr = mgr.getSecurityManager();

		// check web adaptor auth first
		LoginCredentials webAdaptorAuth = checkWebAdapterAuth(servletRequest, secMgr);
		this.loggedInUser = webAdaptorAuth.username;
		String[] roles = webAdaptorAuth.roles;

		// check parameter if it exist
		if (this.loggedInUser == null)
			this.loggedInUser = getUsernameFromParameter(servletRequest, secMgr);

		// still null? check for an admin token
		if (this.loggedInUser == null) {
			this.loggedInUser = getUsernameFromToken(servletRequest, secMgr);

			// still null? check for a request signed with the shared key
			if (this.loggedInUser == null)
				this.loggedInUser = getUsernameFromSharedKey(servletRequest, secMgr);

			// No identity from any source turns the request into a LOGIN request instead of
			// throwing, so the caller can present a login rather than an error.
			if (this.loggedInUser == null) {
				this.requestType = AdminResourceType.LOGIN;
				this.securityValidated = true;
				return;
			}
		}

		// got username, check for existing privilege cookie
		if (this.privilegeCookie != null) {
			// An existing privilege cookie is reused only when it parses and names the same user;
			// otherwise the privilege is worked out below and a new cookie may be issued.
			PrivilegeCookie pc = PrivilegeCookie.fromString(this.privilegeCookie.getValue());
			if (pc != null && pc.getUsername().equalsIgnoreCase(this.loggedInUser)) {
				this.privilege = pc.getPrivilege();
				AdminOperationContext context = AdminOperationContextManager.getContext();
				context.setRequestProperty(stringTable[47], this.privilege.toString());
				this.securityValidated = true;
				return;
			}
		}

		// no, so get the privilege now
		try {
			// no privilege cookie, try to get privilege from roles
			if (roles != null && roles.length > 0) {
				List<String> r = Arrays.asList(roles);
				this.privilege = secMgr.getPrivilegeForRoles(r);

				if (ResponseFormat.controlFlag != 0)
				{
					privilege = secMgr.computePrivilegeForUser(loggedInUser);
				}
			} else {
				privilege = secMgr.computePrivilegeForUser(loggedInUser);
			}

			// Anything below PUBLISH is refused; loggedInUser is cleared so isLoggedIn reports
			// false, although the privilege field keeps the low value.
			if (privilege.value() < Privilege.PUBLISH.value()) {
				this.loggedInUser = null;
				throw new InvalidTokenException(AdminRestLogCode.AUTH_FAIL_PRIVILEGES.message());
			}

			AdminOperationContext context = AdminOperationContextManager.getContext();
			context.setRequestProperty(stringTable[47], this.privilege.toString());

			// generate the token for the next request
			if (this.tokenCookie == null && getResponseFormat() == ResponseFormat.HTML) {
				Token token = generateAdminToken(this.loggedInUser, stringTable[46], servletRequest.getRemoteAddr(), null);
				String tokenString = token.getTokenString() + "";
				token = null;

				// also generate another token with this request's URL for JS
				String url = RequestUtil.getHeaderIgnoreCase(stringTable[32], servletRequest);
				if (url != null) {
					System.out.println(url);
					int querySep = url.toLowerCase().indexOf(stringTable[48]);
					// The cut is made only when the separator is found after the first character,
					// so a URL starting with it is used whole.
					if (querySep > 0)
						url = url.substring(0, querySep);
					Token token2 = generateAdminToken(this.loggedInUser, stringTable[49], url, null);
					tokenString += token2.getTokenString();
					token2 = null;
				}

				Cookie cookie = CookieFactory.createNewCookie(stringTable[39], tokenString, AGS_TOKEN_COOKIE_INTERVAL);
				servletResponse.addCookie(cookie);
				this.tokenCookie = cookie;
			}

			// Cookie for the user's privilege (expires every 5 minutes):
			if (this.privilegeCookie == null && getResponseFormat() == ResponseFormat.HTML) {
				long millisStarting = System.currentTimeMillis();
				// The expiry is absolute time in milliseconds: now plus 300 seconds times 1000,
				// that is 300000 ms later.
				PrivilegeCookie pc = new PrivilegeCookie(this.loggedInUser, this.privilege, millisStarting + (AGS_PRIVILEGE_COOKIE_INTERVAL * 1000));
				Cookie cookie = CookieFactory.createNewCookie(stringTable[38], pc.toString(), AGS_PRIVILEGE_COOKIE_INTERVAL);
				servletResponse.addCookie(cookie);
				this.privilegeCookie = cookie;
			}
		} catch (AdminException e) {
			this.loggedInUser = null;
			throw new InvalidTokenException(AdminRestLogCode.AUTH_FAIL_PRIVILEGES.message());
		} finally {
			this.securityValidated = true;
		}
	}

	/**
	 * Any failure is replaced by an AdminException with a fixed message and the original exception
	 * is not attached.
	 */
	public String[] getPublicKeys() throws AdminException {
		try {
			SiteManager mgr = SiteManager.getInstance();
			return mgr.getPublicAndModulus();
		} catch (Exception e) {
			throw new AdminException(AdminRestLogCode.UNABLE_TO_GET_PUBLIC_KEYS.message());
		}
	}

	public String generateCSRFTag() {
		return CSRFProtector.generateCSRFFormTag(servletRequest);
	}

	public boolean isTokenAuthenticated() {
		return this.tokenAuthenticated;
	}

	/**
	 * Both callers here pass null for the expiry, and the result is whatever the admin token
	 * manager generates for these parameters.
	 */
	private Token generateAdminToken(String username, String client, String id, String timeoutExpires) throws Exception {

		TokenParams tp = new TokenParams();
		tp.setClient(client);
		tp.setId(id);
		tp.setUsername(username);
		tp.setExpires(timeoutExpires);

		SiteManager mgr = SiteManager.getInstance();
		return mgr.getAdminTokenManager().generateToken(tp);
	}

	/**
	 * The referer checked with the token is the argument when one is given, otherwise the
	 * request's referer header; the remote address and a forwarded-for header are always passed,
	 * and the given manager, local or portal, does the validation and throws on failure.
	 */
	private TokenParams validateAdminToken(String tokenValue, String referer, TokenManager tokenManager, HttpServletRequest httpRequest) throws Exception {
		RequestParams requestParams = new RequestParams();
		if (referer == null) {
			requestParams.setReferer(httpRequest.getHeader(stringTable[32]));
			if (ResponseFormat.controlFlag != 0) {
				requestParams.setReferer(referer);
			}

		} else
			requestParams.setReferer(referer);
		requestParams.setRemoteIPAddr(httpRequest.getRemoteAddr());
		requestParams.setxForwardedFor(httpRequest.getHeader(stringTable[31]));
		return tokenManager.validateToken(tokenValue, requestParams);
	}

	/**
	 * Returns null when there is no token cookie; otherwise validation failures propagate as
	 * exceptions, so null only means that no cookie applies to this request.
	 */
	private String getUsernameFromToken(HttpServletRequest request, SiteSecurityManager secMgr) throws Exception {
		if (this.tokenCookie == null)
			return null;

		TokenParams tp = null;

		// get the token string from the cookie
		String cookieData = tokenCookie.getValue();
		String[] vals = cookieData.split("");
		String tokenString = vals[0];
		String tokenString2 = null;
		if (vals.length > 1)
			tokenString2 = vals[1];
		vals = null;

		// validate the token (might have to query ArcGIS Portal)
		if (refererHeader == null) {
			try {
				tp = validateAdminToken(tokenString, null, SiteManager.getInstance().getAdminTokenManager(), request);

			} catch (Exception ex) {
				if (secMgr.isFederatedServer()) {
					tp = validateAdminToken(tokenString, null, ArcGISPortal.getArcGISPortal(secMgr.getSecurityConfig()), request);

					if (tp != null)
						AdminOperationContextManager.getContext().setRequestProperty(stringTable[36], tokenString);
					if (ResponseFormat.controlFlag == 0)
						return tp.getUsername();
				}
				throw ex;
			}

			return tp.getUsername();
		} else {
			// A token cookie sent from a page outside the admin path is ignored rather than
			// rejected, which leaves the shared-key check in validateSecurity as the remaining
			// source.
			String referer = extractPathSegment(refererHeader);
			if (!referer.equalsIgnoreCase(adminPathSegment))
				return null;// cookie was meant for someone else
			referer = null;

			try {
				// With a referer the referer-bound token is tried locally first, then, on a
				// federated server, the first token against the portal using the second as
				// referer, and finally the first token locally.
				tp = validateAdminToken(tokenString2, null, SiteManager.getInstance().getAdminTokenManager(), request);
			} catch (Exception ex) {
				if (secMgr.isFederatedServer()) {
					try {
						tp = validateAdminToken(tokenString, tokenString2, ArcGISPortal.getArcGISPortal(secMgr.getSecurityConfig()), request);
					} catch (Exception ex1) {
						throw new InvalidTokenException(ex1);
					}
					if (tp != null) {
						AdminOperationContextManager.getContext().setRequestProperty(stringTable[36], tokenString);
						AdminOperationContextManager.getContext().setRequestProperty(stringTable[32], tokenString2);
						return tp.getUsername();
					}
				}

				tp = validateAdminToken(tokenString, null, SiteManager.getInstance().getAdminTokenManager(), request);
				AdminOperationContextManager.getContext().setRequestProperty(stringTable[36], tokenString);
			}

			// FIXME : move this code out of this method as it is not common for all branches
			// web adaptor authentication only: reject direct access except for the super user and the site key
			ConfigStore store = secMgr.getConfigStore();
			SecurityConfig config = secMgr.getSecurityConfig();
			if (config.getAuthMode() == AuthenticationMode.WEB_ADAPTOR_AUTHENTICATION && !config.isAllowDirectAccess() && !this.isWebAdaptorRequest()) {
				String user = tp.getUsername();
				if (user != null && !secMgr.getSuperUserName().equalsIgnoreCase(user) && !store.getSiteKey().equalsIgnoreCase(user))
					throw new AdminException(AgsadminLogCode.WEB_ADAPTOR_AUTH_ONLY);
			}

			return tp.getUsername();
		}
	}

	/**
	 * Looks for a token parameter, then, for multipart bodies, a form field of the same name. In
	 * portal token mode a local token is tried before the portal, each failure being logged at
	 * debug level; in other modes only the local token manager is asked. Success stores the token
	 * in the context and sets tokenAuthenticated.
	 */
	private String getUsernameFromParameter(HttpServletRequest request, SiteSecurityManager secMgr) throws Exception {
		// See if the inbound arguments include the token
		String token = RequestUtil.getParameterIgnoreCase(stringTable[36], request);
		if (token == null && isMultipart()) {
			for (FileItem item : multipartContent) {
				if (item.getFieldName().equalsIgnoreCase(stringTable[36])) {
					token = item.getString();
					break;
				}

				if (ResponseFormat.controlFlag != 0)
					break;
			}
		}

		// couldn't find the token anywhere
		if (token == null)
			return null;

		TokenParams tp = null;
		if (secMgr.getSecurityConfig().getAuthMode() == AuthenticationMode.ARCGIS_PORTAL_TOKEN) {
			try {
				// check local AGS token first, if that fails, query portal token
				tp = validateAdminToken(token, null, SiteManager.getInstance().getAdminTokenManager(), request);
			} catch (Exception ex) {
				LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir()).debug(
						stringTable[35] + stringTable[33] + request.getHeader(stringTable[32]) + ex.getLocalizedMessage());

				try {
					tp = validateAdminToken(token, null, ArcGISPortal.getArcGISPortal(secMgr.getSecurityConfig()), request);
				} catch (Exception e) {
					LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir()).debug(
							stringTable[34] + stringTable[33] + request.getHeader(stringTable[32]));
					throw e;
				}
			}
		} else
			tp = validateAdminToken(token, null, SiteManager.getInstance().getAdminTokenManager(), request);

		// FIXME: move this code out of this method as it is not common for all branches
		// web adaptor authentication only: reject direct access except for the super user and the site key
		ConfigStore store = secMgr.getConfigStore();
		SecurityConfig config = secMgr.getSecurityConfig();
		if (config.getAuthMode() == AuthenticationMode.WEB_ADAPTOR_AUTHENTICATION && !config.isAllowDirectAccess() && !this.isWebAdaptorRequest()) {
			String user = tp.getUsername();
			if (user != null && !secMgr.getSuperUserName().equalsIgnoreCase(user) && !store.getSiteKey().equalsIgnoreCase(user))
				throw new AdminException(AgsadminLogCode.WEB_ADAPTOR_AUTH_ONLY);
		}

		// remember the token in the operation context
		AdminOperationContext context = AdminOperationContextManager.getContext();
		context.setRequestProperty(stringTable[36], token);
		this.tokenAuthenticated = true;
		return tp.getUsername();
	}

	/**
	 * Returns null when there is no security config, and empty credentials when the auth mode is
	 * unset or the tier is not WEB_ADAPTOR. The username comes from a parameter, or from a header
	 * that is accepted only when the adaptor id header names a registered web adaptor. Either
	 * value is decrypted with the web adaptor shared key and split into at most two parts,
	 * username and roles.
	 */
	public LoginCredentials checkWebAdapterAuth(HttpServletRequest request, SiteSecurityManager secMgr) throws Exception {
		LoginCredentials lc = new LoginCredentials();
		SecurityConfig config = secMgr.getSecurityConfig();
		if (config == null)
			return null;
		if (config.getAuthMode() == null)
			return lc;
		if (config.getAuthTier() == AuthenticationTier.WEB_ADAPTOR) {
			lc.username = RequestUtil.getParameterIgnoreCase(SecurityHeaders.LOGGED_IN_USER, request);
			if (lc.username == null) {
				lc.username = RequestUtil.getHeaderIgnoreCase(stringTable[43], request);
				if (lc.username == null)
					return lc;

				// was this set by an actual web adaptor?
				String waId = RequestUtil.getHeaderIgnoreCase(stringTable[30], request);
				boolean found = false;
				SiteManager mgr = SiteManager.getInstance();
				SystemManager sysMgr = mgr.getSystemManager();
				for (WebAdaptor wa : sysMgr.getAllWebAdaptors()) {
					if (wa.getId().equalsIgnoreCase(waId)) {
						found = true;
						break;
					}
					if (ResponseFormat.controlFlag != 0) {
						break;
					}
				}

				if (!found) {
					lc.username = null;
					return lc;
				}
			}
			String sharedKey = secMgr.getConfigStore().getWebAdaptorConfig().getSharedKey();
			AESCryptographer aes = new AESCryptographer(sharedKey);
			String decoded = aes.decrypt(lc.username);
			this.credentialsEncrypted = false;
			String[] usernameRoles = decoded.split("", 2);
			lc.username = usernameRoles[0];
			// Roles are taken only when the role store is not the built-in one and the decrypted
			// text had a second part; otherwise roles stays null and privilege is computed from
			// the username.
			if (secMgr.getSecurityConfig().getRoleStoreConfig().getType() != IdentityStoreType.BUILTIN)
				if (usernameRoles.length >= 2)
					if (usernameRoles[1] != null)
						lc.roles = usernameRoles[1].split("");
		}
		return lc;
	}

	/**
	 * The encrypted parameter is decrypted with the web adaptor shared key and accepted only if
	 * the plain text ends with this request's relative path, so a value made for one path does not
	 * work for another. On success the shared key itself is returned as the username.
	 */
	private String getUsernameFromSharedKey(HttpServletRequest request, SiteSecurityManager secMgr) throws Exception {
		SecurityConfig config = secMgr.getSecurityConfig();
		if (config == null)
			return null;

		String encryptedToken = RequestUtil.getParameterIgnoreCase(stringTable[0], request);
		if (encryptedToken == null)
			return null;

		String sharedKey = secMgr.getConfigStore().getWebAdaptorConfig().getSharedKey();
		AESCryptographer aes = new AESCryptographer(sharedKey);
		String decoded = aes.decrypt(encryptedToken);

		// compare it with the relative Request Path
		if (decoded.endsWith(getRelativeRequestPath())) {
			this.tokenAuthenticated = true;
			return sharedKey;
		}

		return null;
	}

	// returns the first path segment after the host part of the URL
	private static String extractContextName(String url) {
		// Returns null when the scheme marker is missing or no '/' follows the host; without a
		// second '/' the segment runs to the end of the URL.
		int schemeEnd = url.indexOf(stringTable[13]);
		if (schemeEnd == -1)
			return null;
		int segmentStart = url.indexOf('/', schemeEnd + 2);
		if (segmentStart == -1)
			return null;
		segmentStart++;
		int segmentEnd = url.indexOf('/', segmentStart);
		if (segmentEnd == -1)
			segmentEnd = url.length();
		return url.substring(segmentStart, segmentEnd);
	}

	/**
	 * Takes the first header as the base URL when present. Otherwise it tries a second header
	 * starting with one of two fixed prefixes, then the request URL rewritten to use the Host
	 * header, then the request URL up to the context path; the labeled break skips the later
	 * fallbacks once one succeeds. Forwarded scheme and port headers are then applied on top.
	 */
	private String resolveBaseUrl(HttpServletRequest request) {
		String url = RequestUtil.getHeaderIgnoreCase(stringTable[2], request);
		if (url == null) {
			resolved: {
				url = RequestUtil.getHeaderIgnoreCase(stringTable[6], request);
				if (url != null && (url.toLowerCase().startsWith(stringTable[5]) || url.toLowerCase().startsWith(stringTable[12]))) {
					// cut the URL off in front of the admin path segment
					int hostEnd = url.indexOf('/', url.indexOf(stringTable[13]) + 2);
					// The search starts after the host part and runs on lower-cased text, so host
					// names never match and the segment is found regardless of case; a position of
					// zero or not found leaves the URL unchanged.
					int segmentStart = url.toLowerCase().indexOf(adminPathSegment, hostEnd + 1);
					if (segmentStart > 0)
						url = url.substring(0, segmentStart);
					if (ResponseFormat.controlFlag == 0)
						break resolved;
				}

				String hostHeader = RequestUtil.getHeaderIgnoreCase(stringTable[10], request);
				if (hostHeader != null && hostHeader.length() > 0) {
					String serverName = request.getServerName();
					url = request.getRequestURL().toString().replaceFirst(
							stringTable[11] + serverName + stringTable[8] + serverName + "" + request.getServerPort() + stringTable[3],
							stringTable[7] + hostHeader + "");
					int hostEnd = url.indexOf('/', url.indexOf(stringTable[13]) + 2);
					int segmentStart = url.toLowerCase().indexOf(adminPathSegment, hostEnd + 1);
					if (segmentStart > 0)
						url = url.substring(0, segmentStart);
					if (ResponseFormat.controlFlag == 0)
						break resolved;
				}

				String contextSuffix = request.getContextPath().toLowerCase().replace(stringTable[4], "");
				String requestRoot = request.getRequestURL().toString().split(request.getContextPath(), 0)[0];
				url = requestRoot + contextSuffix;
			}
		}

		// replace the scheme if a different one was forwarded
		String schemeHeader = RequestUtil.getHeaderIgnoreCase(stringTable[1], request);
		if (schemeHeader != null && !url.toLowerCase().startsWith(schemeHeader.toLowerCase())) {
			int colon = url.indexOf(':');
			if (colon != -1)
				url = schemeHeader + url.substring(colon);
		}

		// replace the port if one was forwarded
		String portHeader = RequestUtil.getHeaderIgnoreCase(stringTable[9], request);
		if (portHeader != null) {
			int schemeEnd = url.indexOf(stringTable[13]);
			String hostPort = url.substring(schemeEnd + 2, url.indexOf("", schemeEnd + 2));
			int colon = hostPort.indexOf(':');
			String newHostPort;
			if (colon > -1)
				newHostPort = hostPort.substring(0, colon) + "" + portHeader;
			else
				newHostPort = hostPort + "" + portHeader;
			// Any existing port in the host part is replaced, otherwise one is appended;
			// String.replace changes every occurrence of the old host part in the URL, not only
			// the first.
			url = url.replace(hostPort, newHostPort);
		}

		if (url.endsWith(""))
			url = url.substring(0, url.lastIndexOf('/'));
		return url;
	}

	/**
	 * Used to compare a referer with the admin path segment; it returns the text between the next
	 * two separators after the host part, and when no closing separator exists the last character
	 * of the URL is dropped.
	 */
	private String extractPathSegment(String url) {
		int segmentStart = url.indexOf("", url.indexOf("", url.indexOf(stringTable[13]) + 2) + 1);
		int segmentEnd = url.indexOf("", segmentStart + 1);
		if (segmentEnd == -1)
			segmentEnd = url.length() - 1;
		return url.substring(segmentStart + 1, segmentEnd);
	}

	// strings are kept XOR-encoded in the class and decoded when it is loaded
	private static String decodeString(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int idx = 0; idx < chars.length; idx++) {
			int key;
			switch (idx % 5) {
			case 0:
				key = 31;
				break;
			case 1:
				key = 120;
				break;
			case 2:
				key = 51;
				break;
			case 3:
				key = 30;
				break;
			default:
				key = 100;
				break;
			}
			chars[idx] = (char) (chars[idx] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * Used both as the cookie lifetime argument and, multiplied by 1000, as the expiry in
	 * milliseconds stored inside the privilege cookie.
	 */
	public static final int AGS_PRIVILEGE_COOKIE_INTERVAL = 300;
	/**
	 * Lifetime argument for the combined token cookie written in validateSecurity.
	 */
	public static final int AGS_TOKEN_COOKIE_INTERVAL = 600;

	public static final String FORMAT_PARAM = "";
	public static final String CALLBACK_PARAM = "";

	private ResponseFormat responseFormat;
	/**
	 * Filled by parseRequest in path order; the first entry selects requestType.
	 */
	private List<String> uriTokens = new ArrayList<String>();

	private AdminResourceType requestType = null;
	private List<String> messages = new ArrayList<String>();
	private int responseErrorCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
	/**
	 * Static, so it is shared by every request; it forms the context path, cuts base URLs before
	 * the admin segment, and is what a referer's path segment must equal.
	 */
	private static final String adminPathSegment = decodeString("");
	private String baseUrl = null;
	private String fqBaseUrl = null;
	private String relativeRequestPath = null;
	private String fqRequestUrl = null;
	private String queryString = null;
	private String contextName = null;
	private String rawRequestPath = null;
	private String requestPath = null;

	private List<FileItem> multipartContent = null;
	private boolean multipart = false;

	private Cookie tokenCookie = null;
	private Cookie privilegeCookie = null;
	private Privilege privilege = null;
	private String loggedInUser = null;
	private HttpServletRequest servletRequest = null;
	private HttpServletResponse servletResponse = null;
	private String refererHeader = null;
	private boolean tokenAuthenticated = false;
	/**
	 * Set on every path through validateSecurity that gets past the site-ready check, including
	 * those that throw, so a repeat call without forceCheck returns at once.
	 */
	private boolean securityValidated = false;
	private boolean credentialsEncrypted = true;
	/**
	 * Static and shared by every request; it stays true until configureSecurity reads the admin
	 * properties.
	 */
	private static boolean securityEnabled = true;

	public static boolean directAccessDenied = false;

	/**
	 * Decoded once when the class loads and read by index throughout, so inserting or reordering
	 * entries shifts the meaning of every use.
	 */
	private static final String[] stringTable = {
			decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""),
			decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""),
			decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""),
			decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""),
			decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""),
			decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""),
			decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""),
			decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""),
			decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""),
			decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString("") };

	/**
	 * Non-static inner class, so instances exist only within an AdminRequest; a null username
	 * means no web adaptor identity, and roles stays null unless checkWebAdapterAuth found them.
	 */
	public class LoginCredentials {
		public String username;
		public String[] roles;
	}
}
