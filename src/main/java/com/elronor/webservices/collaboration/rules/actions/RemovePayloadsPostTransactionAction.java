/*
 * Deletes payload files by path after a transaction commits, in the order of the list given to the
 * constructor; a rollback deletes nothing. Null entries and failed deletions are logged as
 * warnings and skipped rather than thrown.
 */
package com.elronor.webservices.collaboration.rules.actions;

import com.elronor.persistence.util.PostTransactionAction;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class RemovePayloadsPostTransactionAction implements PostTransactionAction {
	private static final Logger logger = Logger.getLogger(RemovePayloadsPostTransactionAction.class.getName());

	private List filesToDelete  = null;
	
    // ++++++++++++++
    // ++ Constructor

	/**
	 * constructor
	 * @param filesToDelete   The list of filenames to delete
	 */
	public RemovePayloadsPostTransactionAction(List filesToDelete) {
		this.filesToDelete = filesToDelete;
	}

    // ++++++++++++
    // ++ Methods

    /**
     * Remove the payloads.
     */
	public void postCommit ()
	{
	    logger.debug("Running post commit.");
	    // The list must be non-null when postCommit runs, and each entry is cast to String.
	    Iterator i = filesToDelete.iterator();
	    String filePath = null;
	    File currentFile = null;
	    while (i.hasNext())
	    {
	        filePath = (String)i.next();
	        if (filePath == null)
	        {
	            logger.warn("Payload filename of the file to be removed is empty.");
	            continue;
	        }

	        logger.debug("About to remove file with location of " + filePath);
	        currentFile = new java.io.File(filePath);

	        if (currentFile == null)
	        {
	            logger.warn("The payload file cannot be accessed.");
	            continue;
	        }

		    // File.delete returns false instead of throwing when the file is missing or cannot be
		    // removed, so a failure only warns and the loop moves on.
		    boolean success = currentFile.delete();
		    if (!success)
		    {
		        logger.warn("Failed to remove file with location " + filePath);
		    }
		    currentFile = null;
		    filePath = null;
	    }
	}

    /**
     * Does nothing.
     */
	public void postRollback ()
	{
	}

}
