/*
 * Holds the mutable settings that SmtpClientImpl reads for an SMTP client: target host and port,
 * timeouts, sender and recipient, login account, whether to route through the DMZ proxy, and which
 * DMZ zone to use. areComplete checks the fields needed to connect.
 */
package com.elronor.tradingengine.transport.email.smtp;

import com.dalrolia.util.StringUtil;
import com.elronor.tradingengine.transport.security.Account;
import com.elronor.tradingengine.transport.security.NullAccount;

import java.net.URL;

/**
 * SmtpClientSettings
 * SmtpClient settings
 */
public class SmtpClientSettings {

    private String host;
    private int port;
    /**
     * Both timeouts default to 30 * 1000 = 30000 ms; SmtpClientImpl passes them to Socket.connect
     * and setSoTimeout, where 0 means no limit.
     */
    private int connectTimeoutMs = 30 * 1000;
    private int readTimeoutMs = 30 * 1000;
    private URL mailTo;
    private URL mailFrom;
    /**
     * Defaults to a NullAccount, so toString can call getUsername unless setAccount is given null.
     */
    private Account account=new NullAccount();
    /**
     * Passed together with host to DmzConfig.useOutProxy to choose between a direct socket and the
     * DMZ route.
     */
    private boolean isIntegration;
    /**
     * Used only on the DMZ route, as the ForwardingOptions zone.
     */
    private String dmzZone;

    public String getDmzZone() {
        return dmzZone;
    }

    public void setDmzZone(String dmzZone) {
        this.dmzZone = dmzZone;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getConnectTimeoutMs() {
        return connectTimeoutMs;
    }

    public void setConnectTimeoutMs(int connectTimeoutMs) {
        this.connectTimeoutMs = connectTimeoutMs;
    }

    public int getReadTimeoutMs() {
        return readTimeoutMs;
    }

    public void setReadTimeoutMs(int readTimeoutMs) {
        this.readTimeoutMs = readTimeoutMs;
    }

    public URL getMailTo() {
        return mailTo;
    }

    public void setMailTo(URL mailTo) {
        this.mailTo = mailTo;
    }

    public URL getMailFrom() {
        return mailFrom;
    }

    public void setMailFrom(URL mailFrom) {
        this.mailFrom = mailFrom;
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    /**
     * Checks only connection fields, not mailTo, mailFrom or account; for example, host "mail",
     * port 25 and both timeouts 0 are complete, while port 0 is not.
     */
    public boolean areComplete() {
        return !StringUtil.isNullEmptyOrBlank(host) && port>0 && connectTimeoutMs>=0 &&
                readTimeoutMs>=0;
    }

    public void setIntegration(boolean integration) {
        isIntegration = integration;
    }

    public boolean isIntegration() {
        return isIntegration;
    }

    public String toString() {
        return "SmtpClientSettings - host: " + host + " port: " + port + 
               " connect timeout ms: " + connectTimeoutMs + " read timeout ms: " + readTimeoutMs +
               " account: " + account.getUsername() + " integration: " + isIntegration;
    }
}
