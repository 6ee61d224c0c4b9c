package com.elronor.crossworks.cms;

/**
 * Behavior of EnvelopedData version 2.
 */

public class EnvelopedDataVersionTwo extends EnvelopedDataVersion
{

protected EnvelopedDataVersionTwo(EnvelopedData owner) {
	super(owner);
}


/**
 * Switches the owner to version 0 when the recipients allow it
 * and no originator is set.
 */
protected void check() {
	// Both conditions must hold to return to 0. Otherwise the envelope stays at version 2.
	if (owner.recipients.isVersionZero() && owner.getOriginator() == null) {
		owner.setVersionZero();
	}
}


protected int toNumber() {
	return 2;
}


}
