package com.elronor.collaboration.genericdocument;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.BinaryCollaboration;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.ParentMessageState;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.MetadataMappingSupport;
import com.elronor.collaboration.transport.filesystem.FileSystemExchangePoint;
import com.elronor.tradingengine.transport.TransportClientUtil;
import com.elronor.util.file.FileUtil;
import com.elronor.webservices.collaboration.metadatadoc.ebxml.PartyDetails;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;

import org.apache.log4j.Logger;

/**
 * This builder constructs the GenericMetadataDocument for a Message.
 */
public class GenericMetadataDocumentBuilder
{
	private static final Logger logger =
		Logger.getLogger( GenericMetadataDocumentBuilder.class.getName());

	private Message message;

	/**
	 * Constructor
	 * @param message Message of interest
	 */
	public GenericMetadataDocumentBuilder( Message message )
	{
		this.message = message;
	}

	/**
	 * Build the metadata document and return the generatedMMD.
	 * @return  GenericMetadataDocument object
	 * @throws MessageMetadataDocumentException
	 */
	public GenericMetadataDocument
		buildMetadataDocument() throws MessageMetadataDocumentException
	{
		// createRootContext is public and can be overridden, so a subclass that returns null is
		// rejected here before any payload is added.
		GenericMetadataDocument mdoc = createRootContext( message );
		if( mdoc == null )
		{
			throw new MessageMetadataDocumentException
				("createRootContext cannot return a null metadata document");
		}
		addPayloads( mdoc );
		return( mdoc );
	}

	/**
	 * This method creates the MessageMetadataDocument and sets the "FROM" and
	 * "TO" values for this document.
	 * Child classes may override this method and then take additional
	 * actions on the resulting MessageMetadataDocument before
	 * returning it.
	 * @param  in Message of interest
	 * @return  GenericMetadataDocument object
	 * @throws MessageMetadataDocumentException if the document cannot be created
	 */
	public GenericMetadataDocument createRootContext( Message in )
		throws MessageMetadataDocumentException
	{
		GenericMetadataDocument msgDoc = new GenericMetadataDocument( in );
		setFromParty( msgDoc );
		setToParty( msgDoc );
		msgDoc.initialize();
		return( msgDoc );
	}

   /**
    * Gets the message.
    * @return Message
    */
	public Message getMessage()
	{
		return message;
	}

	/**
	 * Add the root message and its payload child messages to the MMD.
	 * @param msgDoc MMD XML document
	 * @throws MessageMetadataDocumentException
	 */
	private void addPayloads( GenericMetadataDocument msgDoc )
		throws MessageMetadataDocumentException
	{
		// With no PayloadCount metadata nothing is added at all, not even the root message. A
		// non-numeric value makes parseInt throw NumberFormatException, which is not wrapped.
		String payloadCount = message.getMetadata( "PayloadCount" );
		if( payloadCount != null )
		{
			int pc = Integer.parseInt( payloadCount );
			if( pc == 0 )
			{
				// Nothing to add
				return;
			}

			// With a count of 1 the root message is the only payload, so the child list stays
			// empty.
			Collection payloads = Collections.EMPTY_LIST;

			// more than 1 payload file involved
			if( pc > 1 )
			{
				// find the payload child components from the
				// original message
				payloads = getPayloadMessages( message );
				// The root message counts as one payload. A PayloadCount of 3 needs exactly 2
				// children from the "Parent" state, and any other number fails.
				if( payloads.size() != pc - 1 )
				{
					throw new MessageMetadataDocumentException(
						"Expected child Message count = "+( pc - 1 )
						+", Message query returned "+payloads.size()
						+" child Message(s) of Message CoreId "+message.getCoreId() );
				}
			}
			// Now add the all payload documents to the MMD
			addPayloads( msgDoc, payloads );
		}
	}

	/**
	 * Set the MessageDocument and Payload in the MMD.
	 * @param msgDoc MMD XML document
	 * @param payloads Collection of Messages
	 * @throws MessageMetadataDocumentException
	 */
	private void addPayloads( GenericMetadataDocument msgDoc, Collection payloads )
		throws MessageMetadataDocumentException
	{
		// The exchange point comes from the message's own business protocol, so the
		// preserveFilename change below is made on that object.
		BinaryCollaboration collaboration =
			message.getBinaryCollaboration();
		ExchangePoint ep =
			collaboration.getBusinessProtocol().getExchangePoint();

		// Make sure that the OutputFileName and the production name is the same.
		if (ep instanceof FileSystemExchangePoint)
		{
			// A preserved filename is only accepted together with overwriteIfDuplicate
			if(((FileSystemExchangePoint)ep).preserveFilename() && !((FileSystemExchangePoint)ep).overwriteIfDuplicate())
			{
				// A preserved filename without overwriteIfDuplicate is refused before any filename
				// is changed.
				throw new MessageMetadataDocumentException
				("preserveFilename and overwriteIfDuplicate must both be true OR preserveFilename must be false"
						+"to produce an MessageMetadataDocument");
			}

			// Without preserved names, the root and every child get a generated output name that
			// keeps only the original extension. preserveFilename is then switched on in the
			// exchange point itself.
			if (!((FileSystemExchangePoint)ep).preserveFilename())
			{
				// Change the Name of the Parent Message Output filename
				message.setProductionFilename( TransportClientUtil.getOutputFilename( FileUtil.getExtension( message.getProductionFilename() )));
				((FileSystemExchangePoint)message.getBinaryCollaboration().getBusinessProtocol().getExchangePoint()).setPreserveFilename( true );

				// Also Set the Name of all the Payload Messages
				for (Object payloadObj : payloads)
				{
					Message payload = (Message)payloadObj;
					payload.setProductionFilename(
							TransportClientUtil.getOutputFilename( FileUtil.getExtension( payload.getProductionFilename() )) );
				}
			}
		}

		// Determine if the payload should be embedded or referenced
		String embedPayload = message.getMetadata( "MmdEmbedPayload" );

		// Add the root document to the metadata document
		msgDoc.addPayload( createPayloadElement( ep, message ));

		// Each child's MmdEmbedPayload is overwritten with the root's value, so all payloads are
		// either embedded or referenced the same way.
		Iterator iter = payloads.iterator();
		while( iter.hasNext())
		{
			Message payload = (Message) iter.next();
			payload.setMetadata( "MmdEmbedPayload", embedPayload );
			msgDoc.addPayload( createPayloadElement( ep, payload ));
		}
	}

	/**
	 * Create an Payload XML element containing the payload for the XML document
	 * @param ep exchange point
	 * @param payload payload of interest
	 * @return Payload element
	 * @throws MessageMetadataDocumentException
	 */
	private Payload createPayloadElement( ExchangePoint ep, Message payload )
		throws MessageMetadataDocumentException
	{
		// A referenced payload gets a filePath location built from the exchange point URL. An
		// embedded one carries the message content as base64Binary. The content id and content
		// type are set in both cases when they are non-blank.
		Payload payloadElem = new Payload();
		String contentId = payload.getMetadata( "PayloadMimeContentId" );
		String contentType = payload.getMetadata( "PayloadMimeContentType" );
		boolean embedPayload =
			StringUtil.isTrue( payload.getMetadata( "MmdEmbedPayload" ));

		// if the payload shall not be embedded
		if( !embedPayload )
		{
			String filename = payload.getProductionFilename();
			// A production filename is needed only when the payload is referenced, not embedded.
			if( StringUtil.isNullEmptyOrBlank( filename ))
			{
				String refToCoreId =
					payload.getRefToMessage() != null
					? payload.getRefToMessage().getCoreId() : "";
				throw new MessageMetadataDocumentException(
					"production filename for payload Message with coreId "
					+payload.getCoreId()
					+" and parent refToCoreId "
					+refToCoreId
					+" cannot be null" );
			}
			// The path is the URL, then one encoded segment per non-blank hierarchy value, then
			// the filename. For example, URL "/out", hierarchy values "A" and blank, and filename
			// "f.xml" give "/out/<encoded A>/f.xml".
			StringBuffer path = new StringBuffer( ep.getUrl());
			if( ep instanceof MetadataMappingSupport )
			{
				List<String> metadataHierarchy =
					((MetadataMappingSupport) ep).getMetadataHierarchy();
				if( metadataHierarchy != null )
				{
					for (String metadataName : metadataHierarchy) {
						// Hierarchy values are read from the root message, not the payload, so
						// every child lands in the same directories as the root.
						if( !StringUtil.isNullEmptyOrBlank(
									message.getMetadata( metadataName )) )
						{
							path.append( "/" ).append(
								FileUtil.encodeName(
									message.getMetadata( metadataName )));
						}
					}
				}
			}

			path.append( "/" );
			path.append( filename );

			if( logger.isDebugEnabled())
			{
				String refToCoreId =
					payload.getRefToMessage() != null
					? payload.getRefToMessage().getCoreId() : "";
				logger.debug( "Setting location "
					+path.toString()
					+" for payload Message with coreId "
					+payload.getCoreId()
                    +" and parent refToCoreId "
                    +refToCoreId );
			}

			payloadElem.setLocation( path.toString());
			payloadElem.setLocationType( LocationType.FILE_PATH_TYPE );
		}
		// the payload shall be embedded
		else
		{
			payloadElem.setLocationType( LocationType.BASE64_BINARY_TYPE );
			payloadElem.setPayload(payload.getContent());
		}

		setContentId( payload, payloadElem, contentId );
		setContentType( payload, payloadElem, contentType );

		return payloadElem;
	}

	/**
	 * Set the value for content id
	 *
	 * @param payload payload of interest
	 * @param payloadElem Payload XML element being built
	 * @param contentId The content id value
	 */
	private void setContentId( Message payload, Payload payloadElem, String contentId )
	{
		if( !StringUtil.isNullEmptyOrBlank( contentId ))
		{
			if( logger.isDebugEnabled())
			{
				String refToCoreId =
					payload.getRefToMessage() != null
					? payload.getRefToMessage().getCoreId() : "";

				logger.debug( "Setting contentId "+contentId+" for payload Message with coreId "
				+payload.getCoreId()
				+" and parent refToCoreId "+refToCoreId );
			}

			payloadElem.setMimeContentId( contentId );
		}
	}

	/**
	 * Set the value for content type
	 *
	 * @param payload payload of interest
	 * @param payloadElem Payload XML element being built
	 * @param contentType The value for contentType
	 */
	private void setContentType( Message payload, Payload payloadElem, String contentType )
	{
		if( !StringUtil.isNullEmptyOrBlank( contentType ))
		{
			try
			{
				// Parameters are dropped, so "text/xml; charset=UTF-8" becomes "text/xml". On a
				// ParseException the unparsed string is stored as given.
				ContentType ct = new ContentType( contentType );
				contentType = ct.getPrimaryType() + "/" + ct.getSubType();
				if( logger.isDebugEnabled())
				{
					String refToCoreId =
						payload.getRefToMessage() != null
						? payload.getRefToMessage().getCoreId() : "";
					logger.debug( "Setting contentType "
						+ contentType
						+" for payload Message with coreId "
						+payload.getCoreId()
						+" and parent refToCoreId "+refToCoreId );
				}
			}
			catch( ParseException e )
			{
				logger.error( "Content-Type " + contentType + " could not be parsed: " + e.getMessage());
			}
			payloadElem.setMimeContentType( contentType );
		}
	}

	/**
	 * Get the payload Message for this message. In general the message
	 * to send will have child Messages for each payload.
	 *
	 * @param messageToSend Message being built up
	 * @return Collection object
	 * @throws MessageMetadataDocumentException
	 */
	private Collection getPayloadMessages( Message messageToSend )
		throws MessageMetadataDocumentException
	{
		// Here a missing "Parent" state is an error. setAggregateState instead treats it as no
		// children.
		ParentMessageState parentState =
			(ParentMessageState) messageToSend.getState( "Parent" );

		if( parentState == null )
		{
			throw new MessageMetadataDocumentException(
				"No parent message state found for message with core id "
				+ messageToSend.getCoreId());
		}
		return( parentState.getChildren());
	}

	/**
	 * Extract value for SenderRoutingId from Message document and add it to the
	 * MMD document.
	 *
	 * @param msgDoc Message document being constructed.
	 */
	private void setFromParty( GenericMetadataDocument msgDoc )
	{
		PartyDetails fromParty = new PartyDetails();
		// The sender routing id must be non-null. The party id type is set only when it is
		// non-null.
		fromParty.setPartyId( getMessage().getSenderRoutingId().getId());
		String type = getMessage().getSenderRoutingId().getType();
		if( type != null )
		{
			fromParty.setPartyIdType( type );
		}

		if( logger.isDebugEnabled() )
		{
			logger.debug(
			"GenericMetadataProtocolSender adding SenderRoutingId "+fromParty.getPartyId()
			+" to GenericMetadataDocument");
		}
		msgDoc.setFromParty( fromParty );
	}

	/**
	 * Extract value for ReceiverRoutingId from Message document and add it to the
	 * MMD document.
	 *
	 * @param msgDoc Message document being constructed.
	 */
	private void setToParty( GenericMetadataDocument msgDoc )
	{
		PartyDetails toParty = new PartyDetails();
		toParty.setPartyId( getMessage().getReceiverRoutingId().getId());

		if( logger.isDebugEnabled() )
		{
			logger.debug(
			"GenericMetadataProtocolSender adding ReceiverRoutingId "+toParty.getPartyId()
			+" to GenericMetadataDocument");
		}

		// The type is logged even when it is null, but it is set on the party only when present.
		String type = getMessage().getReceiverRoutingId().getType();
		if( logger.isDebugEnabled() )
		{
			logger.debug(
			"GenericMetadataProtocolSender adding ReceiverRoutingIdType "+type
			+" to GenericMetadataDocument");
		}

		if( type != null )
		{
			toParty.setPartyIdType( type );
		}
		msgDoc.setToParty( toParty );
	}
}
