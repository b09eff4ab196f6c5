// Stand-in for the agent's API: the agent is another bundle, outside this project.
package com.ibm.osg.service.osgiagent;

/**
 * A service that the agent hands each of its events to.
 */
public interface EventService
{
  public void eventCallBack(OSGiEventObject obj);
}
