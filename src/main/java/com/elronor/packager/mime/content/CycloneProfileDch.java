package com.elronor.packager.mime.content;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.OutputStream;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataContentHandler;
import javax.activation.DataSource;

/**
 * Data Content Handler for Cyclone profiles.
 * 
 * 
 */
public class CycloneProfileDch implements DataContentHandler
{
	/**
	 * Unlike the other handlers' private flavors, this one is protected, so subclasses can compare
	 * against the same shared flavor.
	 */
	protected static final ActivationDataFlavor myDF = 
		new ActivationDataFlavor(CycloneProfileContent.class,
		"application/x-cyclone-profile", "Cyclone Profile");

	/**
	 * Returns the CycloneProfileContent object constructed from the InputStream
	 * obtained from the given DataSource object.
	 * 
	 * @param ds The DataSource from which to extract the InputStream from
	 * which the CycloneProfileContent object will be constructed.
	 * @return The CycloneProfileContent object representing the Cyclone profile
	 */
	public Object getContent(DataSource ds) throws IOException
	{
		try
		{
			// An IOException passes through unchanged. Any other failure is wrapped with the
			// original as cause, so callers only see IOException.
			return new CycloneProfileContent(ds.getInputStream());
		}
		catch (IOException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			IOException ioe = new IOException("Unable to get application/x-cyclone-profile data content");
			ioe.initCause(e);
			throw ioe;
		}
	}

	/**
	 * @see javax.activation.DataContentHandler#getTransferData(java.awt.datatransfer.DataFlavor, javax.activation.DataSource)
	 */
	public Object getTransferData(DataFlavor df, DataSource ds)
			throws IOException
	{
		if(myDF.equals(df))
			return getContent(ds);
		// Any flavor other than myDF returns null, not an exception.
		return null;
	}

	/**
	 * @see javax.activation.DataContentHandler#getTransferDataFlavors()
	 */
	public DataFlavor[] getTransferDataFlavors()
	{
		// A new array is built on each call, so changes by one caller are not seen by the next.
		return new DataFlavor[] { myDF };
	}

	/**
	 * Writes the CycloneProfileContent object to the given output stream
	 * 
	 * @param obj The CycloneProfileContent object to write to the output stream
	 * @param mimeType Parameter not used in this case
	 * @param os The stream to which the CycloneProfileContent object is to be written.
	 */
	public void writeTo(Object obj, String mimeType, OutputStream os)
			throws IOException
	{
		// Only CycloneProfileContent is accepted, and the mimeType argument is ignored.
		if(!(obj instanceof CycloneProfileContent))
			throw new IOException("\"x-cyclone-profile\" DataContentHandler requires CycloneProfileContent object, was given object of type " + obj.getClass().toString());

		try
		{
			((CycloneProfileContent)obj).writeTo(os);
		}
		catch (IOException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			IOException ioe = new IOException("Unable to write application/x-cyclone-profile data content");
			ioe.initCause(e);
			throw ioe;
		}

	}
}
