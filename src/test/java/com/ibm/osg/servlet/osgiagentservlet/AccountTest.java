/*
 * Drives the servlet's account pages through the shared Host. Each test posts the account form
 * with Host.account, then reads the select list, the edit form or the device page to see the
 * change. The Host and its agent live for the whole class, so tests that change the current or
 * default account switch back to LocalDMServer before they end.
 */
package com.ibm.osg.servlet.osgiagentservlet;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Selecting, creating, editing and deleting accounts; the agent's first account is the default. */
public class AccountTest extends InFramework
{
  /**
   * Matches the whole quoted anchor including its closing quote, so an ID that is only a prefix of
   * a listed one does not count.
   */
  static boolean listed(String account) throws Exception
  {
    return host.get("/SelectAccount").contains("<A HREF=\"/osgiagentservlet/" + account + "\"");
  }

  @Test
  public void pathSelectsAListedAccount() throws Exception
  {
    host.account("Create+Account", "picked", "u", "h", false);
    assertTrue(listed("LocalDMServer"));
    assertTrue(listed("picked"));
    assertTrue(host.get("/picked").contains("<FONT SIZE=+1>picked</FONT>"));
    // An unknown path leaves the current account as it was, so the header still names picked.
    assertTrue(host.get("/nosuch").contains("<FONT SIZE=+1>picked</FONT>"));
    // Makes the default account current again for the tests that follow.
    host.get("/LocalDMServer");
  }

  @Test
  public void createSavesTheAddressAndRefusesEmptyOrTakenIds() throws Exception
  {
    String page = host.account("Create+Account", "created", "u", "localhost:81", false);
    assertTrue(page, page.contains(
      "<B>http://localhost:81/dmserver/SyncMLDMServletAuthRequired</B>"));
    assertTrue(page.contains("The account has been saved."));
    assertTrue(listed("created"));
    assertTrue(host.account("Create+Account", "created", "u", "h", false)
               .contains("an account with this ID already exists"));
    // A lone + is a form-encoded space, which the servlet refuses as an ID.
    assertTrue(host.account("Create+Account", "+", "u", "h", false)
               .contains("the account ID is not valid"));

    host.account("Create+Account", "madedefault", "u", "h", true);
    assertTrue(host.get("/DeviceInfo").contains(
      "<OPTION VALUE=\"madedefault\" SELECTED >"));
    // Ticks the default box on LocalDMServer again with its launch address, undoing the
    // madedefault step.
    host.account("Update+Account", "LocalDMServer", "agent", "localhost:" + host.dmPort, true);
  }

  @Test
  public void updateSavesTheCurrentAccountAndWarnsWhenTheDefaultIsUnticked() throws Exception
  {
    host.account("Create+Account", "edited", "before", "h", false);
    host.get("/edited");
    String form = host.get("/AccountEdit");
    assertTrue(form, form.contains("NAME=\"UserName\" VALUE=\"before\""));
    assertTrue(form.contains("<INPUT TYPE=HIDDEN NAME=AccountID VALUE=\"edited\">"));
    String page = host.account("Update+Account", "edited", "after", "h", false);
    assertTrue(page.contains("The account has been saved."));
    assertFalse(page.contains("Warning:"));
    assertTrue(host.get("/AccountEdit").contains("NAME=\"UserName\" VALUE=\"after\""));

    host.get("/LocalDMServer");
    assertTrue(host.get("/AccountEdit").contains("VALUE=DefaultAccountID CHECKED>"));
    // Unticking the default box while editing the default account gives the warning.
    assertTrue(host.account("Update+Account", "LocalDMServer", "agent", "localhost:" + host.dmPort, false)
               .contains("Warning: this account is the default account"));
  }

  @Test
  public void deleteRemovesAnAccountButNotTheDefault() throws Exception
  {
    host.account("Create+Account", "deleted", "u", "h", false);
    String page = host.post("controlAgent=Delete+Account&AccountID=deleted");
    assertTrue(page.contains("The account has been deleted."));
    assertFalse(listed("deleted"));
    page = host.post("controlAgent=Delete+Account&AccountID=LocalDMServer");
    assertTrue(page.contains("The default account cannot be deleted."));
    assertTrue(listed("LocalDMServer"));
  }
}
