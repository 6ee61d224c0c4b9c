package com.elronor.collaboration;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

/**
 * Searches for any other messages with the same Message ID (and protocol info)
 * to see if the message is a duplicate. This query generator can be subclassed
 * to add to the search parameters.
 */
public class DuplicateQueryBuilder {
	/**
	 * The logger name is fixed rather than taken from the class, so subclasses log under this
	 * name.
	 */
	protected static final org.apache.log4j.Logger logger = org.apache.log4j.Logger
			.getLogger("com.elronor.collaboration.DuplicateQueryBuilder");

	private Message message; // Message to check for other duplicates
	private String messageId;
	private String senderRoutingId; // Include senderRoutingId in query?
	private String receiverRoutingId; // Include receiverRoutingId in query?
	private String messagingProtocol;
	private String protocolVersion;
	private List ignoreList;

	public DuplicateQueryBuilder(Message message, String messageId,
			String messagingProtocol, String protocolVersion) {
		this.message = message;
		this.messageId = messageId;
		this.messagingProtocol = messagingProtocol;
		this.protocolVersion = protocolVersion;
	}

	public DuplicateQueryBuilder(Message message, String messageId,
			String messagingProtocol, String protocolVersion,
			String senderRoutingId) {
		this.message = message;
		this.messageId = messageId;
		this.messagingProtocol = messagingProtocol;
		this.protocolVersion = protocolVersion;
		this.senderRoutingId = senderRoutingId;
	}

	public DuplicateQueryBuilder(Message message, String messageId,
			String messagingProtocol, String protocolVersion,
			String senderRoutingId, String receiverRoutingId) {
		this.message = message;
		this.messageId = messageId;
		this.messagingProtocol = messagingProtocol;
		this.protocolVersion = protocolVersion;
		this.senderRoutingId = senderRoutingId;
		this.receiverRoutingId = receiverRoutingId;
	}

	/**
	 * Constructs a query generator using the values from the message's current
	 * packaging state.
	 * 
	 * @param message
	 *          the message to check for duplicates.
	 */
	public DuplicateQueryBuilder(Message message) {
		// No routing ids are taken from the state, so this constructor never adds the sender or
		// receiver conditions.
		PackagingMessageState state = message.getCurrentPackagingState();
		this.message = message;
		this.messageId = state.getMessageId();
		this.messagingProtocol = state.getMessagingProtocol();
		this.protocolVersion = state.getMessagingProtocolVersion();
	}

	public Message getMessage() {
		return message;
	}

	public String getMessageId() {
		return messageId;
	}

	public String getMessagingProtocol() {
		return messagingProtocol;
	}

	public String getProtocolVersion() {
		return protocolVersion;
	}

	/**
	 * @return an SQL string with <code>?</code> placeholders for querying for
	 *         other duplicate messages. The values are bound by
	 *         {@link #setParameters(PreparedStatement)}.
	 */
	public String toSqlString() {
		// This call also fills ignoreList, so it must run before setParameters. Otherwise
		// setParameters throws NullPointerException on ignoreList.
		StringBuffer sql = new StringBuffer();
		sql.append("select s1.OID from ");
		appendFrom(sql);
		sql.append(" where ");
		appendWhere(sql);
		appendIgnoreList(sql);
		return sql.toString();
	}

	public void setParameters(PreparedStatement stmt) throws SQLException {
		final List parameters = buildParameterList();

		for (int i = 0; i < parameters.size(); i++) {
			// The bind order must match the ? placeholders in appendWhere. A subclass that
			// overrides one must override the other to match.
			stmt.setString(i + 1, (String) parameters.get(i));
		}

		for (int i = 0; i < ignoreList.size(); i++) {
			// Ignore-list values are bound after the where-clause values. With a sender id and two
			// ignored ids, they go to positions 5 and 6.
			stmt.setString(i + parameters.size() + 1, (String) ignoreList.get(i));
		}
	}

	protected void appendFrom(StringBuffer sql) {
		sql.append("MessageStates s1, Messages m");
	}

	protected void appendWhere(StringBuffer sql) {
		sql.append("s1.MessageId=? and s1.MessagingProtocol=? and s1.ProtocolVersion=?");
		// Rejected messages never count as duplicates.
		sql.append(" and s1.MessageOID=m.OID and m.CurrentStateType<>'Rejected'");
		// A null routing id drops the condition entirely; it does not match null columns.
		if (this.senderRoutingId != null) {
			sql.append(" and m.SenderRoutingID=?");
		}
		if (this.receiverRoutingId != null) {
			sql.append(" and m.ReceiverRoutingID=?");
		}
	}

	private void appendIgnoreList(StringBuffer sql) {
		this.ignoreList = getIgnoreList();

		// An overriding getIgnoreList must return at least one entry. An empty list produces "not
		// in()", which is not valid SQL.
		sql.append(" and m.CoreId not in(");

		int size = ignoreList.size();

		for (int i = 0; i < size; i++) {
			sql.append("?");

			if ((i + 1) != size) {
				sql.append(", ");
			}
		}

		sql.append(")");
	}

	/**
	 * Returns a List of coreIds that should be ignored in the duplicate
	 * detection.
	 * 
	 * @return List of coreIds
	 */
	protected List getIgnoreList() {
		List list = new LinkedList();

		if (logger.isDebugEnabled())
			logger.debug("Ignoring coreId " + message.getCoreId());

		list.add(message.getCoreId());

		// The message itself is always ignored. If it was resubmitted, the resubmitting message
		// and all the messages it resubmitted are ignored as well.
		ResubmittedMessageState resubmittedState = (ResubmittedMessageState) message
				.getState("Resubmitted");

		if (resubmittedState == null) {
			return list;
		}

		Message resubmittingMessage = resubmittedState.getResubmittingMessage();
		list.add(resubmittingMessage.getCoreId());

		// Add the rest of the resubmitted messages to the ignore list.
		ResubmittingMessageState resubmittingState = (ResubmittingMessageState) resubmittingMessage
				.getState("Resubmitting");

		list.addAll(resubmittingState.getResubmittedMessages());

		return list;
	}

	protected List<String> buildParameterList() {
		List<String> parameters = new LinkedList<String>();

		parameters.add(messageId);
		parameters.add(messagingProtocol);
		parameters.add(protocolVersion);

		if (senderRoutingId != null) {
			parameters.add(senderRoutingId);
		}

		if (receiverRoutingId != null) {
			parameters.add(receiverRoutingId);
		}

		return parameters;
	}
}
