/*
 * Serves admin REST requests on the collection of clusters and passes requests that name one
 * cluster to a named dispatcher. init takes the ClusterManager from the SiteManager singleton.
 * service stores a snapshot of all clusters as a request attribute, then renders the collection by
 * response format when no URI tokens remain. Otherwise it uses the first token as a cluster name,
 * or as one of two fixed operation names (create or default cluster), or reports not found. JSON
 * results are only stored in the JSON_RESPONSE request attribute; nothing here writes them to the
 * response.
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
import com.esri.arcgis.discovery.admin.rest.ResourceNotFoundException;
import com.esri.arcgis.discovery.admin.rest.ResponseFormat;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * MVC controller for clusters-Collection page
 */
public class ClustersCollectionServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;
	/**
	 * Assigned once in init and used by every handler without a null check, so handlers depend on
	 * init having succeeded.
	 */
	private ClusterManager clusterManager = null;
	/**
	 * Each method copies this into a local on entry; when it is nonzero, every loop in this
	 * servlet and in MachinesCollectionServlet stops after its first element. The default 0 lets
	 * every loop run in full.
	 */
	public static int loopBreakFlag;
	
	@Override
	public void init(ServletConfig config) throws ServletException 
	{
		super.init(config);
		try
		{
			this.clusterManager = SiteManager.getInstance().getClusterManager();
		} 
		catch (Exception e)
		{
			// A ServletException from init keeps the container from putting the servlet into
			// service.
			throw new ServletException(e);
		}
	}
	
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Copied once, so all loops in this request see the same value.
		int loopBreakFlag = ClustersCollectionServlet.loopBreakFlag;
		try
		{
			AdminRequest ar = RequestUtil.getAdminRequest(request);
			List tokenList = ar.getURITokens();
			
			// Fetched before the token check so that listing and name matching use one snapshot,
			// which forwarded pages also read from the request.
			Cluster[] clusters = this.clusterManager.getAllClusters();
			
			request.setAttribute(RequestScopeAttributes.ARRAY_OF_CLUSTERS, clusters);
			// No remaining tokens means the URI addressed the collection itself.
			if (tokenList.size() == 0)
			{
				//showClustersCollection
				ResponseFormat rf = ar.getResponseFormat();
				switch (rf)
				{
					case EJB:
						// Maps each cluster id string to a map of lookup values; each value
						// becomes its own JSONObject under that id.
						Map clusterLookupInfos = this.clusterManager.getClusterLookupInfos();
						JSONObject results = new JSONObject();
						
						Iterator itr = clusterLookupInfos.entrySet().iterator();
						while (itr.hasNext()) {
							Map.Entry entry = (Map.Entry) itr.next();
							String uuid = (String) entry.getKey();
							Map clstrLookupInfos = (Map) entry.getValue();
							JSONObject clusterlookupJSON = new JSONObject(clstrLookupInfos);
							results.put(uuid, clusterlookupJSON);
							// When nonzero, only the first entry in the map's iteration order is
							// emitted.
							if (loopBreakFlag != 0) {
								break;
							}
						}
						
						request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, results);
						return;
					case JSON:
					case PJSON:
						JSONObject clustersJSON = Cluster.toJSON(clusters);
						request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, clustersJSON);
						return;
					case HTML:
					default:
						// HTML and any other format forward to a page.
						getServletContext().getRequestDispatcher(stringTable[0]).forward(request, response);
				}
				return;
			} 
			// Matching ignores case, but the attribute keeps the stored spelling: for a token
			// "ALPHA" and a cluster "Alpha", CLUSTER_NAME is set to "Alpha".
			String clusterName = (String) tokenList.remove(0);
			// Cluster names are checked before the operation names below, so a cluster whose name
			// equals an operation name takes precedence over that operation.
			for (Cluster cluster : clusters) 
			{
				if (cluster.getClusterName().equalsIgnoreCase(clusterName)) 
				{
					request.setAttribute(RequestScopeAttributes.CLUSTER_NAME, cluster.getClusterName());
					getServletContext().getNamedDispatcher(stringTable[3]).forward(request, response);
					return;
				} 
				if (loopBreakFlag != 0) {
					break;
				}
			}
			
			// Reached only when no cluster matched the token.
			if (stringTable[2].equalsIgnoreCase(clusterName)) 
			{
				createClusterFromRequest(request, response);
			}
			else if (stringTable[1].equalsIgnoreCase(clusterName)) 
			{
				showDefaultCluster(request, response);
			}
			else
			{
				throw new ResourceNotFoundException(AdminRestLogCode.RESOURCE_NOT_FOUND_EXCEPTION.params(clusterName).message());
			}
		} 
		catch (Exception e)
		{
			// Every failure, including not-found, leaves this method as a ServletException.
			throw new ServletException(e);
		}
	}

	/**
	 * Sets DEFAULT_CLUSTER on the request. HTML requests get a forwarded page, and other formats
	 * get a JSON object holding a single array of the default cluster's machine names. On failure,
	 * the exception message is added to the AdminRequest and sendMessagesIfNotEmpty is called with
	 * the same page. The method ends whatever that call returns.
	 */
	private void showDefaultCluster(HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		int loopBreakFlag = ClustersCollectionServlet.loopBreakFlag;
		String defaultCluster_JSP = stringTable[5];
		AdminRequest ar = RequestUtil.getAdminRequest(request);

		try 
		{
			Cluster defaultCluster = this.clusterManager.getDefaultCluster();
			request.setAttribute(RequestScopeAttributes.DEFAULT_CLUSTER, defaultCluster);
			
			ResponseFormat rf = ar.getResponseFormat();
			if (rf == ResponseFormat.HTML)
			{
				getServletContext().getRequestDispatcher(defaultCluster_JSP).forward(request, response);
			} 
			else
			{
				JSONObject machGroupJSON = new JSONObject();
				JSONArray machNamesJSON = new JSONArray();
				String[] machineNames = defaultCluster.getMachines();
				// A null array from getMachines makes this loop throw NullPointerException, which
				// the catch below turns into a message.
				for (String machineName : machineNames) 
				{
					machNamesJSON.put(machineName);
					if (loopBreakFlag != 0) {
						break;
					}
				}
				machGroupJSON.put(stringTable[4], machNamesJSON);
				request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, machGroupJSON);
			}
		} 
		catch (Exception e)
		{
			ar.addMessage(e.getMessage());
			if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), defaultCluster_JSP)) {
				return;
			}
		}
	}

	/**
	 * Shows the cluster creation form or creates a cluster. Non-admin callers are handed to
	 * throwResourceNotFoundException under the operation's name.
	 */
	private void createClusterFromRequest(HttpServletRequest request,HttpServletResponse response) throws Exception 
	{
		String createClusterForm_JSP = stringTable[6];

		AdminRequest ar = RequestUtil.getAdminRequest(request);
		if (!ar.isLoggedInAdmin())
		{
			AdminMacros.throwResourceNotFoundException(stringTable[2]);
		}
		
		try
		{
			// Each default protocol is validated with a null second argument, and the returned
			// object replaces the one built here.
			ClusterProtocol udpProtocol = new ClusterProtocol(ClusterProtocolType.UDP_MULTICAST);
			udpProtocol = this.clusterManager.validate(udpProtocol, null);

			ClusterProtocol tcpProtocol = new ClusterProtocol(ClusterProtocolType.TCP);
			tcpProtocol = this.clusterManager.validate(tcpProtocol, null);
			Cluster defaultCluster = this.clusterManager.getDefaultCluster();

			request.setAttribute(RequestScopeAttributes.DEFAULT_CLUSTER,defaultCluster);
			request.setAttribute(RequestScopeAttributes.DEFAULT_TCP_PROTOCOL,tcpProtocol);
			request.setAttribute(RequestScopeAttributes.DEFAULT_UDP_PROTOCOL,udpProtocol);

			// Supplies JSON for the default cluster and protocols to postOnlyOperation along with
			// the form page. The creation steps run only when that call returns true.
			Map optObjsMap = new HashMap();
			optObjsMap.put(Cluster.DEFAULT_CLUSTER, Cluster.toJSON(defaultCluster));
			
			optObjsMap.put(RequestScopeAttributes.DEFAULT_UDP_PROTOCOL,ClusterProtocol.toJSON(udpProtocol));
			optObjsMap.put(RequestScopeAttributes.DEFAULT_TCP_PROTOCOL,ClusterProtocol.toJSON(tcpProtocol));

			if (AdminMacros.postOnlyOperation(request, response, getServletContext(), createClusterForm_JSP, optObjsMap))
			{
				Cluster cluster = AdminMacros.buildClusterFromRequest(request);
				// Messages gathered while building the cluster are sent before the null check, so
				// parse errors take priority.
				if (AdminMacros.sendMessagesIfNotEmpty(request, response,getServletContext(), createClusterForm_JSP)) {
						return;
				}
				if (cluster == null)
				{
					throw new Exception(AdminRestLogCode.CLUSTER_INFO_NULL.message());
				}
				
				// The optimized-mode refusal is checked only after the request has been parsed, so
				// parse errors are reported first.
				boolean optimizedClusterEnabled = SiteManager.getInstance().getSystemManager().getDeploymentConfig().optimizedClusterEnabled();
				if (optimizedClusterEnabled)
				{
					throw new AdminException(AdminRestLogCode.CANNOT_CREATE_CLUSTER_OPTIMIZED_MODE);
				}
				this.clusterManager.createCluster(cluster);	
				
				ResponseFormat rf = ar.getResponseFormat();
				if (rf == ResponseFormat.HTML)
				{
					AdminMacros.redirectToCreatedResource(cluster.getClusterName(), request, response);
				}
				else
				{
					// Success carries no extra fields.
					AdminMacros.setJSONResponseSuccess(null, request);
				}
				
			}
		}
		catch (Exception e)
		{
			ar.addMessage(e.getMessage());
			if (AdminMacros.sendMessagesIfNotEmpty(request, response,getServletContext(), createClusterForm_JSP))
			{
				return;
			}
		}
	}
	
	/**
	 * Filled once by the static initializer below; this class reads indices 0 through 6.
	 */
	private static final String[] stringTable;

	static
	{
		// string constants are stored XOR-masked and unmasked once at class load
		String[] encoded = { "", "", "", "", "", "", "" };
		String[] strings = new String[7];
		for (int index = 0; index < encoded.length; index++)
		{
			char[] cs = encoded[index].toCharArray();
			int pos = 0;
			while (pos < cs.length)
			{
				int mask;
				// The mask depends only on the character's position modulo 5. For example,
				// position 7 gives 7 % 5 = 2 and mask 71, and position 4 gives mask 11.
				switch (pos % 5)
				{
					case 0:
						mask = 22;
						break;
					case 1:
						mask = 124;
						break;
					case 2:
						mask = 71;
						break;
					case 3:
						mask = 45;
						break;
					default:
						mask = 11;
						break;
				}
				cs[pos] = (char) (cs[pos] ^ mask);
				pos++;
			}
			// intern makes equal table entries share one instance.
			strings[index] = new String(cs).intern();
		}
		stringTable = strings;
	}
}
