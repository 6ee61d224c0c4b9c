package com.elronor.clustercontroller.controlnode.startup.valence;

import com.elronor.common.system.SystemProperties;
import com.elronor.crossworks.certmgmt.ManagedX509CRLUpdateSchedule;
import com.elronor.util.UnitOfTime;
import com.elronor.util.task.Task;

import org.apache.log4j.Logger;

/**
 * Simple task for updating the Certificate Revocation List (CRL) entries 
 * stored in the CrossWorks security API.
 */
public class CrlUpdateTask extends Task {

    private static final Logger logger = Logger
            .getLogger("com.elronor.clustercontroller.controlnode.startup.valence.CrlUpdateTask");

    /**
     * System property defining the number of seconds between CRL update retries.
     * If not specified, {@link #UPDATE_PERIOD_PROPERTY_DEFAULT} should be used.
     */
    private static final String UPDATE_PERIOD_PROPERTY_NAME = "crossworks.crlUpdateTask.periodSeconds";
    
    /**
     * Default time in seconds the CrlUpdateTask should wait before rescheduling a retry.
     */
    private static final int UPDATE_PERIOD_PROPERTY_DEFAULT =
            Integer.parseInt("3600");


    /**
     * Implementation of Task.execute
     */
    @Override
    public void execute() {
        // The finally block reschedules even when updateAll throws, so one failed update does not
        // stop later ones. The exception still propagates after scheduling.
        try {
            logger.debug("Starting to execute all CRL update schedules");
            ManagedX509CRLUpdateSchedule.updateAll();
            logger.debug("Finished executing all CRL update schedules");
        } finally {
            logger.debug("Scheduling next execution in "
                    + getUpdatePeriod().toSeconds() + " seconds");
            // The period is read again here, so the logged and scheduled values can differ if the
            // property changes in between.
            schedule(getUpdatePeriod());
        }
    }
    
    
    /**
     * Constructor.
     */
    protected CrlUpdateTask() {
    }
    
    
    /**
     * Get the amount of time that should elapse before another update.
     * The default {@link #UPDATE_PERIOD_PROPERTY_DEFAULT} should be used if the system property is not set.
     * @return The amount of time that should elapse before another update.
     */
    private UnitOfTime getUpdatePeriod() {
        // Read on every run, so a changed property takes effect at the next reschedule. The
        // default of 3600 seconds is one hour.
        int seconds =
                SystemProperties.getValueAsInteger(UPDATE_PERIOD_PROPERTY_NAME,
                        UPDATE_PERIOD_PROPERTY_DEFAULT);
        return UnitOfTime.createSeconds(seconds);
    }
}
