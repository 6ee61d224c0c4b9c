package com.elronor.collaboration.transport.x400.output;

import com.elronor.collaboration.transport.x400.output.elements.AbstractX400FileElement;
import com.elronor.util.file.FileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.LinkedList;

import org.apache.log4j.Logger;

/**
 * Model for an X400 configuration file. <br>
 * It can be created as a new file or
 * appending new params to the content of an existing file.
 */
public class X400File {

	private static final Logger logger = Logger.getLogger(X400File.class.getName());

	private File output;
	/**
	 * Top-level elements in write order. Nested elements are held by their parent node, not here.
	 */
	private LinkedList<AbstractX400FileElement> elements = new LinkedList<AbstractX400FileElement>();
	private boolean validated;
	private File appendToFile;
    
    /**
     * Constructor
     * @param output File where the model <b>should be</b> written
     */

    public X400File (File output) {			
    	this.output = output;
    }

	/**
     * Constructor
	 * @param output File where the model <b>should be</b> written
	 * @param appendToFilePath File whose content is copied to the output before the elements are appended
	 */
	public X400File (File output, File appendToFilePath) {
		this.output = output;
		appendToFile = appendToFilePath;
	}

	/**
     * Add an element to the list.
     * The elements will be saved in the same order.
     * Adding a new element resets the <i>validated</i> status to <b>false</b>
     * @param element
     */
    public void addElement (AbstractX400FileElement element) {
    	// Clearing the flag makes write() validate again, so an element added after validate() is
    	// still checked.
    	validated = false;
    	elements.add(element);
    }

    /**
     * Runs all the validators from the elements and throws if any element is not valid.
     */
    public void validate() throws IllegalArgumentException {
    	for (AbstractX400FileElement element : elements) {
    		if (!element.isValid()) {
    			// Stops at the first invalid element. Nothing has been copied or written yet,
    			// because write() validates before it touches the output.
    			throw new IllegalArgumentException("Element " + element.getName() + " is not valid. The file: " + output + " content was not written");
    		}
    	}

    	logger.debug("File " + output.getAbsoluteFile() + " validated");
    	validated = true;
    }

    /**
     * Validate and write the elements in the output file.
     * @throws IOException
     * @throws IllegalArgumentException
     */
	public void write() throws IOException, IllegalArgumentException {
		if (!validated) validate();

		if (appendToFile != null) {
			logger.debug("Copy file " + appendToFile.getName() + " to " + output.getAbsolutePath());
			try {
				// A missing source file is logged and the exception is passed on to the caller,
				// so no elements are written.
				FileUtil.copy(appendToFile, output);
			} catch (FileNotFoundException e) {
				logger.error("File " + appendToFile.getName() + " was not found. Copy failed.");
				throw e;
			}
			
			// With no elements to add, the output is just the copy.
			if (elements == null || elements.size() == 0) {
				return;
			}
		}
		
		// The output is opened in append mode only when appendToFile is set and exists. Otherwise
		// it is truncated.
		Writer writer = null;
		
		try {
			logger.debug("Start writing configuration file " + output.getName());
			// if the content was appended do not overwrite the output
			writer = new FileWriter(output, (appendToFile!= null && appendToFile.exists()));
			
			// Top-level elements start unindented, and each nesting level adds one tab.
			final int START_LEVEL = 0;
			
            for (AbstractX400FileElement element : elements) {
				element.write(writer, START_LEVEL);
            }
            
            logger.debug("Finished writing configuration file " + output.getName());
		}
		
		finally {
			// Closed even when an element write throws, so the file handle is not left open.
			if (writer != null) writer.close();
		}
	}
}
