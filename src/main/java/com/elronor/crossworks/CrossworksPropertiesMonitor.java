package com.elronor.crossworks;

import com.elronor.util.UnitOfTime;
import com.elronor.util.task.Task;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Singleton task that polls the properties file every period. When the file has changed, it
 * registers a freshly loaded CrossworksProperties.
 */
public class CrossworksPropertiesMonitor extends Task {

    private static CrossworksPropertiesMonitor ourInstance = null;

    /** Default time between checks is 30 seconds. */
    private static final UnitOfTime DEFAULT_PERIOD = UnitOfTime.createSeconds(30);

    private static final Logger logger = Logger.getLogger("com.elronor.crossworks.CrossworksPropertiesMonitor");

    /** Determines if we need to check for new properties. */
    private boolean running = false;

    /** Time between files checks. */
    private UnitOfTime period;

    /**
     * @return {@link CrossworksPropertiesMonitor}
     */
    public static synchronized CrossworksPropertiesMonitor getInstance()
    {
        if ( ourInstance == null )
        {
            // Built with the 30-second default period. It does nothing until start is called.
            ourInstance = new CrossworksPropertiesMonitor();
        }
        return ourInstance;
    }

    /**
     * Reset the singleton.
     */
    public static synchronized void resetInstance()
    {
        if ( ourInstance != null )
        {
            // Stopping first means an already scheduled execute returns without rescheduling. A
            // later getInstance then builds a fresh monitor.
            ourInstance.aboutToReset();
            ourInstance = null;
        }
    }

    /**
     * Start checking for new properties.
     */
    public synchronized void start()
    {
        // This guard keeps repeated start calls from scheduling a second chain of checks.
        if ( running )
            return;

        logger.debug ( "Scheduling first Crossworks properties check in " +
                       getPeriod().toSeconds () + " seconds" );
        running = true;
        schedule ( getPeriod() );
    }

    /**
     * Stop checking for new properties.
     */
    public synchronized void stop()
    {
        logger.debug ( "Stopping Crossworks properties checks" );
        // The pending schedule is not cancelled. The next execute sees false and returns without
        // rescheduling, which ends the chain.
        running = false;
    }

    /**
     * Set the time between Files checks.
     * @param period The time between Files checks.
     * @see #DEFAULT_PERIOD
     */
    public void setPeriod ( UnitOfTime period )
    {
        // Takes effect at the next schedule call. A check already scheduled keeps its original
        // delay.
        this.period = period;
    }

    /** @return The time between checks. */
    public UnitOfTime getPeriod () {
        return period;
    }

    /**
     * Check for new properties. If there is a new version create a new
     * CrossworksProperties object and schedule again.
     */
    @Override
    public void execute () {
        if ( !running )
        {
            return;
        }

        if ( logger.isDebugEnabled () )
        {
            logger.debug ( "Checking for new Crossworks propeties" );
        }

        // Get current Crossworks properties.
        CrossworksProperties oldProperties = Crossworks.getInstance().getProperties();
        // See if we should load new properties.
        if ( oldProperties.isOld() ) {
            logger.info ( "Loading new Crossworks properties" );

            // A new object is built rather than reloading the old one, because load merges into
            // existing entries and would keep keys deleted from the file.
            try {
                // Create new properties object
                CrossworksProperties newProperties = new CrossworksProperties();
                
                // This is ugly but we must set the properties file name
                // otherwise the default is used.
                newProperties.setFileName ( oldProperties.getFileName () );
                
                // Load new properties.
                newProperties.load();
    
                // Register the new properties.
                Crossworks.getInstance().setProperties ( newProperties );
            }
            catch ( IOException e ) {
                // The old properties stay registered with their old timestamp, so the next check
                // tries the load again.
                logger.warn ( "Unable to load new Crossworks properties", e );
            }
        }

        // Schedule the next check.
        if ( logger.isDebugEnabled () )
            logger.debug ( "Scheduling next Crossworks properties check in " +
                           getPeriod().toSeconds () + " seconds" );
        // This runs after both success and failure, so a failed load does not stop monitoring.
        schedule ( getPeriod () );
    }

    /**
     * Private constructure to mark it as singleton.
     */
    private CrossworksPropertiesMonitor()
    {
        setPeriod ( DEFAULT_PERIOD );
    }

    /**
     * Called before reset.
     */
    private void aboutToReset()
    {
        stop ();
    }
}
