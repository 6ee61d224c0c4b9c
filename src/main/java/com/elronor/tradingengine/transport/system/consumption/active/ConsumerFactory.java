/*
 * Builds the Consumer that matches a given exchange point, with the consumer class chosen by the
 * exchange point's concrete type. A static entry point creates a fresh visitor and passes it to
 * the exchange point's accept method. In the visitor pattern, accept calls back the visit method
 * for the point's type. That method either stores a newly built consumer in the visitor's only
 * field or throws. The entry point then reads the field back and returns it. Checked visit
 * failures come out as TransportException, while refused types come out as unchecked
 * IllegalArgumentException. A visit that returns normally but leaves the field null ends in
 * IllegalStateException.
 */
package com.elronor.tradingengine.transport.system.consumption.active;

import com.elronor.collaboration.VisitException;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointVisitor;
import com.elronor.collaboration.transport.api.ApiExchangePoint;
import com.elronor.collaboration.transport.api.ApiServerExchangePoint;
import com.elronor.collaboration.transport.api.SecureApiExchangePoint;
import com.elronor.collaboration.transport.b2bi.B2BiExchangePoint;
import com.elronor.collaboration.transport.b2bi.B2BiServerExchangePoint;
import com.elronor.collaboration.transport.ebics.EbicsLocalExchangePoint;
import com.elronor.collaboration.transport.ebics.EbicsPollingExchangePoint;
import com.elronor.collaboration.transport.filesystem.FileSystemExchangePoint;
import com.elronor.collaboration.transport.ftp.FtpExchangePoint;
import com.elronor.collaboration.transport.ftp.server.bundled.FtpBundledServerExchangePoint;
import com.elronor.collaboration.transport.ftp.server.embedded.FtpEmbeddedServerExchangePoint;
import com.elronor.collaboration.transport.http.AS4HttpExchangePoint;
import com.elronor.collaboration.transport.http.AS4HttpsExchangePoint;
import com.elronor.collaboration.transport.http.AS4PollingExchangePoint;
import com.elronor.collaboration.transport.http.HttpExchangePoint;
import com.elronor.collaboration.transport.http.HttpServerExchangePoint;
import com.elronor.collaboration.transport.http.HttpsExchangePoint;
import com.elronor.collaboration.transport.http.HttpsServerExchangePoint;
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
import com.elronor.collaboration.transport.x400.X400ExchangePoint;
import com.elronor.collaboration.transport.x400.X400SubsystemExchangePoint;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.system.consumption.active.consumers.AS4PollingConsumer;
import com.elronor.tradingengine.transport.system.consumption.active.consumers.Consumer;
import com.elronor.tradingengine.transport.system.consumption.active.consumers.EbicsPollingConsumer;
import com.elronor.tradingengine.transport.system.consumption.active.consumers.FileSystemConsumer;
import com.elronor.tradingengine.transport.system.consumption.active.consumers.FtpConsumer;
import com.elronor.tradingengine.transport.system.consumption.active.consumers.HttpConsumer;
import com.elronor.tradingengine.transport.system.consumption.active.consumers.JmsConsumer;
import com.elronor.tradingengine.transport.system.consumption.active.consumers.MQSeriesConsumer;
import com.elronor.tradingengine.transport.system.consumption.active.consumers.OftpPollingConsumer;
import com.elronor.tradingengine.transport.system.consumption.active.consumers.PesitPollingConsumer;
import com.elronor.tradingengine.transport.system.consumption.active.consumers.PluggableConsumer;
import com.elronor.tradingengine.transport.system.consumption.active.consumers.PopConsumer;
import com.elronor.tradingengine.transport.system.consumption.active.consumers.SftpConsumer;
import com.elronor.tradingengine.transport.system.consumption.active.consumers.WebDAVConsumer;
import com.elronor.tradingengine.transport.system.consumption.active.consumers.X400Consumer;
import com.elronor.xibconnector.exchangepoint.AsynchronousXibExchangePoint;
import com.elronor.xibconnector.exchangepoint.XibConsumer;
import com.elronor.xibconnector.exchangepoint.XibExchangePoint;

import org.apache.log4j.Logger;

/**
 * ConsumerFactory generates a consumer from an exchange point.
 */
public class ConsumerFactory
{
    /**
     * Static, so the factory method and the nested visitor share it. The category is a literal
     * string equal to this class's full name, not taken from the class object, so moving or
     * renaming the class does not change the log category.
     */
    private static Logger logger =
            Logger.getLogger("com.elronor.tradingengine.transport."
                    + "system.consumption.active.ConsumerFactory");

    /**
     * The get method for the FactoryClass returns a new instance
     * of the child class defined by the exchange point passed into this
     * method.
     * @param exchangePoint The ExchangePoint to access a transport client from.
     * @return The transport client associated with the passed in exchange point.
     * @throws TransportException if a consumer cannot be created.
     */
    public static Consumer getConsumer(ExchangePoint exchangePoint)
            throws TransportException
    {
        // Only VisitException is caught here. The IllegalArgumentException and
        // IllegalStateException thrown by the visitor are unchecked, so they pass straight through
        // to the caller without becoming TransportException.
        try
        {
            // Each call gets a new visitor, so the stored consumer is never shared between calls
            // or threads. A failed visit also cannot leave behind a consumer built for an earlier
            // exchange point.
            ConsumerFactory.Visitor visitor = new ConsumerFactory.Visitor();
            // Double dispatch happens here: accept selects the visit method for the point's
            // runtime type, and that method fills the visitor's field. A null exchangePoint fails
            // here with NullPointerException before any visit method runs.
            exchangePoint.accept(visitor);
            // Reached only when the visit returned normally. After the API and secure API visits
            // the field is still null, so this call throws IllegalStateException instead of
            // returning a consumer.
            return visitor.getConsumer();
        }
        catch (VisitException e)
        {
            // The caught VisitException often already wraps a TransportException from a consumer
            // constructor. The cause chain then reads TransportException, VisitException,
            // TransportException, with the original detail two causes deep.
            throw new TransportException(e);
        }
    }

    /** Constructor is private because all methods are static. */
    private ConsumerFactory() { }

    /** Visitor that creates the consumer for the visited exchange point. */
    static class Visitor implements ExchangePointVisitor
    {
        /**
         * Assigned by at most one visit method, because the factory makes one accept call per
         * visitor. It stays null until then, and the two API visit methods assign null explicitly.
         */
        private Consumer consumer;

        /**
         * Called once by the factory after accept returns. Calling it before a successful visit
         * throws rather than handing back null.
         */
        public Consumer getConsumer()
        {
            // Null covers both a visitor that was never visited and one that visited an API
            // exchange point, whose visit methods assign null.
            if (consumer == null)
            {
                // Example: visiting an ApiExchangePoint logs at debug, sets the field to null and
                // returns normally. The factory then reaches this throw, and the caller gets
                // IllegalStateException, not TransportException.
                throw new IllegalStateException(
                        "The transportClientWrapper is null");
            }

            // The null check above guarantees this is non-null, so the factory never returns a
            // null consumer.
            return consumer;
        }

        /**
         * @see ExchangePointVisitor#visitApiExchangePoint(ApiExchangePoint)
         */
        public void visitApiExchangePoint(ApiExchangePoint exchangePoint)
                throws VisitException
        {
            logger.debug(
                    "Creating ApiClientWrapper for " + exchangePoint.toString());

            // Assigning null instead of throwing lets the visit return normally. The missing
            // consumer is reported later, when getConsumer finds the field empty.
            consumer = null;
        }

        /**
         * @see ExchangePointVisitor#visitSecureApiExchangePoint(SecureApiExchangePoint)
         */
        public void visitSecureApiExchangePoint(SecureApiExchangePoint exchangePoint)
                throws VisitException
        {
            logger.debug(
                    "Creating SecureApiClientWrapper for " + exchangePoint.toString());

            // Same outcome as the plain API point: the field is null after the visit, and
            // getConsumer throws IllegalStateException.
            consumer = null;
        }

        /**
         * Not implemented for visiting the Api Server.
         *
         * @see ExchangePointVisitor
         *
         * @param exchangePoint The {@link ApiServerExchangePoint} to visit.
         * @throws VisitException a visit exception.
         */
        public void visitApiServerExchangePoint(ApiServerExchangePoint exchangePoint)
                throws VisitException
        {
            // Logged at error before throwing because the unchecked IllegalArgumentException
            // leaves getConsumer without being converted. A caller that catches only
            // TransportException will not see it.
            logger.error("Transport clients are not required for the Api Server");
            // Server-side API points get no consumer. The field stays unset, and the exception
            // ends the lookup before getConsumer is reached.
            throw new IllegalArgumentException(
                    "Transport clients are not required for the Api Server");
        }

        /**
         * @see ExchangePointVisitor#visitHttpExchangePoint(HttpExchangePoint)
         */
        public void visitHttpExchangePoint(HttpExchangePoint exchangePoint)
                throws VisitException
        {
            logger.debug(
                    "Creating HttpConsumer for " + exchangePoint.toString());
            // The try covers only the constructor, the one step here that can raise
            // TransportException.
            try
            {
                // The constructor may fail with TransportException. This method declares only
                // VisitException, so the failure has to be re-wrapped below to leave the visit.
                consumer = new HttpConsumer(exchangePoint);
            }
            catch (TransportException e)
            {
                // The constructor's exception becomes the cause with no added message. getConsumer
                // wraps it again in TransportException.
                throw new VisitException(e);
            }
        }

        /**
         * @see ExchangePointVisitor#visitHttpsExchangePoint(HttpsExchangePoint)
         */
        public void visitHttpsExchangePoint(HttpsExchangePoint exchangePoint)
                throws VisitException
        {
            logger.debug(
                    "Creating HttpsConsumer for " + exchangePoint.toString());
            try
            {
                // HTTPS reuses the HttpConsumer class, so HttpConsumer's constructor must accept
                // an HttpsExchangePoint. The plain and secure HTTP client points therefore share
                // one consumer implementation.
                consumer = new HttpConsumer(exchangePoint);
            }
            catch (TransportException e)
            {
                // Wrapped exactly like the plain HTTP case, so callers cannot tell an HTTP failure
                // from an HTTPS failure by exception type.
                throw new VisitException(e);
            }
        }

        /**
         * Not implemented for visiting the embedded HTTP server.
         *
         * @see ExchangePointVisitor
         *
         * @param exchangePoint The {@link HttpServerExchangePoint} to visit.
         * @throws VisitException a visit exception.
         */
        public void visitHttpServerExchangePoint(HttpServerExchangePoint exchangePoint)
                throws VisitException
        {
            // The embedded HTTP server point is refused. Only the HTTP and HTTPS client points
            // produce a consumer.
            logger.error("Transport clients are not required for the embedded HTTP server");
            // Unchecked, so getConsumer lets this through unchanged to its caller.
            throw new IllegalArgumentException(
                    "Transport clients are not required for the embedded HTTP server");
        }

        /**
         * Not implemented for visiting the embedded HTTPS server.
         *
         * @see ExchangePointVisitor
         *
         * @param exchangePoint The {@link HttpsServerExchangePoint} to visit.
         * @throws VisitException a visit exception.
         */
        public void visitHttpsServerExchangePoint(HttpsServerExchangePoint exchangePoint)
                throws VisitException
        {
            // Refused in the same way as the plain embedded HTTP server.
            logger.error("Transport clients are not required for the embedded HTTPS server");
            throw new IllegalArgumentException(
                    "Transport clients are not required for the embedded HTTPS server");
        }

        /**
        * Not implemented for visiting the embedded FTP server.
        *
        * @see ExchangePointVisitor
        *
        * @param exchangePoint The {@link FtpEmbeddedServerExchangePoint} to visit.
        * @throws VisitException a visit exception.
         */
        public void visitFtpEmbeddedServerExchangePoint(FtpEmbeddedServerExchangePoint exchangePoint)
                throws VisitException
        {
            // FTP server points, embedded or bundled, are refused. Only FtpExchangePoint builds an
            // FtpConsumer below.
            logger.error("Transport clients are not required for the embedded FTP server");
            throw new IllegalArgumentException(
                    "Transport clients are not required for the embedded FTP server");
        }

        /**
         * Not implemented for visiting the bundled FTP server.
         *
         * @see ExchangePointVisitor
         *
         * @param exchangePoint The {@link com.elronor.collaboration.transport.ftp.server.bundled.FtpBundledServerExchangePoint}
         *                      to visit.
         * @throws VisitException a visit exception.
         */
        public void visitFtpBundledServerExchangePoint(FtpBundledServerExchangePoint exchangePoint)
                throws VisitException
        {
            // The bundled FTP server is refused in the same way as the embedded one, and nothing
            // is assigned to the field.
            logger.error("Transport clients are not required for the bundled FTP server");
            throw new IllegalArgumentException(
                    "Transport clients are not required for the bundled FTP server");
        }

        /**
         * Not implemented for visiting the embedded SFTP server.
         *
         * @see ExchangePointVisitor
         *
         * @param exchangePoint The {@link SftpEmbeddedServerExchangePoint}
         *                      to visit.
         * @throws VisitException a visit exception.
         */
        public void visitSftpEmbeddedServerExchangePoint(SftpEmbeddedServerExchangePoint exchangePoint)
                throws VisitException
        {
            // SFTP server points, embedded or bundled, are refused. Only SftpExchangePoint builds
            // a consumer below.
            logger.error("Transport clients are not required for the embedded SFTP server");
            throw new IllegalArgumentException(
                    "Transport clients are not required for the embedded SFTP server");
        }

        /**
         * Not implemented for visiting the bundled SFTP server.
         *
         * @see ExchangePointVisitor
         *
         * @param exchangePoint The {@link SftpBundledServerExchangePoint} to visit.
         * @throws VisitException a visit exception.
         */
        public void visitSftpBundledServerExchangePoint(SftpBundledServerExchangePoint exchangePoint)
                throws VisitException
        {
            // Refused in the same way as the embedded SFTP server.
            logger.error("Transport clients are not required for the bundled SFTP server");
            throw new IllegalArgumentException(
                    "Transport clients are not required for the bundled SFTP server");
        }

        /**
         * @see ExchangePointVisitor#visitFtpExchangePoint(FtpExchangePoint)
         */
        public void visitFtpExchangePoint(FtpExchangePoint exchangePoint)
                throws VisitException
        {
            logger.debug(
                    "Creating FtpConsumer for " + exchangePoint.toString());
            try
            {
                // Only the FTP client point reaches this. Both FTP server variants throw
                // IllegalArgumentException above.
                consumer = new FtpConsumer(exchangePoint);
            }
            catch (TransportException e)
            {
                // The TransportException is kept as the cause, and getConsumer later re-wraps it
                // as TransportException.
                throw new VisitException(e);
            }
        }

        /**
         * @see ExchangePointVisitor#visitSftpExchangePoint(SftpExchangePoint)
         */
        public void visitSftpExchangePoint(SftpExchangePoint exchangePoint)
                throws VisitException
        {
            logger.debug(
                    "Creating SftpConsumer for " + exchangePoint.toString());
            try
            {
                // Only the SFTP client point builds a consumer. The embedded and bundled SFTP
                // server points are refused above.
                consumer = new SftpConsumer(exchangePoint);
            }
            catch (TransportException e)
            {
                throw new VisitException(e);
            }
        }

        /**
         * @see ExchangePointVisitor#visitFileSystemExchangePoint(FileSystemExchangePoint)
         */
        public void visitFileSystemExchangePoint(FileSystemExchangePoint exchangePoint)
                throws VisitException
        {
            logger.debug(
                    "Creating FileSystemConsumer for " + exchangePoint.toString());
            try
            {
                // If the constructor fails, the failure reaches the factory's caller as a
                // TransportException after two rounds of wrapping.
                consumer = new FileSystemConsumer(exchangePoint);
            }
            catch (TransportException e)
            {
                throw new VisitException(e);
            }
        }

        /**
         * @see ExchangePointVisitor#visitJmsExchangePoint(JmsExchangePoint)
         */
        public void visitJmsExchangePoint(JmsExchangePoint exchangePoint)
                throws VisitException
        {
            logger.debug(
                    "Creating JmsClientWrapper for " + exchangePoint.toString());
            try
            {
                // The debug text above names a wrapper, but the object stored is a JmsConsumer
                // built from the synchronous JMS point.
                consumer = new JmsConsumer(exchangePoint);
            }
            catch (TransportException e)
            {
                // Unlike the HTTP and FTP cases, this wrap adds a fixed message, so the
                // VisitException text names JMS while the cause keeps the constructor's detail.
                throw new VisitException("Error creating JMS consumer", e);
            }
        }

        /**
         * @see ExchangePointVisitor#visitUbiquitousJmsExchangePoint(AsynchronousJmsExchangePoint)
         */
        public void visitUbiquitousJmsExchangePoint(AsynchronousJmsExchangePoint exchangePoint)
        {
            // No throws clause is declared here because only an unchecked exception leaves this
            // method. The asynchronous JMS point gets no consumer, unlike the synchronous one
            // above.
            logger.error("Transport clients are not required for the Ubiquitous JMS Exchange Point");
            throw new IllegalArgumentException(
                    "Transport clients are not required for the Ubiquitous JMS Exchange Point");
        }

        /**
         * @see ExchangePointVisitor#visitXibExchangePoint(XibExchangePoint)
         */
        public void visitXibExchangePoint(XibExchangePoint exchangePoint)
                throws VisitException
        {
            logger.debug(
                    "Creating XibConsumer for " + exchangePoint.toString());
            try
            {
                // XibConsumer comes from the connector package, not the local consumers package.
                // It can still be stored in the Consumer field, so it is assignable to Consumer.
                consumer = new XibConsumer(exchangePoint);
            }
            catch (TransportException e)
            {
                // The fixed message names the consumer being built, and the constructor's
                // TransportException stays available as the cause.
                throw new VisitException("Error creating XibConsumer", e);
            }
        }

        /**
         * @see ExchangePointVisitor#visitAsynchronousXibExchangePoint(AsynchronousXibExchangePoint)
         */
        public void visitAsynchronousXibExchangePoint(AsynchronousXibExchangePoint exchangePoint)
                throws VisitException
        {
            // Unlike the other refusals, nothing is logged before this throw. This failure is
            // visible only through the exception itself.
            throw new IllegalArgumentException(
                    "Transport clients are not required for the AsynchronousXibExchangePoint");
        }

        /**
         * @see ExchangePointVisitor
         */
        public void visitPopExchangePoint(PopExchangePoint exchangePoint)
                throws VisitException
        {
            logger.debug(
                    "Creating PopConsumer for " + exchangePoint.toString());
            try
            {
                // POP is the only mail point that yields a consumer. The SMTP client and server
                // points below are refused.
                consumer = new PopConsumer(exchangePoint);
            }
            catch (TransportException e)
            {
                // Wrapped without a message, like the HTTP, FTP and file system cases.
                throw new VisitException(e);
            }
        }

        /**
         * @see ExchangePointVisitor
         */
        public void visitSmtpExchangePoint(SmtpExchangePoint exchangePoint)
        {
            logger.error("SMTP Cannot be used for consumption");
            // The SMTP client is refused as unsupported for consumption rather than as a server.
            // It still reaches the caller as an unchecked IllegalArgumentException.
            throw new IllegalArgumentException(
                    "SMTP Cannot be used for consumption");
        }

        /**
         * @see ExchangePointVisitor
         */
        public void visitSmtpServerExchangePoint(SmtpServerExchangePoint exchangePoint)
        {
            logger.error("Transport clients are not required for the embedded SMTP server");
            // The embedded SMTP server is refused too, so neither SMTP point ever sets the field.
            throw new IllegalArgumentException(
                    "Transport clients are not required for the embedded SMTP server");
        }

        /**
         * @see ExchangePointVisitor
         */
        public void visitMQSeriesExchangePoint(MQSeriesExchangePoint exchangePoint)
                throws VisitException
        {
            logger.debug(
                    "Creating MQSeriesConsumer for " + exchangePoint.toString());

            try
            {
                // Built from the plain MQSeries point. The SSL visit below builds the same class.
                consumer = new MQSeriesConsumer(exchangePoint);
            }
            catch (TransportException e)
            {
                throw new VisitException(e);
            }
        }

        /**
         * @see ExchangePointVisitor
         */
        public void visitMQSeriesSslExchangePoint(MQSeriesSslExchangePoint exchangePoint)
                throws VisitException
        {
            logger.debug(
                    "Creating MQSeriesConsumer for " + exchangePoint.toString());

            try
            {
                // The SSL point builds the same MQSeriesConsumer class as the plain point, and the
                // debug text is identical. In logs, the two differ only in the exchange point's
                // toString output.
                consumer = new MQSeriesConsumer(exchangePoint);
            }
            catch (TransportException e)
            {
                throw new VisitException(e);
            }
        }

        /**
         * @see ExchangePointVisitor
         */
        public void visitPluggableExchangePoint(PluggableExchangePoint exchangePoint)
                throws VisitException
        {
            logger.debug(
                    "Creating PluggableConsumer for " + exchangePoint.toString());

            try
            {
                // The pluggable client point yields a consumer. The pluggable server point further
                // down is refused.
                consumer = new PluggableConsumer(exchangePoint);
            }
            catch (TransportException e)
            {
                // The message embeds e.toString(), which holds the exception's class name and
                // message, so the VisitException text is informative even where the cause is not
                // printed.
                String msg = "Error creating pluggable consumer: " + e.toString();
                // The full stack trace is logged here with a null message before wrapping. The
                // failure is therefore recorded even if a caller discards the wrapped exception.
                logger.error(null, e);
                // The cause is kept, so the factory's TransportException still leads back to the
                // constructor failure.
                throw new VisitException(msg, e);
            }
        }

        /**
         * @see ExchangePointVisitor
         */
        public void visitOftpPollingExchangePoint(OftpPollingExchangePoint exchangePoint)
                throws VisitException
        {
            logger.debug(
                    "Creating OftpPollingConsumer for " + exchangePoint.toString());

            try
            {
                // Polling is the only OFTP variant that yields a consumer. The shared, TCP, TLS,
                // X.25 and ISDN client points and all OFTP server points are refused.
                consumer = new OftpPollingConsumer(exchangePoint);
            }
            catch (TransportException e)
            {
                String msg = "Error creating OftpPollingConsumer consumer: " + e.toString();
                // The same pattern as the pluggable case: the stack trace goes to the log, and the
                // exception text goes into the message.
                logger.error(null, e);
                throw new VisitException(msg, e);
            }
        }

        /**
         * @see ExchangePointVisitor
         */
        public void visitEBICSLocalExchangePoint(EbicsLocalExchangePoint exchangePoint)
                throws VisitException
        {
            // Only the EBICS polling point below yields a consumer. The local EBICS point is
            // refused.
            logger.error("EBICS Cannot be used for consumption");
            throw new IllegalArgumentException(
                    "EBICS Cannot be used for consumption");
        }

        /**
         * @see ExchangePointVisitor
         */
        public void visitEbicsPollingExchangePoint(EbicsPollingExchangePoint exchangePoint)
                throws VisitException
        {
            logger.debug(
                    "Creating EbicsPollingConsumer for " + exchangePoint.toString());

            try
            {
                // The EBICS polling point is the one EBICS variant that reaches a constructor in
                // this visitor.
                consumer = new EbicsPollingConsumer(exchangePoint);
            }
            catch (TransportException e)
            {
                String msg = "Error creating EbicsPollingConsumer consumer: " + e.toString();
                // The trace is logged before wrapping, as in the other polling cases, so a failure
                // is recorded once here even if the caller also logs it.
                logger.error(null, e);
                throw new VisitException(msg, e);
            }
        }

        /**
         * @see ExchangePointVisitor#visitOftpSharedExchangePoint(OftpSharedExchangePoint)
         */
        public void visitOftpSharedExchangePoint(OftpSharedExchangePoint oftpSharedEx)
            throws VisitException
        {
            // Although declared to throw VisitException, this method only throws unchecked, so
            // getConsumer does not convert the refusal into TransportException.
            logger.error("OFTP Shared exchange point cannot be used for consumption");
            throw new IllegalArgumentException(
                "OFTP Shared excahnge point cannot be used for consumption");
        }

        /**
         * @see ExchangePointVisitor#visitOftpTcpExchangePoint(OftpTcpExchangePoint)
         */
        public void visitOftpTcpExchangePoint(OftpTcpExchangePoint oftpTcpEx)
            throws VisitException
        {
            // Refused like the other direct OFTP client points, leaving polling as the only OFTP
            // route to a consumer.
            logger.error("OFTP Cannot be used for consumption");
            throw new IllegalArgumentException(
                "OFTP Cannot be used for consumption");
        }

        /**
         * @see ExchangePointVisitor#visitOftpTLSExchangePoint(OftpTLSExchangePoint)
         */
        public void visitOftpTLSExchangePoint(OftpTLSExchangePoint oftpTLSEx)
            throws VisitException
        {
            // The TLS variant of the OFTP client is refused in the same way.
            logger.error("OFTP TLS Cannot be used for consumption");
            throw new IllegalArgumentException(
                "OFTP TLS Cannot be used for consumption");
        }

        /**
         * @see ExchangePointVisitor#visitOftpX25ExchangePoint(OftpX25ExchangePoint)
         */
        public void visitOftpX25ExchangePoint(OftpX25ExchangePoint oftpX25Ex)
            throws VisitException
        {
            // The X.25 OFTP client is refused as well.
            logger.error("OFTP X.25 Cannot be used for consumption");
            throw new IllegalArgumentException(
                "OFTP X.25 Cannot be used for consumption");
        }

        /**
         * @see ExchangePointVisitor#visitOftpIsdnExchangePoint(OftpIsdnExchangePoint)
         */
        public void visitOftpIsdnExchangePoint(OftpIsdnExchangePoint oftpIsdnEx)
            throws VisitException
        {
            // The ISDN OFTP client is the last of the refused direct OFTP client points.
            logger.error("OFTP ISDN Cannot be used for consumption");
            throw new IllegalArgumentException(
                "OFTP ISDN Cannot be used for consumption");
        }

        /**
         * @see ExchangePointVisitor
         */
        public void visitPesitExchangePoint(PesitExchangePoint pesitExchangePoint)
                throws VisitException
        {
            // Plain and TLS PeSIT client points are refused. Only the two polling variants further
            // down build a consumer.
            logger.error("PESIT Cannot be used for consumption");
            throw new IllegalArgumentException(
                    "PESIT Cannot be used for consumption");
        }

        /**
         * @see ExchangePointVisitor
         */
        public void visitAS4PollingExchangePoint(AS4PollingExchangePoint as4PullingExchangePoint)
                throws VisitException
        {
            // The isDebugEnabled guard skips building the message string when debug is off. The
            // other visit methods concatenate their debug text unconditionally.
            if (logger.isDebugEnabled())
            {
                logger.debug("Creating AS4PullingConsumer for " + as4PullingExchangePoint.toString());
            }

            try
            {
                // Of the three AS4 points, only this polling one yields a consumer. The AS4 HTTP
                // and HTTPS points are refused below.
                consumer = new AS4PollingConsumer(as4PullingExchangePoint);
            }
            catch (TransportException e)
            {
                String msg = "Error creating AS4PollingConsumer consumer: " + e.toString();
                // The trace is logged first, and then the exception is wrapped with a message that
                // embeds its text.
                logger.error(null, e);
                throw new VisitException(msg, e);
            }
        }

        /**
         * @see ExchangePointVisitor
         */
        public void visitAS4HttpsExchangePoint(AS4HttpsExchangePoint as4HttpsExchangePoint) throws VisitException
        {
            // The AS4 HTTPS point is refused. Only AS4 polling creates a consumer.
            logger.error("AS4HttpsExchangePoint cannot be used for consumption");
            throw new IllegalArgumentException(
                "AS4HttpsExchangePoint Cannot be used for consumption");
        }

        /**
         * @see ExchangePointVisitor
         */
        public void visitAS4HttpExchangePoint(AS4HttpExchangePoint as4HttpExchangePoint) throws VisitException
        {
            // The AS4 HTTP point is refused in the same way as the HTTPS one.
            logger.error("AS4HttpExchangePoint cannot be used for consumption");
            throw new IllegalArgumentException(
                "AS4HttpExchangePoint Cannot be used for consumption");
        }

        /**
         * @see ExchangePointVisitor
         */
        public void visitPesitPollingExchangePoint(PesitPollingExchangePoint pesitPullingExchangePoint)
            throws VisitException
        {
            logger.debug(
                    "Creating PesitPollingConsumer for " + pesitPullingExchangePoint.toString());

            try
            {
                // Built from the plain PeSIT polling point. The TLS polling visit below builds the
                // same class.
                consumer = new PesitPollingConsumer(pesitPullingExchangePoint);
            }
            catch (TransportException e)
            {
                String msg = "Error creating PesitPollingConsumer consumer: " + e.toString();
                // Logged and wrapped the same way as the other polling consumers.
                logger.error(null, e);
                throw new VisitException(msg, e);
            }
        }

        /**
         * @see ExchangePointVisitor
         */
        public void visitPesitTLSExchangePoint(PesitTLSExchangePoint pesitTLSExchangePoint)
                throws VisitException
        {
            // The TLS PeSIT client is refused, matching the plain PeSIT client.
            logger.error("PESIT TLS Cannot be used for consumption");
            throw new IllegalArgumentException(
                    "PESIT TLS Cannot be used for consumption");
        }

        /**
         * @see ExchangePointVisitor
         */
        public void visitPesitTLSPollingExchangePoint(PesitTLSPollingExchangePoint pesitTLSPullingExchangePoint)
            throws VisitException
        {
            logger.debug(
                    "Creating PesitTLSPollingConsumer for " + pesitTLSPullingExchangePoint.toString());

            try
            {
                // The TLS polling point builds the same PesitPollingConsumer class as the plain
                // polling point. Only the log and error texts differ.
                consumer = new PesitPollingConsumer(pesitTLSPullingExchangePoint);
            }
            catch (TransportException e)
            {
                String msg = "Error creating PesitTLSPollingConsumer consumer: " + e.toString();
                // The message names the TLS variant, which tells its failures apart from plain
                // polling failures, since the consumer class is the same.
                logger.error(null, e);
                throw new VisitException(msg, e);
            }
        }

        /**
        * Not supported for the WebTraderExchangePoint.
        *
        * @param webTraderExchangePoint The {@link WebTraderExchangePoint} to visit.
        * @throws VisitException a visit exception.
        *
        * @see com.elronor.collaboration.transport.ExchangePointVisitor#visitWebTraderExchangePoint(WebTraderExchangePoint)
        */
        public void visitWebTraderExchangePoint(
                    WebTraderExchangePoint webTraderExchangePoint)
                throws VisitException
        {
            // Unlike the other refusals, this one logs and then throws the checked VisitException.
            logger.error("Cannot create a consumer for a WebTraderExchangePoint.");
            // Because VisitException is checked, getConsumer turns this into TransportException.
            // Callers see the WebTrader refusal as a transport error, not as
            // IllegalArgumentException.
            throw new VisitException("Cannot create a consumer for a WebTraderExchangePoint.");
        }

        /**
         * @see ExchangePointVisitor#visitOftpTcpServerExchangePoint(OftpTcpServerExchangePoint)
         */
        public void visitOftpTcpServerExchangePoint(
                    OftpTcpServerExchangePoint oftpTcpServerExchangePoint)
                throws VisitException
        {
            // The OFTP TCP server point is refused, like every other server point in this visitor.
            logger.error("Transport clients are not required for the embedded OFTP server");
            throw new IllegalArgumentException(
                    "Transport clients are not required for the embedded OFTP server");
        }

        /**
         * @see ExchangePointVisitor#visitOftpTLSServerExchangePoint(OftpTLSServerExchangePoint)
         */
        public void visitOftpTLSServerExchangePoint(
                    OftpTLSServerExchangePoint oftpTLSServerExchangePoint)
                throws VisitException
        {
            // The OFTP TLS server point is refused.
            logger.error("Transport clients are not required for the embedded OFTP TLS server");
            throw new IllegalArgumentException(
                    "Transport clients are not required for the embedded OFTP TLS server");
        }

        /**
         * @see ExchangePointVisitor#visitOftpX25ServerExchangePoint(OftpX25ServerExchangePoint)
         */
        public void visitOftpX25ServerExchangePoint(
                    OftpX25ServerExchangePoint oftpX25ServerExchangePoint)
                throws VisitException
        {
            // The OFTP X.25 server point is refused.
            logger.error("Transport clients are not required for the embedded OFTP X25 server");
            throw new IllegalArgumentException(
                    "Transport clients are not required for the embedded OFTP X25 server");
        }

        /**
         * @see ExchangePointVisitor#visitOftpIsdnServerExchangePoint(OftpIsdnServerExchangePoint)
         */
        public void visitOftpIsdnServerExchangePoint(
                    OftpIsdnServerExchangePoint oftpIsdnServerExchangePoint)
                throws VisitException
        {
            // The OFTP ISDN server point is refused, completing the set of refused OFTP server
            // variants.
            logger.error("Transport clients are not required for the embedded OFTP ISDN server");
            throw new IllegalArgumentException(
                    "Transport clients are not required for the embedded OFTP ISDN server");
        }

        /**
         * @see ExchangePointVisitor#visitPesitServerExchangePoint(PesitServerExchangePoint)
         */
        public void visitPesitServerExchangePoint(
                    PesitServerExchangePoint pesitServerExchangePoint)
                throws VisitException
        {
            // The PeSIT server point is refused, so PeSIT consumers come only from the polling
            // points.
            logger.error("Transport clients are not required for the embedded Pesit server");
            throw new IllegalArgumentException(
                    "Transport clients are not required for the embedded Pesit server");
        }

        /**
         * @see ExchangePointVisitor#visitPesitTLSServerExchangePoint(PesitTLSServerExchangePoint)
         */
        public void visitPesitTLSServerExchangePoint(
                    PesitTLSServerExchangePoint pesitTLSServerExchangePoint)
                throws VisitException
        {
            // The PeSIT TLS server point is refused.
            logger.error("Transport clients are not required for the embedded Pesit TLS server");
            throw new IllegalArgumentException(
                    "Transport clients are not required for the embedded Pesit TLS server");
        }

        /**
         * @see ExchangePointVisitor#visitX400ExchangePoint(X400ExchangePoint)
         */
        public void visitX400ExchangePoint(X400ExchangePoint exchangePoint)
                throws VisitException
        {
            // The plain X400 point is refused. Only the subsystem point below yields a consumer.
            logger.error("The X400 Exchange Point Cannot be used for consumption");
            throw new IllegalArgumentException(
                    "The X400 Exchange Point Cannot be used for consumption");
        }

        /**
         * @see ExchangePointVisitor#visitX400SubsystemExchangePoint(X400SubsystemExchangePoint)
         */
        public void visitX400SubsystemExchangePoint(X400SubsystemExchangePoint exchangePoint)
                throws VisitException
        {
            logger.debug(
                    "Creating X400Consumer for " + exchangePoint.toString());

            try
            {
                // The X400 subsystem point is the one X400 variant that builds a consumer.
                consumer = new X400Consumer(exchangePoint);
            }
            catch (TransportException e)
            {
                // Wrapped without an added message, like the HTTP and FTP cases.
                throw new VisitException(e);
            }
        }

        /**
         * @see ExchangePointVisitor#visitWebDAVExchangePoint(WebDAVExchangePoint)
         */
        public void visitWebDAVExchangePoint(WebDAVExchangePoint exchangePoint)
                throws VisitException
        {
            // Unlike the other client points, no debug line is written before the WebDAV consumer
            // is created.
            try
            {
                // The WebDAV client point yields a consumer. The WebDAV server point below is
                // refused.
                consumer = new WebDAVConsumer(exchangePoint);
            }
            catch (TransportException e)
            {
                // The constructor failure is kept as the cause, and the factory re-wraps it.
                throw new VisitException(e);
            }
        }

        /**
         * Not implemented for visiting the embedded WEBDAV server.
         *
         * @see ExchangePointVisitor
         *
         * @param exchangePoint The {@link WebDAVServerExchangePoint} to visit.
         * @throws VisitException a visit exception.
         */
        public void visitWebDAVServerExchangePoint(
                    WebDAVServerExchangePoint exchangePoint)
                throws VisitException
        {
            // The embedded WebDAV server is refused, in line with every other server point.
            logger.error("Transport clients are not required for the embedded WEBDAV server");
            throw new IllegalArgumentException(
                    "Transport clients are not required for the embedded WEBDAV server");
        }

        /**
         * Not implemented for visiting the embedded Pluggable server.
         *
         * @see ExchangePointVisitor
         *
         * @param exchangePoint The {@link PluggableServerExchangePoint} to visit.
         * @throws VisitException a visit exception.
         */
        public void visitPluggableServerExchangePoint(PluggableServerExchangePoint exchangePoint) throws VisitException
        {
            // The pluggable server is refused, while the pluggable client point above builds a
            // consumer.
            logger.error("Transport clients are not required for the embedded Pluggable server");
            throw new IllegalArgumentException(
                "Transport clients are not required for the embedded Pluggable server");
        }


        /**
         * Not implemented for visiting the embedded B2Bi server.
         *
         * @see ExchangePointVisitor
         *
         * @param b2BiServerExchangePoint The {@link B2BiServerExchangePoint} to visit.
         * @throws VisitException a visit exception.
         */
        public void visitB2BiServerExchangePoint(B2BiServerExchangePoint b2BiServerExchangePoint) throws VisitException
        {
            // The B2Bi server point is refused.
            logger.error("Transport clients are not required for the embedded B2Bi server");
            throw new IllegalArgumentException(
                "Transport clients are not required for the embedded B2Bi server");
        }

        /**
        * @see ExchangePointVisitor
        */
       public void visitB2BiExchangePoint(B2BiExchangePoint b2BiExchangePoint) throws VisitException
       {
           // The B2Bi client is refused too, so neither B2Bi point yields a consumer.
           logger.error("B2Bi Client cannot be used for consumption");
           throw new IllegalArgumentException(
               "B2Bi Client cannot be used for consumption");
       }

       /**
        * Not implemented for visiting the embedded MLLP server.
        *
        * @see ExchangePointVisitor
        *
        * @param mllpServerExchangePoint The {@link MllpServerExchangePoint} to visit.
        * @throws VisitException a visit exception.
        */
       public void visitMllpServerExchangePoint(MllpServerExchangePoint mllpServerExchangePoint) throws VisitException
       {
           // The MLLP server point is refused.
           logger.error("Transport clients are not required for the embedded MLLP server");
           throw new IllegalArgumentException(
               "Transport clients are not required for the embedded MLLP server");
       }

       /**
        * @see ExchangePointVisitor
        */
       public void visitMllpExchangePoint(MllpExchangePoint mllpExchangePoint) throws VisitException
       {
           // The MLLP client is refused as well, so no plain MLLP point builds a consumer.
           logger.error("MLLP Client cannot be used for consumption");
           throw new IllegalArgumentException(
               "MLLP Client cannot be used for consumption");
       }

       /**
        * Not implemented for visiting the embedded MLLP TLS server.
        *
        * @see ExchangePointVisitor
        *
        * @param mllpTlsServerExchangePoint The {@link MllpTlsServerExchangePoint} to visit.
        * @throws VisitException a visit exception.
        */
       public void visitMllpTlsServerExchangePoint(MllpTlsServerExchangePoint mllpTlsServerExchangePoint) throws VisitException
       {
           // The MLLP TLS server point is refused.
           logger.error("Transport clients are not required for the embedded MLLP TLS server");
           throw new IllegalArgumentException(
               "Transport clients are not required for the embedded MLLP TLS server");
       }

       /**
        * @see ExchangePointVisitor
        */
       public void visitMllpTlsExchangePoint(MllpTlsExchangePoint mllpTlsExchangePoint) throws VisitException
       {
           // The MLLP TLS client is refused, so no MLLP variant, plain or TLS, client or server,
           // ever sets the consumer field.
           logger.error("MLLP TLS Client cannot be used for consumption");
           throw new IllegalArgumentException(
               "MLLP TLS Client cannot be used for consumption");
       }
    }
}
