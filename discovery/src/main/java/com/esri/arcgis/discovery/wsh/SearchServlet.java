/*
 * Answers search, advanced search and thumbnail requests forwarded by DispatcherServlet, using the
 * WSRequest that servlet stored as a request attribute. On first use, service takes the first
 * INDEX directory reported by the shared AdminClient as the index root and keeps it in a field for
 * later requests. It then joins the optional folder name and the service name below that root and
 * rejects any result that canonicalizes outside it. It points the SearchRequest at the Index/Index
 * and Index/Thumbnails subfolders. handleRequest runs the operation and writes either a JPEG
 * stream or UTF-8 XML or HTML text.
 */
package com.esri.arcgis.discovery.wsh;

import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.StreamUtil;
import com.esri.arcgis.discovery.wsh.util.RequestScopeAttributes;
import com.esri.arcgis.discovery.wsh.util.WSRequest;
import com.esri.arcgis.discovery.wsh.util.WSRequestUtil;
import com.esri.arcgis.search.SearchHandler;
import com.esri.arcgis.search.SearchRequest;
import com.esri.arcgis.search.util.XMLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

/**
 * Servlet to handle Search and Thumbnail requests
 */
public class SearchServlet extends HttpServlet implements Servlet
{
	static final long serialVersionUID = 1;
	private static final Logger logger;
	
	private static final String XML_CONTENT_TYPE = "text/xml";
	private static final String THUMBNAIL_CONTENT_TYPE = "image/jpeg";
	private static final String HTML_CONTENT_TYPE = "text/html";
	private static final String UTF8_CONST = "UTF-8";
	
	/**
	 * Relative to a service's folder, for example "Index/Index" where the separator is '/'.
	 */
	private static final String DEFAULT_INDEX_DIR =  "Index" + File.separatorChar + "Index";
	private static final String DEFAULT_THUMBNAILS_DIR = "Index" + File.separatorChar + "Thumbnails"; 
	
	/**
	 * Set from the admin client on the first request and reused afterwards; while no index
	 * directory is found it stays null and the lookup is retried on the next request.
	 */
	private String indexFolder = null;

	static 
	{ 
		logger = LoggerFactory.getSoapLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
	}
	
	/**
	 * Resolves the service's index folder and handles the search request.
	 */
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
	{
		
		logger.debug(request.getRequestURI() + "?" + request.getQueryString());
		WSRequest wsreq = (WSRequest)request.getAttribute(RequestScopeAttributes.WS_REQUEST_OBJ);
		try{
			// Without the attribute set by DispatcherServlet there is no folder or service name to
			// resolve.
			if (wsreq == null)
			{
				logger.log(Level.WARNING, WshLogCode.MISSING_REQUEST);
				response.sendError(HttpServletResponse.SC_BAD_REQUEST);	
			}
			else
			{
				if(indexFolder == null){
						// Reads the client that DispatcherServlet placed in the servlet context;
						// it is absent until a site has been configured.
						AdminClient adminClient = (AdminClient) getServletContext().getAttribute(DispatcherServlet.ADMIN_CLIENT);
						if (adminClient == null) 
						{
							logger.log(Level.WARNING, WshLogCode.UNABLE_TO_REACH_SERVER_FRAMEWORK);
							response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);		
							return;
						}
						ServerDirectory [] indexDirectories = adminClient.getAllDirectories(ServerDirectoryType.INDEX);
						if( indexDirectories != null && indexDirectories.length>0)
						{
							// When several INDEX directories exist, only the first is used.
							indexFolder = indexDirectories[0].getDirectoryPath();
							logger.debug("Index folder set to " + indexFolder);
						}
						else
						{
							logger.log(Level.WARNING, WshLogCode.UNABLE_TO_REACH_SERVER_DIRECTORY);	
							response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
							return;	
						}
					}
				
				// isEmpty treats whitespace-only values as missing, so a service name of "  "
				// fails here with 500.
				if(isEmpty(indexFolder) || isEmpty(wsreq.getServiceName()))
				{
					logger.log(Level.WARNING, WshLogCode.MISSING_INDEX_FOLDER_OR_SERVICE_NAME);
					response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					return;
				}
				
				SearchRequest searchRequest = SearchRequest.createSearchRequest(WSRequestUtil.getUTFEncodedParameterMap(request));
				// Example: folder "Maps" and service "Roads" give "Maps/Roads", and with index
				// root "/data/index" the index folder becomes
				// "/data/index/Maps/Roads/Index/Index".
				String serviceFolder = ( !isEmpty(wsreq.getFolderName())) 
													? wsreq.getFolderName() + File.separatorChar + wsreq.getServiceName()
													: wsreq.getServiceName();
				// A service name such as "../x" canonicalizes to "/data/x", whose parents never
				// equal "/data/index", so the request gets 400 before any path is set.
				if(!isInsideFolder(indexFolder, indexFolder + File.separatorChar + serviceFolder))
				{
					logger.debug("Service folder is outside the index folder: " + serviceFolder);
					response.sendError(HttpServletResponse.SC_BAD_REQUEST);
					return;
				}
				searchRequest.setIndexFolder(indexFolder + File.separatorChar + serviceFolder + File.separatorChar + DEFAULT_INDEX_DIR);
				searchRequest.setThumbnailFolder(indexFolder + File.separatorChar + serviceFolder + File.separatorChar + DEFAULT_THUMBNAILS_DIR);
				handleRequest(request, response, searchRequest);	
				WSRequestUtil.logSuccessfulResponse(request);
			}
		}
		catch (Exception e) 
		{
			logger.log(Level.WARNING, WshLogCode.UNEXPECTED_ERROR, e);
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);	
		}
	}
	
	private void handleRequest( HttpServletRequest request, HttpServletResponse response, SearchRequest searchRequest ) throws IOException 
	{
		try 
		{
			String responseData = "";
			// Both search types use the same handler; the output format sets the content type
			// afterwards.
			if(searchRequest.getOperationType() == SearchRequest.OperationType.Search 
					|| searchRequest.getOperationType() == SearchRequest.OperationType.AdvancedSearch )
			{
					responseData = SearchHandler.search(searchRequest);
			}
			else if(searchRequest.getOperationType() == SearchRequest.OperationType.GetThumbnail )
			{
					// The thumbnail stream is closed whether or not writing succeeds.
					try (InputStream inStream = SearchHandler.getThumbnailAsStream(searchRequest)) {
						// The JPEG is streamed directly and the method returns, skipping the text
						// output below.
						response.setContentType(THUMBNAIL_CONTENT_TYPE);
						StreamUtil.writeToStream(inStream, response.getOutputStream());
					}
					return;
			}
			else{
					// Unknown operations still get a normal response whose body is a message
					// document, not an HTTP error status.
					responseData =  getMessage("This operation is not supported", searchRequest);
			}
			// Any format other than XML is served as HTML.
			if(searchRequest.getOutputFormat() == SearchRequest.OutputFormat.XML)
				response.setContentType(XML_CONTENT_TYPE);
			else
				response.setContentType(HTML_CONTENT_TYPE);
			byte [] output = responseData.getBytes(UTF8_CONST);
			StreamUtil.writeBytesToStream(output, response.getOutputStream());
		}
		catch (Exception e) 
		{	
			logger.log(Level.WARNING, WshLogCode.UNEXPECTED_ERROR, e);
			String msg = "";
			// A FileNotFoundException as the direct cause is taken to mean the service's index
			// folder does not exist; other failures send their own message with the 500.
			if(e != null && e.getCause() instanceof FileNotFoundException)
				msg = "Index folder for the service is not present";
			else
				msg = e.getMessage();
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, msg);
		}
	}
	
	/**
	 * Wraps the text in a message document and serializes it, applying the stylesheet only for
	 * HTML output.
	 */
	public static String getMessage(String msgText, SearchRequest searchRequest) throws Exception 
	{
			Document xmlDoc = XMLUtil.createMessageDoc(msgText);
			boolean useStyleSheet = false;
			if(searchRequest.getOutputFormat() == SearchRequest.OutputFormat.HTML)
				useStyleSheet = true;
			return XMLUtil.transformDocToXML( xmlDoc, useStyleSheet );
	}
	
	public static boolean isEmpty(String str)
	{
		// Whitespace-only strings count as empty, so "  " returns true.
		return (str == null || str.trim().length() <= 0);
	}
	
	/**
	 * Both paths are canonicalized so that ".." segments and symbolic links are resolved before
	 * comparing. Only the target's parents are compared, so the target must lie strictly below the
	 * base, and a target equal to the base returns false.
	 */
	private static boolean isInsideFolder(String baseFolder, String path) throws IOException
	{
		File base = new File(baseFolder).getCanonicalFile();
		File target = new File(path).getCanonicalFile();
		for(File f = target.getParentFile(); f != null; f = f.getParentFile())
		{
			if(f.equals(base))
				return true;
		}
		return false;
	}
}
