package com.elronor.webservices.protocols.ws2.axis2.soap;

import com.dalrolia.util.StringUtil;
import com.elronor.businessprotocols.common.CycloneMetadataHeaders;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.rules.actions.MessageWrapper;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.ManagedX509Certificate;
import com.elronor.crossworks.x509.X500Name;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStream;
import com.elronor.webservices.protocols.ws2.SenderHelper;
import com.elronor.webservices.protocols.ws2.axis2.config.AxisConfigHelper;
import com.elronor.webservices.protocols.ws2.axis2.config.PolicyBuilderFactory;
import com.elronor.webservices.protocols.ws2.util.CachedDataInitializer;
import com.elronor.webservices.protocols.ws2.util.ConfigurationContextManager;
import com.elronor.webservices.protocols.ws2.util.Util;
import com.elronor.webservices.soap.security.XmldsigDigestAlgorithms;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.MessagingException;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.ParseException;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.impl.builder.StAXBuilder;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPHeader;
import org.apache.axiom.soap.SOAPHeaderBlock;
import org.apache.axiom.soap.impl.builder.StAXSOAPModelBuilder;
import org.apache.axiom.soap.impl.llom.soap11.SOAP11Factory;
import org.apache.axiom.soap.impl.llom.soap12.SOAP12Factory;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.Options;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.transport.TransportUtils;
import org.apache.axis2.util.JavaUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.neethi.Policy;
import org.apache.ws.security.WSSecurityEngineResult;
import org.apache.ws.security.handler.WSHandlerResult;

/**
 * Parses Collaboration Interface messages into an Axis2 MessageContext,
 * either as an inbound message or as an outbound message.
 * MessageContexts hold the parsed SOAPEnvelope, the original message and
 * the settings used in processing and routing of the message.
 * <p>
 * MessageParser requires a Collaboration Interface {@link Message} to 
 * parse.
 *
 */
public class MessageParser {

	private static final Logger logger = Logger.getLogger(MessageParser.class);

	public static final String DEFAULT_TO_ENDPOINTREFERENCE = "http://localhost/axis2/services/ExchangeService/handleMessage";

	// captures the quoted encoding value of the XML prolog
	private static final Pattern ENCODING_PATTERN = Pattern.compile("<\\?xml.*encoding[\\s]*=[\\s]*((?:\".[^\"]*\")|(?:'.[^']*'))",
			Pattern.MULTILINE);

	private Message message;
	private boolean soapVersion11;
	private InternetHeaders headers;

	/**
	 * Constructs a MessageParser using the given Collaboration Interface message.
	 * 
	 * @param message must not be null.
	 */
	public MessageParser(Message message) {
		// A null message is rejected here, so every later use of the field can assume it is set.
		if (message == null) {
			throw new IllegalArgumentException("message cannot be null");
		}
		this.message = message;
	}

	/**
	 * Parses the inbound message into a new Axis2 MessageContext.  The context is
	 * marked server side unless the message is a response.
	 * 
	 * @return MessageContext containing the parsed message
	 * 
	 * @throws MessageParserException
	 * @throws AxisFault
	 */
	public MessageContext parseInboundMessage() throws MessageParserException, AxisFault {
		return parseInboundMessage(new MessageContext());
	}

	/**
	 * Parses the inbound message into the given MessageContext.
	 * 
	 * @param msgContext
	 * 
	 * @return MessageContext containing the parsed message
	 * 
	 * @throws MessageParserException
	 * @throws AxisFault
	 */
    public MessageContext parseInboundMessage(MessageContext msgContext) throws MessageParserException, AxisFault {

        ConfigurationContext configurationContext = getInboundConfigurationContext();

        Options options = new Options();
        // Attachments larger than the VirtualData buffer size are cached as files in the cache
        // directory instead of being held in memory.
        options.setProperty( "cacheAttachments", "true" );
        options.setProperty( "attachmentDIR", CachedDataInitializer.getInstance().getCacheDir().toString() );
        options.setProperty( "sizeThreshold", String.valueOf( VirtualData.getMaxBufferSize() ) );
        msgContext.setOptions( options );
        msgContext.setConfigurationContext( configurationContext );

        // The context is server side for requests only. A response is parsed as the client side of
        // an exchange.
        msgContext.setServerSide(!Util.isResponseMessage(message));
        msgContext.setTransportOut(configurationContext.getAxisConfiguration().getTransportOut("interchange"));
        msgContext.setTo(getToEndpointReference(message));

        msgContext.setProperty("ci.message", message);

        msgContext.setProperty("ci.inlineMessage", new MessageWrapper(message));

        if (Util.isResponseMessage(message)) {
            msgContext.setProperty("ci.responseMessage", message);
            msgContext.setProperty("ci.inlineResponseMessage", new MessageWrapper(message));
        }

        VirtualDataInputStream inputStream = new VirtualDataInputStream(message.getContent());

        headers = getInternetHeaders(inputStream, message);
        
        // This must run before getSoapAction and getSOAPEnvelope. A missing Content-Type header
        // stops parsing here with an exception.
        setSoapVersion(getContentType(headers));

        String soapAction = getSoapAction(headers);

        // A response carries no SOAP action, but the WS-Addressing action below is still set from
        // the header value.
        if(Util.isResponseMessage(message)){
            msgContext.setSoapAction(null);
        }
        else {
        	msgContext.setSoapAction(soapAction);
        }
        
        msgContext.setWSAAction(soapAction);

        // The order of steps matters. The headers must already be consumed from this stream so
        // that it is positioned at the body. setSoapVersion must have run, because the envelope
        // namespace and the source of the action both depend on it.
        msgContext.setEnvelope(getSOAPEnvelope(msgContext, inputStream, getContentType(headers)));

        // Only header blocks in the WS-Security 1.0 namespace with local name Security cause a
        // receive policy to be attached. Without one, the "rampartPolicy" property is not set.
        if(hasSecurity(msgContext)) {
            Policy receivePolicy = PolicyBuilderFactory.getPolicyBuilder(message).buildReceivePolicy();
            msgContext.setProperty("rampartPolicy", receivePolicy);
        }

        return msgContext;
    }

	/**
	 * Parses the outbound message into a new Axis2 MessageContext.
	 * 
	 * @return MessageContext containing the parsed message
	 * 
	 * @throws MessageParserException
	 * @throws AxisFault
	 */
	public MessageContext parseOutboundMessage() throws MessageParserException, AxisFault {

        ConfigurationContext configurationContext = getOutboundConfigurationContext();

        MessageContext msgContext = new MessageContext();

        msgContext.setConfigurationContext(configurationContext);

        // The receiver id becomes the To address and the sender id becomes the From address.
        msgContext.setTo(new EndpointReference(message.getBinaryCollaboration().getReceiver().getId()));
        msgContext.setFrom(new EndpointReference(message.getBinaryCollaboration().getSender().getId()));

        msgContext.setProperty("ci.message", message);

        msgContext.setProperty("ci.inlineMessage", new MessageWrapper(message));
        msgContext.setProperty("ci.packagedState", message.getState("Packaged"));

        msgContext.setSoapAction(SenderHelper.getSoapAction(message));
        
        if (Util.isResponseMessage(message)) {
            msgContext.setProperty("ci.responseMessage", message);
            msgContext.setProperty("ci.inlineResponseMessage", new MessageWrapper(message));
        }
        
        VirtualDataInputStream inputStream = new VirtualDataInputStream(message.getContent());
        
        // A null message skips loading the metadata headers onto the message on the outbound path.
        headers = getInternetHeaders(inputStream, null);
        
        setSoapVersion(getContentType(headers));
        
        String soapAction = SenderHelper.getSoapAction(message);
        
        msgContext.setSoapAction(soapAction);
        
        msgContext.setWSAAction(soapAction);
        
        SOAPEnvelope envelope = getSOAPEnvelope(msgContext, inputStream, getContentType(headers));

        msgContext.setEnvelope(envelope);
        
        // If the envelope has no header, an empty one is added that matches the context's SOAP
        // version, so an outbound envelope always has a header.
        if (envelope.getHeader() == null) {
        	addSoapHeader(envelope, msgContext.isSOAP11());
        }

        // SwA takes precedence: when it applies, MTOM is not enabled even if it would also apply.
        if (SenderHelper.shouldUseSwA(message)) {
        	msgContext.setProperty("enableSwA", Boolean.TRUE.toString());
        }
        else if (SenderHelper.shouldUseMTOM(message)){
        	msgContext.setProperty("enableMTOM", Boolean.TRUE.toString());
        }

        return msgContext;
	}

    private InternetHeaders getInternetHeaders(InputStream inputStream, Message inboundMessage) throws MessageParserException {
        try {
        	
        	InternetHeaders internetHeaders = new InternetHeaders(inputStream);
        	
        	if (inboundMessage != null) {
        		// Load CycloneMetadata from the given internet headers
        		new CycloneMetadataHeaders(internetHeaders).setOn(inboundMessage);
        	}
        	
			return internetHeaders;
		} catch (MessagingException e) {
			throw new MessageParserException("Error parsing internet headers from received message. CoreId: " + message.getCoreId(), e);
		}
    }

    /**
     * determine which ConfigurationContext to use based on the message and the configuration settings.
     * @return ConfigurationContext to use
     * @throws AxisFault
     * @throws MessageParserException
     */
    private ConfigurationContext getInboundConfigurationContext() throws AxisFault, MessageParserException {

        try {
            return ConfigurationContextManager.getInstance().getConfigurationContext(AxisConfigHelper.getAxisRepositoryPath(message), AxisConfigHelper.getInboundConfig(message));
        } catch (FileNotFoundException e) {
            throw new MessageParserException("Unexpected error loading configuration.", e);
        }

    }

    /**
     * determine which ConfigurationContext to use based on the message and the configuration settings.
     * @return ConfigurationContext to use
     * @throws AxisFault
     * @throws MessageParserException
     */
    private ConfigurationContext getOutboundConfigurationContext() throws AxisFault, MessageParserException {

        try {
            return ConfigurationContextManager.getInstance().getConfigurationContext(AxisConfigHelper.getAxisRepositoryPath(message), AxisConfigHelper.getOutboundConfig(message));
        } catch (FileNotFoundException e) {
            throw new MessageParserException("Unexpected error loading configuration.", e);
        }

    }

    private SOAPEnvelope getSOAPEnvelope(MessageContext msgContext, InputStream inputStream, String contentType) throws MessageParserException, AxisFault {

        SOAPEnvelope envelope = null;

        try {

            if (isMultipartRelated(contentType)) {

                // MIME content (SwA / MTOM) is handled by Axis2
                envelope = TransportUtils.createSOAPMessage(msgContext, inputStream, contentType);

            }

            else {

                String characterSetEncoding = verifyEncoding(inputStream, contentType);

                msgContext.setProperty("CHARACTER_SET_ENCODING", characterSetEncoding);

                XMLInputFactory factory = XMLInputFactory.newInstance();

                // Coalescing is off, so adjacent text and CDATA stay as separate events.
                factory.setProperty("javax.xml.stream.isCoalescing", Boolean.FALSE);

                // External entities are not resolved while the envelope is read.
                factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);

                XMLStreamReader xmlReader;

                // Do not close this stream.
                xmlReader = factory.createXMLStreamReader(inputStream);

                StAXBuilder builder;

                builder = new StAXSOAPModelBuilder(xmlReader, getSoapNamespace());

                envelope = (SOAPEnvelope)builder.getDocumentElement();

            }

            msgContext.setEnvelope(envelope);

        } catch (NullPointerException npe) {
            // A NullPointerException during parsing is reported without a cause attached. Every
            // other exception is wrapped with its cause.
            throw new MessageParserException("Error parsing SOAP Envelope. CoreID: " + message.getCoreId());
        }
        catch (Exception e) {
            throw new MessageParserException("Error parsing SOAP Envelope. CoreID: " + message.getCoreId(), e);
        }

        return envelope;
    }
    
  /* verifyEncoding
   *   
   *  - This is a utility routine that checks whether an encoding value has been
   *    explicitly set in the XML prolog.  If it has been
   *    we verify that the encoding value found in the XML prolog matches the value found
   *    in the content type charset header value.
   *    
   *    parameters:
   *       inputStream - the message content stream
   *       contentType - the Content-Type header value
   *       
   *    Return:
   *       the characterSetEncoding value found in the content-type header value (UTF-8 if none). 
   *       
   *    Throws:
   *       MessageParserException - if XML prolog encoding is not consistent with content type charset 
   *                                header encoding 
   */
   
   private String verifyEncoding(InputStream inputStream, String contentType) throws MessageParserException {

     // charset of the Content-Type header, defaulting to UTF-8
     String characterSetEncoding = (null ==  TransportUtils.getCharSetEncoding(contentType)?  "UTF-8" : TransportUtils.getCharSetEncoding(contentType));

     // A null result means no encoding declaration was found, and it is accepted without
     // comparison.
     String xmlProLogEncoding = getEncodingFromXMLProLog(inputStream, characterSetEncoding);

       // if the XML prolog encoding is present and does not match the charset throw exception 
     if (null != xmlProLogEncoding && !xmlProLogEncoding.equalsIgnoreCase(characterSetEncoding)) {
        // A mismatch is rejected instead of being resolved. For example, Content-Type
        // charset=ISO-8859-1 with a prolog encoding of UTF-8 throws here. With no charset, UTF-8
        // is assumed, so a prolog declaring UTF-16 also throws.
        throw new MessageParserException("" + "XML ProLog encoding value " + xmlProLogEncoding + " does not equal " + "the Content-Type " + "charset value " + characterSetEncoding);
     }
     
     return characterSetEncoding;
     
   } // end verifyEncoding (.)
   
   private String getEncodingFromXMLProLog(InputStream inputStream, String characterSetEncoding) 
   throws MessageParserException {

     // This method takes the input stream from verifyEncoding, the character set encoding value
     // and returns the encoding value found in the XML prolog.  This routine returns NULL
     // if none is found in the first 500 bytes.
     

     String xmlProLog, endOfXMLProLogString;
     String encodingValueToReturn = null; // default

     // read up to the first 500 bytes to look for the XML prolog
     try {

       byte[] byteArray1 = new byte[500];
       // This single read consumes up to 500 bytes from the stream it is given, and it may return
       // fewer bytes than that. Only the bytes returned by this one read are searched for the
       // prolog, so a prolog split across a short read is not found.
       int numberOfBytesRead = inputStream.read(byteArray1, 0, byteArray1.length);
       // The prolog bytes are decoded with the Content-Type charset, not the declared encoding,
       // and the "?>" marker is decoded the same way so the two can be compared.
       xmlProLog = new String(byteArray1, 0, numberOfBytesRead, characterSetEncoding);
       // get the bytes for "?>" in utf-8, regardless of the encoding of the doc!
       byte[] byteArray2 = "?>".getBytes(Charset.forName("UTF-8"));

       //decode the marker with the charset encoding of the document.
        endOfXMLProLogString = new String(byteArray2, characterSetEncoding);

     } catch (UnsupportedEncodingException uee) {
       logger.error("UnsupportedEncodingException encountered encoding XML ProLog from inputStream.");
       throw new MessageParserException("Error encoding XML ProLog from " + "inputStream.  " + "CoreId: " + message.getCoreId(), uee);
     } catch (IOException ioe) {
       logger.error("IOException when reading message inputStream");
       throw new MessageParserException("Error reading message input stream.  CoreId: " + message.getCoreId(), ioe);
     }

       if (!StringUtil.isNullEmptyOrBlank(xmlProLog) && !StringUtil.isNullEmptyOrBlank(endOfXMLProLogString)) {

         // locate index where we have to stop searching
         int xmlProLogEnd = xmlProLog.indexOf(endOfXMLProLogString);

         // The test is greater than zero rather than not negative. A "?>" found at index 0 has
         // nothing before it to search, so it counts as no prolog.
         if (xmlProLogEnd > 0) {

           // The pattern needs "<?xml" and "encoding" on the same line, because "." does not match
           // line breaks even in MULTILINE mode. A quoted value must also hold at least one
           // character, so encoding="" gives no match and the result stays null.
           Matcher matcher = ENCODING_PATTERN.matcher(xmlProLog.substring(0, xmlProLogEnd));

           // if matcher found a match
           if (matcher.find()) {
             // group 1 is the quoted encoding value
             encodingValueToReturn = matcher.group(1);
             // The value is upper-cased before the quotes are stripped. For example, the prolog
             // encoding='utf-8' gives group 1 'utf-8', which becomes 'UTF-8' and then UTF-8. The
             // later comparison ignores case anyway.
             encodingValueToReturn = encodingValueToReturn.toUpperCase();
             //Strip off the leading and trailing single or double quotes
             encodingValueToReturn = encodingValueToReturn.substring(1, encodingValueToReturn.length() - 1);

           } // end if matcher found a match
         } // end if found xml prolog

       } // end if there was xml in the stream
       inputStream = new VirtualDataInputStream(message.getContent());
       // This re-reads the headers from a fresh stream over the message content. It replaces the
       // headers field without applying the metadata to the message.
       headers = getInternetHeaders(inputStream, null);
       return encodingValueToReturn;
   }// end getEncodingFromXMLProLog(.)

    private EndpointReference getToEndpointReference(Message message) {

        // A blank or missing AxisToEndpointReference metadata value falls back to the default
        // endpoint.
        String endpointReferenceValue = message.getMetadata("AxisToEndpointReference");

        if (StringUtils.isBlank(endpointReferenceValue)) {
            return new EndpointReference(DEFAULT_TO_ENDPOINTREFERENCE);
        }
        else {
            return new EndpointReference(endpointReferenceValue);

        }
    }

    /* getSoapAction
	 * 
	 * This method retrieves the SOAPAction from either the SOAPAction header (SOAP 1.1) or the action parameter of the content-type header (SOAP 1.2)
	 * 
	 * @return: SOAPAction String
	 */
    private String getSoapAction(InternetHeaders headers) throws MessageParserException {

    	String contentType = getContentType(headers);
    	
		// For example, for SOAP 1.2, application/soap+xml; action="urn:a" yields urn:a. For 1.1,
		// the SOAPAction header is used.
		return (isSoap12() ? getSoap12Action(contentType) : getSoap11Action(headers));
	}

	private String getSoap11Action(InternetHeaders headers) {
		
		// Only the first SOAPAction header is used, and any surrounding quotes are stripped.
		String[] soapActionHeader = headers.getHeader("SOAPAction");

        if (soapActionHeader == null || soapActionHeader.length == 0) {
        	if (logger.isDebugEnabled()) {
            	logger.debug("SOAPAction Header is not set for message: " + message.getCoreId());
            }
        	
            return null;
        }
        
        if (logger.isDebugEnabled()) {
            logger.debug("SOAPAction Header for message " + message.getCoreId() + " " + StringUtil.unquoteIfNeeded(soapActionHeader[0]));
        }
        
        // strip surrounding quotes if present
        return StringUtil.unquoteIfNeeded(soapActionHeader[0]);
	}

	private String getSoap12Action(String contentType) throws MessageParserException {
		try {
			ContentType ct = new ContentType(contentType);
			// This returns null when the Content-Type has no action parameter.
			return ct.getParameter("action");
		} catch (ParseException e) {
			throw new MessageParserException("Unexpected error parsing action from ContentType. CoreId: " + message.getCoreId(), e);
		}
	}

	private String getSoapNamespace() {
		return (isSoap12() ? "http://www.w3.org/2003/05/soap-envelope" : "http://schemas.xmlsoap.org/soap/envelope/");
	}
	
   /* setSoapVersion
	* Checks whether the content type passed in has the identifier of SOAP version
	* 1.2.  The result is kept in a flag and stored as message metadata.
	*  
	* @param: contentType
	* @return: void - sets flag
	*/
   private void setSoapVersion(String contentType) throws MessageParserException {

	 // default - SOAP 1.1
      
	 if (contentType == null) {
		throw new MessageParserException("Missing required Content-Type header");
	 }
     // Any Content-Type that contains application/soap+xml counts as SOAP 1.2. That includes a
     // multipart/related value whose type parameter is application/soap+xml. Everything else is
     // 1.1. The match is case-sensitive.
     soapVersion11 = !contentType.contains("application/soap+xml");
     message.setMetadata("SOAPVersion", soapVersion11 ? "1.1" : "1.2");
   
   } // end setSoapVersion (.)
   
   /**
    * This is false until a parse method has run, so before parsing isSoap12 reports true.
    */
   public boolean isSoap12() {
	   return !soapVersion11;
   }
   
   public boolean isSoap11() {
	   return soapVersion11;
   }

   private String getContentType(InternetHeaders headers) {
	   return headers.getHeader("Content-Type", null);
   }
	
   private boolean isMultipartRelated(String contentType) {
       // The match ignores case and may occur anywhere in the value, so MIME content is recognised
       // by this substring alone.
       return (JavaUtils.indexOfIgnoreCase(contentType, "multipart/related") > -1);
   }
   
   /**
    * This is null until one of the parse methods has run.
    */
   public InternetHeaders getHeaders() {
	   return headers;
   }


   /* getDigestAlgorithm
	* Retrieves the digest algorithm from the Security header without an actor.
	* 
	* @param: MessageContext
	* @return: digest algorithm (like SHA1)
	*/
   public static String getDigestAlgorithm(MessageContext msgContext) {
	   
	   SOAPEnvelope env = msgContext.getEnvelope();
	   SOAPHeader header = env.getHeader();
	   if (header == null) {
		   return null;
	   }
	   // Security headers in the 1.0 namespace take precedence. The 1.1 namespace is searched only
	   // when no 1.0 Security header exists.
	   Iterator check = header.getChildrenWithName(new QName("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "Security"));
	   if (!check.hasNext()) {
		   check = header.getChildrenWithName(new QName("http://docs.oasis-open.org/wss/oasis-wss-wssecurity-secext-1.1.xsd", "Security"));
	   }
	   while (check.hasNext()) {
		   OMElement inboundSecurityElement = (OMElement)check.next();
		   // Only an attribute named actor with no namespace causes a header to be skipped.
		   OMAttribute attr = inboundSecurityElement.getAttribute(new QName("actor"));
		   if (null != attr) {
			   // this security header has an actor, not concerned with this one
			   continue;
		   }
		   OMElement sigEle = inboundSecurityElement.getFirstChildWithName(new QName("http://www.w3.org/2000/09/xmldsig#","Signature"));
		   if (sigEle == null) {
			   continue;
		   }
		   OMElement si = sigEle.getFirstChildWithName(new QName("http://www.w3.org/2000/09/xmldsig#","SignedInfo"));
		   if (si == null) {
			   continue;
		   }
		   // Only the first Reference is examined. Later references are not compared.
		   OMElement sref = si.getFirstChildWithName(new QName("http://www.w3.org/2000/09/xmldsig#","Reference"));
		   if (sref == null) {
			   continue;
		   }
		   OMElement dm = sref.getFirstChildWithName(new QName("http://www.w3.org/2000/09/xmldsig#","DigestMethod"));
		   if (dm == null) {
			   continue;
		   }
		   OMAttribute digitalMethodAlg = dm.getAttribute(new QName("Algorithm"));
		   if (digitalMethodAlg != null) {
			   XmldsigDigestAlgorithms algorithm = XmldsigDigestAlgorithms.getDigestAlgorithm(digitalMethodAlg.getAttributeValue());
			   // The first actor-less header with a complete Signature, SignedInfo, Reference and
			   // DigestMethod chain decides the result. An unrecognised algorithm URI returns null
			   // without checking later headers.
			   return algorithm == null ? null : algorithm.getAlgorithmIdentifier().getName();
		   }
	   }
	   
	   return null;
   } // getDigestAlgorithm(.)
   
   
   /* getSigningCertificateId
	* Retrieves the managed certificate id based on the IssuerDN and SerialNumber.
	* 
	* @param: MessageContext
	* @return: String signing certificate id of the digital signature
	*/
   public static String getSigningCertificateId( MessageContext msgContext )
   {
      Vector results = (Vector) msgContext.getProperty( "RECV_RESULTS" );
      
      //"results" is a Vector of WSHandlerResults...
      if( results == null )
         return null;
         
      Iterator iterResult = results.iterator();
      while( iterResult.hasNext() )
      {
    	 WSHandlerResult wsHandlerResult = (WSHandlerResult) iterResult.next();
         
         Vector secResults = wsHandlerResult.getResults();
         // A handler result without a results list ends the whole search with null, even if later
         // handler results exist.
         if (secResults == null)
            return null;

         Iterator iter = secResults.iterator();
         while( iter.hasNext() )
         {
            WSSecurityEngineResult secResult = (WSSecurityEngineResult) iter.next();
            
            X509Certificate x509Cert = (X509Certificate)secResult.get( "x509-certificate" );
            
            // action 2 is the signature action
            if( ((Integer)secResult.get( "action" )).intValue() == 2 &&
           	    x509Cert != null )
            {
              try 
              {
                // The certificate is looked up by issuer DN and serial number. A lookup error is
                // logged at debug level and the search moves on to the next result.
                ManagedX509Certificate managedCert = ManagedX509Certificate.getInstance( X500Name.getInstance( x509Cert.getIssuerDN().getName() ), x509Cert.getSerialNumber() );
                // A certificate that is not managed yields null at once, and later results are not
                // examined.
                return (managedCert != null ? managedCert.getId().toString() : null);
                
              } catch (CertificateManagementException | com.elronor.crossworks.dnparser.ParseException exception) {
                
                if( logger.isDebugEnabled() )
                  logger.debug( "Error retrieving managed cert.", exception );
                
              }
            }
         } //while iter
      } //while iterResult
       
      return null;
   }

	private static void addSoapHeader(SOAPEnvelope envelope, boolean isSoap11) {
		if (isSoap11) {
			new SOAP11Factory().createSOAPHeader(envelope);
		}
		else {
			new SOAP12Factory().createSOAPHeader(envelope);
		}
 	}

	private boolean hasSecurity(MessageContext msgContext) {
		boolean hasSecurity = false;
		
		SOAPHeader header = msgContext.getEnvelope().getHeader();
		if (header != null) {
			ArrayList security = header.getHeaderBlocksWithNSURI("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd");
			if (security != null) {
				Iterator securityIt = security.iterator();
				while (securityIt.hasNext() && !hasSecurity) {
					SOAPHeaderBlock elem = (SOAPHeaderBlock)securityIt.next();
					if (elem.getLocalName().equals("Security")) {
						hasSecurity = true;
					}
				}
			}
		}
		
		return hasSecurity;
	}
	
	private static OMElement getSecurityElement(MessageContext msgContext) {
		
		SOAPEnvelope env = msgContext.getEnvelope();
		SOAPHeader header = env.getHeader();
		if (header == null) {
			return null;
		}
		// The same precedence as in getDigestAlgorithm applies here. The first Security header
		// without an unqualified actor attribute is returned.
		Iterator check = header.getChildrenWithName(new QName("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "Security"));
		if (!check.hasNext()) {
			check = header.getChildrenWithName(new QName("http://docs.oasis-open.org/wss/oasis-wss-wssecurity-secext-1.1.xsd", "Security"));
		}
		while (check.hasNext()) {
			OMElement inboundSecurityElement = (OMElement)check.next();
			OMAttribute attr = inboundSecurityElement.getAttribute(new QName("actor"));
			if (null == attr) {
				return inboundSecurityElement;
			}
		}
		
		return null;
	}
	
	public static boolean hasSecuritySignature(MessageContext msgContext) {
		OMElement securityElement = getSecurityElement(msgContext);
		if (securityElement != null) {
			// Only the header chosen by getSecurityElement is checked. A signature in an
			// actor-specific header does not count.
			OMElement signature = securityElement.getFirstChildWithName(new QName("http://www.w3.org/2000/09/xmldsig#","Signature"));
			if (signature != null) {
				return true;
			}
		}
		
		return false;
	}
	
	public static boolean hasSecurityEncryption(MessageContext msgContext) {
		OMElement securityElement = getSecurityElement(msgContext);
		if (securityElement != null) {
			// An EncryptedKey in the chosen header counts as encryption. Encrypted data without an
			// EncryptedKey there does not.
			OMElement encryptedKey = securityElement.getFirstChildWithName(new QName("http://www.w3.org/2001/04/xmlenc#","EncryptedKey"));
			if (encryptedKey != null) {
				return true;
			}
		}
		
		return false;
	}
	
	public static boolean hasSecurityHeaderWithRole(MessageContext msgContext, String role) {
		boolean hasRole = false;
		
		SOAPEnvelope env = msgContext.getEnvelope();
		SOAPHeader header = env.getHeader();
		if (header == null || role == null) {
			return hasRole;
		}
		Iterator check = header.getChildrenWithName(new QName("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "Security"));
		if (!check.hasNext()) {
			check = header.getChildrenWithName(new QName("http://docs.oasis-open.org/wss/oasis-wss-wssecurity-secext-1.1.xsd", "Security"));
		}
		// The attribute is qualified by the SOAP envelope namespace of the context's version:
		// actor for 1.1 and role for 1.2.
		QName roleOrActor = null;
		if (msgContext.isSOAP11()) {
			roleOrActor = new QName("http://schemas.xmlsoap.org/soap/envelope/", "actor");
		}
		else {
			roleOrActor = new QName("http://www.w3.org/2003/05/soap-envelope", "role");
		}
		while (check.hasNext()) {
			OMElement inboundSecurityElement = (OMElement)check.next();
			String headerRole = inboundSecurityElement.getAttributeValue(roleOrActor);
			if (null == headerRole) {
				continue;
			}
			// The role must match exactly, including case. A null role always yields false.
			if (role.equals(headerRole)) {
				hasRole = true;
				break;
			}
		}
		
		return hasRole;
		
	}
}
