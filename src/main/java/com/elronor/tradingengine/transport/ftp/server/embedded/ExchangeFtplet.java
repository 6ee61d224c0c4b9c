package com.elronor.tradingengine.transport.ftp.server.embedded;

import com.dalrolia.cluster.extensions.thread.EventedThread;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.transport.ftp.server.DirUtil;
import com.elronor.collaboration.transport.ftp.server.FtpReadyHandler;
import com.elronor.collaboration.transport.ftp.server.FtpServerExchangePoint;
import com.elronor.collaboration.transport.ftp.server.FtpServerExchangePointManager;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.transport.TransportMessageManager;
import com.elronor.tradingengine.transport.ftp.FtpMessage;
import com.elronor.tradingengine.transport.system.messagedispatcher.MessageDispatcher;
import com.elronor.util.file.FileUtil;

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
 * the message that was produced to that file. A file that a partner uploads to a directory of a
 * consumer exchange point is received: it is handed to the trading engine once its upload is
 * complete.
 */
public class ExchangeFtplet extends DefaultFtplet
{
	private static final Logger logger = Logger.getLogger(ExchangeFtplet.class);

	@Override
	public FtpletResult beforeCommand(FtpSession session, FtpRequest request) throws FtpException, IOException
	{
		// Each command starts with a fresh entity manager, as a new thread does: the server's
		// threads are EventedThreads (ManagedFtpServer), and the stop hooks release the one that
		// the thread's last command used, with whatever it read or a failed dispatch left there.
		((EventedThread) Thread.currentThread()).runStopHooks();
		if ("RETR".equalsIgnoreCase(request.getCommand())) {
			fireMessageEvent(EventType.Messaging_Message_PayloadDelivered_Downloading, session, request);
		}
		return super.beforeCommand(session, request);
	}

	/**
	 * A completed RETR (226) counts as downloaded and any other final reply as interrupted; a
	 * successful DELE (250) counts as deleted. A completed STOR, STOU or APPE (226) is received.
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
		} else if (("STOR".equalsIgnoreCase(command) || "STOU".equalsIgnoreCase(command) || "APPE".equalsIgnoreCase(command))
				&& reply.getCode() == FtpReply.REPLY_226_CLOSING_DATA_CONNECTION) {
			// STOU names the stored file only in its reply: "<file>: Transfer complete."
			String path = "STOU".equalsIgnoreCase(command)
					? reply.getMessage().substring(0, reply.getMessage().lastIndexOf(':')) : request.getArgument();
			if (!receive(session, session.getFileSystemView().getFile(path))) {
				return FtpletResult.DISCONNECT;
			}
		}
		return super.afterCommand(session, request, reply);
	}

	/**
	 * Hands an uploaded file to the trading engine when it lies in a directory of a consumer
	 * exchange point of the user (or below one, the levels below giving the exchange point's
	 * metadata hierarchy); the file moves to the ready directory and its message is dispatched.
	 *
	 * @return false when the dispatch failed; the message, if one was made, is interrupted
	 */
	private boolean receive(FtpSession session, FtpFile ftpFile) throws FtpException
	{
		String parent = DirUtil.getNormParent(ftpFile.getAbsolutePath());
		String dir = parent;
		FtpServerExchangePoint ep = null;
		while (dir != null && (ep = FtpServerExchangePointManager.get(session.getUser().getName(), dir)) == null) {
			dir = DirUtil.getNormParent(dir);
		}
		if (ep == null || !ep.isConsumer()) {
			return true;
		}
		FtpMessage ftpMessage = new FtpMessage();
		ftpMessage.setFilename(ftpFile.getName());
		DirUtil.attachHierarchyMetadata(parent, FileUtil.getDepth(parent, '/') - FileUtil.getDepth(dir, '/'),
				ftpMessage, ep.getMetadataHierarchy());
		try {
			ftpMessage.setData(FtpReadyHandler.getInstance().makeReady(
					new File(session.getUser().getHomeDirectory(), ftpFile.getAbsolutePath())));
			MessageDispatcher.getInstance().dispatch(ep, ftpMessage);
			logger.debug("Dispatched FTP message to trading engine");
			return true;
		} catch (Exception e) {
			String msg = "Error dispatching FTP message to trading engine: " + e;
			logger.error(msg, e);
			TransportMessageManager.interruptCollaborationMessage(ftpMessage, msg);
			return false;
		}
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
