package com.elronor.collaboration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The singleton class for handling processing, of message state changes, that are not anticipated by
 * {@link MessageHandler} objects.  To use, create an object that
 * implements the {@link MessageStateHandler} interface, and then register it by calling the
 * addHandler() method on the singleton object of this class ({@link MessageStateHandlerManager}).
 * This will cause the stateChanged() method of the {@link MessageStateHandler} object to be called when
 * any {@link Message} object's state changes.
 */
public class MessageStateHandlerManager
{
    /**
     * singleton instance
     */
    private static MessageStateHandlerManager ourInstance = new MessageStateHandlerManager();

    /**
     * An array list of the handlers that must be informed when messages change state.
     */
    private List handlers = new ArrayList();

    /**
     * Provides access to the singleton instance of this class.
     *
     * @return the singleton MessageStateHandlerManager for this server, or null after resetInstance().
     */
    public static MessageStateHandlerManager getInstance()
    {
        return ourInstance;
    }

    /**
     * If the manager has an instance that hasn't already been uninitialized, that instance is
     * notified that it is about to be reset and the manager is set to have no instance.
     */
    public static synchronized void resetInstance()
    {
        if( ourInstance != null )
        {
            // Once reset, getInstance returns null for good. No replacement instance is ever
            // created.
            ourInstance.aboutToReset();
            ourInstance = null;
        }
    }

    private MessageStateHandlerManager()
    {
    }

    /**
     * Adds a handler to handle any state changes to any {@link Message} object.
     *
     * @param a_pHandler handler of messages.
     */
    public synchronized void addHandler( MessageStateHandler a_pHandler )
    {
        // Copy the list and replace it rather than modifying it in place.
        List listCopy = new ArrayList( handlers );
        // Adding to a copy leaves any list already returned by getHandlers untouched by this
        // addition.
        listCopy.add( a_pHandler );
        this.setHandlers( listCopy );
    }

    /**
     * Called when a {@link Message} object's state has changed.
     * Loops through the {@link MessageStateHandler} objects that have
     * been registered by calling the addHandler() method of this class.
     * For each  {@link MessageStateHandler} object the stateChanged() method
     * is called, with the {@link Message} object passed in as an argument;
     * handlers returning true are removed.
     *
     * @param a_pMessage message that changed state.
     */
    public synchronized void stateChanged( Message a_pMessage )
    {
        // Handlers run in the order they were added, and every handler sees every message. Both
        // this method and addHandler lock the manager, so an add from another thread waits until
        // the loop ends.
        List handlerList = getHandlers();
        for( Iterator iterator = handlerList.iterator(); iterator.hasNext(); )
        {
            MessageStateHandler handler = ( MessageStateHandler ) iterator.next();

            if( handler.stateChanged( a_pMessage ) )
            {
                // Removal happens on the live list, including any list that replaced this one
                // during the loop, so a handler that returns true is not called for later messages.
                iterator.remove();
                if( getHandlers() != handlerList )
                {
                    getHandlers().remove( handler );
                }
            }
        }
    }

    private synchronized void setHandlers( List a_pHandlers )
    {
        handlers = a_pHandlers;
    }

    private synchronized List getHandlers()
    {
        return handlers;
    }

    /**
     * Nothing is released on reset; the old instance only stops being reachable through
     * getInstance.
     */
    private void aboutToReset()
    {
        // Do nothing
    }
}
