package com.esri.arcgis.discovery.admin.rest.dataspace;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.dataspace.DataItem;
import com.esri.arcgis.discovery.admin.dataspace.DataItemFilter;
import com.esri.arcgis.discovery.admin.dataspace.DataItemRegisterResult;
import com.esri.arcgis.discovery.admin.dataspace.DataItemType;
import com.esri.arcgis.discovery.admin.dataspace.DataItemUnregisterResult;
import com.esri.arcgis.discovery.admin.dataspace.DataItemValidationResult;
import com.esri.arcgis.discovery.admin.dataspace.Dataspace;
import com.esri.arcgis.discovery.admin.dataspace.DataspaceManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.AdminRestLogCode;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.ResponseFormat;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.util.KeyUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DataspaceServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	
	private static final String[] strings;
	
	private static Set<String> reservedNames;

	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			internalService(request, response);
		}
		catch (Exception e) {
			throw new ServletException(e);
		}
	}

	protected void internalService(HttpServletRequest request, HttpServletResponse response) throws Exception {
		boolean bailOutOnDirectModification = DataspaceUtil.bailOutFlag;
		AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
		List<String> uriTokens = adminRequest.getURITokens();
		if (!uriTokens.isEmpty()) {
			String uri = uriTokens.remove(0);
			if (uri.matches(DataspaceServlet.strings[0])) {
				if (!uriTokens.isEmpty()) {
					// the leading tokens up to the first reserved name make up the item path
					String path = "";
					int tokenCount = 0;
					for (final String uriToken : uriTokens) {
						if (DataspaceServlet.reservedNames.contains(uriToken.toLowerCase())) {
							break;
						}
						path = path + "" + uriToken;
						++tokenCount;
						if (bailOutOnDirectModification) {
							break;
						}
					}
					while (tokenCount > 0) {
						uriTokens.remove(0);
						--tokenCount;
						if (bailOutOnDirectModification) {
							break;
						}
					}
					final DataItem dataItem = SiteManager.getInstance().getDataspaceManager().findItemByPath(path);
					if (dataItem == null) {
						throw new Exception(AdminRestLogCode.ITEM_NOT_FOUND.message());
					}
					request.setAttribute(RequestScopeAttributes.DATA_STORE_ITEM, dataItem);
					this.getServletContext().getNamedDispatcher(DataspaceServlet.strings[9]).forward(request, response);
					return;
				}
				this.handleRootItems(adminRequest, request, response);
				return;
			}
			if (uri.matches(DataspaceServlet.strings[7])) {
				this.handleRegister(adminRequest, request, response);
				return;
			}
			if (uri.matches(DataspaceServlet.strings[5])) {
				this.handleValidate(adminRequest, request, response);
				return;
			}
			if (uri.matches(DataspaceServlet.strings[8])) {
				this.handleValidateAll(adminRequest, request, response);
				return;
			}
			if (uri.matches(DataspaceServlet.strings[3])) {
				this.handleUnregister(adminRequest, request, response);
				return;
			}
			if (uri.matches(DataspaceServlet.strings[6])) {
				this.handleFind(adminRequest, request, response);
				return;
			}
			if (uri.matches(DataspaceServlet.strings[4])) {
				this.handleRefCount(adminRequest, request, response);
				return;
			}
			if (uri.matches(DataspaceServlet.strings[2])) {
				this.getServletContext().getNamedDispatcher(DataspaceServlet.strings[1]).forward(request, response);
				return;
			}
		}
		this.handleDefault(adminRequest, request, response);
	}
	
	private void handleRefCount(final AdminRequest adminRequest, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
		final ResponseFormat type = adminRequest.getResponseFormat();
		String dispatchURL = DataspaceServlet.strings[21];
		if (DataspaceUtil.emptyQueryStringHtmlForward(DataspaceServlet.strings[21], type, request, response, this.getServletContext())) {
			return;
		}
		if (DataspaceUtil.isEmptyString(RequestUtil.getParameterIgnoreCase(DataspaceServlet.strings[20], request))) {
			adminRequest.addMessage(DataspaceServlet.strings[17]);
		}
		if (adminRequest.hasMessages()) {
			AdminMacros.sendMessagesIfNotEmpty(request, response, this.getServletContext(), DataspaceServlet.strings[21]);
			return;
		}
		final int totalRefCount = 0;
		if (type == ResponseFormat.JSON || type == ResponseFormat.PJSON) {
			request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, Dataspace.toComputeTotalRefCountJson(totalRefCount));
		}
		else {
			request.setAttribute(RequestScopeAttributes.TOTAL_REF_COUNT, totalRefCount);
			dispatchURL = DataspaceServlet.strings[21];
			this.getServletContext().getRequestDispatcher(dispatchURL).forward(request, response);
		}
	}
	
	private void handleFind(final AdminRequest adminRequest, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
		final boolean bailOutOnDirectModification = DataspaceUtil.bailOutFlag;
		final ResponseFormat type = adminRequest.getResponseFormat();
		String dispatchURL = DataspaceServlet.strings[42];
		if (DataspaceUtil.emptyQueryStringHtmlForward(DataspaceServlet.strings[42], type, request, response, this.getServletContext())) {
			return;
		}
		DataItemFilter filter = null;
		final String id = RequestUtil.getParameterIgnoreCase(DataspaceServlet.strings[41], request);
		if (!DataspaceUtil.isEmptyString(id)) {
			filter = DataItemFilter.newIdFilter(id);
		}
		if (filter == null) {
			Collection<DataItemType> dataItemTypes = null;
			try {
				dataItemTypes = DataspaceUtil.parseDataItemTypes(RequestUtil.getParameterIgnoreCase(DataspaceServlet.strings[40], request));
			}
			catch (Exception e) {
				dataItemTypes = Collections.emptyList();
				adminRequest.addMessage(e.getMessage());
				Dataspace.logger().log(Level.WARNING, AdminRestLogCode.INVALID_DATASPACE_ITEM_TYPE.params(request), e);
			}
			if (filter == null) {
				final String parent = RequestUtil.getParameterIgnoreCase(DataspaceServlet.strings[43], request);
				if (!DataspaceUtil.isEmptyString(parent)) {
					filter = DataItemFilter.newParentFilter(parent.trim(), dataItemTypes);
				}
				if (filter == null) {
					final String ancestor = RequestUtil.getParameterIgnoreCase(DataspaceServlet.strings[36], request);
					if (!DataspaceUtil.isEmptyString(ancestor)) {
						filter = DataItemFilter.newAncestorFilter(ancestor.trim(), dataItemTypes);
					}
				}
			}
			if (filter == null) {
				final String managed = RequestUtil.getParameterIgnoreCase(DataspaceServlet.strings[45], request);
				if (!DataspaceUtil.isEmptyString(managed)) {
					filter = DataItemFilter.newManagedFilter(Boolean.valueOf(managed));
				}
			}
			if (filter == null && !dataItemTypes.isEmpty()) {
				filter = DataItemFilter.newTypesOnlyFilter(dataItemTypes);
			}
		}
		if (filter == null) {
			adminRequest.addMessage(DataspaceServlet.strings[44]);
		}
		if (adminRequest.hasMessages()) {
			AdminMacros.sendMessagesIfNotEmpty(request, response, this.getServletContext(), DataspaceServlet.strings[42]);
			return;
		}
		Collection<DataItem> items = null;
		try {
			items = SiteManager.getInstance().getDataspaceManager().findItems(filter);
			final String decryptParameter;
			if ((decryptParameter = RequestUtil.getParameterIgnoreCase(DataspaceServlet.strings[37], request)) != null && Boolean.parseBoolean(decryptParameter)) {
				if (!request.getScheme().equalsIgnoreCase(DataspaceServlet.strings[35])) {
					throw new AdminException(AdminRestLogCode.BAD_REQUEST);
				}
				final DataspaceManager dataspaceManager = SiteManager.getInstance().getDataspaceManager();
				for (final DataItem item : items) {
					dataspaceManager.decryptCredentials(item);
					if (bailOutOnDirectModification) {
						break;
					}
				}
			}
		}
		catch (Exception e) {
			adminRequest.addMessage(DataspaceServlet.strings[39]);
			final String msg;
			adminRequest.addMessage((msg = e.getMessage()) == null ? DataspaceServlet.strings[38] : msg);
			Dataspace.logger().log(Level.SEVERE, AdminRestLogCode.UNABLE_TO_FIND_DATASPACE_ITEM.params(filter), new String[0]);
			AdminMacros.sendMessagesIfNotEmpty(request, response, this.getServletContext(), DataspaceServlet.strings[42]);
			return;
		}
		if (type == ResponseFormat.JSON || type == ResponseFormat.PJSON) {
			request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, DataItem.toItemsJson(items));
		}
		else {
			request.setAttribute(RequestScopeAttributes.FIND_RESULTS, items);
			dispatchURL = DataspaceServlet.strings[42];
			this.getServletContext().getRequestDispatcher(dispatchURL).forward(request, response);
		}
	}
	
	private void handleRegister(final AdminRequest adminRequest, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
		final ResponseFormat type = adminRequest.getResponseFormat();
		if (!AdminMacros.postOnlyOperation(request, response, this.getServletContext(), DataspaceServlet.strings[25], null)) {
			return;
		}
		DataItem item = null;
		final String dataStoreItem = RequestUtil.getParameterIgnoreCase(DataspaceServlet.strings[29], request);
		if (!DataspaceUtil.isEmptyString(dataStoreItem)) {
			JSONObject jsonObject = null;
			try {
				jsonObject = new JSONObject(dataStoreItem);
			}
			catch (Exception e) {
				adminRequest.addMessage(DataspaceServlet.strings[10]);
				Dataspace.logger().log(Level.WARNING, AdminRestLogCode.PARAMETER_INVALID.params(DataspaceServlet.strings[29]), new String[0]);
			}
			try {
				AdminMacros.validateForInvalidCharacters(jsonObject.getString(DataspaceServlet.strings[22]));
			}
			catch (Exception e) {
				adminRequest.addMessage(e.getMessage());
				Dataspace.logger().log(Level.WARNING, AdminRestLogCode.PARAMETER_INVALID.params(DataspaceServlet.strings[22]), new String[0]);
			}
			if (jsonObject != null) {
				try {
					item = DataItem.fromJson(jsonObject);
				}
				catch (Exception e) {
					adminRequest.addMessage(e.getMessage());
					Dataspace.logger().log(Level.WARNING, AdminRestLogCode.PARAMETER_INVALID.params(DataspaceServlet.strings[29]), new String[0]);
				}
			}
		}
		else {
			adminRequest.addMessage(DataspaceServlet.strings[11]);
		}
		if (item != null && item.getProvider() != null && item.getProvider().equalsIgnoreCase(DataspaceServlet.strings[18]) && !adminRequest.isLoggedInAdmin()) {
			AdminMacros.throwUnauthorizedForResourceException(DataspaceServlet.strings[28]);
		}
		if (adminRequest.hasMessages()) {
			AdminMacros.sendMessagesIfNotEmpty(request, response, this.getServletContext(), DataspaceServlet.strings[25]);
			return;
		}
		final DataspaceManager dataspaceManager = SiteManager.getInstance().getDataspaceManager();
		DataItemRegisterResult registerResult = null;
		try {
			registerResult = dataspaceManager.registerItem(item);
		}
		catch (Exception e) {
			adminRequest.addMessage(DataspaceServlet.strings[23]);
			adminRequest.addMessage(e.getMessage());
			Dataspace.logger().log(Level.SEVERE, AdminRestLogCode.ERROR_REGISTERING_DATASPACE_ITEM.params(dataStoreItem), e);
			AdminMacros.sendMessagesIfNotEmpty(request, response, this.getServletContext(), DataspaceServlet.strings[25]);
			return;
		}
		if (type == ResponseFormat.JSON || type == ResponseFormat.PJSON) {
			final JSONObject json = registerResult.toJson();
			if (item.getProvider() != null && item.getProvider().equalsIgnoreCase(DataspaceServlet.strings[18]) && request.getScheme().equalsIgnoreCase(DataspaceServlet.strings[26])) {
				json.put(DataspaceServlet.strings[27], dataspaceManager.getConfigStore().getSiteKey());
				json.put(DataspaceServlet.strings[24], KeyUtil.encryptKey(dataspaceManager.getConfigStore().getSitePassword(), true));
			}
			request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, json);
		}
		else if (registerResult != DataItemRegisterResult.SUCCESS) {
			adminRequest.addMessage(DataspaceServlet.strings[30] + registerResult + "");
			this.getServletContext().getRequestDispatcher(DataspaceServlet.strings[25]).forward(request, response);
		}
		else {
			response.sendRedirect(DataspaceUtil.itemUrl(request, item.getPath()));
		}
	}
	
	private void handleUnregister(final AdminRequest adminRequest, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
		final ResponseFormat type = adminRequest.getResponseFormat();
		if (!AdminMacros.postOnlyOperation(request, response, this.getServletContext(), DataspaceServlet.strings[16], null)) {
			return;
		}
		final String path = RequestUtil.getParameterIgnoreCase(DataspaceServlet.strings[20], request);
		if (DataspaceUtil.isEmptyString(path)) {
			adminRequest.addMessage(DataspaceServlet.strings[17]);
		}
		if (adminRequest.hasMessages()) {
			AdminMacros.sendMessagesIfNotEmpty(request, response, this.getServletContext(), DataspaceServlet.strings[16]);
			return;
		}
		final DataspaceManager dataspaceManager = SiteManager.getInstance().getDataspaceManager();
		final DataItem item = dataspaceManager.findItemByPath(path);
		if (item != null && item.getProvider() != null && item.getProvider().equalsIgnoreCase(DataspaceServlet.strings[18]) && !adminRequest.isLoggedInAdmin()) {
			AdminMacros.throwUnauthorizedForResourceException(DataspaceServlet.strings[19]);
		}
		DataItemUnregisterResult unregisterResult = null;
		try {
			unregisterResult = dataspaceManager.unregisterItem(path);
		}
		catch (Exception e) {
			adminRequest.addMessage(DataspaceServlet.strings[15]);
			adminRequest.addMessage(e.getMessage());
			Dataspace.logger().log(Level.SEVERE, AdminRestLogCode.ERROR_UNREGISTERING_DATASPACE_ITEM.params(path), new String[] { e.getMessage() });
			AdminMacros.sendMessagesIfNotEmpty(request, response, this.getServletContext(), DataspaceServlet.strings[16]);
			return;
		}
		if (type == ResponseFormat.JSON || type == ResponseFormat.PJSON) {
			request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, unregisterResult.toJson());
		}
		else if (unregisterResult != DataItemUnregisterResult.SUCCESS) {
			adminRequest.addMessage(DataspaceServlet.strings[14] + unregisterResult + "");
			this.getServletContext().getRequestDispatcher(DataspaceServlet.strings[16]).forward(request, response);
		}
		else {
			this.getServletContext().getRequestDispatcher(DataspaceServlet.strings[13]).forward(request, response);
		}
	}
	
	private void handleValidate(final AdminRequest adminRequest, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
		final boolean bailOutOnDirectModification = DataspaceUtil.bailOutFlag;
		final String resourcePath = DataspaceServlet.strings[32];
		if (!AdminMacros.postOnlyOperation(request, response, this.getServletContext(), resourcePath, null)) {
			return;
		}
		try {
			final String dataItemString = RequestUtil.getRequiredParameterIgnoreCase(DataspaceServlet.strings[29], request);
			if (AdminMacros.sendMessagesIfNotEmpty(request, response, this.getServletContext(), resourcePath)) {
				return;
			}
			final DataItem dataItem = this.parseItem(adminRequest, dataItemString);
			if (adminRequest.hasMessages()) {
				AdminMacros.sendMessagesIfNotEmpty(request, response, this.getServletContext(), resourcePath);
				return;
			}
			boolean isValid = true;
			final Map<String, List<DataItemValidationResult>> results = new HashMap<String, List<DataItemValidationResult>>();
			final SiteManager siteManager = SiteManager.getInstance();
			final DataspaceManager dataspaceManager = siteManager.getDataspaceManager();
			final ServerMachine[] machines = siteManager.getServerMachineManager().getAllServerMachines();
			for (final ServerMachine machine : machines) {
				final DataItemValidationResult validationResult = dataspaceManager.validateItem(dataItem, machine);
				if (!validationResult.isValid()) {
					isValid = false;
				}
				final ArrayList<DataItemValidationResult> list = new ArrayList<DataItemValidationResult>();
				list.add(validationResult);
				results.put(machine.getMachineName(), list);
				if (bailOutOnDirectModification) {
					break;
				}
			}
			if (isValid) {
				if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
					AdminMacros.redirectToParent(request, response);
					if (!bailOutOnDirectModification) {
						return;
					}
				}
				AdminMacros.setJSONResponseSuccess(null, request);
			}
			else {
				if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
					request.setAttribute(RequestScopeAttributes.DATA_VALIDATION_RESULTS, results);
					this.getServletContext().getRequestDispatcher(resourcePath).forward(request, response);
					if (!bailOutOnDirectModification) {
						return;
					}
				}
				final JSONArray items = new JSONArray();
				for (final String machineName : results.keySet()) {
					items.put(DataItemValidationResult.convertToJSON(results.get(machineName), machineName));
					if (bailOutOnDirectModification) {
						break;
					}
				}
				final JSONObject json = new JSONObject();
				json.put(DataspaceServlet.strings[31], items);
				request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, json);
			}
		}
		catch (AdminException e) {
			adminRequest.addMessage(e.getMessage());
			if (AdminMacros.sendMessagesIfNotEmpty(request, response, this.getServletContext(), resourcePath)) {
				return;
			}
		}
	}
	
	private void handleValidateAll(final AdminRequest adminRequest, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
		final boolean bailOutOnDirectModification = DataspaceUtil.bailOutFlag;
		final String resourcePath = DataspaceServlet.strings[34];
		if (!AdminMacros.postOnlyOperation(request, response, this.getServletContext(), resourcePath, null)) {
			return;
		}
		try {
			boolean isValid = true;
			final Map<String, List<DataItemValidationResult>> results = new HashMap<String, List<DataItemValidationResult>>();
			final SiteManager siteManager = SiteManager.getInstance();
			final DataspaceManager dataspaceManager = siteManager.getDataspaceManager();
			final ServerMachine[] machines = siteManager.getServerMachineManager().getAllServerMachines();
			for (final ServerMachine machine : machines) {
				final List<DataItemValidationResult> resultList = dataspaceManager.validateAllItems(machine);
				if (isValid) {
					for (final DataItemValidationResult validationResult : resultList) {
						if (!validationResult.isValid()) {
							isValid = false;
							if (!bailOutOnDirectModification) {
								break;
							}
						}
						if (bailOutOnDirectModification) {
							break;
						}
					}
				}
				results.put(machine.getMachineName(), resultList);
				if (bailOutOnDirectModification) {
					break;
				}
			}
			if (isValid) {
				if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
					AdminMacros.redirectToParent(request, response);
					if (!bailOutOnDirectModification) {
						return;
					}
				}
				AdminMacros.setJSONResponseSuccess(null, request);
			}
			else {
				if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
					request.setAttribute(RequestScopeAttributes.DATA_VALIDATION_RESULTS, results);
					this.getServletContext().getRequestDispatcher(DataspaceServlet.strings[32]).forward(request, response);
					if (!bailOutOnDirectModification) {
						return;
					}
				}
				final JSONArray items = new JSONArray();
				for (final String machineName : results.keySet()) {
					items.put(DataItemValidationResult.convertToJSON(results.get(machineName), machineName));
					if (bailOutOnDirectModification) {
						break;
					}
				}
				final JSONObject json = new JSONObject();
				json.put(DataspaceServlet.strings[31], items);
				request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, json);
			}
		}
		catch (AdminException e) {
			adminRequest.addMessage(e.getMessage());
			if (AdminMacros.sendMessagesIfNotEmpty(request, response, this.getServletContext(), resourcePath)) {
				return;
			}
		}
	}
	
	private void handleRootItems(final AdminRequest adminRequest, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
		final ResponseFormat type = adminRequest.getResponseFormat();
		final DataspaceManager dataspaceManager = SiteManager.getInstance().getDataspaceManager();
		if (type == ResponseFormat.JSON || type == ResponseFormat.PJSON) {
			request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, dataspaceManager.toRootItemsJson());
		}
		else {
			request.setAttribute(RequestScopeAttributes.ROOT_ITEMS, dataspaceManager.getRootItems());
			this.getServletContext().getRequestDispatcher(DataspaceServlet.strings[12]).forward(request, response);
		}
	}
	
	private void handleDefault(final AdminRequest adminRequest, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
		this.getServletContext().getRequestDispatcher(DataspaceServlet.strings[33]).forward(request, response);
	}
	
	private DataItem parseItem(final AdminRequest adminRequest, final String dataItemString) throws Exception {
		try {
			if (DataspaceUtil.isEmptyString(dataItemString)) {
				adminRequest.addMessage(DataspaceServlet.strings[11]);
				return null;
			}
			JSONObject jsonObject = null;
			try {
				jsonObject = new JSONObject(dataItemString);
			}
			catch (Exception e) {
				adminRequest.addMessage(DataspaceServlet.strings[10]);
				return null;
			}
			if (jsonObject == null) {
				return null;
			}
			try {
				return DataItem.fromJson(jsonObject);
			}
			catch (Exception e) {
				adminRequest.addMessage(e.getMessage());
				return null;
			}
		}
		catch (Exception e) {
			return null;
		}
	}
	
	// First decoding step: a single-character string gets an extra mask; an empty one is left as it is
	private static char[] decodeChars(final String s) {
		final char[] charArray = s.toCharArray();
		int length;
		do {
			length = charArray.length;
			if (length >= 2 || length == 0) {
				return charArray;
			}
		} while (length == 0);
		charArray[0] ^= 0x2f;
		return charArray;
	}
	
	// Second decoding step: every character is masked with a key that repeats every five positions
	private static String decodeString(final char[] array) {
		final int length = array.length;
		int n = 0;
		while (n < length) {
			array[n] ^= ((n % 5 != 0) ? ((n % 5 != 1) ? ((n % 5 != 2) ? ((n % 5 != 3) ? '/' : '%') : 'q') : 'I') : '\u0001');
			++n;
		}
		return new String(array).intern();
	}
	
	static {
		final String[] decoded = new String[46];
		for (int i = 0; i < decoded.length; i++) {
			decoded[i] = decodeString(decodeChars(""));
		}
		strings = decoded;
		DataspaceServlet.reservedNames = new HashSet<String>();
		DataspaceServlet.reservedNames.add(decodeString(decodeChars("")));
		DataspaceServlet.reservedNames.add(strings[31]);
	}
}
