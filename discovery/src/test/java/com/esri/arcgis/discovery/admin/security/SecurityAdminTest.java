/*
 * Runs the security manager, user store and role store through user, role, privilege,
 * identity-store, login and primary-administrator operations. Each test starts from the same
 * seeded state. newSite builds the site and then adds users ann and bob and roles viewers and
 * editors, so the counts asserted below also include the site's own psa user and one more role
 * that the site starts with. Every expected rejection goes through refused, which requires an
 * AdminException, and list builds the name lists passed to the role calls.
 */
package com.esri.arcgis.discovery.admin.security;

import static com.esri.arcgis.discovery.admin.TestSite.newHomeWithSite;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

/**
 * The security area's jobs through the managers its servlets call, with the arguments they pass, on
 * a new site (primary administrator psa) in a fresh product home each. What the services web app
 * makes of roles, privileges and the security and token configs is tested in SecurityWebTest.
 */
public class SecurityAdminTest {
  /**
   * Set again in newSite before every test, so each test gets the managers of the site created for
   * it.
   */
  SiteSecurityManager security;
  UserStore users;
  RoleStore roles;

  @Before
  public void newSite() throws Exception {
    // The site has to exist before the singleton is asked for its security manager, or the stores
    // fetched next would belong to no site or an older one.
    newHomeWithSite("security");
    security = SiteManager.getInstance().getSecurityManager();
    users = security.getUserStore();
    roles = security.getRoleStore();
    users.addUser(new User("ann", "pw"));
    users.addUser(new User("bob", "pw"));
    roles.addRole(new Role("viewers"));
    roles.addRole(new Role("editors"));
  }

  @Test
  public void securityServletsLoadPastTheirBlankStringTables() throws Exception {
    // Class.forName initializes each named servlet class, so an exception thrown by its static
    // initialization fails this test.
    for (String name : new String[] {"Security", "Config", "Users", "Roles", "TokenConfig", "PSA", "Login"}) {
      Class.forName("com.esri.arcgis.discovery.admin.rest.security." + name + "Servlet");
    }
  }

  @Test
  public void builtInIdentityStoreIsSetAndOthersCannotBeReached() throws Exception {
    IdentityStoreConfig builtIn = IdentityStoreConfig.fromJSONString("{\"type\":\"BUILTIN\"}");
    IdentityStoreConfig ldap = IdentityStoreConfig.fromJSONString("{\"type\":\"LDAP\"}");
    // The identity store is tested and set as a pair of user-store and role-store configs; only
    // the all-builtin pair is expected to pass.
    assertTrue(security.testIdentityStoreConfig(builtIn, builtIn));
    security.updateIdentityStore(builtIn, null);
    JSONObject config = security.getConfigStore().readJSON("security/config.json");
    assertEquals("BUILTIN", config.getJSONObject("userStoreConfig").getString("type"));
    // Both a builtin user store with an LDAP role store and an LDAP user store with no role store
    // must be rejected by the test call and the update alike.
    for (IdentityStoreConfig[] pair : new IdentityStoreConfig[][] {{builtIn, ldap}, {ldap, null}}) {
      assertThrows("tested", AdminException.class, () -> security.testIdentityStoreConfig(pair[0], pair[1]));
      assertThrows("updated", AdminException.class, () -> security.updateIdentityStore(pair[0], pair[1]));
    }
    // After all the rejected changes, the builtin stores must still accept writes.
    assertFalse(users.isReadOnly() || roles.isReadOnly());
  }

  @Test
  public void storesKeptElsewhereAreReadOnly() throws Exception {
    JSONObject config = new JSONObject("{\"userStoreConfig\":{\"type\":\"LDAP\"},\"roleStoreConfig\":{\"type\":\"WINDOWS\"}}");
    // The stores obtained in newSite are reused after this write, so the test expects their
    // read-only check to follow the stored config at call time.
    security.getConfigStore().writeJSON("security/config.json", config);
    assertTrue(users.isReadOnly() && roles.isReadOnly());
    refused(() -> users.addUser(new User("cat", "pw")));
    refused(() -> users.deleteUser("ann"));
    refused(() -> roles.addRole(new Role("cats")));
    refused(() -> roles.assignRoles("ann", list("viewers")));
    refused(() -> security.assignPrivilege("viewers", Privilege.PUBLISH));
  }

  @Test
  public void usersListedPagedSearchedCountedUpdatedAndRemoved() throws Exception {
    // Three users: ann and bob from newSite plus the site's psa.
    assertEquals(3, users.getTotalUsers());
    ArrayList<User> page = new ArrayList<User>();
    // Offset 0 with count 2 returns ann and bob in name order, and true reports that psa is still
    // left.
    assertTrue(users.getAllUsers(page, 0, 2));
    assertEquals("ann", page.get(0).getUsername());
    page.clear();
    // Offset 2 returns only psa, and false reports that nothing follows.
    assertFalse(users.getAllUsers(page, 2, 2));
    assertEquals("psa", page.get(0).getUsername());
    page.clear();
    // The filter A matches ann and psa regardless of case; count 1 keeps one of them and true
    // reports the other.
    assertTrue("ann and psa hold an a", users.getAllUsers(page, "A", 1));
    assertEquals(1, page.size());

    // Built without a password, so the update that follows must change the full name and leave
    // bob's stored password alone.
    User bob = new User("bob");
    bob.setFullname("Bob B");
    users.updateUser(bob);
    assertEquals("Bob B", users.getUser("bob").toJSON().getString("fullname"));
    assertTrue("the password stays", security.validateUser("bob", "pw"));
    users.deleteUser("bob");
    assertEquals(2, users.getTotalUsers());

    refused(() -> users.addUser(new User("ann", "pw")));
    // The name check ignores case, so PSA clashes with the existing psa.
    refused(() -> users.addUser(new User("PSA", "pw")));
    // A name with path separators and dot segments is rejected.
    refused(() -> users.addUser(new User("../../site", "pw")));
    refused(() -> users.updateUser(new User("nobody")));
    refused(() -> users.deleteUser("nobody"));
  }

  @Test
  public void rolesListedPagedSearchedCountedUpdatedAndRemoved() throws Exception {
    Role viewers = new Role("viewers");
    viewers.setDescription("read only");
    roles.updateRole(viewers);
    // Three roles: viewers and editors plus the one the site starts with, which sorts between
    // them.
    assertEquals(3, roles.getTotalRoles());
    List<Role> page = new ArrayList<Role>();
    // Offset 0 with count 2 starts at editors, the lowest name, and true reports the third role
    // still left.
    assertTrue(roles.getAllRoles(page, 0, 2));
    assertEquals("editors", page.get(0).getRolename());
    page.clear();
    assertFalse(roles.getAllRoles(page, 2, 2));
    // The description set by updateRole above is what comes back, with rolename before description
    // in the JSON.
    assertEquals("{\"rolename\":\"viewers\",\"description\":\"read only\"}", page.get(0).toJSON().toString());
    page.clear();
    // The filter RS matches editors and viewers but not the third role; both fit within count 5,
    // so false reports nothing left.
    assertFalse(roles.getAllRoles(page, "RS", 5));
    assertEquals(2, page.size());

    roles.assignRoles("ann", list("viewers"));
    // Deleting ignores case, and it also takes the role away from ann, as the check below shows.
    roles.deleteRole("VIEWERS");
    assertEquals(2, roles.getTotalRoles());
    List<String> left = new ArrayList<String>();
    roles.getRolesForUser("ann", left, null, 10);
    assertTrue("taken from its users", left.isEmpty());

    // Editors clashes with the existing editors regardless of case.
    refused(() -> roles.addRole(new Role("Editors")));
    refused(() -> roles.updateRole(new Role("nobody")));
    refused(() -> roles.deleteRole("nobody"));
  }

  @Test
  public void rolesOfUsersAndUsersOfRoles() throws Exception {
    // Editors is accepted for the role editors, which is returned later under its stored
    // lower-case name.
    roles.assignRoles("ann", list("viewers", "Editors"));
    roles.addUsersToRole("viewers", Arrays.asList("bob"));
    List<String> found = new ArrayList<String>();
    // Count 1 keeps only the first of ann's two roles, and true reports that one more remains.
    assertTrue(roles.getRolesForUser("ann", found, "", 1));
    assertEquals(Arrays.asList("viewers"), found);
    found.clear();
    // Both ann, assigned through the user, and bob, added through the role, are listed; false
    // means both fit within count 5.
    assertFalse(roles.getUsersWithinRole("viewers", found, null, 5));
    assertEquals(Arrays.asList("ann", "bob"), found);

    // Role names are matched regardless of case on removal as well.
    roles.removeRoles("ann", list("VIEWERS"));
    roles.removeUsersFromRole("viewers", Arrays.asList("bob"));
    found.clear();
    roles.getUsersWithinRole("viewers", found, null, 5);
    assertTrue(found.isEmpty());
    found.clear();
    // The filter edit leaves only editors, viewers having been removed just above.
    roles.getRolesForUser("ann", found, "edit", 5);
    assertEquals(Arrays.asList("editors"), found);

    refused(() -> roles.assignRoles("ann", list("nobody")));
    refused(() -> roles.assignRoles("nobody", list("viewers")));
    refused(() -> roles.addUsersToRole("nobody", Arrays.asList("ann")));
    refused(() -> roles.getUsersWithinRole("nobody", new ArrayList<String>(), null, 5));
    refused(() -> roles.getRolesForUser("nobody", new ArrayList<String>(), null, 5));
  }

  @Test
  public void privilegesOfRolesAndTheirUsers() throws Exception {
    roles.assignRoles("ann", list("editors", "viewers"));
    // Roles that were never given a privilege count as ACCESS, so ann starts at ACCESS.
    assertEquals(Privilege.ACCESS, security.computePrivilegeForUser("ann"));
    security.assignPrivilege("editors", Privilege.valueOf("PUBLISH"));
    assertEquals(Privilege.PUBLISH, security.getPrivilegeForRole("Editors"));
    // A user gets the highest privilege among their roles: editors at PUBLISH outranks viewers at
    // ACCESS.
    assertEquals(Privilege.PUBLISH, security.computePrivilegeForUser("ann"));
    List<String> found = new ArrayList<String>();
    // Only viewers is listed for ACCESS; editors has moved to PUBLISH and the site's own role is
    // not listed.
    security.getRolesByPrivilege(found, Privilege.ACCESS);
    assertEquals(Arrays.asList("viewers"), found);

    // WEBADAPTOR is expected to be refused as a role privilege, unlike PUBLISH above.
    refused(() -> security.assignPrivilege("viewers", Privilege.WEBADAPTOR));
    refused(() -> security.assignPrivilege("nobody", Privilege.ACCESS));
    refused(() -> security.getPrivilegeForRole("nobody"));
    refused(() -> security.computePrivilegeForUser("nobody"));
  }

  @Test
  public void loginChecksPasswordAndPublishPrivilegeThenGivesAToken() throws Exception {
    // psa with password secret1 is the primary administrator that newHomeWithSite creates.
    assertTrue(security.validateUser("psa", "secret1"));
    assertTrue(security.computePrivilegeForUser("psa").value() >= Privilege.PUBLISH.value());
    // The token string is checked by handing it back to the TokenManager singleton, which must map
    // it to psa.
    Token token = security.generateToken("psa", "secret1", "", "127.0.0.1", null);
    assertEquals("psa", TokenManager.getInstance().validateToken(token.getTokenString(), null).getUsername());

    assertFalse(security.validateUser("psa", "wrong"));
    assertTrue(security.validateUser("ann", "pw"));
    // ann has a valid password but only ACCESS through no role, which is the case a login that
    // needs PUBLISH turns away.
    assertTrue("below PUBLISH", security.computePrivilegeForUser("ann").value() < Privilege.PUBLISH.value());
  }

  @Test
  public void disabledPrimaryAdministratorCannotLogIn() throws Exception {
    assertFalse(security.getConfigStore().getSuperUser().isDisabled());
    security.disableSuperUserAccount();
    assertTrue(security.getConfigStore().getSuperUser().isDisabled());
    // A disabled account fails validation even with the correct password.
    assertFalse(security.validateUser("psa", "secret1"));
    security.enableSuperUserAccount();
    assertTrue(security.validateUser("psa", "secret1"));
  }

  @Test
  public void updatedPrimaryAdministratorReplacesTheOldOne() throws Exception {
    security.disableSuperUserAccount();
    // The replacement is made while disabled to show that the disabled flag carries over to the
    // new account.
    security.updateSuperUserAccount(new User("root", "secret2"));
    User superUser = security.getConfigStore().getSuperUser();
    assertEquals("root", superUser.getUsername());
    assertTrue("stays disabled", superUser.isDisabled());
    security.enableSuperUserAccount();
    assertTrue(security.validateUser("root", "secret2"));
    // After the replacement the old name psa is not found in the user store.
    assertEquals(null, users.getUser("psa"));
  }

  static void refused(ThrowingRunnable change) {
    // The message "not refused" is reported when the change completes without throwing.
    assertThrows("not refused", AdminException.class, change);
  }

  static ArrayList<String> list(String... names) {
    // Copies into a resizable ArrayList instead of returning the fixed-size view from
    // Arrays.asList.
    return new ArrayList<String>(Arrays.asList(names));
  }
}
