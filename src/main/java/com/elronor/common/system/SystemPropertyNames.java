package com.elronor.common.system;

/**
 * Stores the keys and default values of all system properties that are defined in the system
 *
 *
 */
public class SystemPropertyNames
{
    /**
     * System property that indicates if the embedded SecureTransport servers (e-mail, http,
     * ftp/s, sftp) should bind to all IP addresses or a specific single one
     */
    public static final String PROP_SERVERS_BIND_TO_ALL_UI_CONFIGURABLE = "bindToAll";

    /**
     * Default value for PROP_SERVERS_BIND_TO_ALL
     */
    public static final String PROP_SERVERS_BIND_TO_ALL_DEFAULT_VALUE_BOOLEAN = "true";

    /**
     * System property that indicates if the collaboration tree should be exported to disk on each
     * change
     */
    public static final String PROP_COLLABORATION_TREE_EXPORT_ON_CHANGE = "collabTree.exportOnChange";

    /**
     * Default value for PROP_COLLABORATION_TREE_EXPORT_ON_CHANGE
     */
    public static final String PROP_COLLABORATION_TREE_EXPORT_ON_CHANGE_DEFAULT_VALUE_BOOLEAN = "false";

    /**
     * System property that indicates where collaboration trees should be exported to when
     * {@link #PROP_COLLABORATION_TREE_EXPORT_ON_CHANGE} is set to true
     */
    public static final String PROP_COLLABORATION_TREE_EXPORT_DIR = "collabTree.export.directory";

    /**
     * Default value for PROP_COLLABORATION_TREE_EXPORT_DIR
     */
    public static final String PROP_COLLABORATION_TREE_EXPORT_DIR_DEFAULT_VALUE_STRING = "../logs/collabTree";

    /**
     * System property that indicates if a collaboration tree should be compressed before it is
     * serialized to disk when {@link #PROP_COLLABORATION_TREE_EXPORT_ON_CHANGE} is set to true
     */
    public static final String PROP_COLLABORATION_TREE_COMPRESS = "collabTree.compressExport";

    /**
     * Default value for PROP_COLLABORATION_TREE_COMPRESS
     */
    public static final String PROP_COLLABORATION_TREE_COMPRESS_DEFAULT_VALUE_BOOLEAN = "true";

    /**
     * System property that specifies the list of protocols for which the
     * {@link com.elronor.collaboration.action.ReplacePayload} action should clear the
     * Content-Type attribute of a message that has a MIME segment
     */
    public static final String PROP_ACTION_TREE_CLEAR_CONTENT_TYPE_PROTOCOLS_LIST = "actionTree.clearContentTypeProtocolsList";

    /**
     * Default value for PROP_ACTION_TREE_CLEAR_CONTENT_TYPE_PROTOCOLS_LIST
     */
    public static final String PROP_ACTION_TREE_CLEAR_CONTENT_TYPE_PROTOCOLS_LIST_DEFAULT_VALUE_STRING = "";

    /**
     * System property that indicates if the Order Routing Fabric support is enabled or not.
     */
    public static final String PROP_PEERNETWORK_ENABLED_UI_CONFIGURABLE = "PeerNetwork.enabled";

    /**
     * Default value for PROP_PEERNETWORK_ENABLED_UI_CONFIGURABLE
     */
    public static final String PROP_PEERNETWORK_ENABLED_DEFAULT_VALUE_BOOLEAN = "true";

    /**
     * System property that indicates if the SecureTransport node should exchange
     * {@link com.elronor.peernetwork.PeerPingMsg}s with its peers
     */
    public static final String PROP_PEERNETWORK_SEND_PINGS_UI_CONFIGURABLE = "PeerNetwork.sendPings";

    /**
     * Default value for PROP_PEERNETWORK_SEND_PINGS
     */
    public static final String PROP_PEERNETWORK_SEND_PINGS_DEFAULT_VALUE_BOOLEAN = "true";

    /**
     * System property that specifies how often ping messages should be sent out to peers
     */
    public static final String PROP_PEERNETWORK_PING_INTERVAL_MINS_UI_CONFIGURABLE = "PeerNetwork.pingIntervalMins";

    /**
     * Default value for PROP_PEERNETWORK_PING_INTERVAL_MINS
     */
    public static final String PROP_PEERNETWORK_PING_INTERVAL_MINS_DEFAULT_VALUE_INT = "5";

    /**
     * System property that specifies how long to wait for a ping response before a peer is
     * considered failed
     */
    public static final String PROP_PEERNETWORK_PING_TOLERANCE_MINS_UI_CONFIGURABLE = "PeerNetwork.pingToleranceMins";

    /**
     * Default value for PROP_PEERNETWORK_PING_TOLERANCE_MINS
     */
    public static final String PROP_PEERNETWORK_PING_TOLERANCE_MINS_DEFAULT_VALUE_INT = "3";

    /**
     * System property that specifies how long to keep ping records which are exchanged among peers
     */
    public static final String PROP_PEERNETWORK_PING_KEEP_HOURS_UI_CONFIGURABLE = "PeerNetwork.pingKeepHours";

    /**
     * Default value for PROP_PEERNETWORK_PING_KEEP_HOURS
     */
    public static final String PROP_PEERNETWORK_PING_KEEP_HOURS_DEFAULT_VALUE_INT = "24";

    /**
     * System property that specifies how long to keep request/fulfillment messages
     */
    public static final String PROP_PEERNETWORK_QUERY_AND_RESPONSE_KEEP_HOURS = "PeerNetwork.queryAndResponseKeepHours";

    /**
     * Default value for PROP_PEERNETWORK_QUERY_AND_RESPONSE_KEEP_HOURS
     */
    public static final String PROP_PEERNETWORK_QUERY_AND_RESPONSE_KEEP_HOURS_DEFAULT_VALUE_INT = "1";

    /**
     * Whether to use 'localhost' instead of machine host name for embedded servers. Default is
     * false. With 'localhost' the Ordering and Fulfillment Network does not care on which host the
     * server is running but the port on which server is configured to run must be accessible
     * through all machines in a cluster
     */
    public static final String PROP_PEERNETWORK_USE_LOCAL_HOST_FOR_EMBEDDED_SERVERS = "PeerNetwork.useLocalHostForEmbeddedServers";

    /**
     * Default value for PROP_PEERNETWORK_USE_LOCAL_HOST_FOR_EMBEDDED_SERVERS
     */
    public static final String PROP_PEERNETWORK_USE_LOCAL_HOST_FOR_EMBEDDED_SERVERS_DEFAULT_VALUE_BOOLEAN = "false";

    /**
     * System property that indicates if all inbound Order Routing Fabric ping messages should be
     * saved to the data store
     */
    public static final String PROP_PEERNETWORK_SAVE_INBOUND_PINGS_UI_CONFIGURABLE = "PeerNetwork.inbound.savePings";

    /**
     * Default value for PROP_PEERNETWORK_SAVE_INBOUND_PINGS
     */
    public static final String PROP_PEERNETWORK_SAVE_INBOUND_PINGS_DEFAULT_VALUE_BOOLEAN = "false";

    /**
     * System property that indicates if all inbound Order Routing Fabric oportunity and
     * fulfillment messages should be saved to the data store
     */
    public static final String PROP_PEERNETWORK_SAVE_INBOUND_MESSAGES_UI_CONFIGURABLE = "PeerNetwork.inbound.saveMessages";

    /**
     * Default value for PROP_PEERNETWORK_SAVE_INBOUND_MESSAGES
     */
    public static final String PROP_PEERNETWORK_SAVE_INBOUND_MESSAGES_DEFAULT_VALUE_BOOLEAN = "false";

    /**
     * System property that indicates whether the user has viewed (or skipped) the first time
     * information about the community
     */
    public static final String PROP_PEERNETWORK_COMMUNITY_HELP_VIEWED_PREFIX_UI_CONFIGURABLE = "PeerNetwork.communityHelpViewed.";

    /**
     * Default value for PROP_PEERNETWORK_COMMUNITY_HELP_VIEWED
     */
    public static final String PROP_PEERNETWORK_COMMUNITY_HELP_VIEWED_PREFIX_DEFAULT_VALUE_BOOLEAN = "false";

    /**
     * System property that indicates the maximum number of search results to return in a global
     * tracking query. This is a safety measure to ensure that users do not tie up the system by
     * making too many network message requests
     */
    public static final String PROP_GLOBAL_TRACKER_UI_MESSAGES_MAX_NUM_RESULTS_UI_CONFIGURABLE = "ui.messages.maxGlobalTrackerNumSearchResults";

    /**
     * Default value for PROP_GLOBAL_TRACKER_UI_MESSAGES_MAX_NUM_RESULTS
     *
     */
    public static final String PROP_GLOBAL_TRACKER_UI_MESSAGES_MAX_NUM_RESULTS_DEFAULT_VALUE_INT = "1000";

    /**
     * System property that indicates the default maximum number of search results to return in a
     * global tracking query
     *
     */
    public static final String PROP_GLOBAL_TRACKER_DEFAULT_UI_MESSAGES_MAX_NUM_RESULTS_UI_CONFIGURABLE = "ui.messages.defaultGlobalTrackerNumSearchResults";

    /**
     * Default value for PROP_GLOBAL_TRACKER_DEFAULT_UI_MESSAGES_MAX_NUM_RESULTS
     *
     */
    public static final String PROP_GLOBAL_TRACKER_DEFAULT_UI_MESSAGES_MAX_NUM_RESULTS_DEFAULT_VALUE_INT = "500";

    /**
     *
     * System property that indicates the default response timeout for a global tracking query in
     * seconds
     */
    public static final String PROP_GLOBAL_TRACKER_UI_MESSAGES_RESPONSE_TIMEOUT = "ui.messages.defaultGlobalTrackerResponseTimeout";

    /**
     * Default value for PROP_GLOBAL_TRACKER_UI_MESSAGES_RESPONSE_TIMEOUT
     */
    public static final String PROP_GLOBAL_TRACKER_UI_MESSAGES_RESPONSE_TIMEOUT_DEFAULT_VALUE_INT = "30";

    /**
     * System proprety that indicates whether to save one hour events
     */
    public static final String PROP_UI_MESSAGES_ONE_HOUR_UI_CONFIGURABLE = "ui.messages.transaction.saved.1hour";

    /**
     * Default value for PROP_UI_MESSAGES_ONE_HOUR
     */
    public static final String PROP_UI_MESSAGES_ONE_HOUR_DEFAULT_VALUE_BOOLEAN = "true";

    /**
     * System proprety that indicates whether to save two hour events
     */
    public static final String PROP_UI_MESSAGES_TWO_HOUR_UI_CONFIGURABLE = "ui.messages.transaction.saved.2hour";

    /**
     * Default value for PROP_UI_MESSAGES_TWO_HOUR
     */
    public static final String PROP_UI_MESSAGES_TWO_HOUR_DEFAULT_VALUE_BOOLEAN = "true";

    /**
     * System proprety that indicates whether to save six hour events
     */
    public static final String PROP_UI_MESSAGES_SIX_HOUR_UI_CONFIGURABLE = "ui.messages.transaction.saved.6hour";

    /**
     * Default value for PROP_UI_MESSAGES_SIX_HOUR
     */
    public static final String PROP_UI_MESSAGES_SIX_HOUR_DEFAULT_VALUE_BOOLEAN = "true";

    /**
     * System proprety that indicates whether to save 24 hour events
     */
    public static final String PROP_UI_MESSAGES_TWENTY_FOUR_HOUR_UI_CONFIGURABLE = "ui.messages.transaction.saved.24hour";

    /**
     * Default value for PROP_UI_MESSAGES_TWENTY_FOUR_HOUR
     */
    public static final String PROP_UI_MESSAGES_TWENTY_FOUR_HOUR_DEFAULT_VALUE_BOOLEAN = "true";

    /**
     *
     * System property that determines whether all transaction messages should be saved to the
     * database if results are less than {@link #PROP_UI_MESSAGES_MAX_NUM_RESULTS_UI_CONFIGURABLE}.
     * This is a performance improvement that forces all transaction messages into persistent
     * storage for all transactions.
     *
     */
    public static final String PROP_UI_MESSAGES_ALL_UI_CONFIGURABLE = "ui.messages.transaction.saved.all";

    /**
     * Default value for PROP_UI_MESSAGES_ALL
     */
    public static final String PROP_UI_MESSAGES_ALL_DEFAULT_VALUE_BOOLEAN = "false";

    /**
     * System proprety that indicates whether to save failed message events
     */
    public static final String PROP_UI_MESSAGES_FAILED_UI_CONFIGURABLE = "ui.messages.transaction.saved.failed";

    /**
     * Default value for PROP_UI_MESSAGES_FAILED
     */
    public static final String PROP_UI_MESSAGES_FAILED_DEFAULT_VALUE_BOOLEAN = "true";

    /**
     * System proprety that indicates whether to save rejected message events
     */
    public static final String PROP_UI_MESSAGES_NEGATIVE_RESPONSE_UI_CONFIGURABLE = "ui.messages.transaction.saved.negative";

    /**
     * Default value for PROP_UI_MESSAGES_NEGATIVE_RESPONSE
     */
    public static final String PROP_UI_MESSAGES_NEGATIVE_RESPONSE_DEFAULT_VALUE_BOOLEAN = "true";

    /**
     * System proprety that indicates the maximum number of messages that can be purged at one time
     * as a result of a 'DELETE ok' call to the REST API for messages purging
     *
     */
    public static final String PROP_UI_MESSAGES_MAX_PURGE_COUNT_UI_CONFIGURABLE = "ui.messages.maxMsgPurgeCount";

    /**
     * Default value for PROP_UI_MESSAGES_MAX_PURGE_COUNT
     */
    public static final String PROP_UI_MESSAGES_MAX_PURGE_COUNT_DEFAULT_VALUE_INT = "1000";

    /**
     * System property that indicates the default number of days to search messages
     */
    public static final String PROP_UI_MESSAGES_DEFAULT_NUM_DAYS_UI_CONFIGURABLE = "ui.messages.defaultNumDays";

    /**
     * Default value for PROP_UI_MESSAGES_DEFAULT_NUM_DAYS
     */
    public static final String PROP_UI_MESSAGES_DEFAULT_NUM_DAYS_DEFAULT_VALUE_INT = "7";

    /**
     * System property that indicates the default maximum number of search results to return in a
     * default tracking query
     */
    public static final String PROP_UI_MESSAGES_DEFAULT_NUM_RESULTS_UI_CONFIGURABLE = "ui.messages.defaultNumSearchResults";

    /**
     * Default value for PROP_UI_MESSAGES_DEFAULT_NUM_RESULTS
     *
     */
    public static final String PROP_UI_MESSAGES_DEFAULT_NUM_RESULTS_DEFAULT_VALUE_INT = "1000";

    /**
     * System property that indicates the maximum number of search results to return in a tracking
     * query. This is a safety measure to ensure that users do not tie up the system by making too
     * many dB requests
     */
    public static final String PROP_UI_MESSAGES_MAX_NUM_RESULTS_UI_CONFIGURABLE = "ui.messages.maxNumSearchResults";

    /**
     * Default value for PROP_UI_MESSAGES_MAX_NUM_RESULTS
     */
    public static final String PROP_UI_MESSAGES_MAX_NUM_RESULTS_DEFAULT_VALUE_INT = "20000";

    /**
     * System property that indicated number of days in which the number of search results can exceed
     * PROP_UI_MESSAGES_MAX_NUM_RESULTS value
     */
    public static final String PROP_UI_MESSAGES_MAX_NUM_RESULTS_DAYS_UI_CONFIGURABLE = "ui.messages.maxNumSearchResultsDays";

    /**
     * Default value for PROP_UI_MESSAGES_MAX_NUM_RESULTS_DAYS
     */
    public static final String PROP_UI_MESSAGES_MAX_NUM_RESULTS_DAYS_DEFAULT_VALUE_INT = "100";

    /**
     * System property that indicates whether to save one hour events to the documents table
     */
    public static final String PROP_UI_DOCUMENTS_ONE_HOUR_UI_CONFIGURABLE = "ui.documents.transaction.saved.1hourEvents";

    /**
     * Default value for PROP_UI_DOCUMENTS_ONE_HOUR
     */
    public static final String PROP_UI_DOCUMENTS_ONE_HOUR_DEFAULT_VALUE_BOOLEAN = "true";

    /**
     * System property that indicates whether to save the documents transaction that fail in the
     * first 24 hours
     */
    public static final String PROP_UI_DOCUMENTS_TWENTY_FOUR_HOURS_UI_CONFIGURABLE = "ui.documents.transaction.saved.24hourErrors";

    /**
     * Default value for PROP_UI_DOCUMENTS_TWENTY_FOUR_HOURS
     */
    public static final String PROP_UI_DOCUMENTS_TWENTY_FOUR_HOURS_DEFAULT_VALUE_BOOLEAN = "true";

    /**
     * System property that indicates how much time in seconds to wait between two 102 intermediate
     * messages that are sent to the remote party. This time should be SMALLER than the timeout
     * value that the remote party may have, since it will not wait indefinitely for a 102 or a
     * response, but rather timeout after some time. So if the timeout is for example 20 seconds,
     * then the time interval should be lower for example 15 seconds. This
     * means that every 15 seconds or so we are going to send a 102 code to the remote party that is
     * waiting for the response from us.
     */
    public static final String PROP_HTTP_SERVER_INTER_102_PROCESSING_TIME_SECONDS = "http.server.inter102ProcessingTimeSeconds";

    /**
     * Default value for PROP_HTTP_SERVER_INTER_102_PROCESSING_TIME_SECONDS
     */
    public static final String PROP_HTTP_SERVER_INTER_102_PROCESSING_TIME_SECONDS_DEFAULT_VALUE_INT = "20";

    /**
     * System property that indicates how much time in milliseconds to wait for an response on the
     * server side for each megabyte in the received request.
     */
    public static final String PROP_HTTP_SERVER_DYNAMIC_RSP_TIMEOUT_MS_PER_MB = "http.server.dynamicRspTimeoutMsPerMB";

    /**
     * Default value for PROP_HTTP_SERVER_DYNAMIC_RSP_TIMEOUT_MS_PER_MB
     */
    public static final String PROP_HTTP_SERVER_DYNAMIC_RSP_TIMEOUT_MS_PER_MB_DEFAULT_VALUE_INT = String.valueOf(1000 * 40); // 40s

    /**
     * System property that indicates what is going to be the minimun allowed response timeout on
     * the server side in milliseconds.
     */
    public static final String PROP_HTTP_SERVER_MIN_DYNAMIC_RSP_TIMEOUT_MS = "http.server.minDynamicRspTimeoutMs";

    /**
     * Default value for PROP_HTTP_SERVER_MIN_DYNAMIC_RSP_TIMEOUT_MS
     */
    public static final String PROP_HTTP_SERVER_MIN_DYNAMIC_RSP_TIMEOUT_MS_DEFAULT_VALUE_INT = String.valueOf(1000 * 60 * 30); // 30 minutes

    /**
     * System property that indicates if the dynamic response timeout will be set on the sever-side.
     */
    public static final String PROP_HTTP_SERVER_USE_DYNAMIC_RSP_TIMEOUT = "http.server.useDynamicRspTimeout";

    /**
     * Default value for PROP_HTTP_SERVER_USE_DYNAMIC_RSP_TIMEOUT
     */
    public static final String PROP_HTTP_SERVER_USE_DYNAMIC_RSP_TIMEOUT_DEFAULT_VALUE_BOOLEAN = String.valueOf(true);

    /**
     * System property that indicates the threshold on the server-side after which a warning is
     * issued for a large trasfer timeout.
     */
    public static final String PROP_HTTP_SERVER_DELAYED_RSP_WARN_THRESHOLD_MS = "http.server.delayedRspWarnThresholdMs";

    /**
     * Default value for PROP_HTTP_SERVER_DELAYED_RSP_WARN_THRESHOLD_MS
     */
    public static final String PROP_HTTP_SERVER_DELAYED_RSP_WARN_THRESHOLD_MS_DEFAULT_VALUE_INT = String.valueOf(1000 * 60 * 30); // 30 minutes

    /**
     * This key's prefix is "actions.", not the "actionTree." of the content-type protocol list key
     * above. The two are separate settings.
     */
    public static final String PROP_ACTION_REJECT_ON_REROUTE_ERRORS = "actions.RejectOnRerouteErrors";
    /**
     * On by default, so reroute errors lead to rejection unless the key is set to "false".
     */
    public static final String PROP_ACTION_REJECT_ON_REROUTE_ERRORS_DEFAULT_VALUE_BOOLEAN = "true";

    /**
     * Sets the time when the alert for out of order messages are generated
     */
    public static final String PROP_OUT_OF_ORDER_ALERT_CHECK_SECONDS_UI_CONFIGURABLE = "alerts.outOfOrderAlertSeconds";

    /**
     * Default value for PROP_OUT_OF_ORDER_ALERT_CHECK_SECONDS_UI_CONFIGURABLE
     *
     */
    public static final String PROP_OUT_OF_ORDER_ALERT_CHECK_SECONDS_DEFAULT_VALUE_INT = "60";

    /**
     * Sets the time when the alert for transmission latency messages are generated in seconds
     */
    public static final String PROP_LATENCY_ALERT_CHECK_SECONDS_UI_CONFIGURABLE = "alerts.latencyAlertSeconds";

    /**
     * Default value for PROP_LATENCY_ALERT_CHECK_SECONDS_UI_CONFIGURABLE
     */
    public static final String PROP_LATENCY_ALERT_CHECK_SECONDS_DEFAULT_VALUE_INT = "60";

    /**
     * Sets the attribute.name which is used for date latency
     */
    public static final String PROP_DATE_ATTRIBUTE_NAME_FOR_SLA_TIMES = "alerts.dateAttributeNameForSlaTimes";

    /**
     * Default value for PROP_DATE_ATTRIBUTE_NAME_FOR_SLA_TIMES
     */
    public static final String PROP_DATE_ATTRIBUTE_NAME_FOR_SLA_TIMES_DEFAULT_VALUE_STRING = "DocumentDate";

    /**
     * System property that indicates how much time in seconds to wait between two automated CRL
     * download/update tasks
     */
    public static final String PROP_CRL_UPDATE_PERIOD = "crossworks.crlUpdateTask.periodSeconds";

    /**
     * Default value for PROP_CRL_UPDATE_PERIOD
     */
    public static final String PROP_CRL_UPDATE_PERIOD_DEFAULT_VALUE_INT = "3600";

    /**
     * System property that indicates how many CRLs can be cached inside crossworks
     */
    public static final String PROP_CRL_CACHE_MAX_SIZE = "crossworks.cache.crl.maxSize";

    /**
     * System property that indicates how many CRLs can be cached inside crossworks
     */
    public static final String PROP_CRL_CACHE_MAX_SIZE_DEFAULT_VALUE_INT = "150";

    /**
     * System property that indicates how many CRLs are cached in each subdirectory
     */
    public static final String PROP_CRL_SUBDIRECTORY_MAX_SIZE = "crossworks.crl.subdirectory.maxSize";

    /**
     * Default value for PROP_CRL_SUBDIRECTORY_MAX_SIZE
     */
    public static final String PROP_CRL_SUBDIRECTORY_MAX_SIZE_DEFAULT_VALUE_INT = "500";

    /**
     * System property that indicates which SignatureAlgorithmIdentifier (sigAlg) is used
     */
    public static final String PROP_SELF_SIGNED_CERT_SIG_ALG = "crossworks.selfSignedCert.sigAlg";

    /**
     * System property that indicates which SignatureAlgorithmIdentifier (sigAlg) is used
     */
    public static final String PROP_SELF_SIGNED_CERT_SIG_ALG_DEFAULT_VALUE_STRING = "sha256WithRSAEncryption";

    /**
     * System property that allows to disable the file system health component
     */
    public static final String PROP_FILE_SYSTEM_HEALTH_DISABLE = "fileSystemHealth.disable";

    /**
     * System property that allows to disable the file system health component
     */
    public static final String PROP_FILE_SYSTEM_HEALTH_DISABLE_DEFAULT_VALUE_BOOLEAN = "false";

    /**
     * System property that sets the maximum number of seconds that file IO is attempted before the
     * file to be written is considered unwritable
     */
    public static final String PROP_FILE_SYSTEM_HEALTH_MAX_WRITE_SECONDS = "fileSystemHealth.maxWriteSecs";

    /**
     * Default value for PROP_FILE_SYSTEM_HEALTH_MAX_WRITE_SECONDS
     */
    public static final String PROP_FILE_SYSTEM_HEALTH_MAX_WRITE_SECONDS_DEFAULT_VALUE_INT = "15";

    /**
     * System property that sets the interval in seconds between file system checks
     */
    public static final String PROP_FILE_SYSTEM_HEALTH_INTERVAL_SECS = "fileSystemHealth.intervalSecs";

    /**
     * Default value for PROP_FILE_SYSTEM_HEALTH_INTERVAL_SECS
     *
     */
    public static final String PROP_FILE_SYSTEM_HEALTH_INTERVAL_SECS_DEFAULT_VALUE_INT = "30";

    /**
     * System property that allows automatic creation of directories when they are missing
     */
    public static final String PROP_FILE_SYSTEM_HEALTH_IS_CREATE_DIRS = "fileSystemHealth.isCreateDirs";

    /**
     * Default value for PROP_FILE_SYSTEM_HEALTH_IS_CREATE_DIRS
     */
    public static final String PROP_FILE_SYSTEM_HEALTH_IS_CREATE_DIRS_DEFAULT_VALUE_BOOLEAN = "true";

    /**
     * System property which is a PREFIX for specify the directories that the file system health can
     * check. Clients will add their own suffixes. Do not use with a trailing "dot"
     */
    public static final String PROP_FILE_SYSTEM_HEALTH_DIR = "fileSystemHealth.dir.";

    /**
     * Default value for PROP_FILE_SYSTEM_HEALTH_DIR
     */
    public static final String PROP_FILE_SYSTEM_HEALTH_DIR_DEFAULT_VALUE_BOOLEAN = "";

    /**
     * Buffer character size for parsing
     */
    public static final String PROP_PLAIN_TEXT_PARSER_BUFFER_CHARACTER_SIZE = "plainTextParser.bufferCharacterSize";

    /**
     * Default value for PROP_PLAIN_TEXT_PARSER_BUFFER_CHARACTER_SIZE
     */
    public static final String PROP_PLAIN_TEXT_PARSER_BUFFER_CHARACTER_SIZE_DEFAULT_VALUE_INT = "4096";

    /**
     * System property to determine if report data should also be purged from the database when a
     * report is deleted.
     */
    public static final String PROP_REPORTS_PURGE_WHEN_DELETED = "reports.purgeWhenDeleted";

    /**
     * Default value for PROP_REPORTS_PURGE_WHEN_DELETED
     */
    public static final String PROP_REPORTS_PURGE_WHEN_DELETED_DEFAULT_VALUE_BOOLEAN = "true";

    /**
     * The amount of memory that the inner queue that is responsible to for publishing events over
     * the Sentinel network
     */
    public static final String PROP_SENTINEL_OVERFLOW_SIZE_MB = "sentinel.overflow.sizeMB";

    /**
     * Default value for PROP_SENTINEL_OVERFLOW_SIZE_MB
     */
    public static final String PROP_SENTINEL_OVERFLOW_SIZE_MB_DEFAULT_VALUE_INT = "10";

    /**
     * System property to determine if Sentinel should queue events if it is unable to handle
     * publishing events over the Sentinel network
     */
    public static final String PROP_SENTINEL_OVERFLOW_ENABLED = "sentinel.overflow.enabled";

    /**
     * With both defaults, overflow queueing is on and its size, from the key above, is 10 MB.
     */
    public static final String PROP_SENTINEL_OVERFLOW_ENABLED_DEFAULT_VALUE_BOOLEAN = "true";

    /**
     * System property to determine the encoding type for message metadata
     */
    public static final String PROP_SENTINEL_METADATA_ENCODING = "sentinel.metadata.encoding";

    /**
     * Default value for PROP_SENTINEL_METADATA_ENCODING
     */
    public static final String PROP_SENTINEL_METADATA_ENCODING_DEFAULT_VALUE_STRING = "";

    /**
     * System property to determine if Sentinel should send detail events
     */
    public static final String PROP_SENTINEL_SEND_EVENTS_DETAIL = "sentinel.send.events.detail";

    /**
     * Default value for PROP_SENTINEL_SEND_EVENTS_DETAIL
     */
    public static final String PROP_SENTINEL_SEND_EVENTS_DETAIL_DEFAULT_VALUE_BOOLEAN = "true";

    /**
     * System property to determine if Sentinel should send end events
     */
    public static final String PROP_SENTINEL_SEND_EVENTS_END = "sentinel.send.events.end";

    /**
     * Default value for PROP_SENTINEL_SEND_EVENTS_END
     */
    public static final String PROP_SENTINEL_SEND_EVENTS_END_DEFAULT_VALUE_BOOLEAN = "true";

    /**
     * System property to determine if Sentinel should send error events
     */
    public static final String PROP_SENTINEL_SEND_EVENTS_ERROR = "sentinel.send.events.error";

    /**
     * Default value for PROP_SENTINEL_SEND_EVENTS_ERROR
     */
    public static final String PROP_SENTINEL_SEND_EVENTS_ERROR_DEFAULT_VALUE_BOOLEAN = "true";

    /**
     * System property to determine who to parse XML data. If <code>true</code> the SAX Parsing
     * Engine is used, or the DOM engine is used otherwise.
     */
    public static final String PROP_XML_PARSING_USE_SAX_PARSER = "xmlParsing.useSaxParser";

    /**
     * Default value for PROP_XML_PARSING_USE_SAX_PARSER
     */
    public static final String PROP_XML_PARSING_USE_SAX_PARSER_DEFAULT_VALUE_BOOLEAN = "false";

    /**
     * System property to determine if DTD files and external entities located in the DTD should be
     * resolved.
     */
    public static final String PROP_XML_PARSING_RESOLVE_DTD_ENTITY_REFERENCES = "xmlParsing.ResolveDtdEntityReferences";

    /**
     * Default value for PROP_XML_PARSING_RESOLVE_DTD_ENTITY_REFERENCES
     */
    public static final String PROP_XML_PARSING_RESOLVE_DTD_ENTITY_REFERENCES_DEFAULT_VALUE_BOOLEAN = "true";

    /**
     * System property to determine the maximum buffer size that can be used when parsing XML data.
     */
    public static final String PROP_XML_PARSING_SAX_PARSER_MAX_ELEMENT_BUFFER_SIZE = "xmlParsing.SaxParserMaxElementBufferSize";

    /**
     * Default value for PROP_XML_PARSING_SAX_PARSER_MAX_ELEMENT_BUFFER_SIZE
     */
    public static final String PROP_XML_PARSING_SAX_PARSER_MAX_ELEMENT_BUFFER_SIZE_DEFAULT_VALUE_STRING = "500";

    /**
     * System property to determine the maximum number of elements that can be handled when parsing
     * XML data.
     */
    public static final String PROP_XML_PARSING_SAX_PARSER_MAX_ELEMENT_ELEMENT_SIZE = "xmlParsing.SaxParserMaxElementSize";

    /**
     * Default value for PROP_XML_PARSING_SAX_PARSER_MAX_ELEMENT_ELEMENT_SIZE
     */
    public static final String PROP_XML_PARSING_SAX_PARSER_MAX_ELEMENT_ELEMENT_SIZE_DEFAULT_VALUE_STRING = "0";

    /**
     * System property to control whether the backup directory is monitored on the slave-side.
     */
    public static final String PROP_MONITOR_BACKUP_DIR = "fileSystemHealth.isMonitorBackupDir";

    /**
     * Default value for PROP_MONITOR_BACKUP_DIR
     */
    public static final String PROP_MONITOR_BACKUP_DIR_DEFAULT_VALUE_BOOLEAN = "true";

    /**
     * System property to determine how many years to keep events that have been purged from the
     * message object. The default is 0 years
     */
    public static final String PROP_SYSTEM_PROPERTY_EVENTPURGE_CONFIG_YEARS = "events.EventPurge.Config.Years";

    /**
     * Default value for PROP_SYSTEM_PROPERTY_EVENTPURGE_CONFIG_YEARS
     */
    public static final String PROP_SYSTEM_PROPERTY_EVENTPURGE_CONFIG_YEARS_DEFAULT_VALUE_INT = "0";

    /**
     * System property to determine how many months to keep events that have been purged from the
     * message object. The default is 0 months
     */
    public static final String PROP_SYSTEM_PROPERTY_EVENTPURGE_CONFIG_MONTHS = "events.EventPurge.Config.Months";

    /**
     * Default value for PROP_SYSTEM_PROPERTY_EVENTPURGE_CONFIG_MONTHS
     */
    public static final String PROP_SYSTEM_PROPERTY_EVENTPURGE_CONFIG_MONTHS_DEFAULT_VALUE_INT = "0";

    /**
     * System property to determine how many days to keep events that have been purged from the
     * message object. The default is 45 days.
     */
    public static final String PROP_SYSTEM_PROPERTY_EVENTPURGE_CONFIG_DAYS = "events.EventPurge.Config.Days";

    /**
     * Default value for PROP_SYSTEM_PROPERTY_EVENTPURGE_CONFIG_DAYS
     */
    public static final String PROP_SYSTEM_PROPERTY_EVENTPURGE_CONFIG_DAYS_DEFAULT_VALUE_INT = "45";

    /**
     * System property to determine if events that have been purged from the message should be
     * enabled. The default is true
     */
    public static final String PROP_SYSTEM_PROPERTY_EVENTPURGE_CONFIG_ENABLED = "events.EventPurge.Config.Enabled";

    /**
     * Default value for PROP_SYSTEM_PROPERTY_EVENTPURGE_CONFIG_ENABLED
     */
    public static final String PROP_SYSTEM_PROPERTY_EVENTPURGE_CONFIG_ENABLED_DEFAULT_VALUE_BOOLEAN = "true";

    /**
     * System property to determine how many days before the certificate is expires to send a
     * notification to the user. The default is 14 days.
     */
    public static final String PROP_SYSTEM_PROPERTY_CERTIFICATE_VALIDATION_DAYS = "certificate.Validation.Config.Days";

    /**
     * Default value for PROP_SYSTEM_PROPERTY_CERTIFICATE_VALIDATION_DAYS
     */
    public static final String PROP_SYSTEM_PROPERTY_CERTIFICATE_VALIDATION_DAYS_DEFAULT_VALUE_INT = "14";

    /**
     * This key's prefix is the plural "certificates.", unlike the singular "certificate." of the
     * expiry-notice key above. Each must be used exactly as spelled.
     */
    public static final String PROP_SHOULD_CHECK_IF_CERTIFICATE_IS_ASSOCIATED_TO_PARTY = "certificates.alerts.sendOnlyIfPartyAssociated";

    /**
     * Off by default, so alerts are not limited to certificates associated with a party unless the
     * key is set.
     */
    public static final String PROP_SHOULD_CHECK_IF_CERTIFICATE_IS_ASSOCIATED_TO_PARTY_DEFAULT_VALUE_BOOLEAN = "false";

    /**
     * System property to configure the EDIINT CEM protocol if the system will automatically send
     * accept messages to any requested received.
     */
    public static final String PROP_EDIINTCEM_AUTOMATICALLY_ACCEPT_REQUESTS_PROPERTY_UI_CONFIGURABLE = "ediintcem.AutomaticallyAcceptRequests";
    /**
     * Off by default, so automatic acceptance of EDIINT CEM requests needs this key set to "true".
     */
    public static final String PROP_EDIINTCEM_AUTOMATICALLY_ACCEPT_REQUESTS_PROPERTY_DEFAULT_VALUE_BOOLEAN = "false";

    /**
     * Recognize Custom EDIINT Headers if the value of this property is <code>true</code>
     */
    public static final String PROP_EDIINT_PARSE_SUBJECT_HEADER = "ediint.parseSubjectHeader";
    /**
     * On by default, so custom subject headers are recognised unless the key is set to "false".
     */
    public static final String PROP_EDIINT_PARSE_SUBJECT_HEADER_DEFAULT_VALUE_BOOLEAN = "true";

    /**
     * Parsing of the true-sender header shares the description above the subject-header key and
     * has none of its own.
     */
    public static final String PROP_EDIINT_PARSE_TRUE_SENDER_HEADER = "ediint.parseTrueSenderHeader";
    /**
     * On by default, like the subject-header parse flag.
     */
    public static final String PROP_EDIINT_PARSE_TRUE_SENDER_HEADER_DEFAULT_VALUE_BOOLEAN = "true";

    /**
     * Parsing of the true-receiver header is the third flag in the parse group begun by the
     * subject-header key.
     */
    public static final String PROP_EDIINT_PARSE_TRUE_RECEIVER_HEADER = "ediint.parseTrueReceiverHeader";
    /**
     * On by default, so all three parse flags start enabled.
     */
    public static final String PROP_EDIINT_PARSE_TRUE_RECEIVER_HEADER_DEFAULT_VALUE_BOOLEAN = "true";

    /**
     * Recognize Custom EDIINT Headers if the value of this property is <code>true</code>
     */
    public static final String PROP_EDIINT_GET_TRUE_SENDER_ROUTING_ID_FROM_FROM_HEADER = "ediint.getTrueSenderRoutingIdFromFromHeader";
    /**
     * On by default, so the true sender's routing ID is taken from the From header unless the key
     * is set to "false".
     */
    public static final String PROP_EDIINT_GET_TRUE_SENDER_ROUTING_ID_FROM_FROM_HEADER_DEFAULT_VALUE_BOOLEAN = "true";

    /**
     * This is the receiver-side counterpart of the "get from From header" flag above, reading the
     * true receiver's routing ID from the To header.
     */
    public static final String PROP_EDIINT_GET_TRUE_RECEIVER_ROUTING_ID_FROM_TO_HEADER = "ediint.getTrueReceiverRoutingIdFromToHeader";
    /**
     * On by default, like its sender-side counterpart.
     */
    public static final String PROP_EDIINT_GET_TRUE_RECEIVER_ROUTING_ID_FROM_TO_HEADER_DEFAULT_VALUE_BOOLEAN = "true";

    /**
     * Set Custom EDIINT Header if the value of this property is <code>true</code>
     */
    public static final String PROP_EDIINT_SET_SUBJECT_HEADER = "ediint.setSubjectHeader";
    /**
     * On by default, so the custom subject header is set unless the key is set to "false".
     */
    public static final String PROP_EDIINT_SET_SUBJECT_HEADER_DEFAULT_VALUE_BOOLEAN = "true";

    /**
     * Setting of the true-sender header shares the description above the subject-header set flag.
     */
    public static final String PROP_EDIINT_SET_TRUE_SENDER_HEADER = "ediint.setTrueSenderHeader";
    /**
     * On by default, like the subject-header set flag.
     */
    public static final String PROP_EDIINT_SET_TRUE_SENDER_HEADER_DEFAULT_VALUE_BOOLEAN = "true";

    /**
     * Setting of the true-receiver header completes the set group of subject, sender and receiver.
     */
    public static final String PROP_EDIINT_SET_TRUE_RECEIVER_HEADER = "ediint.setTrueReceiverHeader";
    /**
     * On by default, so all three set flags start enabled.
     */
    public static final String PROP_EDIINT_SET_TRUE_RECEIVER_HEADER_DEFAULT_VALUE_BOOLEAN = "true";

    /**
     * Place data in from/to headers if the value of this property is <code>true</code>
     */
    public static final String PROP_EDIINT_PUT_TRUE_SENDER_ROUTING_ID_IN_FROM_HEADER = "ediint.putTrueSenderRoutingIdInFromHeader";
    /**
     * The two "put" flags default to "false", while every parse, get and set flag in this EDIINT
     * group defaults to "true". So routing IDs go into the From and To headers only when these
     * keys are set.
     */
    public static final String PROP_EDIINT_PUT_TRUE_SENDER_ROUTING_ID_IN_FROM_HEADER_DEFAULT_VALUE_BOOLEAN = "false";

    /**
     * This is the receiver-side counterpart of the flag above. It pairs the To header with the
     * true receiver, as the flag above pairs the From header with the true sender.
     */
    public static final String PROP_EDIINT_PUT_TRUE_RECEIVER_ROUTING_ID_IN_TO_HEADER = "ediint.putTrueReceiverRoutingIdInToHeader";
    /**
     * Off by default, matching the sender-side "put" flag.
     */
    public static final String PROP_EDIINT_PUT_TRUE_RECEIVER_ROUTING_ID_IN_TO_HEADER_DEFAULT_VALUE_BOOLEAN = "false";

    /**
     * System property to configure the CSOS Protocol if the message digest algorithm are FIPS
     * compliant or any algorithm.
     */
    public static final String PROP_CSOS_ENFORCE_FIPS_MESSAGE_DIGESTS = "csos.enforceFipsMessageDigests";
    /**
     * On by default, so only FIPS message digests are accepted unless the key is set to "false".
     */
    public static final String PROP_CSOS_ENFORCE_FIPS_MESSAGE_DIGESTS_DEFAULT_VALUE_BOOLEAN = "true";

    /**
     * System property to configure the CSOS Protocol by which path to extract PKCS7 payload from
     * signed order XML.
     */
    public static final String PROP_CSOS_PKCS7_PAYLOAD_XPATH = "csos.pkcs7.payload.xpath";
    /**
     * The default is an absolute XPath starting at the document root. It matches only when the
     * signed order's root element and the two elements below it carry exactly these names. A
     * payload nested any other way gives no match.
     */
    public static final String PROP_CSOS_PKCS7_PAYLOAD_XPATH_DEFAULT_VALUE_STRING = "/CSOSSignedOrder/Data/PKCS7File";

    /**
     * System property to configure the CSOS when a user logs in on Pending orders page, then it
     * checks all associated certificates (validate, crl check) or only the main certificate
     * reviewing validity and crl check
     */
    public static final String PROP_CSOS_VALIDATE_CERTS_ON_PENDING_ORDERS_PAGE = "csos.ValidateCertsOnPendingOrdersPage";
    /**
     * Off by default.
     */
    public static final String PROP_CSOS_VALIDATE_CERTS_ON_PENDING_ORDERS_PAGE_DEFAULT_VALUE_BOOLEAN = "false";

    /**
     * Show/Hide CertificateState Column on All Certificates User page
     */
    public static final String PROP_CSOS_USER_SHOW_CERTIFICATE_STATE_COLUMN = "csos.user.showCertificateStateColumn";
    /**
     * Unlike the pending-orders validation flag above, this one defaults to "true".
     */
    public static final String PROP_CSOS_USER_SHOW_CERTIFICATE_STATE_COLUMN_DEFAULT_VALUE_BOOLEAN = "true";

    /**
     * Number of certificates per page on All Certificates User page
     */
    public static final String PROP_CSOS_USER_NUM_CERTIFICATES_PER_PAGE = "csos.user.numCertificatesPerPage";
    /**
     * Fifty per page, the same as the certificate-management and local-party per-page defaults in
     * this class.
     */
    public static final String PROP_CSOS_USER_NUM_CERTIFICATES_PER_PAGE_DEFAULT_VALUE_INT = "50";

    /**
     * System property to configure the OFTP2 protocol if the system will automatically send accept
     * or reject messages to any SSL/SSM requests received.
     */
    public static final String PROP_OFTPSCX_AUTOMATICALLY_ACCEPT_REQUESTS_PROPERTY_UI_CONFIGURABLE = "oftpscx.AutomaticallyAcceptRequests";
    /**
     * Off by default, the same as the EDIINT CEM auto-accept default above.
     */
    public static final String PROP_OFTPSCX_AUTOMATICALLY_ACCEPT_REQUESTS_PROPERTY_DEFAULT_VALUE_BOOLEAN = "false";

    /**
     * System property to configure the URL base for forming trusted service list URLs.
     */
    public static final String PROP_OFTPSCX_TSL_URL_BASE = "oftpscx.tslUrlBase";
    /**
     * The default ends with a slash, marking it as a directory-style base rather than the address
     * of a single list.
     */
    public static final String PROP_OFTPSCX_TSL_URL_BASE_DEFAULT_VALUE_STRING = "http://www.odette.org/TSL/";

    /**
     * System property to configure whether the TSL is required to be digitally signed.
     */
    public static final String PROP_OFTPSCX_TSL_REQUIRE_SIGNATURE = "oftpscx.tslRequireSignature";
    /**
     * Signatures are required by default. Setting this to "false" affects every install that has
     * not set the key itself.
     */
    public static final String PROP_OFTPSCX_TSL_REQUIRE_SIGNATURE_DEFAULT_VALUE_BOOLEAN = "true";

    /**
     * System property to configure the number of days in which a TSL signed with a certificate not
     * on the TSL it contains is ok.
     */
    public static final String PROP_OFTPSCX_TSL_VALIDITY_PERIOD_DAYS = "oftpscx.tslValidityPeriodDays";
    /**
     * Ninety days is roughly three months during which the signing certificate need not appear on
     * the list it signs.
     */
    public static final String PROP_OFTPSCX_TSL_VALIDITY_PERIOD_DAYS_DEFAULT_VALUE_INT = "90";

    /**
     * System property to configure the the minimum time in minutes between updates of the TSL.
     */
    public static final String PROP_OFTPSCX_TSL_MIN_UPDATE_PERIOD_MINS = "oftpscx.tslMinUpdatePeriodMins";
    /**
     * With the maximum below, the defaults put TSL updates between 120 and 240 minutes apart, that
     * is two to four hours. Keep this value no larger than the maximum.
     */
    public static final String PROP_OFTPSCX_TSL_MIN_UPDATE_PERIOD_MINS_DEFAULT_VALUE_INT = "120";

    /**
     * System property to configure the the maximum time in minutes between updates of the TSL.
     */
    public static final String PROP_OFTPSCX_TSL_MAX_UPDATE_PERIOD_MINS = "oftpscx.tslMaxUpdatePeriodMins";
    /**
     * The default of 240 minutes is four hours, twice the 120-minute minimum above.
     */
    public static final String PROP_OFTPSCX_TSL_MAX_UPDATE_PERIOD_MINS_DEFAULT_VALUE_INT = "240";

    /**
     * System property to set the default SLEEPINTERVAL property value of the TodoMgr
     */
    public static final String PROP_TODOMGR_SLEEPINTERVAL = "ui.todo.sleepInterval";

    /**
     * Default value for PROP_TODOMGR_SLEEPINTERVAL
     */
    public static final String PROP_TODOMGR_SLEEPINTERVAL_DEFAULT_VALUE_INT = "60000";

    /**
     * System property to enable or disable the TodoMgr background thread
     */
    public static final String PROP_TODOMGR_ENABLE_BACKGROUNDTHREAD = "ui.todo.enableBackgroundThread";

    /**
     * Default value for PROP_TODOMGR_ENABLE_BACKGROUNDTHREAD
     */
    public static final String PROP_TODOMGR_ENABLE_BACKGROUNDTHREAD_DEFAULT_VALUE_BOOLEAN = "true";

    /**
     * System property to enable refreshing ToDos on login
     */
    public static final String PROP_TODOMGR_REFRESH_ON_LOGIN = "ui.todo.refreshOnLogin";

    /**
     * Default value for PROP_TODOMGR_REFRESH_ON_LOGIN
     */
    public static final String PROP_TODOMGR_REFRESH_ON_LOGIN_DEFAULT_VALUE_BOOLEAN = "false";

    /**
     * System property to skip all todos in the TodoMgr
     */
    public static final String PROP_TODOMGR_SKIP_ALL = "ui.todomgr.skipAll";

    /**
     * Default value for PROP_TODOMGR_SKIP_ALL
     */
    public static final String PROP_TODOMGR_SKIP_ALL_DEFAULT_VALUE_BOOLEAN = "false";

    /**
     * System property to skip collaboration todos in the TodoMgr
     */
    public static final String PROP_TODOMGR_SKIP_COLLABORATION = "ui.todomgr.skipCollaboration";

    /**
     * Default value for PROP_TODOMGR_SKIP_COLLABORATION
     */
    public static final String PROP_TODOMGR_SKIP_COLLABORATION_DEFAULT_VALUE_BOOLEAN = "false";

    /**
     * System property to skip core todos in the TodoMgr
     */
    public static final String PROP_TODOMGR_SKIP_CORE = "ui.todomgr.skipCore";

    /**
     * Default value for PROP_TODOMGR_SKIP_CORE
     */
    public static final String PROP_TODOMGR_SKIP_CORE_DEFAULT_VALUE_BOOLEAN = "false";

    /**
     * System property to skip CSOS todos in the TodoMgr
     */
    public static final String PROP_TODOMGR_SKIP_CSOS = "ui.todomgr.skipCsos";

    /**
     * Default value for PROP_TODOMGR_SKIP_CSOS
     */
    public static final String PROP_TODOMGR_SKIP_CSOS_DEFAULT_VALUE_BOOLEAN = "false";

    /**
     * System property to skip extensibility todos in the TodoMgr
     */
    public static final String PROP_TODOMGR_SKIP_EXTENSIBILITY = "ui.todomgr.skipExtensibility";

    /**
     * Default value for PROP_TODOMGR_SKIP_EXTENSIBILITY
     */
    public static final String PROP_TODOMGR_SKIP_EXTENSIBILITY_DEFAULT_VALUE_BOOLEAN = "false";

    /**
     * System property to skip messages todos in the TodoMgr
     */
    public static final String PROP_TODOMGR_SKIP_MESSAGES = "ui.todomgr.skipMessages";

    /**
     * Default value for PROP_TODOMGR_SKIP_MESSAGES
     */
    public static final String PROP_TODOMGR_SKIP_MESSAGES_DEFAULT_VALUE_BOOLEAN = "false";

    /**
     * System property to skip partycfg todos in the TodoMgr
     */
    public static final String PROP_TODOMGR_SKIP_PARTYCFG = "ui.todomgr.skipPartycfg";

    /**
     * Default value for PROP_TODOMGR_SKIP_PARTYCFG
     */
    public static final String PROP_TODOMGR_SKIP_PARTYCFG_DEFAULT_VALUE_BOOLEAN = "false";

    /**
     * System property to skip provisioning todos in the TodoMgr
     */
    public static final String PROP_TODOMGR_SKIP_PROVISIONING = "ui.todomgr.skipProvisioning";

    /**
     * Default value for PROP_TODOMGR_SKIP_PROVISIONING
     */
    public static final String PROP_TODOMGR_SKIP_PROVISIONING_DEFAULT_VALUE_BOOLEAN = "false";

    /**
     * System property to skip sysmgmt todos in the TodoMgr
     */
    public static final String PROP_TODOMGR_SKIP_SYSMGMT = "ui.todomgr.skipSysmgmt";

    /**
     * Default value for PROP_TODOMGR_SKIP_SYSMGMT
     */
    public static final String PROP_TODOMGR_SKIP_SYSMGMT_DEFAULT_VALUE_BOOLEAN = "false";

    /**
     * System property to skip transaction todos in the TodoMgr
     */
    public static final String PROP_TODOMGR_SKIP_TRANSACTIONS = "ui.todomgr.skipTransaction";

    /**
     * Default value for PROP_TODOMGR_SKIP_TRANSACTIONS
     */
    public static final String PROP_TODOMGR_SKIP_TRANSACTIONS_DEFAULT_VALUE_BOOLEAN = "false";

    /**
     * System property to skip webtrader todos in the TodoMgr
     */
    public static final String PROP_TODOMGR_SKIP_WEBTRADER = "ui.todomgr.skipWebtrader";

    /**
     * Default value for PROP_TODOMGR_SKIP_WEBTRADER
     */
    public static final String PROP_TODOMGR_SKIP_WEBTRADER_DEFAULT_VALUE_BOOLEAN = "false";

    /**
     * System property for maximum numbers of items per page in paging component
     */
    public static final String PROP_PAGING_MAX_ITEMS_PER_PAGE = "ui.paging.maxItemsPerPage";

    /**
     * Default value for PROP_PAGING_MAX_ITEMS_PER_PAGE
     */
    public static final String PROP_PAGING_MAX_ITEMS_PER_PAGE_DEFAULT_VALUE_INT = "25";

    /**
     * System property to enable gathering of message attributes for the unique application data
     * fields
     */
    public static final String PROP_GATHER_UNIQUE_MESSAGE_DATA_ENABLED_UI_CONFIGURABLE = "uniqueMsgAttributes.enableGathering";

    /**
     * Default system property to enable gathering of message attributes for the unique application
     * data fields
     */
    public static final String PROP_GATHER_UNIQUE_MESSAGE_DATA_ENABLED_DEFAULT_VALUE_BOOLEAN = "true";

    /**
     * System property to hold the max number of gathered unique message information entities
     * (whenever gathering is enabled)
     */
    public static final String PROP_NUMBER_OF_GATHERED_UNIQUE_MESSAGE_INFO_UI_CONFIGURABLE = "uniqueMsgAttributes.maxNumberOfGatherAttributes";

    /**
     * System property to hold the max number of gathered unique message information entities
     */
    public static final String PROP_NUMBER_OF_GATHERED_UNIQUE_MESSAGE_INFO_DEFAULT_VALUE_INT = "500";

    /**
     * System property for when to use XSR in a DMZ node configuration
     */
    public static final String PROP_DMZNODE_USE_XSR_UI_CONFIGURABLE = "dmzNode.useXsr";
    /**
     * Off by default, so XSR is used in a DMZ node only when this key is set.
     */
    public static final String PROP_DMZNODE_USE_XSR_DEFAULT_VALUE_BOOLEAN = "false";

    /**
     * System property for when to use Outbound Proxy in a DMZ node configuration.
     */
    public static final String PROP_DMZNODE_USE_OUT_PROXY_UI_CONFIGURABLE = "dmzNode.useOutProxy";
    /**
     * Off by default, so the Outbound Proxy is used in a DMZ node only when this key is set.
     */
    public static final String PROP_DMZNODE_USE_OUT_PROXY_DEFAULT_VALUE_BOOLEAN = "false";

    /**
     * System property indicating that when Outbound Proxy is used it should delegate to the same
     * action as in the VNS that the Outbound Proxy is associated with
     */
    public static final String PROP_DMZNODE_SHOULD_OUT_SEC_TERM_IN_DMZ = "dmzNode.shouldOutSecurityTerminateInDmz";
    /**
     * Off by default. It concerns only the case where the Outbound Proxy flag above is on.
     */
    public static final String PROP_DMZNODE_SHOULD_OUT_SEC_TERM_IN_DMZ_DEFAULT_VALUE_BOOLEAN = "false";

    /**
     * System property that sets the maximum number of search results to return in a <b>Search for
     * Users</b> for each page
     */
    public static final String PROP_USERS_SEARCH_RESULTS_PER_PAGE = "users.defaultNumberOfSearchResultsPerPage";

    /**
     * Default value for PROP_USERS_SEARCH_RESULTS_PER_PAGE
     */
    public static final String PROP_USERS_SEARCH_RESULTS_PER_PAGE_DEFAULT_VALUE_INT = "25";

    /**
     * Dump the binary I/O in debug mode for the EBICS BL into the directory which is specified by
     * this system property
     */
    public static final String PROP_EBICS_BL_DUMP_IO_IN_DEBUG_DIR = "ebics.debug.dumpIO.dir";

    /**
     * Default value for EBICS_BL_DUMP_IO_IN_DEBUG_DIR
     */
    public static final String PROP_EBICS_BL_DUMP_IO_IN_DEBUG_DIR_DEFAULT_VALUE_STRING = "";

    /**
     * System property for the number of certificates to be displayed per page when managing
     * certificates
     */
    public static final String PROP_CERTIFICATES_PER_PAGE_UI_CONFIGURABLE = "certMgmt.certificatesPerPage";
    /**
     * Default value for PROP_CERTIFICATES_PER_PAGE
     */
    public static final String PROP_CERTIFICATES_PER_PAGE_DEFAULT_VALUE_INT = "50";

    /**
     * System property for the maximum number of certificates to be returned when a search is
     * performed on the manage certificates page.
     */
    public static final String PROP_CERTIFICATES_MAXIMUM_NUMBER_OF_SEARCH_RESULTS_UI_CONFIGURABLE = "certMgmt.maximumNumberOfSearchResults";
    /**
     * Default value for PROP_CERTIFICATES_MAXIMUM_NUMBER_OF_SEARCH_RESULTS
     */
    public static final String PROP_CERTIFICATES_MAXIMUM_NUMBER_OF_SEARCH_RESULTS_DEFAULT_VALUE_INT = "500";

    /**
     * System property for the maximum allowed number of search results to be returned when a search
     * is performed on the manage certificates page.
     */
    public static final String PROP_CERTIFICATES_MAXIMUM_NUMBER_OF_SEARCH_RESULTS_MAX_VALUE_UI_CONFIGURABLE = "certMgmt.maximumNumberOfSearchResults.maxValue";

    /**
     * Default value for PROP_CERTIFICATES_MAXIMUM_NUMBER_OF_SEARCH_RESULTS_MAX_VALUE
     */
    public static final String PROP_CERTIFICATES_MAXIMUM_NUMBER_OF_SEARCH_RESULTS_MAX_VALUE_DEFAULT_VALUE_INT = "1000";

    /**
     * System property for the number of days to search when a certificate search is performed.
     */
    public static final String PROP_CERTIFICATES_DEFAULT_NUMBER_OF_DAYS_UI_CONFIGURABLE = "certMgmt.defaultNumberOfDays";
    /**
     * Default value for PROP_CERTIFICATES_DEFAULT_NUMBER_OF_DAYS
     */
    public static final String PROP_CERTIFICATES_DEFAULT_NUMBER_OF_DAYS_DEFAULT_VALUE_INT = "7";

    /**
     * System property for the default of number of days for a certificate search.
     */
    public static final String PROP_CERTIFICATES_MAXIMUM_DAYS_DEFAULT_VALUE_PERIOD_UI_CONFIGURABLE = "certMgmt.maximumNumberOfDays.defaultValue";
    /**
     * Default value for PROP_CERTIFICATES_MAXIMUM_DAYS_DEFAULT_VALUE_PERIOD
     */
    public static final String PROP_CERTIFICATES_MAXIMUM_DAYS_DEFAULT_VALUE_PERIOD_DEFAULT_VALUE_INT = "100";

    /**
     * System property for the maximum number of days for a certificate search.
     */
    public static final String PROP_CERTIFICATES_MAXIMUM_DAYS_MAX_PERIOD_UI_CONFIGURABLE = "certMgmt.maximumNumberOfDays.maxValue";
    /**
     * Default value for PROP_CERTIFICATES_MAXIMUM_DAYS_MAX_PERIOD
     */
    public static final String PROP_CERTIFICATES_MAXIMUM_DAYS_MAX_PERIOD_DEFAULT_VALUE_INT = "1000";

    /**
     * System property for allowing payload to be viewed as html.
     */
    public static final String PROP_PAYLOADVIEW_ALLOW_VIEW_AS_HTML = "payloadview.allowViewAsHTML";
    /**
     * Default value for PROP_PAYLOADVIEW_ALLOW_VIEW_AS_HTML
     */
    public static final String PROP_PAYLOADVIEW_ALLOW_VIEW_AS_HTML_DEFAULT_VALUE_BOOLEAN = "false";

    /**
     * Like "bindToAll", this key has no dotted group prefix.
     */
    public static final String PROP_ALLOW_COOKIES_OVER_NON_SSL_CONNECTION = "allowCookiesOverNonSSLConnection";

    /**
     * Default value for PROP_ALLOW_COOKIES_OVER_NON_SSL_CONNECTION
     */
    public static final String PROP_ALLOW_COOKIES_OVER_NON_SSL_CONNECTION_DEFAULT_VALUE_BOOLEAN = "true";

    /**
     * System property that indicates to display server error with stack trace
     */
    public static final String PROP_ERROR_DISPLAY_STACKTRACE = "error.displayStackTrace";
    /**
     * Default value for PROP_ERROR_DISPLAY_STACKTRACE
     */
    public static final String PROP_ERROR_DISPLAY_STACKTRACE_DEFAULT_VALUE_BOOLEAN = "false";

    /**
     * System property for enabling detailed product information (appliance/version)
     */
    public static final String PROP_SHOW_PRODUCT_DETAILED_INFO = "productInfo.showDetailedInformation";

    /**
     * Default value for PROP_SHOW_PRODUCT_DETAILED_INFO
     */
    public static final String PROP_SHOW_PRODUCT_DETAILED_INFO_DEFAULT_VALUE_BOOLEAN = "true";

    /**
     * System property to enable xss request filtering
     */
    public static final String PROP_XSS_FILTER_JETTY_REQUESTS = "xss.filterJettyRequests";
    /**
     * Default value for PROP_XSS_FILTER_JETTY_REQUESTS
     */
    public static final String PROP_XSS_FILTER_JETTY_REQUESTS_DEFAULT_VALUE_BOOLEAN = "true";



    /**
     * System property for keeping X.400 logs from all subsystems.
     */
    public static final String PROP_X400_KEEP_ALL_SUBSYSTEM_LOGS = "x400.keepAllSubsystemLogs";

    /**
     * Default value for PROP_X400_KEEP_ALL_SUBSYSTEM_LOGS
     */
    public static final String PROP_X400_KEEP_ALL_SUBSYSTEM_LOGS_DEFAULT_VALUE_BOOLEAN = "false";

    /**
     * System property for X.400 subsystem monitor connect timeout for ZooKeeper aggregated channel
     * creation.
     */
    public static final String PROP_X400_SUBSYSTEM_MONITOR_CONNECT_TIMEOUT_SECONDS = "x400.subsystemMonitorConnectTimeoutSecs";

    /**
     * Default value for PROP_X400_SUBSYSTEM_MONITOR_CONNECT_TIMEOUT_SECONDS
     */
    public static final String PROP_X400_SUBSYSTEM_MONITOR_CONNECT_TIMEOUT_SECONDS_DEFAULT_VALUE_INT = "5";

    /**
     * System property that indicates the maximum number of user connections retries (password
     * retries) that is allowed before the lock out occurs
     */
    public static final String PROP_FTP_USER_MAX_RETRIES_UI_CONFIGURABLE = "ftp.user.maxRetriesBeforeLock";
    /**
     * With the defaults here, three failed password attempts on the FTP server lock the user for
     * 15 minutes.
     */
    public static final String PROP_FTP_USER_MAX_RETRIES_DEFAULT_VALUE_INT = "3";

    /**
     * System property that indicates the lockout time of a user in minutes
     */
    public static final String PROP_FTP_LOCK_OUT_TIME_IN_MINUTE_UI_CONFIGURABLE = "ftp.user.lockOutTime";
    /**
     * Fifteen minutes, the same lockout time as the SFTP and cXML defaults below.
     */
    public static final String PROP_FTP_LOCK_OUT_TIME_IN_MINUTE_DEFAULT_VALUE_INT = "15";

    /**
     * System property which restricts the number of ports that SecureTransport FTP server opens for
     * data connections fro active FTP transfers
     */
    public static final String PROP_FTP_ACTIVE_PORTS_UI_CONFIGURABLE = "ftp.transport.activePortsRestriction";
    public static final String PROP_FTP_ACTIVE_PORTS_UI_CONFIGURABLE_DEFAULT_VALUE_INT = "0";

    /**
     * System property that indicates the maximum number of user connections retries (password
     * retries) that is allowe before the lock out occurs
     */
    public static final String PROP_SFTP_USER_MAX_RETRIES_UI_CONFIGURABLE = "sftp.user.maxRetriesBeforeLock";
    /**
     * With the defaults here, three failed password attempts on SFTP lock the user for 15 minutes,
     * as for FTP.
     */
    public static final String PROP_SFTP_USER_MAX_RETRIES_DEFAULT_VALUE_INT = "3";

    /**
     * System property that indicates the lockout time of a user in minutes
     */
    public static final String PROP_SFTP_LOCK_OUT_TIME_IN_MINUTE_UI_CONFIGURABLE = "sftp.user.lockOutTime";
    /**
     * Fifteen minutes, matching FTP and cXML.
     */
    public static final String PROP_SFTP_LOCK_OUT_TIME_IN_MINUTE_DEFAULT_VALUE_INT = "15";

    /**
     * System property that indicates the maximum number of user connections retries (password
     * retries) that is allowe before the lock out occurs
     */
    public static final String PROP_CXML_USER_MAX_RETRIES_UI_CONFIGURABLE = "cxml.user.maxRetriesBeforeLock";
    /**
     * Three attempts before lockout, the same count as FTP, SFTP and WSBP.
     */
    public static final String PROP_CXML_USER_MAX_RETRIES_DEFAULT_VALUE_INT = "3";

    /**
     * System property that indicates the lockout time of a user in minutes
     */
    public static final String PROP_CXML_LOCK_OUT_TIME_IN_MINUTE_UI_CONFIGURABLE = "cxml.user.lockOutTime";
    /**
     * Fifteen minutes, matching FTP and SFTP.
     */
    public static final String PROP_CXML_LOCK_OUT_TIME_IN_MINUTE_DEFAULT_VALUE_INT = "15";

    /**
     * System property that indicates the maximum number of user connections retries (password
     * retries) that is allowe before the lock out occurs
     */
    public static final String PROP_WSBP_USER_MAX_RETRIES_UI_CONFIGURABLE = "wsbp.user.maxRetriesBeforeLock";
    /**
     * Three attempts before lockout, the same count as the other servers.
     */
    public static final String PROP_WSBP_USER_MAX_RETRIES_DEFAULT_VALUE_INT = "3";

    /**
     * System property that indicates the lockout time of a user in minutes
     */
    public static final String PROP_WSBP_LOCK_OUT_TIME_IN_MINUTE_UI_CONFIGURABLE = "wsbp.user.lockOutTime";
    /**
     * One minute, much shorter than the 15-minute lockout the FTP, SFTP and cXML defaults use.
     */
    public static final String PROP_WSBP_LOCK_OUT_TIME_IN_MINUTE_DEFAULT_VALUE_INT = "1";

    /**
     * System property indicating the location of ID generator class used for EbXML BP
     */
    public static final String PROP_EBXMLBP_MSG_ID_GENERATOR = "ebxmlbp.msgid.generator";
    /**
     * The default names a class by its fully qualified name as plain text, and the compiler does
     * not check that text. If that class is moved or renamed, this string still holds the old name
     * until it is edited by hand.
     */
    public static final String PROP_EBXMLBP_MSG_ID_GENERATOR_DEFAULT_VALUE_STRING = "com.elronor.webservices.protocols.ebxml.utils.MessageIdGenerator";

    /**
     * System property indicating inprocess messages older than specified hours should be
     * rejected/aborted
     */
    public static final String PROP_MESSAGE_STATE_CLEANUP_INTERRUPT_PERIOD = "messaging.cleanup.rejectInterruptedStatePeriod";
    /**
     * Twenty-four hours: by default, in-process messages more than one day old are rejected or
     * aborted.
     */
    public static final String PROP_MESSAGE_STATE_CLEANUP_INTERRUPT_PERIOD_DEFAULT_VALUE_INT = "24";

    /**
     * System property whether to allow backups to be created
     */
    public static final String PROP_WEBTRADER_BACKUPS_ALLOWED = "webtrader.backups.allowed";

    /**
     * Default value for PROP_WEBTRADER_BACKUPS_ALLOWED
     */
    public static final String PROP_WEBTRADER_BACKUPS_ALLOWED_DEFAULT_VALUE_BOOLEAN = "true";

    /**
     * System property whether to use CN for backup name
     *
     */
    public static final String PROP_WEBTRADER_CN_BACKUP_ALLOWED = "webtrader.cn.backup.allowed";

    /**
     * Default value for PROP_WEBTRADER_CN_BACKUP_ALLOWED
     */
    public static final String PROP_WEBTRADER_CN_BACKUP_ALLOWED_DEFAULT_VALUE_BOOLEAN = "true";

    /**
     * System property which tells if and when file or directories are sent as a TAR archive
     *
     */
    public static final String PROP_WEBTRADER_APPLET_TAR_MULTI_FILES = "webtrader.applet.sendMultipleFilesAsArchive";

    /**
     * Default value for PROP_WEBTRADER_APPLET_TAR_MULTI_FILES
     */
    public static final String PROP_WEBTRADER_APPLET_TAR_MULTI_FILES_DEFAULT_VALUE_BOOLEAN = "false";

    /**
     * Define property to read content of directory for jetty
     *
     */
    public static final String PROP_JETTY_SERVLET_READ_DIR_ALLOW = "dalrolia.jetty.servlet.readDirAllow";
    /**
     * Default value for PROP_JETTY_SERVLET_READ_DIR_ALLOW
     */
    public static final String PROP_JETTY_SERVLET_READ_DIR_ALLOW_DEFAULT_VALUE_BOOLEAN = "false";

    /**
     * System property hold the integrator login credentials and which user and realm to target
     */
    public static final String PROP_B2BI_INTEGRATOR_PASSPORT_AM_USERNAME_UI_CONFIGURABLE = "b2bi.integrator.passport.am.username";
    /**
     * The username, password and domain keys share the "b2bi.integrator.passport.am." prefix and
     * together form one set of login details. Change them as a group.
     */
    public static final String PROP_B2BI_INTEGRATOR_PASSPORT_AM_USERNAME_DEFAULT_VALUE_STRING = "";

    /**
     * Unlike the username and domain keys beside it, this key ends in "_encrypted". A value set
     * under this key is found only by this exact text, suffix included.
     */
    public static final String PROP_B2BI_INTEGRATOR_PASSPORT_AM_PASSWORD_UI_CONFIGURABLE = "b2bi.integrator.passport.am.password_encrypted";
    public static final String PROP_B2BI_INTEGRATOR_PASSPORT_AM_PASSWORD_DEFAULT_VALUE_STRING = "";

    /**
     * This is the domain part of the same login set. The description above the username key covers
     * it, and it has none of its own.
     */
    public static final String PROP_B2BI_INTEGRATOR_PASSPORT_AM_DOMAIN_UI_CONFIGURABLE = "b2bi.integrator.passport.am.domain";
    public static final String PROP_B2BI_INTEGRATOR_PASSPORT_AM_DOMAIN_DEFAULT_VALUE_STRING = "";

    /**
     * System property hold the integrator number of transfer attempts
     */
    public static final String PROP_B2BI_INTEGRATOR_TRANSFER_RETRIES = "b2bi.integrator.transfer.retries";
    /**
     * Three transfer attempts by default.
     */
    public static final String PROP_B2BI_INTEGRATOR_TRANSFER_RETRIES_DEFAULT_VALUE_INT = "3";

    /**
     * System property hold the integrator interval between transfer retries in seconds
     */
    public static final String PROP_B2BI_INTEGRATOR_TRANSFER_RETRY_INTERVAL = "b2bi.integrator.transfer.retry.interval";
    /**
     * Sixty seconds, one minute, between transfer retries by default.
     */
    public static final String PROP_B2BI_INTEGRATOR_TRANSFER_RETRY_INTERVAL_DEFAULT_VALUE_INT = "60";

    /**
     * System property which holds the max size of the transfer queue
     */
    public static final String PROP_B2BI_INTEGRATOR_TRANSFER_QUEUE_MAX_SIZE = "b2bi.integrator.transferqueue.max.size";
    /**
     * By default the transfer queue holds at most 2000 entries.
     */
    public static final String PROP_B2BI_INTEGRATOR_TRANSFER_QUEUE_MAX_SIZE_DEFAULT_VALUE_INT = "2000";

    /**
     * System property which holds the max number of seconds of unavailability a system thread
     * throttle can be
     */
    public static final String PROP_B2BI_INTEGRATOR_SYSTEM_THROTTLE_MAX_UNAVAILABILITY = "b2bi.integrator.systemThrottle.maxUnavailability";
    /**
     * Sixty seconds, one minute, of unavailability at most for a system thread throttle.
     */
    public static final String PROP_B2BI_INTEGRATOR_SYSTEM_THROTTLE_MAX_UNAVAILABILITY_DEFAULT_VALUE_INT = "60";

    /**
     * System property which holds the inner queue depth (maximum of notifications) If depth
     * exceeded then drop the oldest notifications
     */
    public static final String PROP_SENTINEL_INNER_QUEUE_LIMIT = "sentinel.QueueDepthSize";
    /**
     * The key mixes case ("QueueDepthSize"), unlike the lower-case "sentinel.overflow" keys, and
     * must be used exactly as written. The default depth is 10000 notifications before the oldest
     * are dropped.
     */
    public static final String PROP_SENTINEL_INNER_QUEUE_LIMIT_DEFAULT_VALUE_INT = "10000";

    /**
     * System property defining how many un-acknowledged messages needs to be received before
     * sending an acknowledgement
     */
    public static final String PROP_WSRM_ACK_REQUEST_UNACKED_MESSAGE_INTERVAL = "wsrm.acksRequest.interval";
    /**
     * With the default, ten messages arrive unacknowledged before an acknowledgement is requested.
     */
    public static final String PROP_WSRM_ACK_REQUEST_UNACKED_MESSAGE_INTERVAL_DEFAULT_VALUE_INT = "10";

    /**
     * System property defining how often sequences that belong to the same session (EbXMLBP) should
     * be checked to see if they are inactive. If so they are then terminated gracefully
     *
     */
    public static final String PROP_WSRM_SEQUENCE_EXPIRATION_INTERVAL_MIN = "wsrm.sequenceExpiration.interval";
    /**
     * The default is "0", the same as the check interval below, while the AS4 join check further
     * down defaults to 60.
     */
    public static final String PROP_WSRM_SEQUENCE_EXPIRATION_INTERVAL_MIN_DEFAULT_VALUE_INT = "0";

    /**
     * System property defining the time interval before to check the sequences expiration
     */
    public static final String PROP_WSRM_SEQUENCE_EXPIRATION_CHECK_INTERVAL_MIN = "wsrm.sequenceExpirationCheck.interval";
    /**
     * The default is "0", like the sequence expiration interval above.
     */
    public static final String PROP_WSRM_SEQUENCE_EXPIRATION_CHECK_INTERVAL_MIN_DEFAULT_VALUE_INT = "0";

    /**
     * System property defining the time interval before to check the EbXML BP messages' fragments
     * that are pending to be joined
     *
     */
    public static final String PROP_AS4_JOIN_EXPIRATION_CHECK_INTERVAL_MIN = "as4.joinExpirationCheck.interval";
    /**
     * The default is 60, matching the 60-minute pattern the name's MIN suffix suggests for this
     * group.
     */
    public static final String PROP_AS4_JOIN_EXPIRATION_CHECK_INTERVAL_MIN_DEFAULT_VALUE_INT = "60";

    /**
     * System property defining the size of fragments that will be split during sending
     *
     */
    public static final String PROP_AS4_FRAGMENT_SIZE = "as4.fragmentSize";
    public static final String PROP_AS4_FRAGMENT_SIZE_DEFAULT_VALUE_INT = "500";

    /**
     * System property which sets the maximun accepted SOAP body payload size
     */
    public static final String PROP_WS_MAX_SOAP_BODY_PAYLOAD_SIZE_MB = "ws.maxSoapBodyPayloadSizeMB";
    public static final String PROP_WS_MAX_SOAP_BODY_PAYLOAD_SIZE_MB_DEFAULT_VALUE_INT = "2"; // in mb
                                                                                               // (2MB)

    /**
     * System property which sets the maximun number of elements allowed in the SOAP body
     */
    public static final String PROP_WS_MAX_NUMBER_OF_ELEMENTS_IN_SOAP_BODY = "ws.maxNumberOfElementsInSoapBody";
    public static final String PROP_WS_MAX_NUMBER_OF_ELEMENTS_IN_SOAP_BODY_DEFAULT_VALUE_INT = "4096"; // 4k

    /**
     * System property whether to send log data to vendor support for review and diagnosis.
     */
    public static final String PROP_PRIVACY_SENDLOGS_ENABLED = "privacy.sendlogs.enabled";

    /**
     * Default value for PROP_PRIVACY_SENDLOGS_ENABLED
     */
    public static final String PROP_PRIVACY_SENDLOGS_ENABLED_DEFAULT_VALUE_BOOLEAN = "true";

    /**
     * System property to enable/disable duplicate message check on inbound messages. This a
     * critical system component since it is responsible for detecting duplicate messages and
     * preventing them for getting invoked on the backend system. This will make a data base
     * transaction during while running and so impacts on the performance but guarantees that none
     * duplicate message will be processed. Changing this value requires a server restart.
     */
    public static final String PROP_JMS_DUPLICATE_MESSAGE_DETECTION = "jms.duplicateMessageCheck";

    /**
     * Default Value to for PROP_JMS_DUPLICATE_MESSAGE_DETECTION
     */
    public static final String PROP_JMS_DUPLICATE_MESSAGE_DETECTION_DEFAULT_VALUE_BOOLEAN = "false";

    /**
     * The duplicate message check is using a db transaction while running and the table where we
     * store the entries is BIGINT_TREE. If more than one thread of transfer server is trying to
     * insert the same entry at the same time then this would result in a db deadlock exception.
     * This system property defines a mutex which allows to make sure that the duplicate message
     * check is run in a sequential way. For now the JMSServer is working fine without making this
     * operation in a sequential way. If to many db deadlok exeption occurs then set this system
     * property and enable him.
     */
    public static final String PROP_JMS_LISTENER_DUPLICATE_MESSAGE_MUTEX = "jms.listener.duplicateMessageMutex";

    /**
     * Default Value for PROP_JMS_LISTENER_DUPLICATE_MESSAGE_MUTEX
     */
    public static final String PROP_JMS_LISTENER_DUPLICATE_MESSAGE_MUTEX_DEFAULT_VALUE_BOOLEAN = "false";

    /**
     * Server property to allow SIZE/REST commands on FTP and FTPS Server during File Transfer
     */
    public static final String PROP_FTP_SRVER_ASCIIMODE_SIZEREST = "ftp.server.asciiMode.SizeRest";

    /**
     * Off by default, so SIZE and REST are not allowed in ASCII mode during transfers unless the
     * key is set.
     */
    public static final String PROP_FTP_SRVER_ASCIIMODE_SIZEREST_DEFAULT_VALUE_BOOLEAN = "false";

    /**
     * System property to show/hide Certificat Expiring in Less than 14 days on Partner Certificate
     * UI Page
     */
    public static final String PROP_LOCAL_PARTY_SHOW_CERTIFICATE_STATE_COLUMN = "local.party.showCertificateStateColumn";

    /**
     * Shown by default, like the certificate state column flag for the CSOS user page.
     */
    public static final String PROP_LOCAL_PARTY_SHOW_CERTIFICATE_STATE_COLUMN_DEFAULT_VALUE_BOOLEAN = "true";

    /**
     * System PROPERTY_PARTNER_NUMBER_CERTIFICATES_PER_PAGE number of certificates per page on
     * Partner Certificate UI Page
     */
    public static final String PROP_LOCAL_PARTY_NUM_CERTIFICATES_PER_PAGE = "local.party.numCertificatesPerPage";

    /**
     * Fifty per page, the same as the CSOS user page and certificate-management per-page defaults.
     */
    public static final String PROP_LOCAL_PARTY_NUM_CERTIFICATES_PER_PAGE_DEFAULT_VALUE_INT = "50";

}
