package com.elronor.api.splitter;

import java.io.BufferedInputStream;
import java.io.IOException;

/**
 * Driver class for interface with splitter
 *
 */
public interface Splitter {

	/**
	 * Splitter may take a string (as returned by application) for supplying parameters
	 * @param args passed from external application context
	 */
	public void setParameters(String args) ;
	
	/** Set the input stream for the byte data to split {@link BufferedInputStream}
	 */
	public void setInput(BufferedInputStream is) ;
	
	/** Set the {@link SplitterDestinationFactory} that provides access to the destination for 
	 * the chunks returned by {@link Splitter#split()}
	 * @param sdf the factory that supplies the output streams
	 */
	public void setDestinationFactory(SplitterDestinationFactory sdf);

	/** Splits the passed input stream into multiple documents
	 * @return the outcome of the split
	 * @throws SplitterException if for any reason the split could not take place.  Should
	 * contain information about any errors found in the source document
	 * @throws IOException if reading the input or writing the output fails
	 * @see #setInput(BufferedInputStream)
	 * @see #setDestinationFactory(SplitterDestinationFactory)
	 * @see #setParameters(String)
	 */
	public boolean split() throws SplitterException, IOException;
}
