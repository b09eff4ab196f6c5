/*
 * Gathers shared values for the agent in one place: a media type, service registration strings,
 * property key names, SyncML node paths, log severity labels, status codes, configuration
 * parameter names and an error code. The fields are static but not final, so they are shared
 * run-time values rather than compile-time constants, and any reassignment is seen by every
 * reader.
 */
package com.ibm.osg.servlet.osgiagentservlet;

public class OSGiAgentConstants {

    private static final String copyrightString = Copyright.IBM_COPYRIGHT_SHORT;

    /**
     * Standard MIME type for plain text.
     */
    public static String textplain = "text/plain";
    public static String SERVICE_VENDOR = "ExampleCo";
    public static String SERVICE_DESCRIPTION = "OSGi Service Platform - Release 2";
    public static String SERVLET_KEY = "OSGiAgentServlet";
    public static String AGENT_KEY = "OSGiAgent";
    public static String PID = "OSGiAgent";
    /**
     * Each key name from here through keyBundleID holds the field name without its "key" prefix,
     * e.g. keyAddrType is "AddrType".
     */
    public static String keyAddr = "Addr";
    public static String keyAddrType = "AddrType";
    public static String keyPortNbr = "PortNbr";
    public static String keyConRef = "ConRef";
    public static String keyAccountID = "AccountID";
    public static String keyServerPW = "ServerPW";
    public static String keyServerNonce = "ServerNonce";
    public static String keyUserName = "UserName";
    public static String keyClientPW = "ClientPW";
    public static String keyClientNonce = "ClientNonce";
    public static String keyAuthPref = "AuthPref";
    public static String keyName = "Name";
    public static String keyKeyRing = "KeyRing";
    public static String keyKeyRingPassword = "KeyRingPassword";
    public static String keyDevId = "DevId";
    public static String keyMan = "Man";
    public static String keyMod = "Mod";
    public static String keyDmV = "DmV";
    public static String keyLang = "Lang";
    public static String keyInterp = "Interp";
    public static String keyTempFileLoc = "TempFileLoc";
    public static String keyCopiedUrl = "CopiedUrl";
    public static String keyDefaultAccountID = "DefaultAccountID";
    public static String keyPollingEnabled = "PollingEnabled";
    public static String keyPollingStart = "PollingStart";
    public static String keyPollingEnd = "PollingEnd";
    public static String keyPollingInterval = "PollingInterval";
    public static String keyPollingIntervalSeconds = "PollingIntervalSeconds";
    public static String keyPanelTimeout = "PanelTimeout";
    public static String keyLogSize = "LogSize";
    public static String keyLogThreshold = "LogThreshold";
    public static String keyAllowAddress = "AllowAddress";
    public static String keyBundleID = "BundleID";
    /**
     * Node paths use the "./" relative form for the OSGi and Inventory subtrees.
     */
    public static String syncml_OSGI_nodename = "./OSGi";

    public static String syncml_INVENTORY_nodename = "./Inventory";

    /**
     * Ordered error, warning, info, debug. Since LogService levels run 1 to 4 in that order, level
     * n matches index n - 1, e.g. LOG_WARNING (2) gives "Log_Warning".
     */
    public static String[] LOG_SEVERITY_LEVEL = {
        "Log_Error", "Log_Warning", "Log_Info", "Log_Debug"
    };

    /**
     * Status codes are consecutive ints starting at zero.
     */
    public static int STATUS_REFRESH = 0;
    public static int STATUS_CHECKING_FOR_JOBS = 1;
    public static int STATUS_INSTALLING = 2;

    // configuration parameters
    public static String PARM_LOG_SIZE = "log.size";
    /**
     * Configuration parameter names use dotted lowercase, unlike the capitalised key names above.
     */
    public static String PARM_LOG_THRESHOLD = "log.threshold";

    // error codes
    public static String AGENT_ERROR_1201 = "1201";

}
