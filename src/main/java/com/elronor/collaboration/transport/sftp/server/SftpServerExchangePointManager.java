package com.elronor.collaboration.transport.sftp.server;

import com.elronor.collaboration.transport.ssh.server.SshUser;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public final class SftpServerExchangePointManager {
	private static final Logger logger = Logger
			.getLogger(SftpServerExchangePointManager.class);

	/**
	 * Static utility class; not instantiable
	 */
	private SftpServerExchangePointManager() {
	}

	/**
	 * Gets the (public) SFTP exchange point associated with the objects that
	 * contain the specified SFTP subdirectory
	 * 
	 * @param sftpSubdir
	 *            The specified SFTP subdirectory
	 * @return The public SFTP server exchange point that is associated with the
	 *         SFTP subdirectory object that contains the specified SFTP
	 *         subdirectory object
	 */
	public static SftpServerExchangePoint get(SftpSubdirectory sftpSubdir) {
		if (sftpSubdir == null) {
			return null;
		}

		EntityManager manager = PersistenceUtil.currentEntityManager();
		LegacyQuery<SftpServerExchangePoint> query = PersistenceUtil
				.createLegacyQuery(manager, SftpServerExchangePoint.class);
		query.appendCollectionContains("sftpSubdirectories", sftpSubdir);
		List<SftpServerExchangePoint> results = query.execute();
		if (results == null || results.size() == 0) {
			return null;
		}

		// When several points contain the subdirectory, only the first query result is returned.
		return results.get(0);
	}

	/**
	 * Gets the (public) SFTP exchange point that contains the specified SFTP
	 * subdirectory.
	 * 
	 * @param username
	 *            The username
	 * @param normSubdir
	 *            The normalized subdirectory to search on
	 * @return The public SFTP exchange point that contains the specified SFTP
	 *         subdirectory. This is returned either if a subdirectory object
	 *         matches or its parent matches. If not found returns null
	 */
	public static SftpServerExchangePoint get(String username, String normSubdir) {
		if (logger.isDebugEnabled()) {
			logger.debug("Looking for "
					+ SftpServerExchangePoint.class.getSimpleName()
					+ " matching user=" + username + ", normSubdir="
					+ normSubdir);
		}

		if (normSubdir == null || username == null) {
			return null;
		}

		SftpSubdirectory sftpSubdir;
		String matchedDir = normSubdir;
		// Example: "/a/b" tries "/a/b", then "/a", then "/". getNormParent("/") returns null,
		// which ends the walk.
		do {
			// Walk up the parent directories until a configured SFTP
			// subdirectory is found
			sftpSubdir = SftpSubdirectoryManager.get(username, matchedDir);
			if (sftpSubdir != null) {
				break;
			}

			matchedDir = DirUtil.getNormParent(matchedDir);
		} while (matchedDir != null);

		// A break always leaves matchedDir non-null, so null here means no level matched.
		if (matchedDir == null) {
			logger
					.warn("Unable to find exchange associated with SFTP user directory \""
							+ normSubdir + "\" (or any of its parents)");
			return null;
		}

		return get(sftpSubdir);
	}
	
	/**
	 * Gets the (public) SFTP subdirectory associated with the specified username and norm subdirectory
	 * @param username The username
	 * @param normSubdir The normalized subdirectory
	 * @return The public SFTP subdirectory that is associated with the specified username and normalized subdirectory
	 * or one of its parents. If not found returns null
	 */
	public static SftpSubdirectory getSftpSubdirectory(String username, String normSubdir) {
		if (logger.isDebugEnabled()) {
			logger.debug("Looking for "
					+ SftpServerExchangePoint.class.getSimpleName()
					+ " matching user=" + username + ", normSubdir="
					+ normSubdir + " with SftpMessage.");
		}

		if (normSubdir == null || username == null) {
			return null;
		}

		SftpSubdirectory sftpSubdir;
		String matchedDir = normSubdir;
		// This is the same upward walk as get(String, String), but it returns the matched
		// subdirectory itself rather than its exchange point.
		do {
			// Walk up the parent directories until a configured SFTP
			// subdirectory is found
			sftpSubdir = SftpSubdirectoryManager.get(username, matchedDir);
			if (sftpSubdir != null) {
				break;
			}

			matchedDir = DirUtil.getNormParent(matchedDir);
		} while (matchedDir != null);

		if (matchedDir == null) {
			logger
					.warn("Unable to find exchange associated with SFTP user directory \""
							+ normSubdir + "\" (or any of its parents)");
			return null;
		}

		return sftpSubdir;
	}

	/**
	 * <ul>
	 * <li>Gets all distinct SFTP server exchange points associated with the
	 * configured (assigned) SFTP subdirectories of the specified SshUser</li>
	 * </ul>
	 * 
	 * @param sshUser
	 *            The SshUser to get exchange points for
	 * @return A list of all SFTP server exchange points associated with the
	 *         specified SshUser
	 */
	public static List<SftpServerExchangePoint> getAll(SshUser sshUser) {
		if (sshUser == null) {
			return null;
		}

		if (logger.isDebugEnabled()) {
			logger
					.debug("Getting all "
							+ SftpServerExchangePoint.class.getSimpleName()
							+ " objects associated with " + sshUser);
		}

		SftpSubdirectory sftpSubdir;
		SftpServerExchangePoint exchange;
		List<SftpSubdirectory> allSftpSubdirs = SftpSubdirectoryManager
				.getAll(sshUser);
		List<SftpServerExchangePoint> exchanges = new ArrayList<SftpServerExchangePoint>();
		// Several subdirectories can belong to the same exchange point. The identity set removes
		// duplicates while keeping first-seen order, and subdirectories with no exchange point are
		// skipped.
		Set<DataStoreIdentity> exchangeIds = new HashSet<DataStoreIdentity>();
		for (int i = 0; i < allSftpSubdirs.size(); i++) {
			sftpSubdir = allSftpSubdirs.get(i);
			exchange = get(sftpSubdir);
			if (exchange == null) {
				continue;
			}

			DataStoreIdentity exchangeId = exchange.getIdentity();
			if (!exchangeIds.contains(exchangeId)) {
				exchangeIds.add(exchangeId);
				exchanges.add(exchange);
			}
		}

		return exchanges;
	}

	/**
	 * <ul>
	 * <li>Returns true if any of the assigned subdirectories of the specified
	 * SshUser belongs to an exchange point. If no subdirectories exist, or if
	 * none of them belongs to an exchange point, then false is returned</li>
	 * </ul>
	 * @param sshUser The specified SshUser
	 * @return True if the specified SshUser has any assigned subdirectories that belong to an exchange point, false otherwise
	 */
	public static boolean doesUserHaveExchangePoints(SshUser sshUser) {
		// A null user gives false here, whereas getAll gives null for it.
		if (sshUser == null) {
			return false;
		}
		
		SftpServerExchangePoint point;
		List<SftpSubdirectory> allSftpSubdirs = SftpSubdirectoryManager.getAll(sshUser);
		// Stops at the first subdirectory that belongs to an exchange point.
		for (int i = 0; i < allSftpSubdirs.size(); i++) {
			point = get(allSftpSubdirs.get(i));
			if (point != null) {
				return true;
			}
		}
		
		return false;
	}
}
