package com.elronor.collaboration.transport.http;

import com.dalrolia.util.StringUtil;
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
 * Static lookup and deletion helpers for WebDAVSubdirectory entities. Every query runs in the
 * entity manager returned by PersistenceUtil.currentEntityManager().
 */
public class WebDAVSubdirectoryManager {

	private static final Logger		logger		= Logger.getLogger(WebDAVSubdirectoryManager.class);

	/**
	 * Retrieves a WebDAVSubdirectory instance from persistence, based on the WEBDAV username and
	 * the normalized WEBDAV subdirectory path.  If no <code>WebDAVSubdirectory</code> instance can
	 * be found, <code>null</code> is returned.
	 * 
	 * @param username the username associated with a <code>WebDAVUser</code> instance.
	 * @param normSubdir the subdirectory associated with a <code>WebDAVSubdirectory</code>
	 * 			instance.
	 * @return a WebDAVSubdirectory instance.
	 */
	public static WebDAVSubdirectory get(String username, String normSubdir) {
		if (logger.isTraceEnabled()) {
			logger.trace("get() called with username=" + username + ", normSubdir=" + normSubdir);
		}

		// A missing username or path can never match, so null is returned without running a query.
		if (username == null || normSubdir == null) {
			return null;
		}

		EntityManager dsm = PersistenceUtil.currentEntityManager();
		LegacyQuery query = PersistenceUtil.createLegacyQuery(dsm, WebDAVSubdirectory.class);
		// Only the credential username and the path are matched, with no namespace filter. The
		// same username in two namespaces can therefore produce the duplicate rows handled below.
		query.appendEQ("webDAVUser.usernamePasswordCredentials.username", username);
		query.appendAnd();
		query.appendEQ("subdirectory", normSubdir);

		List results = query.execute();
		if (results.size() == 0) {
			if (logger.isDebugEnabled()) {
				logger.debug("WebDAVSubdirectory not found for username=" + username
						+ ", normSubdir=" + normSubdir);
			}
			return null;
		}

		if (results.size() > 1) {
			// More than one WEBDAV subdirectory info was found for this WEBDAV user and subdirectory 
			// path.  Report the duplicates in the log, but return the first 
			// WebDAVSubdirectory instance found.
			logger.warn("More than one WebDAVSubdirectory found for WEBDAV username=" + username
					+ ", normSubdir=" + normSubdir);
			if (logger.isInfoEnabled()) {
				for (Object duplicateRow : results) {
					logger.info("    " + duplicateRow.toString());
				}
			}
		}

		if (logger.isDebugEnabled()) {
			logger.debug("WebDAVSubdirectory found for username=" + username + ", normSubdir="
					+ normSubdir);
		}

		return (WebDAVSubdirectory) results.get(0);
	}

	/**
	 * Retrieves a WebDAVSubdirectory instance from persistence, based on a
	 * <code>WebDAVUser</code> instance and the normalized WEBDAV subdirectory path.  If no
	 * <code>WebDAVSubdirectory</code> instance can be found, <code>null</code> is returned.
	 * 
	 * @param user a <code>WebDAVUser</code> instance.
	 * @param normSubdir the subdirectory associated with a <code>WebDAVSubdirectory</code>
	 * 			instance.
	 * @return a WebDAVSubdirectory instance.
	 */
	public static WebDAVSubdirectory get(WebDAVUser user, String normSubdir) {
		if (user == null || normSubdir == null) {
			return null;
		}

		// The user entity itself is matched, so entries of same-named users in other namespaces
		// are not returned.
		EntityManager dsm = PersistenceUtil.currentEntityManager();
		LegacyQuery query = PersistenceUtil.createLegacyQuery(dsm, WebDAVSubdirectory.class);
		query.appendEQ("webDAVUser", user);
		query.appendAnd();
		query.appendEQ("subdirectory", normSubdir);

		List results = query.execute();
		if (results.isEmpty()) {
			return null;
		}
		return (WebDAVSubdirectory) results.get(0);
	}

	/**
	 * Retrieves a WebDAVSubdirectory instance from persistence, based on the primary key id.  If
	 * no <code>WebDAVSubdirectory</code> instance can be found, <code>null</code> is returned.
	 * 
	 * @param subdirId the database id associated with a <code>WebDAVSubdirectory</code> instance.
	 * @return a WebDAVSubdirectory instance.
	 */
	public static WebDAVSubdirectory get(String subdirId) {
		if (logger.isTraceEnabled()) {
			logger.trace("get() called with subdirId=" + subdirId);
		}

		if (subdirId == null) {
			return null;
		}

		EntityManager dsm = PersistenceUtil.currentEntityManager();
		// subdirId must be a decimal long, for example "42". Non-numeric text throws
		// NumberFormatException to the caller. An unknown key makes find return null.
		return dsm.find(WebDAVSubdirectory.class, Long.parseLong(subdirId));
	}

	/**
	 * Retrieve all WebDAVSubdirectory instances for the given WebDAV user.
	 * 
	 * @param webDAVUser the web dav user.
	 * @return a list of WebDAVSubdirectory instances for the given user.
	 */
	public static List<WebDAVSubdirectory> getAll(WebDAVUser webDAVUser) {
		if (logger.isTraceEnabled()) {
			logger.trace("get() called with webDAVUser=" + webDAVUser);
		}

		if (webDAVUser == null) {
			// A null user yields null, not an empty list, so callers must check before iterating.
			return null;
		}

		EntityManager dsm = PersistenceUtil.currentEntityManager();
		LegacyQuery query = PersistenceUtil.createLegacyQuery(dsm, WebDAVSubdirectory.class);
		query.appendEQ("webDAVUser", webDAVUser);
		return query.execute();
	}

	/**
	 * Finds all WebDAVSubdirectory entries in the database for a particular WEBDAV
	 * user.  The results are sorted by subdirectory.
	 * 
	 * @param namespace The namespace to which this WEBDAV user is associated.
	 * @param username The username of the WEBDAV user
	 * @return Collection the subdirectory entries.
	 */
	public static Collection<WebDAVSubdirectory> getAll(String namespace, String username) {
		// A blank username returns an empty mutable list instead of querying the entries of every
		// user.
		if (StringUtil.isNullEmptyOrBlank(username)) {
			return new ArrayList<WebDAVSubdirectory>();
		}

		EntityManager dsm = PersistenceUtil.currentEntityManager();
		LegacyQuery query = PersistenceUtil.createLegacyQuery(dsm, WebDAVSubdirectory.class);

		query.appendEQ("webDAVUser.usernamePasswordCredentials.username", username);

		// A blank namespace adds no namespace condition, so entries from all namespaces are
		// returned.
		if (!StringUtil.isNullEmptyOrBlank(namespace)) {
			query.appendAnd();
			query.appendEQ("webDAVUser.namespace", namespace);
		}

		List results = query.execute();
		if (results.isEmpty()) {
			// An empty result is returned as the query's own list, skipping the sort.
			return results;
		}

		// Entries with the same subdirectory string, such as the same path under two namespaces,
		// are all kept.
		List<WebDAVSubdirectory> sortedResults = new ArrayList<WebDAVSubdirectory>(results);
		Collections.sort(sortedResults,
				new Comparator<WebDAVSubdirectory>() {
					/**
					 * Compare two <code>WebDAVSubdirectory</code> instances based on their
					 * subdirectory; <code>null</code> values sort last.
					 * 
					 * @see Comparator#compare(Object, Object)
					 */
					@Override
					public int compare(WebDAVSubdirectory o1, WebDAVSubdirectory o2) {
						if (o1 == o2) {
							return 0;
						}
						if (o1 == null) {
							return 1;
						}
						if (o2 == null) {
							return -1;
						}

						String s1 = o1.getSubdirectory();
						if (s1 == null) {
							return 1;
						}

						String s2 = o2.getSubdirectory();
						if (s2 == null) {
							return -1;
						}

						// This is case-sensitive String ordering, so "B" sorts before "a".
						return s1.compareTo(s2);
					}
				});
		return sortedResults;
	}

	/**
	 * Finds all WebDAVSubdirectory entries in the database for a particular WEBDAV
	 * user, in any namespace.
	 *
	 * @param username the username associated with a <code>WebDAVUser</code> instance.
	 * @return subdirectory entries
	 */
	public static Collection<WebDAVSubdirectory> getAll(String username) {
		// A null namespace drops the namespace filter, matching the username in any namespace.
		return WebDAVSubdirectoryManager.getAll(null, username);
	}

	/**
	 * Delete a WebDAVSubdirectory instance.  This method should typically only be used
	 * if the WebDAVSubdirectory instance is not referenced by a WebDAVServerExchangePoint 
	 * instance.  Otherwise, it is better to use the WebDAVServerExchangePoint.removeWebDAVSubdirectory()
	 * method.
	 * 
	 * @param webDAVSubdir the subdirectory info.
	 * @see WebDAVServerExchangePoint#removeWebDAVSubdirectory(WebDAVSubdirectory)
	 */
	public static void delete(WebDAVSubdirectory webDAVSubdir) {
		// The removal path depends on whether an exchange point refers to this subdirectory. If
		// one does, the point's own removal method is used instead of removing the entity
		// directly.
		WebDAVServerExchangePoint point = WebDAVServerExchangePointManager.get(webDAVSubdir);
		if (point == null) {
			if (logger.isDebugEnabled()) {
				logger.debug("Deleting WebDAVSubdirectory (not referenced by an WebDAVServerExchangePoint): "
						+ webDAVSubdir);
			}
			webDAVSubdir.remove();
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug("Removing WebDAVSubdirectory reference from: " + point);
			}
			point.removeWebDAVSubdirectory(webDAVSubdir);
		}
	}
}
