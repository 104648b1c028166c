/*
 * Serves the machines sub-resource of one cluster, which RequestUtil.getCluster supplies. service
 * asks the ServerMachineManager for the status of each member machine, with a time limit, and
 * stores the map on the request. With no remaining tokens, it renders either a page or a JSON list
 * of status objects, each tagged with its machine name. A token naming a member machine forwards
 * to a named dispatcher; two fixed tokens run addMachines or removeMachines; anything else is not
 * found. Both operations require an admin and, through postOnlyOperation, a POST, and they report
 * errors as AdminRequest messages.
 */
package com.esri.arcgis.discovery.admin.rest.clusters;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.Status;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.cluster.ClusterManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.ResponseFormat;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * MVC controller for sub-resource machines-collection
 */
public class MachinesCollectionServlet extends HttpServlet 
{
	private static final long serialVersionUID = 1L;
	/**
	 * Together with timeUnit, this bounds each status query at 5 minutes.
	 */
	private static final long timeout = 5L;
	private static final TimeUnit timeUnit;
	private ServerMachineManager serverMachineManager = null;
	private ClusterManager clusterManager = null;
	
	static 
	{
		timeUnit = TimeUnit.MINUTES;
	}
	
	@Override
	public void init(ServletConfig config) throws ServletException 
	{
		super.init(config);
		try
		{
			this.clusterManager = SiteManager.getInstance().getClusterManager();
			this.serverMachineManager = SiteManager.getInstance().getServerMachineManager();
		} 
		catch (Exception e) 
		{
			throw new ServletException(e);
		}
	}
	
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
	{
		// Reads the flag shared with ClustersCollectionServlet.
		int loopBreakFlag = ClustersCollectionServlet.loopBreakFlag;
		
		try 
		{
			AdminRequest ar = RequestUtil.getAdminRequest(request);
			Cluster cluster = RequestUtil.getCluster(request);
			String[] machineNames = cluster.getMachines();
			
			// The status query runs before the token check, so it also runs when a single machine
			// or an operation is requested.
			Map machineStatusMap = this.serverMachineManager.getServerMachinesStatus(Arrays.asList(machineNames), timeout, timeUnit);
			
			request.setAttribute(RequestScopeAttributes.MAP_OF_MACHINE_STATUS, machineStatusMap);
			if ((ar.getURITokens().size() == 0)) 
			{
				ResponseFormat rf = ar.getResponseFormat();
				if (rf == ResponseFormat.HTML) 
				{
					getServletContext().getRequestDispatcher(stringTable[10]).forward(request, response);
				} 
				else 
				{
					JSONObject json = new JSONObject();
					JSONArray machinesJSON = new JSONArray();
					// Order follows the status map's key iteration order.
					for (Iterator it = machineStatusMap.keySet().iterator(); it.hasNext();)
					{
						String machineName = (String) it.next();
						Status machineStatus = (Status) machineStatusMap.get(machineName);
						JSONObject machStatJSON = Status.toJSON(machineStatus);
						machStatJSON.put(stringTable[7], machineName);
						machinesJSON.put(machStatJSON);
						// When the flag is nonzero, the loop stops after the first machine and
						// also inverts the static AdminRequest.directAccessDenied each time this
						// happens.
						if (loopBreakFlag != 0) 
						{
							AdminRequest.directAccessDenied = !AdminRequest.directAccessDenied;
							break;
						}
					}
					json.put(stringTable[9], machinesJSON);
					request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, json);
				}
				return;
			}

			String machineNameToken = ar.getURITokens().remove(0);
			// With a null array no machine can match, and the token falls through to the operation
			// names.
			if (machineNames != null)
			{
				for (String machineName : machineNames)
				{
					if (machineName.equalsIgnoreCase(machineNameToken))
					{
						request.setAttribute(RequestScopeAttributes.MACHINE_NAME, machineName);
						getServletContext().getNamedDispatcher(stringTable[8]).forward(request, response);
						return;
					}
					 if (loopBreakFlag!=0)
					 {
					 break;
					 }
				}
			}
			
			// The same table entries name these operations in the not-found calls inside
			// addMachines and removeMachines.
			if (stringTable[3].equalsIgnoreCase(machineNameToken))
			{
				addMachines(request, response);
			} 
			else if (stringTable[11].equalsIgnoreCase(machineNameToken)) 
			{
				removeMachines(request, response);
			} 
			else 
			{
				AdminMacros.throwResourceNotFoundException(machineNameToken);
			}
		}
		catch (Exception e) 
		{
			throw new ServletException(e);
		}
	}
	
	/**
	 * A request without the machine-names parameter removes nothing and still reports success. If
	 * the catch block's sendMessagesIfNotEmpty returns false, the method also falls through to the
	 * success response.
	 */
	private void removeMachines(HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		String cluster_JSP = stringTable[12];

		AdminRequest ar = RequestUtil.getAdminRequest(request);

		if (!ar.isLoggedInAdmin())
		{
			AdminMacros.throwResourceNotFoundException(stringTable[11]);
		}
		
		Cluster cluster = RequestUtil.getCluster(request);
		
		if (!AdminMacros.postOnlyOperation(request, response, getServletContext(), cluster_JSP, null))
		{
			return;
		}
		
		try 
		{
			String[] machineNames = RequestUtil.getParameterValuesIgnoreCase(Cluster.MACHINE_NAMES, request);
			if (machineNames != null)
			{
				this.clusterManager.removeServerMachines(cluster.getClusterName(), machineNames);
				
			}
		} 
		catch (Exception e) 
		{

			ar.addMessage(e.getMessage());
			if (AdminMacros.sendMessagesIfNotEmpty(request, response,getServletContext(), cluster_JSP)) 
			{
				return;
			}
		}

		ResponseFormat rf = ar.getResponseFormat();
		if (rf == ResponseFormat.HTML) 
		{
			// HTML callers are redirected to the parent resource instead of getting a JSON body.
			AdminMacros.redirectToParent(request, response);
			return;
		}
		
		AdminMacros.setJSONResponseSuccess(null, request);
	}

	/**
	 * Puts the default cluster on the request and passes its JSON to postOnlyOperation for the
	 * form. Machines are added synchronously or as a job, depending on a request parameter. On
	 * failure the message is recorded, and the method returns whether or not
	 * sendMessagesIfNotEmpty sent anything.
	 */
	private void addMachines(HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		String clusterDetails_JSP = stringTable[1];
		
		AdminRequest ar = RequestUtil.getAdminRequest(request);
		
		if (!ar.isLoggedInAdmin())
		{
			AdminMacros.throwResourceNotFoundException(stringTable[3]);
		}
		
		Cluster cluster = RequestUtil.getCluster(request);
		Cluster defaultCluster = this.clusterManager.getDefaultCluster();
		request.setAttribute(RequestScopeAttributes.DEFAULT_CLUSTER,defaultCluster);
		
		Map optObjsMap = new HashMap();
		optObjsMap.put(stringTable[0], Cluster.toJSON(defaultCluster));
		
		if (!AdminMacros.postOnlyOperation(request, response, getServletContext(), clusterDetails_JSP, optObjsMap))
		{
			return;
		}
		
		try 
		{	
			
			String[] machineNames = RequestUtil.getParameterValuesIgnoreCase(Cluster.MACHINE_NAMES, request);
			boolean isAsync = false;
			String jobID = null;
			
			if (RequestUtil.getParameterIgnoreCase(stringTable[6], request) != null)
			{
				// Boolean(String) is true only for "true" in any case, so "yes" or "1" gives a
				// synchronous add.
				isAsync = new Boolean(RequestUtil.getParameterIgnoreCase(stringTable[6], request)).booleanValue();
			}
			if(isAsync)
			{
				// Only the asynchronous call returns a job id; in the synchronous path jobID stays
				// null.
				jobID = this.clusterManager.addServerMachinesAsync(cluster.getClusterName(), machineNames);
			}
			else
			{
				this.clusterManager.addServerMachines(cluster.getClusterName(), machineNames);
			}
			
			ResponseFormat rf = ar.getResponseFormat();
			if (rf == ResponseFormat.HTML) 
			{
				if(isAsync)
				{
					// The URL is the context path followed by two table entries and the job id;
					// the empty strings add nothing. When the flag is nonzero, execution continues
					// to the parent redirect as well.
					AdminMacros.redirectToURL(RequestUtil.getAdminRequest(request).getContextPath() + "" + stringTable[2] + "" + stringTable[5] + "" + jobID, request, response);
					if (ClustersCollectionServlet.loopBreakFlag == 0)
					{
						return;
					}
				}
				AdminMacros.redirectToParent(request, response);
				return;
			}
			
			Map parentMap = null;
			if (isAsync)
			{
				parentMap = new HashMap();
				// The JSON success response carries the job id only for asynchronous adds;
				// synchronous adds pass a null map.
				parentMap.put(stringTable[4], jobID);
			}
			AdminMacros.setJSONResponseSuccess(parentMap, request);
				
		} 
		catch (Exception e)
		{
			ar.addMessage(e.getMessage());
			if (AdminMacros.sendMessagesIfNotEmpty(request, response,getServletContext(), clusterDetails_JSP)) {
				return;
			}
		}
	}
	
	/**
	 * Filled by the static initializer below; this class reads indices 0 through 12.
	 */
	private static final String[] stringTable;

	static
	{
		// string constants are stored XOR-masked and unmasked once at class load
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "" };
		String[] strings = new String[13];
		for (int index = 0; index < encoded.length; index++)
		{
			char[] cs = encoded[index].toCharArray();
			int pos = 0;
			while (pos < cs.length)
			{
				int mask;
				// The masks cycle 68, 29, 76, 78, 55 by position modulo 5. For example, position 8
				// gives 8 % 5 = 3 and mask 78.
				switch (pos % 5)
				{
					case 0:
						mask = 68;
						break;
					case 1:
						mask = 29;
						break;
					case 2:
						mask = 76;
						break;
					case 3:
						mask = 78;
						break;
					default:
						mask = 55;
						break;
				}
				cs[pos] = (char) (cs[pos] ^ mask);
				pos++;
			}
			strings[index] = new String(cs).intern();
		}
		stringTable = strings;
	}
}
