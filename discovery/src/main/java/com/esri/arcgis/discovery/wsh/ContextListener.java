/*
 * At startup it loads a properties file named by a context init parameter, stores the lowercased
 * handler names as a context attribute, can create a shared StreamCloser, and tries to seed Cache
 * with a ServicesDirectory. At shutdown it stops the closer and clears and shuts down Cache. Setup
 * failures are printed and rethrown, which fails context start.
 */
package com.esri.arcgis.discovery.wsh;

import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.ejb.ServicesDirectory;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.StreamCloser;
import com.esri.arcgis.discovery.util.StringUtil;
import com.esri.arcgis.discovery.wsh.util.Cache;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * ContextListener is a ServletContextListener that is called when 
 * the application context is initialized and destroyed.
 */
public class ContextListener implements ServletContextListener {	
	public static final String HANDLER_PROP_FILE_PARAM = "com.esri.arcgis.discovery.wsh.HANDLER_PROP_FILE";
	public static final String WEB_HANDLER_SET = "WEB_HANDLER_SET";
	public static final String WEB_REQ_HANDLER_PROP = "IWebRequestHandler";
	public static final String USE_ASYNC_FILE_CLOSER = "USE_ASYNC_FILE_CLOSER";
	public static final String ASYNC_FILE_CLOSER_THREADS = "ASYNC_FILE_CLOSER_THREADS";
	/**
	 * This is static and shared. It stays null unless the properties enable the asynchronous
	 * closer.
	 */
	public static StreamCloser streamCloser = null;
	
	public void contextDestroyed(ServletContextEvent event) {
		if (streamCloser != null) {
			streamCloser.stop();
		}
		// Entries are cleared before Cache is shut down.
		Cache.clearAll();
		Cache.shutdown();
	}
	
	public void contextInitialized(ServletContextEvent event) {
		initializeHandler(event.getServletContext());
	}
	
	private void initializeHandler(ServletContext ctx) {
		try {			
			String filename = ctx.getInitParameter(HANDLER_PROP_FILE_PARAM);
			if (filename == null) {
				throw new Exception(WshLogCode.MISSING_HANDLER_PROP_FILE.params(HANDLER_PROP_FILE_PARAM).message());
			}

			InputStream inStream = FileUtil.getFileResourceAsStream(getClass(), filename);
			if (inStream == null) {
				throw new Exception(WshLogCode.MISSING_FILE.params(filename).message());
			}

			Properties props = new Properties();
			try {
				props.load(inStream);
			} finally {
				inStream.close();
			}
		
			String classes = props.getProperty(WEB_REQ_HANDLER_PROP);			
			// A missing IWebRequestHandler property leaves classes null, so split throws and the
			// outer catch rethrows it.
			String [] tokens = classes.split(",");		
			Set<String> webReqHandlerExtns = new HashSet<String>();
			for (String token : tokens) {
				token = token.trim();
				if (token.length() > 0) {
					// Blank tokens are dropped, and duplicates collapse after normalizing to
					// lowercase.
					webReqHandlerExtns.add(StringUtil.normalize(token, StringUtil.LOWER));
				}				
			}
			
			ctx.setAttribute(WEB_HANDLER_SET, webReqHandlerExtns);
			
			if (Boolean.parseBoolean(props.getProperty(USE_ASYNC_FILE_CLOSER))) {
				// The thread count is required once the closer is enabled, and a missing or
				// non-numeric value makes parseInt throw.
				int threads = Integer.parseInt(props.getProperty(ASYNC_FILE_CLOSER_THREADS));
				streamCloser = new StreamCloser(threads);
			}

			// Failures while building the directory are ignored here, and CatalogServlet.init
			// builds it later if Cache is still empty.
			try {
				AdminClient adminClient = new AdminClient();
				ServicesDirectory directory = Cache.getServicesDirectory();
				if (directory == null) {
					Map<String, Properties> clusterLookupInfos = adminClient.getClusterLookupInfos();
					directory = new ServicesDirectory(clusterLookupInfos);
					Cache.putServicesDirectory(directory);
				}
			}
			catch (Exception ignore) {}
			
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
}
