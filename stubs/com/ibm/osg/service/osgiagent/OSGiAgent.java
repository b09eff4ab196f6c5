/////////////////////////////////////////////////////////////////

// Stand-in for the device-management agent, another bundle that this
// project does not hold. It keeps accounts, device configuration and
// logging settings in memory, runs sessions with the DM server
// stand-in over HTTP, installs the bundles that server offers, sends
// its events to every EventService and logs its steps through the
// LogService. Its first (default) account comes from the launch
// settings osgiagent.AccountID, .UserName, .ClientPW, .ServerPW, .Addr.

/////////////////////////////////////////////////////////////////

package com.ibm.osg.service.osgiagent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;

public class OSGiAgent implements BundleActivator, OSGiAgentService
{
  private static final String[] ACCOUNT_KEYS =
    { "AccountID", "UserName", "ClientPW", "ServerPW", "Addr" };

  BundleContext bc = null;
  Hashtable accounts = new Hashtable();
  Hashtable config = new Hashtable();  // logging parameters
  Hashtable softwareList = new Hashtable();
  Hashtable status = null;
  String defaultAccount = null;
  String tempFileLoc = System.getProperty("java.io.tmpdir");
  boolean pollingEnabled = false;
  String pollingInterval = "01:00";
  String pollingStart = "00:00";
  String pollingEnd = "23:59";

  public void start(BundleContext bc)
  {
    this.bc = bc;
    Hashtable account = new Hashtable();
    for (int i = 0; i < ACCOUNT_KEYS.length; i++)
      account.put(ACCOUNT_KEYS[i], bc.getProperty("osgiagent." + ACCOUNT_KEYS[i]));
    defaultAccount = (String) account.get("AccountID");
    accounts.put(defaultAccount, account);
    setStatus("false", 0);
    bc.registerService(OSGiAgentService.class.getName(), this, null);
  }

  public void stop(BundleContext bc)
  {
  }

  /////////////////////////////////////////////////////////////////
  // Events go to every registered EventService; the log takes the
  // entries at or under the log.threshold level.
  /////////////////////////////////////////////////////////////////

  void sendEvent(String message)
  {
    try
      {
        ServiceReference[] refs =
          bc.getServiceReferences(EventService.class.getName(), null);
        for (int i = 0; refs != null && i < refs.length; i++)
          {
            EventService es = (EventService) bc.getService(refs[i]);
            if (es != null)
              es.eventCallBack(new OSGiEventObject(message));
            bc.ungetService(refs[i]);
          }
      } catch (Exception e)
      {
        log(LogService.LOG_ERROR, "Event " + message + " not sent: " + e);
      }
  }

  void log(int level, String message)
  {
    ServiceReference ref = bc.getServiceReference(LogService.class.getName());
    if (ref == null ||
        level > getConfigPropertiesforLogging("log.threshold", LogService.LOG_WARNING))
      return;
    ((LogService) bc.getService(ref)).log(level, message);
    bc.ungetService(ref);
  }

  void setStatus(String state, int urlCount)
  {
    Hashtable s = new Hashtable();
    s.put("STATE", state);
    s.put("URL_COUNT", "" + urlCount);
    s.put("XFER_COUNT", "0");
    s.put("INSTALL_COUNT", "0");
    s.put("XFER_BYTE_COUNT", "0");
    s.put("XFER_START_TIME", "" + new Date().getTime());
    status = s;
  }

  public Hashtable getAgentStatus()
  {
    return (Hashtable) status.clone();
  }

  /////////////////////////////////////////////////////////////////
  // Accounts.
  /////////////////////////////////////////////////////////////////

  public String getDefaultAccountID()
  {
    return defaultAccount;
  }

  public void setDefaultAccountID(String account)
  {
    defaultAccount = account;
    log(LogService.LOG_INFO, "Default account: " + account);
  }

  public Hashtable getAccountInfo(String account)
  {
    Hashtable data = (Hashtable) accounts.get(account);
    return data == null ? null : (Hashtable) data.clone();
  }

  public void addAccount(String account, Hashtable data)
  {
    accounts.put(account, data.clone());
    log(LogService.LOG_INFO, "Account saved: " + account);
  }

  public void deleteAccount(String account)
  {
    accounts.remove(account);
    log(LogService.LOG_INFO, "Account deleted: " + account);
  }

  public Vector getAccounts()
  {
    Vector v = new Vector(accounts.keySet());
    Collections.sort(v);
    return v;
  }

  /////////////////////////////////////////////////////////////////
  // Device configuration.
  /////////////////////////////////////////////////////////////////

  public Hashtable getDeviceInfo()
  {
    Hashtable info = new Hashtable();
    info.put("DevId", bc.getProperty(Constants.FRAMEWORK_UUID));
    info.put("Mod", System.getProperty("os.name") + " "
             + System.getProperty("os.arch"));
    return info;
  }

  public String getTempFileLoc()
  {
    return tempFileLoc;
  }

  public void setTempFileLoc(String dir)
  {
    tempFileLoc = dir;
    log(LogService.LOG_INFO, "Temporary file folder: " + dir);
  }

  public boolean getPollingEnabled()
  {
    return pollingEnabled;
  }

  public void setPollingEnabled(boolean enabled)
  {
    pollingEnabled = enabled;
    log(LogService.LOG_INFO, "Polling enabled: " + enabled + ", every "
        + pollingInterval + " from " + pollingStart + " to " + pollingEnd);
  }

  public String getPollingInterval()
  {
    return pollingInterval;
  }

  public void setPollingInterval(String interval)
  {
    pollingInterval = interval;
  }

  public String getPollingStartTime()
  {
    return pollingStart;
  }

  public void setPollingStartTime(String time)
  {
    pollingStart = time;
  }

  public String getPollingEndTime()
  {
    return pollingEnd;
  }

  public void setPollingEndTime(String time)
  {
    pollingEnd = time;
  }

  public int getConfigPropertiesforLogging(String parm, int dflt)
  {
    Integer value = (Integer) config.get(parm);
    return value == null ? dflt : value.intValue();
  }

  public void setConfigPropertiesforLogging(String parm, int value)
  {
    config.put(parm, Integer.valueOf(value));
    log(LogService.LOG_INFO, "Logging parameter " + parm + ": " + value);
  }

  /////////////////////////////////////////////////////////////////
  // The management server: a session, the software list and the
  // bundles, all at the account's address.
  /////////////////////////////////////////////////////////////////

  String address(String account)
  {
    return (String) ((Hashtable) accounts.get(account)).get("Addr");
  }

  public void connectToManagementServer(final String account)
  {
    final String addr = address(account);
    setStatus("true", 0);
    new Thread()
    {
      public void run()
      {
        try
          {
            log(LogService.LOG_INFO, "Session with " + addr);
            HttpURLConnection c = (HttpURLConnection) new URL(addr).openConnection();
            c.setDoOutput(true);
            c.connect();
            sendEvent("SESSION_STARTED");
            Properties pkg = new Properties();
            pkg.putAll(getDeviceInfo());
            pkg.put("AccountID", account);
            OutputStream out = c.getOutputStream();
            pkg.store(out, null);
            out.close();
            sendEvent("PACKAGE_SENT");
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
              {
                log(LogService.LOG_WARNING, "Server answered " + c.getResponseCode());
                sendEvent("ERROR_" + c.getResponseCode());
                return;
              }
            c.getInputStream().readAllBytes();
            sendEvent("PACKAGE_RECV");
            log(LogService.LOG_INFO, "Session complete");
            sendEvent("SESSION_COMPLETE");
          } catch (IOException e)
          {
            log(LogService.LOG_ERROR, "Session aborted: " + e);
            sendEvent("SESSION_ABORTED");
          } finally
          {
            setStatus("false", 0);
          }
      }
    }.start();
  }

  public void requestSoftwareList(String account)
  {
    final String addr = address(account);
    new Thread()
    {
      public void run()
      {
        try
          {
            Properties list = new Properties();
            InputStream in = new URL(addr + "?list").openStream();
            list.load(in);
            in.close();
            softwareList = new Hashtable(list);
            log(LogService.LOG_INFO, "Software list: " + list.size() + " bundles");
            sendEvent("END_OF_SOFTWARE_SELECTION_LIST");
          } catch (IOException e)
          {
            log(LogService.LOG_ERROR, "Software list not received: " + e);
            sendEvent("SESSION_ABORTED");
          }
      }
    }.start();
  }

  public Hashtable getSoftwareList()
  {
    return softwareList;
  }

  public void installBundle(String account, String id) throws BundleException
  {
    setStatus("true", 1);
    File file = new File(tempFileLoc, id);
    try
      {
        InputStream in = new URL(address(account) + "?jar=" + id).openStream();
        OutputStream out = new FileOutputStream(file);
        byte[] buf = new byte[4096];
        long bytes = 0;
        for (int n; (n = in.read(buf)) > 0; )
          {
            out.write(buf, 0, n);
            status.put("XFER_BYTE_COUNT", "" + (bytes += n));
          }
        out.close();
        in.close();
        status.put("XFER_COUNT", "1");
        Bundle bundle = bc.installBundle(file.toURI().toString());
        bundle.start();
        status.put("INSTALL_COUNT", "1");
        log(LogService.LOG_INFO, "Bundle installed and started: " + id);
        sendEvent("Bundle:" + id + ":COMPLETE");
      } catch (Exception e)
      {
        log(LogService.LOG_ERROR, "Bundle " + id + " not installed: " + e);
        sendEvent("Bundle:" + id + ":1201");
        throw new BundleException(id + ": " + e, e);
      } finally
      {
        setStatus("false", 0);
      }
  }
}
