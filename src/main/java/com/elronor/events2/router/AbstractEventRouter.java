package com.elronor.events2.router;

import com.elronor.events2.EventSystemException;
import com.elronor.events2.event.Event;
import com.elronor.events2.metadata.MetadataProcessor;
import com.elronor.events2.metadata.MetadataProcessorDescriptors;
import com.elronor.events2.metadata.MetadataProcessorException;
import com.elronor.events2.metadata.NullMetadataProcessor;
import com.fortify.annotations.FortifyNotPrivate;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * The base implementation of an event router provides all of the priority,
 * activeness, configuration parameters, metadata processors and handles the 
 * general life cycle of an event router.  Implementors just need to worry about
 * whatever they need initialized.
 */
public abstract class AbstractEventRouter implements EventRouter
{

    @FortifyNotPrivate private String                      id;

    /**
     * Default is half of Integer.MAX_VALUE, the same default the builder uses when the priority
     * attribute is missing.
     */
    private int                      priority              = Integer.MAX_VALUE / 2;

    private boolean                  isActive              = true;

    private boolean                  isStarted             = false;

    private MetadataProcessorDescriptors metadataProcessors    = null;

    private static final Logger      logger                = Logger
                                                               .getLogger(AbstractEventRouter.class);

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public int getPriority()
    {
        return priority;
    }

    public void setPriority(int priority)
    {
        this.priority = priority;
    }

    public boolean isActive()
    {
        return isActive;
    }

    /**
     * Deactivating stops a started router; activating does not start it, start() must still be
     * called.
     */
    public void setActive(boolean active)
    {
        this.isActive = active;
        if (!active)
        {
            stop();
        }
    }

    /**
     * Return false since we are an outbound router
     */
    public boolean isInbound()
    {
        return false;
    }

    /**
     * A started router is stopped, reconfigured, and restarted only if still active; a stopped
     * router stays stopped. If onSetConfiguration throws, a router that was running remains
     * stopped.
     */
    public void setConfiguration(Element parameters) throws EventSystemException
    {
        boolean wasStarted = isStarted();
        if (wasStarted)
        {
            stop();
        }
        if (logger.isDebugEnabled())
        {
            logger.debug("Setting configuration for event router " + this);
        }
        onSetConfiguration(parameters);
        if (wasStarted && isActive())
        {
            start();
        }
    }

    public void setMetadataProcessors(
                    MetadataProcessorDescriptors processors)
    {
        this.metadataProcessors = processors;
    }

    public boolean isStarted()
    {
        return isStarted;
    }

    public void start() throws EventSystemException
    {
        // No-op when already started or inactive, so repeated calls do not rerun onStart.
        if (isStarted() || !isActive())
        {
            return;
        }
        if (logger.isInfoEnabled())
        {
            logger.info("Starting event router " + this);
        }
        // onStart's result becomes the started state; false leaves the router stopped.
        setIsStarted(onStart());
        if (logger.isInfoEnabled())
        {
            logger.info("Done starting event router " + this);
        }
    }

    public void stop()
    {
        if (!isStarted())
        {
            return;
        }
        if (logger.isInfoEnabled())
        {
            logger.info("Stopping event router " + this);
        }
        // If onStop returns false the router stays marked as started.
        setIsStarted(!onStop());
        if (logger.isInfoEnabled())
        {
            logger.info("Done stopping event router");
        }
    }

    public String toString()
    {
        String s = getClass().getName();
        // Short class name plus id; e.g. class a.b.FileRouter with id r1 gives "FileRouter(r1)".
        return s.substring(s.lastIndexOf('.') + 1) + "(" + getId() + ")";
    }

    /**
     * Override this method with sub-implementation specific activity required 
     * when parameters are set.
     * @param parameters  the configuration parameters to set
     * @throws EventSystemException 
     */
    protected void onSetConfiguration(Element parameters)
                    throws EventSystemException
    {
    }

    /**
     * Override this method with sub-implementation specific activity required
     * when router starts.
     * @return true if the router was started successfully, false otherwise
     * @throws EventSystemException 
     */
    protected boolean onStart() throws EventSystemException
    {
        return true;
    }

    /**
     * Override this method with sub-implementation specific activity required 
     * when router stops.
     * @return true if router was stopped successfully, false otherwise
     */
    protected boolean onStop()
    {
        return true;
    }

    /**
     * Sets this instance's isStarted flag (called by start and stop).
     * @param started
     */
    protected void setIsStarted(boolean started)
    {
        this.isStarted = started;
    }

    /**
     * Returns the appropriate metadata processor for the given event.  The
     * null metadata processor is returned if no metadata processor
     * descriptions are set or an error occurs mapping the description to the
     * processor.  In the latter case, a warning message is logged.
     * @param event  the event that the processor will process
     */
    protected MetadataProcessor getMetadataProcessor(Event event)
    {
        try
        {
            // With no descriptors set, the null processor is used instead of looking one up.
            return metadataProcessors == null
                ? NullMetadataProcessor.getInstance()
                : metadataProcessors.getProcessor(event.getEventType(),
                    event.getMetadataContent());
        }
        catch (MetadataProcessorException e)
        {
            logger.warn("Unable to get metadata processor, "
                            + "returning null processor", e);
            return NullMetadataProcessor.getInstance();
        }
    }

}
