/*
 * Checks the page frames, the menu links, the status panel, the refresh time, the client address
 * check and the page charset against the servlet in the shared Host. Tests read pages with
 * Host.get or Host.code. Tests that stop a bundle start it again, because the framework stays up
 * for the whole class.
 */
package com.ibm.osg.servlet.osgiagentservlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.Test;
import org.osgi.framework.Bundle;

/** The frames, the menu, the status panel, access and language. */
public class PanelTest extends InFramework
{
  @Test
  public void guiIsServedWhileTheBundleIsStarted() throws Exception
  {
    Bundle servlet = host.bundle("OSGiAgentServlet");
    assertEquals(200, host.code("127.0.0.1", null));
    servlet.stop();
    assertEquals(404, host.code("127.0.0.1", null));
    // Started again so that later tests in this class still find the servlet.
    servlet.start();
    assertEquals(200, host.code("127.0.0.1", null));
  }

  @Test
  public void mainPageIsTheFramesetOfMenuAndRightSide() throws Exception
  {
    String index = host.get("");
    assertTrue(index, index.contains("<FRAMESET COLS=25%,75%>"));
    assertTrue(index, index.contains("<FRAME SRC=/osgiagentservlet/LeftSide NAME=PanelLeftSide>"));
    assertTrue(index, index.contains("<FRAME SRC=/osgiagentservlet/RightSide NAME=PanelRightSide>"));
    String right = host.get("/RightSide");
    assertTrue(right, right.contains("<FRAME SRC=/osgiagentservlet/SelectAccount NAME=PanelBody>"));
    assertTrue(right, right.contains("<FRAME SRC=/osgiagentservlet/Status NAME=PanelStatus>"));
  }

  @Test
  public void menuShowsAccountLinksAndRefreshTime() throws Exception
  {
    String menu = host.get("/LeftSide");
    assertTrue(menu, menu.contains("<B><FONT SIZE=+1>LocalDMServer</FONT></B>"));
    String[] links = { "ConnectAgentToServer1 TARGET=_parent>", "AvailableSoftware TARGET=PanelBody>",
                       "SelectAccount TARGET=PanelBody>", "AccountCreate TARGET=PanelBody>",
                       "AccountEdit TARGET=PanelBody>", "DeviceInfo TARGET=PanelBody>",
                       "AgentEvent TARGET=PanelBody>", "AgentLog TARGET=PanelBody>",
                       "Status TARGET=PanelStatus>", "StatusFast TARGET=PanelLeftSide>",
                       "StatusSlow TARGET=PanelLeftSide>" };
    for (int i = 0; i < links.length; i++)
      assertTrue(links[i], menu.contains("<A HREF=/osgiagentservlet/" + links[i]));
    assertTrue(menu, menu.matches("(?s).*<B>Refresh time: \\d+ seconds</B>.*"));
  }

  @Test
  public void statusSaysStoppedWithoutTheAgentAndRefreshesWhileConnecting() throws Exception
  {
    Bundle agent = host.bundle("OSGiAgent");
    agent.stop();
    assertTrue(host.get("/Status").contains("Status: Agent stopped"));
    agent.start();
    assertTrue(host.get("/Status").contains("Status: Idle"));

    // After connect step 1 only the next Status page carries a refresh meta tag, and the one after
    // it is plain again.
    host.get("/ConnectAgentToServer1");
    assertTrue(host.get("/Status").contains("<META http-equiv=refresh content="));
    assertFalse(host.get("/Status").contains("<META http-equiv=refresh"));
  }

  @Test
  public void refreshTimeChangesBySecondsWithinOneAndSixty() throws Exception
  {
    // Seventy steps faster reach the floor of 1 second from any starting time within 1 to 60.
    for (int i = 0; i < 70; i++)
      host.get("/StatusFast");
    assertTrue(host.get("/StatusFast").contains("Refresh time: 1 seconds"));
    // One step slower from 1 gives 2, so each step moves one second.
    assertTrue(host.get("/StatusSlow").contains("Refresh time: 2 seconds"));
    for (int i = 0; i < 70; i++)
      host.get("/StatusSlow");
    assertTrue(host.get("/StatusSlow").contains("Refresh time: 60 seconds"));
    // From the ceiling of 60, one step faster gives 59.
    assertTrue(host.get("/StatusFast").contains("Refresh time: 59 seconds"));
  }

  @Test
  public void onlyLocalAndAllowedAddressesAreServed() throws Exception
  {
    assertEquals(200, host.code("127.0.0.1", null));
    assertEquals(200, host.code("::1", null));
    assertEquals(401, host.code("127.0.0.1", "127.0.0.2"));
  }

  @Test
  public void asianLanguagesGetTheUtf8MetaLine() throws Exception
  {
    Locale before = Locale.getDefault();
    // Japanese in Accept-Language switches the page to UTF-8, and the next line checks that the
    // default locale of the JVM is left as it was.
    assertTrue(host.get("/LeftSide", "ja").startsWith(
      "<meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\">"));
    assertEquals(before, Locale.getDefault());
    assertTrue(host.get("/LeftSide", "en-US,en").startsWith(
      "<meta http-equiv=\"content-type\" content=\"text/html; charset=ISO-8859-1\">"));
  }
}
