/*
 * Wraps two tracking-API client objects that point at the same host and port: one for queued
 * delivery with an overflow file and backup server, one for immediate sends. Events, cycle links
 * and cycle updates are turned into tracking messages and put on one static background thread,
 * which takes them off its queue in order and sends them through the queued client. The immediate
 * path sends at once and, on a non-success return code, falls back to that same queue. The thread
 * and its queue are shared by every connector, and each new connector points the thread at its own
 * queued client. Counters record sent, queued and dropped messages.
 */
package com.elronor.monitoring.sentinel;

import com.dalrolia.cluster.extensions.thread.EventedThread;
import com.dalrolia.cluster.extensions.thread.PostRun;
import com.dalrolia.cluster.management.ClusterInfo;
import com.dalrolia.cluster.util.metrics.Metrics;
import com.dalrolia.trkapiua.TrkApiUA;
import com.dalrolia.trkapiua.TrkMessageUA;
import com.dalrolia.trkapiua.TrkMessageUAEvent;
import com.dalrolia.trkapiua.TrkMessageUALink;
import com.dalrolia.trkapiua.TrkMessageUAUpdate;
import com.dalrolia.util.StringUtil;
import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.elronor.alerts.DataElement;
import com.elronor.alerts.DataType;
import com.elronor.alerts.SourceData;
import com.elronor.common.system.SystemProperties;

import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

/**
 * Provides an interface to Sentinel. Use SentinelConnectorManager.getSentinelConnector(...) to create
 * an instance of SentinelConnector.
 */
public final class SentinelConnector 
{

    // Public constants
    ////////////////////////////////////////////////////////////////////////////

    public static final String PRODUCT_NAME = "Interchange";
    public static final String ACTIVATOR_NAME = "Activator";
    public static final String B2BI_NAME = "B2Bi";
    public static final String PRODUCT_NAME_ABBREVIATED = "INTR";
    
    // Statics
    ////////////////////////////////////////////////////////////////////////////
    private static final Logger logger = Logger.getLogger(SentinelConnector.class);
    /**
     * Created by the first connector and reused by all later ones, so every connector in the JVM
     * feeds one queue.
     */
    private static MySendSentinelThread mySendSentinelThread;

    /**
     * Localization of the message return codes.
     * @see com.dalrolia.trkapiua.TrkApiUA
     */
    public enum UAReturnCode 
    {
        /**
         * The numbers are the client library's return codes, so the mapping only holds if the
         * library keeps these values.
         */
        UA_NOERROR(0, "0: Success"),
        UA_ERROR(-1, "-1: Error while sending message"),
        UA_ERROR_FILE_ACC(-16, "-16: Error while accessing messages file"),
        UA_ERROR_LENGTH(-3, "-3: Error with message length"),
        UA_NO_MSGDEFINED(-12, "-12: Error, message is not defined"),
        UA_NO_MSGSENT(-17, "-17: Error, message not sent"),
        UA_NO_MSGWRIT(-18, "-18: Error, can't write message in the overflow file"),
        UA_NO_PORTDEFINED(-14, "-14: Error, port is not defined"),
        //Marker value if return code passed into the getCode methods is not valid
        UA_RETURN_CODE_UNKNOWN(-98979695,"return code is unknown");
        
        private int code;
        private String message;
        /**
         * Keyed by numeric code for the static getCode and getMessage lookups.
         */
        private static final Map<Integer, UAReturnCode> lookup = new HashMap<Integer, UAReturnCode>();

        /**
         * Filled here and not in the constructor, because enum constants are built before the
         * static map field is set, so the map would still be null inside the constructor.
         */
        static 
        {
            for (UAReturnCode rc : EnumSet.allOf(UAReturnCode.class))
            {
                lookup.put(rc.getCode(), rc);
            }
        }
        
        private UAReturnCode(int code, String message)
        {
            this.code = code;
            this.message = message;
        }
        
        /**
         * Private, but the outer class can still call it, and the send thread uses it to compare
         * raw return codes with UA_NOERROR.
         */
        private int getCode() 
        {
            return this.code;
        }
        
        private String getMessage()
        {
            return this.message;
        }
        
        /**
         * Convert numeric return code into its value.
         * 
         * @param code
         *            numeric code of the return code message to find
         * @return return code or UA_RETURN_CODE_UNKNOWN if code is not found.
         */
        public static UAReturnCode getCode(int  code) 
        {
            // A code missing from the map, for example -2, gets the marker constant instead of
            // null, so callers can compare with == safely.
            UAReturnCode rc = lookup.get(code);
            if (rc == null)
            {
                rc = UA_RETURN_CODE_UNKNOWN;
            }
            return rc;
        }
        
        /**
         * Convert numeric return code into its localized meaning.
         * 
         * @param code
         *            numeric code of the return code message to find
         * @return return code message or null if code is not found.
         */
        public static String getMessage(int code)
        {
            // Unlike getCode, this returns null for an unknown code, and the log lines print that
            // null as "null".
            UAReturnCode rc = lookup.get(code);
            String message = null;
            if (rc != null)
            {
                message = rc.getMessage();
            }
            return message;
        } 
    }

    // Instance
    ////////////////////////////////////////////////////////////////////////////

    private TrkApiUA trkApiUAOverflow;
    /**
     * Holds no queue; calls go straight to the server and their return code comes back at once.
     */
    private TrkApiUA trkApiUANow;
    /**
     * Only recorded for getOverflowSizeMb; the value in force is the one passed to the client in
     * setOverflowFile.
     */
    private int overflowSizeMb;
    private String host;
    private int port;
    private String backupHost;
    private int backupPort;
    /**
     * These counters count calls to the send methods, not confirmed deliveries; a queued message
     * can still be dropped or fail later.
     */
    private final Counter eventsSentNow = Metrics.getInstance().counter(Metrics.getName("Sentinel", "events", "sentNow"));
    private final Counter eventsSentViaOverflow = Metrics.getInstance().counter(Metrics.getName("Sentinel", "events", "sentViaOverflow"));
    private final Counter eventsSentCycleLink = Metrics.getInstance().counter(Metrics.getName("Sentinel", "events", "sentCycleLink"));
    private final Counter eventsSentCycleUpdate = Metrics.getInstance().counter(Metrics.getName("Sentinel", "events", "sentCycleUpdate"));

    // Private constructor
    ////////////////////////////////////////////////////////////////////////////

    private SentinelConnector(String host,int port,String backupHost,int backupPort,String overflowFile,
        int sizeMB)
    throws IllegalArgumentException 
    {
        // Both clients are created before setOverflowFile and setSecondaryHostAndPort, which
        // configure only the overflow client and would fail on a null field.
        String msg;
        this.host = host;
        this.port = port;
        this.backupHost = backupHost;
        this.backupPort = backupPort;
        // An empty or blank property means the clients are built with the library's default
        // character set.
        String characterEncoding = SystemProperties.getValueAsString("sentinel.metadata.encoding","");
        if (StringUtil.isNullEmptyOrBlank(characterEncoding)) {
            msg = "Creating Sentinel Connector: '"+host + "@" + port + "'";
            this.trkApiUAOverflow = new TrkApiUA(host,Integer.toString(port));
            this.trkApiUANow = new TrkApiUA(host,Integer.toString(port));
        } else {
            msg = "Creating Sentinel Connector: '"+host+"@"+port+"' and charset='"+characterEncoding+"'";
            this.trkApiUAOverflow = new TrkApiUA(host,Integer.toString(port), characterEncoding);
            this.trkApiUANow = new TrkApiUA(host,Integer.toString(port), characterEncoding);
        }
        this.setOverflowFile(overflowFile,sizeMB);
        this.setSecondaryHostAndPort(backupHost,backupPort);
        if (logger.isDebugEnabled()) {
            logger.debug(msg + ", backup = '" + backupHost + "@" + backupPort+"'" +
                " => trkApiUAOverflow ="+
                this.trkApiUAOverflow.toString());
        }
        // Only the first connector picks the queue type: with congestion checking on, the queue is
        // unbounded; otherwise it is bounded by a property that defaults to 10000.
        if (mySendSentinelThread == null) {
            mySendSentinelThread =
                    SentinelConfig.getInstance().getCongestionChecking() ?
                            new MySendSentinelThread() :
                            new MySendSentinelThread(
                                    SystemProperties.getValueAsInteger(
                                            "sentinel.QueueDepthSize", Integer.parseInt("10000")));
            mySendSentinelThread.start();
        }
        // Points the shared thread at this connector's overflow client, so messages already queued
        // by an older connector are now sent through this one's client too.
        mySendSentinelThread.trkApiUAOverflow = this.trkApiUAOverflow;
    }
    
    // Instance methods
    ////////////////////////////////////////////////////////////////////////////
    
    /**
     * Return an instance of SentinelConnector
     * @param scm
     * @param host
     * @param port
     * @param backupHost
     * @param backupPort
     * @param overflowFile
     * @param sizeMB
     * @return the new connector, or null if it could not be created
     */
    static SentinelConnector instance(SentinelConnectorManager scm,String host,int port,String backupHost, 
        int backupPort,String overflowFile,int sizeMB)
    {
        SentinelConnector sc = null;
        // scm is just here to ensure this instance is called internally!
        if (scm != null) {
            // A failed construction is only logged and becomes a null return, so callers must
            // check for null.
            try {
                sc = new SentinelConnector(host,port,backupHost,backupPort,overflowFile,sizeMB);
            } catch (Exception ex) {
                logger.error(ex.getMessage());
                sc = null;
            }
        } else {
            // The manager argument is used only to keep creation inside the manager, which is the
            // only caller here passing its singleton.
            throw new IllegalArgumentException("SentinelConnectorManager parameter cannot be null");
        }
        return sc;
    }

    public String getHost() 
    {
        return host;
    }

    public int getPort() 
    {
        return port;
    }

    public String getBackupHost() 
    {
        return backupHost;
    }

    public int getBackupPort() 
    {
        return backupPort;
    }
    // Event Sending
    ////////////////////////////////////////////////////////////////////////////
    
    /**
     * Sends event using overflow file resource.
     * 
     * @param toName
     * @param toVersion
     * @param map
     */
    public void sendEvent(String toName,String toVersion,HashMap<String,String> map)
    {
        // The debug text is built only for three known message names; any other name logs just the
        // node prefix.
        if (logger.isDebugEnabled()) {
            StringBuilder logMsg = new StringBuilder(50); 
            logMsg.append("Node '").append(ClusterInfo.getInstance().getLocalNodeId().getName()).append("' ");
            if ("XFBLog".equals(toName)) {
                logMsg.append("is sending a message to Sentinel (").append(toName).append(" v")
                .append(toVersion).append(")");
                logMsg.append(": ").append(map.get("RETURNMESSAGE"));
            } else if ("TRACKED_OBJECT_NAME".equals(toName)) {
                logMsg.append("is sending an event to Sentinel (").append(toName).append(" v")
                .append(toVersion).append(")");
                logMsg.append(" with CycleId '").append(map.get("CYCLEID")).append("'")
                .append(": ").append(map.get("STATE"));
            } else if ("HeartBeat".equals(toName)) {
                logMsg.append("is sending an heartbeat ").append(map.get("TESTLABEL")).append(" to Sentinel (").append(toName).append(" v")
                .append(toVersion).append(")");
                logMsg.append(" every ").append(map.get("Delay")).append("s with CycleId '").append(map.get("CYCLEID")).append("'");
            }
            logger.debug(logMsg.toString());
        }
        // Entries with null values are skipped, so the message carries only attributes that have a
        // value.
        TrkMessageUAEvent uaEvent = new TrkMessageUAEvent(trkApiUAOverflow,toName,toVersion);
        for (Map.Entry<String,String> entry : map.entrySet())
        {
            if (entry.getValue() != null)
            {
                uaEvent.setAttribute(entry.getKey(), entry.getValue());
            }
        }
        // Returns at once; on a full bounded queue the event is dropped and only logged by add.
        mySendSentinelThread.add(uaEvent);
        if (logger.isDebugEnabled()) {
            logger.debug("Sentinel overflow file usage: " + this.getOverflowFilePercentFull() + "%"
                    + " (" + getPendingMessagesCount() + " messages)" + 
                    ", Sentinel Connector internal queue size: " + mySendSentinelThread.getQueueSize());
        } else {
            // Without debug logging this warns once the overflow file is more than 74% full, for
            // example at 75% but not at 74%.
            if (Integer.valueOf(trkApiUAOverflow.getOvfFileTaux())>74) {
                logger.warn("Sentinel overflow file usage: " + this.getOverflowFilePercentFull() + "%" + " (" + getPendingMessagesCount() + " messages" + ")");
            }
            if (mySendSentinelThread.getQueueSize()>100) {
                //Only report Sentinel Connector TrkMessages internal queue size alarm if/when we have more than 100 events not being sent!
                logger.warn("Sentinel Connector queue size: " + mySendSentinelThread.getQueueSize());
            }
        }
        // Counted even when add dropped the event; drops are counted apart in the thread's dropped
        // counter.
        eventsSentViaOverflow.inc();
    }
    
    /**
     * Sends event using immediate resource.
     * 
     * @param toName
     * @param toVersion
     * @param map
     */
    public void sendEventNow(String toName,String toVersion,HashMap<String,String> map)
    {
        if (logger.isDebugEnabled()) {
            StringBuilder logMsg = new StringBuilder(50); 
            logMsg.append("Node '").append(ClusterInfo.getInstance().getLocalNodeId().getName()).append("' ");
            if ("XFBLog".equals(toName)) {
                logMsg.append("is sending an immediate message to Sentinel (").append(toName).append(" v")
                .append(toVersion).append(")");
                logMsg.append(": ").append(map.get("RETURNMESSAGE"));
            } else if ("TRACKED_OBJECT_NAME".equals(toName)) {
                logMsg.append("is sending an immediate event to Sentinel (").append(toName).append(" v")
                .append(toVersion).append(")");
                logMsg.append(" with CycleId '").append(map.get("CYCLEID")).append("'")
                .append(": ").append(map.get("STATE"));
            } else if ("HeartBeat".equals(toName)) {
                logMsg.append("is sending an immediate heartbeat ").append(map.get("TESTLABEL")).append(" to Sentinel (").append(toName).append(" v")
                .append(toVersion).append(")");
                logMsg.append(" every ").append(map.get("Delay")).append("s with CycleId '").append(map.get("CYCLEID")).append("'");
            }
            logger.debug(logMsg.toString());
        }
        
        // The message is built against the overflow client, so it can be queued later on that
        // client unchanged if the immediate send fails.
        TrkMessageUAEvent uaEvent = new TrkMessageUAEvent(trkApiUAOverflow,toName,toVersion);
        for (Map.Entry<String,String> entry : map.entrySet())
        {
            if (entry.getValue() != null)
            {
                uaEvent.setAttribute(entry.getKey(), entry.getValue());
            }
        }
        // Sends on the caller's thread, so this call waits for the client to return.
        int returnCode = trkApiUANow.sendMessage(uaEvent);
        // Any code other than success, including unknown ones, re-queues the event; the warning
        // prints null for unknown codes.
        if (UAReturnCode.getCode(returnCode) != UAReturnCode.UA_NOERROR) {
            // Generate an error pointing to the issue
            logger.warn("Sentinel Connector immediate send: trkApiUANow.sendMessage return code: '"
                    + UAReturnCode.getMessage(returnCode) + "'"
                    + ". Resubmitting event using overflow buffer file.");
            // Fall back to overflow for sending this event, as this send method failed to send it.
            mySendSentinelThread.add(uaEvent);
        }
        // Counted as sent now even when the event was handed to the queue instead.
        eventsSentNow.inc();
    }

    public void sendEvent(String toName, String toVersion, SourceData sourceData) {
        // No debug trace or usage warnings here, unlike the map-based overload.
        TrkMessageUAEvent uaEvent = new TrkMessageUAEvent(trkApiUAOverflow,toName,toVersion);
        Collection<DataElement> collection = sourceData.getData();
        for (DataElement de : collection) {
            if (de.getValue() != null) {
                // Each value is converted by its declared type: String and Date values are cast,
                // so a value of another class throws ClassCastException, and elements of any other
                // type are skipped.
                if (de.getDataType().equals(DataType.String)) {
                    uaEvent.setAttribute(de.getName(), (String)de.getValue());
                } else if (de.getDataType().equals(DataType.Long)) {
                    uaEvent.setAttribute(de.getName(), de.getValue().toString());
                } else if (de.getDataType().equals(DataType.Integer)) {
                    uaEvent.setAttribute(de.getName(), de.getValue().toString());
                } else if (de.getDataType().equals(DataType.Double)) {
                    uaEvent.setAttribute(de.getName(), de.getValue().toString());
                } else if (de.getDataType().equals(DataType.Date)) {
                    // Dates and times use the two shared formatters of SystemTrackedObject, so the
                    // formatted text depends on their patterns.
                    uaEvent.setAttribute(de.getName(), SystemTrackedObject.SENTINEL_FORMAT_DATE.format((Date)de.getValue()));
                } else if (de.getDataType().equals(DataType.SentinelTime)) {
                    uaEvent.setAttribute(de.getName(), SystemTrackedObject.SENTINEL_FORMAT_TIME.format((Date)de.getValue()));
                }
            }
        }
        // Queued like the map-based overload, with the same drop behaviour when the bounded queue
        // is full.
        mySendSentinelThread.add(uaEvent);
        eventsSentViaOverflow.inc();
    }
    
    /**
     * Sends a cycle link.
     * @param trackedObjectParent
     * @param cycleIdParent
     * @param trackedObject
     * @param cycleId
     */
    public void sendLink(String trackedObjectParent,String cycleIdParent,String trackedObject,String cycleId) 
    {
        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuilder()
                    .append("Node '").append(ClusterInfo.getInstance().getLocalNodeId().getName()).append("' ")
                    .append("is sending a cycle link to Sentinel: ")
                    .append(trackedObjectParent).append("(").append(cycleIdParent).append(") --> ")
                    .append(trackedObject).append("(").append(cycleId).append(")").toString());
        }
        // The link joins a parent object and cycle id to a child object and cycle id, and is
        // queued in order behind earlier messages.
        TrkMessageUALink uaLink = new TrkMessageUALink(trkApiUAOverflow,trackedObjectParent, cycleIdParent, 
            trackedObject, cycleId);
        mySendSentinelThread.add(uaLink);
        eventsSentCycleLink.inc();
    }
    
    /**
     * Sends a cycle update.
     * 
     * @param trackedObjectName cycle name
     * @param oldCycleId old cycle id
     * @param newCycleId new cycle id
     */
    public void sendUpdate(String trackedObjectName,String oldCycleId,String newCycleId) 
    {
        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuilder()
                    .append("Node '").append(ClusterInfo.getInstance().getLocalNodeId().getName()).append("' ")
                    .append("is sending a cycle update to Sentinel (")
                    .append(trackedObjectName).append("): ")
                    .append("-> old=").append(oldCycleId)
                    .append(", new=").append(newCycleId).toString());
        }
        // Queued in order behind earlier events, so the server sees the update only after the
        // messages already waiting.
        TrkMessageUAUpdate uaUpdate = new TrkMessageUAUpdate(trkApiUAOverflow,trackedObjectName, oldCycleId, newCycleId);
        mySendSentinelThread.add(uaUpdate);
        eventsSentCycleUpdate.inc();
    }
    
    public int getOverflowFilePercentFull() 
    {
        // Read from the queued client only; the immediate client has no overflow file set.
        return trkApiUAOverflow.getOvfFileTaux();
    }
    
    public long getPendingMessagesCount() 
    {
        return trkApiUAOverflow.getPendingMessagesCount();
    }

    // Configuration
    ////////////////////////////////////////////////////////////////////////////
    public void setSecondaryHostAndPort(String backupHost,int backupPort) 
    {
        // The immediate client gets no backup, so its sends go only to the primary and fall back
        // to the queue on failure.
        this.backupHost = backupHost;
        this.backupPort = backupPort;
        // As the "Overflow" method is the default used to send event, use it to toggle the backup target
        trkApiUAOverflow.setServerBKUP(backupHost,Integer.toString(backupPort));
    }

    public void stop() 
    {
        try {
            // The overflow consumer is stopped before the clients; this does not stop the shared
            // send thread, which keeps its queued messages.
            trkApiUAOverflow.consumerStopSending();
            trkApiUAOverflow.stopUA();
            trkApiUANow.stopUA();
        } catch (Exception ex) {
            logger.error(ex);
        }
    }
    
    public void setProductName(String name) 
    {
        trkApiUAOverflow.setProductName(name);
        trkApiUANow.setProductName(name);
    }

    public void setOverflowFile(String overflowFile,int sizeMb) 
    {
        // overflowFile must not be null, because the contains check below would throw
        // NullPointerException.
        this.overflowSizeMb = sizeMb;
        // As the "Overflow" method is the default used to send event, use it to set the overflow file name & size
        trkApiUAOverflow.setOverflowFile(overflowFile, sizeMb);
        // The client's sleep time is 2500 ms when the path contains "_cn" and 5000 ms otherwise.
        if (overflowFile.contains("_cn")) {
            if (logger.isDebugEnabled()) {
                logger.debug("Setting Sentinel overflow file size to " + sizeMb + "Mb, sleep time to 2.5s");
            }
            trkApiUAOverflow.setSleepTime(2500L);
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("Setting Sentinel overflow file size to " + sizeMb + "Mb, sleep time to 5s");
            }
            trkApiUAOverflow.setSleepTime(5000L);
        }
    }
    
    public int getOverflowSizeMb() 
    {
        return this.overflowSizeMb;
    }
    
    /**
     * Delegates to the shared thread, so the answer is the same for every connector.
     */
    public boolean isEventsQueueingStopped(){
        return mySendSentinelThread.isEventsQueueingStopped();
    }

    /**
     * @return the size of the shared send queue, or -1 if the send thread has not been created yet
     */
    public static int getMySendSentinelThreadQueueSize()
    {
        // Returns -1 until the first connector has created the thread, so callers can tell that
        // case apart from an empty queue.
        if (mySendSentinelThread != null) {
            return mySendSentinelThread.getQueueSize();
        }
        return -1;
    }

    // Listener Implementations
    ////////////////////////////////////////////////////////////////////////////
    private static class MySendSentinelThread 
      extends EventedThread 
    {
        /**
         * final, so the stop hook, the gauge and the send loop all use the one queue made in the
         * constructor.
         */
        private final BlockingQueue<TrkMessageUA> queue;
        private boolean shouldRun;
        /**
         * Stays 0 for the unbounded queue, which isEventsQueueingStopped reads as never stopped.
         */
        private int limit;

        /**
         * Set from outside by each new connector; each send reads it again, so it uses whichever
         * client was assigned last.
         */
        protected TrkApiUA trkApiUAOverflow;

        /**
         * Queued counts messages accepted by offer, and dropped counts the ones refused because
         * the bounded queue was full.
         */
        private final Counter eventsQueued = Metrics.getInstance().counter(Metrics.getName("Sentinel", "events", "queued"));
        private final Counter eventsDropped = Metrics.getInstance().counter(Metrics.getName("Sentinel", "events", "dropped"));

        /**
         * The unbounded queue is the only one that gets a queue-size gauge.
         */
        public MySendSentinelThread()
        {
            // use an unbounded queue
            queue = new LinkedBlockingQueue<TrkMessageUA>();
            shouldRun = true;
            addEmptyQueueStopHook();
            Metrics.getInstance().register(Metrics.getName("Sentinel", "events", "sendSentinelThreadQueue", "size"),
                new Gauge<Integer>() {
                    @Override
                    public Integer getValue() {
                        return queue.size();
                    }
                });
        }

        public MySendSentinelThread(int queueSize)
        {
            // Zero or a negative size is refused here, so a bad property value makes the connector
            // constructor fail.
            if(queueSize <= 0){
                throw new IllegalArgumentException("Queue size for Sentinel updates capacity has to be grater then zero.");
            }

            queue = new LinkedBlockingQueue<TrkMessageUA>(queueSize);
            // Ninety percent of capacity, truncated: 10000 gives 9000 and 15 gives 13.
            limit = (int) ((double) queueSize * 0.9d);
            shouldRun = true;
            addEmptyQueueStopHook();
        }

        public void add(TrkMessageUA evt)
        {
            // offer does not block, so a full queue never stalls the calling thread; the message
            // is logged and counted as dropped instead.
            boolean added = queue.offer(evt);
            if(added){
                eventsQueued.inc();
            }else{
                logger.error("Sentinel Connector queue size limit reached. Failed to add the following message: " + messageToString(evt));
                eventsDropped.inc();
            }
        }

        public boolean isEventsQueueingStopped(){
            // With the bounded 10000 queue this reports true once 9001 or more messages wait; with
            // the unbounded queue it always reports false.
            return limit == 0 ? false : queue.size() > limit;
        }

        @Override
        public void run() {
            // Each pass blocks in take until a message arrives, so the loop does not spin while
            // the queue is empty.
            while (shouldRun) {
                boolean displayQueueSize = (logger.isDebugEnabled() && queue.size() > 0);
                sendNextTrkMessage(displayQueueSize);
            }
        }

        private void addEmptyQueueStopHook()
        {
            // At shutdown the stop hook sends what is left on the queue, with size logging on,
            // until the queue is empty.
            addStopHook(new PostRun()
            {
                public void postRun() {
                    // send rest of messages here when shutting down
                    // Make double sure we have nothing left before finishing
                    while (queue.size() > 0) {
                        logger.info("Emptying Sentinel Connector queue before stopping." + " Sentinel Connector queue size: " + queue.size());
                        sendNextTrkMessage(true);
                    }
                }
            });
        }

        private void sendNextTrkMessage(boolean displayQueueSize) {
            TrkMessageUA message = null;
            try {
                if (displayQueueSize) {
                    logger.debug("Sentinel Connector queue size: " + queue.size());
                }
                // take is called only after the size check in the stop hook, so while draining it
                // does not wait for new messages.
                message = queue.take();
                if (logger.isDebugEnabled()) {
                    logger.debug("Sending message using " + trkApiUAOverflow.toString());
                }
                int returnCode = trkApiUAOverflow.sendMessage(message);
                // A failed send is only logged; the message is not put back on the queue.
                if (returnCode != UAReturnCode.UA_NOERROR.getCode()) {
                    logger.error("Sentinel Connector send: trkApiUAOverflow.sendMessage return code: '"
                            + UAReturnCode.getMessage(returnCode) + "'. Failed to send the following message: " + messageToString(message));
                } else if (logger.isDebugEnabled()) {
                    logger.debug("Sentinel Connector send: trkApiUAOverflow.sendMessage" + " return code: '"
                            + UAReturnCode.getMessage(returnCode) + "'");
                }
            } catch (Exception e) {
                // Exceptions are caught so one bad message or client error does not end the send
                // loop.
                logger.error("Sentinel Connector send error: TrkApiUA exception is '"
                        + e.getMessage() + "'. Failed to send the following message: " + messageToString(message));
            }
        }

        private String messageToString(TrkMessageUA message) {
            try {
                StringBuffer sb = new StringBuffer();
                message.formatMessage(sb);
                // Newlines become spaces so each failed message fits on one log line.
                return sb.toString().replace('\n', ' ');
            } catch (Exception e) {
                // If formatting fails, toString is used so the error log still names the message.
                return message.toString();
            }
        }

        @SuppressWarnings("unused")
        protected BlockingQueue<TrkMessageUA> getQueue() {
            return queue;
        }

        /**
         * Gives the count of messages still waiting, without the one being sent now.
         */
        public int getQueueSize() {
            return queue.size();
        }
    }
}
