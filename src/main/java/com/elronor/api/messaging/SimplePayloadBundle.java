/*
 * Pairs one Payload with the Metadata describing it; with the no-argument constructor both stay
 * null until the setters are called.
 */
package com.elronor.api.messaging;

import com.elronor.api.metadata.Metadata;

/**
 * A payload together with its own metadata.
 */
public class SimplePayloadBundle implements PayloadBundle {

	public SimplePayloadBundle() {
	}

	public SimplePayloadBundle(Metadata metadata, Payload payload) {
		this.metadata = metadata;
		this.payload = payload;
	}

	@Override
	public Payload getPayload() {
		return payload;
	}

	@Override
	public void setPayload(Payload payload) {
		this.payload = payload;
	}

	@Override
	public Metadata getMetadata() {
		return metadata;
	}

	@Override
	public void setMetadata(Metadata metadata) {
		this.metadata = metadata;
	}

	protected Payload payload;

	protected Metadata metadata;

}
