package com.elronor.crossworks.pkix;

import com.elronor.crossworks.asn1.ASN1Type;
import com.elronor.crossworks.asn1.ObjectID;

/**
 * This interface provides minimal definition required to implement a generic
 * CMP Control.
 * 
 * 
 */
public interface Control extends ASN1Type {

	/**
	 * Returns the ObjectID that identifies this control.
	 */
	ObjectID getID();
}
