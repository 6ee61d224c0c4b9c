/*
 * Logs into a REST service with HTTP Basic credentials and then sends a DELETE to the expired-CRL
 * endpoint to start a purge. main reads five arguments, builds the client and calls login before
 * start, because start sends the AuthToken header value that login returns as its Cookie. The
 * constructor validates the arguments and, for https, builds the socket factory and hostname
 * verifier once; buildConnection applies them to every request. I/O failures are logged and
 * rethrown as RuntimeException through handle, and the process ends through System.exit with
 * status 0 or 1.
 */
package com.elronor.crossworks.tools;

import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

public class CrlRemoverHttpsClient {
    final static Logger log = Logger.getLogger(CrlRemoverHttpsClient.class.getName());
    final HostnameVerifier passAllHostNameVerifier;
    final SSLSocketFactory sslSocketFactory;
    final SSLContext sslContext;
    final String protocol;
    final String hostName;
    final int port;
    final String userName;
    final String passwd;
    /**
     * Used only to choose the message printed after login; the token is returned whatever the
     * response code is.
     */
    static final int LOGIN_SUCCESSFUL = 200;
    
    public CrlRemoverHttpsClient(String protocol, String hostName, int port, 
            String userName, String password) 
            		throws NoSuchAlgorithmException, KeyManagementException
    {
    	// Runs before any field is set, so no client exists with invalid arguments; isHttps below
    	// reads this.protocol and needs the assignments that follow.
    	newIllegalArgumentExceptionIfNotValid(port, protocol, hostName, userName, password);
        this.protocol = protocol;
        this.hostName = hostName;
        this.port = port;
        this.userName = userName;
        this.passwd = password;
        if(isHttps()) {
            // The JVM's current default hostname verifier is used, not the
            // PassthroughHostnameVerifier class.
            passAllHostNameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
            sslContext = SSLContext.getInstance("SSL");
            // Null key and trust managers make JSSE fall back to its default managers.
            sslContext.init(null, null, new SecureRandom());
            sslSocketFactory = sslContext.getSocketFactory();
        } else {
        	passAllHostNameVerifier = null;
        	sslContext = null;
        	sslSocketFactory = null;
        }
    }
    
    void newIllegalArgumentExceptionIfNotValid(int port, String protocol, 
    		String hostName, String userName, String password)
    {
    	// Collects every problem before throwing, so port 0 plus an empty password yields one
    	// exception with both messages, each later message starting on a new line.
    	StringBuilder errMsg = new StringBuilder();
		if(port <= 0) {
			errMsg.append("port has to be a positive integer");
		}
		if(protocol == null || protocol.length() == 0) {
			errMsg.append("\nprotocol is a required parameter");
		}
		if(hostName == null || hostName.length() == 0) {
			errMsg.append("\nhostName is a required parameter");
		}
		
		if(userName == null || userName.length() == 0) {
			errMsg.append("\nuserName is a required parameter");
		}
		if(password == null || password.length() == 0) {
			errMsg.append("\npassword is a required parameter");
		}
		if( errMsg.length() > 0) {
			throw new IllegalArgumentException(errMsg.toString());	
		}
    }
    
    boolean isHttps() {
    	// Case-insensitive prefix test: "HTTPS" and "https" give true, "http" gives false.
    	return this.protocol.toLowerCase().startsWith("https");
    }
    
    /**
     * Attempts to login using the member variable values
     * for host name, port, user name and password.
     * 
     * @return an auth token if successful, or null.
     */
    public String login() {	
    	// The port goes in through %s, which prints the same decimal text as %d.
    	String loginUrlStr = String.format(
    			"%s://%s:%s/rest/v1/login", protocol, hostName, port);
    	String authToken = null;
    	HttpURLConnection conn = null;
        try {
            conn = buildConnection(loginUrlStr);
            String credentials = userName + ":" + passwd;
            // Basic auth sends "user:password" as ISO-8859-1 bytes, Base64-encoded.
            byte[] encoded = Base64.encodeBase64(credentials.getBytes("ISO-8859-1"));
            
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Authorization", "Basic " + new String(encoded));
            conn.connect();
            Map<String, List<String>> headers = conn.getHeaderFields();
            // Scans every value of every header; if several values start with "AuthToken", the
            // last one scanned wins, and the whole value including that prefix is kept.
            for(Map.Entry<String, List<String>> entry: headers.entrySet()) {
            	for(String v: entry.getValue()) {
            		if(v.startsWith("AuthToken")) {
                		authToken = v;
            		}
            	}
            }
            // The code is only reported; a token found in the headers is still returned on a
            // non-200 response.
            int responseCode = conn.getResponseCode();
            if (responseCode == LOGIN_SUCCESSFUL) {
            	System.out.println("login successful");
            } else {
                System.out.println("\nunable to login, response code: " + responseCode);
            }
        } catch (MalformedURLException ex) {
        	handle(ex);
        } catch (ConnectException cex) {
        	// ConnectException is a subclass of IOException, so it must be caught before the
        	// general IOException clause to get this message.
        	String msg = "Failure to connect: " + cex.getMessage() + 
            		"\nMake sure that CN node is running on " + hostName;
            log.error(msg);
        	System.err.println(msg);
        	handle(cex);
        } catch (IOException ex) {
        	handle(ex);
        } finally {
        	// Runs even when handle has thrown, so the connection is released on every path.
        	if(conn != null) {
        		conn.disconnect();
        	}
        }
        return authToken;
    }
    
    /**
     * Never returns normally, so code after a call to handle runs only when nothing failed.
     */
    static void handle(Exception ex) {
    	log.error(ex);
    	throw new RuntimeException(ex);
    }
    
    public void start(String authToken) {
    	String purgeUrlStr = String.format(
    			"%s://%s:%d/rest/v1/system/crls/expired", protocol, hostName, port);
    	HttpURLConnection purgeConn = null;
    	try {
    		purgeConn = buildConnection(purgeUrlStr);
            // Output is enabled, but no request body is ever written.
            purgeConn.setDoOutput(true);
            purgeConn.setRequestMethod("DELETE");
            // add in the login cookie 
            purgeConn.setRequestProperty("Cookie", authToken);
            //then try to connect!
            purgeConn.connect();
            
            int respCode = purgeConn.getResponseCode();
            // 403 ends the process at once with status 1.
            if(respCode == 403) {
            	System.out.println(userName + " is not authorized to perform this task");
            	System.exit(1);
            } else if(respCode == 204) {
            	// Printed without a newline so the start time below continues the same line.
            	System.out.print("\npurge task successfully started, ");
            } else {
            	System.err.print("\nunrecognized response code: " + respCode);
            }
            
            Map<String, List<String>> purgeHeaders =  purgeConn.getHeaderFields();
            List<String> purgeStartTime = purgeHeaders.get("crl-purge-started");
            if(purgeStartTime != null && purgeStartTime.size() > 0) {
            	try {
	            	// The header value is read as milliseconds since the epoch and passed to Date;
	            	// a non-numeric value is reported instead of thrown.
	            	Long startTime = Long.parseLong(purgeStartTime.get(0));
	            	System.out.println("start time: " + new Date(startTime));
	            	System.out.println("See event logs for purge complete event.");
            	} catch(NumberFormatException ex) {
            		System.out.println("trouble interpreting purge task start time: " 
            			+ purgeStartTime.get(0));
            	}
            } else {
            	System.out.println("crl-purge-started header not found indicating a possible error.");
            	System.out.println("Please see logs for details");
            }
            
    	} catch(IOException ex) {
    		handle(ex);
    	} finally {
    		if(purgeConn != null) {
    			purgeConn.disconnect();
			}
    	}
    }
    
    /**
     * Using HttpURLConnection as the basic connection type,
     * returns either an HttpsURLConnection or HTTPURLConnection
     * @param urlPath path to open
     * @return either a HttpsURLConnection or an HTTPURLConnection
     * @throws IOException
     */
    HttpURLConnection buildConnection(String urlPath) throws IOException {
    	HttpURLConnection connection;
    	if(isHttps()) {
    	    // The SSL settings made in the constructor are set on each new connection, so login
    	    // and start share one socket factory and verifier.
    	    connection = (HttpsURLConnection)new URL(urlPath).openConnection();
    	    ((HttpsURLConnection)connection).setSSLSocketFactory(sslSocketFactory);
    	    ((HttpsURLConnection)connection).setHostnameVerifier(passAllHostNameVerifier);
    	    
    	} else {
    	    connection = (HttpURLConnection)new URL(urlPath).openConnection();
    	}
    	return connection;
    }
    
    public static void main(String[] args) {
        
        // Extra arguments are ignored; the run goes on with the first five.
        if(args.length > 5) {
            System.out.println("only first five arguments will be used");
        }
        if(args.length >= 5) {
            String protocol = args[0];
            String host = args[1];
            // A non-numeric port throws NumberFormatException here, before the constructor's
            // checks.
            int port = Integer.parseInt(args[2]);
            String userName = args[3];
            String passwd = args[4];
            
            // Only chooses whether to print the summary; bad values are still rejected by the
            // constructor's IllegalArgumentException.
            if( allNonEmpty(protocol, host, userName, passwd) && port > 0) {
                System.out.println(String.format("connecting to host: %s, using protocol: %s port:%d, user: %s and non-null password",
                        host, protocol, port, userName));
            }
            try {
                CrlRemoverHttpsClient client = new CrlRemoverHttpsClient(
                        protocol, host, port, userName, passwd);
                String authToken = client.login();
                // A null token exits with status 1; a failed connection throws in login instead.
                if(authToken == null) {
                	System.out.println("Unable to log in user: " + userName + ", incorrect user name or password");
                	System.exit(1);
                } 
                // Reached only with a non-null token, because the null case has already exited.
                client.start(authToken);
            } catch(NoSuchAlgorithmException ex) {
        		// handle rethrows, so the exit with status 0 below is skipped.
        		handle(ex);
            } catch (KeyManagementException ex) {
        		handle(ex);
            }
        } else {
            // Fewer than five arguments print usage and end with status 1.
            showUsage(args);
            System.exit(1);
        }
        // Reached only after a completed run, so the exit status is 0.
        System.exit(0);
    }
    
    static void showUsage(String[] args) {
        System.out.println("usage: not enough parameters: " + Arrays.toString(args));
        System.out.println("expecting protocol host port username and user password\n" 
            + "for example when using http:" 
            + " http 127.0.0.1 6080 <user-login> <user-passwd>\n or," 
            + "using https:" 
            + " https 127.0.0.1 6443  <user-login> <user-passwd>");
    }
    
    /**
     * Returns true for an empty argument list, and false at the first null or empty string.
     */
    static boolean allNonEmpty(String... params) {
        for(String p: params) {
            if(p == null || p.length() == 0) return false;
        }
        return true;
    }
    
    class PassthroughHostnameVerifier implements HostnameVerifier {
        public boolean verify(String hostname, SSLSession sslSession) {
            return true;
        }
    }
    /**
     * To handle https requests, make a dummy trust manager.
     */
    class X509TrustAllManager implements X509TrustManager {

        @Override
        public void checkClientTrusted(X509Certificate[] x509Certificates, String authType)
                throws CertificateException {
            //empty block
        }

        @Override
        public void checkServerTrusted(X509Certificate[] x509Certificates, String authType)
                throws CertificateException {
            //empty block
        	
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }
        
    }
}
