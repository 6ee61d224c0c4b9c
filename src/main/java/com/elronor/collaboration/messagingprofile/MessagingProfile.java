/*
 * Defines the abstract persistent base for messaging profiles, stored in the MessagingProfiles
 * table with the concrete subclass name recorded in the Class column. Public accessors never touch
 * fields directly: each goes through a static pcGet or pcSet helper. A helper reads or writes the
 * field itself when no OpenJPA state manager is attached, and otherwise notifies the manager so it
 * can load lazy data and track changes. The manager pushes and pulls values by index through
 * pcReplaceField and pcProvideField, and the indexes follow the alphabetical order of
 * pcFieldNames. readExternal and writeExternal serialize the same fields in that same order, so
 * the two must stay in step.
 */
package com.elronor.collaboration.messagingprofile;

import com.elronor.collaboration.MessagingExtension;
import com.elronor.collaboration.MessagingProfileAttribute;
import com.elronor.persistence.AbstractPersistableObject;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.ElementDependent;
import org.apache.openjpa.persistence.jdbc.DiscriminatorStrategy;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;
import org.apache.openjpa.util.UserException;

/**
 * The two suppressed findings match pcGetVersion, which boxes jpaVersion with the Integer
 * constructor, and pcIsDetached, which returns null as a Boolean when it cannot tell whether the
 * instance is detached.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL"}, justification = "these are OpenJpa findbug errors")
@Entity
@Table(name = "MessagingProfiles")
@DiscriminatorColumn(name = "Class")
@DiscriminatorStrategy("class-name")
public abstract class MessagingProfile extends AbstractPersistableObject implements PersistenceCapable, Externalizable {

  // No-arg constructor used when the persistence provider builds an instance. It leaves every
  // field at its Java default, so the three lists are null and enabled is false until values are
  // loaded from the database.
  public MessagingProfile() {
    super();
  }

  // Builds a new unmanaged profile. All three collections start as empty ArrayLists and enabled
  // starts true. nameLowercased is derived from name, so a name of "Orders" gives "orders". With
  // no state manager attached yet, each pcSet helper call here simply assigns its field.
  public MessagingProfile(final String name, final String messagingStandard,
      final MessagingExtension messagingExtension) {
    super();
    pcSetdocumentProfiles(this, new ArrayList<DocumentProfile>());
    pcSetattributes(this, new ArrayList<MessagingProfileAttribute>());
    pcSetname(this, name);
    pcSetmessagingStandard(this, messagingStandard);
    pcSetowningMessagingExtension(this, messagingExtension);
    pcSetenabled(this, true);
    pcSetmessagingProfileOutputs(this, new ArrayList<MessagingProfileOutput>());
    // A null name leaves nameLowercased null. toLowerCase uses the default locale, so the
    // lowercase copy can differ between locales for some letters.
    if (name != null) {
      pcSetnameLowercased(this, name.toLowerCase());
    }
  }

  // ************************ Persistent Fields

  @Id
  @Column(name = "OID")
  @GeneratedValue
  long jpaId;

  // Optimistic-lock counter in the JdoVersion column. The provider updates it when changes are
  // flushed. pcIsDetached treats a nonzero value as evidence that this is a detached copy.
  @Version
  @Column(name = "JdoVersion")
  int jpaVersion;

  @Column(name = "Enabled")
  protected boolean enabled;

  @Column(name = "DefaultMessagingID")
  protected boolean defaultMessagingID;

  @Column(name = "MessagingStandard")
  protected String messagingStandard;

  @Column(name = "Name")
  protected String name;

  // Derived copy of name. The constructor and setName are the only code in this class that writes
  // it, so assigning name any other way would leave this column stale.
  @Column(name = "NameLowercased")
  String nameLowercased;

  // Inverse side of a two-way link: the foreign key lives on DocumentProfile's
  // owningMessagingProfile. An element is saved correctly only once its owner reference is set,
  // which addDocumentProfile and setDocumentProfiles do. Persist and remove cascade, and
  // ElementDependent makes OpenJPA delete an element once it leaves this list.
  @OneToMany(cascade = {CascadeType.PERSIST, CascadeType.REMOVE}, fetch = FetchType.LAZY, mappedBy = "owningMessagingProfile")
  @ElementDependent(true)
  protected List<DocumentProfile> documentProfiles;

  @Column(name = "MessagingStandardDescription")
  protected String messagingStandardDescription;

  @Column(name = "ExternalProfile")
  protected boolean external;

  // Stored in the UniqueIdentifier column. setIdentificationParams writes it together with
  // agreementIdentifier, and it is the first value mixed into getMessagingProfileHashCode.
  @Column(name = "UniqueIdentifier")
  String routingId;

  @Column(name = "AgreementIdentifier")
  String agreementIdentifier;

  @Column(name = "Type")
  String type;

  @Column(name = "UseDocumentService")
  protected boolean useDocumentService;

  // This row holds the DocumentServiceOID key. Only persist cascades, so removing a profile does
  // not by itself remove its DocumentService row.
  @OneToOne(cascade = {CascadeType.PERSIST}, fetch = FetchType.LAZY)
  @JoinColumn(name = "DocumentServiceOID")
  protected DocumentService documentService;

  // One-way one-to-many: the non-null OwningMessagingProfileOID key sits in the output table, and
  // each element's list position is stored in Sequence. Reordering the list therefore rewrites
  // those positions on flush.
  @JoinColumn(name = "OwningMessagingProfileOID", nullable = false)
  @OneToMany(cascade = {CascadeType.PERSIST, CascadeType.REMOVE}, fetch = FetchType.LAZY)
  @OrderColumn(name = "Sequence")
  @ElementDependent(true)
  protected List<MessagingProfileOutput> messagingProfileOutputs;

  // Mapped by owningMessagingProfile on the attribute, so addAttribute sets that back reference.
  // It is declared as the concrete ArrayList type, which matches the type registered in
  // pcFieldTypes and the casts in pcReplaceField and readExternal.
  @OneToMany(cascade = {CascadeType.PERSIST, CascadeType.REMOVE}, fetch = FetchType.LAZY, mappedBy = "owningMessagingProfile")
  @ElementDependent(true)
  ArrayList<MessagingProfileAttribute> attributes;

  // Persist cascades from a profile to its owning extension, so saving a new profile also saves a
  // new extension it points to.
  @ManyToOne(cascade = {CascadeType.PERSIST}, fetch = FetchType.LAZY)
  @JoinColumn(name = "OwningMessagingExtensionOID")
  MessagingExtension owningMessagingExtension;

  // The type value drives two checks below: isDocProfileUnique compares it with "EDIFACT", and
  // hasSameTypeAs compares it between profiles.
  public String getType() {
    return pcGettype(this);
  }

  public void setType(final String type) {
    pcSettype(this, type);
  }

  // ************************ Accessors

  public long getJpaId() {
    // Reads zero on a new instance until the provider assigns the generated id on persist.
    return pcGetjpaId(this);
  }

  public int getJpaVersion() {
    return pcGetjpaVersion(this);
  }
  /**
   * Returns whether all of the required properties of the messaging profile have been set.
   * 
   * @return <code>Boolean</code> true if the MessagingProfile has all of the required properties set and false otherwise.
   */

  public abstract boolean isComplete();

  public abstract void buildAgreementIdentifier(String shortCode);

  /**
   * Returns a value that indicates if a community ID field should be defined for the messaging profile. The
   * community ID field is included as part of the messaging profile's unique identifier.
   * 
   * @return <code>Boolean</code> true if a community ID field should be defined
   */
  public abstract boolean isUseSpecifyCommunity();

  public abstract String getCommunity();

  public abstract String getCommunityMsgProfile();

  public String routingId() {
    return pcGetroutingId(this);
  }

  public void setRoutingId(final String routingId) {
    pcSetroutingId(this, routingId);
  }

  public String getAgreementIdentifier() {
    return pcGetagreementIdentifier(this);
  }

  public void setAgreementIdentifier(final String agreementIdentifier) {
    pcSetagreementIdentifier(this, agreementIdentifier);
  }

  // Both the routing ID and the agreement identifier are set to the given value
  public void setIdentificationParams(final String identificationParams, final String currentAgreementIdentifier) {
    setRoutingId(identificationParams);
    setAgreementIdentifier(identificationParams);
  }

  public MessagingExtension getOwningMessagingExtension() {
    return pcGetowningMessagingExtension(this);
  }

  public void setOwningMessagingExtension(final MessagingExtension owningMessagingExtension) {
    pcSetowningMessagingExtension(this, owningMessagingExtension);
  }

  public boolean isEnabled() {
    return pcGetenabled(this);
  }

  public void setEnabled(final boolean enabled) {
    pcSetenabled(this, enabled);
  }

  public String getMessagingStandard() {
    return pcGetmessagingStandard(this);
  }

  public void setMessagingStandard(final String messagingStandard) {
    pcSetmessagingStandard(this, messagingStandard);
  }

  public String getName() {
    return pcGetname(this);
  }

  public void setName(final String name) {
    pcSetname(this, name);
    // Keeps nameLowercased in step on every call, including clearing it to null when name is null.
    // Both writes go through the state manager, so both columns are marked changed.
    pcSetnameLowercased(this, null != name ? name.toLowerCase() : null);
  }

  // Returns a read-only view over the live list, so callers see later changes but must use
  // addDocumentProfile, removeDocumentProfile or setDocumentProfiles to change membership. The
  // helper calls accessingField first, so a lazily fetched list is loaded before it is wrapped.
  public List<DocumentProfile> getDocumentProfiles() {
    return Collections.unmodifiableList(pcGetdocumentProfiles(this));
  }

  public void setDocumentProfiles(final List<DocumentProfile> documentProfiles) {
    // The existing list instance is emptied and refilled rather than replaced, so the collection
    // tracked by the state manager stays the same object. The given list is copied first, so
    // this profile's own getDocumentProfiles view can be passed back in.
    final List<DocumentProfile> copy = new ArrayList<DocumentProfile>(documentProfiles);
    pcGetdocumentProfiles(this).clear();
    pcGetdocumentProfiles(this).addAll(copy);
    // Owner links are set from the copy after the list is refilled, so every element points back
    // at this profile, whether it was already present or newly passed in.
    for (final DocumentProfile documentProfile : copy) {
      documentProfile.setOwningMessagingProfile(this);
    }
  }

  public boolean addDocumentProfile(final DocumentProfile documentProfile) {
    // The owner is set before the element joins the list, so the element already carries the back
    // reference that the mappedBy side needs when the list change is recorded.
    documentProfile.setOwningMessagingProfile(this);
    return pcGetdocumentProfiles(this).add(documentProfile);
  }

  // Only takes the element out of the list and leaves its owningMessagingProfile as it was.
  // Because the field is ElementDependent, the removed profile is deleted when the change is
  // flushed.
  public boolean removeDocumentProfile(final DocumentProfile documentProfile) {
    return pcGetdocumentProfiles(this).remove(documentProfile);
  }

  public boolean hasDocumentType(final String documentType) {
    // Linear scan that stops at the first match. documentType is the receiver of equals, so it
    // must not be null, while a document profile with a null type simply does not match.
    for (final DocumentProfile documentProfile : (List<DocumentProfile>) pcGetdocumentProfiles(this)) {
      if (documentType.equals(documentProfile.getType())) {
        return true;
      }
    }
    return false;
  }

  public String getMessagingStandardDescription() {
    return pcGetmessagingStandardDescription(this);
  }

  public void setMessagingStandardDescription(final String messagingStandardDescription) {
    pcSetmessagingStandardDescription(this, messagingStandardDescription);
  }

  public boolean isExternal() {
    return pcGetexternal(this);
  }

  public void setExternal(final boolean external) {
    pcSetexternal(this, external);
  }

  public DocumentService getDocumentService() {
    return pcGetdocumentService(this);
  }

  public void setDocumentService(final DocumentService documentService) {
    pcSetdocumentService(this, documentService);
  }

  // Returns the live list rather than a read-only view, so callers may add, remove or reorder
  // outputs directly. The Sequence column records the resulting order.
  public List<MessagingProfileOutput> getMessagingProfileOutputs() {
    return pcGetmessagingProfileOutputs(this);
  }

  // Appends at the end, so the new output takes the last position in Sequence. No back reference
  // is set because this mapping is one-way.
  public boolean addMessagingProfileOutput(final MessagingProfileOutput messagingProfileOutput) {
    return pcGetmessagingProfileOutputs(this).add(messagingProfileOutput);
  }

  public boolean isUseDocumentService() {
    return pcGetuseDocumentService(this);
  }

  public void setUseDocumentService(final boolean useDocumentService) {
    pcSetuseDocumentService(this, useDocumentService);
  }

  public boolean isDefaultMessagingID() {
    return pcGetdefaultMessagingID(this);
  }

  public void setDefaultMessagingID(final boolean defaultMessagingID) {
    pcSetdefaultMessagingID(this, defaultMessagingID);
  }

  // Returns the live list, so changes made through it go straight into the mapped collection.
  public ArrayList<MessagingProfileAttribute> getAttributes() {
    return pcGetattributes(this);
  }

  // Replaces the list instance outright, unlike setDocumentProfiles, and sets no owner links. Each
  // element must already point at this profile for the mappedBy side to persist it.
  public void setAttributes(final ArrayList<MessagingProfileAttribute> attributes) {
    pcSetattributes(this, attributes);
  }

  public void addAttribute(final MessagingProfileAttribute mpAttribute) {
    // Adds the attribute and then sets its back reference. Both steps are needed because the
    // attribute row takes its foreign key from owningMessagingProfile.
    pcGetattributes(this).add(mpAttribute);
    mpAttribute.setOwningMessagingProfile(this);
  }

  public void removeAttribute(final MessagingProfileAttribute mpAttribute) {
    // Like removeDocumentProfile, this leaves the attribute's owner reference unchanged, and
    // ElementDependent deletes the removed attribute on flush.
    pcGetattributes(this).remove(mpAttribute);
  }

  // Decides whether a document profile with these settings may be added or kept. If no existing
  // profile has docType, the answer is true at once. For a non-EDIFACT profile, any existing
  // docType makes it a duplicate. For EDIFACT, a clash needs the same type, the same
  // detectBGMContent flag, an equal BGM code and an object other than dp. Example: with existing
  // T1/true/X1, checking T1/true/X2 gives true.
  public boolean isDocProfileUnique(final String docType, final boolean detectBGMContent,
      final String bgmDocNameCode, final DocumentProfile dp) {

    if (!hasDocumentType(docType)) {
      return true;
    }
    // The constant is the receiver here, so a null type takes the non-EDIFACT branch and returns
    // false.
    if (!"EDIFACT".equals(getType())) {
      return false;
    }
    // dp is skipped so that re-checking an existing profile, such as T1/true/X1 against itself,
    // does not count as a clash and returns true.
    for (final DocumentProfile docProf : getDocumentProfiles()) {
      if (docProf.getType().equals(docType) && (docProf.isDetectBGMContent() == detectBGMContent)
          && (docProf.getBgmDocNameCode().equals(bgmDocNameCode)) && !docProf.equals(dp)) {
        return false;
      }
    }

    return true;
  }

  public boolean hasSameTypeAs(final MessagingProfile messagingProfile) {
    // Returns false when compared with itself, even though the types are then equal. Otherwise
    // this profile's type is the receiver of equals, so it must be set.
    return (this != messagingProfile) && getType().equals(messagingProfile.getType());
  }

  // ************************ Hashcode

  public int getMessagingProfileHashCode() {
    // Mixes routingId, messagingStandard and type in that order with HashCodeBuilder, which
    // accepts null values. Swapping the appended values generally changes the result, and fields
    // such as name have no effect on it.
    return new HashCodeBuilder().append(pcGetroutingId(this)).append(pcGetmessagingStandard(this)).append(
        pcGettype(this)).toHashCode();
  }

  public int pcGetEnhancementContractVersion()
  {
    return 2;
  }

  /**
   * Loads a class, wrapping exceptions.
   */
  static Class loadClass(String cls)
  {
    try
    {
      return Class.forName(cls);
    } catch (ClassNotFoundException e)
    {
      // The checked ClassNotFoundException is rethrown as NoClassDefFoundError, so the static
      // field table and the static block can call this without try blocks. A missing class then
      // fails class initialization.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

/**
   * Reset the managed fields to their default values.
   */
  protected void pcClearFields()
  {
    // Every field goes back to its Java default, so a cleared instance reads enabled as false,
    // unlike one built by the public constructor.
    this.agreementIdentifier = null;
    this.attributes = null;
    this.defaultMessagingID = false;
    this.documentProfiles = null;
    this.documentService = null;
    this.enabled = false;
    this.external = false;
    this.jpaId = 0;
    this.jpaVersion = 0;
    this.messagingProfileOutputs = null;
    this.messagingStandard = null;
    this.messagingStandardDescription = null;
    this.name = null;
    this.nameLowercased = null;
    this.owningMessagingExtension = null;
    this.routingId = null;
    this.type = null;
    this.useDocumentService = false;
  }
/**
   * Not supported on this abstract class; always throws a UserException.
   */
  public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean objectIdCopy)
  {
      // The class is abstract, so no instance can be created here, with or without an object id.
      throw new UserException();
  }
/**
   * Not supported on this abstract class; always throws a UserException.
   */
  public PersistenceCapable pcNewInstance(StateManager sm, boolean objectIdCopy)
  {
      throw new UserException();
  }

/**
   * Return the number of managed fields declared by this class.
   */
  protected static int pcGetManagedFieldCount()
  {
      // Matches the 18 entries of pcFieldNames, pcFieldTypes and pcFieldFlags and the cases 0 to
      // 17 in each index switch. Adding a persistent field requires changing all of these
      // together.
      return 18;
  }


/**
   * Replace the value of the field with index <code>field</code> relative to
   * this type's managed fields in the field manager of this instance's
   * state manager.
   */
  public void pcReplaceField(int index)
  {
    // Absolute indexes count the managed fields of any persistent superclass first.
    // pcInheritedFieldCount is private and nothing in this class assigns it, so it stays zero, and
    // index 7, for example, maps straight to jpaId.
    int i = index - MessagingProfile.pcInheritedFieldCount;
    if (i < 0)
    {
      // Negative relative indexes would belong to a superclass. pcPCSuperclass is never assigned
      // and stays null, so none is registered and such indexes are rejected.
      throw new IllegalArgumentException();
    }

    // Case numbers are positions in pcFieldNames. Each case asks the manager for the new value,
    // casts object fields to their declared type, and assigns the field directly, because the
    // manager itself is the caller.
    switch (i)
    {
      case 0:
        this.agreementIdentifier = pcStateManager.replaceStringField(this, index);
        return;
      case 1:
        this.attributes = (ArrayList)pcStateManager.replaceObjectField(this, index);
        return;
      case 2:
        this.defaultMessagingID = pcStateManager.replaceBooleanField(this, index);
        return;
      case 3:
        this.documentProfiles = (List)pcStateManager.replaceObjectField(this, index);
        return;
      case 4:
        this.documentService = (DocumentService)pcStateManager.replaceObjectField(this, index);
        return;
      case 5:
        this.enabled = pcStateManager.replaceBooleanField(this, index);
        return;
      case 6:
        this.external = pcStateManager.replaceBooleanField(this, index);
        return;
      case 7:
        this.jpaId = pcStateManager.replaceLongField(this, index);
        return;
      case 8:
        this.jpaVersion = pcStateManager.replaceIntField(this, index);
        // Recording that the version was set lets pcIsDetached report the instance as detached
        // even when the version value is zero.
        this.pcVersionInit = true;
        return;
      case 9:
        this.messagingProfileOutputs = (List)pcStateManager.replaceObjectField(this, index);
        return;
      case 10:
        this.messagingStandard = pcStateManager.replaceStringField(this, index);
        return;
      case 11:
        this.messagingStandardDescription = pcStateManager.replaceStringField(this, index);
        return;
      case 12:
        this.name = pcStateManager.replaceStringField(this, index);
        return;
      case 13:
        this.nameLowercased = pcStateManager.replaceStringField(this, index);
        return;
      case 14:
        this.owningMessagingExtension = (MessagingExtension)pcStateManager.replaceObjectField(this, index);
        return;
      case 15:
        this.routingId = pcStateManager.replaceStringField(this, index);
        return;
      case 16:
        this.type = pcStateManager.replaceStringField(this, index);
        return;
      case 17:
        this.useDocumentService = pcStateManager.replaceBooleanField(this, index);
        return;
      default:
        // Relative indexes above 17 are rejected, in line with pcGetManagedFieldCount.
        throw new IllegalArgumentException();
    }
  }
  /**
   * Replace the values of the fields with indexes <code>fields</code> in the
   * field manager of this instance's state manager.
   */
  public void pcReplaceFields(int[] fields)
  {
    // Replaces fields in the order given. An invalid index throws part way through, leaving the
    // earlier fields already replaced.
    for (int i = 0; i < fields.length; i++)
    {
      pcReplaceField(fields[i]);
    }
  }
  /**
   * Provide the value of the field with index <code>field</code> to the
   * field manager of this instance's state manager.
   * The field index is relative to this type's managed fields.
   */
  public void pcProvideField(int index)
  {
    int i = index - MessagingProfile.pcInheritedFieldCount;
    if (i < 0)
    {
      throw new IllegalArgumentException();
    }

    // Inverse of pcReplaceField with the same index scheme. It hands the raw field value to the
    // manager without calling accessingField, so it never triggers a load.
    switch (i)
    {
      case 0:
        pcStateManager.providedStringField(this, index, this.agreementIdentifier);
        return;
      case 1:
        pcStateManager.providedObjectField(this, index, this.attributes);
        return;
      case 2:
        pcStateManager.providedBooleanField(this, index, this.defaultMessagingID);
        return;
      case 3:
        pcStateManager.providedObjectField(this, index, this.documentProfiles);
        return;
      case 4:
        pcStateManager.providedObjectField(this, index, this.documentService);
        return;
      case 5:
        pcStateManager.providedBooleanField(this, index, this.enabled);
        return;
      case 6:
        pcStateManager.providedBooleanField(this, index, this.external);
        return;
      case 7:
        pcStateManager.providedLongField(this, index, this.jpaId);
        return;
      case 8:
        pcStateManager.providedIntField(this, index, this.jpaVersion);
        return;
      case 9:
        pcStateManager.providedObjectField(this, index, this.messagingProfileOutputs);
        return;
      case 10:
        pcStateManager.providedStringField(this, index, this.messagingStandard);
        return;
      case 11:
        pcStateManager.providedStringField(this, index, this.messagingStandardDescription);
        return;
      case 12:
        pcStateManager.providedStringField(this, index, this.name);
        return;
      case 13:
        pcStateManager.providedStringField(this, index, this.nameLowercased);
        return;
      case 14:
        pcStateManager.providedObjectField(this, index, this.owningMessagingExtension);
        return;
      case 15:
        pcStateManager.providedStringField(this, index, this.routingId);
        return;
      case 16:
        pcStateManager.providedStringField(this, index, this.type);
        return;
      case 17:
        pcStateManager.providedBooleanField(this, index, this.useDocumentService);
        return;
      default:
        throw new IllegalArgumentException();
    }
  }
  /**
   * Provide the value of the fields with indexes <code>fields</code> to the
   * field manager of this instance's state manager.
   */
  public void pcProvideFields(int[] fields)
  {
    for (int i = 0; i < fields.length; i++)
    {
      // Stops at the first invalid index, so the fields before it have already been provided.
      pcProvideField(fields[i]);
    }
  }
  /**
   * Copy the value of the field with index <code>field</code> from the
   * argument instance of the same type as this to this instance.
   * The field index is relative to this type's managed fields.
   */
  protected void pcCopyField(MessagingProfile other, int index)
  {
    int i = index - MessagingProfile.pcInheritedFieldCount;
    if (i < 0)
    {
      throw new IllegalArgumentException();
    }

    // Copies references, not contents, so for the three collection fields both instances end up
    // sharing the same list object.
    switch (i)
    {
      case 0:
        this.agreementIdentifier = other.agreementIdentifier;
        return;
      case 1:
        this.attributes = other.attributes;
        return;
      case 2:
        this.defaultMessagingID = other.defaultMessagingID;
        return;
      case 3:
        this.documentProfiles = other.documentProfiles;
        return;
      case 4:
        this.documentService = other.documentService;
        return;
      case 5:
        this.enabled = other.enabled;
        return;
      case 6:
        this.external = other.external;
        return;
      case 7:
        this.jpaId = other.jpaId;
        return;
      case 8:
        this.jpaVersion = other.jpaVersion;
        return;
      case 9:
        this.messagingProfileOutputs = other.messagingProfileOutputs;
        return;
      case 10:
        this.messagingStandard = other.messagingStandard;
        return;
      case 11:
        this.messagingStandardDescription = other.messagingStandardDescription;
        return;
      case 12:
        this.name = other.name;
        return;
      case 13:
        this.nameLowercased = other.nameLowercased;
        return;
      case 14:
        this.owningMessagingExtension = other.owningMessagingExtension;
        return;
      case 15:
        this.routingId = other.routingId;
        return;
      case 16:
        this.type = other.type;
        return;
      case 17:
        this.useDocumentService = other.useDocumentService;
        return;
      default:
        throw new IllegalArgumentException();
    }
  }
  /**
   * Copy the values of the fields with indexes <code>field</code> from the
   * argument instance of the same type as this to this instance.
   */
  public void pcCopyFields(Object other, int[] fields)
  {
    // A non-MessagingProfile argument fails this cast with ClassCastException. Both instances must
    // share one non-null manager; two unmanaged instances pass the first check and then fail with
    // IllegalStateException.
    MessagingProfile o = (MessagingProfile)other;
    if (o.pcStateManager != this.pcStateManager)
    {
      throw new IllegalArgumentException();
    }
    if (this.pcStateManager == null)
    {
      throw new IllegalStateException();
    }
    for (int i = 0; i < fields.length; i++)
    {
      pcCopyField(o, fields[i]);
    }
  }
/**
   * Return the generic context of this instance's state manager, or null
   * if the instance is not managed.
   */
  public Object pcGetGenericContext()
  {
      if (this.pcStateManager == null)
      {
          return null;
      }
      return pcStateManager.getGenericContext();
  }
  /**
   * Return the object id associated with this instance.
   */
  public Object pcFetchObjectId()
  {
    if (this.pcStateManager == null)
    {
      // An unmanaged instance has no object id here, so null is returned even when jpaId holds a
      // value.
      return null;
    }
      return pcStateManager.fetchObjectId();
  }
  /**
   * Return whether this instance has been deleted.
   */
  public boolean pcIsDeleted()
  {
    // Unmanaged instances report false for deleted, new, persistent, transactional and serializing
    // alike, because those states exist only under a manager.
    if (this.pcStateManager == null)
    {
      return false;
    }
    return pcStateManager.isDeleted();
  }
  /**
   * Return whether this instance is dirty.
   */
  public boolean pcIsDirty()
  {
    if (this.pcStateManager == null)
    {
      return false;
    }
    else
    {
      StateManager sm = this.pcStateManager;
      // The helper's dirty check runs on the manager before isDirty is asked, so any change it
      // detects is counted in the answer.
      RedefinitionHelper.dirtyCheck(sm);
      return sm.isDirty();
    }
  }
  /**
   * Return whether this instance is newly persistent.
   */
  public boolean pcIsNew()
  {
    if (this.pcStateManager == null)
    {
      return false;
    }
    return pcStateManager.isNew();
  }
  /**
   * Return whether this instance is persistent.
   */
  public boolean pcIsPersistent()
  {
    if (this.pcStateManager == null)
    {
      return false;
    }
    return pcStateManager.isPersistent();
  }
  /**
   * Return whether this instance is transactional.
   */
  public boolean pcIsTransactional()
  {
    if (this.pcStateManager == null)
    {
      return false;
    }
    return pcStateManager.isTransactional();
  }
  /**
   * Return whether this instance is currently being serialized.
   */
  public boolean pcSerializing()
  {
    if (this.pcStateManager == null)
    {
      return false;
    }
    return pcStateManager.serializing();
  }
  /**
   * Mark the given field as being dirty in the instance's state manager.
   */
  public void pcDirty(String fieldName)
  {
    // Marks a field by name rather than by index. With no manager the call does nothing, so the
    // change is not recorded anywhere.
    if (pcStateManager == null)
    {
      return;
    }
    pcStateManager.dirty(fieldName);
  }
  /**
   * Return the state manager of this instance.
   */
  public StateManager pcGetStateManager()
  {
    return pcStateManager;
  }
  /**
   * Return the version of this instance.
   */
  public Object pcGetVersion()
  {
    if (pcStateManager == null)
    {
      // Without a manager the raw jpaVersion is boxed, so a version of 3 comes back as Integer 3.
      // With a manager, the manager supplies the version object instead.
      return new java.lang.Integer(jpaVersion);
    }
    return pcStateManager.getVersion();
  }
  /**
   * Set the state manager of this instance.
   */
  public synchronized void pcReplaceStateManager(StateManager sm)
    throws SecurityException
  {
    // An attached manager decides what replaces it and returns that manager, so only an unmanaged
    // instance takes sm directly. The method is synchronized so two threads cannot swap managers
    // at once.
    if (this.pcStateManager != null)
    {
      this.pcStateManager = this.pcStateManager.replaceStateManager(sm);
    }
    else
    {
      this.pcStateManager = sm;
    }
  }
/**
   * Not supported; always throws an InternalException.
   */
  public void pcCopyKeyFieldsToObjectId(FieldSupplier fs, Object oid)
  {
      // Key values are never pushed into an id object here; ids are built whole through
      // pcNewObjectIdInstance.
      throw new InternalException();
  }
/**
   * Not supported; always throws an InternalException.
   */
  public void pcCopyKeyFieldsToObjectId(Object oid)
  {
    throw new InternalException();
  }
/**
   * Copies the primary key field of this instance from the
   * given object id into the field consumer.
   */
  public void pcCopyKeyFieldsFromObjectId(FieldConsumer fc, Object oid)
  {
    LongId o = (LongId)oid;
    // The key is stored at absolute index pcInheritedFieldCount + 7, which is jpaId's slot. An id
    // that is not a LongId fails the cast with ClassCastException.
    fc.storeLongField(MessagingProfile.pcInheritedFieldCount + 7, o.getId());
  }
/**
   * Copies the primary key field of this instance from the
   * given object id.
   */
  public void pcCopyKeyFieldsFromObjectId(Object oid)
  {
    final LongId o = (LongId)oid;
    // Writes jpaId directly, bypassing the manager, so this change is not tracked.
    this.jpaId = o.getId();
  }
  /**
   * Creates and returns an object id instance from the given
   * string form of the id.
   */
  public Object pcNewObjectIdInstance(Object oid)
  {
    // The Class object is looked up once and cached in messagingProfileClass. oid is cast to
    // String as the text form of an id, so any other type fails with ClassCastException.
    return new LongId((messagingProfileClass != null) ? messagingProfileClass : (messagingProfileClass = loadClass("com.elronor.collaboration.messagingprofile.MessagingProfile")), (String)oid);
  }
  /**
   * Creates and returns an object id instance based on this
   * instance's primary key field.
   */
  public Object pcNewObjectIdInstance()
  {
    // Builds the id from jpaId read directly, so an instance that has not been persisted yields an
    // id of zero.
    return new LongId((messagingProfileClass != null) ? messagingProfileClass : (messagingProfileClass = loadClass("com.elronor.collaboration.messagingprofile.MessagingProfile")), this.jpaId);
  }
  /**
   * Get <i>agreementIdentifier</i> through a generated method.
   */
  private static final String pcGetagreementIdentifier(MessagingProfile o)
  {
    if (o.pcStateManager == null)
    {
     return o.agreementIdentifier;
    }
    // With a manager attached, accessingField is called before the read so the manager can first
    // load the value, for example a lazily fetched collection.
    int field = MessagingProfile.pcInheritedFieldCount + 0;
    o.pcStateManager.accessingField(field);
    return o.agreementIdentifier;
  }
/**
   * Set <i>agreementIdentifier</i> through a generated method.
   */
  private static final void pcSetagreementIdentifier(MessagingProfile o, String v)
  {
    if (o.pcStateManager == null)
    {
      o.agreementIdentifier = v;
      return;
    }
    int f = MessagingProfile.pcInheritedFieldCount + 0;
    // A managed write is handed to the manager with the old and new value. The manager stores it
    // back through pcReplaceField and records the change, so assigning the field here directly
    // would bypass change tracking.
    o.pcStateManager.settingStringField(o, f, o.agreementIdentifier, v, 0);
  }
  /**
   * Get <i>attributes</i> through a generated method.
   */
  private static final java.util.ArrayList pcGetattributes(MessagingProfile o)
  {
    if (o.pcStateManager == null)
    {
     return o.attributes;
    }
    int field = MessagingProfile.pcInheritedFieldCount + 1;
    o.pcStateManager.accessingField(field);
    return o.attributes;
  }
/**
   * Set <i>attributes</i> through a generated method.
   */
  private static final void pcSetattributes(MessagingProfile o, java.util.ArrayList v)
  {
    if (o.pcStateManager == null)
    {
      o.attributes = v;
      return;
    }
    int f = MessagingProfile.pcInheritedFieldCount + 1;
    o.pcStateManager.settingObjectField(o, f, o.attributes, v, 0);
  }
  /**
   * Get <i>defaultMessagingID</i> through a generated method.
   */
  protected static final boolean pcGetdefaultMessagingID(MessagingProfile o)
  {
    // Ten of the eighteen helper pairs, this one included, are protected so subclasses can read
    // and write through the manager. The pairs for agreementIdentifier, attributes, jpaId,
    // jpaVersion, nameLowercased, owningMessagingExtension, routingId and type are private.
    if (o.pcStateManager == null)
    {
     return o.defaultMessagingID;
    }
    int field = MessagingProfile.pcInheritedFieldCount + 2;
    o.pcStateManager.accessingField(field);
    return o.defaultMessagingID;
  }
/**
   * Set <i>defaultMessagingID</i> through a generated method.
   */
  protected static final void pcSetdefaultMessagingID(MessagingProfile o, boolean v)
  {
    if (o.pcStateManager == null)
    {
      o.defaultMessagingID = v;
      return;
    }
    int f = MessagingProfile.pcInheritedFieldCount + 2;
    o.pcStateManager.settingBooleanField(o, f, o.defaultMessagingID, v, 0);
  }
  /**
   * Get <i>documentProfiles</i> through a generated method.
   */
  protected static final java.util.List pcGetdocumentProfiles(MessagingProfile o)
  {
    if (o.pcStateManager == null)
    {
     return o.documentProfiles;
    }
    int field = MessagingProfile.pcInheritedFieldCount + 3;
    // documentProfiles is fetched lazily, so this call is where the manager can load the list
    // before getDocumentProfiles and hasDocumentType read it.
    o.pcStateManager.accessingField(field);
    return o.documentProfiles;
  }
/**
   * Set <i>documentProfiles</i> through a generated method.
   */
  protected static final void pcSetdocumentProfiles(MessagingProfile o, java.util.List v)
  {
    if (o.pcStateManager == null)
    {
      o.documentProfiles = v;
      return;
    }
    int f = MessagingProfile.pcInheritedFieldCount + 3;
    o.pcStateManager.settingObjectField(o, f, o.documentProfiles, v, 0);
  }
  /**
   * Get <i>documentService</i> through a generated method.
   */
  protected static final DocumentService pcGetdocumentService(MessagingProfile o)
  {
    if (o.pcStateManager == null)
    {
     return o.documentService;
    }
    int field = MessagingProfile.pcInheritedFieldCount + 4;
    o.pcStateManager.accessingField(field);
    return o.documentService;
  }
/**
   * Set <i>documentService</i> through a generated method.
   */
  protected static final void pcSetdocumentService(MessagingProfile o, DocumentService v)
  {
    if (o.pcStateManager == null)
    {
      o.documentService = v;
      return;
    }
    int f = MessagingProfile.pcInheritedFieldCount + 4;
    o.pcStateManager.settingObjectField(o, f, o.documentService, v, 0);
  }
  /**
   * Get <i>enabled</i> through a generated method.
   */
  protected static final boolean pcGetenabled(MessagingProfile o)
  {
    if (o.pcStateManager == null)
    {
     return o.enabled;
    }
    int field = MessagingProfile.pcInheritedFieldCount + 5;
    o.pcStateManager.accessingField(field);
    return o.enabled;
  }
/**
   * Set <i>enabled</i> through a generated method.
   */
  protected static final void pcSetenabled(MessagingProfile o, boolean v)
  {
    if (o.pcStateManager == null)
    {
      o.enabled = v;
      return;
    }
    int f = MessagingProfile.pcInheritedFieldCount + 5;
    o.pcStateManager.settingBooleanField(o, f, o.enabled, v, 0);
  }
  /**
   * Get <i>external</i> through a generated method.
   */
  protected static final boolean pcGetexternal(MessagingProfile o)
  {
    if (o.pcStateManager == null)
    {
     return o.external;
    }
    int field = MessagingProfile.pcInheritedFieldCount + 6;
    o.pcStateManager.accessingField(field);
    return o.external;
  }
/**
   * Set <i>external</i> through a generated method.
   */
  protected static final void pcSetexternal(MessagingProfile o, boolean v)
  {
    if (o.pcStateManager == null)
    {
      o.external = v;
      return;
    }
    int f = MessagingProfile.pcInheritedFieldCount + 6;
    o.pcStateManager.settingBooleanField(o, f, o.external, v, 0);
  }
  /**
   * Get <i>jpaId</i> through a generated method.
   */
  private static final long pcGetjpaId(MessagingProfile o)
  {
    if (o.pcStateManager == null)
    {
     return o.jpaId;
    }
    int field = MessagingProfile.pcInheritedFieldCount + 7;
    o.pcStateManager.accessingField(field);
    return o.jpaId;
  }
/**
   * Set <i>jpaId</i> through a generated method.
   */
  private static final void pcSetjpaId(MessagingProfile o, long v)
  {
    if (o.pcStateManager == null)
    {
      o.jpaId = v;
      return;
    }
    int f = MessagingProfile.pcInheritedFieldCount + 7;
    o.pcStateManager.settingLongField(o, f, o.jpaId, v, 0);
  }
  /**
   * Get <i>jpaVersion</i> through a generated method.
   */
  private static final int pcGetjpaVersion(MessagingProfile o)
  {
    if (o.pcStateManager == null)
    {
     return o.jpaVersion;
    }
    int field = MessagingProfile.pcInheritedFieldCount + 8;
    o.pcStateManager.accessingField(field);
    return o.jpaVersion;
  }
/**
   * Set <i>jpaVersion</i> through a generated method.
   */
  private static final void pcSetjpaVersion(MessagingProfile o, int v)
  {
    if (o.pcStateManager == null)
    {
      o.jpaVersion = v;
      // Unlike the other setters, the unmanaged path also sets pcVersionInit, which pcIsDetached
      // reads.
      o.pcVersionInit = true;
      return;
    }
    int f = MessagingProfile.pcInheritedFieldCount + 8;
    // A managed write reaches the field through pcReplaceField case 8, and that is where
    // pcVersionInit is set in this case.
    o.pcStateManager.settingIntField(o, f, o.jpaVersion, v, 0);
  }
  /**
   * Get <i>messagingProfileOutputs</i> through a generated method.
   */
  protected static final java.util.List pcGetmessagingProfileOutputs(MessagingProfile o)
  {
    if (o.pcStateManager == null)
    {
     return o.messagingProfileOutputs;
    }
    int field = MessagingProfile.pcInheritedFieldCount + 9;
    // The outputs list is lazy too, so callers of getMessagingProfileOutputs get the loaded list
    // rather than an unfilled field.
    o.pcStateManager.accessingField(field);
    return o.messagingProfileOutputs;
  }
/**
   * Set <i>messagingProfileOutputs</i> through a generated method.
   */
  protected static final void pcSetmessagingProfileOutputs(MessagingProfile o, java.util.List v)
  {
    if (o.pcStateManager == null)
    {
      o.messagingProfileOutputs = v;
      return;
    }
    int f = MessagingProfile.pcInheritedFieldCount + 9;
    o.pcStateManager.settingObjectField(o, f, o.messagingProfileOutputs, v, 0);
  }
  /**
   * Get <i>messagingStandard</i> through a generated method.
   */
  protected static final String pcGetmessagingStandard(MessagingProfile o)
  {
    if (o.pcStateManager == null)
    {
     return o.messagingStandard;
    }
    int field = MessagingProfile.pcInheritedFieldCount + 10;
    o.pcStateManager.accessingField(field);
    return o.messagingStandard;
  }
/**
   * Set <i>messagingStandard</i> through a generated method.
   */
  protected static final void pcSetmessagingStandard(MessagingProfile o, String v)
  {
    if (o.pcStateManager == null)
    {
      o.messagingStandard = v;
      return;
    }
    int f = MessagingProfile.pcInheritedFieldCount + 10;
    o.pcStateManager.settingStringField(o, f, o.messagingStandard, v, 0);
  }
  /**
   * Get <i>messagingStandardDescription</i> through a generated method.
   */
  protected static final String pcGetmessagingStandardDescription(MessagingProfile o)
  {
    if (o.pcStateManager == null)
    {
     return o.messagingStandardDescription;
    }
    int field = MessagingProfile.pcInheritedFieldCount + 11;
    o.pcStateManager.accessingField(field);
    return o.messagingStandardDescription;
  }
/**
   * Set <i>messagingStandardDescription</i> through a generated method.
   */
  protected static final void pcSetmessagingStandardDescription(MessagingProfile o, String v)
  {
    if (o.pcStateManager == null)
    {
      o.messagingStandardDescription = v;
      return;
    }
    int f = MessagingProfile.pcInheritedFieldCount + 11;
    o.pcStateManager.settingStringField(o, f, o.messagingStandardDescription, v, 0);
  }
  /**
   * Get <i>name</i> through a generated method.
   */
  protected static final String pcGetname(MessagingProfile o)
  {
    if (o.pcStateManager == null)
    {
     return o.name;
    }
    int field = MessagingProfile.pcInheritedFieldCount + 12;
    o.pcStateManager.accessingField(field);
    return o.name;
  }
/**
   * Set <i>name</i> through a generated method.
   */
  protected static final void pcSetname(MessagingProfile o, String v)
  {
    if (o.pcStateManager == null)
    {
      o.name = v;
      return;
    }
    int f = MessagingProfile.pcInheritedFieldCount + 12;
    // Writes only name. setName pairs this call with pcSetnameLowercased so the lowercase copy
    // follows.
    o.pcStateManager.settingStringField(o, f, o.name, v, 0);
  }
  /**
   * Get <i>nameLowercased</i> through a generated method.
   */
  private static final String pcGetnameLowercased(MessagingProfile o)
  {
    if (o.pcStateManager == null)
    {
     return o.nameLowercased;
    }
    int field = MessagingProfile.pcInheritedFieldCount + 13;
    o.pcStateManager.accessingField(field);
    return o.nameLowercased;
  }
/**
   * Set <i>nameLowercased</i> through a generated method.
   */
  private static final void pcSetnameLowercased(MessagingProfile o, String v)
  {
    if (o.pcStateManager == null)
    {
      o.nameLowercased = v;
      return;
    }
    int f = MessagingProfile.pcInheritedFieldCount + 13;
    o.pcStateManager.settingStringField(o, f, o.nameLowercased, v, 0);
  }
  /**
   * Get <i>owningMessagingExtension</i> through a generated method.
   */
  private static final MessagingExtension pcGetowningMessagingExtension(MessagingProfile o)
  {
    if (o.pcStateManager == null)
    {
     return o.owningMessagingExtension;
    }
    int field = MessagingProfile.pcInheritedFieldCount + 14;
    // The owning extension is fetched lazily, so the manager may load it here before it is
    // returned.
    o.pcStateManager.accessingField(field);
    return o.owningMessagingExtension;
  }
/**
   * Set <i>owningMessagingExtension</i> through a generated method.
   */
  private static final void pcSetowningMessagingExtension(MessagingProfile o, MessagingExtension v)
  {
    if (o.pcStateManager == null)
    {
      o.owningMessagingExtension = v;
      return;
    }
    int f = MessagingProfile.pcInheritedFieldCount + 14;
    o.pcStateManager.settingObjectField(o, f, o.owningMessagingExtension, v, 0);
  }
  /**
   * Get <i>routingId</i> through a generated method.
   */
  private static final String pcGetroutingId(MessagingProfile o)
  {
    if (o.pcStateManager == null)
    {
     return o.routingId;
    }
    int field = MessagingProfile.pcInheritedFieldCount + 15;
    o.pcStateManager.accessingField(field);
    return o.routingId;
  }
/**
   * Set <i>routingId</i> through a generated method.
   */
  private static final void pcSetroutingId(MessagingProfile o, String v)
  {
    if (o.pcStateManager == null)
    {
      o.routingId = v;
      return;
    }
    int f = MessagingProfile.pcInheritedFieldCount + 15;
    o.pcStateManager.settingStringField(o, f, o.routingId, v, 0);
  }
  /**
   * Get <i>type</i> through a generated method.
   */
  private static final String pcGettype(MessagingProfile o)
  {
    if (o.pcStateManager == null)
    {
     return o.type;
    }
    int field = MessagingProfile.pcInheritedFieldCount + 16;
    o.pcStateManager.accessingField(field);
    return o.type;
  }
/**
   * Set <i>type</i> through a generated method.
   */
  private static final void pcSettype(MessagingProfile o, String v)
  {
    if (o.pcStateManager == null)
    {
      o.type = v;
      return;
    }
    int f = MessagingProfile.pcInheritedFieldCount + 16;
    o.pcStateManager.settingStringField(o, f, o.type, v, 0);
  }
  /**
   * Get <i>useDocumentService</i> through a generated method.
   */
  protected static final boolean pcGetuseDocumentService(MessagingProfile o)
  {
    if (o.pcStateManager == null)
    {
     return o.useDocumentService;
    }
    int field = MessagingProfile.pcInheritedFieldCount + 17;
    o.pcStateManager.accessingField(field);
    return o.useDocumentService;
  }
/**
   * Set <i>useDocumentService</i> through a generated method.
   */
  protected static final void pcSetuseDocumentService(MessagingProfile o, boolean v)
  {
    if (o.pcStateManager == null)
    {
      o.useDocumentService = v;
      return;
    }
    int f = MessagingProfile.pcInheritedFieldCount + 17;
    o.pcStateManager.settingBooleanField(o, f, o.useDocumentService, v, 0);
  }
/**
   * Returns null if the detached state is not known.
   * Returns TRUE if the instance is currently detached.
   * Returns FALSE if the instance is not currently detached.
   */
  public Boolean pcIsDetached()
  {
    // Checks run in this order. A manager answers directly. Otherwise, a detached state other than
    // the DESERIALIZED marker means detached. Otherwise, a nonzero or explicitly set version means
    // detached. Example: a new unmanaged profile has version 0, pcVersionInit false and no
    // detached state, so the result is null, meaning unknown.
    if (this.pcStateManager != null)
    {
      if (this.pcStateManager.isDetached())
      {
        return Boolean.TRUE;
      }
      else
      {
        return Boolean.FALSE;
      }
    }
    // With no manager, detachment is judged only from data carried on the instance itself.
    if (pcGetDetachedState() != null)
    {
      // The DESERIALIZED marker alone does not prove detachment, so that case falls through to the
      // version checks.
      if (pcGetDetachedState() != PersistenceCapable.DESERIALIZED)
      {
        return Boolean.TRUE;
      }
    }

    if (this.jpaVersion != 0)
    {
      return Boolean.TRUE;
    }
    else if (pcVersionInit)
    {
      return Boolean.TRUE;
    }

    return null;
  }
/**
   * Generated Detached State
   */
  private transient Object pcDetachedState;
  /**
   * Get the detached state object from this instance.
   */
  public Object pcGetDetachedState()
  {
    return this.pcDetachedState;
  }
/**
   * Set the detached state object on this instance.
   */
  public void pcSetDetachedState(Object state)
  {
    this.pcDetachedState = state;
  }
  // Fixed value checked when instances are read back from a stream; changing it makes streams
  // written with the old value fail to load.
  private static final long serialVersionUID = 4290997626985375695L;
	 /**
     * Restore the state of this externalizable instance.
     */
    public void readExternal(ObjectInput in)
                      throws IOException, ClassNotFoundException
    {
      // Reads in exactly the order writeExternal writes: subclass data, detached state, state
      // manager, then the 18 fields alphabetically. Any change on one side must be mirrored on the
      // other, or later values land in the wrong fields.
      pcReadUnmanaged(in);
      pcSetDetachedState(in.readObject());
      // The manager read from the stream is installed through pcReplaceStateManager. The null that
      // an unmanaged writer stores leaves a fresh instance unmanaged.
      pcReplaceStateManager((StateManager)in.readObject());
      this.agreementIdentifier = (String)in.readObject();
      this.attributes = (ArrayList)in.readObject();
      // Indexes 1, 3 and 9 are the three collection fields. Right after each one is read, an
      // attached manager is told so it can handle that detached collection.
      if (pcStateManager != null) {pcStateManager.proxyDetachedDeserialized(1);}
      this.defaultMessagingID = in.readBoolean();
      this.documentProfiles = (List)in.readObject();
      if (pcStateManager != null) {pcStateManager.proxyDetachedDeserialized(3);}
      this.documentService = (DocumentService)in.readObject();
      this.enabled = in.readBoolean();
      this.external = in.readBoolean();
      this.jpaId = in.readLong();
      // jpaVersion is assigned directly here, so pcVersionInit stays false and pcIsDetached relies
      // on the version value or the detached state.
      this.jpaVersion = in.readInt();
      this.messagingProfileOutputs = (List)in.readObject();
      if (pcStateManager != null) {pcStateManager.proxyDetachedDeserialized(9);}
      this.messagingStandard = (String)in.readObject();
      this.messagingStandardDescription = (String)in.readObject();
      this.name = (String)in.readObject();
      this.nameLowercased = (String)in.readObject();
      this.owningMessagingExtension = (MessagingExtension)in.readObject();
      this.routingId = (String)in.readObject();
      this.type = (String)in.readObject();
      this.useDocumentService = in.readBoolean();
    }
  /**
   * Read unmanaged subclass data here, if any.
   */
  protected void pcReadUnmanaged(ObjectInput in)
              throws IOException, ClassNotFoundException
  {
  }
    /**
     * Save the state of this externalizable instance.
     */
    public void writeExternal(ObjectOutput out)
                       throws IOException
    {
      // Subclass data goes first so that pcReadUnmanaged finds it first.
      pcWriteUnmanaged(out);
      if (this.pcStateManager != null)
      {
        // When an attached manager reports that it has written the instance itself, nothing more
        // is written here.
        if (this.pcStateManager.writeDetached(out))
        {
          return;
        }
      }
      else
      {
        // An unmanaged instance writes its detached state and then a null in the slot where
        // readExternal expects a state manager, keeping the stream layout the same.
        out.writeObject(pcGetDetachedState());
        out.writeObject(null);
      }
      // Field order here must match readExternal exactly. The booleans, the long id and the int
      // version use primitive writes and must be read back with the matching primitive reads.
      out.writeObject(this.agreementIdentifier);
      out.writeObject(this.attributes);
      out.writeBoolean(this.defaultMessagingID);
      out.writeObject(this.documentProfiles);
      out.writeObject(this.documentService);
      out.writeBoolean(this.enabled);
      out.writeBoolean(this.external);
      out.writeLong(this.jpaId);
      out.writeInt(this.jpaVersion);
      out.writeObject(this.messagingProfileOutputs);
      out.writeObject(this.messagingStandard);
      out.writeObject(this.messagingStandardDescription);
      out.writeObject(this.name);
      out.writeObject(this.nameLowercased);
      out.writeObject(this.owningMessagingExtension);
      out.writeObject(this.routingId);
      out.writeObject(this.type);
      out.writeBoolean(this.useDocumentService);
    }
/**
   * Write unmanaged data if necessary.
   */
  protected void pcWriteUnmanaged(ObjectOutput out)
         throws IOException
  {
  }
/**
   * Number of managed fields in superclasses.
   */
  private static int pcInheritedFieldCount;
/**
   * Names of managed fields.
   */
  private static String[] pcFieldNames = {"agreementIdentifier", "attributes", "defaultMessagingID", "documentProfiles", "documentService", "enabled", "external", "jpaId", "jpaVersion", "messagingProfileOutputs", "messagingStandard", "messagingStandardDescription", "name", "nameLowercased", "owningMessagingExtension", "routingId", "type", "useDocumentService"};
/**
   * Types of managed fields.
   */
  private static Class[] pcFieldTypes = {(MessagingProfile.stringClass != null) ? MessagingProfile.stringClass:(MessagingProfile.stringClass=loadClass("java.lang.String")), (MessagingProfile.arrayListClass != null) ? MessagingProfile.arrayListClass:(MessagingProfile.arrayListClass=loadClass("java.util.ArrayList")), Boolean.TYPE, (MessagingProfile.listClass != null) ? MessagingProfile.listClass:(MessagingProfile.listClass=loadClass("java.util.List")), (MessagingProfile.documentServiceClass != null) ? MessagingProfile.documentServiceClass:(MessagingProfile.documentServiceClass=loadClass("com.elronor.collaboration.messagingprofile.DocumentService")), Boolean.TYPE, Boolean.TYPE, Long.TYPE, Integer.TYPE, (MessagingProfile.listClass != null) ? MessagingProfile.listClass:(MessagingProfile.listClass=loadClass("java.util.List")), (MessagingProfile.stringClass != null) ? MessagingProfile.stringClass:(MessagingProfile.stringClass=loadClass("java.lang.String")), (MessagingProfile.stringClass != null) ? MessagingProfile.stringClass:(MessagingProfile.stringClass=loadClass("java.lang.String")), (MessagingProfile.stringClass != null) ? MessagingProfile.stringClass:(MessagingProfile.stringClass=loadClass("java.lang.String")), (MessagingProfile.stringClass != null) ? MessagingProfile.stringClass:(MessagingProfile.stringClass=loadClass("java.lang.String")), (MessagingProfile.messagingExtensionClass != null) ? MessagingProfile.messagingExtensionClass:(MessagingProfile.messagingExtensionClass=loadClass("com.elronor.collaboration.MessagingExtension")), (MessagingProfile.stringClass != null) ? MessagingProfile.stringClass:(MessagingProfile.stringClass=loadClass("java.lang.String")), (MessagingProfile.stringClass != null) ? MessagingProfile.stringClass:(MessagingProfile.stringClass=loadClass("java.lang.String")), Boolean.TYPE};
/**
   * Field flags.
   */
  private static byte[] pcFieldFlags = {26, 21, 26, 5, 21, 26, 26, 26, 21, 5, 26, 26, 26, 26, 21, 26, 26, 26};
  /**
   * Related persistent superclass, or null if there is none.
   */
  private static java.lang.Class pcPCSuperclass;

  // Java runs static initializers in textual order, so the name, type and flag arrays above are
  // ready when they are registered with PCRegistry under the alias MessagingProfile. The Class
  // caches declared below have no initializers, so values stored into them earlier are not reset.
  static
  {
    // Loads this class's Class object by name once and caches it in messagingProfileClass, where
    // pcNewObjectIdInstance finds it later.
    Class thisClass = MessagingProfile.messagingProfileClass = (MessagingProfile.messagingProfileClass != null)?MessagingProfile.messagingProfileClass:(MessagingProfile.messagingProfileClass = MessagingProfile.loadClass("com.elronor.collaboration.messagingprofile.MessagingProfile"));
    PCRegistry.register(thisClass,
        MessagingProfile.pcFieldNames, MessagingProfile.pcFieldTypes, MessagingProfile.pcFieldFlags, MessagingProfile.pcPCSuperclass,
        "MessagingProfile", null);
  }

  /**
   * Generated State Manager
   */
  protected transient StateManager pcStateManager;

  /**
   * Version Flag
   */
  protected transient boolean pcVersionInit;
  // Lazily filled caches of Class objects used by pcFieldTypes, the static block and
  // pcNewObjectIdInstance. A null entry is loaded by name through loadClass on first use and then
  // reused.
  static java.lang.Class stringClass;
  static java.lang.Class arrayListClass;
  static java.lang.Class listClass;
  static java.lang.Class documentServiceClass;
  static java.lang.Class messagingExtensionClass;
  // Set by the static block, so the cache checks in pcNewObjectIdInstance normally find it already
  // filled.
  static java.lang.Class messagingProfileClass;
}
