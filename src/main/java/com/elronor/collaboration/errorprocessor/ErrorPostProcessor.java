/*
 * Runs an on-error shell script for one message and reports each stage as a published event. The
 * constructor binds a non-null message. executeOnError publishes an initiated event, runs the
 * script, then publishes a completed event. On a TransportException it instead logs the error and
 * publishes a failure event holding the error text and script path.
 */
package com.elronor.collaboration.errorprocessor;

import com.elronor.collaboration.Message;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.shellscriptexecuter.ShellScriptExecuter;
import com.elronor.util.file.FileRegistry;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * @brief ErrorPostProcessor defines what script must be executed and executes
 * it if necessary.
 */

public class ErrorPostProcessor
{
	private static final Logger logger = Logger.getLogger(
			"com.elronor.collaboration.errorprocessor.ErrorPostProcessor");

	private Message message;

	public ErrorPostProcessor(Message message)
	{
		// Rejecting null here lets executeOnError use the message without checks, for example
		// message.getCoreId() in the error log.
		if (message == null)
		{
			throw new IllegalArgumentException("Cannot Post Process a null message");
		}
		this.message = message;
	}

	
	/**
	 * Executes onError script
	 * @param scriptPath Path of the script to execute
	 */
	public void executeOnError(String scriptPath)
	{
		try
		{

			// A null path skips the script silently, with no event published.
			if (scriptPath == null)
			{
				return;
			}
			File script = new File(scriptPath);
			Event.publish(EventType.Messaging_Transport_PostProcessing_Initiated, message, script.toString());

			// The executer is configured from the shellscriptmetadata_error.xml file found in the
			// registry under the on-error script path.
			ShellScriptExecuter scriptexecuter = new ShellScriptExecuter(FileRegistry.getInstance()
					.getFile("shellscriptmetadata_error.xml", ShellScriptExecuter.EXECUTE_ON_ERROR_PATH));
			scriptexecuter.execute(script, message);
			Event.publish(EventType.Messaging_Transport_PostProcessing_Completed, message, script.toString());

		}
		catch (TransportException e)
		{
			logger.error("Error executing PostProcessing script. Message: " + message.getCoreId() + " Script: " + scriptPath, e);
			ExtendedEventContent extendedEventContent = new ExtendedEventContent("Error");
			extendedEventContent.add("Error", e.getMessage());
			extendedEventContent.add("Script", scriptPath);
			Event.publish(EventType.Messaging_Transport_PostProcessing_Failure, message, extendedEventContent);
		}
	}

}
