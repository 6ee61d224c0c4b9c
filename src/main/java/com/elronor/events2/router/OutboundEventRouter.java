package com.elronor.events2.router;

import com.elronor.events2.EventSubscriber;

/**
 * An event router which implements the EventSubscriber interface.
 */
public abstract class OutboundEventRouter
   extends AbstractEventRouter
   implements EventSubscriber
{
}
