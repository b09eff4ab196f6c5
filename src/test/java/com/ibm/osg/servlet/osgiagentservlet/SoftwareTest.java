/*
 * Installs bundles that the DM server offers through the software page and watches the transfer on
 * the status panel. The second test runs its own HTTP server. That server answers ?list with one
 * entry and sends the first 1000 bytes of a jar, then holds back the rest until a latch is
 * released, so the status page can be read during the transfer.
 */
package com.ibm.osg.servlet.osgiagentservlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.osgi.framework.Bundle;

/** The software the DM server stand-in offers, its install, and the transfer in the status panel. */
public class SoftwareTest extends InFramework
{
  @Test
  public void listedBundleIsInstalledAndStarted() throws Exception
  {
    String list = host.get("/AvailableSoftware");
    assertTrue(list, list.contains("<OPTION VALUE=\"org.apache.felix.eventadmin.jar\""));
    assertTrue(list.contains(">Apache Felix EventAdmin - 1.6.4</OPTION>"));
    assertTrue(list.contains(">Apache Felix Configuration Admin Service - 1.9.26</OPTION>"));

    String page = host.post("controlAgent=Install&BundleID=org.apache.felix.eventadmin.jar");
    assertTrue(page, page.contains("<B>Apache Felix EventAdmin - 1.6.4</B>"));
    assertEquals(Bundle.ACTIVE, host.bundle("Apache Felix EventAdmin").getState());
    assertTrue(host.get("/AgentEvent").contains(
      "] Bundle org.apache.felix.eventadmin.jar:Complete\n"));

    // A jar that the server does not have fails the install and gives the 1201 event, which the
    // page shows as Install failed.
    host.post("controlAgent=Install&BundleID=missing.jar");
    assertTrue(host.get("/AgentEvent").contains("] Bundle missing.jar:Install failed\n"));

    // Install with nothing chosen shows the list again with a prompt; Refresh List shows it
    // without one.
    page = host.post("controlAgent=Install");
    assertTrue(page.contains(">Apache Felix EventAdmin - 1.6.4</OPTION>"));
    assertTrue(page.contains("Please make a selection."));
    page = host.post("controlAgent=Refresh+List");
    assertTrue(page.contains(">Apache Felix EventAdmin - 1.6.4</OPTION>"));
    assertFalse(page.contains("Please make a selection."));
  }

  @Test
  public void statusShowsTheTransferWhileAnInstallRuns() throws Exception
  {
    // Needs target/dmserver/org.apache.felix.configadmin.jar to exist.
    final byte[] jar = Files.readAllBytes(Paths.get("target/dmserver/org.apache.felix.configadmin.jar"));
    final CountDownLatch release = new CountDownLatch(1);
    HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    slow.createContext("/", ex -> {
        boolean list = "list".equals(ex.getRequestURI().getQuery());
        // Any query other than list gets the jar, so the agent's request for slow.jar receives
        // configadmin.
        byte[] body = list ? "slow.jar=Slow - 1\n".getBytes() : jar;
        ex.sendResponseHeaders(200, body.length);
        OutputStream out = ex.getResponseBody();
        if (!list)
          {
            // Sends 1000 bytes and blocks until the test releases the rest; the jar must be longer
            // than 1000 bytes, or this write throws.
            out.write(body, 0, 1000);
            out.flush();
            try { release.await(); } catch (InterruptedException e) { }
          }
        // Covers the whole body for the list and the remainder after 1000 bytes for the jar.
        out.write(body, list ? 0 : 1000, body.length - (list ? 0 : 1000));
        out.close();
      });
    slow.start();
    host.account("Create+Account", "slow", "u", "127.0.0.1:" + slow.getAddress().getPort(), false);
    host.get("/slow");
    assertTrue(host.get("/AvailableSoftware").contains(">Slow - 1</OPTION>"));

    // Runs apart so the test thread can read Status while the install request is held.
    Thread install = new Thread(() -> {
        try { host.post("controlAgent=Install&BundleID=slow.jar"); } catch (Exception e) { }
      });
    install.start();
    String status = host.get("/Status");
    // Polls until the agent's byte count reaches the 1000 bytes sent before the hold.
    for (int i = 0; i < 100 && !status.contains("(1000 bytes)"); i++)
      status = host.get("/Status");
    assertTrue(status, status.contains("Transferring file \n1 of 1 (1000 bytes)"));
    assertTrue(status.contains("Started at "));
    release.countDown();
    // Released first, because otherwise the server handler and the install thread stay blocked.
    install.join(10000);
    slow.stop(0);
    assertEquals(Bundle.ACTIVE, host.bundle("Apache Felix Configuration Admin Service").getState());
    assertTrue(host.get("/Status").contains("Status: Idle"));
    // The slow account remains, so the default account is made current again.
    host.get("/LocalDMServer");
  }
}
