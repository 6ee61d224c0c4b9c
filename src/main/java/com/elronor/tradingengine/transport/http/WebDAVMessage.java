/*
 * Carries an SFTP message for the WebDAV transport, adding a local file and an exchange point that
 * callers set.
 */
package com.elronor.tradingengine.transport.http;

import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.tradingengine.transport.TransportMessageVisitor;
import com.elronor.tradingengine.transport.sftp.SftpMessage;

import java.io.File;

public class WebDAVMessage extends SftpMessage {

	private File userFileObject;
	private ExchangePoint exchangepoint;
	
	public WebDAVMessage() {
		super();
	}

	public void setUserFileObject(File userFileObject) {
		this.userFileObject = userFileObject;
	}
	
	public File getUserFileObject() {
		return userFileObject;
	}
	
	public void setExchangepoint(ExchangePoint exchangepoint) {
		this.exchangepoint = exchangepoint;
	}
	
	public ExchangePoint getExchangepoint() {
		return exchangepoint;
	}
	
	@Override
	public void accept( TransportMessageVisitor visitor ) {
		// Double dispatch makes a visitor handle this message through its WebDAV-specific method,
		// chosen by runtime type.
		visitor.visitWebDAVMessage(this);
	}
	
}
