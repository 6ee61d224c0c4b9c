/*
 * Writes a message's content as a file through a filesystem client and then records the delivery
 * for WebTrader parties. produce publishes the transport events around connect and send, and
 * publishes ConnectionClosed in its finally block. send stores the filename and path reported back
 * by the client on the message. When the receiver is a WebTraderParty, send also creates the
 * receiver's document, updates the status of the sender's copies and sends an email alert.
 * setConnectionId always throws.
 */
package com.elronor.tradingengine.transport.system.production.producers;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.WebTraderParty;
import com.elronor.collaboration.webtrader.Document;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.tradingengine.transport.TransportClient;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.filesystem.FileSystemClient;
import com.elronor.tradingengine.transport.filesystem.FileSystemClientFactory;
import com.elronor.tradingengine.transport.filesystem.FileSystemClientSettings;
import com.elronor.tradingengine.transport.filesystem.FileSystemMessage;

import java.util.Collection;
import java.util.Date;
import java.util.List;

public class WebTraderProducer extends AbstractProducer {
    /**
     * Handed to the filesystem client factory on every connect.
     */
    FileSystemClientSettings settings;

    public WebTraderProducer(FileSystemClientSettings settings) {
        this.settings = settings;
    }

    /**
     * Always throws, because each produce call creates its own client.
     */
    @Override
    public void setConnectionId(String connectionId) throws TransportException {
        throw new TransportException(WebTraderProducer.class.getName() + " does not support reusable connections");
    }

    @Override
    public Message produce(Message message) throws TransportException {
        String url = message.getProductionExchangePoint().getUrl();
        try {
            Event.publish(EventType.Messaging_Transport_ConnectionInitiated, message, url);
            TransportClient client = connect();
            Event.publish(EventType.Messaging_Transport_ConnectionEstablished, message, url);
            Event.publish(EventType.Messaging_Transport_OutputTransferInitiated, message, url);
            send(client, message);
            Event.publish(EventType.Messaging_Transport_OutputTransferCompleted, message, url);
        } finally {
            // ConnectionClosed is published even when connect or send throws.
            Event.publish(EventType.Messaging_Transport_ConnectionClosed, message, url);
        }

        return null;
    }

    protected TransportClient connect() throws TransportException {
        // A new client is created and connected for each produce call.
        FileSystemClient client = FileSystemClientFactory.getInstance().createFilesystemClient(settings);
        client.connect();
        return client;
    }

    protected void send(TransportClient client, Message message) throws TransportException {
        // Captured before produce, so the receiver's document gets this requested name and not the
        // possibly renamed one.
        String filename = message.getProductionFilename();
        FileSystemClient fsClient = (FileSystemClient) client;
        FileSystemMessage webTraderMessage = new FileSystemMessage();
        webTraderMessage.setData(message.getContent());
        webTraderMessage.setFilename(filename);
        webTraderMessage.setCoreId(message.getCoreId());
        fsClient.produce(webTraderMessage);
        // in case it was renamed
        message.setProductionFilename(webTraderMessage.getFilename());
        // The production URL becomes the path the client reports after writing.
        message.setProductionUrl(webTraderMessage.getPath());
        Party receiver = message.getReceiverParty();
        // Only WebTraderParty receivers get a document, status updates and an alert.
        if (receiver != null && receiver instanceof WebTraderParty) {
            WebTraderParty wt = (WebTraderParty) receiver;
            Document doc = Document.createDocument(wt, message, filename);
            // The delivery date is the current time in epoch milliseconds and is copied to the
            // sender's copies below.
            doc.setDeliveryDate(new Date().getTime());
            // update the status and delivery date of the sender's copies of this message
            if (message.getSenderParty() instanceof WebTraderParty) {

                // Finds the sender's own documents for this message.
                Collection<Document> senderDocuments = Document.getDocumentByMessageAndOwner((WebTraderParty) message.getSenderParty(), message);
                for (Document senderDocument : (List<Document>) (List) senderDocuments) {
                    if (senderDocument != null) {
                        // Copies already marked "deliveredunread" are left as they are, so their
                        // delivery date is kept when the message is produced again.
                        if (!senderDocument.getMetadataValue("status").equals(
                                "deliveredunread")) {
                            // Identity comparison: if the sender is the same party object as the
                            // receiver, the copy becomes "sent" without a delivery date. Otherwise
                            // it becomes "deliveredunread" with the receiver document's date.
                            if (message.getSenderParty() == message
                                    .getReceiverParty()) {
                                senderDocument.setMetadataValue("status",
                                        "sent");
                            } else {
                                senderDocument.setMetadataValue("status",
                                        "deliveredunread");
                                senderDocument.setDeliveryDate(doc
                                        .getDeliveryDate());
                            }
                        }
                    }
                }
                
            }
            // The receiver's document is marked unread after the sender copies are updated, and
            // only then is the alert sent.
            doc.setMetadataValue("status", "unread");
            wt.sendEmailAlert(doc);
        }
    }
}
