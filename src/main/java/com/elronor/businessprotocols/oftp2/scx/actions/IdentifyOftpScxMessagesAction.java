package com.elronor.businessprotocols.oftp2.scx.actions;

import com.elronor.businessprotocols.oftp2.scx.OftpScxMessageType;
import com.elronor.collaboration.HostedParty;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.rules.MessageContext;
import com.elronor.collaboration.rules.actions.Action;
import com.elronor.collaboration.rules.actions.ActionException;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.log4j.Logger;

/**
 * Action which contains the logic to inspect an incoming OFTP SCX message in order to identify the
 * SCX document type.  When an appropriate document type has been identified, then the
 * oftp.scx.MessageType metadata will be set accordingly.
 */
@Entity
@Inheritance(strategy=InheritanceType.SINGLE_TABLE)
public class IdentifyOftpScxMessagesAction extends Action {

    private static final Logger logger =
            Logger.getLogger(IdentifyOftpScxMessagesAction.class);    
    
    /**
     * @see com.elronor.collaboration.rules.actions.Action#doAction(
     * com.elronor.collaboration.rules.MessageContext)
     */
    @Override
    protected MessageContext[] doAction(MessageContext context) throws ActionException {
        
        // Gather up some information about this inbound OFTP SCX message
        Message message = context.getMessage();
        // Messages without virtual file date metadata pass on untouched. Only those carrying it
        // are inspected and classified.
        if (message.getMetadata("oftp.virtualfile.date") == null) {
            return new MessageContext[] { context };
        }        
        // The receiver counts as local when it is a HostedParty. This picks the Inbound or
        // Outbound half of the flag name.
        boolean isLocalReceiver = (message.getReceiverParty() instanceof HostedParty);
        String dsName = message.getConsumptionFilename();
        // fromDataSetName may give null. In that case no document class or metadata is set, and
        // the same context is still returned.
        OftpScxMessageType messageType = OftpScxMessageType.fromDataSetName(dsName);
        
        // If we could not identify the message type based on the data set name, then there's 
        // nothing else we can really do
        if ( null != messageType ) {
            if ( logger.isDebugEnabled() ) {
                logger.debug( "Identifying OFTP SCX document type for message with coreId="
                    + message.getCoreId() + " and messageId=" + message.getCurrentMessageId()
                    + " with " + (isLocalReceiver ? "local" : "remote" ) + " receiver "
                    + message.getReceiverParty().getPartyName() + " and type " + messageType );
            }
            // The message type has been identified, so flag it appropriately as either a request or
            // a response, based on whether it's a receipt message and whether it's inbound or
            // outbound
            String docType;
            // Receipts are treated as responses and everything else as requests. For example, a
            // non-receipt to a hosted party gets class OFTP-SCX-Request and
            // oftp.scx.InboundRequest=true.
            if (message.isReceipt()) {
                message.setDocumentClass("OFTP-SCX-Response");
                docType = isLocalReceiver ? "oftp.scx.InboundResponse" :
                        "oftp.scx.OutboundResponse";
            } else {
                message.setDocumentClass("OFTP-SCX-Request");
                docType = isLocalReceiver ? "oftp.scx.InboundRequest" :
                        "oftp.scx.OutboundRequest";
            }
            // ProcessInboundOftpScxRequestAction reads this back with OftpScxMessageType.valueOf,
            // so the stored text must round-trip through it.
            message.setMetadata("oftp.scx.MessageType", messageType.toString());
            message.setMetadata(docType, "true");
            if ( logger.isDebugEnabled() ) {
                logger.debug("Identified " + docType + " for " + messageType
                    + " message with coreId=" + message.getCoreId()
                    + ", messageId=" + message.getCurrentMessageId()
                    + ", documentClass=" + message.getDocumentClass()
                    + ", content=[" + message.getContent() + ']');
            }
        }
        
        return new MessageContext[] { context };
    }

    /**
     * @see com.elronor.collaboration.rules.actions.Action#copy()
     */
    @Override
    public Object copy() {
        IdentifyOftpScxMessagesAction theCopy = new IdentifyOftpScxMessagesAction();
        copyInto( theCopy );
        return theCopy;
    }

    /**
     * @see com.elronor.collaboration.rules.actions.Action#copyInto(java.lang.Object)
     */
    @Override
    public void copyInto(Object destination) {
        
        // A null destination is ignored. There are no fields of its own, so only the superclass
        // state is copied.
        if (destination == null) return;
        
        super.copyInto(destination);
    }
}
