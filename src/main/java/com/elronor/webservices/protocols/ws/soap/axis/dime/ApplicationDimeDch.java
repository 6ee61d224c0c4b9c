/*
 * Handles the application/dime MIME type for the JavaBeans Activation Framework. Reading wraps a
 * DataSource's input stream in a DimeContent, and writing asks a DimeContent to write itself to
 * the output stream. Only the single flavor myDF is advertised and answered. Failures other than
 * IOException are wrapped in an IOException that keeps the original as its cause.
 */
package com.elronor.webservices.protocols.ws.soap.axis.dime;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.OutputStream;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataContentHandler;
import javax.activation.DataSource;

/**
 * Class com.elronor.webservices.protocols.ws.soap.axis.dime.ApplicationDimeDch.
 * 
 */
public class ApplicationDimeDch
implements DataContentHandler
{

	private static String	APPLICATION_DIME	= "application/dime";

	/**
	 * The single flavor this handler offers, whose representation class is DimeContent;
	 * getTransferData returns content only for a flavor equal to it.
	 */
	private static ActivationDataFlavor	myDF	= new ActivationDataFlavor(DimeContent.class,
																					ApplicationDimeDch.APPLICATION_DIME,
																					"XML Data");


	/**
	 * @see javax.activation.DataContentHandler#getContent(javax.activation.DataSource)
	 */
	public Object getContent(DataSource ds) throws IOException
	{
		try
		{
			return new DimeContent(ds.getInputStream());
		}
		catch (IOException e)
		{
			// I/O errors pass through unchanged, so only other failures get wrapped below.
			throw e;
		}
		catch (Exception e)
		{
			IOException ioe = new IOException("Unable to get " + APPLICATION_DIME + " data content");
			ioe.initCause(e);
			throw ioe;
		}
	}


	/**
	 * @see javax.activation.DataContentHandler#getTransferData(java.awt.datatransfer.DataFlavor,
	 *      javax.activation.DataSource)
	 */
	public Object getTransferData(DataFlavor df, DataSource ds) throws IOException
	{
		if ( ApplicationDimeDch.myDF.equals(df) )
		{
			return this.getContent(ds);
		}
		// Any other flavor gives null rather than an exception.
		return null;
	}


	/**
	 * @see javax.activation.DataContentHandler#getTransferDataFlavors()
	 */
	public DataFlavor[] getTransferDataFlavors()
	{
		return new DataFlavor[] { ApplicationDimeDch.myDF };
	}


	/**
	 * @see javax.activation.DataContentHandler#writeTo(java.lang.Object, java.lang.String, java.io.OutputStream)
	 */
	public void writeTo(Object obj, String type, OutputStream os) throws IOException
	{
		// Only DimeContent can be written; the message names the class that was actually passed.
		if ( !(obj instanceof DimeContent) )
		{
			throw new IOException("\"" + ApplicationDimeDch.APPLICATION_DIME
					+ "\" DataContentHandler requires DimeContent object, "
					+ "was given object of type " + obj.getClass().toString());
		}
		// Any exception other than IOException during writing is wrapped so that the method
		// signature still holds.
		try
		{
			((DimeContent) obj).writeTo(os);
		}
		catch (IOException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			IOException ioe = new IOException("Unable to write application/xml data content");
			ioe.initCause(e);
			throw ioe;
		}
	}
}
