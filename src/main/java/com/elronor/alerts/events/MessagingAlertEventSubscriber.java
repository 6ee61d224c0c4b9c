/*
 * Maps messaging error events to alerts with a fixed owner. Unexpected responses become the
 * negative type, and rejected messages become the peer or plain failed type depending on the
 * attached message's MIME type. Any other event creates no alert.
 */
package com.elronor.alerts.events;

import com.elronor.collaboration.events.MessageSnapshot;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.events2.metadata.MetadataEventContent;

public class MessagingAlertEventSubscriber extends AlertEventSubscriber
{
    /**
     * Initializes the subscriber.
     * 
     * @param name   the owner of the alerts to create
     */
	public MessagingAlertEventSubscriber(String name)
    {
        super(name);
    }

    @Override
    public void onEvent(Event event)  {
        // The owner given to the constructor is not used here; these alerts always carry
        // ALERT_MSGS_OWNER.
        if (event.getEventType().isOneOf(EventType.Messaging_Message_UnexpectedResponse)) {
            createAlert(Constants.ALERT_MSGS_OWNER, Constants.ALERT_MSGS_TYPE_NEGATIVE);
        } else if (event.getEventType().isOneOf(EventType.Messaging_Message_MessageRejected)) {
            if(hasPeerContent(event)) {
                createAlert(Constants.ALERT_MSGS_OWNER, Constants.ALERT_PEER_MSGS_TYPE_FAILED);
            } else {
                createAlert(Constants.ALERT_MSGS_OWNER, Constants.ALERT_MSGS_TYPE_FAILED);
            }
        }
    }
    /**
     * Only MessageSnapshot content can mark a peer message; null or any other content type counts
     * as not peer.
     */
    private boolean hasPeerContent(Event event) {
		MetadataEventContent meContent = event.getMetadataContent();
		if(!(meContent instanceof MessageSnapshot)) {
			return false;
		}

		String mimeType = ((MessageSnapshot)meContent).getMimeType();
		return ("application/x-cyclone-peer-to-peer".equals(mimeType));
	}
}
