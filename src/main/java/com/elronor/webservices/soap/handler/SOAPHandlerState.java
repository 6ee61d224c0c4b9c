/*
 * Named handler states with lookup by name; each constant registers itself in a table as it is
 * built.
 */
package com.elronor.webservices.soap.handler;

import com.elronor.util.StringConstant;

import java.util.Hashtable;

public class SOAPHandlerState extends StringConstant {
	/**
	 * Declared before the constants so the table exists when their constructors add to it.
	 */
	private static Hashtable constants = new Hashtable();

	public static final SOAPHandlerState HANDLER_START = new SOAPHandlerState("HANDLER_START");
	public static final SOAPHandlerState HANDLER_CONTINUE = new SOAPHandlerState("HANDLER_CONTINUE");
	public static final SOAPHandlerState HANDLER_STOP = new SOAPHandlerState("HANDLER_STOP");
	public static final SOAPHandlerState FAULT = new SOAPHandlerState("FAULT");

	private SOAPHandlerState(String type) {

		super(type);
		constants.put(type, this);
	}

	public static SOAPHandlerState getHandlerState(String state) {
		// Unknown names give null.
		return (SOAPHandlerState) constants.get(state);
	}
}
