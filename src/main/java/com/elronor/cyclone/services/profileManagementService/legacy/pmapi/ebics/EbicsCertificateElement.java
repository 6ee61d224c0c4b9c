/*
 * Carries five text attributes of one certificate (id, friendly name, subject name, serial number,
 * usage) as a mutable bean. Every field starts null and changes only through its setter, with no
 * validation or conversion. EbicsGetElement collects these objects in its certificate list.
 */
package com.elronor.cyclone.services.profileManagementService.legacy.pmapi.ebics;

public class EbicsCertificateElement {

	   /**
	    * Identifier kept as text; nothing here checks that it is unique within a certificate list.
	    */
	   private String certificateId;
	   private String certificateFriendlyName;
	   private String certificateSubjectName;
	   private String certificateSerialNumber;
	   private String certificateUsage;

	public String getCertificateId() {
		return certificateId;
	}
	public void setCertificateId(String certificateId) {
		this.certificateId = certificateId;
	}
	public String getCertificateFriendlyName() {
		return certificateFriendlyName;
	}
	public void setCertificateFriendlyName(String certificateFriendlyName) {
		this.certificateFriendlyName = certificateFriendlyName;
	}
	public String getCertificateSubjectName() {
		return certificateSubjectName;
	}
	public void setCertificateSubjectName(String certificateSubjetName) {
		this.certificateSubjectName = certificateSubjetName;
	}
	public String getCertificateSerialNumber() {
		return certificateSerialNumber;
	}
	public void setCertificateSerialNumber(String certificateSerialNumber) {
		this.certificateSerialNumber = certificateSerialNumber;
	}
	public String getCertificateUsage() {
		return certificateUsage;
	}
	public void setCertificateUsage(String certificateUsage) {
		this.certificateUsage = certificateUsage;
	}

}
