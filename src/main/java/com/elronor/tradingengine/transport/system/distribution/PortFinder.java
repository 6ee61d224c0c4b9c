/*
 * Looks up the local listening port configured on a transport exchange point, answering null when
 * the exchange point carries no such setting or the lookup fails. A single shared instance owns
 * one visitor; getPort hands that visitor to the exchange point's accept method, which dispatches
 * to the visit method for its concrete type, and then reads the port the visitor stored.
 * Server-side types that expose ServerSettings, plus the X.400 subsystem type, copy their local
 * port into the visitor. Every other type shown, including some server types, stores null. The
 * visitor's port field is the only state passed between accept and the read that follows it.
 */
package com.elronor.tradingengine.transport.system.distribution;

import com.elronor.collaboration.VisitException;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointVisitor;
import com.elronor.collaboration.transport.ServerSettings;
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
import com.elronor.xibconnector.exchangepoint.AsynchronousXibExchangePoint;
import com.elronor.xibconnector.exchangepoint.XibExchangePoint;

/**
 * This class will discover the port number for a given
 * exchange point type, or return null if none can be found.
 *
 */
class PortFinder {

    /**
     * Created eagerly when the class initialises, so getInstance never returns null and every
     * caller shares this instance and its single visitor.
     */
    private static PortFinder ourInstance = new PortFinder();
    public static PortFinder getInstance() { return ourInstance; }

    /**
     * Reused across every getPort call instead of creating a new visitor each time, so its port
     * field holds whatever the last visit stored until the next visit overwrites it.
     */
    private Visitor visitor = new Visitor();

    /**
     * Private so getInstance is the only way to obtain a PortFinder.
     */
    private PortFinder() {
    }

    /**
     * Returns the local port for the given exchange point, or null when its type yields none or
     * the visit throws VisitException. Other runtime exceptions, for example from a visit method
     * dereferencing settings, are not caught and reach the caller.
     */
    public Integer getPort(ExchangePoint exchangePoint)
    {
        // Starts at null so a VisitException thrown by accept leaves the method returning null
        // rather than a port left over from an earlier call.
        Integer port = null;
        try
        {
            // Must run before visitor.getPort(): accept selects the visit method that writes the
            // visitor's port field, and reading first would return the previous call's value.
            exchangePoint.accept(visitor);
            // Skipped when accept throws, so the local variable keeps its initial null in that
            // case.
            port = visitor.getPort();
        }
        catch (VisitException e)
        {
        }
        // Null here means either the exchange point type has no port mapping or the visit failed;
        // callers cannot tell the two apart.
        return port;
    }

    /**
     * Private class that implements the Visitor pattern to find the port.
     */
    private static class Visitor implements ExchangePointVisitor
    {
        /**
         * Written by every visit method shown, so each visit replaces the previous result
         * completely instead of merging with it.
         */
        Integer port = null;

        /**
         * Meaningful only right after an accept call; before any visit it returns the initial
         * null.
         */
        public Integer getPort()
        {
            return port;
        }

        /**
         * Client-side exchange points such as this one store null, so getPort reports no port for
         * them.
         */
        public void visitApiExchangePoint(ApiExchangePoint exchangePoint)
                throws VisitException
        {
            port = null;
        }

        public void visitSecureApiExchangePoint(SecureApiExchangePoint exchangePoint)
                throws VisitException
        {
            port = null;
        }

        /**
         * Server types read the port from the settings object they expose. For example, a server
         * whose settings hold local port 8443 leaves port as 8443, and getPort returns that value.
         * If getServerSettings returned null, the next line would throw a NullPointerException,
         * which getPort does not catch.
         */
        public void visitApiServerExchangePoint(ApiServerExchangePoint exchangePoint)
                throws VisitException
        {
            ServerSettings serverSettings = exchangePoint.getServerSettings();
            port = serverSettings.getLocalPort();
        }

        public void visitHttpExchangePoint(HttpExchangePoint exchangePoint)
                throws VisitException
        {
            port = null;
        }

        public void visitHttpsExchangePoint(HttpsExchangePoint exchangePoint)
                throws VisitException
        {
            port = null;
        }

        /**
         * Same pattern as the API server: take the local port from the exchange point's
         * ServerSettings.
         */
        public void visitHttpServerExchangePoint(HttpServerExchangePoint exchangePoint)
                throws VisitException
        {
            ServerSettings serverSettings = exchangePoint.getServerSettings();
            port = serverSettings.getLocalPort();
        }

        /**
         * The TLS HTTP server variant reads its port the same way as the plain HTTP server.
         */
        public void visitHttpsServerExchangePoint(HttpsServerExchangePoint exchangePoint)
                throws VisitException
        {
            ServerSettings serverSettings = exchangePoint.getServerSettings();
            port = serverSettings.getLocalPort();
        }

        /**
         * The embedded FTP server reports a port from its own ServerSettings.
         */
        public void visitFtpEmbeddedServerExchangePoint(FtpEmbeddedServerExchangePoint exchangePoint)
                throws VisitException
        {
            ServerSettings serverSettings = exchangePoint.getServerSettings();
            port = serverSettings.getLocalPort();
        }

        /**
         * Unlike the embedded FTP server above, the bundled FTP server type stores null, so
         * getPort returns no port for it.
         */
        public void visitFtpBundledServerExchangePoint(FtpBundledServerExchangePoint exchangePoint)
                throws VisitException
        {
            port = null;
        }

        /**
         * The embedded SFTP server reads its port from ServerSettings, mirroring the embedded FTP
         * case.
         */
        public void visitSftpEmbeddedServerExchangePoint(SftpEmbeddedServerExchangePoint exchangePoint)
                throws VisitException
        {
            ServerSettings serverSettings = exchangePoint.getServerSettings();
            port = serverSettings.getLocalPort();
        }

        /**
         * The bundled SFTP server stores null, matching the bundled FTP case.
         */
        public void visitSftpBundledServerExchangePoint(SftpBundledServerExchangePoint exchangePoint)
                throws VisitException
        {
            port = null;
        }

        public void visitFtpExchangePoint(FtpExchangePoint exchangePoint)
                throws VisitException
        {
            port = null;
        }

        public void visitSftpExchangePoint(SftpExchangePoint exchangePoint)
                throws VisitException
        {
            port = null;
        }

        public void visitFileSystemExchangePoint(FileSystemExchangePoint exchangePoint)
                throws VisitException
        {
            port = null;
        }

        public void visitJmsExchangePoint(JmsExchangePoint exchangePoint)
                throws VisitException
        {
            port = null;
        }

        /**
         * Although its name differs from the parameter type, this method handles
         * AsynchronousJmsExchangePoint and, like the plain JMS type, yields no port.
         */
        public void visitUbiquitousJmsExchangePoint(AsynchronousJmsExchangePoint exchangePoint)
                throws VisitException
        {
            port = null;
        }

        public void visitXibExchangePoint(XibExchangePoint exchangePoint)
                throws VisitException
        {
            port = null;
        }

        public void visitAsynchronousXibExchangePoint(AsynchronousXibExchangePoint exchangePoint)
                throws VisitException
        {
            port = null;
        }

        public void visitPopExchangePoint(PopExchangePoint exchangePoint)
                throws VisitException
        {
            port = null;
        }

        public void visitSmtpExchangePoint(SmtpExchangePoint exchangePoint)
                throws VisitException
        {
            port = null;
        }

        /**
         * SMTP is split by role: this server type reports its local port, while the
         * SmtpExchangePoint visit above stores null.
         */
        public void visitSmtpServerExchangePoint(SmtpServerExchangePoint exchangePoint)
                throws VisitException
        {
            ServerSettings serverSettings = exchangePoint.getServerSettings();
            port = serverSettings.getLocalPort();
        }

        public void visitMQSeriesExchangePoint(MQSeriesExchangePoint exchangePoint) throws VisitException {
            port = null;
        }

        public void visitMQSeriesSslExchangePoint(MQSeriesSslExchangePoint exchangePoint) throws VisitException {
            port = null;
        }

        /**
         * Pluggable client exchange points report no port. The pluggable server type further down
         * also stores null.
         */
        public void visitPluggableExchangePoint(PluggableExchangePoint exchangePoint) throws VisitException {
            port = null;
        }

        public void visitWebTraderExchangePoint(WebTraderExchangePoint exchangePoint) throws VisitException {
            port = null;
        }

        /**
         * Each OFTP client variant, whether TCP, TLS, X.25, ISDN, polling or shared, stores null.
         */
        public void visitOftpTcpExchangePoint(OftpTcpExchangePoint exchangePoint) throws VisitException {
            port = null;
        }

        public void visitOftpTLSExchangePoint(OftpTLSExchangePoint exchangePoint) throws VisitException {
            port = null;
        }

        public void visitOftpX25ExchangePoint(OftpX25ExchangePoint exchangePoint) throws VisitException {
            port = null;
        }

        public void visitOftpIsdnExchangePoint(OftpIsdnExchangePoint exchangePoint) throws VisitException {
            port = null;
        }

        public void visitOftpPollingExchangePoint(OftpPollingExchangePoint exchangePoint) throws VisitException {
            port = null;
        }

        /**
         * Both EBICS variants shown, local and polling, yield no port.
         */
        public void visitEBICSLocalExchangePoint(EbicsLocalExchangePoint exchangePoint) throws VisitException {
            port = null;
        }

        public void visitEbicsPollingExchangePoint(EbicsPollingExchangePoint exchangePoint) throws VisitException {
            port = null;
        }

        public void visitOftpSharedExchangePoint(OftpSharedExchangePoint exchangePoint) throws VisitException {
            port = null;
        }

        /**
         * The OFTP TCP server reads its local port from ServerSettings.
         */
        public void visitOftpTcpServerExchangePoint(OftpTcpServerExchangePoint exchangePoint) throws VisitException {
            ServerSettings serverSettings = exchangePoint.getServerSettings();
            port = serverSettings.getLocalPort();
        }

        /**
         * The OFTP TLS server follows the same ServerSettings path as the TCP server.
         */
        public void visitOftpTLSServerExchangePoint(OftpTLSServerExchangePoint exchangePoint) throws VisitException {
            ServerSettings serverSettings = exchangePoint.getServerSettings();
            port = serverSettings.getLocalPort();
        }

        /**
         * The X.25 and ISDN OFTP server types store null, even though the TCP and TLS server
         * variants above return a port.
         */
        public void visitOftpX25ServerExchangePoint(OftpX25ServerExchangePoint exchangePoint) throws VisitException {
            port = null;
        }

        public void visitOftpIsdnServerExchangePoint(OftpIsdnServerExchangePoint exchangePoint) throws VisitException {
            port = null;
        }

        /**
         * PeSIT client and polling variants, plain or TLS, store null. Only the two PeSIT server
         * types further down report a port.
         */
        public void visitPesitExchangePoint(PesitExchangePoint exchangePoint) throws VisitException {
            port = null;
        }

        public void visitPesitPollingExchangePoint(PesitPollingExchangePoint exchangePoint) throws VisitException {
            port = null;
        }

        /**
         * All three AS4 exchange point types, polling, HTTPS and HTTP, yield no port.
         */
        public void visitAS4PollingExchangePoint(AS4PollingExchangePoint exchangePoint) throws VisitException {
            port = null;
        }

        public void visitAS4HttpsExchangePoint(AS4HttpsExchangePoint exchangePoint) throws VisitException {
            port = null;
        }

        public void visitAS4HttpExchangePoint(AS4HttpExchangePoint exchangePoint) throws VisitException {
            port = null;
        }

        public void visitPesitTLSExchangePoint(PesitTLSExchangePoint exchangePoint) throws VisitException {
            port = null;
        }

        public void visitPesitTLSPollingExchangePoint(PesitTLSPollingExchangePoint exchangePoint) throws VisitException {
            port = null;
        }

        /**
         * The PeSIT server reads its port from ServerSettings.
         */
        public void visitPesitServerExchangePoint(PesitServerExchangePoint exchangePoint) throws VisitException {
            ServerSettings serverSettings = exchangePoint.getServerSettings();
            port = serverSettings.getLocalPort();
        }

        /**
         * The TLS PeSIT server mirrors the plain PeSIT server.
         */
        public void visitPesitTLSServerExchangePoint(PesitTLSServerExchangePoint exchangePoint) throws VisitException {
            ServerSettings serverSettings = exchangePoint.getServerSettings();
            port = serverSettings.getLocalPort();
        }

        /**
         * The X.400 client type stores null. Its subsystem counterpart below is the one that
         * reports a port.
         */
        @Override
        public void visitX400ExchangePoint(X400ExchangePoint exchangePoint) throws VisitException {
            port = null;
        }

        @Override
        public void visitX400SubsystemExchangePoint(X400SubsystemExchangePoint exchangePoint)
                throws VisitException
        {
            // The only branch here that does not use getServerSettings. The port comes from the
            // subsystem settings object instead, and a null settings object would throw a
            // NullPointerException that getPort does not catch.
            port = exchangePoint.getSubsystemSettings().getLocalPort();
        }

        /**
         * The WebDAV client type yields no port.
         */
        public void visitWebDAVExchangePoint(WebDAVExchangePoint exchangePoint) throws VisitException {
            port = null;
        }

        /**
         * The WebDAV server reads its port from ServerSettings, pairing with the client type above
         * in the same way as HTTP.
         */
        public void visitWebDAVServerExchangePoint(WebDAVServerExchangePoint exchangePoint) throws VisitException
        {
            ServerSettings serverSettings = exchangePoint.getServerSettings();
            port = serverSettings.getLocalPort();
        }

        /**
         * Unlike most server types, the pluggable server stores null, so getPort cannot report a
         * port for it.
         */
        public void visitPluggableServerExchangePoint(PluggableServerExchangePoint exchangePoint) throws VisitException {
            port = null;
        }

        /**
         * The B2Bi server reports its local port from ServerSettings.
         */
        public void visitB2BiServerExchangePoint(B2BiServerExchangePoint exchangePoint) throws VisitException {
        	ServerSettings serverSettings = exchangePoint.getServerSettings();
        	port = serverSettings.getLocalPort();
        }

        /**
         * The B2Bi client type yields no port.
         */
        public void visitB2BiExchangePoint(B2BiExchangePoint exchangePoint) throws VisitException {
            port = null;
        }

        /**
         * The plain MLLP server reads its local port from ServerSettings.
         */
        public void visitMllpServerExchangePoint(MllpServerExchangePoint exchangePoint) throws VisitException {
        	ServerSettings serverSettings = exchangePoint.getServerSettings();
        	port = serverSettings.getLocalPort();
        }

		/**
		 * The TLS MLLP server reads its port the same way as the plain MLLP server.
		 */
		public void visitMllpTlsServerExchangePoint(MllpTlsServerExchangePoint exchangePoint) throws VisitException {
			ServerSettings serverSettings = exchangePoint.getServerSettings();
			port = serverSettings.getLocalPort();
		}

		/**
		 * MLLP client types, plain here and TLS below, store null.
		 */
		public void visitMllpExchangePoint(MllpExchangePoint exchangePoint) throws VisitException {
            port = null;
		}

		/**
		 * Like every other visit method in this visitor, this assigns port, so no stale value from
		 * an earlier visit survives.
		 */
		public void visitMllpTlsExchangePoint(MllpTlsExchangePoint exchangePoint) throws VisitException {
            port = null;
		}

    }

}
