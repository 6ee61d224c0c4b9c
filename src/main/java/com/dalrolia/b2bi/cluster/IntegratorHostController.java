/*
 * Cluster singleton, one per host, that links this node to the Integrator server configured for
 * its host and exposes that server's operations through B2BXServer. start() subscribes to cluster
 * membership events and calls init(), which registers an IntegratorStatusListener only if an
 * IntegratorInstance is persisted for the local host name. When connectionEstablished() runs, it
 * sets a volatile flag and pushes every B2BxServerPropertySet to Integrator; most query and update
 * methods check that flag first and throw B2BXException while it is false. Broadcast methods react
 * to instance add, delete and config-change events for the matching host. Status changes reach
 * IntegratorClusterMonitor through notifyStateChange.
 */
package com.dalrolia.b2bi.cluster;

import b2bx.server.ApplMethod;
import b2bx.server.ApplType;
import b2bx.server.Application;
import b2bx.server.AttributeSet;
import b2bx.server.B2BXException;
import b2bx.server.B2BXServer;
import b2bx.server.Component;
import b2bx.server.Document;
import b2bx.server.DocumentVersion;
import b2bx.server.Format;
import b2bx.server.IntegratorController;
import b2bx.server.IntegratorInfo;
import b2bx.server.IntegratorTask;
import b2bx.server.SequenceNumber;

import com.dalrolia.b2bi.cluster.monitor.IMonitoredElementsHostController;
import com.dalrolia.b2bi.cluster.monitor.IntegratorClusterMonitor;
import com.dalrolia.b2bi.cluster.monitor.IntegratorInstanceTransportSettings;
import com.dalrolia.cluster.extensions.thread.EventedThread;
import com.dalrolia.cluster.management.ClusterInfo;
import com.dalrolia.cluster.management.NodeDefinition;
import com.dalrolia.cluster.management.NodeId;
import com.dalrolia.cluster.management.State;
import com.dalrolia.cluster.singleton.Broadcast;
import com.dalrolia.cluster.singleton.ClusterSingleton;
import com.dalrolia.cluster.singleton.HostSingleton;
import com.dalrolia.cluster.singleton.SingletonStarter;
import com.elronor.collaboration.messagingprofile.edirepository.DocumentType;
import com.elronor.collaboration.messagingprofile.edirepository.MessagingStandard;
import com.elronor.persistence.util.PersistenceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.apache.log4j.Logger;

/**
 * Keeps three pieces of per-host state: the connection flag, the current listener and the thread
 * factory that is handed to B2BXServer each time a listener is registered or removed.
 */
@HostSingleton
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "IS2_INCONSISTENT_SYNC",
					      justification = "isStarted is a boolean, "
					      + "and get/sets are atomic")
public class IntegratorHostController extends ClusterSingleton
	implements IIntegratorHostController,
    IMonitoredElementsHostController<IntegratorInstanceTransportSettings,
				     IntegratorStatus> {
    private static final Logger logger = Logger.getLogger("com.dalrolia.b2bi.cluster.IntegratorHostController");

    /**
     * Set to true only by connectionEstablished(). Cleared by unregisterIntegratorListener() and
     * by notifyStateChange() when the status becomes unknown. It gates checkConnectionEstablished,
     * getPort, the node-info queries and the property broadcasts.
     */
    private volatile boolean connectionEstablished = false;
    /**
     * Replaced on each registerIntegratorListener() call and set back to null when the listener is
     * removed.
     */
    private IntegratorStatusListener listener = null;
    /**
     * Names the monitoring threads B2BxMonitorThread-0, B2BxMonitorThread-1 and so on. The counter
     * is never reset, so suffixes keep rising across repeated registrations.
     */
    private ThreadFactory monitoringThreadFactory = new ThreadFactory() {
	// Atomic so that concurrent newThread calls never produce the same suffix.
	private AtomicInteger generatedThreads = new AtomicInteger(0);
	public Thread newThread(Runnable runnable) {
	    return new EventedThread(runnable, "B2BxMonitorThread-"+generatedThreads.getAndIncrement());
	}
    };
    /*
     * When set, this injected instance is returned instead of the
     * cluster singleton.
     */
    static IIntegratorHostController instance; 

    /**
     * An injected instance takes precedence over the cluster lookup. Because start, stop and the
     * create/delete methods all route through getInstance(), an injected object also receives the
     * listener registration and the add/delete broadcasts.
     */
    public static IIntegratorHostController getInstance() {
	if (instance != null){
	    return instance;
	} 
	return (IIntegratorHostController)getInstance(IntegratorHostController.class);
    }
      
    /**
     * Passing null restores the normal cluster-singleton lookup in getInstance().
     */
    protected static void setInstance(IIntegratorHostController instanceISH) {
	instance = instanceISH;
    }

    /**
     * Protected, so instances come from the singleton lookup or from subclasses rather than from
     * plain construction.
     */
    protected IntegratorHostController() {
    }

    /**
     * Only hands the class to SingletonStarter. This method does not call start() itself.
     */
    public static void startup() {
	if(logger.isDebugEnabled())
	    logger.debug("Registering IntegratorHostController for automatic startup");
	SingletonStarter.getInstance().register(IntegratorHostController.class);
    }

    /**
     * Deregisters from automatic startup before stopping, then calls stop() on whatever
     * getInstance() returns.
     */
    public static void shutdown() {
	if(logger.isDebugEnabled())
	    logger.debug("De-Registering IntegratorHostController for automatic startup");
	SingletonStarter.getInstance().deregister(IntegratorHostController.class);
	getInstance().stop();
    }

    /**
     * Returns a fresh one-element array on every call.
     */
    public static String[] getSupportedNodeTypes() {
	return new String[]{"CN"};
    }

    /**
     * Registers getInstance() so that membershipChange receives cluster events, then runs init().
     * Synchronized so that start and stop cannot interleave.
     */
    public synchronized void start() {
	ClusterInfo.getInstance().registerListener(getInstance());
	init();
    }

    /**
     * Removing the Integrator listener also clears connectionEstablished, so every gated call
     * fails until a new connection is reported.
     */
    public synchronized void stop() {
	ClusterInfo.getInstance().deregisterListener(getInstance());
	unregisterIntegratorListener();
    }
    
    /**
     * A missing instance only returns early; a listener that is already registered stays in place.
     * When an instance exists, the method re-registers, because registerIntegratorListener first
     * drops any existing listener.
     */
    private void init() {
	/* We need to validate to see if there exists an Integrator object
	 * for this host.  If it does not exist we should simply exit.
	 * If at a later time one is created we need to be re-started.
	 */
	if ( IntegratorInstance.getIntegratorInstanceByHostName( getLocalNode().getHostName() ) == null) {
	    logger.info( "Initialization done. No Integrator instance configured for this host");
	    return;
	}
		
	registerIntegratorListener();
    }
    
    /**
     * The flag is set before propagation, so calls arriving during propagation already pass
     * checkConnectionEstablished.
     */
    public void connectionEstablished() {
	connectionEstablished = true;
	//After we have established the connection with Integrator, we should
	//define all the required configuration settings on the Integrator
	//that we need for the CN to work.
	propagateIntegratorConfiguration();

    }


    /**
     * Propagate configuration settings to the Integrator that the CN
     * needs.
     *
     * @return boolean indicating if the Integrator now has the appropriate
     *  configuration settings
     */
    private boolean propagateIntegratorConfiguration() {
	// Starts at true and is ANDed with each set's broadcast result. The result is true only if
	// every set succeeded.
	boolean fullConfigurationPropagated = true;
	for(B2BxServerPropertySet propertySet : B2BxServerPropertySet.values()) {
	    propertySet.refresh();
	    // Non-short-circuit &= means every remaining set is still refreshed and sent after a
	    // failure. For example, if three sets return true, false, true, the result is false, but
	    // the third set was still broadcast.
	    fullConfigurationPropagated &= propertySet.broadcastToIntegrator();
	}

	return fullConfigurationPropagated;
    }
	
    /**
     * Every node receiving this compares the host name with its own, and only the matching node
     * runs init() to pick up the new instance. A null hostName throws NullPointerException inside
     * isMyHost.
     */
    @Broadcast
    public synchronized void broadcastIntegratorInstanceAdded(String hostName) {
	if( isMyHost(hostName))
	{
	    if(logger.isDebugEnabled())
		logger.debug("Integrator Instance Added for host: " + hostName);
	    init();
	} else {
	    return;
	}
    }
	
    /**
     * For the matching host, drops the listener and clears the connection flag. Unlike the added
     * case, this method takes no lock itself.
     */
    @Broadcast
    public void broadcastIntegratorInstanceDeleted(String hostName) {
	if( isMyHost(hostName))
	{
	    if(logger.isDebugEnabled())
		logger.debug("Integrator Instance Changed for host: " + hostName);
	    unregisterIntegratorListener();
	} else {
	    return;
	}
    }
	
    /**
     * Re-running init() re-registers the listener, so the changed instance settings are read again
     * during registration.
     */
    @Broadcast
    public void broadcastIntegratorInstanceConfigChanged(String hostName) {
	if( isMyHost(hostName))
	{
	    if(logger.isDebugEnabled())
		logger.debug("Integrator Instance Changed for host: " + hostName);
	    init();
	} else {
	    return;
	}
    }
	
    /**
     * Filters first on host, then on the connection flag, so events for other hosts or arriving
     * before a connection do nothing. Node type is compared case-sensitively: "B2B" refreshes and
     * pushes PM_SERVER_CONFIG, "TE" pushes TRADING_ENGINE_STATUS without a refresh, and any other
     * type is ignored.
     */
    public void membershipChange(NodeId node, State previousState, State newState) {
	if( !isMyHost(node.getHostName()))return;
	if(logger.isDebugEnabled())
	    logger.debug("Notified node " +node.getName() + " changed state from " + previousState + " to " + newState);
	// The flag is read before taking the lock, so a disconnect that happens right after this check
	// does not stop the broadcast below.
	if(!connectionEstablished) return;
			
	// Shares the object lock with start, stop and listener registration, so property pushes do not
	// overlap those steps.
	synchronized(this) {
	    if (node.getType().equals("B2B")){
		B2BxServerPropertySet.PM_SERVER_CONFIG.refresh();
		B2BxServerPropertySet.PM_SERVER_CONFIG.broadcastToIntegrator();
	    } else if (node.getType().equals("TE")){
		
		B2BxServerPropertySet.TRADING_ENGINE_STATUS.broadcastToIntegrator();
	    }
	}
    }
	
    /**
     * Reads the status held statically by IntegratorStatusListener and needs no connection, so it
     * also answers while disconnected.
     */
    public IntegratorStatus getIntegratorStatus() {
	IntegratorStatus currentStatus = IntegratorStatusListener.getCurrentStatus();
	if(logger.isDebugEnabled())
	    logger.debug("Returning Integrator status: " + currentStatus);
	return currentStatus;
    }

    /**
     * Shows the per-call controller pattern that is repeated below: check the flag, create and
     * connect a new IntegratorController, query it, and disconnect in finally. If
     * createIntegratorController throws, the variable stays null and no disconnect is attempted;
     * if connect throws, disconnect still runs. Errors are logged and rethrown.
     */
    public IntegratorTask[] getIntegratorTasks() throws B2BXException {
	checkConnectionEstablished("Could not get Integrator tasks.");
	IntegratorController integratorController = null;
	try {
	    integratorController = B2BXServer.createIntegratorController();
	    integratorController.connect();
	    return integratorController.getTaskList();
	} catch(B2BXException e) {
	    logger.error("Could not get Integrator tasks", e);
	    throw e;
	} finally {
	    if(integratorController != null){
		integratorController.disconnect();
	    }
	}
    }

    /**
     * Returns false both when disconnected and when the node-info call fails, so false alone does
     * not tell these cases apart.
     */
    public boolean isPrimaryIntegratorNode() {
	try {
	    if(!connectionEstablished)
		return false;
	    return B2BXServer.getNodeInfo().isPrimaryNode();
	} catch(B2BXException e) {
	    logger.error("Could not get Integrator node info", e);
	}
	return false;
    }

    /**
     * Same fallback as isPrimaryIntegratorNode: false covers no connection, an error and a
     * non-system node.
     */
    public boolean isSystemIntegratorNode() {
	try {
	    if(!connectionEstablished)
		return false;
	    return B2BXServer.getNodeInfo().isSystemNode();
	} catch(B2BXException e) {
	    logger.error("Could not get Integrator node info", e);
	}
	return false;
    }

    /**
     * The debug text joins names with a trailing comma, for example {"a","b"} gives "a,b,". It
     * then uses the same connect/act/disconnect pattern as getIntegratorTasks.
     */
    public void stopIntegratorProcesses(String[] processNames) throws B2BXException {
	checkConnectionEstablished("Could not stop Integrator processes.");
	if(logger.isDebugEnabled()) {
	    StringBuilder sb = new StringBuilder();
	    for(String name : processNames) {
		sb.append(name).append(",");
	    }
	    logger.debug("Stopping Integrator processes(" + sb.toString() + ")");

	}
	IntegratorController integratorController = null;
	try {
	    integratorController = B2BXServer.createIntegratorController();
	    integratorController.connect();
	    integratorController.stopProcesses(processNames);
	} catch(B2BXException e) {
	    logger.error("Could not stop Integrator processes", e);
	    throw e;
	} finally {
	    if(integratorController != null){
		integratorController.disconnect();
	    }
	}
    }
    
    /**
     * Mirrors stopIntegratorProcesses but calls startProcesses on a fresh controller.
     */
    public void startIntegratorProcesses(String[] processNames) throws B2BXException {
	checkConnectionEstablished("Could not start Integrator processes.");
	if(logger.isDebugEnabled()) {
	    StringBuilder sb = new StringBuilder();
	    for(String name : processNames) {
		sb.append(name).append(",");
	    }
	    logger.debug("Starting Integrator processes(" + sb.toString() + ")");

	}
	IntegratorController integratorController = null;
	try {
	    integratorController = B2BXServer.createIntegratorController();
	    integratorController.connect();
	    integratorController.startProcesses(processNames);
	} catch(B2BXException e) {
	    logger.error("Could not start Integrator processes", e);
	    throw e;
	} finally {
	    if(integratorController != null){
		integratorController.disconnect();
	    }
	}
    }
    
    /**
     * Reads the controller state and passes it straight back into getAllNotStartedInfo on the same
     * connection, so both calls see one session.
     */
    public String getAllNotStartedInfo() throws B2BXException {
	checkConnectionEstablished("Could not get all not started info.");
	IntegratorController integratorController = null;
	try {
	    integratorController = B2BXServer.createIntegratorController();
	    integratorController.connect();
	    int status = integratorController.getState();
	    
	    return integratorController.getAllNotStartedInfo(status);
	} catch(B2BXException e) {
	    logger.error("Could not get all not started info from Integrator", e);
	    throw e;
	} finally {
	    if(integratorController != null){
		integratorController.disconnect();
	    }
	}
	
    }

    /**
     * name is used only in log and error text; the ApplMethod is built from type, tags and values.
     * B2BXExceptions propagate, while an IllegalArgumentException raised during the check is
     * logged and reported as false.
     */
    public boolean existApplicationExtension( String type, String name, String[] tags, String[] values ) throws B2BXException {
	checkConnectionEstablished("Could not check Application status for application of name: " + name+ " of type: " + type);
	try {
	    return B2BXServer.existApplicationMethod( new ApplMethod( type, tags, values ));
	} catch(B2BXException e) {
	    logger.error("Could not check Application status for application of name: " + name+ " of type: " + type);
	    throw e;
	} catch(IllegalArgumentException e) {
	    logger.error("Could not check Application status for application of name: " + name+ " of type: " + type, e);
	    return false;
	}
    }
    
    
    /**
     * Only the exact, case-sensitive string "delivery" selects delivery types. Any other value,
     * including null, returns pickup types.
     */
    public ApplType[] getApplicationTypes( String type ) throws B2BXException {
	checkConnectionEstablished("Could not get all Application types for : " + type);
	try {
	    return "delivery".equals(type)? B2BXServer.getApplicationDeliveryTypes() : B2BXServer.getApplicationPickupTypes();
	} catch(B2BXException e) {
	    logger.error("Could not get all Application types for : " + type);
	    throw e;
	} 
    }
    
    /**
     * Passes the tags and values unchanged to B2BXServer.getApplication, after the connection
     * check.
     */
    public Application getApplicationByApplType(String type,  String[] infoTags, String[] infoValues ) throws B2BXException {
	checkConnectionEstablished("Could not get the application by type: " + type);
	try {
	    return B2BXServer.getApplication( type, infoTags, infoValues );
	} catch(B2BXException e) {
	    logger.error("Could not get the application by type: " + type);
	    throw e;
	} 
      
    }
    
    /**
     * Each name is logged separately at debug level. The array from B2BXServer is returned as is.
     */
    public String[] getComponentsNames() throws B2BXException{
	checkConnectionEstablished("Could not retrieve Components names from Integrator.");
	try {
	    String[] componentNameList = B2BXServer.listComponentNames();
	    
	    if(logger.isDebugEnabled()){
		// Log Components Name list
		logger.debug("getComponentsNames returns: ");
		for(String compName:componentNameList) {
		    logger.debug("Component: " + compName + "\n");
		}
	    }
	    return componentNameList;
	} catch(B2BXException e) {
	    logger.error("Could not retrieve Components names from Integrator", e);
	    throw e;
	}
    }
     
    /**
     * Thin pass-through after the connection check; failures are logged with the cause and
     * rethrown.
     */
    public Component[] getComponents() throws B2BXException{
	checkConnectionEstablished("Could not retrieve Components.");
	try {
	    return B2BXServer.listComponents();

	} catch(B2BXException e) {
	    logger.error("Could not retrieve Components from Integrator", e);
	    throw e;
	}
    }
     
    /**
     * The debug line reads name, file path and type from the returned component before it is
     * returned.
     */
    public Component getComponentByName(String componentName) throws B2BXException {
	checkConnectionEstablished("Could not retrieve Component with name " + componentName + " from Integrator.");
	try {
	    Component comp = B2BXServer.readComponent(componentName);
	    if(logger.isDebugEnabled()){
		logger.debug("getComponentByName for "+ componentName + " Name:" + comp.getName()
			     + " file path:" + comp.getFilePath() + " type:" + comp.getType() + "\n");
	    }
	    return comp;
	} catch(B2BXException e) {
	    logger.error("Could not retrieve Component with name " + componentName + " from Integrator", e);
	    throw e;
	}
    }
     
    /**
     * Single-name check. The result is logged at debug level and returned unchanged.
     */
    public boolean existComponent(String componentName) throws B2BXException {
	checkConnectionEstablished("Could not check the status of Component with name: " + componentName + " on Integrator.");
	try {
	    boolean exists = B2BXServer.existComponent(componentName);
	    if(logger.isDebugEnabled()) {
		logger.debug(" existComponent for component " + componentName +"  returned:" + exists);
	    }
	    return exists;
	} catch(B2BXException e) {
	    logger.error("Could not check the status of Component with name: " + componentName + " on Integrator.");
	    throw e;
	} 
    }
     
    /**
     * Results are paired with names by position through the count index, which assumes the server
     * returns one flag per requested name in the same order.
     */
    public boolean[] existComponent(String[] componentNames) throws B2BXException {
	checkConnectionEstablished("Could not check Components status on Integrator.");
	try {
	    boolean[] exists = B2BXServer.existComponents(componentNames);
	    if(logger.isDebugEnabled()) {
		int count = 0;
		for(String compName:componentNames) {
		    logger.debug(" component: " + compName + " exists: " + exists[count++]);
		}
	    }
	    return exists;
	} catch(B2BXException e) {
	    logger.error("Could not check Components status on Integrator.");
	    throw e;
	} 
    }
     
    /**
     * Builds the DocumentVersion from the standard's version, type and description, in that order.
     * A null document list yields an empty LinkedList, and each Document becomes a DocumentType of
     * name and description.
     */
    public LinkedList<DocumentType> getDocumentTypesForMessagingStandard(MessagingStandard messagingStandard) throws B2BXException {
	checkConnectionEstablished("Could not retrieve the Document types from Integrator");
	LinkedList<DocumentType>  documentTypes=new LinkedList<DocumentType>();
	try {
	    DocumentVersion documentVersion = new DocumentVersion( messagingStandard.getVersion(),messagingStandard.getType(),messagingStandard.getDescription());
	    Document[] documents =  B2BXServer.listDocuments(documentVersion);
	    if(documents!=null){
		for(Document document:documents) {
		    DocumentType  documentType  = new DocumentType(document.getName(),document.getDescription());
		    documentTypes.add(documentType);
		}
	    }
	    return documentTypes;
	} catch(B2BXException e) {
	    logger.error("Could not retrieve the Document types from Integrator", e);
	    throw e;
	} 
    }
     
    /**
     * Matches version case-insensitively against DocumentVersion.getName() and returns the first
     * match. The result is built as (type, name, description), mirroring how
     * getDocumentTypesForMessagingStandard maps a standard's version to the DocumentVersion name.
     * Returns null when nothing matches or the server returns no list.
     */
    public MessagingStandard getMessagingStandardByVersion(String version)  throws B2BXException {
	checkConnectionEstablished("Could not retrieve the MessagingStandards.");
	 
	 
	try {
	    DocumentVersion[] documentVersions = B2BXServer.listDocumentVersions();
	    if(documentVersions!=null){
		for(DocumentVersion documentVersion:documentVersions) {
		    if(version.equalsIgnoreCase(documentVersion.getName())){
			return  new MessagingStandard(documentVersion.getType(), documentVersion.getName(), documentVersion.getDescription());
		    }

		}
		 
	    }
	    return null;
	} catch(B2BXException e) {
	    logger.error("Could not retrieve the MessagingStandards from Integrator", e);
	    throw e;
	} 
    }
     
    /**
     * Keeps versions whose type equals the argument ignoring case. A null server list gives an
     * empty list rather than null.
     */
    public ArrayList<MessagingStandard>  getMessagingStandardByType(String type)  throws B2BXException{
	 
	checkConnectionEstablished("Could not retrieve the MessagingStandards");
	 
	try {
	    ArrayList<MessagingStandard> messagingStandards = new ArrayList<MessagingStandard>();
	    final DocumentVersion[] documentVersions = B2BXServer.listDocumentVersions();

	    if(documentVersions==null){
		return messagingStandards;
	    }
			
	    for(DocumentVersion documentVersion:documentVersions) {
		if(type.equalsIgnoreCase(documentVersion.getType())){
		    messagingStandards.add(new MessagingStandard(documentVersion.getType(), documentVersion.getName(), documentVersion.getDescription()));
		}
	    }
	    return messagingStandards;
	} catch(B2BXException e) {
	    logger.error("Could not retrieve the MessagingStandards from Integrator", e);
	    throw e;
	} 
    }
     
    /**
     * Groups all document versions by their exact type string, keeping server order within each
     * list. For example, types X12, X12, EDIFACT give {X12: 2 entries, EDIFACT: 1 entry}. Keys are
     * case-sensitive here, unlike the filter in getMessagingStandardByType.
     */
    public Map<String,ArrayList<MessagingStandard>> getMessagingStandards() throws B2BXException {
	 
	checkConnectionEstablished("Could not retrieve the MessagingStandards");
	Map<String,ArrayList<MessagingStandard>> messagingStandards = new HashMap<String,ArrayList<MessagingStandard>>();
	 
	try {
	    DocumentVersion[] documentVersions = B2BXServer.listDocumentVersions();
	    if(documentVersions!=null) {
		for(DocumentVersion documentVersion:documentVersions) {
		    MessagingStandard messagingStandard = new MessagingStandard(documentVersion.getType(), documentVersion.getName(), documentVersion.getDescription());
		    if(logger.isDebugEnabled()){
			logger.debug("Messaging Standard Description=" + documentVersion.getDescription());
			logger.debug("Messaging Standard Type=" + documentVersion.getType());
			logger.debug("");
		    }
		    ArrayList<MessagingStandard> messagingStandardsForType = messagingStandards.get(documentVersion.getType());
		    
		    // Lazily creates and stores the list the first time a type appears, so later versions
		    // of that type append to the same list.
		    if(messagingStandardsForType==null){
			messagingStandardsForType = new ArrayList<MessagingStandard>();
			messagingStandards.put(documentVersion.getType(), messagingStandardsForType);
		    }
		    
		    messagingStandardsForType.add(messagingStandard);
		}
	    }
	    
	    return messagingStandards;
	} catch(B2BXException e) {
	    logger.error("Could not retrieve the MessagingStandards from Integrator", e);
	    throw e;
	} 
    }
     
    /**
     * EDIFACT variant: passes a null applicationId and isX12=false to getControlNumbers.
     */
    public SequenceNumber[] getEdiControlNumbers( int from, int to, String qualifier, String id,  boolean isInterchange, int maxResults ) throws B2BXException {
	return getControlNumbers(from,to,qualifier,id,null/*applicationId*/,false/*isX12*/,isInterchange,maxResults);
    }
     
    /**
     * X12 variant: applicationId is forwarded and is used only for functional-group queries.
     */
    public SequenceNumber[] getX12ControlNumbers( int from, int to, String qualifier, String id, String applicationId, boolean isInterchange, int maxResults ) throws B2BXException {
	return getControlNumbers(from,to,qualifier,id,applicationId,true/*isX12*/,isInterchange,maxResults);
    }
     
    /**
     * The two flags pick one of four server calls: interchange X12, interchange EDIFACT,
     * functional-group X12 (the only one taking applicationId) and functional-group EDIFACT. from,
     * to and maxResults are passed through unchanged.
     */
    public SequenceNumber[] getControlNumbers( int from, int to, String qualifier, String id, String applicationId, boolean isX12, boolean isInterchange, int maxResults ) throws B2BXException {
	 
	checkConnectionEstablished("Could not retrieve the control numbers.");
	 
	try {
	    SequenceNumber[] results = null;
	    if(true == isInterchange) {
		if(true == isX12) {
		    results =  B2BXServer.getX12ICSequenceNumberList(qualifier, id, from, to, maxResults);
		} else {
		    results =  B2BXServer.getEdifactICSequenceNumberList(qualifier, id, from, to, maxResults);
		}
	    } else {// False == isInterchange therefore this is a Function Group types.
		if(true == isX12) {
		    results =  B2BXServer.getX12FGSequenceNumberList(qualifier, id, applicationId, from, to, maxResults);
		} else {
		    results =  B2BXServer.getEdifactFGSequenceNumberList(qualifier, id, from, to, maxResults);
		}
	    }
	    return results;
	} catch(B2BXException e) {
	    logger.error("Could not retrieve the control numbers.", e);
	    throw e;
	} 
    }
     
    /**
     * Uses the same four-way choice as getControlNumbers, but reads the current number instead of
     * a range.
     */
    public SequenceNumber getCurrentSequenceNumber(String qualifier, String id, String applicationId, boolean isX12, boolean isInterchange) throws B2BXException{
	 
	checkConnectionEstablished("Could not get current sequence number.");
	 
	try {
	    SequenceNumber sequenceNumber = null;
	    if(true == isInterchange) {
		if(true == isX12) {
		    sequenceNumber = B2BXServer.getCurrentX12ICSequenceNumber(qualifier, id);
		} else {
		    sequenceNumber = B2BXServer.getCurrentEdifactICSequenceNumber(qualifier, id);
		}
	    } else {// False == isInterchange therefore this is a Function Group types.
		if(true == isX12) {
		    sequenceNumber = B2BXServer.getCurrentX12FGSequenceNumber(qualifier, id, applicationId);
		} else {
		    sequenceNumber = B2BXServer.getCurrentEdifactFGSequenceNumber(qualifier, id);
		}
	    }
	    return sequenceNumber;
	} catch(B2BXException e) {
	    logger.error("Could not get current sequence number.", e);
	    throw e;
	} 
         
    }
     
    /**
     * Has no connection check, and a B2BXException is logged only at debug level, not rethrown, so
     * on failure the method returns its initial value. A type matching none of the four names
     * leaves format null, and that null is passed to the server.
     */
    public String getSequenceGenerator(String type, String generator) throws B2BXException{
	 
	String value = "";
	 
	try {
	    Format format = null;
	    if("X12".equalsIgnoreCase(type)) {
		format = Format.X12;
	    } else if("EDIFACT".equalsIgnoreCase(type)) {
		format = Format.EDIFACT;
	    } else if("TRADACOMS".equalsIgnoreCase(type)) {
		format = Format.TRADACOMS;
	    } else if("VDA".equalsIgnoreCase(type)) {
		format = Format.VDA;
	    }
	    value = B2BXServer.getSequenceGenerator( format, generator );
	} catch(B2BXException e) {
	    logger.debug("Could not get sequence generator value.", e);
	} 
	 
	return value;
    }
     
    /**
     * isPrevious chooses between the previous number and the latest received number for the
     * profile.
     */
    public SequenceNumber getVdaTransactionNumber(boolean isPrevious, String messagingProfileName) throws B2BXException{
	 
	checkConnectionEstablished("Can not get the VDA transaction number for Messaging ID " + messagingProfileName );
	 
	try {
	    if(isPrevious) {
		return B2BXServer.getPreviousVdaTransactionNumber( messagingProfileName );
	    } else {
		return B2BXServer.getLatestReceivedVdaTransactionNumber( messagingProfileName );
	    }
	} catch (B2BXException e) {
	    logger.warn( "Can not get the VDA transaction number for Messaging ID " + messagingProfileName, e );
	    throw e;
	} 
    }
     
    /**
     * Logs each type's name and description at debug level before returning the array.
     */
    public ApplType[] getConnectionTypes() throws B2BXException{
	 
	checkConnectionEstablished("Could not get all Application connection");
	 
	try {
	    ApplType[] connectionTypes = B2BXServer.getApplicationConnectionTypes();
	    if(logger.isDebugEnabled()) {
		for(ApplType connectionType : connectionTypes) {
		    logger.debug("Connection name " + connectionType.getName() + ", connection type " + connectionType.getDescription());
		}
	    }
	    return connectionTypes;
	} catch(B2BXException e) {
	    logger.error("Could not get all Application connection");
	    throw e;
	} 
    }
     
    /**
     * Returns only the attribute names of the metadata attribute set.
     */
    public String[] getMetadataProfileRulesMetadata() throws B2BXException {
	 
	checkConnectionEstablished("Could not get all metadata profiles metadata");
	 
	try {
	    AttributeSet as=B2BXServer.getMetaDataAttributes();
	    return as.getAttributeNames();
	} catch(B2BXException e) {
	    logger.error("Could not get all metadata profiles metadata");
	    throw e;
	} 
    }
     
    /**
     * Same as getMetadataProfileRulesMetadata, but over the override attribute set.
     */
    public String[] getMetadataProfileOutputAttributes() throws B2BXException {
	 
	checkConnectionEstablished("Could not get all metadata profiles attributes");
	 
	try {
	    AttributeSet as=B2BXServer.getOverrideAttributes();
	    return as.getAttributeNames();
	} catch(B2BXException e) {
	    logger.error("Could not get all metadata profiles attributes");
	    throw e;
	} 
    }
     
    /**
     * Has no connection check and does not throw: a failed purge is only logged, so callers cannot
     * detect it.
     */
    public void archivePurge(String fileName) {
	 
	try {
	    B2BXServer.archivePurge(fileName);
	    
	    if(logger.isDebugEnabled())
		logger.debug("Payload " + fileName + " successfully marked for deletion");
	} catch(B2BXException e) {
	    logger.error("Unsuccessful in archive purge of " + fileName, e);
	}  
    }

    /**
     * Selects which B2BXServer application-method call broadcastApplicationUpdateToIntegrator
     * makes.
     */
    public static enum ApplicationAction {
	add, modify, delete
    }

    /**
     * Defaults enabled to true.
     */
    public boolean broadcastApplicationUpdateToIntegrator(ApplicationAction applicationAction, String type, String name, String[] tags, String[] values) throws B2BXException {
	return broadcastApplicationUpdateToIntegrator(applicationAction, true, type, name, tags, values);
    }
     
    /**
     * enabled is passed for add and modify only; delete ignores it. The method returns true on
     * success, and both exception types are rethrown, so it never returns false.
     */
    public boolean broadcastApplicationUpdateToIntegrator(ApplicationAction applicationAction, boolean enabled, String type, String name, String[] tags, String[] values) throws B2BXException {
	checkConnectionEstablished("Could not send update information for application with name: " + name + " and of type: " + type);
	 
	try {
	    switch(applicationAction) {
	    case add:
		B2BXServer.addApplicationMethod(enabled, new ApplMethod(type, tags, values));
		break;
	    case delete:
		B2BXServer.removeApplicationMethod(new ApplMethod(type, tags, values));
		break;
	    case modify:
		B2BXServer.updateApplicationMethod(enabled, new ApplMethod(type, tags, values));
		break;
	    }
	    
	    if(logger.isDebugEnabled())
		logger.debug("Broadcast sent to Integrator to " + applicationAction.name() + " application " + name);
	    return true;
	} catch(B2BXException e) {
	    logger.error("Could not send update information for application with name: " + name + " and of type: " + type);
	    throw e;
	} catch(IllegalArgumentException e) {
	    logger.error("Could not send update information for application with name: " + name + " and of type: " + type, e);
	    throw e;
	} 
    }
     
    /**
     * The info log records only that the user was sent; the password is not included in any
     * message.
     */
    @Broadcast
    public void broadcastGIUserToIntegrator(String userName, String password) throws B2BXException{
	checkConnectionEstablished("Could not send the GI user to Integrator");
	 
	try {
	    B2BXServer.setGIUser(userName,password);
	    logger.info("Sent GI User information to Integrator");
	} catch(B2BXException e) {
	    logger.error("Could not send the GI user to Integrator");
	    throw e;
	} 
    }

    /**
     * A null controlNumbers array makes this a no-op after the connection check. Otherwise it uses
     * the same four-way choice as getControlNumbers, with applicationId only for X12 functional
     * groups.
     */
    @Broadcast
    public void broadcastDeleteControlNumbers(String qualifier, String id, String applicationId, boolean isX12, boolean isInterchange, int[] controlNumbers) throws B2BXException{
	checkConnectionEstablished("Could not remove the control numbers.");
	 
	if(controlNumbers != null){
	    try {
		if(true == isInterchange) {
		    if(true == isX12) {
			B2BXServer.deleteX12ICSequenceNumber(qualifier, id, controlNumbers);
		    } else {
			B2BXServer.deleteEdifactICSequenceNumber(qualifier, id, controlNumbers);
		    }
		} else {// False == isInterchange therefore this is a Function Group types.
		    if(true == isX12) {
			B2BXServer.deleteX12FGSequenceNumber(qualifier, id, applicationId, controlNumbers);
		    } else {
			B2BXServer.deleteEdifactFGSequenceNumber(qualifier, id, controlNumbers);
		    }
		}
	    } catch(B2BXException e) {
		logger.error("Could not remove the control numbers.", e);
		throw e;
	    } 
	}
    }
     
    /**
     * Maps type to Format ignoring case, like getSequenceGenerator. Unlike that method, it
     * requires a connection and rethrows failures.
     */
    @Broadcast
    public void broadcastSetSequenceGenerator(String type, String generator, String value) throws B2BXException{
	 
	checkConnectionEstablished("Could not set sequence generator.");
	 
	try {
	    Format format = null;
	    if("X12".equalsIgnoreCase(type)) {
		format = Format.X12;
	    } else if("EDIFACT".equalsIgnoreCase(type)) {
		format = Format.EDIFACT;
	    } else if("TRADACOMS".equalsIgnoreCase(type)) {
		format = Format.TRADACOMS;
	    } else if("VDA".equalsIgnoreCase(type)) {
		format = Format.VDA;
	    }    
	    B2BXServer.setSequenceGenerator( format, generator, value);
	} catch(B2BXException e) {
	    logger.error("Could not set sequence generator.", e);
	    throw e;
	} 
    }
     
    /**
     * Same four-way choice as getControlNumbers, but sets the next number for the selected
     * counter.
     */
    @Broadcast
    public void broadcastNextSequenceNumber(String qualifier, String id, String applicationId, boolean isX12, boolean isInterchange, int value) throws B2BXException{
	 
	checkConnectionEstablished("Could not set next sequence number.");
	 
	try {
	    if(true == isInterchange) {
		if(true == isX12) {
		    B2BXServer.setX12ICNextSequenceNumber(qualifier, id, value);
		} else {
		    B2BXServer.setEdifactICNextSequenceNumber(qualifier, id, value);
		}
	    } else {// False == isInterchange therefore this is a Function Group types.
		if(true == isX12) {
		    B2BXServer.setX12FGNextSequenceNumber(qualifier, id, applicationId, value);
		} else {
		    B2BXServer.setEdifactFGNextSequenceNumber(qualifier, id, value);
		}
	    }
	} catch(B2BXException e) {
	    logger.error("Could not set next sequence number.", e);
	    throw e;
	} 
	 
    }
     
    /**
     * isPrevious selects which VDA counter of the profile receives value.
     */
    @Broadcast
    public void broadcastVdaTransactionNumber(boolean isPrevious, String messagingProfileName, int value) throws B2BXException{
	 
	checkConnectionEstablished( "Can not set the VDA transaction number on Messaging ID " + messagingProfileName + " to " + value );
	 
	try {
	    if(isPrevious) {
		B2BXServer.setPreviousVdaTransactionNumber( messagingProfileName, value );
	    } else {
		B2BXServer.setLatestReceivedVdaTransactionNumber( messagingProfileName, value );
	    }
	} catch (B2BXException e) {
	    logger.warn( "Can not set the VDA transaction number on Messaging ID " + messagingProfileName + " to " + value, e );
	    throw e;
	} 
    }

    /**
     * Without a connection it returns quietly instead of throwing. It re-reads SENTINEL_CONFIG
     * through refresh() and pushes that, under the object lock.
     */
    @Broadcast
    public void broadcastSentinelConfigChange(boolean enable, String primaryHost, int primaryPort, String secondaryHost, int secondaryPort) throws B2BXException {
	if(!connectionEstablished)
	    return;
	synchronized(this){
	    B2BxServerPropertySet.SENTINEL_CONFIG.refresh();

	    B2BxServerPropertySet.SENTINEL_CONFIG.broadcastToIntegrator();
	}	
    }

    /**
     * Same flow as broadcastSentinelConfigChange, but for the global transport settings set.
     */
    @Broadcast
    public void broadcastGlobalServerSettingsChange() {
	if(!connectionEstablished)
	    return;
	synchronized(this){
	    B2BxServerPropertySet.GLOBAL_TRANSPORT_SETTINGS.refresh();

	    B2BxServerPropertySet.GLOBAL_TRANSPORT_SETTINGS.broadcastToIntegrator();
	}
    }
    
    /**
     * Same source as getIntegratorStatus, without the debug log.
     */
    public IntegratorStatus getCurrentListenerStatus() {
	return IntegratorStatusListener.getCurrentStatus();
    }

    /**
     * Case-insensitive comparison with the local node's host name. A null argument throws
     * NullPointerException.
     */
    private boolean isMyHost(String hostName) {
	return hostName.equalsIgnoreCase(getLocalNode().getHostName());
    }

    /**
     * Drops any previous listener first, which also clears connectionEstablished, so the flag
     * stays false until the new connection is reported. The registration hands over the new
     * listener, a combined refresh of five property sets and the shared thread factory.
     */
    protected void registerIntegratorListener() {
	if(listener != null)
	    unregisterIntegratorListener();

	if(logger.isDebugEnabled())
	    logger.debug("Registering Integrator Listener");

	synchronized(this) {
	    listener = new IntegratorStatusListener(this);
	    B2BXServer.registerIntegratorListener(listener,
					B2BxServerPropertySet.multipleRefresh(
						B2BxServerPropertySet.KERNEL_SERVER_CORE,
						B2BxServerPropertySet.COMMON_DATA_DIR,
						B2BxServerPropertySet.AUTHENTICATION_CREDENTIALS,
						B2BxServerPropertySet.SENTINEL_CONFIG,
						B2BxServerPropertySet.INTEGRATOR_INSTANCE_PROPERTIES),
					monitoringThreadFactory);
	}
    }

    /**
     * Registers a null listener with null properties, which is how the current listener is
     * detached. Also clears the connection flag, so gated calls throw until reconnection.
     */
    protected void unregisterIntegratorListener() {
	if(logger.isDebugEnabled())
	    logger.debug("De-Registering Integrator listener");
	listener = null;
	connectionEstablished = false;
	B2BXServer.registerIntegratorListener(null, null, monitoringThreadFactory);
    }
	
    /**
     * The node's host name is used both as the instance host and as the Integrator host; the port
     * takes the default and the TE node name comes from the node definition. The record is
     * persisted before the broadcast, so init() on the target host can find it.
     */
    public void createIntegratorInstance(NodeDefinition nodeDef){
			
	IntegratorInstance intInstance = new IntegratorInstance();
			
	intInstance.setHostName(nodeDef.getHostName());
	intInstance.setIntegratorHost(nodeDef.getHostName());
	intInstance.setIntegratorPort(IntegratorInstance.DEFAULT_PORT);
	intInstance.setTeNodeName(nodeDef.getName());

	intInstance.persist();

	/*
	 * Now that the local object has been modified we need to notify 
	 * all of the CNs in the cluster of this change.
	 */
	getInstance().broadcastIntegratorInstanceAdded(nodeDef.getHostName());
		
	return;
    }
	
    /**
     * Looks up instances by TE node name and deletes only the first match, inside its own
     * transaction. The broadcast is sent only when a row was removed, so an unknown node name does
     * nothing.
     */
    public void deleteIntegratorInstance(String nodeName){
		
	EntityManager dm = PersistenceUtil.currentEntityManager();
			
	TypedQuery<IntegratorInstance> query = dm.createNamedQuery( "Integrator.findIntegratorByTeNodeName", IntegratorInstance.class);
			
	query.setParameter("teNodeName", nodeName);
	List<IntegratorInstance> instances = query.getResultList();
	IntegratorInstance intInstance = null;
		
	// A null or empty result leaves intInstance null, which skips both the removal and the
	// broadcast.
	if ((instances != null) && (instances.size() > 0)){
	    intInstance = instances.get(0);
	}else{
	    intInstance = null;
	}
	String hostName = null;
		
	if (intInstance != null){
	    hostName = intInstance.getHostName(); // get host name before remove
	    dm.getTransaction().begin();
	    dm.remove(intInstance);
	    dm.getTransaction().commit();
	}
		
	if(hostName != null)
	{
	    getInstance().broadcastIntegratorInstanceDeleted( hostName );
	}
		
	return;
    }

    /**
     * An unknown status always clears the connection flag. The cluster monitor is updated only
     * when isOperational() flips, so a change between two operational statuses, or between two
     * non-operational ones, sends nothing.
     */
    public synchronized void notifyStateChange(IntegratorStatus oldStatus, IntegratorStatus newMonitoredElementStatus) {
	if(IntegratorStatus.unknown == newMonitoredElementStatus) {
	    connectionEstablished = false;
	}
	if(oldStatus.isOperational() != newMonitoredElementStatus.isOperational()){
	    if(logger.isDebugEnabled())
		logger.debug("Sending an update to the IntegratorClusterMonitor with the new status: "+newMonitoredElementStatus);
	    IntegratorClusterMonitor.getInstance().updateStatus(buildMonitoredElement(), newMonitoredElementStatus);
	}
    }

    /**
     * Reads the local node identity from ClusterInfo on every call.
     */
    public NodeId getLocalNode() {
	return ClusterInfo.getInstance().getLocalNodeId();
    }

    /**
     * Reloads the persisted instance for the local host on every call and builds transport
     * settings from it.
     */
    public IntegratorInstanceTransportSettings buildMonitoredElement() {
	return IntegratorInstance.getIntegratorInstanceByHostName( getLocalNode().getHostName() ).buildTransportSettings(getLocalNode());
    }

    /**
     * Returns -1 when disconnected or when the lookup fails.
     */
    public int getBroadcastAgentPort() {
	return getPort("broadcastagent");
    }

    /**
     * Same lookup as getBroadcastAgentPort, under the port name "b2bxgi".
     */
    public int getTransportClientPort() {
	return getPort("b2bxgi");
    }

    /**
     * Parses the port value as an int. B2BXException maps to -1, while a non-numeric value raises
     * NumberFormatException to the caller.
     */
    private int getPort(String portName) {
	if(!connectionEstablished)
	    return -1;
	try {
	    IntegratorInfo broadcastAgent = B2BXServer.getPort(portName);
	    return Integer.parseInt(broadcastAgent.getValue());
	} catch(B2BXException e) {
	    logger.warn("Could not get port: "+portName+" from Integrator.", e);
	    return -1;
	}
    }

    /**
     * Prefixes the caller's message with "No connection to Integrator. ", so gated methods fail
     * before contacting the server.
     */
    private void checkConnectionEstablished(String failureMessage) throws B2BXException {
	if(!connectionEstablished)
	    throw new B2BXException("No connection to Integrator. " + failureMessage);
    }
}
