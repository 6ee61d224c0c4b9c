// Replacement for the Integrator socket transport: where and how the client connects.
package com.dalrolia.b2bi.transport;

public class ClientSettings {
    private String host = "localhost";
    private int port;
    private int connectTimeout = 30000;
    private int readTimeout = 300000;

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

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }
}
