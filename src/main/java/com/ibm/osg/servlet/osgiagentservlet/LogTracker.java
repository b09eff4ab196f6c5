/*
 * Tracks the OSGi LogService and also acts as a LogService itself. Each log call is passed to
 * every log service tracked at that moment. When no service is tracked, the entry is printed to a
 * given PrintStream instead. The constructor opens the tracker right away. The three shorter log
 * overloads fill in null for the missing reference or exception and all lead into the synchronized
 * four-argument method.
 */
package com.ibm.osg.servlet.osgiagentservlet;

import java.io.PrintStream;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;
import org.osgi.util.tracker.ServiceTracker;

public class LogTracker
    extends ServiceTracker
    implements LogService {

    private static final String copyrightString = Copyright.IBM_COPYRIGHT_SHORT;
    /**
     * Interface name passed as the tracked class, with a null customizer, so ServiceTracker's
     * default tracking applies.
     */
    protected static final String clazz = "org.osgi.service.log.LogService";

    /**
     * Fallback stream. It may be null, in which case entries logged while no LogService is tracked
     * are dropped.
     */
    protected PrintStream out;

    public LogTracker(BundleContext context, PrintStream out) {
        super(context, clazz, null);
        this.out = out;
        // Tracking must start here, because an unopened tracker returns no references and every
        // entry would go to the fallback stream.
        open();
    }

    public void log(int level, String message) {
        log(null, level, message, null);
    }

    public void log(int level, String message, Throwable exception) {
        log(null, level, message, exception);
    }

    public void log(ServiceReference sr, int level, String message) {
        log(sr, level, message, null);
    }

    public synchronized void log(
        ServiceReference sr, int level, String message, Throwable exception) {
        ServiceReference[] srs;
        // A null array means no service is tracked and routes to the fallback; otherwise each
        // reference is tried in turn.
        if ((srs = getServiceReferences()) != null) {
            for (int i = 0; i < srs.length; i++) {
                LogService l;
                // getService can return null if the service went away after the references were
                // read, so such entries are skipped.
                if ((l = (LogService) getService(srs[i])) != null) {
                    // An exception from one log service is swallowed so delivery to the remaining
                    // services still happens.
                    try {
                        l.log(sr, level, message, exception);
                    }
                    catch (Exception e) {
                        // ignore
                    }
                }
            }
        }
        else {
            noLogService(level, message, exception, sr);
        }
    }

    /**
     * Writes a level prefix, the message, then the service reference and stack trace when present,
     * all while holding the stream's lock so output from concurrent callers does not interleave.
     */
    protected void noLogService(int level, String message, Throwable exception, ServiceReference sr) {
        if (out != null) {
            synchronized(out) {
                switch (level) {
                case LogService.LOG_ERROR:
                    out.print("Error: ");
                    break;
                case LogService.LOG_WARNING:
                    out.print("Warning: ");
                    break;
                case LogService.LOG_INFO:
                    out.print("Info: ");
                    break;
                case LogService.LOG_DEBUG:
                    out.print("Debug: ");
                    break;
                // Levels outside the four constants print their number, e.g. level 7 gives
                // "Unknown Log level[7]: ".
                default:
                    out.print("Unknown Log level[");
                    out.print(level);
                    out.print("]: ");
                }
                out.println(message);
                if (sr != null) {
                    out.println(sr);
                }
                if (exception != null) {
                    exception.printStackTrace(out);
                }
            }
        }
    }

}
