/*
 * Reads files from an SFTP server through a client built from a copy of the exchange point, with
 * the owning party's SSH key placed in the copy's private-key credentials. There are two ways to
 * consume. poll() returns the current listing so the caller can pick names for consume(filename)
 * and delete(filename). consume() instead walks its own queue of listed names, and delete()
 * removes the last file it took. Both delete methods remove a file only when the client settings
 * enable delete-after-download. connect() must come before listing or transfer, and events are
 * published around connect, transfer and disconnect.
 */
package com.elronor.tradingengine.transport.system.consumption.active.consumers;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.transport.ExchangePointHelper;
import com.elronor.collaboration.transport.sftp.SftpExchangePoint;
import com.elronor.events2.event.EventType;
import com.elronor.tradingengine.transport.FileNotFoundException;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.TransportMessage;
import com.elronor.tradingengine.transport.TransportSettingsBuilder;
import com.elronor.tradingengine.transport.UnableToAuthenticateException;
import com.elronor.tradingengine.transport.UnableToConnectException;
import com.elronor.tradingengine.transport.UnableToConsumeException;
import com.elronor.tradingengine.transport.UnableToDeleteException;
import com.elronor.tradingengine.transport.UnableToDisconnectException;
import com.elronor.tradingengine.transport.sftp.SftpClient;
import com.elronor.tradingengine.transport.sftp.SftpClientFactory;
import com.elronor.tradingengine.transport.sftp.SftpClientSettings;
import com.elronor.tradingengine.transport.system.consumption.active.ConsumptionFileDescription;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;

import org.apache.log4j.Logger;

public class SftpConsumer extends Consumer {
    private static final Logger logger =
            Logger.getLogger("com.elronor.tradingengine.transport.system.consumption.active.consumers.SftpConsumer");

    SftpExchangePoint exchangePoint;
    SftpClient sftpClient;
    /**
     * Name of the file last taken by consume(); delete() reads and clears it, and
     * consume(filename) never touches it.
     */
    String anonymousConsumerFileName;
	/**
	 * Queue of names from the last listing, null until the first consume(). disconnect() does not
	 * clear it, so names left over from before a reconnect are consumed first.
	 */
	LinkedList<String> listedFiles;

    /**
     *
     * @param exchangePoint SftpExchangePoint
     * @throws TransportException TransportException
     */
    public SftpConsumer(SftpExchangePoint exchangePoint) throws TransportException {
		super(exchangePoint);
		this.exchangePoint = exchangePoint;
		listedFiles = null;

		// prepare SftpClientSettings
		try {
			// The key is written into the copy, not into the exchange point kept in the field, and
			// the settings are built from that copy.
			SftpExchangePoint epCopy = (SftpExchangePoint)exchangePoint.copy();
			ExchangePointHelper.setSshKeyInPrivateKeyCredentials(epCopy, epCopy.getOwningParty());
			SftpClientSettings sftpClientSettings =
					  TransportSettingsBuilder.getSettings(epCopy);

			sftpClient = SftpClientFactory.getInstance().createSftpClient(sftpClientSettings);
		} catch (Exception e) {
			logger.error("Error creating SftpClient", e);
			throw new TransportException(e);
		}
	}

	@Override
	public boolean isPollable() {
		// A sequenced exchange point is not pollable; for example, isSequenced() returning true
		// gives false here.
		boolean pollable = !exchangePoint.isSequenced();
		logger.debug("isPollable(): " + pollable);
		return pollable;
	}

	@Override
	public int getMaxXfersPerPollingInterval() {
		logger.debug("getMaxXfersPerPollingInterval()");
		return exchangePoint.getConsumptionProps().getMaxXfersPerPollingInterval();
	}

	@Override
	public void connect() throws UnableToConnectException, UnableToAuthenticateException {
		if (isConnected()) {
			return;
		}

		publishEvent(EventType.Messaging_Transport_ConnectionInitiated);
		super.connect();
		sftpClient.connect();
		publishEvent(EventType.Messaging_Transport_ConnectionEstablished);
		sftpClient.authenticate();
	}

    /**
     *
     * @return HashSet<ConsumptionFileDescription>
     * @throws UnableToConsumeException UnableToConsumeException
     */
    @Override
    public HashSet<ConsumptionFileDescription> poll() throws UnableToConsumeException {
		// Does not consult isPollable(); every listed name is wrapped into one description.
		String[] fileNames = sftpClient.list();
		HashSet<ConsumptionFileDescription> files = new HashSet<ConsumptionFileDescription>(fileNames.length);

		for (String fileName : fileNames) {
			files.add(new ConsumptionFileDescription(fileName));
		}

		return files;
	}

	@Override
	public TransportMessage consume() throws UnableToConsumeException, FileNotFoundException {
		// list the remote files again only once all previously listed ones are consumed
		if(listedFiles == null || listedFiles.isEmpty()) {
			// The server is listed again only when the queue is empty. A listing of two names
			// serves two calls, and the third call lists anew.
			String[] fileNames = sftpClient.list();
			listedFiles = new LinkedList<String>(Arrays.asList(fileNames));
		}

		// An empty fresh listing means there is nothing to read, so null is returned without
		// publishing any event.
		if(listedFiles.isEmpty()) {
			return null;
		}

		// The name leaves the queue before receive(). If the transfer throws, that name is not
		// tried again until a later listing returns it.
		String fileNameToConsume = listedFiles.pollFirst();
		publishEvent(EventType.Messaging_Transport_InputTransferInitiated);
		TransportMessage transportMessage = sftpClient.receive(fileNameToConsume);
		// The name is recorded only after a successful receive, so delete() acts on the file that
		// was just transferred.
		anonymousConsumerFileName = fileNameToConsume;
		publishEvent(EventType.Messaging_Transport_InputTransferCompleted);
		return transportMessage;
	}

    /**
     *
     * @param filename String
     * @return TransportMessage
     * @throws UnableToConsumeException UnableToConsumeException
     * @throws FileNotFoundException FileNotFoundException
     */
    @Override
    public TransportMessage consume(String filename) throws UnableToConsumeException, FileNotFoundException {
		publishEvent(EventType.Messaging_Transport_InputTransferInitiated);
		// Fetches the named file directly, without touching the queue or the name that delete()
		// uses.
		TransportMessage transportMessage = sftpClient.receive(filename);
		publishEvent(EventType.Messaging_Transport_InputTransferCompleted);
		return transportMessage;
	}

    /**
     *
     * @throws UnableToDeleteException UnableToDeleteException
     * @throws FileNotFoundException FileNotFoundException
     */
    @Override
    public void delete() throws UnableToDeleteException, FileNotFoundException {
		// A null or blank name is skipped. The name is cleared after deletion, so a second
		// delete() without a new consume() does nothing.
		if(sftpClient.getSettings().isDeleteAfterDownload()
				  && !StringUtil.isNullEmptyOrBlank(anonymousConsumerFileName)) {
			sftpClient.delete(anonymousConsumerFileName);
			anonymousConsumerFileName = null;
		}
	}

    /**
     *
     * @param filename String
     * @throws UnableToDeleteException UnableToDeleteException
     * @throws FileNotFoundException FileNotFoundException
     */
    @Override
    public void delete(String filename) throws UnableToDeleteException, FileNotFoundException {
		// The flag comes from the client settings; when it is off, this call does nothing and the
		// named file stays on the server.
		if(sftpClient.getSettings().isDeleteAfterDownload()) {
			sftpClient.delete(filename);
		}
	}

    /**
     *
     * @throws UnableToDisconnectException UnableToDisconnectException
     */
    @Override
    public void disconnect() throws UnableToDisconnectException {
		if (!isConnected()) {
			return;
		}

		// The base class is told first, then the closed event is published, then the client
		// disconnects.
		super.disconnect();
		publishEvent(EventType.Messaging_Transport_ConnectionClosed);
		sftpClient.disconnect();
	}
}
