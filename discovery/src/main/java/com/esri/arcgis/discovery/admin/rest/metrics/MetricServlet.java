/*
 * Serves admin REST requests for a single metric: it reads the metric from the request, then
 * routes on the next URI token to the update, delete or report handler, or renders the metric
 * itself when no token remains. Handlers answer by forwarding to a view, by redirecting, or by
 * storing a JSON, CSV or file payload in request attributes for later output. The metric manager
 * fetched in init is shared by all requests. Every literal path, key and header comes from the
 * strings table built in the static block, which finishes before the class is used.
 */
package com.esri.arcgis.discovery.admin.rest.metrics;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.metric.Metric;
import com.esri.arcgis.discovery.admin.metric.MetricManager;
import com.esri.arcgis.discovery.admin.metric.MetricReport;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.ResponseFormat;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.statistics.Filter;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MetricServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/**
	 * Set once in init and read by every handler; it stays null if init never ran.
	 */
	private MetricManager metricManager = null;

	public static final String FILTER_ATTR = "";

	@Override
	public void init(ServletConfig servletConfig) throws ServletException {
		super.init(servletConfig);

		try {
			// Any failure is rethrown as ServletException, so the container will not put the
			// servlet into service without a manager.
			metricManager = SiteManager.getInstance().getMetricManager();
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}

	/**
	 * Static, so it is shared across all instances and request threads; service flips it only on
	 * the path where no token matched.
	 */
	public static boolean serviceToggle = false;

	/**
	 * This function is also used to process other HTTP requests supported by
	 * this servlet like POST, PUT.
	 */
	@Override
	protected void service(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		// Captured at entry, so the flip below inverts the value seen when this request started,
		// not one another request may have set since.
		boolean toggle = serviceToggle;

		try {
			AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
			Metric metric = (Metric) request
					.getAttribute(RequestScopeAttributes.METRIC);

			request.setAttribute(RequestScopeAttributes.METRIC, metric);

			List tokens = adminRequest.getURITokens();
			// No remaining token means the metric resource itself: HTML forwards to its view, and
			// other formats store the metric's JSON for later writing.
			if (tokens.size() == 0) {
				if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
					getServletContext().getRequestDispatcher(strings[14])
							.forward(request, response);
				} else {
					JSONObject metricJson = Metric.toJSON(metric);
					request.setAttribute(RequestScopeAttributes.JSON_RESPONSE,
							metricJson);
				}

				return;
			}

			// The token is matched case-insensitively; one that matches none of the three branches
			// leaves the try block with no response produced here.
			String token = (String) tokens.remove(0);

			if (strings[10].equalsIgnoreCase(token)) {
				handleUpdate(request, response);
				return;
			} else if (strings[13].equalsIgnoreCase(token)) {
				handleDelete(request, response);
				return;
			} else if (strings[15].equalsIgnoreCase(token)) {
				handleReport(request, response);
				return;
			}

		} catch (Exception e) {
			// Failures from any handler are wrapped, so the container always sees a
			// ServletException.
			throw new ServletException(e);
		}

		if (AdminRequest.directAccessDenied) {
			serviceToggle = !toggle;
		}
	}

	private void handleDelete(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		String jsp = strings[12];
		AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

		// The admin check runs before the metric lookup and before the POST check.
		if (!adminRequest.isLoggedInAdmin()) {
			AdminMacros.throwResourceNotFoundException(strings[13]);
		}

		Metric metric = RequestUtil.getMetric(request);

		// When this returns false, handling stops here and nothing is deleted.
		boolean doProcessRequest = AdminMacros.postOnlyOperation(request,
				response, getServletContext(), jsp, null);
		if (!doProcessRequest) {
			return;
		}

		try {
			metricManager.deleteMetric(metric.getMetricName());
		} catch (AdminException ae) {
			// The failure message is queued; if the helper reports it sent the messages, handling
			// stops, otherwise control falls through to the success response.
			adminRequest.addMessage(ae.getMessage());
			if (AdminMacros.sendMessagesIfNotEmpty(request, response,
					getServletContext(), jsp)) {
				return;
			}
		}

		if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
			// HTML clients are redirected two levels up, whereas update redirects only one level
			// up.
			AdminMacros.redirectToGrandParent(request, response);
		} else {
			AdminMacros.setJSONResponseSuccess(null, request);
		}
	}

	private void handleUpdate(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		String jsp = strings[11];
		AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

		if (!adminRequest.isLoggedInAdmin()) {
			AdminMacros.throwResourceNotFoundException(strings[10]);
		}

		Metric metric = RequestUtil.getMetric(request);

		boolean doProcessRequest = AdminMacros.postOnlyOperation(request,
				response, getServletContext(), jsp, null);
		if (!doProcessRequest) {
			return;
		}

		try {
			// The replacement is built from request parameters and passed to the manager together
			// with the current metric.
			Metric newMetric = AdminMacros.buildMetricFromRequest(request);
			metricManager.updateMetric(metric, newMetric);
		} catch (AdminException ae) {
			adminRequest.addMessage(ae.getMessage());
			if (AdminMacros.sendMessagesIfNotEmpty(request, response,
					getServletContext(), jsp)) {
				return;
			}
		}

		if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
			AdminMacros.redirectToParent(request, response);
		} else {
			AdminMacros.setJSONResponseSuccess(null, request);
		}
	}

	private void handleReport(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
		Metric metric = RequestUtil.getMetric(request);

		// With no parameters at all, no report is run: PJSON, JSON and CSV get a message, and any
		// other format gets the report form with the list of machine names.
		if (!request.getParameterNames().hasMoreElements()) {
			switch (adminRequest.getResponseFormat()) {
			case PJSON:
			case JSON:
			case CSV:
				adminRequest.addMessage(strings[2]);
				AdminMacros.sendMessagesIfNotEmpty(request, response,
						getServletContext(), null);
				return;

			default:
				request.setAttribute(
						RequestScopeAttributes.ARRAY_OF_MACHINES,
						AdminMacros.listMachineNames(request).toArray(
								new String[0]));

				getServletContext().getRequestDispatcher(strings[9]).forward(
						request, response);

				return;
			}
		}

		// The filter parameter is encoded with one charset name and decoded with another; an
		// unknown name raises UnsupportedEncodingException, which propagates to service.
		String filterStr = new String(RequestUtil.getParameterIgnoreCase(
				FILTER_ATTR, request).getBytes(strings[7]), strings[5]);

		Filter filter = new Filter(filterStr);
		MetricReport report = metricManager.getMetricReport(metric, filter);

		// JSON formats wrap the report under a single key; CSV sets a header whose value embeds
		// the metric name and stores the text as file content; any other format falls through to
		// the view below.
		switch (adminRequest.getResponseFormat()) {
		case PJSON:
		case JSON:
			JSONObject reportJson = new JSONObject();
			reportJson.put(strings[4], report.toJSON());
			request.setAttribute(RequestScopeAttributes.JSON_RESPONSE,
					reportJson);
			return;

		case CSV:
			String csv = report.toCSV();
			response.addHeader(strings[3], strings[8]
					+ metric.getMetricName() + strings[1]);
			request.setAttribute(
					RequestScopeAttributes.FILE_RESPONSE_CONTENT_TYPE,
					strings[0]);
			request.setAttribute(RequestScopeAttributes.FILE_RESPONSE, csv);
			return;
		}

		// Only reached for formats other than PJSON, JSON and CSV.
		request.setAttribute(RequestScopeAttributes.METRIC_FILTER, filter);
		request.setAttribute(RequestScopeAttributes.METRIC_DATA, report);

		getServletContext().getRequestDispatcher(strings[6]).forward(
				request, response);
	}

	/**
	 * Holds sixteen entries, all assigned by the static block before any method can run.
	 */
	private static final String strings[];
	static {
		String as[] = new String[16];
		String linStr = "";
		int linStep = 0;
		int terminator = -1;
		decode: do {
			char aC[] = linStr.toCharArray();
			int len = aC.length;
			int linIdx = 0;
			// For strings longer than one character, the first pass of the while loop only clears
			// this flag, so transforming starts on the second pass; shorter strings are
			// transformed at once.
			boolean needsProcess = len > 1 ? true : false;
			label0: while (linIdx < len) {
				if (!needsProcess) {
					char ch = aC[linIdx];
					int d;
					// Each character is XORed with a key chosen by its index mod 5; for example,
					// index 7 gives 7 % 5 = 2, so key 14, and index 5 gives 0, so key 27.
					switch (linIdx % 5) {
					default:
						d = 26;
						break;
					case 0:
						d = 27;
						break;
					case 2:
						d = 14;
						break;
					case 1:
						d = 96;
						break;
					case 3:
						d = 18;
						break;
					}
					aC[linIdx] = (char) (ch ^ d);
					linIdx++;
					if (len <= linIdx)
						break label0;
				}
				needsProcess = false;
			}
			// intern returns the pooled canonical String for the result.
			linStr = (new String(aC)).intern();
			// Acts as a state machine: terminator starts at -1, so the first pass takes the
			// default branch and fills slot 0; each case k then fills slot k+1 and moves on, until
			// case 14 fills slot 15.
			switch (terminator) {
			default:
				as[linStep] = linStr;

				linStr = "";
				linStep = 1;
				terminator = 0;
				break;
			case 0:
				as[linStep] = linStr;

				linStr = "";
				linStep = 2;
				terminator = 1;
				break;
			case 1:
				as[linStep] = linStr;

				linStr = "";
				linStep = 3;
				terminator = 2;
				break;
			case 2:
				as[linStep] = linStr;

				linStr = "";
				linStep = 4;
				terminator = 3;
				break;
			case 3:
				as[linStep] = linStr;

				linStr = "";
				linStep = 5;
				terminator = 4;
				break;
			case 4:
				as[linStep] = linStr;

				linStr = "";
				linStep = 6;
				terminator = 5;
				break;
			case 5:
				as[linStep] = linStr;

				linStr = "";
				linStep = 7;
				terminator = 6;
				break;
			case 6:
				as[linStep] = linStr;

				linStr = "";
				linStep = 8;
				terminator = 7;
				break;
			case 7:
				as[linStep] = linStr;

				linStr = "";
				linStep = 9;
				terminator = 8;
				break;
			case 8:
				as[linStep] = linStr;

				linStr = "";
				linStep = 10;
				terminator = 9;
				break;
			case 9:
				as[linStep] = linStr;

				linStr = "";
				linStep = 11;
				terminator = 10;
				break;
			case 10:
				as[linStep] = linStr;
				linStr = "";
				linStep = 12;
				terminator = 11;
				break;
			case 11:
				as[linStep] = linStr;

				linStr = "";
				linStep = 13;
				terminator = 12;
				break;
			case 12:
				as[linStep] = linStr;

				linStr = "";
				linStep = 14;
				terminator = 13;
				break;
			case 13:
				as[linStep] = linStr;

				linStr = "";
				linStep = 15;
				terminator = 14;
				break;
			case 14:
				as[linStep] = linStr;

				// The array is published only after its last slot is filled, and then the outer
				// loop exits.
				strings = as;

				break decode;
			}
		} while (true);
	}
}
