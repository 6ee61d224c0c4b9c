/*
 * Builds a parameterized SQL search over the Messages table from a TrackerQuery and returns it as
 * a PreparedStatement on the caller's connection. createPreparedStatement writes the select list
 * and FROM joins first. It then appends each active filter as a where/and condition, pushing that
 * filter's bind values into a list in the same order as its placeholders, and finally binds them
 * all. Helpers add the where/and/or joiner, split long ID lists into several IN lists joined by
 * OR, tell wildcard input from escaped wildcards, and look up party OIDs by name with a separate
 * query. One shared instance is used; its entry point is synchronized and runs a one-time init
 * first.
 */
package com.elronor.tradingengine.messaging.tracker;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.PackagingMessageState;
import com.elronor.jdbc.sql.SQLUtil;
import com.elronor.persistence.util.DBInfo;
import com.elronor.persistence.util.GIDBUtil;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.ElapsedTime;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Singleton: the constructor is private, callers reach the single instance through getInstance,
 * and isInitialized is its only mutable field.
 */
class QueryBuilder
{
	private static QueryBuilder ourInstance = new QueryBuilder();

	static QueryBuilder getInstance()
	{
		return ourInstance;
	}

	private static Logger logger = Logger
			.getLogger("com.elronor.tradingengine.messaging.tracker.QueryBuilder");

	/**
	 * Upper bound on placeholders per IN list. The allowed sender, receiver and involved-party
	 * filters split at this minus 5 (995 values per sublist), while the CustomData value helper
	 * and the party OID helper split at the full 1000.
	 */
	protected static final int MAX_IN_STATEMENT_ELEMENTS = 1000;

	/**
	 * Set once init has obtained a connection; read and written only inside the synchronized init.
	 */
	private boolean isInitialized;

	private QueryBuilder()
	{
	}

	/**
	 * Opens an entity manager and a connection only to see that one can be had, then closes both.
	 * The flag is set only after getConnection returns, so if it throws the SQLException
	 * propagates and the next call tries again.
	 */
	private synchronized void init() throws SQLException
	{
		if (isInitialized)
		{
			return;
		}

		EntityManager em = PersistenceUtil.createEntityManager();

		Connection c = null;
		try
		{
			c = PersistenceUtil.getConnection(em);

			isInitialized = true;

		}
		finally
		{
			GIDBUtil.close(c);
			em.close();
		}
	}

	@edu.umd.cs.findbugs.annotations.SuppressWarnings(value =
	{ "OBL_UNSATISFIED_OBLIGATION_EXCEPTION_EDGE", "SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING" }, justification = "The statement is closed by the caller and the SQL is okay.")
	synchronized PreparedStatement createPreparedStatement(TrackerQuery trackerQuery, Connection con)
			throws SQLException
	{
		init();
		StringBuilder sql = new StringBuilder();
		// Bind values in placeholder order. Every branch below must add exactly as many values as
		// the '?' marks it writes, in the same order, because the loop at the end binds params
		// index j to position j+1.
		ArrayList<Object> params = new ArrayList<Object>();
		boolean hasWhere = false;

		// The maximum number of elements in each 'In clause' sublist
		int maxSublistSize = MAX_IN_STATEMENT_ELEMENTS - 5;

		// grab the db vendor so we can do some db-specific things
		String dbVendor = DBInfo.getInstance().getDBVendor();
		boolean isMySQL = DBInfo.getInstance().isMySQL();

		// OID is always the first column. When a sort field is set it becomes a second column, and
		// the same text is reused by ORDER BY at the end.
		sql.append("Select").append(" m.OID");

		// include the sort field if specified
		if (trackerQuery.getSortField() != null)
		{
			sql.append(", ").append(trackerQuery.getSortField());
		}

		sql.append(" from Messages m");

		// Required metadata without an alternative key is joined directly as CustomData cN;
		// metadata with an alternative key is matched later through an EXISTS subquery.
		int i = 0;
		for (String key : trackerQuery.getRequiredMetadata().keySet())
		{
			// i is bumped for every key, including keys that get no join here, so alias numbers
			// can have gaps. For example, keys A (no alternative), B (alternative), C (no
			// alternative) join c1 and c3, and B uses c2 inside an EXISTS. addCustomData walks the
			// same key set with the same counter, so both loops must see the keys in the same
			// order.
			i++;
			if (trackerQuery.getAlternativeMetadataKey(key) == null)
			{
				sql.append(", CustomData c").append(i);
			}
		}

		// MessageStates is joined when the query asks for it or when both transition dates are
		// set; a single transition date alone adds neither the join nor the time filter.
		if (trackerQuery.needsToJoinMessageStates()
				|| (trackerQuery.getTransitionStartDate() != null
				&& trackerQuery.getTransitionEndDate() != null))
		{
			sql.append(", MessageStates ms");
		}

		// A separate alias ms2 keeps the message ID lookup apart from the ms join used by the
		// state and transition filters.
		if (trackerQuery.getMessageId() != null)
		{
			sql.append(", MessageStates ms2");
		}

		// A sequence ID selects RMSequence; otherwise the sequence key selects OutboundSequence.
		// Both tables are aliased seq, so the later join text through sm.RMSequenceOID is the same
		// either way.
		if ((trackerQuery.getSequenceId() != null) || (trackerQuery.getSequenceKey() != null))
		{
			sql.append(", SequenceMessages sm");
			if (trackerQuery.getSequenceId() != null)
				sql.append(", RMSequence seq");
			else
				sql.append(", OutboundSequence seq");
		}

		// Escape character handed to wildcardEscape and written into every LIKE ... ESCAPE clause
		// built in this method.
		final char ESC_CHAR = '\\';

		if (trackerQuery.getConsumptionUrl() != null)
		{
			hasWhere = addToWhereClause(sql, "m.consumptionUrl", hasWhere);
			params.add(trackerQuery.getConsumptionUrl());
		}

		if (trackerQuery.getDmzZone() != null)
		{
			hasWhere = addToWhereClause(sql, "m.dmzZone", hasWhere);
			params.add(trackerQuery.getDmzZone());
		}

		// A filename uses a case-insensitive LIKE when it holds an unescaped * or ?. Otherwise it
		// gets an exact match after stripFieldOfWilcards turns an escaped \* or \? into the
		// literal character.
		if (trackerQuery.getConsumptionFilename() != null
				&& isWildcardField(trackerQuery.getConsumptionFilename()))
		{
			hasWhere = addWhereOrAnd(sql, hasWhere);

			String consumptionFilenameForQuery = StringUtil.wildcardEscape(trackerQuery
					.getConsumptionFilename(), ESC_CHAR, dbVendor);
			sql.append(" ( UPPER(m.consumptionFilename) LIKE UPPER(?)");

			params.add(consumptionFilenameForQuery);

			// MySQL reads a backslash inside a quoted literal as an escape, so it gets two
			// backslashes to yield the single escape character; other vendors get one.
			sql.append(" ESCAPE '").append(ESC_CHAR);
			if (isMySQL)
			{
				sql.append(ESC_CHAR);
			}
			sql.append("')");
		}
		else if (trackerQuery.getConsumptionFilename() != null)
		{
			hasWhere = addToWhereClause(sql, "m.consumptionFilename", hasWhere);
			params.add(stripFieldOfWilcards(trackerQuery.getConsumptionFilename()));
		}

		if (trackerQuery.getProductionFilename() != null
				&& isWildcardField(trackerQuery.getProductionFilename()))
		{
			hasWhere = addWhereOrAnd(sql, hasWhere);

			String productionFilenameForQuery = StringUtil.wildcardEscape(trackerQuery
					.getProductionFilename(), ESC_CHAR, dbVendor);
			sql.append(" ( UPPER(m.productionFilename) LIKE UPPER(?)");

			params.add(productionFilenameForQuery);

			sql.append(" ESCAPE '").append(ESC_CHAR);

			if (isMySQL)
			{
				sql.append(ESC_CHAR);
			}
			sql.append("')");
		}
		else if (trackerQuery.getProductionFilename() != null)
		{
			hasWhere = addToWhereClause(sql, "m.productionFilename", hasWhere);
			params.add(stripFieldOfWilcards(trackerQuery.getProductionFilename()));
		}

		if (trackerQuery.getDirection() != null)
		{
			hasWhere = addToWhereClause(sql, "m.Direction", hasWhere);
			params.add(trackerQuery.getDirection());
		}

		if (trackerQuery.getDocId() != null)
		{
			// Without a '*' wildcard, short control IDs are zero-padded to nine characters
			// and matched against either the padded or the original value.
			String ediControlId = trackerQuery.getDocId();
			String origControlId = ediControlId;
			if (hasWildCardStarCharacter(ediControlId) == false
					&& (ediControlId.length() < 9 && ediControlId.length() > 0))
			{
				// Example: "12345" becomes "000012345". An empty ID, or one of nine or more
				// characters, is left unchanged.
				while (ediControlId.length() < 9)
				{
					ediControlId = "0" + ediControlId;
				}
			}

			// The wildcard test looks at the original ID, but the LIKE pattern is built from the
			// padded one, so "12?45" is searched as "000012?45".
			if (isWildcardField(trackerQuery.getDocId()))
			{

				hasWhere = addWhereOrAnd(sql, hasWhere);

				String docIdForQuery = StringUtil
						.wildcardEscape(ediControlId, ESC_CHAR, dbVendor);
				sql.append(" ( UPPER(m.EdiControlID) LIKE UPPER(?)");

				params.add(docIdForQuery);

				sql.append(" ESCAPE '").append(ESC_CHAR);
				if (isMySQL)
				{
					sql.append(ESC_CHAR);
				}
				sql.append("')");
			}
			else
			{
				// Exact case matches either form, e.g. EdiControlID='000012345' OR
				// EdiControlID='12345'. When no padding happened, both parameters carry the same
				// value.
				hasWhere = addWhereOrAnd(sql, hasWhere);
				sql.append("(");
				String docIdForQuery = ediControlId;
				addToAssummedWhereClause(sql, "m.EdiControlID");
				params.add(docIdForQuery);
				sql.append(" OR ");
				addToAssummedWhereClause(sql, "m.EdiControlID");
				params.add(origControlId);
				sql.append(")");
			}
		}

		if (trackerQuery.getDocClass() != null)
		{
			hasWhere = addToWhereClause(sql, "m.DocumentClass", hasWhere);
			params.add(trackerQuery.getDocClass());
		}

		if (trackerQuery.getIntegrationId() != null)
		{
			hasWhere = addToWhereClause(sql, "m.IntegrationID", hasWhere);
			params.add(trackerQuery.getIntegrationId());
		}

		if (trackerQuery.getMimeType() != null)
		{
			hasWhere = addToWhereClause(sql, "m.ContentMimeType", hasWhere);
			params.add(trackerQuery.getMimeType());
		}

		if (trackerQuery.getCoreId() != null)
		{
			hasWhere = addToWhereClause(sql, "m.CoreId", hasWhere);
			params.add(trackerQuery.getCoreId());
		}

		if ((trackerQuery.getSequenceId() != null) || (trackerQuery.getSequenceKey() != null))
		{
			hasWhere = addWhereOrAnd(sql, hasWhere);

			// Join conditions for the sequence tables. The ID or key condition then follows
			// through addToWhereClause, which writes ' and' here because hasWhere is already true.
			sql.append(" m.OID = sm.MessageOID AND sm.RMSequenceOID = seq.OID");

			if (trackerQuery.getSequenceId() != null)
			{
				hasWhere = addToWhereClause(sql, "seq.SequenceId", hasWhere);
				params.add(trackerQuery.getSequenceId());
			}
			else
			{
				hasWhere = addToWhereClause(sql, "seq.SequenceKey", hasWhere);
				params.add(trackerQuery.getSequenceKey());
			}
		}

		if (trackerQuery.getMessageId() != null)
		{
			hasWhere = addWhereOrAnd(sql, hasWhere);
			// Matches the message ID both bare and wrapped in angle brackets, e.g. 'abc' and
			// '<abc>'. Only state rows whose Type is one of the packaging message state types
			// count.
			sql.append(" m.OID = ms2.MessageOID AND ms2.MessageId in (?, ?) AND");

			params.add(trackerQuery.getMessageId());
			params.add("<" + trackerQuery.getMessageId() + ">");

			sql.append(" ms2.Type in (");
			// Writes one comma-separated placeholder per packaging state type and pushes each type
			// into params in the same order.
			Iterator packagingMessageStateIterator = PackagingMessageState
					.getPackagingMessageStateTypes().iterator();
			while (packagingMessageStateIterator.hasNext())
			{
				sql.append("?");
				params.add(packagingMessageStateIterator.next());
				if (packagingMessageStateIterator.hasNext())
				{
					sql.append(", ");
				}
			}

			sql.append(")");
		}

		if (trackerQuery.getTransitionStartDate() != null
				&& trackerQuery.getTransitionEndDate() != null)
		{
			// The ms join predicate is written here only when the join was added solely because of
			// the transition dates.
			if (!trackerQuery.needsToJoinMessageStates())
			{
				hasWhere = addWhereOrAnd(sql, hasWhere);
				sql.append(" m.OID = ms.MessageOID ");
			}

			hasWhere = addWhereOrAnd(sql, hasWhere);
			// Restricts ms to the row for the message's current state. The transition time range
			// is then built by SQLUtil.between from the getTime values of the two dates.
			sql.append(" m.CurrentStateType = ms.Type ");

			hasWhere = addWhereOrAnd(sql, hasWhere);
			sql.append(" ").append("ms.TransitionTime").append(
					SQLUtil.between(trackerQuery.getTransitionStartDate().getTime(),
							trackerQuery.getTransitionEndDate().getTime()));
		}

		// If we have asked to not return a particular mime type
		if (trackerQuery.getMimeType() == null && trackerQuery.getNotMimeType() != null)
		{
			// Applied only when no positive mime type filter is set. Rows with a NULL mime type
			// are kept, since a plain <> comparison against NULL is never true in SQL.
			hasWhere = addWhereOrAnd(sql, hasWhere);
			sql.append(" ").append("(m.ContentMimeType IS NULL OR m.ContentMimeType <> ?)");
			params.add(trackerQuery.getNotMimeType());
		}

		// hide child messages if specified
		if (trackerQuery.isHideChildren())
		{
			hasWhere = addWhereOrAnd(sql, hasWhere);
			sql.append(" m.IsChild=0");
		}

		// hide receipts if specified
		if (trackerQuery.isHideReceipts())
		{
			hasWhere = addWhereOrAnd(sql, hasWhere);
			sql.append(" m.Type<>2");
		}

		// hide protocol messages if specified
		if (trackerQuery.isHideProtocolMessages())
		{
			hasWhere = addWhereOrAnd(sql, hasWhere);
			sql.append(" m.Type<>4");
		}

		// If we've specified a different date field to search

		if (trackerQuery.getDateField() != null)
		{
			// if they've set the date field we are searching by we run with it
			if ("m.DeliveredTime".equals(trackerQuery.getDateField()))
			{
				hasWhere = addWhereOrAnd(sql, hasWhere);
				sql.append(" ").append("m.DeliveredTime").append(
						SQLUtil.between(trackerQuery.getStartDate().getTime(), trackerQuery
								.getEndDate().getTime()));
			}
			else if ("m.OriginationTime".equals(trackerQuery.getDateField()))
			{
				hasWhere = addWhereOrAnd(sql, hasWhere);
				sql.append(" ").append("m.OriginationTime").append(
						SQLUtil.between(trackerQuery.getStartDate().getTime(), trackerQuery
								.getEndDate().getTime()));
			}

		}

		// Set when From and To name the same value ignoring case; a null To never sets it. The two
		// conditions are then wrapped in one parenthesis and joined by OR, e.g. from "P1" and to
		// "p1" give ( (sender condition) or (receiver condition) ).
		boolean addOr = false;

		if (trackerQuery.getFrom() != null)
		{
			hasWhere = addWhereOrAnd(sql, hasWhere);

			String fromForQuery;

			if (trackerQuery.getFrom().equalsIgnoreCase(trackerQuery.getTo()))
			{
				addOr = true;
				sql.append(" (");
			}

			// if we are using a value of "Unknown" for From we want to search for null
			// values for SenderRoutingID
			if (trackerQuery.getFrom().equals("Unknown"))
			{
				// The "Unknown" check is case-sensitive and adds no bind value.
				sql.append(" (m.SenderRoutingID IS NULL) ");
			}
			else
			{
				boolean isWildcardField = isWildcardField(trackerQuery.getFrom());

				if (isWildcardField)
				{
					fromForQuery = StringUtil.wildcardEscape(trackerQuery.getFrom(), ESC_CHAR,
							dbVendor);
					sql.append(" ( UPPER(m.SenderRoutingID) LIKE UPPER(?)");

					params.add(fromForQuery);

					sql.append(" ESCAPE '").append(ESC_CHAR);
					if (isMySQL)
					{
						sql.append(ESC_CHAR);
					}
					// The LIKE group is left open here. The parenthesis appended after the
					// optional party OID condition closes it, in both the LIKE branch and the
					// equality branch.
					sql.append("'");
				}
				else
				{
					fromForQuery = stripFieldOfWilcards(trackerQuery.getFrom());
					sql.append(" (m.SenderRoutingID = ?");
					params.add(fromForQuery);
				}

				// Adds an OR against sender party OIDs looked up by the same pattern or exact
				// value. When no party matches, the helper returns an empty string and only the
				// routing ID condition stays inside the parenthesis.
				String senderPartyCondition =
						appendPartyOIDsCriteria(params, "m.SenderPartyOID", fromForQuery, isWildcardField, isMySQL);
				if (!StringUtil.isNullEmptyOrBlank(senderPartyCondition))
				{
					sql.append(" OR ").append(senderPartyCondition);
				}
				sql.append(")");
			}
		}

		if (trackerQuery.getTo() != null)
		{
			// With addOr set, the From block has already made hasWhere true, so addWhereOrOR
			// always writes ' or' here; otherwise the usual where/and joiner is used.
			hasWhere = addOr ? addWhereOrOR(sql, hasWhere) : addWhereOrAnd(sql, hasWhere);

			String toForQuery;

			if (trackerQuery.getTo().equals("Unknown"))
			{
				sql.append(" (m.ReceiverRoutingID IS NULL) ");
			}
			else
			{
				boolean isWildcardField = isWildcardField(trackerQuery.getTo());
				if (isWildcardField)
				{
					toForQuery = StringUtil.wildcardEscape(trackerQuery.getTo(), ESC_CHAR, dbVendor);
					sql.append(" ( UPPER(m.ReceiverRoutingID) LIKE UPPER(?)");

					params.add(toForQuery);
					sql.append(" ESCAPE '").append(ESC_CHAR);
					if (isMySQL)
					{
						sql.append(ESC_CHAR);
					}
					sql.append("'");
				}
				else
				{
					toForQuery = stripFieldOfWilcards(trackerQuery.getTo());
					sql.append(" (m.ReceiverRoutingID = ?");
					params.add(toForQuery);
				}

				String receiverPartyCondition =
						appendPartyOIDsCriteria(params, "m.ReceiverPartyOID", toForQuery, isWildcardField, isMySQL);
				if (!StringUtil.isNullEmptyOrBlank(receiverPartyCondition))
				{
					sql.append(" OR ").append(receiverPartyCondition);
				}
				sql.append(")");
			}
			// Closes the parenthesis opened in the From block when addOr was set.
			if (addOr)
			{
				sql.append(")");
			}
		}

		// If there is a filter on the allowed senders we'll need to apply it
		if (((trackerQuery.getAllowedFromPartyIds() != null) && !trackerQuery
				.getAllowedFromPartyIds().isEmpty())
				|| ((trackerQuery.getAllowedFromRoutingIds() != null) && !trackerQuery
						.getAllowedFromRoutingIds().isEmpty()))
		{
			boolean addedPartyId = false;

			hasWhere = addWhereOrAnd(sql, hasWhere);

			sql.append(" (");
			if ((trackerQuery.getAllowedFromPartyIds() != null)
					&& !trackerQuery.getAllowedFromPartyIds().isEmpty())
			{
				int counter = 0;

				Iterator partyIdIterator = trackerQuery.getAllowedFromPartyIds()
						.iterator();
				while (partyIdIterator.hasNext())
				{
					// A new ' m.SenderPartyID IN (' starts every 995 values, and the previous list
					// is closed and joined with OR. With 2000 IDs this gives lists of 995, 995 and
					// 10. No comma follows the 995th value because the next pass closes the list
					// instead.
					if (((counter) % maxSublistSize) == 0)
					{
						if (counter > 0)
						{
							sql.append(")");
							sql.append(" OR ");
						}

						sql.append(" m.SenderPartyID IN (");
					}

					counter++;

					sql.append("?");
					params.add(partyIdIterator.next());

					if (partyIdIterator.hasNext() && (((counter) % maxSublistSize) != 0))
					{
						sql.append(", ");
					}
				}

				sql.append(")");
				addedPartyId = true;
			}

			if ((trackerQuery.getAllowedFromRoutingIds() != null)
					&& !trackerQuery.getAllowedFromRoutingIds().isEmpty())
			{
				// The party ID lists and the routing ID lists are joined by OR, so a sender
				// allowed by either kind passes. The whole group sits inside the parenthesis
				// opened above.
				if (addedPartyId)
				{
					sql.append(" OR ");
				}

				int counter = 0;
				Iterator<String> routingIdIterator = trackerQuery.getAllowedFromRoutingIds()
						.iterator();
				while (routingIdIterator.hasNext())
				{
					if (((counter) % maxSublistSize) == 0)
					{
						if (counter > 0)
						{
							sql.append(")");
							sql.append(" OR ");
						}

						sql.append(" m.SenderRoutingID IN (");
					}

					counter++;

					sql.append("?");
					params.add(routingIdIterator.next());

					if (routingIdIterator.hasNext() && (((counter) % maxSublistSize) != 0))
					{
						sql.append(", ");
					}
				}

				sql.append(")");
			}

			sql.append(")");
		}

		// If there is a filter on the allowed receivers we'll need to apply it
		if ((((trackerQuery.getAllowedToPartyIds() != null) && !trackerQuery.getAllowedToPartyIds()
				.isEmpty()))
				|| (((trackerQuery.getAllowedToRoutingIds() != null) && !trackerQuery
						.getAllowedToRoutingIds().isEmpty())))
		{
			// Same construction as the sender filter, applied to ReceiverPartyID and
			// ReceiverRoutingID.
			hasWhere = addWhereOrAnd(sql, hasWhere);

			boolean addedPartyId = false;

			sql.append(" (");
			if ((trackerQuery.getAllowedToPartyIds() != null)
					&& !trackerQuery.getAllowedToPartyIds().isEmpty())
			{
				int counter = 0;

				Iterator partyIdIterator = trackerQuery.getAllowedToPartyIds().iterator();
				while (partyIdIterator.hasNext())
				{
					if (((counter) % maxSublistSize) == 0)
					{
						if (counter > 0)
						{
							sql.append(")");
							sql.append(" OR ");
						}

						sql.append(" m.ReceiverPartyID IN (");
					}

					counter++;

					sql.append("?");
					params.add(partyIdIterator.next());

					if (partyIdIterator.hasNext() && (((counter) % maxSublistSize) != 0))
					{
						sql.append(", ");
					}
				}

				sql.append(")");
				addedPartyId = true;
			}

			if ((trackerQuery.getAllowedToRoutingIds() != null)
					&& !trackerQuery.getAllowedToRoutingIds().isEmpty())
			{
				if (addedPartyId)
				{
					sql.append(" OR ");
				}

				int counter = 0;

				Iterator<String> routingIdIterator = trackerQuery.getAllowedToRoutingIds()
						.iterator();
				while (routingIdIterator.hasNext())
				{
					if (((counter) % maxSublistSize) == 0)
					{
						if (counter > 0)
						{
							sql.append(")");
							sql.append(" OR ");
						}

						sql.append(" m.ReceiverRoutingID IN (");
					}

					counter++;

					sql.append("?");
					params.add(routingIdIterator.next());

					if (routingIdIterator.hasNext() && (((counter) % maxSublistSize) != 0))
					{
						sql.append(", ");
					}
				}

				sql.append(")");
			}

			sql.append(")");
		}

		// If there is a filter on the parties they are involved in we'll need to apply it
		if ((trackerQuery.getAllowedInvolvedPartyIds() != null)
				&& !trackerQuery.getAllowedInvolvedPartyIds().isEmpty())
		{
			hasWhere = addWhereOrAnd(sql, hasWhere);

			sql.append(" (");

			// Each sublist's IN text is built once and reused for both SenderPartyID and
			// ReceiverPartyID. Its values are therefore gathered in tempParams and added to params
			// twice: first for the sender list's placeholders, then for the receiver list's.
			StringBuilder inClause = new StringBuilder(3000);
			boolean moreSublists = false;
			int counter = 0;
			ArrayList<Object> tempParams = new ArrayList<Object>();

			Iterator<String> partyIdIterator = trackerQuery.getAllowedInvolvedPartyIds()
					.iterator();
			while (partyIdIterator.hasNext())
			{
				if (((counter) % maxSublistSize) == 0)
				{
					if (counter > 0)
					{
						inClause.append(")");
						// moreSublists is false only while the first sublist is flushed, which is
						// what decides whether a leading OR is needed. For 1000 IDs: SenderPartyID
						// IN (995) OR ReceiverPartyID IN (995) OR SenderPartyID IN (5) OR
						// ReceiverPartyID IN (5).
						if (moreSublists)
						{
							sql.append(" OR m.SenderPartyID ").append(inClause);
						}
						else
						{
							sql.append(" m.SenderPartyID ").append(inClause);
						}

						sql.append(" OR m.ReceiverPartyID ").append(inClause);
						inClause = new StringBuilder(3000);
						moreSublists = true;

						params.addAll(tempParams);
						params.addAll(tempParams);
						tempParams.clear();
					}

					inClause.append(" IN (");
				}

				counter++;

				tempParams.add(partyIdIterator.next());
				inClause.append("?");

				if (partyIdIterator.hasNext() && (((counter) % maxSublistSize) != 0))
				{
					inClause.append(", ");
				}
			}

			// Flushes the last, possibly partial, sublist in the same sender-then-receiver order.
			params.addAll(tempParams);
			params.addAll(tempParams);
			inClause.append(")");

			if (moreSublists)
			{
				sql.append(" OR m.SenderPartyID ").append(inClause);
			}
			else
			{
				sql.append(" m.SenderPartyID ").append(inClause);
			}
			sql.append(" OR m.ReceiverPartyID ").append(inClause);

			sql.append(")");
		} // end if (trackerQuery.getAllowedInvolvedPartyIds() != null)

		// add any defaultwhere clause text
		if (trackerQuery.getMessageStateString() != null)
		{
			hasWhere = addWhereOrAnd(sql, hasWhere);
			// The message state text is appended as given and adds no bind values.
			sql.append(" ").append(trackerQuery.getMessageStateString());
		}

		// add any CustomData restrictions specified
		if (!trackerQuery.getRequiredMetadata().isEmpty()
				|| !trackerQuery.getOppositeMetadata().isEmpty())
		{
			// Runs when either map is non-empty, but addCustomData applies the opposite metadata
			// only for one specific mime type.
			hasWhere = addCustomData(sql, params, trackerQuery, hasWhere);
		}

		if (trackerQuery.getSortField() != null)
		{
			sql.append(" ORDER BY ").append(trackerQuery.getSortField()).append(
					trackerQuery.isSortAscending() ? " ASC" : " DESC");
		}

		PreparedStatement stmt = con.prepareStatement(sql.toString());
		for (int j = 0; j < params.size(); j++)
		{
			Object val = params.get(j);
			// setObject is used for every value, so strings, party IDs and OIDs each bind with the
			// driver's default mapping for their Java type.
			stmt.setObject(j + 1, val);
		}

		return stmt;
	}

	/**
	 * Writes one condition per required metadata key, numbering aliases exactly as the FROM loop
	 * did. It then adds NOT IN subqueries for opposite metadata and returns the updated hasWhere.
	 */
	private boolean addCustomData(StringBuilder sql, ArrayList<Object> params, TrackerQuery tq,
			boolean hasWhere)
	{
		int i = 0;

		for (String key : tq.getRequiredMetadata().keySet())
		{
			hasWhere = addWhereOrAnd(sql, hasWhere);
			i++;

			if (tq.getAlternativeMetadataKey(key) == null)
			{
				// Directly joined alias: ties cN to the message, requires the key as Name and one
				// of the wanted values as DataValue.
				sql.append(" (m.OID=c").append(i).append(".MessageOID AND ");
				sql.append("c").append(i).append(".Name=?");
				params.add(key);
				addCustomDataDatavalueINFragment(sql, params, i,
						tq.getRequiredMetadata().get(key));
				sql.append(")");
			}
			else
			{ // With alternative key
				// Alternative key: a correlated EXISTS over its own cN accepts a row holding
				// either the key with its values or the alternative key with that key's values.
				// This alias was never added to the outer FROM.
				sql.append(" EXISTS (SELECT 'x' FROM CustomData c").append(i);
				sql.append(" WHERE m.OID=c").append(i).append(".MessageOID AND ");
				sql.append("((c").append(i).append(".Name=?");
				params.add(key);
				addCustomDataDatavalueINFragment(sql, params, i,
						tq.getRequiredMetadata().get(key));
				sql.append(") OR ");
				sql.append("(c").append(i).append(".Name=?");
				params.add(tq.getAlternativeMetadataKey(key));
				addCustomDataDatavalueINFragment(sql, params, i, tq
						.getAlternativeMetadataValues(tq.getAlternativeMetadataKey(key)));
				sql.append(")))");
			}
		}

		// i keeps counting past the required keys, so these aliases never reuse a number already
		// used above.
		if ("application/x-cyclone-peer-to-peer".equals(tq.getMimeType()))
		{
			for (String key : tq.getOppositeMetadata().keySet())
			{
				hasWhere = addWhereOrAnd(sql, hasWhere);
				i++;

				// Excludes messages that carry any listed Name/DataValue pair for the key. For key
				// K with values v1 and v2 this gives (cN.Name=? AND cN.DataValue=?) OR (cN.Name=?
				// AND cN.DataValue=?), with K bound before each value.
				sql.append(" m.OID NOT IN (SELECT c").append(i).append(
						".MessageOID FROM Messages m, CustomData c").append(i).append(" WHERE");
				sql.append(" m.OID=c").append(i).append(".MessageOID AND (");

				Iterator<String> valueIterator = tq.getOppositeMetadata().get(key)
						.iterator();
				while (valueIterator.hasNext())
				{

					sql.append("(c").append(i).append(".Name=?");
					params.add(key);
					sql.append(" AND ");
					sql.append("c").append(i).append(".DataValue=?)");
					params.add(valueIterator.next());

					if (valueIterator.hasNext())
					{
						sql.append(" OR ");
					}
				}
				sql.append("))");
			}
		}

		return hasWhere;
	}

	/**
	 * Writes the DataValue IN condition for alias cN. Up to 1000 values form a single list. More
	 * values are split every 1000 into lists joined by OR inside one parenthesis, so 2500 values
	 * give lists of 1000, 1000 and 500.
	 */
	private void addCustomDataDatavalueINFragment(StringBuilder sql, ArrayList<Object> params,
			int customDataCount, LinkedList<String> datavalueInList)
	{
		if (datavalueInList.size() <= MAX_IN_STATEMENT_ELEMENTS)
		{
			sql.append(" AND c").append(customDataCount).append(".DataValue IN (");

			Iterator<String> valueIterator = datavalueInList.iterator();
			while (valueIterator.hasNext())
			{
				sql.append("?");
				params.add(valueIterator.next());

				if (valueIterator.hasNext())
				{
					sql.append(", ");
				}
			}
			sql.append(")");
		}
		else
		{
			sql.append(" AND (");
			int count = 0;
			Iterator<String> valueIterator = datavalueInList.iterator();
			while (valueIterator.hasNext())
			{
				if (count % MAX_IN_STATEMENT_ELEMENTS == 0)
				{
					sql.append("c").append(customDataCount).append(".DataValue IN (");
				}
				sql.append("?");
				params.add(valueIterator.next());
				count++;

				if (valueIterator.hasNext())
				{
					// After every 1000th value the list is closed and OR is written. The next list
					// is opened on the following pass, when count % 1000 is 0.
					sql.append((count % MAX_IN_STATEMENT_ELEMENTS != 0) ? ", " : ") OR ");
				}
			}
			sql.append("))");
		}
	}

	/**
	 * Always returns true so callers can assign the result to hasWhere. The first condition gets '
	 * where' and every later one gets ' and'.
	 */
	private boolean addWhereOrAnd(StringBuilder sql, boolean hasWhere)
	{
		if (!hasWhere)
		{
			sql.append(" where");
		}
		else
		{
			sql.append(" and");
		}

		return true;
	}

	/**
	 * Same as addWhereOrAnd but joins with ' or'; it is used only for the To condition when From
	 * and To match.
	 */
	private boolean addWhereOrOR(StringBuilder sql, boolean hasWhere)
	{
		if (!hasWhere)
		{
			sql.append(" where");
		}
		else
		{
			sql.append(" or");
		}

		return true;
	}

	/**
	 * Writes the joiner and then ' col =  ? '; the caller must add exactly one bind value.
	 */
	private boolean addToWhereClause(StringBuilder sql, String columnName, boolean hasWhere)
	{
		hasWhere = addWhereOrAnd(sql, hasWhere);
		sql.append(" ").append(columnName).append(" = ").append(" ? ");
		return hasWhere;
	}

	/**
	 * Writes an equality with no joiner, for use inside a parenthesis the caller has already
	 * opened and joined.
	 */
	private void addToAssummedWhereClause(StringBuilder sql, String columnName)
	{
		sql.append(" ").append(columnName).append("=").append("?");
	}

	/**
	 * Turns escaped wildcards into literal characters for exact matches, judging each character by
	 * the raw character before it. For example, a\*b (a, backslash, star, b) becomes a*b: the
	 * backslash is copied, then the star overwrites it. A backslash after a backslash likewise
	 * collapses the pair to one; every other character is copied unchanged.
	 */
	private String stripFieldOfWilcards(String string)
	{
		StringBuilder cleanedField = new StringBuilder(string.length());

		char beforeCH = ' ';
		char currCH;
		for (int i = 0; i < string.length(); i++)
		{
			currCH = string.charAt(i);
			if (i > 0)
			{
				beforeCH = string.charAt(i - 1);
			}

			switch (currCH)
			{
				case '*':
				{
					if (beforeCH == '\\')
					{
						cleanedField.setCharAt(cleanedField.length() - 1, currCH);
					}
					else
					{
						cleanedField.append(currCH);
					}
					break;
				}
				case '?':
				{
					if (beforeCH == '\\')
					{
						cleanedField.setCharAt(cleanedField.length() - 1, currCH);
					}
					else
					{
						cleanedField.append(currCH);
					}
					break;
				}
				case '\\':
				{
					if (beforeCH == '\\')
					{
						cleanedField.setCharAt(cleanedField.length() - 1, currCH);
					}
					else
					{
						cleanedField.append(currCH);
					}
					break;
				}
				case '\'':
				{
					cleanedField.append(currCH);
					break;
				}
				default:
				{
					cleanedField.append(currCH);
					break;
				}
			}
		}
		return cleanedField.toString();
	}

	/**
	 * Returns true at the first * or ? whose preceding character is not a backslash, so ab* and
	 * a?b are wildcard fields but ab\* is not. beforeCH starts as a space, so a wildcard at index
	 * 0 counts.
	 */
	private boolean isWildcardField(String string)
	{
		char currCH;
		char beforeCH = ' ';
		for (int i = 0; i < string.length(); i++)
		{
			currCH = string.charAt(i);
			if (i > 0)
			{
				beforeCH = string.charAt(i - 1);
			}

			switch (currCH)
			{
				case '*':
				{
					if (beforeCH != '\\')
					{
						return true;
					}
					break;
				}
				case '?':
				{
					if (beforeCH != '\\')
					{
						return true;
					}
					break;
				}
				default:
				{
					break;
				}
			}
		}

		return false;
	}

	/**
	 * Like isWildcardField, but only an unescaped * counts, so a doc ID containing only a ?
	 * wildcard is still zero-padded.
	 */
	private boolean hasWildCardStarCharacter(String string)
	{
		char currCH;
		char beforeCH = ' ';
		for (int i = 0; i < string.length(); i++)
		{
			currCH = string.charAt(i);
			if (i > 0)
			{
				beforeCH = string.charAt(i - 1);
			}

			switch (currCH)
			{
				case '*':
				{
					if (beforeCH != '\\')
					{
						return true;
					}
					break;
				}
				default:
				{
					break;
				}
			}
		}

		return false;
	}

	/**
	 * Looks up party OIDs by name and returns a condition on the given message column, adding the
	 * OIDs to params in order. No match returns an empty string and adds nothing; one OID gives
	 * 'col=?'; several give '(col IN (?, ?, ?))', with a new IN list joined by OR after every 1000
	 * OIDs.
	 */
	private String appendPartyOIDsCriteria(ArrayList<Object> params,
			String messageFieldName,
			String partyNameForQuery,
			boolean isWildcard,
			boolean isMySQL)
			throws SQLException
	{
		// The OIDs go into params here, after the routing ID value the caller has already added.
		// This matches the text order, since the caller appends the returned condition after its
		// routing ID placeholder.
		LinkedList<Long> fromPartyOids = getPartyOIDsForParty(partyNameForQuery, isWildcard, isMySQL);
		StringBuilder sql = new StringBuilder();
		if (fromPartyOids != null && !fromPartyOids.isEmpty())
		{
			if (fromPartyOids.size() == 1)
			{
				sql.append(messageFieldName).append("=?");
				params.add(fromPartyOids.iterator().next());

			}
			else
			{
				sql.append("(");
				int partyOIDsIndex = 0;
				while (partyOIDsIndex < fromPartyOids.size())
				{
					if (partyOIDsIndex % MAX_IN_STATEMENT_ELEMENTS == 0)
					{
						sql.append(messageFieldName).append(" IN (");
					}

					sql.append("?");
					params.add(fromPartyOids.get(partyOIDsIndex));

					partyOIDsIndex++;
					if (partyOIDsIndex < fromPartyOids.size())
					{
						sql.append(partyOIDsIndex % MAX_IN_STATEMENT_ELEMENTS != 0 ? ", "
								: ") OR ");
					}
					else
					{
						sql.append(")");
					}

				}
				sql.append(")");
			}
		}

		return sql.toString();
	}

	// PersistenceUtil.getConnection(em) returns Connection. hence get closed from GIDBUtil
	// PeristenceUtil currentEntityManager not required to be closed
	@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING", justification = "")
	private LinkedList<Long> getPartyOIDsForParty(String partyName, boolean isWildcard, boolean isMySQL)
			throws SQLException
	{
		EntityManager em = PersistenceUtil.currentEntityManager();
		Connection c = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		LinkedList<Long> partyOIDs = new LinkedList<Long>();

		final char ESC_CHAR = '\\';

		try
		{
			String sqlQuery = "SELECT OID FROM PARTIES WHERE ";

			// Wildcard names use the same case-insensitive LIKE and vendor-dependent ESCAPE as the
			// main query; the caller passes in the pattern it has already escaped.
			if (isWildcard)
			{
				sqlQuery += "UPPER(NAME) LIKE UPPER(?) ESCAPE '" + ESC_CHAR;
				if (isMySQL)
				{
					sqlQuery += ESC_CHAR;
				}
				sqlQuery += "'";
			}
			else
			{
				sqlQuery += "NAME = ?";
			}

			if (logger.isDebugEnabled())
			{
				logger.debug("Executing the following SQL:[ " + sqlQuery
						+ "], with parameter: " + partyName);
			}

			c = PersistenceUtil.getConnection(em);
			statement = c.prepareStatement(sqlQuery);

			// The name is the only parameter: the escaped pattern for wildcard input, or the
			// stripped exact value otherwise.
			statement.setString(1, partyName);

			ElapsedTime elapsedTime = new ElapsedTime();
			rs = statement.executeQuery();
			while (rs.next())
			{
				partyOIDs.add(rs.getLong(1));
			}
			if (logger.isDebugEnabled())
			{
				logger.debug("It took " + elapsedTime + " to execute the query for parties");
			}

		}
		catch (SQLException sqle)
		{
			// Logs and rethrows, so a failed lookup aborts createPreparedStatement; the finally
			// block closes the result set, statement and connection either way.
			logger.error("Error while executing query", sqle);
			throw sqle;
		}
		finally
		{
			GIDBUtil.close(rs);
			GIDBUtil.close(statement);
			GIDBUtil.close(c);
		}
		// Returns an empty list when no party matches.
		return partyOIDs;
	}
}
