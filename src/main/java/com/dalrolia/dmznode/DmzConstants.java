/*
 * Gathers the fixed values used by the DMZ node code. These include file and directory names for
 * keys, certificates, passwords and configuration, the distinguished names used for XSR
 * certificates, and the XSR port layout. Timeouts and periods are given in milliseconds and the CA
 * key size in bits. Package-private arrays list the core library jars, some by exact file name and
 * some by name prefix.
 */
package com.dalrolia.dmznode;

public class DmzConstants {

    // Miscellaneous
    public static final String DMZ_NODE = "dmzNode";
    /**
     * The names in this group are bare file and directory names; callers decide which root
     * directory they are resolved against.
     */
    public static final String DMZ_NODE_AGENT_KEY_FILENAME = "dmz_ssh_client_rsa_key";
    public static final String DMZ_NODE_CONFIG_INFO_DIRNAME = "dmzNodeConfigInfo";
    public static final String DMZ_NODE_HOST_AND_PORT_FILENAME = "dmzNodeHostAndPort.txt";

    // Authentication
    public static final String XSR_MA_P12_FILENAME = "SecureRelayMasterAgent.p12";
    public static final String XSR_MA_DISTINGUISHED_NAME = "MA";
    public static final String PASSWORD_FILENAME = "DefaultPwd.dat";

    // Authorization
    public static final String XSR_RA_P12_FILENAME = "SecureRelayRouterAgent.p12";
    public static final String XSR_RA_DISTINGUISHED_NAME = "RA";
    public static final String XSR_PEM_FILENAME = "SecureRelayCA.pem";
    public static final String XSR_CA_KEYSTORE = "CAStore.cks";
    public static final String XSR_CA_DISTINGUISHED_NAME = "CA";

    // Configuration
    public static final String XSR_CONFIG_FILENAME = "configuration.xml";

    // Allowable range of ports over which the XSR will multiplex data connections
    public static final int XSR_MIN_MPX_PORT = 6811;
    public static final int XSR_MAX_MPX_PORT = 6820;
    /**
     * At 6821, the control port is one above XSR_MAX_MPX_PORT, so it falls outside the 6811 to
     * 6820 multiplex range.
     */
    public static final int XSR_CONTROL_PORT = 6821;

    // Number of data connections over which the XSR multiplexes logical connections
    public static final int XSR_NB_DATA_CONNECTIONS = 1;

    // The CA Key Size in bits
    public static final int XSR_CA_KEYSIZE = 2048;

    public static final String DMZ_NODE_LICENSE_KEY = "DMZNodes";
    /**
     * DmzConfig.getU returns this value, as DmzConfig copies it into its name field.
     */
    public static final String DMZ_NODE_U = "dmznode";
    /**
     * Read once into DmzConfig's timeout field, so changing it here changes getSyncFwdTimeoutSecs.
     */
    public static final int SYNC_FWD_TIMEOUT_SECS = 45;

    /**
     * The IPv4 wildcard address, which stands for all local interfaces rather than one host.
     */
    public static final String DMZ_NODE_EXTERNAL_HOST = "0.0.0.0";

    public static final int AGENT_MAX_FAILED_RANDOM_PORTS = 50;
    /**
     * 10 * 1000 = 10,000 ms, and the int type suits APIs that take int timeouts.
     */
    public static final int CONNECT_TIMEOUT_MILLIS = 10 * 1000;   // 10 secs
    public static final long PERIODIC_CONNECT_MILLIS = 10 * 1000;   // 10 secs
    /**
     * 1 * 60 * 1000 = 60,000 ms; the factor of 1 gives the count in minutes.
     */
    public static final long DMZ_NODE_IDLE_KEY_EXCHANGE_MILLIS = 1 * 60 * 1000;   // 1 min
    /**
     * 10 * 60 * 1000 = 600,000 ms, which is ten times the idle key exchange period.
     */
    public static final long DMZ_NODE_CONNECT_ERROR_MILLIS = 10 * 60 * 1000;   // 10 mins
    public static final String INST_ROOT_DIR = "dalrolia/dmzNode";

    public static final String DMZ_NODE_FILENAME_PREFIX = "dmzNode.";

    public static final int XSR_MA_DEFAULT_HEARTBEAT_PERIOD = 60000;    // 60 seconds
    /**
     * The 30,000 ms round-trip limit is half the 60,000 ms heartbeat period.
     */
    public static final int XSR_MA_DEFAULT_HEARTBEAT_MAX_ROUNDTRIP = 30000;   // 30 seconds

    /**
     * The array references are final, but the elements can still be reassigned by code in this
     * package.
     */
    static final String CORELIB_JARS[] = new String[]{"iaik_jce.jar", "xercesImpl.jar", "activation.jar", "javax.mail.jar"};

    /**
     * These entries are prefixes, so any jar whose name starts with them matches, whatever version
     * suffix follows.
     */
    static final String CORELIB_JAR_PREFIXES[] = new String[]{"log4j-", "xalan-"};

    static final String CORELIB_ENTRUST_JARS[] = new String[]{"entbase.jar", "entcapi.jar", "entmisc.jar", "entp5.jar", "entp7.jar", "entp11.jar", "entp12.jar", "entroaming.jar", "entssl.jar", "entuser.jar"};

    static final String CORELIB_XSR_INTEGRATION_JAR_PREFIXES[] = new String[]{"dalrolia-synchrony-ssh-", "args4j-"};

}
