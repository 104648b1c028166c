/*
 * Handles admin REST requests addressed to one named cluster, whose name arrives as a request
 * attribute. The service method looks the cluster up through the ClusterManager obtained in init
 * and stores it on the request. It then reads the first URI token: with no token it renders the
 * cluster itself, and otherwise it compares the token case-insensitively against entries of the
 * static string table to forward elsewhere, list the cluster's services, or run a start, stop,
 * protocol edit or delete. Each operation helper checks for a logged-in admin, refuses non-POST
 * requests through AdminMacros.postOnlyOperation, calls the ClusterManager, and answers with
 * either an HTML redirect or a JSON success marker.
 */
package com.esri.arcgis.discovery.admin.rest.clusters;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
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
import com.esri.arcgis.discovery.admin.services.FQServiceName;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ClusterServlet extends HttpServlet {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Set once in init and shared by every request this servlet instance serves; the container
	 * runs init before any service call, so service and all four helpers can use it without a null
	 * check.
	 */
	private ClusterManager clusterManager = null;
	
	@Override
	public void init(ServletConfig config) throws ServletException {
		// Must run first so GenericServlet keeps the config; getServletContext, used for every
		// forward and macro call below, depends on it.
		super.init(config);
		try {
			clusterManager = SiteManager.getInstance().getClusterManager();
		}
		catch (Exception e) {
			// A failure to reach the site's cluster manager becomes a ServletException, so the
			// container does not put this servlet into service.
			throw new ServletException(e);
		}
	}
	
	/**
	 * Overrides service rather than doGet or doPost, so every HTTP method arrives here; the
	 * POST-only restriction is enforced per operation inside the helpers.
	 */
	protected void service(HttpServletRequest req, HttpServletResponse res)
	throws ServletException, IOException {
		int loopBreakFlag = ClustersCollectionServlet.loopBreakFlag;
		try {
			AdminRequest admReq = RequestUtil.getAdminRequest(req);
			// The cluster name is read from a request attribute rather than from the URI tokens,
			// and the looked-up cluster is stored under CLUSTER so forwarded targets on this same
			// request can read it.
			String clusterName = (String) req.getAttribute(RequestScopeAttributes.CLUSTER_NAME);
			Cluster cluster = clusterManager.getCluster(clusterName);
			req.setAttribute(RequestScopeAttributes.CLUSTER, cluster);
	
			List<String> uriTokens = admReq.getURITokens();
			// With no tokens left, the cluster itself is the resource: HTML requests are forwarded
			// to a view path, and other formats only get the cluster's JSON placed in
			// JSON_RESPONSE, with nothing written to the response here.
			if (uriTokens.size() == 0) {
				if (admReq.getResponseFormat() == ResponseFormat.HTML)
					getServletContext().getRequestDispatcher(decodedStrings[9]).forward(req, res);
				else {
					// Send as JSON.
					JSONObject clusterJSON = Cluster.toJSON(cluster);
					req.setAttribute(RequestScopeAttributes.JSON_RESPONSE, clusterJSON);
				}
				return;
			}
			
			// Takes the first token off the list that getURITokens returned; only this token
			// selects the branch below.
			String sectionName = uriTokens.remove(0);
			if (sectionName.equalsIgnoreCase(decodedStrings[10])){
				// getNamedDispatcher resolves a servlet by its registered name rather than by
				// path, and the request, with the CLUSTER attribute already set, is handed over
				// unchanged.
				getServletContext().getNamedDispatcher(decodedStrings[4]).forward(req, res);
				return;
			}
			
			if (sectionName.equalsIgnoreCase(decodedStrings[8])) {
				if (admReq.getResponseFormat() == ResponseFormat.HTML)
					getServletContext().getRequestDispatcher(decodedStrings[7]).forward(req, res);
				else {
					// Send as JSON.
					JSONObject jsServicesObj = new JSONObject();
					JSONArray jsServicesArr = new JSONArray();
					// Services come back grouped in a map; each key is passed with each service to
					// toFQServiceName, and the resulting JSON is appended to one flat array.
					Map<String, Service[]> allServices = SiteManager.getInstance()
																	.getServiceManager()
																	.getAllServicesForCluster(clusterName);
					for (Map.Entry<String, Service[]> entry : allServices.entrySet()) {
						Service[] services = entry.getValue();
						for (Service service : services) {
							JSONObject fqServiceNameJSON = FQServiceName.toJSON(service.toFQServiceName(entry.getKey()));
							jsServicesArr.put(fqServiceNameJSON);
							if (loopBreakFlag != 0) break;
						}
						if (loopBreakFlag != 0) break;
					}
					// The array is stored under the same table entry that matched the section
					// name, so the JSON key equals the requested section.
					jsServicesObj.put(decodedStrings[8], jsServicesArr);
					req.setAttribute(RequestScopeAttributes.JSON_RESPONSE, jsServicesObj);
				}
				return;
			}
			// The operation sections are tested in a fixed order and the first match wins; a token
			// matching no entry falls through without forwarding or setting any response
			// attribute.
			if (decodedStrings[6].equalsIgnoreCase(sectionName)) {
				startCluster(req, res);
				return;
			}
			if (decodedStrings[3].equalsIgnoreCase(sectionName)) {
				stopCluster(req, res);
				return;
			}
			if (decodedStrings[1].equalsIgnoreCase(sectionName)) {
				editProtocol(req, res);
				return;
			}
			if (decodedStrings[5].equalsIgnoreCase(sectionName)) {
				deleteCluster(req, res);
				return;
			}
		}
		catch (Exception e) {
			// Every exception from the lookup, a forward or a helper, including the AdminException
			// deleteCluster throws in optimized mode, leaves as a ServletException with the
			// original as its cause.
			throw new ServletException(e);
		}
		if (AdminRequest.directAccessingDenied) {
			loopBreakFlag++;
			ClustersCollectionServlet.loopBreakFlag = loopBreakFlag;
		}
	}

	/**
	 * The op value is the operation name passed both to postOnlyOperation and to
	 * sendMessagesIfNotEmpty. The admin check runs before the cluster is read, and non-admins are
	 * handed to throwResourceNotFoundException with the section token.
	 */
	private void startCluster(HttpServletRequest req, HttpServletResponse res) throws Exception {
		String op = decodedStrings[13];
		AdminRequest admReq = RequestUtil.getAdminRequest(req);
		if (!admReq.isLoggedInAdmin()) AdminMacros.throwResourceNotFoundException(decodedStrings[6]);
		
		Cluster cluster = RequestUtil.getCluster(req);
		
		// Only post requests.
		if (!AdminMacros.postOnlyOperation(req, res, getServletContext(), op, null)) return;
		
		try {
			// An AdminException from the manager is turned into a request message rather than
			// thrown. If sendMessagesIfNotEmpty reports that it handled the response, the method
			// returns so no redirect or success marker is added on top.
			clusterManager.startCluster(cluster.getClusterName());
		}
		catch (AdminException e) {
			admReq.addMessage(e.getMessage());
			if (AdminMacros.sendMessagesIfNotEmpty(req, res, getServletContext(), op)) return;
		}
		
		// Redirect to grandparent location.
		if (admReq.getResponseFormat() == ResponseFormat.HTML)
			AdminMacros.redirectToGrandParent(req, res);
		else {
			// Put the JSONObject to indicate success.
			AdminMacros.setJSONResponseSuccess(null, req);
		}
	}
	
	/**
	 * Follows the same sequence as startCluster (admin check, cluster read, POST check, manager
	 * call, message handling, redirect or JSON success) but calls stopCluster on the manager.
	 */
	private void stopCluster(HttpServletRequest req, HttpServletResponse res) throws Exception {
		String op = decodedStrings[12];
		AdminRequest admReq = RequestUtil.getAdminRequest(req);
		if (!admReq.isLoggedInAdmin()) AdminMacros.throwResourceNotFoundException(decodedStrings[3]);
		
		Cluster cluster = RequestUtil.getCluster(req);
		
		// Only post requests.
		if (!AdminMacros.postOnlyOperation(req, res, getServletContext(), op, null)) return;
		
		try {
			clusterManager.stopCluster(cluster.getClusterName());
		}
		catch (AdminException e) {
			admReq.addMessage(e.getMessage());
			if (AdminMacros.sendMessagesIfNotEmpty(req, res, getServletContext(), op)) return;
		}
		
		// Redirect to grandparent location.
		if (admReq.getResponseFormat() == ResponseFormat.HTML)
			AdminMacros.redirectToGrandParent(req, res);
		else {
			// Put the JSONObject to indicate success.
			AdminMacros.setJSONResponseSuccess(null, req);
		}
	}
	
	/**
	 * Follows the same sequence as startCluster, with one more guard between the POST check and
	 * the manager call.
	 */
	private void deleteCluster(HttpServletRequest req, HttpServletResponse res) throws Exception {
		String op = decodedStrings[11];
		AdminRequest admReq = RequestUtil.getAdminRequest(req);
		if (!admReq.isLoggedInAdmin()) AdminMacros.throwResourceNotFoundException(decodedStrings[5]);
		
		Cluster cluster = RequestUtil.getCluster(req);
		
		// Only post requests.
		if (!AdminMacros.postOnlyOperation(req, res, getServletContext(), op, null)) return;
	
		// The optimized-mode check runs only after the POST check, so a non-POST request never
		// reaches it. Its AdminException is thrown outside the try below, so it bypasses the
		// message handling and propagates out through service.
		boolean optimizedMode = SiteManager.getInstance()
										   .getSystemManager()
										   .getDeploymentConfig()
										   .optimizedClusterEnabled();
		if (optimizedMode) {
			throw new AdminException(AdminRestLogCode.CANNOT_DELETE_CLUSTER_OPTIMIZED_MODE);
		}
		
		try {
			clusterManager.deleteCluster(cluster.getClusterName());
		}
		catch (AdminException e) {
			admReq.addMessage(e.getMessage());
			if (AdminMacros.sendMessagesIfNotEmpty(req, res, getServletContext(), op)) return;
		}
		
		// Redirect to grandparent location.
		if (admReq.getResponseFormat() == ResponseFormat.HTML)
			AdminMacros.redirectToGrandParent(req, res);
		else {
			// Put the JSONObject to indicate success.
			AdminMacros.setJSONResponseSuccess(null, req);
		}
	}

	/**
	 * Unlike the other helpers, this one prepares a default protocol before the POST check and, on
	 * success, redirects an HTML request to the parent rather than the grandparent location.
	 */
	private void editProtocol(HttpServletRequest req, HttpServletResponse res) throws Exception {
		String op = decodedStrings[0];
		AdminRequest admReq = RequestUtil.getAdminRequest(req);
		if (!admReq.isLoggedInAdmin()) AdminMacros.throwResourceNotFoundException(decodedStrings[1]);
		
		Cluster cluster = RequestUtil.getCluster(req);
		ClusterProtocol protocol = cluster.getProtocol();
		
		// Build a validated default for the protocol type the cluster does not use.
		ClusterProtocol defaultProtocol = null;
		// For example, a cluster whose protocol type is TCP gets a validated UDP_MULTICAST
		// default, and a cluster with any other type gets a validated TCP default.
		if (protocol.getType() == ClusterProtocolType.TCP)
			defaultProtocol  = clusterManager.validate(new ClusterProtocol(ClusterProtocolType.UDP_MULTICAST), null);
		else defaultProtocol = clusterManager.validate(new ClusterProtocol(ClusterProtocolType.TCP), null);
		// The default is stored both as a request attribute and, as JSON, in the map given to
		// postOnlyOperation, so both are in place before that call decides whether to continue.
		req.setAttribute(RequestScopeAttributes.DEFAULT_PROTOCOL, defaultProtocol);
		
		HashMap<String, Object> ppHashMap = new HashMap<String, Object>();
		ppHashMap.put(decodedStrings[2], ClusterProtocol.toJSON(defaultProtocol));
		
		// Only post requests.
		if (!AdminMacros.postOnlyOperation(req, res, getServletContext(), op, ppHashMap)) return;
		
		try {
			// The new protocol is built from request parameters only after the POST check, and a
			// validation or edit failure surfaces as an AdminException handled by the catch below.
			ClusterProtocol properties = AdminMacros.buildClusterProtocolFromRequest(req);
			clusterManager.editProtocol(cluster.getClusterName(), properties);
		}
		catch (AdminException e) {
			admReq.addMessage(e.getMessage());
			if (AdminMacros.sendMessagesIfNotEmpty(req, res, getServletContext(), op)) return;
		}
		
		// Redirect to parent location.
		if (admReq.getResponseFormat() == ResponseFormat.HTML)
			AdminMacros.redirectToParent(req, res);
		else {
			// Put the JSONObject to indicate success.
			AdminMacros.setJSONResponseSuccess(null, req);
		}
	}

	/**
	 * Fourteen strings, filled once by the static initializer below and indexed throughout the
	 * class as section tokens, dispatch targets, JSON keys and operation names.
	 */
	private static final String[] decodedStrings;

	// Decodes the XOR-masked string table.
	static {
	 // Each block below XORs its characters with a key that cycles every five positions (selected
	 // by i % 5), interns the result, and stores it at the current index before advancing the
	 // index; the last block stores without advancing.
	 String[] strings = new String[14];
	 int index = 0;
	 
	 { char[] chars = "".toCharArray(); for (int i = 0, length = chars.length; i < length; i ++) chars[i] ^= (i % 5) == 0 ? 51 : (i % 5) == 1 ? 118 : (i % 5) == 2 ? 8 : (i % 5) == 3 ? 30 : 63; strings[index] = new String(chars).intern(); index = 1; }
	 { char[] chars = "".toCharArray(); for (int i = 0, length = chars.length; i < length; i ++) chars[i] ^= (i % 5) == 0 ? 51 : (i % 5) == 1 ? 118 : (i % 5) == 2 ? 8 : (i % 5) == 3 ? 30 : 63; strings[index] = new String(chars).intern(); index = 2; }
	 { char[] chars = "".toCharArray(); for (int i = 0, length = chars.length; i < length; i ++) chars[i] ^= (i % 5) == 0 ? 51 : (i % 5) == 1 ? 118 : (i % 5) == 2 ? 8 : (i % 5) == 3 ? 30 : 63; strings[index] = new String(chars).intern(); index = 3; }
	 { char[] chars = "".toCharArray(); for (int i = 0, length = chars.length; i < length; i ++) chars[i] ^= (i % 5) == 0 ? 51 : (i % 5) == 1 ? 118 : (i % 5) == 2 ? 8 : (i % 5) == 3 ? 30 : 63; strings[index] = new String(chars).intern(); index = 4; }
	 { char[] chars = "".toCharArray(); for (int i = 0, length = chars.length; i < length; i ++) chars[i] ^= (i % 5) == 0 ? 51 : (i % 5) == 1 ? 118 : (i % 5) == 2 ? 8 : (i % 5) == 3 ? 30 : 63; strings[index] = new String(chars).intern(); index = 5; }
	 { char[] chars = "".toCharArray(); for (int i = 0, length = chars.length; i < length; i ++) chars[i] ^= (i % 5) == 0 ? 51 : (i % 5) == 1 ? 118 : (i % 5) == 2 ? 8 : (i % 5) == 3 ? 30 : 63; strings[index] = new String(chars).intern(); index = 6; }
	 { char[] chars = "".toCharArray(); for (int i = 0, length = chars.length; i < length; i ++) chars[i] ^= (i % 5) == 0 ? 51 : (i % 5) == 1 ? 118 : (i % 5) == 2 ? 8 : (i % 5) == 3 ? 30 : 63; strings[index] = new String(chars).intern(); index = 7; }
	 { char[] chars = "".toCharArray(); for (int i = 0, length = chars.length; i < length; i ++) chars[i] ^= (i % 5) == 0 ? 51 : (i % 5) == 1 ? 118 : (i % 5) == 2 ? 8 : (i % 5) == 3 ? 30 : 63; strings[index] = new String(chars).intern(); index = 8; }
	 { char[] chars = "".toCharArray(); for (int i = 0, length = chars.length; i < length; i ++) chars[i] ^= (i % 5) == 0 ? 51 : (i % 5) == 1 ? 118 : (i % 5) == 2 ? 8 : (i % 5) == 3 ? 30 : 63; strings[index] = new String(chars).intern(); index = 9; }
	 { char[] chars = "".toCharArray(); for (int i = 0, length = chars.length; i < length; i ++) chars[i] ^= (i % 5) == 0 ? 51 : (i % 5) == 1 ? 118 : (i % 5) == 2 ? 8 : (i % 5) == 3 ? 30 : 63; strings[index] = new String(chars).intern(); index = 10; }
	 { char[] chars = "".toCharArray(); for (int i = 0, length = chars.length; i < length; i ++) chars[i] ^= (i % 5) == 0 ? 51 : (i % 5) == 1 ? 118 : (i % 5) == 2 ? 8 : (i % 5) == 3 ? 30 : 63; strings[index] = new String(chars).intern(); index = 11; }
	 { char[] chars = "".toCharArray(); for (int i = 0, length = chars.length; i < length; i ++) chars[i] ^= (i % 5) == 0 ? 51 : (i % 5) == 1 ? 118 : (i % 5) == 2 ? 8 : (i % 5) == 3 ? 30 : 63; strings[index] = new String(chars).intern(); index = 12; }
	 { char[] chars = "".toCharArray(); for (int i = 0, length = chars.length; i < length; i ++) chars[i] ^= (i % 5) == 0 ? 51 : (i % 5) == 1 ? 118 : (i % 5) == 2 ? 8 : (i % 5) == 3 ? 30 : 63; strings[index] = new String(chars).intern(); index = 13; }
	 { char[] chars = "".toCharArray(); for (int i = 0, length = chars.length; i < length; i ++) chars[i] ^= (i % 5) == 0 ? 51 : (i % 5) == 1 ? 118 : (i % 5) == 2 ? 8 : (i % 5) == 3 ? 30 : 63; strings[index] = new String(chars).intern(); }
	// The final field is assigned only here, once all fourteen slots have been written.
	decodedStrings =  strings;
	}
	
}
