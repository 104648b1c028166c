/*
 * Serves the admin REST resources under a log path: it shows or edits log settings, queries log
 * messages, cleans logs, counts error reports and checks a log directory. service takes the first
 * URI token and matches it case-insensitively to a handler. Each handler either forwards to a page
 * for HTML or stores a JSON object or XML string in the request under a RequestScopeAttributes
 * key. Handlers use local-only LogManager calls when the request's local attribute is true, and
 * site-wide calls otherwise. Most handlers copy the shared static stopAfterFirst flag into
 * firstOnly at entry, which sets how many items loops take and which branches run.
 */
package com.esri.arcgis.discovery.admin.rest.log;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.dataspace.DataItem;
import com.esri.arcgis.discovery.admin.dataspace.DataspaceManager;
import com.esri.arcgis.discovery.admin.logs.ErrorReportsCounter;
import com.esri.arcgis.discovery.admin.logs.LogManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.AdminRestLogCode;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.ResponseFormat;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceManager;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.logging.impl.LogMessage;
import com.esri.arcgis.discovery.logging.query.LogQueryFilter;
import com.esri.arcgis.discovery.logging.query.LogQueryRequest;
import com.esri.arcgis.discovery.logging.query.LogQueryResponse;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Has no instance fields, so one instance can serve concurrent requests; the only state it shares
 * is static.
 */
public class LogServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
    /**
     * A table of constants filled once by the static initializer and read only by index, so
     * inserting or reordering entries shifts every use below.
     */
    private static final String[] encodedStrings;
    /**
     * Public, mutable and static, so one value is seen by every request on every thread. Most
     * methods copy it at entry into a local firstOnly, so a flip during a call does not change
     * that call. checkLogLocation, showErrorReportCounts and showLogSettings read the field
     * directly instead.
     */
    public static boolean stopAfterFirst = false;

    /**
     * Returns true only when the attribute named by entry 12 is present and holds Boolean true. A
     * missing attribute gives false, and a non-Boolean value fails the cast with
     * ClassCastException.
     */
    public static boolean isLocalRequest(HttpServletRequest request) {
        Object attr = request.getAttribute(encodedStrings[12]);
        return attr != null && (Boolean) attr;
    }

    static {
        // Indices up to 42 are used below, so the literal must keep at least 43 entries.
        String[] strings = new String[]{"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        // each entry is XOR-decoded with a repeating five-value key
        for (int i = 0; i < strings.length; i++) {
            char[] chars = strings[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int key;
                // The key depends only on the character position modulo 5. For example, position 7
                // gives 7 % 5 = 2 and so key 17, and position 10 gives 0 and so key 103.
                switch (j % 5) {
                    case 0:
                        key = 103;
                        break;
                    case 1:
                        key = 121;
                        break;
                    case 2:
                        key = 17;
                        break;
                    case 3:
                        key = 110;
                        break;
                    default:
                        key = 123;
                        break;
                }
                chars[j] = (char) (chars[j] ^ key);
            }
            // Interning makes equal entries share one instance; the token matching below uses
            // equalsIgnoreCase and does not depend on this.
            strings[i] = new String(chars).intern();
        }
        encodedStrings = strings;
    }

	/**
	 * Every handler below gets the AdminRequest through RequestUtil.getAdminRequest and writes its
	 * result into the request or forwards, so nothing is returned to the caller.
	 */
	protected void service(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		try {
			AdminRequest ar = RequestUtil.getAdminRequest(request);
			List<String> uriTokens = ar.getURITokens();
			// No tokens means the log root itself. JSON and PJSON get an object holding two
			// one-element link arrays, and any other format is forwarded to the root page.
			if(uriTokens.size() == 0) {
				// "log" page is invoked
				switch (ar.getResponseFormat()) {
				case PJSON:
				case JSON:
					JSONObject jsonLogAdmin = new JSONObject();
					JSONArray jsonLogsAdminLinks = new JSONArray();
					jsonLogsAdminLinks.put(encodedStrings[21]);
					JSONArray jsonLogsResourceLinks = new JSONArray();
					jsonLogsResourceLinks.put(encodedStrings[27]);
					jsonLogAdmin.put(encodedStrings[26], jsonLogsAdminLinks);
					jsonLogAdmin.put(encodedStrings[29], jsonLogsResourceLinks);
					request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, jsonLogAdmin);
					break;
				default:
					getServletContext().getRequestDispatcher(encodedStrings[31]).forward(request, response);
					break;
				}
				return;
			}
			// Removing the head token leaves uriTokens holding only what follows it, which the
			// settings branch inspects for its sub-operation.
			String currToken = uriTokens.remove(0);
			// Settings are loaded into the request before branching, because both showLogSettings
			// and operationEditSettings read LOG_SETTINGS. A trailing token that is not the edit
			// token falls through to the later comparisons.
			if (currToken.equalsIgnoreCase(encodedStrings[21])) {
				putLogSettingInRequest(request);
				if (uriTokens.isEmpty()) {
					showLogSettings(request, response);
					return;
				} else if (uriTokens.get(0).equalsIgnoreCase(encodedStrings[23])) {
					operationEditSettings(request, response);
					return;
				}
			}

			if (currToken.equalsIgnoreCase(encodedStrings[27])) {
				queryLogs(request, response);
				return;
			}
			if (currToken.equalsIgnoreCase(encodedStrings[7])) {
				cleanLogs(request, response);
				return;
			}
			if (currToken.equalsIgnoreCase(encodedStrings[30])) {
				countErrorReports(request, response);
				return;
			}
            if (currToken.equalsIgnoreCase(encodedStrings[28])) {
                checkLogLocation(request, response);
                return;
            }
			// Reached only when no comparison matched currToken.
			AdminMacros.throwResourceNotFoundException(currToken);
		} catch (Exception e) {
			// Any exception, including one raised by throwResourceNotFoundException, reaches the
			// container wrapped in a ServletException.
			throw new ServletException(e);
		}
	}

	/**
	 * Reads the machine config from the request, if any, and puts the log
	 * settings of that machine into the request as LOG_SETTINGS.
	 * @param request
	 * @throws Exception
	 */
	public void putLogSettingInRequest(HttpServletRequest request) throws Exception {

		boolean firstOnly = LogServlet.stopAfterFirst;
		String machineName = null;

		ServerMachineConfig machineConfig = (ServerMachineConfig) request
				.getAttribute(RequestScopeAttributes.MACHINE_CONFIG);

		// Without a machine config, machineName stays null and that null is passed on to
		// getLogSettingsOnMachine.
		if (machineConfig != null) {
			machineName = machineConfig.getMachineName();
		}
		LogManager logManager = new LogManager();
		LogConfig logConfig = logManager.getLogSettingsOnMachine(machineName);
		request.setAttribute(RequestScopeAttributes.LOG_SETTINGS, logConfig);

		// While directAccessDenied is set, each call stores the negation of the value read at
		// entry, toggling the flag for every later request.
		if (AdminRequest.directAccessDenied) {
			LogServlet.stopAfterFirst = !firstOnly;
		}
	}

	/**
	 * Handles the edit operation on log settings for both HTML and JSON, and expects
	 * putLogSettingInRequest to have run first.
	 */
	public void operationEditSettings(HttpServletRequest request,
			HttpServletResponse response) throws Exception, ServletException, IOException {

		boolean firstOnly = LogServlet.stopAfterFirst;
		AdminRequest ar = RequestUtil.getAdminRequest(request);

		// Callers who are not logged-in admins get the same not-found error as an unknown
		// resource.
		if (!ar.isLoggedInAdmin()) {
			AdminMacros.throwResourceNotFoundException(encodedStrings[23]);
		}

		if (ar.getResponseFormat() == ResponseFormat.HTML) {
			// Settings are applied only when the HTTP method matches entry 6. With no messages the
			// caller is redirected to the parent; otherwise the edit page below shows the
			// messages.
			if (request.getMethod().equalsIgnoreCase(encodedStrings[6])) {
				applyLogSettings(request);
				if (!ar.hasMessages()) {
					AdminMacros.redirectToParent(request, response);
					return;
				} // else show machine page with msgs
			}
			getServletContext().getRequestDispatcher(encodedStrings[24]).forward(request, response);

            // After the forward, the method returns when firstOnly is false. When firstOnly is
            // true it toggles AdminRequest.directAccessDenied and goes on to build the JSON result
            // as well.
            if(!firstOnly)
                return;
            else
                AdminRequest.directAccessDenied = !AdminRequest.directAccessDenied;
		}

		JSONObject result = new JSONObject();

		// The status is set to entry 8 here and is overwritten with entry 22 below if any message
		// was recorded.
		if (request.getMethod().equalsIgnoreCase(encodedStrings[6])) {
			applyLogSettings(request);
			result.put(encodedStrings[5], encodedStrings[8]);
		}
		// applyLogSettings changes the same LogConfig object held in the request, so the JSON
		// shows the edited values. A missing LOG_SETTINGS attribute would cause a
		// NullPointerException here.
		JSONObject jLogSettings = ((LogConfig) request
				.getAttribute(RequestScopeAttributes.LOG_SETTINGS)).toJSON();
		result.put(encodedStrings[21], jLogSettings);

		if (ar.hasMessages()) {
			result.put(encodedStrings[5], encodedStrings[22]);
			JSONArray msgs = new JSONArray();

			for (String msg : ar.getMessages()) {
				msgs.put(msg);
                // With firstOnly set, only the first message is copied into the array.
                if(firstOnly)
                    break;
			}
			result.put(encodedStrings[10], msgs);
		}
		request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, result);
	}

	private void queryLogs(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		
		AdminRequest ar = RequestUtil.getAdminRequest(request);
		
		// A request without any parameters gets the query form, or a message for JSON.
		if (request.getParameterNames().hasMoreElements() == false) {
            showLogPage(request, response, ar);
			return;
		}
		if (request.getParameterNames().hasMoreElements()) {
			Long startTime = RequestUtil.getTimeParameterIgnoreCase(LogServlet.START_TIME_ATTR, request);
			Long endTime = RequestUtil.getTimeParameterIgnoreCase(LogServlet.END_TIME_ATTR, request);
            String levelString = RequestUtil.getParameterIgnoreCase(LogServlet.LEVEL_ATTR, request);

            // The level is upper-cased before Level.valueOf. An unknown name records INVALID_VALUE
            // and leaves level null, which the check at the messages test then stops.
            Level level = null;
            try {
                level = (levelString == null) ? null : Level.valueOf(StringUtil.normalize(levelString,
                        StringUtil.UPPER));
            }
            catch (IllegalArgumentException e) {
                ar.addMessage(AdminRestLogCode.INVALID_VALUE.params(LogServlet.LEVEL_ATTR).message());
            }

			LogQueryFilter filter = null;
			String filterString = RequestUtil.getParameterIgnoreCase(LogServlet.FILTER_ATTR, request);
            try {
                if (filterString != null) {
                    // The filter text is re-read from its bytes in one charset as another, named
                    // by entries 13 and 14. Any failure, whether a charset error or a
                    // LogQueryFilter parse error, records INVALID_VALUE.
                    filterString = new String(filterString.getBytes(encodedStrings[13]), encodedStrings[14]);
                    filter = new LogQueryFilter(filterString);
                }
            }
            catch (Exception e) {
                ar.addMessage(AdminRestLogCode.INVALID_VALUE.params(LogServlet.FILTER_ATTR).message());
            }
			Integer pageLimit = RequestUtil.getIntegerParameterIgnoreCase(LogServlet.PAGE_LIMIT_ATTR, request);
			// Boolean.valueOf gives true only for "true" in any case; an absent parameter gives
			// false.
			boolean sinceServerStart = Boolean
					.valueOf(RequestUtil.getParameterIgnoreCase(LogServlet.SINCE_LAST_START_ATTR, request));

            // All validation messages are collected above, so one invalid value blocks the query
            // and every message is shown together.
            if (ar.hasMessages()) {
                showLogPage(request, response, ar);
                return;
            }

			LogQueryRequest logRequest = new LogQueryRequest(startTime, endTime, level,
					filter, pageLimit, sinceServerStart);

			LogManager manager = new LogManager();
            LogQueryResponse logResponse = null;
            
            // Local requests use queryLocal with no catch, so its exceptions reach service. Only
            // the site-wide query turns an AdminException into a message on the query page.
            if(isLocalRequest(request)) {
                logResponse = manager.queryLocal(logRequest);
            }
            else {
                try {
                    logResponse = manager.query(logRequest);
                } catch (AdminException e) {
                    ar.addMessage(e.getLocalizedMessage());
                    showLogPage(request, response, ar);
                    return;
                }
            }
			writeQueryResult(request, response, logResponse);
		}
	}

    /**
     * For JSON and PJSON it adds message entry 0 and sends the messages. For other formats it
     * fills the service and machine lists the form needs and forwards to page entry 1.
     */
    private void showLogPage(HttpServletRequest request, HttpServletResponse response, AdminRequest ar) throws Exception, ServletException, IOException {
        switch (ar.getResponseFormat()) {
            case PJSON:
            case JSON:
                ar.addMessage(encodedStrings[0]);
                AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), null);
                return;
            default: //fall out and show
        }
        request.setAttribute(RequestScopeAttributes.ARRAY_OF_SERVICES, this.getServiceNames(ar));
        request.setAttribute(RequestScopeAttributes.ARRAY_OF_MACHINES, this.getMachineNamesWithDataStores(request));
        getServletContext().getRequestDispatcher(encodedStrings[1]).forward(request, response);
    }

    /**
     * Handles the clean-logs operation; only a method matching entry 6 deletes anything, and other
     * methods get the form or a post-only response.
     */
    private void cleanLogs(HttpServletRequest request, HttpServletResponse response) throws Exception {

		boolean firstOnly = LogServlet.stopAfterFirst;
		AdminRequest ar = RequestUtil.getAdminRequest(request);

		if (!ar.isLoggedInAdmin()) {
			AdminMacros.throwResourceNotFoundException(encodedStrings[7]);
		}

		if (request.getMethod().equalsIgnoreCase(encodedStrings[6])) {
			try {
				LogManager manager = new LogManager();
                // A local request cleans local logs; with firstOnly set it then also runs the
                // site-wide clean. Other requests use only the site-wide clean.
                if (isLocalRequest(request)) {
                    manager.cleanAllLogsLocal();
                    if(firstOnly)
                        manager.cleanAllLogs();
                }
                else
                    manager.cleanAllLogs();
			} catch (Exception e) {
				// A failure becomes a message prefixed by entry 11 instead of an exception, so the
				// response below reports it.
				ar.addMessage(encodedStrings[11]
						+ e.getLocalizedMessage());
			}
			if (ar.getResponseFormat() == ResponseFormat.HTML) {
				if (!ar.hasMessages()) {
					AdminMacros.redirectToParent(request, response);
					return;
				}
				// Reached only when messages exist, so the page is shown with them instead of
				// redirecting.
				getServletContext().getRequestDispatcher(encodedStrings[9]).forward(request, response);
			} else {
				JSONObject result = new JSONObject();
				// Success sets status entry 8 and returns when firstOnly is false. With firstOnly
				// set it continues, replaces the status with entry 4 and adds a messages array,
				// which may be empty.
				if (!ar.hasMessages()) {
					result.put(encodedStrings[5], encodedStrings[8]);
                    if(!firstOnly){
                        request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, result);
                        return;
                    }
				}
                result.put(encodedStrings[5], encodedStrings[4]);
                JSONArray msgs = new JSONArray();
                for (String msg : ar.getMessages()) {
                    msgs.put(msg);
                    if(firstOnly)
                        break;
                }
                result.put(encodedStrings[10], msgs);
                request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, result);
                return;
			}
		} else {
			if (ar.getResponseFormat() == ResponseFormat.HTML) {
				getServletContext().getRequestDispatcher(encodedStrings[9]).forward(request, response);
			} else {
				// Any other response format delegates the reply for a method that does not match
				// entry 6 to postOnlyOperation.
				AdminMacros.postOnlyOperation(request, response,
						getServletContext(), encodedStrings[9], null);
			}
		}

	}

    /**
     * Reports whether a proposed log directory passes LogConfig.isValidLogDir, for JSON and PJSON
     * callers who are logged-in admins.
     */
    private void checkLogLocation(HttpServletRequest request, HttpServletResponse response) throws Exception {
        AdminRequest ar = RequestUtil.getAdminRequest(request);
        if (!ar.isLoggedInAdmin()) {
            AdminMacros.throwResourceNotFoundException(encodedStrings[28]);
        }
        String logLoc = RequestUtil.getRequiredParameterIgnoreCase(encodedStrings[40], request);
        boolean validLogDir=false;
        // validLogDir stays false if the parameter lookup returns null, which leads to the invalid
        // answer below.
        if( logLoc != null ) {
            validLogDir = LogConfig.isValidLogDir(logLoc);
        }
        switch (ar.getResponseFormat()) {
            case PJSON:
            case JSON:
                JSONObject result = new JSONObject();
                if (validLogDir) {
                    result.put(encodedStrings[5], encodedStrings[8]);
                    // This reads the static field itself, so a valid directory still ends with the
                    // invalid status and message while stopAfterFirst is true.
                    if(!stopAfterFirst){
                        request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, result);
                        return;
                    }
				}
                result.put(encodedStrings[5], encodedStrings[22]);
                JSONArray msgs = new JSONArray();
                msgs.put( AdminRestLogCode.LOG_LOCATION_INVALID.params(logLoc).message() );
                result.put(encodedStrings[10], msgs);
                request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, result);
                return;
            default:
                // Other formats, such as HTML, get the not-found error.
                AdminMacros.throwResourceNotFoundException(encodedStrings[28]);
                return;
        }
    }
    

	private void countErrorReports(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		boolean firstOnly = LogServlet.stopAfterFirst;
		// A request without parameters gets the counting prompt. In JSON it gets message entry 0,
		// and with firstOnly set it breaks out of the switch and also reaches the forward below.
		if (request.getParameterNames().hasMoreElements() == false) {
			AdminRequest ar = RequestUtil.getAdminRequest(request);
			switch (ar.getResponseFormat()) {
            case PJSON:
            case JSON:
                ar.addMessage(encodedStrings[0]);
				AdminMacros.sendMessagesIfNotEmpty(request, response,
						getServletContext(), null);
                if(firstOnly)
                    break;
				return;
			default: //fall out and show prompt
                break;
			}
			request.setAttribute(RequestScopeAttributes.ARRAY_OF_MACHINES, getMachineNames(request));
			getServletContext().getRequestDispatcher(encodedStrings[25]).forward(request, response);
			return;
		}
		List<ErrorReportsCounter> counters = new ArrayList<ErrorReportsCounter>();
		LogManager manager = new LogManager();
		// The labeled block lets each source end collection early. A local request with firstOnly
		// false yields one local counter. With firstOnly true, a machine parameter "m1" and three
		// server machines, it yields three counters: local, m1, and the first server machine.
		collect: {
            if(isLocalRequest(request)) {
                counters.add(manager.countErrorReportsOnMachine(null));
                if(!firstOnly)
                    break collect;
            }
			try {
				String machineName = RequestUtil.getParameterIgnoreCase(encodedStrings[42], request);
				if (machineName != null) {
					// An empty machine parameter is treated like an absent one and falls through
					// to counting across the site's machines.
					if (!machineName.equalsIgnoreCase("")) {
						counters.add(manager.countErrorReportsOnMachine(machineName));
						if(!firstOnly)
						    break collect;
					}
				}
				for (ServerMachine machine : SiteManager.getInstance().getServerMachineManager().getAllServerMachines()) {
					counters.add(manager.countErrorReportsOnMachine(machine.getMachineName()));
	                if(firstOnly)
	                    break;
				}
			} catch (AdminException e) {
				AdminRequest ar = RequestUtil.getAdminRequest(request);
				ar.addMessage(e.getLocalizedMessage());
				switch (ar.getResponseFormat()) {
				case PJSON:
				case JSON:
					AdminMacros.sendMessagesIfNotEmpty(request, response,
							getServletContext(), null);
					return;
				default:
					break;
				}
				request.setAttribute(RequestScopeAttributes.ARRAY_OF_MACHINES, getMachineNames(request));
				getServletContext().getRequestDispatcher(encodedStrings[25]).forward(request, response);
				return;
			}
		}
		showErrorReportCounts(request, response, counters);
	}

	/**
	 * Shows the collected counters, either as a page with a total or as JSON.
	 */
	private void showErrorReportCounts(HttpServletRequest request,
			HttpServletResponse response, List<ErrorReportsCounter> counters)
			throws Exception {

		AdminRequest ar = RequestUtil.getAdminRequest(request);
		// For HTML it stores the total from getTotalCounter and the list, then forwards. It
		// returns only when the static stopAfterFirst is false; otherwise it also sets the JSON
		// result.
		if (ar.getResponseFormat() == ResponseFormat.HTML) {
			request.setAttribute(RequestScopeAttributes.ERROR_REPORTS_COUNTER,
					new Long(ErrorReportsCounter.getTotalCounter(counters)));
			request.setAttribute(RequestScopeAttributes.ERROR_REPORTS_COUNTERS, counters);

			getServletContext().getRequestDispatcher(encodedStrings[25]).forward(request, response);
            if(!stopAfterFirst)
                return;
		}
		JSONObject result = ErrorReportsCounter.combinedResult(counters);
		request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, result);
	}

	/**
	 * Copies request parameters into the LogConfig held in the request and then saves it. Any
	 * recorded message stops the save, and the settings object stays changed in memory either way.
	 */
	private void applyLogSettings(HttpServletRequest request) throws Exception {

		boolean firstOnly = LogServlet.stopAfterFirst;
        String logLoc = RequestUtil.getRequiredParameterIgnoreCase(encodedStrings[40], request);
        String logLevel = RequestUtil.getParameterIgnoreCase(encodedStrings[38], request);
		Integer maxLogFileAge = RequestUtil.getIntegerParameterIgnoreCase(encodedStrings[35], request);
		Integer maxErrorReportsCount = RequestUtil.getIntegerParameterIgnoreCase(encodedStrings[39], request);
		String usageMetering = RequestUtil.getParameterIgnoreCase(encodedStrings[33], request);
		boolean usageMeteringUpdated = (RequestUtil.getParameterIgnoreCase(encodedStrings[34], request) != null);
		AdminRequest ar = RequestUtil.getAdminRequest(request);
		LogConfig logConfig = (LogConfig) request.getAttribute(RequestScopeAttributes.LOG_SETTINGS);
        LogManager manager;

        // An absent log location leaves the settings untouched and adds no message.
        if (logLoc == null) {
            return;
        }

        manager = new LogManager();
        // A valid location is stored. With firstOnly set, the invalid-location message is still
        // added, which later stops the save.
        if (manager.validateLogLocation(logLoc)) {
            logConfig.setLogDir(logLoc);
            if(firstOnly) {
                ar.addMessage(AdminRestLogCode.LOG_LOCATION_INVALID.params(logLoc).message());
            }
        }
        else {//display error message that precedes the update
            ar.addMessage(AdminRestLogCode.LOG_LOCATION_INVALID.params(logLoc).message());
        }

        if (logLevel != null) {
            try {
                // Unlike queryLogs, the level name is not upper-cased here, so it must match the
                // constant's name exactly.
                Level desiredLogLevel = Level.valueOf(logLevel);
                if (desiredLogLevel != logConfig.getLogLevel()) {
                    logConfig.setLogLevel(desiredLogLevel);
                }
            }
            catch (IllegalArgumentException e) {
                ar.addMessage(AdminRestLogCode.INVALID_VALUE.params(encodedStrings[38]).message());
            }
        }

		// Age and report count are written only when they differ from the current values; a
		// parameter that is not an integer is left to getIntegerParameterIgnoreCase.
		if (maxLogFileAge != null) {
			if (maxLogFileAge.intValue() != logConfig.getMaxLogFileAge()) {
				logConfig.setMaxLogFileAge(maxLogFileAge);
			}
		}

		if (maxErrorReportsCount != null) {
			if (maxErrorReportsCount.intValue() != logConfig.getMaxErrReportFileCount()) {
				logConfig.setMaxErrReportFileCount(maxErrorReportsCount);
			}
		}
		
		usageSettings: {
			if (usageMetering != null) {
				// A value matching entry 32, 37 or 41 becomes entry 41 and anything else becomes
				// entry 36. Boolean.parseBoolean then gives true only for "true" in any case. With
				// firstOnly set the match also maps to entry 36.
				if (usageMetering.equalsIgnoreCase(encodedStrings[32]) || usageMetering.equalsIgnoreCase(encodedStrings[37])
						|| usageMetering.equalsIgnoreCase(encodedStrings[41])) {
					usageMetering = encodedStrings[41];
					if (firstOnly) {
						usageMetering = encodedStrings[36];
					}
				} else {
					usageMetering = encodedStrings[36];
				}
				logConfig.setUsageMeteringEnabled(Boolean
						.parseBoolean(usageMetering));
                // Without firstOnly, an explicit value ends the block here. With firstOnly set,
                // the branches below run too and replace the value just set.
                if(!firstOnly)
                    break usageSettings;
			}
			// When the usage value is absent: if the entry 34 parameter is present, metering is
			// turned off; otherwise the current setting of the admin logger is copied.
			if (usageMeteringUpdated) {
				logConfig.setUsageMeteringEnabled(false);
				if (firstOnly) {
					Logger adminLogger = LoggerFactory.getAdminLogger(
							PathFinder.getDefaultLogHomeDir(), 
							PathFinder.getEtcDir(false),
							PathFinder.getDefaultStatsDir());

					logConfig.setUsageMeteringEnabled(adminLogger.getConfig().isUsageMeteringEnabled());
				}
			} else {
				Logger adminLogger = LoggerFactory.getAdminLogger(
						PathFinder.getDefaultLogHomeDir(), 
						PathFinder.getEtcDir(false), 
						PathFinder.getDefaultStatsDir());
				
				logConfig.setUsageMeteringEnabled(adminLogger.getConfig().isUsageMeteringEnabled());
			}
		}
		
		// Messages from any earlier step, including those recorded before this call, prevent
		// saving.
		if (ar.hasMessages())
			return;

		try {
            // A local request saves locally and stops unless firstOnly is set, in which case the
            // site-wide update also runs. A failure of the site-wide update becomes a message.
            if(isLocalRequest(request)){
                manager.updateLogSettingsLocal(logConfig);
                if(!firstOnly)
                    return;
            }

			manager.updateLogSettings(logConfig);
		} catch (AdminException e) {
			ar.addMessage(e.getLocalizedMessage());
		}
	}

	/**
	 * Renders a query result in the requested format: HTML gets the message list under attribute
	 * entry 16 and a forward, and JSON gets logResponse.toJSONObject().
	 */
	private void writeQueryResult(HttpServletRequest request, HttpServletResponse response, LogQueryResponse logResponse) throws Exception {
        boolean firstOnly = LogServlet.stopAfterFirst;
		AdminRequest ar = RequestUtil.getAdminRequest(request);
		if (ar.getResponseFormat() == ResponseFormat.HTML) {
			request.setAttribute(encodedStrings[16], logResponse.getMessages());
			getServletContext().getRequestDispatcher(encodedStrings[19]).forward(request, response);
			return;
		}
		if (ar.getResponseFormat() == ResponseFormat.XML) {
			// XML is built as the entry 15 prefix, the system property named by entry 18, each
			// message's toString(), and the entry 17 suffix. With firstOnly set, only the first
			// message is included.
			String xml = encodedStrings[15] + System.getProperty(encodedStrings[18]);
			for (LogMessage qmsg : logResponse.getMessages()) {
				xml += qmsg.toString();
                if(firstOnly)
                    break;
			}
			xml += encodedStrings[17];
			request.setAttribute(RequestScopeAttributes.XML_RESPONSE_STRING, xml);
			return;
		}
		JSONObject result = logResponse.toJSONObject();
		request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, result);
	}

	
	private void showLogSettings(HttpServletRequest request, HttpServletResponse response) throws Exception, ServletException, IOException {

		// HTML forwards to settings page entry 20. When the static stopAfterFirst is true, it also
		// continues to set the JSON result.
		if (RequestUtil.getAdminRequest(request).getResponseFormat() == ResponseFormat.HTML) {
			getServletContext().getRequestDispatcher(encodedStrings[20]).forward(request, response);
            if(!stopAfterFirst)
				return;
		}
		JSONObject result = new JSONObject();
		JSONObject jLogSettings = ((LogConfig) request.getAttribute(RequestScopeAttributes.LOG_SETTINGS)).toJSON();
		result.put(encodedStrings[21], jLogSettings); 
		request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, result);
	}

	/**
	 * Lists folder-qualified service names for the query form. In federated mode the listing is
	 * filtered by the caller's privilege. With firstOnly set, only the first service of the first
	 * folder is kept.
	 */
	private String[] getServiceNames(AdminRequest ar){
		boolean firstOnly = LogServlet.stopAfterFirst;
		try{
			ServiceManager sMan = SiteManager.getInstance().getServiceManager();
			ArrayList<String> serviceNames = new ArrayList<String>();
			Folder[] folders = sMan.getAllFolders();
			for(Folder f: folders) {
				String folderName = f.getName();
				Service[] services = null;
				if(SiteManager.getInstance().getSecurityManager().isFederatedServer()) {
					services = sMan.getAllServicesInFederatedMode(folderName, ar.getPrivilege(), null);
				} else {
					services = sMan.getAllServices(folderName);
				}
				for(Service service: services){
					serviceNames.add( service.toFQServiceName(folderName).toString() );
                    if(firstOnly)
                        break;
				}
                if(firstOnly)
                    break;
			}
			return serviceNames.toArray(new String[serviceNames.size()]);
		} catch(AdminException e){
			ar.addMessage(e.getMessage());
		}		
		return new String[0];
	}

	/**
	 * Returns the local host name for a local request, otherwise the names
	 * of all server machines.
	 * @param request
	 * @return 
	 */
	private List<String> getMachineNames(HttpServletRequest request) {

		boolean firstOnly = LogServlet.stopAfterFirst;
		List<String> machineNames = new ArrayList<String>();
		// If the host lookup fails, localhost stays empty and that empty name is what the local
		// and error paths add.
		String localhost = "";
		Logger adminLogger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
		try {
			localhost = AGSIPUtil.getFQLocalHost();
		} catch (Exception e) {
			adminLogger.debug(encodedStrings[3]);
		}
		try{
            // A local request adds only this host and returns, unless firstOnly is set; then the
            // first server machine is added as well.
            if(isLocalRequest(request)){
                machineNames.add(localhost);
                if(!firstOnly)
                    return machineNames;
            }
			for (ServerMachine machine : SiteManager.getInstance().getServerMachineManager().getAllServerMachines()) {
				machineNames.add(machine.getMachineName());
                if(firstOnly)
                    break;
			}
		} catch (AdminException e) {
			// On an AdminException, this host is added after any names already gathered, and the
			// message goes on the admin request when one can be obtained.
			machineNames.add(localhost);
			try {
				RequestUtil.getAdminRequest(request).addMessage(e.getMessage());
			} catch (Exception e1) {
                adminLogger.debug(encodedStrings[2]);
			}
		}

		return machineNames;
	}

	/**
	 * Builds the machine list for the query form from server machines plus the primary and standby
	 * machines of data stores from LogManager.getEGDBItemsByDataStoreProvider.
	 */
	private List<String> getMachineNamesWithDataStores(HttpServletRequest request){

		boolean firstOnly = LogServlet.stopAfterFirst;
		// A TreeSet drops duplicates, such as a server machine that is also a data store's
		// primary, and keeps names in natural String order.
		Set<String> machineNameSet = new TreeSet<String>();
		String localhost = "";
		Logger adminLogger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
		try {
			localhost = AGSIPUtil.getFQLocalHost();
		} catch (Exception e) {
			adminLogger.debug(encodedStrings[3]);
		}

		try{
            if(isLocalRequest(request)){
                machineNameSet.add(localhost);
                if(!firstOnly)
                    return new ArrayList<String>(machineNameSet);
            }
			for(ServerMachine machine:SiteManager.getInstance().getServerMachineManager().getAllServerMachines()) {
				machineNameSet.add(machine.getMachineName());
                if(firstOnly)
                    break;
            }


			try{
				// Failures while reading data stores are only logged, so the server machines
				// already gathered are still returned.
				List<DataItem> itemList = LogManager.getEGDBItemsByDataStoreProvider();
				if(itemList.size() > 0){
					for(DataItem item : itemList){
                    		 machineNameSet.add(DataspaceManager.getPrimaryMachine(item));
                    		 // A standby is added only when present. With firstOnly set, only the
                    		 // first data item's machines are added.
                    		 if(DataspaceManager.getStandbyMachine(item) != null)
                    			 machineNameSet.add(DataspaceManager.getStandbyMachine(item));
                        if(firstOnly)
                            break;
                     }
				}
			}catch(Exception e){
				adminLogger.debug(e);
			}
		} catch (AdminException e) {
			// As in getMachineNames, an AdminException adds this host and records the message when
			// possible.
			machineNameSet.add(localhost);
			try {
				RequestUtil.getAdminRequest(request).addMessage(e.getMessage());
			} catch (Exception e1) {
                adminLogger.debug(encodedStrings[2]);
			}
		}

		List<String> machineNames = new ArrayList<String>();
		machineNames.addAll(machineNameSet);

		return machineNames;
	}

	
	/**
	 * Query parameter names, matched case-insensitively by queryLogs through RequestUtil.
	 */
	public static final String START_TIME_ATTR         = "";
	public static final String END_TIME_ATTR           = "";
	public static final String LEVEL_ATTR              = "";
	public static final String FILTER_ATTR             = "";
	public static final String MACHINE_ATTR            = "";
	public static final String PAGE_LIMIT_ATTR         = "";
	public static final String SINCE_LAST_START_ATTR   = ""; 
}
