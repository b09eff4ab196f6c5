/*
 * Checks the device configuration form, the session events and the log pages against the agent in
 * the Host's framework. save posts the configuration form with fixed times, while textArea cuts
 * out the read-only text box that the event and log pages show. Sessions run through Host.connect,
 * which waits until the agent is idle, so an event list is complete when it is read.
 */
package com.ibm.osg.servlet.osgiagentservlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Device configuration, sessions with the DM server stand-in, the events and the log pages. */
public class AgentTest extends InFramework
{
  /**
   * polling is appended raw, so it must be empty or start with &; the + signs around /tmp/agent
   * decode to spaces, and the form later shows the value trimmed.
   */
  static String save(String polling, String logSize, String threshold) throws Exception
  {
    return host.post("controlAgent=Save+Configuration&DefaultAccountID=LocalDMServer"
                     + "&TempFileLoc=+/tmp/agent+" + polling + "&PollStartHour=08"
                     + "&PollStartMinute=05&PollStopHour=18&PollStopMinute=15&LogSize=" + logSize
                     + "&LogThreshold=" + threshold);
  }

  static String textArea(String page)
  {
    // Skips the 36 characters of the opening tag and its newline, and ends before the first
    // closing tag.
    return page.substring(page.indexOf("<TEXTAREA READONLY ROWS=20 COLS=80>\n") + 36,
                          page.indexOf("</TEXTAREA>"));
  }

  @Test
  public void deviceConfigurationIsSavedAndShown() throws Exception
  {
    String form = host.get("/DeviceInfo");
    // The device ID is the framework UUID: 36 hex digits and dashes.
    assertTrue(form, form.matches("(?s).*<B>Device ID</B></TD>\n  <TD ALIGN=LEFT  HEIGHT=35><B>"
                                  + "[-0-9a-f]{36}</B>.*"));
    assertTrue(form.contains("<B>" + System.getProperty("os.name")));

    String page = save("&EnablePollingCheckbox=PollingEnabled&PollEnableHour=02"
                       + "&PollEnableMinute=30", "300", "3");
    assertTrue(page.contains("The device configuration has been saved."));
    form = host.get("/DeviceInfo");
    String[] shown = { "NAME=\"TempFileLoc\" VALUE=\"/tmp/agent\"", "VALUE=PollingEnabled CHECKED>",
                       "<OPTION VALUE=\"02\" SELECTED>", "<OPTION VALUE=\"30\" SELECTED>",
                       "<OPTION VALUE=\"08\" SELECTED>", "<OPTION VALUE=\"05\" SELECTED>",
                       "<OPTION VALUE=\"18\" SELECTED>", "<OPTION VALUE=\"15\" SELECTED>",
                       "NAME=\"LogSize\" VALUE=\"300\"", "<OPTION VALUE=\"3\" SELECTED>Info" };
    for (int i = 0; i < shown.length; i++)
      assertTrue(shown[i], form.contains(shown[i]));
    // Threshold 4 shows as Debug, and an empty LogSize keeps the saved 300, as the next line
    // checks.
    assertTrue(save("", "", "4").contains("Debug"));
    assertTrue(host.get("/DeviceInfo").contains("NAME=\"LogSize\" VALUE=\"300\""));

    // An interval of 00:00 turns polling off even with the box ticked.
    assertTrue(save("&EnablePollingCheckbox=PollingEnabled&PollEnableHour=00"
                    + "&PollEnableMinute=00", "300", "3").contains("Polling disabled"));
    assertTrue(host.get("/DeviceInfo").contains("VALUE=PollingEnabled >"));
    // Polling is turned on again so that the next save can show that an unticked box alone also
    // disables it.
    save("&EnablePollingCheckbox=PollingEnabled&PollEnableHour=01&PollEnableMinute=00", "300", "3");
    assertTrue(save("&PollEnableHour=01&PollEnableMinute=00", "300", "3")
               .contains("Polling disabled"));
    assertTrue(host.get("/DeviceInfo").contains("VALUE=PollingEnabled >"));
  }

  @Test
  public void agentLogShowsTheAgentsStepsWrappedAtEightyColumns() throws Exception
  {
    // Threshold 3 lets the Info entry for the saved account reach the log.
    save("", "300", "3");
    String id = "a-long-account-name-that-does-not-fit-on-the-first-line-of-the-log-page";
    host.account("Create+Account", id, "u", "h", false);
    String[] lines = textArea(host.post("controlAgent=Refresh+Log")).split("\n");
    assertTrue(lines[0], lines[0].matches(
      "\\[\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d\\] Account saved: a-long-.*"));
    // The first line is cut at exactly 80 columns. The rest is indented by 22 spaces, the
    // 21-character bracketed time stamp plus one space, so joining the two lines after trimming
    // gives back the entry.
    assertEquals(80, lines[0].length());
    assertEquals("                      " + (lines[0] + lines[1].trim()).substring(80),
                 lines[1]);
    assertTrue((lines[0] + lines[1].trim()).endsWith(id));
    // Only the wrapped part is indented; the next entry starts at the margin.
    assertFalse(lines[2].startsWith(" "));
  }

  @Test
  public void sessionEventsFollowTheConnectionAndItsErrors() throws Exception
  {
    host.get("/ConnectAgentToServer1");
    // Step 1 only reloads the frames and points them at step 2, the request that Host.connect
    // sends.
    assertTrue(host.get("/RightSide").contains("/osgiagentservlet/ConnectAgentToServer2"));
    host.connect();
    // Events are listed newest first, so the four steps of a session read in reverse.
    assertTrue(textArea(host.get("/AgentEvent")).matches(
      "\\[[^]]*\\] Session complete\n\\[[^]]*\\] Receiving package\n"
      + "\\[[^]]*\\] Sending package\n\\[[^]]*\\] Session started\n(?s).*"));

    // A port that was just found free has no listener, so the connection fails and the session
    // aborts.
    host.account("Create+Account", "unreachable", "u", "localhost:" + Host.freePort(), false);
    host.get("/unreachable");
    host.connect();
    assertTrue(textArea(host.get("/AgentEvent")).matches("\\[[^]]*\\] Session aborted\n(?s).*"));

    // ServerAddress2 is the URL path, so the DM server answers 404 and the agent reports it as an
    // error event.
    host.post("controlAgent=Create+Account&AccountID=wrongpath&UserName=u&ClientPW=c"
              + "&ServerPW=s&AddrType=2&ServerAddress1=localhost:" + host.dmPort
              + "&ServerAddress2=elsewhere");
    host.get("/wrongpath");
    host.connect();
    assertTrue(textArea(host.get("/AgentEvent")).matches("\\[[^]]*\\] Error 404\n(?s).*"));
    host.get("/LocalDMServer");
  }

  @Test
  public void eventsPageKeepsTheLastHundredNewestFirst() throws Exception
  {
    host.get("/LocalDMServer");
    host.connect();
    // One good session gives four events, and then 97 failed sessions give one event each.
    host.account("Create+Account", "closed", "u", "localhost:" + Host.freePort(), false);
    host.get("/closed");
    for (int i = 0; i < 97; i++)
      host.connect();
    host.get("/LocalDMServer");
    String[] events = textArea(host.post("controlAgent=Refresh+Events")).split("\n");
    // The newest 101 events are 97 aborts and the four session steps; the page keeps 100, so
    // Session started is the one dropped.
    assertEquals(100, events.length);
    assertTrue(events[0].endsWith("] Session aborted"));
    assertTrue(events[96].endsWith("] Session aborted"));
    assertTrue(events[97].endsWith("] Session complete"));
    assertTrue(events[99].endsWith("] Sending package"));
  }
}
