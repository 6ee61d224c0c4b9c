/*
 * Sends EBICS orders for a message, or polls a bank when produce gets no message. For a message,
 * produce builds an EbicsMessage and runs the client operation that its action names. It then
 * writes order details back as metadata; for fetch it instead returns a response message that
 * refers to the original. For polling, initiatePoll checks the configured polling exchange point,
 * fetches each polling message and schedules every response for the message handler. Both paths
 * store their HTTPS engine in the engine field, which the finally block of produce closes.
 */
package com.elronor.tradingengine.transport.system.production.producers;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.ParentMessageState;
import com.elronor.collaboration.genericdocument.GenericMetadataDocumentRecognizer;
import com.elronor.collaboration.transport.ExchangePointManager;
import com.elronor.collaboration.transport.ExchangePointManagerException;
import com.elronor.collaboration.transport.ebics.EbicsPollingExchangePoint;
import com.elronor.collaboration.transport.ebics.EbicsTools;
import com.elronor.collaboration.transport.ebics.users.EbicsSubscription;
import com.elronor.tradingengine.messaging.handler.MessageHandlerJob;
import com.elronor.tradingengine.messaging.handler.ProtocolReceiverState;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.ebics.EbicsClient;
import com.elronor.tradingengine.transport.ebics.EbicsClientImpl;
import com.elronor.tradingengine.transport.ebics.EbicsErrorCodes;
import com.elronor.tradingengine.transport.ebics.EbicsMessage;
import com.elronor.tradingengine.transport.ebics.exception.EbicsClientException;
import com.elronor.tradingengine.transport.ebics.httpsEngine.DefaultEbicsHttpsEngine;
import com.elronor.tradingengine.transport.ebics.httpsEngine.ExtendedEbicsHttpEngine;
import com.elronor.tradingengine.transport.http.HttpClientFactoryException;
import com.elronor.tradingengine.transport.http.HttpsClientSettings;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataOutputStream;

import java.util.ArrayList;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Production point implementation for retrieving and sending EBICS requests.
 */
public class EbicsProducer extends AbstractProducer {
    private static final Logger logger = Logger.getLogger(EbicsProducer.class.getName());
    /**
     * Passed to every DefaultEbicsHttpsEngine this producer creates, in both produce and
     * initiatePoll.
     */
    private final HttpsClientSettings settings;
    /**
     * Replaced on each produce or poll. It is kept as a field so the finally block in produce can
     * close whichever engine was created last, including one created inside initiatePoll.
     */
    private ExtendedEbicsHttpEngine engine;
    /**
     * Set by each non-polling produce call and read later by copyEbicsSpecificMetadataToPayload,
     * which takes no parameter and so depends on this being assigned first.
     */
    private EbicsMessage ebicsMessage = null;
    
    public EbicsProducer(HttpsClientSettings settings) {
        this.settings = settings;
    }
    
    /**
     * <p>
     * Builds the polling EBICS messages for the production exchange point, fetches
     * each of them and schedules the responses for processing by the message handler.
     * </p>
     */
    public void initiatePoll() throws EbicsClientException, HttpClientFactoryException {
        logger.debug("Entering InitiatePoll");
        
        // We're polling. Set up the manifestation of the polling exchange
        // point.
        EbicsPollingExchangePoint ebicsPollingEp = getEbicsPollingExchangePoint();
        
        // Built once so the subscription failure and the incomplete exchange point failure share
        // the same exchange point name and URL prefix.
        String errorMessage = "EBICS polling aborted for exchange point " + ebicsPollingEp.getFriendlyName() + " - " +
                ebicsPollingEp.getUrlForDisplay() + ". ";
        // Any exception while reading the user, bank or subscription is treated as an incomplete
        // exchange point: it is logged and the poll ends without throwing.
        try {
            EbicsSubscription ebicsSubscription = ebicsPollingEp.getEbicsUser().getSubscription(ebicsPollingEp.getEbicsBank());
            if (ebicsSubscription == null || !ebicsSubscription.isInitialized()) {
                logger.error(errorMessage + "The subscription of user " + ebicsPollingEp.getEbicsUser().getUserName() +
                        " for bank partner " + ebicsPollingEp.getEbicsBank().getPartyName() + " is not ready.");
                return;
            }
        } catch (Exception e) {
            logger.error(errorMessage + "The exchange point is incomplete.");
            return;
        }
        
        ArrayList<EbicsMessage> ebicsMessagesList;
        logger.debug("Building the polling Ebics Messages");
        // The list can be empty, in which case nothing is fetched and the poll just logs entry and
        // exit.
        ebicsMessagesList = EbicsMessage.buildPollingEbicsMessages(ebicsPollingEp);
        // One engine serves every polling message in the loop below and is not closed here.
        engine = new DefaultEbicsHttpsEngine(settings);
        
        // The loop variable hides the field of the same name, so polling never changes the field
        // used by produce.
        for (EbicsMessage ebicsMessage : ebicsMessagesList) {
            try {
                logger.debug("Sending Fetch request...");
                EbicsClient client = new EbicsClientImpl(engine, ebicsMessage, ebicsPollingEp);
                VirtualDataOutputStream outputStream = new VirtualDataOutputStream();
                // The VirtualData is taken from the stream before fetch writes into it.
                // buildCollaborationMessage then reads whatever the fetch wrote.
                VirtualData virtualData = outputStream.getVirtualData();
                client.fetch(outputStream);
                logger.debug("Create a message for Fetch response...");
                Message response = EbicsMessage.buildCollaborationMessage(virtualData, ebicsMessage);
                response.setConsumptionExchangePoint(ebicsPollingEp);
                
                // get it properly re-handled
                logger.debug("Scheduling the processing of the message by the message handler...");
                MessageHandlerJob mhj = new MessageHandlerJob(response);
                // The response skips straight to the protocol receiver state, so it is handled
                // like a message that arrived from outside.
                mhj.setNextState(new ProtocolReceiverState());
                mhj.schedule();
            } catch (EbicsClientException ece) {
    			String logMessage = String.format("Polling %s for %s: %s", ebicsMessage.getBankURL().toString(),
    				    ebicsMessage.getUniqueOrderNumber().getOrderType(), ece.getMessage());
    			// A failing fetch only ends that iteration. The loop goes on with the next polling
    			// message, and an ok exception is logged at info instead of error.
    			if (ece.isOk()) {
    				logger.info(logMessage);
    			} else {
    				logger.error(logMessage);
    			}
    		}
    	}
    	logger.debug("Exiting initiatePoll");
    }

    private EbicsPollingExchangePoint getEbicsPollingExchangePoint() throws EbicsClientException {
         EbicsPollingExchangePoint ebicsPollingEp;
         try {
            // The numeric production exchange point id is converted to its string form for the
            // lookup.
            ebicsPollingEp = (EbicsPollingExchangePoint)ExchangePointManager
                .getInstance().getExchangePoint(String.valueOf(this.getProductionExchangePointID()));
         } catch (ExchangePointManagerException e) {
             logger.error("Could not find exchange point with id: " + this.getProductionExchangePointID(), e);
            throw new EbicsClientException(EbicsErrorCodes.ERRORCODE.CUSTOMER_EXCHANGE_POINT_IS_REQUIRED);
         }
         
         // The checks run in a fixed order, so only the first missing piece is reported. For
         // example, a point with no bank but no routing ids reports PARTY_MANAGER_EXCEPTION.
         if (ebicsPollingEp == null) {
             throw new EbicsClientException(EbicsErrorCodes.ERRORCODE.CUSTOMER_EXCHANGE_POINT_IS_REQUIRED);
         }
         if (ebicsPollingEp.getOwningParty() == null || ebicsPollingEp.getEbicsBank() == null) {
            throw new EbicsClientException(EbicsErrorCodes.ERRORCODE.PARTY_MANAGER_EXCEPTION);
         }
         if (ebicsPollingEp.getEbicsCustomerRoutingId() == null) {
            throw new EbicsClientException(EbicsErrorCodes.ERRORCODE.CUSTOMER_ROUTING_ID_IS_REQUIRED);
         }
         if (ebicsPollingEp.getEbicsBankRoutingId() == null) {
            throw new EbicsClientException(EbicsErrorCodes.ERRORCODE.BANK_ROUTING_ID_IS_REQUIRED);
         }
         return ebicsPollingEp;
    }
    
    /**
     * A null message means "poll now" and always yields null. Otherwise the message's action
     * decides the call, and only fetch returns a response.
     */
    @Override
    public Message produce(Message message) throws TransportException {
        logger.debug("Entering Produce");
        
        try {
            // Polling goes through the same finally block, so the engine created by initiatePoll
            // is closed when this returns.
            if (message == null) {
                initiatePoll();
                return null;
            }
            
            logger.debug("Building the EbicsMessage...");
            // The EbicsMessage is stored in the field before any client call, because the payload
            // copy at the end reads it from there.
            ebicsMessage = EbicsMessage.buildEbicsMessage(message);
            
            engine = new DefaultEbicsHttpsEngine(settings);
            EbicsClient client = new EbicsClientImpl(engine, ebicsMessage);
            
            String action = ebicsMessage.getAction();
            
            // log EBICS order number list before and after action execution, for debugging purpose
            if (logger.isDebugEnabled()) {
                logger.debug("Executing action " + action);
                if (EbicsTools.isOrderIdAction(ebicsMessage)) {
                    logger.debug("Order number list BEFORE execution: " + ebicsMessage.getOrderNumberList(true));
                }
            }
            
            // The action must match exactly. Any other value, including different case, raises
            // UNSUPPORTED_ACTION, which reaches the caller unless the exception reports ok.
            if (action.equals("initialize")) {
                client.init();
            } else if (action.equals("send")) {
                client.send();
                // TEST and EBCDIC parameters are recorded only after a successful send, since a
                // failing send throws first.
                setMessageMetadataTestOrEbcdic(ebicsMessage, message);
            } else if (action.equals("fetch")) {
                VirtualDataOutputStream outputStream = new VirtualDataOutputStream();
                VirtualData virtualData = outputStream.getVirtualData();
                client.fetch(outputStream);
                setMessageMetadataTestOrEbcdic(ebicsMessage, message);
                // The response refers back to the original message so the two can be linked.
                Message response = EbicsMessage.buildCollaborationMessage(virtualData, ebicsMessage);
                response.setRefToMessage(message);
                // Returning here skips the order ID metadata and the payload copy below, but the
                // finally block still closes the connection.
                return response;
            } else if (action.equals("updateBankKeys")) {
                client.updateBankKeys();
            } else if (action.equals("renewKeys")) {
                client.renewKeys(true);
            } else if (action.equals("lock")) {
                client.lock();
            } else {
                throw new EbicsClientException(EbicsErrorCodes.ERRORCODE.UNSUPPORTED_ACTION);
            }
            // A non-blank explicit order ID wins. Otherwise an order-ID action stores its order
            // number list, and any other action sets no ebics.orderID at all.
            if (!StringUtil.isNullEmptyOrBlank(ebicsMessage.getOrderID())) {
                message.setMetadata("ebics.orderID", ebicsMessage.getOrderID());
            } else if (EbicsTools.isOrderIdAction(ebicsMessage)) {
                message.setMetadata("ebics.orderID",
                        ebicsMessage.getOrderNumberList(false));
            }
            
            if (logger.isDebugEnabled()) {
                logger.debug("Done Executing action " + action);
                if (EbicsTools.isOrderIdAction(ebicsMessage)) {
                    logger.debug("Order number list AFTER execution: " + ebicsMessage.getOrderNumberList(true));
                }
            }
            
            // Copy the EBICS metadata to the nested payload message
            copyEbicsSpecificMetadataToPayload();
            
        } catch (EbicsClientException ece) {
            // Ok exceptions are always just logged. A failing exception is rethrown for a real
            // message, but only logged when polling, because no caller message exists to fail.
            if (ece.isOk()) {
                logger.info(ece.getMessage());
            } else {
                if (message == null) {
                    logger.error(ece.getMessage());
                } else {
                    throw ece;
                }
            }
        } finally {
            logger.debug("Exiting Produce and closing connection");
            try {
                // The null check matters only when no engine has been created yet on this
                // producer, for example when buildEbicsMessage fails on the first call.
                if (engine != null) {
                    engine.closeConnection();
                }
            } catch (Exception e) {
                // Close failures are logged instead of thrown, so they never replace the result or
                // the exception already leaving produce.
                logger.error("Unable to disconnect quietly", e);
            }
        }
        // Reached after every non-fetch action and after any ok exception, so the caller receives
        // no response message.
        return null;
    }

    /**
     * Sets message metadata Test or Ebcdic.
     * 
     * @param ebicsMessage the ebics message
     * @param message the message
     */
    public void setMessageMetadataTestOrEbcdic(EbicsMessage ebicsMessage, Message message) {
        // A null map leaves the message unchanged. Keys other than TEST and EBCDIC are ignored.
        Map<String, String> customMap = ebicsMessage.getCustomMetadataMap();
        if (customMap != null) {
            for (Map.Entry<String, String> entry : customMap.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                if (key.equals("TEST") ||
                        key.equals("EBCDIC")) {
                    // Existing values are never overwritten. With custom map TEST=true, a FUL
                    // order number and no ebics.FULOrderParam.TEST yet, the value "true" is
                    // written there. If the FUL key is already set, the FDL branch is tried
                    // instead.
                    if (ebicsMessage.getOrderNumber("FUL") != null
                            && message.getMetadata("ebics.FULOrderParam." + key) == null) {
                        message.setMetadata("ebics.FULOrderParam." + key, value);
                    } else if (ebicsMessage.getOrderNumber("FDL") != null
                            && message.getMetadata("ebics.FDLOrderParam." + key) == null) {
                        message.setMetadata("ebics.FDLOrderParam." + key, value);
                    }
                }
            }
        }
    }

    /* 
     * (non-Javadoc)
     * @see com.elronor.tradingengine.transport.system.production.producers.AbstractProducer#executePostProductionAction()
     */
    @Override
    public void executePostProductionAction() throws TransportException {
        // nothing to do here
        
    }

    /**
     * The metadata is copied only into the first child of a parent message, so other children keep
     * their own values.
     */
    private void copyEbicsSpecificMetadataToPayload() {
		// This applies only when the EBICS message's content type equals the generic metadata
		// document MIME type. Any other or missing type leaves the payload untouched.
		if (ebicsMessage.getMessage().getContentMimeType() != null
				&& ebicsMessage.getMessage().getContentMimeType().equals(new GenericMetadataDocumentRecognizer().getMimeType())) {
			ParentMessageState parentState = (ParentMessageState) ebicsMessage
					.getMessage().getState("Parent");
			// Guards against a message with no parent state or no children, where get(0) would
			// fail.
			if (parentState != null && parentState.getChildren().size() > 0) {
				// Each key is copied as it is, so a key missing on the EBICS message is passed to
				// setMetadata as whatever getMetadata returned for it.
				Message child = parentState.getChildren().get(0);
				child.setMetadata(
						"ebics.orderID",
						ebicsMessage.getMessage().getMetadata(
								"ebics.orderID"));
				child.setMetadata(
						"ebics.orderType",
						ebicsMessage.getMessage().getMetadata(
								"ebics.orderType"));
				child.setMetadata(
						"ebics.protocolVersion",
						ebicsMessage.getMessage().getMetadata(
								"ebics.protocolVersion"));
				// User single signature
				child.setMetadata(
						"ebics.user.singleSignature.signature",
						ebicsMessage.getMessage().getMetadata(
								"ebics.user.singleSignature.signature"));
				child.setMetadata(
						"ebics.user.singleSignature.version",
						ebicsMessage.getMessage().getMetadata(
								"ebics.user.singleSignature.version"));
				// User first signature
				child.setMetadata(
						"ebics.user.firstSignature.signature",
						ebicsMessage.getMessage().getMetadata(
								"ebics.user.firstSignature.signature"));
				child.setMetadata(
						"ebics.user.firstSignature.version",
						ebicsMessage.getMessage().getMetadata(
								"ebics.user.firstSignature.version"));
				// User second signature
				child.setMetadata(
						"ebics.user.secondSignature.signature",
						ebicsMessage.getMessage().getMetadata(
								"ebics.user.secondSignature.signature"));
				child.setMetadata(
						"ebics.user.secondSignature.version",
						ebicsMessage.getMessage().getMetadata(
								"ebics.user.secondSignature.version"));
			}
		}
	}
}
