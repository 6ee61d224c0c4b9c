/*
 * Finds the exchange point that owns a WebDAV user's directory. A path lookup walks from the given
 * normalized directory up through its parents via DirUtil.getNormParent until
 * WebDAVSubdirectoryManager knows a subdirectory for that user. A persistence query then picks the
 * exchange point whose webDAVSubdirectories collection contains that subdirectory. The per-user
 * methods run the same subdirectory-to-exchange query for each of the user's subdirectories,
 * either collecting distinct exchanges or stopping at the first hit. All queries use
 * PersistenceUtil's current entity manager.
 */
package com.elronor.collaboration.transport.http;

import com.elronor.collaboration.transport.sftp.server.DirUtil;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class WebDAVServerExchangePointManager {
	private static final Logger logger = Logger.getLogger(WebDAVServerExchangePointManager.class);
	
	/**
	 * Returns the first exchange point whose webDAVSubdirectories collection holds the given
	 * subdirectory, or null for a null argument or no match; if several match, the first row the
	 * query returns wins, since no ordering is applied.
	 */
	public static WebDAVServerExchangePoint get(WebDAVSubdirectory webDAVSubdir) {
		if (webDAVSubdir == null) return null;
		EntityManager manager = PersistenceUtil.currentEntityManager();
		LegacyQuery query = PersistenceUtil.createLegacyQuery(manager, WebDAVServerExchangePoint.class);
		query.appendCollectionContains("webDAVSubdirectories",webDAVSubdir);
		List results = query.execute();
		if (results != null && results.size() != 0) return (WebDAVServerExchangePoint)results.get(0);
			
		return null;
	}

	/**
	 * Resolves a user path to its exchange point; for example, when the path's own entry is
	 * missing but its parent has one, the second pass of the loop finds the parent's subdirectory
	 * and that is handed to get(WebDAVSubdirectory). Returns null if either argument is null or no
	 * ancestor matches.
	 */
	public static WebDAVServerExchangePoint get(String username, String normSubdir) {
		if (logger.isDebugEnabled()) logger.debug("Looking for " + WebDAVServerExchangePoint.class.getSimpleName() + " matching user=" + username + ", normSubdir=" + normSubdir);
		
		if (normSubdir == null || username == null) return null;

		WebDAVSubdirectory webDAVSubdir = null;
		
		// start at leaf and back up the tree until we hit an existing webDAVSubdir object
		String tempNormSubdir = normSubdir;
		while (tempNormSubdir != null) {
			webDAVSubdir = WebDAVSubdirectoryManager.get(username, tempNormSubdir);
			if (webDAVSubdir != null) {
				// found a match
				break;
			}
			// no match. try parent.
			tempNormSubdir = DirUtil.getNormParent(tempNormSubdir);
			// The loop only ends through the break above or this return, once getNormParent yields
			// null after the topmost level was tried without a match.
			if (tempNormSubdir == null) {
				logger.warn("Unable to find exchange associated with WEBDAV user directory \"" + normSubdir + "\" (or any of its parents)");
				return null;
			}
		}
		return WebDAVServerExchangePointManager.get(webDAVSubdir);
	}
	
	/**
	 * Same upward walk as get(String, String), but returns the matched subdirectory itself, so
	 * callers get the nearest registered ancestor rather than its exchange point.
	 */
	public static WebDAVSubdirectory getWebDAVSubdirectory(String username, String normSubdir) {
		if (logger.isDebugEnabled()) logger.debug("Looking for " + WebDAVServerExchangePoint.class.getSimpleName() + " matching user=" + username + ", normSubdir=" + normSubdir + " with WebDAVMessage.");
		
		if (normSubdir == null || username == null) return null;

		WebDAVSubdirectory webDAVSubdir = null;
		
		// start at leaf and back up the tree until we hit an existing webDAVSubdir object
		String tempNormSubdir = normSubdir;
		while (tempNormSubdir != null) {
			webDAVSubdir = WebDAVSubdirectoryManager.get(username, tempNormSubdir);
			if (webDAVSubdir != null) {
				// found a match
				break;
			}
			// no match. try parent.
			tempNormSubdir = DirUtil.getNormParent(tempNormSubdir);
			if (tempNormSubdir == null) {
				logger.warn("Unable to find exchange associated with WEBDAV user directory \"" + normSubdir + "\" (or any of its parents)");
				return null;
			}
		}
		return webDAVSubdir;
	}

	/**
	 * Collects the distinct exchange points reachable from the user's subdirectories in first-seen
	 * order, skipping subdirectories with no exchange; the result may be empty but is never null
	 * for a non-null user.
	 */
	public static List<WebDAVServerExchangePoint> getAll(WebDAVUser webDAVUser) {
		if (webDAVUser == null) return null;

		if (logger.isDebugEnabled()) logger.debug("Getting all " + WebDAVServerExchangePoint.class.getSimpleName() + " objects associated with " + webDAVUser);
		ArrayList<WebDAVServerExchangePoint> exchanges = new ArrayList<WebDAVServerExchangePoint>();
		HashSet<DataStoreIdentity> exchangeIds = new HashSet<DataStoreIdentity>();
		List<WebDAVSubdirectory> subdirs = WebDAVSubdirectoryManager.getAll(webDAVUser);
		Iterator<WebDAVSubdirectory> subdirIt = subdirs.iterator();
		while (subdirIt.hasNext()) {
			WebDAVSubdirectory currentSubdir = subdirIt.next();
			WebDAVServerExchangePoint exchange = get(currentSubdir);
			if (exchange != null) {			
				// Repeats are detected through the HashSet, so two subdirectories belonging to one
				// exchange add it once, judged by DataStoreIdentity's equals and hashCode rather
				// than object identity.
				DataStoreIdentity currentExchangeId = exchange.getIdentity();
				// have we added this exchange already?
				if (exchangeIds.contains(currentExchangeId) == false) {
					exchangeIds.add(currentExchangeId);
					exchanges.add(exchange);
				}
			}
		}
		return exchanges;
	}

	/**
	 * Stops at the first subdirectory that has an exchange, so it avoids building the full list
	 * that getAll would; false for a null user or when none is found.
	 */
	public static boolean doesUserHaveExchangePoints(WebDAVUser webDAVUser) {
		if (webDAVUser == null) return false;

		List<WebDAVSubdirectory> subdirs = WebDAVSubdirectoryManager.getAll(webDAVUser);
		Iterator<WebDAVSubdirectory> subdirIt = subdirs.iterator();
		while (subdirIt.hasNext()) {
			WebDAVSubdirectory currentSubdir = subdirIt.next();
			WebDAVServerExchangePoint currentExchange = get(currentSubdir);
			if (currentExchange != null) return true;
		}
		return false;
	}
}
