/*
 * Serves one asynchronous job: with no further URI tokens it reports the job whose id sits in a
 * request attribute, and with one further token it can cancel that job. HTML requests are
 * forwarded to a JSP, with any stored startup results set as a request attribute. Other formats
 * get a JSONObject, which is left in the JSON_RESPONSE request attribute for later output rather
 * than written directly. Job status, attributes, messages, errors and results all come from the
 * AsyncJobsManager that SiteManager supplies on each request. SystemServlet's static versionZero
 * flag switches several JSON fields between two layouts, and every failure is rethrown as a
 * ServletException.
 */
package com.esri.arcgis.discovery.admin.rest.system;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.AdminRestLogCode;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.ResourceNotFoundException;
import com.esri.arcgis.discovery.admin.rest.ResponseFormat;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.admin.services.startup.ServiceStartupResult;
import com.esri.arcgis.discovery.admin.services.startup.ServiceStartupState;
import com.esri.arcgis.discovery.admin.system.AsyncJobStatus;
import com.esri.arcgis.discovery.admin.system.AsyncJobsManager;
import com.esri.arcgis.discovery.admin.system.SystemManager;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet class tht processes async job representation and cancel resources.
 */
public class AsyncJobServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	private SystemManager systemManager = null;

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);

		try {
			// If the manager lookup fails, initialisation ends with a ServletException, so the
			// container does not put this servlet in service.
			this.systemManager = SiteManager.getInstance().getSystemManager();
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException {
		// The flag is read once, so every branch of this request uses the same layout even if the
		// static value changes meanwhile.
		boolean versionZero = SystemServlet.versionZero;

		try {
			AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
			// The id comes from a request attribute, not from the remaining URI tokens; if the
			// attribute is missing, null is passed to every manager call below.
			String asyncJobId = (String) request.getAttribute(RequestScopeAttributes.ASYNC_JOB_ID);

			// Return async job representation if there are no more tokens in url
			List<String> tokens = adminRequest.getURITokens();

			if (tokens.size() == 0) {
				AsyncJobsManager jobsManager = SiteManager.getInstance().getAsyncJobsManager();

				// redirect to JSP for htlm format
				if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {

					// Set request scope attributes needed by JSP
					if (jobsManager.isResultAvailable(asyncJobId)) {
						// The attribute is set only when a result is stored, so it is absent for
						// jobs without one.
						request.setAttribute(RequestScopeAttributes.MAP_OF_STARTUP_RESULTS,
								(Map<?, ?>) AsyncJobsManager.getAsyncJobResult(asyncJobId));
					}

					// Redirect to JSP
					getServletContext().getRequestDispatcher(strings[8]).forward(request, response);
				} else {
					// json output
					JSONObject jsonResponse = new JSONObject();

					// add job id
					jsonResponse.put(strings[7], asyncJobId);

					AsyncJobStatus asyncJobStatus = jobsManager.getJobStatus(asyncJobId);

					// A null status means the manager knows no such job; the response then holds
					// only the id and an UNAVAILABLE status.
					if (asyncJobStatus != null) {
						// add status
						jsonResponse.put(strings[2], jobsManager.getJobStatus(asyncJobId));

						// get attributes for this job from Async Job Store
						Map<String, String> jobAttributes = jobsManager.getJobAttributes(asyncJobId);

						// add job attributes
						jsonResponse.put(strings[4], jobAttributes.get(strings[4]));

						jsonResponse.put(strings[6], jobAttributes.get(strings[6]));

						// add job messages
						jsonResponse.put(strings[1], new JSONArray(Arrays.asList(jobsManager
								.getJobMessages(asyncJobId))));

						// add status and messages
						completedJob: if (jobsManager.getJobStatus(asyncJobId) == AsyncJobStatus.COMPLETED) {
							if (jobsManager.isResultAvailable(asyncJobId)) {
								@SuppressWarnings("unchecked")
								Map<String, ServiceStartupResult> mapOfStartupResults = (Map<String, ServiceStartupResult>) AsyncJobsManager
										.getAsyncJobResult(asyncJobId);
								// Only the first value of the results map is examined; an empty
								// map throws NoSuchElementException, which the wrapper at the end
								// of service turns into a ServletException.
								ServiceStartupResult result = mapOfStartupResults.values().iterator().next();

								// A result that started with errors gets a warning object; any
								// other state in a completed job's result is reported as a startup
								// failure with an error object.
								if (result.getState(null) == ServiceStartupState.STARTED_WITH_ERRORS) {
									jsonResponse.put(
											strings[3],
											AdminMacros.createJSONWarningObject(
													AdminRestLogCode.SERVICE_STARTED_WITH_ERRORS.message(),
													result.toJSON()));

									if (versionZero) {
										jsonResponse.put(
												strings[3],
												AdminMacros
														.createJSONErrorObject(
																AdminRestLogCode.SERVICE_FAILED_TO_START.message(),
																result.toJSON()));
									}
								} else {
									jsonResponse.put(
											strings[3],
											AdminMacros.createJSONErrorObject(
													AdminRestLogCode.SERVICE_FAILED_TO_START.message(),
													result.toJSON()));
								}

								// the startup result takes the place of the job errors
								if (!versionZero) {
									// Leaving the labelled block skips the job-error handling
									// below, so the startup result alone fills that field.
									break completedJob;
								}
							}

							String[] errorMessages = jobsManager.getJobErrors(asyncJobId);

							// An array holding exactly one empty message counts as no errors and
							// yields a success object; any other array, including an empty one, is
							// sent as errors.
							if (errorMessages.length == 1 && errorMessages[0].equals("")) {
								jsonResponse.put(strings[3], AdminMacros.createJSONSuccessObject(null));

								if (versionZero) {
									jsonResponse.put(strings[3], AdminMacros.createJSONErrorObject(errorMessages));
								}
							} else {
								jsonResponse.put(strings[3], AdminMacros.createJSONErrorObject(errorMessages));
							}
						}

						if (versionZero) {
							jsonResponse.put(strings[2], AsyncJobStatus.UNAVAILABLE);
						}
					} else {
						jsonResponse.put(strings[2], AsyncJobStatus.UNAVAILABLE);
					}

					request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, jsonResponse);
				}

				// Returning here keeps a representation request from reaching the token dispatch
				// below.
				return;
			}

			// Switch based on first remnant token
			String resourceToken = tokens.remove(0);

			// The match ignores case; any other token becomes a ResourceNotFoundException naming
			// that token.
			if (resourceToken.equalsIgnoreCase(strings[5])) {
				// This is the cancel resource
				cancelAsyncJob(request, response);
			} else {
				throw new ResourceNotFoundException(
						AdminRestLogCode.RESOURCE_NOT_FOUND_EXCEPTION.params(resourceToken).message());
			}
		} catch (Exception e) {
			// Every exception, including ResourceNotFoundException, leaves this method wrapped in
			// a ServletException.
			throw new ServletException(e);
		}
	}

	/**
	 * Cancels only a job whose status is EXECUTING; a job in any other state, or an unknown id,
	 * still gets the normal redirect or success response.
	 */
	private void cancelAsyncJob(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Define operation name
		String operation = strings[0];

		// Get admin request
		AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

		// if not a post then send error
		if (!AdminMacros.postOnlyOperation(request, response, getServletContext(), operation, null)) {
			// A false result from the POST check ends the operation without cancelling anything.
			return;
		}

		AsyncJobsManager jobsManager = SiteManager.getInstance().getAsyncJobsManager();

		// Get async job status
		AsyncJobStatus asyncJobStatus = jobsManager.getJobStatus((String) request
				.getAttribute(RequestScopeAttributes.ASYNC_JOB_ID));

		// cancel job if it running
		if (asyncJobStatus == AsyncJobStatus.EXECUTING) {
			jobsManager.cancelJob((String) request.getAttribute(RequestScopeAttributes.ASYNC_JOB_ID));
		}

		// redirect to parent for html format
		if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
			AdminMacros.redirectToParent(request, response);
		} else {
			// json output
			AdminMacros.setJSONResponseSuccess(null, request);
		}
	}

	private static final String[] strings;
	static {
		// Decode the string constants by XOR with a cycling five-value key
		String[] encoded = { "", "", "", "", "", "", "", "", "" };
		String[] decoded = new String[encoded.length];
		for (int j = 0; j < encoded.length; j++) {
			char[] chars = encoded[j].toCharArray();
			for (int l = 0; l < chars.length; l++) {
				char c = chars[l];
				int key;
				// The key depends only on the character's position modulo 5, so positions 0 to 4
				// use 72, 42, 18, 25 and 107, and position 5 starts over at 72; the character at
				// index 7 uses 7 % 5 = 2 and is XORed with 18.
				switch (l % 5) {
				case 0:
					key = 72;
					break;

				case 1:
					key = 42;
					break;

				case 2:
					key = 18;
					break;

				case 3:
					key = 25;
					break;

				default:
					key = 107;
					break;
				}
				chars[l] = (char) (c ^ key);
			}
			// Interning makes equal decoded values share one String instance.
			decoded[j] = (new String(chars)).intern();
		}
		strings = decoded;
	}
}
