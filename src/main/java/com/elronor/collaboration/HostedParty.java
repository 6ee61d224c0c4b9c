package com.elronor.collaboration;

import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.crossworks.certmgmt.PSEId;

/*
 * This interface is to be implemented by any object that represents a 
 * party hosted by our Collaboration instance.  This interface simply
 * provides a layer of abstraction so that other objects within
 * Collaboration can refer to this party without needing to know what it
 * is.
 */
public interface HostedParty {

	/**
	 * A hosted party holds two PSE ids: one for the party itself and one for its transports.
	 */
	public PSEId getPseId();
	public void setPseId(PSEId pseId);	
	
	public PSEId getTransportsPseId();	
	public void setTransportsPseId(PSEId pseId);	
	
	public PSE getPse();	
	
	public PSE getTransportsPse();
		
}
