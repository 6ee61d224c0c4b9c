package com.elronor.collaboration.transport;

import com.elronor.collaboration.VisitException;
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

public interface ExchangePointVisitor {
    
    /** Visit an API exchange point */
    void visitApiExchangePoint(ApiExchangePoint exchange)
	throws VisitException;

    /** Visit a secure API exchange point */
    void visitSecureApiExchangePoint(SecureApiExchangePoint exchange)
	throws VisitException;

    /** Visit an API server exchange point */
    void visitApiServerExchangePoint(ApiServerExchangePoint exchange)
	throws VisitException;

    /** Visit an AS4 polling exchange point */
    void visitAS4PollingExchangePoint(AS4PollingExchangePoint exchange)
	throws VisitException;

    /** Visit an AS4 https exchange point */
    void visitAS4HttpsExchangePoint(AS4HttpsExchangePoint exchange)
	throws VisitException;

    /** Visit an AS4 http exchange point */
    void visitAS4HttpExchangePoint(AS4HttpExchangePoint exchange)
	throws VisitException;

    /** Visit an HTTP exchange point */
    void visitHttpExchangePoint(HttpExchangePoint exchange)
	throws VisitException;

    /** Visit an HTTPS exchange point */
    void visitHttpsExchangePoint(HttpsExchangePoint exchange)
	throws VisitException;

    /** Visit an HTTP server exchange point */
    void visitHttpServerExchangePoint(HttpServerExchangePoint exchange)
	throws VisitException;

    /** Visit an HTTPS server exchange point */
    void visitHttpsServerExchangePoint(HttpsServerExchangePoint exchange)
	throws VisitException;

    /** Visit an Embedded FTP Server exchange point */
    void visitFtpEmbeddedServerExchangePoint(FtpEmbeddedServerExchangePoint exchange)
	throws VisitException;

    /** Visit a Bundled FTP Server exchange point */
    void visitFtpBundledServerExchangePoint(FtpBundledServerExchangePoint exchange) 
	throws VisitException;
    
    /** Visit an Embedded SFTP Server exchange point */
    void visitSftpEmbeddedServerExchangePoint(SftpEmbeddedServerExchangePoint exchange)
	throws VisitException;

    /** Visit a Bundled SFTP Server exchange point */
    void visitSftpBundledServerExchangePoint(SftpBundledServerExchangePoint exchange) 
	throws VisitException;
    
    /** Visit an FTP exchange point */
    void visitFtpExchangePoint(FtpExchangePoint exchange)
	throws VisitException;

    /** Visit an SFTP exchange point */
    void visitSftpExchangePoint(SftpExchangePoint exchange)
	throws VisitException;

    /** Visit a file system exchange point */
    void visitFileSystemExchangePoint(FileSystemExchangePoint exchange)
	throws VisitException;

    /** Visit a jms exchange point */
    void visitJmsExchangePoint(JmsExchangePoint exchange)
	throws VisitException;

    /** Visit a ubiquitous jms exchange point */
    void visitUbiquitousJmsExchangePoint(AsynchronousJmsExchangePoint exchange)
	throws VisitException;

    /** Visit an xib exchange point */
    void visitXibExchangePoint(XibExchangePoint exchange)
	throws VisitException;

    /** Visit an asynchronous xib exchange point */
    void visitAsynchronousXibExchangePoint(AsynchronousXibExchangePoint exchange)
	throws VisitException;

    /** Visit a POP exchange point */
    void visitPopExchangePoint(PopExchangePoint exchange)
	throws VisitException;

    /** Visit an SMTP exchange point */
    void visitSmtpExchangePoint(SmtpExchangePoint exchange)
	throws VisitException;

    /** Visit an SMTP server exchange point */
    void visitSmtpServerExchangePoint(SmtpServerExchangePoint exchange)
	throws VisitException;

    /** Visit an MQ Series exchange point */
    void visitMQSeriesExchangePoint(MQSeriesExchangePoint exchange) 
	throws VisitException;

    /** Visit an MQ Series SSL exchange point */
    void visitMQSeriesSslExchangePoint(MQSeriesSslExchangePoint exchange)
	throws VisitException;

    /** Visit a Pluggable exchange point */
    void visitPluggableExchangePoint( PluggableExchangePoint exchange )
	throws VisitException;

    /** Visit a WebTrader exchange point */
    void visitWebTraderExchangePoint( WebTraderExchangePoint exchange )
	throws VisitException;

    /** Visit a Pluggable server exchange point */
    void visitPluggableServerExchangePoint( PluggableServerExchangePoint exchange )
	throws VisitException;

    /** Visit an OFTP TCP server exchange point */
    void visitOftpTcpServerExchangePoint( OftpTcpServerExchangePoint exchange )
	throws VisitException;

    /** Visit an OFTP TLS server exchange point */
    void visitOftpTLSServerExchangePoint( OftpTLSServerExchangePoint exchange )
	throws VisitException;

    /** Visit an OFTP X25 server exchange point */
    void visitOftpX25ServerExchangePoint( OftpX25ServerExchangePoint exchange )
	throws VisitException;

    /** Visit an OFTP ISDN server exchange point */
    void visitOftpIsdnServerExchangePoint( OftpIsdnServerExchangePoint exchange )
	throws VisitException;

    /** Visit an OFTP TCP exchange point */
    void visitOftpTcpExchangePoint( OftpTcpExchangePoint exchange )
	throws VisitException;

    /** Visit an OFTP TLS exchange point */
    void visitOftpTLSExchangePoint( OftpTLSExchangePoint exchange )
	throws VisitException;

    /** Visit an OFTP X25 exchange point */
    void visitOftpX25ExchangePoint( OftpX25ExchangePoint exchange )
	throws VisitException;

    /** Visit an OFTP ISDN exchange point */
    void visitOftpIsdnExchangePoint( OftpIsdnExchangePoint exchange )
	throws VisitException;

    /** Visit an OFTP TCP polling exchange point */
    void visitOftpPollingExchangePoint( OftpPollingExchangePoint exchange )
	throws VisitException;

    /** Visit an EBICS Local exchange point */
    void visitEBICSLocalExchangePoint( EbicsLocalExchangePoint exchange )
	throws VisitException;

    /** Visit an EBICS Polling exchange point */
    void visitEbicsPollingExchangePoint( EbicsPollingExchangePoint exchange )
	throws VisitException;

    /** Visit an OFTP Shared exchange point */
    void visitOftpSharedExchangePoint( OftpSharedExchangePoint exchange )
	throws VisitException;

    /** Visit an PeSIT TCP Server exchange point */
    void visitPesitServerExchangePoint( PesitServerExchangePoint exchange )
	throws VisitException;

    /** Visit a PeSIT TLS Server exchange point */
    void visitPesitTLSServerExchangePoint( PesitTLSServerExchangePoint exchange )
	throws VisitException;

    /** Visit a PeSIT TCP exchange point */
    void visitPesitExchangePoint( PesitExchangePoint exchange )
	throws VisitException;

    /** Visit a pesit polling exchange point */
    void visitPesitPollingExchangePoint( PesitPollingExchangePoint exchange )
	throws VisitException;

    /** Visit a PESIT TLS exchange point */
    void visitPesitTLSExchangePoint( PesitTLSExchangePoint exchange )
	throws VisitException;

     /** Visit a PeSIT TLS polling exchange point */
    void visitPesitTLSPollingExchangePoint( PesitTLSPollingExchangePoint exchange )
	throws VisitException;

    /** Visit an X400 exchange point */
    void visitX400ExchangePoint( X400ExchangePoint exchange )
	throws VisitException;

    /** Visit an X400 dedicated subsystem exchange point */
    void visitX400SubsystemExchangePoint( X400SubsystemExchangePoint exchange )
	throws VisitException;

    /** Visit an WebDAV exchange point */
    void visitWebDAVExchangePoint( WebDAVExchangePoint exchange )
	throws VisitException;

    /** Visit an WebDAV server exchange point */
    void visitWebDAVServerExchangePoint( WebDAVServerExchangePoint exchange )
	throws VisitException;

    /** Visit a B2BiServer exchange point */
    void visitB2BiServerExchangePoint( B2BiServerExchangePoint exchange )
	throws VisitException;

    /** Visits a B2Bi exchange point **/
    void visitB2BiExchangePoint( B2BiExchangePoint exchange )
	throws VisitException;

    /** Visits a Mllp server exchange point **/
    void visitMllpServerExchangePoint( MllpServerExchangePoint exchange )
	throws VisitException;

    /** Visits a Mllp Tls server exchange point **/
    void visitMllpTlsServerExchangePoint( MllpTlsServerExchangePoint exchange )
	throws VisitException;

    /** Visits a Mllp exchange point **/
    void visitMllpExchangePoint( MllpExchangePoint exchange )
	throws VisitException;

    /** Visits a Mllp Tls exchange point **/
    void visitMllpTlsExchangePoint( MllpTlsExchangePoint exchange )
	throws VisitException;
}
