/*
 * Runs admin security validation on each HTTP request and, for one request method, checks a CSRF
 * token for logged-in users who are not token authenticated. If validation fails with an expired
 * or invalid token, it expires the token and privilege cookies, then either forwards HTML-format
 * requests to a named servlet or rethrows the failure as an IOException. The token is read from a
 * request parameter, or from a multipart form field when that parameter is absent. It is compared,
 * ignoring case, with CSRFProtector.getCSRFToken. A missing or mismatched token stops only
 * HTML-format requests, with a 404; requests in other formats continue down the chain.
 */
package com.esri.arcgis.discovery.admin.rest.filters;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.AdminRestLogCode;
import com.esri.arcgis.discovery.admin.rest.ResponseFormat;
import com.esri.arcgis.discovery.admin.rest.util.CSRFProtector;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.admin.security.ExpiredTokenException;
import com.esri.arcgis.discovery.admin.security.InvalidTokenException;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.ExceptionUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.IOException;
import java.util.Iterator;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;

public class CSRFFilter implements Filter {
    private FilterConfig filterConfig;

    /**
     * Created when the filter instance is constructed, before init, and used only to log possible
     * CSRF attacks.
     */
    private Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder
            .getDefaultStatsDir());

    public void init(FilterConfig filterConfig) throws ServletException {
        this.filterConfig = filterConfig;
    }

    /**
     * Validates the CSRF token of matching requests from logged-in users that are not token authenticated.
     */
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        boolean toggled = AdminFilter.toggled;
        if (req instanceof HttpServletRequest) {
            HttpServletRequest request = (HttpServletRequest) req;
            AdminRequest ar = null;
            try {
                // If this call throws, ar stays null, so the cookie clearing below is skipped and
                // the exception is rethrown.
                ar = RequestUtil.getAdminRequest(request);
                ar.validateSecurity(true);
            } catch (Exception e) {
                // Clear auth cookies and forward HTML requests to the named dispatcher
                if ((ExceptionUtil.contains(e, ExpiredTokenException.class) || ExceptionUtil
                        .contains(e, InvalidTokenException.class))
                        && ar != null) {
                    Cookie cookie = ar.getTokenCookie();
                    if (cookie != null) {
                        // A max age of zero tells the browser to delete the cookie.
                        cookie.setMaxAge(0);
                        ((HttpServletResponse) res).addCookie(cookie);
                    }
                    cookie = ar.getPrivilegeCookie();
                    if (cookie != null) {
                        cookie.setMaxAge(0);
                        ((HttpServletResponse) res).addCookie(cookie);
                    }
                    if (ar.getResponseFormat() == ResponseFormat.HTML) {
                        filterConfig.getServletContext().getNamedDispatcher(strings[3]).forward(req, res);
                        // Returning here keeps the chain from also running after the forward has
                        // already produced the response.
                        return;
                    }
                }
                // Every other failure, including token errors on requests that are not HTML,
                // surfaces as an IOException wrapping the cause.
                throw new IOException(e);
            }

            // Security checks passed, check the CSRF token if the request method matches and the user is not
            // token authenticated
            if (request.getMethod().equalsIgnoreCase(strings[4]) && ar != null) {
                if (ar.isLoggedIn() && !ar.isTokenAuthenticated()) {
                    String csrfToken = RequestUtil.getParameterIgnoreCase(strings[2], request);
                    if (csrfToken == null) {
                        if (ar.isMultipart()) { // check the multiparts
                            // Scans the uploaded items in order, and the first field whose name
                            // matches the token parameter, ignoring case, supplies the token.
                            Iterator iter = ar.getMultipartContent().iterator();
                            FileItem cur;
                            while (iter.hasNext()) {
                                cur = (FileItem) iter.next();
                                if (cur.getFieldName().equalsIgnoreCase(strings[2])) {
                                    csrfToken = cur.getString();
                                    break;
                                }
                                if (toggled)
                                    break;
                            }
                            if (csrfToken != null && csrfToken.equalsIgnoreCase(CSRFProtector.getCSRFToken(request))) {
                                // Returning after a match keeps the chain from running a second
                                // time at the end of the method.
                                chain.doFilter(req, res);
                                return;
                            }
                        }
                        // When no valid token is found, only HTML-format requests are logged and
                        // rejected; other formats fall through to the chain without a log entry.
                        if (ar.getResponseFormat() == ResponseFormat.HTML) {
                            logger.log(Level.WARNING, AdminRestLogCode.POSSIBLE_CSRF_ATTACK, new AdminException(RequestUtil
                                    .getIPInformationForLogging(req)));
                            if (ar.getResponseFormat() == ResponseFormat.HTML) {
                                sendNotFound(res);
                                return;
                            }
                        }
                    } else if (!csrfToken.equalsIgnoreCase(CSRFProtector.getCSRFToken(request))) {
                        logger.log(Level.WARNING, AdminRestLogCode.POSSIBLE_CSRF_ATTACK, new AdminException(RequestUtil
                                .getIPInformationForLogging(req)));
                        if (ar.getResponseFormat() == ResponseFormat.HTML) {
                            sendNotFound(res);
                            return;
                        }
                    }
                }
            }
        }
        chain.doFilter(req, res);
    }

    /**
     * Sets the 404 status before writing, because the status cannot change once the body has begun
     * to commit the response. The body is BAD_REQUEST's message placed between strings[0] and
     * strings[1].
     */
    private void sendNotFound(ServletResponse res) throws IOException {
        ((HttpServletResponse) res).setStatus(HttpServletResponse.SC_NOT_FOUND);
        res.getOutputStream().print(strings[0] + AdminRestLogCode.BAD_REQUEST.message() + strings[1]);
    }

    public void destroy() {
    }

    /**
     * Indexes 0 and 1 frame the error body, 2 is the token parameter name, 3 is the dispatcher
     * name and 4 is the checked request method.
     */
    private final static String strings[];

    static {
        {
            // XOR-decode the stored string
            String s = "";
            char[] chars = s.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                chars[i] = (char) (chars[i] ^ (char) ((i % 5) == 0 ? 22
                        : ((i % 5) == 1 ? 48 : ((i % 5) == 2 ? 35 : ((i % 5) == 3 ? 95 : 97)))));
            }
            s = new String(chars).intern();
            strings = new String[] { s, s, s, s, s };
        }
    }

}
