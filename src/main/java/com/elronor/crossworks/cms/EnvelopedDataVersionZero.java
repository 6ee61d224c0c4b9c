package com.elronor.crossworks.cms;

/**
 * Class that define the behavior of EnvelopedData with respect to the Version.
 */

public class EnvelopedDataVersionZero extends EnvelopedDataVersion
{

protected EnvelopedDataVersionZero(EnvelopedData owner) {
	super(owner);
}


/**
 * Switches the owner to version 2 when the recipients require it
 * or an originator is set.
 */
protected void check() {
	// Either condition alone moves the envelope to version 2. This is the exact inverse of the
	// test in EnvelopedDataVersionTwo.check.
	if (!(owner.recipients.isVersionZero()) || owner.getOriginator() != null) {
		owner.setVersionTwo();
	}
}


protected boolean isVersionZero() {
	return true;
}


protected int toNumber() {
	return 0;
}


}
