/*
 * Runs a production exchange point's post-processing shell script for a produced message and
 * reports the outcome as events. The constructor rejects a null message or one with no production
 * exchange point, and execute skips messages whose script path is null, empty or blank; otherwise
 * it publishes an initiated event, runs the script, then publishes a completed event.
 */
package com.elronor.tradingengine.transport.system.production.producers;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.shellscriptexecuter.ShellScriptExecuter;

import java.io.File;

import org.apache.log4j.Logger;

public class PostProcessor {
	private static final Logger logger = Logger.getLogger(PostProcessor.class.getName());
	private Message message;

	public PostProcessor(Message message) {
		if (message == null) throw new IllegalArgumentException("Cannot Post Process a null message");
		if (message.getProductionExchangePoint() == null) throw new IllegalArgumentException("Cannot Post Process a message that has never been produced.");
		this.message = message;
	}
	
	public void execute() {
		// Returning here publishes no events at all.
		if (!shouldPostProcess()) return;
		
		try {
			Event.publish(EventType.Messaging_Transport_PostProcessing_Initiated, message, getShellScript().toString());
			ShellScriptExecuter executer = new ShellScriptExecuter();
			// getShellScript builds a new File from the configured path on each call, so all three
			// calls use the same path.
			executer.execute(getShellScript(), message);
			Event.publish(EventType.Messaging_Transport_PostProcessing_Completed, message, getShellScript().toString());
		}
		catch (TransportException e) {
			// The error is logged and published but not rethrown, so a failed script never
			// surfaces as an exception from execute.
			logger.error("Error executing PostProcessing script. Message: " + message.getCoreId() + " Script: " + message.getProductionExchangePoint().getPostProcessingScript(),e);
			ExtendedEventContent extendedEventContent = new ExtendedEventContent("Error");
			extendedEventContent.add("Error", e.getMessage());
			extendedEventContent.add("Script", message.getProductionExchangePoint().getPostProcessingScript());
			Event.publish(EventType.Messaging_Transport_PostProcessing_Failure, message, extendedEventContent);
		}
	}

	private File getShellScript() {
		return new File(message.getProductionExchangePoint().getPostProcessingScript());
	}

	private boolean shouldPostProcess() {
		return !StringUtil.isNullEmptyOrBlank(message.getProductionExchangePoint().getPostProcessingScript());
	}

	
}
