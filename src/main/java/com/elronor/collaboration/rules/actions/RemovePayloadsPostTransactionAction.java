package com.elronor.collaboration.rules.actions;

import com.elronor.persistence.util.PostTransactionAction;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * This class is used to delete the payload files of messages. It is given a
 * list of filenames that contain the payloads and handles physically removing
 * the files after the transaction has been committed.
 */
public class RemovePayloadsPostTransactionAction implements PostTransactionAction
{
	private final static Logger logger = Logger.getLogger("com.elronor.webservices.collaboration.rules.actions.RemovePayloadsPostTransactionAction");

	private List filesToDelete = null;

	/**
	 * Constructor, creates this class and stores all of the information that is
	 * necessary to physically remove the payloads.
	 * @param filesToDelete List of Strings that RemovePayloadsPostTransactionAction
	 * will use to delete the payloads from the payload directory
	 */
	public RemovePayloadsPostTransactionAction(List filesToDelete)
	{
		// The list is kept by reference, so changes made to it before commit change which files
		// get deleted.
		this.filesToDelete = filesToDelete;
	}

	/**
	 * Physically delete the files that contain the payloads of the messages.
	 */
	public void postCommit()
	{
		logger.debug("Running post commit.");
		// filesToDelete must be non-null, and every element must be a String or the cast below
		// throws.
		Iterator itr = filesToDelete.iterator();
		while (itr.hasNext())
		{
			String curFilename = (String)itr.next();
			// A null entry is logged and skipped, and the remaining files are still processed.
			if(curFilename == null)
			{
				logger.warn("Payload filename of the file to be removed is empty.");
			}
			else
			{
				logger.debug("About to remove file with location of " + curFilename);
				File curFileToRemove = new File(curFilename);
				// File.delete reports failure by returning false rather than throwing. A failure
				// is only logged and does not stop the other deletions.
				boolean result = curFileToRemove.delete();
				if(!result)
				{
					logger.warn("Failed to remove file with location " + curFilename);
				}
			}
		}
	}

	/**
	 * This method will do nothing, it is required by the PostTransactionAction
	 * interface.
	 */
	public void postRollback()
	{
	}
}
