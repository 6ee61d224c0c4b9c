/*
 * Runs one polling production for an exchange point as a task. execute raises the thread priority
 * and looks up the exchange point, working on a copy whose certificate credentials, for
 * non-integration points, are filled from the local party. It then borrows a producer from
 * ProducerFactory and calls produce(null) under a metrics timer. Afterwards it reports jobFinished
 * to the ProducerCoordinator and returns any borrowed producer to the factory, whether production
 * succeeded or ended in an exception.
 */
package com.elronor.tradingengine.transport.system.production;

import com.dalrolia.cluster.management.ClusterInfo;
import com.dalrolia.cluster.util.metrics.Metrics;
import com.codahale.metrics.Timer;
import com.elronor.collaboration.Credentials;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.X509CertificateCredentials;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointSecurity;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.system.production.producers.Producer;
import com.elronor.util.task.Task;

import org.apache.log4j.Logger;

public class PollProducerTask extends Task {
    private static final Logger logger = Logger.getLogger("com.elronor.tradingengine.transport.system.production.PollProducerTask");

    // Name of the metric
    private static final String METRIC_NAME = "MessageProduction";

    protected long productionExchangePointOID = -1;
    protected long localPartyOID = -1;
    /**
     * Set only after produce returns normally; it stays null when the exchange point, local party
     * or producer can't be found or produce throws, and is passed to jobFinished either way.
     */
    protected String connectionId;

    // JVM instance variable initialized in execute() and used on finally of execute
    // noinspection TransientFieldInNonSerializableClass
    protected transient  Producer producer = null;

    /**
     * Creates a new Polling Task
     *
     * @param localPartyOID The OID of the local party whose credentials are used.
     * @param productionExchangePointOID The OID of the production Exchange Point to poll.
     */
    public PollProducerTask(long localPartyOID, long productionExchangePointOID) {
        this.productionExchangePointOID = productionExchangePointOID;
        this.localPartyOID = localPartyOID;

        if (logger.isDebugEnabled()) {
            logger.debug("PollProducerTask created with exchangePoint: " + productionExchangePointOID);
        }
    }

    /**
     * Priority representing tasks that should be run right now.
     */
    public int getPriority() {
        // Returns the largest possible int, so no other task can report a higher priority than
        // this one.
        return Integer.MAX_VALUE;
    }

    /**
     * @see com.elronor.util.task.Task#getName()
     */
    public String getName() {
        return "PollProducerTask";
    }

    /**
     * @see com.elronor.util.task.Task#execute()
     */
    public void execute() {
        // Saved so the finally block can put the thread back to its old priority; without it the
        // raised priority would stay on the thread for whatever runs on it next.
        int currentPriority = Thread.currentThread().getPriority();
        try {
            Thread.currentThread().setPriority( Thread.MAX_PRIORITY );
            Thread.yield();
            initiatePollProduction();
        } catch (Exception e) {
            logger.error("Internal error while initiating poll production", e);
        } finally {
            Thread.currentThread().setPriority(currentPriority);
        }

        // Runs after the try/catch and after the priority is restored, so the coordinator hears
        // about the finished job even when initiatePollProduction failed with an exception.
        ProducerCoordinator.getInstance().jobFinished(ClusterInfo.getInstance().getLocalNodeId(),
            productionExchangePointOID, connectionId);

        // producer is still null when the exchange point or producer lookup failed, so there is
        // nothing to give back.
        if (producer != null) {
            ProducerFactory.getInstance().returnProducer(producer);
        }
    }

    /**
     * Will get a Producer instance from the ProducerFactory and initiate the
     * production to a Process Exchange Point.
     */
    private void initiatePollProduction() {
        try {
            ExchangePoint ep = getExchangePoint();
            if (ep == null) {
                logger.error("Can not find production exchangepoint to poll with OID: " + productionExchangePointOID);
                return;
            }

            if (logger.isDebugEnabled()) {
                logger.debug("Initiating poll production for exchangePoint: " + ep);
            }

            // Kept in the field rather than a local so execute can return it to the factory after
            // the job is reported finished.
            producer = ProducerFactory.getInstance().getProducer(ep);

            if (producer == null) {
                logger.error("Could not get a producer for exchangepoint=" + ep);
                return;
            }

            // The timer name combines the metric name, "timer" and the exchange point's toString,
            // so each exchange point gets its own timer.
            com.codahale.metrics.Timer.Context context = Metrics.getInstance().timer(
                Metrics.getName(METRIC_NAME, new String[] {"timer", ep.toString()})).time();
            try {
                // The finally stops the timer even when produce throws, so failed polls are timed
                // as well.
                producer.produce(null);
            } finally {
                context.stop();
            }

            // Skipped when produce throws a TransportException, which leaves connectionId null.
            connectionId = producer.getConnectionId();
        } catch (TransportException e) {
            // Only TransportException is handled here; any other exception reaches execute's
            // catch, which logs it as an internal error.
            logger.error("Error polling production exchangepoint", e);
        }
    }

    /**
     * This method called will return an ExchangePoint instance for
     * the given production exchange point oid for a Polling Exchange Point.
     */
    private ExchangePoint getExchangePoint() {
        // A null result means no exchange point with this OID is stored, and the caller logs it as
        // not found.
        ExchangePoint ep = PersistenceUtil.currentEntityManager().find(ExchangePoint.class, productionExchangePointOID);
        if (ep == null) {
            return null;
        }

        // Work on a copy of the persisted exchange point.
        final ExchangePoint epCopy = (ExchangePoint)ep.copy();
        // Integration exchange points are returned as copied, with no credentials touched; for all
        // others, each missing level of the security, credentials and X509 chain is created first,
        // so the setters below never meet a null.
        if (!epCopy.isIntegration()) {
            // Make sure the certificate credentials exist
            if (epCopy.getExchangePointSecurity() == null) {
                epCopy.setExchangePointSecurity(new ExchangePointSecurity());
            }
            if (epCopy.getExchangePointSecurity().getCredentials() == null) {
                epCopy.getExchangePointSecurity().setCredentials(new Credentials());
            }
            if (epCopy.getExchangePointSecurity().getCredentials().getX509CertificateCredentials() == null) {
                epCopy.getExchangePointSecurity().getCredentials().setX509CertificateCredentials(
                    new X509CertificateCredentials());
            }

            // A missing local party makes the whole lookup return null, which
            // initiatePollProduction reports as a missing exchange point.
            final LocalParty localParty = PersistenceUtil.currentEntityManager().find(LocalParty.class, localPartyOID);
            if (localParty == null) {
                return null;
            }

            X509CertificateCredentials certificateCredentials =
                epCopy.getExchangePointSecurity().getCredentials().getX509CertificateCredentials();
            // The local party's transports PSE id becomes the primary PSE id, its default SSL
            // certificate the certificate id, and its own PSE id the secondary.
            certificateCredentials.setPseId(localParty.getTransportsPseId());
            certificateCredentials.setCertificateId(localParty.getDefaultSslCert());
            certificateCredentials.setSecondaryPseId(localParty.getPseId());
        }

        return epCopy;
    }
}
