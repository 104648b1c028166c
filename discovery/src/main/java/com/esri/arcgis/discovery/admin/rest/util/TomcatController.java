/*
 * Starts, stops or reloads a web application context in the Tomcat server running in the same JVM.
 * init finds the first registered MBean server, reads the Catalina Server object through a JMX
 * attribute, and keeps the default host of the named service's engine. processRequest looks up
 * contexts on that host, so it needs init to have run first. Every service name, action keyword
 * and message fragment comes from decode, run once in the static initializer before any instance
 * exists.
 */
package com.esri.arcgis.discovery.admin.rest.util;

import com.esri.arcgis.discovery.admin.rest.AdminRestLogCode;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathFinder;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.servlet.ServletException;

import org.apache.catalina.Context;
import org.apache.catalina.Engine;
import org.apache.catalina.Host;
import org.apache.catalina.Server;

/*
 * Does a reload, start and stop of web applications
 * in the running Tomcat instance.
 */
public class TomcatController{

	private static final long serialVersionUID = 1L;

	private static final Logger logger;


	private Host host = null;
	private static final String serviceName;
	private static final String reloadAction;
	private static final String startAction;
	private static final String stopAction;
	public static final String CONTENT_TYPE_PLAIN = "";
	private static final String[] strings;

	/*
	 * Initialize the host from the running tomcat Server instance.
	 */
	public void init() throws Exception {
		// get(0) takes the first MBean server found; if none is registered, the empty list throws
		// IndexOutOfBoundsException out of init.
		MBeanServer server = MBeanServerFactory.findMBeanServer(null).get(0);
		ObjectName oname = new ObjectName(serviceName, strings[1],
				strings[2]);
		Server tomcatServer = (Server) server.getAttribute(oname, strings[0]);

		Engine engine = (Engine) tomcatServer.findService(serviceName).getContainer();
		// The engine's default host name selects the child container; findChild gives null when no
		// host has that name, and the check below turns that into an init failure.
		host= (Host)engine.findChild(engine.getDefaultHost());


		if(host == null){
			throw new Exception(AdminRestLogCode.TOMCAT_CONTROLLER_CANNOT_BE_INITIALIZED.message());
		}

	}

	/**
	 * Returns a status text instead of throwing for most failures: any exception inside the try,
	 * including the missing-parameter ServletExceptions, is caught and turned into an error
	 * message built from the service, action and exception message.
	 */
	public String processRequest(final String service,final String action,final String contentType) throws Exception {

		String result = CONTENT_TYPE_PLAIN;

		try {
			if(action==null){
				logger.log(Level.WARNING,AdminRestLogCode.MISSING_REQUIRED_PARAMETER.params(strings[3]), new String[0]);
				throw new ServletException(AdminRestLogCode.MISSING_REQUIRED_PARAMETER.params(strings[3]).message());
			}
			if(service==null){
				logger.log(Level.WARNING,AdminRestLogCode.MISSING_REQUIRED_PARAMETER.params(strings[9]), new String[0]);
				throw new ServletException(AdminRestLogCode.MISSING_REQUIRED_PARAMETER.params(strings[9]).message());
			}

			logger.debug(strings[8] + service + strings[4] + action);

			 // The service string is used as the context name exactly as given; a name with no
			 // matching context gives null, and calling it in any action branch lands in the catch
			 // below.
			 Context cxt = (Context)host.findChild(service);


			// Actions are compared case-insensitively; an action matching none of the three leaves
			// result as CONTENT_TYPE_PLAIN and touches no context.
			if (reloadAction.equalsIgnoreCase(action)) {
				logger.debug(strings[11] +  service);

				// Only an available context is reloaded; an unavailable one is started instead.
				if (cxt.getAvailable()) {
					cxt.reload();
		        } else {
		            cxt.start();
		        }

				logger.debug(strings[15] +  service);
				result = strings[13]+ service;
			}
			else if (startAction.equalsIgnoreCase(action)) {
				logger.debug(strings[7] + service);
				cxt.start();

				logger.debug(strings[14] + service);

				result = strings[6] + service;
			}
			else if (stopAction.equalsIgnoreCase(action)) {

				logger.debug(strings[5] +  service);
				cxt.stop();
				logger.debug(strings[10] + service);
				result = strings[17] + service;
			}

		} catch (Exception e) {
			// The error text replaces any success text set earlier, with the exception message
			// appended after a single space.
			result = strings[16] + service + strings[12] + action
					+ " " + e.getMessage();
			logger.debug(result);
		}
		return result;
	}

	/*
	 * Decodes a string by XOR-ing each character with a repeating five-value key.
	 */
	private static String decode(String word) {
		// Each character is XORed with one of five masks chosen by index modulo 5, so index 5
		// reuses the mask of index 0; since XOR undoes itself, decoding a result again gives back
		// the input. The result is interned.
		char[] value = word.toCharArray();
		for (int index = 0; index < value.length; index++) {
			int mask;
			switch (index % 5) {
			case 0:
				mask = 51;
				break;
			case 1:
				mask = 13;
				break;
			case 2:
				mask = 52;
				break;
			case 3:
				mask = 106;
				break;
			default:
				mask = 80;
				break;
			}
			value[index] = (char) (value[index] ^ mask);
		}
		return new String(value).intern();
	}


	static{

		// Runs once at class load, so all decoded fields are set before init or processRequest can
		// read them; strings holds 18 entries, indexed 0 to 17 by those methods.
		stopAction = decode("");
		serviceName = decode("");
		startAction = decode("");
		reloadAction = decode("");

		String[] result = new String[18];
		result[0] = decode("");
		result[1] = decode("");
		result[2] = decode("");
		result[3] = decode("");
		result[4] = decode("");
		result[5] = decode("");
		result[6] = decode("");
		result[7] = decode("");
		result[8] = decode("");
		result[9] = decode("");
		result[10] = decode("");
		result[11] = decode("");
		result[12] = decode("");
		result[13] = decode("");
		result[14] = decode("");
		result[15] = decode("");
		result[16] = decode("");
		result[17] = decode("");
		strings = result;

		logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
	}
}
