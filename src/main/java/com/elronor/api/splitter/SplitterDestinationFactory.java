package com.elronor.api.splitter;

import java.io.IOException;
import java.io.OutputStream;

/**
 *	Defines methods needed by the splitter for callout of a factory image to open and close
 * output streams.  Applications may implement this interface.  Since the need for this
 * wrapper is only needed internally in the splitter context, there should be an
 * engine-side implementation of this interface.
 * 
 *
 */
public interface SplitterDestinationFactory {

	/** Open a new output stream for the splitter to write to
	 * @return stream for a new chunk
	 */
	public OutputStream openOuputStream(int numChunks) throws IOException;
	
	/** Called when splitting completes without error
	 */
	public void successfulSplit(OutputStream os) throws IOException;

	/** Called when splitting terminates abnormally
	 * @param os the stream of the aborted chunk
	 * @param e the reason the split was aborted
	 * @throws IOException
	 */
	public void abortedSplit(OutputStream os, SplitAbortReason e) throws IOException;
	
}
