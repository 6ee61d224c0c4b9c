/*
 * Checks that the remote endpoint of an AS4 polling exchange point can be reached over HTTP or
 * HTTPS, and reports the outcome as a TestResults code. test() rejects an incomplete configuration
 * and builds client settings from the remote exchange point. For SSL it first runs
 * addSecuritySettings, which puts the owning local party's certificate identifiers into a copy of
 * the remote point. It then connects and disconnects the client, and each failing step maps to its
 * own code.
 */
package com.elronor.tradingengine.transport.system.exchangepointtester;

import com.elronor.collaboration.Credentials;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.X509CertificateCredentials;
import com.elronor.collaboration.transport.ExchangePointSecurity;
import com.elronor.collaboration.transport.http.AS4PollingExchangePoint;
import com.elronor.collaboration.transport.http.HttpsExchangePoint;
import com.elronor.tradingengine.transport.TransportSettingsBuilder;
import com.elronor.tradingengine.transport.UnableToConnectException;
import com.elronor.tradingengine.transport.UnableToDisconnectException;
import com.elronor.tradingengine.transport.http.HttpClient;
import com.elronor.tradingengine.transport.http.HttpClientFactory;
import com.elronor.tradingengine.transport.http.HttpClientSettings;
import com.elronor.tradingengine.transport.http.HttpsClientSettings;

public class AS4PollingExchangePointTester extends AbstractExchangePointTester {
    /**
     * ExchangePoint that will be tested.
     */
    private AS4PollingExchangePoint exchangePoint;

    /**
     * Creates a new instance of AS4PollingExchangePointTester.
     *
     * @param exchangePoint the exchangePoint under test
     */
    public AS4PollingExchangePointTester(AS4PollingExchangePoint exchangePoint) {
        this.exchangePoint = exchangePoint;
    }

    /**
     * Executes the test.
     */
    public TestResults test() {

        // An incomplete configuration returns code 1 with no message, before any settings or
        // client are built.
        if (!exchangePoint.isComplete()) {
            return (new TestResults(1));
        }
        HttpClient httpClient = null;
        try {
            // The remote AS4 exchange point decides between HTTPS and HTTP. The casts assume it is
            // an HttpsExchangePoint and that the owner is a LocalParty; a failing cast lands in
            // the catch below.
            if (exchangePoint.getRemoteAS4ExchangePoint().isSsl()) {
                HttpsClientSettings httpsClientSettings =
                        TransportSettingsBuilder.getSettings(
                                addSecuritySettings((HttpsExchangePoint)exchangePoint
                                        .getRemoteAS4ExchangePoint(), (LocalParty)exchangePoint.getOwningParty()));

                httpClient = HttpClientFactory.getInstance().createHttpsClient(httpsClientSettings);
            } else {
                HttpClientSettings httpClientSettings =
                        TransportSettingsBuilder.getSettings(exchangePoint
                                .getRemoteAS4ExchangePoint());

                httpClient = HttpClientFactory.getInstance().createHttpClient(httpClientSettings);
            }
        } catch (Exception e) {
            // Every failure while building settings or the client is reported as code 2, using the
            // cause's message, or the exception's own message when there is no cause.
            return (new TestResults(2, causeMessage(e)));
        }

        try {
            // If connect fails, the method returns code 3 with the exception's message at once,
            // without calling disconnect.
            httpClient.connect();
        } catch (UnableToConnectException e) {
            return (new TestResults(3, e.getMessage()));
        }

        try {
            // A disconnect failure gives code 6. Success gives code 0 with a suffix that names
            // what was checked.
            httpClient.disconnect();
        } catch (UnableToDisconnectException e) {
            return (new TestResults(6, e.getMessage()));
        }

        return (new TestResults(0, ": socket connection"));
    }

    private HttpsExchangePoint addSecuritySettings(HttpsExchangePoint exchangePoint, LocalParty localParty) {

        // The security objects are filled in on the result of copy(), and that result is what the
        // HTTPS settings are built from.
        HttpsExchangePoint epCopy = (HttpsExchangePoint)exchangePoint.copy();

        // Each missing level (security, then credentials, then X509 credentials) is created in
        // turn, so the getter chain below cannot reach a null. Values already present are kept,
        // and only the three identifiers are overwritten.
        if (epCopy.getExchangePointSecurity() == null) {
            epCopy.setExchangePointSecurity(new ExchangePointSecurity());
        }

        if (epCopy.getExchangePointSecurity().getCredentials() == null) {
            epCopy.getExchangePointSecurity().setCredentials(new Credentials());
        }

        if (epCopy.getExchangePointSecurity().getCredentials().getX509CertificateCredentials() == null) {
            epCopy.getExchangePointSecurity().getCredentials().setX509CertificateCredentials(new X509CertificateCredentials());
        }

        X509CertificateCredentials certificateCredentials = epCopy.getExchangePointSecurity().getCredentials().getX509CertificateCredentials();

        // The party's transports PSE id becomes the primary PSE, its default SSL certificate
        // becomes the certificate id, and its general PSE id becomes the secondary PSE.
        certificateCredentials.setPseId(localParty.getTransportsPseId());
        certificateCredentials.setCertificateId(localParty.getDefaultSslCert());
        certificateCredentials.setSecondaryPseId(localParty.getPseId());

        return epCopy;
    }

}
