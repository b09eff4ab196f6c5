/*
 * Starts a Felix framework from conf/config.properties with a fresh storage folder and with the
 * HTTP and DM server ports moved to free ports, then waits until the servlet answers. Tests use
 * get, post, account and connect, which all build URLs on the same port, while code opens a raw
 * socket so a test can choose the addresses. Console output is captured from construction until
 * stop, which restores System.out and fails if anything printed invalid key.
 */
package com.ibm.osg.servlet.osgiagentservlet;

import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.felix.framework.Felix;
import org.apache.felix.main.AutoProcessor;
import org.osgi.framework.Bundle;

/**
 * The launch settings' framework, started in this JVM on free loopback ports, and a browser's
 * requests to the servlet. The console is kept, so that stop() can refuse an "invalid key".
 */
class Host
{
  Felix felix;
  int port;
  /**
   * Set before the constructor body runs, because the agent's address setting is built from it.
   */
  int dmPort = freePort();
  ByteArrayOutputStream console = new ByteArrayOutputStream();
  PrintStream systemOut = System.out;

  Host() throws Exception
  {
    Properties p = new Properties();
    InputStream in = new FileInputStream("conf/config.properties");
    p.load(in);
    in.close();
    port = freePort();
    p.put("org.osgi.service.http.port", "" + port);
    p.put("dmserver.port", "" + dmPort);
    p.put("osgiagent.Addr",
          "http://localhost:" + dmPort + "/dmserver/SyncMLDMServletAuthRequired");
    p.put("org.osgi.framework.storage",
          Files.createTempDirectory("felix").toString());
    // Redirected before the framework starts, so whatever the bundles print during start-up lands
    // in console.
    System.setOut(new PrintStream(console, true));
    felix = new Felix(p);
    felix.init();
    // Installs and marks for start the bundles that the auto properties name, so they come up with
    // felix.start.
    AutoProcessor.process(p, felix.getBundleContext());
    felix.start();
    // Polls for up to about ten seconds; the constructor returns even without a 200, and the first
    // request of a test then fails.
    for (int i = 0; i < 100 && !ready(); i++)
      Thread.sleep(100);
  }

  boolean ready()
  {
    try
      {
        return code("127.0.0.1", null) == 200;
      } catch (Exception e)
      {
        return false;
      }
  }

  void stop() throws Exception
  {
    felix.stop();
    // Waits up to ten seconds so the bundles have stopped, and printed, before the console is
    // checked.
    felix.waitForStop(10000);
    System.setOut(systemOut);
    assertFalse(console.toString(), console.toString().contains("invalid key"));
  }

  static int freePort() throws Exception
  {
    // Port 0 lets the system pick an unused port, which is freed again for the caller.
    ServerSocket s = new ServerSocket(0);
    s.close();
    return s.getLocalPort();
  }

  Bundle bundle(String name)
  {
    Bundle[] all = felix.getBundleContext().getBundles();
    for (int i = 0; i < all.length; i++)
      if (name.equals(all[i].getHeaders().get("Bundle-Name")))
        return all[i];
    return null;
  }

  String get(String path) throws Exception
  {
    return get(path, null);
  }

  String get(String path, String language) throws Exception
  {
    HttpURLConnection c = (HttpURLConnection) new URL(url(path)).openConnection();
    if (language != null)
      c.setRequestProperty("Accept-Language", language);
    return read(c);
  }

  /** A form sent as a browser sends it, redirects followed. */
  String post(String form) throws Exception
  {
    // setDoOutput makes this a POST to the servlet root, and the body is sent as given, so callers
    // pass it form-encoded.
    HttpURLConnection c = (HttpURLConnection) new URL(url("")).openConnection();
    c.setDoOutput(true);
    OutputStream out = c.getOutputStream();
    out.write(form.getBytes());
    out.close();
    return read(c);
  }

  /** Fills in and sends the account form with the button given. */
  String account(String button, String id, String user, String host, boolean dflt)
    throws Exception
  {
    return post("controlAgent=" + button + "&AccountID=" + id + "&UserName=" + user
                + "&ClientPW=cpw&ServerPW=spw&AddrType=2&ServerAddress1=" + host
                + "&ServerAddress2=dmserver/SyncMLDMServletAuthRequired"
                + (dflt ? "&DefaultAccountCheckbox=DefaultAccountID" : ""));
  }

  /** Runs a session of the current account and waits until the agent is idle again. */
  void connect() throws Exception
  {
    get("/ConnectAgentToServer2");
    // Waits for the cell the Status page shows when the agent is idle: at most 100 checks 50 ms
    // apart.
    for (int i = 0; i < 100 && !get("/Status").contains("<TD ALIGN=CENTER><B>"); i++)
      Thread.sleep(50);
  }

  String url(String path)
  {
    return "http://127.0.0.1:" + port + "/osgiagentservlet" + path;
  }

  static String read(HttpURLConnection c) throws Exception
  {
    // For a status of 400 or more getInputStream throws, so the error body is read instead and
    // tests can check 401 or 404 pages.
    InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
    // ISO-8859-1 maps each byte to one char, so any page decodes without loss.
    return new String(in.readAllBytes(), "ISO-8859-1");
  }

  /** The status code of a GET of /Status from the client address given to the host given. */
  int code(String host, String client) throws Exception
  {
    // Binding the local end to client lets a test call from another loopback address such as
    // 127.0.0.2.
    Socket s = new Socket(InetAddress.getByName(host), port,
                          client == null ? null : InetAddress.getByName(client), 0);
    s.getOutputStream().write(("GET /osgiagentservlet/Status HTTP/1.0\r\n\r\n").getBytes());
    String line = new String(s.getInputStream().readNBytes(12));
    s.close();
    // Reads only the start of the status line, for example HTTP/1.1 401 gives 401 from characters
    // 9 to 11. A connection closed early gives 0.
    return line.length() < 12 ? 0 : Integer.parseInt(line.substring(9, 12));
  }
}
