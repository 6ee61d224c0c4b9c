package com.elronor.alerts.sources;

import com.elronor.alerts.AlertDefinition;
import com.elronor.alerts.Constants;
import com.elronor.alerts.InprocessAlert;
import com.elronor.alerts.SourceData;
import com.elronor.alerts.sources.criteria.ValueOperand;
import com.elronor.common.system.SystemProperties;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.UnitOfTime;

import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import javax.persistence.CascadeType;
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
import org.apache.openjpa.persistence.Dependent;

@Entity
@Table(name="alertsTimeLapseSources")
@PrimaryKeyJoinColumn(name="OID")
@Inheritance(strategy=InheritanceType.JOINED)
public class TimeLapseSource extends TriggerSource
	implements Schedulable {
	/**
	* logger.
	*/
	private static final Logger logger =
		Logger.getLogger(
		"com.elronor.alerts.sources.TimeLapseSource");

	/**
	 * The amount of time after which this source triggers the alert.
	 */
	@OneToOne(cascade={CascadeType.PERSIST, CascadeType.REMOVE},
			  fetch=FetchType.LAZY)
	@JoinColumn(name="SecondsOID", nullable=false)
	@Dependent(true)
	private ValueOperand seconds;
	
	/**
	* Reference to the scheduled task.
	*/
	private transient ScheduledTask scheduledTask;

	/**
	* The time this source is started.
	*/
	private transient Date startTime;

	/** 
	 * seconds constructor
	 * @param seconds amount of time after which to collect this
	 *                source's data for alerting purposes
	 *
	 * @throw IllegalArgumentException if seconds value is 0  
	**/
	public TimeLapseSource(long seconds) throws IllegalArgumentException
	{
		if (logger.isDebugEnabled())
			logger.debug("TimeLapseSource object constructed, seconds="+seconds);

        // The same check runs again in setTimeLapse.
        if (seconds == 0)
            throw new IllegalArgumentException("seconds value cannot be 0");

        setTimeLapse(seconds);
	}

	/**
	* timespan constructor 
	 * @param timespan amount of time after which to collect this source's
	 *                 data for alerting purposes
	 * @throw IllegalArgumentException if seconds value is 0  
	**/
	public TimeLapseSource(UnitOfTime timespan) throws IllegalArgumentException
	{
		if (logger.isDebugEnabled())
			logger.debug("TimeLapseSource object constructed, seconds="+timespan.toMilliseconds()/1000);

        setTimeLapse(timespan);
	}

	/** 
	 * seconds operand constructor
	 * @param seconds amount of time after which to collect this
	 *                source's data for alerting purposes
	 * @throw IllegalArgumentException if seconds value is 0  
	**/
	public TimeLapseSource(ValueOperand seconds) throws IllegalArgumentException
	{
		this.setTimeLapse(seconds);

		if (logger.isDebugEnabled())
        {
            // Only runs when debug is on. It splits on the characters 'm' and 's' and treats the
            // first token as milliseconds.
            StringTokenizer st =
                new StringTokenizer(seconds.getValue().toString(), "ms");
            String nextToken = st.nextToken();
            logger.debug("TimeLapseSource object constructed, seconds="+
                (Long.parseLong(nextToken)/1000));
        }
	}

	/* no-argument constructor required for persistence */
	public TimeLapseSource()
	{
	}

    /* copies the values of this object into a new copy */
	public Object copy()
	{
		// The copy shares this object's ValueOperand instance. The transient fields are copied
		// only by copyIntoTransient.
		TimeLapseSource copy = new TimeLapseSource (seconds);
		copyInto(copy);

		return copy;
	}

    /* Copies the simple members of this class to the defined destination */
    public void copyInto(Object destination)
    {
        // A null destination is ignored. A destination of any other type throws
        // ClassCastException.
        if (destination == null)
            return;

        TimeLapseSource copy = (TimeLapseSource)destination;

        copy.seconds = seconds;
	}

	/**
	 * Copies the transient members of this class to the defined destination
	 *
	 * @param tls the class to receive the values of the transients defined
	 * for this class.
	 */
	public void copyIntoTransient(TimeLapseSource tls)
	{
		// Lets a copy carry on a running schedule, since these fields are not persisted.
		tls.scheduledTask = scheduledTask;
		tls.startTime= startTime;
        tls.activeAlert = activeAlert;
        tls.inprocessAlertOID = inprocessAlertOID;
        tls.sequenceNumber = sequenceNumber;

    }

	/**
	* Fires the alert.
	*/
	public void execute()
	{
		// Only valid after a startActiveSource call, which sets both scheduledTask and startTime.
		if (scheduledTask.isCancelled())
		{
			logger.debug("scheduledTask is cancelled so not firing");
			return;
		}

		Date stopTime = new Date();

		SourceData sourceData = new SourceData(this, 0);
		sourceData.appendData("Timer.StartTime", startTime);
		sourceData.appendData("Timer.StopTime", stopTime);

		// Elapsed time between the start and this firing, in milliseconds.
		sourceData.appendData("Timer.TotalTimeSpan",
			UnitOfTime.createMilliseconds(
				stopTime.getTime() - startTime.getTime()));

		logger.debug("scheduledTask is firing");

		fire(sourceData);
	}

	/**
	 * @return The amount of time after which this source triggers the alert.
	 *	 */
	public ValueOperand getTimeLapse()
	{
		return seconds;
	}

	/**
	 * @param seconds
	 *			The amount of time after which this source triggers the alert.
	 */
	public void setTimeLapse(long seconds) throws IllegalArgumentException
	{
		// Only zero is rejected; other values, including negative ones, are accepted.
		if (seconds == 0)
			throw new IllegalArgumentException(
				"seconds value cannot be 0");

		this.seconds = new ValueOperand(UnitOfTime.createSeconds(seconds));
	}

	/**
	* @param timelapse
	*			The amount of time after which this source triggers the alert.
	*/
	public void setTimeLapse(UnitOfTime timelapse)
		throws IllegalArgumentException
	{
		// Rejects any span whose toSeconds() is 0, not only an exact zero.
		if (timelapse.toSeconds() == 0)
			throw new IllegalArgumentException("seconds value cannot be 0");

		this.seconds = new ValueOperand(timelapse);
	}

	/**
	 * @param seconds The amount of time after which this source triggers the alert.
	 */
	public void setTimeLapse(ValueOperand seconds)
		throws IllegalArgumentException
	{
		 // The operand is stored as given, so other holders of it see later changes.
		 if (!ValueOperand.evaluate(seconds.getValue()))
			 throw new IllegalArgumentException(
				 "seconds value cannot be 0");

		 this.seconds = seconds;
	}

	/* starts the source */
	public void startActiveSource()
	{
		startTime = new Date();
		scheduledTask = new ScheduledTask(this);

		// The stored operand value must be a UnitOfTime, or this cast fails.
		UnitOfTime uot = (UnitOfTime) getTimeLapse().getValue();

		if (logger.isDebugEnabled())
			logger.debug("Schedule task to fire in " +
							uot.toSeconds() + " seconds");

		scheduledTask.schedule(uot);
	}

    /* starts the source */
    public void startActiveSource(AlertDefinition ad)
    {
        // Partner status alerts resume from the timestamp of the first in-process alert stored for
        // this definition, so the countdown carries on from the earlier start.
        if (ad.isAlertTypePartnerStatus())
        {
            List list = InprocessAlert.getAllInprocessAlerts(ad.getId());
            if (list.size() > 0)
            {
                InprocessAlert inprocessAlert = (InprocessAlert)list.get(0);
                startActiveSource(inprocessAlert.getTimestamp());
            }
            else
            {
                // This call must come before the alert is built, because it sets the startTime
                // that the new in-process alert stores.
                startActiveSource();
                // maintain current state of ps, create
                // a new timestamp and link to the scheduled task
                logger.debug("Adding new PS inprocess alert");

                // Handle inprocess PS alerts
                EntityManager dsm = PersistenceUtil.currentEntityManager();
                dsm.getTransaction().begin();
                try
                {
                
                // Records the start time so a later call can resume from it.
                InprocessAlert inprocessAlert = new InprocessAlert(null,
                												 ad.getId(), null, 1,
                												 startTime.getTime(), 0,
                												 null);
                dsm.persist(inprocessAlert);
                dsm.getTransaction().commit();
                }
                catch (Exception e)
                {
                    if (dsm.getTransaction().isActive())
                        dsm.getTransaction().rollback();
                    throw e;
                }
            }
        }
        else
            startActiveSource();
    }

	/* starts the source */
	public void startActiveSource(long originalStartTime)
	{
		startTime = new Date();
		scheduledTask = new ScheduledTask(this);

        UnitOfTime uot = (UnitOfTime) getTimeLapse().getValue();

        // Zero means there is no earlier start to resume, so the full lapse is used.
        if(originalStartTime != 0)
        {
            // Remaining time is measured from the original start, not from now, with a floor of 10
            // seconds. Example: lapse 300 s, original start 60 s ago gives 240000 ms; a lapse that
            // has already run out gives 10000 ms.
            long shouldFireInMillis = (originalStartTime +
                                        uot.toMilliseconds() - startTime.getTime());
            if (shouldFireInMillis < 10000)
                shouldFireInMillis = 10000;

            uot = UnitOfTime.createMilliseconds(shouldFireInMillis);
        }

        // Add a configurable skew to the firing time so that records
        // timing out together do not all alert at exactly the same moment
        long latencySkewFactorSeconds = SystemProperties.getValueAsLong(
            "alerts.latencyAlertSeconds",
            Constants.DEFAULT_LATENCY_ALERT_SECONDS
        );
        // The skew is added on both paths, so a fresh start with a 300 s lapse and a 30 s skew
        // fires after 330 s.
        uot = uot.add(UnitOfTime.createSeconds(latencySkewFactorSeconds));

        if (logger.isDebugEnabled())
            logger.debug("Scheduling TimeLapseSource to fire in seconds: " +
				uot.toSeconds());

        scheduledTask.schedule(uot);
	}

	/* Stops this source */
	public void stopActiveSource()
	{
		// Only valid after a startActiveSource call has set scheduledTask.
		scheduledTask.cancel();
	}

	/**
	 * @return Returns the scheduledTask.
	 */
	public ScheduledTask getScheduledTask()
	{
		return scheduledTask;
	}

	/**
	 * @param scheduledTask The scheduledTask to set.
	 */
	public void setScheduledTask(ScheduledTask scheduledTask)
	{
		this.scheduledTask = scheduledTask;
	}

	/**
	 * @return Returns the startTime.
	 */
	public Date getStartTime()
	{
		return startTime;
	}

	/**
	 * @param startTime The startTime to set.
	 */
	public void setStartTime(Date startTime)
	{
		this.startTime = startTime;
	}
}
