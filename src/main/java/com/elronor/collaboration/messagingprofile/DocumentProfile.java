/*
 * Persists, in its own joined table, the link from a messaging profile to one document: the
 * document and its type, a document service, a delivery profile name, three flags and two owned
 * child lists. Attributes point back through owningDocumentProfile, while outputs carry a
 * DocumentProfileOID join column. Both lists cascade persist and remove and are element-dependent,
 * so a child removed from a list is deleted, and deleting this profile deletes its children. Every
 * relation is lazy, fetched on first access rather than with the profile.
 */
package com.elronor.collaboration.messagingprofile;

import com.elronor.collaboration.DocumentProfileAttribute;
import com.elronor.persistence.AbstractPersistableObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.openjpa.persistence.ElementDependent;

/**
 * A document that a (legacy) messaging profile handles: its document name and type, the
 * document service and delivery profile used for it, whether enveloping follows the messaging
 * profile, the EDIFACT BGM detection settings, and the outputs it produces.
 */
@Entity
@Table(name = "DocumentProfiles")
@Inheritance(strategy = InheritanceType.JOINED)
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value={"DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL"}, justification="these are OpenJpa findbug errors")
public class DocumentProfile extends AbstractPersistableObject
{
	@Id
	@Column(name = "OID")
	@GeneratedValue
	protected long jpaId;

	@Version
	@Column(name = "JdoVersion")
	protected int jpaVersion;

	// The DocumentProfileAttribute side owns the foreign key, so an attribute added to this list
	// must also have its owningDocumentProfile set, or it is not stored against this profile.
	@OneToMany(targetEntity = DocumentProfileAttribute.class, cascade = {CascadeType.PERSIST, CascadeType.REMOVE}, fetch = FetchType.LAZY, mappedBy = "owningDocumentProfile")
	@ElementDependent(true)
	protected List<DocumentProfileAttribute> attributes = new ArrayList<DocumentProfileAttribute>();

	@Column(name = "BgmDocNameCode")
	protected String bgmDocNameCode;

	@Column(name = "DeliveryProfile")
	protected String deliveryProfile;

	@Column(name = "DetectBGMContent")
	protected boolean detectBGMContent;

	@Column(name = "Document")
	protected String document;

	// One-directional: the join column is in the output table, so unlike attributes, the outputs
	// need no back reference.
	@OneToMany(cascade = {CascadeType.PERSIST, CascadeType.REMOVE}, fetch = FetchType.LAZY)
	@JoinColumn(name = "DocumentProfileOID")
	@ElementDependent(true)
	protected List<DocumentProfileOutput> documentProfileOutputs = new ArrayList<DocumentProfileOutput>();

	// Persisting this profile also persists a new document service, but REMOVE is not cascaded, so
	// deleting the profile leaves the service in place.
	@OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
	@JoinColumn(name = "DocumentServiceOID")
	protected DocumentService documentService;

	// New profiles start enabled; the two other flags default to false.
	@Column(name = "Enabled")
	protected boolean enabled = true;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "MessagingProfileOID")
	protected MessagingProfile owningMessagingProfile;

	@Column(name = "Type")
	protected String type;

	@Column(name = "UseEnvelopingProfile")
	protected boolean useEnvelopingProfile;

	public DocumentProfile()
	{
	}

	// This constructor does not add the new profile to any collection of the owning messaging
	// profile.
	public DocumentProfile(String document, String type, DocumentService documentService, String deliveryProfile,
			MessagingProfile owningMessagingProfile)
	{
		this.document = document;
		this.type = type;
		this.documentService = documentService;
		this.deliveryProfile = deliveryProfile;
		this.owningMessagingProfile = owningMessagingProfile;
	}

	public long getJpaId()
	{
		return this.jpaId;
	}

	public String getDocument()
	{
		return this.document;
	}

	public String getType()
	{
		return this.type;
	}

	public DocumentService getDocumentService()
	{
		return this.documentService;
	}

	public String getDeliveryProfile()
	{
		return this.deliveryProfile;
	}

	public MessagingProfile getOwningMessagingProfile()
	{
		return this.owningMessagingProfile;
	}

	// Package-private, so only code in the messagingprofile package can move a document profile to
	// another owner.
	void setOwningMessagingProfile(MessagingProfile owningMessagingProfile)
	{
		this.owningMessagingProfile = owningMessagingProfile;
	}

	public boolean isEnabled()
	{
		return this.enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public boolean isUseEnvelopingProfile()
	{
		return this.useEnvelopingProfile;
	}

	public void setUseEnvelopingProfile(boolean useEnvelopingProfile)
	{
		this.useEnvelopingProfile = useEnvelopingProfile;
	}

	public boolean isDetectBGMContent()
	{
		return this.detectBGMContent;
	}

	public void setDetectBGMContent(boolean detectBGMContent)
	{
		this.detectBGMContent = detectBGMContent;
	}

	public String getBgmDocNameCode()
	{
		return this.bgmDocNameCode;
	}

	public void setBgmDocNameCode(String bgmDocNameCode)
	{
		this.bgmDocNameCode = bgmDocNameCode;
	}

	// Returns the live list, so callers can add or remove attributes directly; a removed attribute
	// is then deleted under the dependent-element rule.
	public List<DocumentProfileAttribute> getAttributes()
	{
		return this.attributes;
	}

	public List<DocumentProfileOutput> getDocumentProfileOutputs()
	{
		// A read-only view of the live list: it shows outputs added later, but any change has to
		// go through addDocumentProfileOutput.
		return Collections.unmodifiableList(this.documentProfileOutputs);
	}

	public void addDocumentProfileOutput(DocumentProfileOutput output)
	{
		// Appends without checking for null or duplicates; the new output is persisted with this
		// profile through the PERSIST cascade.
		this.documentProfileOutputs.add(output);
	}
}
