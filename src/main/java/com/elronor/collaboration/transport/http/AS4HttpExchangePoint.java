/*
 * JPA entity that extends HttpExchangePoint with one nullable message partition channel column,
 * stored in its own joined table keyed by OID. copy and copyInto carry that channel along with the
 * inherited fields, and accept sends visitors to their AS4 HTTP visit method. When an instance is
 * removed outside an import, a post-transaction action is registered. After commit it finds the
 * AS4 polling exchange points that reference the removed OID. It then detaches their business
 * protocols from the owning parties, in a separate transaction on a worker thread that the
 * committing thread waits for.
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
 * HTTP Exchange Point for use with the AS4 Business Protocol. The AS4 protocol
 * specifies the use of Message Partition Channels (MPCs) which will be a string
 * specific to AS4 Exchanges that will be included in every AS4 message. This
 * class handles the configuration of supported MPCs.
 */

@Entity
@Table(name = "AS4HttpExchangePoints")
@PrimaryKeyJoinColumn(name="OID")
@Inheritance(strategy=InheritanceType.JOINED)
public class AS4HttpExchangePoint extends HttpExchangePoint implements IAS4ExchangePoint {

    /**
     * The AS4 Transport type
     */
    public static final String TRANSPORT_TYPE = ExchangePointType.AS4_HTTP.name();

    /**
     * Static, so the nested NotifyDelete runnable logs through it as well.
     */
    public static final Logger logger = Logger.getLogger(AS4HttpExchangePoint.class);

    /**
     * Nullable column, so getMpc may return null; the setter stores whatever it is given
     * unchecked.
     */
    @Column(name="MessagePartitionChannel", nullable=true)
    private String mpc;

    public AS4HttpExchangePoint() {
    }

    @Override
    public String getTransportType() {
        return TRANSPORT_TYPE;
    }

    @Override
    public String getMpc() {
        return mpc;
    }

    @Override
    public void setMpc(String mpc) {
        this.mpc = mpc;
    }

    @Override
    public Object copy() {
        // Starts from a blank instance and relies on copyInto to fill both the inherited fields
        // and the channel.
        Object theCopy = new AS4HttpExchangePoint();
        this.copyInto(theCopy);
        return theCopy;
    }

    @Override
    public void copyInto(Object destination) {
        // A null destination is ignored silently rather than raising an error.
        if(destination == null) {
            return;
        }
        super.copyInto(destination);
        // A destination of another HttpExchangePoint type still receives the inherited fields from
        // super.copyInto but no channel.
        if(!(destination instanceof AS4HttpExchangePoint)) {
            return;
        }
        AS4HttpExchangePoint theCopy = (AS4HttpExchangePoint) destination;
        theCopy.setMpc(this.getMpc());
    }

    @Override
    public void accept(ExchangePointVisitor visitor) throws VisitException {
        // Double dispatch: the visitor picks its AS4-specific handling through this call instead
        // of type checks.
        visitor.visitAS4HttpExchangePoint(this);
    }

    /**
     * When we remove the Exchange point, there may still be one or
     * more polling trading partners with this http exchange point
     * as it's private exchange point. After this object is removed
     * from the DB, we then need to check whether any polling
     * exchange points refer to this EP, and remove their
     * business protocols from the owning parties.
     */
    @Override
    protected void preRemove() {
        // Imports skip the cleanup, so deleting during an import leaves referring polling
        // protocols in place; the action runs only once the removing transaction ends.
        if(!isDuringImport()) {
            PersistenceUtil.registerTransactionAction(this.getEntityManager(),
                                                      new NotifyDelete(getIdentity().getObjectId()));
        }
        super.preRemove();
    }

    private static final class NotifyDelete implements PostTransactionAction {

        /**
         * Only the OID is kept, because the entity itself is deleted by the time postCommit runs.
         */
        private long as4ExchangePointOID;

        private NotifyDelete(long as4ExchangePointOID) {
            this.as4ExchangePointOID = as4ExchangePointOID;
        }

        @Override
        public void postCommit() {
            Runnable runnable = new Runnable() {

                @Override
                public void run() {
                    EntityManager entityManager = PersistenceUtil.currentEntityManager();
                    Connection conn = null;
                    PreparedStatement stmt = null;
                    ResultSet results = null;
                    try {
                        conn = PersistenceUtil.getConnection(entityManager);
                        stmt = conn.prepareStatement(
                              "SELECT OID FROM AS4PollingExchangePoints WHERE ExchangePointOID = ?");
                        stmt.setLong(1, as4ExchangePointOID);
                        results = stmt.executeQuery();
                        // The transaction opens after the query has run, so every protocol removal
                        // in the loop is committed together at once.
                        entityManager.getTransaction().begin();
                        while(results.next()) {
                            // The cast assumes every OID returned by the query belongs to an
                            // AS4PollingExchangePoint; the OID is passed to the manager as a
                            // string.
                            AS4PollingExchangePoint pollingExchange =
                                          (AS4PollingExchangePoint) ExchangePointManager.getInstance()
                                          .getExchangePoint(results.getString(1));
                            BusinessProtocol bp = BusinessProtocol.getInstance(pollingExchange);
                            // The log line needs the owning party, so it is written only when a
                            // protocol was found.
                            if(bp != null && logger.isInfoEnabled()) {
                                logger.info("removing bp with exchange [" + pollingExchange.getFriendlyName()
                                            + "] from party [" + bp.getOwningParty().getPartyName() + "]");
                            }
                            // Polling points without a business protocol are simply skipped.
                            if(bp != null) {
                                // remove the business protocol from its owning party
                                bp.getOwningParty().removeBusinessProtocol(bp);
                            }
                        }
                        entityManager.getTransaction().commit();
                    } catch(SQLException | ExchangePointManagerException e) {
                        logger.error("Error running AS4HttpExchangePoint postCommit", e);
                    } finally {
                        // Rolls back whatever is still open, for example when a SQL or lookup
                        // error occurs after begin but before commit, so partial removals are not
                        // left pending.
                        if(entityManager.getTransaction().isActive()) {
                            entityManager.getTransaction().rollback();
                        }
                        // Resources are closed in the reverse order of acquisition.
                        DBUtil.close(results);
                        DBUtil.close(stmt);
                        DBUtil.close(conn);
                    }
                }
            };
            EventedThread et = new EventedThread(runnable, "AS4HttpExchangePoint$NotifyDelete.postCommit");
            et.start();
            try {
                // Joining makes postCommit block until the cleanup finishes; on interrupt the flag
                // is restored and waiting stops, but the worker keeps running.
                et.join();
            } catch(InterruptedException e2) {
                Thread.currentThread().interrupt();
            }
        }

        /**
         * Nothing to undo: if the removing transaction rolls back, the exchange point still exists
         * and its polling protocols stay valid.
         */
        @Override
        public void postRollback() {
        }
    }
}
