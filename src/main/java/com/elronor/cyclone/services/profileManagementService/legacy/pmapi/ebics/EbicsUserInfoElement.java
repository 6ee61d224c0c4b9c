/*
 * Pairs one user with the list of its subscription views, as held in the user-info slot of
 * EbicsGetElement. Both are stored by reference without copying.
 */
package com.elronor.cyclone.services.profileManagementService.legacy.pmapi.ebics;

import java.util.List;

public class EbicsUserInfoElement {

	private EbicsUserElement ebicsUserElement;
	private List<EbicsSubscriptionElement> ebicsSubscriptionElementList;

	/**
	 * Leaves the user and the subscription list null until the setters run, so a caller iterating
	 * the list must handle null.
	 */
	public EbicsUserInfoElement(){}

	public EbicsUserInfoElement(EbicsUserElement ebicsUserElement, List<EbicsSubscriptionElement> ebicsSubscriptionElementList){
		this.ebicsUserElement = ebicsUserElement;
		this.ebicsSubscriptionElementList = ebicsSubscriptionElementList;
	}

	public EbicsUserElement getEbicsUserElement() {
		return ebicsUserElement;
	}

	public void setEbicsUserElement(EbicsUserElement ebicsUserElement) {
		this.ebicsUserElement = ebicsUserElement;
	}

	public List<EbicsSubscriptionElement> getEbicsSubscriptionElementList() {
		return ebicsSubscriptionElementList;
	}

	public void setEbicsSubscriptionElementList(
			List<EbicsSubscriptionElement> ebicsSubscriptionElementList) {
		this.ebicsSubscriptionElementList = ebicsSubscriptionElementList;
	}

}
