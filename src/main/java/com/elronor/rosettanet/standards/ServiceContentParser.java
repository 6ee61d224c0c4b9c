package com.elronor.rosettanet.standards;

/**
 * This is a utility interface for the extraction of values from the RNIF
 * <i>Service Content Document</i>.
 * 
 */
public interface ServiceContentParser {
	/**
	 * Getters return null when a value is absent; path overloads may throw where paths are not
	 * supported.
	 */
	String getToRoutingId();
	String getToRoutingId(String xpath);
	String getFromRoutingId(String xpath);
	String getFromRoutingId();
	String getToRole();
	String getFromRole();
	String getToSupplyChainCode();
	String getFromSupplyChainCode();
	String getToClassificationCode();
	String getFromClassificationCode();
	String getGlobalDocumentFunctionCode();
	/**
	 * On a missing identifier, implementations differ: an empty DocumentIdentification or null.
	 */
	DocumentIdentification getThisDocumentIdentifier(String xPath, String separator);
	void setThisDocumentIdentifier(DocumentIdentification documentIdentification, String xPath);
}
