package com.elronor.tradingengine.transport.system.distribution;

import com.dalrolia.cluster.management.ClusterInfo;
import com.dalrolia.cluster.management.NodeId;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ServerExchangePoint;
import com.elronor.collaboration.transport.api.ApiServerExchangePoint;
import com.elronor.collaboration.transport.b2bi.B2BiExchangePoint;
import com.elronor.collaboration.transport.b2bi.B2BiServerExchangePoint;
import com.elronor.collaboration.transport.ftp.server.FtpServerExchangePoint;
import com.elronor.collaboration.transport.ftp.server.embedded.FtpEmbeddedServerExchangePoint;
import com.elronor.collaboration.transport.http.HttpServerExchangePoint;
import com.elronor.collaboration.transport.http.HttpsServerExchangePoint;
import com.elronor.collaboration.transport.http.WebDAVServerExchangePoint;
import com.elronor.collaboration.transport.mllp.MllpServerExchangePoint;
import com.elronor.collaboration.transport.mllp.MllpTlsServerExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpIsdnServerExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpTLSServerExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpTcpServerExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpX25ServerExchangePoint;
import com.elronor.collaboration.transport.pesit.PesitServerExchangePoint;
import com.elronor.collaboration.transport.pesit.PesitTLSServerExchangePoint;
import com.elronor.collaboration.transport.pluggable.server.PluggableServerExchangePoint;
import com.elronor.collaboration.transport.sftp.server.SftpServerExchangePoint;
import com.elronor.collaboration.transport.sftp.server.embedded.SftpEmbeddedServerExchangePoint;
import com.elronor.collaboration.transport.smtp.SmtpServerExchangePoint;
import com.elronor.collaboration.transport.x400.X420SubsystemExchangePoint;
import com.elronor.collaboration.transport.x400.X435SubsystemExchangePoint;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Helper class with methods that help determine how to distribute the exchange points amongst all the running TE
 * nodes.
 */
class DistributionHelper {

    /**
     * The instance is created eagerly. The constructor has no side effects, so class loading is
     * enough.
     */
    private static final DistributionHelper ourInstance = new DistributionHelper();
    private static final Logger logger = Logger.getLogger(DistributionHelper.class);

    public static DistributionHelper getInstance() {
        return ourInstance;
    }

    /**
     * Private constructor, disallowing object creation.
     */
    private DistributionHelper() {
        // singleton
    }

    /**
     * Removes all exchange points which cannot be reliably run by this host
     *
     * @param exchangePoints The exchange points that are being considered for running
     */
    void removeUnusable(Collection<? extends ExchangePoint> exchangePoints) {
        Iterator<? extends ExchangePoint> exchangePointIterator = exchangePoints.iterator();
        while (exchangePointIterator.hasNext()) {
            ExchangePoint exchangePoint = exchangePointIterator.next();
            // && binds tighter than ||, so an exchange point is dropped when it is incomplete,
            // disabled, B2Bi-managed, or unscheduled and not one of the always-run types. Removal
            // goes through the iterator, so the caller's collection must support remove().
            if (!exchangePoint.isComplete() || !exchangePoint.isEnabled() ||
                !exchangePoint.isScheduledOn() && !shouldRunWhenNotScheduled(exchangePoint) || managedByIntegrator(exchangePoint)) {
                exchangePointIterator.remove();
            }
        }
    }

    /**
     * Comparing from the constant side means a null transport type yields false rather than an
     * exception.
     */
    public static boolean managedByIntegrator(ExchangePoint exchangePoint) {
        return B2BiExchangePoint.TRANSPORT_TYPE.equals(exchangePoint.getTransportType());
    }

    /**
     * Get all hostnames which have TE instances running on them.
     *
     * @return a set of hostnames
     */
    public Set<String> getHosts() {
        Set<String> hosts = new HashSet<String>();
        // Only started nodes of type "TE" count. Several TE nodes on one host give a single entry,
        // keyed by the hostname exactly as reported.
        Collection<NodeId> teNodes = ClusterInfo.getInstance().getStartedNodes(new String[]{"TE"});
        for (NodeId teNode : teNodes) {
            hosts.add(teNode.getHostName());
        }
        return hosts;
    }

    /**
     * Get all started TE nodes on a hostname.
     *
     * @param hostName the hostname to check
     * @return Collection of NodeId's
     */
    public Collection<NodeId> getNodes(String hostName) {
        // Empty when no started TE node runs on the host.
        Collection<NodeId> nodesOnHost = new LinkedList<NodeId>();
        Collection teNodes = ClusterInfo.getInstance().getStartedNodes(new String[]{"TE"});
        for (Object teNodeObject : teNodes) {
            NodeId teNode = (NodeId) teNodeObject;
            // Hostnames match case-insensitively. A null hostName throws here.
            if (hostName.equalsIgnoreCase(teNode.getHostName())) {
                nodesOnHost.add(teNode);
            }
        }
        return nodesOnHost;
    }

    /**
     * Gets a list of the server transport types in use, sorted by descending count.
     *
     * @return a list of server exchange point transport type numeric identifiers.
     */
    @SuppressWarnings("unchecked")
    public List<Short> getSortedServerExchangePointCounts() {
        // Create a list of transport types and a counter we can sort on
        class ServerExchangePointTypeCounter {

            int count;
            short type;

            public ServerExchangePointTypeCounter(short type) {
                this.type = type;
                this.count = 0;
            }

            public int getCount() {
                return count;
            }

            public short getType() {
                return type;
            }

            public void incrementCount() {
                count++;
            }

        }
        // Each short is the value this type contributes to the returned list. It is not derived
        // from the TRANSPORT_TYPE string.
        ServerExchangePointTypeCounter httpServers = new ServerExchangePointTypeCounter((short) 4);
        ServerExchangePointTypeCounter httpsServers = new ServerExchangePointTypeCounter((short) 5);
        ServerExchangePointTypeCounter smtpServers = new ServerExchangePointTypeCounter((short) 3);
        ServerExchangePointTypeCounter apiServers = new ServerExchangePointTypeCounter((short) 6);
        ServerExchangePointTypeCounter ftpServers = new ServerExchangePointTypeCounter((short) 7);
        ServerExchangePointTypeCounter oftpServers = new ServerExchangePointTypeCounter((short) 9);
        ServerExchangePointTypeCounter oftpTLSServers = new ServerExchangePointTypeCounter((short) 10);
        ServerExchangePointTypeCounter oftpX25Servers = new ServerExchangePointTypeCounter((short) 11);
        ServerExchangePointTypeCounter oftpIsdnServers = new ServerExchangePointTypeCounter((short) 12);
        ServerExchangePointTypeCounter pesitServers = new ServerExchangePointTypeCounter((short) 13);
        ServerExchangePointTypeCounter pesitTLSServers = new ServerExchangePointTypeCounter((short) 14);
        ServerExchangePointTypeCounter sftpServers = new ServerExchangePointTypeCounter((short) 15);
        ServerExchangePointTypeCounter webDAVServers = new ServerExchangePointTypeCounter((short) 18);
        ServerExchangePointTypeCounter pluggableServers = new ServerExchangePointTypeCounter((short) 19);
        ServerExchangePointTypeCounter b2biServers = new ServerExchangePointTypeCounter((short) 20);
        ServerExchangePointTypeCounter mllpServers = new ServerExchangePointTypeCounter((short) 21);
        ServerExchangePointTypeCounter mllpsServers = new ServerExchangePointTypeCounter((short) 22);

        // Every stored server exchange point is counted, with no filter on enabled, complete or
        // scheduled state.
        LegacyQuery serverExchangePointQuery = PersistenceUtil.createLegacyQuery(PersistenceUtil.currentEntityManager(), ServerExchangePoint.class);
        List<ServerExchangePoint> serverExchangePoints = serverExchangePointQuery.execute();
        for (ServerExchangePoint serverExchangePoint : serverExchangePoints) {
            // A transport type not listed below is not counted and never appears in the result. A
            // null transport type throws here.
            String transportType = serverExchangePoint.getTransportType();
            if (transportType.equals(HttpServerExchangePoint.TRANSPORT_TYPE)) {
                httpServers.incrementCount();
            } else if (transportType.equals(HttpsServerExchangePoint.TRANSPORT_TYPE)) {
                httpsServers.incrementCount();
            } else if (transportType.equals(SmtpServerExchangePoint.TRANSPORT_TYPE)) {
                smtpServers.incrementCount();
            } else if (transportType.equals(ApiServerExchangePoint.TRANSPORT_TYPE)) {
                apiServers.incrementCount();
            } else if (transportType.equals(FtpEmbeddedServerExchangePoint.TRANSPORT_TYPE)) {
                ftpServers.incrementCount();
            } else if (transportType.equals(OftpTcpServerExchangePoint.TRANSPORT_TYPE)) {
                oftpServers.incrementCount();
            } else if (transportType.equals(OftpTLSServerExchangePoint.TRANSPORT_TYPE)) {
                oftpTLSServers.incrementCount();
            } else if (transportType.equals(OftpX25ServerExchangePoint.TRANSPORT_TYPE)) {
                oftpX25Servers.incrementCount();
            } else if (transportType.equals(OftpIsdnServerExchangePoint.TRANSPORT_TYPE)) {
                oftpIsdnServers.incrementCount();
            } else if (transportType.equals(PesitServerExchangePoint.TRANSPORT_TYPE)) {
                pesitServers.incrementCount();
            } else if (transportType.equals(PesitTLSServerExchangePoint.TRANSPORT_TYPE)) {
                pesitTLSServers.incrementCount();
            } else if (transportType.equals(SftpEmbeddedServerExchangePoint.TRANSPORT_TYPE)) {
                sftpServers.incrementCount();
            } else if (transportType.equals(WebDAVServerExchangePoint.TRANSPORT_TYPE)) {
                webDAVServers.incrementCount();
            } else if (transportType.equals(PluggableServerExchangePoint.TRANSPORT_TYPE)) {
                pluggableServers.incrementCount();
            } else if (transportType.equals(B2BiServerExchangePoint.TRANSPORT_TYPE)) {
                b2biServers.incrementCount();
            } else if (transportType.equals(MllpServerExchangePoint.TRANSPORT_TYPE)) {
                mllpServers.incrementCount();
            } else if (transportType.equals(MllpTlsServerExchangePoint.TRANSPORT_TYPE)) {
                mllpsServers.incrementCount();
            }
        }

        // Now that we have collected the counts, sort them.
        List<ServerExchangePointTypeCounter> counts = new LinkedList<ServerExchangePointTypeCounter>();
        // Collections.sort is stable, so types with equal counts keep this insertion order. For
        // example, http 2, sftp 2 and smtp 5 give [3, 4, 15].
        counts.add(httpServers);
        counts.add(httpsServers);
        counts.add(smtpServers);
        counts.add(apiServers);
        counts.add(ftpServers);
        counts.add(oftpServers);
        counts.add(oftpTLSServers);
        counts.add(oftpX25Servers);
        counts.add(oftpIsdnServers);
        counts.add(pesitServers);
        counts.add(pesitTLSServers);
        counts.add(sftpServers);
        counts.add(webDAVServers);
        counts.add(pluggableServers);
        counts.add(b2biServers);
        counts.add(mllpServers);
        counts.add(mllpsServers);
        Collections.sort(
                counts,
                new Comparator<ServerExchangePointTypeCounter>() {
                    @Override
                    public int compare(ServerExchangePointTypeCounter o1, ServerExchangePointTypeCounter o2) {
                        // Negating compareTo gives descending order. compareTo returns -1, 0 or 1
                        // here, so negating cannot overflow.
                        return -1 * Integer.valueOf(o1.getCount()).compareTo(o2.getCount());
                    }
                });
        List<Short> sortedResults = new LinkedList<Short>();
        for (ServerExchangePointTypeCounter serverExchangePoint : counts) {
            // Types with a zero count are dropped, so the result is empty when no listed server
            // type is configured.
            if (serverExchangePoint.getCount() > 0) {
                sortedResults.add(serverExchangePoint.getType());
            }
        }
        return sortedResults;
    }

    /**
     * There are only certain kinds of exchange points that can be consumed, and we don't consume server exchange
     * points (except for FTP, SFTP and WebDAV).
     *
     * @param exchangePoint the exchange point being evaluated
     * @return true if the exchange point can be consumed
     */
    public boolean canDistribute(ExchangePoint exchangePoint) {
        // FTP, SFTP and WebDAV server exchange points are distributable even without consumption
        // properties. isConsumer still returns false for them in that case.
        return (exchangePoint.getConsumptionProps() != null ||
                exchangePoint instanceof FtpServerExchangePoint ||
                exchangePoint instanceof SftpServerExchangePoint ||
                exchangePoint instanceof WebDAVServerExchangePoint);
    }

    /**
     * Check to see if an exchange point should be run in consumption mode.
     *
     * @param exchangePoint the exchange point being considered
     * @return true if the exchange point needs to be a consumer
     */
    public boolean isConsumer(ExchangePoint exchangePoint) {
        return exchangePoint.getConsumptionProps() != null;
    }

    /**
     * Check how many server exchange points are running on a host.
     *
     * @param hostName the hostname of a TE being checked.
     * @return The number of running server exchange points.
     */
    public int countRunningServers(String hostName) {
        // Sums StateManager's server exchange points over every started TE node on the host. The
        // result is 0 when the host has none.
        Collection<NodeId> startedNodes = getNodes(hostName);

        int startedServerCount = 0;
        for (NodeId startedNode : startedNodes) {
            startedServerCount += StateManager.getInstance().getServerExchangePoints(startedNode).size();
        }

        // The guard skips building the message when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug(startedServerCount + " server(s) running on " + startedNodes.size() + " started TE node(s) on host " + hostName);
        }

        return startedServerCount;
    }

    /**
     * Check an exchange point to see if we can know that it should start even if there's no schedule set for it.
     *
     * @param exchangePoint The exchange point to be checked.
     * @return true if the exchange point should always start itself
     */
    public static boolean shouldRunWhenNotScheduled(ExchangePoint exchangePoint) {
        String transportType = exchangePoint.getTransportType();

        // These types start even when no schedule is on, which removeUnusable relies on. A null
        // transport type throws here.
        return (transportType.equals(HttpServerExchangePoint.TRANSPORT_TYPE) ||
                transportType.equals(HttpsServerExchangePoint.TRANSPORT_TYPE) ||
                transportType.equals(WebDAVServerExchangePoint.TRANSPORT_TYPE) ||
                transportType.equals(X420SubsystemExchangePoint.TRANSPORT_TYPE) ||
                transportType.equals(X435SubsystemExchangePoint.TRANSPORT_TYPE));
    }

    /**
     * Check if the distributor needs to be notified about schedule events of an exchange point
     * @param exchangePoint The exchange point to be checked
     * @return true if the distributor needs to be notified about schedule events
     */
    public static boolean shouldNotifyOnScheduleEvent(ExchangePoint exchangePoint) {
        String transportType = exchangePoint.getTransportType();
        // This is not simply the inverse of shouldRunWhenNotScheduled. X420 and X435 run without a
        // schedule yet still notify on schedule events.
        return !(transportType.equals(HttpServerExchangePoint.TRANSPORT_TYPE) ||
                 transportType.equals(HttpsServerExchangePoint.TRANSPORT_TYPE) ||
                 transportType.equals(WebDAVServerExchangePoint.TRANSPORT_TYPE));
    }
}
