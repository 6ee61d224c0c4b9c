package com.dalrolia.cluster.extentions.persistence;

import com.dalrolia.cluster.management.ClusterInfo;
import com.dalrolia.cluster.management.NodeId;
import com.dalrolia.cluster.messaging.BroadcastException;
import com.dalrolia.cluster.messaging.Message;
import com.dalrolia.cluster.messaging.Messenger;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.apache.log4j.Logger;
import org.apache.openjpa.event.AbstractRemoteCommitProvider;
import org.apache.openjpa.event.RemoteCommitEvent;
import org.apache.openjpa.lib.conf.Configuration;

/**
 * The ClusterRemoteCommitProvider is a custom OpenJPA Extension implemented to broadcast JPA commit (entity updates) to
 * each node in the cluster. This provider delegates some method calls to the AbstractRemoteCommitProvider.
 */
public class ClusterRemoteCommitProvider
        extends AbstractRemoteCommitProvider {

    private static final Logger logger = Logger.getLogger(ClusterRemoteCommitProvider.class);

    // OpenJPA creates these classes itself, so a static hook to the configured instance is kept
    private static volatile ClusterRemoteCommitProvider instance;

    private boolean junitMode = false;

    public static ClusterRemoteCommitProvider getInstance() {
        return instance;
    }

    // Resets the static hook to the instance
    public static void resetInstance() {
        instance = null;
    }

    @Override
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "ST_WRITE_TO_STATIC_FROM_INSTANCE_METHOD",
            justification = "Class created by OpenJPA in thread safe manner")
    public void startConfiguration() {
        instance = null;
        logger.debug("Creating the ClusterRemoteCommitProvider instance");
        super.startConfiguration();

    }

    @Override
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "ST_WRITE_TO_STATIC_FROM_INSTANCE_METHOD",
            justification = "Class created by OpenJPA in thread safe manner")
    public void endConfiguration() {
        super.endConfiguration();
        // initial JUnit mode -- remove messaging layer for testing
        junitMode = Boolean.getBoolean("cyclone.runningJUnit");

        // publish the configured instance
        instance = this;
    }


    // -- @see org.apache.openjpa.lib.conf.Configurable
    @Override
    public void setConfiguration(Configuration config) {
        super.setConfiguration(config);
    }


    // -- @see org.apache.openjpa.event.RemoteCommitProvider

    // collect local stats -- send out in msg
    public void broadcast(RemoteCommitEvent remoteCommitEvent) {
        if (logger.isDebugEnabled()) logger.debug("Broadcasting RemoteCommitEvent: " + getDebugString(remoteCommitEvent));

        try {
            LocalCommitStatsCollector.getInstance().collectStats(remoteCommitEvent);
        } catch (Exception e) {
            logger.warn("Error while collection RemoteCommit stats", e);
        }

        if (junitMode) {
            fireEvent(remoteCommitEvent);
            return;
        }
        final TransactionCommittedMessage message = new TransactionCommittedMessage(remoteCommitEvent);

        try {

            NodeId localNode = ClusterInfo.getInstance().getLocalNodeId();
            if (localNode.getType().equals("CN")) { // control nodes sends to everybody
                Messenger.getInstance().exclusiveBroadcast(message, new String[]{"CN", "TE", "TX", "B2B"});
            } else if (localNode.getType().equals("TX")) { // TX tells control and other TX's
                Messenger.getInstance().exclusiveBroadcast(message, new String[]{"CN", "TX"});
            } else { // All other nodes send to TE nodes and control nodes
                Messenger.getInstance().exclusiveBroadcast(message, new String[]{"CN", "TE"});
            }
        } catch (BroadcastException be) {
            logger.warn("Error broadcast remote commit message: " + be.getMessage());
        } catch (Exception e) {
            logger.error("Error broadcast remote commit message", e);
        }
    }

    // on remote receive when a transaction is committed -- fire event locally
    public static class TransactionCommittedMessage
            extends Message
            implements Externalizable {

        private static final long serialVersionUID = -1L;
        private RemoteCommitEvent event;

        // REQUIRED BY THE Externalizable interface
        public TransactionCommittedMessage() {
        }

        protected TransactionCommittedMessage(RemoteCommitEvent event) {
            this.event = event;
        }

        public void execute() {
            final ClusterRemoteCommitProvider remoteCommitProvider = ClusterRemoteCommitProvider.getInstance();
            // fire an event if it's valid
            if (event != null && remoteCommitProvider != null) remoteCommitProvider.fireEvent(event);

        }

        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            out.writeObject(event);
        }

        @Override
        public void readExternal(ObjectInput in)
                throws IOException, ClassNotFoundException {

            // if this node has not yet been initialized -- the event is not read
            if (ClusterRemoteCommitProvider.getInstance() != null) {
                event = (RemoteCommitEvent) in.readObject();
            }
        }
    }

    // -- fire this event locally
    public void fireEvent(RemoteCommitEvent event) {
        if (logger.isDebugEnabled()) logger.debug("Firing RemoteCommitEvent: " + getDebugString(event));
        try {
            RemoteCommitStatsCollector.getInstance().collectStats(event);
        } catch (Exception e) {
            logger.warn("Error while collection RemoteCommit stats", e);
        }

        eventManager.fireEvent(event);
    }


    private static String getDebugString(RemoteCommitEvent rce) {
        return "updates(" + rce.getUpdatedObjectIds().toString() + "), " +
                "deletes(" + rce.getDeletedObjectIds().toString() + ")";
    }

    public void close() {
        resetInstance();
    }
}
