/*
 * Import modes; the messaging id import skips names that already exist only under IGNORE.
 */
package com.elronor.collaboration.profile;

public enum ImportMode {
	IGNORE,
	REPLACE,
	UPDATE
}
