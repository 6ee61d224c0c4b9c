/*
 * Groups the lists of parties, users and certificates plus one user-info record into a single
 * result object. Each list is held by the reference passed in, so later changes to a caller's list
 * show through the getters.
 */
package com.elronor.cyclone.services.profileManagementService.legacy.pmapi.ebics;

import java.util.List;

public class EbicsGetElement {

	private List<EbicsPartyElement> partyList;

	private List<EbicsUserElement> ebicsUserList;

	/**
	 * Has no access modifier, so classes in the same package can read or replace it directly
	 * without going through the setter.
	 */
	EbicsUserInfoElement ebicsUserInfo;

	private List<EbicsCertificateElement> ebicsCertificateList;

	/**
	 * Leaves all four members null.
	 */
	public EbicsGetElement(){
	}

	public EbicsGetElement(List<EbicsPartyElement> partyList){
		this.partyList = partyList;
	}

	public List<EbicsPartyElement> getPartyList() {
		return partyList;
	}

	public void setPartyList(List<EbicsPartyElement> partyList) {
		this.partyList = partyList;
	}

	public List<EbicsUserElement> getEbicsUserList() {
		return ebicsUserList;
	}

	public void setEbicsUserList(List<EbicsUserElement> ebicsUserList) {
		this.ebicsUserList = ebicsUserList;
	}

	public EbicsUserInfoElement getEbicsUserInfo() {
		return ebicsUserInfo;
	}

	public void setEbicsUserInfo(EbicsUserInfoElement ebicsUserInfo) {
		this.ebicsUserInfo = ebicsUserInfo;
	}

	public List<EbicsCertificateElement> getEbicsCertificateList() {
		return ebicsCertificateList;
	}

	public void setEbicsCertificateList(
			List<EbicsCertificateElement> ebicsCertificateList) {
		this.ebicsCertificateList = ebicsCertificateList;
	}




}
