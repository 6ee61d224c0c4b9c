/*
 * Holds one file-system transport message: its payload, a string metadata map, the file it came
 * from or goes to, and a core id. It also routes visitors to their file-system handler.
 */
package com.elronor.tradingengine.transport.filesystem;

import com.dalrolia.util.StringUtil;
import com.elronor.tradingengine.transport.TransportMessage;
import com.elronor.tradingengine.transport.TransportMessageVisitor;
import com.elronor.util.VirtualData;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FileSystemMessage extends TransportMessage {
	private VirtualData data;
	private HashMap<String,String> metadata = new HashMap<String,String>();
	private File file;
	private String coreId;

	@Override
	public void setData( VirtualData data ) {
		this.data = data;
	}

	@Override
	public VirtualData getData() {
		return data;
	}
	
	/**
	 * Gets an unmodifiable view of the metadata.
	 */
	public Map<String,String> getMetadata() {
		return Collections.unmodifiableMap( metadata );
	}

	public String getMetadata( String key ) {
		return metadata.get( key );
	}

	/**
	 * A null value removes the key instead of storing null; either way the key's previous value,
	 * or null, is returned.
	 */
	public String setMetadata( String key, String value ) {
		return (value == null) ? metadata.remove( key ) : metadata.put( key, value );
	}

	/**
	 * Null, empty or blank names clear the file, so getFilename and getPath then return null.
	 */
	public void setFilename( String filename ) {
		if (StringUtil.isNullEmptyOrBlank(filename)) {
			file = null;
		} else {
			file = new File( filename );
		}
	}

	public void setFile( File file ) {
		this.file = file;
	}

	public String getFilename() {
		return ( file == null ) ? null : this.file.getName();
	}
	
	/**
	 * Returns the parent directory only; for a bare name such as "a.txt", File.getParent gives
	 * null.
	 */
	public String getPath() {
		if ( this.file == null ) {
			return null;
		}
		
		return this.file.getParent();
	}

	public void setCoreId( String coreId ) {
		this.coreId = coreId;
	}

	public String getCoreId() {
		return this.coreId;
	}

	@Override
	public void accept( TransportMessageVisitor visitor ) {
		visitor.visitFilesystemMessage( this );
	}
}
