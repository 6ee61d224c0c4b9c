package com.elronor.tradingengine.transport.system.production.producers;

import com.elronor.clustercontroller.ciphersuites.RestrictedAvailableCipherSuite;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.Metadata;
import com.elronor.collaboration.transport.ExchangePointManager;
import com.elronor.collaboration.transport.ServerExchangePoint;
import com.elronor.collaboration.transport.ftp.FtpsExchangePoint;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.tradingengine.transport.TransportClient;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.ftp.FtpClient;
import com.elronor.tradingengine.transport.ftp.FtpClientFactory;
import com.elronor.tradingengine.transport.ftp.FtpClientSettings;
import com.elronor.tradingengine.transport.ftp.FtpMessage;

import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * FTP implementation of the {@link com.elronor.tradingengine.transport.system.production.ProductionPoint} interface.
 */
public class FtpProducer extends AbstractProducer {
	private static Logger logger = Logger.getLogger(FtpProducer.class);
	
	private FtpClientSettings settings;
	
	/** Creates a new instance of FtpProducer 
	 * 
	 * @param settings the ftp client settings
	 */
	public FtpProducer(FtpClientSettings settings) {
		this.settings = settings;
	}

	/**
	 * We do not support persistent connections for ftp.
	 * 
	 * @param connectionId the connection id
	 * @throws TransportException always
	 */
	@Override
	public void setConnectionId(String connectionId) throws TransportException {
		throw new TransportException(FtpProducer.class.getName() + " does not support reusable connections");
	}
	

	/* (non-Javadoc)
	 * @see com.elronor.tradingengine.transport.system.production.ProductionPoint#produce(com.elronor.collaboration.Message)
	 */
	@Override
	public Message produce(Message message) throws TransportException {

		
		// Active-mode FTPS needs the sender's server exchange point. A failed lookup is only
		// logged and the send goes ahead. Because settings is a field, a value set here stays for
		// later calls on this producer.
		if (message.getProductionExchangePoint() instanceof FtpsExchangePoint) {

			if (!((FtpsExchangePoint)message.getProductionExchangePoint()).isPassive()) {
				try {
					ServerExchangePoint serverExchangePoint = (ServerExchangePoint)ExchangePointManager.getInstance().getExchangePoint(
							message.getSenderServerExchangePointId());
					settings.setServerExchangePoint(serverExchangePoint);
				}catch(Exception e) {
					logger.error(e);
				}
			}
		}
		
		String url = message.getProductionExchangePoint().getUrl();
	
		String[] sslCiphers = null; 
		
		
		if (message.getProductionExchangePoint() instanceof FtpsExchangePoint)
			sslCiphers = ((FtpsExchangePoint)message.getProductionExchangePoint()).getCiphersAsArray();
		
		// Stays null until connect succeeds, so the finally block skips disconnect when connecting
		// fails.
		TransportClient client = null;
		try {
			
			// Exchange point ciphers are used only when the list is non-empty, and only then is
			// the override SSL flag set. Otherwise, including plain FTP, every restricted
			// available cipher suite is allowed.
			if(sslCiphers != null && sslCiphers.length > 0){
				settings.setOverrideSSL(((FtpsExchangePoint)message.getProductionExchangePoint()).isOverrideSSL());
				settings.setSSLCiphersSuites(sslCiphers);
			}
			else
			{
				settings.setSSLCiphersSuites((RestrictedAvailableCipherSuite.getAllByName()));
			}
			Event.publish(EventType.Messaging_Transport_ConnectionInitiated, message, url);
			client = connect();
			Event.publish(EventType.Messaging_Transport_ConnectionEstablished, message, url);
			Event.publish(EventType.Messaging_Transport_OutputTransferInitiated, message, url);

			send(client, message);
			Event.publish(EventType.Messaging_Transport_OutputTransferCompleted, message, url);
			
		} finally {
			try {
				disconnect(client);
			} catch (TransportException e) {
				// don't mask anything caught up to this point
			}
			// Published whether or not the transfer or disconnect succeeded.
			Event.publish(EventType.Messaging_Transport_ConnectionClosed, message, url);
		}
		return null;
	}

	/**
	 * @return a transport client
	 * @throws TransportException
	 */
	protected TransportClient connect() throws TransportException {
		FtpClient client = FtpClientFactory.getInstance().createFtpClient(settings);
		client.connect();
		// If authenticate throws, the connection is closed here, since produce never receives the client.
		boolean authenticated = false;
		try {
			client.authenticate();
			authenticated = true;
		} finally {
			if (!authenticated) {
				try {
					disconnect(client);
				} catch (TransportException e) {
					// don't mask the authentication failure
				}
			}
		}
		return client;
	}

	/**
	 * @param client a transport client
	 * @param message a message to send
	 * @throws TransportException
	 */
	protected void send(TransportClient client, Message message) throws TransportException {
		// Metadata, data, filename and core id are copied before sending. Afterwards the filename
		// is read back, since the send may change it.
		FtpMessage ftpMessage = new FtpMessage();
		Iterator i = message.getMetadataMap().iterator();
		while (i.hasNext()) {
			Metadata metadata = (Metadata)i.next();
			ftpMessage.setMetadata(metadata.getName(), metadata.getValue());
		}
		ftpMessage.setData(message.getContent());
		ftpMessage.setFilename(message.getProductionFilename());
		ftpMessage.setCoreId(message.getCoreId());
		((FtpClient)client).send(ftpMessage);
		// On success, set the filename that was actually put (exists()/renames could require changing this value)
		message.setProductionFilename(ftpMessage.getFilename());	
	}
	
	/**
	 * @param client a transport client
	 * @throws TransportException
	 */
	protected void disconnect(TransportClient client) throws TransportException {
		// A null client, as left by a failed connect, is ignored.
		if (client != null) {
			((FtpClient)client).disconnect();
		}
	}
}
