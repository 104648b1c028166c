/*
 * Serves the SSL certificate admin resource for one server machine. `service` loads the machine's
 * certificate aliases into the request, then picks an action from the first remaining URI token.
 * With no token it lists the aliases, as an HTML view or a JSON array. Three reserved tokens lead
 * to key generation, root CA import or keystore import. Any other token is matched against the
 * aliases and forwarded to a named servlet. The three POST handlers report errors by queuing
 * messages on the `AdminRequest` and letting `AdminMacros` render the view page.
 */
package com.esri.arcgis.discovery.admin.rest.machines;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SSLManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.AdminRestLogCode;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.ResponseFormat;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.Validator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;

public class SSLCertificatesServlet extends HttpServlet implements Servlet
{
	private static final long serialVersionUID = 1L;

	/**
	 * Holds view paths, parameter and field names, message texts and a JSON key, looked up by
	 * fixed index from 0 to 37 throughout the servlet.
	 */
	private static final String[] stringTable;

	/**
	 * Runs once at class load, so every request reads an already filled table; output index i
	 * comes from input index i.
	 */
	static
	{
		final String[] encoded = {
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "" };
		stringTable = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++)
		{
			stringTable[i] = decode(encoded[i]);
		}
	}

	// Each character is XORed with a five-value key that repeats over the string.
	private static String decode(final String encoded)
	{
		final char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			final int key;
			// The character's position modulo five picks the key value; for example character 7
			// falls in slot 2 and takes the third value.
			switch (i % 5)
			{
				case 0:
					key = 7;
					break;
				case 1:
					key = 44;
					break;
				case 2:
					key = 104;
					break;
				case 3:
					key = 54;
					break;
				default:
					key = 114;
					break;
			}
			// XOR undoes itself, so applying the same key twice returns the input character.
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning makes equal decoded entries share one String instance.
		return new String(chars).intern();
	}

	@Override
	public void init(final ServletConfig config) throws ServletException
	{
		super.init(config);
	}

	public void service(final HttpServletRequest request, final HttpServletResponse response) throws ServletException,
			IOException
	{
		try
		{
			// The admin request and the server machine are read from the servlet request, so both
			// must already be attached to it before this servlet runs.
			final AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
			final ServerMachine serverMachine = RequestUtil.getServerMachine(request);
			// The alias list is fetched on every call, even for the action tokens, and is stored
			// on the request for the forwarded views.
			final List listOfCerts = SSLManager.listCertificates(serverMachine);
			request.setAttribute(RequestScopeAttributes.LIST_OF_CERTS, listOfCerts);
			final List uriTokens = adminRequest.getURITokens();
			request.setAttribute(RequestScopeAttributes.LIST_OF_CERTS, listOfCerts);
			// No token left after this servlet's own path means the collection itself was
			// requested.
			if (uriTokens.size() == 0)
			{
				if (adminRequest.getResponseFormat() == ResponseFormat.HTML)
				{
					getServletContext().getRequestDispatcher(stringTable[35]).forward(request, response);
				}
				else
				{
					// For non-HTML formats each alias string becomes one element of a JSON array.
					// The result is stored under JSON_RESPONSE rather than written to the response
					// here.
					final JSONObject jsonObject = new JSONObject();
					final JSONArray jsonArray = new JSONArray();
					final Iterator listIterator = listOfCerts.iterator();
					while (listIterator.hasNext())
					{
						final String certName = (String) listIterator.next();
						jsonArray.put(certName);
					}
					jsonObject.put(stringTable[36], jsonArray);
					request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, jsonObject);
				}
				return;
			}
			// Removes and reads the first token of the list that `getURITokens` returned; matching
			// below ignores case.
			final String resource = (String) uriTokens.remove(0);
			// The reserved action names are tested before any alias, so a certificate whose alias
			// equals one of them is never reached through this path.
			if (resource.equalsIgnoreCase(stringTable[32]))
			{
				generateCertificate(request, response, serverMachine);
				return;
			}
			if (resource.equalsIgnoreCase(stringTable[34]))
			{
				importRootCertificate(request, response, serverMachine);
				return;
			}
			if (resource.equalsIgnoreCase(stringTable[33]))
			{
				importExistingCertificate(request, response, serverMachine);
				return;
			}
			final Iterator listIterator = listOfCerts.iterator();
			while (listIterator.hasNext())
			{
				final String alias = (String) listIterator.next();
				// The stored CERT_ALIAS keeps the alias's own spelling from the list, not the case
				// the client typed.
				if (resource.equalsIgnoreCase(alias))
				{
					request.setAttribute(RequestScopeAttributes.CERT_ALIAS, alias);
					getServletContext().getNamedDispatcher(stringTable[37]).forward(request, response);
					return;
				}
			}
			// A token that matches neither an action nor an alias is reported as a missing
			// resource.
			AdminMacros.throwResourceNotFoundException(resource);
		}
		catch (final Exception ex)
		{
			// Every exception, including the not-found case, leaves as a ServletException that
			// wraps the cause.
			throw new ServletException(ex);
		}
	}

	private void generateCertificate(final HttpServletRequest request, final HttpServletResponse response,
			final ServerMachine serverMachine) throws Exception
	{
		final String viewPage = stringTable[24];
		final AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
		// The body runs only when `postOnlyOperation` returns true; otherwise this method does
		// nothing further.
		if (AdminMacros.postOnlyOperation(request, response, getServletContext(), viewPage, null))
		{
			try
			{
				if (!adminRequest.isLoggedInAdmin()) AdminMacros.throwResourceNotFoundException(stringTable[10]);
				final String alias = RequestUtil.getRequiredParameterIgnoreCase(stringTable[2], request);
				final String orgName = RequestUtil.getParameterIgnoreCase(stringTable[6], request);
				final String orgUnit = RequestUtil.getParameterIgnoreCase(stringTable[7], request);
				final String commonName = RequestUtil.getRequiredParameterIgnoreCase(stringTable[4], request);
				final String locality = RequestUtil.getParameterIgnoreCase(stringTable[5], request);
				final String state = RequestUtil.getParameterIgnoreCase(stringTable[15], request);
				final String country = RequestUtil.getParameterIgnoreCase(stringTable[20], request);
				// Each non-empty field is appended after its own prefix, in this order: common
				// name, organization, unit, locality, state, country. Empty or absent fields add
				// nothing.
				final StringBuffer info = new StringBuffer();
				if (commonName != null && commonName.length() > 0) info.append(stringTable[19] + commonName);
				if (orgName != null && orgName.length() > 0) info.append(stringTable[22] + orgName);
				if (orgUnit != null && orgUnit.length() > 0) info.append(stringTable[26] + orgUnit);
				if (locality != null && locality.length() > 0) info.append(stringTable[13] + locality);
				if (state != null && state.length() > 0) info.append(stringTable[8] + state);
				if (country != null && country.length() > 0) info.append(stringTable[16] + country);
				final String keysize = RequestUtil.getParameterIgnoreCase(stringTable[11], request);
				String keyAlgorithm = RequestUtil.getParameterIgnoreCase(stringTable[18], request);
				String provider = RequestUtil.getParameterIgnoreCase(stringTable[9], request);
				final String duration = RequestUtil.getParameterIgnoreCase(stringTable[23], request);
				final String password = RequestUtil.getParameterIgnoreCase(stringTable[21], request);
				int intKeysize = -1;
				// An absent or empty key size stays at -1. Any parsed value at or below 1024 is
				// raised to 1024, so 512 becomes 1024 while 2048 is kept.
				if (keysize != null && keysize.length() > 0)
				{
					try
					{
						intKeysize = Integer.valueOf(keysize).intValue();
						if (intKeysize <= 1024) intKeysize = 1024;
					}
					catch (final NumberFormatException ex)
					{
						// After the parse error is queued, the method returns only if
						// `sendMessagesIfNotEmpty` returns true; otherwise it goes on with -1.
						adminRequest.addMessage(stringTable[17]);
						if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPage))
							return;
					}
				}
				// The duration follows the same rule: -1 when absent, empty or unparsable and not
				// sent back.
				int intDuration = -1;
				if (duration != null && duration.length() > 0)
				{
					try
					{
						intDuration = Integer.valueOf(duration).intValue();
					}
					catch (final NumberFormatException ex)
					{
						adminRequest.addMessage(stringTable[12]);
						if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPage))
							return;
					}
				}
				// An algorithm matching this table entry, compared without case, is passed on as
				// null, and the provider check below does the same.
				if (keyAlgorithm != null && keyAlgorithm.length() > 0
						&& keyAlgorithm.equalsIgnoreCase(stringTable[14]))
					keyAlgorithm = null;
				if (provider != null && provider.length() > 0 && provider.equalsIgnoreCase(stringTable[25]))
					provider = null;
				try
				{
					// The last two arguments are a constant false and the password as received,
					// which may be null.
					SSLManager.generateCertificate(alias, keyAlgorithm, intKeysize, provider, info.toString(),
							intDuration, serverMachine, false, password);
				}
				catch (final AdminException ex)
				{
					adminRequest.addMessage(ex.getMessage());
					if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPage))
						return;
				}
				// On success, HTML clients are redirected to the parent resource and other clients
				// get a JSON success marker.
				if (adminRequest.getResponseFormat() == ResponseFormat.HTML)
				{
					AdminMacros.redirectToParent(request, response);
				}
				else
				{
					AdminMacros.setJSONResponseSuccess(null, request);
				}
			}
			catch (final AdminException ex)
			{
				adminRequest.addMessage(ex.getMessage());
				if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPage)) return;
			}
		}
	}

	private void importRootCertificate(final HttpServletRequest request, final HttpServletResponse response,
			final ServerMachine serverMachine) throws Exception
	{
		final String viewPage = stringTable[3];
		if (AdminMacros.postOnlyOperation(request, response, getServletContext(), viewPage, null))
		{
			final AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
			try
			{
				// A request that is not multipart is refused with the same missing root CA error
				// as a missing file part.
				if (adminRequest.isMultipart())
				{
					final Iterator iterator = adminRequest.getMultipartContent().iterator();
					InputStream is = null;
					String fileName = null;
					String certAlias = null;
					while (iterator.hasNext())
					{
						// Form fields are read until the first file part with this field name and
						// a non-zero size. The loop then stops, so an alias field that comes after
						// the file is never read.
						final FileItem item = (FileItem) iterator.next();
						if (item.isFormField())
						{
							if (item.getFieldName().equalsIgnoreCase(stringTable[2]))
							{
								certAlias = item.getString();
							}
						}
						else if (item.getFieldName().equalsIgnoreCase(stringTable[1]) && item.getSize() > 0)
						{
							is = item.getInputStream();
							final String path = item.getName();
							// Only the last path element of the client-supplied name is kept; for
							// example "certs/root.cer" gives "root.cer".
							final File file = new File(path);
							fileName = file.getName();
							break;
						}
					}
					if (fileName == null)
						throw new AdminException(AdminRestLogCode.CANNOT_FIND_ROOT_CA.message());
					// An empty file name skips the `validateSpace` check. A non-empty name that
					// fails it is rejected before any import.
					if (fileName.length() > 0 && !Validator.validateSpace(fileName))
						throw new AdminException(AdminRestLogCode.INVALID_CERTIFICATE_FILENAME.message());
					// When the alias field is missing or empty, the table's entry 0 is passed as
					// the alias instead.
					SSLManager.importCACertificate((certAlias != null && certAlias.length() != 0 ? certAlias
							: stringTable[0]), serverMachine, is, fileName);
					if (adminRequest.getResponseFormat() == ResponseFormat.HTML)
					{
						AdminMacros.redirectToParent(request, response);
					}
					else
					{
						AdminMacros.setJSONResponseSuccess(null, request);
					}
				}
				else
				{
					throw new AdminException(AdminRestLogCode.CANNOT_FIND_ROOT_CA.message());
				}
			}
			catch (final AdminException ex)
			{
				adminRequest.addMessage(ex.getMessage());
				if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPage)) return;
			}
		}
	}

	private void importExistingCertificate(final HttpServletRequest request, final HttpServletResponse response,
			final ServerMachine serverMachine) throws Exception
	{
		final String viewPage = stringTable[28];
		if (AdminMacros.postOnlyOperation(request, response, getServletContext(), viewPage, null))
		{
			final AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
			try
			{
				if (adminRequest.isMultipart())
				{
					final Iterator iterator = adminRequest.getMultipartContent().iterator();
					InputStream is = null;
					String certificateFile = null;
					String alias = null;
					String keystorePassword = null;
					while (iterator.hasNext())
					{
						final FileItem item = (FileItem) iterator.next();
						if (item.isFormField())
						{
							if (item.getFieldName().equalsIgnoreCase(stringTable[2]))
							{
								alias = item.getString();
							}
							// The alias and the keystore password are tested separately, so one
							// form field can set neither, one or both.
							if (item.getFieldName().equalsIgnoreCase(stringTable[31]))
							{
								keystorePassword = item.getString();
							}
						}
						else if (item.getFieldName().equalsIgnoreCase(stringTable[27]) && item.getSize() > 0)
						{
							is = item.getInputStream();
							final String path = item.getName();
							final File file = new File(path);
							certificateFile = file.getName();
							break;
						}
					}
					// A missing alias or password queues a message but does not stop this flow.
					// The file checks and the import call below still run, with null values passed
					// through.
					if (alias == null || alias.length() == 0) adminRequest.addMessage(stringTable[29]);
					if (keystorePassword == null || keystorePassword.length() == 0)
						adminRequest.addMessage(stringTable[30]);
					if (certificateFile == null)
						throw new AdminException(AdminRestLogCode.CANNOT_FIND_ROOT_CA.message());
					if (certificateFile.length() > 0 && !Validator.validateSpace(certificateFile))
						throw new AdminException(AdminRestLogCode.INVALID_CERTIFICATE_FILENAME.message());
					// The input stream is the uploaded file part's stream, found in the loop
					// above. It is non-null here because `certificateFile` is set only when a file
					// part was found.
					SSLManager.importExistingCertificate(alias, keystorePassword, serverMachine, is, certificateFile);
					if (adminRequest.getResponseFormat() == ResponseFormat.HTML)
					{
						AdminMacros.redirectToParent(request, response);
					}
					else
					{
						AdminMacros.setJSONResponseSuccess(null, request);
					}
				}
				else
				{
					throw new AdminException(AdminRestLogCode.CANNOT_FIND_ROOT_CA.message());
				}
			}
			catch (final AdminException ex)
			{
				// Errors from the checks and from the import end up here and are shown on this
				// operation's view page.
				adminRequest.addMessage(ex.getMessage());
				if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPage)) return;
			}
		}
	}
}
