package com.elronor.collaboration.transport.ftp.server;

import com.dalrolia.util.StringUtil;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.FortifyValidator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * This is a class that manages FtpSubdirectory objects, with
 * its primary responsibility being to handle the persistence objects.
 * It manages querying of, and removal.
 *
 */
public class FtpSubdirectoryManager
{
  private static final Logger LOGGER = Logger.getLogger(FtpSubdirectoryManager.class);

  /**
   * Gets the FtpSubdirectory that has the provided username and normalized sub-directory
   * name.
   *
   * @param username the username
   * @param normSubdir the subdirectory
   * @return an FtpSubdirectory object, or null
   */
  public static FtpSubdirectory get(final String username, final String normSubdir)
  {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("get() called with username=" + username + ", normSubdir=" + normSubdir);
    }

    // A null username or subdirectory returns null at once, without running a query.
    if (username == null || normSubdir == null) {
      return null;
    }

    final EntityManager dsm = PersistenceUtil.currentEntityManager();
    final LegacyQuery query = PersistenceUtil.createLegacyQuery(dsm, FtpSubdirectory.class);
    query.appendEQ("ftpUser.usernamePasswordCredentials.username", username);
    query.appendAnd();
    query.appendEQ("subdirectory", normSubdir);
    final List results = query.execute();
    if ((results == null) || (results.size() == 0)) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("FtpSubdirectory not found for username=" + username + ", normSubdir=" + normSubdir);
      }

      return null;
    }

    // The username and subdirectory pair is expected to match one row. If it matches more, every
    // row is logged, but the first row the query returned is still used, so callers never see the
    // duplicates.
    if (results.size() > 1) {
      LOGGER.error("More than one FtpSubdirectory found for FTP username=" + username + ", normSubdir=" + normSubdir);
      if (LOGGER.isInfoEnabled()) {
        for (final Object duplicateRow : results) {
          LOGGER.info("    " + duplicateRow.toString());
        }
      }
    }

    return (FtpSubdirectory) results.get(0);
  }

  /**
   * Gets the FtpSubdirectory that has the provided FTP user and normalized sub-directory
   * name.
   *
   * @param user the FtpUser
   * @param normSubdir the subdirectory
   * @return an FtpSubdirectory object, or null
   */
  public static FtpSubdirectory get(final FtpUser user, final String normSubdir)
  {
    if (user == null || normSubdir == null) {
      return null;
    }

    // The query matches on the FtpUser itself, so users with the same username in different
    // namespaces never match each other's rows.
    final EntityManager dsm = PersistenceUtil.currentEntityManager();
    final LegacyQuery query = PersistenceUtil.createLegacyQuery(dsm, FtpSubdirectory.class);
    query.appendEQ("ftpUser", user);
    query.appendAnd();
    query.appendEQ("subdirectory", normSubdir);
    final List results = query.execute();
    if ((results == null) || (results.size() == 0)) {
      return null;
    }
    return (FtpSubdirectory) results.get(0);
  }

  /**
   * Gets the FtpSubdirectory with a given ID.  Returns null if no such ID is found
   *
   * @param subdirId the ID
   * @return the FtpSubdirectory
   */
  public static FtpSubdirectory get(final String subdirId)
  {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("get() called with subdirId=" + subdirId);
    }

    if (subdirId == null) {
      return null;
    }

    final Long decodedDirId = FortifyValidator.getValidLong(subdirId);
    final EntityManager dsm = PersistenceUtil.currentEntityManager();
    // find returns null when no row has this id.
    return dsm.find(FtpSubdirectory.class, decodedDirId);
  }

  /**
   * Gets all FtpSubdirectories registered to the given FTP user.
   *
   * @param ftpUser FtpUser whose subdirectories you want
   * @return the List of subdirectories
   */
  public static List<FtpSubdirectory> getAll(final FtpUser ftpUser)
  {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("get() called with ftpUser=" + ftpUser);
    }

    // A null user gets null back, not an empty list.
    if (ftpUser == null) {
      return null;
    }

    final EntityManager dsm = PersistenceUtil.currentEntityManager();
    final LegacyQuery query = PersistenceUtil.createLegacyQuery(dsm, FtpSubdirectory.class);
    query.appendEQ("ftpUser", ftpUser);
    return query.execute();
  }

  /**
   * Returns all the sub-directories associated with namespace, that are belongs to the
   * same User.
   *
   * @param namespace
   *      the namespace
   * @param username
   *      the username
   * @return Collection of FtpSubdirectory's
   */
  public static Collection<FtpSubdirectory> getAll(String namespace, String username)
  {
    // A blank username returns an empty list, so a namespace-only filter never returns every
    // user's subdirectories.
    if (StringUtil.isNullEmptyOrBlank(username)) {
      // An user name is required to retrieve sub-directories without retrieving all
      return new ArrayList<>();
    }

    final EntityManager dsm = PersistenceUtil.currentEntityManager();
    final LegacyQuery query = PersistenceUtil.createLegacyQuery(dsm, FtpSubdirectory.class);
    query.appendEQ("ftpUser.usernamePasswordCredentials.username", username);
    // A blank namespace adds no namespace filter, so the username is matched in every namespace.
    // getAll(username) relies on this by passing null.
    if (!StringUtil.isNullEmptyOrBlank(namespace)) {
      query.appendAnd();
      query.appendEQ("ftpUser.namespace", namespace);
    }
    final List results = query.execute();
    // An empty result is returned as the query's own list, without sorting.
    if (results.isEmpty()) {
      return results;
    }

    // Entries are ordered by subdirectory name in String natural order, with null entries and null
    // names after the rest; for example "alpha", "Zeta", "beta" come out as "Zeta", "alpha",
    // "beta", because uppercase sorts first. Entries whose names compare equal, such as the same
    // subdirectory of the user in two namespaces, are all kept.
    List<FtpSubdirectory> sortedResults = new ArrayList<FtpSubdirectory>(results);
    Collections.sort(sortedResults, new Comparator<FtpSubdirectory>() {
      @Override
      public int compare(FtpSubdirectory o1, FtpSubdirectory o2)
      {
        if (o1 == o2) {
          // also true for 'o1 == null && o2 == null'
          return 0;
        }
        if (o1 == null) {
          return 1;
        }
        if (o2 == null) {
          return -1;
        }
        if (o1.getSubdirectory() == null) {
          return 1;
        }
        if (o2.getSubdirectory() == null) {
          return -1;
        }
        return o1.getSubdirectory().compareTo(o2.getSubdirectory());
      }
    });
    return sortedResults;
  }

  /**
   * Deletes the provided FtpSubdirectory object.
   *
   * @param ftpSubdir the sub-directory object
   */
  public static void delete(final FtpSubdirectory ftpSubdir)
  {
    // When an exchange point references the subdirectory, only the point's reference is removed
    // here. The entity manager's remove runs only for subdirectories that no exchange point
    // references.
    FtpServerExchangePoint point = FtpServerExchangePointManager.get(ftpSubdir);
    if (point == null) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Deleting FtpSubdirectory (not referenced by an FtpServerExchangePoint): " + ftpSubdir);
      }
      PersistenceUtil.currentEntityManager().remove(ftpSubdir);
    } else {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Removing FtpSubdirectory reference from: " + point);
      }
      point.removeFtpSubdirectory(ftpSubdir);
    }
  }

  /**
   * Returns all sub-directories associated with the given user, in any namespace.
   *
   * @param username
   *      User name requested to retrieve sub-directories from
   * @return Collection of FtpSubdirectory's
   */
  public static Collection<FtpSubdirectory> getAll(String username)
  {
    return getAll(null, username);
  }
}
