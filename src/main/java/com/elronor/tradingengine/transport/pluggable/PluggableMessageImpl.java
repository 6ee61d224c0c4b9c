/*
 * Carries a pluggable transport payload: VirtualData content, a string metadata map, a filename
 * and a core id. It dispatches itself to the pluggable-message method of a
 * TransportMessageVisitor.
 */
package com.elronor.tradingengine.transport.pluggable;

import com.elronor.tradingengine.transport.TransportMessage;
import com.elronor.tradingengine.transport.TransportMessageVisitor;
import com.elronor.tradingengine.transport.pluggable.api.PluggableMessage;
import com.elronor.util.VirtualData;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class PluggableMessageImpl extends TransportMessage implements PluggableMessage {

	private VirtualData data;
	private Map<String, String> metadata;
	private String filename;
	private String coreId;

	public PluggableMessageImpl() {
		super();
		metadata= new HashMap<String, String>();
	}

	public void setData(VirtualData data) {
		this.data = data;
	}

	public VirtualData getData() {
		return this.data;
	}

	/**
	 * Returns a read-only view. Callers change metadata only through setMetadata, and the view
	 * shows later changes.
	 */
	public Map getMetadata() {
		return Collections.unmodifiableMap(this.metadata);
	}

	/**
	 * A null value removes the key. Either way, the previous value is returned, or null if the key
	 * was absent.
	 */
	public String setMetadata(String key, String value) {
		if(value == null) {
			return metadata.remove(key);
		}
		return metadata.put(key, value);
	}

	/**
	 * Stores the caller's map without copying it, so later changes by the caller show here.
	 */
	public void setMetadata(Map<String, String> metadata) {
		this.metadata = metadata;
	}
	
	public String getMetadata(String key) {
		return this.metadata.get(key);
	}


	public void setFilename(String filename) {
		this.filename= filename;
	}

	public String getFilename() {
		return this.filename;
	}

	public void setCoreId(String coreId) {
		this.coreId = coreId;
	}

	public String getCoreId() {
		return this.coreId;
	}

	public void accept(TransportMessageVisitor visitor) {
		visitor.visitPluggableTransportMessage(this);
	}

}
