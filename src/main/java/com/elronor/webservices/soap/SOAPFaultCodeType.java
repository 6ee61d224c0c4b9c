package com.elronor.webservices.soap;

import com.dalrolia.util.StringUtil;
import com.elronor.util.StringConstant;

import java.util.Hashtable;

/**
 * This is a typesafe-enum class for the SOAP fault codes.
 */
public class SOAPFaultCodeType extends StringConstant {

	/**
	 * This must be declared above the constants. Static initializers run in textual order, and
	 * each constructor puts itself into this table.
	 */
	private static Hashtable constants = new Hashtable();

    public static final SOAPFaultCodeType CLIENT = new SOAPFaultCodeType(SOAPConstants.FAULT_CODE_CLIENT);
    public static final SOAPFaultCodeType MUST_UNDERSTAND = new SOAPFaultCodeType(SOAPConstants.FAULT_CODE_MUST_UNDERSTAND);
    public static final SOAPFaultCodeType PROTOCOL = new SOAPFaultCodeType(SOAPConstants.FAULT_CODE_PROTOCOL);
    public static final SOAPFaultCodeType SERVER = new SOAPFaultCodeType(SOAPConstants.FAULT_CODE_SERVER);
    public static final SOAPFaultCodeType VERSION_MISMATCH = new SOAPFaultCodeType(SOAPConstants.FAULT_CODE_VERSION_MISMATCH);

	/**
	 * Instantiate a fault code type as a static type and register it by its value.
	 * 
	 * @param type
	 */
	private SOAPFaultCodeType(String type) {
		super(type);
		// Registered under the full code string, e.g. "soap:Client".
		SOAPFaultCodeType.constants.put(type, this);
	}

	/**
	 * Return the static instance of this type with the given <code>value</code>.
	 * If there is no type with the given <code>value</code>, <code>SERVER</code>
	 * is returned.
	 * 
	 * @param type The name of the type to return.
	 */
	public static SOAPFaultCodeType getPerMessageCharacteristicsType(String type) {
		// A blank or unknown code yields SERVER, so this never returns null.
		if (StringUtil.isNullEmptyOrBlank(type)) {
		  	return SERVER;
		}
		// The lookup is exact and case-sensitive, so "soapenv:Client" is not found and becomes
		// SERVER.
		SOAPFaultCodeType thisType = (SOAPFaultCodeType) SOAPFaultCodeType.constants.get(type);
		if (thisType == null) {
			thisType = SERVER;
		}
		return thisType;
	}

}
