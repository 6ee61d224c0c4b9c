package com.elronor.crossworks.certmgmt;

import java.util.Calendar;
import java.util.Date;

/**
 * Encapsulates certificate/crl validity period.  Validity is 
 * measured in months, years, or days from the 
 * current time the instance is constructed.  Once constructed, 
 * the value is static and will not change.
 * <P>
 * In general, a user of the certificate should
 * pass the quantity of the unit of time - months,
 * days, or years, and a static index, such as
 * <code>ValidityPeriod.IN_MONTHS</code>.  In this
 * case, the value returned by <code>getBeginDate()</code>
 * will be the current system time at initialization.  The end
 * date will be computed based on the current time PLUS the
 * constructs of the quantity this object was instantiated with.
 * <P>
 * For example, if the user 
 * wants an end date of three years into the future from the current time, the object
 * could be constructed as:
 * <pre>
 * 		ValidityPeriod validity = new ValidityPeriod(3, ValidityPeriod.IN_YEARS);
 * 		validity.getEndDate() //will be 3 years from now
 * </pre>
 * <P>
 * It is also possible to create a <code>ValidityPeriod</code> object by
 * passing explicit begin and end dates.
 */
public class ValidityPeriod {

    /**
     * Encodes the unit of time 'in months'.
     */
	public static final int IN_MONTHS = 2;
	
	/**
	 * Encodes the unit of time 'in years'.
	 */
	public static final int IN_YEARS = 1;
	
	/**
	 * Encodes the unit of time 'in days'.
	 */
	public static final int IN_DAYS = 5;
	
	
	/**
	 * The index for this ValidityPeriod's unit of time.
	 */
	int unitOfTime;
	
	
	/**
	 * This ValidityPeriod's period of time.
	 */
	int period;
	
	
	/**
	 * The begin <code>Date</code> of this object
	 */
	Date beginDate;
	
	/**
	 * The end <code>Date</code> of this object
	 */
	Date endDate;
	
	
	/**
	 * Constructs a <code>ValidityPeriod</code> object
	 * specifying an end date by a quantity some time from
	 * the creation time; the construct is
	 * expected to be one of the construct indexes,
	 * such as <code>ValidityPeriod.IN_MONTHS</code>; presumed
	 * values include IN_MONTHS, IN_YEARS, and IN_DAYS.
	 * The begin date will be computed when (during) the creation
	 * of this object.
	 *
	 * @param	period	An integer representing the quantity of the unit of
	 *                      time (for example, 3 for 3 days).
	 * @param	unitOfTime	One of <code>ValidityPeriod.IN_YEARS</code>, 
	 *				<code>ValidityPeriod.IN_MONTHS</code>, or
	 *				<code>ValidityPeriod.IN_DAYS</code>.
	 * @throws		IllegalArgumentException	If the unit of time provided is not one of the
	 *				constants defined in this class.
	 */
	public ValidityPeriod(int period, int unitOfTime)
	{
		super();
		
		// Any other field number is rejected before it can reach Calendar.add. The period itself
		// is not checked: zero gives an end date equal to the begin date, and a negative value
		// gives one before it.
		if (unitOfTime != IN_DAYS && unitOfTime != IN_MONTHS && unitOfTime != IN_YEARS)
			throw new IllegalArgumentException("Invalid duration field: " + unitOfTime);
		
		this.unitOfTime = unitOfTime;
		this.period = period;
		
		// Compute the begin and end dates
		computeDates();
	}
	
		
	/**
	 * Creates a <code>ValidityPeriod</code> object from explicit
	 * begin and end dates; unit and period of time are left unset.
	 *
	 * @param	beginDate	The begin <code>java.util.Date</code> of this Validity Period.
	 * @param	endDate	The end <code>java.util.Date</code> of this Validity Period.
	 */
	public ValidityPeriod(Date beginDate, Date endDate)
	{
		// This form runs no checks and leaves unitOfTime and period at 0. That matches none of the
		// unit constants, so getUnitOfTime() carries no meaning for such an object.
		this.beginDate = beginDate;
		this.endDate = endDate;
	}
	
	
	/**
	 * @return	An integer specifying this objects unit of time.
	 * @see		ValidityPeriod#IN_DAYS
	 * @see		ValidityPeriod#IN_YEARS
	 * @see		ValidityPeriod#IN_MONTHS
	 */
	public final int getUnitOfTime()
	{
		return unitOfTime;
	}
	
	
	/**
	 * @return	the duration value of this <code>ValidityPeriod</code> object
	 *					(NOT end date).
	 */
	public final int getPeriodOfTime()
	{
		return period;
	}
	
	
	/**
	 * @return	A <code>Date</code> object with the value of this object's begin date.
	 */
	public final Date getBeginDate()
	{
		return beginDate;
	}
	
	
	/**
	 * @return	A <code>Date</code> object with the value of this object's end date.
	 */
	public final Date getEndDate()
	{
		return endDate;
	}
	
	
	/**
	 * Computes the begin and end dates based on the current date and the period
	 * of time and unit provided at object construction.  <code>unitOfTime</code>
	 * must be one of the static intergers in this class.
	 */
	protected void computeDates() {
		Calendar calendarBegin = Calendar.getInstance();
		beginDate = calendarBegin.getTime();
		// The end date is computed from a clone, so both dates come from the same instant. A
		// second Calendar.getInstance() could read a later time.
		Calendar calendarEnd = (Calendar)calendarBegin.clone();
		// unitOfTime is passed straight to Calendar.add as a field number. This is why IN_YEARS,
		// IN_MONTHS and IN_DAYS are 1, 2 and 5: the values of Calendar.YEAR, Calendar.MONTH and
		// Calendar.DATE. Changing a constant changes which field is added. Calendar clamps the
		// day, so adding 1 month to January 31 gives the last day of February.
		calendarEnd.add(unitOfTime, period);
		endDate = calendarEnd.getTime();
	}

}
