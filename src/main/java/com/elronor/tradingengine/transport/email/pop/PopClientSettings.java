package com.elronor.tradingengine.transport.email.pop;

import com.elronor.tradingengine.transport.security.Account;
import com.elronor.tradingengine.transport.security.NullAccount;
import com.elronor.util.UnitOfTime;

/**
 * Plain holder of POP connection settings. It stores values only and validates nothing, so ranges
 * and non-null rules are up to the caller.
 */
public class PopClientSettings {

    /**
     * USER_PASS logs in with a USER command followed by PASS. APOP sends a single APOP command
     * built from the banner timestamp.
     */
    public enum AuthorizationType {
        USER_PASS, APOP
    }

    // The hostname of the POP server
    private String host;
    // The port on the POP server
    private int port;
    // Number of milliseconds to wait for a connection to be established
    private int connectTimeoutMs = 30000;
    // Number of milliseconds to wait for a response to be returned from the POP server
    private int readTimeoutMs = 30000;
    // Maximum number of messages to retrieve during each invocation
    private int maxMessages = Integer.MAX_VALUE;
    // Account information to authenticate with the POP server
    private Account account = new NullAccount();
    // The POP authentication type
    private AuthorizationType authorizationType = AuthorizationType.USER_PASS;
    // A flag indicating if this connector is being used for integration
    private boolean isIntegration;
    private String dmzZone;
 // Is the connector going to be served from the sequence controller
    private boolean isSequenced;
 // Timeout of the sequence controller
    private UnitOfTime sequenceTimeout;
    private String url; //POP URL which provide the port,server,protocol information
    private long oid; // Context info
    private String subsystemToken;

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

    /**
     * There is no default port, so this is 0 until it is set.
     */
    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /**
     * Defaults to 30000 ms (30 seconds) when never set.
     */
    public int getConnectTimeoutMs() {
        return connectTimeoutMs;
    }

    public void setConnectTimeoutMs(int connectTimeoutMs) {
        this.connectTimeoutMs = connectTimeoutMs;
    }

    /**
     * Also defaults to 30000 ms (30 seconds).
     */
    public int getReadTimeoutMs() {
        return readTimeoutMs;
    }

    public void setReadTimeoutMs(int readTimeoutMs) {
        this.readTimeoutMs = readTimeoutMs;
    }

    /**
     * Defaults to Integer.MAX_VALUE, which in effect places no limit on the count.
     */
    public int getMaxMessages() {
        return maxMessages;
    }

    public void setMaxMessages(int maxMessages) {
        this.maxMessages = maxMessages;
    }

    /**
     * Defaults to a NullAccount rather than null. toString calls getUsername on it, so it must
     * never be set to null.
     */
    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    /**
     * Defaults to USER_PASS when never set.
     */
    public AuthorizationType getAuthorizationType() {
        return authorizationType;
    }

    public void setAuthorizationType(AuthorizationType authorizationType) {
        this.authorizationType = authorizationType;
    }

	public void setIntegration(boolean integration) {
		this.isIntegration = integration;
	}

	public boolean isIntegration() {
		return isIntegration;
	}

    public boolean isSequenced() {
        return isSequenced;
    }

    public void setSequenced(boolean isSequenced) {
        this.isSequenced = isSequenced;
    }

    public UnitOfTime getSequenceTimeout() {
        return sequenceTimeout;
    }

    /**
     * Stored as given, and may stay null. In that case toString prints "null" for it.
     */
    public void setSequenceTimeout(UnitOfTime unitOfTime) {
        this.sequenceTimeout = unitOfTime;
    }

    /**
     * Getter for property 'url'.
     *
     * @return Value for property 'url'.
     */
    public String getUrl() {
        return url;
    }

    /**
     * Setter for property 'url'.
     *
     * @param url Value to set for property 'url'.
     */
    public void setUrl(String url) {
        this.url = url;
    }


    /**
     * Getter for property 'oid'.
     *
     * @return Value for property 'oid'.
     */
    public long getOid() {
        return oid;
    }

    /**
     * Setter for property 'oid'.
     *
     * @param oid Value to set for property 'oid'.
     */
    public void setOid(long oid) {
        this.oid = oid;
    }


	/**
	 * Reports only the account's username, never its password. The url, oid and DMZ zone are left
	 * out.
	 */
	public String toString() {
        return "PopClientSettings - " +
                "host: " + host +
                " port: " + port +
                " connect timeout ms: " + connectTimeoutMs +
                " read timeout ms: " + readTimeoutMs +
                " max message: " + maxMessages +
                " account: " + account.getUsername() +
                " authorization type: " + authorizationType +
                " sequenced: " + isSequenced +
                " sequence timeout ms: " + sequenceTimeout +
                " integration: " + isIntegration;
    }
}
