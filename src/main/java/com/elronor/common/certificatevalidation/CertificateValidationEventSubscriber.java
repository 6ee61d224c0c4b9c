package com.elronor.common.certificatevalidation;

import com.elronor.alerts.events.AlertEventSubscriber;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;

import java.util.HashMap;

import org.apache.log4j.Logger;

public class CertificateValidationEventSubscriber extends AlertEventSubscriber {
    private static Logger logger = Logger.getLogger(CertificateValidationEventSubscriber.class);

    /**
     * Owner under which alerts are created, counted and deleted; the task's getAlertCount and
     * removeAlert query with this same value.
     */
    public static final String ALERT_MSGS_OWNER = "certificate.validation"; //$NON-NLS-1$
    public static final String SYS_MGMT_FAULT = "certificate.validation.sysmgmt.fault";

    //The events constants for alert metadata
    public static final String PARTY_ID = "PartyID"; //$NON-NLS-1$
    public static final String PARTY_NAME = "PartyName"; //$NON-NLS-1$
    public static final String FRIENDLY_NAME = "FriendlyName"; //$NON-NLS-1$
    public static final String CERT_ID = "CertID"; //$NON-NLS-1$
    public static final String TODO_ITEM = "TodoItem"; //$NON-NLS-1$
    public static final String DATE = "Date"; //$NON-NLS-1$
    public static final String PATH = "Path"; //$NON-NLS-1$
    public static final String FAULT_TYPE = "FaultType"; //$NON-NLS-1$

    /**
     * Constructor
     * 
     * @param owner
     */
    public CertificateValidationEventSubscriber(String owner) {
        super(owner);
    }

    /* (non-Javadoc)
     * @see com.elronor.events2.event.Subscriber#onEvent(com.elronor.events2.event.Event)
     */
    @Override
    public void onEvent(Event event) {
        if (event.getEventType().isOneOf(EventType.Administration_Alert_CertificateValidationFault)) {
            try {
                // Every key except FriendlyName is read without a null check; if find returns null
                // for one of them, the resulting exception is caught below and the event produces
                // no alert.
                HashMap<String, String> metadata = new HashMap<String, String>();
                ExtendedEventContent content = event.getExtendedContent();
                metadata.put(PARTY_ID, content.find(PARTY_ID).getValue());
                metadata.put(PARTY_NAME, content.find(PARTY_NAME).getValue());
                ExtendedEventContent friendlyName = content.find(FRIENDLY_NAME);
                metadata.put(FRIENDLY_NAME, friendlyName == null ? "" : friendlyName.getValue());
                metadata.put(CERT_ID, content.find(CERT_ID).getValue());
                metadata.put(TODO_ITEM, content.find(TODO_ITEM).getValue());
                metadata.put(DATE, content.find(DATE).getValue());
                metadata.put(PATH, content.find(PATH).getValue());
                String fault = content.find(FAULT_TYPE).getValue();

                // only the system management fault creates an alert
                if (SYS_MGMT_FAULT.equals(fault)) {
                    // The alert is created with the fault string as its type, which is what the
                    // task's count, delete and removeAlert look up.
                    createAlert(ALERT_MSGS_OWNER, fault, metadata);
                } else {
                    logger.error("Ignoring a fault received while processing " +
                            "EventType.Administration_Alert_CertificateValidationFault.  fault[" + fault + "]");
                }

            } catch (Exception e) {
                logger.error("Ran into a problem processing the EventType." + 
                        "Administration_Alert_CertificateValidationFault", e);
            }
        } else if (event.getEventType().isOneOf(EventType.Administration_Alert_CertificateValidationCheck)) {
            // Runs the check directly on the static instance, outside execute, so the hour-of-day
            // gate and rescheduling do not apply; the check first deletes existing alerts, then
            // republishes faults.
            CertificateValidationTask.getInstance().checkCertificates();
        }
    }
}
