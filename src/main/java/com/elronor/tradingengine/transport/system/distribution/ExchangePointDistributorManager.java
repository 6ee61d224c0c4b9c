/*
 * Serialises exchange-point distribution work onto one background thread by queueing
 * DistributorNotification objects and running them in arrival order. Callers enqueue work with
 * addNotification, startProcessor launches the consuming thread, and stopProcessor enqueues a stop
 * marker behind any pending work. Each notification carries a Type whose constant implements one
 * execute overload. The Type picks that overload from whichever of the notification's id
 * collection or node id is set. The Type constants drive StateManager, the Consumer, Server,
 * Ubiquitous and Subsystem distributors, and ExchangePointScheduler to stop, start or rebalance
 * exchange points.
 */
package com.elronor.tradingengine.transport.system.distribution;

import com.dalrolia.cluster.extensions.thread.EventedThread;
import com.dalrolia.cluster.management.NodeId;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ServerExchangePoint;
import com.elronor.collaboration.transport.subsystem.SubsystemExchangePoint;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.transport.system.exchangepointscheduler.ExchangePointScheduler;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

class ExchangePointDistributorManager {

    private static final Logger logger = Logger.getLogger(ExchangePointDistributorManager.class);

    /**
     * Unbounded queue shared by producers and the processor thread, so add never blocks for
     * capacity and take blocks until work arrives.
     */
    private BlockingQueue<DistributorNotification> notifications = new LinkedBlockingQueue<DistributorNotification>();

    private class DistributorProcessor extends EventedThread {

        public DistributorProcessor() {
            setName("ExchangePointDistributorProcessor");
        }

        @Override
        public void primRun() {
            logger.info("Starting ExchangePointDistributor processing thread.");
            // Loops until a DISTRIBUTOR_STOP notification is taken; an interrupt only logs a
            // warning and the loop waits again.
            while (true) {
                try {
                    DistributorNotification distributorNotification = notifications.take();

                    if (logger.isDebugEnabled()) {
                        logger.debug("Executing notification: " + distributorNotification);
                    }

                    // The stop type is recognised here rather than executed, so its own execute
                    // override only runs if a notification of that type is executed directly.
                    if (distributorNotification.getNotificationType() == DistributorNotification.Type.DISTRIBUTOR_STOP) {
                        logger.info("Stopping ExchangePointDistributor processing thread.");
                        // Discards anything queued after the stop marker, so notifications still
                        // pending when the thread stops are never executed.
                        notifications.clear();
                        return;
                    } else {
                        distributorNotification.execute();
                    }

                    if (logger.isDebugEnabled()) {
                        logger.debug("Executed notification: " + distributorNotification);
                    }
                } catch (InterruptedException e) {
                    logger.warn("Interrupted waiting for a new notification.");
                } finally {
                    // Runs the thread's stop hooks after every pass of the loop, including the
                    // stop pass, an interrupted wait and a pass whose execute call throws.
                    runStopHooks();
                }
            }
        }
    }

    /**
     * Represents a distribution notification.
     */
    static class DistributorNotification {

        /**
         * Selects which Type constant handles this notification and is never changed after
         * construction.
         */
        private Type notificationType;

        /**
         * Set only by the node constructor; when exchangePointIds is null this routes execution to
         * the NodeId overload.
         */
        private NodeId nodeId;
        
        /**
         * Set only by the collection constructor and checked first during dispatch, so a non-null
         * but empty collection still selects the collection overload.
         */
        private Collection<DataStoreIdentity<ExchangePoint>> exchangePointIds;

        /**
         * Each constant overrides just the execute overload it needs; the inherited overloads log
         * a warning, so for example a SAVE notification built with a node id only logs.
         */
        public static enum Type {
            SAVE {
                @Override
                public void execute(Collection<DataStoreIdentity<ExchangePoint>> exchangePointIds) {
                    for (DataStoreIdentity<ExchangePoint> exchangePointId :  exchangePointIds) {
                      // Each id is looked up through the current entity manager, so ids deleted
                      // since queueing come back null and are skipped with a warning.
                      ExchangePoint exchangePoint = exchangePointId.find(PersistenceUtil.currentEntityManager());

                      if (exchangePoint == null) {
                          logger.warn("The ExchangePoint with id " + exchangePointId.getObjectId() + " could not be found");
                          continue;
                      }

                      if (!DistributionHelper.getInstance().canDistribute(exchangePoint)) {
                          continue;
                      }

                      // The point is stopped before the checks below, so one that is disabled,
                      // incomplete, managed by the integrator or not due to run stays stopped
                      // after a save.
                      StateManager.getInstance().stop(exchangePointId);

                      // The code chooses the distributor in the switch below; codes not listed
                      // there, for example 16, fall to the default branch and are only logged.
                      short exchangePointType = ExchangePointTyper.getInstance().getType(exchangePoint);

                      // A point is restarted only when it is complete, enabled, not managed by the
                      // integrator, and either scheduled on or allowed to run while unscheduled.
                      if (exchangePoint.isComplete() && exchangePoint.isEnabled() &&
                          !DistributionHelper.managedByIntegrator(exchangePoint) &&
                          (exchangePoint.isScheduledOn() || DistributionHelper.shouldRunWhenNotScheduled(exchangePoint))) {

                          // Type codes as returned by ExchangePointTyper
                          switch (exchangePointType) {
                              case 1:
                              case 2:
                                  ConsumerDistributor.getInstance().start(exchangePoint);
                                  break;

                              case 3:
                              case 4:
                              case 5:
                              case 6:
                              case 7:
                              case 9:
                              case 10:
                              case 11:
                              case 12:
                              case 13:
                              case 14:
                              case 15:
                              case 18:
                              case 19:
                              case 20:
                              case 21:
                              case 22:
                                  ServerDistributor.getInstance().start((ServerExchangePoint) exchangePoint);
                                  break;

                              case 0:
                              case 8:
                                  UbiquitousDistributor.getInstance().start(exchangePoint);
                                  break;

                              case 17:
                                  SubsystemDistributor.getInstance().start((SubsystemExchangePoint) exchangePoint);
                                  break;

                              default:
                                  logger.warn("Unable to determining type for ExchangePoint " + exchangePoint.toString());
                                  break;
                          }
                      }
                    }
                }
            },
            REMOVE {
                @Override
                public void execute(Collection<DataStoreIdentity<ExchangePoint>> exchangePointIds) {
                	// Every removed id is stopped first; consumer distribution is then rebuilt
                	// from scratch, preferred before non-preferred, and the scheduler is told
                	// last.
                	for (DataStoreIdentity<ExchangePoint> exchangePointId : exchangePointIds) {
	                    StateManager.getInstance().stop(exchangePointId);
                	}
                    ConsumerDistributor.getInstance().stopAll();
                    ConsumerDistributor.getInstance().startPreferred();
                    ConsumerDistributor.getInstance().startNonPreferred();
                    ExchangePointScheduler.getInstance().notifyRemoved(exchangePointIds);
                }
            },
            SCHEDULE {
                @Override
                public void execute(Collection<DataStoreIdentity<ExchangePoint>> exchangePointIds) {
                    List<DataStoreIdentity<ExchangePoint>> notifyScheduleList = new LinkedList<DataStoreIdentity<ExchangePoint>>();
                    for (DataStoreIdentity<ExchangePoint> exchangePointId : exchangePointIds) {
	                    ExchangePoint exchangePoint = exchangePointId.find(PersistenceUtil.currentEntityManager());
	                    // Ids are kept only if the point exists, has consumption properties and is
	                    // flagged for schedule events; the survivors go through the SAVE path.
	                    if (exchangePoint == null || exchangePoint.getConsumptionProps() == null || !DistributionHelper.shouldNotifyOnScheduleEvent(exchangePoint)) {
	                        continue;
	                    }
	                    notifyScheduleList.add(exchangePointId);
                    }
                    // SAVE is skipped when nothing survives the filter, which avoids an empty
                    // pass.
                    if(!notifyScheduleList.isEmpty()){
                    	SAVE.execute(notifyScheduleList);
                    }
                }
            },
            NODE_STARTED {
                @Override
                public void execute(NodeId node) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Notified that node " + node.getName() + " has started");
                    }

                    // Nodes whose type is not "TE" are ignored.
                    if (!node.getType().equals("TE")) {
                        return;
                    }

                    UbiquitousDistributor.getInstance().startAll(node);

                    // Consumers are fully stopped and the preferred ones restarted before servers
                    // and subsystems are handled; non-preferred consumers are started only at the
                    // end.
                    ConsumerDistributor.getInstance().stopAll();
                    ConsumerDistributor.getInstance().startPreferred();

                    // A host with no running servers gets a full server start for the node;
                    // otherwise the existing servers on that host are rebalanced.
                    if (DistributionHelper.getInstance().countRunningServers(node.getHostName()) == 0) {
                        ServerDistributor.getInstance().startAll(node);
                    } else {
                        ServerDistributor.getInstance().rebalance(node.getHostName());
                    }

                    SubsystemDistributor.getInstance().stopAll();
                    SubsystemDistributor.getInstance().startAll();

                    ConsumerDistributor.getInstance().startNonPreferred();
                }
            },
            NODE_STOPPED {
                @Override
                public void execute(NodeId node) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Notified that node " + node.getName() + " has stopped");
                    }

                    if (!node.getType().equals("TE")) {
                        return;
                    }

                    // The node's preferred, server, non-preferred and subsystem exchange points
                    // are all gathered before dropNode is called.
                    Collection<ExchangePoint> preferredExchangePoints = StateManager.getInstance().getPreferredExchangePoints(node);

                    Collection<ServerExchangePoint> serverExchangePoints = StateManager.getInstance().getServerExchangePoints(node);

                    Collection<ExchangePoint> nonPreferredExchangePoints = StateManager.getInstance().getNonPreferredExchangePoints(node);

                    Collection<SubsystemExchangePoint> subsystemExchangePoints = StateManager.getInstance().getSubsystemExchangePoints(node);

                    StateManager.getInstance().dropNode(node);

                    // The gathered points are restarted in the same order used when a node starts:
                    // preferred consumers, servers, subsystems, then non-preferred consumers.
                    ConsumerDistributor.getInstance().start(preferredExchangePoints);
                    ServerDistributor.getInstance().start(serverExchangePoints, node.getHostName());
                    SubsystemDistributor.getInstance().start(subsystemExchangePoints);
                    ConsumerDistributor.getInstance().start(nonPreferredExchangePoints);
                }
            },
            DISTRIBUTOR_STOP {
                @Override
                public void execute() {
                    logger.info("ExchangePointDistributor singleton stopped");
                }
            };

            /**
             * Executes the implementation of this notification type.
             *
             * @param distributorNotification The notification to retrieve values from for the execution.
             */
            public void execute(DistributorNotification distributorNotification) {

                // Dispatch checks exchangePointIds first, then nodeId, and falls back to the
                // no-argument overload when neither is set, as for the stop marker.
                if (distributorNotification.exchangePointIds != null) {
                	execute(distributorNotification.exchangePointIds);
                } else if (distributorNotification.nodeId != null) {
                    execute(distributorNotification.nodeId);
                } else {
                    execute();
                }
            }

            public void execute() {
                logger.warn("Processor executed with no implementation.");
            }

            public void execute(NodeId nodeId) {
                logger.warn("Processor executed for nodeId: " + nodeId + " with no implementation.");
            }

            public void execute(Collection<DataStoreIdentity<ExchangePoint>> exchangePointDataStoreIdentity) {
                logger.warn("Processor executed for a list of Exchange point IDs with no implementation.");
            }
        }

        /**
         * Builds a notification with no payload, which dispatches to the no-argument execute
         * overload.
         */
        public DistributorNotification(Type notificationType) {
            this.notificationType = notificationType;
        }

        /**
         * Builds a notification whose collection selects the collection overload during dispatch.
         */
        public DistributorNotification(Type notificationType, Collection<DataStoreIdentity<ExchangePoint>> exchangePointIds) {
            this.notificationType = notificationType;
            this.exchangePointIds = exchangePointIds;
        }

        /**
         * Builds a notification whose node id selects the NodeId overload during dispatch.
         */
        public DistributorNotification(Type notificationType, NodeId nodeId) {
            this.notificationType = notificationType;
            this.nodeId = nodeId;
        }

        public Type getNotificationType() {
            return notificationType;
        }

        public Collection<DataStoreIdentity<ExchangePoint>> getExchangePointIds() {
            return exchangePointIds;
        }

        public NodeId getNodeId() {
            return nodeId;
        }

        /**
         * Hands this notification to its Type, which reads the payload fields and picks the
         * matching overload.
         */
        public void execute() {
            notificationType.execute(this);
        }

        @Override
        public String toString() {
            return "DistributorNotification{" +
                    "notificationType=" + notificationType +
                    ", nodeId=" + nodeId +
                    ", exchangePointIds=" + exchangePointIds +
                    '}';
        }

    }

    public void startProcessor() {
        // Each call builds and starts a new processor thread that consumes the shared queue.
        new DistributorProcessor().start();
    }

    public void stopProcessor() {
        // The stop marker joins the back of the queue, so notifications added before it are still
        // executed before the thread returns.
        notifications.add(new DistributorNotification(DistributorNotification.Type.DISTRIBUTOR_STOP));
    }

    /**
     * Enqueues work for the processor thread; it is executed only once a processor has been
     * started and reaches it in arrival order.
     */
    public void addNotification(DistributorNotification distributorNotification) {
        notifications.add(distributorNotification);
    }
}
