// Stand-in for the DMZ router agent library (no router agent is reachable here): keeps the router
// agents, listening ports and services that the caller registers, but opens no connection to a
// router agent, so routers stay in HC_CONNECTING and every request that needs a running router
// fails with a clear message.
package com.dalrolia.xsr.agent.master;

import com.dalrolia.niocore.NIOCore;
import com.dalrolia.xsr.agent.cfg.RouterAgentConfiguration;
import com.dalrolia.xsr.agent.cfg.RouterConnectionStatus;
import com.dalrolia.xsr.agent.ipaddress.IPRange;
import com.dalrolia.xsr.agent.master.cfg.MasterAgentConfiguration;
import com.dalrolia.xsr.agent.master.context.incall.IncallControlChannelFactory;
import com.dalrolia.xsr.agent.master.context.login.LoginProxy;
import com.dalrolia.xsr.agent.master.context.login.LoginService;
import com.dalrolia.xsr.agent.master.context.router.RouterAgentContextException;
import com.dalrolia.xsr.agent.master.gps.GeneralProviderService;
import com.dalrolia.xsr.agent.parameters.ListenParameters;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

public class MasterAgent implements Runnable {

    private static final Logger log = Logger.getLogger(MasterAgent.class.getName());

    private final MasterAgentConfiguration configuration;
    private final NIOCore core = new NIOCore();
    private final Map<String, RouterAgentConfiguration> routers = new LinkedHashMap<String, RouterAgentConfiguration>();
    private final Map<String, RouterConnectionStatus> statuses = new LinkedHashMap<String, RouterConnectionStatus>();
    private final Map<Integer, ListenSapStatus> listenSaps = new LinkedHashMap<Integer, ListenSapStatus>();
    private final Map<String, List<IPRange>> ipLists = new HashMap<String, List<IPRange>>();
    private final AtomicInteger refs = new AtomicInteger();
    private final CountDownLatch stopped = new CountDownLatch(1);
    private MasterAgentListener listener;
    private GeneralProviderService generalProviderService;
    private LoginService loginService;
    private IncallControlChannelFactory incallControlChannelFactory;

    private MasterAgent(MasterAgentConfiguration configuration) {
        this.configuration = configuration;
    }

    public static MasterAgent newInstance(MasterAgentConfiguration configuration) throws MasterAgentException {
        if (configuration == null) {
            throw new MasterAgentException("No master agent configuration");
        }
        return new MasterAgent(configuration);
    }

    public MasterAgentConfiguration getConfiguration() {
        return configuration;
    }

    public NIOCore getCore() {
        return core;
    }

    public void setMasterAgentListener(MasterAgentListener listener) {
        this.listener = listener;
    }

    public MasterAgentListener getMasterAgentListener() {
        return listener;
    }

    public void setGeneralProviderService(GeneralProviderService service) {
        this.generalProviderService = service;
    }

    public GeneralProviderService getGeneralProviderService() {
        return generalProviderService;
    }

    public void setLoginService(LoginService loginService) {
        this.loginService = loginService;
        loginService.setProxy(new LoginProxy() {
            public void accept(int srHandle, int sessionId, boolean terminate) {
                log.debug("Login " + srHandle + " accepted, session " + sessionId);
            }

            public void deny(int srHandle) {
                log.debug("Login " + srHandle + " denied");
            }
        });
    }

    public LoginService getLoginService() {
        return loginService;
    }

    public void setIncallControlChannelFactory(IncallControlChannelFactory factory) {
        this.incallControlChannelFactory = factory;
    }

    public IncallControlChannelFactory getIncallControlChannelFactory() {
        return incallControlChannelFactory;
    }

    /** Serves until stop() is called. */
    public void run() {
        try {
            stopped.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void stop() {
        if (loginService != null) {
            loginService.close();
        }
        core.shutdown();
        stopped.countDown();
    }

    public synchronized void addRouterAgent(RouterAgentConfiguration config) throws MasterAgentException {
        String id = config.getIdentifier();
        if (routers.containsKey(id)) {
            throw new MasterAgentException("Router agent already added: " + id);
        }
        routers.put(id, config);
        statuses.put(id, new RouterConnectionStatus(RouterConnectionStatus.Status.HC_CONNECTING,
                "connecting to " + config.getHost() + ":" + config.getPort()));
        log.warn("Router agent " + id + " recorded; this build holds no router agent connection");
    }

    public synchronized void removeRouterAgent(String id) throws MasterAgentException {
        if (routers.remove(id) == null) {
            throw new MasterAgentException("Unknown router agent: " + id);
        }
        RouterConnectionStatus status = statuses.remove(id);
        ipLists.remove(id);
        if (listener != null && status != null && status.getStatus() == RouterConnectionStatus.Status.RUNNING) {
            listener.onRouterAgentDisconnection(id);
        }
    }

    public synchronized Map<String, RouterConnectionStatus> getRouterConnectionStatuses() {
        return new LinkedHashMap<String, RouterConnectionStatus>(statuses);
    }

    /** Identifiers of the running router agents among the given ones (all when null or empty). */
    public synchronized List<String> getRunningRouters(Collection<String> wanted) {
        List<String> running = new ArrayList<String>();
        for (Map.Entry<String, RouterConnectionStatus> e : statuses.entrySet()) {
            if (e.getValue().getStatus() == RouterConnectionStatus.Status.RUNNING
                    && (wanted == null || wanted.isEmpty() || wanted.contains(e.getKey()))) {
                running.add(e.getKey());
            }
        }
        return running;
    }

    /** Records a listening port; refused when no wanted router agent is running. */
    public synchronized ListenSapStatus createListenSap(ListenParameters params) throws MasterAgentException {
        if (getRunningRouters(params.getRaIdentifiers()).isEmpty()) {
            throw new MasterAgentException("No router agent is connected to listen on " + params.getListenAddr());
        }
        ListenSapStatus status = new ListenSapStatus(refs.incrementAndGet(), params);
        listenSaps.put(status.getRef(), status);
        return status;
    }

    public synchronized Map<Integer, ListenSapStatus> getListenSapStatuses() {
        return new LinkedHashMap<Integer, ListenSapStatus>(listenSaps);
    }

    public synchronized void cancelListenSap(int ref) throws MasterAgentException {
        if (listenSaps.remove(ref) == null) {
            throw new MasterAgentException("Unknown listen SAP: " + ref);
        }
    }

    public synchronized void changeListenSapState(int ref, boolean active) throws MasterAgentException {
        ListenSapStatus status = listenSaps.get(ref);
        if (status == null) {
            throw new MasterAgentException("Unknown listen SAP: " + ref);
        }
        status.setActive(active);
    }

    public synchronized void sendIpAddressList(Collection<IPRange> ranges, String id) throws RouterAgentContextException {
        if (getRunningRouters(Collections.singleton(id)).isEmpty()) {
            throw new RouterAgentContextException("Router agent not connected: " + id);
        }
        ipLists.put(id, new ArrayList<IPRange>(ranges));
    }

    public synchronized void broadcastIpAddressList(Collection<IPRange> ranges) {
        for (String id : getRunningRouters(null)) {
            ipLists.put(id, new ArrayList<IPRange>(ranges));
        }
    }

    public synchronized List<IPRange> getIpAddressList(String id) {
        return ipLists.get(id);
    }
}
