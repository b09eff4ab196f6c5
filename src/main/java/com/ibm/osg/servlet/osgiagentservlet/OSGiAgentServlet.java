/*
 * Serves a frame-based HTML control panel for a device-management agent service, and runs itself
 * as an OSGi bundle activator. start() opens two ServiceTrackers: addingService binds the agent
 * service, registers this object as an EventService, and registers this servlet with the HTTP
 * service at /osgiagentservlet. doGet picks a page builder from the path info and doPost picks a
 * handler from the localized label of the submitted button; the builders write HTML for the frames
 * that doGetIndex and doGetRightSide lay out. All requests share instance fields such as the
 * current account, the body frame's path, the refresh interval and flags, and the status message
 * key. eventCallBack updates that status key, a software-list flag and a fixed-size ring of
 * timestamped event lines that the event page prints.
 */
package com.ibm.osg.servlet.osgiagentservlet;

import com.ibm.osg.service.osgiagent.EventService;
import com.ibm.osg.service.osgiagent.OSGiAgentService;
import com.ibm.osg.service.osgiagent.OSGiEventObject;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleException;
import org.osgi.framework.BundleListener;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.http.HttpContext;
import org.osgi.service.http.HttpService;
import org.osgi.service.http.NamespaceException;
import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogReaderService;
import org.osgi.service.log.LogService;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/////////////////////////////////////////////////////////////////

// Servlet class to implement the GUI for the OSGi Agent. This servlet runs as a bundle.

/////////////////////////////////////////////////////////////////


public class OSGiAgentServlet extends HttpServlet
  implements HttpContext, BundleActivator, BundleListener,
             ServiceTrackerCustomizer, EventService
{

  private final static String copyrightString =
    "\n\n"
    + "Licensed Materials - Property of Example Corp.\n"
    + "5724-B07, 5724-D48\n"
    + "Package: com.ibm.osg.servlet.osgiagentservlet\n"
    + "(C) Copyright Example Corp. 2003,2004. All Rights Reserved.\n"
    + "US Government Users Restricted Rights - Use, duplication or\n"
    + "disclosure restricted by GSA ADP Schedule Contract with "
    + "Example Corp.\n\n";

  /**
   * Alias passed to registerServlet and unregister, and the base of every form action and of the
   * redirect in doGetSelectAccount, so all of these change together with it.
   */
  private static String SERVLET_URL  = "/osgiagentservlet";
  /**
   * Compared case-insensitively with each bundle's Bundle-Name header in getAgentBundle; the
   * matching bundle decides which log entries the log page shows.
   */
  private static String AGENT_BUNDLE_NAME = "OSGiAgent";
  /**
   * Name attribute of every submit button. doPost and doPostAccountCreate read this parameter and
   * compare its value with localized button labels to decide which form was sent.
   */
  private static String BUTTON_NAME  = "controlAgent";

  /**
   * Form field name of the default-account checkbox on the create and edit forms; when checked,
   * the browser sends keyDefaultAccountID as its value, which doPostAccountCreate tests for.
   */
  public static final String DEFAULT_ACCOUNT_CHECKBOX =
    "DefaultAccountCheckbox";

  /**
   * Form field name of the polling checkbox; an unchecked box sends no parameter, so
   * doPostDeviceInfo reads a null value as polling disabled.
   */
  public static final String ENABLE_POLLING_CHECKBOX =
    "EnablePollingCheckbox";

  /**
   * Stored in start and cleared in stop; addingService, removedService, bundleChanged and
   * getAgentBundle all use it, so it must be set before the trackers and the listener can call
   * back.
   */
  BundleContext     bc           = null;
  /**
   * Tracks HttpService registrations with this object as customizer, so addingService registers
   * the servlet whenever an HTTP service appears.
   */
  ServiceTracker    httpTracker  = null;
  ServiceTracker    agentTracker = null;
  /**
   * Set in addingService and cleared in removedService or stop; most page builders and post
   * handlers call it directly.
   */
  OSGiAgentService  agentSvc     = null;
  HttpService       http         = null;
  /**
   * Found by getAgentBundle once this bundle has started; doGetAgentLog keeps only log entries
   * whose bundle equals it, so while it is null no entries are shown.
   */
  Bundle            agentBundle  = null;
  /**
   * Replaced by each getAgentStatus call; when that call throws, the previous map is kept with
   * only its STATE entry forced to "disconnected".
   */
  Hashtable         agentStatus  = null;    // status of agent service
  /**
   * Locale of the most recent request, set at the top of doGet and doPost and read by every
   * getString call; while it is null (before the first request) getString uses the default locale.
   */
  Locale reqloc = null;

  /**
   * Matched against the OBJECTCLASS property in addingService and removedService, and used as the
   * class filter of agentTracker.
   */
  private static String agentClass =
    "com.ibm.osg.service.osgiagent.OSGiAgentService";

  /**
   * Matched against OBJECTCLASS in the tracker callbacks and used as httpTracker's class filter.
   */
  private static String httpClass = HttpService.class.getName();

  /**
   * Interface name under which this object registers itself once the agent service arrives, so the
   * agent can deliver events through eventCallBack.
   */
  private static String eventServiceClass =
    "com.ibm.osg.service.osgiagent.EventService";

  /**
   * Overwritten by every getString call with the bundle for the current locale.
   */
  public PropertyResourceBundle props;
  /**
   * Maps a bundle ID (the option value sent back by the software form) to its display text; loaded
   * by doGetAvailableSoftware and read by doPostSoftwareInstall to echo the chosen entry.
   */
  public Hashtable softwareList = null; // installable software

  /**
   * Initialized to the agent's default account when the agent service arrives, changed by
   * selecting an account from the list, and reset to the default after a delete.
   */
  private String currentAccount;        // name of current server account
  /**
   * Seconds in the status frame's META refresh; doGetStatusFast and doGetStatusSlow keep it
   * between 1 and 60.
   */
  private int    refreshValue = 5;      // refresh time value (seconds)
  /**
   * Set by both connect steps and cleared by doGetAgentStatus once the agent reports
   * "disconnected" or, after the connect grace pass, "false".
   */
  private boolean refreshFlag  = false; // status panel refreshes itself while set
  /**
   * Set by the second connect step so that the first status render seeing STATE "false" only
   * clears this flag and leaves refreshFlag on; the next such render turns refreshing off.
   */
  private boolean connectingFlag = false;
  private boolean statusButtonFlag = false;
  /**
   * Cleared by doGetAvailableSoftware before it waits, and set by eventCallBack when the
   * END_OF_SOFTWARE_SELECTION_LIST event arrives.
   */
  private boolean softwareListFlag = false;
  /**
   * Capacity of the event ring; once full, each new event overwrites the oldest slot.
   */
  private static final int OSGiAgentEventLen = 100;

  /////////////////////////////////////////////////////////////////
  // Support for event display.
  //
  //   - event strings are looked up in the resource bundle.
  //   - received events are stored with their time and date stamp. Only
  //     the most recent events are kept (OSGiAgentEventLen value).
  //   - the events are displayed by doGetAgentEvent().
  /////////////////////////////////////////////////////////////////

  private String[] OSGiAgentEvents = new String[OSGiAgentEventLen];
  /**
   * Slot that the next event is written to; it may reach OSGiAgentEventLen after a write and is
   * reset to 0 at the start of the following update.
   */
  private int OSGiAgentEventStop = 0;
  /**
   * After each update this is the slot following the newest entry (mod OSGiAgentEventLen), which
   * is the oldest entry once the ring has filled; the display walks backwards from the slot before
   * it to print newest first.
   */
  private int OSGiAgentEventStart = 0;
  /**
   * Set by doPostSoftwareInstall when no real software entry was chosen; doGetAvailableSoftware
   * reads and clears it, so the reminder is shown on one rendering only.
   */
  private boolean  NoSoftwareSelectedError = false;

  /**
   * Base name of the resource bundle that supplies every label, color, button text and the
   * ENABLE_SECURITY switch.
   */
  private static final String PROPS =
    "com.ibm.osg.servlet.osgiagentservlet.OSGiAgentServletResources";

  /**
   * Looked up once in start; if the lookup throws, it stays null.
   */
  LogReaderService logReader = null;

  /**
   * Small HTML fragments reused by the page builders; each opener that contains <B> is closed with
   * HTML_TD_B_END, and HTML_TD_EM_LEFT with HTML_TD_EM_END, which closes its tags in reverse
   * order.
   */
  private static final String HTML_BR        = "<BR>";
  private static final String HTML_P         = "<P>";
  private static final String HTML_TR        = " <TR>";
  private static final String HTML_TD        = "  <TD>";
  private static final String HTML_TR_END    = " </TR>";
  private static final String HTML_TABLE     = "<TABLE BORDER=1 CELLPADDING=5 " +
                                               "CELLSPACING=1>";
  private static final String HTML_TABLE_END = "</TABLE>";
  private static final String HTML_FORM_END  = "</FORM>";

  private static final String HTML_TD_B_LEFT = "  <TD ALIGN=LEFT " +
                                               " HEIGHT=35><B>";
  private static final String HTML_TD_LEFT   = "  <TD ALIGN=LEFT " +
                                               " HEIGHT=35>";
  private static final String HTML_TD_EM_LEFT = "  <TD ALIGN=LEFT><B><FONT SIZE=+1><EM>";
  private static final String HTML_TD_B_RIGHT= "  <TD ALIGN=RIGHT" +
                                               " HEIGHT=35><B>";
  private static final String HTML_TD_END    = "</TD>";
  private static final String HTML_TD_EM_END = "</EM></FONT></B></TD>";
  private static final String HTML_TD_B_END  = "</B></TD>";

  /**
   * Every form posts to the servlet alias itself, so doPost cannot tell forms apart by path and
   * relies on the submit button's value instead.
   */
  private static final String HTML_FORM_ACTION =
    "<FORM ACTION=" + SERVLET_URL + " METHOD=POST>";

  /**
   * Status cell openers, right and left aligned on a white background; they leave <B> open for
   * HTML_TD_B_END to close.
   */
  private static final String HTML_TD_STATUS_R =
    "  <TD ALIGN=RIGHT BGCOLOR=#FFFFFF><B>";

  private static final String HTML_TD_STATUS_L =
    "  <TD ALIGN=LEFT  BGCOLOR=#FFFFFF><B>";

  /**
   * Column count of the log and event text areas and the width of the first line of a wrapped log
   * entry.
   */
  private static final int AGENT_LOG_WIDTH   = 80;
  /**
   * Length of the "[MM/DD/YYYY HH:MM:SS] " prefix built from printDate when TimeSep is one
   * character: 1 + 10 + 1 + 8 + 1 + 1 = 22.
   */
  private static final int AGENT_LOG_DATE    = 22;
  /**
   * Width of each continuation chunk of a wrapped log entry: 80 - 22 = 58, so a 22-space indent
   * plus one chunk fills the 80 columns.
   */
  private static final int AGENT_LOG_TEXT    = AGENT_LOG_WIDTH - AGENT_LOG_DATE;

  private static final String DMSERVER_START = "http://";
  private static final String DMSERVER_END = "/dmserver/SyncMLDMServlet";
  private static final String DMAUTH_END = "/dmserver/SyncMLDMServletAuthRequired";

  /**
   * Frame names used both as NAME in the framesets and as TARGET in the left panel links, so the
   * two must stay equal.
   */
  private static final String PANEL_BODY  = "PanelBody";
  private static final String PANEL_STATUS = "PanelStatus";
  private static final String PANEL_LEFT_SIDE = "PanelLeftSide";
  private static final String PANEL_RIGHT_SIDE = "PanelRightSide";

  /**
   * Form field names shared by the device form in doGetDeviceInfo and its reader doPostDeviceInfo.
   */
  private static final String POLL_ENABLE_HOUR = "PollEnableHour";
  private static final String POLL_ENABLE_MINUTE = "PollEnableMinute";
  private static final String POLL_START_HOUR = "PollStartHour";
  private static final String POLL_START_MINUTE = "PollStartMinute";
  private static final String POLL_STOP_HOUR = "PollStopHour";
  private static final String POLL_STOP_MINUTE = "PollStopMinute";

  /**
   * Path-info values dispatched by doGet; the body paths are also stored in currentBody so the
   * right frameset can reload the last page.
   */
  private static final String PATH_LEFT_SIDE = "/LeftSide";
  private static final String PATH_RIGHT_SIDE = "/RightSide";
  private static final String PATH_STATUS = "/Status";
  private static final String PATH_SELECT_ACCOUNT = "/SelectAccount";
  private static final String PATH_AVAIL_SOFTWARE = "/AvailableSoftware";
  private static final String PATH_STATUS_SLOW = "/StatusSlow";
  private static final String PATH_STATUS_FAST = "/StatusFast";
  private static final String PATH_AGENT_LOG = "/AgentLog";
  private static final String PATH_AGENT_EVENT = "/AgentEvent";
  private static final String PATH_DEVICE_INFO = "/DeviceInfo";
  private static final String PATH_ACCT_CREATE = "/AccountCreate";
  private static final String PATH_ACCT_EDIT = "/AccountEdit";
  private static final String PATH_CONNECT1 = "/ConnectAgentToServer1";
  private static final String PATH_CONNECT2 = "/ConnectAgentToServer2";
  private static final String PATH_SHOWTREE = "/ShowTree";

  /**
   * Order matters: the address-type option value i + 1 indexes this array in doPostAccountCreate
   * (1 = https, 2 = http), and doGetKeyAddr tries "https" first because an "https" address also
   * starts with "http" and would otherwise lose one character too few.
   */
  private static final String[] ADDR_TYPES = {"https", "http"};

  /////////////////////////////////////////////////////////////////
  // Colors, read from the resource bundle.
  /////////////////////////////////////////////////////////////////

  private String COLOR_PANEL_LEFT;
  private String COLOR_PANEL_STATUS;
  private String COLOR_PANEL_BODY;
  private String COLOR_LEFT_TEXT;
  private String COLOR_STATUS_TEXT;
  private String COLOR_BODY_TEXT;
  private String COLOR_FUNC_BUTTONS;
  private String COLOR_CURR_ACCT;
  /**
   * Default DM server path put in the create form; it has no leading slash because
   * doPostAccountCreate inserts "/" between the host part and the path part.
   */
  private static final String HTTP_AUTH_END = "dmserver/SyncMLDMServletAuthRequired";
  /**
   * Registration of this object as the event service, made in addingService and undone in
   * removedService when the agent service goes away.
   */
  private ServiceRegistration eventServiceRegistration = null;
  /**
   * Created in start before the trackers open and closed in stop; every page builder and callback
   * logs through it.
   */
  public LogTracker log  = null;

  /**
   * Path the body frame loads when doGetRightSide rebuilds the frameset; most pages set it to
   * themselves so reloading the frameset returns to them.
   */
  private String currentBody = PATH_SELECT_ACCOUNT;
  private String lastButton  = PATH_SELECT_ACCOUNT;
  /**
   * Resource key, not text, of the status line shown while the agent is idle or not connected;
   * eventCallBack switches it between keys such as NLS_STATUS_BUSY and NLS_STATUS_IDLE.
   */
  private String message = null;

  /////////////////////////////////////////////////////////////////
  // Bundle activator. Handle bundle set-up here.
  /////////////////////////////////////////////////////////////////

  public void start(BundleContext bc)
  {
    // Stored first because opening the trackers below may call addingService at once for services
    // already registered, and that callback uses bc and log.
    this.bc = bc;
    // We need to know when this bundle has started.
    bc.addBundleListener(this);
    // Created before the trackers open for the same reason: addingService logs as soon as it runs.
    log = new LogTracker(bc, System.err);
    log.log(LogService.LOG_DEBUG, "OSGiAgentServlet start");

    // Both trackers use this object as customizer, so every matching service passes through
    // addingService and removedService.
    httpTracker  = new ServiceTracker(bc, httpClass, this);
    agentTracker = new ServiceTracker(bc, agentClass, this);
    httpTracker.open();
    agentTracker.open();

    try {
    	// The log reader backs the agent log page; a failure here is logged and leaves logReader
    	// null.
    	logReader = (LogReaderService) bc.getService(bc.getServiceReference(LogReaderService.class.getName()));
    } catch (Exception e) {
    	log.log(LogService.LOG_ERROR, "OSGiAgentServlet start Error");
    }
    
    // Reads colors while reqloc is still null, so they come from the default-locale bundle.
    initResources();
    // Fills every ring slot with "" so OSGiEventLogDisplay can call equals on every slot before
    // any event has arrived.
    OSGiEventLogInit();
    return;
  }

  public void stop(BundleContext context)
  {
    // Unregisters the alias only while an HTTP service is bound; the agent reference is simply
    // dropped.
    log.log(LogService.LOG_DEBUG, "OSGiAgentServlet stop");
    if (http != null)
      {
        http.unregister(SERVLET_URL);
        http = null;
      }
    agentSvc = null;
    // Closed after the last log call in this method, since nothing may log through it afterwards.
    log.close();
    // Uses the passed context, since this.bc is cleared on the next line.
    context.removeBundleListener(this);
    this.bc = null;
  }

  /////////////////////////////////////////////////////////////////
  // Bundle listener interface. Once this bundle has started,
  // look up the agent bundle.
  /////////////////////////////////////////////////////////////////

  public void bundleChanged ( BundleEvent event )
  {
    // Reacts only to this bundle's own STARTED event; other bundles' events are ignored, so the
    // agent bundle is searched once, among the bundles installed at that moment.
    if (event.getBundle() == bc.getBundle()
        && event.getType() == BundleEvent.STARTED)
      getAgentBundle();
    return;
  }

  /////////////////////////////////////////////////////////////////
  // Service Tracker Customizer interface.
  /////////////////////////////////////////////////////////////////

  public Object addingService(ServiceReference reference)
  {
    // Returns the service object to track, or null; ServiceTracker does not track a service for
    // which addingService returns null, so unrelated services and failed servlet registrations are
    // dropped.
    Object result = null;
    // OBJECTCLASS lists every interface the service was registered under, so one registration
    // offering both interfaces would be handled by both branches.
    String[] property = (String[])reference.getProperty(Constants.OBJECTCLASS);
    for (int i = 0; i < property.length; ++i)
      {
        if (property[i].equals(agentClass))
          {
            log.log(LogService.LOG_DEBUG, "adding agent service");
            // The returned agent service is also kept in agentSvc for the page builders.
            result = agentSvc = (OSGiAgentService)bc.getService(reference);
            // The current account is reset to the agent's default each time the agent service
            // appears.
            currentAccount = agentSvc.getDefaultAccountID(); // set first available
            // Registers this object so the agent can push events to eventCallBack; removedService
            // unregisters it.
            eventServiceRegistration = bc.registerService(eventServiceClass, this, null);
          }
        else if (property[i].equals(httpClass))
          {
            log.log(LogService.LOG_DEBUG, "adding http service");
            http = (HttpService)bc.getService(reference);
            if (http != null)
              {
                try
                  {
                    // Passes this object as the HttpContext, so handleSecurity is consulted on
                    // each request; no init parameters are given.
                    http.registerServlet(SERVLET_URL, this, null, this);
                  } catch (ServletException e)
                  {
                    log.log(LogService.LOG_ERROR, "Exception", e);
                    // Balances the getService call above, since the service will not be tracked
                    // after a failed registration.
                    bc.ungetService(reference);
                    http = null;
                  } catch (NamespaceException e)
                  {
                    log.log(LogService.LOG_ERROR, "Exception", e);
                    bc.ungetService(reference);
                    http = null;
                  }
              }
            // Null after a failed registration, which tells the tracker to ignore this HTTP
            // service.
            result = http;
          }
      }
    return result;
  }

  public void modifiedService(ServiceReference reference, Object service)
  {
  }

  public void removedService(ServiceReference reference, Object service)
  {
    String[] property = null;
    // Same interface test as addingService, so each tracked service is released by the branch that
    // bound it.
    property = (String[])reference.getProperty(Constants.OBJECTCLASS);
    for (int i = 0; i < property.length; ++i)
      {
        if (property[i].equals(agentClass))
          {
            log.log(LogService.LOG_DEBUG, "removing agent service");
            // Unregisters the event service before releasing the agent, so no further events
            // arrive for a service that is going away.
            eventServiceRegistration.unregister();
            bc.ungetService(reference);
            agentSvc = null;
          }
        else if (property[i].equals(httpClass))
          {
            log.log(LogService.LOG_DEBUG, "removing http service");
            // Uses the object the tracker hands back, because the http field may already have been
            // cleared.
            http = (HttpService)service;
            http.unregister(SERVLET_URL);
            bc.ungetService(reference);
            http = null;
          }
      }
  }

  /////////////////////////////////////////////////////////////////
  // Additional HttpContext method
  //
  // With security enabled, only local clients or the one allowed
  // client address may use the servlet.
  /////////////////////////////////////////////////////////////////

  public boolean handleSecurity(HttpServletRequest request, HttpServletResponse response)
    throws IOException
  {
    boolean	secFlag = true;

    // Here we check to see if a "remote" browser is a allowed.
    if (getString ("ENABLE_SECURITY").equals ("true"))
      if (!request.getRemoteAddr ().equals ("127.0.0.1"))
        {
          try
            {
              // Reads the allowed address from a separate bundle, OSGiAgentConstants.SERVLET_KEY,
              // using the default locale; if that bundle or key is missing the exception path also
              // answers 401.
              PropertyResourceBundle	myProps =
                (PropertyResourceBundle) ResourceBundle.
                                          getBundle (OSGiAgentConstants.SERVLET_KEY);

              // One address is compared by exact string equality with getRemoteAddr, so it must be
              // written in the same form the container reports, such as a dotted IPv4 string.
              String allowAddr = myProps.getString
                (OSGiAgentConstants.keyAllowAddress);

              // Only one possible value right now.
              if (!request.getRemoteAddr ().equals (allowAddr))
                {
                	// 401 Authorization Required
                	response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                  secFlag = false;
                }
            } catch (Exception e)
            {
            	// 401 Authorization Required
            	response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
              secFlag = false;
            }
        }
    return secFlag;
  }

  public URL getResource(String s)
  {
    // No static resources are served through this context; the servlet writes all its content
    // itself.
    return null;
  }

  public String getMimeType(String s)
  {
    // Under the HttpContext contract, null lets the HTTP service pick the MIME type itself.
    return null;
  }

  /////////////////////////////////////////////////////////////////
  // Get configuration information for the GUI.
  /////////////////////////////////////////////////////////////////

  public void initResources()
  {
    // Color values are used verbatim as HTML attribute values in BGCOLOR, TEXT and LINK
    // attributes.
    COLOR_PANEL_LEFT   = getString("COLOR_PANEL_LEFT");
    COLOR_PANEL_STATUS = getString("COLOR_PANEL_STATUS");
    COLOR_PANEL_BODY   = getString("COLOR_PANEL_BODY");
    COLOR_LEFT_TEXT    = getString("COLOR_LEFT_TEXT");
    COLOR_STATUS_TEXT  = getString("COLOR_STATUS_TEXT");
    COLOR_BODY_TEXT    = getString("COLOR_BODY_TEXT");
    COLOR_FUNC_BUTTONS = getString("COLOR_FUNC_BUTTONS");
    COLOR_CURR_ACCT    = getString("COLOR_CURR_ACCT");
    // A key, not text; it is rendered through getString when the status frame is built.
    message = "NLS_STATUS_IDLE";
  }

  /////////////////////////////////////////////////////////////////
  // Find the OSGiAgent bundle by its Bundle-Name header.
  /////////////////////////////////////////////////////////////////

  synchronized void getAgentBundle()
  {
    // Synchronized so two scans cannot interleave while writing agentBundle.
    Bundle   bunds[] = bc.getBundles();
    Dictionary bundHash = null;
    int       i        = 0;

    for(i = 0; i < bunds.length; i++)
      {
        // A bundle without a Bundle-Name header yields null here, and equalsIgnoreCase(null) is
        // false, so such bundles are skipped.
        bundHash = bunds[i].getHeaders ();
        if (AGENT_BUNDLE_NAME.equalsIgnoreCase
            ((String) bundHash.get (Constants.BUNDLE_NAME)))
          {
            agentBundle = bunds[i];
            // The first bundle whose name matches wins; later matches are not considered.
            break;
          }
      }

    // Only logged; the GUI keeps working, but the agent log page stays empty.
    if (agentBundle == null)
      log.log(LogService.LOG_ERROR,
                               "OSGiAgentServlet: "
                               + "OSGiAgent bundle not found");
    return;
  }

  private void mySleep(int sec)
  {
    try
      {
        // sleep is static and always pauses the calling thread; any exception, including an
        // interrupt, is ignored, so the pause may end early.
        Thread.currentThread().sleep(sec * 1000);
      } catch (Exception e)
      {
      }
    return;
  }


  /////////////////////////////////////////////////////////////////
  // Build the data of a new account: the account name plus empty
  // address, password and user name entries.
  /////////////////////////////////////////////////////////////////

  public Hashtable initializeAccountData(String accountName)
  {
    // Every field starts as "" rather than missing, so the create form can print VALUE="" without
    // a "null" appearing.
    Hashtable accountData = null;
    String keyValues[]    = { OSGiAgentConstants.keyAddr,
                              OSGiAgentConstants.keyServerPW,
                              OSGiAgentConstants.keyUserName,
                              OSGiAgentConstants.keyClientPW };
    int i = 0;

    // The account ID is stored alongside the field values; doPostAccountCreate overwrites it with
    // the trimmed name anyway.
    accountData = new Hashtable();
    accountData.put(OSGiAgentConstants.keyAccountID, accountName);

    for (;i < keyValues.length; i++)
      accountData.put(keyValues[i], "");

    return accountData;
  }

  /////////////////////////////////////////////////////////////////
  // Get a particular string that makes up the HTML page. These
  // strings are obtained from property files, and need to be modified
  // to support new languages. No translation occurs here.
  /////////////////////////////////////////////////////////////////

  private String getString(String key)
  {
    // Returned when the lookup fails, so a missing key shows up as this literal text in the page
    // instead of throwing.
    String	retval = "null value";

    try
      {
        // Use the locale of the current request
        props = (PropertyResourceBundle) ResourceBundle.getBundle(PROPS,
                  reqloc != null ? reqloc : Locale.getDefault());
        // Looks the bundle up again on every call, so labels follow the locale of the current
        // request; ResourceBundle.getBundle caches loaded bundles.
        retval = props.getString(key);
      }catch(Exception e)
      {
        // Failures only go to standard output; the caller still gets "null value".
        System.out.println("invalid key: " + key);
      }

    return retval;
  }

  private void doGetHeader(PrintWriter out)
  {
    out.println("<HTML>");
    out.println("<HEAD>");
    out.println("<TITLE>" + getString("NLS_SERVLET_TITLE") + "</TITLE>");
    out.println("</HEAD>");
    return;
  }

  private void doGetBodyHeader(PrintWriter out, String page, String
                               currentAccount)
  {
    doGetHeader(out);

    // Colors come from initResources; the page title is passed in by the caller, while the
    // currentAccount argument is not printed here.
    out.print("<BODY BGCOLOR=" + COLOR_PANEL_BODY);
    out.print(" TEXT="  + COLOR_BODY_TEXT);
    out.print(" VLINK=" + COLOR_BODY_TEXT);
    out.print(" ALINK=" + COLOR_BODY_TEXT);
    out.println(" LINK=" + COLOR_BODY_TEXT + ">");

    out.println("<P ALIGN=RIGHT>");
    out.println("<TABLE BORDER=0>");

    out.println(HTML_TR);
    out.println(HTML_TD_EM_LEFT + getString("TITLE_AGENT") + HTML_TD_EM_END);
    out.println(HTML_TR_END);
    out.println(HTML_TR);
    out.println(HTML_TD_EM_LEFT + getString("TITLE_CONTROL_PANEL") + HTML_TD_EM_END);
    out.println(HTML_TR_END);
    out.println(HTML_TABLE_END);

    out.println("</P>" + HTML_BR);

    out.println("<CENTER>");
    // Opens a CENTER block that doGetTrailer closes, so each page that calls this must end with
    // doGetTrailer.
    out.println("<B><FONT SIZE=+2>" + page + "</FONT></B>" + HTML_BR);
    return;
  }

  private void doGetTrailer(PrintWriter out)
  {
    out.println("</CENTER>");
    out.println("</BODY>");
    out.println("</HTML>");
    return;
  }

  private void doGetTableHeader(PrintWriter out)
  {
    out.println(HTML_TABLE);
    out.println(HTML_TR);
    out.println("  <TD ALIGN=CENTER WIDTH=200 HEIGHT=35><B>" +
                getString("NLS_PARAMETER_NAME") + HTML_TD_B_END);
    out.println("  <TD ALIGN=CENTER WIDTH=350 HEIGHT=35><B>" +
                getString("NLS_PARAMETER_VALUE") + HTML_TD_B_END);
    out.println(HTML_TR_END);
    return;
  }

  private void doGetSubmitButton(PrintWriter out, String name)
  {
    // The button's VALUE is its localized label, which the browser sends back as the BUTTON_NAME
    // parameter for doPost to match.
    out.println("<INPUT TYPE=SUBMIT NAME=" + BUTTON_NAME + " VALUE=\"" +
                name + "\">");
    return;
  }

  private String fixDate(int val)
  {
    String sval = null;

    // Pads single digits to two: 7 gives "07", 12 gives "12", and a year such as 2004 stays
    // "2004".
    if(val < 10)
      sval = "0" + val;
    else
      sval = "" + val;

    return sval;
  }

  private static String escapeHtml(String s)
  {
    // Null passes through, and string concatenation then prints it as "null".
    if (s == null)
      return null;

    // Replaces the five HTML-special characters, so for example a"b<c becomes a&quot;b&lt;c and
    // the value can sit inside double-quoted attributes or element text without ending them.
    StringBuffer sb = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++)
      {
        char c = s.charAt(i);
        switch (c)
          {
          case '<':  sb.append("&lt;");   break;
          case '>':  sb.append("&gt;");   break;
          case '&':  sb.append("&amp;");  break;
          case '"':  sb.append("&quot;"); break;
          case '\'': sb.append("&#39;");  break;
          default:   sb.append(c);
          }
      }
    return sb.toString();
  }

  private String printDate(Date d)
  {
    String sretval     = null;
    Calendar calendar  = null;
    String sMonth      = null;
    String sDay        = null;
    String sYear       = null;
    String sHour       = null;
    String sMin        = null;
    String sSec        = null;

    calendar = Calendar.getInstance();
    calendar.setTime(d);

    // Calendar.MONTH counts from 0, hence the + 1; fields come from Calendar.getInstance, which
    // uses the default time zone.
    sMonth = fixDate(calendar.get(Calendar.MONTH) + 1);
    sDay   = fixDate(calendar.get(Calendar.DAY_OF_MONTH));
    sYear  = fixDate(calendar.get(Calendar.YEAR));
    sHour  = fixDate(calendar.get(Calendar.HOUR_OF_DAY));
    sMin   = fixDate(calendar.get(Calendar.MINUTE));
    sSec   = fixDate(calendar.get(Calendar.SECOND));

    // For 5 January 2004, 09:03:07 with a TimeSep of ":", the result is "01/05/2004 09:03:07",
    // which is 19 characters and fits AGENT_LOG_DATE with its brackets and trailing space.
    sretval = sMonth + "/" + sDay + "/" + sYear + " "
      + sHour + getString("TimeSep") + sMin
            + getString("TimeSep") + sSec;

    return sretval;
  }

  private void doGetLeftSideHref(PrintWriter out, String href,
                                 String frame, String label)
  {
    out.println(HTML_TR);
    // Same row layout as doGetLeftSideStatusHref; only the cell color differs, so function links
    // and status links look distinct.
    out.print("  <TD VALIGN=MIDDLE ALIGN=CENTER HEIGHT=28 BGCOLOR=" +
              COLOR_PANEL_BODY + ">");
    // TARGET names a frame, or "_parent" for the connect link, to decide which frame the link's
    // page replaces.
    out.print("<A HREF=" + href + " TARGET=" + frame + ">");
    out.print("<FONT FACE=sans-serif><B>" + label + "</B></FONT></A>");
    out.print(HTML_TD_END);
    out.println(HTML_TR_END);
    return;
  }

  private void doGetLeftSideStatusHref(PrintWriter out, String href,
                                       String frame, String label)
  {
    out.println(HTML_TR);
    out.print("  <TD VALIGN=MIDDLE ALIGN=CENTER HEIGHT=28 BGCOLOR=" +
              COLOR_PANEL_STATUS + ">");
    out.print("<A HREF=" + href + " TARGET=" + frame + ">");
    out.print("<FONT FACE=sans-serif><B>" + label + "</B></FONT></A>");
    out.print(HTML_TD_END);
    out.println(HTML_TR_END);
    return;
  }

  /////////////////////////////////////////////////////////////////
  // Server address parsing. The address type value selects the
  // flavor of the URL in question (http vs https).
  // No translation needed.
  /////////////////////////////////////////////////////////////////

  private String doGetKeyAddr(String absAddr)
  {
    // Returns the host part of a full server address, or the input unchanged when no scheme
    // matches or no "/" follows the host.
    String retval = absAddr;
    String prefix = null;
    String newAddr = null;
    String lowerAddr = null;

    // Only take the host name/ip address portion
    lowerAddr = absAddr.toLowerCase();
    // The comparison is case-insensitive on lowerAddr, but the cut is made by length on the
    // original string, so case in the host and path is preserved.
    try
      {
        for (int i = 0; i < ADDR_TYPES.length; i++)
          {
            prefix = ADDR_TYPES[i];

            if (lowerAddr.startsWith(prefix.toLowerCase()))
              {
                // Removes the scheme plus "://", leaving "host:80/dmserver/S" in the example.
                newAddr = absAddr.substring((prefix.length()+3), absAddr.length());
                // Keeps everything before the first "/", giving "host:80"; if no "/" is left,
                // indexOf returns -1, substring throws, and the catch returns the whole address.
                retval = newAddr.substring(0, newAddr.indexOf("/"));
                break;
              }
          }
      }catch(Exception e)
      {
        // Any failure in parsing falls back to the unmodified address.
        retval = absAddr;
      }

    return retval;
  }


  private String doGetKeyServerPath(String absAddr)
  {
    // Returns the path part after the host, or the input unchanged when no scheme matches.
    String retval = absAddr;
    String prefix = null;
    String newAddr = null;
    String lowerAddr = null;

    // Take only the DM Server resource information.
    lowerAddr = absAddr.toLowerCase();
    // Parses the same way as doGetKeyAddr, so the two results split one address into the two form
    // fields that doPostAccountCreate joins back together.
    try
      {
        for (int i = 0; i < ADDR_TYPES.length; i++)
          {
            prefix = ADDR_TYPES[i];

            // Remove the prefix from the "Address" field
            if (lowerAddr.startsWith(prefix.toLowerCase()))
              {
                newAddr = absAddr.substring((prefix.length()+3), absAddr.length());
                // Keep everything after the first "/" character
                retval = newAddr.substring(newAddr.indexOf("/")+1);
                break;
              }
          }
      }catch(Exception e)
      {
        retval = absAddr;
      }

    return retval;
  }


  private String doGetKeyAddrTypeIndex(String dfltIndex, String addr)
  {
    // Returns the option value ("1" or "2") of the select in doGetKeyAddrType; any address that
    // matches neither prefix, and a null address through the catch, yields "1".
    String	retval = "1";

    try
      {
        if (addr.startsWith(ADDR_TYPES[0]))
          retval = "1";
        else if (addr.startsWith(ADDR_TYPES[1]))
          retval = "2";
      } catch (Exception e)
      {
        retval = "1";
      }

    return retval;
  }


  private void doGetDisplayMessage(PrintWriter out, String message)
  {
    out.println(HTML_BR + HTML_BR + "<FONT SIZE=+1><B>"
                + message + "</B></FONT>");
    return;
  }


  private void doGetKeyAddrType(PrintWriter out, String keyAddrType,
                                String addr, String dfltIndex)
  {
    // The option whose value equals the computed index is marked SELECTED; for a new account the
    // caller passes "http", which selects option 2.
    String selAddrType = doGetKeyAddrTypeIndex(dfltIndex, addr);

    // The field name is keyAddrType, which doPostAccountCreate parses as an integer and uses to
    // index ADDR_TYPES.
    out.print("<SELECT NAME=" + OSGiAgentConstants.keyAddrType + ">");
    for (int i = 0; i < ADDR_TYPES.length; i++)
      {
        String selOption = null;
        String selected = "";

        // Option values are 1-based positions in ADDR_TYPES, so reordering that array changes what
        // a stored selection means.
        selOption = String.valueOf(i + 1);
        if (selOption.equals(selAddrType))
          selected = " SELECTED";
        out.print("<OPTION VALUE=\"" + selOption + "\"" + selected + ">"
                  + ADDR_TYPES[i] + "</OPTION>");
      }
    out.print("</SELECT>");
    return;
  }


  /////////////////////////////////////////////////////////////////
  // Fetch the current agent status; mark the agent as disconnected
  // if the status can't be obtained.
  /////////////////////////////////////////////////////////////////

  private void getAgentStatus()
  {
    try
      {
        // Any exception here, including one raised while agentSvc is null, takes the catch path
        // and marks the agent as disconnected.
        agentStatus = agentSvc.getAgentStatus();
      } catch (Exception e)
      {
        // The first failure creates an empty map; later failures keep the old counters and only
        // overwrite STATE.
        if (agentStatus == null)
          agentStatus = new Hashtable();
        agentStatus.put("STATE", "disconnected");
      }
    return;
  }

  /////////////////////////////////////////////////////////////////
  // Build the status panel, using this data.
  // No translation needed.
  /////////////////////////////////////////////////////////////////

  private void doGetAgentStatus(PrintWriter out)
  {
    int	urlCount = 0;
    int	xferCount = 0;
    int installCount = 0;
    Date xferStart   = null;
    Object state = null;

    // Retrieve data from special Agent service access.
    getAgentStatus();

    // The status frame shows one of four views: stopped, not connected, connected with nothing
    // queued, or transfer progress.
    out.println("<TABLE CELLSPACING=1 CELLPADDING=12>");
    out.println("<TBODY>");

    // STATE is compared as a string: "disconnected", "false", or anything else, which is treated
    // as connected.
    state = agentStatus.get("STATE");

    if (state.equals("disconnected"))
      {
        // A disconnected agent turns off self-refreshing and cancels any pending connect grace
        // pass.
        refreshFlag = false;
        connectingFlag = false;
        out.println(HTML_TR);
        out.print("  <TD ALIGN=CENTER BGCOLOR=#FFFFFF><B>");
        out.println(getString("NLS_STATUS_TITLE") +
                    " " + getString("NLS_STATUS_STOPPED") + HTML_TD_B_END);
        out.println(HTML_TR_END);
        out.println("</TBODY>");
        out.println(HTML_TABLE_END);
        return;
      }

    // Not connected: the first render after a connect only clears connectingFlag, so the frame
    // refreshes once more before refreshFlag is cleared and refreshing stops.
    if (state.equals("false"))
      {
        if (connectingFlag)
          connectingFlag = false;
        else
          refreshFlag = false;

        out.println(HTML_TR);
        out.print("<TD ALIGN=CENTER><B>");
        out.print(getString("NLS_STATUS_TITLE"));
        out.println(" " + getString(message) + HTML_TD_B_END);
        out.println(HTML_TR_END);
        out.println("</TBODY>");
        out.println(HTML_TABLE_END);
        return;
      }
    else
      connectingFlag = false;

    // Counters arrive as objects and are parsed from their string form; a missing entry makes
    // toString throw.
    urlCount = Integer.parseInt(agentStatus.get("URL_COUNT").toString());

    // Connected with no URLs queued shows only the status message from the message key.
    if (urlCount == 0)
      {
        out.println(HTML_TR);
        out.print("  <TD ALIGN=CENTER BGCOLOR=#FFFFFF><B>");
        out.println(getString("NLS_STATUS_TITLE"));
        out.println(" " + getString(message) + HTML_TD_B_END);
        out.println(HTML_TR_END);
        out.println("</TBODY>");
        out.println(HTML_TABLE_END);
        return;
      }

    // XFER_START_TIME holds epoch milliseconds.
    xferStart = new Date(Long.parseLong(agentStatus.get("XFER_START_TIME").toString()));

    xferCount    = Integer.parseInt(agentStatus.get("XFER_COUNT").toString());
    installCount = Integer.parseInt(agentStatus.get("INSTALL_COUNT").toString());

    out.println(HTML_TR);
    out.print(HTML_TD_STATUS_R);
    out.println(getString("NLS_STATUS_TITLE") +  HTML_TD_B_END);

    // XFER_COUNT counts finished transfers, so with 3 URLs and 1 done the line reads "2 of 3".
    if(xferCount < urlCount)
      {
        // The xfer count is zero-based
        out.println(HTML_TD_STATUS_L + getString("NLS_STATUS_CURRENT_FILE") + " ");
        // Prints the one-based number of the file now being transferred, followed by the byte
        // count reported for it.
        out.print((xferCount + 1) + " "
                  + getString("NLS_STATUS_OF") + " "
                  + urlCount);
        out.print(" (" + agentStatus.get("XFER_BYTE_COUNT") + " "
                  + getString("NLS_STATUS_BYTES") + ")"
                  + HTML_TD_B_END);
      }

    // Once every file is transferred, installs are shown the same way: with 3 URLs and 0 installed
    // it reads "1 of 3"; when both counts reach urlCount neither line appears.
    if(xferCount == urlCount && installCount < urlCount)
      {
        out.println(HTML_TD_STATUS_L + getString("NLS_STATUS_INSTALLING_FILE") + " ");
        out.println((installCount + 1) + " "
                    + getString("NLS_STATUS_OF") + " "
                    + urlCount + HTML_TD_B_END);
      }
    // Both progress lines above open a cell and close it with HTML_TD_B_END; this line closes the
    // enclosing cell.
    out.println(HTML_TD_END);

    out.println(HTML_TR);
    out.println(HTML_TD_STATUS_L + "&nbsp;" + HTML_TD_END);
    out.print(HTML_TD_STATUS_L);
    out.print(getString("NLS_STATUS_START_TIME") + " ");
    out.println(printDate(xferStart) + HTML_TD_B_END);

    out.println(HTML_TR_END);
    out.println("</TBODY>");
    out.println(HTML_TABLE_END);
    return;
  }


  /////////////////////////////////////////////////////////////////
  // The index page itself. Build the framed index.
  // No translation needed.
  /////////////////////////////////////////////////////////////////

  private void doGetIndex(HttpServletRequest request, PrintWriter out)
  {
    log.log(LogService.LOG_DEBUG, "doGetIndex()");

    doGetHeader(out); // All we do is build the header
    // Two columns: the left panel with the menu and the right column, which doGetRightSide splits
    // into body and status frames.
    out.println("<FRAMESET COLS=25%,75%>");
    // Frame sources are built from the servlet path the request came in on, so they follow the
    // registered alias.
    out.println("<FRAME SRC=" + request.getServletPath() + PATH_LEFT_SIDE +
                " NAME=" + PANEL_LEFT_SIDE + ">");
    out.println("<FRAME SRC=" + request.getServletPath() + PATH_RIGHT_SIDE +
                " NAME=" + PANEL_RIGHT_SIDE + ">");
    out.println("</FRAMESET>");
    out.println(HTML_TABLE_END);
  }

  /////////////////////////////////////////////////////////////////
  // Click on these links to set the agent's operating parameters,
  // and to be presented with operations for managing the
  // server account.
  // No translation needed.
  /////////////////////////////////////////////////////////////////

  private void doGetLeftSide(HttpServletRequest request, PrintWriter out) {

    log.log(LogService.LOG_DEBUG, "doGetLeftSide()");

    doGetHeader(out);
    // left panel link style
    out.println("<STYLE TYPE=\"text/css\">");
    out.println("<!--");
    out.println("A {text-decoration:none}");
    out.println("-->");
    out.println("</STYLE>");
    out.print("<BODY");
    out.print(" TEXT=" + COLOR_LEFT_TEXT);
    out.print(" VLINK=" + COLOR_LEFT_TEXT);
    out.print(" ALINK=" + "WHITE");
    out.print(" LINK=" + COLOR_LEFT_TEXT);
    out.println(" BGCOLOR=" + COLOR_PANEL_LEFT + ">");

    out.println("<CENTER>");
    out.println("<FONT SIZE=+2><EM>" + getString("CURRENT_ACCOUNT_FLAG") +
                "</FONT><EM></EM><BR>");
    // The account name is escaped because it comes from user input on the create form.
    out.println("<B><FONT SIZE=+1>" + escapeHtml(currentAccount) +
                "</FONT></B><BR><BR>");
    out.println("<TABLE WIDTH=100% BGCOLOR=" + COLOR_FUNC_BUTTONS +
                " BORDER=1>");

    out.println("<TBODY>");
    out.println("<TR>");
    out.println("<TD VALIGN=MIDDLE ALIGN=CENTER HEIGHT=28 BGCOLOR=" +
                "#C0C0C0" + "><FONT SIZE=+2>" +
                getString("FRAME_TITLE_FUNCTION") + "</FONT></TD>");

    out.println("</TR>");

    // The connect link targets "_parent", replacing the whole frameset with
    // doGetConnectAgentToServer1's freshly built index.
    doGetLeftSideHref(out,
                      request.getServletPath() + PATH_CONNECT1,
                      "_parent", getString("FRAME_BUTTON_CONNECT_TO_SERVER"));
    // The menu links load their pages into the body frame named PANEL_BODY.
    doGetLeftSideHref(out,
                      request.getServletPath() + PATH_AVAIL_SOFTWARE,
                      PANEL_BODY, getString("FRAME_BUTTON_AVAILABLE_SOFTWARE"));
    doGetLeftSideHref(out,
                      request.getServletPath() + PATH_SELECT_ACCOUNT,
                      PANEL_BODY, getString("FRAME_BUTTON_SELECT_ACCOUNT"));
    doGetLeftSideHref(out,
                      request.getServletPath() + PATH_ACCT_CREATE,
                      PANEL_BODY, getString("FRAME_BUTTON_CREATE_NEW_ACCOUNT"));
    doGetLeftSideHref(out,
                      request.getServletPath() + PATH_ACCT_EDIT,
                      PANEL_BODY, getString("FRAME_BUTTON_ACCOUNT_CONFIGURATION"));
    doGetLeftSideHref(out,
                      request.getServletPath() + PATH_DEVICE_INFO,
                      PANEL_BODY, getString("FRAME_BUTTON_DEVICE_INFORMATION"));
    doGetLeftSideHref(out,
                      request.getServletPath() + PATH_AGENT_EVENT,
                      PANEL_BODY, getString("FRAME_BUTTON_AGENT_EVENT"));
    doGetLeftSideHref(out,
                      request.getServletPath() + PATH_AGENT_LOG,
                      PANEL_BODY, getString("FRAME_BUTTON_AGENT_LOG"));

    out.println("<TR>");
    out.println("<TD VALIGN=MIDDLE ALIGN=CENTER HEIGHT=28 BGCOLOR=" +
                "#C0C0C0" + "><FONT SIZE=+2>" +
                getString("FRAME_TITLE_AGENT_STATUS") + "</FONT>");

    out.println("</TR>");

    // "Update now" reloads only the status frame.
    doGetLeftSideStatusHref(out,
                            request.getServletPath() + PATH_STATUS,
                            PANEL_STATUS, getString("FRAME_BUTTON_UPDATE_NOW"));
    // Speed and slow links target the left panel itself, because their handlers answer with a
    // rebuilt left panel showing the new refresh time.
    doGetLeftSideStatusHref(out,
                            request.getServletPath() + PATH_STATUS_FAST,
                            PANEL_LEFT_SIDE, getString("FRAME_BUTTON_SPEED_UP"));
    doGetLeftSideStatusHref(out,
                            request.getServletPath() + PATH_STATUS_SLOW,
                            PANEL_LEFT_SIDE, getString("FRAME_BUTTON_SLOW_DOWN"));

    out.println("</TBODY>");
    out.println(HTML_TABLE_END);
    // Shows the current refreshValue, which is why the speed handlers return this panel after
    // changing it.
    out.println(HTML_BR + "<B>"
                + getString("FRAME_REFRESH_TIME") + ": "
                + this.refreshValue + " "
                + getString("FRAME_SECONDS") + "</B>");

    doGetTrailer(out);
  }

  /////////////////////////////////////////////////////////////////
  // The right (bottom) side frame display itself. Contains the
  // value and body sections.
  // No translation needed.
  /////////////////////////////////////////////////////////////////

  private void doGetRightSide(HttpServletRequest request,
                              PrintWriter out) {
    log.log(LogService.LOG_DEBUG, "doGetRightSide()");

    doGetHeader(out);

    // The body frame takes 85% of the height and the status frame the rest.
    out.println("<FRAMESET ROWS=85%,15%>");
    // The body frame reloads currentBody, so rebuilding the frameset returns to the last page
    // shown, or starts the second connect step when connect set it.
    out.println("<FRAME SRC=" + request.getServletPath() + currentBody
                + " NAME=" + PANEL_BODY + ">");
    // The status frame always loads doGetStatus, which decides for itself whether to keep
    // refreshing.
    out.println("<FRAME SRC=" + request.getServletPath() + PATH_STATUS +
                " NAME=" + PANEL_STATUS + ">");
    out.println("</FRAMESET>");
    out.println("</HTML>");
   }

  /////////////////////////////////////////////////////////////////
  // Buttons to adjust the status refresh times, and the refresh
  // process itself.
  // No translation needed.
  /////////////////////////////////////////////////////////////////

  private void doGetStatusFast(HttpServletRequest request,
                               HttpServletResponse response,
                               PrintWriter out){
    log.log(LogService.LOG_DEBUG, "doGetStatusFast()");
    // Lowers the interval by one second at a time but never below 1; from 5 a click gives 4.
    if(refreshValue > 1)
      refreshValue--;
    doGetLeftSide(request, out);
  }

  private void doGetStatusSlow(HttpServletRequest request,
                               HttpServletResponse response,
                               PrintWriter out){
    log.log(LogService.LOG_DEBUG, "doGetStatusSlow()");
    // Raises the interval by one second at a time up to 60.
    if(refreshValue < 60)
      refreshValue++;
    doGetLeftSide(request, out);
  }

  private void doGetStatus(HttpServletRequest request,
                           HttpServletResponse response,
                           PrintWriter out){
    out.println("<HTML>");
    out.println("<HEAD>");
    out.println("<TITLE> " + getString("NLS_SERVLET_TITLE") + "</TITLE>");

    // While refreshFlag is set the browser reloads this frame every refreshValue seconds; each
    // reload runs doGetAgentStatus, which may clear the flag and end the cycle.
    if(refreshFlag)
      out.println("<META http-equiv=refresh content="+refreshValue+">");
    out.println("</HEAD>");
    out.println("<BODY BGCOLOR=" + COLOR_PANEL_STATUS
                + " TEXT=" + COLOR_STATUS_TEXT+ ">");
    out.println("<CENTER>");

    // Fetches the agent status and writes the table; it also updates refreshFlag and
    // connectingFlag, which apply to the next reload.
    doGetAgentStatus(out);

    doGetTrailer(out);
  }

  /////////////////////////////////////////////////////////////////
  // Connect the agent to the management server for the current
  // account.
  // No translation needed.
  /////////////////////////////////////////////////////////////////

  private void doGetConnectAgentToServer1(HttpServletRequest request,
                                          PrintWriter out)
  {
    log.log(LogService.LOG_DEBUG, "doGetConnectAgentToServer1()");
    // First step of connecting: turns on status refresh and makes PATH_CONNECT2 the body, then
    // returns the whole frameset, so the status frame is already polling when the body frame asks
    // for step two.
    this.refreshFlag = true;
    // The body frame of the frameset built below will request PATH_CONNECT2 and so run the actual
    // connect.
    this.currentBody = PATH_CONNECT2;
    doGetIndex(request, out);
  }

  private void doGetConnectAgentToServer2(HttpServletRequest request,
                                          PrintWriter out)
  {
    log.log(LogService.LOG_DEBUG, "doGetConnectAgentToServer2()");

    // Resets the body path first, so later rebuilds of the frameset show the account list instead
    // of connecting again.
    this.currentBody = PATH_SELECT_ACCOUNT;
    this.refreshFlag = true;
    // Gives the status frame its one grace pass while the agent still reports STATE "false".
    this.connectingFlag = true;

    doGetBodyHeader(out, getString("TITLE_CONNECT_TO_SERVER"), currentAccount);

    try
      {
        // Exceptions are only logged; the page then shows just its title.
        agentSvc.connectToManagementServer(this.currentAccount);
      }catch(Exception e)
      {
        log.log(LogService.LOG_ERROR, "Exception",e);
      }

    doGetTrailer(out);
  }

  /////////////////////////////////////////////////////////////////
  // Display the device configuration form.
  // No translation needed.
  /////////////////////////////////////////////////////////////////

  private void doGetDeviceInfo(HttpServletRequest request,
                               PrintWriter out)
  {
    log.log(LogService.LOG_DEBUG, "doGetDeviceInfo()");

    String			keyDevId;
    String			devId;
    String			keyMod;
    String			mod;

    Hashtable devInfo = null;
    // Read before the form so the default account can be listed first and preselected.
    String  defAcctID = this.agentSvc.getDefaultAccountID();
    Vector   accounts = null;
    Enumeration e     = null;
    String      temp  = null;

    // Holds the device ID and model, which are shown read-only because they are not inputs.
    devInfo           = this.agentSvc.getDeviceInfo();
    // Set so that rebuilding the frameset returns to this page.
    this.currentBody  = PATH_DEVICE_INFO;

    doGetBodyHeader(out, getString("TITLE_DEVICE_INFORMATION"), currentAccount);

    out.println(HTML_FORM_ACTION);
    doGetTableHeader(out);

    // Device identifier
    keyDevId = OSGiAgentConstants.keyDevId;
    devId = (String)devInfo.get(OSGiAgentConstants.keyDevId);
    out.println(HTML_TR);
    out.println(HTML_TD_B_RIGHT + getString(keyDevId)
                + HTML_TD_B_END);
    out.println(HTML_TD_B_LEFT + devId + HTML_TD_B_END);
    out.println(HTML_TR_END);

    // Manufacturer
    keyMod = OSGiAgentConstants.keyMod;
    mod = (String)devInfo.get(OSGiAgentConstants.keyMod);
    out.println(HTML_TR);
    out.println(HTML_TD_B_RIGHT + getString(keyMod)
                + HTML_TD_B_END);
    out.println(HTML_TD_B_LEFT + mod
                + HTML_TD_B_END);
    out.println(HTML_TR_END);

    // Account list, with the default account at the top.
    accounts = this.agentSvc.getAccounts();
    out.println(HTML_TR);
    out.println(HTML_TD_B_RIGHT + getString("NLS_DEFAULT_ACCOUNT")
                + HTML_TD_B_END);
    out.print(HTML_TD_LEFT);
    {
      // The default account is printed first as the selected option, then every other account,
      // skipping the default so it is not listed twice.
      out.print("<SELECT NAME=" + OSGiAgentConstants.keyDefaultAccountID + ">");

      // Show the current default account.
      out.print("<OPTION VALUE=\"" + escapeHtml(defAcctID) + "\" SELECTED >" + escapeHtml(defAcctID) + "</OPTION>");

      // Show the other account IDs (if there are others).
      for (e = accounts.elements(); e.hasMoreElements(); )
        {
          // Each account ID is escaped for both the option value and its text.
          temp = (String)e.nextElement();
          if (!temp.equals(defAcctID))
            out.print("<OPTION VALUE=\"" + escapeHtml(temp) + "\">" + escapeHtml(temp) + "</OPTION>");
        }

      out.print("</SELECT>");
    }
    out.println(HTML_TD_END);
    out.println(HTML_TR_END);

    out.println(HTML_TR);
    out.println(HTML_TD_B_RIGHT + getString("PARM_TEMP_FILE_LOCATION") + HTML_TD_B_END);
    out.print(HTML_TD_LEFT);
    // The current temp file location is printed into the VALUE attribute as returned by the agent.
    out.print("<INPUT TYPE=TEXT SIZE=50 NAME=\""
              + OSGiAgentConstants.keyTempFileLoc + "\" VALUE=\""
              + agentSvc.getTempFileLoc() + "\">" + HTML_BR);
    out.println(HTML_TD_END);
    out.println(HTML_TR_END);

    // Read once; the three time selectors preselect stored values only when polling is on.
    boolean polEnable = agentSvc.getPollingEnabled();
    // Polling enabled checkbox.
    out.println(HTML_TR);
    out.println(HTML_TD_B_RIGHT + getString(OSGiAgentConstants.keyPollingEnabled)
                + HTML_TD_B_END);
    out.print(HTML_TD_LEFT);
    // The checkbox's VALUE is keyPollingEnabled, but doPostDeviceInfo only checks whether the
    // parameter was sent.
    if(polEnable == true) {
      out.println("<INPUT TYPE=CHECKBOX NAME=" + ENABLE_POLLING_CHECKBOX + " VALUE="
                  + OSGiAgentConstants.keyPollingEnabled + " CHECKED>");
    }
    else
      out.println("<INPUT TYPE=CHECKBOX NAME=" + ENABLE_POLLING_CHECKBOX + " VALUE="
                  + OSGiAgentConstants.keyPollingEnabled + " >");
    out.println(HTML_TD_END);
    out.println(HTML_TR_END);

    // Set the polling interval params
    String   polInterval = "";
    String   polInterHour = "";
    String   polInterMin = "";
    int      colon = 0;

    // Times are expected as "HH:MM": the hour is the text before the colon and the minute the two
    // characters after it, so "01:30" gives "01" and "30".
    if(polEnable)
      {
        polInterval = this.agentSvc.getPollingInterval ();
        // A value without a colon gives -1 here, and the substrings below then throw.
        colon = polInterval.indexOf(":");

        polInterHour = polInterval.substring(0, colon);
        polInterMin = polInterval.substring(colon+1, colon+3);
      }

    out.println(HTML_TR);
    out.println(HTML_TD_B_RIGHT +
                getString("PollingInterval") + HTML_TD_B_END);
    out.println(HTML_TD_END);
    out.println(HTML_TD_LEFT);
    out.print("<SELECT NAME=" + POLL_ENABLE_HOUR + ">");

    // The interval hour runs 00 to 24, while the start and stop hours run 00 to 23; the option
    // values are two-digit strings, so a stored "1" matches no option and none is preselected.
    for(int i = 0; i <= 24; i++)
      {
        String sel = "";

        if(polEnable)
          if(fixDate(i).equals(polInterHour))
            sel = " SELECTED";

        out.print("<OPTION VALUE=\""+fixDate(i)+"\""+ sel +">"+
                  fixDate(i)+"</OPTION>");
      }
    out.print("</SELECT>");
    out.println ("&nbsp;<B>" + getString("HOURS") + "</B>&nbsp;&nbsp;");

    out.print("<SELECT NAME=" + POLL_ENABLE_MINUTE + ">");
    for(int i = 0; i <= 59; i++)
      {
        String sel = "";
        if(polEnable)
          if (fixDate(i).equals(polInterMin))
            sel = " SELECTED";
        out.print("<OPTION VALUE=\""+fixDate(i)+"\""+sel+">"+
                  fixDate(i)+"</OPTION>");
      }
    out.print("</SELECT>");
    out.println ("&nbsp;<B>" + getString("MINUTES") + "</B>&nbsp;&nbsp;");

    out.println(HTML_TD_END);
    out.println(HTML_TR_END);

    // Set the current polling interval start time params.
    polInterval = "";
    polInterHour = "";
    polInterMin = "";
    colon = 0;

    if(polEnable)
      {
        polInterval = this.agentSvc.getPollingStartTime();
        colon = polInterval.indexOf(":");

        polInterHour = polInterval.substring(0, colon);
        polInterMin  = polInterval.substring(colon+1, colon+3);
      }

    out.println(HTML_TR);
    out.println(HTML_TD_B_RIGHT + getString("PollingStart") + HTML_TD_B_END);
    out.println(HTML_TD_END);
    out.println(HTML_TD_LEFT);

    out.print("<SELECT NAME="+POLL_START_HOUR+">");

    // Start and stop selectors repeat the interval pattern with their own field names, so
    // doPostDeviceInfo can read each one separately.
    for(int i = 0; i <= 23; i++)
      {
        String sel = "";

        if(polEnable)
          if(fixDate(i).equals(polInterHour))
            sel = " SELECTED";

        out.print("<OPTION VALUE=\""+fixDate(i)+"\""+sel+">"+
                  fixDate(i)+"</OPTION>");
      }
    out.print("</SELECT>");
    out.println ("&nbsp;<B>" + getString("TimeSep") + "</B>&nbsp;");

    out.print("<SELECT NAME="+POLL_START_MINUTE+">");

    for(int i = 0; i <= 59; i++)
      {
        String sel = "";

        if(polEnable)
          if (fixDate(i).equals (polInterMin))
            sel = " SELECTED";

        out.print("<OPTION VALUE=\""+fixDate(i)+"\""+sel+">"+
                  fixDate(i)+"</OPTION>");
      }
    out.print("</SELECT>");

    out.println(HTML_TD_END);
    out.println(HTML_TR_END);

    // Set the current polling interval end time params.
    polInterval = "";
    polInterHour = "";
    polInterMin = "";
    colon = 0;

    if(polEnable)
      {
        polInterval = this.agentSvc.getPollingEndTime ();
        colon = polInterval.indexOf(":");

        polInterHour = polInterval.substring(0, colon);
        polInterMin  = polInterval.substring(colon+1, colon+3);
      }

    out.println(HTML_TR);
    out.println(HTML_TD_B_RIGHT + getString("PollingEnd") + HTML_TD_B_END);
    out.println(HTML_TD_END);
    out.println(HTML_TD_LEFT);

    out.print("<SELECT NAME="+POLL_STOP_HOUR+">");

    for(int i = 0; i <= 23; i++)
      {
        String sel = "";

        if(polEnable)
          if(fixDate(i).equals(polInterHour))
            sel = " SELECTED";

        out.print("<OPTION VALUE=\""+fixDate(i)+"\""+sel+">"+
                  fixDate(i)+"</OPTION>");
      }
    out.print("</SELECT>");
    out.println ("&nbsp;<B>" + getString("TimeSep") + "</B>&nbsp;");

    out.print("<SELECT NAME="+POLL_STOP_MINUTE+">");
    for(int i = 0; i <= 59; i++)
      {
        String sel = "";

        if(polEnable)
          if(fixDate(i).equals(polInterMin))
            sel = " SELECTED";

        out.print("<OPTION VALUE=\""+fixDate(i)+"\""+sel+">"+
                  fixDate(i)+"</OPTION>");
      }
    out.print("</SELECT>");
    out.println(HTML_TD_END);
    out.println(HTML_TR_END);

    // Set the current logging parameters
    int logsize = 0;

    // The agent returns the stored log size, or 200 when none is stored.
    logsize = agentSvc.getConfigPropertiesforLogging (OSGiAgentConstants.PARM_LOG_SIZE, 200);
    out.println(HTML_TR);
    out.println(HTML_TD_B_RIGHT + getString("LogSize") + HTML_TD_B_END);
    out.print(HTML_TD_LEFT);
    out.print("<INPUT TYPE=TEXT SIZE=20 NAME=\"" +
              OSGiAgentConstants.keyLogSize + "\" VALUE=\"" +
              logsize + "\">" + HTML_BR);
    out.println(HTML_TD_END);
    out.println(HTML_TR_END);

    // Log threshold drop down
    int logThreshold = 0;
    // Defaults to LogService.LOG_WARNING when no threshold is stored.
    logThreshold = agentSvc.getConfigPropertiesforLogging (OSGiAgentConstants.PARM_LOG_THRESHOLD, LogService.LOG_WARNING);
    out.println(HTML_TR);
    out.println(HTML_TD_B_RIGHT + getString("LogThreshold") + HTML_TD_B_END);
    out.println(HTML_TD_END);
    out.println(HTML_TD_LEFT);

    out.print("<SELECT NAME=" + OSGiAgentConstants.keyLogThreshold + ">");

    // OSGi log levels run from LOG_ERROR (1) to LOG_DEBUG (4); option values are those numbers,
    // and labels come from LOG_SEVERITY_LEVEL shifted to a 0-based index.
    for(int i = LogService.LOG_ERROR; i <= LogService.LOG_DEBUG; i++)
      {
        String sel = "";

        if (i == logThreshold)
          sel = " SELECTED";
        out.print("<OPTION VALUE=\"" + i + "\"" + sel + ">" +
                  getString(OSGiAgentConstants.LOG_SEVERITY_LEVEL[i-1]) + "</OPTION>");
      }
    out.print("</SELECT>");
    out.println(HTML_TD_END);
    out.println(HTML_TR_END);

    out.println(HTML_TABLE_END);
    out.println(HTML_P);

    // This button's label is what doPost matches to call doPostDeviceInfo.
    doGetSubmitButton(out, getString("BUTTON_DEVICE_INFORMATION"));
    out.println(HTML_FORM_END);

    doGetTrailer(out);
  }

  /////////////////////////////////////////////////////////////////
  // Form for creating a new account.
  // No translation needed.
  /////////////////////////////////////////////////////////////////

  private void doGetCreateAccount(HttpServletRequest request,
                                  PrintWriter out)
  {
    log.log(LogService.LOG_DEBUG, "doGetCreateAccount()");

    Hashtable accountData = null;
    String key    = null;
    String val    = null;
    Enumeration	 e = null;

    // Set so that rebuilding the frameset returns to this form.
    this.currentBody = PATH_ACCT_CREATE;
    // An empty account name gives a table whose values are all "", used only to list the fields of
    // a new account.
    accountData = initializeAccountData("");
    doGetBodyHeader(out, getString("TITLE_CREATE_ACCOUNT"),
                    currentAccount);

    out.println(HTML_FORM_ACTION);
    doGetTableHeader(out);

    // The account ID row is printed first and skipped in the loop below, so it always heads the
    // form.
    key = OSGiAgentConstants.keyAccountID;
    val = (String)accountData.get(key);
    out.println(HTML_TR);
    out.println(HTML_TD_B_RIGHT + getString(key) + HTML_TD_B_END);
    out.print(HTML_TD_LEFT + "<B>");
    out.print("<INPUT TYPE=TEXT SIZE=50 NAME=\"" + key + "\" VALUE=\"" +
              val + "\">");
    out.println(HTML_TD_END);
    out.println(HTML_TR_END);

    for (e = accountData.keys(); e.hasMoreElements(); )
      {
        // The loop prints the remaining fields in Hashtable key order, which is not defined, so
        // their order on the page may vary.
        key = (String)e.nextElement();

        // Insure proper treatment of two server address management fields
        if (key.equals(OSGiAgentConstants.keyAccountID) ||
            key.equals(OSGiAgentConstants.keyAddr))
          continue;

        val = (String)accountData.get(key);
        out.println(HTML_TR);
        out.println(HTML_TD_B_RIGHT + getString(key) + HTML_TD_B_END);
        out.print(HTML_TD_LEFT);
        out.print("<INPUT TYPE=TEXT SIZE=50 NAME=\"" + key + "\" VALUE=\"" +
                  val + "\">");
        out.println(HTML_TD_END);
        out.println(HTML_TR_END);
      }

    // Address type, server address and DM server path are entered
    // separately.

    out.println(HTML_TR);
    out.println(HTML_TD_B_RIGHT + getString(OSGiAgentConstants.keyAddrType) + HTML_TD_B_END);
    out.print(HTML_TD_LEFT);
    // A new account starts with http selected (option 2).
    doGetKeyAddrType(out, OSGiAgentConstants.keyAddrType, "http", "2");

    out.println(HTML_TR);
    out.println(HTML_TD_B_RIGHT + getString(OSGiAgentConstants.keyAddr)
                + HTML_TD_B_END);
    out.print(HTML_TD_LEFT);
    // The address is split into a host field and a path field; doPostAccountCreate joins them with
    // the chosen scheme.
    out.print("<INPUT TYPE=TEXT SIZE=50 NAME=\"ServerAddress1\" " + "VALUE=\"\">");
    out.println(HTML_TD_END);
    out.println(HTML_TR_END);

    out.println(HTML_TR);
    out.println(HTML_TD_B_RIGHT + getString("DM_SERVER_PATH")
                + HTML_TD_B_END);
    out.println(HTML_TD_LEFT);
    // Prefilled with the default DM server path, without a leading slash.
    out.print("<INPUT TYPE=TEXT SIZE=50 NAME=\"ServerAddress2\" "
              + "VALUE=\"" + HTTP_AUTH_END + "\">");
    out.println(HTML_TD_END);
    out.println(HTML_TR_END);

    out.println(HTML_TABLE_END);
    out.println(HTML_BR);
    out.println(HTML_P);

    // Checked, this sends keyDefaultAccountID, and doPostAccountCreate then makes the new account
    // the default.
    out.println("<INPUT TYPE=CHECKBOX NAME=" +
                DEFAULT_ACCOUNT_CHECKBOX
                + " VALUE=" + OSGiAgentConstants.keyDefaultAccountID +
                " >");
    out.println("<B>" + getString("CHECKBOX_DEFAULT_ACCOUNT")
                + "</B>" +HTML_BR + HTML_P);
    doGetSubmitButton(out, getString("BUTTON_CREATE_ACCOUNT"));
    out.println(HTML_BR);
    out.println(HTML_FORM_END);

    doGetTrailer(out);
  }

  /////////////////////////////////////////////////////////////////
  // Form for editing the current account.
  /////////////////////////////////////////////////////////////////

  private void doGetEditAccount(HttpServletRequest request,
                                PrintWriter out)
  {
    log.log(LogService.LOG_DEBUG, "doGetEditAccount()");

    String key    = null;
    String val    = null;
    String sVal   = null;
    Enumeration e = null;
    Hashtable account = null;

    this.currentBody = PATH_ACCT_EDIT;
    // The account shown and edited is always currentAccount.
    account          = agentSvc.getAccountInfo(currentAccount);

    // The server ID is not offered for editing.
    account.remove("ServerId");

    doGetBodyHeader(out, getString("TITLE_EDIT_ACCOUNT"),
                    currentAccount);

    out.println(HTML_FORM_ACTION);
    doGetTableHeader(out);

    // The account ID is shown as text, not an input; the hidden field below carries it back to the
    // post handler.
    key = OSGiAgentConstants.keyAccountID;
    out.println(HTML_TR);
    out.println(HTML_TD_B_RIGHT + getString(key) + HTML_TD_B_END);
    out.println(HTML_TD_LEFT + "<B>"
                + escapeHtml(this.currentAccount) + HTML_TD_B_END);
    out.println(HTML_TR_END);

    // Fields print in Hashtable key order; the ID, address and address type are skipped here and
    // rendered separately below.
    for (e = account.keys(); e.hasMoreElements(); )
      {
        key = (String)e.nextElement();
        val = (String)account.get(key);

        // Insure proper treatment of two server address fields
        if (key.equals(OSGiAgentConstants.keyAccountID) ||
            key.equals(OSGiAgentConstants.keyAddr) ||
            key.equals(OSGiAgentConstants.keyAddrType))
          continue;

        out.println(HTML_TR);
        out.println(HTML_TD_B_RIGHT + getString(key) + HTML_TD_B_END);
        out.print(HTML_TD_LEFT);
        // The authentication preference is shown as plain text with no input, so it is not sent
        // back with the form.
        if (key.equals(OSGiAgentConstants.keyAuthPref))
          out.print(escapeHtml(val));
        else
          out.print("<INPUT TYPE=TEXT SIZE=50 NAME=\"" + key + "\" VALUE=\"" +
                    escapeHtml(val) + "\">" + HTML_BR);
        out.println(HTML_TD_END);
        out.println(HTML_TR_END);
      }

    // Present the address type as a pull down menu.

    sVal = (String) account.get (OSGiAgentConstants.keyAddr);
    out.println(HTML_TR);
    out.println(HTML_TD_B_RIGHT + getString(OSGiAgentConstants.keyAddrType)
                + HTML_TD_B_END);
    out.print(HTML_TD_LEFT);
    doGetKeyAddrType(out, OSGiAgentConstants.keyAddrType,
                     sVal, "1");
    out.println(HTML_TD_END);
    out.println(HTML_TR_END);

    out.println(HTML_TR);
    out.println(HTML_TD_B_RIGHT + getString(OSGiAgentConstants.keyAddr)
                + HTML_TD_B_END);
    out.print(HTML_TD_LEFT);
    // Host part, split out by doGetKeyAddr.
    out.print("<INPUT TYPE=TEXT SIZE=50 NAME=\"ServerAddress1\" " +
              "VALUE=\"" + escapeHtml(doGetKeyAddr(sVal)) +"\">");
    out.println(HTML_TD_END);
    out.println(HTML_TR_END);

    out.println(HTML_TR);
    out.println(HTML_TD_B_RIGHT + getString("DM_SERVER_PATH")
                + HTML_TD_B_END);
    out.println(HTML_TD_LEFT);
    out.print("<INPUT TYPE=TEXT SIZE=50 NAME=\"ServerAddress2\" " +
              "VALUE=\"" + escapeHtml(doGetKeyServerPath(sVal)) +"\">");
    out.println(HTML_TD_END);
    out.println(HTML_TR_END);

    out.println(HTML_TABLE_END);
    // Carries the account ID back, because doPostAccountCreate reads keyAccountID and the visible
    // ID above is not an input.
    out.println(" <INPUT TYPE=HIDDEN NAME=" + OSGiAgentConstants.keyAccountID + " VALUE=\"" + escapeHtml(currentAccount) + "\">");
    out.println(HTML_P);

    // The checkbox starts checked when this account is the default, so unchecking it is a
    // deliberate action that doPostAccountCreate reports.
    if (currentAccount.equals(agentSvc.getDefaultAccountID()))
      out.println("<INPUT TYPE=CHECKBOX NAME=" + DEFAULT_ACCOUNT_CHECKBOX
                  + " VALUE=" + OSGiAgentConstants.keyDefaultAccountID + " CHECKED>"
                  + "<B>" + getString("CHECKBOX_DEFAULT_ACCOUNT")
                  + "</B>" + HTML_P);
    else
      out.println("<INPUT TYPE=CHECKBOX NAME=" + DEFAULT_ACCOUNT_CHECKBOX
                  + " VALUE=" + OSGiAgentConstants.keyDefaultAccountID + ">"
                  + "<B>" + getString("CHECKBOX_DEFAULT_ACCOUNT")
                  + "</B>" + HTML_P);

    // Update and delete share one form; doPost tells them apart by which button's label arrives.
    doGetSubmitButton(out, getString("BUTTON_UPDATE_ACCOUNT"));
    out.println("&nbsp;&nbsp;");
    doGetSubmitButton(out, getString("BUTTON_DELETE_ACCOUNT"));
    out.println(HTML_FORM_END);

    doGetTrailer(out);
  }

  /////////////////////////////////////////////////////////////////
  // Shows all available software, for OSGi packages on the server.
  // No translation needed.
  /////////////////////////////////////////////////////////////////

  private void doGetAvailableSoftware(HttpServletRequest request,
                                      PrintWriter out){
    log.log(LogService.LOG_DEBUG, "doGetAvailableSoftware()");

    Enumeration e         = null;
    String      softSelected = "";
    // Copies and clears the reminder flag, so the selection error shows on this rendering only.
    boolean	noSoftwareSelectedError = NoSoftwareSelectedError;

    NoSoftwareSelectedError = false;

    // With the body path set to the account list, rebuilding the frameset does not ask the server
    // for the software list again.
    this.currentBody = PATH_SELECT_ACCOUNT;

    // Ask the server for the software list; the end of the list
    // arrives as an event (see eventCallBack).
    try
      {
        // The request only starts the transfer; the list is ready once eventCallBack receives
        // END_OF_SOFTWARE_SELECTION_LIST.
        agentSvc.requestSoftwareList(currentAccount);
      } catch (Exception ae)
      {
        doGetBodyHeader(out, getString("TITLE_AVAILABLE_SOFTWARE"),
                        currentAccount);
        doGetTrailer(out);
        return;
      }

    // Cleared before waiting; eventCallBack sets it again when the end-of-list event arrives.
    softwareListFlag = false;
    // Waits at most about 10 seconds in 1-second steps, leaving early once the flag is set.
    for (int i = 0; i < 10; i++)
      {
        mySleep(1);
        if (softwareListFlag)
          break;
      }

    // Without the end event, the page shows only its title.
    if (softwareListFlag == false)
      {
        doGetBodyHeader(out, getString("TITLE_AVAILABLE_SOFTWARE"),
                        currentAccount);
        doGetTrailer(out);
        return;
      }

    // The fetched list is kept in the field, because doPostSoftwareInstall later looks up the
    // chosen entry's display text in it.
    softwareList = this.agentSvc.getSoftwareList();
    doGetBodyHeader(out, getString("TITLE_AVAILABLE_SOFTWARE"),
                    currentAccount);

    out.println(HTML_FORM_ACTION);
    out.println(HTML_TABLE);
    out.println(HTML_TR);
    out.println(HTML_TD);
    out.println("<SELECT NAME=" +  OSGiAgentConstants.keyBundleID +" SIZE=15>");
    // The first listed entry is preselected; the flag text is cleared after the first option.
    softSelected = " SELECTED";

    // Display the list of software
    for (e = softwareList.keys(); e.hasMoreElements(); )
      {
        String currentSoft = (String)e.nextElement();
        String softString = (String)softwareList.get(currentSoft);

        // Drops a trailing "- null" (6 characters), so "Tool 1.0 - null" is shown as "Tool 1.0 ".
        if (softString.endsWith("- null"))
          softString = softString.substring(0, softString.length() - 6);

        // The option value is the bundle ID key, which doPostSoftwareInstall receives as
        // keyBundleID.
        out.println("<OPTION VALUE=\"" + currentSoft + "\"" + softSelected
                    + ">" + softString + "</OPTION>");
        softSelected = "";
      }

    // Throw this in for a cheap way to create a big list box.
    out.print("<OPTION VALUE=\"0\">");
    // This padding entry has value "0" and widens the list with 130 non-breaking spaces;
    // doPostSoftwareInstall treats "0" like no selection and sends the user back here.
    for (int i = 0; i < 130; i++)
      out.print("&nbsp;");
    out.println("</OPTION>");
    out.print("</SELECT>");

    out.println(HTML_TD_END);
    out.println(HTML_TR_END);
    out.println(HTML_TABLE_END + HTML_P);

    doGetSubmitButton(out, getString("BUTTON_SOFTWARE_INSTALL"));
    out.println("&nbsp;&nbsp;");
    doGetSubmitButton(out, getString("BUTTON_SOFTWARE_REFRESH"));

    // Remind the user to make a selection after an empty install request.
    if (noSoftwareSelectedError)
      {
        out.println(HTML_P);
        out.println(getString("ERROR_MAKE_A_SELECTION"));
      }

    out.println(HTML_FORM_END);
    doGetTrailer(out);
  }

  /////////////////////////////////////////////////////////////////
  // A display of the log entries written by the agent bundle.
  // No translation needed.
  /////////////////////////////////////////////////////////////////

  private void doGetAgentLog(HttpServletRequest request,
                             PrintWriter out){
    log.log(LogService.LOG_DEBUG, "doGetAgentLog()");

    Enumeration	e = null;

    // Set so that rebuilding the frameset returns to the log page.
    this.currentBody = PATH_AGENT_LOG;

    doGetBodyHeader(out, getString("TITLE_AGENT_LOG"),
                    currentAccount);
    out.println("<TEXTAREA READONLY ROWS=20 COLS=" + AGENT_LOG_WIDTH + ">");

    // Lists every entry the log reader holds; the filter below keeps only the agent bundle's
    // entries.
    e = logReader.getLog();
    Object o  = null;
    Date   d  = null;
    LogEntry	entry = null;
    while (e.hasMoreElements())
      {
        entry = (LogEntry)e.nextElement();

        // Entries without a bundle, and all entries while agentBundle is null, are skipped.
        o = entry.getBundle();

        if(o != null && o.equals(agentBundle))
          {
            long time = entry.getTime();
            d = new Date(time);

            // Trimmed so that leading or trailing whitespace does not cost columns in the 80-wide
            // text area.
            String outStr = entry.getMessage().trim();

            // The first line holds AGENT_LOG_WIDTH characters; the rest
            // is split into indented chunks of AGENT_LOG_TEXT characters.
            String startIndentDate   = "[" + printDate(d) + "] ";
            // Twenty-two spaces, matching AGENT_LOG_DATE, so continuation chunks line up under the
            // message text.
            String startIndentOther  = "                      ";
            String temp = startIndentDate + outStr;

            // Entries that fit in 80 columns, prefix included, print as one line.
            if(temp.length() <= AGENT_LOG_WIDTH)
              {
                out.println(temp);
                continue;
              }

            // A longer entry prints its first 80 characters, then the rest in 58-character chunks
            // behind the indent.
            out.println(temp.substring(0, AGENT_LOG_WIDTH));
            int rem = temp.length() - AGENT_LOG_WIDTH;
            // For a 150-character line, rem is 70 and iter is 1, so the loop runs twice:
            // characters 80 to 138, then 138 to 150 after clamping.
            int iter = rem / AGENT_LOG_TEXT;

            for(int i = 0; i < iter + 1; i++)
              {
                // Each chunk starts AGENT_LOG_TEXT characters after the previous one, beginning
                // right after the first 80.
                int startIndex = AGENT_LOG_WIDTH + (i * AGENT_LOG_TEXT);
                int endIndex = startIndex + AGENT_LOG_TEXT;

                // The last chunk is clamped to the end of the string.
                if(endIndex > temp.length())
                  endIndex = temp.length();

                out.println(startIndentOther +
                            temp.substring(startIndex, endIndex));
              }
          }
      }

    out.println("</TEXTAREA>");
    out.println(HTML_P);
    out.println(HTML_FORM_ACTION);
    doGetSubmitButton(out, getString("BUTTON_LOG_REFRESH"));
    out.println(HTML_FORM_END);

    doGetTrailer(out);
  }

  /////////////////////////////////////////////////////////////////
  // A different display for agent events, events are basically
  // the same stuff as the status messages.
  // No translation needed.
  /////////////////////////////////////////////////////////////////

  private void doGetAgentEvent (HttpServletRequest request,
                                PrintWriter out)
  {
    log.log(LogService.LOG_DEBUG, "doGetAgentEvent()");
    // Set so that rebuilding the frameset returns to the event page.
    this.currentBody = PATH_AGENT_EVENT;

    doGetBodyHeader (out, getString("TITLE_AGENT_EVENT"), currentAccount);
    out.println ("<TEXTAREA READONLY ROWS=20 COLS=" + AGENT_LOG_WIDTH + ">");
    // Prints the stored events newest first, each already carrying its timestamp.
    OSGiEventLogDisplay (out);
    out.println("</TEXTAREA>");
    out.println (HTML_P);
    out.println (HTML_FORM_ACTION);
    doGetSubmitButton(out, getString("BUTTON_EVENT_REFRESH"));
    out.println(HTML_FORM_END);
    doGetTrailer (out);
  }

  /////////////////////////////////////////////////////////////////
  // Make the account named in the path the current account.
  // No translation needed.
  /////////////////////////////////////////////////////////////////

  private void doGetSelectAccount(HttpServletRequest request,
                                  HttpServletResponse response,
                                  PrintWriter out){
    log.log(LogService.LOG_DEBUG, "doGetSelectedAccount()");

    // Any path that doGet does not recognize arrives here and is taken as an account name.
    this.currentBody = PATH_SELECT_ACCOUNT;
    String path = request.getPathInfo();
    // Drops the leading "/": path "/work" gives account "work".
    String accountName = path.substring(1, path.length()); // get rid of leading "/"
    // The name becomes current only if the agent lists it; an unknown name leaves currentAccount
    // unchanged.
    Enumeration e      = this.agentSvc.getAccounts().elements();

    while(e.hasMoreElements())
      {
        // Exact, case-sensitive match against each listed account ID.
        if(!((String)e.nextElement()).equals(accountName))
          continue;
        this.currentAccount = accountName;
        break;
      }

    try
      {
        // Redirects to the left panel, which the account link targets, so the panel shows the
        // newly current account; the redirect uses the fixed alias, not the request's servlet
        // path.
        response.sendRedirect(SERVLET_URL + PATH_LEFT_SIDE);
      }catch(Exception e3)
      {
      }
  }

  /////////////////////////////////////////////////////////////////
  // Display which accounts are available, and which is the current
  // selected account.
  // No translation needed.
  /////////////////////////////////////////////////////////////////

  private void doGetSelectAccountDisplay(HttpServletRequest request,
                                         HttpServletResponse response,
                                         PrintWriter out)
  {
    log.log(LogService.LOG_DEBUG, "doGetSelectedAccountDisplay()");

    // Also refreshes currentBody, so a frameset rebuild shows this list.
    this.currentBody = PATH_SELECT_ACCOUNT;
    Vector accounts  = this.agentSvc.getAccounts();
    Enumeration e    = null;
    String      temp = null;

    doGetBodyHeader(out, getString("TITLE_SELECT_ACCOUNT"),
                    currentAccount);
    out.println(HTML_BR);
    out.println(HTML_TABLE);

    for(e = accounts.elements(); e.hasMoreElements(); )
      {
        temp = (String)e.nextElement();
        out.println(HTML_TR);
        // Each link is servletPath/accountName, which doGet routes to doGetSelectAccount, and
        // targets the left panel.
        out.println("<TD ALIGN=CENTER WIDTH=200><FONT SIZE=+1><B><A HREF=" +
                    "\"" + request.getServletPath() + "/" + escapeHtml(temp) +  "\" TARGET="
                    + PANEL_LEFT_SIDE + ">" + escapeHtml(temp) + "</A></B></FONT>"
                    + "&nbsp;</TD>");
        out.println(HTML_TR_END);
      }

    out.println(HTML_TABLE_END);
    doGetTrailer(out);
  }

  /////////////////////////////////////////////////////////////////
  // Method support for HTTP processing. Must occur for this object
  // to really function as a servlet, and render GUI elements.
  // No translation needed.
  /////////////////////////////////////////////////////////////////

  public void doGet(HttpServletRequest  request,
                    HttpServletResponse response)
  {
    PrintWriter out = null;

    // Set before getWriter so the content type applies to the writer the container returns.
    response.setContentType("text/html");

    try {
		// Done first, so every getString call in this request uses the browser's language.
		reqloc = getBrowserLocale(request);
    	out = response.getWriter();

    	// Declares UTF-8 in a meta tag for Korean, Chinese and Japanese browsers, and ISO-8859-1
    	// otherwise.
    	if (reqloc.getLanguage().equals(Locale.KOREAN.getLanguage()) ||
        		reqloc.getLanguage().equals(Locale.SIMPLIFIED_CHINESE.getLanguage()) ||
        		reqloc.getLanguage().equals(Locale.TRADITIONAL_CHINESE.getLanguage()) ||
        		reqloc.getLanguage().equals (Locale.JAPANESE.getLanguage()))
    	{
    		out.println("<meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\">");
    	} else {
    		out.println("<meta http-equiv=\"content-type\" content=\"text/html; charset=ISO-8859-1\">");
    	}
    	out.println("<!--(C) Copyright Example Corp. 2003,2004   All Rights Reserved.-->");
    	out.println("<!--US Government Users Restricted Rights - Use, duplication or disclosure-->");
    	out.println("<!--restricted by GSA ADP Schedule Contract with Example Corp.-->");
    } catch (Exception e){
        e.printStackTrace();
         return;
    }  

    // Null or empty path info means the bare alias was requested, which returns the frameset
    // index.
    String path = request.getPathInfo();

    // The bare alias returns the top-level frameset; every other page is loaded into one of its
    // frames.
    if (path == null || path.equals(""))
      {
        doGetIndex(request, out);
        return;
      }

    // Page display methods
    if (path.equals(PATH_LEFT_SIDE))
      doGetLeftSide(request, out);

    else if (path.equals(PATH_RIGHT_SIDE))
      doGetRightSide(request, out);

    else if (path.equals(PATH_STATUS))
      doGetStatus(request, response, out);

    // Pseudo-page methods (or the menu buttons)
    else if (path.equals(PATH_STATUS_SLOW))
      doGetStatusSlow(request, response, out);

    else if (path.equals(PATH_STATUS_FAST))
      doGetStatusFast(request, response, out);

    // What account is being displayed result
    else if (path.equals(PATH_SELECT_ACCOUNT))
      {
        // lastButton records the menu entry whose page is being shown.
        lastButton = PATH_SELECT_ACCOUNT;
        doGetSelectAccountDisplay(request, response, out);
      }

    // Connection methods
    else if (path.equals(PATH_CONNECT1))
      {
        lastButton = PATH_CONNECT1;
        doGetConnectAgentToServer1(request, out);
      }
    else if (path.equals(PATH_CONNECT2))
      {
        // Both connect steps record the same menu entry, PATH_CONNECT1.
        lastButton = PATH_CONNECT1;
        doGetConnectAgentToServer2(request, out);
      }

    // Display available software options
    else if (path.equals(PATH_AVAIL_SOFTWARE))
      {
        lastButton = PATH_AVAIL_SOFTWARE;
        doGetAvailableSoftware(request, out);
      }

    else if(path.equals (PATH_ACCT_EDIT))
      {
        lastButton = PATH_ACCT_EDIT;
        doGetEditAccount(request, out);
      }
    else if(path.equals (PATH_ACCT_CREATE))
      {
        lastButton = PATH_ACCT_CREATE;
        doGetCreateAccount(request, out);
      }

    // Display device information options
    else if (path.equals(PATH_DEVICE_INFO))
      {
        lastButton = PATH_DEVICE_INFO;
        doGetDeviceInfo(request, out);
      }

    // Display agent log options
    else if (path.equals(PATH_AGENT_LOG))
      {
        lastButton = PATH_AGENT_LOG;
        doGetAgentLog(request, out);
      }

    // Display agent event option(s)
    else if(path.equals(PATH_AGENT_EVENT))
      {
        lastButton = PATH_AGENT_EVENT;
        doGetAgentEvent(request, out);
      }

    // Any other path names an account to select
    else
      {
        // Fallback: the remaining path is taken as an account name to select, which answers with a
        // redirect.
        doGetSelectAccount(request, response, out);
        return;
      }
    return;
  }

  /////////////////////////////////////////////////////////////////
  // HTTP method support, for posts. Mostly requests to modify
  // server or agent parameters.
  // No translation needed.
  /////////////////////////////////////////////////////////////////

  public void doPostDeviceInfo(HttpServletRequest request,
                               HttpServletResponse response,
                               PrintWriter out)
  {
    log.log(LogService.LOG_DEBUG, "doPostDeviceInfo()");

    Hashtable devInfo = null;
    String    keyDevId = null;
    String    devId    = null;
    String    keyMod   = null;
    String    mod      = null;

    // Device ID and model are shown again as read-only values; only the remaining fields are
    // saved.
    devInfo = this.agentSvc.getDeviceInfo();

    doGetBodyHeader(out, getString("TITLE_DEVICE_INFORMATION"),
                    currentAccount);
    out.println(HTML_P);

    doGetTableHeader(out);

    // Device identifier
    keyDevId = OSGiAgentConstants.keyDevId;
    devId = (String)devInfo.get(keyDevId);
    out.println(HTML_TR);
    out.println(HTML_TD_B_RIGHT + getString(keyDevId) + HTML_TD_B_END);
    out.println(HTML_TD_B_LEFT + devId + HTML_TD_B_END);
    out.println(HTML_TR_END);

    // Manufacturer
    keyMod = OSGiAgentConstants.keyMod;
    mod = (String)devInfo.get(keyMod);
    out.println(HTML_TR);
    out.println(HTML_TD_B_RIGHT + getString(keyMod) + HTML_TD_B_END);
    out.println(HTML_TD_B_LEFT + mod + HTML_TD_B_END);
    out.println(HTML_TR_END);

    // Default account tag
    String defAcct = request.getParameter(OSGiAgentConstants.keyDefaultAccountID);
    // Saves whichever account the select sent as the new default.
    this.agentSvc.setDefaultAccountID(defAcct);

    out.println(HTML_TR);
    out.println(HTML_TD_B_RIGHT + getString("CHECKBOX_DEFAULT_ACCOUNT") + HTML_TD_B_END);
    out.println(HTML_TD_B_LEFT + escapeHtml(defAcct) + HTML_TD_B_END);
    out.println(HTML_TR_END);

    // Temp file directory
    String tmpDir = request.getParameter(OSGiAgentConstants.keyTempFileLoc).trim();
    // The trimmed directory is saved and echoed back escaped.
    this.agentSvc.setTempFileLoc(tmpDir);

    out.println(HTML_TR);
    out.println(HTML_TD_B_RIGHT + getString("PARM_TEMP_FILE_LOCATION") + HTML_TD_B_END);
    out.println(HTML_TD_B_LEFT + escapeHtml(tmpDir) + HTML_TD_B_END);
    out.println(HTML_TR_END);

    // Polling checkbox
    String pollInt = request.getParameter(ENABLE_POLLING_CHECKBOX);
    String polIntHour;
    String polIntMin;
    String polStartHour;
    String polStartMin;
    String polStopHour;
    String polStopMin;

    // The interval fields are read first, because an interval of 00:00 counts as disabling
    // polling.
    polIntHour = request.getParameter(POLL_ENABLE_HOUR);
    polIntMin = request.getParameter(POLL_ENABLE_MINUTE);

    // An unchecked box, or an interval of exactly 00 hours 00 minutes, disables polling and leaves
    // the stored start and stop times untouched.
    if ((pollInt == null) || (polIntHour.equals("00") && polIntMin.equals("00")))
      {
        this.agentSvc.setPollingEnabled(false);

        out.println(HTML_TR);
        out.println(HTML_TD_B_RIGHT + getString(OSGiAgentConstants.keyPollingInterval) + HTML_TD_B_END);
        out.println(HTML_TD_B_LEFT + getString("PollingDisabled") + HTML_TD_B_END);
        out.println(HTML_TR_END);
      }
    else
      {
        // enable polling here
        this.agentSvc.setPollingInterval(polIntHour+":"+polIntMin);

        // Values are stored as "HH:MM" strings, the same form doGetDeviceInfo later splits at the
        // colon.
        out.println(HTML_TR);
        out.println(HTML_TD_B_RIGHT + getString(OSGiAgentConstants.keyPollingInterval)
                    + HTML_TD_B_END);
        out.println(HTML_TD_B_LEFT + escapeHtml(polIntHour) + getString("TimeSep") +
                    escapeHtml(polIntMin) + HTML_TD_B_END);
        out.println(HTML_TR_END);

        polStartHour = request.getParameter(POLL_START_HOUR);
        polStartMin = request.getParameter(POLL_START_MINUTE);
        // Start and end times are saved only when polling is enabled.
        this.agentSvc.setPollingStartTime(polStartHour+":"+polStartMin);

        out.println(HTML_TR);
        out.println(HTML_TD_B_RIGHT +
                    getString(OSGiAgentConstants.keyPollingStart)
                    + HTML_TD_B_END);
        out.println(HTML_TD_B_LEFT + escapeHtml(polStartHour) + getString("TimeSep") +
                    escapeHtml(polStartMin) + HTML_TD_B_END);
        out.println(HTML_TR_END);

        polStopHour = request.getParameter(POLL_STOP_HOUR);
        polStopMin = request.getParameter(POLL_STOP_MINUTE);

        this.agentSvc.setPollingEndTime(polStopHour+":"+polStopMin);
        out.println(HTML_TR);
        out.println(HTML_TD_B_RIGHT + getString(OSGiAgentConstants.keyPollingEnd)
                    + HTML_TD_B_END);
        out.println(HTML_TD_B_LEFT + escapeHtml(polStopHour) + getString("TimeSep") +
                    escapeHtml(polStopMin) + HTML_TD_B_END);
        out.println(HTML_TR_END);

        // Enabling comes last, after interval, start and end are all stored.
        this.agentSvc.setPollingEnabled(true);
      }

    // Text that is no number keeps the current log size
    int logSize = agentSvc.getConfigPropertiesforLogging (OSGiAgentConstants.PARM_LOG_SIZE, 200);
    // Starts from the stored size, so text that is not a number, such as "abc", keeps the current
    // value.
    try
      {
        logSize = Integer.parseInt(request.getParameter(OSGiAgentConstants.keyLogSize));
      }catch(NumberFormatException e)
      {
      }
    agentSvc.setConfigPropertiesforLogging (OSGiAgentConstants.PARM_LOG_SIZE, logSize);
    out.println(HTML_TR);
    out.println(HTML_TD_B_RIGHT + getString(OSGiAgentConstants.keyLogSize)
                + HTML_TD_B_END);
    out.println(HTML_TD_B_LEFT + logSize + HTML_TD_B_END);
    out.println(HTML_TR_END);

    // The select sends a level from 1 to 4, which also indexes LOG_SEVERITY_LEVEL after
    // subtracting 1.
    int logThreshold = Integer.parseInt(request.getParameter(OSGiAgentConstants.keyLogThreshold));
    agentSvc.setConfigPropertiesforLogging (OSGiAgentConstants.PARM_LOG_THRESHOLD, logThreshold);
    out.println(HTML_TR);
    out.println(HTML_TD_B_RIGHT + getString(OSGiAgentConstants.keyLogThreshold)
                + HTML_TD_B_END);
    out.println(HTML_TD_B_LEFT
                + getString (OSGiAgentConstants.LOG_SEVERITY_LEVEL[logThreshold - 1])
                + HTML_TD_B_END);
    out.println(HTML_TR_END);

    out.println(HTML_TABLE_END);
    out.println(HTML_P);
    out.print(HTML_BR);
    out.print("<FONT SIZE=+1><B>");
    // The saved message is printed after every field has been written to the agent.
    out.print(getString("MSG_DEVICE_CONFIGURATION_SAVED"));
    out.print("</B></FONT>");
    out.println(HTML_BR);

    doGetTrailer(out);
  }


  public void doPostAccountCreate(HttpServletRequest request,
                                  HttpServletResponse response,
                                  PrintWriter out)
  {
    log.log(LogService.LOG_DEBUG, "doPostAccountCreate()");
    Hashtable accountData = null;
    String    key     = null;
    String    val     = null;
    String    sVal    = null;
    Hashtable accountEntries = null;
    String    buttonValue = null;
    String	accountName = null;
    String	userName = null;
    String	clientPW = null;
    String	svrPW	 = null;

    // Serves both the Create and the Update button; the branches below compare this value with the
    // localized labels.
    buttonValue = request.getParameter(BUTTON_NAME);
    // any account with an empty name is bad
    key = OSGiAgentConstants.keyAccountID;
    // Leading and trailing spaces are dropped, so a name of only spaces counts as empty.
    accountName = request.getParameter(key).trim();

    // Only the page title depends on which button was pressed here.
    if (buttonValue.equals(getString("BUTTON_CREATE_ACCOUNT")))
      doGetBodyHeader(out, getString("TITLE_CREATE_ACCOUNT"),
                      currentAccount);
    else
      doGetBodyHeader(out, getString("TITLE_EDIT_ACCOUNT"),
                      currentAccount);

    // Non-null means the account exists, which is an error for create but required for update.
    accountData = this.agentSvc.getAccountInfo(accountName);

    // An empty account name is rejected for both create and update.
    if (accountName.equals(""))
      {
        doGetDisplayMessage(out, getString("ERROR_INVALID_ACCOUNT_ID"));

        doGetTrailer(out);
        return;
      }
    // Account already exists, don't add
    else if (accountData != null &&
             buttonValue.equals(getString("BUTTON_CREATE_ACCOUNT")))
      {
        // Create refuses to overwrite an existing account.
        doGetDisplayMessage(out, getString("ERROR_ACCOUNT_ALREADY_EXISTS"));

        doGetTrailer(out);
        return;
      }

    // Create starts from empty fields; update starts from the stored account, so fields not on the
    // form keep their values.
    if (buttonValue.equals(getString("BUTTON_CREATE_ACCOUNT")))
      accountEntries = initializeAccountData(accountName);
    else
      accountEntries = this.agentSvc.getAccountInfo(accountName);

    // If getAccountInfo returns null on an update, the handler stops here and shows the
    // ERROR_ACCOUNT_ALREADY_EXISTS text.
    if (accountEntries == null)
      {
        doGetDisplayMessage(out, getString("ERROR_ACCOUNT_ALREADY_EXISTS"));
        doGetTrailer(out);
        return;
      }

    out.println(HTML_P);
    doGetTableHeader(out);

    key = OSGiAgentConstants.keyAccountID;
    // The trimmed name is stored under the ID key for both create and update.
    accountEntries.put(key, accountName);
    out.println(HTML_TR);
    out.println(HTML_TD_B_RIGHT + getString(key) + HTML_TD_B_END);
    out.println(HTML_TD_B_LEFT + escapeHtml(accountName) + HTML_TD_B_END);
    out.println(HTML_TR_END);

    // Get and display the username value.
    key = OSGiAgentConstants.keyUserName;
    // Form values are trimmed before storing; each one is echoed back escaped.
    userName = request.getParameter(key).trim();
    accountEntries.put(key, userName);
    out.println(HTML_TR);
    out.println(HTML_TD_B_RIGHT + getString(key) + HTML_TD_B_END);
    out.println(HTML_TD_B_LEFT + escapeHtml(userName) + HTML_TD_B_END);
    out.println(HTML_TR_END);

    // Get and display the client password value.
    key = OSGiAgentConstants.keyClientPW;
    clientPW = request.getParameter(key).trim();
    accountEntries.put(key, clientPW);
    out.println(HTML_TR);
    out.println(HTML_TD_B_RIGHT + getString(key) + HTML_TD_B_END);
    out.println(HTML_TD_B_LEFT + escapeHtml(clientPW) + HTML_TD_B_END);
    out.println(HTML_TR_END);

    // Get and display the server password value.
    key = OSGiAgentConstants.keyServerPW;
    svrPW = request.getParameter(key).trim();
    accountEntries.put(key, svrPW);
    out.println(HTML_TR);
    out.println(HTML_TD_B_RIGHT + getString(key) + HTML_TD_B_END);
    out.println(HTML_TD_B_LEFT + escapeHtml(svrPW) + HTML_TD_B_END);
    out.println(HTML_TR_END);

    // Get the address type value.
    key = OSGiAgentConstants.keyAddrType;
    sVal = request.getParameter (key);
    // The select sends "1" or "2"; parsing any other text throws NumberFormatException.
    int addrType = new Integer (sVal).intValue ();

    // The stored address type is always "1"; the scheme is part of
    // the address itself.
    accountEntries.put(key, "1");

    // Now create the whole address string
    key = OSGiAgentConstants.keyAddr;

    String  part1 = request.getParameter("ServerAddress1").trim();
    String  part2 = request.getParameter("ServerAddress2").trim();

    sVal = ADDR_TYPES[addrType - 1] + "://" + part1 + "/" + part2;

    accountEntries.put(key, sVal);
    out.println(HTML_TR);
    out.println(HTML_TD_B_RIGHT + getString(OSGiAgentConstants.keyAddr)
                + HTML_TD_B_END);
    out.println(HTML_TD_B_LEFT + escapeHtml(sVal) + HTML_TD_B_END);
    out.println(HTML_TR_END);

    // One call stores both new and updated accounts.
    this.agentSvc.addAccount(accountName, accountEntries);

    // current default account ID needed for validation.
    String currentDefault = this.agentSvc.getDefaultAccountID();

    // The checkbox parameter is present only when checked, and then carries keyDefaultAccountID.
    val = request.getParameter(DEFAULT_ACCOUNT_CHECKBOX);
    // A checked box makes this account the default; the table is closed in each branch.
    if(val != null && val.equals(OSGiAgentConstants.keyDefaultAccountID))
      {
        // default account checkbox is set
        out.println(HTML_TR);
        out.println(HTML_TD_B_RIGHT + getString("NLS_DEFAULT_ACCOUNT")
                    + HTML_TD_B_END);
        out.println(HTML_TD_B_LEFT + escapeHtml(accountName) + HTML_TD_B_END);
        out.println(HTML_TR_END);
        out.println(HTML_TABLE_END);
        out.println(HTML_P);
        // Set after addAccount, so the account exists when it becomes the default.
        this.agentSvc.setDefaultAccountID(accountName);
      }

    // if user isn't setting this up as default, but
    // the prior name was, can't use it.
    else if (buttonValue.equals(getString("BUTTON_UPDATE_ACCOUNT")) &&
             val == null &&
             accountName.equals(currentDefault))
      {
        // An update that unchecks the box on the current default only shows
        // ERROR_ACCOUNT_IS_DEFAULT; the account stays the default and the rest of the update has
        // already been saved.
        out.println(HTML_TABLE_END);
        out.println(HTML_P);
        out.println(HTML_BR);
        out.println(getString("ERROR_ACCOUNT_IS_DEFAULT"));
      }
    else
      {
        out.println(HTML_TABLE_END);
        out.println(HTML_P);
      }

    // Printed in every branch that reaches here, after the account has been stored.
    doGetDisplayMessage(out, getString("MSG_ACCOUNT_SAVED"));
    doGetTrailer(out);
    return;
  }

  public void doPostAccountDelete(HttpServletRequest request,
                                  HttpServletResponse response,
                                  PrintWriter out)
  {
    log.log(LogService.LOG_DEBUG, "doPostAccountDelete()");
    doGetBodyHeader(out, getString("TITLE_DELETE_ACCOUNT"),
                    currentAccount);
    String key = OSGiAgentConstants.keyAccountID;

    // Comes from the hidden ID field of the edit form.
    String sVal = request.getParameter(key);

    // The default account is never deleted; any other named account is deleted.
    if (!(this.agentSvc.getDefaultAccountID().equals(sVal)))
      {
        doGetDisplayMessage(out, escapeHtml(sVal));
        doGetDisplayMessage(out, getString("MSG_ACCOUNT_DELETED"));

        // The name is echoed above before the delete is requested.
        this.agentSvc.deleteAccount(sVal);
        // After a delete the default account becomes the current one, so the GUI no longer points
        // at the removed account.
        currentAccount = this.agentSvc.getDefaultAccountID();
      }
    else
      {
        doGetDisplayMessage(out, escapeHtml(sVal));
        doGetDisplayMessage(out, getString("MSG_ACCOUNT_NOT_DELETED"));
        doGetDisplayMessage(out,
                            getString("ERROR_CANNOT_DELETE_DEFAULT"));
      }
    doGetTrailer(out);
  }

  public void doPostAgentLog(HttpServletRequest request,
                             HttpServletResponse response,
                             PrintWriter out){
    log.log(LogService.LOG_DEBUG, "doPostAgentLog()");

    try
      {
        // The log form posts to the bare alias, so its request URI plus "/AgentLog" is the log
        // page; the redirect makes the browser reload it with GET.
        response.sendRedirect(request.getRequestURI() + PATH_AGENT_LOG);
      }catch(Exception e)
      {
      }
  }

  public void doPostAgentEvent(HttpServletRequest request,
                               HttpServletResponse response,
                               PrintWriter out){
    log.log(LogService.LOG_DEBUG, "doPostAgentEvent()");

    try
      {
        // Same redirect pattern as doPostAgentLog, pointing at the event page.
        response.sendRedirect(request.getRequestURI() + PATH_AGENT_EVENT);
      }catch(Exception e)
      {
      }
  }

  public void doPostSoftwareInstall(HttpServletRequest request,
                                    HttpServletResponse response,
                                    PrintWriter out){
    log.log(LogService.LOG_DEBUG, "doPostSoftwareInstall()");

    // Cleared first, so the flag is set only when this post has no real selection.
    NoSoftwareSelectedError = false;
    // Null when no option was selected; "0" is the padding entry.
    String      bundle = request.getParameter(OSGiAgentConstants.keyBundleID);

    try
      {
        // Only a real bundle ID is installed; anything else sets the reminder flag and sends the
        // browser back to the list.
        if (bundle != null && !bundle.equals("0"))
          {
            // The display text comes from the list loaded on the last visit to the software page.
            String sVal =(String)softwareList.get(bundle);
            // Installs from the current account's server; exceptions skip the confirmation page.
            this.agentSvc.installBundle(this.currentAccount, bundle);

            doGetBodyHeader(out, getString("TITLE_INSTALL_SOFTWARE"),
                            currentAccount);
            doGetDisplayMessage(out, sVal);
            doGetTrailer(out);
          }
        else
          {
            // Set flag, redisplay the software install list.
            NoSoftwareSelectedError = true;
            // Redirects to the software list, which shows the reminder once because
            // doGetAvailableSoftware clears the flag.
            response.sendRedirect(request.getRequestURI() + PATH_AVAIL_SOFTWARE);
          }
      }catch(BundleException be)
      {
        // Install failures go to standard output only, and no page is written.
        System.out.println (be.getMessage ());
      } catch(Exception e)
      {
        System.out.println("Agent Service Not Found");
      }
  }

  public void doPostSoftwareRefresh(HttpServletRequest request,
                                    HttpServletResponse response,
                                    PrintWriter out){
    log.log(LogService.LOG_DEBUG, "doPostSoftwareRefresh()");

    try
      {
        // Redirects to the software page, which requests a fresh list from the server.
        response.sendRedirect(request.getRequestURI() + PATH_AVAIL_SOFTWARE);
      }catch(Exception e)
      {
      }
  }

  // Posts are dispatched on the value of the submit button, which
  // tells which form was sent.

  public void doPost(HttpServletRequest request,
                     HttpServletResponse response)
  {
    log.log(LogService.LOG_DEBUG, "doPost()");
    PrintWriter out = null;

    // Same preamble as doGet: locale first, then the charset meta tag chosen by language.
    response.setContentType("text/html");

    try {
        // Must run before the button labels are looked up below, because those labels are compared
        // in this request's language.
        reqloc = getBrowserLocale(request);
    	out = response.getWriter();

    	if (reqloc.getLanguage().equals(Locale.KOREAN.getLanguage()) ||
        		reqloc.getLanguage().equals(Locale.SIMPLIFIED_CHINESE.getLanguage()) ||
        		reqloc.getLanguage().equals(Locale.TRADITIONAL_CHINESE.getLanguage()) ||
        		reqloc.getLanguage().equals (Locale.JAPANESE.getLanguage()))
    	{
    		out.println("<meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\">");
    	} else {
    		out.println("<meta http-equiv=\"content-type\" content=\"text/html; charset=ISO-8859-1\">");
    	}
    	out.println("<!--(C) Copyright Example Corp. 2003,2004   All Rights Reserved.-->");
    	out.println("<!--US Government Users Restricted Rights - Use, duplication or disclosure-->");
    	out.println("<!--restricted by GSA ADP Schedule Contract with Example Corp.-->");
    } catch (Exception e){
        e.printStackTrace();
         return;
    }  

    // The button label sent by the browser is compared with localized labels, so it matches only
    // if the form was rendered in the same language as this request.
    String buttonValue = request.getParameter(BUTTON_NAME);

    // Update and Create both go to doPostAccountCreate, which checks the button value again.
    if (buttonValue.equals(getString("BUTTON_DEVICE_INFORMATION")))
      {
        doPostDeviceInfo(request, response, out);
      }
    else if (buttonValue.equals(getString("BUTTON_CREATE_ACCOUNT")))
      {
        doPostAccountCreate(request, response, out);
      }
    else if (buttonValue.equals(getString("BUTTON_DELETE_ACCOUNT")))
      {
        doPostAccountDelete(request, response, out);
      }
    else if (buttonValue.equals(getString("BUTTON_UPDATE_ACCOUNT")))
      {
        doPostAccountCreate(request, response, out);
      }
    else if(buttonValue.equals(getString("BUTTON_LOG_REFRESH")))
      {
        doPostAgentLog(request, response, out);
      }
    else if(buttonValue.equals(getString("BUTTON_EVENT_REFRESH")))
      {
        doPostAgentEvent(request, response, out);
      }
    else if (buttonValue.equals(getString("BUTTON_SOFTWARE_INSTALL")))
      {
        doPostSoftwareInstall(request, response, out);
      }
    else if (buttonValue.equals(getString("BUTTON_SOFTWARE_REFRESH")))
      {
        doPostSoftwareRefresh(request, response, out);
      }

    // A button value that matches no label leaves the response with only the meta tag and
    // comments.
    return;
  }


  /////////////////////////////////////////////////////////////////
  // Event management support.
  // No translation needed.
  /////////////////////////////////////////////////////////////////


  private void OSGiEventLogDisplay(PrintWriter out)
  {
    // Starts at the slot before Start, which holds the newest event: after 3 events Start is 3, so
    // slots 2, 1 and 0 print in that order.
    int i = OSGiAgentEventStart + OSGiAgentEventLen - 1;

    // Covers all OSGiAgentEventLen slots exactly once, moving from newest to oldest.
    for(;i >= OSGiAgentEventStart; i--)
      {
        // The modulo wraps the walk back into the array.
        int index = i % OSGiAgentEventLen;
        // Slots still holding "" from OSGiEventLogInit are skipped, so a ring that is not yet full
        // prints only real events.
        if(!OSGiAgentEvents[index].equals(""))
          out.println(OSGiAgentEvents[index]);
      }
  }

  private void OSGiEventLogInit()
  {
    // Empty strings, not nulls, mark unused slots, because OSGiEventLogDisplay calls equals on
    // each slot.
    for(int i = 0; i < OSGiAgentEventLen; i++)
      OSGiAgentEvents[i] = "";
    // Both indices start at slot 0.
    OSGiAgentEventStart = OSGiAgentEventStop = 0;
  }

  private void OSGiEventLogUpdate(String text)
  {
    Date d           = new Date();
    // The same bracketed date prefix as the log page, so both text areas line up alike.
    String timeStamp = "[" + printDate(d) + "] ";

    // regularize the storage area indices
    if(OSGiAgentEventStop == OSGiAgentEventLen)
      OSGiAgentEventStop = 0;

    // Writes into the next slot, overwriting the oldest event once the ring is full.
    OSGiAgentEvents[OSGiAgentEventStop] = timeStamp + text;
    OSGiAgentEventStop++;

    // Start is moved along with Stop, so it always marks the slot after the newest event.
    if(OSGiAgentEventStop == OSGiAgentEventStart) {
          OSGiAgentEventStart++;
          OSGiAgentEventStop++;
    }
    else
        OSGiAgentEventStart++;

    // Wraps Start to 0; after 100 events Start is 0 while Stop stays 100 until the next update
    // resets it.
    if(OSGiAgentEventStart == OSGiAgentEventLen)
        OSGiAgentEventStart = 0;
  }

  // Called by EventService

  public void eventCallBack(OSGiEventObject obj)
  {
    String bundleId;
    String result;
    // The agent delivers plain keyword strings; each known keyword becomes localized event text,
    // and some also switch the status message key.
    String msg = obj.getMessage();
    String chunk = null;

    // The end-of-list event also releases the wait loop in doGetAvailableSoftware.
    if (msg.equals("END_OF_SOFTWARE_SELECTION_LIST"))
      {
        // Read by the waiting doGetAvailableSoftware loop, which polls once a second.
        softwareListFlag = true;
        chunk = getString("END_OF_SOFTWARE_SELECTION_LIST");
        message = "NLS_STATUS_IDLE";
      }

    else if (msg.equals("SESSION_STARTED"))
      {
        chunk = getString("SESSION_STARTED");
        message = "NLS_STATUS_BUSY";
      }

    else if(msg.equals("SESSION_COMPLETE"))
      {
        chunk = getString("SESSION_COMPLETE");
        message = "NLS_STATUS_IDLE";
      }

    else if(msg.equals("PACKAGE_SENT"))
      {
        message = "NLS_STATUS_SENDING";
        chunk = getString("NLS_STATUS_SENDING");
      }

    else if(msg.equals("PACKAGE_RECV"))
      {
        message = "NLS_STATUS_RECEIVING";
        chunk = getString("NLS_STATUS_RECEIVING");
      }

    else if(msg.startsWith("Bundle:"))
      {
        // Expects "Bundle:<id>:<result>", for example "Bundle:12:INSTALLED"; the result part is
        // then used as a resource key.
        StringTokenizer st = new StringTokenizer(msg, ":");

        // Skips the "Bundle" token.
        st.nextToken();

        bundleId = st.nextToken();
        result = st.nextToken();
        // The ID is printed as sent, while the result is translated through getString.
        chunk = getString("BUNDLE") + bundleId + ":" + getString(result);
      } else if (msg.equals("Add/Delete/Replace"))
      {
        chunk = getString("ADD_DELETE_REPLACE");
      } else if(msg.equals("SESSION_ABORTED"))
      {
        chunk = getString("SESSION_ABORTED");
      } else if(msg.equals("COMPLETE"))
      {
        chunk = getString("COMPLETE");
      } else if(msg.equals("REFRESH"))
      {
        chunk = getString("REFRESH");
      }

    else if (msg.startsWith("ERROR_"))
      {
        // Keeps everything after the first underscore, so "ERROR_17" shows the ERROR label
        // followed by "17".
        String code = msg.substring (msg.indexOf ("_") + 1);
        chunk = getString ("ERROR") + " " + code;
      }
    else
      chunk = msg;
    // Every event, including unknown messages passed through as they are, is stored with a
    // timestamp.
    OSGiEventLogUpdate(chunk);
    // Labels here come from the locale of the last request, since a callback has no request of its
    // own.
    log.log(LogService.LOG_DEBUG, "msg: " + getString(message));

    return;
  }

  ///////////////////////////////////////////////////////////////////
  // getBrowserLocale:
  //     Returns locale based on the incoming browser's accept-language
  //     header field. If the header is null, locale is defaulted.
  ///////////////////////////////////////////////////////////////////
  public Locale getBrowserLocale(HttpServletRequest req) {
	
      int     dash = 0;
      Locale  browserLoc           = null;
      String  acceptedLang         = null;
      int     comma;

      // Uses only the first language listed: "en-US,en;q=0.5" is cut at the comma to "en-US".
      acceptedLang = req.getHeader("accept-language");
      if (acceptedLang == null) {
        browserLoc = Locale.getDefault();
      } else {
        // No comma means the whole header is one language tag.
        if ((comma = acceptedLang.indexOf (',')) != -1)
          acceptedLang = acceptedLang.substring (0, comma);
	
        // A tag without "-" gives a language-only locale, so "fr" gives language "fr" with an
        // empty country.
        if ((dash = acceptedLang.indexOf ('-')) == -1)
          browserLoc = new Locale (acceptedLang, "");
        else {
          // Splits at the first dash: "en-US" gives language "en" and country "US".
          browserLoc = new Locale (acceptedLang.substring(0, dash),
                                   acceptedLang.substring(dash + 1));
        }
      }
      return browserLoc;
  }
}
