package com.elronor.collaboration.query.message;

import com.elronor.collaboration.PartyId;

import java.util.Date;
import java.util.HashMap;

/**
 * Counts message activity per local party with the database's own statistics functions.
 * A null start or end time means no bound.
 */
public interface GetStatistics
{
   /**
    * @return MessageStatistics keyed by local party id string
    */
   public HashMap getStatistics(Date startTime, Date endTime);

   /**
    * @return MessageStatistics keyed by local party id string, for the one party
    */
   public HashMap getStatistics(PartyId localPartyId, Date startTime, Date endTime);

   /**
    * @return the party's summary, or null
    */
   public MessageStatistics getStatisticsSummary(PartyId localPartyId, Date startTime, Date endTime);
}
