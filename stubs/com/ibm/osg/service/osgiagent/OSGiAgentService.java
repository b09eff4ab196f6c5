// Stand-in for the agent's API: the agent is another bundle, outside this project.
package com.ibm.osg.service.osgiagent;

import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.BundleException;

/**
 * The service the agent registers, with the members its control panel calls.
 */
public interface OSGiAgentService
{
  public String getDefaultAccountID();
  public void setDefaultAccountID(String account);
  /** A copy of the account's data, or null when there is no such account. */
  public Hashtable getAccountInfo(String account);
  /** Adds the account, or replaces the one of that name. */
  public void addAccount(String account, Hashtable data);
  public void deleteAccount(String account);
  public Vector getAccounts();
  /** Keys DevId and Mod. */
  public Hashtable getDeviceInfo();

  public String getTempFileLoc();
  public void setTempFileLoc(String dir);
  public boolean getPollingEnabled();
  public void setPollingEnabled(boolean enabled);
  /** Times are "HH:MM". */
  public String getPollingInterval();
  public void setPollingInterval(String interval);
  public String getPollingStartTime();
  public void setPollingStartTime(String time);
  public String getPollingEndTime();
  public void setPollingEndTime(String time);
  /** parm is log.size or log.threshold; dflt is returned until it is set. */
  public int getConfigPropertiesforLogging(String parm, int dflt);
  public void setConfigPropertiesforLogging(String parm, int value);

  /** Runs a session with the account's server on its own thread. */
  public void connectToManagementServer(String account) throws Exception;
  /** Returns at once; END_OF_SOFTWARE_SELECTION_LIST follows when the list is in. */
  public void requestSoftwareList(String account) throws Exception;
  /** id -> "Name - Version". */
  public Hashtable getSoftwareList();
  /** Downloads the bundle from the account's server, installs and starts it. */
  public void installBundle(String account, String id) throws BundleException;
  /** STATE "false" when idle; "true" with the transfer counts while working. */
  public Hashtable getAgentStatus();
}
