package com.elronor.alerts.sources;

import com.elronor.alerts.ActiveAlert;
import com.elronor.alerts.AlertDefinition;
import com.elronor.alerts.AlertDefinitionsManager;
import com.elronor.alerts.DataElement;
import com.elronor.alerts.DataType;
import com.elronor.alerts.InprocessAlert;
import com.elronor.alerts.InprocessAlertMetaData;
import com.elronor.alerts.InprocessAlertSearch;
import com.elronor.alerts.PersistedAlert;
import com.elronor.alerts.SourceData;
import com.elronor.alerts.actions.AbstractAlertAction;
import com.elronor.alerts.sources.criteria.Expression;
import com.elronor.common.system.SystemProperties;
import com.elronor.lang.Copyable;
import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.SafeSimpleDateFormat;
import com.elronor.util.UnitOfTime;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.ParseException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.persistence.DiscriminatorColumn;
import javax.persistence.EntityManager;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.jdbc.DiscriminatorStrategy;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;
import org.apache.openjpa.util.UserException;

@javax.persistence.Entity
@javax.persistence.Table(name = "alertsTriggerSources")
@DiscriminatorColumn(name="Class")
@DiscriminatorStrategy("class-name")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value={"DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL"}, justification="these findbugs are in the OpenJPA code, not fixable from our code.")
public abstract class TriggerSource extends AbstractPersistableObject implements Copyable, PersistenceCapable,
	Externalizable
{
	/**
	 * The <code>Logger</code> for this class.
	 */
	private static final Logger logger = Logger.getLogger(TriggerSource.class);
	
	////////////////////////////////////////////////////////////////////////////
	// STATIC MEMBERS
	////////////////////////////////////////////////////////////////////////////
	
	/**
	 * The first doc date format that is used to parse the doc date when looking for out of order
	 * alert related documents.
	 */
	public final static SafeSimpleDateFormat docDateFormat1= 
		new SafeSimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy",Locale.getDefault());

	/**
	 * The second doc date format that is used to parse a doc date in English when the first format fails.
	 */
	public final static SafeSimpleDateFormat docDateFormat2 =
		new SafeSimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy",Locale.ENGLISH);
	
	@javax.persistence.Id @javax.persistence.Column(name = "OID") 
	@javax.persistence.GeneratedValue
	public long jpaId;
	
	@javax.persistence.Version @javax.persistence.Column(name = "JdoVersion")
	public int jpaVersion;
	
	/**
	 * The <code>ActiveAlert</code> that uses this trigger.
	 */
	protected transient ActiveAlert activeAlert;	
	
	/**
	 * The oid of the <code>InprocessAlert</code> that is currently running this source. It is used to look up
	 * the <code>InprocessAlert</code> when this source fires without an <code>ActiveAlert</code>.
	 */
	protected transient long inprocessAlertOID;
	
	/**
	 * The sequence number for this source within the <code>AlertDefinitions</code> expression. When the source
	 * fires, it is checked against the sequence number stored in the <code>InprocessAlert</code>.
	 */
	protected transient int sequenceNumber;
	
	/**
	 * A reference to a class that searches the data store for an out of order document event that may be related 
	 * to the alert that just fired.
	 */
	static transient InprocessAlertSearch	inprocessAlertSearch = null;
	
	
	
	public long getJpaId()
	{
		// Reading through pcGetjpaId lets the state manager know the field was accessed, instead
		// of reading the field directly.
		return pcGetjpaId(this);
	}
	
	public int getJpaVersion()
	{
		return pcGetjpaVersion(this);
	}

	/**
	 * Called to make and initialize a copy of this <code>TriggerSource</code>.
	 * 
	 * @param activeAlert The <code>ActiveAlert</code> that will use the copy.
	 * @return A copy of this <code>TriggerSource</code>.
	 */
	public final TriggerSource createActiveSource(ActiveAlert activeAlert)
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("Make a copy of " + this.getClass().toString());
		}
		
		TriggerSource copy = (TriggerSource)this.copy();
		// The owning alert is set on the copy before checkInprocessAlertRestart runs, so that
		// check works on a copy already bound to its alert.
		copy.activeAlert = activeAlert;
		
		// if this is an event source, check if the activeAlert was started because an inprocess alert
		// was found.
		if (copy instanceof EventSource)
		{
			EventSource	eventSource = (EventSource)copy;
			eventSource.checkInprocessAlertRestart();
		}
		
		return copy;
	}

	
	
	/**
	 * This is called when the <code>TriggerSource</code> is satisfied. The <code>ActiveAlert</code> will be
	 * notified of this fact. This may cause the underlying <code>InprocessAlert</code> to advance its sequence
	 * number and possibly perform out alert actions if the alert is fully resolved.
	 *
	 * @param sourceData The <code>SourceData</code> associated with the event that caused this
	 * 	<code>TriggerSource</code> to fire.
	 */
	protected void fire(SourceData sourceData)
	{
		if (activeAlert == null)
		{
			try
			{
				// this is an inprocess alert
				synchronized (InprocessAlert.getSyncObject())
				{
					// find inprocess from the oid
					InprocessAlert	ipa = InprocessAlert.find(inprocessAlertOID);
					
					// was it in the db?
					if (ipa == null)
					{
						if (logger.isDebugEnabled())
						{
							logger.debug("InprocessAlert not found in DB so not firing");	
						}
						return;
					}
					
					if (ipa.getIdentity() == null)
					{
						if (logger.isDebugEnabled())
						{
							logger.debug("InprocessAlert detected IPA object with null identity so not firing");	
						}
						return;
					}


					// hmmm, it may have already been deleted
					if (InprocessAlert.getDeletedIdentity(ipa.getIdentity().getObjectId()) == true)
					{
						if (logger.isDebugEnabled())
						{
							logger.debug("InprocessAlert detected deleted object so not firing");	
						}
						return;
					}
					
					// ok, are we related to last updated object,
					if (InprocessAlert.getUpdatedIdentity(ipa.getIdentity().getObjectId(), sequenceNumber + 1) == true)
					{
						if (logger.isDebugEnabled())
						{
							logger.debug("InprocessAlert detected updated object so not firing");	
						}
						return;
					}
					
					// here's a little extra check. The trigger sequence number needs to be the same as the
					// inprocess 
					if (sequenceNumber == ipa.getSequenceNum())
					{
						// See if there is out of order data to handle for this source.
						SourceData previousOutOfOrderSourceData = findPreviousSourceData(ipa);
						int index = ipa.getSequenceNum();	// our seq num is a match
						
						// An out of order doc is only used if its doc date lies within the SLA time of the
						// current doc date. For sources that are not time lapse sources the SLA time is 0.
						if (previousOutOfOrderSourceData != null)
						{
							// Sources that are not time lapse sources keep 0 here, so only an
							// out-of-order document with exactly the same parsed doc date is used.
							long slaTimeMillis = 0;	/* ms */ 
							if (this instanceof TimeLapseSource)
							{
								// This assumes the time lapse value is a UnitOfTime. A
								// ClassCastException here is caught by the outer catch, logged as
								// a warning, and the source does not fire.
								slaTimeMillis = ((UnitOfTime)((TimeLapseSource)this).getTimeLapse().getValue()).toMilliseconds();
							}
							if (!isSlaTimeSatisfiedForOutOfOrderDocs(previousOutOfOrderSourceData, ipa, slaTimeMillis))
							{
								// The out of order doc did not satisfy the SLA time, so do not use it
								// for this trigger evaluation.
								previousOutOfOrderSourceData = null;
							}
						}
						
						// If there is no out of order data then perform actions and delete this inprocess alert,
						// otherwise the inprocess alert is advanced past the out of order document.
						if (previousOutOfOrderSourceData == null)
						{
							if (logger.isDebugEnabled())
							{
								logger.debug("InprocessAlert detected null previousSourceData so firing");	
							}
							// keep stats
							AlertDefinitionsManager.getInstance().addAlertsFiredCount();
	
							// save source data
							ipa.assignTriggerSource(this);
							
							// get metadata
							InprocessAlertMetaData	alertMetaData = 
								InprocessAlert.getAllMetaData(ipa.getAlertDefId(), true, false, true, true);
							
							// the condition text is taken from the metadata
							String condition = alertMetaData.getExpressionText(index);
							
							// fill metadata with SourceData
							PersistenceUtil.currentEntityManager().getTransaction().begin();
							ipa.getLastSourceData().appendData("AlertCondition", condition);

							// setting NumberOfOccurances on the lastSourceData since it is a child data element
							if (ipa.getAlertDefId() != null)
							{
								EntityManager	dsm = PersistenceUtil.currentEntityManager();
								LegacyQuery query = PersistenceUtil.createLegacyQuery(dsm, PersistedAlert.class);
								query.appendEQ("alertDefId", ipa.getAlertDefId());
								// count the alerts already persisted for this definition
								int numberOfOccurrences = query.executeCountQuery().intValue();
								ipa.getLastSourceData().setValue(
									"Event.NumberOfOccurances", DataType.Integer, numberOfOccurrences + 1);
							}

							PersistenceUtil.currentEntityManager().getTransaction().commit();
							
							// perform actions
							performActions(alertMetaData.getActions(index), ipa);
							
							// remove the oid here or we can't delete it
							InprocessAlert.putDeletedIdentity(ipa.getIdentity().getObjectId());
							
							// this guy is a match so remove has child
							if (ipa.isComplex() == true)
							{
								InprocessAlert.deleteComplexInprocessAlerts(ipa.getComplexGroupId());
							} else {
								ipa.remove();	// remove assigned source only
							}
						}
						else
						{
							if (logger.isDebugEnabled())
							{
								logger.debug("InprocessAlert detected out of order alert related document " +
									"so not firing");	
							}
							// Bump stats counter 
							AlertDefinitionsManager adMan = AlertDefinitionsManager.getInstance();
							adMan.addOutOfOrderAlertRelatedDocumentEventsCount();

							// fetch meta data
							InprocessAlertMetaData alertMetaData = InprocessAlert.getAllMetaData(
								ipa.getAlertDefId(), true, true, true, false);
							
							// determine if there are any more alert source expressions 
							List expressions = alertMetaData.getExpressions();
							
							// make sure there is an expression after the next one, otherwise the
							// inprocess alert is removed.
							if ((index + 2) < expressions.size())
							{
								// mark the inprocess alert as updated and let each active alert's document
								// source try to advance it
								InprocessAlert.putUpdatedIdentity(ipa.getIdentity().getObjectId(), index);
								
								// get all sources an validate against the inprocess alert
								Collection coll = AlertDefinitionsManager.getInstance()
									.getActiveAlerts(ipa.getAlertDefId());
								// If there are no active alerts for the definition, the alert
								// stays marked as updated but nothing advances it.
								if ((coll != null) && (coll.size() >= 1))
								{
									for (Object obj : coll)
									{
										ActiveAlert tempActiveAlert = (ActiveAlert)obj;
										
										// get source
										TriggerSource documentSource = tempActiveAlert.getDocumnetSource();
										
										// get the next next expression
										Expression nextExpression = (Expression)expressions.get(index + 2);
										
										// update inprocess alert	
										documentSource.updateIfValidInprocessAlert(
											ipa, nextExpression, previousOutOfOrderSourceData,
											alertMetaData, index + 1, ipa.isComplex());
									}
								}
							}
							else
							{
								// remove the oid here
								InprocessAlert.putDeletedIdentity(ipa.getIdentity().getObjectId());
								
								// this guy is a match for the second to last source so remove has child
								if (ipa.isComplex() == true)
								{
									InprocessAlert.deleteComplexInprocessAlerts(ipa.getComplexGroupId());
								} else {
									ipa.remove();	// remove assigned source only
								}
							}
						}					
					}
					else
					{
						if (logger.isDebugEnabled())
						{
							logger.debug("InprocessAlert detected wrong sequence number: " +
								"Expected(code) " + sequenceNumber + ", was(DB) " + ipa.getSequenceNum());	
						}
					}
				} // end sync block	
			}
			catch (Exception e)
			{
				logger.warn(e.toString(), e);
			}
		}
		else
		{
			// With an owning ActiveAlert, none of the inprocess checks run here; the event is
			// handed straight to the alert.
			activeAlert.fire(this, sourceData);
		}
	}
	
	
	
	/**
	 * This method determines if the doc date of the out of order source data lies within the SLA time
	 * of the doc date of the last source data of the inprocess alert.
	 * 
	 * @param previousOutOfOrderSourceData The source data of the out of order document.
	 * @param ipa The IPA object we are validating for.
	 * @param slaTimeMillis The SLA time in milliseconds.
	 * @return boolean true iff both doc dates were found and lie within the SLA time of each other
	 */
	private boolean isSlaTimeSatisfiedForOutOfOrderDocs(SourceData previousOutOfOrderSourceData, InprocessAlert ipa, long slaTimeMillis)
	{
		// This returns false, and the out-of-order document is ignored so the alert fires
		// normally, whenever either doc date is missing or cannot be parsed.
		Date 	previousOutOfOrderDocDate = null;
		
		/* ***** Extract DocDate from previousOutOfOrderSourceData **** */
		
		String	dateAttributeName 		= SystemProperties.getValueAsString("alerts.dateAttributeNameForSlaTimes", 
			"DocumentDate");
		
		DataElement de = previousOutOfOrderSourceData.getData("Document." + dateAttributeName);
		if (de != null)
		{
			String sDate = de.getValue().toString();
			
			// Try to parse the date form app locale 
			try {
				// The pattern matches Date.toString() output. The default locale is tried first
				// for day, month and zone names, then English. If both fail, an error is logged
				// and the date stays null.
				previousOutOfOrderDocDate = docDateFormat1.parse(sDate);
				if (logger.isDebugEnabled())
				{
					logger.debug("previousOutOfOrderDocDate is " + previousOutOfOrderDocDate.toString());
				}
			} catch (ParseException e1)
			{
				// couldn't parse in app locale so now try ENG locale
				try {
					previousOutOfOrderDocDate = docDateFormat2.parse(sDate);
					if (logger.isDebugEnabled())
					{
						logger.debug("previousOutOfOrderDocDate is " + previousOutOfOrderDocDate.toString());
					}
				} catch (ParseException e2)
				{
					logger.error(e2.toString(), e2);
				}
			}
		}
		
		if (previousOutOfOrderDocDate == null)
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("Could not locate previousOutOfOrderDocDate.");
			}
			return false;
		}
		
		
		
		/* ***** Extract DocDate from ipa.getLastSourceData() **** */
		
		Date	currentStartSlaDocDate = null;
		SourceData currentSourceData = ipa.getLastSourceData();
		if (currentSourceData != null)
		{
			de = currentSourceData.getData("Document." + dateAttributeName);
			if (de != null)
			{
				String sDate = de.getValue().toString();
				
				// Try to parse the date form app locale 
				try {
					currentStartSlaDocDate = docDateFormat1.parse(sDate);
					if (logger.isDebugEnabled())
					{
						logger.debug("currentStartSlaDocDate is " + currentStartSlaDocDate.toString());
					}
				} catch (ParseException e1)
				{
					// couldn't parse in app locale so now try ENG locale
					try {
						currentStartSlaDocDate = docDateFormat2.parse(sDate);
						if (logger.isDebugEnabled())
						{
							logger.debug("currentStartSlaDocDate is " + currentStartSlaDocDate.toString());
						}
					} catch (ParseException e2)
					{
						logger.error(e2.toString(), e2);
					}
				}
			}		
		}
		
		if (currentStartSlaDocDate == null)
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("Could not locate currentStartSlaDocDate.");
			}
			return false;
		}
		
		
	
		/*
		* Now that we have both doc dates encoded, make sure the out of order docDate is within the tested
		* Time Lapse from the current docDate
		*/
		
		long t1 = previousOutOfOrderDocDate.getTime();
		long t2 = currentStartSlaDocDate.getTime();
		// Math.abs makes the test symmetric, so the out-of-order document may be dated before or
		// after the current one. For example, with a 5 minute lapse (300,000 ms), documents 90,000
		// ms apart pass and documents 301,000 ms apart do not. With an SLA of 0, only identical
		// timestamps pass.
		if (Math.abs(t1 - t2) <= slaTimeMillis)
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("The doc dates were within time so this SLA is satisfied.");
			}
			return true;
		}
		else
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("The doc dates were outside time so this SLA is not satisfied.");
			}
			return false;
		}
	}
	
	
	
	
	
	/**
	 * This method is called when an inprocess alert is found on some other expressions source.
	 *
	 * @param inprocessAlert The <code>InprocessAlert</code> that to compare with this source.
	 * @param nextExpression The next expression in the <code>AlertDefinition</code>.
	 * @param sourceData The <code>SourceData</code> associated with the event that caused this
	 * 	<code>TriggerSource</code> to fire.
	 * @param metaData the metaData for this inprocess alert
	 * @param index the index of the inprocess alerts current expression 
	 * @param bComplex whether the inprocess alert is complex
	 * @return boolean true if we updated the inprocess alert.
	 */
	protected boolean updateIfValidInprocessAlert(
		InprocessAlert inprocessAlert,
		Expression nextExpression,
		SourceData sourceData,
		InprocessAlertMetaData metaData,
		int index,
		boolean bComplex)
	{
		// The base class has no behaviour here. Any subclass used as a document source must
		// override this method.
		throw new RuntimeException("Method not implemented in abstract base class", new Throwable());
	}

	
	
	/**
	 * Called to find an out of order source data document for this source.
	 * @param ipa The InprocessAlert that we are looking for a match with.
	 * @return The SourceData that matches the InprocessAlert.
	 */
	private SourceData findPreviousSourceData(InprocessAlert ipa)
	{
		// go get the implementation of the InprocessAlertSearch that is used to locate out of order
		// doc info that matches out alerts source data
		if (inprocessAlertSearch == null)
		{
			try {

				inprocessAlertSearch = (InprocessAlertSearch)
				Class.forName("com.elronor.txm.services.alert.InprocessAlertSearchImpl").newInstance();
		
			} catch (Exception e)
			{
				logger.error(e.toString(), e);
			}
		}

		// go get the source data
		return inprocessAlertSearch.findOutOfOrderDocSourceData(ipa, this);	
	}
	
	
	
	/**
	 * This method is called to perform the supplied collection of <code>AlertAction</code>s.
	 *
	 * @param actions The collection of zero or more <code>AlertAction</code> instances to perform.
	 * @param inprocessAlert The <code>InprocessAlert</code> that is fully resolved with an associated 
	 * <code>SourceData</code> list.
	 */
	private void performActions(Collection actions, InprocessAlert inprocessAlert)
	{
		// Actions that are disabled, or internally disabled, are skipped. A failing action is
		// logged, and the remaining actions still run.
		if (logger.isDebugEnabled())
		{
			logger.debug("Number of actions to perform = " + actions.size());
		}

		for (Object obj : actions) 
		{
			AbstractAlertAction action = (AbstractAlertAction)obj;
			if (action.isEnabled() && !action.isInternallyDisabled())
			{
				try
				{
					if (logger.isDebugEnabled())
					{
						logger.debug("Action invoke on " + action.getClass().toString());
					}
					// keep stats
					AlertDefinitionsManager adMan = AlertDefinitionsManager.getInstance();
					// The counter is bumped before invoke, so failed invocations are counted too.
					adMan.addActionsFiredCount();
					action.invoke(inprocessAlert);
				}
				catch (Exception e)
				{
					logger.error("Failed to invoke AlertAction: " + action.getClass().getName(), e);
				}
			}
		}
	}
	
	
	
	/**
	 * Access the owning <code>ActiveAlert</code>.
	 *
	 * @return The owning <code>ActiveAlert</code>.
	 */
	protected ActiveAlert getActiveAlert()
	{
		return activeAlert;
	}

	

	/**
	 * This method is called to start the source listening for events. Once this is called this
	 * <code>TriggerSource</code> is ready to use.
	 */
	public abstract void startActiveSource();
	
	
	/**
	 * This method may be used to startActiveSource a TriggerSource with an AlertDefinition.
	 * 
	 * @param alertDef The AlertDefinition associated with this trigger source
	 */
	public void startActiveSource(AlertDefinition alertDef)
	{
		// The AlertDefinition is ignored here; subclasses may override to use it.
		startActiveSource();
	}
	/**
	 * This method may be used to startActiveSource a TriggerSource with an originalStartTime.
	 * 
	 * @param originalStartTime
	 */
	public void startActiveSource(long originalStartTime)
	{
		// The start time is ignored here; subclasses may override to use it.
		startActiveSource();
	}

	
	/**
	 * This method is called to stop the source listening for events. Any allocated resources such as
	 * listeners or threads need to be released.
	 */
	public abstract void stopActiveSource();
	
	

	/**
	 * Sets the oid of the <code>InprocessAlert</code> that is currently running this source.
	 * 
	 * @param oid The oid of the associated <code>InprocessAlert</code>
	 */
	public void setInprocessAlertOID(long oid)
	{
		this.inprocessAlertOID = oid;
	}
	
	
	
	/**
	 * Gets the oid of the <code>InprocessAlert</code> that is currently running this source.
	 * 
	 * @return The oid of the associated <code>InprocessAlert</code>
	 */
	public long getInprocessAlertOID()
	{
		return this.inprocessAlertOID;
	}

	
	
	/**
	 * Sets the sequence number for this source within the <code>AlertDefinitions</code> expression. If the
	 * source fires, we can check that its sequence number matches what was stored in the
	 * <code>InprocessAlert</code>.
	 * 
	 * @param sequenceNumber The sequence number for this source within the <code>AlertDefinitions</code> expression.
	 */
	public void setSequenceNumber(int	sequenceNumber)
	{
		this.sequenceNumber = sequenceNumber;
	}

	
	///////////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////////
	////////////////////                                                         //////////////////
	////////////////////                OpenJPA ENHANCEMENT                      //////////////////
	////////////////////                                                         //////////////////
	///////////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////////


	private static int pcInheritedFieldCount;


	// The order of these names and types defines managed field indices 0 (jpaId) and 1
	// (jpaVersion), which the switch statements below rely on.
	private static String[] pcFieldNames = new String[] {
		"jpaId",
		"jpaVersion"
	};
	private static Class[] pcFieldTypes = new Class[] {
		long.class,
		int.class
	};
	private static byte[] pcFieldFlags = new byte[] {
		26,
		21
	};
	private static Class pcPCSuperclass;


	protected transient boolean pcVersionInit;

	// Static Block
	static
	{
	// The class is registered with the OpenJPA registry when it is loaded, so persistence can find
	// its field metadata.
	PCRegistry.register(
		(TriggerSource.triggerSourceClass != null) ? TriggerSource.triggerSourceClass :
			(triggerSourceClass = classForName("com.elronor.alerts.sources.TriggerSource")),
		pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass,
		"TriggerSource", null
	  );
	}

	/**
	 * Indicates whether the entity is detached.
	 *
	 * @return true if it is detached, false if not, and null if status cannot be determined
	 */
	public java.lang.Boolean pcIsDetached()
	{
		if (pcStateManager != null) {
			if (pcStateManager.isDetached()) return Boolean.TRUE;
			return Boolean.FALSE;
		}
		// With no state manager, a non-DESERIALIZED detached state, a nonzero version, or a
		// version that has been set all mean the entity was loaded before. Otherwise the status is
		// unknown and null is returned.
		if (pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED) return Boolean.TRUE;
		if (this.jpaVersion != 0) return Boolean.TRUE;
		if (this.pcVersionInit == true) return Boolean.TRUE;
		return null;
	}

	/**
	 * Returns the detached state object.
	 *
	 * @return The detached state object.
	 */
	public java.lang.Object pcGetDetachedState()
	{
		return this.pcDetachedState;
	}

	/**
	 * Attaches the detached state object.
	 */
	public void pcSetDetachedState(java.lang.Object state)
	{
		this.pcDetachedState = state;
	}

	/**
	 * The implementation of the <code>Externalizable</code> method,
	 * which initializes a detach state from the serialization input stream.
	 */
	public void readExternal(ObjectInput in) throws IOException, java.lang.ClassNotFoundException
	{
		// The read order must mirror writeExternal: unmanaged fields, detached state, state
		// manager, id, then version.
		this.pcReadUnmanaged(in);
		pcSetDetachedState(in.readObject());
		pcReplaceStateManager((StateManager)in.readObject());
		this.jpaId = in.readLong();
		this.jpaVersion = in.readInt();
	}

	/**
	 * Override this method in a subclass to include unmanaged
	 * field information in detached state.
	 */
	protected void pcReadUnmanaged(ObjectInput in) throws IOException, java.lang.ClassNotFoundException
	{
	}

	/**
	 * The implementation of the <code>Externalizable</code> method,
	 * which stores a detached state into the serialization output stream.
	 */
	public void writeExternal(ObjectOutput out) throws IOException
	{
		pcWriteUnmanaged( out);
		if (this.pcStateManager != null) {
			// When the state manager writes the detached form itself, the id and version are not
			// written here.
			if (this.pcStateManager.writeDetached(out)) return;
		} else {
			out.writeObject(pcGetDetachedState());
			out.writeObject(null);
		}
		out.writeLong(jpaId);
		out.writeInt(jpaVersion);
	}

	/**
	 * Override this method in a subclass to include unmanaged
	 * field information in serialized state.
	 */
	protected void pcWriteUnmanaged(ObjectOutput out) throws IOException
	{
	}

	/**
	 * Dynamically inject PersistenceCapable instance.
	 */
	public synchronized void pcReplaceStateManager(StateManager sm) throws SecurityException
	{
		// An existing state manager decides its own replacement; the new one is not simply
		// assigned.
		if (this.pcStateManager != null) {
			this.pcStateManager = this.pcStateManager.replaceStateManager(sm);
		} else {
			this.pcStateManager = sm;
		}
	}

	/**
	 * Return the current state manager.
	 */
	public StateManager pcGetStateManager()
	{
		return this.pcStateManager;
	}

	/**
	 * Return the current version.
	 */
	public java.lang.Object pcGetVersion()
	{
		// Without a state manager, the version comes from the field itself.
		if (this.pcStateManager == null) return new Integer(jpaVersion);
		return this.pcStateManager.getVersion();
	}

	/**
	 * Indicate that fieldName has been modified.
	 */
	public void pcDirty(java.lang.String fieldName)
	{
		if (this.pcStateManager == null) return;
		this.pcStateManager.dirty(fieldName);
	}

	/**
	 * Indicate whether instance is in transactional state.
	 */
	public boolean pcIsTransactional()
	{
		if (this.pcStateManager == null) return false;
		return this.pcStateManager.isTransactional();
	}

	/**
	 * Indicate whether instance is in persistent state.
	 */
	public boolean pcIsPersistent()
	{
		if (this.pcStateManager == null) return false;
		return this.pcStateManager.isPersistent();
	}

	/**
	 * Indicate whether instance is in dirty state.
	 */
	public boolean pcIsDirty()
	{
		if (this.pcStateManager == null) return false;
		StateManager sm = this.pcStateManager;
		// Before asking, the state manager gets a chance to detect changes made directly to
		// fields.
		RedefinitionHelper.dirtyCheck(sm);
		return sm.isDirty();
	}

	/**
	 * Indicate whether instance is in new state.
	 */
	public boolean pcIsNew()
	{
		if (this.pcStateManager == null) return false;
		return this.pcStateManager.isNew();
	}

	/**
	 * Indicate whether instance is in deleted state.
	 */
	public boolean pcIsDeleted()
	{
		if (this.pcStateManager == null) return false;
		return this.pcStateManager.isDeleted();
	}

	/**
	 * Return the oid for the instance, registering with the state
	 * manager.
	 */
	public java.lang.Object pcFetchObjectId()
	{
		if (this.pcStateManager == null) return null;
		return this.pcStateManager.fetchObjectId();
	}

	/**
	 * Indicate whether instance is being serialized.
	 */
	public boolean pcSerializing()
	{
		if (this.pcStateManager == null) return false;
		return this.pcStateManager.serializing();
	}

	/**
	 * Return the current generic context.
	 */
	public java.lang.Object pcGetGenericContext()
	{
		if (this.pcStateManager == null) return null;
		return this.pcStateManager.getGenericContext();
	}

	/**
	 * Constructs a new object id from the key field of this instance.
	 */
	public java.lang.Object pcNewObjectIdInstance()
	{
		// The Class object is resolved once and cached in triggerSourceClass.
		return new LongId( (triggerSourceClass != null) ? triggerSourceClass :
					(triggerSourceClass
						= classForName("com.elronor.alerts.sources.TriggerSource")),
					this.jpaId);
	}

	/**
	 * Constructs a new object id from the given object identity.
	 */
	public java.lang.Object pcNewObjectIdInstance(java.lang.Object oid)
	{
		return new LongId( (triggerSourceClass != null) ? triggerSourceClass :
					(triggerSourceClass
						= classForName("com.elronor.alerts.sources.TriggerSource")),
					(java.lang.String) oid);
	}

	/**
	 * Initialize the key field of this instance from
	 * the supplied object id.
	 */
	public void pcCopyKeyFieldsFromObjectId(java.lang.Object oid)
	{
		LongId o = (LongId) oid;
		this.jpaId = o.getId();
	}

	/**
	 * Store the key field of the supplied object id
	 * into the given field consumer.
	 */
	public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer, java.lang.Object oid)
	{
		LongId o = (LongId) oid;
		// Managed field indices are offset by the number of inherited managed fields.
		int i = 0 + pcInheritedFieldCount;
		consumer.storeLongField(i, o.getId());
	}

	/**
	 * Copy the given fields of this instance to the
	 * corresponding object id.
	 */
	public void pcCopyKeyFieldsToObjectId(java.lang.Object oid)
	{
		// Copying key fields into an object id is not supported and always throws.
		throw new InternalException();
	}

	/**
	 * Copy the given fields of this instance to the
	 * corresponding object id.
	 */
	public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier, java.lang.Object oid)
	{
		throw new InternalException();
	}

		protected void pcClearFields() {
			this.jpaId = 0;
			this.jpaVersion = 0;
		}

		public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
			// TriggerSource is abstract, so the persistence layer cannot create instances of it;
			// this always throws.
			throw new UserException();
		}

		public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
			throw new UserException();
		}

		protected static int pcGetManagedFieldCount() {
			return 2;
		}

		public void pcReplaceField(int index) {
			int field = index - pcInheritedFieldCount;
			if (field < 0) {
				throw new IllegalArgumentException();
			}

			switch (field) {
				case 0:
					this.jpaId = this.pcStateManager.replaceLongField(this, index);
					return;

				case 1:
					this.jpaVersion = this.pcStateManager.replaceIntField(this, index);
					// pcVersionInit records that the version was loaded, so pcIsDetached can treat
					// a loaded version of 0 as detached.
					this.pcVersionInit = true;
					return;

				default:
					throw new IllegalArgumentException();
			}
		}

		public void pcReplaceFields(int[] fields) {
			for (int i = 0; i < fields.length; ++i) {
				pcReplaceField(fields[i]);
			}
		}

		public void pcProvideField(int index) {
			int field = index - pcInheritedFieldCount;
			if (field < 0) {
				throw new IllegalArgumentException();
			}

			switch (field) {
				case 0:
					this.pcStateManager.providedLongField(this, index, this.jpaId);
					return;

				case 1:
					this.pcStateManager.providedIntField(this, index, this.jpaVersion);
					return;

				default:
					throw new IllegalArgumentException();
			}
		}

		public void pcProvideFields(int[] fields) {
			for (int i = 0; i < fields.length; ++i) {
				pcProvideField(fields[i]);
			}
		}

		protected void pcCopyField(TriggerSource pc, int index) {
			int field = index - pcInheritedFieldCount;
			if (field < 0) {
				throw new IllegalArgumentException();
			}

			switch (field) {
				case 0:
					this.jpaId = pc.jpaId;
					return;

				case 1:
					this.jpaVersion = pc.jpaVersion;
					return;

				default:
					throw new IllegalArgumentException();
			}
		}

		public void pcCopyFields(Object pc, int[] fields) {
			TriggerSource tpc = (TriggerSource) pc;
			// Fields are only copied between instances that share the same, non-null state
			// manager.
			if (tpc.pcStateManager != this.pcStateManager) {
				throw new IllegalArgumentException();
			}

			if (this.pcStateManager == null) {
				throw new IllegalStateException();
			}

			for (int i = 0; i < fields.length; ++i) {
				pcCopyField(tpc, fields[i]);
			}
		}

		private static final long pcGetjpaId(TriggerSource pc) {
			if (pc.pcStateManager == null) {
				return pc.jpaId;
			}

			pc.pcStateManager.accessingField(pcInheritedFieldCount + 0);
			return pc.jpaId;
		}

		private static final void pcSetjpaId(TriggerSource pc, long val) {
			if (pc.pcStateManager == null) {
				pc.jpaId = val;
				return;
			}

			// With a state manager present, the change goes through it so it is tracked, and the
			// field is not assigned here.
			pc.pcStateManager.settingLongField(pc, pcInheritedFieldCount + 0, pc.jpaId, val, 0);
		}

		private static final int pcGetjpaVersion(TriggerSource pc) {
			if (pc.pcStateManager == null) {
				return pc.jpaVersion;
			}

			pc.pcStateManager.accessingField(pcInheritedFieldCount + 1);
			return pc.jpaVersion;
		}

		private static final void pcSetjpaVersion(TriggerSource pc, int val) {
			if (pc.pcStateManager == null) {
				pc.jpaVersion = val;
				// The same flag as in pcReplaceField is set when the version is set without a
				// state manager.
				pc.pcVersionInit = true;
				return;
			}

			pc.pcStateManager.settingIntField(pc, pcInheritedFieldCount + 1, pc.jpaVersion, val, 0);
		}

		public int pcGetEnhancementContractVersion() {
			return 2;
		}

		static Class classForName(String name) {
			try {
				return Class.forName(name);
			} catch (ClassNotFoundException e) {
				// A missing class is turned into an Error, so callers such as the static
				// registration are not forced to catch it.
				throw new NoClassDefFoundError(e.getMessage());
			}
		}

		static Class triggerSourceClass;
		protected transient StateManager pcStateManager;

		private transient Object pcDetachedState;
		public TriggerSource () {
			super();
		}

}
