package com.elronor.collaboration.transport.sftp.server;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.transport.ssh.server.SshUser;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Provides a centralized repository for retrieving SFTP subdirectories
 */
public class SftpSubdirectoryManager
{
	/**
	 * The name of this class
	 */
	private static final String CLASS_NAME = "SftpSubdirectoryManager";
	/**
	 * The logger for this class
	 */
	private static final Logger logger = Logger.getLogger(
		"com.elronor.collaboration.transport.sftp.server.SftpSubdirectoryManager");

	/**
	 * Retrieve the single SftpSubdirectory associated with the specified username and normalized
	 * (Unix style) subdirectory.
	 * <p>
	 * If more than one is found, an error is logged and the first one is returned.
	 * 
	 * @param username  SFTP username
	 * @param normSubdir  Normalized subdirectory.  Note: it should be normalized to use
	 * 		{@link AbstractFileServer#FILE_SEPARATOR} as the separator and begins with a file
	 * 		separator.
	 * @return the single SftpSubdirectory associated with the specified username and normalized
	 * 		subdirectory, or null if none
	 */
	public static SftpSubdirectory get(String username, String normSubdir)
	{
		// Both lookups check the debug level first so the message string is only built when it
		// will be logged.
		if (logger.isDebugEnabled())
		{
			logger.debug("get() called with username=" + username + ", normSubdir=" + normSubdir);
		}
		// A null username or subdirectory returns null without opening a query.
		if (username != null && normSubdir != null)
		{
			EntityManager em = PersistenceUtil.currentEntityManager();
			LegacyQuery query = PersistenceUtil.createLegacyQuery(em, SftpSubdirectory.class);
			// The match is on the username held in the user's credentials, not on the user entity,
			// so users with the same username in different namespaces can all match here.
			query.appendEQ("sshUser.usernamePasswordCredentials.username", username);
			query.appendAnd();
			query.appendEQ("subdirectory", normSubdir);
			List subdirs = query.execute();
			if (subdirs.size() == 0)
			{
				logger.debug("SftpSubdirectory not found for username=" + username +
					", normSubdir=" + normSubdir);
				return null;
			}
			else
			{
				// Duplicates are tolerated rather than thrown. The error is always logged, but the
				// individual entries are listed only at info level.
				if (subdirs.size() > 1)
				{
					logger.error("More than one SftpSubdirectory found for SFTP username=" +
						username + ", normSubdir=" + normSubdir);
					if (logger.isInfoEnabled())
					{
						for (Object sftpSubdir : subdirs)
						{
							logger.info("    " + sftpSubdir.toString());
						}
					}
				}
				// The query sets no ordering, so which duplicate comes back is whatever the query
				// yields first.
				return (SftpSubdirectory)subdirs.get(0);
			}
		}
		return null;
	}

	/**
	 * Retrieve the single SftpSubdirectory associated with the specified SshUser and normalized
	 * (Unix style) subdirectory.
	 * 
	 * @param user the SshUser
	 * @param normSubdir Normalized subdirectory.  Note: it should be normalized to use
	 * 		 {@link AbstractFileServer#FILE_SEPARATOR} as the separator and begins with a file
	 * 		separator.
	 * @return the single SftpSubdirectory associated with the specified SshUser, or null if none
	 */
	public static SftpSubdirectory get(SshUser user, String normSubdir)
	{
		if (user == null)
		{
			return null;
		}
		// Assumes a non-null user always has credentials; a null credentials object would throw
		// here.
		return get(user.getUsernamePasswordCredentials().getUsername(), normSubdir);
	}
	
	/**
	 * Perform a non-evaluated get (find) on SftpSubdirectory class based on the subdirectory id
	 * 
	 * @param subdirId the subdirId to get, or null if none
	 * @return the SftpSubdirectory associated with the given id, or null if none
	 */
	public static SftpSubdirectory get(String subdirId)
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("get() called with subdirId=" + subdirId);
		}
		
		if (subdirId == null)
		{
			return null;
		}
		
		EntityManager em = PersistenceUtil.currentEntityManager();
		// The id must be the decimal form of a long; anything else throws NumberFormatException.
		// An unknown id returns null from find().
		return em.find(SftpSubdirectory.class, Long.parseLong(subdirId));
	}
	
	/**
	 * @param sshUser the SshUser whose subdirectories are to be looked up
	 * @return the SftpSubdirectories associated with the specified SshUser, or null if sshUser is null
	 */
	public static List<SftpSubdirectory> getAll(SshUser sshUser)
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("get() called with sshUser=" + sshUser);
		}
		
		if (sshUser == null)
		{
			return null;
		}
		
		EntityManager em = PersistenceUtil.currentEntityManager();
		LegacyQuery query = PersistenceUtil.createLegacyQuery(em, SftpSubdirectory.class);
		// This matches the user entity itself, unlike the username lookups, so it is limited to
		// that one user. An empty list, not null, means the user has no subdirectories.
		query.appendEQ("sshUser", sshUser);
		return query.execute();
	}
	
	/**
	 * Will be sorted by their subdirectories.
	 * 
	 * @param namespace account namespace, possibly null or empty to indicate default namespace
	 * @param username SFTP username; if null, empty, or blank no results will be returned
	 * @return the {@link SftpSubdirectory}s for the given username and namespace
	 */
	public static Collection<SftpSubdirectory> getAll(final String namespace, String username)
	{
		// A fresh mutable list is returned rather than null, so callers can iterate without a null
		// check.
		if (StringUtil.isNullEmptyOrBlank(username))
		{
			return new ArrayList<SftpSubdirectory>();
		}
		
		EntityManager em = PersistenceUtil.currentEntityManager();
		LegacyQuery query = PersistenceUtil.createLegacyQuery(em, SftpSubdirectory.class);
		query.appendEQ("sshUser.usernamePasswordCredentials.username", username);
		// A null or blank namespace adds no namespace condition, so matches come from every
		// namespace with that username.
		if (!StringUtil.isNullEmptyOrBlank(namespace))
		{
			query.appendAnd();
			query.appendEQ("sshUser.namespace", namespace);
		}
		@SuppressWarnings("unchecked")
		List<SftpSubdirectory> subdirs = query.execute();

		// An empty result is returned as the query's own list. Only a non-empty result is copied
		// into the sorted list, so the runtime collection type differs between the two cases.
		if (subdirs.isEmpty())
		{
			return subdirs;
		}
		
		// Return them so that they are sorted by their subdirectory. 
		// Note that we are not sorting by toString.
		List<SftpSubdirectory> sortedSubdirs = new ArrayList<SftpSubdirectory>(subdirs);
		Collections.sort(sortedSubdirs,
			new Comparator<SftpSubdirectory>()
			{
				@Override
				public int compare(SftpSubdirectory o1, SftpSubdirectory o2)
				{
					if (o1 == o2)
					{
						return 0;
					}
					if (o1 == null)
					{
						return 1;
					}
					if (o2 == null)
					{
						return -1;
					}
					
					// Entries with a null subdirectory sort after all named ones.
					if (o1.getSubdirectory() == null)
					{
						return o2.getSubdirectory() == null ? 0 : 1;
					}
					
					if (o2.getSubdirectory() == null)
					{
						return -1;
					}
					
					// This is plain String ordering, so it is case-sensitive: "/Z" sorts before
					// "/a".
					return o1.getSubdirectory().compareTo(o2.getSubdirectory());
				}
			});
		return sortedSubdirs;
	}
	
	/**
	 * @param username SFTP username; if null, empty, or blank no results will be returned
	 * @return the {@link SftpSubdirectory}s for the given username in any namespace
	 * @see #getAll(String, String)
	 */
	public static Collection<SftpSubdirectory> getAll(String username)
	{
		return getAll(null, username);
	}

	
	/**
	 * Deletes the sftpSubdir.  If this SftpSubdirectory is a member of a SftpServerExchangePoint,
	 * then just the reference will be removed.  If not, then the object will actually be deleted
	 * from the datastore.
	 *  
	 * @param sftpSubdir the SftpSubdirectory to delete
	 */
	public static void delete(SftpSubdirectory sftpSubdir)
	{
		// The owning exchange point is looked up first. Removing the object outright while an
		// exchange point still lists it would leave that exchange point referring to a deleted
		// row.
		SftpServerExchangePoint xp = SftpServerExchangePointManager.get(sftpSubdir);
		if (xp == null)
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("Deleting SftpSubdirectory (not referenced by an SftpServerExchangePoint): " +
						sftpSubdir);
			}
			sftpSubdir.remove();	
		}
		else
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("Removing SftpSubdirectory reference from: " + xp);
			}
			xp.removeSftpSubdirectory(sftpSubdir);
		}
	}
}
