package com.esri.arcgis.discovery.admin.machine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AdminOperationContext;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.security.User;
import com.esri.arcgis.discovery.admin.system.SystemManager;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.security.HashUtil;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;

/** The local machine's jobs through the calls that LocalServlet makes, on a fresh product home each. */
public class LocalMachineTest {
  SiteManager site = SiteManager.getInstance();
  File home;

  @Before
  public void freshHome() throws Exception {
    home = Files.createTempDirectory("local").toFile();
    System.setProperty("arcgis.home", home.getPath());
    System.clearProperty("arcgis.configstore");
  }

  @Test
  public void thisMachinesConfigIsItsOwnFileOfTheSite() throws Exception {
    assertNull("no site yet", ServerMachineConfigurator.getServerMachineConfig());
    createSite();
    site.getConfigStore().writeJSON("machines/OTHER.json", new JSONObject("{\"machineName\": \"OTHER\"}"));
    JSONObject config = ServerMachineConfig.toJSON(ServerMachineConfigurator.getServerMachineConfig());
    assertEquals(SiteManager.localMachineName(), config.getString("machineName"));
  }

  @Test
  public void aServerDirectoryPathMustBeAFolderOnThisMachine() throws Exception {
    createSite();
    String deploymentId = HashUtil.getSHAHash(site.getConfigStore().getSiteKey());
    SystemManager.validateServerDirectoryPath(deploymentId, home.getPath());
    File file = new File(home, "file.txt");
    Files.writeString(file.toPath(), "not a folder");
    for (File path : new File[] {new File(home, "missing"), file}) {
      try {
        SystemManager.validateServerDirectoryPath(deploymentId, path.getPath());
        fail(path.getPath());
      } catch (AdminException expected) {
      }
    }
  }

  @Test
  public void anOperationContextThatIsNotAJsonObjectOfTextsIsRefused() {
    for (String context : new String[] {"not json", "{\"token\": {\"value\": \"abc\"}}"}) {
      try {
        AdminOperationContext.fromJSON(new JSONObject(context));
        fail(context);
      } catch (JSONException expected) {
      }
    }
  }

  void createSite() throws Exception {
    site.createNewSite(new User("psa", "secret1"), "http://here:6080/arcgis/admin", null, null, null, null);
  }
}
