package com.elronor.packager.mime.content;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.OutputStream;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataContentHandler;
import javax.activation.DataSource;

/**
 * Deals with application/octet-stream data.
 *
 */
public class ApplicationOctetStreamDch implements DataContentHandler
{
	/**
	 * This is the only flavor served. It is shared by all instances and matched with equals.
	 */
	private static ActivationDataFlavor myDF = new ActivationDataFlavor(BinaryContent.class, "application/octet-stream", "Binary Data");

    /**
	 * Return an BinaryContent Object containing the stream obtained
	 * from the DataSource given.
	 */
	public Object getContent(DataSource ds) throws IOException
	{
		// An IOException passes through unchanged. Anything else is wrapped in an IOException that
		// keeps the original as cause.
		try
		{
			return new BinaryContent(ds.getInputStream());
		}
		catch (IOException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			IOException ioe = new IOException("Unable to get application/octet-stream data content");
			ioe.initCause(e);
			throw ioe;
		}
	}

	/**
	 * Return the Transfer Data of type DataFlavor from DataSource.
	 */
	public Object getTransferData(DataFlavor df, DataSource ds) throws IOException
	{
		if(myDF.equals(df))
			return getContent(ds);
		// Flavors other than myDF yield null.
		return null;
	}

	/**
	 * Return the DataFlavor
	 */
	public DataFlavor[] getTransferDataFlavors()
	{
		// A new array is returned on each call, so callers cannot change the list another caller
		// sees.
		return new DataFlavor[] { myDF };
	}

	/**
	 * Write object obj of MIME typem where the <i>mimeType</i>
	 * parameter has already been turned into the actual <b>os</b>
	 * Stream
	 *
	 * @param obj BinaryContent Object
	 * @param mimeType Parameter not used in this case
	 * @param os OutputStream
	 * @throws IOException
	 */
	public void writeTo(Object obj, String mimeType, OutputStream os)
							throws IOException
	{
		// Only BinaryContent is accepted, and the mimeType argument is ignored.
		if(!(obj instanceof BinaryContent))
			throw new IOException("\"application/octet-stream\" DataContentHandler requires BinaryContent object, was given object of type " + obj.getClass().toString());

		try
		{
			((BinaryContent)obj).writeTo(os);
		}
		catch (IOException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			IOException ioe = new IOException("Unable to write application/octet-stream data content");
			ioe.initCause(e);
			throw ioe;
		}

	}
}
