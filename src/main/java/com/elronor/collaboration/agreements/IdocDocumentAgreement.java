package com.elronor.collaboration.agreements;

import com.elronor.collaboration.messagingprofile.DocumentService;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * An IDoc document type agreement.
 * <p>
 * In addition to the type and version inherited from
 * {@link DocumentAgreement}, an IDoc agreement holds a type extended value,
 * a message type and an EDI message type, each with a flag telling whether
 * that value is used.
 *
 * @see DocumentAgreement
 */
@Entity
@Table(name = "IdocDocumentAgreements")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class IdocDocumentAgreement extends DocumentAgreement {

  /**
   * Specifies whether or not the typeExtended field is used.
   */
  @Column(name = "UseTypeExtended")
  private boolean useTypeExtended;
  /**
   * The type extended of this IDoc type agreement.
   */
  @Column(name = "TypeExtended")
  private String typeExtended;

  /**
   * Specifies whether or not the messageType field is used.
   */
  @Column(name = "UseMessageType")
  private boolean useMessageType;

  /**
   * The message type of this IDoc type agreement.
   */
  @Column(name = "MessageType")
  private String messageType;

  /**
   * Specifies whether or not the ediMessageType field is used.
   */
  @Column(name = "UseEdiMessageType")
  private boolean useEdiMessageType;
  /**
   * The EDI message type of this IDoc type agreement.
   */
  @Column(name = "EdiMessageType")
  private String ediMessageType;

  /**
   * Constructor.
   */
  public IdocDocumentAgreement() {
    // do nothing
  }

  /**
   * Constructor.
   * @param document The document of this agreement.
   * @param version The version of this agreement.
   * @param type The type of this agreement.
   * @param documentService The document service of this agreement.
   */
  public IdocDocumentAgreement(String document, String version,
                               String type, DocumentService documentService) {
    // Only the inherited fields are set here; the three use flags stay false and the three values
    // stay null until their setters are called.
    super(document, version, type, documentService);
  }

  /**
   * Whether the typeExtended value is used.
   *
   * @return The value of useTypeExtended.
   */
  public boolean isUseTypeExtended() {
    return useTypeExtended;
  }

  /**
   * Set whether the typeExtended value is used.
   *
   * @param aUseTypeExtended whether the typeExtended value is used.
   */
  public void setUseTypeExtended(boolean aUseTypeExtended) {
    useTypeExtended = aUseTypeExtended;
  }

  /**
   * Retrieve the type extended value of the IDoc document type agreement.
   *
   * @return The IDoc document type agreement's type extended value.
   */
  public String getTypeExtended() {
    return typeExtended;
  }

  /**
   * Set the IDoc document type agreement's type extended value.
   *
   * @param aTypeExtended The IDoc document type agreement's
   *                      type extended value.
   */
  public void setTypeExtended(String aTypeExtended) {
    typeExtended = aTypeExtended;
  }

  /**
   * Whether the messageType value is used.
   *
   * @return The value of useMessageType.
   */
  public boolean isUseMessageType() {
    return useMessageType;
  }

  /**
   * Set whether the messageType value is used.
   *
   * @param aUseMessageType whether the messageType value is used.
   */
  public void setUseMessageType(boolean aUseMessageType) {
    useMessageType = aUseMessageType;
  }

  /**
   * Retrieve the message type of the IDoc document type agreement.
   *
   * @return The IDoc document type agreement's message type value.
   */
  public String getMessageType() {
    return messageType;
  }

  /**
   * Set the IDoc document type agreement's message type value.
   *
   * @param aMessageType The IDoc document type agreement's
   *                      message type value.
   */
  public void setMessageType(String aMessageType) {
    messageType = aMessageType;
  }

  /**
   * Whether the ediMessageType value is used.
   *
   * @return The value of useEdiMessageType.
   */
  public boolean isUseEdiMessageType() {
    return useEdiMessageType;
  }

  /**
   * Set whether the ediMessageType value is used.
   *
   * @param aUseEdiMessageType whether the ediMessageType value is used.
   */
  public void setUseEdiMessageType(boolean aUseEdiMessageType) {
    useEdiMessageType = aUseEdiMessageType;
  }

  /**
   * Retrieve the EDI message type of the IDoc document type agreement.
   *
   * @return The IDoc document type agreement's EDI message type value.
   */
  public String getEdiMessageType() {
    return ediMessageType;
  }

  /**
   * Set the IDoc document type agreement's EDI message type value.
   *
   * @param aEdiMessageType The IDoc document type agreement's
   *                      edi message type value.
   */
  public void setEdiMessageType(String aEdiMessageType) {
    ediMessageType = aEdiMessageType;
  }

  /*
   * (non-Javadoc)
   * @see com.elronor.collaboration.agreements.DocumentAgreement
   * #copy()
   */
  public Object copy() {
    // Built with the no-argument constructor so the cast in copyInto always succeeds; the new
    // object starts with false flags and null strings before copyInto fills them.
    Object copyAgrmnt = new IdocDocumentAgreement();
    copyInto(copyAgrmnt);
    return copyAgrmnt;
  }

  /*
   * (non-Javadoc)
   * @see com.elronor.collaboration.agreements
   * .DocumentAgreement#copyInto(java.lang.Object)
   */
  public void copyInto(Object copyAgrmntIn) {
    // A null target is ignored and nothing is copied.
    if (copyAgrmntIn == null) {
      return;
    }
    // Copy inherited fields, then copy local fields
    super.copyInto(copyAgrmntIn);
    // The cast runs only after super.copyInto has been called, so a target that is not an
    // IdocDocumentAgreement fails here with ClassCastException.
    final IdocDocumentAgreement copyAgrmnt =
            (IdocDocumentAgreement) copyAgrmntIn; // shorthand

    // Fields are assigned directly rather than through the setters. The strings are immutable, so
    // the copy can share the same references.
    copyAgrmnt.useTypeExtended = this.useTypeExtended;
    copyAgrmnt.typeExtended = this.typeExtended;
    copyAgrmnt.useMessageType = this.useMessageType;
    copyAgrmnt.messageType = this.messageType;
    copyAgrmnt.useEdiMessageType = this.useEdiMessageType;
    copyAgrmnt.ediMessageType = this.ediMessageType;
  }

  /*
   * (non-Javadoc)
   * @see com.elronor.collaboration.agreements.DocumentAgreement
   * #equals(java.lang.Object)
   */
  public boolean equals(Object objIn) {
    if (this == objIn) {
      return true;
    }
    // Uses instanceof rather than a class check, so a subclass instance can compare equal when the
    // inherited and local fields match.
    if (!(objIn instanceof IdocDocumentAgreement)) {
      return false;
    }

    // verify all inherited fields, then verify local fields
    if (!super.equals(objIn)) {
      return false;
    }

    IdocDocumentAgreement that = (IdocDocumentAgreement) objIn;

    // The boolean flags are checked first because they are cheap; any mismatch ends the
    // comparison.
    if (this.useEdiMessageType != that.useEdiMessageType) {
      return false;
    }
    if (this.useMessageType != that.useMessageType) {
      return false;
    }
    if (this.useTypeExtended != that.useTypeExtended) {
      return false;
    }
    // Null-safe comparison: two null values count as equal, and null never equals a non-null
    // value.
    if (this.ediMessageType != null
                ? !this.ediMessageType.equals(that.ediMessageType)
                : that.ediMessageType != null) {
      return false;
    }
    if (this.messageType != null
                ? !this.messageType.equals(that.messageType)
                : that.messageType != null) {
      return false;
    }
    if (this.typeExtended != null
                ? !this.typeExtended.equals(that.typeExtended)
                : that.typeExtended != null) {
      return false;
    }

    return true;
  }

  /*
   * (non-Javadoc)
   * @see com.elronor.collaboration.agreements.DocumentAgreement
   * #hashCode()
   */
  public int hashCode() {
    // Every field that equals compares is folded in, so equal agreements always hash alike. Each
    // step is 31 * result + field; for example, with result 7 and useTypeExtended true the next
    // result is 31 * 7 + 1 = 218.
    int result = super.hashCode();
    result = 31 * result + (useTypeExtended ? 1 : 0);
    // A null string adds 0, matching equals, which treats two nulls as equal.
    result = 31 * result + (typeExtended != null
            ? typeExtended.hashCode() : 0);
    result = 31 * result + (useMessageType ? 1 : 0);
    result = 31 * result + (messageType != null
            ? messageType.hashCode() : 0);
    result = 31 * result + (useEdiMessageType ? 1 : 0);
    result = 31 * result + (ediMessageType != null
            ? ediMessageType.hashCode() : 0);
    return result;
  }

  /*
   * (non-Javadoc)
   * @see com.elronor.collaboration.agreements.DocumentAgreement
   * #getDocumentAgreementHashCode()
   */
  public int getDocumentAgreementHashCode() {
    // Only type, version and the three string values go into this hash; the three use flags are
    // left out, so agreements that differ only in those flags get the same value here though
    // equals and hashCode tell them apart. Append order matters: reordering changes every stored
    // result.
    HashCodeBuilder hashCodeBuilder = new HashCodeBuilder();
    hashCodeBuilder.append(getType());
    hashCodeBuilder.append(getVersion());
    hashCodeBuilder.append(typeExtended);
    hashCodeBuilder.append(messageType);
    hashCodeBuilder.append(ediMessageType);
    return hashCodeBuilder.toHashCode();
  }
}
