package com.elronor.tradingengine.transport.api.webservice;

import com.elronor.collaboration.genericdocument.LocationType;
import com.elronor.collaboration.genericdocument.MessageMetadataDocumentException;
import com.elronor.collaboration.genericdocument.Payload;
import com.elronor.tradingengine.transport.api.webservice.types.ArrayOf_tns2_MetadataItem;
import com.elronor.tradingengine.transport.api.webservice.types.Message;
import com.elronor.tradingengine.transport.api.webservice.types.MessageDeliveryStatus;
import com.elronor.tradingengine.transport.api.webservice.types.MessageId;
import com.elronor.tradingengine.transport.api.webservice.types.Metadata;
import com.elronor.tradingengine.transport.api.webservice.types.MetadataItem;
import com.elronor.webservices.collaboration.metadatadoc.ebxml.EbxmlMsgMetadataDocument;
import com.elronor.webservices.collaboration.metadatadoc.ebxml.PartyDetails;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;

import javax.xml.rpc.Service;

import org.apache.axis.AxisFault;

/**
 * This class is the class used by the Integration Users to send the documents.
 * 
 */
public class MessageServiceClient extends MessageServiceSoapBindingStub {

    public MessageServiceClient() throws AxisFault {
    }

    /**
     * @param endpointURL the service endpoint.
     * @param service the JAX-RPC service, may be null.
     */
    public MessageServiceClient(URL endpointURL, Service service) throws AxisFault {
        super(endpointURL, service);
    }

    /**
     * @param service the JAX-RPC service.
     */
    public MessageServiceClient(Service service) throws AxisFault {
        super(service);
    }

    /**
     * Builds the metadata items from the party, service and message details of a metadata document.
     * 
     * @param mmd the message metadata document.
     * @return the metadata items.
     */
    protected static ArrayOf_tns2_MetadataItem getMetadataItems(EbxmlMsgMetadataDocument mmd) {

        ArrayOf_tns2_MetadataItem items = new ArrayOf_tns2_MetadataItem();

        PartyDetails fromPd = mmd.getFromParty();
        items.setItem(new MetadataItem("SenderRoutingId", fromPd.getPartyId()));
        items.setItem(new MetadataItem("SenderRoutingIdType", fromPd.getPartyIdType()));
        items.setItem(new MetadataItem("FromRole", fromPd.getRole()));

        PartyDetails toPd = mmd.getToParty();
        items.setItem(new MetadataItem("ReceiverRoutingId", toPd.getPartyId()));
        items.setItem(new MetadataItem("ReceiverRoutingIdType", toPd.getPartyIdType()));
        items.setItem(new MetadataItem("ToRole", toPd.getRole()));

        items.setItem(new MetadataItem("Service", mmd.getService()));
        items.setItem(new MetadataItem("ServiceType", mmd.getServiceType()));
        items.setItem(new MetadataItem("Action", mmd.getAction()));
        items.setItem(new MetadataItem("CPAId", mmd.getCpaId()));
        items.setItem(new MetadataItem("ConversationId", mmd.getConversationId()));
        items.setItem(new MetadataItem("MessageId", mmd.getMessageId()));

        return items;
    }

    /**
     * Asks the service at the given endpoint for the status of a submitted message.
     * 
     * @param endPointURL the service endpoint.
     * @param messageId the message ID.
     * @return the delivery status.
     */
    protected static MessageDeliveryStatus getMessageDeliveryStatus(String endPointURL, String messageId) throws MalformedURLException, RemoteException {
        MessageServiceClient client = new MessageServiceClient(new URL(endPointURL), null);
        return client.getSubmittedMessageStatus(new MessageId(messageId));
    }
    
    /**
     * Builds a message from a metadata document and its first payload.
     * 
     * @param mmdUrl location of the message metadata document.
     * @param urlPayload true to send the payload by URL, false to send its content.
     * @return the message.
     * @throws MessageMetadataDocumentException
     */
    protected static Message createMessage(String mmdUrl, boolean urlPayload) throws MessageMetadataDocumentException, IOException {
        
        EbxmlMsgMetadataDocument mmd = new EbxmlMsgMetadataDocument(mmdUrl);

        Metadata bag = new Metadata();
        ArrayOf_tns2_MetadataItem items = getMetadataItems(mmd);
        Payload mmdPayload = mmd.getPayloads().iterator().next();

        bag.setMetadataItems(items);
        
        // Depending on user's preference, send payload in different ways.
        com.elronor.tradingengine.transport.api.webservice.types.Payload payload = new com.elronor.tradingengine.transport.api.webservice.types.Payload();
        
        if (urlPayload) {
            String location = mmdPayload.getLocation();
            if (mmdPayload.getLocationType().equals(LocationType.FILE_PATH_TYPE)) {
                location = "file:///" + location;
            }
            payload.setUrl(location);
        } else {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            mmdPayload.setPayload();
            mmdPayload.getPayload().writeTo(baos);
            payload.setContent(baos.toByteArray());
        }

        Message bridgeMessage = new Message();
        bridgeMessage.setMessageMetadata(bag);
        bridgeMessage.setPayload(payload);
        
        return bridgeMessage;
    }

    /**
     * Command line entry point.
     * 
     * @param args command, endpoint URL, metadata document or message ID, and whether to send the payload by URL.
     */
    public static void main(String [] args) {

        String command;
        Message message;

        if (args.length < 3) {
            System.out.println("Usage: MessageServiceClient [submit | send | status] endpointURL [sourceMMD | MessageId] sendPayloadURL[true/false]");
            System.exit(0);
        }

        try {
            
            command = args[0];
            
            if (command.equalsIgnoreCase("status")) {
                System.out.println("Getting MessageDeliveryStatus for Message: " + args[2]);
                MessageDeliveryStatus status = getMessageDeliveryStatus(args[1], args[2]);
                System.out.println("MessageId = " + status.getMessageId().getMessageId() + " sent status = " + status.getMessageStatusDescription());
            } else if (command.equalsIgnoreCase("submit") || command.equalsIgnoreCase("send")) {
            
                if (args.length < 4) {
                    System.out.println("Usage: MessageServiceClient [submit | send | status] endpointURL [sourceMMD | MessageId] sendPayloadURL[true/false]");
                    System.exit(0);
                }
            
                message = createMessage(args[2], Boolean.valueOf(args[3]).booleanValue());
            
                MessageServiceClient client = new MessageServiceClient(new URL(args[1]), null);
    
                if (command.equalsIgnoreCase("submit")) {
                    System.out.println("Submitting Message...");
                    MessageId messageId = client.submitMessage(message);
                    System.out.println("Message " + messageId.getMessageId() + " submitted to trading engine");
                } else {
                    System.out.println("Sending Message...");
                    MessageDeliveryStatus status = client.sendMessage(message);
                    System.out.println("MessageId = " + status.getMessageId().getMessageId() + " sent status = " + status.getMessageStatusDescription());
                }
            } else {
                System.out.println("Unrecognized command: " + command);
                System.exit(-1);
            }
            
        } catch (MessageMetadataDocumentException mmde) {
            mmde.printStackTrace();
            System.exit(-1);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            System.exit(-1);
        }
    }
}
