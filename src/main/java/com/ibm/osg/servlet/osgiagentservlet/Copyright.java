package com.ibm.osg.servlet.osgiagentservlet;

/**
 * Other classes embed this text by copying IBM_COPYRIGHT_SHORT into a private constant of their
 * own.
 */
public class Copyright {

    public final static String IBM_COPYRIGHT_SHORT =
	"\n\n" +
	"(C) Copyright ExampleCo 2003,2004.\n\n";

    public final static String IBM_COPYRIGHT_LONG =
	"\n\n" +
	"Licensed Materials - Property of ExampleCo\n" +
	"5724-B07, 5724-D48\n" +
	"Package: com.ibm.osg.servlet.osgiagentservlet\n" +
	"(C) Copyright ExampleCo 2003,2004. All Rights Reserved.\n" +
	"US Government Users Restricted Rights - Use, duplication or\n" +
	"disclosure restricted by GSA ADP Schedule Contract with ExampleCo.\n" +
	"\n";
}
