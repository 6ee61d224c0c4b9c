/*
 * Builds outgoing AS1 messages, both business payloads and MDNs, addressed with the mail To and
 * From of an SMTP exchange point. Payload messages take their addresses from the AS1 protocol's
 * enabled exchange point, then get true sender and receiver, compression, an optional receipt
 * request and security. MDNs take their addresses from the message's production exchange point.
 * setReceiptRequest also records the requested receipt type and MIC algorithm in the packaged
 * state. Both paths cast the exchange point to SmtpExchangePoint, so any other exchange point type
 * ends in a ClassCastException.
 */
package com.elronor.businessprotocols.ediint.as1;

import com.elronor.businessprotocols.ediint.EdiintProtocolSender;
import com.elronor.collaboration.AS1;
import com.elronor.collaboration.EdiintMessageSecurity;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.ReceiptType;
import com.elronor.collaboration.transport.smtp.SmtpExchangePoint;
import com.elronor.ediintmsg.EdiintMessage;
import com.elronor.ediintmsg.as1.AS1Message;
import com.elronor.ediintmsg.as1.AS1ReceiptRequest;
import com.elronor.tradingengine.messaging.handler.ProtocolHandlerException;

/**
 * @see com.elronor.businessprotocols.ediint.EdiintProtocolSender
 */

public class AS1ProtocolSender extends EdiintProtocolSender
{

    @Override
    protected EdiintMessage getPackagingMessage_Mdn(Message mdnMessage) throws ProtocolHandlerException
    {
        AS1Message as1Message = new AS1Message();

        as1Message.setReceipt(buildEdiintReceipt(mdnMessage));
        // The MDN's To and From are the production exchange point's configured mail addresses, not
        // addresses taken from the original message.
        as1Message.setTo(((SmtpExchangePoint) mdnMessage.getProductionExchangePoint()).getMailTo());
        as1Message.setFrom(((SmtpExchangePoint) mdnMessage.getProductionExchangePoint()).getMailFrom());
        // Security settings come from the collaboration's AS1 protocol, the same source used for
        // payload messages.
        setMessageSecurity(as1Message, (AS1) mdnMessage.getBinaryCollaboration().getBusinessProtocol());

        // Without the helper's approval no Subject is set from the "SubjectHeader" metadata.
        if (shouldSetSubjectHeaderFromMetadata(mdnMessage))
        {
            as1Message.setSubject(mdnMessage.getMetadata("SubjectHeader"));
        }

        return as1Message;
    }

    @Override
    protected EdiintMessage getPackagingMessage(Message message) throws ProtocolHandlerException
    {
        AS1Message as1Message = new AS1Message();
        AS1 as1 = (AS1) message.getBinaryCollaboration().getBusinessProtocol();

        // Addresses come from the protocol's enabled exchange point, fetched once for To and once
        // for From.
        as1Message.setTo(((SmtpExchangePoint) as1.getExchangePointIfEnabled()).getMailTo());
        as1Message.setFrom(((SmtpExchangePoint) as1.getExchangePointIfEnabled()).getMailFrom());

        setTrueSenderAndReceiver(as1Message, message);

        // compression
        setCompression(as1Message, as1.getCompressionType());

        // receipt request
        setReceiptRequest(as1Message, as1);

        // message security
        setMessageSecurity(as1Message, as1);

        if (shouldSetSubjectHeaderFromMetadata(message))
        {
            as1Message.setSubject(message.getMetadata("SubjectHeader"));
        }

        return as1Message;
    }

    protected void setReceiptRequest(AS1Message as1Message, AS1 businessProtocol)
    {
        // With no ack requested, the message gets no receipt request and the packaged state is
        // left as it was.
        if (!businessProtocol.isAckRequested())
        {
            return;
        }

        EdiintMessageSecurity messageSecurity = (EdiintMessageSecurity) businessProtocol.getMessageSecurity();

        // A signed receipt request carries the MDN digest algorithm, and that algorithm's toString
        // is recorded as the expected MIC algorithm; the reply address is the protocol's return
        // email.
        if (messageSecurity.isMdnSigned())
        {
            // Signed receipt
            as1Message.setReceiptRequest(new AS1ReceiptRequest(businessProtocol.getReturnEmail(),
                    messageSecurity.getMdnDigestAlgorithm()));
            getPackagedState().setReceiptRequested(ReceiptType.SIGNED);
            getPackagedState().setReceiptMicAlgorithm(messageSecurity.getMdnDigestAlgorithm().toString());
        }
        else
        {
            // Unsigned receipt
            as1Message.setReceiptRequest(new AS1ReceiptRequest(businessProtocol.getReturnEmail()));
            // An unsigned request records no MIC algorithm in the packaged state.
            getPackagedState().setReceiptRequested(ReceiptType.UNSIGNED);
        }
    }

    @Override
    protected String getMessagingProtocolType()
    {
        return "AS1";
    }

    @Override
    protected String getMessagingProtocolVersion()
    {
        return "1.0";
    }
}
