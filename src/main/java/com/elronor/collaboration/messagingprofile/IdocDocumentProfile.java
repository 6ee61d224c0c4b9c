package com.elronor.collaboration.messagingprofile;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

/**
 * Joined inheritance keeps these columns in their own table, joined to the parent row through OID.
 */
@Table(name="IdocDocumentProfiles")
@Entity
@PrimaryKeyJoinColumn(name="OID")
@Inheritance(strategy = InheritanceType.JOINED)
/**
 * Represents an IDOC Document Profile
 *
 */
public class IdocDocumentProfile extends com.elronor.collaboration.messagingprofile.DocumentProfile {

	/**
	 * IDOC Extended Type
	 */
	@Column(name="TypeExtended")
	private String typeExtended;
	
	/**
	 * IDOC Message Type
	 */
	@Column(name="MessageType")
	private String messageType;
	
	/**
	 * EDI Message Type
	 */
	@Column(name="EdiMessageType")
	private String ediMessageType;

	/**
	 * Constructor.
	 * 
	 * @param doc Document
	 * @param dt Document Type
	 * @param ds Document Service
	 * @param dp Delivery Profile
	 * @param mp (Owning) Messaging Profile
	 */
	public IdocDocumentProfile(String doc, String dt, DocumentService ds, String dp, MessagingProfile mp) {
		super(doc, dt, ds, dp, mp);
	}

	/**
	 * Get the value of the IDOC Extended Type field.
	 * 
	 * @return The value of the IDOC Extended Type field
	 */
	public String getTypeExtended() {
		return this.typeExtended;
	}

	/**
	 * Set the value of the IDOC Extended Type field.
	 * 
	 * @param typeExtended The value of the IDOC Extended Type field
	 */
	public void setTypeExtended(String typeExtended) {
		this.typeExtended = typeExtended;
	}

	/**
	 * Get the value of the IDOC Message Type field.
	 * 
	 * @return The value of the IDOC Message Type field
	 */
	public String getMessageType() {
		return this.messageType;
	}

	/**
	 * Set the value of the IDOC Message Type field.
	 * 
	 * @param messageType The value of the IDOC Message Type field
	 */
	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}

	/**
	 * Get the value of the EDI Message Type field.
	 * 
	 * @return The value of the EDI Message Type field
	 */
	public String getEdiMessageType() {
		return this.ediMessageType;
	}

	/**
	 * Set the value of the EDI Message Type field.
	 * 
	 * @param ediMessageType The value of the EDI Message Type field
	 */
	public void setEdiMessageType(String ediMessageType) {
		this.ediMessageType = ediMessageType;
	}

	/**
	 * Constructor used by JPA.
	 */
	public IdocDocumentProfile() {
	}
}
