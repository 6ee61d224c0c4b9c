/*
 * Runs DMZ forwarding through a single MasterAgent that is created lazily by getInstance and
 * discarded by resetInstance. The constructor builds the agent's configuration from files in the
 * certs directory and from tuning values, wires in this object as listener and the login and
 * provider services, then runs the agent on its own EventedThread. DMZ nodes are added as router
 * agents keyed by "host:port". Inbound rules become listen SAPs, created synchronously and later
 * found again by their listen and recall addresses. Outbound requests either become one-off
 * outcalls that return a temporary local address, or permanent local forwardings held by
 * LocalForwarder. close cancels listen SAPs and removes router agents before it stops the agent
 * and interrupts its thread.
 */
package com.dalrolia.dmznode.xsr;

import com.dalrolia.cluster.extensions.thread.EventedThread;
import com.dalrolia.cluster.management.ClusterInfo;
import com.dalrolia.dmznode.ActiveForwardingRules;
import com.dalrolia.dmznode.DmzAgentBase;
import com.dalrolia.dmznode.DmzConfig;
import com.dalrolia.dmznode.DmzConstants;
import com.dalrolia.dmznode.DmzException;
import com.dalrolia.dmznode.DmzNode;
import com.dalrolia.dmznode.DmzNodeDef;
import com.dalrolia.dmznode.DmzNodeDefManager;
import com.dalrolia.dmznode.ForwardingOptions;
import com.dalrolia.dmznode.ForwardingRule;
import com.dalrolia.dmznode.FtpTerminationSecurityParams;
import com.dalrolia.dmznode.HttpTerminationSecurityParams;
import com.dalrolia.dmznode.IncallControlChannel;
import com.dalrolia.dmznode.TerminationSecurityParams;
import com.dalrolia.dmznode.TerminationSecurityParamsSSH;
import com.dalrolia.dmznode.TerminationSecurityParamsTLS;
import com.dalrolia.dmznode.addresscheck.UpdateIpListClusterSingleton;
import com.dalrolia.dmznode.ssh.ConnectResult;
import com.dalrolia.xsr.agent.cfg.ConfigurationException;
import com.dalrolia.xsr.agent.cfg.HttpTerminationCfg;
import com.dalrolia.xsr.agent.cfg.IncallIndicationType;
import com.dalrolia.xsr.agent.cfg.Protocol;
import com.dalrolia.xsr.agent.cfg.RouterAgentConfiguration;
import com.dalrolia.xsr.agent.cfg.RouterConnectionStatus;
import com.dalrolia.xsr.agent.ipaddress.IPRange;
import com.dalrolia.xsr.agent.master.ListenSapStatus;
import com.dalrolia.xsr.agent.master.MasterAgent;
import com.dalrolia.xsr.agent.master.MasterAgentException;
import com.dalrolia.xsr.agent.master.MasterAgentListener;
import com.dalrolia.xsr.agent.master.adapter.ListenAdapter;
import com.dalrolia.xsr.agent.master.adapter.LocalForwarder;
import com.dalrolia.xsr.agent.master.adapter.OutcallCommunicatorAdapter;
import com.dalrolia.xsr.agent.master.adapter.SynchronousListenAdapter;
import com.dalrolia.xsr.agent.master.adapter.SynchronousOutcallAdapter;
import com.dalrolia.xsr.agent.master.cfg.MasterAgentConfiguration;
import com.dalrolia.xsr.agent.master.context.router.RouterAgentContextException;
import com.dalrolia.xsr.agent.parameters.ListenParameters;
import com.dalrolia.xsr.agent.parameters.OutcallParameters;
import com.dalrolia.xsr.agent.security.password.DefaultPasswordManager;
import com.dalrolia.xsr.agent.security.password.PasswordManagerException;
import com.elronor.collaboration.transport.auth.impl.LoginServiceImpl;
import com.elronor.crossworks.ssl.CrossworksGPS;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.util.TuningParameters;
import com.elronor.util.file.FileRegistryHelper;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.log4j.Logger;

/**
 *  DMZ agent that is implemented using XSR's master agent.
 */
public final class XsrAgent extends DmzAgentBase implements MasterAgentListener {

    private static final String CLASS_NAME = "XsrAgent"; //$NON-NLS-1$
    private static final Logger logger = Logger.getLogger("com.dalrolia.dmznode.xsr." + CLASS_NAME); //$NON-NLS-1$
    /**
     * One Random is shared by both router pickers, so a pick among several connected DMZ nodes is
     * uniform, not always the first in the list.
     */
    private static final Random random = new Random();

    /**
     * Set by getInstance and cleared by resetInstance; isXsrAgentInitialized only tests whether it
     * is non-null.
     */
    private static XsrAgent instance;

    /**
     * Created in the constructor and set to null by close; every forwarding, registration and
     * status method goes through it.
     */
    private MasterAgent masterAgent;
    /**
     * Filled in by getConfiguration as the configured seconds times 1000 (for example 30 becomes
     * 30000); requestForwarding waits at most this long for a listen SAP.
     */
    private int syncFwdTimeoutMillis;
    /**
     * Runs the master agent; close interrupts it after the agent is stopped.
     */
    private EventedThread agentThread;
    /**
     * One adapter shared by every SynchronousOutcallAdapter built per outbound request in the two
     * out-forwarding methods.
     */
    private OutcallCommunicatorAdapter outcallAdapter;
    /**
     * Holds the permanent outbound forwardings that requestOutPermanentForwardingAddr creates and
     * cancelPermanentForwardingAddr removes.
     */
    private LocalForwarder localForwarder;

    /**
     * If the constructor throws a DmzException, instance stays null, so a later call tries to
     * build the agent again.
     */
    public synchronized static XsrAgent getInstance() throws DmzException {
        if (instance == null) {
            instance = new XsrAgent();
        }
        return instance;
    }

    public static boolean isXsrAgentInitialized() {
        return instance != null;
    }

    @Override
    public synchronized void resetInstance() {
        if (instance == null) return;
        // close runs before the field is cleared, so the next getInstance builds a new agent
        // instead of returning this stopped one.
        close();
        instance = null;
    }

    public void close() {
        if (logger.isDebugEnabled()) {
            logger.debug("Closing " + CLASS_NAME); //$NON-NLS-1$
        }
        // Listen SAPs and router agents are removed while masterAgent is still set, because both
        // helpers read it; only after that is the agent stopped and the thread interrupted.
        cancelAllForwarding();
        deregisterAllDmzNodes();
        if (masterAgent != null) {
            masterAgent.stop();
            masterAgent = null;
        }
        if (agentThread != null) {
            agentThread.interrupt();
            agentThread = null;
        }
    }

    /**
     * Any failure while creating or wiring the master agent becomes a DmzException. The listener
     * and services are all set before the thread starts, so callbacks such as
     * onRouterAgentConnection reach this object from the start. The thread is started last, after
     * the adapters exist.
     */
    private XsrAgent() throws DmzException {
        logger.info("Creating XSR-based DMZ agent"); //$NON-NLS-1$
        try {
            // getConfiguration also sets syncFwdTimeoutMillis as a side effect, so the timeout is
            // ready before any request can arrive.
            masterAgent = MasterAgent.newInstance(getConfiguration());
            masterAgent.setMasterAgentListener(this);
            CrossworksGPS gps = new CrossworksGPS(masterAgent.getCore());
            masterAgent.setGeneralProviderService(gps);
            masterAgent.setLoginService(LoginServiceImpl.getInstance());
            masterAgent.setIncallControlChannelFactory(new IncallControlChannel.IncallControlChannelFactoryImpl());
        }
        catch (Exception e) {
            throw new DmzException("Error creating XSR masterAgent instance", e);
        }
        // LocalForwarder is built on the master agent just created, so it must come after the try
        // block above succeeds.
        localForwarder = new LocalForwarder(masterAgent);

        try {
            if (logger.isDebugEnabled())
                logger.debug("Creating XSR OutcallCommunicatorAdapter"); //$NON-NLS-1$
            outcallAdapter = new OutcallCommunicatorAdapter();
        }
        catch (Exception e) {
            throw new DmzException("Error creating XSR OutcallCommunicatorAdapter for proxy outbound connections");
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Starting XSR masterAgent thread for servicing forwarding requests to DMZ nodes"); //$NON-NLS-1$
        }
        // The thread is named after CLASS_NAME and wraps the master agent, which services
        // forwarding requests to the DMZ nodes.
        agentThread = new EventedThread(masterAgent, CLASS_NAME);
        agentThread.start();
    }

    /**
     * Reads the synchronous forwarding timeout, requires the password file in the certs directory,
     * and builds the configuration from the CA file, the key store and that password. It then
     * applies the heartbeat period and round-trip values from tuning parameters. A missing
     * password file is logged and thrown as ConfigurationException, which the constructor turns
     * into DmzException.
     */
    private synchronized MasterAgentConfiguration getConfiguration() throws ConfigurationException, PasswordManagerException {
        DmzConfig dmzConfig = DmzConfig.getInstance();
        // The seconds value is multiplied as an int, so the config value must stay small enough
        // for the product to fit.
        syncFwdTimeoutMillis = dmzConfig.getSyncFwdTimeoutSecs() * 1000;

        File certsDir = FileRegistryHelper.getInstance().getCertsDir(false);
        File passFilename = new File(certsDir, "DefaultPwd.dat");
        // Without this file the key store password cannot be read, so creation stops here and the
        // message tells the operator how to recover.
        if (!(passFilename.exists())) {
            String msg = "Unable to initialize master agent. File " + passFilename +
                    " does not exist. If you do not have a backup of the file, delete all " +
                    "DMZ nodes in the UI, then re-add and re-export them.";
            logger.error(msg);
            throw new ConfigurationException("Error getting "
                    + "Master agent configuration; " + msg);
        }

        MasterAgentConfiguration mac = new MasterAgentConfiguration(
                new File(certsDir, "SecureRelayCA.pem"),
                new File(certsDir, "SecureRelayMasterAgent.p12"),
                new String(new DefaultPasswordManager().getPassword(passFilename)));

        // Both values fall back to the DmzConstants defaults when the tuning key is absent; each
        // int result is widened to long for setHeartbeatParameters.
        long heartbeatPeriod = TuningParameters.getInstance().getInteger("dmz.heartbeat.period.milliseconds", DmzConstants.XSR_MA_DEFAULT_HEARTBEAT_PERIOD); //$NON-NLS-1$
        long heartbeatRoundTrip = TuningParameters.getInstance().getInteger("dmz.heartbeat.max.roundTrip.milliseconds", DmzConstants.XSR_MA_DEFAULT_HEARTBEAT_MAX_ROUNDTRIP); //$NON-NLS-1$

        if (logger.isDebugEnabled()) {
            logger.debug("Setting values for dmz.heartbeat.period.milliseconds=" + heartbeatPeriod //$NON-NLS-1$
                    + " and dmz.heartbeat.max.roundTrip.milliseconds=" + heartbeatRoundTrip); //$NON-NLS-1$
        }
        mac.setHeartbeatParameters(heartbeatPeriod, heartbeatRoundTrip);
        return mac;
    }

    @Override
    public void registerDmzNodes(List<DmzNode> dmzNodes) {
        for (DmzNode dmzNode : dmzNodes) {
            registerDmzNode(dmzNode);
        }
    }

    @Override
    public void registerDmzNode(DmzNode dmzNode) {
        // Registration is keyed by router id, so a node whose host and port are already present,
        // or a second node with the same host and port, is skipped.
        if (masterAgent.getRouterConnectionStatuses().keySet().contains(getRouterId(dmzNode))) {
            if (logger.isDebugEnabled()) {
                logger.debug("Already registered " + dmzNode);
            }
            return;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Registering " + dmzNode);
        }
        RouterAgentConfiguration config;
        try {
            // The router id is passed in together with the internal address, the multiplexing port
            // range and the name of the local cluster node. A failure here is logged and the node
            // is left unregistered, with nothing thrown to the caller.
            config = new RouterAgentConfiguration(getRouterId(dmzNode),
                                                  dmzNode.getInternalHost(),
                                                  dmzNode.getInternalPort(),
                                                  dmzNode.getMinRangeMpxPort(),
                                                  dmzNode.getMaxRangeMpxPort(),
                                                  ClusterInfo.getInstance().getLocalNodeId().getName());
        }
        catch (Exception e) {
            logger.error("Error registering " + dmzNode, e);
            return;
        }
        // Every router agent gets HTTP termination with the WEB authentication method, whatever
        // the node's own settings are.
        HttpTerminationCfg httpCfg = new HttpTerminationCfg();
        httpCfg.setAuthenticationMethod(HttpTerminationCfg.HttpAuthenticationMethod.WEB);
        config.setHttpTerminationCfg(httpCfg);

        // Data-channel ciphering is always on; only the number of data connections comes from the
        // node.
        config.setDataChannelCipheringEnabled(true);
        config.setNbDataConnections(dmzNode.getNbDataConnections());

        try {
            // A refusal from the master agent, for example for a bad configuration, is logged and
            // not thrown, so "Registered" is logged only on success.
            masterAgent.addRouterAgent(config);
        }
        catch (Exception e) {
            logger.error("Error adding XSR router masterAgent for " + dmzNode, e);
            return;
        }
        logger.info("Registered " + dmzNode);
    }

    @Override
    public void deregisterDmzNode(DmzNode dmzNode) {
        if (logger.isDebugEnabled()) {
            logger.debug("Deregistering " + dmzNode);
        }
        try {
            // A MasterAgentException here is read as the node already being gone: it is logged and
            // the method returns without the info message.
            masterAgent.removeRouterAgent(getRouterId(dmzNode));
        }
        catch (MasterAgentException e) {
            logger.error("Already deregistered " + dmzNode, e);
            return;
        }
        logger.info("Deregistered " + dmzNode);
    }

    private void deregisterAllDmzNodes() {
        if (logger.isDebugEnabled()) {
            logger.debug("Deregistering all DMZ nodes");
        }
        // Each router id known to the master agent is removed; a failure is logged only at debug
        // level and the loop goes on to the next id.
        for (String id : masterAgent.getRouterConnectionStatuses().keySet()) {
            try {
                masterAgent.removeRouterAgent(id);
            }
            catch (MasterAgentException e) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Already deregistered: " + id);
                }
                continue;
            }
            logger.info("Deregistered " + id);
        }
    }

    /**
     * The id format keys registration, removal, status lookup and zone routing; for example host
     * dmz1 with port 4500 gives "dmz1:4500".
     */
    private String getRouterId(DmzNode dmzNode) {
        return dmzNode.getInternalHost() + ":" + Integer.toString(dmzNode.getInternalPort());
    }

    @Override
    public synchronized InetSocketAddress requestForwarding(ForwardingRule rule, boolean logInfoMsg,
                                          String failMsg, boolean isOneShot) {
        if (rule == null) return null;
        ActiveForwardingRules.getInstance().addRule(rule);
        if (logger.isDebugEnabled()) logger.debug("Sending " + rule);

        // The listen side is the wildcard address on the rule's from port. getForwardingStatus
        // rebuilds both addresses the same way, so cancel and state changes can match this SAP
        // later.
        InetSocketAddress fromAddr = new InetSocketAddress(rule.getFromPort());
        InetSocketAddress toAddr = new InetSocketAddress(rule.getToHost(), rule.getToPort());

        // The default has no incall indication and no protocol; the branches below replace or
        // extend it according to the termination type.
        ListenParameters parms = new ListenParameters(fromAddr, toAddr, IncallIndicationType.NONE);

        TerminationSecurityParams termSecurityParams = rule.getTerminationSecurityParams();
        if (termSecurityParams != null) {
            if (logger.isDebugEnabled()) logger.debug("Sending "+ termSecurityParams.toString());
            if(termSecurityParams instanceof TerminationSecurityParamsSSH) {

                // SSH termination replaces the parameters with an ON_ACCEPT incall indication and
                // the SFTP protocol, then adds the SSH security parameters.
                parms = new ListenParameters(fromAddr, toAddr, IncallIndicationType.ON_ACCEPT);
                parms.setProtocol(Protocol.SFTP);
                parms.setSecurityParameters(((TerminationSecurityParamsSSH)termSecurityParams).toSshTermSecParams());

            } else if (termSecurityParams instanceof TerminationSecurityParamsTLS) {
                // HTTP termination sets the HTTP protocol with login termination; whether TLS
                // parameters are added is decided below by isSSL.
                if(termSecurityParams instanceof HttpTerminationSecurityParams) {
                    parms.setProtocol(Protocol.HTTP);
                    parms.setProtocolLoginTermination(true);

                } else if(termSecurityParams instanceof FtpTerminationSecurityParams && !isOneShot) {
                    FtpTerminationSecurityParams ftpSecurityParams = (FtpTerminationSecurityParams) termSecurityParams;
                    ListenParameters.FtpParameters ftpParams = new ListenParameters.FtpParameters();
                    if(ftpSecurityParams.isImplicit()) {
                        ftpParams.setExplicit(false);
                    }
                    else {
                        ftpParams.setExplicit(true);
                    }
                    parms.setProtocol(Protocol.FTP);
                    parms.setProtocolParameters(ftpParams);
                    parms.setProtocolLoginTermination(true);
                }

                // TLS security parameters are added only when isSSL is true. Otherwise the HTTP or
                // FTP protocol above is set without TLS.
                if (((TerminationSecurityParamsTLS)termSecurityParams).isSSL()) {
                    parms.setSecurityParameters(((TerminationSecurityParamsTLS)termSecurityParams).toTlsTermSecParams());
                }
            }
            else {
                // Any other termination type is logged, and the listen SAP is still created with
                // the parameters built so far.
                logger.error("Unexpected instance type for : " + termSecurityParams.toString());
            }
        }

        // The partner-match flag is applied only when the address check itself is on; with the
        // check off, both flags stay at their defaults.
        if (rule.isIpAddressCheckEnabled()) {
            parms.setIpAddressCheck(rule.isIpAddressCheckEnabled());
            parms.setIpAddressPartnerMatch(rule.isIpAddressPartnerMatchEnabled());
        }

        if (rule.getDmzZone() != null) {
            try {
                // With a zone, the SAP is limited to that zone's routers; an empty zone leaves the
                // identifiers unset. A lookup failure returns null, and the rule stays in
                // ActiveForwardingRules.
                List<String> raIds = getZoneRouterIds(rule.getDmzZone());
                if (raIds.size() > 0) {
                    parms.setRaIdentifiers(raIds);
                }
            }
            catch (DmzException e) {
                logger.error(failMsg + "; " + rule +
                        "; unable to get routers in zone: " + rule.getDmzZone());
                return null;
            }
        }

        // A new synchronous adapter is used for each call; it waits up to syncFwdTimeoutMillis for
        // the SAP to be created.
        ListenAdapter.SynchronousListenResult listenSap = (new SynchronousListenAdapter(masterAgent)).createListenSap(parms, syncFwdTimeoutMillis);
        if (listenSap == null || ! listenSap.isSuccessful()) {
            logger.error(failMsg + "; " + rule + "; " +
                    (listenSap == null ? "createListenSap returned null" : listenSap.getErrorMessage()));
            return null;
        }

        // The success message goes to info level when the caller asks for it, or whenever debug
        // logging is on.
        if (logInfoMsg || logger.isDebugEnabled()) {
            logger.info("Sent " + rule);
        }
        return listenSap.getBoundAddr();
    }

    @Override
    public void cancelForwarding(ForwardingRule rule, boolean logInfoMsg) {
        if (rule == null) return;
        ActiveForwardingRules.getInstance().removeRule(rule);
        ListenSapStatus status = getForwardingStatus(rule);
        if (status == null) {
            logger.warn("Could not cancel forwarding because could not find listen SAP for " + rule);
            return;
        }
        if (logger.isDebugEnabled()) logger.debug("Sending cancel " + rule);
        try {
            masterAgent.cancelListenSap(status.getRef());
        }
        catch (MasterAgentException e) {
            logger.error("Error canceling " + rule + "; " + status, e);
        }
        if (logInfoMsg || logger.isDebugEnabled()) {
            logger.info("Sent cancel " + rule);
        }
    }

    @Override
    public void changeListenSAPState(ForwardingRule rule, boolean activeState)  {
        if (rule == null) {
            return;
        }
        ListenSapStatus status = getForwardingStatus(rule);
        if (status == null) {
            logger.warn("Could not change state because could not find listen SAP for " + rule);
            return;
        }
        try {
            masterAgent.changeListenSapState(status.getRef(), activeState);
        } catch (MasterAgentException e) {
            logger.error("Error changing status of the rule: "+rule+" to "+ activeState ,e);
        }

    }

    /**
     * Builds an ArrayList of "host:port" ids for every node in the zone, in the manager's order;
     * the ArrayList casts in the outbound methods depend on this concrete type.
     */
    private List<String> getZoneRouterIds(String zone) throws DmzException {
        List<String> ids = new ArrayList<String>();
        List<DmzNode> dmzNodes = DmzNodeDefManager.getDmzNodesInZone(zone);
        for (DmzNode dmzNode : dmzNodes) {
            ids.add(getRouterId(dmzNode));
        }
        return ids;
    }

    @Override
    public Socket requestOutForwardingSocket(InetSocketAddress remoteAddr, int connectTimeoutMs,
                                             ForwardingOptions options) throws DmzException {
        InetSocketAddress localForwardingAddr =
                this.requestOutForwardingAddr(remoteAddr, connectTimeoutMs, options);
        try {
            Socket socket = new Socket();
            socket.connect(localForwardingAddr, connectTimeoutMs);
            return socket;
        }
        catch (Exception e) {
            throw new DmzException("Error while proxy outbound connection to " + remoteAddr +
                    " via temporary forwarding address " + localForwardingAddr, e);
        }
    }

    @Override
    public InetSocketAddress requestOutForwardingAddr(InetSocketAddress remoteAddr, int connectTimeoutMs,
                                                      ForwardingOptions options) throws DmzException {
        // A null options argument is replaced by default options, so the calls on options below
        // need no null checks.
        if (options == null) options = new ForwardingOptions();

        if (logger.isDebugEnabled()) {
            String msg = (options.getTerminationSecurityParams() == null ?
                    "out ssl termination" :
                    " ssl termination " + options.getTerminationSecurityParams());
            logger.debug("Proxying outbound connection to " + remoteAddr +
                    " through zone " + options.getDmzZone() +
                    " with" + msg);
        }

        OutcallParameters params = new OutcallParameters(remoteAddr);

        // When the zone has no nodes, a warning is logged and no router list is set, so the master
        // agent chooses the route itself.
        List<String> raIds = getZoneRouterIds(options.getDmzZone());
        if (raIds.size() > 0) {
            params.setRAList((ArrayList<String>) raIds);
            if (logger.isDebugEnabled()) {
                logger.debug("Outbound proxy routing agent requested from: " + raIds);
            }
        } else {
            logger.warn("No nodes exist in DMZ zone " + options.getDmzZone() +
                    " to route outbound request");
        }

        TerminationSecurityParams termSecurityParams = options.getTerminationSecurityParams();
        if (termSecurityParams != null) {
            logger.debug("Sending "+ "TerminationSecurityParams" + termSecurityParams);
            // Unlike requestForwarding, TLS parameters are always set here, with no isSSL check.
            // For FTP, data connections get instant reply; control connections instead get FTP
            // parameters whose explicit flag is the opposite of isImplicit.
            if(termSecurityParams instanceof TerminationSecurityParamsSSH) {
                params.setSecParams(((TerminationSecurityParamsSSH)termSecurityParams).toSshTermSecParams());
            } else if (termSecurityParams instanceof TerminationSecurityParamsTLS) {
                params.setSecParams(((TerminationSecurityParamsTLS)termSecurityParams).toTlsTermSecParams());
                if( termSecurityParams instanceof FtpTerminationSecurityParams) {
                    params.setProtocol(Protocol.FTP);
                    params.setInstantReply(((FtpTerminationSecurityParams)termSecurityParams).isDataConnection());
                    if (! (((FtpTerminationSecurityParams)termSecurityParams).isDataConnection())) {
                        ListenParameters.FtpParameters ftpParams = new ListenParameters.FtpParameters();
                        if(((FtpTerminationSecurityParams)termSecurityParams).isImplicit()) {
                            ftpParams.setExplicit(false);
                        }
                        else {
                            ftpParams.setExplicit(true);
                        }
                        params.setProtocolParameters(ftpParams);
                    }
                }
            }
            else {
                logger.error("Unexpected instance type for : " + termSecurityParams.toString());
            }
        }

        // The per-connection timeout goes into the parameters and the whole synchronous wait is
        // allowed twice as long. Multiplying by 2L keeps it in long, so 15000 gives 30000 and even
        // Integer.MAX_VALUE does not overflow.
        params.setConnectionTimeout(connectTimeoutMs);
        long totConnectTimeoutMs =  connectTimeoutMs * 2L;
        // A new synchronous adapter is built for each request; it shares the single outcallAdapter
        // and waits up to the doubled timeout.
        SynchronousOutcallAdapter.SynchronousOutcallResult result = (new SynchronousOutcallAdapter(masterAgent, outcallAdapter)).createOutcall(params, totConnectTimeoutMs);

        if (logger.isDebugEnabled()) {
            logger.debug("Outbound proxy result: " + result);
        }

        // Only a successful result gives an address; a null result and a failure both reach the
        // DmzException below, with different messages.
        if (result != null && result.isSuccessful()) {
            if (logger.isDebugEnabled()) {
                logger.debug("Temporary forwarding address is " + result.getLocalAddr());
            }
            return result.getLocalAddr();
        }

        throw new DmzException("Error proxy outbound connection to " + remoteAddr + "; " +
                (result == null ? "createOutcall returned null" : result.getErrorMessage()));
    }

    /**
     * requestSpecificOutForwardingAddr method uses given RouterAgent ID (raId) to proxy request via it
     */
    public InetSocketAddress requestSpecificOutForwardingAddr(InetSocketAddress remoteAddr, int connectTimeoutMs,
            ForwardingOptions options, String raId) throws DmzException {
        if (options == null) options = new ForwardingOptions();

        if (logger.isDebugEnabled()) {
            String msg = (options.getTerminationSecurityParams() == null ?
                    "out ssl termination" :
                    " ssl termination " + options.getTerminationSecurityParams());
            logger.debug("Proxying outbound connection to " + remoteAddr + " through zone "
                    + options.getDmzZone() + " with" + msg);
        }

        OutcallParameters parms = new OutcallParameters(remoteAddr);


        List<String> raIds = new ArrayList<String>();
        // An ArrayList is used so the cast in setRAList below holds, just as with
        // getZoneRouterIds.
        if(raId != null){ raIds.add(raId); }
        if (raIds.size() > 0) {
            parms.setRAList((ArrayList<String>) raIds);
            if (logger.isDebugEnabled()) {
                logger.debug("Outbound proxy routing agent requested from: " + raId);
            }
        } else {
            logger.warn("No nodes were chosen to route outbound request");
        }

        TerminationSecurityParams termSecurityParams = options.getTerminationSecurityParams();
        if (termSecurityParams != null) {
            logger.debug("Sending "+ "TerminationSecurityParams" + termSecurityParams);
            if(termSecurityParams instanceof TerminationSecurityParamsSSH) {
                parms.setSecParams(((TerminationSecurityParamsSSH)termSecurityParams).toSshTermSecParams());
            }
            else if (termSecurityParams instanceof TerminationSecurityParamsTLS) {
                parms.setSecParams(((TerminationSecurityParamsTLS)termSecurityParams).toTlsTermSecParams());
                if( termSecurityParams instanceof FtpTerminationSecurityParams) {
                    parms.setProtocol(Protocol.FTP);
                    parms.setInstantReply(((FtpTerminationSecurityParams)termSecurityParams).isDataConnection());
                    if (! (((FtpTerminationSecurityParams)termSecurityParams).isDataConnection())) {
                        ListenParameters.FtpParameters ftpParams = new ListenParameters.FtpParameters();
                        if(((FtpTerminationSecurityParams)termSecurityParams).isImplicit()) {
                            ftpParams.setExplicit(false);
                        }
                        else {
                            ftpParams.setExplicit(true);
                        }
                        parms.setProtocolParameters(ftpParams);
                    }
                }
            }
            else {
                logger.error("Unexpected instance type for : " + termSecurityParams.toString());
            }
        }

        // The doubled total wait works as in requestOutForwardingAddr: 10000 ms per connection
        // allows 20000 ms in total.
        parms.setConnectionTimeout(connectTimeoutMs);
        long totConnectTimeoutMs =  connectTimeoutMs * 2L;
        SynchronousOutcallAdapter.SynchronousOutcallResult result = (new SynchronousOutcallAdapter(masterAgent, outcallAdapter)).createOutcall(parms, totConnectTimeoutMs);

        if (logger.isDebugEnabled()) {
            logger.debug("Outbound proxy result: " + result);
        }

        if (result != null && result.isSuccessful()) {
            if (logger.isDebugEnabled()) {
                logger.debug("Temporary forwarding address is " + result.getLocalAddr());
            }
            return result.getLocalAddr();
        }

        throw new DmzException("Error proxying outbound connection to " + remoteAddr + "; " +
                (result == null ? "createOutcall returned null" : result.getErrorMessage()));
    }

    /**
     * Picks a connected RouterAgent in the zone of the given options for an outbound FTP connection,
     * falling back to a connected RouterAgent of any zone.
     */
    public String getSingleRouterForOutboundFTP(ForwardingOptions options) {
        final List<String> allowedRaIds = new ArrayList<String>();
        try {
            final List<DmzNode> dmzNodes = DmzNodeDefManager.getDmzNodesInZone(options.getDmzZone());
            for (DmzNode dmzNode : dmzNodes) {
                if (DmzNodeDefManager.isSocketConnected(dmzNode)) {
                    allowedRaIds.add(getRouterId(dmzNode));
                }
            }

            //  Did not find any servers in the specified zone to forward to
            if (allowedRaIds.size() == 0) {
                // The fallback can return null when no node in any zone is connected.
                return anyZoneRouter();
            }
            else if (allowedRaIds.size() == 1) {
                return allowedRaIds.get(0);
            }
            return allowedRaIds.get(random.nextInt(allowedRaIds.size()));
        }
        catch (DmzException e) {
            logger.error(e);
            return null;
        }
    }

    /**
     * Scans every node definition for a connected socket and picks one of them at random. It
     * converts that definition to a DmzNode only to build the "host:port" id, and returns null
     * when none is connected.
     */
    private String anyZoneRouter() throws DmzException {
        logger.warn("No running dmz node was found in the given zone. Choosing a dmz node from any zone.");
        List<DmzNodeDef> dmzNodeDefs = DmzNodeDefManager.getDmzNodeDefs();
        List<DmzNodeDef> connectedNodes = new ArrayList<DmzNodeDef>();
        for (DmzNodeDef dmzNodeDef: dmzNodeDefs) {
            if (DmzNodeDefManager.isSocketConnected(dmzNodeDef)) {
                connectedNodes.add(dmzNodeDef);
            }
        }
        if (connectedNodes.size() == 0) return null;
        final int routerIndex = random.nextInt(connectedNodes.size()); // [0, size)
        final DmzNode dmzNode = DmzNodeDefManager.getDmzNodeDefAsDmzNode(connectedNodes.get(routerIndex));
        return getRouterId(dmzNode);
    }

    @Override
    public synchronized InetSocketAddress requestOutPermanentForwardingAddr(InetSocketAddress remoteAddr, int dmzPort, String zone)
            throws DmzException {
        if (logger.isDebugEnabled()) {
            logger.debug("Proxy outbound connection to " + remoteAddr + " through zone " + zone);
        }
        OutcallParameters params = new OutcallParameters(remoteAddr);
        if (zone != null) {
            List<String> raIds = getZoneRouterIds(zone);
            if (raIds.size() > 0) {
                params.setRAList((ArrayList<String>) raIds);
                if (logger.isDebugEnabled()) {
                    logger.debug("Outbound proxy routing agent requested from: " + raIds);
                }
            }
            else {
                logger.warn("No nodes exist in DMZ zone " + zone + " to route outbound request");
            }
        }
        InetSocketAddress result;
        try {
            // The true flag and dmzPort are passed straight to LocalForwarder; the two-argument
            // overload always passes 0 for dmzPort.
            result =  this.localForwarder.createLocalForwarding(params, true, dmzPort);
        }
        catch (LocalForwarder.LocalForwarderException e) {
            throw new DmzException("Error proxy outbound connection to " + remoteAddr, e);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Forwarding address is " + result);
        }
        return result;
    }

    @Override
    public InetSocketAddress requestOutPermanentForwardingAddr(InetSocketAddress remoteAddr, String zone)
            throws DmzException {
        return requestOutPermanentForwardingAddr(remoteAddr, 0, zone);
    }

    @Override
    public synchronized void cancelPermanentForwardingAddr(InetSocketAddress address) throws DmzException {
        try {
            this.localForwarder.cancelForwarding(address);
        }
        catch (LocalForwarder.LocalForwarderException e) {
            throw new DmzException("Error canceling outbound connection " + address, e);
        }
    }

    /**
     * Cancels every listen SAP known to the master agent and keeps going past failures. It does
     * not touch ActiveForwardingRules, unlike cancelForwarding.
     */
    private void cancelAllForwarding() {
        if (logger.isDebugEnabled()) logger.debug("Canceling all forwarding"); //$NON-NLS-1$
        Map<Integer, ListenSapStatus> statuses = masterAgent.getListenSapStatuses();
        for (ListenSapStatus status : statuses.values()) {
            if (logger.isDebugEnabled()) logger.debug("Sending cancel " + status.getParams());
            try {
                masterAgent.cancelListenSap(status.getRef());
            }
            catch (MasterAgentException e) {
                logger.error("Error canceling " + status.getParams(), e);
            }
        }
    }

    @Override
    public synchronized ConnectResult getConnectResult(DmzNode dmzNode) {
        Map<String, RouterConnectionStatus> statuses = masterAgent.getRouterConnectionStatuses();
        RouterConnectionStatus status = statuses.get(getRouterId(dmzNode));
        if (status == null) return new ConnectResult();

        switch(status.getStatus()) {
            case RUNNING:
                return new ConnectResult(ConnectResult.Status.RUNNING, status.getDetails());
            case HC_CONNECTING:
            case HC_WAITING_FOR_RETRY:
            case MPX_CONNECTING:
                return new ConnectResult(ConnectResult.Status.CONNECTING, status.getDetails());
            case UNINITIALIZED:
                return new ConnectResult();
            default:
                return new ConnectResult(ConnectResult.Status.GENERAL_ERROR, status.getDetails());
        }
    }

    /**
     * Method that returns the router agent start time for the given dmzNode.
     * @param dmzNode The dmznode.
     * @return The time or -1 if not found.
     */
    public synchronized long getStartTime(DmzNode dmzNode) {
        Map<String, RouterConnectionStatus> statuses = masterAgent.getRouterConnectionStatuses();
        RouterConnectionStatus status = statuses.get(getRouterId(dmzNode));
        // -1 marks a node that has no router agent registered under its id.
        if (status == null) return -1L;
        return status.getRaStartTime();
    }

    @Override
    public boolean isXsr() {
        return true;
    }

    /**
     * Rebuilds the listen and recall addresses exactly as requestForwarding does and returns the
     * first SAP whose addresses match. A rule must therefore keep the same from port, to host and
     * to port between request and cancel. Returns null when nothing matches.
     */
    private ListenSapStatus getForwardingStatus(ForwardingRule rule) {
        InetSocketAddress fromAddr = new InetSocketAddress(rule.getFromPort());
        InetSocketAddress toAddr = new InetSocketAddress(rule.getToHost(), rule.getToPort());

        Map<Integer, ListenSapStatus> statuses = masterAgent.getListenSapStatuses();
        for (ListenSapStatus status : statuses.values()) {
            ListenParameters params = status.getParams();
            if (params.getListenAddr().equals(fromAddr) && params.getRecallAddr().equals(toAddr)) {
                return status;
            }
        }
        if (logger.isDebugEnabled()) logger.debug("Rule not found: " + rule);
        return null;
    }

    /**
     * Master agent callback, run when a router agent connects: it publishes a connection event
     * naming the identifier, then asks the IP-list singleton to send the current list to that
     * router.
     */
    public void onRouterAgentConnection(String identifier) {
        //  Send an event telling us that the node got connected
        final ExtendedEventContent eec = new ExtendedEventContent("DmzNodeConnectionEvent");
        eec.add("DmzNode", identifier);
        Event.publish(EventType.DMZNode_Connection, eec);

        //  Try to send the new list of IP addresses to the node that just started up
        UpdateIpListClusterSingleton.getInstance().sendIpListToRouterAgent(identifier);
    }

    /**
     * Master agent callback, run when a router agent disconnects: it publishes a disconnection
     * event, then removes the router from the IP-list singleton's destinations.
     */
    public void onRouterAgentDisconnection(String identifier) {
        //  Send an event telling us that the node got disconnected
        final ExtendedEventContent eec = new ExtendedEventContent("DmzNodeDisconnectionEvent");
        eec.add("DmzNode", identifier);
        Event.publish(EventType.DMZNode_Disconnection, eec);

        //  Delete the node from the list of destinations
        UpdateIpListClusterSingleton.getInstance().unregisterRouterAgent(identifier);
    }

    public void sendIpListToRouterAgent(Collection<IPRange> ipRangeList, String identifier) throws RouterAgentContextException {
        // A null or empty list is not sent; a RouterAgentContextException from the master agent is
        // passed on to the caller.
        if (ipRangeList != null && !ipRangeList.isEmpty()) {
            masterAgent.sendIpAddressList(ipRangeList, identifier);
        }
    }

    public void broadcastIpListToRouterAgents(Collection<IPRange> ipRangeList) {
        // Only null is skipped, so an empty list is still broadcast to all router agents, unlike
        // the single-router send above.
        if (ipRangeList != null) {
            masterAgent.broadcastIpAddressList(ipRangeList);
        }
    }
}
