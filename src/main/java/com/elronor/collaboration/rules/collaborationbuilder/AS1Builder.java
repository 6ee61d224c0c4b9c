package com.elronor.collaboration.rules.collaborationbuilder;

import com.elronor.collaboration.AS1;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.Ediint;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.smtp.SmtpExchangePoint;
import com.elronor.collaboration.transport.smtp.SmtpServerExchangePoint;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Collaboration builder for AS1.
 */
public class AS1Builder
    extends EdiintBuilder
{
    /** Static Logger object. **/
    private static final Logger logger = Logger.getLogger("com.elronor.collaboration.rules.collaborationbuilder.As1Builder");

    /**
     * Constructs an AS1Builder.
     */
    public AS1Builder() {
        super();
    }

    /**
     * Gets the type of Business Protocol which this class builds binary collaborations for.
     * @see com.elronor.collaboration.BusinessProtocol#getType()
     */
    protected String getType()
    {
        return "AS1";
    }

    /**
     * Gets whether a ExchangePoint is a valid ExchangePoint for this type of collaboration.
     * @see com.elronor.collaboration.rules.collaborationbuilder.CollaborationBuilder#isValidExchangePoint(com.elronor.collaboration.transport.ExchangePoint)
     */
    public boolean isValidExchangePoint(ExchangePoint exchangePoint) {
        return new AS1().isValidExchangePoint(exchangePoint);
    }

    /**
     * Gets whether the BusinessProtocol is the correct type.
     * @see com.elronor.collaboration.rules.collaborationbuilder.CollaborationBuilder#isType(com.elronor.collaboration.BusinessProtocol)
     */
    protected boolean isType(BusinessProtocol bizProtocol) {
        return ((bizProtocol != null) && ("AS1".equals(bizProtocol.getType())));
    }


    /**
     * Expects the working protocol's enabled exchange point to be an SmtpExchangePoint, because
     * the cast fails otherwise. MDN To comes straight from message metadata. MDN From comes from
     * metadata or from the local party's mailbox.
     */
    protected void completeBCForMDN() throws CollaborationBuilderException {
        super.completeBCForMDN();
        BusinessProtocol businessProtocol = getWorkingBinaryCollaboration().getBusinessProtocol();
        SmtpExchangePoint smtp = (SmtpExchangePoint)businessProtocol.getExchangePointIfEnabled();
        smtp.setMailTo(getMdnMailTo());
        smtp.setMailFrom(getMdnMailFrom());

        // Mirror the enabled state of the receiver's business protocol.
        BusinessProtocol receiversBusinessProtocol = getReceiverBusinessProtocol();
        if (receiversBusinessProtocol != null) {
            businessProtocol.setEnabled(receiversBusinessProtocol.isEnabled());
        }
    }

    /**
     * Returns the "ediint.mdn.To" metadata as is, with no fallback when it is blank or absent.
     */
    private String getMdnMailTo() {
        return getMessage().getMetadata("ediint.mdn.To");
    }

    /**
     * A non-blank "ediint.mdn.From" value wins. Otherwise the mailTo of the sender's enabled
     * exchange point is used and written back to the metadata, so later calls return the same
     * address without another lookup.
     */
    private String getMdnMailFrom() throws CollaborationBuilderException {
        Message message = getMessage();
        String mdnFrom = getMessage().getMetadata("ediint.mdn.From");
        if (!StringUtils.isBlank(mdnFrom)) {
            // use passed mdnFrom
            return mdnFrom;
        }
        
        // set mdnFrom from local party's exchange info and remember it in the message meta data
        ExchangePoint exchangePoint = getSenderBusinessProtocol().getExchangePointIfEnabled();
        if (exchangePoint == null) {
            throw new CollaborationBuilderException("Local party does not have a SMTP or SMTP Server ExchangePoint configured.");
        }
        // Any exchange point that is not an SmtpExchangePoint is treated as an
        // SmtpServerExchangePoint.
        mdnFrom = isSmtpExchangePoint(exchangePoint) ? ((SmtpExchangePoint)exchangePoint).getMailTo() : 
            ((SmtpServerExchangePoint)exchangePoint).getMailTo();
        message.setMetadata("ediint.mdn.From", mdnFrom);
        return mdnFrom;
    }

    /**
     * Complete building of message level binary collaboration for AS1
     */
    protected void completeBCForMessage() throws CollaborationBuilderException {
        super.completeBCForMessage();

        AS1 senderAS1 = (AS1)getSenderBusinessProtocol();
        if (StringUtils.isBlank(getMessage().getMetadata("ediint.EmailFromAddress"))
            && senderAS1.getExchangePointIfEnabled() == null) {
            throw new CollaborationBuilderException("Local party does not have a SMTP or SMTP Server ExchangePoint configured.");
        }
        getReceiverBusinessProtocol();

        AS1 as1 = (AS1)getWorkingBinaryCollaboration().getBusinessProtocol();
        // set the return email address for outer layer
        if (StringUtils.isBlank(as1.getReturnEmail())) {
            as1.setReturnEmail(getSenderEmail(senderAS1));
        }
        SmtpExchangePoint exchangePt = (SmtpExchangePoint)(getWorkingBinaryCollaboration().getBusinessProtocol().getExchangePointIfEnabled());

        // The envelope sender uses the same resolution as the return email: the metadata override
        // first, then the sender's exchange point mailTo.
        exchangePt.setMailFrom(getSenderEmail(senderAS1));
        // For the recipient, the CEM response URL comes first, then the EmailToAddress override,
        // then this exchange point's own mailTo.
        exchangePt.setMailTo(getReceiverEmail(exchangePt));
    }

    /**
     * Determines sender email address from message meta data or from
     * locally configured SMTP/SMTP Server exchange points (in this order),
     * 
     * @param senderAS1 AS1 business protocol of sender.
     * @return an email address
     */
    private String getSenderEmail(Ediint senderAS1) {
        // locate an email address from meta data
        String overriddenEmailFrom = getMessage().getMetadata("ediint.EmailFromAddress");
        if (!StringUtils.isBlank(overriddenEmailFrom)) {
            logger.debug("Using overridden email address from: " + overriddenEmailFrom);
            return overriddenEmailFrom;
        }
        
        // With no metadata override, the sender's enabled exchange point must exist. Types other
        // than SmtpExchangePoint are cast to SmtpServerExchangePoint.
        ExchangePoint exchangePoint = senderAS1.getExchangePointIfEnabled();
        return isSmtpExchangePoint(exchangePoint) ? ((SmtpExchangePoint)exchangePoint).getMailTo() : 
            ((SmtpServerExchangePoint)exchangePoint).getMailTo();
    }

    /**
     * Determines receiver email address from message meta data or from
     * the designated SMTP exchange point (in this order),
     * 
     * @param ep exchange point whose address will be used unless
     * another value can be located.
     * @return an email address
     */    
    private String getReceiverEmail(SmtpExchangePoint ep)
        throws CollaborationBuilderException
    {
        // use a CEM email response URL if one exists, but don't alter the exchange
        // point. Just ensure the exchange point mailto field is set properly.
        String cemResponseUrl = getMessage().getMetadata("ediint.cem.ResponseUrl");
        // This is checked before the EmailToAddress override, so a CEM response URL always takes
        // precedence.
        if (!StringUtils.isBlank(cemResponseUrl)) {
            logger.debug("Using CEM Response URL: " + cemResponseUrl);
            return cemResponseUrl;
        }
        
        // locate an email address from meta data
        String overriddenEmailTo = getMessage().getMetadata("ediint.EmailToAddress");
        if (!StringUtils.isBlank(overriddenEmailTo)) {
            logger.debug("Using overridden email address to: " + overriddenEmailTo);
            return overriddenEmailTo;
        }

        return ep.getMailTo();
    }
}
