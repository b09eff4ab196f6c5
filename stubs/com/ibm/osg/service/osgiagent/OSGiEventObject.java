// Stand-in for the agent's API: the agent is another bundle, outside this project.
package com.ibm.osg.service.osgiagent;

/**
 * One event the agent sends, such as SESSION_STARTED or Bundle:<id>:<result>.
 */
public class OSGiEventObject
{
  private String message;

  public OSGiEventObject(String message)
  {
    this.message = message;
  }

  public String getMessage()
  {
    return message;
  }
}
