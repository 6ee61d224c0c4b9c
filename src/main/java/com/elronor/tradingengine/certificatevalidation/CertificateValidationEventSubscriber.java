package com.elronor.tradingengine.certificatevalidation;

import com.elronor.alerts.events.AlertEventSubscriber;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;

import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * An event Observer class that obtains a certificate validation error
 * event and generates an alert.
 *
 * @see com.elronor.alerts.Alert
 */
public class CertificateValidationEventSubscriber extends AlertEventSubscriber {
    private static Logger logger = Logger.getLogger(CertificateValidationEventSubscriber.class);

	/** Name of the event service creating this alert. */
	public static final String ALERT_MSGS_OWNER = "certificate.validation";

	/** Fault type of certificate validation alerts. */
	public static final String PARTY_CFG_FAULT = "certificate.validation.fault";

	/**
	 * Keys of the alert metadata map. They must equal the literal keys CertificateValidationTask
	 * adds to the validation event, and removeAlert reads CERT_ID back from stored alerts.
	 */
	public static final String PARTY_ID = "PartyID";
	public static final String PARTY_NAME = "PartyName";
	public static final String FRIENDLY_NAME = "FriendlyName";
	public static final String CERT_ID = "CertID";
	public static final String TODO_ITEM = "TodoItem";
	public static final String DATE = "Date";
	public static final String PATH = "Path";
	public static final String FAULT_TYPE = "FaultType";

	/**
	 * CertificateValidationEventSubscriber constructor.
	 *
	 * @param owner alert owner
	 */
	public CertificateValidationEventSubscriber(String owner) {
		super(owner);
	}

	/**
	 * This method receives the event that has been posted. For a validation
	 * event it retrieves each of the attributes from the content object,
	 * puts them in a hash map and creates the alert. For a validation check
	 * event it runs the certificate check.
	 *
	 * @param event event that has been posted
	 */
    @Override
    public void onEvent(Event event) {
		if (event.getEventType().isOneOf(EventType.Administration_Configuration_CertificateManagement_CertificateValidation)) {
		    try {
				HashMap<String, String> map = new HashMap<String, String>();
				ExtendedEventContent eventContent = event.getExtendedContent();
				map.put(PARTY_ID, eventContent.find(PARTY_ID).getValue());
				map.put(PARTY_NAME, eventContent.find(PARTY_NAME).getValue());
				// FriendlyName is the only optional entry, and a missing one is stored as an empty
				// string. Any other missing entry makes getValue run on null, so the exception
				// handler below drops the event.
				ExtendedEventContent eventContent1 = eventContent.find(FRIENDLY_NAME);
				map.put(FRIENDLY_NAME, eventContent1 == null ? "" : eventContent1.getValue());
				map.put(CERT_ID, eventContent.find(CERT_ID).getValue());
				map.put(TODO_ITEM, eventContent.find(TODO_ITEM).getValue());
				map.put(DATE, eventContent.find(DATE).getValue());
				map.put(PATH, eventContent.find(PATH).getValue());
				
				String fault = eventContent.find(FAULT_TYPE).getValue();
				// Only PARTY_CFG_FAULT becomes an alert. Other fault types are logged and
				// discarded.
				if (PARTY_CFG_FAULT.equals(fault)) {
				    createAlert(ALERT_MSGS_OWNER, fault, map);
				} else {
				    logger.error("Ignoring a fault received while processing " +
							"EventType.Administration_Configuration_" +
							"CertificateManagement_CertificateValidation.  fault[" +
							fault + "]");
				}
		    } catch(Exception e) {
				logger.error("Ran into a problem processing the " +
					"EventType.Administration_Configuration_" +
					"CertificateManagement_CertificateValidation", e);
		    }
		} else if (event.getEventType().isOneOf(EventType.Administration_Configuration_CertificateManagement_CertificateValidationCheck)) {
			// A check event triggers a full rescan on the shared static task. It runs outside the
			// try, so its exceptions are not caught here.
			CertificateValidationTask.getInstance().checkCertificates();
		}
    }
}
