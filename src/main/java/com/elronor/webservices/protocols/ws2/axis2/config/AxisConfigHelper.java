/*
 * Resolves the Axis repository path and configuration file paths for a message by looking names up
 * in the shared FileRegistry. The repository name comes from message metadata or a default; the
 * inbound configuration depends on whether the message refers to an earlier message, and the
 * outbound one comes from the message's collaboration protocol. Each public method throws
 * FileNotFoundException, quoting the message's core id, when no name is found or the registry has
 * no file for it.
 */
package com.elronor.webservices.protocols.ws2.axis2.config;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.Message;
import com.elronor.util.file.FileRegistry;
import com.elronor.webservices.collaboration.ws.Webservices;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.log4j.Logger;

public class AxisConfigHelper {
	private static final Logger logger = Logger.getLogger(AxisConfigHelper.class);
	public static String getAxisRepositoryPath(Message message) throws FileNotFoundException {
		// Blank or missing AxisRepositoryPath metadata falls back to the registry name
		// axisRepository.
		String path = StringUtil.isNullEmptyOrBlank(message.getMetadata("AxisRepositoryPath")) ? "axisRepository" : message.getMetadata("AxisRepositoryPath");
		File repositoryPath = FileRegistry.getInstance().getFile(path);
		if (repositoryPath == null) {
			throw new FileNotFoundException("Axis repository path " + path + " not found in the registry. CoreId: " + message.getCoreId());
		}
		return repositoryPath.getPath();
	}

	public static String getInboundConfig(Message message) throws FileNotFoundException{
		// A message that references another message is treated as an inbound response; this check
		// must come first because the response branch dereferences that reference.
		String filename = isInboundResponseMessage(message) ? getInboundResponseFilename(message) : getInboundRequestFilename(message);

        if(logger.isDebugEnabled()){
        	logger.debug("Axis Config Filename: " + filename + " CoreId: " + message.getCoreId());
        }

		// Rejects a blank name before the registry lookup, for example when the referenced message
		// carries no AxisHandlerConfigWSDD metadata.
		if (StringUtil.isNullEmptyOrBlank(filename)) {
			throw new FileNotFoundException("Axis configuration file " + filename + " not found in the registry. CoreId: " + message.getCoreId());
		}
		File file = FileRegistry.getInstance().getFile(filename);
		if (file == null) {
			throw new FileNotFoundException("Axis configuration file " + filename + " not found in the registry. CoreId: " + message.getCoreId());
		}
		return file.getPath();
	}

	public static String getOutboundConfig(Message message) throws FileNotFoundException {
		String filename = getOutboundFilename(message);

        if(logger.isDebugEnabled()){
        	logger.debug("Axis Config Filename: " + filename + " CoreId: " + message.getCoreId());
        }
        
		if (StringUtil.isNullEmptyOrBlank(filename)) {
			throw new FileNotFoundException("Axis configuration file " + filename + " not found in the registry. CoreId: " + message.getCoreId());
		}
		File file = FileRegistry.getInstance().getFile(filename);
		if (file == null) {
			throw new FileNotFoundException("Axis configuration file " + filename + " not found in the registry. CoreId: " + message.getCoreId());
		}
		return file.getPath();
	}

	private static String getInboundRequestFilename(Message message){
		String filename = message.getMetadata("AxisGlobalConfig");
		// AxisGlobalConfig metadata overrides the receive WSDD file configured on the consumption
		// exchange point's protocol.
		return StringUtil.isNullEmptyOrBlank(filename) ? getConsumptionBusinessProtocol(message).getWsddReceiveConfigFile() : filename;
	}

	private static String getInboundResponseFilename(Message message){
		return message.getRefToMessage().getMetadata("AxisHandlerConfigWSDD");
	}

	private static Webservices getConsumptionBusinessProtocol(Message message){
		// The cast throws ClassCastException when the exchange point's protocol is not a
		// Webservices instance.
		return (Webservices)BusinessProtocol.getInstance(message.getConsumptionExchangePoint());
	}

	private static boolean isInboundResponseMessage(Message message){
		boolean isResponseMessage = (message.getRefToMessage() != null);

        if(logger.isDebugEnabled()){
        	logger.debug("isInboundResponseMessage: " + isResponseMessage + " CoreId: " + message.getCoreId());
        }

		return isResponseMessage;
	}

	private static String getOutboundFilename(Message message){
		// Outbound messages use the send WSDD file of the binary collaboration's protocol, with no
		// metadata override; the same cast rule applies.
		return ((Webservices)message.getBinaryCollaboration().getBusinessProtocol()).getWsddSendConfigFile();
	}
}
