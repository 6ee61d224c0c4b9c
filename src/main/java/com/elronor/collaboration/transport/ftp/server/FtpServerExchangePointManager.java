package com.elronor.collaboration.transport.ftp.server;

import com.elronor.persistence.DataStoreIdentity;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Manages objects of type {@link FtpServerExchangePoint}, providing methods to
 * retrieve them by username and subdirectory or by FtpSubdirectory objects, as
 * well as all exchanges associated with a particular FTP user.
 */
public final class FtpServerExchangePointManager
{
  private static final Logger logger =
      Logger.getLogger(FtpServerExchangePointManager.class);

  /**
   * Should not instantiate.
   */
  private FtpServerExchangePointManager()
  {
  }

  /**
   * Returns the FtpServerExchangePoint object equivalent to that having the
   * specified FtpSubdirectory record.
   * @param dir
   *   The FtpSubdirectory record associated with the FtpServerExchangePoint 
   *   record to retrieve.
   * @return
   *   The FtpServerExchangePoint object equivalent to that having the specified
   *   FtpSubdirectory record, or {@code null} if none exists.
   */
  public static FtpServerExchangePoint get(FtpSubdirectory dir)
  {
    if(dir == null)
    {
      return null;
    }

    // Look up the exchange point whose subdirectories contain this one.
    EntityManager em = PersistenceUtil.currentEntityManager();
    // Finds the exchange points whose ftpSubdirectories collection includes this record.
    LegacyQuery query = PersistenceUtil.createLegacyQuery(em,
                                                    FtpServerExchangePoint.class);
    query.appendCollectionContains("ftpSubdirectories", dir);
    List results = query.execute();
    if(results == null || results.size() == 0)
    {
      return null;
    }

    // Only the first match is returned. Any other exchange point holding the same subdirectory is
    // ignored.
    return (FtpServerExchangePoint)results.get(0);
  }

  /**
   * Gets the FtpServerExchangePoint object associated with the FtpSubdirectory
   * matching the specified username and normalized subdirectory.
   * @param uname
   *   The username of the equivalent FtpSubdirectory object.
   * @param normSubdir
   *   The normalized subdirectory of the equivalent FtpSubdirectory object.
   * @return
   *   The associated FtpServerExchangePoint object, or {@code null} if none
   *   exists for the specified criteria.
   */
  public static FtpServerExchangePoint get(String uname, String normSubdir)
  {
    if(logger.isDebugEnabled())
    {
      logger.debug("Looking for " +
                   FtpServerExchangePoint.class.getSimpleName() +
                   " matching user=" + uname + ", normSubdir=" + normSubdir);
    }

    // No exchange point is looked up unless a subdirectory record matches both the user and the
    // normalized path.
    FtpSubdirectory ftpSubdir = FtpSubdirectoryManager.get(uname, normSubdir);
    if(ftpSubdir == null)
    {
      return null;
    }

    return get(ftpSubdir);
  }

  /**
   * Returns all distinct FtpServerExchangePoint objects associated with the
   * specified FTP user.
   * @param ftpUser
   *   The user for which all FtpServerExchangePoint objects are to be
   *   returned.
   * @return
   *   A list of all FtpServerExchangePoint objects associated with the
   *   specified user, or {@code null} if the user is {@code null}.
   */
  public static List<FtpServerExchangePoint> getAll(FtpUser ftpUser)
  {
    // A null user gives null. A user with no exchange points gives an empty list.
    if(ftpUser == null)
    {
      return null;
    }

    if(logger.isDebugEnabled())
    {
      logger.debug("Getting all " +
                   FtpServerExchangePoint.class.getSimpleName() +
                   " objects associated with " + ftpUser);
    }

    ArrayList<FtpServerExchangePoint> exchanges = 
        new ArrayList<FtpServerExchangePoint>();
    // Several of a user's subdirectories can belong to the same exchange point. Deduplication uses
    // the identity, and the list keeps first-seen order.
    HashSet<DataStoreIdentity> exchangeIds = new HashSet<DataStoreIdentity>();

    for(FtpSubdirectory ftpSubdir : FtpSubdirectoryManager.getAll(ftpUser))
    {
      FtpServerExchangePoint exchange = get(ftpSubdir);
      if(exchange != null)
      {
        DataStoreIdentity exchangeId = exchange.getIdentity();
        if(!exchangeIds.contains(exchangeId))
        {
          exchangeIds.add(exchangeId);
          exchanges.add(exchange);
        }
      }
    }

    return exchanges;
  }

  /**
   * Returns {@code true} if the specified user has at least one associated
   * exchange point.
   * @param ftpUser
   *   The user for which to find at least one exchange point.
   * @return
   *   {@code true} if the specified user has at least one associated exchange
   *   point.
   */
  public static boolean doesUserHaveExchangePoints(FtpUser ftpUser)
  {
    if(ftpUser == null)
    {
      return false;
    }

    // Returns on the first subdirectory that has an exchange point, so the remaining
    // subdirectories are not queried.
    for(FtpSubdirectory ftpSubdir : FtpSubdirectoryManager.getAll(ftpUser))
    {
      FtpServerExchangePoint point = get(ftpSubdir);
      if(point != null)
      {
        return true;
      }
    }

    return false;
  }
}
