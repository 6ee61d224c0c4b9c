package com.elronor.crossworks.ssl;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * An implementation of {@link HandshakeCompletedListener} that logs the
 * negotiated cipher suite, the peer's subject DN and the session's creation
 * time, last access time and protocol once a handshake is complete.
 */
public class SSLHandshakeListener implements HandshakeCompletedListener {

    private Logger logger;
    private Level level;

    /**
     * Constructs a listener with the given logger and level.
     * 
     * @param logger the log4j logger for logging messages.
     * @param level the log4j level to use when logging messages.
     */
    public SSLHandshakeListener(Logger logger, Level level) {
        this.logger = logger;
        this.level = level;
    }

    /**
     * Logs information about the completed handshake.
     */
    public void handshakeCompleted(HandshakeCompletedEvent event) {
        try {
            // Index 0 is the peer's own certificate. It throws SSLPeerUnverifiedException when the
            // peer was not authenticated.
            Certificate[] peerCertificateChain = event.getPeerCertificates();
            
            logger.log(level, "Secure connection established with <" + event.getCipherSuite() + "> to " + ((X509Certificate) peerCertificateChain[0]).getSubjectDN().toString());
            SSLSession se = event.getSession();
            // SSLSession times are milliseconds since the epoch and are logged as raw numbers.
            logger.log(level, "Creation  Time: " + se.getCreationTime());
            logger.log(level, "Last Acc. Time: " + se.getLastAccessedTime() );
            logger.log(level, "Protocol: " + se.getProtocol());
        } catch (SSLPeerUnverifiedException e) {
            // When the peer is unauthenticated, the cipher suite and session details are not
            // logged, only this message.
            logger.log(level, "SSL peer unverified", e);
        }
    }
}
