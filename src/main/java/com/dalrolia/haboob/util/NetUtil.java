/*
 * Works out this host's network identity from system properties and picks the address that servers
 * bind to. Where a property is missing, each value falls back to one derived from the local host's
 * address. A lazily created, synchronized singleton runs init once, which sets the machine, short,
 * long and network names in that order, because each fallback reads a name set earlier. Callers
 * read these names, resolve the network name to an address or IP string, and ask getBindAddress
 * where to listen. resetInstance drops the cached instance, so the next access re-reads the
 * properties.
 */
package com.dalrolia.haboob.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Enumeration;

import org.apache.log4j.Logger;

public class NetUtil {

    // Fields

    private static final Logger logger = Logger.getLogger("com.dalrolia.haboob.util.NetUtil");
    protected static final String MACHINE_NAME_DESC = "Machine name (from \"uname -n\" in UNIX, or %COMPUTERNAME% in Windows): ";
    protected static final String LONG_NAME_DESC = "Long network name (includes domain suffix, if any): ";
    protected static final String SHORT_NAME_DESC = "Short network name (does not include domain suffix): ";
    protected static final String NETWORK_NAME_DESC = "Network name (used for internode connections; normally equals short name unless cluster spans multiple domains): ";
    /**
     * System property keys read once during init; an absent or blank value makes the matching name
     * fall back to a derived default.
     */
    public static final String MACHINE_NAME_PROP = "dalrolia.network.machineName";
    public static final String LONG_NETWORK_NAME_PROP = "dalrolia.network.longName";
    public static final String SHORT_NETWORK_NAME_PROP = "dalrolia.network.shortName";
    public static final String NETWORK_NAME_PROP = "dalrolia.network.name";
    /**
     * Parsed with Boolean.parseBoolean, so an absent property counts as true, and any value other
     * than a case-insensitive "true" turns it off.
     */
    public static final String BIND_TO_ALL = "dalrolia.network.bindToAll";

    private static NetUtil instance;

    /**
     * Set by init; each is non-null afterwards, because every fallback chain ends at machineName,
     * which itself ends at the local host name or "localhost".
     */
    protected String machineName;
    protected String longNetworkName;
    protected String shortNetworkName;
    protected String networkName;
    protected boolean bindToAll = true;

    // Methods

    /**
     * Singleton access method.
     */
    public static synchronized NetUtil getInstance() {
        // Synchronized together with resetInstance, so a reset and a lookup cannot interleave; the
        // first call pays for the name lookups done in init.
        if (instance == null) {
            instance = new NetUtil();
        }
        return instance;
    }

    /**
     * The next getInstance builds a fresh instance that re-reads the system properties; references
     * already handed out keep their old values.
     */
    public static synchronized void resetInstance() {
        instance = null;
    }

    // Constructors

    protected NetUtil() {
        init();
    }

    protected void init() {
        // Order matters: the short name falls back to the machine name, while the long and network
        // names fall back to the short name, so each must be set before the names that copy it.
        initMachineName();
        initShortNetworkName();
        initLongNetworkName();
        initNetworkName();
        initBindToAll();

        // Interfaces are enumerated only when debug output would be kept, and are then logged
        // without echoing to the console.
        if (logger.isDebugEnabled()) {
            logNetworkInterfaces(false);
        }
    }

    protected void initBindToAll() {
        bindToAll = Boolean.parseBoolean(System.getProperty(BIND_TO_ALL, "true"));
    }

    private void initMachineName() {
        // Prefer the configured system property; otherwise fall back to the
        // local host name, or "localhost" if that cannot be determined.
        machineName = getProp(MACHINE_NAME_PROP);
        if (machineName == null) {
            InetAddress inetAddress = getInetAddress();
            // For example, with no properties set and getLocalHost failing, this becomes
            // "localhost", and through the fallbacks so do the short, long and network names.
            machineName = inetAddress == null ? "localhost" : inetAddress.getHostName();
        }
        logger.debug(MACHINE_NAME_DESC + machineName);
    }

    private void initShortNetworkName() {
        shortNetworkName = getProp(SHORT_NETWORK_NAME_PROP);
        if (shortNetworkName == null) {
            shortNetworkName = machineName;
        }
        logger.debug(SHORT_NAME_DESC + shortNetworkName);
    }

    private void initLongNetworkName() {
        longNetworkName = getProp(LONG_NETWORK_NAME_PROP);
        if (longNetworkName == null) {
            InetAddress inetAddress = getInetAddress();
            if (inetAddress == null) {
                longNetworkName = shortNetworkName;
            } else {
                longNetworkName = inetAddress.getCanonicalHostName();
                // -- The following code catches a situation where the network has not
                //    been properly configured in the OS (eg. by adding IP address, default
                //    gateway, and static routes to /etc/sysconfig/network-scripts/ifcfg-eth0
                //    on Linux).
                if (isRawIp(longNetworkName)) {
                    logger.debug("Since InetAddress.getInetAddress().getCanonicalHostName() "
                            + "returned a raw IP address; using shortNetworkName as "
                            + "longNetworkName; make sure your machine's network configuration "
                            + "is correct");
                    longNetworkName = shortNetworkName;
                }
            }
        }
        logger.debug(LONG_NAME_DESC + longNetworkName);
    }

    public String getMachineName() {
        return machineName;
    }

    public String getShortNetworkName() {
        return shortNetworkName;
    }

    public String getLongNetworkName() {
        return longNetworkName;
    }

    public String getNetworkName() {
        return networkName;
    }

    public static boolean isRawIp(String host) {
        if (host == null) return false;
        host = host.trim();
        if (host.equals("")) return false;
        for (int i = 0; i < host.length(); i ++) {
            char c = host.charAt(i);
            if (c != '.' && !Character.isDigit(c)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the literal "<unknown>" instead of throwing when the network name does not resolve,
     * so log and toString text can use it directly.
     */
    public String getIpForNetworkName() {
        try {
            InetAddress inetAddress = getInetAddressForNetworkName();
            return inetAddress.getHostAddress();
        } catch (UnknownHostException e) {
            return "<unknown>";
        }
    }

    /**
     * Logs before rethrowing, so callers that swallow the exception, such as getIpForNetworkName
     * and getBindAddress, still leave an error in the log.
     */
    public InetAddress getInetAddressForNetworkName() throws UnknownHostException {
        try {
            return InetAddress.getByName(networkName);
        } catch (UnknownHostException e) {
            logger.error("Unable to determine network interface corresponding to "
                    + "network name \"" + networkName + "\"");
            throw e;
        }
    }

    private void initNetworkName() {
        networkName = getProp(NETWORK_NAME_PROP);
        if (networkName == null) {
            networkName = shortNetworkName;
        }
        // The address lookup inside this message runs whatever the log level is, because the
        // string is built before logger.debug checks whether debug is enabled.
        logger.debug(NETWORK_NAME_DESC + networkName + " ("
            + getIpForNetworkName() + ")");
    }

    /**
     * Returns the trimmed value, or null for both an absent and a blank property after logging a
     * warning; for example, "  host1 " becomes "host1" and "   " becomes null.
     */
    private String getProp(String name) {
        String value = System.getProperty(name);
        if (value == null) {

            // Instead of throwing an exception, log a warning, and use the default
            // value, which is derived elsewhere in this class.

            logger.warn("System property missing: " + name + "; default will be used");
            return null;
        }
        value = value.trim();
        if (value.equals("")) {

            // Instead of throwing an exception, log a warning, and use the default
            // value, which is derived elsewhere in this class.

            logger.warn("System property was empty: " + name + "; default will be used");
            return null;
        }
        return value;
    }

    private InetAddress getInetAddress() {
        try {
            return InetAddress.getLocalHost();
        } catch (UnknownHostException e) {
            logger.warn("InetAddress.getLocalHost() failed; check the network configuration "
                    + "for your machine; " + e.toString());
            return null;
        }
    }

    /**
     * Writes to the log at debug level, or at warn for failures, and repeats each line on standard
     * output when writeToConsole is set; a failure to enumerate ends the listing early.
     */
    protected void logNetworkInterfaces(boolean writeToConsole) {
        String msg = "Finding network interfaces on: " + machineName + "...";
        logger.debug(msg);
        if (writeToConsole) {
            System.out.println(msg);
        }
        Enumeration networkInterfaces;
        int i;
        try {
            networkInterfaces = NetworkInterface.getNetworkInterfaces();
            // i counts the interfaces seen, so a null or empty enumeration leaves it at 0 and
            // leads to the warning below.
            i = 0;
        } catch (Throwable t) {
            msg = "Error getting list of local network interfaces from "
                    + "NetworkInterface.getNetworkInterfaces: " + t.toString();
            logger.warn(msg);
            if (writeToConsole) {
                System.out.println(msg);
            }
            return;
        }
        while (networkInterfaces != null && networkInterfaces.hasMoreElements()) {
            i ++;
            NetworkInterface networkInterface =
                    (NetworkInterface) networkInterfaces.nextElement();
            msg = "Network interface " + i + ": " + networkInterface.getDisplayName();
            logger.debug(msg);
            if (writeToConsole) {
                System.out.println(msg);
            }
            logInetAddressesForNetworkInterface(networkInterface, writeToConsole);
        }
        if (i == 0) {
            msg = "No network interfaces found!";
            logger.warn(msg);
            if (writeToConsole) {
                System.out.println(msg);
            }
        }
    }

    private void logInetAddressesForNetworkInterface(
            NetworkInterface networkInterface, boolean writeToConsole) {

        Enumeration inetAddresses = networkInterface.getInetAddresses();
        int i = 0;
        while (inetAddresses != null && inetAddresses.hasMoreElements()) {
            i ++;
            InetAddress inetAddress = (InetAddress) inetAddresses.nextElement();
            String msg = "  IP address " + i + ": " + inetAddress.toString();
            logger.debug(msg);
            if (writeToConsole) {
                System.out.println(msg);
            }
        }
        // An interface without addresses is logged at debug level, unlike a host with no
        // interfaces, which logs a warning.
        if (i == 0) {
            String msg = "  Did not find any internet addresses bound to "
                    + "network interface: " + networkInterface.getDisplayName();
            logger.debug(msg);
            if (writeToConsole) {
                System.out.println(msg);
            }
        }
    }

    /**
     * @return The TCP/IP address to bind servers to, or <code>null</code>
     * to bind to all local IP addresses.
     */
    public InetAddress getBindAddress() {
        try {
            // Null tells servers to bind to every local address, so both bindToAll and a failed
            // lookup of the network name end in the same wildcard binding.
            return isBindToAll() ? null : getInetAddressForNetworkName();
        } catch (UnknownHostException e) {
            logger.error("Due to the following error, servers will bind to all "
                + "local IP addresses rather than only the address associated "
                + "with network name \"" + networkName + "\": " + e.toString());
            return null;
        }
    }

    public boolean isBindToAll() {
        return bindToAll;
    }

    /**
     * @param hostName A network host name which may contain a domain name
     * and/or an IP address. Can be the result of
     * <code>InetAddress.getCanonicalHostName()</code>, or read from the machine
     * name, or a domain specifier in some form.
     * @return For a domain name, returns the host name up to its first dot;
     * eg. an argument of <code>"myhost.sales.example"</code>
     * would yield a return value of <code>"myhost"</code>.
     */
    public static String stripDomainSuffix(String hostName) {
        // Cuts at the first dot only; a name with no dot comes back unchanged, and a leading dot
        // gives an empty string.
        if (hostName == null) return null;
        int firstDotPos = hostName.indexOf('.');
        if (firstDotPos == -1) {
            return hostName;
        } else {
            return hostName.substring(0, firstDotPos);
        }
    }

    public void logNetInfo() {
        logger.info(toString());
    }

    @Override
    public String toString() {
        // The short name is listed only when it differs from the network name, and each call
        // repeats the address lookup through getIpForNetworkName.
        String shortNameLine = networkName.equals(shortNetworkName) ? ""
                : ", short name=" + shortNetworkName;
        return "Network name: " + networkName + " (" + getIpForNetworkName()
                +  ")" + shortNameLine + ", long name=" + longNetworkName
                + ", machine name=" + machineName;
    }
}
