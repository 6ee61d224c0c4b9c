package com.elronor.collaboration;

import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.GIDBUtil;
import com.elronor.persistence.util.PersistenceUtil;

import java.io.Externalizable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.openjpa.persistence.DataCache;
import org.apache.openjpa.util.UserException;

/**
 * Common base of the states of a message that was received and unpackaged by its business
 * protocol, either as a request or as a receipt.
 */
@Entity
@DataCache(name = "messages")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public abstract class UnpackagedMessageState extends PackagingMessageState implements Externalizable
{
	/**
	 * Whether this state is backed up follows the message handler setting.
	 */
	@Override
	public boolean getDoBackup()
	{
		return getDoBackupInMessageHandler();
	}

	/**
	 * As a packaged state does, entering makes this state's message id the message's current one.
	 */
	@Override
	public void enter()
	{
		super.enter();
		getMessage().setCurrentMessageId(getMessageId());
	}

	/**
	 * Receipts get an UnpackagedReceiptState and everything else gets an UnpackagedRequestState.
	 */
	public static UnpackagedMessageState createInstance(boolean isReceipt)
	{
		if (isReceipt) {
			return new UnpackagedReceiptState();
		} else {
			return new UnpackagedRequestState();
		}
	}

	/**
	 * Finds the unpackaged state of a received message by its protocol message id.
	 *
	 * @param senderRoutingId when not null, only messages from this sender routing id match
	 * @return the first matching state, or null if none is found
	 */
	public static UnpackagedMessageState find(String aMessageId, String aMessagingProtocol,
			String aProtocolVersion, String senderRoutingId)
	{
		return find(UnpackagedMessageState.class, aMessageId, aMessagingProtocol, aProtocolVersion, senderRoutingId);
	}

	/**
	 * Same as above, but searches only receipt states or only request states.
	 */
	public static UnpackagedMessageState find(String aMessageId, String aMessagingProtocol,
			String aProtocolVersion, String senderRoutingId, boolean isReceipt)
	{
		return find(isReceipt ? UnpackagedReceiptState.class : UnpackagedRequestState.class,
				aMessageId, aMessagingProtocol, aProtocolVersion, senderRoutingId);
	}

	private static UnpackagedMessageState find(Class<? extends UnpackagedMessageState> stateClass, String aMessageId,
			String aMessagingProtocol, String aProtocolVersion, String senderRoutingId)
	{
		LegacyQuery q = PersistenceUtil.createLegacyQuery(PersistenceUtil.currentEntityManager(), stateClass);

		q.appendEQ("messageId", aMessageId);
		q.appendAnd();
		q.appendEQ("messagingProtocol", aMessagingProtocol);
		q.appendAnd();
		q.appendEQ("protocolVersion", aProtocolVersion);

		List states = q.execute();
		for (Object o : states) {
			UnpackagedMessageState state = (UnpackagedMessageState) o;
			RoutingId sender = state.getMessage() == null ? null : state.getMessage().getSenderRoutingId();
			if (senderRoutingId == null || (sender != null && senderRoutingId.equals(sender.getId()))) {
				return state;
			}
		}
		return null;
	}

	/**
	 * Whether another message that is not rejected was received with the same protocol message id,
	 * protocol and version and, when given, the same sender routing id.
	 */
	public static boolean isDuplicate(Message message, String messageId, String messagingProtocol,
			String protocolVersion, String senderRoutingId)
	{
		return isDuplicate(new DuplicateQueryBuilder(message, messageId, messagingProtocol, protocolVersion, senderRoutingId));
	}

	/**
	 * Same as above, also matching the receiver routing id when given.
	 */
	public static boolean isDuplicate(Message message, String messageId, String messagingProtocol,
			String protocolVersion, String senderRoutingId, String receiverRoutingId)
	{
		return isDuplicate(new DuplicateQueryBuilder(message, messageId, messagingProtocol, protocolVersion,
				senderRoutingId, receiverRoutingId));
	}

	/**
	 * Runs the builder's duplicate query; any row found makes the message a duplicate.
	 */
	public static boolean isDuplicate(DuplicateQueryBuilder builder)
	{
		Connection c = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			c = PersistenceUtil.getConnection(PersistenceUtil.currentEntityManager());
			ps = c.prepareStatement(builder.toSqlString());
			builder.setParameters(ps);
			rs = ps.executeQuery();
			return rs.next();
		} catch (SQLException s) {
			throw new UserException("Error checking for a duplicate message", s);
		} finally {
			GIDBUtil.close(rs);
			GIDBUtil.close(ps);
			GIDBUtil.close(c);
		}
	}
}
