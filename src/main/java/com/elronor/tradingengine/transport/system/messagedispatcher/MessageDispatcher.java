package com.elronor.tradingengine.transport.system.messagedispatcher;

import com.elronor.api.messaging.RoutingId;
import com.elronor.api.metadata.Metadata;
import com.elronor.api.metadata.MetadataItem;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.ResubmitInfo;
import com.elronor.collaboration.metadatatemplate.MetadataTemplateException;
import com.elronor.collaboration.metadatatemplate.MetadataTemplateManager;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.MetadataUtil;
import com.elronor.collaboration.transport.http.HttpExchangePoint;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.messaging.handler.MessageHandlerJob;
import com.elronor.tradingengine.messaging.handler.MessageTooLargeException;
import com.elronor.tradingengine.transport.TransportMessage;
import com.elronor.tradingengine.transport.TransportMessageManager;
import com.elronor.tradingengine.transport.TransportMessageVisitor;
import com.elronor.tradingengine.transport.api.ApiMessage;
import com.elronor.tradingengine.transport.b2bi.B2BiMessage;
import com.elronor.tradingengine.transport.connectioncache.ConnectionUtil;
import com.elronor.tradingengine.transport.email.EmailMessage;
import com.elronor.tradingengine.transport.filesystem.FileSystemMessage;
import com.elronor.tradingengine.transport.ftp.FtpMessage;
import com.elronor.tradingengine.transport.http.HttpMessage;
import com.elronor.tradingengine.transport.http.HttpResponseCode;
import com.elronor.tradingengine.transport.http.WebDAVMessage;
import com.elronor.tradingengine.transport.jms.JmsMessage;
import com.elronor.tradingengine.transport.mllp.MllpMessage;
import com.elronor.tradingengine.transport.mqseries.MQSeriesMessage;
import com.elronor.tradingengine.transport.oftp.OftpMessage;
import com.elronor.tradingengine.transport.pesit.user.PesitMessage;
import com.elronor.tradingengine.transport.pluggable.PluggableMessageImpl;
import com.elronor.tradingengine.transport.sftp.SftpMessage;
import com.elronor.tradingengine.transport.system.consumption.ConsumptionStatsCollector;
import com.elronor.tradingengine.transport.x400.X400Message;

import java.util.Map;

import javax.persistence.EntityManager;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class MessageDispatcher {

	private static final Logger logger = Logger.getLogger(MessageDispatcher.class);
	private static volatile MessageDispatcher ourInstance;

	/**
	 * Singleton factory for obtaining the instance of this class. Uses the
	 * double-check with volatile memory barrier techinque.
	 * 
	 * @return The instance of this class.
	 */
	public static MessageDispatcher getInstance() {
	    MessageDispatcher result;
	    // Reads the volatile field once into a local variable, so the fast path avoids a second
	    // volatile read.
	    if ((result = ourInstance) == null) {
	        synchronized (MessageDispatcher.class) {
	            if ((result = ourInstance) == null) {
	                ourInstance = result = new MessageDispatcher();
	            }
	        }
	    }
	    return result;
	}
	
	private MessageDispatcher() {
		// internal constructor to prevent external instantiation
	}
	
    /**
     * This method performns the following operations
     * 1) Validate that exchangePoint and transportMessage are not null
     * 2) Create a collaboration Message that is equivalent to the transportMessage
     * 3) Apply metadata so that when the Message is filtered rules will work correctly
     *
     * @param exchangePoint exchange point that has the configuration information sent by the transport code.
     * @param transportMessage is the parameter representing the message from the transport
     * @return String message core id
     * @throws MessageDispatchException if the process fails
     * @throws IllegalArgumentException if exchangePoint or transportMessage are null
     */
    public String dispatch(ExchangePoint exchangePoint, TransportMessage transportMessage)
    throws MessageDispatchException {
    	
    	if (exchangePoint == null) {
    		throw new IllegalArgumentException("The ExchangePoint cannot be null");
    	}
    	
    	if (transportMessage == null) {
    		throw new IllegalArgumentException("The TransportMessage cannot be null");
    	}
    	
    	if (logger.isDebugEnabled()) {
    		logger.debug("Dispatching message from " + exchangePoint.toString());
    	}

        // Increment Consumed Message Stats

        ConsumptionStatsCollector.getInstance().incrementConsumption(exchangePoint);

        // Map the collaboration Message from the transport Message
        Message translatedMessage = null;

		EntityManager entityManager = PersistenceUtil.currentEntityManager();

        try {
            // Uses the same current entity manager that the Visitor compares against when deciding
            // whether to reload the exchange point.
            entityManager.getTransaction().begin();

            translatedMessage = this.translateMessage(exchangePoint, transportMessage);
            this.applyMetadata(exchangePoint, translatedMessage);
            // Rejection is checked only after metadata is applied, so a rejected message still
            // carries the exchange point attributes and template values; the commit in finally
            // persists it.
            if (translatedMessage.isRejected()) {
				throw new MessageDispatchException("Message "
						+ translatedMessage.getCoreId()
						+ " was rejected during translation from a transport message");
            }

			// Determine whether the max size for a consumed message has been
			// exceeded. If so, throw MessageTooLargeException immediately,
			// without scheduling the MessageHandlerJob.
			checkConsumedMessageSize(translatedMessage, exchangePoint);

            MessageHandlerJob messageHandlerJob = new MessageHandlerJob(translatedMessage);

            // The oversize path throws before this line, so ResubmitInfo(0, ...) from
            // checkConsumedMessageSize is never replaced by this one.
            translatedMessage.setResubmitInfo(new ResubmitInfo(-1,
																													 translatedMessage.getCurrentStateType()));
            messageHandlerJob.schedule();
        }
        // if message is too large, reject message and close connection
        catch (MessageTooLargeException e) {
            logger.error("Unable to dispatch message: " + translatedMessage.getCoreId(), e);
            // Rejects with the event details carried by the exception before the response code and
            // connection are handled.
            translatedMessage.reject(e.getEventType(), e.getExtendedEventContent());
            /**
             * The error we are trying to set here indicates that HTTP 413 should be thrown
             * back to the client. HTTP 413 is REQUEST_ENTITY_TOO_LARGE
             */
            translatedMessage.setMetadata("TransportResponseCode", HttpResponseCode.REQUEST_ENTITY_TOO_LARGE.toString());
            // Closes the connection after the 413 response code metadata has been set on the
            // message.
            ConnectionUtil.closeConnection(translatedMessage);
        }
        finally {
            // The commit runs even when translation, metadata or scheduling throws, so work done
            // before the failure is kept; any exception other than MessageTooLargeException still
            // propagates after the commit.
            entityManager.getTransaction().commit();
        }

		String coreId = translatedMessage.getCoreId();
    	
    	if (logger.isDebugEnabled()) {
    		logger.debug("Dispatched message: coreId = "
			             + translatedMessage.getCoreId()
			             + ", datastoreId = "
			             + translatedMessage.getIdentity());
    	}
		
		return coreId;
    }

    /**
     * Determine if the max size for a consumed message has been exceeded.
     * If so, the message is flagged as oversize and a MessageTooLargeException is thrown.
     *
     * @param message
     * @param exchangePoint
     * @throws MessageTooLargeException
     */
    private void checkConsumedMessageSize(Message message, ExchangePoint exchangePoint) throws MessageTooLargeException {
        // The limit applies only when the exchange point is restricted, and content equal to the
        // maximum passes: with max 1000, length 1000 is accepted and 1001 is rejected.
        if (exchangePoint.isConsumableFileSizeRestricted()
                && message.getContent().length() > exchangePoint.getMaxConsumableFileSize()) {
            message.setMetadata("isDocumentOverSizeLimit", "true");
            // Set before throwing so the rejected message carries its own ResubmitInfo; dispatch
            // skips its ResubmitInfo(-1, ...) on this path.
            message.setResubmitInfo(new ResubmitInfo(0, message.getCurrentStateType()));
            throw new MessageTooLargeException("Exceeds maximum configured message size. size="
                                               + message.getContent().length() + " bytes, max="
                                               + message.getConsumptionExchangePoint().getMaxConsumableFileSize() + " bytes");
        }
    }

    /**
     * This method is intended to be used by the other server's transaction to dispatch a message from a connnected
     * Enterprise client. The server-side connected device will have already a translated collaboration Message. The
     * result is put them on the processing queue and process them just like regular messages.
     *
     * Unlike the method above, this one sets the consumption exchange point and the forwarded and consumed states itself.
     *
     * @param exchangePoint of the current transaction
     * @param message peer message previously stored on the peer partner's dataCommunication engine, that was
     *                conveyed/forwarded by the other server
     * @param forwardedViaCoreId unique ID that identifies the other server message's carrying ID
     *
     * @return the coreId of the message
     * @throws MessageDispatchException
     */
    public String dispatchForwarded(ExchangePoint exchangePoint, Message message, String forwardedViaCoreId)
    throws MessageDispatchException
    {
        if (exchangePoint == null) {
            throw new IllegalArgumentException("The ExchangePoint cannot be null");
        }

        if (message == null) {
            throw new IllegalArgumentException("The Message cannot be null");
        }

        if (forwardedViaCoreId == null) {
            throw new IllegalArgumentException("The forwardedViaCoreId parameter cannot be null");
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Dispatching forwarded message from " + exchangePoint.toString()
                    +"; coreId of conveying peer message="+forwardedViaCoreId);
        }

        EntityManager entityManager = PersistenceUtil.currentEntityManager();

        try {
            entityManager.getTransaction().begin();

            // Forwarded messages skip translation, metadata templates and the size check; only
            // these states and the annotation are applied.
            message.setConsumptionExchangePoint(exchangePoint);
            message.setForwardedState(forwardedViaCoreId);
            message.setConsumedState();

            // Marks the message as forwarded from a peer.
            message.setMetadata("PeerAnnotation", "peer.mdnForwardedFrom");  //indicate it was forwarded

            MessageHandlerJob messageHandlerJob = new MessageHandlerJob(message);
            messageHandlerJob.schedule();
        } finally {
            // The commit runs even if scheduling fails; the exception still propagates afterwards.
            entityManager.getTransaction().commit();
        }

        String coreId = message.getCoreId();

        if (logger.isDebugEnabled()) {
            logger.debug("Dispatched message: coreId = " + message.getCoreId()
                    + ", datastoreId = " + message.getIdentity());
        }

        return coreId;
    }
    
    /**
     * Translates a transport message to a collaboration message
     * @param exchangePoint
     * @param transportMessage
     * @return translated message
     */
    protected Message translateMessage(ExchangePoint exchangePoint, TransportMessage transportMessage) {
        Visitor transportMessageVisitor = new Visitor(exchangePoint);
        transportMessage.accept(transportMessageVisitor);
        // Returns whatever the visit method chosen by accept stored, or null if none was called.
        return transportMessageVisitor.getMappedMessage();
    }
    
    /**
     * Applies metadata and metadata templates to the message passed in
     * @param exchangePoint
     * @param message
     */
    public void applyMetadata(ExchangePoint exchangePoint, Message message) {

        // The exchange point is not checked here, and it is dereferenced below, so callers must
        // pass a non-null one.
        if (message == null) {
            throw new IllegalArgumentException("The Message cannot be null");
        }
        // Do the order this way so that the default template does not overwrite the customer
        // defined metadataTemplate.  eg.  (defaultTemplate set to semsaction_id.mmt and the customer
        // also set a metadata called template.in with a value of someothername.mmt.  If
        // we do not call applyMessageAttributes(exchangePoint, message) first then the value
        // of someothername.mmt would be overwritten by the defaultTemplate.

        if (exchangePoint.getMetadataTemplateConsumption() == null) {
            // Metadata Template was not defined
            this.applyMessageAttributes(exchangePoint, message);
        }
        else {
            if (exchangePoint.getMetadataTemplateConsumption().isMetadataTemplatePrior()) {
                this.applyMessageAttributes(exchangePoint, message);
                this.applyMetadataTemplate(exchangePoint, message);
            }
            else {
                // Here the template name is chosen before the exchange point attributes are
                // copied, so a template.in those attributes would add is not yet visible and only
                // one set during translation can replace the default.
                this.applyMetadataTemplate(exchangePoint, message);
                this.applyMessageAttributes(exchangePoint, message);
            }
        }
    }

    /**
     * Copies the exchange point's message attributes onto the message.
     *
     * @param exchangePoint
     * @param message
     */
    private void applyMessageAttributes(ExchangePoint exchangePoint, Message message) {
        MetadataUtil.copyMetadata(exchangePoint, message);
    }

    /**
     * Populates the message from the metadata template named on the message,
     * or from the exchange point's default template.
     *
     * @param exchangePoint
     * @param message
     */
    private void applyMetadataTemplate(ExchangePoint exchangePoint, Message message) {
        try {
            String mmtName = null;

            // A template named on the message wins over the exchange point default; a null or
            // empty value falls back to the default.
            if (!StringUtils.isEmpty(message.getMetadata("message.attributes.template.in"))) {
                mmtName = message.getMetadata("message.attributes.template.in");
            }
            else {
                mmtName = exchangePoint.getMetadataTemplateConsumption().getDefaultMetadataTemplate();
            }

            // The literal name "none" stops template handling with a warning, and template.in is
            // not rewritten.
            if ("none".equals(mmtName)) {
                logger.warn("Error populating: "+message.toString()+", invalid metadata template name ["+mmtName+"]");
                return;
            }

            // A blank name, such as an unset default, is skipped silently.
            if (!StringUtils.isBlank(mmtName)) {
                MetadataTemplateManager.getInstance().populateMessageWithMetadatas(message, mmtName);
                // Records the template actually used, including the default when none was named on
                // the message.
                message.setMetadata("message.attributes.template.in", mmtName);
            }
        }
        catch (MetadataTemplateException e) {
            // Template failures are logged only; dispatch carries on with whatever metadata is
            // already on the message.
            logger.warn("Error while applying message attributes template in the message dispatcher.", e);
        }
    }

    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "SIC_INNER_SHOULD_BE_STATIC", justification = "JUnit uses this inner class")
    class Visitor implements TransportMessageVisitor {

        private ExchangePoint exchangePoint;
        private Message mappedMessage;

        public Visitor(ExchangePoint exchangePoint) {
        	// A null exchange point leaves the field null, and mapContent then stores null as the
        	// consumption exchange point.
        	if (exchangePoint != null) {
        		EntityManager em = PersistenceUtil.currentEntityManager();
        		// The exchange point must belong to the entity manager of the current transaction,
        		// because it is stored on the message mapped inside that transaction.
        		if (em == PersistenceUtil.getEntityManager(exchangePoint)) {
        			// Fetched from same entity manager: use as is
                	this.exchangePoint = exchangePoint;
        		} else {
        			// Fetched from different entity manager: need to reload.
                	this.exchangePoint = em.find(exchangePoint.getClass(), exchangePoint.getJpaId()); // Force db lookup using our entity manager
                	// A failed reload stops translation, and the transaction is still committed by
                	// the caller's finally block.
                	if (this.exchangePoint == null) {
        				throw new IllegalStateException("Unable to reload ExchangePoint from database: "
        						+ exchangePoint.getIdentity());
                	}
        		}
        	}
        }
        
        public Message getMappedMessage() {
            return this.mappedMessage;
        }

        @Override
        public void visitApiMessage(ApiMessage transportMessage) {
            this.mappedMessage = this.mapContent(this.exchangePoint, transportMessage);

            //need to propagate over the api objects
            com.elronor.api.messaging.Message message = transportMessage.getAPIMessage();
            RoutingId srid = message.getSenderRoutingId();
            if (srid != null) {
                // A routing id is copied only when present and non-blank; otherwise the mapped
                // message keeps whatever it already had.
                if (!StringUtils.isBlank(srid.getRoutingId())) {
                    this.mappedMessage.setSenderRoutingId(com.elronor.collaboration.RoutingId.getRoutingId(srid.getRoutingId(), srid.getType()));
                }
            }
            RoutingId rrid = message.getReceiverRoutingId();
            if (rrid != null) {
                if (!StringUtils.isBlank(rrid.getRoutingId())) {
                    this.mappedMessage.setReceiverRoutingId(com.elronor.collaboration.RoutingId.getRoutingId(rrid.getRoutingId(), rrid.getType()));
                }
            }


            Metadata metadata = message.getMessageMetadata();
            // API metadata items are copied after the routing ids are set.
            if (metadata != null) {
                MetadataItem[] items = metadata.getMetadataItems();
                for (MetadataItem item : items) {
                    this.mappedMessage.setMetadata(item.getName(), item.getValue());
                }
            }
        }

        @Override
        public void visitHttpMessage(HttpMessage transportMessage) {
            this.mappedMessage = this.mapContent(this.exchangePoint, transportMessage);
            this.mappedMessage.setMetadata("ConnectionId", transportMessage.getConnectionId());
            this.mappedMessage.setMetadata("StagedHttpServletId", transportMessage.getStagedHttpServletId());
            this.mappedMessage.setMetadata("StagedHttpClientId", transportMessage.getStagedHttpClientId());
            // The search part is recorded only when it is non-blank.
            if (!StringUtils.isBlank(transportMessage.getUrlSearchPart())) {
                this.mappedMessage.setMetadata("ConsumptionUrlSearchPart", transportMessage.getUrlSearchPart());
            }
            if (this.exchangePoint instanceof HttpExchangePoint) {
                HttpExchangePoint httpExchangePoint = (HttpExchangePoint) this.exchangePoint;
                // Only custom type 2 copies the consumed filename; other HTTP exchange points keep
                // the filename from mapContent.
                if (httpExchangePoint.getCustomType() == 2) {
                    this.mappedMessage.setConsumptionFilename(transportMessage.getConsumedFilename());
                }
            }
        }

        @Override
        public void visitFtpMessage(FtpMessage transportMessage) {
            this.mappedMessage = this.mapContent(this.exchangePoint, transportMessage);
            this.mappedMessage.setConsumptionFilename(transportMessage.getFilename());
            for (Map.Entry<String, String> entry : transportMessage.getMetadata().entrySet())
                this.mappedMessage.setMetadata(entry.getKey(), entry.getValue());
        }

        @Override
        public void visitSftpMessage(SftpMessage transportMessage) {
            this.mappedMessage = this.mapContent(this.exchangePoint, transportMessage);
            this.mappedMessage.setConsumptionFilename(transportMessage.getFilename());
            for (Map.Entry<String, String> entry : transportMessage.getMetadata().entrySet())
                this.mappedMessage.setMetadata(entry.getKey(), entry.getValue());
        }

        @Override
        public void visitFilesystemMessage(FileSystemMessage transportMessage) {
            this.mappedMessage = this.mapContent(this.exchangePoint, transportMessage);
            this.mappedMessage.setConsumptionFilename(transportMessage.getFilename());
            // The raw map entries are cast to String, so a non-String key or value throws
            // ClassCastException and aborts translation.
            for (Object o : transportMessage.getMetadata().entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                this.mappedMessage.setMetadata((String) entry.getKey(), (String) entry.getValue());
            }
        }

        @Override
        public void visitEmailMessage(EmailMessage transportMessage) {
            this.mappedMessage = this.mapContent(this.exchangePoint, transportMessage);
        }

        @Override
        public void visitMQSeriesMessage(MQSeriesMessage transportMessage) {
            this.mappedMessage = this.mapContent(this.exchangePoint, transportMessage);
            // Load all the metadata
            for (Object o : transportMessage.getMetadata().entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                this.mappedMessage.setMetadata((String) entry.getKey(), (String) entry.getValue());
            }
        }


        @Override
        public void visitJmsMessage(JmsMessage transportMessage) {
            this.mappedMessage = this.mapContent(this.exchangePoint, transportMessage);
            // Load all the metadata
            for (Map.Entry<String, String> entry : transportMessage.getMetadata().entrySet()) {
                this.mappedMessage.setMetadata(entry.getKey(), entry.getValue());
            }
        }
           
        @Override
        public void visitPluggableTransportMessage(PluggableMessageImpl transportMessage) {
		// pluggables are translated transports, so treat as we treat apis.
			this.mappedMessage = this.mapContent(this.exchangePoint, transportMessage);
			//see if we were sent a filename for this message
			this.mappedMessage.setConsumptionFilename(transportMessage.getFilename());
			//also, load all the metadata
            for (Object o : transportMessage.getMetadata().entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                this.mappedMessage.setMetadata((String) entry.getKey(), (String) entry.getValue());
            }
        }

        @Override
        public void visitOftpMessage(OftpMessage transportMessage) {
            this.mappedMessage = this.mapContent(this.exchangePoint, transportMessage);
            this.mappedMessage.setConsumptionFilename(transportMessage.getFileName());
            for (Map.Entry<String, String> entry : transportMessage.getMessageMetadata().entrySet()) {
                this.mappedMessage.setMetadata(entry.getKey(), entry.getValue());
            }
        }

        @Override
        public void visitPesitMessage(PesitMessage transportMessage) {
            // The PeSIT metadata map is built before mapping, and its entries are copied after
            // type, direction and content are set.
            Map<String, String> metadataMap = transportMessage.buildPesitCompleteInboundMetadataMap();
            this.mappedMessage = this.mapContent(this.exchangePoint, transportMessage);
            // type 2 for receipts, 1 for user messages
            this.mappedMessage.setType(transportMessage.isReceipt()? 2 : 1);
            this.mappedMessage.setDirection("Inbound");
            this.mappedMessage.setContent(transportMessage.getData());

            for (Map.Entry<String, String> entry : metadataMap.entrySet()) {
                this.mappedMessage.setMetadata(entry.getKey(), entry.getValue());
            }
        }

        @Override
        public void visitX400Message(X400Message transportMessage) {
            // X400 builds its own message instead of calling mapContent, so no existing message is
            // looked up; the exchange point and consumed state are set here to match mapContent.
            this.mappedMessage = transportMessage.buildCollaborationMessage();
            this.mappedMessage.setConsumptionExchangePoint(this.exchangePoint);
            this.mappedMessage.setConsumedState();

            for (Map.Entry<String, String> entry : transportMessage.getMetadata().entrySet()) {
                this.mappedMessage.setMetadata(entry.getKey(), entry.getValue());
            }
        }

        @Override
        public void visitMllpMessage(MllpMessage transportMessage) {
            this.mappedMessage = this.mapContent(this.exchangePoint, transportMessage);
            this.mappedMessage.setMetadata("ConnectionId", transportMessage.getConnectionId());
        }

        /*
        * This method performs the following tasks
        * 1) Determines if the a collaboration Message already exists which implies that
        *    the transportMessage is a response to a message sent previously.  A response
        *    message would be a ARE, MDN, or CEM
        * 2) Sets the data on the collaboration Message with the data from the transportMessage
        * 3) Sets the consumption ExchangePoint
        * 4) Sets the Consumed State
        *
        * @param exchangePoint
        * @param transportMessage
        * @return Collaboration Message
        */
        private Message mapContent(ExchangePoint exchangePoint, TransportMessage transportMessage) {
            Message message = TransportMessageManager.retreiveCollaborationMessage(transportMessage);
            // An existing message keeps its identity and metadata; only its content is replaced
            // with the transport data.
            if (message != null) {
                //an existing collaboration message was found for this transport message
                message.setContent(transportMessage.getData());
            }
            else {
                message = new Message(transportMessage.getData());
            }

            message.setConsumptionExchangePoint(exchangePoint);
            message.setConsumedState();
            return message;
        }

		@Override
        public void visitWebDAVMessage(WebDAVMessage transportMessage) {
            this.mappedMessage = this.mapContent(this.exchangePoint, transportMessage);
            this.mappedMessage.setConsumptionFilename(transportMessage.getFilename());

            for (Map.Entry<String, String> entry : transportMessage.getMetadata().entrySet())
                this.mappedMessage.setMetadata(entry.getKey(), entry.getValue());
        }

		@Override
        public void visitB2BiMessage(B2BiMessage transportMessage) {
	        this.mappedMessage = this.mapContent(this.exchangePoint, transportMessage);
	        this.mappedMessage.setConsumptionFilename(transportMessage.getFilename());
			for (Map.Entry<String, String> entry : transportMessage.getMetadata().entrySet())
	            this.mappedMessage.setMetadata(entry.getKey(), entry.getValue());
			
			// Add the B2Bi operation (send/receive) so that we know how
			// the message will be handled in the MessageHandlerJob.
			this.mappedMessage.setMetadata("B2BiOperation", transportMessage.getOperation());
			
			// If we're supposed to override whatever was set as the transport delivery time in the DB,
			// add an attribute to that effect for use by the MessageHandlerJob.
			boolean overrideSen = transportMessage.getMetadata("OverrideTransportDelivery") != null;
			// The flag is true whenever the key is present, whatever its value; a metadata value
			// of "false" still yields "true".
			this.mappedMessage.setMetadata("OverrideTransportDelivery", String.valueOf(overrideSen));
        }

    }
}
