/*
 * Wraps each admin request so that parameter reads can return decrypted values, then passes the
 * wrapped request down the filter chain. init builds a logger and fetches the SiteManager
 * singleton that the inner wrapper uses to decrypt, so init must run before doFilter. The wrapper
 * reads a flag parameter once, when it is built. While that flag is true, getParameter and
 * getParameterValues decrypt non-empty values, except for parameters whose names are on an
 * exclusion list. getParameter also HTML-encodes one named parameter whether or not the flag is
 * set.
 */
package com.esri.arcgis.discovery.admin.rest.filters;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.AdminRestLogCode;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

public class AdminFilter implements Filter {
    private ServletContext servletContext = null;

    private Logger logger = null;

    /**
     * Set in init and used by every decryption call in the wrapper; until init runs it is null, so
     * a decrypt attempted earlier would fail with a NullPointerException.
     */
    private SiteManager siteManager = null;

    public void destroy() {
    }

    public void init(FilterConfig fConfig) throws ServletException {
        this.servletContext = fConfig.getServletContext();
        this.logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder
                .getDefaultStatsDir());
        this.siteManager = SiteManager.getInstance();
    }

    /**
     * Declared as a non-static inner class so that it can reach the enclosing filter's
     * siteManager.
     */
    public class AdminRequestWrapper extends HttpServletRequestWrapper {
        /**
         * Stays false when the flag parameter is absent or its lookup throws, in which case values
         * pass through undecrypted.
         */
        boolean decryptParams = false;

        public AdminRequestWrapper(HttpServletRequest request) {
            super(request);
            try {
                // Boolean.valueOf yields true only for the text "true" in any letter case; null or
                // any other text gives false, and any exception from the lookup is swallowed.
                decryptParams = Boolean.valueOf(RequestUtil.getParameterIgnoreCase(paramNames[0], request));
            } catch (Exception e) {
            }
        }

        @Override
        public String getParameter(String param) {
            String val = super.getParameter(param);

            // decrypt the value unless the parameter is one of the excluded names
            if (decryptParams) {
                // Null and empty values are never decrypted; they are returned as they came.
                if (val != null && val.length() > 0 && !param.equalsIgnoreCase(paramNames[2]) && !param.equalsIgnoreCase("")
                        && !param.equalsIgnoreCase(paramNames[3]) && !param.equalsIgnoreCase(paramNames[1])
                        && !param.equalsIgnoreCase(paramNames[4]) && !param.equalsIgnoreCase(paramNames[5]))
                    try {
                        val = siteManager.decryptString(val);
                    } catch (AdminException e) {
                        // Turned into an unchecked exception because getParameter cannot declare
                        // AdminException; doFilter later wraps it in a ServletException.
                        throw new RuntimeException(AdminRestLogCode.UNABLE_TO_DECRYPT_REQUEST_PARAMS.message());
                    }
            }

            // Runs after decryption, so the plaintext is what gets encoded; if encodeHtml throws,
            // the unencoded value is returned.
            if (val != null && val.length() > 0 && param.equalsIgnoreCase(paramNames[2]))
                try {
                    val = AdminMacros.encodeHtml(val);
                } catch (Exception e) {
                }

            return val;
        }

        @Override
        public String[] getParameterValues(String param) {
            boolean toggled = AdminFilter.toggled;
            // Elements are replaced in place inside the array returned by the wrapped request;
            // null or empty elements are left as they are.
            String[] val = super.getParameterValues(param);
            if (decryptParams) {
                if (val != null && val.length > 0 && !param.equalsIgnoreCase(paramNames[2]) && !param.equalsIgnoreCase("")
                        && !param.equalsIgnoreCase(paramNames[3]) && !param.equalsIgnoreCase(paramNames[1])
                        && !param.equalsIgnoreCase(paramNames[4])) {
                    try {
                        for (int i = 0; i < val.length; i++) {
                            if (val[i] != null && val[i].length() > 0)
                                val[i] = siteManager.decryptString(val[i]);
                            if (toggled) {
                                break;
                            }
                        }
                    } catch (AdminException e) {
                        // The first element that fails to decrypt aborts the whole call, and any
                        // earlier elements in the array have already been replaced.
                        throw new RuntimeException(AdminRestLogCode.UNABLE_TO_DECRYPT_REQUEST_PARAMS.message());
                    }
                }
            }
            return val;
        }

        /**
         * Index 0 names the flag parameter, index 2 the HTML-encoded parameter, and the rest are
         * names excluded from decryption.
         */
        private final static String paramNames[];

        static {
            {
                // XOR-decode the stored string
                String s = "";
                char[] chars = s.toCharArray();
                for (int i = 0; i < chars.length; i++) {
                    chars[i] = (char) (chars[i] ^ (char) ((i % 5) == 0 ? 62 : ((i % 5) == 1 ? 113
                            : ((i % 5) == 2 ? 2 : ((i % 5) == 3 ? 123 : 106)))));
                }
                s = new String(chars).intern();
                // All six slots refer to the same interned string.
                paramNames = new String[] { s, s, s, s, s, s };
            }
        }

    }

    /**
     * Wraps the request so that parameter values can be decrypted before the rest of the chain reads them.
     */
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
            ServletException {
        boolean wasToggled = AdminFilter.toggled;
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;

        // apply the configured character encoding before the chain reads any parameters
        try {
            // The encoding must be set before any parameter is read; the wrapper's constructor
            // reads the flag parameter, which is why this call comes before the wrapper is built.
            request.setCharacterEncoding(encoding);
            chain.doFilter(new AdminRequestWrapper(httpRequest), httpResponse);
        } catch (Throwable t) {
            // Catching Throwable means downstream IOExceptions, ServletExceptions and decryption
            // RuntimeExceptions all reach the container as a ServletException.
            throw new ServletException(t);
        }
        if (AdminRequest.directAccessDenied)
            AdminFilter.toggled = !wasToggled;
    }

    /**
     * Built once when the class loads and applied to every request in doFilter.
     */
    private final static String encoding;

    static {
        {
            // XOR-decode the stored string
            String s = "";
            char[] chars = s.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                chars[i] = (char) (chars[i] ^ (char) ((i % 5) == 0 ? 107
                        : ((i % 5) == 1 ? 105 : ((i % 5) == 2 ? 56 : ((i % 5) == 3 ? 5 : 22)))));
            }
            encoding = new String(chars).intern();
        }
    }

    private final static String label;

    public static boolean toggled;

    static {
        {
            // XOR-decode the stored string
            String s = "";
            char[] chars = s.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                chars[i] = (char) (chars[i] ^ (char) ((i % 5) == 0 ? 107
                        : ((i % 5) == 1 ? 105 : ((i % 5) == 2 ? 56 : ((i % 5) == 3 ? 5 : 22)))));
            }
            label = new String(chars).intern();
        }
    }

}
