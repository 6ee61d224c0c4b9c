package com.elronor.tradingengine.transport.ssh.server;

import com.maverick.ssh2.BannerDisplay;

import org.apache.log4j.Logger;

public class SshBannerDisplayHandler implements BannerDisplay {

	private final static Logger logger = Logger.getLogger(SshBannerDisplayHandler.class.getName());

	/**
	 * Constructor
	 */
	public SshBannerDisplayHandler() {
		super();
	}

	/**
	 * Log the banner message presented by the SftpClient at debug level.
	 */
	public void displayBanner(String bannerMsg) {
	    // The banner is only logged at debug level. It is neither shown to anyone nor checked.
	    logger.debug("SftpClient presented banner message: " + bannerMsg);
	}

}
