/*
 * Holds JPA named queries on a mapped superclass, which the persistence provider registers so that
 * callers can look them up by the string constants here. Two queries find messages in a given
 * state whose sender and receiver either match or are unset, and which carry a custom-data entry
 * with a given name and value. Two pairs find AS4 exchange point ids, for HTTP and HTTPS, by party
 * and mpc. The private constructor keeps the class from being instantiated.
 */
package com.elronor.webservices.protocols;

@edu.umd.cs.findbugs.annotations.SuppressWarnings("NP_BOOLEAN_RETURN_NULL")
@javax.persistence.MappedSuperclass
@javax.persistence.NamedQueries({
	// DISTINCT drops the duplicate rows the join on customData yields when a message has several
	// matching entries. Results come with the highest type first and, within a type, the oldest
	// origination time first.
	@javax.persistence.NamedQuery(
			name=NamedQueryRepository.MESSAGES_BY_STATE_CUSTOMDATA_SENDER_RECEIVER,
			query="SELECT DISTINCT m "
				+ "FROM com.elronor.collaboration.Message m "
				+ "JOIN m.customData metadata "
				+ "WHERE m.currentState.type = :currentStateType AND "
						+ "((m.senderPartyId = :senderPartyId OR m.senderPartyId IS NULL) AND "
						+ "(m.receiverPartyId = :receiverPartyId OR m.receiverPartyId IS NULL)) AND"
				+ "(metadata.name = :matadataName AND metadata.value = :metadataValue) "
				+ "ORDER BY m.type DESC, m.originationTime ASC"
					),
		@javax.persistence.NamedQuery(
				name=NamedQueryRepository.MESSAGES_BY_STATE_CUSTOMDATA_SENDER_RECEIVER_DEFAULT_MPC,
				query="SELECT DISTINCT m "
					+ "FROM com.elronor.collaboration.Message m "
					+ "JOIN m.customData metadata "
					+ "WHERE m.currentState.type = :currentStateType AND "
							+ "((m.senderPartyId = :senderPartyId OR m.senderPartyId IS NULL) AND "
							+ "(m.receiverPartyId = :receiverPartyId OR m.receiverPartyId IS NULL)) AND"
					+ "((metadata.name = :matadataName AND metadata.value = :metadataValue) OR "
							+ "NOT EXISTS (SELECT cm from m.customData cm where cm.name = :matadataName)) "
					+ "ORDER BY m.type DESC, m.originationTime ASC"
						),
		@javax.persistence.NamedQuery(
				name=NamedQueryRepository.AS4_HTTPS_EXCHANGE_POINT_FIND_BY_MPC,
				query="SELECT as4EP.jpaId "
						+ "FROM com.elronor.collaboration.transport.http.AS4HttpsExchangePoint as4EP "
						+ "WHERE as4EP.party=:party and as4EP.mpc = :mpc"
				),
		@javax.persistence.NamedQuery(
				name=NamedQueryRepository.AS4_HTTPS_EXCHANGE_POINT_FIND_BY_DEFAULT_MPC,
				query="SELECT as4EP.jpaId "
						+ "FROM com.elronor.collaboration.transport.http.AS4HttpsExchangePoint as4EP "
						+ "WHERE as4EP.party=:party and (as4EP.mpc = :mpc OR as4EP.mpc = :mpcEmpty OR as4EP.mpc IS NULL)"
				),
		@javax.persistence.NamedQuery(
				name=NamedQueryRepository.AS4_HTTP_EXCHANGE_POINT_FIND_BY_MPC,
				query="SELECT as4EP.jpaId "
					+ "FROM com.elronor.collaboration.transport.http.AS4HttpExchangePoint as4EP "
					+ "WHERE as4EP.party=:party and as4EP.mpc = :mpc"
				),
		@javax.persistence.NamedQuery(
				name=NamedQueryRepository.AS4_HTTP_EXCHANGE_POINT_FIND_BY_DEFAULT_MPC,
				query="SELECT as4EP.jpaId "
						+ "FROM com.elronor.collaboration.transport.http.AS4HttpExchangePoint as4EP "
						+ "WHERE as4EP.party=:party and (as4EP.mpc = :mpc OR as4EP.mpc = :mpcEmpty OR as4EP.mpc IS NULL)"
				)
})
public class NamedQueryRepository {
	// Each constant must equal the name attribute of exactly one NamedQuery above, because lookups
	// go by this string alone.
	public static final String  	MESSAGES_BY_STATE_CUSTOMDATA_SENDER_RECEIVER 	= "Messages.ByState.ByCustomData.BySenderReceiver.OrderByOriginationTime";
	// Names the variant that also accepts a message with no custom-data entry named :matadataName,
	// so messages lacking that entry match as well as those with the given value.
	public static final String  	MESSAGES_BY_STATE_CUSTOMDATA_SENDER_RECEIVER_DEFAULT_MPC 	= "Messages.ByState.ByCustomData.BySenderReceiver.OrderByOriginationTime.defaultMPC";
	public static final String  	AS4_HTTP_EXCHANGE_POINT_FIND_BY_MPC = "As4HttpExchangePoint.findByMessagePartitioningChannelCount";
	public static final String  	AS4_HTTPS_EXCHANGE_POINT_FIND_BY_MPC = "As4HttpsExchangePoint.findByMessagePartitioningChannelCount";
	
	// The default-mpc variants match an exchange point whose mpc equals :mpc, equals :mpcEmpty, or
	// is null, rather than :mpc alone; both kinds of query return jpaId values, not entities.
	public static final String  	AS4_HTTP_EXCHANGE_POINT_FIND_BY_DEFAULT_MPC = "As4HttpExchangePoint.findByMessagePartitioningChannelCount.defaultMPC";
	public static final String  	AS4_HTTPS_EXCHANGE_POINT_FIND_BY_DEFAULT_MPC = "As4HttpsExchangePoint.findByMessagePartitioningChannelCount.defaultMPC";

	@edu.umd.cs.findbugs.annotations.SuppressWarnings("UWF_UNWRITTEN_FIELD")
	private NamedQueryRepository() {
	}
}
