/*
 * Runs startup work when the servlet context starts: it resolves the local host name, writes a
 * process id file, loads the admin properties, may delete the stored config store connection,
 * applies saved site log settings and gives the lock manager a logger. The steps run in that
 * order, and any exception is wrapped in a RuntimeException that leaves the listener. Shutdown
 * does nothing.
 */
package com.esri.arcgis.discovery.admin.rest;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.logs.LogManager;
import com.esri.arcgis.discovery.admin.store.ConfigStoreConnection;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.LockManager;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ProcessUtil;

import java.io.InputStream;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class ContextListener implements ServletContextListener {

    /**
     * Context init parameter whose value is passed to FileUtil.getFileResourceAsStream as the
     * properties file to open.
     */
    public static final String ADMIN_PROP_FILE_PARAM = "com.esri.arcgis.discovery.AGSADMIN_PROPERTIES_FILE";
    /**
     * Servlet context attribute key under which the loaded Properties object is stored.
     */
    public static final String ADMIN_PROPS = "ADMIN_PROPS";

    @Override
    public void contextDestroyed(ServletContextEvent event) {
    }

    @Override
    public void contextInitialized(ServletContextEvent event) {

        InputStream istream = null;
        try {
            IPUtil.getFQLocalHost();
            ProcessUtil.writePidFile(null, PathFinder.getPidsDir(true));
            // Properties load before the config store check and log setup, so a missing properties
            // file throws before those steps run.
            loadAdminProperties(event);
            cleanupConfigStoreConnection(event);
            applySiteLogSettings();
            LockManager.initLogger(LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(),
                    PathFinder.getEtcDir(false),
                    PathFinder.getDefaultStatsDir()));
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
        finally {
            try {
                if ( istream != null )
                        istream.close();
            }
            catch (Exception e) {
                //ignore
            }
        }
    }

    /**
     * Returns normally only when the file opens and ResponseFormat.counter is 0: it then stores
     * the Properties under ADMIN_PROPS and calls AdminRequest.configureSecurity. A null stream or
     * a non-zero counter reaches the throw, whose message names the parameter value.
     */
    private void loadAdminProperties(ServletContextEvent event) throws Exception {
        InputStream istream = null;
        try {
            ServletContext ctx = event.getServletContext();

            String adminPropsFile = ctx.getInitParameter(ADMIN_PROP_FILE_PARAM);

            istream = FileUtil.getFileResourceAsStream(ContextListener.class, adminPropsFile);
            if ( istream != null ) {
                Properties adminProps = new Properties();
                adminProps.load(istream);
                ctx.setAttribute(ADMIN_PROPS, adminProps);
                if ( ResponseFormat.counter == 0 ) {
                    AdminRequest.configureSecurity(ctx);
                    return;
                }
            }
            throw new Exception(AdminRestLogCode.MISSING_ADMIN_PROPERTIES_FILE.params(adminPropsFile).message());
        }
        finally {
            if ( istream != null )
                istream.close();
        }
    }
    
    /**
     * Deletes the stored config store connection only when its status equals deletableStatus,
     * ignoring case. A null connection or status leaves it alone, and any exception is swallowed
     * so startup continues.
     */
    private void cleanupConfigStoreConnection(ServletContextEvent event) {
        try {
            ConfigStoreConnection csc = ConfigStoreFactory.getConfigStoreConnection();
            if ( csc != null ) {
                String status = csc.getStatus();
                if ( status != null && status.equalsIgnoreCase(deletableStatus) )
                    ConfigStoreFactory.deleteConfigStoreConnection();
            }
        }
        catch (Exception e) {
            //ignore
        }
    }
    /** Makes the saved log settings of the site, if there is one, those of the loggers here. */
    private void applySiteLogSettings() {
        try {
            if ( SiteManager.getInstance().isSiteConfigured() ) {
                new LogManager().applySiteLogSettings();
            }
        }
        catch (AdminException e) {
            // An AdminException here is only logged at debug level, so it does not stop startup.
            LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false),
                    PathFinder.getDefaultStatsDir()).debug(e);
        }
    }

    private static final String deletableStatus;

    static {
        // Decode the XOR-encoded status string once at class load.
        char[] charBuf = "".toCharArray();
        // The key repeats every five characters; index 7 takes 7 % 5 = 2, the 0x4E case.
        for (int i = 0; i < charBuf.length; i++) {
            switch (i % 5) {
            case 0: charBuf[i] ^= 0x15; break;
            case 1: charBuf[i] ^= 0xD; break;
            case 2: charBuf[i] ^= 0x4E; break;
            case 3: charBuf[i] ^= 0x1C; break;
            default: charBuf[i] ^= 0x21; break;
            }
        }
        deletableStatus = new String(charBuf).intern();
    }

}
