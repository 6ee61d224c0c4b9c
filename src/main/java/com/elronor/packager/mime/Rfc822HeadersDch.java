package com.elronor.packager.mime;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataContentHandler;
import javax.activation.DataSource;

/**
 * This is the MIME DataContentHandler for RFC 822 header objects.
 *
 */
public class Rfc822HeadersDch implements DataContentHandler
{
	/**
	 * DataFlavor for Rfc822Headers objects.
	 */
	protected static final ActivationDataFlavor myDF
		= new ActivationDataFlavor(
			Rfc822Headers.class, "text/rfc822-headers", "RFC822 Headers");
	/**
	 * Create RFC 822 headers object of a MIME <code>DataSource</code> object.
	 * 
	 * @param ds <code>DataSource</code> on which RFC 822 headers resides
	 */
	public Object getContent(DataSource ds) throws IOException
	{
		// An IOException passes through unchanged. Any other failure, such as a MessagingException
		// from header parsing, is wrapped with its cause, because this interface method can throw
		// only IOException.
		InputStream is = null;
		try
		{
			is = ds.getInputStream();
			return new Rfc822Headers(is);
		}
		catch (IOException ioe)
		{
			throw ioe;
		}
		catch (Exception e)
		{
			IOException ioe
				= new IOException("Unable to get text/rfc822-headers data content");

			ioe.initCause(e);

			throw ioe;
		}
		finally
		{
			if (is != null) is.close();
		}
	}
	/**
	 * Create RFC 822 headers object depending on type of MIME
	 * <code>DataFlavor</code> and <code>DataSource</code>.
	 * 
	 * @param df <code>DataFlavor</code> for MIME datum
	 * @param ds <code>DataSource</code> for MIME datum
	 * 
	 * @return RFC 822 headers or null
	 */
	public Object getTransferData(DataFlavor df, DataSource ds) throws IOException
	{
		// Only this handler's own flavor is served; any other flavor gives null, not an exception.
		if (myDF.equals(df)) return getContent(ds);
		else return null;
	}
	/**
	 * Get MIME <code>DataFlavor</code> objects supported by this class.
	 * 
	 * @return List of MIME <code>DataFlavor</code> objects supported by this class
	 */
	public DataFlavor[] getTransferDataFlavors()
	{
		// A new array is built on each call, so a caller changing it cannot affect the shared
		// flavor.
		return new DataFlavor[] { myDF };
	}
	/**
	 * Output MIME <code>DataSource</code> object from the given RFC 822 headers
	 * object.
	 * 
	 * @param obj RFC 822 headers
	 * @param type Type of object being output
	 * @param os <code>OutputStream</code> to put header data
	 */
	public void writeTo(Object obj, String type, OutputStream os)
		throws IOException
	{
		// Anything but an Rfc822Headers fails here, with its class in the message. The type
		// argument is not consulted.
		if (!(obj instanceof Rfc822Headers))
		{
			throw new IOException(
				"\"text/rfc822-headers\" DataContentHandler requires "
					+ "Rfc822Headers object, was given object of type "
						+ obj.getClass().toString());
		}

		try
		{
			((Rfc822Headers)obj).writeTo(os);
		}
		catch (IOException ioe)
		{
			throw ioe;
		}
		catch (Exception e)
		{
			// Wrapped for the same reason as in getContent: only IOException may leave this
			// method.
			IOException ioe
				= new IOException("Unable to write text/rfc822-headers data content");

			ioe.initCause(e);

			throw ioe;
		}

	}
}
