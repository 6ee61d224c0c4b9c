package com.elronor.events2.purge;

import com.elronor.common.system.SystemProperties;

import org.apache.log4j.Logger;

/**
 * Snapshot of the purge age settings; getEventPurgeConfig reads them from system properties and
 * setEventPurgeConfig writes them back.
 */
public class EventPurgeConfig {
    private static final Logger logger = Logger.getLogger(EventPurgeConfig.class);

    private static final String yearsLabel = "years";
    private static final String monthsLabel = "months";
    protected static final String daysLabel = "days";
    
    private boolean enabled;
    private int years;
    private int months;
    private int days;
    
    public EventPurgeConfig(boolean enabled, int years, int months, int days)
    {
        this.enabled = enabled;
        this.years = years;
        this.months = months;
        this.days = days;
    }
    
    /**
     * Reports one unit only: days if non-zero, else months, else years; when all are zero the
     * result is "days".
     */
    public String getUnitOfTime() {
        String string = EventPurgeConfig.daysLabel;
        if (this.days != 0) {
            string = EventPurgeConfig.daysLabel;
        } else if (this.months != 0) {
            string = EventPurgeConfig.monthsLabel;
        } else if (this.years != 0) {
            string = EventPurgeConfig.yearsLabel;
        }
        return string;
    }
    
    /**
     * Same precedence as getUnitOfTime so the two describe one setting; e.g. months=6, days=0
     * gives 6. All zero gives 0.
     */
    public int getNumberOfTime() {
        int i = days;
        if (this.days != 0) {
            i = days;
        } else if (this.months != 0) {
            i = months;
        } else if (this.years != 0) {
            i = years;
        }
        return i;
    }
    
    public boolean isEnabled() {
        return enabled;
    }
    /**
     * @param enabled the enabled to set
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    /**
     * @return the years
     */
    public int getYears() {
        return years;
    }
    /**
     * @param years the years to set
     */
    public void setYears(int years) {
        this.years = years;
    }
    /**
     * @return the months
     */
    public int getMonths() {
        return months;
    }
    /**
     * @param months the months to set
     */
    public void setMonths(int months) {
        this.months = months;
    }
    /**
     * @return the days
     */
    public int getDays() {
        return days;
    }
    /**
     * @param days the days to set
     */
    public void setDays(int days) {
        this.days = days;
    }
    
    /**
     * This function returns the system properties for EventPurgeConfig
     * @return an EventPurgeConfig.
     */
    public synchronized static EventPurgeConfig getEventPurgeConfig()
    {
        // Reset the years, months and days to defaults when below -1.
        if(SystemProperties.getValueAsInteger("events.EventPurge.Config.Years") < -1) {
            // Out-of-range values are written back to the system properties, not just replaced in
            // this snapshot; -1 itself is kept as is.
            SystemProperties.setValue("events.EventPurge.Config.Years", Integer.parseInt("0"));
        }
        
        if(SystemProperties.getValueAsInteger("events.EventPurge.Config.Months") < -1) {
            SystemProperties.setValue("events.EventPurge.Config.Months", Integer.parseInt("0"));
        }
        
        if(SystemProperties.getValueAsInteger("events.EventPurge.Config.Days") < -1) {
            // Days fall back to 45 rather than 0.
            SystemProperties.setValue("events.EventPurge.Config.Days", Integer.parseInt("45"));
        }
        
        
        // Built after the resets so it reflects the corrected values.
        return new EventPurgeConfig(
                SystemProperties.getValueAsBoolean("events.EventPurge.Config.Enabled"),
                SystemProperties.getValueAsInteger("events.EventPurge.Config.Years"),
                SystemProperties.getValueAsInteger("events.EventPurge.Config.Months"),
                SystemProperties.getValueAsInteger("events.EventPurge.Config.Days")
                ); 
    }
    /**
     * This function sets the system properties for EventPurgeConfig
     * @param enabled whether the event purge is enabled.
     * @param numberOfTime the integer value of the days months or years.
     * @param unitOfTime the unit of time to adjust the number by, days, months, years.
     */
    public synchronized static void setEventPurgeConfig(boolean enabled, int numberOfTime, String unitOfTime)
    {
        int years = 0;
        int months = 0;
        int days = 0;
        // unitOfTime must not be null; surrounding whitespace is ignored but matching is
        // case-sensitive, and an unknown unit leaves all three values at zero.
        unitOfTime = unitOfTime.trim();

        if (unitOfTime.compareTo(EventPurgeConfig.daysLabel) == 0)
            days = numberOfTime;
        else if (unitOfTime.compareTo(EventPurgeConfig.monthsLabel) == 0)
            months = numberOfTime;
        else if (unitOfTime.compareTo(EventPurgeConfig.yearsLabel) == 0)
            years = numberOfTime;

        if (logger.isInfoEnabled())
            logger.info("Updating Default Event Purge Config Settings");
        
        // All three units are written, so setting one clears the other two; only a single unit is
        // stored at a time.
        SystemProperties.setValue("events.EventPurge.Config.Enabled", enabled);
        SystemProperties.setValue("events.EventPurge.Config.Years", years);
        SystemProperties.setValue("events.EventPurge.Config.Months", months);
        SystemProperties.setValue("events.EventPurge.Config.Days", days);
    }
}
