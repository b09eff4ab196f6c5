/////////////////////////////////////////////////////////////////

// Stand-in for the device-management (DM) server, a server that
// commands other machines and is not part of this project: the JDK's
// HTTP server on the port dmserver.port, serving the bundle jars of
// the folder dmserver.dir (both launch settings). Under /dmserver/:
//   POST          a session: the agent's package, answered "OK"
//   ?list         the software list, id=Bundle-Name - Bundle-Version
//   ?jar=<id>     the jar itself

/////////////////////////////////////////////////////////////////

package dmserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class DMServer implements BundleActivator, HttpHandler
{
  HttpServer server = null;
  File dir = null;

  public void start(BundleContext bc) throws IOException
  {
    dir = new File(bc.getProperty("dmserver.dir"));
    server = HttpServer.create(new InetSocketAddress
      (Integer.parseInt(bc.getProperty("dmserver.port"))), 0);
    server.createContext("/dmserver/", this);
    server.start();
  }

  public void stop(BundleContext bc)
  {
    server.stop(0);
  }

  public void handle(HttpExchange ex) throws IOException
  {
    String query = ex.getRequestURI().getQuery();
    byte[] body = "OK".getBytes();
    int code = 200;

    ex.getRequestBody().readAllBytes();
    if ("list".equals(query))
      {
        Properties list = new Properties();
        File[] jars = dir.listFiles();
        for (int i = 0; jars != null && i < jars.length; i++)
          {
            JarFile jar = new JarFile(jars[i]);
            Attributes a = jar.getManifest().getMainAttributes();
            list.put(jars[i].getName(), a.getValue("Bundle-Name") + " - "
                     + a.getValue("Bundle-Version"));
            jar.close();
          }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        list.store(out, null);
        body = out.toByteArray();
      }
    else if (query != null && query.startsWith("jar="))
      {
        File jar = new File(dir, query.substring(4));
        if (jar.isFile())
          body = Files.readAllBytes(jar.toPath());
        else
          code = 404;
      }
    ex.sendResponseHeaders(code, code == 200 ? body.length : -1);
    OutputStream out = ex.getResponseBody();
    if (code == 200)
      out.write(body);
    out.close();
  }
}
