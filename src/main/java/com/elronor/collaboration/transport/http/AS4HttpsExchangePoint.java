/*
 * Persists an AS4 exchange point over HTTPS as a joined-inheritance entity below
 * HttpsExchangePoint, adding a message partition channel column. Copying goes through copyInto,
 * which runs the parent copy first and then sets mpc only when the target is this type. When the
 * entity is removed outside an import, preRemove registers a post-transaction action. After
 * commit, that action finds the polling exchange points that reference the removed OID and removes
 * each linked business protocol from its owning party, on a separate thread that postCommit waits
 * for.
 */
package com.elronor.collaboration.transport.http;

import com.dalrolia.cluster.extensions.thread.EventedThread;
import com.dalrolia.haboob.util.DBUtil;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.VisitException;
import com.elronor.collaboration.transport.ExchangePointManager;
import com.elronor.collaboration.transport.ExchangePointManagerException;
import com.elronor.collaboration.transport.ExchangePointType;
import com.elronor.collaboration.transport.ExchangePointVisitor;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.persistence.util.PostTransactionAction;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.log4j.Logger;

/**
 * Entity for AS4 HTTPs exchanges
 */
@Entity
@Table(name = "AS4HttpsExchangePoints")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class AS4HttpsExchangePoint extends HttpsExchangePoint implements IAS4ExchangePoint {

  /**
   * Built from the enum constant's name and returned unchanged by getTransportType.
   */
  public static final String TRANSPORT_TYPE = ExchangePointType.AS4_HTTPS.name();

  public static final Logger logger = Logger.getLogger(AS4HttpsExchangePoint.class);

  /**
   * Stored in the MessagePartitionChannel column; copyInto carries it to copies.
   */
  @Column(name = "MessagePartitionChannel")
  private String mpc;

  @Override
  public String getTransportType() {
    return TRANSPORT_TYPE;
  }

  @Override
  public String getMpc() {
    return mpc;
  }

  @Override
  public void setMpc(final String mpc) {
    this.mpc = mpc;
  }

  @Override
  public Object copy() {
    final AS4HttpsExchangePoint theCopy = new AS4HttpsExchangePoint();
    copyInto(theCopy);
    return theCopy;
  }

  @Override
  public void copyInto(final Object destination) {
    // A null destination gets nothing, not even the parent fields.
    if (destination == null) {
      return;
    }
    super.copyInto(destination);
    // A destination of another type still receives the parent fields from super.copyInto, but no
    // mpc.
    if (!(destination instanceof AS4HttpsExchangePoint)) {
      return;
    }
    final AS4HttpsExchangePoint theCopy = (AS4HttpsExchangePoint) destination;
    theCopy.mpc = this.mpc;
  }

  @Override
  public void accept(final ExchangePointVisitor visitor) throws VisitException {
    visitor.visitAS4HttpsExchangePoint(this);
  }

  @Override
  protected void preRemove() {
    // During import no action is registered, but super.preRemove still runs.
    if (!isDuringImport()) {
      // There may have existed BPs that were polling AS4 HTTPS and they should get deleted too
      PersistenceUtil.registerTransactionAction(this.getEntityManager(), new NotifyDelete(this.getIdentity().getObjectId()));
    }
    super.preRemove();
  }

  private static final class NotifyDelete implements PostTransactionAction {

    /**
     * Holds only the removed exchange point's object id, read in preRemove, not the entity itself.
     */
    private long as4ExchangePointOID;

    private NotifyDelete(final long as4ExchangePointOID) {
      this.as4ExchangePointOID = as4ExchangePointOID;
    }

    @SuppressWarnings("ProhibitedExceptionDeclared")
    @Override
    public void postCommit() {
      // The lookup and removals run on an EventedThread, and postCommit blocks in join until it
      // finishes.
      final Runnable runnable = new Runnable() {

        @Override
        public void run() {
          final EntityManager entityManager = PersistenceUtil.currentEntityManager();
          Connection conn = null;
          PreparedStatement stmt = null;
          ResultSet results = null;
          try {
            conn = PersistenceUtil.getConnection(entityManager);
            stmt = conn.prepareStatement("SELECT OID FROM AS4PollingExchangePoints WHERE ExchangePointOID = ?");
            stmt.setLong(1, as4ExchangePointOID);
            results = stmt.executeQuery();
            // The transaction starts after the query, so every removal found commits together in
            // the single commit below.
            entityManager.getTransaction().begin();
            while (results.next()) {
              // The OID column is read as a string and used as the exchange point id; the cast
              // expects each row to be an AS4PollingExchangePoint.
              final AS4PollingExchangePoint pollingExchange = (AS4PollingExchangePoint) ExchangePointManager.getInstance()
                  .getExchangePoint(results.getString(1));
              final BusinessProtocol bp = BusinessProtocol.getInstance(pollingExchange);
              // A polling exchange point with no business protocol is skipped.
              if (bp != null) {
                if (logger.isInfoEnabled()) {
                  logger.info("removing bp with exchange [" + pollingExchange.getFriendlyName() + "] from party [" + bp.getOwningParty().getPartyName() + "]");
                }
                bp.getOwningParty().removeBusinessProtocol(bp);
              }
            }
            entityManager.getTransaction().commit();
          } catch (final SQLException | ExchangePointManagerException e) {
            logger.error("Error running AS4HttpsExchangePoint postCommit", e);
          } finally {
            // After a successful commit the transaction is inactive, so it is rolled back only
            // when an exception stopped the loop. Any partial removals are then discarded.
            if (entityManager.getTransaction().isActive()) {
              entityManager.getTransaction().rollback();
            }
            // Resources close in the reverse order they were opened.
            DBUtil.close(results);
            DBUtil.close(stmt);
            DBUtil.close(conn);
          }
        } // end run

      };

      final EventedThread et = new EventedThread(runnable, "AS4HttpsExchangePoint$NotifyDelete.postCommit");
      et.start();
      try {
        et.join();
      } catch (InterruptedException e) {
        // Restores the interrupt flag, so postCommit returns without waiting for the worker to
        // finish.
        Thread.currentThread().interrupt();
      }
    }

    @Override
    public void postRollback() {
      // We don't need to do anything here
    }

  }
}
