package com.elronor.crossworks.pki;

import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.pkix.PKIMessage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Base class providing TCP transport support using a socket.
 */
abstract class DirectTCPTransport implements CATransport {
	/**
	 * Used by open() as the socket read timeout in milliseconds (180000 = 3 minutes). Static, so
	 * one value is shared by every transport instance.
	 */
	protected static int _timeOut = 180000; // 3 minute timeout by default
	protected Socket _caSocket;
	protected BufferedInputStream _inputStream;
	protected BufferedOutputStream _outputStream;
	protected String _host;
	protected int _port;
	protected String _address;
	
	protected DirectTCPTransport() {
		super();
	}
	
	/**
	 * Create a new <code>DirectTCPTransport</code>
	 * with the given host name and port number.
	 * @param host Hostname (or IP address string) of certificate authority.
	 * @param port Port number to connect to on the certificate authority.
	 */
	protected DirectTCPTransport(String host, int port) {
		this._host = host;
		this._port = port;
	}

	@Override
    public void initialize(CATransportParameters params) {
		// Only HostPort parameters are accepted. A null params fails the instanceof test and then
		// throws NullPointerException while the message is built.
		if (!(params instanceof HostPort)) {
			throw new IllegalArgumentException("Unsupported CA transport parameters: " + params.getClass().getName());
		}
		
		_host = ((HostPort)params).getHost();
		_port = ((HostPort)params).getPort();
    }

	
	/**
	 * Open the connection to the certificate authority.
	 * 
	 * @throws IOException
	 *             If an error occurs opening the connection to the CA
	 */
	@Override
    public void open() throws IOException {
		// Closing first lets open() be called again on the same transport; the old socket is
		// released before createSocket() replaces _caSocket.
		close();

		// Make the connection to the CA and set the socket options
		createSocket();
		// Disables Nagle's algorithm, so each flushed request goes out at once instead of waiting
		// for more data.
		_caSocket.setTcpNoDelay(true);
		// A read that blocks longer than _timeOut throws SocketTimeoutException instead of hanging
		// on a silent CA.
		_caSocket.setSoTimeout(_timeOut);
		_caSocket.setSoLinger(true, _timeOut / 1000);
		// Cached numeric address of the connected peer; until it is set, getAddress() reports
		// _host instead.
		_address = _caSocket.getInetAddress().getHostAddress();
	}

	/**
	 * Close the <code>DirectTCPTransport</code> connection.
	 * 
	 */
	@Override
    public void close() {
		closeSocket();
	}

	/**
	 * Sends a <code>byte</code> array to the certificate authority.
	 * 
	 * @param dataToSend the <code>byte</code> array data to send to the
	 *        certificate authority.
	 * @exception IOException if an error occurs sending the data to the
	 *            certificate authority.
	 */
	@Override
    public void send(byte[] dataToSend) throws IOException {
		_outputStream.write(dataToSend, 0, dataToSend.length);
		_outputStream.flush();
	}

	/**
	 * Receives a byte array from the CA.
	 * 
	 * @return The bytes read from the CA
	 * @throws IOException
	 *             If an error happens reading the data from the CA
	 */
	@Override
    public abstract byte[] receive() throws IOException;

	/**
	 * Get the Internet Protocol (IP) address of the CA server.
	 * 
	 * @return The IP address of the CA server.
	 */
	@Override
    public String getAddress() {
		// No connection has been opened yet, so the configured host name is the best address
		// available.
		if (_address == null)
			return _host;
		return _address;
	}
	
	/**
	 * Method used for setting the input stream of the transport.
	 * This input stream can be used for subsequent calls to send() and receive().
	 * @param in CA InputStream.
	 */
	@Override
    public void setInputStream(InputStream in) {
		// Replaces the stream created by createSocket(). open() calls createSocket() again, so a
		// stream set before open() is overwritten.
		_inputStream = new BufferedInputStream(in);
	}
	
	/**
	 * Method used for setting the output stream of the transport.
	 * This output stream stream can be used for subsequent calls to send() and receive().
	 * @param out CA OutputStream.
	 */
	@Override
    public void setOutputStream(OutputStream out) {
		_outputStream = new BufferedOutputStream(out);
	}
	
	/**
	 * Utility method to send a PKIMessage to the CA.
	 *    
	 * @param pkiMessage Message to send to the CA.
	 * @exception IOException If an error occurs sending the message to the CA.
	 * @exception CodingException If an error occurs converting the PKIMessage to a byte[].
	 */	
	@Override
    public void sendPKIMessage(PKIMessage pkiMessage) throws IOException, CodingException {
		send(pkiMessage.getBytes());
	}

	/**
	 * Utility method to build a PKIMessage from a response received from the CA.
	 * 
	 * @return Message received from the CA.
	 * @exception IOException If an error occurs receiving the response from the CA.
	 * @exception CodingException If an error occurs converting the CA response to a PKIMessage.
	 */	
	@Override
    public PKIMessage receivePKIMessage() throws IOException, CodingException {
		return new PKIMessage(receive());
	}

	protected void closeSocket() {
		// With no socket there is nothing to close, and streams given through the setters stay
		// open.
		if (_caSocket == null)
			return;

		try {
			_caSocket.close();
			_inputStream.close();
			_outputStream.close();
		} catch (IOException e) {
			// If we get an exception, ignore it. It just means that the
			// input or output stream
			// was already closed.
		}

	}

	protected Socket createSocket() throws UnknownHostException, IOException {
		// Connects immediately. Both streams are buffered, so every write must be followed by a
		// flush to reach the CA.
		_caSocket = new Socket(_host, _port);
		_inputStream = new BufferedInputStream(_caSocket.getInputStream());
		_outputStream = new BufferedOutputStream(_caSocket.getOutputStream());
		return _caSocket;
	}
}
