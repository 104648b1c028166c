package com.esri.arcgis.discovery.wsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.security.Privilege;
import com.esri.arcgis.discovery.admin.security.RequestParams;
import com.esri.arcgis.discovery.admin.security.Role;
import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.admin.security.SiteSecurityManager;
import com.esri.arcgis.discovery.admin.security.SpecialRoles;
import com.esri.arcgis.discovery.admin.security.TokenManager;
import com.esri.arcgis.discovery.admin.security.TokenManagerConfig;
import com.esri.arcgis.discovery.admin.security.User;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.catalina.startup.Tomcat;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * What the security area's changes, made through SiteSecurityManager and its stores as the admin
 * servlets make them, do to the services web app's answers: a site with the primary administrator
 * psa, a folder Maps open to everyone and a folder Private open to the role viewers.
 */
public class SecurityWebTest {
  static Tomcat tomcat;
  static SiteSecurityManager security;

  @BeforeClass
  public static void start() throws Exception {
    ServicesWebAppTest.newHome("security");
    SiteManager.getInstance().createNewSite(new User("psa", "secret1"), "http://here:6080/arcgis/admin", null, null, null, null);
    for (String folder : new String[] {"Maps", "Private"}) {
      ServicesWebAppTest.write("services/" + folder + "/folder.json", new JSONObject().put("folderName", folder));
      ServicesWebAppTest.write("services/" + folder + "/Roads.MapServer.json", ServicesWebAppTest.service("Roads"));
    }
    ServicesWebAppTest.write("security/permissions/folder.json",
        new JSONObject().put("principals", new JSONArray().put(SpecialRoles.esriEveryone.name())));
    ServicesWebAppTest.write("security/permissions/Private/folder.json",
        new JSONObject().put("principals", new JSONArray().put("viewers")));
    ServicesWebAppTest.write("security/config.json", new JSONObject().put("tokenRequired", true));
    tomcat = ServicesWebAppTest.launch();
    security = SiteManager.getInstance().getSecurityManager();
    for (String user : new String[] {"bob", "carol"}) {
      security.getUserStore().addUser(new User(user, "pw"));
    }
    security.getRoleStore().addRole(new Role("viewers"));
    security.getRoleStore().addRole(new Role("editors"));
  }

  @AfterClass
  public static void stop() throws Exception {
    tomcat.stop();
  }

  @Test
  public void aRoleOfTheFolderLetsItsUsersIn() throws Exception {
    assertEquals(403, ping("/Private", "bob"));
    security.getRoleStore().addUsersToRole("viewers", Arrays.asList("bob"));
    assertEquals(200, ping("/Private", "bob"));
    security.getRoleStore().removeUsersFromRole("viewers", Arrays.asList("bob"));
    assertEquals(403, ping("/Private", "bob"));
  }

  @Test
  public void aPublishingRoleLetsItsUsersInEverywhere() throws Exception {
    security.getRoleStore().assignRoles("carol", new ArrayList<String>(Arrays.asList("editors")));
    assertEquals(403, ping("/Private", "carol"));
    security.assignPrivilege("editors", Privilege.PUBLISH);
    assertEquals(200, ping("/Private", "carol"));
  }

  @Test
  public void protocolHttpsAsksForSsl() throws Exception {
    assertEquals(200, ping("/Maps", null));
    security.updateSecurityConfig(SecurityConfig.fromJSONString("{\"sslEnabled\":true,\"httpEnabled\":false}",
        security.getSecurityConfig()));
    try {
      ServicesWebAppTest.Reply reply = ServicesWebAppTest.soap("/Maps/Roads/MapServer", "Ping");
      assertEquals(403, reply.status);
      assertTrue(reply.text(), reply.text().contains("SSL required."));
      assertTrue("the services' own keys stay", new AdminClient().isTokenRequired());
    } finally {
      security.updateSecurityConfig(SecurityConfig.fromJSONString("{\"httpEnabled\":true}", security.getSecurityConfig()));
    }
    assertEquals(200, ping("/Maps", null));
  }

  @Test
  public void tokenTimeoutsSetHowLongTokensHold() throws Exception {
    security.updateTokenConfig(tokenConfig(0, 5));
    assertEquals("expired at once", 498, ping("/Private", "psa"));
    security.updateTokenConfig(tokenConfig(5, 10));
    assertEquals(200, ping("/Private", "psa"));
    String token = security.generateToken("psa", "secret1", null, null, "60").getTokenString();
    long expires = Long.parseLong(TokenManager.getInstance().validateToken(token, new RequestParams()).getExpires());
    assertTrue("no longer than the long timeout", expires <= System.currentTimeMillis() + 10 * 60000L);
    assertEquals("5", security.getConfigStore().getTokenManagerConfig().toJSON().getJSONObject("properties")
        .get("shortTimeout").toString());
    assertThrows("the short timeout is not below the long one", AdminException.class,
        () -> security.updateTokenConfig(tokenConfig(10, 10)));
  }

  static TokenManagerConfig tokenConfig(long shortTimeout, long longTimeout) {
    return TokenManagerConfig.fromJSONString(new JSONObject().put("properties",
        new JSONObject().put("shortTimeout", shortTimeout).put("longTimeout", longTimeout)).toString());
  }

  /** The status of a Ping to the Roads service of the folder, with a token of the user (password pw, psa's secret1). */
  static int ping(String folder, String user) throws Exception {
    String query = "";
    if (user != null) {
      query = "?token=" + security.generateToken(user, user.equals("psa") ? "secret1" : "pw", null, null, null).getTokenString();
    }
    return ServicesWebAppTest.soap(folder + "/Roads/MapServer" + query, "Ping").status;
  }
}
