package com.elronor.crossworks.cms;

/**
 * Version class holding the behavior for a specific version number.
 */

abstract class EnvelopedDataVersion
{

protected EnvelopedDataVersion (EnvelopedData owner) {
	// The owner is needed so check can read its recipients and originator and switch its version.
	this.owner = owner;
}

/**
 * Checks the version number for correctness.
 * This method makes sure that the content's
 * structure is consistent with the spec.
 */
protected abstract void check();


/**
 * Returns true only for version zero.
 */
protected boolean isVersionZero() {
	return false;
}


/**
 * Returns the version number.
 */
protected abstract int toNumber();


protected EnvelopedData owner;
}
