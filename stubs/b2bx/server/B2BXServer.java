// Stand-in for the integration engine's API (the engine is a host program not available here):
// keeps in memory what the callers set (settings, application methods, processes, sequence
// numbers, generators, users) and returns it; lists of what only the engine itself would hold
// (components, document versions, types) are empty. The registered listener is told the state.
package b2bx.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.ThreadFactory;

public final class B2BXServer {

    private static final Properties settings = new Properties();
    private static final Map<ApplMethod, Boolean> applicationMethods = new LinkedHashMap<ApplMethod, Boolean>();
    private static final Map<String, Boolean> processes = new LinkedHashMap<String, Boolean>();
    private static final Map<String, TreeSet<Integer>> issuedNumbers = new HashMap<String, TreeSet<Integer>>();
    private static final Map<String, Integer> nextNumbers = new HashMap<String, Integer>();
    private static final Map<String, String> generators = new HashMap<String, String>();
    private static final List<String> purged = new ArrayList<String>();
    private static List<ActiveInterchangeNode> activeNodes = Collections.emptyList();
    private static String giUser;
    private static String giPassword;
    private static IntegratorListener listener;
    private static ThreadFactory listenerThreads;

    private B2BXServer() {
    }

    public static synchronized void init(Properties properties) throws B2BXException {
        settings.putAll(properties);
    }

    /** Keeps the listener and settings; the listener then hears the current state and each change. */
    public static synchronized void registerIntegratorListener(IntegratorListener newListener, Properties properties,
                                                               ThreadFactory threadFactory) {
        listener = newListener;
        listenerThreads = threadFactory;
        if (properties != null) {
            settings.putAll(properties);
        }
        notifyListener();
    }

    private static void notifyListener() {
        final IntegratorListener l = listener;
        if (l == null || listenerThreads == null) {
            return;
        }
        final int state = state();
        listenerThreads.newThread(new Runnable() {
            public void run() {
                l.onIntegratorStateChanged(state);
            }
        }).start();
    }

    public static IntegratorController createIntegratorController() throws B2BXException {
        return new IntegratorController();
    }

    public static NodeInfo getNodeInfo() throws B2BXException {
        return new NodeInfo();
    }

    static synchronized IntegratorTask[] tasks() {
        List<IntegratorTask> list = new ArrayList<IntegratorTask>();
        for (Map.Entry<String, Boolean> e : processes.entrySet()) {
            list.add(new IntegratorTask(e.getKey(), e.getValue()));
        }
        return list.toArray(new IntegratorTask[list.size()]);
    }

    static synchronized void setProcesses(String[] names, boolean started) {
        for (String name : names) {
            processes.put(name, started);
        }
        notifyListener();
    }

    /** All processes started (or none known) is STARTED, some is PARTIALLY_STARTED, none STOPPED. */
    static synchronized int state() {
        int started = 0;
        for (boolean s : processes.values()) {
            started += s ? 1 : 0;
        }
        if (started == processes.size()) {
            return IntegratorController.STARTED;
        }
        return started == 0 ? IntegratorController.STOPPED : IntegratorController.PARTIALLY_STARTED;
    }

    public static synchronized IntegratorInfo getPort(String name) throws B2BXException {
        String value = settings.getProperty("port." + name);
        if (value == null) {
            throw new B2BXException("Integrator port not configured: " + name);
        }
        return new IntegratorInfo(name, value);
    }

    public static synchronized void teMembershipChangeNotification(List<ActiveInterchangeNode> nodes) throws B2BXException {
        activeNodes = new ArrayList<ActiveInterchangeNode>(nodes);
    }

    // Application methods

    public static synchronized boolean existApplicationMethod(ApplMethod method) throws B2BXException {
        return applicationMethods.containsKey(method);
    }

    public static synchronized void addApplicationMethod(boolean enabled, ApplMethod method) throws B2BXException {
        if (applicationMethods.containsKey(method)) {
            throw new B2BXException("Application method already exists: " + method.getType());
        }
        applicationMethods.put(method, enabled);
    }

    public static synchronized void updateApplicationMethod(boolean enabled, ApplMethod method) throws B2BXException {
        if (!applicationMethods.containsKey(method)) {
            throw new B2BXException("No such application method: " + method.getType());
        }
        applicationMethods.put(method, enabled);
    }

    public static synchronized void removeApplicationMethod(ApplMethod method) throws B2BXException {
        if (applicationMethods.remove(method) == null) {
            throw new B2BXException("No such application method: " + method.getType());
        }
    }

    /** The application whose method has the type and info values, or null. */
    public static synchronized Application getApplication(String type, String[] tags, String[] values) throws B2BXException {
        ApplMethod method = new ApplMethod(type, tags, values);
        Boolean enabled = applicationMethods.get(method);
        return enabled == null ? null : new Application(method, enabled);
    }

    public static ApplType[] getApplicationDeliveryTypes() throws B2BXException {
        return new ApplType[0];
    }

    public static ApplType[] getApplicationPickupTypes() throws B2BXException {
        return new ApplType[0];
    }

    public static ApplType[] getApplicationConnectionTypes() throws B2BXException {
        return new ApplType[0];
    }

    // Components and document standards (held by the engine only)

    public static String[] listComponentNames() throws B2BXException {
        return new String[0];
    }

    public static Component[] listComponents() throws B2BXException {
        return new Component[0];
    }

    public static Component readComponent(String name) throws B2BXException {
        throw new B2BXException("No component named " + name + " in the Integrator");
    }

    public static boolean existComponent(String name) throws B2BXException {
        return false;
    }

    public static boolean[] existComponents(String[] names) throws B2BXException {
        boolean[] exists = new boolean[names.length];
        for (int i = 0; i < names.length; i++) {
            exists[i] = existComponent(names[i]);
        }
        return exists;
    }

    public static Document[] listDocuments(DocumentVersion version) throws B2BXException {
        return new Document[0];
    }

    public static DocumentVersion[] listDocumentVersions() throws B2BXException {
        return new DocumentVersion[0];
    }

    public static AttributeSet getMetaDataAttributes() throws B2BXException {
        return new AttributeSet(new String[0]);
    }

    public static AttributeSet getOverrideAttributes() throws B2BXException {
        return new AttributeSet(new String[0]);
    }

    public static synchronized void archivePurge(String fileName) throws B2BXException {
        purged.add(fileName);
    }

    public static synchronized void setGIUser(String user, String password) throws B2BXException {
        giUser = user;
        giPassword = password;
    }

    // Sequence numbers: a next number per key and the numbers issued under it

    private static String key(String kind, String qualifier, String id, String applicationId) {
        return kind + '\u0000' + qualifier + '\u0000' + id + '\u0000' + applicationId;
    }

    private static synchronized SequenceNumber[] list(String kind, String qualifier, String id, String applicationId,
                                                      int from, int to, int maxResults) {
        List<SequenceNumber> result = new ArrayList<SequenceNumber>();
        TreeSet<Integer> issued = issuedNumbers.get(key(kind, qualifier, id, applicationId));
        if (issued != null) {
            for (int n : issued.subSet(from, true, to, true)) {
                if (maxResults > 0 && result.size() >= maxResults) {
                    break;
                }
                result.add(new SequenceNumber(qualifier, id, applicationId, n));
            }
        }
        return result.toArray(new SequenceNumber[result.size()]);
    }

    private static synchronized SequenceNumber current(String kind, String qualifier, String id, String applicationId)
            throws B2BXException {
        Integer next = nextNumbers.get(key(kind, qualifier, id, applicationId));
        if (next == null) {
            throw new B2BXException("No " + kind + " sequence for " + qualifier + ":" + id);
        }
        return new SequenceNumber(qualifier, id, applicationId, next);
    }

    private static synchronized void setNext(String kind, String qualifier, String id, String applicationId, int value) {
        nextNumbers.put(key(kind, qualifier, id, applicationId), value);
    }

    private static synchronized void delete(String kind, String qualifier, String id, String applicationId, int[] numbers) {
        TreeSet<Integer> issued = issuedNumbers.get(key(kind, qualifier, id, applicationId));
        if (issued != null) {
            for (int n : numbers) {
                issued.remove(n);
            }
        }
    }

    public static SequenceNumber[] getX12ICSequenceNumberList(String qualifier, String id, int from, int to,
            int maxResults) throws B2BXException {
        return list("X12IC", qualifier, id, null, from, to, maxResults);
    }

    public static SequenceNumber[] getEdifactICSequenceNumberList(String qualifier, String id, int from,
            int to, int maxResults) throws B2BXException {
        return list("EDIFACTIC", qualifier, id, null, from, to, maxResults);
    }

    public static SequenceNumber[] getX12FGSequenceNumberList(String qualifier, String id,
            String applicationId, int from, int to, int maxResults) throws B2BXException {
        return list("X12FG", qualifier, id, applicationId, from, to, maxResults);
    }

    public static SequenceNumber[] getEdifactFGSequenceNumberList(String qualifier, String id, int from,
            int to, int maxResults) throws B2BXException {
        return list("EDIFACTFG", qualifier, id, null, from, to, maxResults);
    }

    public static SequenceNumber getCurrentX12ICSequenceNumber(String qualifier, String id) throws B2BXException {
        return current("X12IC", qualifier, id, null);
    }

    public static SequenceNumber getCurrentEdifactICSequenceNumber(String qualifier, String id) throws B2BXException {
        return current("EDIFACTIC", qualifier, id, null);
    }

    public static SequenceNumber getCurrentX12FGSequenceNumber(String qualifier, String id,
            String applicationId) throws B2BXException {
        return current("X12FG", qualifier, id, applicationId);
    }

    public static SequenceNumber getCurrentEdifactFGSequenceNumber(String qualifier, String id) throws B2BXException {
        return current("EDIFACTFG", qualifier, id, null);
    }

    public static void setX12ICNextSequenceNumber(String qualifier, String id, int value) throws B2BXException {
        setNext("X12IC", qualifier, id, null, value);
    }

    public static void setEdifactICNextSequenceNumber(String qualifier, String id, int value) throws B2BXException {
        setNext("EDIFACTIC", qualifier, id, null, value);
    }

    public static void setX12FGNextSequenceNumber(String qualifier, String id, String applicationId, int value) throws B2BXException {
        setNext("X12FG", qualifier, id, applicationId, value);
    }

    public static void setEdifactFGNextSequenceNumber(String qualifier, String id, int value) throws B2BXException {
        setNext("EDIFACTFG", qualifier, id, null, value);
    }

    public static void deleteX12ICSequenceNumber(String qualifier, String id, int[] numbers) throws B2BXException {
        delete("X12IC", qualifier, id, null, numbers);
    }

    public static void deleteEdifactICSequenceNumber(String qualifier, String id, int[] numbers) throws B2BXException {
        delete("EDIFACTIC", qualifier, id, null, numbers);
    }

    public static void deleteX12FGSequenceNumber(String qualifier, String id, String applicationId,
            int[] numbers) throws B2BXException {
        delete("X12FG", qualifier, id, applicationId, numbers);
    }

    public static void deleteEdifactFGSequenceNumber(String qualifier, String id, int[] numbers) throws B2BXException {
        delete("EDIFACTFG", qualifier, id, null, numbers);
    }

    public static SequenceNumber getPreviousVdaTransactionNumber(String profile) throws B2BXException {
        return current("VDAPREV", profile, null, null);
    }

    public static SequenceNumber getLatestReceivedVdaTransactionNumber(String profile) throws B2BXException {
        return current("VDARECV", profile, null, null);
    }

    public static void setPreviousVdaTransactionNumber(String profile, int value) throws B2BXException {
        setNext("VDAPREV", profile, null, null, value);
    }

    public static void setLatestReceivedVdaTransactionNumber(String profile, int value) throws B2BXException {
        setNext("VDARECV", profile, null, null, value);
    }

    public static synchronized String getSequenceGenerator(Format format, String generator) throws B2BXException {
        String value = generators.get(format + "/" + generator);
        if (value == null) {
            throw new B2BXException("No sequence generator " + generator + " for " + format);
        }
        return value;
    }

    public static synchronized void setSequenceGenerator(Format format, String generator, String value) throws B2BXException {
        if (format == null) {
            throw new B2BXException("Unknown format for sequence generator " + generator);
        }
        generators.put(format + "/" + generator, value);
    }
}
