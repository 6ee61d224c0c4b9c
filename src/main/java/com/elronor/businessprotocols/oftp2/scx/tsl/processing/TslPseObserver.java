/*
 * Checks that each notification comes from a PSE with one of two known string arguments and throws
 * IllegalArgumentException otherwise. It then acts only on deletion, removing the TslUser instance
 * keyed by the string form of the PSE id.
 */
package com.elronor.businessprotocols.oftp2.scx.tsl.processing;

import com.elronor.crossworks.certmgmt.PSE;

import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;

/**
 * Listens for PSE changes (specifically, deletions) and deletes the TslUser instance
 * for a deleted PSE.
 */
public class TslPseObserver implements Observer {

	private static final Logger logger = Logger.getLogger(TslPseObserver.class);

	public TslPseObserver(String id, Hashtable extra) {
	}

	public void update(Observable o, Object arg) {
		if (!(o instanceof PSE)) {
			throw new IllegalArgumentException("Observable is not a PSE, but a " + o.getClass().getName());
		}
		if (!"PSE Changed".equals(arg) && !"PSE Deleted".equals(arg)) {
			throw new IllegalArgumentException("Unexpected argument: " + arg);
		}

		PSE pse = (PSE)o;
		if (logger.isDebugEnabled()) {
			logger.debug("Received " + arg + " notification for " + pse);
		}

		// A PSE Changed notification is valid but needs no action, so the method returns after
		// logging.
		if (!"PSE Deleted".equals(arg)) {
			if (logger.isDebugEnabled()) {
				logger.debug("Ignoring non-DELETE change");
			}
			return;
		}
		
		if (logger.isDebugEnabled()) {
			logger.debug("Deleting TslUser instance for " + pse);
		}
		TslUser.deleteInstanceForUser(pse.getId().toString());
	}
}
