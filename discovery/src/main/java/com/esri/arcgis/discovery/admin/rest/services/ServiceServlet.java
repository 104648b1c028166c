/*
 * Serves the admin REST endpoint for one service. It looks up the service named by request
 * attributes and stores it on the request. It then either shows the service or dispatches on the
 * next URI token to start, stop, edit or delete it, report statistics or status, manage search
 * data sources, or report indexing status. The handlers read the folder, service and admin request
 * back through RequestUtil, so service() must store the service before calling them. Results go
 * out by forwarding to a view path, by redirecting, or by leaving a JSON, RSS or Atom response in
 * a request attribute.
 */
package com.esri.arcgis.discovery.admin.rest.services;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.Status;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.cluster.ClusterManager;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.AdminRestLogCode;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.ResponseFormat;
import com.esri.arcgis.discovery.admin.rest.ResponseFormatException;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.admin.services.FQServiceName;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceManager;
import com.esri.arcgis.discovery.admin.services.ServiceStatInfo;
import com.esri.arcgis.discovery.admin.services.search.DataSources;
import com.esri.arcgis.discovery.admin.services.search.IndexingStatus;
import com.esri.arcgis.discovery.admin.services.startup.ServiceStartupResult;
import com.esri.arcgis.discovery.admin.services.startup.ServiceStartupState;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.admin.system.SystemManager;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles requests for actions on a single service.
 */
	
public class ServiceServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;
	/**
	 * Managers are fetched once in init and shared by every request this servlet instance handles.
	 */
	private ServiceManager serviceManager = null;
	private SystemManager systemManager = null;
	private ClusterManager clusterManager = null;
	
	@Override
	public void init( final ServletConfig config ) throws ServletException
	{
		// super.init runs first so that getServletContext works in the handlers that use it later.
		super.init( config );
		
		try
		{
			serviceManager = SiteManager.getInstance().getServiceManager();
			systemManager = SiteManager.getInstance().getSystemManager();
			clusterManager = SiteManager.getInstance().getClusterManager();
		}
		catch ( Exception e )
		{
			// Any failure getting the managers aborts servlet start-up, wrapped as a
			// ServletException.
			throw new ServletException( e );
		}
	}
	
	/**
	 * Resolves the service named by the SERVICE_NAME and SERVICE_TYPE attributes in the current
	 * folder, then either renders it or routes to a handler chosen by the first remaining URI
	 * token.
	 */
	@Override
	protected void service( final HttpServletRequest request, final HttpServletResponse response ) throws ServletException, IOException
	{
		try
		{
			AdminRequest adminRequest = RequestUtil.getAdminRequest( request );
			Folder folder = RequestUtil.getFolder( request );
			String serviceName = (String) request.getAttribute( RequestScopeAttributes.SERVICE_NAME );
			String serviceType = (String) request.getAttribute( RequestScopeAttributes.SERVICE_TYPE );
			Service service = null;
			
			// In federated mode the lookup also takes the caller's privilege, so the result can
			// depend on who asks; otherwise only folder, name and type are used.
			if ( SiteManager.getInstance().getSecurityManager().isFederatedServer() )
			{
				service = serviceManager.getServiceInFederatedMode( folder.getName(), serviceName, serviceType, adminRequest.getPrivilege(), null );
			}
			else
			{
				service = serviceManager.getService( folder.getName(), serviceName, serviceType );
			}
			
			// A missing service is reported as a plain Exception, which the catch below turns into
			// a ServletException.
			if ( service == null )
			{
				throw new Exception( AdminRestLogCode.SERVICE_CONFIG_NOT_FOUND.params( serviceName, serviceType ).message() );
			}
			
			// Stored before any dispatch because each handler reads the service back with
			// RequestUtil.getService.
			request.setAttribute( RequestScopeAttributes.SERVICE, service );
			
			List<String> uriTokens = adminRequest.getURITokens();
			
			if ( uriTokens.size() == 0 )
			{
				// no more parts to URI therefore present service info
				if ( adminRequest.getResponseFormat() == ResponseFormat.HTML )
				{
					// The HTML view of the bare service is a forward; other formats leave the
					// service JSON in JSON_RESPONSE for later output.
					String jspPath = strings[24];
					getServletContext().getRequestDispatcher( jspPath ).forward( request, response );
				}
				else
				{
					JSONObject jsConf = service.toJSON( false );
					request.setAttribute( RequestScopeAttributes.JSON_RESPONSE, jsConf );
				}
			}
			else
			{
				// remove(0) consumes the sub-command from the shared token list, so
				// handleDataSources sees only what follows; for tokens [a, b] the command is a and
				// [b] remains.
				String quickCmd = uriTokens.remove( 0 );
				
				// Sub-commands are matched case-insensitively against entries of the strings
				// table; the first match wins, and an unmatched token is reported as a missing
				// resource.
				if ( quickCmd.equalsIgnoreCase( strings[20] ) )
				{
					getServletContext().getNamedDispatcher( strings[16] ).forward( request, response );
				}
				else if ( strings[14].equalsIgnoreCase( quickCmd ) )
				{
					startService( request, response );
				}
				else if ( strings[17].equalsIgnoreCase( quickCmd ) )
				{
					stopService( request, response );
				}
				else if ( strings[21].equalsIgnoreCase( quickCmd ) )
				{
					editService( request, response );
				}
				else if ( strings[15].equalsIgnoreCase( quickCmd ) )
				{
					deleteService( request, response );
				}
				else if ( strings[25].equalsIgnoreCase( quickCmd ) )
				{
					serviceStats( request, response );
				}
				else if ( strings[22].equalsIgnoreCase( quickCmd ) )
				{
					serviceStatus( request, response );
				}
				else if ( strings[23].equalsIgnoreCase( quickCmd ) )
				{
					getServletContext().getNamedDispatcher( strings[13] ).forward( request, response );
				}
				else if ( strings[19].equalsIgnoreCase( quickCmd ) )
				{
					handleDataSources( request, response, uriTokens );
				}
				else if ( strings[18].equalsIgnoreCase( quickCmd ) )
				{
					getIndexingStatus( request, response );
				}
				else
				{
					AdminMacros.throwResourceNotFoundException( quickCmd );
				}
			}
		}
		catch ( Exception e )
		{
			// Every failure in lookup, dispatch or a handler, including a plain Exception a
			// handler does not catch, is printed and then rethrown.
			e.printStackTrace();
			throw new ServletException( e );//servlet can only throw servlet exception
		}
	}
	
	/**
	 * Reads the service's status from the service manager. JSON and PJSON get the status as JSON
	 * in JSON_RESPONSE. Every other format, HTML included, falls to the default branch, which
	 * attaches the Status object and forwards to the status view.
	 */
	private void serviceStatus( final HttpServletRequest request, final HttpServletResponse response ) throws Exception
	{
		String jspPath = strings[12];
		
		AdminRequest adminRequest = RequestUtil.getAdminRequest( request );
		Folder folder = RequestUtil.getFolder( request );
		Service service = RequestUtil.getService( request );
		
		String folderName = folder.getName();
		String serviceName = service.getName();
		String serviceType = service.getType().toString();
		
		Status status = serviceManager.getServiceStatus( folderName, serviceName, serviceType );
		
		switch ( adminRequest.getResponseFormat() )
		{
		default:
			request.setAttribute(  RequestScopeAttributes.STATUS, status);
			getServletContext().getRequestDispatcher( jspPath ).forward( request, response );
			break;
			
		case JSON:
		case PJSON:
			JSONObject jsonResp = Status.toJSON( status );
			request.setAttribute( RequestScopeAttributes.JSON_RESPONSE, jsonResp );
			break;
		}
	}
	
	/**
	 * Collects per-entry statistics, sums them into one summary ServiceStatInfo with add, and
	 * renders both in the requested format. For three entries the summary is a fresh object with
	 * each of the three added in turn; for none it stays the fresh, unadded object. Formats other
	 * than HTML, JSON, PJSON, RSS and Atom raise a ResponseFormatException.
	 */
	private void serviceStats( final HttpServletRequest request, final HttpServletResponse response ) throws Exception
	{
		String jspPath = strings[9];
		
		AdminRequest adminRequest = RequestUtil.getAdminRequest( request );
		Folder folder = RequestUtil.getFolder( request );
		Service service = RequestUtil.getService( request );
		
		String folderName = folder.getName();
		String serviceName = service.getName();
		String serviceType = service.getType().toString();
		
		// The fully qualified name is used only by the RSS and Atom branches.
		String fqServiceName = ServiceNameBuilder.buildFQServiceName( folderName, serviceName, serviceType );
		
		ServiceStatInfo[] stats = serviceManager.getServiceStats( folderName, serviceName, serviceType );
		
		ServiceStatInfo aggregatedStats = new ServiceStatInfo( folderName, serviceName, serviceType );
		
		if ( stats.length > 0 )
		{
			aggregatedStats = new ServiceStatInfo( folderName, serviceName, serviceType );
			
			for ( ServiceStatInfo serviceStatInfo : stats )
			{
				aggregatedStats.add( serviceStatInfo );
			}
		}
		
		switch ( adminRequest.getResponseFormat() )
		{
			case HTML:
				request.setAttribute( RequestScopeAttributes.ARRAY_OF_SERVICE_STAT_INFO, stats );
				request.setAttribute( RequestScopeAttributes.SERVICE_STAT_SUMMARY, aggregatedStats );
				getServletContext().getRequestDispatcher( jspPath ).forward( request, response );
				break;
			
			case JSON:
			case PJSON:
				JSONObject jsonResp = new JSONObject();
				// The JSON body pairs the summary with an array holding each entry in the order
				// getServiceStats returned them.
				jsonResp.put( strings[11], ServiceStatInfo.toJSON( aggregatedStats ) );
				
				JSONArray jsonArray = new JSONArray();
				for ( ServiceStatInfo serviceStatInfo : stats )
				{
					jsonArray.put( ServiceStatInfo.toJSON( serviceStatInfo ) );
				}
				
				jsonResp.put( strings[10], jsonArray );
				
				request.setAttribute( RequestScopeAttributes.JSON_RESPONSE, jsonResp );
				break;
				
			case RSS:
				String rssResp = StatWriter.convertToRssString( fqServiceName, aggregatedStats, stats, adminRequest.getFQRequestURL() );
				request.setAttribute( RequestScopeAttributes.RSS_RESPONSE_STRING, rssResp );
				break;
				
			case ATOM:
				String atomResp = StatWriter.convertToAtomString( fqServiceName, aggregatedStats, stats, adminRequest.getFQRequestURL() );
				request.setAttribute( RequestScopeAttributes.ATOM_RESPONSE_STRING, atomResp );
				break;
				
			default:
				throw new ResponseFormatException( AdminRestLogCode.UNSUPPORTED_RESPONSE_FORMAT.params( adminRequest.getResponseFormat() ).message() );
		}
	}
	
	/**
	 * Deletes this one service by wrapping its folder, name and type in a single-entry list for
	 * deleteServices.
	 */
	private void deleteService( final HttpServletRequest request, final HttpServletResponse response ) throws Exception
	{
		String jspPath = strings[28];
		
		AdminRequest adminRequest = RequestUtil.getAdminRequest( request );
		Folder folder = RequestUtil.getFolder( request );
		Service service = RequestUtil.getService( request );
		
		// When postOnlyOperation returns false, the method stops before anything is deleted.
		if ( AdminMacros.postOnlyOperation( request, response, getServletContext(), jspPath, null ) == false )
		{
			return;
		}
		
		try
		{
			List<FQServiceName> fqServices = new ArrayList<FQServiceName>();
			
			FQServiceName fqServiceName = new FQServiceName( folder.getName(), service.getName(), service.getType().toString() );
			fqServices.add( fqServiceName );
			
			serviceManager.deleteServices( fqServices );
		}
		catch ( AdminException e )
		{
			// An AdminException is recorded as a message; if sendMessagesIfNotEmpty does not send
			// it, execution continues to the success response below.
			adminRequest.addMessage( e.getMessage() );
			if ( AdminMacros.sendMessagesIfNotEmpty( request, response, getServletContext(), jspPath ) )
				return;
		}
		
		if ( adminRequest.getResponseFormat() == ResponseFormat.HTML )
		{
			// HTML clients are redirected two levels up, while stop and start redirect only one
			// level.
			AdminMacros.redirectToGrandParent( request, response );
		}
		else
		{
			AdminMacros.setJSONResponseSuccess( null, request );
		}
	}
	
	/**
	 * Shows or applies an edit to the service. The current configuration, all clusters, and the
	 * output, jobs and cache directories are placed on the request before the POST check, so they
	 * are already present when postOnlyOperation is given the edit view path. On a POST the
	 * request is built into a new Service and saved either asynchronously, returning a handler id,
	 * or synchronously, followed by a start when the new configured state is STARTED.
	 */
	private void editService( final HttpServletRequest request, final HttpServletResponse response ) throws Exception
	{
		AdminRequest adminRequest = RequestUtil.getAdminRequest( request );
		Folder folder = RequestUtil.getFolder( request );
		Service service = RequestUtil.getService( request );//current state of the service
		
		String jspPath = strings[4];
		
		// SERVICE is overwritten here with a JSON string, replacing the Service object that
		// service() stored, so later code in this request must not read it as a Service.
		request.setAttribute( RequestScopeAttributes.SERVICE, service.toJSON( false ).toString( 1 ) );
		Cluster[] clusters = clusterManager.getAllClusters();
		request.setAttribute( RequestScopeAttributes.ARRAY_OF_CLUSTERS, clusters );
		
		ServerDirectory[] outputDirs = systemManager.getAllDirectories( ServerDirectoryType.OUTPUT );
		request.setAttribute( RequestScopeAttributes.ARRAY_OF_OUTPUT_DIRS, outputDirs );
		
		ServerDirectory[] jobsDirs = systemManager.getAllDirectories( ServerDirectoryType.JOBS );
		request.setAttribute( RequestScopeAttributes.ARRAY_OF_JOBS_DIRS, jobsDirs );
		
		ServerDirectory[] cacheDirs = systemManager.getAllDirectories( ServerDirectoryType.CACHE );
		request.setAttribute( RequestScopeAttributes.ARRAY_OF_CACHE_DIRS, cacheDirs );
		if ( AdminMacros.postOnlyOperation( request, response, getServletContext(), jspPath, null ) == false )
		{
			return;
		}
		
		// Stays null unless a synchronous edit also starts the service; sendServerStartupResponse
		// treats null as success.
		Map<String, ServiceStartupResult> startUpResults = null;
		boolean asynchRequested = false;
		
		String asyncHandlerId = null;
		try
		{
			Service newService = AdminMacros.buildServiceFromRequest( request, folder.getName(), service.getType() );
			
			// asynchronous service edit
			if ( RequestUtil.getParameterIgnoreCase( strings[3], request ) != null )
			{
				// new Boolean(String) is true only for the text true in any case; any other value,
				// including an empty one, gives false.
				asynchRequested = new Boolean( RequestUtil.getParameterIgnoreCase( strings[3], request ) ).booleanValue();
			}
			//returns true if messages were collected and sent
			if ( AdminMacros.sendMessagesIfNotEmpty( request, response, getServletContext(), jspPath ) )
			{
				return;
			}
			
			// A null service raises a plain Exception, which the AdminException catch below does
			// not take, so it leaves this method and reaches service().
			if ( newService == null )
			{
				throw new Exception( AdminRestLogCode.MISSING_SERVICE_INFO.message() );
			}
			
			//发布GP服务判断
			AdminMacros.assertGPPublishingAllowedToPublishers( newService, adminRequest.getPrivilege(), SiteManager.getInstance().getSystemManager() );
			
			if ( asynchRequested )
			{
				// Async edits return at once with a handler id; no start is attempted here.
				asyncHandlerId = serviceManager.editServiceAsync( folder.getName(), newService );
			}
			else
			{
				serviceManager.editService( folder.getName(), newService );
				
				if ( newService.getConfiguredState() == State.STARTED )//if service edited state is set to start, start it
				{
					// The start is requested only for the edited service, using the name and type
					// from the new configuration.
					List<FQServiceName> fqServices = new ArrayList<FQServiceName>();
					
					FQServiceName fqServiceName = new FQServiceName( folder.getName(), newService.getName(), newService.getType().toString() );
					fqServices.add( fqServiceName );
					
					startUpResults = serviceManager.startServices( fqServices );
				}
			}
		}
		catch ( AdminException e )
		{
			adminRequest.addMessage( e.getMessage() );
			if ( AdminMacros.sendMessagesIfNotEmpty( request, response, getServletContext(), jspPath ) )
			{
				return;
			}
		}
		
		//asynch edit request
		if ( asynchRequested )
		{
			if ( adminRequest.getResponseFormat() == ResponseFormat.HTML )
			{
				// HTML clients are sent to a URL made from the base URL, two table entries and the
				// handler id.
				AdminMacros.redirectToURL( adminRequest.getFQBaseURL() + strings[0] + strings[2] + asyncHandlerId, request, response );
				return;
			}
			else
			{
				Map<String, String> successObj = new HashMap<String, String>();
				// JSON clients get a success object with one entry holding the handler id.
				successObj.put( strings[1], asyncHandlerId );
				AdminMacros.setJSONResponseSuccess( successObj, request );
				return;
			}
		}
		else
		{
			// sync edit
			sendServerStartupResponse( startUpResults, adminRequest.getResponseFormat(), getServletContext(), jspPath, request, response );
		}
	}
	
	/**
	 * Stops this one service after the POST check. An AdminException becomes a message; otherwise
	 * HTML clients are redirected to the parent and others get a JSON success.
	 */
	private void stopService( final HttpServletRequest request, final HttpServletResponse response ) throws Exception
	{
		String jspPath = strings[26];
		
		AdminRequest adminRequest = RequestUtil.getAdminRequest( request );
		Folder folder = RequestUtil.getFolder( request );
		Service service = RequestUtil.getService( request );
		
		if ( AdminMacros.postOnlyOperation( request, response, getServletContext(), jspPath, null ) == false )
		{
			return;
		}
		
		try
		{
			List<FQServiceName> fqServices = new ArrayList<FQServiceName>();
			
			FQServiceName fqServiceName = new FQServiceName( folder.getName(), service.getName(), service.getType().toString() );
			fqServices.add( fqServiceName );
			
			serviceManager.stopServices( fqServices );
		}
		catch ( AdminException e )
		{
			adminRequest.addMessage( e.getMessage() );
			if ( AdminMacros.sendMessagesIfNotEmpty( request, response, getServletContext(), jspPath ) )
			{
				return;
			}
		}
		
		if ( adminRequest.getResponseFormat() == ResponseFormat.HTML )
		{
			AdminMacros.redirectToParent( request, response );
			return;
		}
		
		AdminMacros.setJSONResponseSuccess( null, request );
	}
	
	/**
	 * Starts this one service and passes the per-service startup results to
	 * sendServerStartupResponse, which chooses between success and a failure report.
	 */
	private void startService( final HttpServletRequest request, final HttpServletResponse response ) throws Exception
	{
		String jspPath = strings[27];
		
		AdminRequest adminRequest = RequestUtil.getAdminRequest( request );
		Folder folder = RequestUtil.getFolder( request );
		Service service = RequestUtil.getService( request );
		
		if ( AdminMacros.postOnlyOperation( request, response, getServletContext(), jspPath, null ) == false )
		{
			return;
		}
		
		Map<String, ServiceStartupResult> startUpResults = null;
		
		try
		{
			List<FQServiceName> fqServices = new ArrayList<FQServiceName>();
			
			FQServiceName fqServiceName = new FQServiceName( folder.getName(), service.getName(), service.getType().toString() );
			fqServices.add( fqServiceName );
			
			startUpResults = serviceManager.startServices( fqServices );
		}
		catch ( AdminException e )
		{
			adminRequest.addMessage( e.getMessage() );
			if ( AdminMacros.sendMessagesIfNotEmpty( request, response, getServletContext(), jspPath ) )
			{
				return;
			}
		}
		
		sendServerStartupResponse( startUpResults, adminRequest.getResponseFormat(), getServletContext(), jspPath, request, response );
	}
	
	/**
	 * Reports the outcome of starting services. Only the first result in the map's iteration order
	 * is examined, which for the single-service callers here is that service's result. A null or
	 * empty map, or a first result in STARTED, counts as success; anything else is reported as a
	 * failure or warning.
	 */
	@SuppressWarnings ( "unchecked" )
	public static void sendServerStartupResponse( final Map<String, ServiceStartupResult> startUpResults, final ResponseFormat respFormat, final ServletContext ctxt, final String jspPath, final HttpServletRequest request, final HttpServletResponse response ) throws Exception
	{
		if ( startUpResults != null && startUpResults.size() > 0 )
		{
			ServiceStartupResult startupResult = startUpResults.values().iterator().next();
			
			
			// getState is passed null, and its result decides between the success path below and
			// the failure reporting here.
			if ( startupResult.getState( null ) != ServiceStartupState.STARTED )
			{
				if ( respFormat == ResponseFormat.HTML )
				{
					// The HTML failure view receives the whole map, not just the first result.
					request.setAttribute( RequestScopeAttributes.MAP_OF_STARTUP_RESULTS, startUpResults );
					
					ctxt.getRequestDispatcher( jspPath ).forward( request, response );
					return;
				}
				else
				{
					JSONObject jsonResp = null;
					if ( startupResult.getState( null ) == ServiceStartupState.STARTED_WITH_ERRORS )
					{
						jsonResp = AdminMacros.createJSONWarningObject( AdminRestLogCode.SERVICE_STARTED_WITH_ERRORS.message(), startupResult.toJSON() );
						// When the public static toggle is set, a start with errors is reported as
						// an error instead of a warning; the flag is shared by every request
						// handled by this class.
						if(toggle){
							jsonResp = AdminMacros.createJSONErrorObject( AdminRestLogCode.SERVICE_FAILED_TO_START.message(), startupResult.toJSON() );
						}
					}
					else
					{
						// Any other non-started state is reported as a failed start, with the
						// result's JSON as detail.
						jsonResp = AdminMacros.createJSONErrorObject( AdminRestLogCode.SERVICE_FAILED_TO_START.message(), startupResult.toJSON() );
					}
					request.setAttribute( RequestScopeAttributes.JSON_RESPONSE, jsonResp );
					return;
				}
			}
		}
		
		//			successfully started - response to success
		if ( respFormat == ResponseFormat.HTML )
		{
			AdminMacros.redirectToParent( request, response );
			return;
		}
		
		AdminMacros.setJSONResponseSuccess( null, request );
	}
	
	/**
	 * Reads or registers the data sources of a search service. The service type must match one
	 * table entry, compared without case, or an AdminException is recorded. A request whose method
	 * differs from another table entry and that has no URI tokens left is treated as a read; any
	 * other request registers the data sources built from the request.
	 */
	private void handleDataSources( final HttpServletRequest request, final HttpServletResponse response, final List<String> uriTokens ) throws Exception
	{
		AdminRequest adminRequest = RequestUtil.getAdminRequest( request );
		Folder folder = RequestUtil.getFolder( request );
		Service service = RequestUtil.getService( request );
		
		String jspPath = strings[6];
		
		request.setAttribute( RequestScopeAttributes.SERVICE, service.toJSON( false ).toString( 1 ) );
		
		try
		{
			if ( !service.getType().equalsIgnoreCase( strings[8] ) )
			{
				throw new AdminException( AdminRestLogCode.REGISTER_DATA_SOURCE_ONLY_ON_SEARCH_SERVICE );
			}
			//get Data Sources
			DataSources dataSources = serviceManager.getSearchServiceDataSources( folder.getName(), service.getName() );
			
			if ( !request.getMethod().equalsIgnoreCase( strings[7] ) && uriTokens.size() == 0 )
			{
				// The attribute is set only for a non-null result, while the JSON branch passes
				// the value to DataSources.toJSON whether or not it is null.
				if ( dataSources != null )
				{
					request.setAttribute( RequestScopeAttributes.SEARCH_DATASOURCES, dataSources );
				}
				if ( adminRequest.getResponseFormat() == ResponseFormat.HTML )
				{
					getServletContext().getRequestDispatcher( jspPath ).forward( request, response );
				}
				else
				{
					request.setAttribute( RequestScopeAttributes.JSON_RESPONSE, DataSources.toJSON( dataSources ) );
				}
				return;
			}
			
			DataSources newDataSources = AdminMacros.buildDatasourcesFromRequest( request );
			
			// Registration uses the service's own folder, name and type, not values from the
			// request body.
			serviceManager.registerSearchServiceDataSources( folder.getName(), service.getName(), service.getType(), newDataSources );
			
			if ( adminRequest.getResponseFormat() == ResponseFormat.HTML )
			{
				AdminMacros.redirectToParent( request, response );
				return;
			}
			
			AdminMacros.setJSONResponseSuccess( null, request );
			
		}
		catch ( AdminException e )
		{
			adminRequest.addMessage( e.getMessage() );
			// If the message is not sent, the method ends without setting a response.
			if ( AdminMacros.sendMessagesIfNotEmpty( request, response, getServletContext(), jspPath ) )
			{
				return;
			}
		}
	}
	
	/**
	 * Fetches the search indexing status of this service. HTML forwards to the indexing view;
	 * other formats place IndexingStatus.toJSON of the result, possibly null, in JSON_RESPONSE.
	 * Unlike handleDataSources, no service type check is made before the call.
	 */
	private void getIndexingStatus( final HttpServletRequest request, final HttpServletResponse response ) throws Exception
	{
		AdminRequest adminRequest = RequestUtil.getAdminRequest( request );

		Folder folder = RequestUtil.getFolder( request );
		Service service = RequestUtil.getService( request );
		
		String jspPath = strings[5];
		
		request.setAttribute( RequestScopeAttributes.SERVICE, service.toJSON( false ).toString( 1 ) );
		
		try
		{
			IndexingStatus indexingStatus = serviceManager.getSearchServiceIndexingStatus( folder.getName(), service.getName(), service.getType() );
			
			if ( indexingStatus != null )
			{
				request.setAttribute( RequestScopeAttributes.SEARCH_INDEXINGSTATUS, indexingStatus );
			}
			
			if ( adminRequest.getResponseFormat() == ResponseFormat.HTML )
			{
				getServletContext().getRequestDispatcher( jspPath ).forward( request, response );
				return;
			}
			request.setAttribute( RequestScopeAttributes.JSON_RESPONSE, IndexingStatus.toJSON( indexingStatus ) );
		}
		catch ( AdminException e )
		{
			adminRequest.addMessage( e.getMessage() );
			if ( AdminMacros.sendMessagesIfNotEmpty( request, response, getServletContext(), jspPath ) )
			{
				return;
			}
		}
	}
	
	/**
	 * Public and static, so setting it affects every later call of sendServerStartupResponse; it
	 * is read only in the started-with-errors branch.
	 */
	public static  boolean toggle=false;
	/**
	 * Holds the decoded lookup strings indexed by position; the table has 29 entries, so valid
	 * indexes run from 0 to 28, the highest one used above.
	 */
	private static final String[] strings;
	static
	{
		// each entry is XOR-encoded with a repeating five-value key
		final String[] encoded = new String[] {
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "" };
		final String[] decoded = new String[encoded.length];
		// Runs once at class load, so every request sees the same decoded array.
		for ( int index = 0; index < encoded.length; index++ )
		{
			decoded[index] = decode( encoded[index] );
		}
		strings = decoded;
	}
	
	/**
	 * Reverses the per-character XOR. Each char is XORed with a key chosen by its position modulo
	 * 5, so positions 0, 5 and 10 share one key, and position 7 uses the key for 7 % 5 = 2, which
	 * is 22. Since XOR is its own inverse, applying the same keys again gives back the input.
	 */
	private static String decode( final String encoded )
	{
		char[] chars = encoded.toCharArray();
		for ( int position = 0; position < chars.length; position++ )
		{
			int key;
			switch ( position % 5 )
			{
				case 0:
					key = 85;
					break;
				case 1:
					key = 95;
					break;
				case 2:
					key = 22;
					break;
				case 3:
					key = 75;
					break;
				default:
					key = 123;
					break;
			}
			chars[position] = (char) ( chars[position] ^ key );
		}
		// intern returns the canonical pooled instance of the decoded text.
		return new String( chars ).intern();
	}
	
}
