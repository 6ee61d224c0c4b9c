/*
 * Holds shared constants for the SSH server: default ports, limits, user namespaces, host key type
 * values, default key names and lengths, and a filename filter that hides reserved names.
 */
package com.elronor.tradingengine.transport.ssh.server;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.List;

public class SshServerConstants
{
    public static final int DEFAULT_TRADING_PORT = 4022;

    public static final int DEFAULT_INTEGRATION_PORT = 5022;

    public static final int MAX_CONNECTIONS = 500;

    public static final int MAX_AUTHENTICATIONS = 3;

    /**
     * 5 * 60 gives 300 seconds.
     */
    public static final int DEFAULT_SESSION_TIMEOUT_SECS = 5 * 60;

    public static final String USER_NAMESPACE_TRADING = "trading";

    public static final String USER_NAMESPACE_INTEGRATION = "integration";

    /**
     * The default namespace is the trading namespace.
     */
    public static final String DEFAULT_NAMESPACE = USER_NAMESPACE_TRADING;

    public static final int MAX_NAMESPACE_LEN = 50;
    
    public static final boolean DEFAULT_PASSWORD_AUTHENTICATION = false;

    public static final boolean DEFAULT_PUBLIC_KEY_AUTHENTICATION = false;
    
    public static final boolean DEFAULT_HOST_BASED_AUTHENTICATION = false;

    public static final String DEFAULT_KEY_TYPE = "default";
    
    /**
     * SshServer compares its RSA and DSA key type settings with this value to skip loading or
     * generating that key.
     */
    public static final String NONE_KEY_TYPE = "none";

    public static final String NEW_KEY_TYPE = "new";
    
    public static final String IMPORT_KEY_TYPE = "import";

    public static final String DEFAULT_RSA_KEY_NAME = "ssh_host_rsa_key";

    public static final String DEFAULT_DSA_KEY_NAME = "ssh_host_dsa_key";
    
    public static final int DEFAULT_RSA_KEY_LENGTH = 2048;
    
    public static final int DEFAULT_DSA_KEY_LENGTH = 1024;

    public static final String NEW_RSA_KEY = "New RSA Key";
    
    public static final String NEW_DSA_KEY = "New DSA Key";

    /**
     * The list returned by Arrays.asList has a fixed size.
     */
    public static final List<String> HIDDEN_NAMES = Arrays.asList(new String[]
    { ".working", ".ssh" });

    /**
     * Rejects a name only on an exact, case-sensitive match with HIDDEN_NAMES. For example, ".ssh"
     * is rejected and ".SSH" is accepted; the directory argument is ignored.
     */
    public static final FilenameFilter HIDDEN_NAMES_FILTER = new FilenameFilter()
    {
        public boolean accept(File dir, String name)
        {
            return !HIDDEN_NAMES.contains(name);
        }
    };
}
