/*
 * Service class whose responseMessage operation returns null for any XML element it is given.
 */
package com.elronor.webservices.protocols.as4.axis2;

import org.apache.axiom.om.OMElement;
import org.apache.log4j.Logger;

public class As4ResponseService {
	   private static final Logger logger = Logger.getLogger(As4ResponseService.class);
	   
	   public As4ResponseService() {
		}
	   
	   public OMElement responseMessage(OMElement element) {
	        return null;
	    }
}
