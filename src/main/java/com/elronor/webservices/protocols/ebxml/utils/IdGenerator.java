/*
 * Contract for producing a fresh identifier string on each call.
 */
package com.elronor.webservices.protocols.ebxml.utils;

public interface IdGenerator {
	String generate();
}
