package com.elronor.api.messaging;

import com.elronor.api.metadata.Metadata;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Implementation of a complex message consisting of a message header and one or
 * more bundles, with each bundle being a metadata-payload combination.
 */

public class ComplexMessage extends SimpleMessage implements
		PayloadBundleMessage {

	/**
	 * Collection of {@link PayloadBundle}-s.
	 */
	private Collection payloadBundles;

	/**
	 * Starts with no bundles: getPayloadBundles then returns an empty array and getPayload returns
	 * null.
	 */
	public ComplexMessage() {
		super();
	}

	/**
	 * The complex message is represented by a simple message header and possibly
	 * many payload bundles.
	 */
	public ComplexMessage(Metadata messageMetadata, Collection payloadBundles) {
		this.messageMetadata = messageMetadata;
		// Keeps the caller's collection itself, not a copy, so later add and remove calls change
		// that collection too.
		this.payloadBundles = payloadBundles;
	}

	/**
	 * The complex message is represented by a simple message header and one
	 * payload bundle without metadata.
	 */
	public ComplexMessage(Metadata messageMetadata, Payload payload) {
		this.messageMetadata = messageMetadata;
		// Calls the overridden setPayload, so the payload lands in a single bundle and the
		// inherited payload field stays null.
		setPayload(payload);
	}

	/**
	 * <p>
	 * <b>Migration Note:</b> Convenience method for API users expecting a message
	 * to behave as a "SimpleMessage."
	 * </p>
	 * 
	 * <p>
	 * Returns the message metadata, with the metadata of the first payload
	 * bundle (if any) added to it as an adjunct.
	 * </p>
	 * 
	 * @see PayloadBundleMessage#getMetadata
	 */
	@Override
	public Metadata getMetadata() {
		// This is the same object as messageMetadata, not a copy, so the adjunct is added to the
		// stored header on every call.
		Metadata metadata = messageMetadata;
		// merge the first bundle's metadata into the message header
		PayloadBundle bundle = getFirstPayloadBundle();
		if (bundle != null && bundle.getMetadata() != null) {
			metadata.addAdjunct(bundle.getMetadata());
		}
		return metadata;
	}

	/**
	 * <p>
	 * <b>Migration Note:</b> Convenience method for API users expecting a message
	 * to behave as a "SimpleMessage."
	 * </p>
	 * 
	 * Not supported; always throws {@link UnsupportedOperationException}.
	 */
	@Override
	public void setMetadata(Metadata metadata) {
		throw new UnsupportedOperationException(
				"setMetadata not supported");
	}

	/**
	 * <p>
	 * <b>Migration Note:</b> Convenience method for API users expecting a message
	 * to behave as a "SimpleMessage."
	 * </p>
	 * 
	 * <p>
	 * Returns the payload of the first payload bundle, or null if there is none.
	 * </p>
	 * 
	 * @see Message#getPayload
	 */
	@Override
	public Payload getPayload() {
		PayloadBundle bundle = getFirstPayloadBundle();
		if (bundle == null) {
			return null;
		}
		return bundle.getPayload();
	}

	/**
	 * <p>
	 * <b>Migration Note:</b> Convenience method for API users expecting a message
	 * to behave as a "SimpleMessage."
	 * </p>
	 * 
	 * <p>
	 * Replaces all payload bundles with a single bundle holding the given
	 * payload and no metadata.
	 * </p>
	 * 
	 * @see SimpleMessage#setPayload
	 */
	@Override
	public void setPayload(Payload payload) {
		// Drops the reference rather than clearing it, so a collection passed in by a caller keeps
		// its bundles. A null payload still yields one bundle.
		payloadBundles = null;
		addPayloadBundle(new SimplePayloadBundle(null, payload));
	}

	/**
	 * Set the message metadata.
	 */
	@Override
	public void setMessageMetadata(Metadata messageMetadata) {
		this.messageMetadata = messageMetadata;
	}

	/**
	 * Get the message metadata.
	 */
	@Override
	public Metadata getMessageMetadata() {
		return messageMetadata;
	}

	/**
	 * Add a payload bundle to the message.
	 */
	@Override
	public void addPayloadBundle(PayloadBundle payloadBundle) {
		if (payloadBundles == null) {
			payloadBundles = new ArrayList();
		}
		payloadBundles.add(payloadBundle);
	}

	/**
	 * Remove a payload bundle from the message, if it is present.
	 */
	@Override
	public void removePayloadBundle(PayloadBundle payloadBundle) {
		if (payloadBundles == null) {
			return;
		}
		payloadBundles.remove(payloadBundle);
	}

	public void setPayloadBundleCollection(Collection payloadBundles) {
		this.payloadBundles = payloadBundles;
	}

	/**
	 * Get the payload bundles.
	 * 
	 * @return 0, 1 or more {@link PayloadBundle}-s.
	 */
	@Override
	public PayloadBundle[] getPayloadBundles() {
		if (payloadBundles == null) {
			return new PayloadBundle[0];
		}
		// Returns a new array on each call. Reordering it does not touch the message, but the
		// bundles themselves are shared.
		return (PayloadBundle[]) payloadBundles
				.toArray(new PayloadBundle[payloadBundles.size()]);
	}

	/**
	 * Returns the first payload bundle, or null if there is none.
	 */
	protected PayloadBundle getFirstPayloadBundle() {
		if (payloadBundles == null || payloadBundles.size() == 0) {
			return null;
		}
		// First in the collection's iteration order; for the list built by addPayloadBundle, that
		// is insertion order.
		return (PayloadBundle) payloadBundles.iterator().next();
	}

}
