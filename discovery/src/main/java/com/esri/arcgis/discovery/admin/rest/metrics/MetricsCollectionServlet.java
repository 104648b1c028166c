/*
 * Serves an admin REST resource for metrics: each request loads every metric from the shared
 * metric manager into a request attribute, then either renders the whole list or routes on the
 * first remaining URI token. That token is matched first against metric names, which are forwarded
 * to a named dispatcher, then against two operation names that lead to the
 * statistics-configuration path and to metric creation. The methods pass state through request
 * attributes, so the configuration stored by handleStatConfig must be present before the edit and
 * update steps read it. Every failure in service surfaces as a ServletException.
 */
package com.esri.arcgis.discovery.admin.rest.metrics;

import com.esri.arcgis.discovery.admin.AdminOperations;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.metric.Metric;
import com.esri.arcgis.discovery.admin.metric.MetricManager;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.AdminRestLogCode;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.ResourceNotFoundException;
import com.esri.arcgis.discovery.admin.rest.ResponseFormat;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.statistics.StatConfig;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The class <code>MetricsCollectionServlet</code> serves the metrics collection: it lists all metrics,
 * dispatches to a single metric, and handles the statistics configuration and metric creation operations.
 */
public class MetricsCollectionServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/**
	 * Set once in init and then shared by every request this servlet handles.
	 */
	private MetricManager metricManager = null;

	public void init(ServletConfig config) throws ServletException {

		super.init(config);
		// Any failure to reach the site's metric manager aborts servlet startup rather than
		// leaving the field null.
		try {
			metricManager = SiteManager.getInstance().getMetricManager();
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}

	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		try {
			AdminRequest adminReq = RequestUtil.getAdminRequest(req);
			List uriTokens = adminReq.getURITokens();

			// The full array is stored for every request, including operation paths, so forwarded
			// views can read it.
			Metric[] arrayOfMetrics = metricManager.getAllMetrics();
			req.setAttribute(RequestScopeAttributes.ARRAY_OF_METRICS, arrayOfMetrics);

			// With no token left, the request targets the collection itself: JSON formats get a
			// JSON attribute for later rendering, and any other format is forwarded to the view at
			// strings[0].
			if (uriTokens.size() == 0) {
				ResponseFormat format = adminReq.getResponseFormat();
				switch (format) {
				case JSON:
				case PJSON:
					JSONObject metricsJson = Metric.toJSON(arrayOfMetrics);
					req.setAttribute(RequestScopeAttributes.JSON_RESPONSE, metricsJson);
					break;
				default:
					this.getServletContext().getRequestDispatcher(strings[0])
							.forward(req, resp);
					break;

				}
				return;
			}

			// Removing the token consumes it, so later steps see only the tokens after the metric
			// name or operation name.
			String opMetricName = (String) uriTokens.remove(0);

			// Metric names are compared case-insensitively and before the operation names, so a
			// metric whose name equals an operation name takes that path instead of the operation.
			for (Metric metric : arrayOfMetrics) {

				if (metric.getMetricName().equalsIgnoreCase(opMetricName)) {

					req.setAttribute(RequestScopeAttributes.METRIC, metric);
					this.getServletContext().getNamedDispatcher(strings[3])
							.forward(req, resp);

					return;

				}
			}

			if (opMetricName.equalsIgnoreCase(strings[1])) {
				handleStatConfig(req, resp);
				return;
			}

			if (strings[2].equalsIgnoreCase(opMetricName)) {
				createMetric(req, resp);
				return;
			}

			// Reached only when the token matches no metric and neither operation; like every
			// other error here, it is wrapped in a ServletException below.
			throw new ResourceNotFoundException(AdminRestLogCode.RESOURCE_NOT_FOUND_EXCEPTION.params(opMetricName).message());
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}

	private void handleStatConfig(HttpServletRequest req,
			HttpServletResponse resp) throws Exception {

		// Both handleStatConfigEdit and updateStatConfigFromRequest read the configuration back
		// from this attribute, so it has to be set before either runs.
		StatConfig statConfig = metricManager.getStatConfig();
		req.setAttribute(RequestScopeAttributes.STAT_CONFIG, statConfig);

		AdminRequest adminReq = RequestUtil.getAdminRequest(req);
		List uriTokens = adminReq.getURITokens();

		if (uriTokens.size() == 0) {

			ResponseFormat format = adminReq.getResponseFormat();
			switch (format) {
			case JSON:
			case PJSON:
				req.setAttribute(RequestScopeAttributes.JSON_RESPONSE,
						statConfig.toJSON());
				break;
			default:
				this.getServletContext().getRequestDispatcher(strings[4])
						.forward(req, resp);
				break;
			}
			return;
		}

		// After the configuration token, only the edit operation is accepted; any other name is
		// reported as not found.
		String opName = (String) uriTokens.remove(0);

		if (opName.equals(AdminOperations.STAT_CONFIG_EDIT)) {
			handleStatConfigEdit(req, resp);
		}
		else {
			AdminMacros.throwResourceNotFoundException(opName);
		}
	}

	private void handleStatConfigEdit(HttpServletRequest req,
			HttpServletResponse resp) throws Exception {

		AdminRequest adminReq = RequestUtil.getAdminRequest(req);

		// A caller who is not a logged-in admin gets a not-found error rather than an access
		// error.
		if (!adminReq.isLoggedInAdmin()) {
			AdminMacros.throwResourceNotFoundException(strings[15]);
		}

		if (adminReq.getResponseFormat() == ResponseFormat.HTML) {

			// For HTML, only a request whose method matches strings[12] applies changes; a
			// successful update redirects to the parent, while validation messages fall through to
			// redisplay the form at strings[13].
			if (req.getMethod().equalsIgnoreCase(strings[12])) {
				updateStatConfigFromRequest(req);
				if (!adminReq.hasMessages()) {
					AdminMacros.redirectToParent(req, resp);
					return;
				}
			}

			this.getServletContext().getRequestDispatcher(strings[13])
					.forward(req, resp);

			return;
		}

		JSONObject json = new JSONObject();

		// For JSON, the update runs only for the method in strings[12]; other methods just return
		// the current configuration.
		if (req.getMethod().equalsIgnoreCase(strings[12])) {
			updateStatConfigFromRequest(req);
			json.put(strings[16], strings[11]);
		}

		// This is the same object updateStatConfigFromRequest changed, so the response shows the
		// new values.
		StatConfig statConfig = (StatConfig) req.getAttribute(RequestScopeAttributes.STAT_CONFIG);
		json.put(strings[1], statConfig.toJSON());

		// When messages were collected, strings[14] is written under the same key strings[16] and
		// the messages are listed under strings[10].
		if (adminReq.hasMessages()) {
			json.put(strings[16], strings[14]);
			JSONArray arr = new JSONArray();
			for (String msg : adminReq.getMessages()) {
				arr.put(msg);
			}

			json.put(strings[10], arr);
		}

		req.setAttribute(RequestScopeAttributes.JSON_RESPONSE, json);
	}

	private void updateStatConfigFromRequest(HttpServletRequest req) throws Exception {
		int samplingInterval = RequestUtil.getIntegerParameterIgnoreCase(strings[6], req);

		int maxHistory = 0;

		// An empty maxHistory parameter keeps the default of 0 instead of parsing it as an
		// integer.
		if (!RequestUtil.getParameterIgnoreCase(strings[7], req).equalsIgnoreCase("")) {
			maxHistory = RequestUtil.getIntegerParameterIgnoreCase(strings[7], req);
		}

		String statsEnabled = RequestUtil.getParameterIgnoreCase(strings[8], req);

		StatConfig config = (StatConfig) req.getAttribute(RequestScopeAttributes.STAT_CONFIG);

		config.setSamplingInterval(samplingInterval);
		// Boolean.valueOf yields true only for the text true in any letter case; a missing or
		// other value disables statistics.
		config.setStatsEnabled(Boolean.valueOf(statsEnabled));
		config.setMaxHistory(maxHistory);

		// The flag read by isLocalRequest chooses between updateStatConfigLocal and
		// updateStatConfig on the metric manager.
		if (isLocalRequest(req)) {
			metricManager.updateStatConfigLocal(config);
		}
		else {
			metricManager.updateStatConfig(config);
		}
	}

	public static boolean isLocalRequest(HttpServletRequest req) {
		// An absent attribute counts as not local; a present one must hold a Boolean, and only
		// true makes the request local.
		Object isLocalReq = req.getAttribute(strings[5]);
		return ((isLocalReq != null) && (((Boolean) isLocalReq)
				.booleanValue()));
	}

	@SuppressWarnings("unchecked")
	private void createMetric(HttpServletRequest req, HttpServletResponse resp)
			throws Exception {

		// The operation name is passed to the helper calls so they can render or report for this
		// operation.
		String thisOp = strings[9];

		AdminRequest adminReq = RequestUtil.getAdminRequest(req);

		if (!adminReq.isLoggedInAdmin()) {
			AdminMacros.throwResourceNotFoundException(strings[2]);
		}

		try {
			// A false result means the helper has already answered the request, so nothing more is
			// done.
			if (!AdminMacros.postOnlyOperation(req, resp, this.getServletContext(), thisOp, null))
				return;
			Metric metricInfo = AdminMacros.buildMetricFromRequest(req);

			// Messages collected while building the metric from the request are sent back before
			// anything is added.
			if (AdminMacros.sendMessagesIfNotEmpty(req, resp, this.getServletContext(), thisOp))
				return;

			if (metricInfo == null) {
				throw new Exception(AdminRestLogCode.METRIC_INFO_NULL.message());
			}

			// The metric is added only after the request checks and the null check have passed.
			metricManager.addMetric(metricInfo);

			if (adminReq.getResponseFormat() == ResponseFormat.HTML) {
				AdminMacros.redirectToCreatedResource(metricInfo.getMetricName(), req, resp);
			}
			else {
				AdminMacros.setJSONResponseSuccess(null, req);
			}

		} catch (Exception e) {
			// Any failure from the steps above becomes a request message and is reported through
			// the same helper rather than propagating.
			adminReq.addMessage(e.getMessage());
			if (AdminMacros.sendMessagesIfNotEmpty(req, resp, this
					.getServletContext(), thisOp)) {
				return;
			}
		}
	}

	private static final String[] strings;
	// Decodes the XOR-obfuscated string table.
	static {
		String[] obfuscatedStrings = new String[17];
		/* String: 0 */
		int nextCase = -1;
		String str = "";
		String[] target = obfuscatedStrings;
		int index = 0;
		decode: while (true) {
			char[] chars = str.toCharArray();
			int length = chars.length;
			int pos = 0;
			while (pos < length) {
				char thechar = chars[pos];
				// Each character is XORed with one of five keys chosen by its position modulo 5,
				// so position 7 gives 7 % 5 = 2 and uses the third key.
				switch (pos % 5) {
				case 0:
					thechar ^= 96;
					break;
				case 1:
					thechar ^= 74;
					break;
				case 2:
					thechar ^= 77;
					break;
				case 3:
					thechar ^= 123;
					break;
				default:
					thechar ^= 66;
					break;
				}
				chars[pos] = thechar;
				pos++;
			}
			String result = new String(chars).intern();
			// Each case stores the result at the current index, sets the next index and advances
			// nextCase by one, so the loop fills indices 0 through 16 in order.
			switch (nextCase) {
			case 0:
				/* String: 1 */
				target[index] = result;
				target = obfuscatedStrings;
				index = 2;
				str = "";
				nextCase = 1;
				continue;
			case 1:
				/* String: 2 */
				target[index] = result;
				target = obfuscatedStrings;
				index = 3;
				str = "";
				nextCase = 2;
				continue;
			case 2:
				/* String: 3 */
				target[index] = result;
				target = obfuscatedStrings;
				index = 4;
				str = "";
				nextCase = 3;
				continue;
			case 3:
				/* String: 4 */
				target[index] = result;
				target = obfuscatedStrings;
				index = 5;
				str = "";
				nextCase = 4;
				continue;
			case 4:
				/* String: 5 */
				target[index] = result;
				target = obfuscatedStrings;
				index = 6;
				str = "";
				nextCase = 5;
				continue;
			case 5:
				/* String: 6 */
				target[index] = result;
				target = obfuscatedStrings;
				index = 7;
				str = "";
				nextCase = 6;
				continue;
			case 6:
				/* String: 7 */
				target[index] = result;
				target = obfuscatedStrings;
				index = 8;
				str = "";
				nextCase = 7;
				continue;
			case 7:
				/* String: 8 */
				target[index] = result;
				target = obfuscatedStrings;
				index = 9;
				str = "";
				nextCase = 8;
				continue;
			case 8:
				/* String: 9 */
				target[index] = result;
				target = obfuscatedStrings;
				index = 10;
				str = "";
				nextCase = 9;
				continue;
			case 9:
				/* String: 10 */
				target[index] = result;
				target = obfuscatedStrings;
				index = 11;
				str = "";
				nextCase = 10;
				continue;
			case 10:
				/* String: 11 */
				target[index] = result;
				target = obfuscatedStrings;
				index = 12;
				str = "";
				nextCase = 11;
				continue;
			case 11:
				/* String: 12 */
				target[index] = result;
				target = obfuscatedStrings;
				index = 13;
				str = "";
				nextCase = 12;
				continue;
			case 12:
				/* String: 13 */
				target[index] = result;
				target = obfuscatedStrings;
				index = 14;
				str = "";
				nextCase = 13;
				continue;
			case 13:
				/* String: 14 */
				target[index] = result;
				target = obfuscatedStrings;
				index = 15;
				str = "";
				nextCase = 14;
				continue;
			case 14:
				/* String: 15 */
				target[index] = result;
				target = obfuscatedStrings;
				index = 16;
				str = "";
				nextCase = 15;
				continue;

			case 15:
				/* String: 16 */
				target[index] = result;
				// The field is assigned only after index 16 is stored, so every entry is set
				// before any method reads it.
				strings = obfuscatedStrings;
				break decode;

			default:
				target[index] = result;
				target = obfuscatedStrings;
				index = 1;
				str = "";
				nextCase = 0;
				continue;
			}
		}
	}
}
