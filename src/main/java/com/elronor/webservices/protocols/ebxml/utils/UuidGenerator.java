/*
 * Supplies identifiers as random type-4 UUID strings from java.util.UUID.
 */
package com.elronor.webservices.protocols.ebxml.utils;

import java.util.UUID;

public class UuidGenerator implements IdGenerator {
	@Override
	public String generate() {
		UUID uuid = UUID.randomUUID();
		return uuid.toString();
	}
}
