/*
 * Runs LogTracker in a bare Felix, first with only a print stream and then after a proxy
 * LogService that records each message has been registered. The Runnable registration only
 * supplies a ServiceReference, whose text is printed after each entry that carries one.
 */
package com.ibm.osg.servlet.osgiagentservlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.felix.framework.Felix;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;

/** LogTracker in a bare framework: printed while no LogService is registered, then forwarded. */
public class LogTrackerTest
{
  @Test
  public void printsEachLevelWithoutALogServiceAndForwardsToOne() throws Exception
  {
    Hashtable config = new Hashtable();
    config.put("org.osgi.framework.storage", Files.createTempDirectory("felix").toString());
    Felix felix = new Felix(config);
    felix.start();
    BundleContext bc = felix.getBundleContext();
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    LogTracker log = new LogTracker(bc, new PrintStream(printed, true));
    ServiceReference ref = bc.registerService(Runnable.class.getName(), new Thread(), null)
      .getReference();

    log.log(LogService.LOG_ERROR, "e");
    log.log(LogService.LOG_WARNING, "w");
    log.log(LogService.LOG_INFO, "i");
    log.log(ref, LogService.LOG_DEBUG, "d");
    // Level 7 is not a LogService level, so it prints as unknown, followed by the reference and
    // the stack trace.
    log.log(ref, 7, "u", new Exception("trace"));
    String text = printed.toString();
    assertTrue(text, text.startsWith("Error: e\nWarning: w\nInfo: i\nDebug: d\n" + ref + "\n"
                                     + "Unknown Log level[7]: u\n" + ref + "\n"
                                     + "java.lang.Exception: trace\n\tat "));

    final Vector got = new Vector();
    bc.registerService(LogService.class.getName(), Proxy.newProxyInstance(
      getClass().getClassLoader(), new Class[] { LogService.class },
      (proxy, method, args) -> got.add(args[2])), null);
    printed.reset();
    log.log(ref, LogService.LOG_INFO, "forwarded");
    assertEquals("[forwarded]", got.toString());
    // Once a LogService exists, nothing goes to the print stream.
    assertEquals("", printed.toString());
    felix.stop();
    felix.waitForStop(10000);
  }
}
