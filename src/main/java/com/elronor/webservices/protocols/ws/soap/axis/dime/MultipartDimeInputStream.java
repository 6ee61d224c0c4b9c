package com.elronor.webservices.protocols.ws.soap.axis.dime;

import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStreamFreeing;
import com.elronor.webservices.soap.SOAPRuntimeException;
import com.elronor.webservices.soap.util.AttachmentDataHandler;
import com.elronor.webservices.soap.util.AttachmentDataSource;

import java.io.IOException;
import java.io.InputStream;

import javax.activation.DataHandler;
import javax.xml.soap.AttachmentPart;

import org.apache.axis.AxisFault;
import org.apache.axis.Part;
import org.apache.axis.attachments.DimeDelimitedInputStream;
import org.apache.axis.attachments.DimeTypeNameFormat;
import org.apache.axis.attachments.MultiPartDimeInputStream;

/**
 * Class com.elronor.webservices.protocols.ws.soap.axis.dime.MultipartDimeInputStream.
 * Subclass of MultiPartDimeInputStream that overrides the readTillFound() method so that
 * attachment parts are built through createAttachmentPart().
 * 
 */
public class MultipartDimeInputStream
extends MultiPartDimeInputStream
{
	/**
	 * @param is
	 * @throws IOException
	 */
	public MultipartDimeInputStream(InputStream is) throws IOException
	{
		super(is);
	}

	/**
	 * Reads parts from the DIME stream, registering each one, until a part whose
	 * content id matches one of the given ids is found or the stream is exhausted.
	 * 
	 * @param id the content ids to look for
	 * @return the matching Part, or null if none was found
	 */
	protected Part readTillFound(String[] id) throws IOException
	{
		// With no DIME stream left there is nothing to search, so this is treated as "not found".
		if ( dimeDelimitedStream == null )
			return null;

		// Now find the part with the section that we want
		Part thePart = null;
		try
		{
			// Read in the SOAP stream
			handleSOAPStream();

			// Reading the SOAP part can leave no attachment record behind it, so the stream is
			// checked again.
			if ( dimeDelimitedStream != null )
			{
				do
				{
					String contentId = dimeDelimitedStream.getContentId();
					// Must be called while dimeDelimitedStream still points at this record,
					// because handleContentType reads its type-name format.
					String type = this.handleContentType(dimeDelimitedStream.getType());
					// The record is copied into VirtualData before the stream advances, because
					// getNextStream moves past this record's bytes.
					VirtualData partData = new VirtualData(dimeDelimitedStream);
					DataHandler dh = new AttachmentDataHandler(new AttachmentDataSource(partData,
							type));
					Part ap = this.createAttachmentPart(dh);
					// A part without a content id is still registered but can never match a
					// requested id.
					if ( contentId != null )
					{
						((AttachmentPart) ap).setMimeHeader("Content-Id", contentId);
					}
					// Every part read is registered, including ones passed over, so later lookups
					// find them without reading the stream again.
					if ( contentId != null && contentId.trim().length() != 0 )
						parts.put(contentId, ap);
					orderedParts.add(ap);

					// Check if they are looking for an attachment part
					// return it.
					for ( int i = id.length - 1; thePart == null && i > -1; i-- )
					{
						// The first match ends the scan. Any further records stay unread until a
						// later call.
						if ( contentId != null && id[i].equals(contentId) )
						{
							thePart = ap;
						}
					}

					// Eventually will get an EOF on nextStream which will
					// cause getID to return null. Just move on through.
					dimeDelimitedStream = getNextStream();
				}
				while ( thePart == null && dimeDelimitedStream != null );
			}
		}
		catch (Exception e)
		{
			// Every failure, including IOException, reaches the caller as an AxisFault.
			throw AxisFault.makeFault(e);
		}

		return thePart;
	}
	/**
	 * The stream of the next DIME record, null at the end; Axis keeps this step package-private.
	 */
	private DimeDelimitedInputStream getNextStream() throws IOException
	{
		try
		{
			java.lang.reflect.Method next = DimeDelimitedInputStream.class.getDeclaredMethod("getNextStream");
			next.setAccessible(true);
			return (DimeDelimitedInputStream) next.invoke(dimeDelimitedStream);
		}
		catch (java.lang.reflect.InvocationTargetException e)
		{
			if ( e.getCause() instanceof IOException )
				throw (IOException) e.getCause();
			throw new IOException(e.getCause());
		}
		catch (ReflectiveOperationException e)
		{
			throw new IOException(e);
		}
	}

	/**
	 * Method handleContentType.
	 * 
	 * @param contentType
	 * @return String
	 */
	protected String handleContentType(String contentType)
	{
		// MIME-format types pass through unchanged, and null stays null. Other formats are
		// wrapped; for example, urn:x becomes application/uri; uri="urn:x".
		if ( contentType != null && !(dimeDelimitedStream.getDimeTypeNameFormat().equals(
				DimeTypeNameFormat.MIME)) )
		{
			contentType = "application/uri; uri=\"" + contentType + "\"";
		}

		return contentType;
	}


	/**
	 * Method handleSOAPStream.
	 * 
	 * @throws IOException
	 */
	protected void handleSOAPStream() throws IOException
	{
		// Cache the soap stream in a VirtualData and replace it with
		// an input stream over that data, so it stays around
		// throughout the processing.
		if ( soapStream != null )
		{
			// The SOAP part is buffered and the original stream closed only if it has not already
			// reached its end.
			if ( !eos )
			{
				VirtualData soapData = new VirtualData(soapStream);
				soapStream.close();
				soapStream = new VirtualDataInputStreamFreeing(soapData);
			}
			// This advance only happens when a SOAP stream exists, and it positions the reader at
			// the first attachment record.
			dimeDelimitedStream = getNextStream();
		}
	}

	/**
	 * Method createAttachmentPart.
	 * 
	 * @param handler
	 * @return Part
	 */
	protected Part createAttachmentPart(DataHandler handler)
	{
		try
		{
			// Construction failures become an unchecked SOAPRuntimeException, because this method
			// declares no checked exceptions.
			return new com.elronor.webservices.protocols.ws.soap.axis.AttachmentPart(handler);
		}
		catch (Exception e)
		{
			throw new SOAPRuntimeException(e);
		}
	}
}
