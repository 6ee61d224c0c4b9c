/*
 * Lists the exchange point kinds the transport layer can configure, giving each enum constant a
 * display label, an implementation class name, the license keys checked for it, and the usages it
 * may appear under. A few constants also carry an explicit filter value or transport-user support.
 * The static lookups take a type value as a string and resolve it with valueOf. They then compare
 * filter values across all constants, so constants that share a filter value are treated as one
 * stored type. getLicensedTypes asks the license manager about each constant and collects filter
 * values, and getAvailableTypesByUsage narrows those results by usage. All fields are final and
 * set once in the constructors, so the lookups need no particular call order.
 */
package com.elronor.collaboration.transport;

import com.elronor.clustercontroller.license.LicenseManager;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.transport.api.ApiExchangePoint;
import com.elronor.collaboration.transport.api.ApiServerExchangePoint;
import com.elronor.collaboration.transport.api.SecureApiExchangePoint;
import com.elronor.collaboration.transport.b2bi.B2BiExchangePoint;
import com.elronor.collaboration.transport.b2bi.B2BiServerExchangePoint;
import com.elronor.collaboration.transport.b2bi.B2BiSynchronousExchangePoint;
import com.elronor.collaboration.transport.ebics.EbicsLocalExchangePoint;
import com.elronor.collaboration.transport.ebics.EbicsPollingExchangePoint;
import com.elronor.collaboration.transport.filesystem.FileSystemExchangePoint;
import com.elronor.collaboration.transport.ftp.FtpExchangePoint;
import com.elronor.collaboration.transport.ftp.FtpsExchangePoint;
import com.elronor.collaboration.transport.ftp.server.bundled.FtpBundledServerExchangePoint;
import com.elronor.collaboration.transport.ftp.server.embedded.FtpEmbeddedServerExchangePoint;
import com.elronor.collaboration.transport.http.AS4HttpExchangePoint;
import com.elronor.collaboration.transport.http.AS4HttpsExchangePoint;
import com.elronor.collaboration.transport.http.AS4PollingExchangePoint;
import com.elronor.collaboration.transport.http.HttpExchangePoint;
import com.elronor.collaboration.transport.http.HttpServerExchangePoint;
import com.elronor.collaboration.transport.http.HttpsExchangePoint;
import com.elronor.collaboration.transport.http.HttpsServerExchangePoint;
import com.elronor.collaboration.transport.http.SynchronousExchangePoint;
import com.elronor.collaboration.transport.http.WebDAVExchangePoint;
import com.elronor.collaboration.transport.http.WebDAVServerExchangePoint;
import com.elronor.collaboration.transport.jms.AsynchronousJmsExchangePoint;
import com.elronor.collaboration.transport.jms.JmsExchangePoint;
import com.elronor.collaboration.transport.mllp.MllpExchangePoint;
import com.elronor.collaboration.transport.mllp.MllpServerExchangePoint;
import com.elronor.collaboration.transport.mllp.MllpTlsExchangePoint;
import com.elronor.collaboration.transport.mllp.MllpTlsServerExchangePoint;
import com.elronor.collaboration.transport.mqseries.MQSeriesExchangePoint;
import com.elronor.collaboration.transport.mqseries.MQSeriesSslExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpIsdnExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpIsdnServerExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpPollingExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpSharedExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpTLSExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpTLSServerExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpTcpExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpTcpServerExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpX25ExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpX25ServerExchangePoint;
import com.elronor.collaboration.transport.pesit.PesitExchangePoint;
import com.elronor.collaboration.transport.pesit.PesitPollingExchangePoint;
import com.elronor.collaboration.transport.pesit.PesitServerExchangePoint;
import com.elronor.collaboration.transport.pesit.PesitTLSExchangePoint;
import com.elronor.collaboration.transport.pesit.PesitTLSPollingExchangePoint;
import com.elronor.collaboration.transport.pesit.PesitTLSServerExchangePoint;
import com.elronor.collaboration.transport.pluggable.PluggableExchangePoint;
import com.elronor.collaboration.transport.pluggable.server.PluggableServerExchangePoint;
import com.elronor.collaboration.transport.pop.PopExchangePoint;
import com.elronor.collaboration.transport.sftp.SftpExchangePoint;
import com.elronor.collaboration.transport.sftp.server.bundled.SftpBundledServerExchangePoint;
import com.elronor.collaboration.transport.sftp.server.embedded.SftpEmbeddedServerExchangePoint;
import com.elronor.collaboration.transport.smtp.SmtpExchangePoint;
import com.elronor.collaboration.transport.smtp.SmtpServerExchangePoint;
import com.elronor.collaboration.transport.webtrader.WebTraderExchangePoint;
import com.elronor.collaboration.transport.x400.X420ExchangePoint;
import com.elronor.collaboration.transport.x400.X420SubsystemExchangePoint;
import com.elronor.collaboration.transport.x400.X435ExchangePoint;
import com.elronor.collaboration.transport.x400.X435SubsystemExchangePoint;
import com.elronor.xibconnector.exchangepoint.AsynchronousXibExchangePoint;
import com.elronor.xibconnector.exchangepoint.XibExchangePoint;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Each constant is built through one of four private constructors, chosen by its arguments: a
 * single license string, a license array, an array plus a filter value, or an array plus a filter
 * value and transport-user support. The constant's name is its default filter value. Renaming a
 * constant therefore changes what getFilterValue, getLicensedTypes and getAvailableTypesByUsage
 * produce, and any stored type string matching the old name would no longer resolve through
 * valueOf.
 */
public enum ExchangePointType {


    /**
     * A single license string selects the String constructor, which wraps it into a one-element
     * array. With no filter value, the filter value is the name API, and with no
     * TransportUsersSupport, supportsTransportUsers returns false.
     */
    API(
            "Web services API client",                      // Display
            ApiExchangePoint.class.getName(),               // Class Name
            "notLicensed",                                  // License Name
            Arrays.asList(ExchangePointUsage.APPLICATION_DELIVERY)),           // Usage

    APISERVER(
            "Web services API server",                      // Display
            ApiServerExchangePoint.class.getName(),         // Class Name
            "notLicensed",                                  // License Name
            Arrays.asList(ExchangePointUsage.APPLICATION_PICKUP)),             // Usage

    /**
     * Shares its license key with AS4_HTTP and AS4_HTTPS but not their filter value. Its filter
     * value stays "AS4_POLLING", so getClassNames returns only this class for it.
     */
    AS4_POLLING(
            "AS4 (polling)",                                    // Display
            AS4PollingExchangePoint.class.getName(),            // Class Name
            "messageProtocolAs4",                               // License Name
            Arrays.asList(ExchangePointUsage.COMMUNITY_TRADING)),                  // Usage

    /**
     * A license array followed by a fifth argument selects the constructor that takes a filter
     * value. "HTTP" equals the name of the HTTP constant, so getClassNames("HTTP") and
     * getClassNames("AS4_HTTP") both return the class names of HTTP and AS4_HTTP. The label also
     * equals HTTP's, so the display string alone cannot tell the two apart.
     */
    AS4_HTTP(
            "HTTP",                                             // Display
            AS4HttpExchangePoint.class.getName(),               // Class Name
            new String[] {"messageProtocolAs4"},                // License Name
            Arrays.asList(ExchangePointUsage.PARTNER_TRADING), "HTTP"),             // Usage

    /**
     * Same pattern as AS4_HTTP: the filter value "HTTPS" merges this constant with the HTTPS
     * constant in getClassNames, getLicensedTypes and getAvailableTypesByUsage.
     */
    AS4_HTTPS(
            "HTTPS",                                            // Display
            AS4HttpsExchangePoint.class.getName(),              // Class Name
            new String[] {"messageProtocolAs4"},                // License Name
            Arrays.asList(ExchangePointUsage.PARTNER_TRADING), "HTTPS"),            // Usage


    /**
     * Its usage list holds only NONE, so getAvailableTypesByUsage can return "SECURE_API" only
     * when asked for NONE and the type is licensed.
     */
    SECURE_API(
            "Secure API",
            SecureApiExchangePoint.class.getName(),
            "notLicensed",
            Arrays.asList(ExchangePointUsage.NONE)),

    /**
     * Seven license keys go in as one array. isLicensed hands the whole array to the license
     * manager in a single call, so how the keys combine is decided there, not in this enum.
     */
    B2Bi(
            "Integration",
            B2BiExchangePoint.class.getName(),
            new String[] {"messagingProfileEdifact","messagingProfileIdoc","messagingProfileInHouse","messagingProfileTradacoms","messagingProfileVda","messagingProfileX12","messagingProfileXml"},
            Arrays.asList(ExchangePointUsage.APPLICATION_PICKUP, ExchangePointUsage.APPLICATION_DELIVERY)),


    /**
     * The filter value keeps the mixed-case name "B2Bi_SERVER", and valueOf matches it exactly,
     * case included.
     */
    B2Bi_SERVER(
            "B2Bi server",                                  // Display
            B2BiServerExchangePoint.class.getName(),        // Class Name
            "notLicensed",                                  // License Name
            Arrays.asList(ExchangePointUsage.NONE)),                           // Usage

    B2BiSYNC(
            "B2Bi synchronous",                             // Display
            B2BiSynchronousExchangePoint.class.getName(),  // Class Name
            "notLicensed",                                  // License Name
            Arrays.asList(ExchangePointUsage.NONE)),                           // Usage

    /**
     * EBICS and EBICS_POLLING share a license key but not a filter value, so each is a separate
     * type in every lookup.
     */
    EBICS(
            "EBICS",                                            // Display
            EbicsLocalExchangePoint.class.getName(),            // Class Name
            "messageProtocolEbicsClient",                                   // License Name
            Arrays.asList(ExchangePointUsage.COMMUNITY_TRADING)),                  // Usage

    EBICS_POLLING(
            "EBICS (polling)",                                  // Display
            EbicsPollingExchangePoint.class.getName(),          // Class Name
            "messageProtocolEbicsClient",                                   // License Name
            Arrays.asList(ExchangePointUsage.COMMUNITY_TRADING)),                  // Usage

    /**
     * Lists all four usages other than NONE, so when licensed it is returned by
     * getAvailableTypesByUsage for any of them.
     */
    FILESYSTEM(
            "File system",                                  // Display
            FileSystemExchangePoint.class.getName(),        // Class Name
            "notLicensed",                                  // License Name
            Arrays.asList(ExchangePointUsage.APPLICATION_DELIVERY,
                          ExchangePointUsage.APPLICATION_PICKUP,
                          ExchangePointUsage.COMMUNITY_TRADING,
                          ExchangePointUsage.PARTNER_TRADING)),                // Usage

    FTP(
            "FTP",                                          // Display
            FtpExchangePoint.class.getName(),               // Class Name
            "notLicensed",                                  // License Name
            Arrays.asList(ExchangePointUsage.APPLICATION_DELIVERY,
                          ExchangePointUsage.APPLICATION_PICKUP,
                          ExchangePointUsage.COMMUNITY_TRADING,
                          ExchangePointUsage.PARTNER_TRADING)),                // Usage

    /**
     * Unlike FTP, it is offered only for the two trading usages, not for application pickup or
     * delivery.
     */
    FTPS(
            "FTPS",                                         // Display
            FtpsExchangePoint.class.getName(),              // Class Name
            "notLicensed",                                  // License Name
            Arrays.asList(ExchangePointUsage.COMMUNITY_TRADING,
                          ExchangePointUsage.PARTNER_TRADING)),                // Usage

    /**
     * Usage NONE keeps it out of every getAvailableTypesByUsage result except a request for NONE
     * itself.
     */
    FTP_BUNDLED_SERVER(
            "Bundled FTP server",                              // Display
            FtpBundledServerExchangePoint.class.getName(),     // Class Name
            "notLicensed",                                  // License Name
            Arrays.asList(ExchangePointUsage.NONE)),                        // Usage

    /**
     * Uses the six-argument form, which takes only a license array, hence new String[] rather than
     * a plain string. The null filter value keeps the constant name as the filter value. A
     * TransportUsersSupport built with no arguments leaves its restriction list null, so
     * supportsTransportUsers returns true both for null and for any business protocol.
     */
    FTP_EMBEDDED_SERVER(
            "FTP (embedded)",                               // Display
            FtpEmbeddedServerExchangePoint.class.getName(), // Class Name
            new String[] {"notLicensed"},                   // License Name
            Arrays.asList(ExchangePointUsage.APPLICATION_DELIVERY,
                          ExchangePointUsage.APPLICATION_PICKUP,
                          ExchangePointUsage.COMMUNITY_TRADING,
                          ExchangePointUsage.PARTNER_TRADING),                 // Usage
            null,                                           // Filter Value
            new TransportUsersSupport()),                   // TransportUsers Protocols

    /**
     * Its default filter value "HTTP" is also reported by AS4_HTTP. When getAvailableTypesByUsage
     * resolves "HTTP" with valueOf, it reads this constant's usage list, not AS4_HTTP's.
     */
    HTTP(
            "HTTP",                                         // Display
            HttpExchangePoint.class.getName(),              // Class Name
            "notLicensed",                                  // License Name
            Arrays.asList(ExchangePointUsage.APPLICATION_DELIVERY,
                          ExchangePointUsage.COMMUNITY_TRADING,
                          ExchangePointUsage.PARTNER_TRADING)),                // Usage

    /**
     * The restriction list holds three protocol type strings. supportsTransportUsers returns true
     * only when getType() equals one of them, and contains uses equals, so case matters. For
     * example, "cXML" gives true while "CXML" gives false.
     */
    HTTPSERVER(
            "HTTP (embedded)",                              // Display
            HttpServerExchangePoint.class.getName(),        // Class Name
            new String[] {"notLicensed"},                   // License Name
            Arrays.asList(ExchangePointUsage.APPLICATION_PICKUP,
                          ExchangePointUsage.COMMUNITY_TRADING),               // Usage
            null,                                           // Filter Value
            new TransportUsersSupport("cXML", "webservices", "AS4")),                                // TransportUsers Protocols


    /**
     * Its default filter value "HTTPS" is shared with AS4_HTTPS, so lookups by either name return
     * both classes.
     */
    HTTPS(
            "HTTPS",                                        // Display
            HttpsExchangePoint.class.getName(),             // Class Name
            "notLicensed",                                  // License Name
            Arrays.asList(ExchangePointUsage.APPLICATION_DELIVERY,
                          ExchangePointUsage.COMMUNITY_TRADING,
                          ExchangePointUsage.PARTNER_TRADING)),                // Usage

    /**
     * Unlike HTTPSERVER, its TransportUsersSupport has no restriction list, so transport users are
     * accepted for every business protocol type.
     */
    HTTPSSERVER(
            "HTTPS (embedded)",                             // Display
            HttpsServerExchangePoint.class.getName(),       // Class Name
            new String[] {"notLicensed"},                   // License Name
            Arrays.asList(ExchangePointUsage.APPLICATION_PICKUP,
                          ExchangePointUsage.COMMUNITY_TRADING),               // Usage
            null, // Filter Value
            new TransportUsersSupport()),                                // TransportUsers Protocols

    /**
     * Usage NONE, so it is returned by getAvailableTypesByUsage only for a NONE request.
     */
    SYNC(
            "Synchronous connection",                       // Display
            SynchronousExchangePoint.class.getName(),       // Class Name
            "notLicensed",                                  // License Name
            Arrays.asList(ExchangePointUsage.NONE)),                           // Usage

    /**
     * ASYNCJMS and JMS share the "transportJms" key, so licensing either one comes down to the
     * same key string.
     */
    ASYNCJMS(
            "JMS (listener)",                               // Display
            AsynchronousJmsExchangePoint.class.getName(),   // Class Name
            "transportJms",                                 // License Name
            Arrays.asList(ExchangePointUsage.APPLICATION_PICKUP,
                          ExchangePointUsage.COMMUNITY_TRADING)),                   // Usage

    JMS(
            "JMS",                                          // Display
            JmsExchangePoint.class.getName(),               // Class Name
            "transportJms",                                 // License Name
            Arrays.asList(ExchangePointUsage.APPLICATION_DELIVERY,
                          ExchangePointUsage.APPLICATION_PICKUP,
                          ExchangePointUsage.COMMUNITY_TRADING,
                          ExchangePointUsage.PARTNER_TRADING)),                // Usage

    /**
     * The four MLLP constants share one key. The client forms list delivery and partner trading,
     * while the embedded forms list pickup and community trading.
     */
    MLLP(
            "MLLP",                                         // Display
            MllpExchangePoint.class.getName(),              // Class Name
            "transportMllp",                                // License Name
            Arrays.asList(ExchangePointUsage.APPLICATION_DELIVERY,
                          ExchangePointUsage.PARTNER_TRADING)),                // Usage

    MLLPSERVER(
            "MLLP (embedded)",                                  // Display
            MllpServerExchangePoint.class.getName(),            // Class Name
            "transportMllp",                                    // License Name
            Arrays.asList(ExchangePointUsage.APPLICATION_PICKUP,
                          ExchangePointUsage.COMMUNITY_TRADING)),                  // Usage

    MLLP_TLS(
            "MLLP TLS",                                     // Display
            MllpTlsExchangePoint.class.getName(),           // Class Name
            "transportMllp",                                // License Name
            Arrays.asList(ExchangePointUsage.APPLICATION_DELIVERY,
                          ExchangePointUsage.PARTNER_TRADING)),                // Usage

    MLLP_TLS_SERVER(
            "MLLP TLS (embedded)",                                  // Display
            MllpTlsServerExchangePoint.class.getName(),             // Class Name
            "transportMllp",                                        // License Name
            Arrays.asList(ExchangePointUsage.APPLICATION_PICKUP,
                          ExchangePointUsage.COMMUNITY_TRADING)),                      // Usage

    /**
     * These entries omit the trailing labels, but the arguments follow the same order as the
     * others: display, class name, license, usages.
     */
    MQSERIES(
            "IBM MQSeries",
            MQSeriesExchangePoint.class.getName(),
            "transportMQSeries",
            Arrays.asList(ExchangePointUsage.APPLICATION_DELIVERY,
                          ExchangePointUsage.APPLICATION_PICKUP,
                          ExchangePointUsage.COMMUNITY_TRADING,
                          ExchangePointUsage.PARTNER_TRADING)),

    MQSERIES_SSL(
            "IBM MQSeries SSL",
            MQSeriesSslExchangePoint.class.getName(),
            "transportMQSeries",
            Arrays.asList(ExchangePointUsage.APPLICATION_DELIVERY,
                          ExchangePointUsage.APPLICATION_PICKUP,
                          ExchangePointUsage.COMMUNITY_TRADING,
                          ExchangePointUsage.PARTNER_TRADING)),

    /**
     * The name OFTP maps to the TCP client class. Ten constants share the
     * "messageProtocolOdetteFTP" key. The client forms list only PARTNER_TRADING and the polling
     * and embedded forms only COMMUNITY_TRADING, and each keeps its own name as its filter value.
     */
    OFTP(
            "OFTP",                                          // Display
            OftpTcpExchangePoint.class.getName(),            // Class Name
            "messageProtocolOdetteFTP",                                   // License Name
            Arrays.asList(ExchangePointUsage.PARTNER_TRADING)),                 // Usage

    OFTP_ISDN(
            "OFTP X.25 over ISDN",                          // Display
            OftpIsdnExchangePoint.class.getName(),          // Class Name
            "messageProtocolOdetteFTP",                                   // License Name
            Arrays.asList(ExchangePointUsage.PARTNER_TRADING)),                // Usage

    OFTP_ISDN_SERVER(
            "OFTP X.25 over ISDN (embedded)",               // Display
            OftpIsdnServerExchangePoint.class.getName(),    // Class Name
            "messageProtocolOdetteFTP",                                   // License Name
            Arrays.asList(ExchangePointUsage.COMMUNITY_TRADING)),              // Usage

    OFTP_POLLING(
            "OFTP (polling)",                               // Display
            OftpPollingExchangePoint.class.getName(),       // Class Name
            "messageProtocolOdetteFTP",                                   // License Name
            Arrays.asList(ExchangePointUsage.COMMUNITY_TRADING)),              // Usage

    OFTP_SERVER(
            "OFTP (embedded)",                              // Display
            OftpTcpServerExchangePoint.class.getName(),     // Class Name
            "messageProtocolOdetteFTP",                                   // License Name
            Arrays.asList(ExchangePointUsage.COMMUNITY_TRADING)),              // Usage

    OFTP_SHARED(
            "OFTP (shared)",                                // Display
            OftpSharedExchangePoint.class.getName(),        // Class Name
            "messageProtocolOdetteFTP",                                   // License Name
            Arrays.asList(ExchangePointUsage.PARTNER_TRADING)),                // Usage

    OFTP_TLS(
            "OFTP TLS",                                     // Display
            OftpTLSExchangePoint.class.getName(),           // Class Name
            "messageProtocolOdetteFTP",                                   // License Name
            Arrays.asList(ExchangePointUsage.PARTNER_TRADING)),                // Usage

    OFTP_TLS_SERVER(
            "OFTP TLS (embedded)",                          // Display
            OftpTLSServerExchangePoint.class.getName(),     // Class Name
            "messageProtocolOdetteFTP",                                   // License Name
            Arrays.asList(ExchangePointUsage.COMMUNITY_TRADING)),              // Usage

    OFTP_X25(
            "OFTP X.25",                                    // Display
            OftpX25ExchangePoint.class.getName(),           // Class Name
            "messageProtocolOdetteFTP",                                   // License Name
            Arrays.asList(ExchangePointUsage.PARTNER_TRADING)),                // Usage

    OFTP_X25_SERVER(
            "OFTP X.25 (embedded)",                         // Display
            OftpX25ServerExchangePoint.class.getName(),     // Class Name
            "messageProtocolOdetteFTP",                                   // License Name
            Arrays.asList(ExchangePointUsage.COMMUNITY_TRADING)), // Usage

    /**
     * Six PeSIT constants share the "synchronyTransfer" key. The client forms list delivery and
     * partner trading, while the polling and embedded forms list pickup and community trading.
     */
    PESIT(
            "PeSIT",                                        // Display
            PesitExchangePoint.class.getName(),             // Class Name
            "synchronyTransfer",                            // License Name
            Arrays.asList(ExchangePointUsage.APPLICATION_DELIVERY,
                          ExchangePointUsage.PARTNER_TRADING)),                // Usage

    PESIT_POLLING(
            "PeSIT (polling)",                              // Display
            PesitPollingExchangePoint.class.getName(),      // Class Name
            "synchronyTransfer",                            // License Name
            Arrays.asList(ExchangePointUsage.APPLICATION_PICKUP,
                          ExchangePointUsage.COMMUNITY_TRADING)),              // Usage

    PESIT_SERVER(
            "PeSIT (embedded)",                             // Display
            PesitServerExchangePoint.class.getName(),       // Class Name
            "synchronyTransfer",                            // License Name
            Arrays.asList(ExchangePointUsage.APPLICATION_PICKUP,
                          ExchangePointUsage.COMMUNITY_TRADING)),              // Usage

    PESIT_TLS(
            "PeSIT TLS",                                    // Display
            PesitTLSExchangePoint.class.getName(),          // Class Name
            "synchronyTransfer",                            // License Name
            Arrays.asList(ExchangePointUsage.APPLICATION_DELIVERY,
                          ExchangePointUsage.PARTNER_TRADING)),                // Usage

    PESIT_TLS_POLLING(
            "PeSIT TLS (polling)",                          // Display
            PesitTLSPollingExchangePoint.class.getName(),   // Class Name
            "synchronyTransfer",                                   // License Name
            Arrays.asList(ExchangePointUsage.APPLICATION_PICKUP,
                          ExchangePointUsage.COMMUNITY_TRADING)),              // Usage

    PESIT_TLS_SERVER(
            "PeSIT TLS (embedded)",                         // Display
            PesitTLSServerExchangePoint.class.getName(),    // Class Name
            "synchronyTransfer",                            // License Name
            Arrays.asList(ExchangePointUsage.APPLICATION_PICKUP,
                          ExchangePointUsage.COMMUNITY_TRADING)),              // Usage

    /**
     * Each pluggable constant keeps its own name as its filter value, so PLUGGABLE and
     * PLUGGABLE_SERVER resolve to one class name each in getClassNames.
     */
    PLUGGABLE(
            "Pluggable",                                    // Display
            PluggableExchangePoint.class.getName(),         // Class Name
            "notLicensed",                                  // License Name
            Arrays.asList(ExchangePointUsage.APPLICATION_DELIVERY,
                          ExchangePointUsage.COMMUNITY_TRADING,
                          ExchangePointUsage.PARTNER_TRADING)),                // Usage

    PLUGGABLE_SERVER(
            "Pluggable server",                             // Display
            PluggableServerExchangePoint.class.getName(),   // Class Name
            "notLicensed",                                  // License Name
            Arrays.asList(ExchangePointUsage.APPLICATION_PICKUP,
                          ExchangePointUsage.COMMUNITY_TRADING)),              // Usage

    /**
     * Offered only for COMMUNITY_TRADING.
     */
    POP(
            "POP",                                          // Display
            PopExchangePoint.class.getName(),               // Class Name
            "notLicensed",                                  // License Name
            Arrays.asList(ExchangePointUsage.COMMUNITY_TRADING)),              // Usage

    SFTP(
            "SFTP",                                         // Display
            SftpExchangePoint.class.getName(),              // Class Name
            "notLicensed",                                  // License Name
            Arrays.asList(ExchangePointUsage.APPLICATION_DELIVERY,
                          ExchangePointUsage.APPLICATION_PICKUP,
                          ExchangePointUsage.COMMUNITY_TRADING,
                          ExchangePointUsage.PARTNER_TRADING)),                // Usage

    /**
     * Like FTP_BUNDLED_SERVER, its usage is NONE only, so it surfaces in getAvailableTypesByUsage
     * only for a NONE request.
     */
    SFTP_BUNDLED_SERVER(
            "Bundled SFTP server",                             // Display
            SftpBundledServerExchangePoint.class.getName(),    // Class Name
            "notLicensed",                                  // License Name
            Arrays.asList(ExchangePointUsage.NONE)),                           // Usage

    /**
     * Same six-argument shape as FTP_EMBEDDED_SERVER: the filter value is the constant name, and
     * transport users are accepted for any business protocol.
     */
    SFTP_EMBEDDED_SERVER(
            "SFTP (embedded)",                              // Display
            SftpEmbeddedServerExchangePoint.class.getName(),// Class Name
            new String[] {"notLicensed"},                   // License Name
            Arrays.asList(ExchangePointUsage.APPLICATION_DELIVERY,
                          ExchangePointUsage.APPLICATION_PICKUP,
                          ExchangePointUsage.COMMUNITY_TRADING,
                          ExchangePointUsage.PARTNER_TRADING),                 // Usage
            null,  // Filter Value
            new TransportUsersSupport()),            // TransportUsers Protocols

    /**
     * Offered for trading only, while SMTPSERVER is limited to COMMUNITY_TRADING.
     */
    SMTP(
            "SMTP",                                         // Display
            SmtpExchangePoint.class.getName(),              // Class Name
            "notLicensed",                                  // License Name
            Arrays.asList(ExchangePointUsage.COMMUNITY_TRADING,
                          ExchangePointUsage.PARTNER_TRADING)),                // Usage

    /**
     * Transport users are unrestricted here. Because supportsTransportUsers checks only for a
     * non-null TransportUsersSupport, null yields true.
     */
    SMTPSERVER(
            "SMTP (embedded)",                              // Display
            SmtpServerExchangePoint.class.getName(),        // Class Name
            new String[] {"notLicensed"},                   // License Name
            Arrays.asList(ExchangePointUsage.COMMUNITY_TRADING),               // Usage
            null,                                           // Filter Value
            new TransportUsersSupport()),                   // TransportUsers Protocols

    /**
     * WEBDAV uses the single-string constructor. WEBDAVSERVER below wraps the same key in an array
     * because the six-argument form takes only arrays.
     */
    WEBDAV(
            "WebDAV",                                       // Display
            WebDAVExchangePoint.class.getName(),            // Class Name
            "transportWebDAV",                              // License Name
            Arrays.asList(ExchangePointUsage.PARTNER_TRADING)),                // Usage

    WEBDAVSERVER(
            "WebDAV (embedded)",                            // Display
            WebDAVServerExchangePoint.class.getName(),      // Class Name
            new String[] {"transportWebDAV"},               // License Name
            Arrays.asList(ExchangePointUsage.COMMUNITY_TRADING),               // Usage
            null,                                           // Filter Value
            new TransportUsersSupport()),                   // TransportUsers Protocols

    WEBTRADER(
            "WebTrader inbox",                              // Display
            WebTraderExchangePoint.class.getName(),         // Class Name
            "webtrader",                                    // License Name
            Arrays.asList(ExchangePointUsage.PARTNER_TRADING)),                // Usage

    /**
     * X420 and X420_SUBSYSTEM share both the label "X.420" and a license key but keep distinct
     * filter values, so getClassNames keeps them apart.
     */
    X420(
            "X.420",                                    // Display
            X420ExchangePoint.class.getName(),          // Class Name
            "messageProtocolX420",                      // License Name
            Arrays.asList(ExchangePointUsage.PARTNER_TRADING)),            // Usage

    X420_SUBSYSTEM(
            "X.420",                                    // Display
            X420SubsystemExchangePoint.class.getName(), // Class Name
            "messageProtocolX420",                      // License Name
            Arrays.asList(ExchangePointUsage.COMMUNITY_TRADING)),          // Usage

    /**
     * X435 and X435_SUBSYSTEM repeat the X420 pattern: the same label and key, separate filter
     * values.
     */
    X435(
            "X.435",                                     // Display
            X435ExchangePoint.class.getName(),           // Class Name
            "messageProtocolX435",                       // License Name
            Arrays.asList(ExchangePointUsage.PARTNER_TRADING)),             // Usage

    X435_SUBSYSTEM(
            "X.435",                                          // Display
            X435SubsystemExchangePoint.class.getName(),       // Class Name
            "messageProtocolX435",                            // License Name
            Arrays.asList(ExchangePointUsage.COMMUNITY_TRADING)),                // Usage

    /**
     * Offered only for APPLICATION_PICKUP, while XIB also covers delivery.
     */
    ASYNCXIB(
            "Integrator (listener)",                               // Display
            AsynchronousXibExchangePoint.class.getName(),    // Class Name
            "notLicensed",                                  // License Name
            Arrays.asList(ExchangePointUsage.APPLICATION_PICKUP)),             // Usage


    /**
     * The last constant. The semicolon after it ends the constant list, which the enum syntax
     * requires before the fields and methods.
     */
    XIB(
            "Integrator",                                    // Display
            XibExchangePoint.class.getName(),              // Class Name
            "notLicensed",                                   // License Name
            Arrays.asList(ExchangePointUsage.APPLICATION_DELIVERY,
                          ExchangePointUsage.APPLICATION_PICKUP)); // Usage

    /**
     * The label returned by getTypeForDisplay. It is not unique, since HTTP and AS4_HTTP, HTTPS
     * and AS4_HTTPS, and the X.420 and X.435 pairs share labels, so it cannot be used to look a
     * constant back up.
     */
    private final String displayString;

    /**
     * Class name of the exchange point implementation.
     */
    private final String className;

    /**
     * This is the set of license items which need to be in place for an
     * exchangepoint to be shown (usually just 1).
     */
    private final String[] licenseKey;

    /**
     * The trader UI filters on values found in the database; however, due to multiple EPs sharing the same entity, an explicit value may be required
     */
    private final String filterValue;

    /**
     * Usages in which this exchange point type is available.
     */
    private final Collection<ExchangePointUsage> usages;

    /**
     * Transport user support. Null means not supported; otherwise supported for all business protocols
     * when no restriction list is given, or only for the listed business protocol types.
     */
    private final TransportUsersSupport transportUsersSupport;


    /**
     * Categories matched with Collection.contains in getAvailableTypesByUsage. A constant whose
     * list holds only NONE never matches a request for any of the other four values.
     */
    public static enum ExchangePointUsage {
        APPLICATION_DELIVERY,
        APPLICATION_PICKUP,
        COMMUNITY_TRADING,
        PARTNER_TRADING,
        NONE,
    }

    /**
     * Carries the optional protocol-type restriction read by supportsTransportUsers, where a null
     * list means no restriction. A constant with no instance at all has no transport-user support.
     */
    private static final class TransportUsersSupport {

        /**
         * Either null, meaning every protocol type is allowed, or a fixed-size list from
         * Arrays.asList that is searched with contains.
         */
        private final List<String> restrictedBusinessProtocolTypes;
        /**
         * Java resolves new TransportUsersSupport() to this constructor rather than the varargs
         * one, because overload resolution tries non-varargs candidates first. An empty argument
         * list therefore yields a null list, which means unrestricted, never an empty list, which
         * would reject every protocol.
         */
        public TransportUsersSupport() {
            restrictedBusinessProtocolTypes = null;
        }
        /**
         * Arrays.asList gives a fixed-size list, which is enough because the restriction list is
         * only read through contains.
         */
        public TransportUsersSupport(String... restrictedBusinessProtocolTypes) {
            this.restrictedBusinessProtocolTypes = Arrays.asList(restrictedBusinessProtocolTypes);
        }
    }

    /**
     * For a single license key, this wraps it into a one-element array so that licenseKey is an
     * array here too. It then continues through the array constructor below.
     */
    private ExchangePointType(String displayString,
                              String className,
                              String licenseName,
                              Collection<ExchangePointUsage> usage) {
        this(displayString, className, new String[] {licenseName}, usage);
    }

    /**
     * Passes null as a fifth argument. The only five-parameter constructor is the one taking a
     * String filterValue, so both filterValue and transportUsersSupport end up null.
     */
    private ExchangePointType(String displayString,
                              String className,
                              String[] licenseKeys,
                              Collection<ExchangePointUsage> usage) {
        this(displayString, className, licenseKeys, usage, null);
    }

    /**
     * The only constructor that assigns fields; all the others delegate to it. No argument is
     * checked: a null filterValue is later read as the constant name, while a null usage
     * collection would make getAvailableTypesByUsage throw NullPointerException when that type is
     * reached.
     */
    private ExchangePointType(String displayString,
                              String className,
                              String[] licenseKeys,
                              Collection<ExchangePointUsage> usage,
                              String filterValue,
                              TransportUsersSupport transportUsersSupport) {
        this.displayString = displayString;
        this.className = className;
        this.filterValue = filterValue;
        this.licenseKey = licenseKeys;
        this.usages = usage;
        this.transportUsersSupport = transportUsersSupport;
    }

    /**
     * Used by AS4_HTTP and AS4_HTTPS to set a filter value without transport-user support. It
     * passes null for that last argument.
     */
    private ExchangePointType(String displayString,
                              String className,
                              String[] licenseKeys,
                              Collection<ExchangePointUsage> usage,
                              String filterValue) {
        this(displayString, className, licenseKeys, usage, filterValue, null);
    }



    /**
     * Falls back to name() when no explicit value was given; for example, FTP yields "FTP" and
     * AS4_HTTPS yields "HTTPS". This is the value compared in getClassNames and collected in
     * getLicensedTypes.
     */
    private String getFilterValue() {
        return filterValue==null ? name() : filterValue;
    }

    /**
     * Returns display type string for value in database.
     *
     * @param type database type value
     * @return display value
     */
    public static String getTypeForDisplay(String type) {
        // valueOf matches constant names exactly. It throws IllegalArgumentException for an
        // unknown string and NullPointerException for null. For example, "X435_SUBSYSTEM" gives
        // "X.435", the same label X435 returns.
        return ExchangePointType.valueOf(type).getTypeForDisplay();
    }

    /**
     * Returns EP class names that correspond to database type
     *
     * @param type database type value
     * @return class names
     */
    public static Set<String> getClassNames(String type) {
        // The constant is resolved only to get its filter value; the loop below gathers every
        // constant that shares it.
        ExchangePointType epType = ExchangePointType.valueOf(type);
        // A HashSet, so the returned names have no defined order.
        Set<String> classNames = new HashSet<>();

        // Scans every constant. A type with a unique filter value returns a one-element set, while
        // "HTTPS" or "AS4_HTTPS" returns the class names of both HTTPS and AS4_HTTPS.
        for (ExchangePointType exchangePointType : ExchangePointType.values()) {
            if (exchangePointType.getFilterValue().equals(epType.getFilterValue())) {
                classNames.add(exchangePointType.className);
            }
        }

        return classNames;
    }

    /**
     * The instance form used by the static overload. It returns the label as stored, including
     * labels shared with other constants.
     */
    public String getTypeForDisplay() {
        return displayString;
    }

    /**
     * Returns if license is present for given exchange point type.
     *
     * @param epType exchange point type to check
     * @return true if license present or not needed.
     */
    public static boolean isLicensed(ExchangePointType epType) {
        // Passes the constant's whole license array in one call and fetches the manager on each
        // call. How several keys, such as B2Bi's seven, are combined, and how the "notLicensed"
        // entries are answered, is decided by the license manager.
        return LicenseManager.getInstance().isProtocolLicensed(epType.licenseKey);
    }

    /**
     * Returns whether transport users are supported.
     * Without a business protocol: true if transport users are supported at all.
     * With a business protocol: true if supported for all protocols or for the protocol's type.
     *
     * @param businessProtocol business protocol, may be null
     * @return true if transport users are supported
     */
    public boolean supportsTransportUsers(BusinessProtocol businessProtocol) {
        // A null protocol only asks whether support exists at all. With a protocol, a null
        // restriction list allows every type; otherwise the type must be in the list. For example,
        // HTTPSERVER with type "AS4" has support present and a non-null list containing "AS4", so
        // it returns true, while HTTP has no support object and returns false for any protocol.
        if (businessProtocol==null)
            return transportUsersSupport!=null;
        else
            return transportUsersSupport!=null && (transportUsersSupport.restrictedBusinessProtocolTypes==null || transportUsersSupport.restrictedBusinessProtocolTypes.contains(businessProtocol.getType()));
    }

    /**
     * Returns filter values of licensed exchange point types.
     *
     * @return licensed type values
     */
    public static Collection<String> getLicensedTypes() {
        // Collects filter values, not names, into a set. If AS4_HTTP and HTTP are both licensed,
        // the result holds a single "HTTP", and a licensed AS4_HTTP alone still adds "HTTP".
        Collection<String> results = new HashSet<String>();

        for (ExchangePointType type : ExchangePointType.values()) {
            // Makes one license check per constant on every call; nothing is cached here, so
            // results follow the license manager's current answers.
            if (ExchangePointType.isLicensed(type)) {
                results.add(type.getFilterValue());
            }
        }

        return results;
    }

    /**
     * Returns database entity values for types accessible based on usage and licensing.
     *
     * @param usage usage
     * @return type values
     */
    public static Collection<String> getAvailableTypesByUsage(ExchangePointUsage usage) {
        // Starts from licensed filter values, so an unlicensed type never appears, whatever its
        // usages.
        Collection<String> licensedTypes = getLicensedTypes();
        Collection<String> results = new HashSet<>();

        for (String type : licensedTypes) {
            // valueOf turns the filter value back into the constant with that name. This works
            // because every filter value is either a constant name or "HTTP"/"HTTPS", which are
            // also names. Usages are therefore read from the named constant: "HTTP" contributed by
            // AS4_HTTP is checked against HTTP's usage list.
            if(ExchangePointType.valueOf(type).usages.contains(usage)) {
                results.add(type);
            }
        }

        // Returns filter values, not class names. The set is empty when nothing licensed lists the
        // requested usage.
        return results;

    }
}
