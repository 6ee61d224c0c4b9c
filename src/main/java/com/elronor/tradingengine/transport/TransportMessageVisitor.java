/*
 * Declares one callback per concrete transport message class: API, HTTP, WebDAV, FTP, SFTP, file
 * system, email, MQSeries, JMS, pluggable, OFTP, PeSIT, X.400, B2Bi and MLLP. Protocol-specific
 * handling for every type can then live in a single implementation. Every implementor must define
 * all fifteen methods, so adding a transport type here forces each implementation to add a
 * matching method.
 */
package com.elronor.tradingengine.transport;

import com.elronor.tradingengine.transport.api.ApiMessage;
import com.elronor.tradingengine.transport.b2bi.B2BiMessage;
import com.elronor.tradingengine.transport.email.EmailMessage;
import com.elronor.tradingengine.transport.filesystem.FileSystemMessage;
import com.elronor.tradingengine.transport.ftp.FtpMessage;
import com.elronor.tradingengine.transport.http.HttpMessage;
import com.elronor.tradingengine.transport.http.WebDAVMessage;
import com.elronor.tradingengine.transport.jms.JmsMessage;
import com.elronor.tradingengine.transport.mllp.MllpMessage;
import com.elronor.tradingengine.transport.mqseries.MQSeriesMessage;
import com.elronor.tradingengine.transport.oftp.OftpMessage;
import com.elronor.tradingengine.transport.pesit.user.PesitMessage;
import com.elronor.tradingengine.transport.pluggable.PluggableMessageImpl;
import com.elronor.tradingengine.transport.sftp.SftpMessage;
import com.elronor.tradingengine.transport.x400.X400Message;

/**
 * Interface for implementing the Visitor pattern on TransportMessage hierarchy. 
 * 
 *
 */
public interface TransportMessageVisitor
{
	public void visitApiMessage(ApiMessage apiMessage);
	
	public void visitHttpMessage(HttpMessage httpMessage);
	
	public void visitFtpMessage(FtpMessage ftpMessage);
	
	public void visitSftpMessage(SftpMessage sftpMessage);
	
	public void visitFilesystemMessage(FileSystemMessage filesystemMessage);
	
	public void visitEmailMessage(EmailMessage emailMessage);
	
	public void visitMQSeriesMessage(MQSeriesMessage mqSeriesMessage);
	
	public void visitJmsMessage(JmsMessage jmsMessage);
	
	/**
	 * The parameter is the implementation class PluggableMessageImpl, so callers must hold that
	 * class or a subclass of it.
	 */
	public void visitPluggableTransportMessage(PluggableMessageImpl pluggableTransportMessage);
	
	public void visitOftpMessage(OftpMessage oftpdMessage);
	
    public void visitPesitMessage(PesitMessage pesitdMessage);
    
    public void visitX400Message(X400Message x400Message);
    
    /**
     * WebDAVMessage is in the http package but has its own callback, separate from
     * visitHttpMessage.
     */
    public void visitWebDAVMessage(WebDAVMessage webDAVMessage);
    
    public void visitB2BiMessage(B2BiMessage b2bMessage);

    public void visitMllpMessage( MllpMessage mllpMessage);
}
