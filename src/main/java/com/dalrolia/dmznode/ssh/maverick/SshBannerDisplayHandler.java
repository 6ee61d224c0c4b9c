package com.dalrolia.dmznode.ssh.maverick;

import com.maverick.ssh2.BannerDisplay;

import org.apache.log4j.Logger;

/**
 * Logs the banner message presented by the DMZ node.
 */

public class SshBannerDisplayHandler implements BannerDisplay {

    /** Logger */
    private static final Logger logger = Logger.getLogger(SshBannerDisplayHandler.class.getName());

    /**
     * Fired when a banner message is received from the DMZ node.
     * 
     * @param bannerMsg The banner message sent from the DMZ node.
     */
    public void displayBanner(String bannerMsg) {
        // Just log it.
        logger.debug("DMZ node presented banner message: " + bannerMsg);
    }
}
