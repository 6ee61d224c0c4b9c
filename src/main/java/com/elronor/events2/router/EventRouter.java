package com.elronor.events2.router;

import com.elronor.events2.EventSystemException;
import com.elronor.events2.metadata.MetadataProcessorDescriptors;

import org.dom4j.Element;

/**
 * An event router is responsible for getting an event out of or into the 
 * system.
 */
public interface EventRouter
{

    /**
     * Set the id of this router (should be unique to the system).
     * 
     * @param id
     */
    public void setId(String id);

    /**
     * @return the id of this router
     */
    public String getId();

    /**
     * Set the priority of this router.
     * 
     * @param priority
     */
    public void setPriority(int priority);

    /**
     * @return the priority of this router
     */
    public int getPriority();

    /**
     * Set if this router is active
     * 
     * @param active
     */
    public void setActive(boolean active);

    /**
     * @return true if this router is active, false otherwise
     */
    public boolean isActive();

    /**
     * Start this router so it can actually process events.
     * 
     * @throws EventSystemException
     */
    public void start() throws EventSystemException;

    /**
     * Stop this router from processing any more events.
     */
    public void stop();

    /**
     * Check if this router is currently started.
     * 
     * @return true if this router is started, false otherwise
     */
    public boolean isStarted();

    /**
     * Check if this router is an inbound router.
     * 
     * @return true if this router is inbound, false otherwise
     */
    public boolean isInbound();

    /**
     * Set the configuration parameters for this router.
     * 
     * @param parameters
     * @throws EventSystemException
     */
    public void setConfiguration(Element parameters)
                    throws EventSystemException;

    /**
     * Set the metadata processors for this router
     * 
     * @param processors
     */
    public void setMetadataProcessors(
                    MetadataProcessorDescriptors processors);
}
