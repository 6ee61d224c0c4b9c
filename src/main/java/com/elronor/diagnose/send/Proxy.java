package com.elronor.diagnose.send;

import com.dalrolia.util.StringUtil;
import com.elronor.util.ConsoleUtil;

import java.net.InetSocketAddress;

import org.apache.log4j.Logger;

/**
 * Wrapper class that encapsulates a proxy.
 */
public class Proxy {
    /* Logger */
    private static final Logger logger = Logger.getLogger(
        "com.elronor.diagnose.send.Proxy");

    /* Proxy user name */
    private String user;

    /* Password */
    private String pw;

    /* Proxy address */
    private InetSocketAddress address;


    /**
     * Constructor
     * 
     * @param address
     * @param user
     * @param pw
     */
    public Proxy(InetSocketAddress address, String user, String pw) {
        this.address = address;
        this.user = user;
        this.pw = pw;
    }


    /**
     * Hidden constructor
     */
    private Proxy() {
    }

    /**
     * Prompts user to enter desired information.
     *
     * @return null if the user chose not to use a proxy
     */
    public static Proxy wizard() {
        // The private constructor leaves address, user and pw null until prompt() fills them. A
        // Proxy whose prompt returned false is dropped, so wizard() never hands out one with a
        // null address.
        Proxy proxy = new Proxy();
        if (!proxy.prompt()) {
            return null;
        }
        return proxy;
    }

    /** 
     * Getter for entire address
     */
    public InetSocketAddress getAddress() {
        return this.address;
    }

    /**
     * Getter for user
     */
    public String getUser() {
        return user;
    }


    /**
     * Getter for pw
     */
    public String getPw() {
        return pw;
    }


    /**
     * Prompts user to enter desired information.
     * 
     * @return false means user chose not to use a proxy
     */
    private boolean prompt() {
        String title = StringUtil.center(" PROXY WIZARD ", 79, "-");
        wrt(title);
        wrt("This tool does not automatically use the proxy information from CI5.");
        wrt("If you have an outbound proxy, enter its details here (for this session only).");

        // prompt for whether to use a proxy, then for host and port
        boolean useProxy = ConsoleUtil.promptBool("Do you want to use a proxy?", true);
        // Declining here returns before the host prompt, which leaves address null; wizard() then
        // returns null.
        if (!useProxy) {
            return false;
        }
        String host = ConsoleUtil.prompt("Enter proxy host");
        int port = ConsoleUtil.promptInt("Enter proxy port", 8080);
        // InetSocketAddress tries to resolve the host right away, and it throws
        // IllegalArgumentException for a port outside 0..65535.
        this.address = new InetSocketAddress(host, port);

        //Proxy userid
        user = ConsoleUtil.prompt("Enter proxy user (n or blank for none)");
        // An empty answer or "n" is stored as null rather than as that literal text, and SendHttp
        // passes it on as the proxy user.
        if ("".equals(user) || "n".equals(user)) {
            user = null;
        }

        //Proxy password
        pw = ConsoleUtil.prompt("Enter proxy password (n or blank for none)");
        // The password follows the same rule: an empty answer or "n" becomes null.
        if ("".equals(pw) || "n".equals(pw)) {
            pw = null;
        }
    
        return true;
    }

    /**
     * Writes to both log4j DEBUG and console
     */
    private static void wrt(String msg) {
        ConsoleUtil.writeln(msg);
        logger.debug(msg);
    }

}
