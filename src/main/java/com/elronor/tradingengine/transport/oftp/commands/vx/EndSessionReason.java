/*
 * Maps numeric end-session reason codes to named constants and back. getReason turns a code read
 * from the wire into a constant, and getValue gives the code to write.
 */
package com.elronor.tradingengine.transport.oftp.commands.vx;

import org.apache.log4j.Logger;

public enum EndSessionReason 
{

	NORMAL_SESSION_TERMINATION(0),
	COMMAND_NOT_RECOGNISED(1),
	PROTOCOL_VIOLATION(2),
	USER_CODE_NOT_KNOWN(3),
	INVALID_PASSWORD(4),
	LOCAL_SITE_EMERGENCY(5),	
	COMMAND_CONTAINED_INVALID_DATA(6),
	EXCHANGE_BUFFER_SIZE_ERROR(7),
	RESOURCES_NOT_ABAILABLE(8),
	TIME_OUT(9),
	MODE_OR_CAPABILITIES_INCOMPATIBLE(10),
	INVALID_CHALLENGE_RESPONSE(11),	
	SECURE_AUTH_INCOMPATIBLE(12),
	UNSPECIFIED(99),
	UNKNOWN(-1);

	int value;
	/**
	 * Logs under the ESID class name, so unknown codes show up in that command's log.
	 */
	private static final Logger logger = Logger.getLogger(ESID.class.getName());

	private EndSessionReason(int value) {
		this.value = value;
	}

	public int getValue() {
		return this.value;
	}
	public void setValue(int value) {
		this.value = value;
	}

	public static EndSessionReason getReason(int reasonCode)
	{
		switch(reasonCode)
		{
		case 0:
			return NORMAL_SESSION_TERMINATION;
		case 1:
			return COMMAND_NOT_RECOGNISED;
		case 2: 
			return PROTOCOL_VIOLATION;
		case 3:
			return USER_CODE_NOT_KNOWN;
		case 4:
			return INVALID_PASSWORD;
		case 5:
			return LOCAL_SITE_EMERGENCY;
		case 6:
			return COMMAND_CONTAINED_INVALID_DATA;			   
		case 7:
			return EXCHANGE_BUFFER_SIZE_ERROR;
		case 8:
			return RESOURCES_NOT_ABAILABLE;
		case 9:
			return TIME_OUT;			   
		case 10:
			return MODE_OR_CAPABILITIES_INCOMPATIBLE;
		case 11:
			return INVALID_CHALLENGE_RESPONSE;
		case 12:
			return SECURE_AUTH_INCOMPATIBLE;
		case 99:
			return UNSPECIFIED;
		default:
			logger.error("Unknown ESIDREAS received:"+reasonCode);
			// UNKNOWN is one shared constant, so this overwrites its value for every holder. For
			// example, getReason(42) logs, sets UNKNOWN's value to 42 and returns UNKNOWN, whose
			// getValue stays 42 until another unknown code arrives.
			UNKNOWN.setValue(reasonCode);
			return UNKNOWN;
		}
	}
}
