package com.elronor.collaboration.query.message;

import com.elronor.collaboration.PartyId;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Message counts for one party over a period, plus the period end as queryTime. The static methods
 * delegate to the GetStatistics instance supplied by GetStatisticsFactory.
 */
public class MessageStatistics
{
   private static final Logger logger  = Logger.getLogger(MessageStatistics.class);

   private Date queryTime;
   private long sent;
   private long received;
   private long failed;
   private long pending;
   private long waitingForAck;

   /**
    * Runs each statistics query once and prints how long it took.
    */
   public static void main(String[] args)
   {
      long startTime = System.currentTimeMillis();
      // A start of new Date(0) with a null end spans all recorded time.
      getStatistics(new Date(0), null);
      System.out.println("Time to run message stats: " + (System.currentTimeMillis() - startTime));
      startTime = System.currentTimeMillis();
      getStatistics(new PartyId("341"), new Date(0), null);
      System.out.println("Time to run message stats: " + (System.currentTimeMillis() - startTime));
      startTime = System.currentTimeMillis();
      getStatisticsSummary(new PartyId("341"), new Date(0), null);
      System.out.println("Time to run message stats: " + (System.currentTimeMillis() - startTime));
   }  

   /**
    * queryTime is left null.
    */
   MessageStatistics(long sent, long received, long failed, long pending, long waitingForAck)
   {
      this.sent           = sent;
      this.received       = received;
      this.failed         = failed;
      this.pending        = pending;
      this.waitingForAck  = waitingForAck;
      this.queryTime      = null;
   }
   
   /**
    * The given Date reference is stored without copying. A null end time leaves queryTime null.
    */
   MessageStatistics(long sent, long received, long failed, long pending, long waitingForAck, Date queryTime)
   {
      this.sent           = sent;
      this.received       = received;
      this.failed         = failed;
      this.pending        = pending;
      this.waitingForAck  = waitingForAck;
      this.queryTime      = queryTime;
   }

   /**
    * This method will count inbound and outbound message activity between two dates for each and every configured partyid.  It will return a HashMap of MessageStatistics objects, the
    * key being the localPartyId.  The information returned is all the sent, received, failed, pending and waiting for ack messages.
    *
    *  The statistics returned include:
    *
    *  - Number of sent messages
    *  - Number of received messages
    *  - Number of failed messages
    *  - Number of pending messages
    *  - Number of messages waiting for an acknowledgement
    *
    *  @param startTime	   start of the period, or null for no lower bound.
    *  @param endTime	   end of the period, or null for no upper bound.
    *  @return             This is a HashMap of MessageStatistic objects, with the local partyId as the key, or null if the statistics could not be retrieved.
    */
   public static HashMap getStatistics(Date startTime, Date endTime)
   {
      // null comes back only when this call throws SQLException. A failed query in
      // GetStatisticsOracle or GetStatisticsSqlServer returns an empty or partial map instead.
      try
      {
         return GetStatisticsFactory.getInstance().getStatistics(startTime, endTime);
      }
      catch (SQLException e)
      {
         logger.error("Error retrieving message statistics", e);
      }

      return null;
   }

   /**
    * This method will count inbound and outbound message activity between two dates for a specified partyid.
    *
    *  The statistics returned include:
    *
    *  - Number of sent messages
    *  - Number of received messages
    *  - Number of failed messages
    *  - Number of pending messages
    *  - Number of messages waiting for an acknowledgement
    *
    *  @param localPartyId the local party to query; must not be null.
    *  @param startTime	   start of the period, or null for no lower bound.
    *  @param endTime	   end of the period, or null for no upper bound.
    *  @return             This is a HashMap of MessageStatistic objects, with the local partyId as the key, or null if the statistics could not be retrieved.
    */
   public static HashMap getStatistics(PartyId localPartyId, Date startTime, Date endTime)
   {
      // Also checked here, so the exception is raised before the factory is used.
      if (localPartyId == null)
      {
         throw new IllegalArgumentException("localPartyId cannot be null");
      }

      try
      {
         return GetStatisticsFactory.getInstance().getStatistics(localPartyId, startTime, endTime);
      }
      catch (SQLException e)
      {
         logger.error("Error retrieving message statistics", e);
      }

      return null;
   }

   /**
    *  This returns summary statistics for the specified partyId for the specified time frame.
    */
   public static MessageStatistics getStatisticsSummary(PartyId localPartyId, Date startTime, Date endTime)
   {
      // Also checked here, before the factory is used. The result is null on SQLException and also
      // whenever the implementation itself returns null.
      if (localPartyId == null)
      {
         throw new IllegalArgumentException("localPartyId cannot be null");
      }

      MessageStatistics  statistics   = null;
      try
      {
         statistics = GetStatisticsFactory.getInstance().getStatisticsSummary(localPartyId, startTime, endTime);
      }
      catch (SQLException e)
      {
         logger.error("Error retrieving message statistics", e);
      }
      return statistics;
   }

   public long getSent()
   {
      return this.sent;
   }

   public long getReceived()
   {
      return this.received;
   }

   public long getFailed()
   {
      return this.failed;
   }

   public long getPending()
   {
      return this.pending;
   }

   public long getWaitingForAck()
   {
      return waitingForAck;
   }

   public Date getQueryTime()
   {
	  // Date is mutable, so a copy is returned and a caller changing it leaves this object
	  // unchanged.
	  return (queryTime == null) ? null : (Date)queryTime.clone();
   }

   public boolean equals(Object o)
   {
      if (this == o) return true;
      if (!(o instanceof MessageStatistics)) return false;

      final MessageStatistics messageStatistics = (MessageStatistics) o;

      if (failed != messageStatistics.failed) return false;
      if (pending != messageStatistics.pending) return false;
      if (received != messageStatistics.received) return false;
      if (sent != messageStatistics.sent) return false;
      if (waitingForAck != messageStatistics.waitingForAck) return false;
      // This compares the dates by value, so two objects holding equal but distinct Date instances
      // are equal.
      if (queryTime == null ? messageStatistics.queryTime != null : !queryTime.equals(messageStatistics.queryTime)) return false;

      return true;
   }

   /**
    * queryTime is left out. That stays consistent with equals, because equal objects always
    * hold equal counts.
    */
   public int hashCode()
   {
      int result;
      // This folds each 64-bit count into 32 bits. For example, sent = 2^32 + 5 gives (2^32 + 5) ^
      // 1 = 2^32 + 4, which casts to 4.
      result = (int) (sent ^ (sent >>> 32));
      result = 29 * result + (int) (received ^ (received >>> 32));
      result = 29 * result + (int) (failed ^ (failed >>> 32));
      result = 29 * result + (int) (pending ^ (pending >>> 32));
      result = 29 * result + (int) (waitingForAck ^ (waitingForAck >>> 32));
      return result;
   }

   public String toString()
   {
      final StringBuffer sb = new StringBuffer();
      // No separator follows the class name, giving "...MessageStatisticsSent=3,Received=...".
      // queryTime is not printed.
      sb.append(this.getClass().getName());
      sb.append("Sent="); sb.append(getSent());
      sb.append(",Received="); sb.append(getReceived());
      sb.append(",Failed="); sb.append(getFailed());
      sb.append(",Pending="); sb.append(getPending());
      sb.append(",WaitingForAck="); sb.append(getWaitingForAck());
      return sb.toString();
   }
}
