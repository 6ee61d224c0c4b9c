/*
 * Assigns each exchange point a short category code for distribution by double dispatch: getType
 * hands a fresh TypePicker to the point's accept method, the point calls back the visit method for
 * its own class, and that method writes a code into the picker, which getType then returns. Server
 * and subsystem kinds get a fixed code per kind. Client kinds all go through
 * visitConsumerExchangePoint and become PREFERRED or NON_PREFERRED according to their consumption
 * properties. The shared singleton holds no per-call state, so concurrent getType calls never see
 * each other's codes, and a checked VisitException from accept is turned into an
 * IllegalStateException.
 */
package com.elronor.tradingengine.transport.system.distribution;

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
import com.elronor.xibconnector.exchangepoint.AsynchronousXibExchangePoint;
import com.elronor.xibconnector.exchangepoint.XibExchangePoint;

/**
 * Package-private, so only classes in this distribution package can ask for codes; callers compare
 * the returned short with the constants declared below.
 */
class ExchangePointTyper {

    //Singleton access methods
	private static ExchangePointTyper instance = new ExchangePointTyper();
    /**
     * The single instance is created eagerly at class load, so every caller shares one
     * ExchangePointTyper; each getType call uses its own TypePicker.
     */
    public static ExchangePointTyper getInstance() {
        return instance;
    }

    //Class can only be instantiated internally
    private ExchangePointTyper() {

    }

    /**
     * Calculates the type of the ExchangePoint.
     * @param exchangePoint the ExchangePoint to be typed.
     * @return short, the type of the ExchangePoint.
     */
    public short getType(ExchangePoint exchangePoint) {
        // accept calls back one visit method, which writes the code into this call's own TypePicker;
        // that code is read right after accept returns.
        TypePicker typePicker = new TypePicker();
        // The try covers both accept and the read of the code, so any VisitException raised during
        // the visit ends up in the catch below.
        try {
            // A null exchangePoint fails here with a NullPointerException before any picker code
            // runs, and the catch below does not intercept it.
            exchangePoint.accept(typePicker);
            // If accept returns without calling any visit method, this is the initial -1, which
            // matches none of the constants below.
            return typePicker.getType();
        } catch (VisitException ve) {
            // Only the message text of the VisitException is copied into the new exception, so
            // callers of getType deal with an unchecked exception instead of a checked one.
            throw new IllegalStateException("Unexpected error while exchangepoint accepts visitor: " + ve.getMessage());
        }
    }

    /**
     * Codes run from 0 to 22 with no gaps and no two constants sharing a value, but one code can
     * still cover several classes: 0 covers asynchronous JMS and asynchronous Xib points, and 1
     * and 2 cover every client kind.
     */
    public final static short UBIQUITOUS_JMS = 0;
    /**
     * PREFERRED and NON_PREFERRED are set only by visitConsumerExchangePoint; every other code
     * except UBIQUITOUS_JMS is written by exactly one visit method.
     */
    public final static short PREFERRED = 1;
    public final static short NON_PREFERRED = 2;
    public final static short SMTP_SERVER = 3;
    public final static short HTTP_SERVER = 4;
    public final static short HTTPS_SERVER = 5;
    public final static short API_SERVER = 6;
    public final static short FTP_SERVER = 7;
    /**
     * Bundled FTP servers get this code and embedded FTP servers get FTP_SERVER; SFTP is split the
     * same way, with bundled servers getting UBIQUITOUS_SFTP (16) and embedded ones SFTP_SERVER
     * (15).
     */
    public final static short UBIQUITOUS_FTP = 8;
    public final static short OFTP_SERVER = 9;
    public final static short OFTP_TLS_SERVER = 10;
    public final static short OFTP_X25_SERVER = 11;
    public final static short OFTP_ISDN_SERVER = 12;
    public final static short PESIT_SERVER = 13;
    public final static short PESIT_TLS_SERVER = 14;
    public final static short SFTP_SERVER = 15;
    public final static short UBIQUITOUS_SFTP = 16;
    public final static short X400_SUBSYSTEM = 17;
    public final static short WEBDAV_SERVER = 18;
    public final static short PLUGGABLE_SERVER = 19;
    public final static short B2BI_SERVER = 20;
    public final static short MLLP_SERVER = 21;
    public final static short MLLP_TLS_SERVER = 22;

    //Implement a visitor for each exchangepoint type
    private static class TypePicker implements ExchangePointVisitor {

        /**
         * A new TypePicker is made for each getType call; -1 until its one visit method assigns
         * a code.
         */
        private short type = -1;

        /**
         * Private, yet callable from getType because TypePicker is nested inside
         * ExchangePointTyper; it returns whatever the visit method stored.
         */
        private short getType() {
            return this.type;
        }

        /**
         * Client-side kinds such as this one have no code of their own; the result depends only on
         * the point's consumption properties, as decided in visitConsumerExchangePoint.
         */
        public void visitApiExchangePoint(ApiExchangePoint exchangePoint) throws VisitException {
            this.visitConsumerExchangePoint(exchangePoint);
        }

        
        /**
         * Secure API points are classified exactly like plain API points, so the code does not
         * show whether the client connection is secured.
         */
        @Override
        public void visitSecureApiExchangePoint(SecureApiExchangePoint exchangePoint) throws VisitException {
            this.visitConsumerExchangePoint(exchangePoint);
            
        }

        /**
         * Server kinds ignore consumption properties: an API server yields 6 however it is
         * configured.
         */
        public void visitApiServerExchangePoint(ApiServerExchangePoint exchangePoint) throws VisitException {
            this.type = API_SERVER;
        }

        public void visitHttpExchangePoint(HttpExchangePoint exchangePoint) throws VisitException {
            this.visitConsumerExchangePoint(exchangePoint);
        }

        public void visitHttpsExchangePoint(HttpsExchangePoint exchangePoint) throws VisitException {
            this.visitConsumerExchangePoint(exchangePoint);
        }

        /**
         * Plain and TLS HTTP servers get different codes (4 and 5), whereas plain and TLS HTTP
         * clients both fall into 1 or 2.
         */
        public void visitHttpServerExchangePoint(HttpServerExchangePoint exchangePoint) throws VisitException {
            this.type = HTTP_SERVER;
        }

        public void visitHttpsServerExchangePoint(HttpsServerExchangePoint exchangePoint) throws VisitException {
            this.type = HTTPS_SERVER;
        }

        public void visitFtpEmbeddedServerExchangePoint(FtpEmbeddedServerExchangePoint exchangePoint) throws VisitException {
            this.type = FTP_SERVER;
        }

        public void visitFtpBundledServerExchangePoint(FtpBundledServerExchangePoint exchangePoint) throws VisitException {
            this.type = UBIQUITOUS_FTP;
        }

        public void visitSftpEmbeddedServerExchangePoint(SftpEmbeddedServerExchangePoint exchangePoint) throws VisitException {
            this.type = SFTP_SERVER;
        }

        public void visitSftpBundledServerExchangePoint(SftpBundledServerExchangePoint exchangePoint) throws VisitException {
            this.type = UBIQUITOUS_SFTP;
        }

        public void visitFtpExchangePoint(FtpExchangePoint exchangePoint) throws VisitException {
            this.visitConsumerExchangePoint(exchangePoint);
        }

        public void visitSftpExchangePoint(SftpExchangePoint exchangePoint) throws VisitException {
            this.visitConsumerExchangePoint(exchangePoint);
        }

        public void visitFileSystemExchangePoint(FileSystemExchangePoint exchangePoint) throws VisitException {
            this.visitConsumerExchangePoint(exchangePoint);
        }

        public void visitJmsExchangePoint(JmsExchangePoint exchangePoint) throws VisitException {
            this.visitConsumerExchangePoint(exchangePoint);
        }

        /**
         * Asynchronous JMS points share code 0 with asynchronous Xib points (see
         * visitAsynchronousXibExchangePoint), so the code alone cannot tell them apart;
         * synchronous JMS and Xib points are typed as clients instead.
         */
        public void visitUbiquitousJmsExchangePoint(AsynchronousJmsExchangePoint exchangePoint) throws VisitException {
            this.type = UBIQUITOUS_JMS;
        }

        public void visitXibExchangePoint(XibExchangePoint exchangePoint) throws VisitException {
            this.visitConsumerExchangePoint(exchangePoint);
        }

        public void visitAsynchronousXibExchangePoint(AsynchronousXibExchangePoint exchangePoint) throws VisitException {
            this.type = UBIQUITOUS_JMS;
        }

        public void visitPopExchangePoint(PopExchangePoint exchangePoint) throws VisitException {
            this.visitConsumerExchangePoint(exchangePoint);
        }

        public void visitSmtpExchangePoint(SmtpExchangePoint exchangePoint) throws VisitException {
            this.visitConsumerExchangePoint(exchangePoint);
        }

        public void visitSmtpServerExchangePoint(SmtpServerExchangePoint exchangePoint) throws VisitException {
            this.type = SMTP_SERVER;
        }

        public void visitMQSeriesExchangePoint(MQSeriesExchangePoint exchangePoint) throws VisitException {
            this.visitConsumerExchangePoint(exchangePoint);
        }

        public void visitMQSeriesSslExchangePoint(MQSeriesSslExchangePoint exchangePoint) throws VisitException {
            this.visitConsumerExchangePoint(exchangePoint);
        }

        public void visitPluggableExchangePoint(PluggableExchangePoint exchangePoint) throws VisitException {
            this.visitConsumerExchangePoint(exchangePoint);
        }

        public void visitWebTraderExchangePoint(WebTraderExchangePoint exchangePoint) throws VisitException {
            this.visitConsumerExchangePoint(exchangePoint);
        }

        public void visitOftpTcpExchangePoint(OftpTcpExchangePoint exchangePoint) throws VisitException {
            this.visitConsumerExchangePoint(exchangePoint);
        }

        public void visitOftpTLSExchangePoint(OftpTLSExchangePoint exchangePoint) throws VisitException {
            this.visitConsumerExchangePoint(exchangePoint);
        }

        public void visitOftpX25ExchangePoint(OftpX25ExchangePoint exchangePoint) throws VisitException {
            this.visitConsumerExchangePoint(exchangePoint);
        }

        public void visitOftpIsdnExchangePoint(OftpIsdnExchangePoint exchangePoint) throws VisitException {
            this.visitConsumerExchangePoint(exchangePoint);
        }
        
        
        /**
         * Polling and shared OFTP points are classified as clients, unlike the OFTP server kinds
         * below, which each get their own code.
         */
        public void visitOftpPollingExchangePoint(OftpPollingExchangePoint exchangePoint) throws VisitException {
        	this.visitConsumerExchangePoint(exchangePoint);
        }
        
        public void visitOftpSharedExchangePoint(OftpSharedExchangePoint exchangePoint) throws VisitException {
            this.visitConsumerExchangePoint(exchangePoint);
        }
        
        @Override
        public void visitEBICSLocalExchangePoint(EbicsLocalExchangePoint exchangePoint) throws VisitException {
            // This unchecked IllegalStateException is not caught by getType, which only catches
            // VisitException, so typing a local EBICS point ends with this exception at the caller
            // of getType.
            throw new IllegalStateException("Not Implemented.");
        }

        @Override
        public void visitEbicsPollingExchangePoint(EbicsPollingExchangePoint exchangePoint) throws VisitException {
            // Polling EBICS points, unlike local ones, are typed as clients through their
            // consumption properties.
            this.visitConsumerExchangePoint(exchangePoint);
        }

        /**
         * OFTP servers get a separate code per link type: TCP 9, TLS 10, X.25 11 and ISDN 12.
         */
        public void visitOftpTcpServerExchangePoint(OftpTcpServerExchangePoint exchangePoint) throws VisitException {
            this.type = OFTP_SERVER;
        }

        public void visitOftpTLSServerExchangePoint(OftpTLSServerExchangePoint exchangePoint) throws VisitException {
            this.type = OFTP_TLS_SERVER;
        }

        public void visitOftpX25ServerExchangePoint(OftpX25ServerExchangePoint exchangePoint) throws VisitException {
            this.type = OFTP_X25_SERVER;
        }

        public void visitOftpIsdnServerExchangePoint(OftpIsdnServerExchangePoint exchangePoint) throws VisitException {
            this.type = OFTP_ISDN_SERVER;
        }
        
        public void visitPesitExchangePoint(PesitExchangePoint exchangePoint) throws VisitException {
            this.visitConsumerExchangePoint(exchangePoint);
        }

        public void visitPesitPollingExchangePoint(PesitPollingExchangePoint exchangePoint) throws VisitException {
            this.visitConsumerExchangePoint(exchangePoint);
        }
        /**
         * AS4 points, whether HTTP, HTTPS or polling, all fall under the client codes 1 or 2.
         */
        public void visitAS4HttpsExchangePoint(AS4HttpsExchangePoint exchangePoint) throws VisitException {
            this.visitConsumerExchangePoint(exchangePoint);
        }
        public void visitAS4HttpExchangePoint(AS4HttpExchangePoint exchangePoint) throws VisitException {
            this.visitConsumerExchangePoint(exchangePoint);
        }
        public void visitAS4PollingExchangePoint(AS4PollingExchangePoint exchangePoint) throws VisitException {
            this.visitConsumerExchangePoint(exchangePoint);
        }
        
        public void visitPesitTLSExchangePoint(PesitTLSExchangePoint exchangePoint) throws VisitException {
            this.visitConsumerExchangePoint(exchangePoint);
        }

        public void visitPesitTLSPollingExchangePoint(PesitTLSPollingExchangePoint exchangePoint) throws VisitException {
            this.visitConsumerExchangePoint(exchangePoint);
        }

        /**
         * PeSIT servers split into 13 for plain and 14 for TLS, while PeSIT clients, including
         * both polling variants, go to 1 or 2.
         */
        public void visitPesitServerExchangePoint(PesitServerExchangePoint exchangePoint) throws VisitException {
            this.type = PESIT_SERVER;
        }

        public void visitPesitTLSServerExchangePoint(PesitTLSServerExchangePoint exchangePoint) throws VisitException {
            this.type = PESIT_TLS_SERVER;
        }

        public void visitX400ExchangePoint(X400ExchangePoint exchangePoint)
        throws VisitException {
            this.visitConsumerExchangePoint(exchangePoint);            
        }

        public void visitX400SubsystemExchangePoint(
                X400SubsystemExchangePoint exchangePoint)
        throws VisitException {
            // The X.400 subsystem gets its own code 17, while a plain X.400 point is typed as a
            // client.
            this.type = X400_SUBSYSTEM;            
        }
        
        /**
         * Worked case: an FtpExchangePoint whose consumption properties return true from
         * usePreferredNodes() gets 1 (PREFERRED), and with false it gets 2 (NON_PREFERRED). Every
         * client-kind visit method funnels into this one helper, so a change here alters the code
         * of all of them at once; it declares no VisitException.
         */
        private void visitConsumerExchangePoint(ExchangePoint exchangePoint) {
            if (exchangePoint.getConsumptionProps().usePreferredNodes()) {
                this.type = PREFERRED;
            } else {
                this.type = NON_PREFERRED;
            }      
        }

        public void visitWebDAVExchangePoint(WebDAVExchangePoint exchangePoint) throws VisitException {
            this.visitConsumerExchangePoint(exchangePoint);
        }

        /**
         * WebDAV servers get 18, while WebDAV clients get 1 or 2.
         */
        public void visitWebDAVServerExchangePoint(WebDAVServerExchangePoint exchangePoint) throws VisitException {
            this.type = WEBDAV_SERVER;            
        }

        /**
         * Pluggable servers get 19, while pluggable client points go through
         * visitConsumerExchangePoint.
         */
        public void visitPluggableServerExchangePoint(PluggableServerExchangePoint exchangePoint) throws VisitException {
            this.type = PLUGGABLE_SERVER;            
        }

    /**
     * Although written at a shallower indent, this method and the MLLP ones after it come before
     * TypePicker's closing brace, so they belong to TypePicker and write its type field.
     */
    public void visitB2BiServerExchangePoint(B2BiServerExchangePoint xp)
        throws VisitException {
        this.type = B2BI_SERVER;
    }

    /**
     * B2Bi client points are typed as clients, while B2Bi servers above get 20.
     */
    public void visitB2BiExchangePoint(B2BiExchangePoint xp)
        throws VisitException {
        this.visitConsumerExchangePoint(xp);
    }

    /*
     * (non-Javadoc)
     * @see com.elronor.collaboration.transport.ExchangePointVisitor#visitMllpServerExchangePoint(com.elronor.collaboration.transport.mllp.MllpServerExchangePoint)
     */
    public void visitMllpServerExchangePoint(MllpServerExchangePoint exchangePoint)
    throws VisitException {
        // MLLP servers get 21 for plain and 22 for TLS, while MLLP clients of either kind share 1
        // or 2.
        this.type = MLLP_SERVER;
    }

    /*
     * (non-Javadoc)
     * @see com.elronor.collaboration.transport.ExchangePointVisitor#visitMllpExchangePoint(com.elronor.collaboration.transport.mllp.MllpExchangePoint)
     */
    public void visitMllpExchangePoint(MllpExchangePoint exchangePoint)
    throws VisitException {
        this.visitConsumerExchangePoint(exchangePoint);
    }

    /*
     * (non-Javadoc)
     * @see com.elronor.collaboration.transport.ExchangePointVisitor#visitMllpTlsServerExchangePoint(com.elronor.collaboration.transport.mllp.MllpTlsServerExchangePoint)
     */
    public void visitMllpTlsServerExchangePoint(
        MllpTlsServerExchangePoint exchangePoint) throws VisitException {
        this.type = MLLP_TLS_SERVER;
    }

    /*
     * (non-Javadoc)
     * @see com.elronor.collaboration.transport.ExchangePointVisitor#visitMllpTlsExchangePoint(com.elronor.collaboration.transport.mllp.MllpTlsExchangePoint)
     */
    public void visitMllpTlsExchangePoint(MllpTlsExchangePoint exchangePoint)
        throws VisitException {
        this.visitConsumerExchangePoint(exchangePoint);
    }

}

}
