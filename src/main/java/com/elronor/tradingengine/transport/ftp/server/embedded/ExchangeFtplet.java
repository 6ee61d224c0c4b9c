package com.elronor.tradingengine.transport.ftp.server.embedded;

import com.elronor.collaboration.Message;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpFile;
import org.apache.ftpserver.ftplet.FtpReply;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.log4j.Logger;

/**
 * Ftplet of the embedded FTP server. When a partner downloads or deletes a file that the trading
 * engine produced into a pickup directory, the matching payload-delivered event is published for
 * the message that was produced to that file.
 */
public class ExchangeFtplet extends DefaultFtplet
{
	private static final Logger logger = Logger.getLogger(ExchangeFtplet.class);

	@Override
	public FtpletResult beforeCommand(FtpSession session, FtpRequest request) throws FtpException, IOException
	{
		if ("RETR".equalsIgnoreCase(request.getCommand())) {
			fireMessageEvent(EventType.Messaging_Message_PayloadDelivered_Downloading, session, request);
		}
		return super.beforeCommand(session, request);
	}

	/**
	 * A completed RETR (226) counts as downloaded and any other final reply as interrupted; a
	 * successful DELE (250) counts as deleted.
	 */
	@Override
	public FtpletResult afterCommand(FtpSession session, FtpRequest request, FtpReply reply)
		throws FtpException, IOException
	{
		String command = request.getCommand();
		if ("RETR".equalsIgnoreCase(command)) {
			fireMessageEvent(reply.getCode() == FtpReply.REPLY_226_CLOSING_DATA_CONNECTION
					? EventType.Messaging_Message_PayloadDelivered_Downloaded
					: EventType.Messaging_Message_PayloadDelivered_DownloadInterrupted, session, request);
		} else if ("DELE".equalsIgnoreCase(command)
				&& reply.getCode() == FtpReply.REPLY_250_REQUESTED_FILE_ACTION_OKAY) {
			fireMessageEvent(EventType.Messaging_Message_PayloadDelivered_Deleted, session, request);
		}
		return super.afterCommand(session, request, reply);
	}

	private void fireMessageEvent(EventType event, FtpSession session, FtpRequest request)
	{
		try {
			if (Event.isViable(event) && request.hasArgument()) {
				FtpFile ftpFile = session.getFileSystemView().getFile(request.getArgument());
				fireMessageEvent(event, new File(session.getUser().getHomeDirectory(), ftpFile.getAbsolutePath()));
			}
		} catch (Throwable t) {
			logger.warn("Cannot generate event of type " + event + " for " + request.getArgument(), t);
		}
	}

	/**
	 * Publishes the event for the latest message that was produced to the given file. Nothing is
	 * published for a file that no message was produced to.
	 *
	 * @param event the payload-delivered event
	 * @param file the file in the server's file system
	 */
	public static void fireMessageEvent(EventType event, File file)
	{
		if (!Event.isViable(event)) {
			return;
		}
		File canonical;
		try {
			canonical = file.getCanonicalFile();
		} catch (IOException e) {
			canonical = file.getAbsoluteFile();
		}
		LegacyQuery<Message> query = PersistenceUtil.<Message>createLegacyQuery(
				PersistenceUtil.currentEntityManager(), Message.class);
		query.appendEQ("productionFilename", canonical.getName());
		query.appendAnd();
		query.appendEQ("productionUrl", canonical.getParent());
		query.appendDescendingOrder(Message.ORIGINATION_TIME);
		List<Message> messages = query.execute(1);
		if (messages.isEmpty()) {
			if (logger.isDebugEnabled()) {
				logger.debug("No message was produced to " + canonical + "; no " + event + " event");
			}
			return;
		}
		Event.publish(event, messages.get(0));
	}
}
