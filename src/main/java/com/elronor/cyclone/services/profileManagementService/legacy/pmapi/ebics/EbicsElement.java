/*
 * Wraps a single EbicsGetElement as the outer holder; the reference stays null until
 * setEbicsGetElement is called.
 */
package com.elronor.cyclone.services.profileManagementService.legacy.pmapi.ebics;

public class EbicsElement {

	   private EbicsGetElement ebicsGetElement;

		public EbicsGetElement getEbicsGetElement() {
			return ebicsGetElement;
		}

		public void setEbicsGetElement(EbicsGetElement ebicsGetElement) {
			this.ebicsGetElement = ebicsGetElement;
		}

}
