/*
 * Serves the site's event list in whatever format the admin request asks for. init caches the
 * system manager, and each request fetches all events from it. RSS and Atom output is built by
 * EventWriter from the events and the fully qualified request URL and stored as a string
 * attribute; JSON and PJSON get one object from Event.toJSON; HTML forwards the event array to the
 * events page. Any other format, and any failure, reaches the container as a ServletException.
 */
package com.esri.arcgis.discovery.admin.rest.system;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.AdminRestLogCode;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.ResponseFormatException;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.admin.system.Event;
import com.esri.arcgis.discovery.admin.system.SystemManager;
import com.esri.arcgis.discovery.json.JSONObject;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet handles events.
 */
public class EventsServlet extends HttpServlet {
    /**
     * Version identifier used for serialization. {@link #serialVersionUID}
     */
    private static final long serialVersionUID = 1L;

    //~  ========= M e m b e r  V a r i a b l e s  =========================

    private SystemManager systemManager = null;

    //~  ============== C o n s t a n t s =====================================

    private static final String eventsPage;

    static {
        // Decodes the XOR-encoded page path
        char[] chars = "".toCharArray();
        int index = 0;
        // The key repeats with period five by position, for example position 3 gives key 34.
        while (index < chars.length) {
            int key;
            switch (index % 5) {
            case 0:
                key = 45;
                break;
            case 1:
                key = 117;
                break;
            case 2:
                key = 28;
                break;
            case 3:
                key = 34;
                break;
            default:
                key = 123;
                break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        // Computed once at class load and reused as the forward target for every HTML request.
        eventsPage = new String(chars).intern();
    }

    //~  ============= M e t h o d s ==========================================

    /*
     * (non-Javadoc)
     * @see javax.servlet.GenericServlet#init(javax.servlet.ServletConfig)
     */
    @Override
    public void init(ServletConfig config) throws ServletException {
        // Must run first so getServletContext works when forwarding later.
        super.init(config);

        try {
            // A failure here becomes a ServletException, so the servlet is not put into service.
            systemManager =
                SiteManager.getInstance().getSystemManager();
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }

    /*
     * (non-Javadoc)
     * @see javax.servlet.http.HttpServlet#service(javax.servlet.http.HttpServletRequest,
     * javax.servlet.http.HttpServletResponse)
     */
    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        try {
            AdminRequest adminRequest = RequestUtil.getAdminRequest(req);
            // Events are fetched on every request, before the format is checked, so even an
            // unsupported format triggers the fetch.
            Event[] aEvents = systemManager.getAllEvents();
            switch (adminRequest.getResponseFormat()) {

            case RSS:
                // The request URL becomes the feed's link.
                String sRSS = EventWriter.convertToRssString(aEvents, adminRequest.getFQRequestURL());
                req.setAttribute(RequestScopeAttributes.RSS_RESPONSE_STRING, sRSS);
                break;

            case ATOM:
                String sATOM = EventWriter.convertToAtomString(aEvents, adminRequest.getFQRequestURL());
                req.setAttribute(RequestScopeAttributes.ATOM_RESPONSE_STRING, sATOM);
                break;

            case JSON:
            case PJSON:
                // JSON and PJSON receive the same object here.
                JSONObject jo = Event.toJSON(aEvents);
                req.setAttribute(RequestScopeAttributes.JSON_RESPONSE, jo);
                break;

            case HTML:
                // The array itself is passed; the page reads it from this attribute.
                req.setAttribute(RequestScopeAttributes.ARRAY_OF_EVENTS, aEvents);

                RequestDispatcher dispatcher = getServletContext().getRequestDispatcher(eventsPage);
                dispatcher.forward(req, resp);
                break;

            default:
                // Formats not listed above, such as ones other resources accept, fail here, and
                // the exception is wrapped below.
                throw new ResponseFormatException(AdminRestLogCode.UNSUPPORTED_RESPONSE_FORMAT.params(
                        adminRequest.getResponseFormat()).message());
            }
        } catch (Exception e) {
            // Wrapping keeps the original exception as the cause.
            throw new ServletException(e);
        }
    }
}
