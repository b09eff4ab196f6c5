package com.ibm.osg.service.osgiagent;

/**
 * Stand-in for the agent's API (the agent is another bundle): a service that the agent
 * hands each of its events to.
 */
public interface EventService
{
  public void eventCallBack(OSGiEventObject obj);
}
