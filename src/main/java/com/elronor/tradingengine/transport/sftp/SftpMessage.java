/*
 * Carries one SFTP file through the transport layer, with its content as VirtualData, its
 * filename, a core id and a string metadata map, and hands itself to a TransportMessageVisitor
 * through visitSftpMessage.
 */
package com.elronor.tradingengine.transport.sftp;

import com.elronor.tradingengine.transport.TransportMessage;
import com.elronor.tradingengine.transport.TransportMessageVisitor;
import com.elronor.util.VirtualData;
import com.fortify.annotations.FortifyNotPrivate;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SftpMessage extends TransportMessage {
	
	private VirtualData data;
	private HashMap<String,String> metadata = new HashMap<String,String>();
	@FortifyNotPrivate
	private String filename;
	private String coreId;

	public void setData(VirtualData data) {
		this.data = data;
	}

	public VirtualData getData() { return data; }
	public void setFilename(String filename) { this.filename = filename; }
	public String getFilename() { return filename; }
	public void setCoreId(String coreId) { this.coreId = coreId; }
	public String getCoreId() { return coreId; }

	/**
	 * The view is read-only but live, so later setMetadata calls show through it.
	 */
	public Map<String,String> getMetadata() { return Collections.unmodifiableMap( metadata ); }
	public String getMetadata( String key ) { return metadata.get( key ); }
	public String setMetadata( String key, String value ) {
		// A null value deletes the key instead of storing null; either way the previous value, or
		// null, is returned.
		return value == null ? metadata.remove( key ) : metadata.put( key, value );
	}

	public void accept(TransportMessageVisitor visitor){
		visitor.visitSftpMessage(this);
	}
	
}
