/*
 * Serves the users resource of the admin REST interface. It reads the next URI token of the admin
 * request and routes to one of several user, role or privilege operations, or to the users page
 * when no token remains. Each operation reads its parameters through RequestUtil, calls the user
 * store, role store or privilege computation of a security manager fetched once in init, and
 * answers as JSON, as an HTML view or as a redirect, depending on the request's response format.
 * Errors are collected as messages on the AdminRequest and sent through
 * AdminMacros.sendMessagesIfNotEmpty. Response keys, parameter names, URI tokens and view paths
 * all come from the TEXT table built when the class loads.
 */
package com.esri.arcgis.discovery.admin.rest.security;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.AdminRestLogCode;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.ResponseFormat;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.admin.security.Privilege;
import com.esri.arcgis.discovery.admin.security.SiteSecurityManager;
import com.esri.arcgis.discovery.admin.security.User;
import com.esri.arcgis.discovery.admin.security.UserStore;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.Validator;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * One security manager reference is shared by all requests; per-request data travels only through
 * the AdminRequest and request attributes, not through instance fields.
 */
public class UsersServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;
    public static boolean breakLoops;
    /**
     * Set once in init and read by every operation afterwards.
     */
    private SiteSecurityManager securityManager = null;

    // encoded text table, decoded once when the class loads
    private static final String[] TEXT = decode(new String[] {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            ""
    });

    /**
     * Builds the string table by XOR-ing each character with a key taken from a repeating cycle of
     * five values, chosen by the character's position in its string. Position 0 uses 117, position
     * 7 uses 40 (7 % 5 = 2), and position 12 uses 40 again. The output array has the same length
     * and order as the input, so the indexes used elsewhere map one to one.
     */
    private static String[] decode(String[] encoded) {
        String[] decoded = new String[encoded.length];

        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();

            for (int pos = 0; pos < chars.length; pos++) {
                int key;

                switch (pos % 5) {
                    case 0:
                        key = 117;
                        break;
                    case 1:
                        key = 15;
                        break;
                    case 2:
                        key = 40;
                        break;
                    case 3:
                        key = 83;
                        break;
                    default:
                        key = 17;
                        break;
                }

                chars[pos] = (char) (chars[pos] ^ key);
            }

            // Interning makes equal results share one String instance.
            decoded[index] = new String(chars).intern();
        }

        return decoded;
    }

    @Override
    public void init(ServletConfig config) throws ServletException {
        // super.init must run first so that getServletContext, used by every operation, has the
        // config to read from.
        super.init(config);

        try {
            // The security manager is looked up once from the SiteManager singleton and reused for
            // every request. Any failure is rethrown as a ServletException, so the container does
            // not put the servlet into service.
            this.securityManager = SiteManager.getInstance().getSecurityManager();
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }

    /**
     * Dispatches a users resource request to the operation named by the next
     * URI token, or serves the users page itself when there is no token.
     */
    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        try {
            // Each operation method later fetches the AdminRequest again through RequestUtil from
            // the same servlet request.
            AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

            if (adminRequest.getURITokens().size() == 0) {
                // request is for the users page itself
                boolean readOnly = this.securityManager.getUserStore().isReadOnly();
                // The read-only flag is set as a request attribute before the format switch, so it
                // is available to the users page as well as to the JSON branch.
                request.setAttribute(RequestScopeAttributes.IS_USERSTORE_READONLY, readOnly);

                switch (adminRequest.getResponseFormat()) {
                    case PJSON:
                    case JSON:
                        JSONObject resObj = new JSONObject();
                        resObj.put(TEXT[10], readOnly);
                        // set the JSON Response as a request attribute to be
                        // used in the JSON View page
                        request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, resObj);
                        break;

                    default:
                        // forward the request to the users page
                        RequestDispatcher dispatcher = getServletContext()
                                .getRequestDispatcher(TEXT[7]);
                        // Forwarding hands rendering to the JSP. The return below keeps the token
                        // dispatch from running afterwards.
                        dispatcher.forward(request, response);
                }

                return;
            }

            // Removing the first token consumes it, so later readers of the token list see only
            // what follows it. The matching below ignores case, so tokens that differ only in
            // letter case select the same operation.
            String nextToken = adminRequest.getURITokens().remove(0);

            if (nextToken.equalsIgnoreCase(TEXT[5])) {
                this.listUsersPaged(request, response);
            } else if (nextToken.equalsIgnoreCase(TEXT[8])) {
                this.getTotalUsers(request, response);
            } else if (nextToken.equalsIgnoreCase(TEXT[6])) {
                this.searchUsers(request, response);
            }

            else if (nextToken.equalsIgnoreCase(TEXT[1])) {
                this.addUser(request, response);
            } else if (nextToken.equalsIgnoreCase(TEXT[9])) {
                this.deleteUser(request, response);
            } else if (nextToken.equalsIgnoreCase(TEXT[4])) {
                this.updateUser(request, response);
            } else if (nextToken.equalsIgnoreCase(TEXT[2])) {
                this.assignRoles(request, response);
            } else if (nextToken.equalsIgnoreCase(TEXT[3])) {
                this.removeRoles(request, response);
            }

            else if (nextToken.equalsIgnoreCase(TEXT[0])) {
                this.getUserPrivilege(request, response);
            }

            else {
                // A token that matches no operation goes to
                // AdminMacros.throwResourceNotFoundException with the token itself.
                AdminMacros.throwResourceNotFoundException(nextToken);
            }
        } catch (Exception e) {
            // Every exception from dispatch or from an operation, checked or not, leaves as a
            // ServletException that wraps the cause.
            throw new ServletException(e);
        }
    }

    /**
     * Computes the privilege of one named user through the security manager. It returns the
     * privilege as a string in JSON, or as a request attribute for the view. Unlike the user and
     * role changes, it has no isLoggedInAdmin check. When postOnlyOperation returns false, the
     * method returns without further work.
     */
    private void getUserPrivilege(HttpServletRequest request, HttpServletResponse response) throws Exception {

        String jspPath = TEXT[20];
        AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

        // user cannot GET user privilege information.
        if (!AdminMacros.postOnlyOperation(request, response, this.getServletContext(), jspPath, null)) {
            return;
        }

        try {
            String username = RequestUtil.getRequiredParameterIgnoreCase(
                    TEXT[21], request);

            // Any messages recorded so far are sent here and end the operation before the
            // privilege is computed.
            if (AdminMacros.sendMessagesIfNotEmpty(request, response, this.getServletContext(), jspPath)) {
                return;
            }

            Privilege priv = this.securityManager.computePrivilegeForUser(username);

            switch (adminRequest.getResponseFormat()) {
                case PJSON:
                case JSON:
                    JSONObject resObj = new JSONObject();
                    resObj.put(TEXT[19], priv.toString());

                    // set the JSON Response as a request attribute to be used
                    // in the JSON View page
                    request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, resObj);
                    break;
                default:
                    // set the return value as request attribute to be displayed
                    // in the html view page.
                    request.setAttribute(RequestScopeAttributes.PRIVILEGE, priv);
                    // forward the request to the view page
                    RequestDispatcher dispatcher = getServletContext()
                            .getRequestDispatcher(jspPath);
                    dispatcher.forward(request, response);
            }
        } catch (Exception e) {
            // On failure the exception message is recorded. If sending it does not end the
            // request, HTML callers are redirected to the parent resource, and other formats get
            // the JSON success response built with a null argument.
            adminRequest.addMessage(e.getMessage());

            if (AdminMacros.sendMessagesIfNotEmpty(request, response, this.getServletContext(), jspPath)) {
                return;
            }

            if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
                AdminMacros.redirectToParent(request, response);
            } else {
                AdminMacros.setJSONResponseSuccess(null, request);
            }
        }
    }

    /**
     * Removes roles from one user. Callers that are not logged-in administrators first go to
     * throwResourceNotFoundException with this operation's token, and only POST is handled. The
     * roles parameter is optional: without it nothing is changed, and the normal completion
     * response is still produced.
     */
    private void removeRoles(HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        String jspPath = TEXT[25];
        AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

        if (!adminRequest.isLoggedInAdmin()) {
            AdminMacros.throwResourceNotFoundException(TEXT[3]);
        }

        if (!AdminMacros.postOnlyOperation(request, response, this.getServletContext(), jspPath, null)) {
            return;
        }

        try {
            String username = RequestUtil.getRequiredParameterIgnoreCase(
                    TEXT[21], request);
            String removeRoles = RequestUtil.getParameterIgnoreCase(
                    TEXT[26], request);

            if (AdminMacros.sendMessagesIfNotEmpty(request, response, this.getServletContext(), jspPath)) {
                return;
            }

            // The roles string is split and each token is trimmed. Blank tokens are dropped, so
            // whitespace between names never reaches the role store as an empty role name.
            if (removeRoles != null) {
                String[] tokens = removeRoles.split("");
                ArrayList<String> removeRoleList = new ArrayList<String>();

                for (String token : tokens) {
                    token = token.trim();

                    if (!token.equals("")) {
                        removeRoleList.add(token);
                    }
                }

                // The user is looked up first. A missing user, or one with an empty user name,
                // fails with USER_DOES_NOT_EXIST instead of reaching the role store.
                User user = this.securityManager.getUserStore().getUser(username);

                if (user == null || user.getUsername().isEmpty()) {
                    throw new Exception(AdminRestLogCode.USER_DOES_NOT_EXIST.message());
                }

                // The name as held by the user store replaces the name from the request, so the
                // role store receives the store's spelling of it.
                username = user.getUsername();
                this.securityManager.getRoleStore().removeRoles(username, removeRoleList);
            }
        } catch (Exception e) {
            // Errors are recorded as messages. If sending them does not end the request, control
            // falls through to the same redirect or JSON success response as a successful removal.
            adminRequest.addMessage(e.getMessage());

            if (AdminMacros.sendMessagesIfNotEmpty(request, response, this.getServletContext(), jspPath)) {
                return;
            }
        }

        // Reached after success, when no roles parameter was given, or after an error whose
        // messages were not sent.
        if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
            AdminMacros.redirectToParent(request, response);
        } else {
            AdminMacros.setJSONResponseSuccess(null, request);
        }
    }

    /**
     * Assigns roles to one user with the same flow as removeRoles, except that the roles parameter
     * is required here and a missing value is caught by the message check below.
     */
    private void assignRoles(HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        String jspPath = TEXT[30];
        AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

        if (!adminRequest.isLoggedInAdmin()) {
            AdminMacros.throwResourceNotFoundException(TEXT[2]);
        }

        if (!AdminMacros.postOnlyOperation(request, response, this.getServletContext(), jspPath, null)) {
            return;
        }

        try {
            String username = RequestUtil.getRequiredParameterIgnoreCase(
                    TEXT[21], request);
            String roles = RequestUtil.getRequiredParameterIgnoreCase(
                    TEXT[26], request);

            if (AdminMacros.sendMessagesIfNotEmpty(request, response, this.getServletContext(), jspPath)) {
                return;
            }

            String[] tokens = roles.split("");
            ArrayList<String> addRolesList = new ArrayList<String>();

            for (String token : tokens) {
                token = token.trim();

                if (!token.equals("")) {
                    addRolesList.add(token);
                }
            }

            User user = this.securityManager.getUserStore().getUser(username);

            if (user == null || user.getUsername().isEmpty()) {
                throw new Exception(AdminRestLogCode.USER_DOES_NOT_EXIST.message());
            }

            username = user.getUsername();
            // Roles are assigned under the user store's spelling of the name, as in removeRoles.
            this.securityManager.getRoleStore().assignRoles(username, addRolesList);
        } catch (Exception e) {
            adminRequest.addMessage(e.getMessage());

            if (AdminMacros.sendMessagesIfNotEmpty(request, response, this.getServletContext(), jspPath)) {
                return;
            }
        }

        if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
            AdminMacros.redirectToParent(request, response);
        } else {
            AdminMacros.setJSONResponseSuccess(null, request);
        }
    }

    /**
     * Replaces a user's stored details with a User built from request parameters.
     * buildUserFromRequest is passed false here and true in addUser. Like the other changing
     * operations, it is limited to logged-in administrators and to POST.
     */
    private void updateUser(HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        String jspPath = TEXT[24];
        AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

        if (!adminRequest.isLoggedInAdmin()) {
            AdminMacros.throwResourceNotFoundException(TEXT[4]);
        }

        if (!AdminMacros.postOnlyOperation(request, response, this.getServletContext(), jspPath, null)) {
            return;
        }

        try {
            User user = AdminMacros.buildUserFromRequest(request, false);

            if (AdminMacros.sendMessagesIfNotEmpty(request, response, this.getServletContext(), jspPath)) {
                return;
            }

            // Reached only when building the user left no messages. Errors from the store land in
            // the catch below and become messages.
            this.securityManager.getUserStore().updateUser(user);
        } catch (Exception e) {
            adminRequest.addMessage(e.getMessage());

            if (AdminMacros.sendMessagesIfNotEmpty(request, response, this.getServletContext(), jspPath)) {
                return;
            }
        }

        if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
            AdminMacros.redirectToParent(request, response);
        } else {
            AdminMacros.setJSONResponseSuccess(null, request);
        }
    }

    /**
     * Deletes the user named by the required parameter from the user store. It is limited to
     * logged-in administrators and to POST, and its error handling matches updateUser.
     */
    private void deleteUser(HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        String jspPath = TEXT[23];
        AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

        if (!adminRequest.isLoggedInAdmin()) {
            AdminMacros.throwResourceNotFoundException(TEXT[9]);
        }

        if (!AdminMacros.postOnlyOperation(request, response, this.getServletContext(), jspPath, null)) {
            return;
        }

        try {
            String username = RequestUtil.getRequiredParameterIgnoreCase(
                    TEXT[21], request);

            if (AdminMacros.sendMessagesIfNotEmpty(request, response, this.getServletContext(), jspPath)) {
                return;
            }

            this.securityManager.getUserStore().deleteUser(username);
        } catch (Exception e) {
            adminRequest.addMessage(e.getMessage());

            if (AdminMacros.sendMessagesIfNotEmpty(request, response, this.getServletContext(), jspPath)) {
                return;
            }
        }

        if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
            AdminMacros.redirectToParent(request, response);
        } else {
            AdminMacros.setJSONResponseSuccess(null, request);
        }
    }

    /**
     * Adds a user built from request parameters to the user store, but first refuses a name equal
     * to the site superuser's.
     */
    private void addUser(HttpServletRequest request, HttpServletResponse response) throws Exception {

        String jspPath = TEXT[22];
        AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

        if (!adminRequest.isLoggedInAdmin()) {
            AdminMacros.throwResourceNotFoundException(TEXT[1]);
        }

        if (!AdminMacros.postOnlyOperation(request, response, this.getServletContext(), jspPath, null)) {
            return;
        }

        try {
            User user = AdminMacros.buildUserFromRequest(request, true);

            if (AdminMacros.sendMessagesIfNotEmpty(request, response, this.getServletContext(), jspPath)) {
                return;
            }

            // The comparison ignores case, so requesting the superuser name in any letter case
            // fails with USER_NAME_ALREADY_EXISTS and never reaches the user store.
            if (this.securityManager.getSuperUserName().equalsIgnoreCase(user.getUsername())) {
                throw new Exception(AdminRestLogCode.USER_NAME_ALREADY_EXISTS.message());
            }

            this.securityManager.getUserStore().addUser(user);
        } catch (Exception e) {
            adminRequest.addMessage(e.getMessage());

            if (AdminMacros.sendMessagesIfNotEmpty(request, response, this.getServletContext(), jspPath)) {
                return;
            }
        }

        if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
            AdminMacros.redirectToParent(request, response);
        } else {
            AdminMacros.setJSONResponseSuccess(null, request);
        }
    }

    /**
     * Lists users a page at a time and reports the store's flag alongside them. It handles POST
     * only and has no admin check. Both parameters are optional: without them, startIndex is 0 and
     * pageSize is 1000. When supplied, each must pass validatePositiveInteger, or the request
     * fails with SHOULD_BE_POSITIVE_INT naming the parameter and its value.
     */
    private void listUsersPaged(HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        String jspPath = TEXT[29];
        AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

        if (!AdminMacros.postOnlyOperation(request, response, this.getServletContext(), jspPath, null)) {
            return;
        }

        try {
            String startIndexStr = RequestUtil.getParameterIgnoreCase(
                    TEXT[27], request);
            String pageSizeStr = RequestUtil.getParameterIgnoreCase(
                    TEXT[28], request);
            ArrayList<User> users = new ArrayList<User>();
            int startIndex = 0;
            int pageSize = 0;
            UserStore userstore = this.securityManager.getUserStore();
            boolean hasMore = false;

            // Defaults are written back into the string variables, so a single parseInt path below
            // serves both supplied and default values.
            if (startIndexStr == null) {
                startIndexStr = String.valueOf(startIndex);
            } else {
                if (!Validator.validatePositiveInteger(startIndexStr)) {
                    throw new Exception(AdminRestLogCode.SHOULD_BE_POSITIVE_INT.params(
                            TEXT[27], startIndexStr).message());
                }
            }

            if (pageSizeStr == null) {
                pageSizeStr = String.valueOf(1000);
            } else {
                if (!Validator.validatePositiveInteger(pageSizeStr)) {
                    throw new Exception(AdminRestLogCode.SHOULD_BE_POSITIVE_INT.params(
                            TEXT[28], pageSizeStr).message());
                }
            }

            // Example: a startIndex of "50" with no page size parses to 50 and 1000, and
            // getAllUsers is called with those two numbers.
            startIndex = Integer.parseInt(startIndexStr);
            pageSize = Integer.parseInt(pageSizeStr);

            // getAllUsers fills the list passed in and returns the flag. The JSON branch reports
            // both, while the HTML branch receives only the list.
            hasMore = userstore.getAllUsers(users, startIndex, pageSize);

            switch (adminRequest.getResponseFormat()) {
                case PJSON:
                case JSON:
                    JSONObject resObj = new JSONObject();
                    JSONArray usersArr = new JSONArray();

                    for (User user : users) {
                        usersArr.put(user.toJSON());
                    }

                    resObj.put(TEXT[16], usersArr);
                    resObj.put(TEXT[12], hasMore);
                    // set the JSON Response as a request attribute to be used
                    // in the JSON View page
                    request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, resObj);
                    break;
                default:
                    // set the return value as request attribute to be displayed
                    // in the html view page.
                    request.setAttribute(RequestScopeAttributes.SECURITY_USERS, users);
                    // forward the request to the view page
                    RequestDispatcher dispatcher = getServletContext()
                            .getRequestDispatcher(jspPath);
                    dispatcher.forward(request, response);
            }
        } catch (Exception e) {
            // Errors become messages. Unlike the changing operations, there is no redirect or
            // success fallback, so if no messages are sent the method ends without building a
            // response here.
            adminRequest.addMessage(e.getMessage());

            if (AdminMacros.sendMessagesIfNotEmpty(request, response, this.getServletContext(), jspPath)) {
                return;
            }
        }
    }

    /**
     * Reports the total user count from the user store. It has neither a POST-only check nor an
     * admin check, so any HTTP method that reaches this token is served.
     */
    private void getTotalUsers(HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        String jspPath = TEXT[18];
        AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

        try {
            long totalUsers = this.securityManager.getUserStore().getTotalUsers();

            switch (adminRequest.getResponseFormat()) {
                case PJSON:
                case JSON:
                    JSONObject resObj = new JSONObject();

                    // The count stays a long both in the JSON object and in the request attribute
                    // for the view.
                    resObj.put(TEXT[17], totalUsers);
                    // set the JSON Response as a request attribute to be used
                    // in the JSON View page
                    request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, resObj);
                    break;
                default:

                    // set the return value as request attribute to be displayed
                    // in the html view page.
                    request.setAttribute(RequestScopeAttributes.TOTAL_USERS, totalUsers);
                    // forward the request to the view page
                    RequestDispatcher dispatcher = getServletContext()
                            .getRequestDispatcher(jspPath);
                    dispatcher.forward(request, response);
            }
        } catch (Exception e) {
            adminRequest.addMessage(e.getMessage());

            if (AdminMacros.sendMessagesIfNotEmpty(request, response, this.getServletContext(), jspPath)) {
                return;
            }
        }
    }

    /**
     * Searches users with an optional filter and a count limit. It handles POST only and has no
     * admin check. The filter goes to the store exactly as read, null included. The count is
     * checked with validateInteger rather than the positive check used by listUsersPaged, and a
     * failure reports INVALID_VALUE naming the parameter.
     */
    private void searchUsers(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        String jspPath = TEXT[14];
        AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

        if (!AdminMacros.postOnlyOperation(request, response, this.getServletContext(), jspPath, null)) {
            return;
        }

        try {
            String filter = RequestUtil.getParameterIgnoreCase(
                    TEXT[13], request);
            String maxCountStr = RequestUtil.getParameterIgnoreCase(
                    TEXT[15], request);
            ArrayList<User> users = new ArrayList<User>();

            if (maxCountStr == null) {
                // The default count comes from the string table and is parsed below in the same
                // way as a supplied value.
                maxCountStr = TEXT[11];
            } else {
                if (!Validator.validateInteger(maxCountStr)) {
                    throw new Exception(AdminRestLogCode.INVALID_VALUE.params(
                            TEXT[15]).message());
                }
            }

            // The filtered getAllUsers overload fills the list and returns the flag that is
            // reported next to the users in JSON.
            boolean hasMore = this.securityManager.getUserStore().getAllUsers(users, filter,
                    Integer.parseInt(maxCountStr));

            switch (adminRequest.getResponseFormat()) {
                case PJSON:
                case JSON:
                    JSONObject resObj = new JSONObject();
                    JSONArray usersArr = new JSONArray();

                    for (User user : users) {
                        usersArr.put(user.toJSON());
                    }

                    resObj.put(TEXT[16], usersArr);
                    resObj.put(TEXT[12], hasMore);
                    // set the JSON Response as a request attribute to be used
                    // in the JSON View page
                    request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, resObj);
                    break;
                default:
                    // set the return value as request attribute to be displayed
                    // in the html view page.
                    request.setAttribute(RequestScopeAttributes.SECURITY_USERS, users);
                    // forward the request to the view page
                    RequestDispatcher dispatcher = getServletContext()
                            .getRequestDispatcher(jspPath);
                    dispatcher.forward(request, response);
            }
        } catch (Exception e) {
            // As in listUsersPaged, an error whose messages are not sent has no fallback response
            // here.
            adminRequest.addMessage(e.getMessage());

            if (AdminMacros.sendMessagesIfNotEmpty(request, response, this.getServletContext(), jspPath)) {
                return;
            }
        }
    }
}
