/*
 * Final message state for a delivered message. Entering it records the delivered time from the
 * transition time, notifies the transfer report, stores the message and publishes the event type
 * given at construction. The response flag and response core id live in the inherited data string
 * as "flag;id", parsed lazily into transient fields on first access and rewritten whenever a
 * setter runs.
 */
package com.elronor.collaboration;

import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;

import java.io.Externalizable;
import java.util.StringTokenizer;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.openjpa.persistence.DataCache;

/**
 * Final state of a message that has been delivered.
 */
@Entity
@DataCache(name = "messages")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@edu.umd.cs.findbugs.annotations.SuppressWarnings({"CD_CIRCULAR_DEPENDENCY", "UUF_UNUSED_PUBLIC_OR_PROTECTED_FIELD"})
public final class DeliveredMessageState extends FinalMessageState implements Externalizable {
	public static final String TYPE = "Delivered";

	@Override
	public String getName() {
		return TYPE;
	}

	@Override
	public boolean getDoBackup() {
		return false;
	}

	// Transient, so it is set only by the constructor or copyInto; a default-constructed or
	// deserialized instance holds null here.
	private transient EventType eventToThrow;

	/**
	 * Default constructor required for deserialization
	 */
	public DeliveredMessageState() {
	}

	public DeliveredMessageState(EventType pEventToThrow) {
		eventToThrow = pEventToThrow;
	}

	// The message is stored before the event is published, after the stats and transfer report are
	// updated.
	@Override
	public void enter() {
		super.enter();

		getMessage().getStats().setDeliveredTime(getTransitionTime());

		notifyIntegratorTransferReport(true);

		storeMessage();

		Event.publish(eventToThrow, getMessage());
	}

	public boolean hasResponse() {
		String data = getData();
		return !com.dalrolia.util.StringUtil.isNullEmptyOrBlank(data);
	}

	// A missing flag counts as positive, so data "X" (id only) or empty data returns true.
	public boolean isPositiveResponse() {
		parseData();
		return (isPositiveResponse == null || isPositiveResponse.booleanValue());
	}

	// Parsing first keeps the other stored field, which setData rebuilds into the string alongside
	// this one.
	public void setPositiveResponse(boolean positiveResponse) {
		parseData();
		isPositiveResponse = positiveResponse;
		setData();
	}

	public String getResponseCoreId() {
		parseData();
		return responseCoreId;
	}

	public void setResponseCoreId(String responseCoreId) {
		parseData();
		this.responseCoreId = responseCoreId;
		setData();
	}

	@Override
	public boolean canTransitionTo(MessageState state) {
		// Adds "Resubmitting" to the targets the parent state allows.
		return super.canTransitionTo(state)
				|| state.getType().equals("Resubmitting");
	}

	@Override
	public void copyInto(Object obj) {
		super.copyInto(obj);

		DeliveredMessageState copy = (DeliveredMessageState) obj;
		copy.eventToThrow = eventToThrow;
	}

	/**
	 * Stores the response flag and response core id in the data string
	 */
	protected void setData() {
		// Flag true with id "X" gives "true;X", id alone gives "X", and neither gives an empty
		// string.
		StringBuilder builder = new StringBuilder();

		if (isPositiveResponse != null) {
			builder.append(isPositiveResponse.toString());
		}

		if (responseCoreId != null) {
			if (builder.length() > 0) {
				builder.append(';');
			}

			builder.append(responseCoreId);
		}

		setData(builder.toString());
	}

	/**
	 * Parses the data for meaning about this delivered message
	 */
	protected void parseData() {
		// The flag makes parsing run once per instance; later calls reuse the cached fields.
		if (isDataParsed == true) {
			return;
		}

		isDataParsed = true;

		String data = getData();

		if (com.dalrolia.util.StringUtil.isNullEmptyOrBlank(data)) {
			return;
		}

		StringTokenizer toke = new StringTokenizer(data, ";");
		// A first token that is not true or false is taken as the whole id, so "X;Y" yields id "X"
		// and ignores "Y", while "false;X" yields flag false and id "X".
		String value = toke.nextToken();

		if (Boolean.TRUE.toString().equalsIgnoreCase(value)) {
			isPositiveResponse = Boolean.TRUE;
		} else if (Boolean.FALSE.toString().equalsIgnoreCase(value)) {
			isPositiveResponse = Boolean.FALSE;
		} else {
			responseCoreId = value;
			return;
		}

		if (toke.hasMoreTokens()) {
			responseCoreId = toke.nextToken();
		}
	}

	private transient boolean isDataParsed = false;

	private transient Boolean isPositiveResponse;

	private transient String responseCoreId;
}
