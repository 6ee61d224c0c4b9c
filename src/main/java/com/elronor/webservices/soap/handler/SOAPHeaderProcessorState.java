/*
 * Named header processor states, each registered under its name in a static table so
 * getProcessorState can map a string back to the shared instance.
 */
package com.elronor.webservices.soap.handler;

import com.elronor.util.StringConstant;

import java.util.Hashtable;

public class SOAPHeaderProcessorState extends StringConstant {
	/**
	 * Must precede the constants; static fields initialize in order, and each constructor puts
	 * into this table.
	 */
	private static Hashtable constants = new Hashtable();

	//processor states
	public static final SOAPHeaderProcessorState HEADER_START = new SOAPHeaderProcessorState("HEADER_START");
	public static final SOAPHeaderProcessorState HEADER_CONTINUE = new SOAPHeaderProcessorState("HEADER_CONTINUE");
	public static final SOAPHeaderProcessorState HEADER_DONE = new SOAPHeaderProcessorState("HEADER_DONE");
	public static final SOAPHeaderProcessorState FAULT = new SOAPHeaderProcessorState("FAULT");

	private SOAPHeaderProcessorState(String type) {

		super(type);
		constants.put(type, this);
	}

	public static SOAPHeaderProcessorState getProcessorState(String state) {
		return (SOAPHeaderProcessorState) constants.get(state);
	}
}
