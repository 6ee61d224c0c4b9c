package com.elronor.collaboration;

import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.persistence.util.GIDBUtil;
import com.elronor.persistence.util.PersistenceUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;

import org.apache.openjpa.persistence.DataCache;
import org.apache.openjpa.util.UserException;

/**
 * Final state for a message whose earlier copy is being resubmitted. It shares one table with the
 * other message states and is stored with the type "Resubmitting".
 */
@Entity
@DataCache(name = "messages")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public final class ResubmittingMessageState extends FinalMessageState {
	/**
	 * Persistent Fields
	 */
	/**
	 * The message being resubmitted.
	 * @serial
	 */
	@OneToOne(cascade=CascadeType.PERSIST, fetch=FetchType.LAZY)
	@JoinColumn(name="ResubmitMessageOID")
	private Message resubmittedMessage;
	
	/**
	 * String constant for type of message state.
	 */
	public static final String TYPE = "Resubmitting";

	/**
	 * Default constructor.
	 */
	public ResubmittingMessageState() {
	}

	/**
	 * Simple constructor.
	 * @param resubmittedMessage The message being resubmitted.
	 */
	public ResubmittingMessageState(Message resubmittedMessage) {			
										
		// The link to the resubmitted message is required. Only the no-argument constructor, which
		// JPA needs, leaves it unset.
		if (resubmittedMessage == null) 
		{
			throw new IllegalArgumentException("resubmittedMessage cannot be null");
		}
		this.resubmittedMessage = resubmittedMessage;
	}

	/**
	 * Returns the String TYPE "Resubmitting"
	 *
	 * @return String TYPE "Resubmitting"
	 */
	@Override
	public String getName() {
		return TYPE;
	}

	/**
	 * Returns false because you do not need to back up the same file again.
	 * @return False, never back up file when resubmitting.
	 */
	@Override
	public boolean getDoBackup() {
		return false;
	}

	/**
	 * Returns the message being resubmitted.
	 * @return The resubmitted message.
	 */
	public Message getResubmittedMessage() {
		return resubmittedMessage;
	}

	/**
	 * Returns the core ids of the messages whose resubmitted state points at this state's message.
	 * The query is repeated when it fails because of a database deadlock.
	 */
	@SuppressWarnings("unchecked")
	public List<String> getResubmittedMessages() {
		LinkedList<String> ignoreList = new LinkedList<String>();
		Long messageOid = getMessage().getIdentity().getObjectId();
		// Collects the core ids of messages whose 'Resubmitted' state row points back to this
		// state's message through ResubmitMessageOID. If none match, the list is empty.
		String sql = "select m.CoreId from Messages m, MessageStates s1 where " +
			 "s1.MessageOID=m.OID and " +
			 "s1.Type='Resubmitted' and " +
			 "s1.ResubmitMessageOID=?";
		// The whole query runs again only when the SQLException message mentions a deadlock, in
		// any letter case. Any other SQL failure ends the loop with a UserException.
		while (true) {	
			Connection c = null;
			PreparedStatement ps = null;
			ResultSet rs = null;
			String coreId;
			try {
				c = PersistenceUtil.getConnection(PersistenceUtil.currentEntityManager());
				ps = c.prepareStatement(sql);
				ps.setLong(1, messageOid);
				rs = ps.executeQuery();
				ignoreList.clear();
				while (rs.next()) {
					coreId = rs.getString(1);
					ignoreList.add(coreId);
				} 
				break;
			} catch (SQLException e) {
				if (e.getMessage().toLowerCase().indexOf("deadlock") < 0) {
					throw new UserException("Error querying for ignore list for message with core id " + getMessage().getCoreId(), e);
				}
			} finally {
				// These run on every attempt, whether it succeeds or fails, so each retry opens
				// its own connection and statement.
				GIDBUtil.close(rs);
				GIDBUtil.close(ps);
				GIDBUtil.close(c);
			}
		}
		return ignoreList;
	}

	/**
	 * Enters the resubmitting message state.
	 */
	@Override
	public void enter() {

		super.enter();

		//Update the resubmit count.
		MessageStats stats = getMessage().getStats();
		// The resubmit count goes up by one and the produced count restarts. Both happen after the
		// base entry and before the event is published.
		stats.incrementResubmitCount();
		//Reset the produced count.
		stats.resetProducedCount();
		Event.publish(EventType.Messaging_Message_Resubmit_Initiated, getMessage());
	}
    
}
