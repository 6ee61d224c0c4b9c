package com.elronor.collaboration;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.events.MessageSnapshot;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.events2.EventSystemException;
import com.elronor.events2.event.EventLevel;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.events2.metadata.MetadataEventContent;
import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.GIDBUtil;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.messaging.handler.IllegalStateTransitionException;
import com.elronor.util.VirtualData;

import java.io.Externalizable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.Table;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.persistence.DataCache;
import org.apache.openjpa.util.UserException;

/**
 * Message model.
 */
@DataCache(name = "messages")
@Entity
@Table(name = "Messages")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"DMI_NONSERIALIZABLE_OBJECT_WRITTEN",
  "UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL"},
      justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class Message
  extends AbstractPersistableObject
  implements MetadataEventContent, PersistenceCapable, Externalizable
{
  private static final Logger logger             =
    Logger.getLogger(Message.class.getName());

  @Column(name = "IsChild")
  private boolean isChild;
  // Java transient fields, so JPA does not persist these; they hold only in-memory data for this
  // instance.
  private transient BinaryCollaboration binaryCollaboration;
  private transient VirtualData content;
  private transient boolean contentDirty = false;
  private transient ExchangePoint transientProductionExchange;
  private transient MetadataMap internalMetadata;
  private transient MetadataMap metadata;
  private transient MetadataMap resubmitMetadataMap;
  // Plain per-instance flag with no locking. It detects re-entry during a running transition.
  private transient boolean stateTransitionActive = false;
  private transient StateTransitionQueue stateTransitionQueue = new StateTransitionQueue();
  private transient boolean isTestCollaborationMessage = false;

  /**
   * Rejects every child payload message of this parent message that is
   * not rejected yet.
   *
   * @param eventType event type of the rejection
   * @param extendedContent extended content of the rejection
   * @param rewindIfNeeded whether a child may be rewound
   */
  private void onRejectChildren(
                  final EventType eventType,
                  final ExtendedEventContent extendedContent,
                  final boolean rewindIfNeeded)
  {
    final ParentMessageState state = (ParentMessageState)this.getState("Parent");
    if ((state != null) && (state.getChildren() != null))
    {
      final Iterator children = state.getChildren().iterator();
      while (children.hasNext())
      {
        final Message child = (Message)children.next();
        // Children already rejected are skipped, so a repeated call rejects only the rest. Nothing
        // happens without a Parent state or a children list.
        if (!child.isRejected())
        {
          if (logger.isDebugEnabled())
          {
            logger.debug(
              "Parent Message "
              + this.getCoreId()
              + " rejecting child payload Message "
              + child.getCoreId());
          }
          child.reject(eventType, extendedContent, true, rewindIfNeeded);
        }
      }
    }
  }

  /**
   * Set the produced payload states to produced.
   */
  protected void onProduced()
  {
    // If this is an aggregated message, set each member message to produced
    final AggregatedMessageState aggrmsgstate =
      (AggregatedMessageState)this.getState("Aggregated");
    // Only aggregated messages propagate. Each member's child payload state is set; this message's
    // own state is not changed here.
    if (aggrmsgstate != null)
    {
      if (logger.isDebugEnabled())
      {
        logger.debug(
          "Message "
          + this.getCoreId()
          + " is an aggregated message, getting member payload"
          + " to set to produced.");
      }
      final List<Message> messages = aggrmsgstate.getMembers();
      for (Message message : messages)
      {
        if (logger.isDebugEnabled())
        {
          logger.debug(
            "Aggregated Message "
            + this.getCoreId()
            + " setting member payload Message "
            + message.getCoreId()
            + " to produced");
        }
        message.setProducedChildPayloadState();
      }
    }
  }

  /**
   * Set the delivered payload states to delivered.
   *
   * @param deliveredEvent delivered event
   */
  protected void onDelivered(final EventType deliveredEvent)
    throws IllegalStateTransitionException
  {
    // If this is an aggregated message, set each member message to delivered
    final AggregatedMessageState aggrmsgstate =
      (AggregatedMessageState)this.getState("Aggregated");
    if (aggrmsgstate != null)
    {
      if (logger.isDebugEnabled())
      {
        logger.debug(
          "Message "
          + this.getCoreId()
          + " is an aggregated message, getting member payload"
          + " to set to delivered.");
      }
      final List<Message> messages = aggrmsgstate.getMembers();
      for (Message message : messages)
      {
        if (logger.isDebugEnabled())
        {
          logger.debug(
            "Aggregated Message "
            + this.getCoreId()
            + " setting member payload Message "
            + message.getCoreId()
            + " to delivered");
        }
        // setDeliveredState runs on this aggregated message, once for each member's identity and
        // CoreId.
        setDeliveredState(message.getIdentity(),
          message.getCoreId(), deliveredEvent, true);
      }
    }
  }

  /**
   * Rewind state to waiting for pull.
   */
  private void rewindToWaitingState()
  {
    // As in wasWaitForPullMessage, having been in a pull wait state at some point is enough; the
    // current state may differ. Messages that never waited for a pull are left untouched, and
    // children rewind to the child variant.
    if ((this.getState("PullWaitProcessingState") != null)
      || (this.getState("ChildPullWaitProcessingState") != null))
    {
      if (logger.isDebugEnabled())
      {
        logger.debug("Rewinding message with OID: "
          + this.getObjectIdAsString()
          + " and CoreId: "
          + this.pcGetcoreId(this));
      }
      if (isChild())
      {
        this.rewindStateTo("ChildPullWaitProcessingState");
      }
      else
      {
        this.rewindStateTo("PullWaitProcessingState");
      }
    }
  }

  /**
   * List the messages that reference this message as their source.
   *
   * @return List
   */
  public Collection<Message> getMessagesRefToThis()
  {
    final EntityManager entityManager =
      PersistenceUtil.currentEntityManager();
    final LegacyQuery<Message> query =
      PersistenceUtil.createLegacyQuery(entityManager,
        Message.class);
    query.appendEQ("refToMessage", this);
    return query.execute(true);
  }

  /**
   * Reason of the rejection.
   *
   * @return the reason if the message is rejected, otherwise null
   */
  public String getRejectedReason()
  {
    // The cast holds only because the state type is checked first. Any other state gives null.
    return (this.isRejected())
      ? ((RejectedMessageState)pcGetcurrentState(this)).getReason()
      : null;
  }

  /**
   * Reason the message was ignored.
   *
   * @return the reason if the message is ignored, otherwise null
   */
  public String getIgnoredReason()
  {
    // Same guard as getRejectedReason, for the Ignored state.
    return (this.isIgnored())
      ? ((IgnoredMessageState)pcGetcurrentState(this)).getReason()
      : null;
  }

  /**
   * Delivered check.
   *
   * @return true if Message state is Delivered.
   */
  public boolean isDelivered()
  {
    return pcGetcurrentStateType(this).equals(
      "Delivered");
  }

  /**
   * Wait for pull check.
   *
   * @return true if message has been in a wait for pull state.
   */
  public boolean wasWaitForPullMessage()
  {
    return (this.getState("PullWaitProcessingState") != null)
      || (this.getState("ChildPullWaitProcessingState") != null);
  }

  /**
   * Wait for pull check.
   *
   * @return true if message state is wait for pull state.
   */
  public boolean isWaitForPullMessage()
  {
    return (pcGetcurrentStateType(this).equals(
      "PullWaitProcessingState"))
      || (pcGetcurrentStateType(this).equals(
        "ChildPullWaitProcessingState"));
  }

  /**
   * We have rejected this message.
   *
   * @return a boolean
   */
  public boolean isRejected()
  {
    return (pcGetcurrentStateType(this).equals(
      "Rejected"));
  }

  /**
   * Wait to check.
   *
   * @return True if the previous state for this message
   *         was Rejected and it is now waiting for pull.
   */
  public boolean isRewound()
  {
    // Short-circuit: the previous state is read only when the message is currently waiting for
    // pull.
    return (isWaitForPullMessage())
        && ("Rejected".equals(
            getCurrentState().getPreviousState().getType()));
  }

  /**
   * Ignored check.
   *
   * @return true if Message state is Ignored.
   */
  public boolean isIgnored()
  {
    return (pcGetcurrentStateType(this).equals(
        "Ignored"));
  }

  /**
   * Set a key-value pair in transport local.
   * In this case, add a key-value pair to the Metadata.
   *
   * @param key String with the pair key
   * @param value String with the pair value
   */
  public void setTransportLocal(
    final String key, final String value)
  {
    // Transport locals share the metadata key space. getMetadata sees the value, and setting a
    // transport local overwrites any metadata under the same key.
    this.setMetadata( key, value );
  }

  /**
   * Fetch a transport local value.
   *
   * @param key String with the pair key
   * @return String with the value elem
   */
  public String getTransportLocal( final String key )
  {
    return( this.getMetadata( key ) );
  }

  /**
   * Prior to store event.
   */
  public void preStore()
  {
    // Keep the production exchange point from notifying its listeners
    // when this message belongs to a binary collaboration.
    if (binaryCollaboration != null)
    {
      final ExchangePoint exchange =
        getProductionExchangePoint();

      if (exchange != null)
      {
        exchange.setNotifyListeners(false);
      }
    }
  }

  /**
   * Releases the memory used by the content associated with this message.
   * Also clears the content on this message.
   */
  void freeContent()
  {
    if (logger.isDebugEnabled())
    {
      logger.debug("Freeing content for: " + this);
    }
    if (content != null)
    {
      // Frees the content's memory before dropping the reference. Without content this does
      // nothing.
      content.free();
      setContent(null);
    }
  }

  /**
   * Single line formatting.
   *
   * @return String
   */
  public String toString()
  {
    final StringBuilder buff = new StringBuilder();
    buff.append("Message(");
    buff.append(this.pcGetcoreId(this));
    buff.append(", ");
    buff.append(pcGetcurrentState(this).getName());
    buff.append(")");
    return buff.toString();
  }

  /**
   * Single line formatting.
   *
   * @return String
   */
  public String getXFBLogMessage()
  {
    return toString();
  }

  /**
   * Formatted multiline toString().
   *
   * @return String
   */
  public String toString( final boolean verbose )
  {
    final StringBuilder buff = new StringBuilder();
    final String nl = "\r\n\t";

    // The verbose flag is not consulted; every field is listed, each on its own "\r\n\t" line.
    buff.append("Message class:");
    buff.append(nl).append("type: ").append(this.pcGettype(this));
    buff.append(nl).append("coreId: ").append(this.pcGetcoreId(this));
    buff.append(nl).append("isChild: ").append(this.pcGetisChild(this));
    buff.append(nl).append("refToMessage: ").append(this.pcGetrefToMessage(this));
    buff.append(nl).append("integrationId: ").append(this.pcGetintegrationId(this));
    buff.append(nl).append("currentMessageId: ").append(this.pcGetcurrentMessageId(this));
    buff.append(nl).append("senderParty: ").append(this.pcGetsenderParty(this));
    buff.append(nl).append("senderRoutingId: ").append(this.pcGetsenderRoutingId(this));
    buff.append(nl).append("senderRoutingIdType: ").append(this.pcGetsenderRoutingIdType(this));
    buff.append(nl).append("receiverParty: ").append(this.pcGetreceiverParty(this));
    buff.append(nl).append("receiverRoutingId: ").append(this.pcGetreceiverRoutingId(this));
    buff.append(nl).append("receiverRoutingIdType: ").append(this.pcGetreceiverRoutingIdType(this));
    buff.append(nl).append("duplicate: ").append(this.pcGetduplicate(this));
    buff.append(nl).append("contentMimeType: ").append(this.pcGetcontentMimeType(this));
    buff.append(nl).append("documentClass: ").append(this.pcGetdocumentClass(this));
    buff.append(nl).append("ediControlId: ").append(this.pcGetediControlId(this));
    buff.append(nl).append("consumptionFilename: ").append(this.pcGetconsumptionFilename(this));
    buff.append(nl).append("productionFilename: ").append(this.pcGetproductionFilename(this));
    buff.append(nl).append("direction: ").append(this.pcGetdirection(this));
    buff.append(nl).append("productionUrl: ").append(this.pcGetproductionUrl(this));
    buff.append(nl).append("consumptionExchangePoint: ").append(this.pcGetconsumptionExchangePoint(this));
    buff.append(nl).append("resubmitInfo messageState: ").append(this.pcGetresubmitInfo(this)==null ? null : this.pcGetresubmitInfo(this).getMessageState());
    buff.append(nl).append("currentState: ").append(this.pcGetcurrentState(this) == null ? null : this.pcGetcurrentState(this).getName());
    buff.append(nl).append("currentStateType: ").append(this.pcGetcurrentStateType(this));
    buff.append(nl).append("currentPackagingState: ").append(this.pcGetcurrentPackagingState(this) == null ? null : this.pcGetcurrentPackagingState(this).getName());
    buff.append(nl).append("allStates: ").append(this.pcGetallStates(this));
    buff.append(nl).append("metadata: ").append( this.metadata );
    buff.append(nl).append("internalMetadata toMap: ").append(this.internalMetadata==null ? null : this.internalMetadata.toMap() );
    buff.append(nl).append("resubmitMetadata: ").append(this.pcGetresubmitMetadata(this));
    buff.append(nl).append("resubmitMetadataMap:").append(this.resubmitMetadataMap);
    buff.append(nl).append("customData: ").append(this.pcGetcustomData(this));
    buff.append(nl).append("binaryCollaboration: ").append(this.binaryCollaboration);
    buff.append(nl).append("binaryCollaborationHashCode: ").append(this.pcGetbinaryCollaborationHashCode(this));
    buff.append(nl).append("restartId: ").append(this.pcGetrestartId(this));

    return buff.toString();
  }

  /**
   * Transitions this message to the given state, keeping its content.
   *
   * @param nextState the new state of the message.
   */
  public void transitionState(final MessageState nextState)
  {
    // Passing the current content makes primTransitionState's reference check see the same object,
    // so the content is kept rather than freed.
    this.transitionState(nextState, this.content);
  }

  /**
   * Transitions this message to the given state; a transition requested
   * while another one is running is queued.
   *
   * @param nextState the new state of the message.
   * @param newContent the content to be associated with the state transition.
   */
  public void transitionState(
                  final MessageState nextState,
                  final VirtualData newContent )
  {
    if (nextState == null)
    {
      throw(new IllegalArgumentException(
          "null nextState is illegal."));
    }
    // A transition requested while one is running is queued rather than nested, for example one
    // started from a state's enter() or from a handler notified by stateChanged. This way
    // primTransitionState never runs inside itself on the same message.
    if (this.stateTransitionActive)
    {
      this.stateTransitionQueue.push(nextState, newContent);
    }
    else
    {
      try
      {
        this.stateTransitionActive = true;
        primTransitionState(nextState, newContent);
      }
      finally
      {
        // The flag is cleared before pop(), so a transitionState call made while popping runs
        // directly instead of being queued again. Because this is a finally block, the flag is
        // reset even when the transition throws; otherwise every later transition would only be
        // queued.
        this.stateTransitionActive = false;
        this.stateTransitionQueue.pop();
      }
    }
  }

  protected void primTransitionState(
                  final MessageState nextState,
                  final VirtualData newContent )
  {
    final MessageState previousState = this.getCurrentState();
    if (logger.isDebugEnabled())
    {
      logger.debug("Previous state of "
        + this.getCoreId()
        + " = "
        + (previousState == null
          ? "null"
          : previousState.getName()));
    }

    // With no current state, the first state is entered without any check. When the current state
    // refuses nextState, the method returns before anything changes: no leave(), no content swap
    // and no handler notification.
    if (previousState != null)
    {
      if (previousState.canTransitionTo(nextState))
      {
        previousState.leave();
      }
      else
      {
        if (logger.isDebugEnabled())
        {
          logger.debug("Returning because the previous state ("
              + previousState.getName()
              + ") of "
              + this.getCoreId()
              + " is final");
        }

        return;
      }
    }

    setCurrentState(nextState);
    // Compared by reference. Different content frees the old content first, and passing null frees
    // the content and leaves none.
    if (newContent != content)
    {
      freeContent();
      setContent(newContent);
    }

    // Handlers are told of the change after the new state and content are set, but before enter()
    // runs.
    MessageStateHandlerManager.getInstance().stateChanged(this);

    final EntityManager em = getEntityManager();
    try
    {
      // Only enter() runs inside this transaction. On a runtime failure it is rolled back if still
      // active and the exception is rethrown. This method does not restore the previous state.
      em.getTransaction().begin();
      getCurrentState().enter();
      em.getTransaction().commit();
    }
    catch (RuntimeException re)
    {
      if (em.getTransaction().isActive())
      {
        em.getTransaction().rollback();
      }

      throw re;
    }
  }

  /**
   * Implements <code>MetadataEventContent</code> by returning a
   * <code>MessageSnapshot</code> of this message.
   *
   * @return snapshot of this Message
   */
  public MetadataEventContent takeSnapshot()
  {
    return(new MessageSnapshot(this));
  }

  /**
   * Stores <code>MessageEvents</code> for all high-level and above events
   * that occur.
   *
   * @param etype <code>EventType</code> for the occurred event
   * @param ctx extended context of the occurred event
   */
  public void preProcessEvent(
                  final EventType etype, final ExtendedEventContent ctx )
  {
    // Only events at HIGH level or above are stored. A null ctx stores null details, and the
    // timestamp is in milliseconds.
    if(etype.getLevel().isAtOrAbove(EventLevel.HIGH))
    {
      try
      {
        final MessageEvent ev = new MessageEvent(
          System.currentTimeMillis(),
          etype.getName(),
          etype.getLevel().getName(),
          ((ctx == null) ? null : ctx.toXml()));
        final EntityManager dm = getEntityManager();
        dm.getTransaction().begin();
        pcGetevents(this).add(ev);
        dm.getTransaction().commit();
      }
      catch(final EventSystemException ese)
      {
        // The event is dropped after logging, and the caller is not told.
        logger.error("Error in creating Message Event.", ese);
      }
    }
  }

  /**
   * Returns the Message with the given CoreId, retrying if it is not found.
   *
   * @param coreId CoreId of the desired Message
   * @return message
   */
  public static Message getInstanceCoreId(String coreId) {
     return getInstanceCoreId(coreId, true);
  }

  /**
   * Static method that returns a Message given the CoreId.
   *
   * @param coreId CoreId of the desired Message
   * @param retry whether to retry the lookup when the message is not found
   * @return Message the message with the passed CoreId, null if not found.
   *
   */
  @SuppressWarnings("unchecked")
  public static Message getInstanceCoreId(String coreId, boolean retry)
  {
    final int MAX_RETRIES = 3;

    Message result = null;
    int queryCount = 0;

    // With retry, there are up to three lookups, each miss followed by a 500 ms pause, so a
    // missing CoreId costs about 1.5 s. Without retry there is a single lookup. A query exception
    // is logged and counts as a miss.
    while (queryCount < MAX_RETRIES)
    {
      try
      {
        final LegacyQuery<Message> query =
          PersistenceUtil.createLegacyQuery(PersistenceUtil.currentEntityManager(),
            Message.class);
        query.appendEQ("coreId", coreId);
        result = query.findOnly();
      }
      catch (Exception ex)
      {
        logger.error(
                "Could not find message with CoreId: "
                + coreId
                + " Reason: "
                + ex.getMessage());
      }
      if (result != null || !retry)
      {
        break;
      }

      queryCount++;

      try
      {
        Thread.sleep( 500 );
      }
      catch( InterruptedException ex )
      {
         // ignore this
      }
    }

    // Warns only when retrying was asked for.
    if ((result == null) && retry)
    {
      logger.warn("Could not find message with CoreId: "
        + coreId + " after re-trying "+queryCount+" times");
    }

    return(result);
  }

  /**
   * Method hasEdiControlIdDuplicates
   *
   * Query the database for message with the same SenderPartyId, RecieverPartyId and
   * EdiControlId data as this message.  Compare optional fields if present.  Return
   * true if a controlid dup is found.
   *
   * @return <code>boolean</code> indicates if a control id duplicate was found.
   */
  public boolean hasEdiControlIdDuplicates() {

    // A routing id is compared whenever it is non-null, even if empty. Its type is compared only
    // together with the id and only when it has non-blank text. A null sender routing id therefore
    // matches rows with any sender routing id.
    boolean compareSenderRoutingIds = pcGetsenderRoutingId(this)!=null;
    boolean compareSenderRoutingIdTypes = compareSenderRoutingIds
      && !StringUtil.isNullEmptyOrBlank(pcGetsenderRoutingIdType(this));

    boolean compareReceiverRoutingIds = pcGetreceiverRoutingId(this)!=null;
    boolean compareReceiverRoutingIdTypes = compareReceiverRoutingIds &&
      !StringUtil.isNullEmptyOrBlank(pcGetreceiverRoutingIdType(this));

    return runEdiDuplicateCheckQuery(compareSenderRoutingIds,
      compareSenderRoutingIdTypes,
      compareReceiverRoutingIds,
      compareReceiverRoutingIdTypes);

  }

  /**
   * Method runEdiDuplicateCheckQuery
   *
   * constructs and executes edi duplicate check query
   *
   * @param compareSenderRoutingId
   * @param compareSenderRoutingIdType
   * @param compareReceiverRoutingId
   * @param compareReceiverRoutingType
   * @return <code>boolean</code> indicating if a duplicate EdiControlId was found
   */
  private boolean runEdiDuplicateCheckQuery(boolean compareSenderRoutingId,
                   boolean compareSenderRoutingIdType,
                   boolean compareReceiverRoutingId,
                   boolean compareReceiverRoutingType) {

    // construct query
    StringBuilder sb = new StringBuilder(200);
    sb.append("select m.oid from Messages m");
    // The message itself and rejected messages never count as duplicates.
    sb.append(" where m.EdiControlId=?")
      .append(" and m.SenderPartyID=? and m.ReceiverPartyID=?")
      .append(" and m.CoreId<>? and m.CurrentStateType<>'Rejected'");
    if (compareSenderRoutingId) {
      sb.append(" and m.SenderRoutingID=?");
      if (compareSenderRoutingIdType) {
        sb.append(" and m.SenderRoutingIDType=?");
      }
    }
    if (compareReceiverRoutingId) {
      sb.append(" and m.ReceiverRoutingID=?");
      if (compareReceiverRoutingType) {
        sb.append(" and m.ReceiverRoutingIdType=?");
      }
    }

    // add any core ids that should be ignored
    Set<String> coreIdsToIgnore = getCoreIdsToIgnore();
    int size = coreIdsToIgnore.size();
    if (coreIdsToIgnore.size() > 0) {
      // One placeholder per ignored CoreId, so three ids give " and m.CoreId not in(?, ?, ?)". The
      // clause is left out for an empty set because "in()" with nothing inside is not valid SQL.
      sb.append(" and m.CoreId not in(");
      for (int i = 0; i < size; i++) {
        if (i > 0)
          sb.append(", ");
        sb.append("?");
      }
      sb.append(")");
    }

    // execute query, wrapped in try/catch deadlock retry loop
    String sql = sb.toString();

    // retry the query as long as the database reports a deadlock
    for (;;) {
      Connection conn = null;
      PreparedStatement stmt = null;
      ResultSet results = null;
      try {
        conn = PersistenceUtil.getConnection(getEntityManager());
        stmt = conn.prepareStatement(sql);
        int index = 1;
        // Bind order must follow the append order above exactly: EdiControlId, sender party,
        // receiver party, own CoreId, then each routing id and type only under the same flags that
        // added its placeholder, then the ignored CoreIds. If a flag is tested differently here
        // than in the SQL builder, every later parameter lands in the wrong slot.
        stmt.setString(index++, pcGetediControlId(this));
        stmt.setString(index++, pcGetsenderPartyId(this));
        stmt.setString(index++, pcGetreceiverPartyId(this));
        stmt.setString(index++, pcGetcoreId(this));
        if (compareSenderRoutingId) {
          stmt.setString(index++, pcGetsenderRoutingId(this));
          if (compareSenderRoutingIdType) {
            stmt.setString(index++, pcGetsenderRoutingIdType(this));
          }
        }
        if (compareReceiverRoutingId) {
          stmt.setString(index++, pcGetreceiverRoutingId(this));
          if (compareReceiverRoutingType) {
            stmt.setString(index++, pcGetreceiverRoutingIdType(this));
          }
        }
        // Set iteration order does not matter, since every placeholder in the IN list is
        // equivalent. The count must match the size used to build the list.
        for (String aCoreId : coreIdsToIgnore) {
          stmt.setString(index++, aCoreId);
        }
        if (logger.isDebugEnabled()) {
          logger.debug("Executing query: " + stmt.toString());
        }
        results = stmt.executeQuery();

        // determine if result set is emtpty
        boolean resultSetNotEmpty = results.next();

        if (logger.isDebugEnabled()) {
          logger.debug("Query returned "
            + (resultSetNotEmpty ? "non-" : "")
            + "empty result set");
        }

        // if result set is empty, then there is no duplicate
        return resultSetNotEmpty;
      }
      catch (Exception e) {
        if (e.getMessage() != null && e.getMessage().toLowerCase().contains("deadlock")) {

          /*
           * Do nothing, loop will retry
           */
          logger.warn("Deadlock detected during query for duplicate control id.  Retrying");
        }
        else {
          throw new UserException("Error querying for duplicate control id", e);
        }
      } finally {
        // Runs on every pass, including the successful return, so each retry opens a fresh
        // connection and statement and none stay open.
        GIDBUtil.close(results);
        GIDBUtil.close(stmt);
        GIDBUtil.close(conn);
      }
    } // end retry loop

  }

  /**
   * Method getCoreIdsToIgnore
   *
   * It returns a set of core ids for messages that should not be considered for a dup check.
   * Its used by hasEdiControlIdDuplicates() to build the dup check query
   *
   * @return <code>Set<String></code> a set of coreids to exclude from the duplicate check query
   */
  protected Set<String> getCoreIdsToIgnore() {
    // A set, so a CoreId found both as a resubmission relative and as a split sibling is bound
    // only once.
    Set<String> coreIds = new HashSet<String>();

    coreIds.addAll(getResubmittingMessageCoreIds());
    coreIds.addAll(getSplitSiblingMessageCoreIds());

    return coreIds;
  }

  /**
   * Method getResubmittingMessageCoreIds
   *
   * If message is resubmitted, get CoreId of resubmitting message
   * if resubmitting, get CoreIds of resubmitted messages
   * if resubmitting is parent, get CoreIds of siblings
   *
   * @return <code>Set<String></code> A set of coreIds
   */
  protected Set<String>getResubmittingMessageCoreIds() {

    Set<String> coreIds = new HashSet<String>();
    ResubmittedMessageState state = (ResubmittedMessageState) getState("Resubmitted");
    // A message that was never resubmitted has nothing to ignore.
    if (state==null) return coreIds;

    // get core id of resubmitting message
    Message resubmittingMessage = state.getResubmittingMessage();
    // The resubmitting message is excluded, together with the messages it resubmitted and, when it
    // is a parent, all of its children.
    coreIds.add(resubmittingMessage.getCoreId());
    ResubmittingMessageState resubmittingState =
      (ResubmittingMessageState) resubmittingMessage.getState("Resubmitting");

    // get core ids of resubmitted messages
    coreIds.addAll(resubmittingState.getResubmittedMessages());

    // if resubmitting message is parent, get siblings
    ParentMessageState parentState =
      (ParentMessageState) resubmittingMessage.getState("Parent");
    if (parentState==null) return coreIds;
    List siblings = parentState.getChildren();
    for (final Iterator it3 = siblings.iterator(); it3.hasNext();) {
      Message aSibling = (Message) it3.next();
      coreIds.add(aSibling.getCoreId());
    }
    return coreIds;
  }

  /**
   *
   * Method getSplitSiblingMessageCoreIds
   *
   * If this is a split message, get CoreIds of siblings
   *
   * @return <code>Set<String></code> A set of siblings
   */
  protected Set<String>getSplitSiblingMessageCoreIds() {
    Set<String> coreIds = new HashSet<String>();

    // Detemine if a PathMetadata edisplitter=child element exists in metadata, if
    // not return empty id set.
    // Get reference to ChildMessageState, if not return empty id set
    // Get reference to Parent message, if not return empty id set
    // Get reference to ParntMessageState, if not return empty id set
    // Get list of siblings and add them to the id set

    String edisplitter = getMetadata("edisplitter");
    // if this is not a split child, return the empty set
    if (!"child".equalsIgnoreCase(edisplitter)) {
      return coreIds;
    }

    // The equalsIgnoreCase check above is called on the constant, so missing metadata simply means
    // "not a split child".
    ChildMessageState childState = (ChildMessageState) getState("Child");
    if (childState==null) return coreIds;

    Message parent = childState.getParent();
    if (parent==null) return coreIds;

    ParentMessageState parentState = (ParentMessageState) parent.getState("Parent");
    if (parentState==null) return coreIds;

    List siblings = parentState.getChildren();
    for (final Iterator it3 = siblings.iterator(); it3.hasNext();) {
      Message aSibling = (Message) it3.next();
      coreIds.add(aSibling.getCoreId());
    }

    return coreIds;
  }

  /**
   * true if the objects share the same coreId.
   *
   * @param o an object
   * @return true if the objects share the same coreId.
   */
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof Message)) return false;

    final Message message = (Message) o;

    // Equality and hashCode both use only coreId, so two loaded copies of the same message are
    // equal and hash alike. coreId must be non-null for either method to work.
    return this.pcGetcoreId(this).equals(message.pcGetcoreId(message));

  }

  /**
   * hashcode based on the hashcode of the coreid.
   *
   * @return the coreid hashCode..
   */
  public int hashCode() {
    return this.pcGetcoreId(this).hashCode();
  }


  public boolean isContentDirty() {
    return contentDirty;
  }

  public void setContentDirty(boolean contentDirty) {
    this.contentDirty = contentDirty;
  }

  /**
   * Marker to determine if this message was generated from Test Manager.
   *
   * @return boolean
   */
  public boolean isTestCollaborationMessage()
  {
    return(isTestCollaborationMessage);
  }

  /**
   * Sets the isTestCollaborationMessage flag.
   *
   * @param bool boolean
   */
  public void setTestCollaborationMessage(boolean bool)
  {
    isTestCollaborationMessage = bool;
  }


  /**
   * Method getTransientProductionExchange
   *
   * Returns the production exchange point that is held only in memory
   * and not persisted.
   *
   * @return ExchangePoint
   */
  public ExchangePoint getTransientProductionExchange() {
    return transientProductionExchange;
  }

  /**
   * Method setTransientProductionExchange
   *
   * Sets the production exchange point that is held only in memory.
   *
   * @param transientProductionExchange
   */
  public void setTransientProductionExchange(ExchangePoint transientProductionExchange) {
    this.transientProductionExchange = transientProductionExchange;
  }


  /**
   * Returns the producedCount.
   *
   * @return int
   */
  public int getProducedCount()
  {
    return pcGetproducedCount(this);
  }

  /**
   * Sets the producedCount.
   *
   * @param producedCount The producedCount to set
   */
  void setProducedCount(int producedCount)
  {
      pcSetproducedCount(this,producedCount);
  }

  /**
   * Returns the resubmitCount.
   *
   * @return int
   */
  public int getResubmitCount()
  {
    return pcGetresubmitCount(this);
  }

  /**
   * Sets the resubmitCount.
   *
   * @param resubmitCount The resubmitCount to set
   */
  void setResubmitCount(int resubmitCount)
  {
      pcSetresubmitCount(this,resubmitCount);
  }


  /**
   * Returns the originationTime.
   *
   * @return long
   */
  public long getOriginationTime()
  {
    return pcGetoriginationTime(this);
  }

  /**
   * Sets the originationTime.
   *
   * @param originationTime The originationTime to set
   */
  public void setOriginationTime(long originationTime)
  {
      pcSetoriginationTime(this,originationTime);
  }

  /**
   * Returns the deliveredTime.
   *
   * @return long
   */
  public long getDeliveredTime()
  {
    return pcGetdeliveredTime(this);
  }

  /**
   * Sets the deliveredTime.
   *
   * @param deliveredTime The deliveredTime to set
   */
  void setDeliveredTime(long deliveredTime)
  {
      pcSetdeliveredTime(this,deliveredTime);
  }


  /**
   * Returns the expirationTime.
   *
   * @return long
   */
  public long getExpirationTime()
  {
    setExpirationTime(pcGetexpirationTime(this));
    return pcGetexpirationTime(this);
  }


}
