/*
 * The Host lives from a class's first test to its last, so tests within a class share agent state.
 */
package com.ibm.osg.servlet.osgiagentservlet;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/** Each test class below gets a framework of its own. */
public abstract class InFramework
{
  static Host host;

  @BeforeClass
  public static void start() throws Exception
  {
    host = new Host();
  }

  @AfterClass
  public static void stop() throws Exception
  {
    host.stop();
  }
}
