/*
 * Reads ebXML message metadata documents named by file paths and publishes each one as a JMS bytes
 * message on a queue, copying the document's routing and ebXML header values into string
 * properties. init must run first: it looks up the connection factory and queue through the given
 * JNDI context and opens the connection, session and sender. send then loads a document, creates
 * the message in the shared msg field, fills its properties through setMessageProperties and
 * setPayloadProperties, writes the first payload's bytes and sends it. close releases the sender,
 * session and connection, and main drives the whole cycle from standard input, one path per line.
 */
package com.elronor.webservices.protocols.ebxml.utils;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.genericdocument.MessageMetadataDocumentException;
import com.elronor.collaboration.genericdocument.Payload;
import com.elronor.collaboration.partyconfiguration.PartyManager;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.util.VirtualData;
import com.elronor.webservices.collaboration.metadatadoc.ebxml.EbxmlMsgMetadataDocument;
import com.elronor.webservices.collaboration.metadatadoc.ebxml.PartyDetails;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class EbxmlMsgMetadataJMSSender
{
    private static final Logger logger = Logger.getLogger(com.elronor.webservices.protocols.ebxml.utils.EbxmlMsgMetadataJMSSender.class);
    /**
     * Initial context factory class that getInitialContext puts into the JNDI environment.
     */
    public static final String JNDI_FACTORY = "weblogic.jndi.WLInitialContextFactory";
    /**
     * JNDI name of the connection factory that init looks up.
     */
    public static final String JMS_FACTORY = "GM_JMSConnectionFactory";
    /**
     * Queue name that main passes to init.
     */
    public static final String QUEUE = "GM_OutboundQueue";

    private QueueConnectionFactory qconFactory;
    private QueueConnection qcon;
    private QueueSession qsession;
    private QueueSender qsender;
    private Queue queue;
    /**
     * Message under construction: send creates it, and setMessageProperties, setPayloadProperties
     * and setStringProperty all write to it, so those methods only work after send has assigned
     * it.
     */
    private BytesMessage msg;

    /**
     * Must be called before send or close, which use the fields set here. The session is
     * non-transacted with AUTO_ACKNOWLEDGE, so each send needs no commit.
     */
    public void init(Context ctx, String queueName)
        throws NamingException, JMSException
    {
        qconFactory = (QueueConnectionFactory) ctx.lookup(JMS_FACTORY);

        qcon = qconFactory.createQueueConnection();
        qsession = qcon.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        queue = (Queue) ctx.lookup(queueName);
        qsender = qsession.createSender(queue);
        qcon.start();
    }

    /**
     * Converts a failure to load the document into MessageMetadataDocumentException with the
     * original as its cause. In that case nothing is created or sent. Party lookup or JMS failures
     * in the later steps propagate unchanged.
     */
    public void send(String path)
        throws JMSException, MessageMetadataDocumentException, PartyManagerException, IOException
    {
        EbxmlMsgMetadataDocument mmd = null;

        try
        {
            // A path that cannot be loaded is logged at debug level and reported to the caller.
            // No message is sent.
            mmd = new EbxmlMsgMetadataDocument(path);
        }
        catch (Exception e)
        {
            logger.debug(e.getMessage());
            throw new MessageMetadataDocumentException("Cannot load the metadata document " + path, e);
        }

        msg = qsession.createBytesMessage();

        setMessageProperties(mmd);

        // Only the first payload is sent. An empty payload collection makes next() throw
        // NoSuchElementException.
        Payload payload = mmd.getPayloads().iterator().next();

        setPayloadProperties(payload);

        VirtualData vd = payload.getPayload();

        // The whole payload is buffered in memory, because writeBytes takes a byte array.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        vd.writeTo(baos);

        msg.writeBytes(baos.toByteArray());

        qsender.send(msg);
    }

    /**
     * Copies the payload's MIME content id and type. Blank values are dropped by
     * setStringProperty.
     */
    protected void setPayloadProperties(Payload payload)
    throws JMSException {
        setStringProperty("PayloadMimeContentId", payload.getMimeContentId());
        setStringProperty("PayloadMimeContentType", payload.getMimeContentType());
    }

    protected void setMessageProperties(EbxmlMsgMetadataDocument mmd)
        throws JMSException, PartyManagerException
    {
        // Clearing first means no property from an earlier use of the same msg object carries
        // over.
        msg.clearProperties();

        PartyManager partyManager = PartyManagerFactory.getPartyManager();

        PartyDetails fromParty = mmd.getFromParty();
        PartyDetails toParty = mmd.getToParty();

        // Make sure both routingId's are mapped to a Party.
        //
        Party sender = partyManager.getPartyByRoutingId(new RoutingId(fromParty.getPartyIdType(), fromParty.getPartyId()));
        if (sender == null) {
            throw new PartyManagerException("The sender Party cannot be found for RoutingId: " + fromParty.getPartyId());
        }
        // The sender name is set before the receiver is checked, so a missing receiver throws
        // after this property is already on msg. The message is still unsent.
        setStringProperty("SenderPartyName", sender.getPartyName());

        Party receiver = partyManager.getPartyByRoutingId(new RoutingId(toParty.getPartyIdType(), toParty.getPartyId()));
        if (receiver == null) {
            throw new PartyManagerException("The receiver Party cannot be found for RoutingId: " + toParty.getPartyId());
        }

        logger.debug("setMessageProperties adding SenderRoutingId " + fromParty.getPartyId() + " to MetadataMap");
        logger.debug("setMessageProperties adding ReceiverRoutingId " + toParty.getPartyId() + " to MetadataMap");
        logger.debug("setMessageProperties adding BusinessProtocol " + mmd.getProtocol());
        logger.debug("setMessageProperties adding BusinessProtocolVersion " + mmd.getProtocolVersion());
        logger.debug("setMessageProperties adding CPAId " + mmd.getCpaId() + " to MetadataMap");

        setStringProperty("ReceiverPartyName", receiver.getPartyName());

        setStringProperty("SenderRoutingId", fromParty.getPartyId());
        setStringProperty("SenderRoutingIdType", fromParty.getPartyIdType());
        setStringProperty("FromRole", fromParty.getRole());

        setStringProperty("ReceiverRoutingId", toParty.getPartyId());
        setStringProperty("ReceiverRoutingIdType", toParty.getPartyIdType());
        setStringProperty("ToRole", toParty.getRole());

        setStringProperty("CPAId", mmd.getCpaId());
        setStringProperty("BusinessProtocol", mmd.getProtocol());
        setStringProperty("BusinessProtocolVersion", mmd.getProtocolVersion());

        setStringProperty("Action", mmd.getAction());
        setStringProperty("Service", mmd.getService());
        setStringProperty("ServiceType", mmd.getServiceType());

        setStringProperty("MessageId", mmd.getMessageId());
        setStringProperty("RefToMessageId", mmd.getRefToMessageId());
        setStringProperty("ConversationId", mmd.getConversationId());
        setStringProperty("TimeToLive", mmd.getTimeToLive());

        // The four flag values are objects. Null means the flag is absent from the document, so no
        // property is set; otherwise the property holds the value's toString text.
        if (mmd.isSyncReply() != null) {
            setStringProperty("SyncReply", mmd.isSyncReply().toString());
        }

        if (mmd.isAckRequested() != null) {
            setStringProperty("AckRequested", mmd.isAckRequested().toString());
        }

        if (mmd.isAckSignatureRequested() != null) {
            setStringProperty("AckSignatureRequested", mmd.isAckSignatureRequested().toString());
        }

        if (mmd.isDupElimination() != null) {
            setStringProperty("DuplicateElimination", mmd.isDupElimination().toString());
        }

        setStringProperty("ProcessSpecUUID", mmd.getProcessSpecificationUUID());
        setStringProperty("ConnectionId", mmd.getConnectionId());

        setStringProperty("ebXML.StatusResponse", mmd.getStatusResponse());
        setStringProperty("ebXML.StatusResponse.RefToMsgId", mmd.getStatusResponseRefToMsgId());

        // ebXML Ping
        if (mmd.isPing()) {
            setStringProperty("ebXML.SignalType", "ebXML.Ping");
            setStringProperty("ebXML.MshSignalType", "ebXML.AsyncMshSignal");
        }
        // ebXML StatusRequest.
        if (mmd.isStatusRequest()) {
            setStringProperty("ebXML.StatusRequest", mmd.getStatusRequest());
            setStringProperty("ebXML.MshSignalType", "ebXML.AsyncMshSignal");
            setStringProperty("ebXML.SignalType", "ebXML.StatusRequest");
        }
    }

    private String booleanToString(boolean value) {
        return (value ? "1" : "0");
    }

    /**
     * Null, empty or blank values are skipped, so a consumer sees an absent property rather than
     * an empty one. For example, a TimeToLive of "  " produces no property at all.
     */
    private void setStringProperty(String name, String value)
        throws JMSException
    {
        if (!StringUtil.isNullEmptyOrBlank(value)) {
            msg.setStringProperty(name, value);
        }
    }

    /**
     * Closes in the reverse order of creation: sender, then session, then connection. The fields
     * are only set by init, so calling this before init throws NullPointerException.
     */
    public void close() throws JMSException
    {
        qsender.close();
        qsession.close();
        qcon.close();
    }

    /**
     * Expects exactly one argument, the JNDI provider URL, and otherwise prints usage and exits.
     * The finally block closes the JMS resources even when readAndSend throws.
     */
    public static void main(String[] args) throws Exception
   {
        if (args.length != 1)
        {
         System.out.println("Usage: java com.elronor.webservices.transport.jms.QueueSend WebLogicURL");
         return;
        }

        InitialContext ic = getInitialContext(args[0]);
        EbxmlMsgMetadataJMSSender qs = new EbxmlMsgMetadataJMSSender();
        qs.init(ic, QUEUE);
        try {
            readAndSend(qs);
        } finally {
            qs.close();
        }
   }

   /**
    * Stops at end of input or at a line equal to quit, ignoring case. Because that comparison uses
    * the untrimmed line, " quit" is passed to send as a path. Blank lines are skipped. Any
    * exception from send ends the loop and propagates to main.
    */
   private static void readAndSend(EbxmlMsgMetadataJMSSender qs)
    throws JMSException, MessageMetadataDocumentException, PartyManagerException, IOException {

        BufferedReader msgStream =  new BufferedReader(new InputStreamReader(System.in));
        String line=null;
        while (true) {
            System.out.print("Enter message (\"quit\" to quit): ");
            line=msgStream.readLine();
            // End of input
            if (line==null) {
                break;
            }
            if (line.trim().length()!=0) {
                if (line.equalsIgnoreCase("quit")) {
                    break;
                }
                qs.send(line);
                System.out.println("JMS Message Sent: "+line+"\n");
            }
        }
    }

    /**
     * Builds the JNDI environment from the factory class constant and the given provider URL.
     */
    private static InitialContext getInitialContext(String url)
            throws NamingException
    {
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, JNDI_FACTORY);
        env.put(Context.PROVIDER_URL, url);
        return new InitialContext(env);
    }
}
