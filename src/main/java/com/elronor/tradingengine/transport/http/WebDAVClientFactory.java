/*
 * Provides a single factory instance for WebDAV clients. On first use it registers a custom socket
 * factory with the Apache Commons HttpClient protocol registry for both http and https. That
 * socket factory never opens connections itself; it returns a socket the caller has already placed
 * in the connection parameters.
 */
package com.elronor.tradingengine.transport.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;

public class WebDAVClientFactory {

    private static WebDAVClientFactory ourInstance;

    public static synchronized WebDAVClientFactory getInstance() {
        if (ourInstance == null) {
            ourInstance = new WebDAVClientFactory();
            // Registration happens only when the single instance is first created, and it replaces
            // the http and https handlers for every Commons HttpClient user in the JVM.
            // createWebDAVClient must therefore be reached through getInstance for these handlers
            // to be in place.
            Protocol.registerProtocol("http", new Protocol("http", new WebDAVSocketFactory(), 80));
            Protocol.registerProtocol("https", new Protocol("https", new WebDAVSocketFactory(), 443));
        }
        return ourInstance;
    }

    public WebDAVClient createWebDAVClient(WebDAVClientSettings settings) {
        return new WebDAVClientImpl(settings);
    }

    static class WebDAVSocketFactory implements ProtocolSocketFactory {

        public WebDAVSocketFactory() {
        }

        /**
         * Not supported: the socket is only handed over through the connection parameters.
         *
         * @throws IOException always
         */
        public Socket createSocket(String host, int port) throws IOException {
            throw new IOException("Connection without any clientSetting parameter is not supported.");
        }

        /**
         * Not supported: the socket is only handed over through the connection parameters.
         *
         * @throws IOException always
         */
        public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
            throw new IOException("Connection without any clientSetting parameter is not supported.");
        }

        /**
         * Host, port and local address are ignored. The result is the object stored under the
         * WebDAVSocket parameter, returned as is, so the caller must connect that socket before
         * handing it over.
         */
        public Socket createSocket(String host, int port, InetAddress localAddress, int localPort, HttpConnectionParams params)
                throws IOException {
            if (params == null) {
                throw new IOException("Connection without any clientSetting parameter is not supported.");
            }
            Object socketObject = params.getParameter("WebDAVSocket");
            if (socketObject == null) {
                throw new IOException("Connection without any WebDAVSocket set");
            }
            if (!(socketObject instanceof Socket)) 
                throw new IOException("Unexpected WebDAVSocket object: " + socketObject.getClass());
            return ((Socket) socketObject);
        }
    }

}
