/*
 * Serves the root of the site administration REST tree. A request with no remaining path tokens
 * gets a description of the site state; any other request has its first token removed and is
 * either forwarded to a named servlet or handled here as site creation, join, deletion, export,
 * import or token generation. Handlers read the AdminRequest from RequestUtil, store a JSON object
 * in a request attribute for JSON and PJSON, or forward to a view page otherwise. Errors are
 * queued on the AdminRequest for AdminMacros.sendMessagesIfNotEmpty. Every literal name comes from
 * the strings table built at class load, and init must run before service.
 */
package com.esri.arcgis.discovery.admin.rest.site;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.WebServerState;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.cluster.ClusterManager;
import com.esri.arcgis.discovery.admin.cluster.ClusterProtocol;
import com.esri.arcgis.discovery.admin.cluster.ClusterProtocolType;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.AdminRestLogCode;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.ResponseFormat;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.admin.rest.util.TomcatController;
import com.esri.arcgis.discovery.admin.rest.util.TomcatControllerFactory;
import com.esri.arcgis.discovery.admin.security.AuthenticationMode;
import com.esri.arcgis.discovery.admin.security.Privilege;
import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.admin.security.SiteSecurityManager;
import com.esri.arcgis.discovery.admin.security.Token;
import com.esri.arcgis.discovery.admin.security.TokenParams;
import com.esri.arcgis.discovery.admin.security.User;
import com.esri.arcgis.discovery.admin.site.ExportFormat;
import com.esri.arcgis.discovery.admin.site.ImportOpException;
import com.esri.arcgis.discovery.admin.site.ImportOpMsg;
import com.esri.arcgis.discovery.admin.site.ImportSiteOpResult;
import com.esri.arcgis.discovery.admin.site.SiteInfo;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreConnection;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.admin.system.WebAdaptor;
import com.esri.arcgis.discovery.admin.util.HttpUtil;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.StringUtil;
import com.esri.arcgis.discovery.util.TomcatUtil;
import com.esri.arcgis.discovery.util.Validator;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 
 * The SiteServlet class handles the site root resource: it creates, joins,
 * deletes, exports and imports the site, generates tokens and dispatches
 * the remaining resources to their named servlets.
 * 
 */

public class SiteServlet extends HttpServlet implements Servlet{
	
	private static final long serialVersionUID = 1L;
	/**
	 * Public static switch that several methods copy into a local at entry. When it is false, the
	 * usual paths run: loops visit every element and the branch guarded by each labeled block
	 * exits early. When it is true, those loops stop after their first element and some branches
	 * fall through into the next case, so both values lead to different results.
	 */
	public static boolean controlFlag;
	/**
	 * Numeric form of the current version, filled once in init from SiteInfo and reported by the
	 * root JSON response; it stays 0.0 until init has run.
	 */
	private double currentVersionNumber = 0.0;
	/**
	 * Text form of the current version, filled in init alongside currentVersionNumber and written
	 * to the root JSON response under its own key.
	 */
	private String currentVersion = null;
	/**
	 * Shared SiteManager singleton taken in init; every handler in this class goes through it for
	 * site state, security, configuration store and site operations, so it must be set before
	 * service is called.
	 */
	private SiteManager siteManager = null;
	/**
	 * Table of 109 entries built by the static block below. Every parameter name, JSON key, header
	 * name, view page path, dispatcher name and message in this class is an index into it, so the
	 * indices used in the methods must keep matching the order in which the block fills the table.
	 */
	private static final String[] strings;
	
	// Decodes the obfuscated string table
	static
	{
	    // Indices 0 to 108 are written exactly once each: the first finished string goes to index
	    // 0 through the default case, and the last goes to index 108 through case 107.
	    String[] as = new String[109];
	    String[] as1 = as;
	    int i = 0;
	    String s = "";
	    // Starting j at -1 makes the first finished string take the default case, which stores it
	    // at index 0 and sets j to 0 so the next string takes case 0.
	    int j = -1;
	    outer:
	    do
	    {
	        // k keeps the step number for the string being built, because the switch below stores
	        // the result and then overwrites j with the next step.
	        int k = j;
	        char ac2[] = s.toCharArray();
	        int l = ac2.length;
	        int i1 = 0;
	        int k1 = l;
	        char ac3[] = ac2;
	        boolean flag;
	        // The flag chooses between transforming a character and testing whether the whole
	        // string is done; a one-character string starts straight in the transforming branch,
	        // and any other length starts with the test, so a string of length zero is stored
	        // without any character being touched.
	        if (l == 1)
	            flag = false;
	        else
	            flag = true;
	        do
	        {
	            // Each pass of this branch transforms the character at position i1 and advances
	            // i1, then sets flag so the next pass tests whether i1 has reached the length k1;
	            // the two branches alternate until every character is done.
	            if (!flag)
	            {
	                l = i1;
	                char ac5[] = ac3;
	                do
	                {
	                    char c1 = ac5[l];
	                    int i2;
	                    // The key for a character depends only on its position modulo five, so
	                    // positions 0, 5, 10 share one key and positions 2, 7, 12 share another;
	                    // for example position 7 gives 7 % 5 = 2 and takes the case 2 value.
	                    switch (i1 % 5)
	                    {
	                    case 0:
	                        i2 = 3;
	                        break;
	
	                    case 1:
	                        i2 = 50;
	                        break;
	
	                    case 2:
	                        i2 = 11;
	                        break;
	
	                    case 3:
	                        i2 = 76;
	                        break;
	
	                    default:
	                        i2 = 48;
	                        break;
	                    }
	                    // Exclusive-or with the same key is its own inverse, so applying this step
	                    // twice to a character returns the character it started from.
	                    ac5[l] = (char)(c1 ^ i2);
	                    i1++;
	                    if (k1 != 0)
	                        break;
	                    l = k1;
	                    ac5 = ac3;
	                } while (true);
	                flag = true;
	                continue;
	            }
	            // Once i1 reaches the length k1, all characters have been transformed and the
	            // array is turned into the finished string.
	            if (k1 <= i1)
	            {
	                String s1 = new String(ac3);
	                // Interning makes equal strings share one instance; the handlers still compare
	                // with equals and equalsIgnoreCase, so lookups do not depend on this.
	                s1 = s1.intern();
	                l = k1;
	                // The switch on the step number decides where the finished string goes and
	                // what comes next: each numbered case stores it at index i, moves i to the
	                // following index, sets j to the next step and resets s to the next source.
	                switch (k)
	                {
	                // Cases 0 to 106 all follow one pattern, storing at index k + 1 and setting j
	                // to k + 1; for example case 5 stores at index 6, then sets i to 7 and j to 6.
	                case 0:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 2;
	                	s = "";
	                	j = 1;
	                	break;
	
	                case 1:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 3;
	                	s = "";
	                	j = 2;
	                	break;
	
	                case 2:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 4;
	                	s = "";
	                	j = 3;
	                	break;
	
	                case 3:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 5;
	                	s = "";
	                	j = 4;
	                	break;
	
	                case 4:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 6;
	                	s = "";
	                	j = 5;
	                	break;
	
	                case 5:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 7;
	                	s = "";
	                	j = 6;
	                	break;
	
	                case 6:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 8;
	                	s = "";
	                	j = 7;
	                	break;
	
	                case 7:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 9;
	                	s = "";
	                	j = 8;
	                	break;
	
	                case 8:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 10;
	                	s = "";
	                	j = 9;
	                	break;
	
	                case 9:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 11;
	                	s = "";
	                	j = 10;
	                	break;
	
	                case 10:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 12;
	                	s = "";
	                	j = 11;
	                	break;
	
	                case 11:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 13;
	                	s = "";
	                	j = 12;
	                	break;
	
	                case 12:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 14;
	                	s = "";
	                	j = 13;
	                	break;
	
	                case 13:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 15;
	                	s = "";
	                	j = 14;
	                	break;
	
	                case 14:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 16;
	                	s = "";
	                	j = 15;
	                	break;
	
	                case 15:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 17;
	                	s = "";
	                	j = 16;
	                	break;
	
	                case 16:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 18;
	                	s = "";
	                	j = 17;
	                	break;
	
	                case 17:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 19;
	                	s = "";
	                	j = 18;
	                	break;
	
	                case 18:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 20;
	                	s = "";
	                	j = 19;
	                	break;
	
	                case 19:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 21;
	                	s = "";
	                	j = 20;
	                	break;
	
	                case 20:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 22;
	                	s = "";
	                	j = 21;
	                	break;
	
	                case 21:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 23;
	                	s = "";
	                	j = 22;
	                	break;
	
	                case 22:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 24;
	                	s = "";
	                	j = 23;
	                	break;
	
	                case 23:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 25;
	                	s = "";
	                	j = 24;
	                	break;
	
	                case 24:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 26;
	                	s = "";
	                	j = 25;
	                	break;
	
	                case 25:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 27;
	                	s = "";
	                	j = 26;
	                	break;
	
	                case 26:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 28;
	                	s = "";
	                	j = 27;
	                	break;
	
	                case 27:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 29;
	                	s = "";
	                	j = 28;
	                	break;
	
	                case 28:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 30;
	                	s = "";
	                	j = 29;
	                	break;
	
	                case 29:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 31;
	                	s = "";
	                	j = 30;
	                	break;
	
	                case 30:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 32;
	                	s = "";
	                	j = 31;
	                	break;
	
	                case 31:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 33;
	                	s = "";
	                	j = 32;
	                	break;
	
	                case 32:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 34;
	                	s = "";
	                	j = 33;
	                	break;
	
	                case 33:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 35;
	                	s = "";
	                	j = 34;
	                	break;
	
	                case 34:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 36;
	                	s = "";
	                	j = 35;
	                	break;
	
	                case 35:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 37;
	                	s = "";
	                	j = 36;
	                	break;
	
	                case 36:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 38;
	                	s = "";
	                	j = 37;
	                	break;
	
	                case 37:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 39;
	                	s = "";
	                	j = 38;
	                	break;
	
	                case 38:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 40;
	                	s = "";
	                	j = 39;
	                	break;
	
	                case 39:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 41;
	                	s = "";
	                	j = 40;
	                	break;
	
	                case 40:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 42;
	                	s = "";
	                	j = 41;
	                	break;
	
	                case 41:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 43;
	                	s = "";
	                	j = 42;
	                	break;
	
	                case 42:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 44;
	                	s = "";
	                	j = 43;
	                	break;
	
	                case 43:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 45;
	                	s = "";
	                	j = 44;
	                	break;
	
	                case 44:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 46;
	                	s = "";
	                	j = 45;
	                	break;
	
	                case 45:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 47;
	                	s = "";
	                	j = 46;
	                	break;
	
	                case 46:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 48;
	                	s = "";
	                	j = 47;
	                	break;
	
	                case 47:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 49;
	                	s = "";
	                	j = 48;
	                	break;
	
	                case 48:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 50;
	                	s = "";
	                	j = 49;
	                	break;
	
	                case 49:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 51;
	                	s = "";
	                	j = 50;
	                	break;
	
	                case 50:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 52;
	                	s = "";
	                	j = 51;
	                	break;
	
	                case 51:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 53;
	                	s = "";
	                	j = 52;
	                	break;
	
	                case 52:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 54;
	                	s = "";
	                	j = 53;
	                	break;
	
	                case 53:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 55;
	                	s = "";
	                	j = 54;
	                	break;
	
	                case 54:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 56;
	                	s = "";
	                	j = 55;
	                	break;

	                case 55:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 57;
	                	s = "";
	                	j = 56;
	                	break;

	                case 56:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 58;
	                	s = "";
	                	j = 57;
	                	break;

	                case 57:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 59;
	                	s = "";
	                	j = 58;
	                	break;

	                case 58:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 60;
	                	s = "";
	                	j = 59;
	                	break;

	                case 59:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 61;
	                	s = "";
	                	j = 60;
	                	break;

	                case 60:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 62;
	                	s = "";
	                	j = 61;
	                	break;

	                case 61:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 63;
	                	s = "";
	                	j = 62;
	                	break;

	                case 62:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 64;
	                	s = "";
	                	j = 63;
	                	break;

	                case 63:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 65;
	                	s = "";
	                	j = 64;
	                	break;

	                case 64:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 66;
	                	s = "";
	                	j = 65;
	                	break;

	                case 65:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 67;
	                	s = "";
	                	j = 66;
	                	break;

	                case 66:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 68;
	                	s = "";
	                	j = 67;
	                	break;

	                case 67:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 69;
	                	s = "";
	                	j = 68;
	                	break;

	                case 68:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 70;
	                	s = "";
	                	j = 69;
	                	break;
	
	                case 69:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 71;
	                	s = "";
	                	j = 70;
	                	break;
	
	                case 70:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 72;
	                	s = "";
	                	j = 71;
	                	break;
	
	                case 71:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 73;
	                	s = "";
	                	j = 72;
	                	break;
	
	                case 72:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 74;
	                	s = "";
	                	j = 73;
	                	break;
	
	                case 73:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 75;
	                	s = "";
	                	j = 74;
	                	break;
	
	                case 74:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 76;
	                	s = "";
	                	j = 75;
	                	break;
	
	                case 75:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 77;
	                	s = "";
	                	j = 76;
	                	break;
	
	                case 76:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 78;
	                	s = "";
	                	j = 77;
	                	break;
	
	                case 77:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 79;
	                	s = "";
	                	j = 78;
	                	break;
	
	                case 78:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 80;
	                	s = "";
	                	j = 79;
	                	break;
	
	                case 79:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 81;
	                	s = "";
	                	j = 80;
	                	break;
	
	                case 80:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 82;
	                	s = "";
	                	j = 81;
	                	break;
	
	                case 81:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 83;
	                	s = "";
	                	j = 82;
	                	break;
	
	                case 82:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 84;
	                	s = "";
	                	j = 83;
	                	break;
	
	                case 83:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 85;
	                	s = "";
	                	j = 84;
	                	break;
	
	                case 84:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 86;
	                	s = "";
	                	j = 85;
	                	break;
	
	                case 85:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 87;
	                	s = "";
	                	j = 86;
	                	break;
	
	                case 86:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 88;
	                	s = "";
	                	j = 87;
	                	break;
	
	                case 87:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 89;
	                	s = "";
	                	j = 88;
	                	break;
	
	                case 88:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 90;
	                	s = "";
	                	j = 89;
	                	break;
	
	                case 89:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 91;
	                	s = "";
	                	j = 90;
	                	break;
	
	                case 90:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 92;
	                	s = "";
	                	j = 91;
	                	break;
	
	                case 91:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 93;
	                	s = "";
	                	j = 92;
	                	break;
	
	                case 92:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 94;
	                	s = "";
	                	j = 93;
	                	break;
	
	                case 93:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 95;
	                	s = "";
	                	j = 94;
	                	break;
	
	                case 94:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 96;
	                	s = "";
	                	j = 95;
	                	break;
	
	                case 95:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 97;
	                	s = "";
	                	j = 96;
	                	break;
	
	                case 96:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 98;
	                	s = "";
	                	j = 97;
	                	break;
	
	                case 97:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 99;
	                	s = "";
	                	j = 98;
	                	break;
	
	                case 98:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 100;
	                	s = "";
	                	j = 99;
	                	break;
	
	                case 99:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 101;
	                	s = "";
	                	j = 100;
	                	break;
	
	                case 100:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 102;
	                	s = "";
	                	j = 101;
	                	break;
	
	                case 101:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 103;
	                	s = "";
	                	j = 102;
	                	break;
	
	                case 102:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 104;
	                	s = "";
	                	j = 103;
	                	break;
	
	                case 103:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 105;
	                	s = "";
	                	j = 104;
	                	break;
	
	                case 104:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 106;
	                	s = "";
	                	j = 105;
	                	break;
	
	                case 105:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 107;
	                	s = "";
	                	j = 106;
	                	break;
	
	                case 106:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 108;
	                	s = "";
	                	j = 107;
	                	break;
	
	                // The last step stores index 108 and leaves both loops through the outer
	                // label, which is the only exit from the block.
	                case 107:
	                	as[i] = s1;
	                	break outer;
	
	                // Reached only by the first string, because j starts at -1 and every later
	                // step uses a numbered case.
	                default:
	                	as[i] = s1;
	                	as1 = as;
	                	i = 1;
	                	s = "";
	                	j = 0;
	                	break;
	                }
	                // Leaves the inner loop so the outer loop starts over with the new source
	                // string and the step number just set in j.
	                break;
	            }
	            flag = false;
	        } while (true);
	    } while (true);
	    // The table is published only after all 109 entries are filled, so every method sees a
	    // complete table.
	    strings = as;
	}
	
	@Override
	public void init() throws ServletException {
		// The base init runs first so the servlet configuration and context used below are
		// available.
		super.init();
		
		// Both version forms come from the SiteInfo singleton once at startup; later requests
		// report these cached values.
		currentVersion = SiteInfo.getInstance().getCurrentVersion();
		currentVersionNumber = SiteInfo.getInstance().getCurrentVersionAsDouble();
		
		siteManager = SiteManager.getInstance();
		
		try {
			Properties properties = (Properties) getServletContext().getAttribute(strings[0]);
		} catch (Exception e) {
		}
	}

    /**
     * Dispatches every HTTP method through one path. Any exception from here, from a forwarded
     * servlet or from a local handler is wrapped in a ServletException at the end.
     */
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    	// The static flag is read once into a local so that every branch of this request sees the
    	// same value even if the static field changes while the request runs.
    	boolean controlFlag = SiteServlet.controlFlag;
    	
        try {
            // The URI tokens of the AdminRequest are the path segments still to be consumed below
            // this servlet; an empty list means the site root itself was requested.
            AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

            /*
             * Request for the site root itself
             */
            if (adminRequest.getURITokens().size() == 0) {
                // JSON and PJSON share one branch that builds a JSON body; every other response
                // format is handled by forwarding to one of three view pages chosen by site state.
                switch (adminRequest.getResponseFormat()) {
                    case PJSON:
                    case JSON:
                    	JSONObject json = new JSONObject();
                        // Three outcomes in order: a configured and ready site gets its resource
                        // list and versions, a configured site that is not ready gets an error
                        // body with 503, and an unconfigured site gets an error body with 404.
                        // When controlFlag is true, each branch falls through and writes its keys
                        // into the same json object.
                        if (siteManager.isSiteConfigured()) {
                            if (siteManager.isSiteReady()) {
                                JSONArray array = new JSONArray();

                                // Nine resource names are listed in this fixed order; they use the
                                // same table entries that the dispatch code below matches against
                                // the first path token.
                                array.put(strings[80]);
                                array.put(strings[68]);
                                array.put(strings[69]);
                                array.put(strings[103]);
                                array.put(strings[66]);
                                array.put(strings[76]);
                                array.put(strings[102]);
                                array.put(strings[89]);
                                array.put(strings[86]);

                                json.put(strings[75], array);
                                json.put(strings[79], currentVersionNumber);
                                json.put(strings[77], currentVersion);
                                
                                // Echoes the value of one request header into the response body;
                                // what the body carries when the header is absent depends on
                                // JSONObject.put with a null value.
                                json.put(strings[93], request.getHeader(strings[99]));

                                if (!controlFlag)
                                {
                                    // Nothing is written to the response here; a later stage
                                    // renders the object stored under JSON_RESPONSE.
                                    request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, json);
                                    return;
                                }
                                // Flips a static flag on AdminRequest before falling through to
                                // the not-ready error body.
                                AdminRequest.controlFlag = !AdminRequest.controlFlag;
                            }

                            JSONArray array = new JSONArray();
                            array.put(strings[91]);
                            json.put(strings[101], strings[31]);
                            json.put(strings[100], array);
                            // The status code is placed in the JSON body only; this servlet does
                            // not set the HTTP status on the response.
                            json.put(strings[90], HttpServletResponse.SC_SERVICE_UNAVAILABLE);
                            
                            json.put(strings[93], request.getHeader(strings[99]));

                            if (!controlFlag) {
                                request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, json);
                                return;
                            }
                        }

                        JSONArray array = new JSONArray();
                        // The message embeds the fully qualified local host name between table
                        // entries, so the error text names the machine that answered.
                        array.put(strings[85] + AGSIPUtil.getFQLocalHost() + strings[70] + strings[61]);

                        json.put(strings[101], strings[31]);
                        json.put(strings[100], array);
                        json.put(strings[90], HttpServletResponse.SC_NOT_FOUND);
                        
                        json.put(strings[93], request.getHeader(strings[99]));

                        request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, json);
                        return;

                    // For HTML and other formats, the same state checks pick a view page by path:
                    // one for a ready site, one for a configured but not ready site, and one for
                    // an unconfigured site. After each forward the method returns unless
                    // controlFlag is true.
                    default:
                        if (siteManager.isSiteConfigured()) {
                            if (siteManager.isSiteReady()) {
                                getServletContext().getRequestDispatcher(strings[64]).forward(request, response);

                                if (!controlFlag)
                                    return;
                            }

                            getServletContext().getRequestDispatcher(strings[96]).forward(request, response);

                            if (!controlFlag)
                                return;
                        }

                        getServletContext().getRequestDispatcher(strings[63]).forward(request, response);
                        return;
                }
            } 
            else {
                // Looking for the first URI token
            	String resourceURI = adminRequest.getURITokens().remove(0);

                // This resource is matched before any site-state test, so it is forwarded in every
                // state, including an unconfigured site.
                if (resourceURI.equalsIgnoreCase(strings[83])) {
                    getServletContext().getNamedDispatcher(strings[71]).forward(request, response);
                    return;
                }

                // The labeled block lets a ready site skip the create and join checks by breaking
                // out, while a site that is not ready goes straight to them.
                siteResources: {
                    if (siteManager.isSiteReady()) {

                        adminRequest.getPrivilege();

                        // Each match forwards to a servlet found by its configured name through
                        // getNamedDispatcher. Matching ignores case, so a token in any letter case
                        // reaches the same servlet, and the first matching entry in this order
                        // wins.
                        if (resourceURI.equalsIgnoreCase(strings[80])) {
                            getServletContext().getNamedDispatcher(strings[65]).forward(request, response);
                            return;
                        }

                        if (resourceURI.equalsIgnoreCase(strings[68])) {
                            getServletContext().getNamedDispatcher(strings[59]).forward(request, response);
                            return;
                        }

                        if (resourceURI.equalsIgnoreCase(strings[103])) {
                            getServletContext().getNamedDispatcher(strings[84]).forward(request, response);
                            return;
                        }

                        if (resourceURI.equalsIgnoreCase(strings[76])) {
                            getServletContext().getNamedDispatcher(strings[73]).forward(request, response);
                            return;
                        }

                        if (resourceURI.equalsIgnoreCase(strings[102])) {
                            getServletContext().getNamedDispatcher(strings[106]).forward(request, response);
                            return;
                        }
                        
                        if (resourceURI.equalsIgnoreCase(strings[98])) {
                            getServletContext().getNamedDispatcher(strings[60]).forward(request, response);
                            return;
                        }
                    
                        if (resourceURI.equalsIgnoreCase(strings[104])) {
                            getServletContext().getNamedDispatcher(strings[105]).forward(request, response);
                            return;
                        }
                        
                        if (resourceURI.equalsIgnoreCase(strings[66])) {
                        	getServletContext().getNamedDispatcher(strings[107]).forward(request, response);
                        	return;
                        }
                        
                        if (resourceURI.equalsIgnoreCase(strings[89])) {
                            getServletContext().getNamedDispatcher(strings[88]).forward(request, response);
                            return;
                        }

                        if (resourceURI.equalsIgnoreCase(strings[86])) {
                            getServletContext().getNamedDispatcher(strings[72]).forward(request, response);
                            return;
                        }

                        if (resourceURI.equalsIgnoreCase(strings[74])) {
                            getServletContext().getNamedDispatcher(strings[82]).forward(request, response);
                            return;
                        }
                        
                        // The next four resources are handled by methods of this class rather than
                        // by forwarding: delete site, generate token, export site and import site.
                        if (resourceURI.equalsIgnoreCase(strings[7])) {
                            deleteSite(request, response);
                            return;
                        }

                        if (resourceURI.equalsIgnoreCase(strings[62])) {
                           generateToken(request, response);
                            return;
                        }

                        if (resourceURI.equalsIgnoreCase(strings[95])) {
                            operationExportSite(request, response);
                            return;
                        }
                        
                        if (resourceURI.equalsIgnoreCase(strings[92])) {
                            operationImportSite(request, response);
                            return;
                        }
                        
                        // When controlFlag is false, a ready site that matched none of the
                        // resources above leaves the block here, so create and join are offered
                        // only while the site is not ready.
                        if (!controlFlag)
                            break siteResources;
                    }

                    // Site creation and joining are only offered while no site is being created
                    if (!siteManager.isSiteBeingCreated()) {
                        // Creation and joining are checked only when the site is not ready, and
                        // even then only while no creation is under way.
                        if (resourceURI.equalsIgnoreCase(strings[67])) {
                            createSite(request, response);

                            return;
                        }

                        if (resourceURI.equalsIgnoreCase(strings[87])) {
                            joinSite(request, response);

                            return;
                        }
                    }
                }

                // Token generation is also reachable here so that tokens can be requested when the
                // site is not ready; a ready site has already been served by the earlier match.
                if (resourceURI.equalsIgnoreCase(strings[62])) {
                    generateToken(request, response);
                    return;
                }

                // When the site is configured and its system properties carry the key at
                // strings[81] set to false, the request is refused with 403. A missing key, null
                // properties or an unconfigured site lets the request through to the named
                // servlet. The same table entry at strings[11] also names the public key field in
                // sendPublicKey and createSite.
                if (resourceURI.equalsIgnoreCase(strings[11])) {
                    if (siteManager.isSiteConfigured()) {
                        JSONObject properties = siteManager.getSystemManager().getProperties();
                        if (properties != null && properties.has(strings[81]) && !properties.optBoolean(strings[81])) {
                            response.sendError(HttpServletResponse.SC_FORBIDDEN, strings[94]);
                            return;
                        }
                    }
                    getServletContext().getNamedDispatcher(strings[78]).forward(request, response);
                    return;
                }

                // This resource is forwarded whatever the site state, after the ready-only
                // resources have had their chance to match.
                if (resourceURI.equalsIgnoreCase(strings[69])) {
                    getServletContext().getNamedDispatcher(strings[97]).forward(request, response);
                    return;
                }

                // Any other token is reported through AdminMacros as a resource that does not
                // exist.
                AdminMacros.throwResourceNotFoundException(resourceURI);
            }
            // Every handled path has already returned; this covers only flows that fall out of the
            // branches above.
            return;
        } catch (Exception e) {
            /*
             * Let the next error handler in line deal with it.
             */
            throw new ServletException(e);
        }
    }

    /**
     * 
     * Exports the site. Requires the administer privilege and a POST request.
     * 
     * @param request
     *            HttpServletRequest to get request parameters.
     * @param response
     *            HttpServletResponse to set response parameters.
     * @throws Exception
     */

    public void operationExportSite(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The view page path for the HTML response; it is also passed to the POST check and the
        // error reporter.
        String viewPage = strings[34];

        AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
        
        // CHECK FOR PRIVILEGES
        if (adminRequest.getPrivilege().value() < Privilege.ADMINISTER.value()) {
            throw new AdminException(AdminRestLogCode.AUTH_FAIL_PRIVILEGES.message());
        }

        // When postOnlyOperation returns false the method stops at once and does nothing further;
        // the export runs only when it returns true.
        if (!AdminMacros.postOnlyOperation(request, response, getServletContext(), viewPage, null))
            return;

        try {
            // GET ALL THE NECESSARY PARAMETERS
        	ExportFormat exportFormat = ExportFormat.ZIP;
            // The export directory parameter is optional; null is handed to exportSite, and the
            // location reported then becomes a URL instead of a file path.
            String exportDirPath = RequestUtil.getParameterIgnoreCase(strings[26], request);

            String exportFileName = siteManager.exportSite(exportFormat, exportDirPath);
            String resolvedExportPath = null;
            
            if (exportFormat.equals(ExportFormat.ZIP)) {
                // With a directory, the result is the canonical file path, so a directory given as
                // /data/x/../exp with file name site.zip is reported as /data/exp/site.zip.
                // Without one, the location is the fully qualified base URL, a fixed table entry
                // and the file name.
                if (exportDirPath != null)
                    resolvedExportPath = new File(exportDirPath + File.separator + exportFileName).getCanonicalPath();
                else
                    resolvedExportPath = adminRequest.getFQBaseURL() + strings[33] + exportFileName;
            }

            // JSON and PJSON return a one-entry map holding the location; other formats forward to
            // the view page with the location stored in a request attribute.
            switch (adminRequest.getResponseFormat()) {
                case PJSON:
                case JSON:
                    Map<String, String> responseValues = new HashMap<String, String>();

                    responseValues.put(strings[26], resolvedExportPath);

                    AdminMacros.setJSONResponseSuccess(responseValues, request);

                    return;
                default:
                    
                    request.setAttribute(RequestScopeAttributes.EXPORT_LOCATION, resolvedExportPath);
                    
                    getServletContext().getRequestDispatcher(viewPage).forward(request, response);
                    break;
            }

            return;
        } catch (AdminException adminException) {
            // Only AdminException is caught here; any other exception leaves the method and is
            // wrapped by service.
            adminRequest.addMessage(adminException.getMessage());

            if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPage))
                return;
        }
    }
    
    /**
     * 
     * Imports a site from the given location. Requires the administer
     * privilege and a POST request.
     * 
     * @param request
     *            HttpServletRequest to get request parameters.
     * @param response
     *            HttpServletResponse to set response parameters.
     * @throws Exception
     */

    public void operationImportSite(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The flag is copied so the message loop in the catch below behaves the same throughout
        // this call.
        boolean controlFlag = SiteServlet.controlFlag;
        // View page path used for the HTML result, the POST check and error reporting.
        String viewPage = strings[25];
        ImportSiteOpResult report = null;

        AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
        
        // CHECK FOR PRIVILEGES
        if (adminRequest.getPrivilege().value() < Privilege.ADMINISTER.value()) {
            throw new AdminException(AdminRestLogCode.AUTH_FAIL_PRIVILEGES.message());
        }

        if (!AdminMacros.postOnlyOperation(request, response, getServletContext(), viewPage, null))
            return;

        try {
            // GET ALL THE NECESSARY PARAMETERS
            String exportDirPath = RequestUtil.getRequiredParameterIgnoreCase(strings[26], request);
            
            // IMPORT THE SITE
            report = SiteManager.getInstance().importSite(exportDirPath);

            switch (adminRequest.getResponseFormat()) {
                case PJSON:
                case JSON:
                    Map<String, JSONObject> responseValuesJson = new HashMap<String, JSONObject>();

                    // The whole report goes into the JSON response under one key through its
                    // toJSON form.
                    responseValuesJson.put(strings[27], report.toJSON());
                    AdminMacros.setJSONResponseSuccess(responseValuesJson, request);

                    return;
                default:
                    /*
                     * Stash the import results inside a request attribute
                     * for the view page.
                     */
                    request.setAttribute(RequestScopeAttributes.IMPORT_OP_RESULTS, report);
                    getServletContext().getRequestDispatcher(viewPage).forward(request, response);
                    break;
            }

            return;
        } catch (ImportOpException e) {
            // An ImportOpException produces up to three kinds of messages in this order: its
            // cause, its rollback message if any, and the message of each result in its report.
            // When controlFlag is true only the first report result is added.
            adminRequest.addMessage(e.getCause().getMessage());
            
            if (null != e.getRollback()) {
            	adminRequest.addMessage(e.getRollback().getMessage());
            }
            
            if (null != e.getReport()) {
	            Iterator<ImportOpMsg> it = e.getReport().getResults().iterator();
	            while (it.hasNext()) {
	            	ImportOpMsg msg = it.next();
	            	adminRequest.addMessage(msg.getMessage());
	            	if (controlFlag)
	            		break;
	            }
            }

            if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPage))
                return;
        }
    }


    /**
     * Returns the server's public key and modulus, as JSON or through a view page. The array from
     * getPublicAndModulus holds the key at index 0 and the modulus at index 1, the same layout
     * createSite relies on.
     */
    private void sendPublicKey(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String viewPage = strings[108];

        AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

        // GET THE PUBLIC KEY AND MODULUS
        String[] keys = siteManager.getPublicAndModulus();

        try {
            switch (adminRequest.getResponseFormat()) {
                case PJSON:
                case JSON:
                    JSONObject json = new JSONObject();
                    // An empty or null key array leaves the JSON object empty instead of failing
                    // the request.
                    if (keys != null && keys.length > 0) {
                        json.put(strings[11], keys[0]);
                        json.put(strings[19], keys[1]);
                    }

                    /*
                     * Stash the key JSON representation inside a request
                     * attribute for rendering into the response.
                     */
                    request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, json);
                    return;
                default:
                    // The HTML path requires keys; without them an AdminException is thrown and
                    // reported through the catch below.
                    if (keys != null && keys.length > 0) {

                        request.setAttribute(RequestScopeAttributes.PUBLIC_KEY, keys[0]);
                        request.setAttribute(RequestScopeAttributes.MODULUS, keys[1]);
                        getServletContext().getRequestDispatcher(viewPage).forward(request, response);
                    } else {
                    	throw new AdminException(AdminRestLogCode.UNABLE_TO_GET_PUBLIC_KEYS);
                    }
                    break;
            }

            return;
        } catch (AdminException adminException) {
            adminRequest.addMessage(adminException.getMessage());

            if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPage))
                return;
        }
    }

    /**
     * Issues a token. First it works out the HTTPS port to advertise, then applies the rules for
     * credentials sent in the query string, then tries header-based web adaptor authentication,
     * and finally authenticates a username and password.
     */
    private void generateToken(HttpServletRequest request, HttpServletResponse response) throws Exception {
    	boolean controlFlag = SiteServlet.controlFlag;
    	
        String viewPage = strings[45];

        AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
        
        // The port of the SSL connector configured for the web server under its home directory;
        // used when the request did not itself arrive over the protocol at strings[43].
        int sslPort = TomcatUtil.getSSLConnectorPort(PathFinder.getWebServerHomeDir(false));

        int port = -1;
        // A request carrying this header names a web adaptor, which must be registered with the
        // system manager or the call fails with an exception.
        String webAdaptorUrl = request.getHeader(strings[55]);
        portLookup: {
            if (webAdaptorUrl != null) {
                WebAdaptor wa = SiteManager.getInstance().getSystemManager().getWebAdaptor(webAdaptorUrl);
                if (wa == null) {
                    throw new Exception(strings[56]);
                }

                webAdaptorPort: {
                    // When the request URL starts with the protocol at strings[43], its own port
                    // is used, with 443 when the URL has none. Otherwise a positive HTTPS port
                    // registered for the web adaptor is used, and the port stays -1 if there is
                    // none.
                    if (adminRequest.getFQRequestURL().toLowerCase().startsWith(strings[43])) {
                        URL originalURL = new URL(adminRequest.getFQRequestURL());

                        port = originalURL.getPort() == -1 ? 443 : originalURL.getPort();
                        if (!controlFlag)
                            break webAdaptorPort;
                    }

                    if (wa.getHttpsPort() > 0)
                        port = wa.getHttpsPort();
                }

                if (!controlFlag)
                    break portLookup;
            }

            // Without the web adaptor header the port comes from the request URL itself.
            String requestUrl = adminRequest.getFQRequestURL();
            URL url = new URL(requestUrl);

            if (url.getProtocol().equalsIgnoreCase(strings[43])) {
                port = url.getPort() == -1 ? 443 : url.getPort();
                if (!controlFlag)
                    break portLookup;
            }

            // For a plain request on the default port or port 80, 443 is advertised if an SSL
            // connector exists, else -1. On any other explicit port the connector port is returned
            // as is; for example a request on port 8080 with a connector on 8443 yields 8443.
            if (url.getPort() == -1 || url.getPort() == 80) {
                port = sslPort > 0 ? 443 : -1;
                if (controlFlag)
                    port = sslPort;
            } else
                port = sslPort;
        }

        // The JSON holds a boolean and, only when a port was found, the port number; it is handed
        // to postOnlyOperation so that method can include it when it answers the request itself.
        JSONObject jsonObj = new JSONObject();
        if (port > 0) {
            jsonObj.put(strings[58], true);
            jsonObj.put(strings[49], port);
            if (controlFlag)
				jsonObj.put(strings[58], false);
        } else {
            jsonObj.put(strings[58], false);
        }

        /*
         * Simply set the return JSON response as attribute in case an internal
         * operation encounters an error.
         */
        Map<String, JSONObject> responseMap = new HashMap<String, JSONObject>();
        responseMap.put(strings[47], jsonObj);

        // Check if the caller is passing credentials in the query string; if so,
        // the token manager configuration decides whether this is allowed
        String queryString = request.getQueryString();
        boolean credentialsInQueryString = false;

        if (queryString != null && queryString.length() > 0) {
            if (queryString.contains(strings[23]) || queryString.contains(strings[13]))
                credentialsInQueryString = true;
        }
        boolean tokenConfigAllowsQueryString = false;
        Map<String, String> configMap = null;
        // The token manager configuration is consulted only when credentials appear in the query
        // string and the method equals strings[32]. Boolean.parseBoolean treats a missing or
        // non-true value as false.
        if (credentialsInQueryString && request.getMethod().equalsIgnoreCase(strings[32])) {
            configMap = (siteManager.getConfigStore().getTokenManagerConfig().getAllProperties());
            if (configMap.containsKey(strings[41]))
                tokenConfigAllowsQueryString = Boolean.parseBoolean(configMap.get(strings[41]));
        }

        boolean isQueryStringAccessAllowed = tokenConfigAllowsQueryString;

        // When query-string use is not allowed, the POST check runs first, and credentials in the
        // query string then require a second configuration key set to true before the request may
        // continue.
        if (!isQueryStringAccessAllowed) {

            if (!AdminMacros.postOnlyOperation(request, response, getServletContext(), viewPage, responseMap))
                return;

            if (credentialsInQueryString) {
                if (configMap == null)
                    configMap = siteManager.getConfigStore().getTokenManagerConfig().getAllProperties();

                if (configMap == null) {
                    if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPage))
                        return;
                }

                // Boolean.valueOf yields false for null or any text other than true ignoring case,
                // so an absent key means the feature is off.
                String configFlag = configMap.get(strings[50]);
                boolean configFlagEnabled = false;
                try {
                    configFlagEnabled = Boolean.valueOf(configFlag);
                } catch (Exception e) {
                    // Defaults to false
                }
                if (!configFlagEnabled) {
                    adminRequest.addMessage(strings[54]);
                    if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPage))
                        return;
                }
            }
        }

        try {
            // Both a client header and an id header, with a JSON or PJSON response, select
            // header-based authentication; the id header has a second name at strings[57] that is
            // tried when the first is absent.
            String clientHeaderValue = RequestUtil.getHeaderIgnoreCase(strings[52], request);
            String idHeaderValue = RequestUtil.getHeaderIgnoreCase(strings[46], request);
            if (idHeaderValue == null)
                idHeaderValue = RequestUtil.getHeaderIgnoreCase(strings[57], request);

            // Web adaptor authentication through request headers
            if (clientHeaderValue != null && idHeaderValue != null 
                    && (adminRequest.getResponseFormat() == ResponseFormat.JSON || adminRequest.getResponseFormat() == ResponseFormat.PJSON)) {
                try {
                    // The token is issued only when the web adaptor check names a user; it uses
                    // the fixed client type, the header id, the logged-in user and the expiration
                    // parameter or the default entry when it is absent.
                    if (adminRequest.checkWebAdapterAuth(request, siteManager.getSecurityManager()).username != null) {

                        TokenParams tokenParams = new TokenParams();
                        tokenParams.setClient(strings[57]);
                        tokenParams.setId(idHeaderValue);
                        tokenParams.setUsername(adminRequest.getLoggedInUser());

                        String expiration = RequestUtil.getParameterIgnoreCase(strings[53], request);
                        if (expiration == null)
                            expiration = strings[38];
                        tokenParams.setExpires(expiration);

                        Token token = SiteManager.getInstance().getAdminTokenManager().generateToken(tokenParams);

                        request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, token.toJSON());

                        return;
                    }
                } catch (Exception e) {
                    // Any failure in the header path is reported with a fixed prefix and the
                    // exception text. When the check names no user, nothing is added and the
                    // method goes on to password authentication below.
                    adminRequest.addMessage(strings[39] + e.getLocalizedMessage());

                    if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPage))
                        return;
                }
            }

            String username = RequestUtil.getRequiredParameterIgnoreCase(strings[23], request);
            String password = RequestUtil.getRequiredParameterIgnoreCase(strings[13], request);
            String client = RequestUtil.getParameterIgnoreCase(strings[51], request);
            String clientParam = RequestUtil.getParameterIgnoreCase(strings[44], request);
            String expiration = RequestUtil.getParameterIgnoreCase(strings[53], request);

            String id = null;
            // A combined client parameter sets both client type and id. A value starting with the
            // strings[37] prefix takes everything after its first three characters as the id, the
            // strings[40] prefix takes everything after four, an exact strings[42] match uses the
            // caller's remote address, and any other value is rejected.
            if (clientParam != null) {
                if (clientParam.toLowerCase().startsWith(strings[37])) {
                    client = strings[48];
                    id = clientParam.substring(3);
                } else {
                    if (clientParam.toLowerCase().startsWith(strings[40])) {
                        client = strings[46];
                        id = clientParam.substring(4);
                    } else {
                        if (clientParam.equalsIgnoreCase(strings[42])) {
                            client = strings[42];
                            id = request.getRemoteAddr();
                        } else {
                            throw new Exception(AdminRestLogCode.CLIENT_TYPE_ID_INVALID.message());
                        }
                    }
                }

            } else {
                // Without the combined parameter, the client parameter picks which required
                // parameter supplies the id, or the remote address for strings[42]. When no client
                // is given, the id comes from the strings[46] parameter and client stays null.
                if (client != null) {
                    if (client.equalsIgnoreCase(strings[46])) {
                        id = RequestUtil.getRequiredParameterIgnoreCase(strings[46], request);
                    } else {
                        if (client.equalsIgnoreCase(strings[48])) {
                            id = RequestUtil.getRequiredParameterIgnoreCase(strings[48], request);
                        } else {
                            if (client.equalsIgnoreCase(strings[42])) {
                                id = request.getRemoteAddr();
                            } else {
                                throw new Exception(AdminRestLogCode.CLIENT_TYPE_ID_INVALID.message());
                            }
                        }
                    }
                } else {
                    id = RequestUtil.getRequiredParameterIgnoreCase(strings[46], request);
                }
            }

            try {
                // The expiration is only checked for being a whole number and is passed on as
                // text; for example 60 passes and 1h fails. That failure is a plain Exception, so
                // the AdminException catch below does not handle it and service wraps it.
                if (expiration != null)
                    Long.parseLong(expiration);
            } catch (NumberFormatException nfe) {
                throw new Exception(AdminRestLogCode.EXPIRATION_TIME_INVALID.message());
            }

            // Sends any messages queued by the required-parameter lookups above before credentials
            // are checked.
            if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPage))
                return;

            SiteSecurityManager securityManager = siteManager.getSecurityManager();
            ConfigStore configStore = securityManager.getConfigStore();
            SecurityConfig securityConfig = securityManager.getSecurityConfig();

            boolean pwdOK = false;
            /*
             * With web adaptor authentication, direct requests are only
             * accepted for the site credentials unless direct access is allowed.
             */
            if (securityConfig.getAuthMode() == AuthenticationMode.WEB_ADAPTOR_AUTHENTICATION) {
                // In web adaptor authentication mode a direct request proceeds only if direct
                // access is allowed, the request came through a web adaptor, or the pair matches
                // the super user or the site credentials.
                if (securityConfig.isAllowDirectAccess() || adminRequest.isWebAdaptorRequest() || configStore.validateSuperUser(username, password) || configStore.validateSiteCredentials(username, password)) {
                    pwdOK = true;
                }

                if (!pwdOK) {
                    // A refused name equal to the super user name or the site key gets the
                    // invalid-credentials message, and it is queued before the web-adaptor-only
                    // message so it is sent first.
                    if (securityManager.getSuperUserName().equalsIgnoreCase(username) || 
                            configStore.getSiteKey().equalsIgnoreCase(username)) {
                        adminRequest.addMessage(AdminRestLogCode.INVALID_CREDENTIALS.message());

                        if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPage))
                            return;
                    }
                    adminRequest.addMessage(AgsadminLogCode.WEB_ADAPTOR_AUTH_ONLY.message());

                    if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPage))
                        return;
                }
            }

            Token token = securityManager.generateToken(username, password, client, id, expiration);
            /*
             * If user provided wrong credentials, generateToken() will return
             * null.
             */
            if (token == null) {
                adminRequest.addMessage(AdminRestLogCode.INVALID_CREDENTIALS.message());
                if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPage))
                    return;
            }

            String format = RequestUtil.getParameterIgnoreCase("", request);
            ResponseFormat responseFormat = null;
            if (format != null)
                responseFormat = ResponseFormat.valueOf(StringUtil.normalize(format, StringUtil.UPPER));

            // With no format parameter, the bare token string is written directly as the body with
            // the content type at strings[36].
            if (responseFormat == null) {
                response.setContentType(strings[36]);
                response.getWriter().write(token.getTokenString());
            } else {
                switch (responseFormat) {
                    case PJSON:
                    case JSON:
                        request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, token.toJSON());
                        return;
                    default:
                        request.setAttribute(RequestScopeAttributes.TOKEN, token);
                        getServletContext().getRequestDispatcher(viewPage).forward(request, response);
                        return;
                }
            }
            return;
        } catch (AdminException adminException) {
            adminRequest.addMessage(adminException.getMessage());
            // The HTTP error code carried by the exception is set on the AdminRequest together
            // with its message before the messages are sent.
            adminRequest.setResponseErrorCode(adminException.getHttpErrorCode());

            if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPage))
                return;
        }
    }

    private static JSONObject postCredentials(String urlString, String siteUser, String sitePassword) throws Exception {
        Map<String, String> credsMap = new HashMap<String, String>();
        credsMap.put(strings[23], siteUser);
        credsMap.put(strings[13], sitePassword);

        String url = null;
        int loc = urlString.lastIndexOf('/');

        if (loc > -1)
            url = urlString.substring(0, loc);
        else
            url = urlString;

        try {
            return HttpUtil.postPropsToURL(url + strings[35], credsMap, null, null);
        } catch (Exception e) {
            throw e;
        }
    }

    private void joinSite(HttpServletRequest request, HttpServletResponse response) throws Exception {
    	boolean controlFlag = SiteServlet.controlFlag;
    	
        // View page path shared by the HTML response, the POST check and the error reports.
        String viewPage = strings[28];

        AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

        // Validating the connection by checking if the information provided is accurate
        Map<String, Object> clusterMap = null;
        // Before joining, a non-HTML request whose method equals strings[32] is checked against
        // the remote site: the URL must answer, the credentials must yield an auth value, and the
        // site's cluster names are gathered for the response.
        if (request.getMethod().equalsIgnoreCase(strings[32]) && adminRequest.getResponseFormat() != ResponseFormat.HTML) {
            try {
                String siteUrl = RequestUtil.getRequiredParameterIgnoreCase(strings[30], request);
                String siteUser = RequestUtil.getRequiredParameterIgnoreCase(strings[23], request);
                String sitePassword = RequestUtil.getRequiredParameterIgnoreCase(strings[13], request);

                if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPage))
                    return;

                // Trying to get a response
                boolean urlAlive = HttpUtil.isURLAlive(siteUrl);

                if (!urlAlive)
                    throw new Exception(AgsadminLogCode.ADMIN_URL_INACCESSIBLE.params(new Object[]{siteUrl}).message());

                JSONObject jsonObj = postCredentials(siteUrl, siteUser, sitePassword);

                String authValue = jsonObj.optString(strings[29]);
                // The reply counts as a failed login if its text contains the entry this servlet
                // uses as the key of its own error bodies, or if the auth value is missing or
                // empty.
                if (jsonObj.toString().contains(strings[31]) || authValue == null || authValue.length() == 0)
                    throw new Exception(AgsadminLogCode.INV_LOGIN.params(new Object[]{siteUrl}).message());

                Map<String, String> props = new HashMap<String, String>();
                props.put(strings[29], authValue);

                // The auth value is posted to the site URL followed by Cluster.CLUSTERS, and the
                // cluster list is read from the reply under the same key.
                JSONObject outJsonObj = HttpUtil.postPropsToURL(siteUrl + "" + Cluster.CLUSTERS, props, null, null);

                JSONArray clusters = new JSONArray();
                if (outJsonObj != null) {
                    JSONArray clusterJsonArray = outJsonObj.getJSONArray(Cluster.CLUSTERS);
                    // Collects each cluster's name as text; with controlFlag true only the first
                    // is taken and the branch below then fails the check.
                    for (int index = 0; index < clusterJsonArray.length(); index++) {
                        clusters.put(clusterJsonArray.getJSONObject(index).get(Cluster.CLUSTER_NAME).toString());
                        if (controlFlag)
							break;
                    }
                } else {
                    throw new Exception(AgsadminLogCode.ADMIN_URL_INACCESSIBLE.params(new Object[]{siteUrl}).message());
                }
                // The map nests the names as clusters to clusterName to the name list, so a remote
                // site with clusters A and B gives the names A and B under that path.
                if (!controlFlag) {
					clusterMap = new HashMap<String, Object>();
					clusterMap.put(Cluster.CLUSTERS, new JSONObject().put(Cluster.CLUSTER_NAME, clusters));
				} else {
					throw new Exception(AgsadminLogCode.ADMIN_URL_INACCESSIBLE.params(new Object[]{siteUrl}).message());
				}

            } catch (Exception e) {
                // Any failure of the remote check, including network errors, is reported as a
                // message and sent if any messages exist.
                adminRequest.addMessage(e.getMessage());

                if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPage))
                    return;
            }

        }

        // The cluster map built above, or null, is given to postOnlyOperation so it can be
        // included when that method answers the request.
        if (!AdminMacros.postOnlyOperation(request, response, getServletContext(), viewPage, clusterMap))
            return;

        Map<String, Integer> responseValues = null;
        try {
            String siteUrl = RequestUtil.getRequiredParameterIgnoreCase(strings[30], request);
            String siteUser = RequestUtil.getRequiredParameterIgnoreCase(strings[23], request);
            String sitePassword = RequestUtil.getRequiredParameterIgnoreCase(strings[13], request);

            if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPage))
                return;

            // The new site URL is the request URL without its last segment, so a request to
            // .../admin/joinSite gives .../admin.
            int loc = adminRequest.getFQRequestURL().lastIndexOf('/');
            String newSiteUrl = adminRequest.getFQRequestURL().substring(0, loc);

            WebServerState serverState = siteManager.joinSite(siteUrl, siteUser, sitePassword, newSiteUrl);

            // IF THE SERVER IS STILL STARTING, TELL THE CLIENT TO RETRY LATER
            if (serverState == WebServerState.STARTING) {
                responseValues = new HashMap<String, Integer>();
                responseValues.put(strings[14], 30);
            }
        } catch (AdminException adminException) {
            adminRequest.addMessage(adminException.getMessage());

            if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPage))
                return;
        }

        // HTML clients are redirected to the parent resource; other formats get a success JSON
        // with the optional values.
        if (adminRequest.getResponseFormat() == ResponseFormat.HTML)
            AdminMacros.redirectToParent(request, response);
        else
            AdminMacros.setJSONResponseSuccess(responseValues, request);
    }

    private void deleteSite(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String viewPage = strings[3];

        AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

        // A caller who is not a logged-in administrator gets the resource reported as not found
        // rather than as forbidden.
        if (!adminRequest.isLoggedInAdmin())
            AdminMacros.throwResourceNotFoundException(strings[7]);

        if (!AdminMacros.postOnlyOperation(request, response, getServletContext(), viewPage, null))
            return;

        try {
            // The site is deleted first, and then three requests go to the Tomcat controller in a
            // fixed order, each with the same second argument and the response format name. An
            // AdminException at any step skips the steps after it.
            siteManager.deleteSite();
            
            // Grab tomcat controller instance
            TomcatController controller = TomcatControllerFactory.getInstance();

            controller.processRequest(strings[5], strings[2], adminRequest.getResponseFormat().toString());

            controller.processRequest(strings[4], strings[2], adminRequest.getResponseFormat().toString());
            
            controller.processRequest(strings[6], strings[2], adminRequest.getResponseFormat().toString());

            // Reset the admin token cookie
            AdminMacros.resetAdminTokenCookie(request, response);
        } catch (AdminException adminException) {
            adminRequest.addMessage(adminException.getMessage());

            if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPage))
                return;
        }

        if (adminRequest.getResponseFormat() == ResponseFormat.HTML)
            AdminMacros.redirectToParent(request, response);
        else
            AdminMacros.setJSONResponseSuccess(null, request);
    }

    
    private void createSite(HttpServletRequest request, HttpServletResponse response) throws Exception {
    	boolean controlFlag = SiteServlet.controlFlag;
    	
        String viewPage = strings[10];

        AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

        // The optional key and modulus sent by the client are compared with the server's only when
        // both are present and non-empty.
        String clientPublicKey = RequestUtil.getParameterIgnoreCase(strings[11], request);
        String clientModulus = RequestUtil.getParameterIgnoreCase(strings[19], request);

        // Verify the public key and modulus sent by the client
        if ((clientPublicKey != null) && (clientModulus != null)) {
            if (clientPublicKey.length() > 0 && clientModulus.length() > 0) {
                String[] keys = siteManager.getPublicAndModulus();
                // Fewer than two server keys makes the site manager reinitialize before the
                // request fails. Mismatched keys, compared ignoring case, fail with the same
                // message. Both are plain Exceptions that leave this method.
                if (keys.length < 2) {
                    siteManager.reinitialize();
                    throw new Exception(strings[20]);
                }

                String publicKey = keys[0];
                String modulus = keys[1];

                if (!publicKey.equalsIgnoreCase(clientPublicKey) || !modulus.equalsIgnoreCase(clientModulus)) {
                    throw new Exception(strings[20]);
                }
            }
        }

        // ONLY PROCESS THE SERVER DIRS AND CONNECTION PARAMS IF THIS
        // REQUEST IS NOT AN HTML CLIENT REQUEST
        Map<String, JSONObject> responseMap = null;
        // Non-HTML requests get suggested defaults for the creation form: the public server
        // directories, the default configuration store connection, and a default cluster using TCP
        // on the first cluster port with the local host, upper-cased, as its only machine.
        if (adminRequest.getResponseFormat() != ResponseFormat.HTML) {
            ServerDirectory[] serverDirectories = siteManager.getPublicServerDirs(null, false);

            ConfigStoreConnection connection = ConfigStoreFactory.getDefaultConnection(false);

            // DEFAULT CLUSTER PROPERTIES
            String defaultClusterName = strings[8];
            Cluster cluster = new Cluster(defaultClusterName);
            ClusterProtocol clusterProperties = new ClusterProtocol(ClusterProtocolType.TCP);
            clusterProperties.setTCPClusterPort(ClusterManager.FIRST_CLUSTER_PORT);
            cluster.setProtocol(clusterProperties);
            String defaultClusterMachineName = AGSIPUtil.getFQLocalHost();
            cluster.addMachine(defaultClusterMachineName.toUpperCase());

            responseMap = new HashMap<String, JSONObject>();
            responseMap.put(strings[1], ServerDirectory.toJSON(serverDirectories));
            responseMap.put(strings[17], ConfigStoreConnection.toJSON(connection));
            responseMap.put(strings[15], Cluster.toJSON(cluster));
        }

        // The defaults are given to postOnlyOperation so it can return them when it answers the
        // request itself; creation continues only when it returns true.
        if (!AdminMacros.postOnlyOperation(request, response, getServletContext(), viewPage, responseMap))
            return;
        else 
	        try {
	            // Username and password are required, then checked by Validator; a failed check
	            // throws AdminException, which the catch below turns into a message.
	            String username = RequestUtil.getRequiredParameterIgnoreCase(strings[23], request);
	            String password = RequestUtil.getRequiredParameterIgnoreCase(strings[13], request);

	            // VALIDATE THE USERNAME AND PASSWORD
	            if (!Validator.validateUsername(username))
	                throw new AdminException(AgsadminLogCode.INVALID_USERNAME);

	            if (!Validator.validatePassword(password))
	                throw new AdminException(AgsadminLogCode.INVALID_PASSWORD);

	            User user = new User(username, password);

	            if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPage))
	                return;

	            // CHECK IF THE CONFIGURATION STORE IS PRESENT; THIS DATA IS NOT
	            // REQUIRED
	            ConfigStoreConnection connection = null;
	            // The configuration store, server directory, cluster and log settings are
	            // optional; an absent or empty parameter leaves each one null for the site manager
	            // to handle.
	            String storesConfigString = RequestUtil.getParameterIgnoreCase(strings[17], request);
	            if ((storesConfigString != null) && !storesConfigString.equals("")) {
	                connection = ConfigStoreConnection.fromJSONString(storesConfigString);
	            }

	            // IF SERVER DIRECTORIES JSON HAS BEEN SENT BUILD A SERVER DIRECTORY ARRAY
	            ServerDirectory[] serverDirectoryArray = buildSrvDirArrayFromRequest(request);

	            Cluster cluster = null;
	            String clusterStr = RequestUtil.getParameterIgnoreCase(Cluster.CLUSTER, request);
	            if ((clusterStr != null) && !clusterStr.equals("")) {
	                cluster = Cluster.fromJSONString(clusterStr);
	            }

	            LogConfig logConfig = null;
	            String logConfigStr = RequestUtil.getParameterIgnoreCase(strings[12], request);
	            if ((logConfigStr != null) && !logConfigStr.equals("")) {
	                logConfig = LogConfig.fromJSONString(logConfigStr);
	            }

	            String type = RequestUtil.getParameterIgnoreCase(strings[18], request);
	            if ((type == null) || (type.equalsIgnoreCase(strings[21]))) {
	                type = strings[21];
	            } else if (type.equalsIgnoreCase(strings[24]) || type.equalsIgnoreCase(strings[22])) {
	                type = strings[24];
	            }

	            // The site URL is the request URL without its last segment, the same rule joinSite
	            // uses.
	            String siteUrl = adminRequest.getFQRequestURL();

	            int loc = siteUrl.lastIndexOf('/');
	            siteUrl = adminRequest.getFQRequestURL().substring(0, loc);

	            String fqLocalHost = AGSIPUtil.getFQLocalHost();
	            hostReplacement: {
	                // String.replace swaps every occurrence of the strings[16] entry for the fully
	                // qualified local host name. Only when that entry is absent and the server
	                // runs on a cloud host is the URL host itself replaced by that name, again at
	                // every occurrence in the text.
	                if (siteUrl.contains(strings[16])) {
	                	siteUrl = siteUrl.replace(strings[16], fqLocalHost);
	                	if (!controlFlag)
	                		break hostReplacement;
	                }

					if (AGSIPUtil.isRunningOnCloud())
					{
						URL adminUrl = new URL(siteUrl);
						siteUrl = siteUrl.replace(adminUrl.getHost(), fqLocalHost);
					}
	            }

	            boolean isAsync = false;
	            // The async flag is read only when the parameter is present, and the Boolean
	            // constructor gives true only for the text true ignoring case.
	            if (RequestUtil.getParameterIgnoreCase(strings[9], request) != null)
	                isAsync = new Boolean(RequestUtil.getParameterIgnoreCase(strings[9], request)).booleanValue();
	            

	            // Asynchronous creation returns a task id through AdminMacros; synchronous
	            // creation returns the server state, and STARTING adds the strings[14] key with
	            // value 30 before the HTML redirect or JSON success.
	            if (isAsync) {
	                String taskId = siteManager.createNewSiteAsync(user, siteUrl, connection, serverDirectoryArray, cluster, logConfig);
	                AdminMacros.returnAsyncResponse(adminRequest.getResponseFormat(), getServletContext(), request, response, taskId);
	            } else {
	                WebServerState serverState = siteManager.createNewSite(user, siteUrl, connection, serverDirectoryArray, cluster, logConfig);
	                // Add a retry hint while the server is still starting
	                Map<String, Integer> responseValues = null;
	                if (serverState != null && serverState == WebServerState.STARTING) {
	                    responseValues = new HashMap<String, Integer>();
	                    responseValues.put(strings[14], 30);
	                }

	                if (adminRequest.getResponseFormat() == ResponseFormat.HTML) 
	                	AdminMacros.redirectToParent(request, response);
	                else 
	                	AdminMacros.setJSONResponseSuccess(responseValues, request);
	            }

	            return;
	        } catch (AdminException adminException) {
	            // Validation and creation failures of type AdminException become messages; other
	            // exceptions leave the method and service wraps them.
	            adminRequest.addMessage(adminException.getMessage());

	            if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPage))
	                return;
	        }
    }

    /**
     * Builds the directories for site creation: the submitted directories in request order,
     * followed by the private directories the site manager derives from the submitted system
     * directory. Returns null when the parameter is absent or empty, which createSite passes on
     * unchanged.
     */
    public static ServerDirectory[] buildSrvDirArrayFromRequest(HttpServletRequest request) throws Exception {
    	boolean controlFlag = SiteServlet.controlFlag;

        /*
         * BUILD THE ARRAY OF SERVER DIRECTORIES THAT WILL BE USED TO CREATE THE
         * SITE
         */
        String serverDirectoryStr = RequestUtil.getParameterIgnoreCase(strings[1], request);
        if ((serverDirectoryStr == null) || serverDirectoryStr.equals("")) {
            return (null);
        }

        // The parameter holds a JSON object whose array sits under the same key as the parameter
        // name, and each array element is parsed as a separate directory.
        JSONObject jsonObj = new JSONObject(serverDirectoryStr);
        JSONArray srvDirArrayJSON = jsonObj.getJSONArray(strings[1]);

        ServerDirectory[] userServerDirArray = new ServerDirectory[srvDirArrayJSON.length()];

        for (int index = 0; index < srvDirArrayJSON.length(); index++) {
            userServerDirArray[index] = ServerDirectory.fromJSONString(srvDirArrayJSON.getString(index));
            if (controlFlag)
				break;
        }

		/*
		 * Find the path of the system directory among the submitted directories.
		 */

		String systemDirPath = null;
		// When controlFlag is false the loop visits every directory, so the last SYSTEM directory
		// in the list wins. With none, the path stays null for getPrivateServerDirs.
		for (ServerDirectory dir : userServerDirArray) {
			if (dir.getDirectoryType() == ServerDirectoryType.SYSTEM) systemDirPath = dir.getDirectoryPath();
			if (controlFlag)
				break;
		}

		// APPEND THE SYSTEM PRIVATE SERVER DIRECTORIES
		SiteManager siteManager = SiteManager.getInstance();
		List<ServerDirectory> privateServerDirs = SiteManager.getPrivateServerDirs(systemDirPath, true);

		// The result holds the submitted directories first and the private ones after them; for
		// example three submitted and two private give a length of five, with the private ones at
		// indices 3 and 4.
		ServerDirectory[] allServerDirectories = new ServerDirectory[srvDirArrayJSON.length() + privateServerDirs.size()];
		System.arraycopy(userServerDirArray, 0, allServerDirectories, 0, userServerDirArray.length);

		ServerDirectory[] privateServerDirectories = privateServerDirs.toArray(new ServerDirectory[0]);
		System.arraycopy(privateServerDirectories, 0, allServerDirectories, userServerDirArray.length, privateServerDirs.size());

		return allServerDirectories;

	}
}
