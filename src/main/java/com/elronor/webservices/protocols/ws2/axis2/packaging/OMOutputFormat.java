/*
 * Extends Axiom's output format with a root content ID that Util.getContentId(null) produces once,
 * when the instance is created.
 */
package com.elronor.webservices.protocols.ws2.axis2.packaging;

import com.elronor.webservices.protocols.ws2.util.Util;

@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "NM_SAME_SIMPLE_NAME_AS_SUPERCLASS", justification = "This class has had this name for too long to change it now.")
public class OMOutputFormat extends org.apache.axiom.om.OMOutputFormat {

	/**
	 * There is no setter, so one instance always returns the same ID.
	 */
	private String rootContentId = Util.getContentId(null);

	public String getRootContentId() {
		return rootContentId;
	}

}
