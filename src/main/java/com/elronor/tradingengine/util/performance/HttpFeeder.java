package com.elronor.tradingengine.util.performance;

import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.http.HttpClient;
import com.elronor.tradingengine.transport.http.HttpClientFactory;
import com.elronor.tradingengine.transport.http.HttpClientSettings;
import com.elronor.tradingengine.transport.http.HttpMessage;
import com.elronor.tradingengine.transport.http.HttpResponseCode;
import com.elronor.util.VirtualData;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Application to take documents from a zip file and send them over
 * http to a URL.
 * 
 */
public class HttpFeeder {
	
	/**
	 * Main entry point to the application.  Any of the following system parameters
	 * can be specified on the command line, ie -> -DmyParam=3: 
	 * 
	 * <dl>
	 * <dt>zipFile</dt>
	 * <dd>Relative path to the zip files to feed</dd>
	 * <dt>roll</dt>
	 * <dd>Specifies whether the documents in the zip files should be rolled through over and over</dd>
	 * <dt>url</dt>
	 * <dd>Url to send the documents to</dd>
	 * <dt>sendThreads</dt>
	 * <dd>Numberic amount of threads to send document over http at</dd>
	 * <dt>readTimeout</dt>
	 * <dd>Timeout in miliseconds for the http client</dd>
	 * <dt>connectTimeout</dt>
	 * <dd>Timeout in miliseconds for the http client</dd>
	 * <dt>responseReadTimeout</dt>
	 * <dd>Timeout in miliseconds for the http client</dd>
	 * </dl>
	 * 
	 * @param args No command line arguments are used
	 */
	public static void main(String[] args) {
		try {
			new HttpFeeder().run();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/** Url to send the documents to over http */
	private String url;
	
	/** Numeric amount of threads to send document over http with */
    private int sendThreads;
	
    /** List of documents to send over http */
    private DocumentList documentList;
    
    /** Settings for the http client */
	private HttpClientSettings httpClientSettings;
	
	/** The timeout for the http connection in milliseconds */
	private int readTimeout;

	/** The timmeout to connect to the http server in milliseconds */
	private int connectTimeout;

	/** The timeout to read response from the http server in milliseconds */
	private int responseReadTimeout;
	
	/**
	 * Constructor for the feeder
	 */
	@SuppressWarnings("deprecation")
	public HttpFeeder() {
		// Any failure here, such as a missing zip file or a non-numeric property, ends the process
		// with -1 before any thread starts.
		try {
	        String zipFileName = System.getProperty("zipFile", "../performance/perfdata/ZZC2_ZZC1_2000_EDI_Packaged.zip");
	        boolean roll = Boolean.valueOf(System.getProperty("roll", "false")).booleanValue();
	        // The zip file is opened now, so a bad path fails at construction rather than in the
	        // send threads.
	        this.setZipFile(zipFileName, roll);
			this.setUrl(System.getProperty("url", "http://localhost:4080/exchange/ZZC1"));
			this.setSendThreads(Integer.valueOf(System.getProperty("sendThreads", "25")).intValue());
			// The three timeouts each default to 300000 ms, which is five minutes.
			this.setReadTimeout(Integer.valueOf(System.getProperty("readTimeout", "300000")).intValue());
			this.setConnectTimeout(Integer.valueOf(System.getProperty("connectTimeout", "300000")).intValue());
			this.setResponseReadTimeout(Integer.valueOf(System.getProperty("responseReadTimeout", "300000")).intValue());
			
			System.out.println("zipFile: " + zipFileName);
			System.out.println("roll: " + roll);
			System.out.println("url: " + this.url);
			System.out.println("sendThreads: " + this.sendThreads);
			System.out.println("readTimeout: " + this.readTimeout);
			System.out.println("connectTimeout: " + this.connectTimeout);
			System.out.println("responseReadTimeout: " + this.responseReadTimeout);
		} catch(Exception e) {
			e.printStackTrace();
			System.exit(-1);
		}
	}
	
	/**
	 * Starts the application.
	 * @throws Exception 
	 */
	public void run() throws Exception {
        // Settings must exist before the threads start, because every feedOne builds its client
        // from them.
        this.initializeHttpClientSettings();
		this.startThreads();
	}
	
	/**
	 * Starts the send threads, each feeding documents until none are left
	 * or a send fails.
	 */
	private void startThreads() {
		ThreadGroup group = new ThreadGroup("Send Threads");
		for (int i = 0; i < sendThreads; i++) {
			// Each thread keeps pulling documents until feedOne returns false. An IOException
			// while reading one document is printed and the thread moves on to the next.
			Runnable feedOne = new Runnable() {
				public void run() {
					boolean hasNext = true;
					while (hasNext) {
						try {
							hasNext = feedOne();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			};
			// Threads created from main are not daemons, so the process runs until every sender
			// has stopped.
			new Thread(group, feedOne).start();
		}
	}

	/**
	 * Sends the next document, retrying until the server answers OK.
	 * 
	 * @return <code>true</code> if a document was sent, <code>false</code> if
	 * 		no document is left, sending failed or the retry wait was interrupted
	 */
	private boolean feedOne() throws IOException {
		InputStream nextFile = documentList.getNextStream();
		if (nextFile == null) {
			return false;
		}
		
		// Stays 0 until the first send attempt, so a failure before then prints no response delta.
		long sentTime = 0;
		try {
			VirtualData data = new VirtualData();
			// The whole document is read into memory before connecting, so every retry resends the
			// same data.
			data.readFrom(nextFile);
				
			HttpClient client = HttpClientFactory.getInstance().createHttpClient(httpClientSettings);
			HttpMessage message = new HttpMessage();
			message.setData(data);
			HttpMessage response = null;
			// There is no retry limit. A non-OK response waits 1.5 seconds and resends over a new
			// connection until OK comes back or the wait is interrupted.
			loop:
			while (true) {
				client.connect();
				try {
					sentTime = System.currentTimeMillis();
					response = client.send(message);
					System.out.println("Message sent.  Response code: " + response.getResponseCode());
					
					if (response.getResponseCode().equals(HttpResponseCode.OK)) {
						break loop;
					} else {
						System.out.println("Response code not OK.  Retrying message.");
						try {
							Thread.sleep(1500);
						} catch(InterruptedException ie) {
							return false;
						}
					}
				} finally {
					// Disconnecting after every attempt means each retry calls connect again at
					// the top of the loop.
					client.disconnect();
				}
			}
		} catch (TransportException e) {
			if (sentTime > 0) {
				System.out.println("Response delta: " + (System.currentTimeMillis() - sentTime));
			}
			e.printStackTrace();
			// A transport failure stops this sender thread for good, not just this document.
			return false;
		} finally {
			nextFile.close();
		}
		
		
		return true;
	}

	/**
	 * Sets the path to the zip file
	 * @param path
	 */
	public void setZipFile(String path, boolean roll) throws IOException {
		// Opened read-only, and the same ZipFile is shared by all send threads through the
		// DocumentList.
		this.documentList = new DocumentList(new ZipFile(new File(path), ZipFile.OPEN_READ), roll);
	}
	
	/**
	 * @param url
	 */
	public void setUrl(String url) {
		this.url = url;
	}
	
	/**
	 * @param sendThreads
	 */
	public void setSendThreads(int sendThreads) {
		this.sendThreads = sendThreads;
	}
	
    /**
     * Sets the read timeout.
     * @param readTimeout The readTimeout to set.
     */
    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    /**
     * Sets the connect timeout.
     * @param connectTimeout The connectTimeout to set.
     */
    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    /**
     * Sets the responseReadTimeout.
     * @param responseReadTimeout The responseReadTimeout to set.
     */
    public void setResponseReadTimeout(int responseReadTimeout) {
        this.responseReadTimeout = responseReadTimeout;
    }
	
    /**
     * Sets up the HttpClientSettings for sending the request
     * @throws MalformedURLException If the supplied URL is not well formed
     */
    private void initializeHttpClientSettings() throws MalformedURLException {
        this.httpClientSettings = new HttpClientSettings();
        this.httpClientSettings.setUrl(new URL(this.url));
        this.httpClientSettings.setReadTimeoutMs(this.readTimeout);
        this.httpClientSettings.setConnectTimeoutMs(this.connectTimeout);
        this.httpClientSettings.setResponseTimeoutMs(this.responseReadTimeout);
    }

	/**
	 * Keeps a list of documents that are to be sent over the wire.  If the
	 * documents are to be rolled through multiple times the entries of the
	 * zip file are enumerated again once they are exhausted.
	 * 
	 */
	public static class DocumentList {
		
		/** The zip file with the documents in it */
		private ZipFile zipFile;
		
		/** Whether the threads should roll through the documents with no end */
		private boolean roll;
		
		/** The iterator for the all files, used to grab next file */
		private Enumeration filesIterator;
		
		/**
		 * Constructor for the document list
		 * 
		 * @param zipFile The zip file with the documents in it
		 * @param roll Whether the threads should roll through the documents with no end
		 */
		public DocumentList(ZipFile zipFile, boolean roll) {
			this.zipFile = zipFile;
			this.roll = roll;
			this.filesIterator = zipFile.entries();
		}
		
		/**
		 * Gets the next available {@link InputStream} from the zip file
		 * 
		 * @return The next available {@link InputStream} or <code>null</code> if the
		 * 		document list is exhausted and the roll flag is <code>false</code>
		 */
		public synchronized InputStream getNextStream() throws IOException {
			InputStream stream = null;
			ZipEntry nextEntry = this.getNextEntry();
			if (nextEntry != null) {
				// The stream is opened while still holding the lock, so entry and stream stay
				// paired.
				stream = this.zipFile.getInputStream(nextEntry);
			} 
			return stream;
		}
		
		/**
		 * Gets the next available entry from the documents zip file
		 * 
		 * @return The next available entry from the documents zip file or
		 * 		<code>null</code> if the document list is exhusted and the 
		 * 		roll flag is <code>false</code>
		 */
		public synchronized ZipEntry getNextEntry() {
			// Synchronized on the same lock as getNextStream, so each entry of one pass goes to
			// exactly one caller.
			ZipEntry nextEntry = null;
			if (this.filesIterator.hasMoreElements()) {
				nextEntry = (ZipEntry) this.filesIterator.nextElement();
			} else if (roll) {
				// With roll set, the exhausted enumeration is replaced with a fresh one from the
				// start of the zip.
				this.filesIterator = this.zipFile.entries();
				nextEntry = this.getNextEntry();
			}
			if (nextEntry != null)
				System.out.println("Getting file: " + nextEntry.getName());
			return nextEntry;			
		}
	}
}
