package com.elronor.alerts.sources;

import com.elronor.alerts.ActiveAlert;
import com.elronor.alerts.AlertDefinition;
import com.elronor.alerts.PersistedAlert;
import com.elronor.alerts.SourceData;
import com.elronor.alerts.sources.criteria.Expression;
import com.elronor.events2.EventManager;
import com.elronor.events2.EventSubscriber;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventLevel;
import com.elronor.events2.event.EventType;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.Dependent;

/**
 * This class is responsible for listening for Events from the EventManager 
 * and collecting SourceData to be passed to an ActiveAlert.  
 * This class utilizes the EventSourceFilter to limit the Events received by this source for processing and it utilizes the Expression and 
 * SourceData objects to evaluate if this source has received the necessary Data. 
 *
 */
@Entity
@Table(name = "alertsEventSources")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class EventSource extends TriggerSource implements EventSubscriber, PersistenceCapable, Externalizable {
	private static final Logger logger = Logger.getLogger(EventSource.class.getName());
	public static final String ALERT_DEF_NAME = "AlertDefinition.Name";
	public static final String EVENT_NAME = "Event.Name";
	public static final String EVENT_TYPE = "Event.EventType";
	public static final String EVENT_LEVEL = "Event.EventLevel";
	public static final String EVENT_TIMESTAMP = "Event.Timestamp";
	public static final String EVENT_EXTENDEDCONTENT = "Event.ExtendedEventContent";
	/**
	 * The value under this key is the occurrence count including the current event.
	 */
	public static final String EVENT_OCCURANCES = "Event.NumberOfOccurances";
	/**
	 * Used to limit the Event by EventType and EventLevel.
	 */
	@OneToOne(cascade = {CascadeType.PERSIST, CascadeType.REMOVE}, fetch = FetchType.LAZY)
	@JoinColumn(name = "EventFilterOID", nullable = false)
	@Dependent(true)
	public EventSourceFilter filter = new EventSourceFilter();
	
	/**
	 * The expression is dependent, so it is removed together with this source.
	 */
	@OneToOne(cascade = { CascadeType.PERSIST, CascadeType.REMOVE }, fetch = FetchType.LAZY)
	@JoinColumn(name = "ExpressionOID", nullable = false)
	@Dependent(true)
	protected Expression expression;

	/**
	 * The number of matching Events needed before this source fires.  
	 * Standard behavior is to fire on the first matching Event.  To make the source 
	 * increment its occurance count with each new Event before firing, set this to a number greater than 1.
	 */
	@Column(name = "NumberOfOccurances")
	protected int numberOfOccurances = 1;
	
	@OneToOne(cascade = { CascadeType.PERSIST, CascadeType.REMOVE }, fetch = FetchType.LAZY)
	@JoinColumn(name = "PostExpressionOID", nullable = false)
	@Dependent(true)
	protected Expression postExpression;

	/**
	 * This counter is transient and absent from writeExternal. It starts at 0 after construction
	 * or deserialization.
	 */
	protected transient int curNumberOfOccurances = 0;

	/*
	 * Default Constructor
	 */
	public EventSource() {
		super();
	}

	/**
	 * Constructor
	 *
	 * @param eventType - EventType for filtering
	 */
	public EventSource(EventType eventType) {
		// The default constructor runs first so the filter exists before the type is added.
		this();
		addEventType(eventType);
	}

	/**
	 * <p>Subscribe to event types (filter).</p>
	 */
	public void addEventType(EventType eventType) {
		// The filter is read through the accessor so a lazily loaded filter is fetched before it
		// is modified.
		pcGetfilter(this).addEventType(eventType);
	}

	/**
	 * check if there are inprocess alerts that need to be restarted
	 */
	protected void checkInprocessAlertRestart() {
	}

	/**
	 * This method construct a SourceData object filled with the Data collected from this
	 * Alert.  This object will be added to the activeAlert for criteria evaluation.
	 * This method will query the Data Store to retrieve and add the name of the AlertDefinition
	 * and the number of occurances to the SourceData object.
	 * 
	 * @param event - The event for which this Source has received.
	 * @param includeEEC - Specify whether or not the Source Data should include the extended content.
	 * @return - The SourceData constructed from this source.
	 * @see SourceData
	 * @see #onEvent(Event)
	 * @see ActiveAlert#addSourceData(SourceData)
	 * @see Expression#evaluate(List)
	 * @see EventSource#fire(SourceData)
	 */
	@SuppressWarnings("unchecked")
	protected SourceData constructSourceData(Event event, boolean includeEEC) {
		AlertDefinition alertDef = null;
		SourceData data = new SourceData(this);
		ActiveAlert activeAlert = getActiveAlert();
		
		if (null != activeAlert) {
			alertDef = activeAlert.getAlertDefinition();
			if (null != alertDef) {
				EntityManager dsm = PersistenceUtil.currentEntityManager();
				// The definition is looked up again by id in the current entity manager. The name
				// is appended only if that lookup finds a row.
				AlertDefinition myAlertDef = dsm.find(AlertDefinition.class, Long.valueOf(alertDef.getId()));
				if (null != myAlertDef)
					data.appendData(ALERT_DEF_NAME, myAlertDef.getName());

			}
		}
		
		data.appendData(EVENT_NAME, event.getName());
		// The event's type and level must be non-null, because their names are read without a
		// check.
		data.appendData(EVENT_TYPE, event.getEventType().getName());
		data.appendData(EVENT_LEVEL, event.getEventLevel().getName());
		data.appendData(EVENT_TIMESTAMP, event.getTimestamp());
		// Extended content is included only when requested and present. onEvent always requests
		// it.
		if (includeEEC && null != event.getExtendedContent()) {
			data.appendData(EVENT_EXTENDEDCONTENT, event.getExtendedContent().toString());
		}
		if (null != alertDef) {
			// retrieve from Data Store
			EntityManager dsm = PersistenceUtil.currentEntityManager();
			
			LegacyQuery query = PersistenceUtil.createLegacyQuery(dsm, PersistedAlert.class);
			query.appendEQ("name", alertDef.getName());
		    // This replaces the in-memory counter with the number of PersistedAlert rows that
		    // share the alert definition's name. It happens only when an alert definition is
		    // present, and onEvent increments the counter straight after this call.
		    curNumberOfOccurances = query.executeCountQuery().intValue();	
		}
		
		// One is added so the reported count includes the current event. If 2 matching
		// PersistedAlert rows exist, the value stored is 3.
		data.appendData(EVENT_OCCURANCES, curNumberOfOccurances + 1);
		return data;
	}

	@Override
	public Object copy() {
		EventSource source = new EventSource();
		copyInto(source);
		return source;
	}

	@Override
	public void copyInto(Object other) {
		if (null == other)
			return;
		EventSource source = (EventSource)other;
		pcSetexpression(source, pcGetexpression(this));
		// The filter is duplicated through copy(), so the copies filter independently. The
		// expression reference is shared between both sources.
		pcSetfilter(source, (EventSourceFilter)pcGetfilter(this).copy());
		pcSetnumberOfOccurances(source, pcGetnumberOfOccurances(this));
		pcSetpostExpression(source, pcGetpostExpression(this));

	}

	public Expression getCriteria() {
		return pcGetexpression(this);
	}

	public Expression getPostCriteria() {
		return pcGetpostExpression(this);
	}

	/**
	 * @return - A Collection of EventTypes used to filter the Events received by this class.
	 */
	public Collection getEventTypes() {
		// The returned view is read-only. Event types are changed through addEventType and
		// removeEventType.
		return Collections.unmodifiableCollection(pcGetfilter(this).getEventTypes());
	}

	public EventLevel getMinimumEventLevel() {
		return EventSourceFilter.pcGetminimumLevel(pcGetfilter(this));
	}

	/**
	 * 
	 * @return - The number of occurances that this source requires the Alert to be created.
	 */
	public int getNumberOfOccurances() {
		return pcGetnumberOfOccurances(this);
	}

	/**
	 * <p>Gets called when an event occurs on an EventPublisher which passes an EventSource's Filter.</p>
	 * <p>A new SourceData object is created and filled with data, and the criteria are evaluated
	 * against it together with the active alert's existing source data.</p>
	 * <p>If the required number of occurances is reached or the post criteria are satisfied, this method will 
	 * perform the fire() method; otherwise the SourceData is added to the active alert.</p>
	 * 
	 * @param	event	the incoming event
	 *
	 * @see		#fire(SourceData)
	 * @see		#startActiveSource()
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void onEvent(Event event) {
		// create the incoming source data
		SourceData incomingData = constructSourceData(event, true);
		if (null == incomingData) {
			// should never happen
			return;
		}

		// create a copy and add this incoming data. 
		List sourceDataCopy = new ArrayList(getActiveAlert().getSourceData());
		sourceDataCopy.add(incomingData);

		// evaluate the criteria against the existing and incoming source data
		if (pcGetexpression(this) != null) {
			// The expression is reloaded from the store before each evaluation. If it can no
			// longer be found, the event is dropped without counting.
			pcSetexpression(this, refreshExpression());
			if (pcGetexpression(this) == null)
				return;

			if (!pcGetexpression(this).evaluate(sourceDataCopy)) {
				return;
			}
		}
		
		curNumberOfOccurances++;

		// The threshold is compared after the increment, so the default of 1 fires on the first
		// event that passes the criteria. A threshold of 3 with no stored alerts adds data on the
		// first and second events and fires on the third.
		if (curNumberOfOccurances >= pcGetnumberOfOccurances(this)) {
			// the required number of occurances has been reached. 
			fire(incomingData);
		} else { 
			// The post criteria are consulted only while the occurrence threshold is still unmet.
			if (null != pcGetpostExpression(this) && pcGetpostExpression(this).evaluate(sourceDataCopy)) {
				// the post criteria are satisfied
				fire(incomingData);
			} else {
				// add this source data object to the active alert. 
				getActiveAlert().addSourceData(incomingData);
			}
		}
	}

	/**
	 * <p>refreshes this sources expression from the data store.</p>
	 *
	 * @return the refreshed expression
	 */
	protected Expression refreshExpression() {
		// An expression with no identity, or with a null or zero object id, has no stored row to
		// reload from, so it is returned unchanged.
		if (pcGetexpression(this).getIdentity() == null || pcGetexpression(this).getIdentity().getObjectId() == null || pcGetexpression(this).getIdentity().getObjectId().longValue() == 0L)
			return pcGetexpression(this);

		if (logger.isDebugEnabled()) logger.debug("Reload Expression from current data store manager");
		Long expOID = pcGetexpression(this).getIdentity().getObjectId();
		pcSetexpression(this, PersistenceUtil.currentEntityManager().find(Expression.class, expOID));
		return pcGetexpression(this);
	}

	/**
	 * <p>Unsubscribes to event types (filter).</p>
	 */
	public boolean removeEventType(EventType eventType) {
		return pcGetfilter(this).removeEventType(eventType);
	}

	public TriggerSource setCriteria(Expression exp) {
		if (logger.isDebugEnabled()) logger.debug("Setting Expression: "+exp.toString());
		pcSetexpression(this, exp);
		return this;
	}

	/**
	 * <p>Sets the minimum event level an event must be to process.</p>
	 */
	public void setMinimumEventLevel(EventLevel eventLevel) {
		EventSourceFilter.pcSetminimumLevel(pcGetfilter(this), eventLevel);
	}

	/**
	 * <p>the number of occurances that need to happen before this source fires.
	 * Default value is 1, which is the standard behavior of firing on the
	 * first matching Event.</p>
	 * 
	 * @param num - greater than or equal to 1.
	 */
	public EventSource setNumberOfOccurances(int num) {
		// No range check is made. Any value of 1 or less makes every matching event fire.
		pcSetnumberOfOccurances(this, num);
		return this;
	}

	public void setPostCriteria(Expression criteria) {
		pcSetpostExpression(this, criteria);
	}

	/**
	 * <p>Subscribes this source to the EventManager with its event filter.</p>
	 * 
	 * @see #stopActiveSource()
	 */
	@Override
	public void startActiveSource() {
		if (logger.isDebugEnabled()) {
			// Only the first event type is logged, and only when the filter has at least one.
			if (pcGetfilter(this) != null && pcGetfilter(this).getEventTypes() != null && pcGetfilter(this).getEventTypes().size() > 0)
				logger.debug("Subscribe to EventManager with filter: " + pcGetfilter(this).getEventTypes().toArray()[0].toString());
		}
		EventManager.getInstance().subscribe(this, pcGetfilter(this));
	}

	/**
	 * <p>Unsubscribes this source from the EventManager.</p>
	 * 
	 * @see #startActiveSource()
	 * @see EventManager#unsubscribe(EventSubscriber)
	 */
	@Override
	public void stopActiveSource() {
		if (logger.isDebugEnabled())
			logger.debug("Unsubscribing this EventSource object from the EventManager");
		EventManager.getInstance().unsubscribe(this);
	}
	
	@Override
	protected void preStore() {
		super.preStore();
		// The expression is persisted before the source is stored, because ExpressionOID is a
		// non-null join column.
		if (pcGetexpression(this) != null && !PersistenceUtil.isPersistent(pcGetexpression(this))) {
			getEntityManager().persist(pcGetexpression(this));
		}
		
	}
	
	public Expression getExpression() {
		return pcGetexpression(this);
	}

static Class triggerSourceClass;
static Class expressionClass;
static Class eventSourceFilterClass;
static Class eventSourceClass;
/**
 * This is fixed once at class initialization from TriggerSource's count. Every field number in
 * this class is offset by it.
 */
private static int pcInheritedFieldCount = TriggerSource.pcGetManagedFieldCount();
private static String[] pcFieldNames;
private static Class[] pcFieldTypes;
private static byte[] pcFieldFlags;
/**
 * The superclass is resolved by name once and cached in triggerSourceClass.
 */
private static Class pcPCSuperclass = triggerSourceClass != null ? triggerSourceClass : (triggerSourceClass = classForName("com.elronor.alerts.sources.TriggerSource"));
protected transient boolean pcVersionInit;
public int pcGetEnhancementContractVersion()
{
    return 2;
}
static Class classForName(String name)
    {
    try
    {
        return Class.forName(name);
    }
    catch (ClassNotFoundException _ex)
    {
        // The checked exception becomes an error so this method can be used in static initializers
        // and field initializers.
        throw new NoClassDefFoundError(_ex.getMessage());
    }
    }
/**
 * Clearing sets even the initialized defaults to zero or null. This includes numberOfOccurances,
 * which becomes 0, and filter, which becomes null.
 */
protected void pcClearFields()
{
    super.pcClearFields();
    expression = null;
    filter = null;
    numberOfOccurances = 0;
    postExpression = null;
}
public PersistenceCapable pcNewInstance(StateManager stateManager, Object oid, boolean clear)
{
	// The instance is built through the default constructor, so its field defaults survive unless
	// clear is requested.
	EventSource result = new EventSource();
	if (clear)
		result.pcClearFields();
	result.pcStateManager = stateManager;
	result.pcCopyKeyFieldsFromObjectId(oid);
	return result;
}
public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clear)
{
	EventSource result = new EventSource();
	if (clear)
		result.pcClearFields();
	result.pcStateManager = stateManager;
	return result;
}
protected static int pcGetManagedFieldCount()
{
    // The 4 here must equal the length of pcFieldNames, pcFieldTypes and pcFieldFlags.
    return 4 + TriggerSource.pcGetManagedFieldCount();
}
public void pcReplaceField(int fieldIndex)
{
    // Absolute field numbers place the TriggerSource fields first. Subtracting the inherited count
    // gives this class's local index, which follows the pcFieldNames order. For example, with 3
    // inherited fields, number 5 maps to local index 2, which is numberOfOccurances.
    int index = fieldIndex - pcInheritedFieldCount;
    if (index < 0)
    {
        super.pcReplaceField(fieldIndex);
        return;
    }
    switch (index)
    {
    case 0: // 'expression'
        expression = (Expression)pcStateManager.replaceObjectField(this, fieldIndex);
        return;

    case 1: // 'filter'
        filter = (EventSourceFilter)pcStateManager.replaceObjectField(this, fieldIndex);
        return;

    case 2: // 'numberOfOccurances'
        numberOfOccurances = pcStateManager.replaceIntField(this, fieldIndex);
        return;

    case 3: // 'postExpression'
        postExpression = (Expression)pcStateManager.replaceObjectField(this, fieldIndex);
        return;
    }
    // An index beyond this class's four fields is rejected.
    throw new IllegalArgumentException();
}
public void pcReplaceFields(int fieldIndices[])
{
    for (int i = 0; i < fieldIndices.length; i++)
        pcReplaceField(fieldIndices[i]);

}
public void pcProvideField(int fieldIndex)
{
    int index = fieldIndex - pcInheritedFieldCount;
    if (index < 0)
    {
        super.pcProvideField(fieldIndex);
        return;
    }
    switch (index)
    {
    case 0: // 'expression'
        pcStateManager.providedObjectField(this, fieldIndex, expression);
        return;

    case 1: // 'filter'
        pcStateManager.providedObjectField(this, fieldIndex, filter);
        return;

    case 2: // 'numberOfOccurances'
        pcStateManager.providedIntField(this, fieldIndex, numberOfOccurances);
        return;

    case 3: // 'postExpression'
        pcStateManager.providedObjectField(this, fieldIndex, postExpression);
        return;
    }
    throw new IllegalArgumentException();
}

public void pcProvideFields(int fieldIndices[])
{
    for (int i = 0; i < fieldIndices.length; i++)
        pcProvideField(fieldIndices[i]);

}
protected void pcCopyField(EventSource fromObject, int fieldIndex)
{
    int index = fieldIndex - pcInheritedFieldCount;
    if (index < 0)
    {
        super.pcCopyField(fromObject, fieldIndex);
        return;
    }
    switch (index)
    {
    case 0: // 'expression'
        expression = fromObject.expression;
        return;

    case 1: // 'filter'
        filter = fromObject.filter;
        return;

    case 2: // 'numberOfOccurances'
        numberOfOccurances = fromObject.numberOfOccurances;
        return;

    case 3: // 'postExpression'
        postExpression = fromObject.postExpression;
        return;
    }
    throw new IllegalArgumentException();
}

public void pcCopyFields(Object fromObject, int fieldNumbers[])
{
    EventSource o = (EventSource)fromObject;
    // Fields are copied only between instances that share the same non-null state manager.
    if (o.pcStateManager != pcStateManager)
        throw new IllegalArgumentException();
    if (pcStateManager == null)
        throw new IllegalStateException();
    for (int i = 0; i < fieldNumbers.length; i++)
        pcCopyField(o, fieldNumbers[i]);

}
/**
 * When managed, the state manager is told before the read so that a lazy field can be loaded.
 * Direct field reads skip this step.
 */
protected static final Expression pcGetexpression(EventSource _this)
{
    if (_this.pcStateManager == null)
        return _this.expression;
    _this.pcStateManager.accessingField(pcInheritedFieldCount + 0);
    return _this.expression;
}

/**
 * When managed, the change goes through the state manager so the field is tracked as modified. The
 * old value is passed along with the new one.
 */
protected static final void pcSetexpression(EventSource _this, Expression val)
{
    if (_this.pcStateManager == null)
        _this.expression = val;
    else
        _this.pcStateManager.settingObjectField(_this, pcInheritedFieldCount + 0, _this.expression, val, 0);
}
private static final EventSourceFilter pcGetfilter(EventSource _this)
{
    if (_this.pcStateManager == null)
        return _this.filter;
    _this.pcStateManager.accessingField(pcInheritedFieldCount + 1);
    return _this.filter;
}

private static final void pcSetfilter(EventSource _this, EventSourceFilter val)
{
    if (_this.pcStateManager == null)
        _this.filter = val;
    else
        _this.pcStateManager.settingObjectField(_this, pcInheritedFieldCount + 1, _this.filter, val, 0);
}
protected static final int pcGetnumberOfOccurances(EventSource _this)
{
    if (_this.pcStateManager == null)
        return _this.numberOfOccurances;
    _this.pcStateManager.accessingField(pcInheritedFieldCount + 2);
    return _this.numberOfOccurances;
}

protected static final void pcSetnumberOfOccurances(EventSource _this, int val)
{
    if (_this.pcStateManager == null)
        _this.numberOfOccurances = val;
    else
        _this.pcStateManager.settingIntField(_this, pcInheritedFieldCount + 2, _this.numberOfOccurances, val, 0);
}
protected static final Expression pcGetpostExpression(EventSource _this)
{
    if (_this.pcStateManager == null)
        return _this.postExpression;
    _this.pcStateManager.accessingField(pcInheritedFieldCount + 3);
    return _this.postExpression;
}

protected static final void pcSetpostExpression(EventSource _this, Expression val)
{
    if (_this.pcStateManager == null)
        _this.postExpression = val;
    else
        _this.pcStateManager.settingObjectField(_this, pcInheritedFieldCount + 3, _this.postExpression, val, 0);
}
public void readExternal(ObjectInput objectinput)
    throws IOException, ClassNotFoundException
{
    pcReadUnmanaged(objectinput);
    pcSetDetachedState(objectinput.readObject());
    pcReplaceStateManager((StateManager)objectinput.readObject());
    // The superclass id and version are read between the header objects and this class's own
    // fields.
    super.jpaId = objectinput.readLong();
    super.jpaVersion = objectinput.readInt();
    expression = (Expression)objectinput.readObject();
    filter = (EventSourceFilter)objectinput.readObject();
    numberOfOccurances = objectinput.readInt();
    postExpression = (Expression)objectinput.readObject();
}
protected void pcReadUnmanaged(ObjectInput objectinput)
    throws IOException, ClassNotFoundException
{
    super.pcReadUnmanaged(objectinput);
}
/**
 * The write order here must mirror readExternal exactly. That order is unmanaged data, detached
 * state, state manager, id, version, and then the four fields.
 */
public void writeExternal(ObjectOutput objectoutput)
    throws IOException
{
    pcWriteUnmanaged(objectoutput);
    if (pcStateManager != null)
    {
        // If the state manager writes the detached form itself, nothing more is written.
        if (pcStateManager.writeDetached(objectoutput))
            return;
    }
    else
    {
        // An unmanaged instance writes its detached state and a null state manager. These are the
        // two objects read back in readExternal.
        objectoutput.writeObject(pcGetDetachedState());
        objectoutput.writeObject(null);
    }
    objectoutput.writeLong(super.jpaId);
    objectoutput.writeInt(super.jpaVersion);
    objectoutput.writeObject(expression);
    objectoutput.writeObject(filter);
    objectoutput.writeInt(numberOfOccurances);
    objectoutput.writeObject(postExpression);
}
protected void pcWriteUnmanaged(ObjectOutput objectoutput)
    throws IOException
{
    super.pcWriteUnmanaged(objectoutput);
}
static 
{
    pcFieldNames = (new String[] {
        "expression", "filter", "numberOfOccurances", "postExpression"
    });
    pcFieldTypes = (new Class[] {
        expressionClass != null ? expressionClass : (expressionClass = classForName("com.elronor.alerts.sources.criteria.Expression")), eventSourceFilterClass != null ? eventSourceFilterClass : (eventSourceFilterClass = classForName("com.elronor.alerts.sources.EventSourceFilter")), Integer.TYPE, expressionClass != null ? expressionClass : (expressionClass = classForName("com.elronor.alerts.sources.criteria.Expression"))
    });
    pcFieldFlags = (new byte[] {
        21, 21, 26, 21
    });
    // This registers the field metadata with a prototype instance. The pcNewInstance methods
    // create new instances the same way, through the default constructor.
    PCRegistry.register(eventSourceClass != null ? eventSourceClass : (eventSourceClass = classForName("com.elronor.alerts.sources.EventSource")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "EventSource", new EventSource());
}
}
