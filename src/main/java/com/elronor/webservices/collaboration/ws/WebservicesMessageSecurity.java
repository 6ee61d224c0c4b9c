/*
 * Holds the web-services security settings of a message on top of the inherited MessageSecurity
 * settings. These cover signing, encryption and MTOM switches with their XPath and id-reference
 * targets, the username-token mode and credentials, timestamp and reliable-messaging flags, and a
 * list of WSBPUser accounts. Every persistent field is read and written through static pcGet/pcSet
 * helpers that route through the OpenJPA StateManager when one is attached, so lazy loading and
 * change tracking happen behind the public accessors. The field metadata arrays, the switch cases
 * and the helper offsets all share one alphabetical field order. A transient ownersWSBPUser caches
 * which user belongs to the owning Party, and the user-list methods recompute or consult that
 * cache.
 */
package com.elronor.webservices.collaboration.ws;

import com.elronor.collaboration.MessageSecurity;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.UsernamePasswordCredentials;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.ElementDependent;
import org.apache.openjpa.persistence.jdbc.ElementClassCriteria;

/**
 * Mapped with joined inheritance: this class's columns live in the WebservicesMessageSecurity
 * table, whose OID column is the primary key that joins to the superclass table.
 */
@Entity
@Table(name = "WebservicesMessageSecurity")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class WebservicesMessageSecurity
		extends MessageSecurity implements PersistenceCapable, Externalizable {

	/**
	 * The flags default to false both here and after pcClearFields; isComplete demands a PSE id
	 * and a digest algorithm once signBody or signAttachments is set.
	 */
	@Column(name = "SignBody")
	public boolean signBody = false;

	@Column(name = "SignAttachments")
	public boolean signAttachments = false;

	/**
	 * Element rows point back through their owner field and keep their list position in the
	 * Sequence column; with REMOVE cascade and ElementDependent, elements are deleted along with
	 * this entity and when they are dropped from the list.
	 */
	@OneToMany(cascade = {CascadeType.PERSIST, CascadeType.REMOVE}, fetch = FetchType.LAZY, mappedBy = "owner")
	@OrderColumn(name = "Sequence")
	@ElementDependent(value = true)
	@ElementClassCriteria
	public List<QNameToSign> xpathsToSign;

	/**
	 * Plain id-reference strings stored in WSSignIdRefs, one row per element, keyed by
	 * WSSecurityOID and ordered by Sequence; the encrypt and MTOM id lists use the same layout in
	 * their own tables.
	 */
	@ElementCollection(targetClass = String.class, fetch = FetchType.LAZY)
	@Column(name = "IdRef")
	@CollectionTable(name = "WSSignIdRefs", joinColumns = @JoinColumn(name = "WSSecurityOID"))
	@OrderColumn(name = "Sequence")
	@ElementDependent(value = true)
	public List<String> idrefsToSign;

	@Column(name = "EncryptBody")
	public boolean encryptBody = false;

	@Column(name = "EncryptAttachments")
	public boolean encryptAttachments = false;

	/**
	 * Same owner-side, ordered mapping as xpathsToSign; copyXpathsToEncrypt passes the new owner
	 * to each element's copy.
	 */
	@OneToMany(cascade = {CascadeType.PERSIST, CascadeType.REMOVE}, fetch = FetchType.LAZY, mappedBy = "owner")
	@OrderColumn(name = "Sequence")
	@ElementDependent(value = true)
	@ElementClassCriteria
	public List<QNameToEncrypt> xpathsToEncrypt;

	@ElementCollection(targetClass = String.class, fetch = FetchType.LAZY)
	@Column(name = "IdRef")
	@CollectionTable(name = "WSEncryptIdRefs", joinColumns = @JoinColumn(name = "WSSecurityOID"))
	@OrderColumn(name = "Sequence")
	@ElementDependent(value = true)
	public List<String> idrefsToEncrypt;

	/**
	 * Stored as the constant's name because of EnumType.STRING, so renaming a UsernameToken
	 * constant breaks rows already stored; the constructor sets None and pcClearFields sets null,
	 * and shouldIncludeUsernameToken treats both the same way.
	 */
	@Column(name = "UsernameToken")
	@Enumerated(EnumType.STRING)
	public UsernameToken usernameToken;
	/**
	 * Credentials are linked through the WSUserPwdCred join table rather than a back reference;
	 * getOutboundUsernamePasswordCredentials only ever uses the first element.
	 */
	@JoinTable(name = "WSUserPwdCred",
			joinColumns =
			@JoinColumn(name = "WSSecurityOID"),
			inverseJoinColumns =
			@JoinColumn(name = "UserPwdCredOID"))
	@OneToMany(cascade = {CascadeType.PERSIST, CascadeType.REMOVE}, fetch = FetchType.LAZY)
	@ElementDependent(value = true)
	public List<UsernamePasswordCredentials> credentials;

	/**
	 * Read through shouldIncludeTimestamp rather than through an is-prefixed getter.
	 */
	@Column(name = "IncludeTimestamp")
	public boolean includeTimestamp;

	/**
	 * The unit is not fixed by this class; hashCode folds this long into an int by XOR-ing its two
	 * halves.
	 */
	@Column(name = "timestampTimeToLive")
	public long timestampTimeToLive;

	public static final String ATTR_WSBPUSERS = "wsbpUsers";
	public static final String CLASS_NAME = "WebservicesMessageSecurity";
	static {
		// Static initializers run in textual order, so these three arrays are filled before the
		// later registration block hands them to PCRegistry.register.
		initFieldTypes();
		initFieldNames();
		initFlags();
	}

	/**
	 * A new instance starts with usernameToken None, wsbpUsers an empty list and every other local
	 * list null; pcNewInstance with clear set wipes these back to null.
	 */
	public WebservicesMessageSecurity() {
		this.usernameToken = UsernameToken.None;
	}

	/**
	 * Each public accessor delegates to its pcGet or pcSet helper rather than touching the field,
	 * so an attached StateManager sees every read and write.
	 */
	public boolean isSignBody() {
		return pcGetsignBody(this);
	}

	public void setSignBody(boolean signBody) {
		pcSetsignBody(this, signBody);
	}

	public boolean isSignAttachments() {
		return pcGetsignAttachments(this);
	}

	public void setSignAttachments(boolean signAttachments) {
		pcSetsignAttachments(this, signAttachments);
	}

	public boolean isEncryptBody() {
		return pcGetencryptBody(this);
	}

	public void setEncryptBody(boolean encryptBody) {
		pcSetencryptBody(this, encryptBody);
	}

	public boolean isEncryptAttachments() {
		return pcGetencryptAttachments(this);
	}

	public void setEncryptAttachments(boolean encryptAttachments) {
		pcSetencryptAttachments(this, encryptAttachments);
	}

	/**
	 * Checks that the settings needed by the enabled operations are present. Encrypting the body
	 * or attachments needs a certificate id, an algorithm and a positive strength, and signing
	 * needs a PSE id and a digest algorithm. With nothing enabled it returns true, and the
	 * inherited signMessage and encryptMessage flags are not consulted. Example: encryptBody true,
	 * certificate id and algorithm set, strength 0 fails at the strength check and returns false.
	 */
	public boolean isComplete() {
		if ((isEncryptBody()) || (isEncryptAttachments())) {
			if (getEncryptionCertificateId() == null) {
				return false;
			}
			if (getEncryptionAlgorithm() == null) {
				return false;
			}
			// Zero or a negative strength counts as missing.
			if (getEncryptionStrength() <= 0) {
				return false;
			}
		}
		if ((isSignBody()) || (isSignAttachments())) {
			if (getPSEId() == null) {
				return false;
			}
			if (getDigestAlgorithm() == null) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True only for a list that is both non-null and non-empty; every has-method below follows the
	 * same rule.
	 */
	public boolean hasXpathsToSign() {
		return (pcGetxpathsToSign(this) != null) && (!pcGetxpathsToSign(this).isEmpty());
	}

	/**
	 * Returns the field itself rather than a copy, so a caller's changes to the list go straight
	 * into the persistent field.
	 */
	public List<QNameToSign> getXpathsToSign() {
		return pcGetxpathsToSign(this);
	}

	/**
	 * Replaces the whole list through the state manager; because the mapping is mappedBy owner,
	 * the link is stored from each element's owner field, not from this list.
	 */
	public void setXpathsToSign(List<QNameToSign> xpathsToSign) {
		pcSetxpathsToSign(this, xpathsToSign);
	}

	public boolean hasIdrefsToSign() {
		return (pcGetidrefsToSign(this) != null) && (!pcGetidrefsToSign(this).isEmpty());
	}

	public List<String> getIdrefsToSign() {
		return pcGetidrefsToSign(this);
	}

	public void setIdrefsToSign(List<String> idrefsToSign) {
		pcSetidrefsToSign(this, idrefsToSign);
	}

	public boolean hasXpathsToEncrypt() {
		return (pcGetxpathsToEncrypt(this) != null) && (!pcGetxpathsToEncrypt(this).isEmpty());
	}

	public List<QNameToEncrypt> getXpathsToEncrypt() {
		return pcGetxpathsToEncrypt(this);
	}

	public void setXpathsToEncrypt(List<QNameToEncrypt> xpathsToEncrypt) {
		pcSetxpathsToEncrypt(this, xpathsToEncrypt);
	}

	public boolean hasIdrefsToEncrypt() {
		return (pcGetidrefsToEncrypt(this) != null) && (!pcGetidrefsToEncrypt(this).isEmpty());
	}

	public List<String> getIdrefsToEncrypt() {
		return pcGetidrefsToEncrypt(this);
	}

	public void setIdrefsToEncrypt(List<String> idrefsToEncrypt) {
		pcSetidrefsToEncrypt(this, idrefsToEncrypt);
	}

	@Column(name = "EnableRM")
	public boolean enableRM;
	@Column(name = "EnableRMAnonymousAddressing")
	public boolean enableRMAnonymousAddressing;

	public boolean isEnableRM() {
		return pcGetenableRM(this);
	}

	public void setEnableRM(boolean enableRM) {
		pcSetenableRM(this, enableRM);
	}

	public boolean isEnableRMAnonymousAddressing() {
		return pcGetenableRMAnonymousAddressing(this);
	}

	public void setEnableRMAnonymousAddressing(boolean enableRMAnonymousAddressing) {
		pcSetenableRMAnonymousAddressing(this, enableRMAnonymousAddressing);
	}

	/**
	 * hashCode leaves out useMtom and both MTOM lists, while equals compares all three.
	 */
	@Column(name = "UseMtom")
	public boolean useMtom;

	@OneToMany(cascade = {CascadeType.PERSIST, CascadeType.REMOVE}, fetch = FetchType.LAZY, mappedBy = "owner")
	@OrderColumn(name = "Sequence")
	@ElementDependent(value = true)
	@ElementClassCriteria
	public List<QNameToUseMtom> xpathsToUseMtom;

	@ElementCollection(targetClass = String.class, fetch = FetchType.LAZY)
	@Column(name = "IdRef")
	@CollectionTable(name = "WSMtomIdRefs", joinColumns = @JoinColumn(name = "WSSecurityOID"))
	@OrderColumn(name = "Sequence")
	@ElementDependent(value = true)
	public List<String> idrefsToUseMtom;

	public boolean isUseMtom() {
		return pcGetuseMtom(this);
	}

	public void setUseMtom(boolean useMtom) {
		pcSetuseMtom(this, useMtom);
	}

	public boolean hasXpathsToUseMtom() {
		return (pcGetxpathsToUseMtom(this) != null) && (!pcGetxpathsToUseMtom(this).isEmpty());
	}

	public List<QNameToUseMtom> getXpathsToUseMtom() {
		return pcGetxpathsToUseMtom(this);
	}

	public void setXpathsToUseMtom(List<QNameToUseMtom> xpathsToUseMtom) {
		pcSetxpathsToUseMtom(this, xpathsToUseMtom);
	}

	public boolean hasIdrefsToUseMtom() {
		return (pcGetidrefsToUseMtom(this) != null) && (!pcGetidrefsToUseMtom(this).isEmpty());
	}

	public List<String> getIdrefsToUseMtom() {
		return pcGetidrefsToUseMtom(this);
	}

	public void setIdrefsToUseMtom(List<String> idrefsToUseMtom) {
		pcSetidrefsToUseMtom(this, idrefsToUseMtom);
	}

	/**
	 * Builds a fresh instance and fills it through copyInto, so any list that is null on this
	 * object keeps the constructor default on the copy.
	 */
	public Object copy() {
		WebservicesMessageSecurity wms = new WebservicesMessageSecurity();
		copyInto(wms);
		return wms;
	}

	/**
	 * Copies the inherited settings first, then every local field. Lists are rebuilt as new lists:
	 * id references share the same String objects, QName entries are copied with the target as
	 * their owner, and credentials and WSBP users are copied element by element. A null source
	 * list leaves the target's list untouched, and the transient owner user is not carried over.
	 * The argument must be a WebservicesMessageSecurity, or the casts below throw
	 * ClassCastException.
	 */
	public void copyInto(Object copy) {
		// A null target is ignored without error.
		if (copy == null) {
			return;
		}
		super.copyInto(copy);
		pcSetsignBody((WebservicesMessageSecurity) copy, pcGetsignBody(this));
		pcSetsignAttachments((WebservicesMessageSecurity) copy, pcGetsignAttachments(this));
		copyIdrefsToSign(copy);
		copyXpathsToSign(copy);
		pcSetencryptBody((WebservicesMessageSecurity) copy, pcGetencryptBody(this));
		pcSetencryptAttachments((WebservicesMessageSecurity) copy, pcGetencryptAttachments(this));
		copyIdrefsToEncrypt(copy);
		copyXpathsToEncrypt(copy);
		((WebservicesMessageSecurity) copy).setUsernameToken(pcGetusernameToken(this));
		// Null entries in the source credentials are dropped from the copy.
		copyCredentials(copy);
		copyWSBPUsers(copy);
		pcSetincludeTimestamp((WebservicesMessageSecurity) copy, pcGetincludeTimestamp(this));
		pcSettimestampTimeToLive((WebservicesMessageSecurity) copy, pcGettimestampTimeToLive(this));
		pcSetuseMtom((WebservicesMessageSecurity) copy, pcGetuseMtom(this));
		copyXpathsToUseMtom(copy);
		copyIdrefsToUseMtom(copy);
		((WebservicesMessageSecurity) copy).setEnableRM(pcGetenableRM(this));
		((WebservicesMessageSecurity) copy).setEnableRMAnonymousAddressing(pcGetenableRMAnonymousAddressing(this));
	}

	/**
	 * Each element's copy(owner) receives the target, so the copied entries point at the new
	 * object and not at this one; a new LinkedList replaces whatever list the target had.
	 */
	public void copyXpathsToEncrypt(Object copy) {
		if ((copy == null) || (pcGetxpathsToEncrypt(this) == null)) {
			return;
		}
		List<QNameToEncrypt> xpathsToEncrypt = new LinkedList();
		for (QNameToEncrypt xpathToEncrypt : (List<QNameToEncrypt>) pcGetxpathsToEncrypt(this)) {
			xpathsToEncrypt.add((QNameToEncrypt) xpathToEncrypt.copy((WebservicesMessageSecurity) copy));
		}
		pcSetxpathsToEncrypt((WebservicesMessageSecurity) copy, xpathsToEncrypt);
	}

	/**
	 * Only the list is new and the strings are shared. Example: a source [a, b] gives the target
	 * its own [a, b], and later additions to either list do not reach the other.
	 */
	public void copyIdrefsToEncrypt(Object copy) {
		if ((copy == null) || (pcGetidrefsToEncrypt(this) == null)) {
			return;
		}
		List<String> idrefsToEncrypt = new LinkedList();
		for (String idRef : (List<String>) pcGetidrefsToEncrypt(this)) {
			idrefsToEncrypt.add(idRef);
		}
		pcSetidrefsToEncrypt((WebservicesMessageSecurity) copy, idrefsToEncrypt);
	}

	/**
	 * Same pattern as copyXpathsToEncrypt, applied to the signing targets.
	 */
	public void copyXpathsToSign(Object copy) {
		if ((copy == null) || (pcGetxpathsToSign(this) == null)) {
			return;
		}
		List<QNameToSign> xpathsToSign = new LinkedList();
		for (QNameToSign xpathToSign : (List<QNameToSign>) pcGetxpathsToSign(this)) {
			xpathsToSign.add((QNameToSign) xpathToSign.copy((WebservicesMessageSecurity) copy));
		}
		pcSetxpathsToSign((WebservicesMessageSecurity) copy, xpathsToSign);
	}

	/**
	 * Same list-only copy as copyIdrefsToEncrypt, applied to the signing id references.
	 */
	public void copyIdrefsToSign(Object copy) {
		if ((copy == null) || (pcGetidrefsToSign(this) == null)) {
			return;
		}
		List<String> idrefsToSign = new LinkedList();
		for (String idRef : (List<String>) pcGetidrefsToSign(this)) {
			idrefsToSign.add(idRef);
		}
		pcSetidrefsToSign((WebservicesMessageSecurity) copy, idrefsToSign);
	}

	/**
	 * Same owner-aware copy as copyXpathsToEncrypt, applied to the MTOM targets.
	 */
	public void copyXpathsToUseMtom(Object copy) {
		if ((copy == null) || (pcGetxpathsToUseMtom(this) == null)) {
			return;
		}
		List<QNameToUseMtom> xpathsToUseMtom = new LinkedList();
		for (QNameToUseMtom xpathToUseMtom : (List<QNameToUseMtom>) pcGetxpathsToUseMtom(this)) {
			xpathsToUseMtom.add((QNameToUseMtom) xpathToUseMtom.copy((WebservicesMessageSecurity) copy));
		}
		pcSetxpathsToUseMtom((WebservicesMessageSecurity) copy, xpathsToUseMtom);
	}

	/**
	 * Same list-only copy as copyIdrefsToEncrypt, applied to the MTOM id references.
	 */
	public void copyIdrefsToUseMtom(Object copy) {
		if ((copy == null) || (pcGetidrefsToUseMtom(this) == null)) {
			return;
		}
		List<String> idrefsToUSeMtom = new LinkedList();
		for (String idRef : (List<String>) pcGetidrefsToUseMtom(this)) {
			idrefsToUSeMtom.add(idRef);
		}
		pcSetidrefsToUseMtom((WebservicesMessageSecurity) copy, idrefsToUSeMtom);
	}

	/**
	 * True for any token value other than null or None.
	 */
	public boolean shouldIncludeUsernameToken() {
		return (pcGetusernameToken(this) != null) && (pcGetusernameToken(this) != UsernameToken.None);
	}

	public UsernameToken getUsernameToken() {
		return pcGetusernameToken(this);
	}

	public void setUsernameToken(UsernameToken usernameToken) {
		pcSetusernameToken(this, usernameToken);
	}

	public List<UsernamePasswordCredentials> getCredentials() {
		return pcGetcredentials(this);
	}

	public void setCredentials(List<UsernamePasswordCredentials> credentials) {
		pcSetcredentials(this, credentials);
	}

	/**
	 * Null entries are skipped, so a source [c1, null, c2] becomes a copy of size two holding
	 * copies of c1 and c2.
	 */
	public void copyCredentials(Object copy) {
		if ((copy == null) || (pcGetcredentials(this) == null)) {
			return;
		}
		List<UsernamePasswordCredentials> credentials = new LinkedList();
		for (UsernamePasswordCredentials credential : (List<UsernamePasswordCredentials>) pcGetcredentials(this)) {
			if (credential != null) {
				credentials.add((UsernamePasswordCredentials) credential.copy());
			}
		}
		pcSetcredentials((WebservicesMessageSecurity) copy, credentials);
	}

	public boolean shouldIncludeTimestamp() {
		return pcGetincludeTimestamp(this);
	}

	public void setIncludeTimestamp(boolean includeTimestamp) {
		pcSetincludeTimestamp(this, includeTimestamp);
	}

	public long getTimestampTimeToLive() {
		return pcGettimestampTimeToLive(this);
	}

	public void setTimestampTimeToLive(long timestampTimeToLive) {
		pcSettimestampTimeToLive(this, timestampTimeToLive);
	}

	/**
	 * Requires the same runtime class and super.equals, then compares jpaId and every local field.
	 * Lists are compared with List.equals, so element order counts. The transient ownersWSBPUser
	 * is compared as well, so two objects with the same persisted data differ when only one of
	 * them has resolved its owner user.
	 */
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if ((o == null) || (getClass() != o.getClass())) {
			return false;
		}
		if (!super.equals(o)) {
			return false;
		}

		WebservicesMessageSecurity that = (WebservicesMessageSecurity) o;

		if (getJpaId() != that.getJpaId()) {
			return false;
		}
		if (pcGetencryptAttachments(this) != pcGetencryptAttachments(that)) {
			return false;
		}
		if (pcGetencryptBody(this) != pcGetencryptBody(that)) {
			return false;
		}
		if (pcGetincludeTimestamp(this) != pcGetincludeTimestamp(that)) {
			return false;
		}
		if (pcGetsignAttachments(this) != pcGetsignAttachments(that)) {
			return false;
		}
		if (pcGetsignBody(this) != pcGetsignBody(that)) {
			return false;
		}
		if (pcGettimestampTimeToLive(this) != pcGettimestampTimeToLive(that)) {
			return false;
		}
		if (pcGetcredentials(this) != null ? !pcGetcredentials(this).equals(pcGetcredentials(that)) : pcGetcredentials(that) != null) {
			return false;
		}
		if (pcGetidrefsToEncrypt(this) != null ? !pcGetidrefsToEncrypt(this).equals(pcGetidrefsToEncrypt(that)) : pcGetidrefsToEncrypt(that) != null) {
			return false;
		}
		if (pcGetidrefsToSign(this) != null ? !pcGetidrefsToSign(this).equals(pcGetidrefsToSign(that)) : pcGetidrefsToSign(that) != null) {
			return false;
		}
		if (pcGetidrefsToUseMtom(this) != null ? !pcGetidrefsToUseMtom(this).equals(pcGetidrefsToUseMtom(that)) : pcGetidrefsToUseMtom(that) != null) {
			return false;
		}
		// Enum constants are singletons, so == gives an exact comparison.
		if (pcGetusernameToken(this) != pcGetusernameToken(that)) {
			return false;
		}
		if (pcGetxpathsToEncrypt(this) != null ? !pcGetxpathsToEncrypt(this).equals(pcGetxpathsToEncrypt(that)) : pcGetxpathsToEncrypt(that) != null) {
			return false;
		}
		if (pcGetxpathsToSign(this) != null ? !pcGetxpathsToSign(this).equals(pcGetxpathsToSign(that)) : pcGetxpathsToSign(that) != null) {
			return false;
		}
		if (pcGetxpathsToUseMtom(this) != null ? !pcGetxpathsToUseMtom(this).equals(pcGetxpathsToUseMtom(that)) : pcGetxpathsToUseMtom(that) != null) {
			return false;
		}
		// Uses the raw field helper rather than getWsbpUsers, so no unmodifiable wrapper is built
		// just to compare.
		if (pcGetwsbpUsers(this) != null ? !pcGetwsbpUsers(this).equals(pcGetwsbpUsers(that)) : pcGetwsbpUsers(that) != null) {
			return false;
		}
		// Read directly because ownersWSBPUser is transient and has no pc helper.
		if (ownersWSBPUser != null ? !ownersWSBPUser.equals(that.ownersWSBPUser) : that.ownersWSBPUser != null) {
			return false;
		}
		if (pcGetenableRM(this) != pcGetenableRM(that)) {
			return false;
		}
		if (pcGetenableRMAnonymousAddressing(this) != pcGetenableRMAnonymousAddressing(that)) {
			return false;
		}
		if (pcGetuseMtom(this) != pcGetuseMtom(that)) {
			return false;
		}

		return true;
	}

	/**
	 * Folds fields with the usual 31 multiplier, starting from the superclass hash. Every local
	 * field used here is also compared in equals, so equal objects give equal local contributions.
	 */
	public int hashCode() {
		int result = super.hashCode();
		result = 31 * result + (pcGetsignBody(this) ? 1 : 0);
		result = 31 * result + (pcGetsignAttachments(this) ? 1 : 0);
		result = 31 * result + (pcGetxpathsToSign(this) != null ? pcGetxpathsToSign(this).hashCode() : 0);
		result = 31 * result + (pcGetidrefsToSign(this) != null ? pcGetidrefsToSign(this).hashCode() : 0);
		result = 31 * result + (pcGetencryptBody(this) ? 1 : 0);
		result = 31 * result + (pcGetencryptAttachments(this) ? 1 : 0);
		result = 31 * result + (pcGetxpathsToEncrypt(this) != null ? pcGetxpathsToEncrypt(this).hashCode() : 0);
		result = 31 * result + (pcGetidrefsToEncrypt(this) != null ? pcGetidrefsToEncrypt(this).hashCode() : 0);
		// Uses the ordinal instead of the enum's identity-based hashCode, so the value is the same
		// on every run; reordering the UsernameToken constants changes it.
		result = 31 * result + (pcGetusernameToken(this) != null ? pcGetusernameToken(this).ordinal() : 0);
		result = 31 * result + (pcGetcredentials(this) != null ? pcGetcredentials(this).hashCode() : 0);
		result = 31 * result + (pcGetincludeTimestamp(this) ? 1 : 0);
		// Folds the long by XOR with its upper half: 4294967301 (2^32 + 5) shifted right by 32 is
		// 1, and the XOR keeps 4 in the low bits, so the cast gives 4.
		result = 31 * result + (int) (pcGettimestampTimeToLive(this) ^ pcGettimestampTimeToLive(this) >>> 32);
		result = 31 * result + (pcGetwsbpUsers(this) != null ? pcGetwsbpUsers(this).hashCode() : 0);
		// The transient owner user takes part, so the hash changes when updateOwnersWSBPUser,
		// removeWsbpUser or isDefaultOwnerWSBPUser(String, Party) set or clear it.
		result = 31 * result + (ownersWSBPUser != null ? ownersWSBPUser.hashCode() : 0);
		result = 31 * result + (pcGetenableRM(this) ? 1 : 0);
		result = 31 * result + (pcGetenableRMAnonymousAddressing(this) ? 1 : 0);

		return result;
	}

	/**
	 * The constant is the receiver, so a null token gives false rather than an exception.
	 */
	public boolean hasUsernameTokenPasswordDigest() {
		return UsernameToken.PasswordDigest.equals(getUsernameToken());
	}

	/**
	 * Only PERSIST cascades here, so deleting this entity or dropping a user from the list removes
	 * only the join-table link and not the WSBPUser row. The list starts empty so that add and
	 * remove work on new objects, while pcClearFields sets it to null.
	 */
	@JoinTable(name = "WSMessageSecurityWSBPUsers",
			joinColumns =
			@JoinColumn(name = "WSMessageSecurityOID"),
			inverseJoinColumns =
			@JoinColumn(name = "WSBPUserOID"))
	@OneToMany(cascade = {CascadeType.PERSIST}, fetch = FetchType.LAZY)
	public List<WSBPUser> wsbpUsers = new ArrayList(0);
	/**
	 * Cached first user of wsbpUsers whose Party id equals the owning party's id. It is neither
	 * persisted nor streamed, so it is null after loading, deserializing or copying until a method
	 * that takes a Party resolves it.
	 */
	private transient WSBPUser ownersWSBPUser = null;
	private static final Logger logger = Logger.getLogger(WebservicesMessageSecurity.class);

	/**
	 * Read-only view over the live list: later changes made through addWsbpUser or removeWsbpUser
	 * show through it, and writes through the view throw UnsupportedOperationException.
	 */
	public List<WSBPUser> getWsbpUsers() 
	{
		return Collections.unmodifiableList(pcGetwsbpUsers(this));
	}

	/**
	 * Replaces the list, then recomputes the owner user from the new list, so the cache never
	 * points at a user of the old list.
	 */
	public void setWsbpUsers(List<WSBPUser> wsbpUsers, Party owningParty) 
	{
		pcSetwsbpUsers(this, wsbpUsers);
		updateOwnersWSBPUser(owningParty);
	}

	/**
	 * Copies each user with WSBPUser.copy into a new ArrayList and installs it on the target; a
	 * null source list leaves the target's list as it is.
	 */
	public void copyWSBPUsers(Object copy) 
	{
		if ((copy == null) || (pcGetwsbpUsers(this) == null)) 
		{
			return;
		}
		List<WSBPUser> wsbpUsers = new ArrayList();
		for (WSBPUser wsbpUser : (List<WSBPUser>) pcGetwsbpUsers(this)) {
			wsbpUsers.add((WSBPUser) wsbpUser.copy());
		}
		pcSetwsbpUsers((WebservicesMessageSecurity) copy, wsbpUsers);
	}

	/**
	 * Appends the user, then recomputes the owner. The new user becomes the owner only when no
	 * earlier user in the list belongs to owningParty. Example: with the list [A(P)], adding B(P)
	 * keeps A as the owner.
	 */
	public void addWsbpUser(WSBPUser wsbpUser, Party owningParty) {
		if (wsbpUser == null) 
		{
			return;
		}
		pcGetwsbpUsers(this).add(wsbpUser);
		updateOwnersWSBPUser(owningParty);
	}

	/**
	 * Removal matches with equals. The owner cache is cleared when the removed user equals it and
	 * is not recomputed, so another user of the same party is picked up only later, by a method
	 * that takes a Party.
	 */
	public boolean removeWsbpUser(WSBPUser wsbpUser) 
	{
		if (wsbpUser == null) 
		{
			return false;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Removing " + wsbpUser);
		}
		boolean removed = pcGetwsbpUsers(this).remove(wsbpUser);
		if (removed && (this.ownersWSBPUser != null) && this.ownersWSBPUser.equals(wsbpUser)) {
			this.ownersWSBPUser = null;
		}
		return removed;
	}

	/**
	 * Collects the users of owningParty in list order, but moves the cached owner, matched by
	 * identity, to index 0. Example: the list [A(P), B(Q), C(P)] with owner C gives [C, A]. A null
	 * party gives an empty list, and the result is always a new unmodifiable list.
	 */
	public List<WSBPUser> getOwnerWSBPUsers(Party owningParty) 
	{
		List<WSBPUser> ownerWSBPUsers = new ArrayList(0);
		if (owningParty != null) {
			for (WSBPUser wsbpUser : (List<WSBPUser>) pcGetwsbpUsers(this)) {
				if (isUserForOwningParty(owningParty, wsbpUser)) {
					if ((this.ownersWSBPUser != null) && (this.ownersWSBPUser == wsbpUser)) 
					{
						// the default owner user goes first
						ownerWSBPUsers.add(0, wsbpUser);
					} 
					else 
					{
						ownerWSBPUsers.add(wsbpUser);
					}
				} 
				else if (logger.isDebugEnabled()) {
					// Reached only with debug logging on; it reports why a user was left out.
					if (wsbpUser != null) {
						logger.debug("wsbpUser id " + (wsbpUser.getParty() != null ? wsbpUser.getParty().getId() : null) + "and owningParty id " + owningParty.getId() + " is not equal");
					} else {
						logger.debug("wsbpUser is null");
					}
				}
			}
		}
		return Collections.unmodifiableList(ownerWSBPUsers);
	}

	/**
	 * Matches on equality of Party ids. owningParty must be non-null, and a user's party must have
	 * a non-null id, or the equals call throws NullPointerException; null users and users without
	 * a party never match.
	 */
	private boolean isUserForOwningParty(Party owningParty, WSBPUser wsbpUser) 
	{
		return (wsbpUser != null) && (wsbpUser.getParty() != null) && (wsbpUser.getParty().getId().equals(owningParty.getId()));
	}

	/**
	 * Partners are users whose party id differs from owningParty's and whose party is not local,
	 * and null users or parties are skipped. Example: with owning party P, the users A(P), B(Q,
	 * local) and C(R, not local) give [C].
	 */
	public List<WSBPUser> getPartnerWSBPUsers(Party owningParty) 
	{
		List<WSBPUser> partnerWSBPUsers = new ArrayList(0);
		if (owningParty != null) {
			for (WSBPUser user : (List<WSBPUser>) pcGetwsbpUsers(this)) {
				if (doesUserHavePartnerOwner(owningParty, user)) 
				{
					partnerWSBPUsers.add(user);
				}
			}
		}
		return Collections.unmodifiableList(partnerWSBPUsers);
	}

	private boolean doesUserHavePartnerOwner(Party owningParty, WSBPUser user) {
		return (user != null) && (user.getParty() != null) && (!user.getParty().getId().equals(owningParty.getId())) && (!user.getParty().isLocal());
	}

	/**
	 * Identity test against the cached owner; it returns false while the cache is unset, even for
	 * a user of the owning party.
	 */
	public boolean isDefaultOwnerWSBPUser(WSBPUser wsbpUser) 
	{
		return (this.ownersWSBPUser != null) && (this.ownersWSBPUser == wsbpUser);
	}

	/**
	 * Matches by object-id string and, like the overload above, returns false until another method
	 * has set the cache.
	 */
	public boolean isDefaultOwnerWSBPUser(String wsbpUserObjectId) {
		return (this.ownersWSBPUser != null) && (this.ownersWSBPUser.getObjectIdAsString().equals(wsbpUserObjectId));
	}

	/**
	 * Unlike the two overloads above, this one fills the cache on demand. If the cache is unset,
	 * it takes the first user of owningParty in list order, stores it and compares its object id.
	 * When no user matches, the cache stays unset and the scan repeats on the next call.
	 */
	public boolean isDefaultOwnerWSBPUser(String wsbpUserObjectId, Party owningParty) {
		if (this.ownersWSBPUser != null) 
		{
			return this.ownersWSBPUser.getObjectIdAsString().equals(wsbpUserObjectId);
		}
		for (WSBPUser wsbpUser : (List<WSBPUser>) pcGetwsbpUsers(this)) {
			if (isUserForOwningParty(owningParty, wsbpUser)) {
				this.ownersWSBPUser = wsbpUser;
				return this.ownersWSBPUser.getObjectIdAsString().equals(wsbpUserObjectId);
			}
		}
		return false;
	}

	/**
	 * Returns only the cached value, which may be null; it does not scan the list.
	 */
	public WSBPUser getOwnersFirstWSBPUser() 
	{
		return this.ownersWSBPUser;
	}

	/**
	 * Clears the cache first, so that a null party or a list with no matching user leaves it null,
	 * then takes the first match in list order.
	 */
	private void updateOwnersWSBPUser(Party owningParty) 
	{
		this.ownersWSBPUser = null;
		if (owningParty != null) {
			for (WSBPUser wsbpUser : (List<WSBPUser>) pcGetwsbpUsers(this)) {
				if (isUserForOwningParty(owningParty, wsbpUser)) {
					this.ownersWSBPUser = wsbpUser;
					break;
				}
			}
		}
	}

	/**
	 * Moves the user to index 0, or inserts it there if absent, then recomputes the owner. Because
	 * the owner is the first match in list order, a user of owningParty moved to the front becomes
	 * the owner. A null user does nothing.
	 */
	public void setDefaultWSBPUser(WSBPUser wsbpUser, Party owningParty) { 
		if (wsbpUser != null) {
			pcGetwsbpUsers(this).remove(wsbpUser);
			pcGetwsbpUsers(this).add(0, wsbpUser);
			updateOwnersWSBPUser(owningParty);
		}
	}

	/**
	 * Returns the first credential, or null when the list is null or empty.
	 */
	public UsernamePasswordCredentials getOutboundUsernamePasswordCredentials() 
	{
		if ((getCredentials() != null) && (getCredentials().size() > 0)) 
		{
			return getCredentials().get(0);
		}
		return null;
	}

	/**
	 * Tells OpenJPA which enhancement contract the pc methods of this class follow.
	 */
	public int pcGetEnhancementContractVersion() {
		return 2;
	}

	protected transient boolean pcVersionInit;

	/**
	 * Field names in alphabetical order; a name's position is its local index, used by the
	 * switches and by the pcInheritedFieldCount offsets in every helper, so inserting a field
	 * means renumbering all of them.
	 */
	private static String[] pcFieldNames;

	/**
	 * Declared types parallel to pcFieldNames, so entry i is the type of field i.
	 */
	private static Class[] pcFieldTypes;

	/**
	 * These Class objects are cached on first use by the ternaries below, so each name goes
	 * through Class.forName only once.
	 */
	static Class messageSecurityClass;

	static Class webservicesMessageSecurityClass;

	static Class listClass;

	static Class usernameTokenClass;

	/**
	 * Superclass handed to PCRegistry.register, so OpenJPA places this type's fields after the
	 * inherited ones.
	 */
	private static Class pcPCSuperclass = messageSecurityClass != null 
			? messageSecurityClass 
					: (messageSecurityClass = classForName("com.elronor.collaboration.MessageSecurity"));

	/**
	 * Number of fields the superclass manages, which offsets every local index. Example:
	 * usernameToken, local index 13, has absolute index pcInheritedFieldCount + 13.
	 */
	private static int pcInheritedFieldCount = MessageSecurity.pcGetManagedFieldCount();;

	/**
	 * Turns ClassNotFoundException into NoClassDefFoundError, an unchecked Error, so a failed
	 * lookup during static initialization aborts class loading without needing a checked handler.
	 */
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * Eighteen entries in pcFieldNames order: List for credentials, boolean for the two RM flags
	 * and the two encrypt flags, List for the three id-reference lists, and so on down to List for
	 * wsbpUsers and the three XPath lists.
	 */
	private static void initFieldTypes() {
		pcFieldTypes = new Class[] { 
				listClass != null ?
						listClass :
							(listClass = classForName("java.util.List")), 
							Boolean.TYPE, 
							Boolean.TYPE, 
							Boolean.TYPE, 
							Boolean.TYPE, 
							listClass != null ?
									listClass :
										(listClass = classForName("java.util.List")), 
										listClass != null ?
												listClass :
													(listClass = classForName("java.util.List")), 
													listClass != null ?
															listClass :
																(listClass = classForName("java.util.List")), 
																Boolean.TYPE, 
																Boolean.TYPE, 
																Boolean.TYPE, 
																Long.TYPE, 
																Boolean.TYPE, 
																usernameTokenClass != null ?
																		usernameTokenClass :
																			(usernameTokenClass = classForName("com.elronor.webservices.collaboration.ws.UsernameToken")), 
																			listClass != null ?
																					listClass :
																						(listClass = classForName("java.util.List")), 
																						listClass != null ?
																								listClass :
																									(listClass = classForName("java.util.List")), 
																									listClass != null ?
																											listClass :
																												(listClass = classForName("java.util.List")), 
																												listClass != null ?
																														listClass :
																															(listClass = classForName("java.util.List")) };
	}

	/**
	 * This order defines the local indices and must stay in step with pcFieldTypes, pcFieldFlags,
	 * the switch cases and the helper offsets.
	 */
	private static void initFieldNames() {
		pcFieldNames = new String[] { 
				"credentials", 
				"enableRM", 
				"enableRMAnonymousAddressing", 
				"encryptAttachments", 
				"encryptBody", 
				"idrefsToEncrypt", 
				"idrefsToSign", 
				"idrefsToUseMtom", 
				"includeTimestamp", 
				"signAttachments", 
				"signBody", 
				"timestampTimeToLive", 
				"useMtom", 
				"usernameToken", 
				"wsbpUsers", 
				"xpathsToEncrypt", 
				"xpathsToSign", 
				"xpathsToUseMtom" };
	}

	/**
	 * Per-field flags for OpenJPA, one byte for each entry of pcFieldNames, in the same order.
	 */
	private static byte[] pcFieldFlags;

	private static void initFlags() {
		pcFieldFlags = new byte[] { 5, 26, 26, 26, 26, 
			5, 5, 5, 26, 26, 26, 26, 26, 26, 5, 5, 5, 5 };
	}

	// registers the persistent field metadata with OpenJPA
	static {
		// Also passes a fresh instance, which OpenJPA can use to create further instances through
		// pcNewInstance; this runs once, when the class initializes.
		PCRegistry.register(webservicesMessageSecurityClass != null 
				? webservicesMessageSecurityClass 
						: (webservicesMessageSecurityClass = classForName("com.elronor.webservices.collaboration.ws.WebservicesMessageSecurity")), 
						pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "WebservicesMessageSecurity", 
						new WebservicesMessageSecurity());
	}

	/**
	 * Resets the superclass fields, then every local field to its Java default, including
	 * usernameToken and wsbpUsers, which the constructor had set to None and an empty list.
	 */
	protected void pcClearFields() {
		super.pcClearFields();
		this.credentials = null;
		this.enableRM = false;
		this.enableRMAnonymousAddressing = false;
		this.encryptAttachments = false;
		this.encryptBody = false;
		this.idrefsToEncrypt = null;
		this.idrefsToSign = null;
		this.idrefsToUseMtom = null;
		this.includeTimestamp = false;
		this.signAttachments = false;
		this.signBody = false;
		this.timestampTimeToLive = 0L;
		this.useMtom = false;
		this.usernameToken = null;
		this.wsbpUsers = null;
		this.xpathsToEncrypt = null;
		this.xpathsToSign = null;
		this.xpathsToUseMtom = null;
	}

	/**
	 * Builds an instance for OpenJPA to manage: with clear set the constructor defaults are wiped,
	 * then the state manager is attached and the key fields are taken from oid.
	 */
	public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear)
	{
		WebservicesMessageSecurity result = new WebservicesMessageSecurity();
		if (clear) 
		{
			result.pcClearFields();
		}
		result.pcStateManager = sm;
		result.pcCopyKeyFieldsFromObjectId(oid);
		return result; 
	}

	public PersistenceCapable pcNewInstance(StateManager sm, boolean clear)
	{
		WebservicesMessageSecurity result = new WebservicesMessageSecurity();
		if (clear) {
			result.pcClearFields();
		}
		result.pcStateManager = sm;
		return result;
	}

	/**
	 * 18 matches the length of pcFieldNames, so adding a local field means raising it.
	 */
	protected static int pcGetManagedFieldCount() {
		return 18 + MessageSecurity.pcGetManagedFieldCount();
	}

	/**
	 * Loads one field value from the state manager. Indices below pcInheritedFieldCount go to the
	 * superclass, the next 18 map to the local cases, and anything beyond them throws
	 * IllegalArgumentException.
	 */
	public void pcReplaceField(int index) {
		int i = index - pcInheritedFieldCount;
		if (i < 0) {
			super.pcReplaceField(index);
			return;
		}
		switch (i) {
		case 0:
			this.credentials = ((List)this.pcStateManager.replaceObjectField(this, index));
			break;
		case 1:
			this.enableRM = this.pcStateManager.replaceBooleanField(this, index);
			break;
		case 2:
			this.enableRMAnonymousAddressing = this.pcStateManager.replaceBooleanField(this, index);
			break;
		case 3:
			this.encryptAttachments = this.pcStateManager.replaceBooleanField(this, index);
			break;
		case 4:
			this.encryptBody = this.pcStateManager.replaceBooleanField(this, index);
			break;
		case 5:
			this.idrefsToEncrypt = ((List)this.pcStateManager.replaceObjectField(this, index));
			break;
		case 6:
			this.idrefsToSign = ((List)this.pcStateManager.replaceObjectField(this, index));
			break;
		case 7:
			this.idrefsToUseMtom = ((List)this.pcStateManager.replaceObjectField(this, index));
			break;
		case 8:
			this.includeTimestamp = this.pcStateManager.replaceBooleanField(this, index);
			break;
		case 9:
			this.signAttachments = this.pcStateManager.replaceBooleanField(this, index);
			break;
		case 10:
			this.signBody = this.pcStateManager.replaceBooleanField(this, index);
			break;
		case 11:
			this.timestampTimeToLive = this.pcStateManager.replaceLongField(this, index);
			break;
		case 12:
			this.useMtom = this.pcStateManager.replaceBooleanField(this, index);
			break;
		case 13:
			this.usernameToken = ((UsernameToken)this.pcStateManager.replaceObjectField(this, index));
			break;
		case 14:
			this.wsbpUsers = ((List)this.pcStateManager.replaceObjectField(this, index));
			break;
		case 15:
			this.xpathsToEncrypt = ((List)this.pcStateManager.replaceObjectField(this, index));
			break;
		case 16:
			this.xpathsToSign = ((List)this.pcStateManager.replaceObjectField(this, index));
			break;
		case 17:
			this.xpathsToUseMtom = ((List)this.pcStateManager.replaceObjectField(this, index));
			break;
		default:
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Applies pcReplaceField to each index in array order.
	 */
	public void pcReplaceFields(int[] indices) {
		for (int i = 0; i < indices.length; i++) {
			pcReplaceField(indices[i]);
		}
	}

	/**
	 * Mirror of pcReplaceField: hands the current value of one field to the state manager, with
	 * the same index mapping and the same exception for out-of-range indices.
	 */
	public void pcProvideField(int index) {
		int i = index - pcInheritedFieldCount;
		if (i < 0) {
			super.pcProvideField(index);
			return;
		}
		switch (i) {
		case 0:
			this.pcStateManager.providedObjectField(this, index, this.credentials);
			break;
		case 1:
			this.pcStateManager.providedBooleanField(this, index, this.enableRM);
			break;
		case 2:
			this.pcStateManager.providedBooleanField(this, index, this.enableRMAnonymousAddressing);
			break;
		case 3:
			this.pcStateManager.providedBooleanField(this, index, this.encryptAttachments);
			break;
		case 4:
			this.pcStateManager.providedBooleanField(this, index, this.encryptBody);
			break;
		case 5:
			this.pcStateManager.providedObjectField(this, index, this.idrefsToEncrypt);
			break;
		case 6:
			this.pcStateManager.providedObjectField(this, index, this.idrefsToSign);
			break;
		case 7:
			this.pcStateManager.providedObjectField(this, index, this.idrefsToUseMtom);
			break;
		case 8:
			this.pcStateManager.providedBooleanField(this, index, this.includeTimestamp);
			break;
		case 9:
			this.pcStateManager.providedBooleanField(this, index, this.signAttachments);
			break;
		case 10:
			this.pcStateManager.providedBooleanField(this, index, this.signBody);
			break;
		case 11:
			this.pcStateManager.providedLongField(this, index, this.timestampTimeToLive);
			break;
		case 12:
			this.pcStateManager.providedBooleanField(this, index, this.useMtom);
			break;
		case 13:
			this.pcStateManager.providedObjectField(this, index, this.usernameToken);
			break;
		case 14:
			this.pcStateManager.providedObjectField(this, index, this.wsbpUsers);
			break;
		case 15:
			this.pcStateManager.providedObjectField(this, index, this.xpathsToEncrypt);
			break;
		case 16:
			this.pcStateManager.providedObjectField(this, index, this.xpathsToSign);
			break;
		case 17:
			this.pcStateManager.providedObjectField(this, index, this.xpathsToUseMtom);
			break;
		default:
			throw new IllegalArgumentException();
		}
	}

	public void pcProvideFields(int[] indices) {
		for (int i = 0; i < indices.length; i++) {
			pcProvideField(indices[i]);
		}
	}

	/**
	 * Copies one field's reference from objPC without copying the value, so lists end up shared
	 * between the two objects, unlike with copyInto.
	 */
	protected void pcCopyField(WebservicesMessageSecurity objPC, int index) {
		int i = index - pcInheritedFieldCount;
		if (i < 0) {
			super.pcCopyField(objPC, index);
			return;
		}
		switch (i) {
		case 0:
			this.credentials = objPC.credentials;
			break;
		case 1:
			this.enableRM = objPC.enableRM;
			break;
		case 2:
			this.enableRMAnonymousAddressing = objPC.enableRMAnonymousAddressing;
			break;
		case 3:
			this.encryptAttachments = objPC.encryptAttachments;
			break;
		case 4:
			this.encryptBody = objPC.encryptBody;
			break;
		case 5:
			this.idrefsToEncrypt = objPC.idrefsToEncrypt;
			break;
		case 6:
			this.idrefsToSign = objPC.idrefsToSign;
			break;
		case 7:
			this.idrefsToUseMtom = objPC.idrefsToUseMtom;
			break;
		case 8:
			this.includeTimestamp = objPC.includeTimestamp;
			break;
		case 9:
			this.signAttachments = objPC.signAttachments;
			break;
		case 10:
			this.signBody = objPC.signBody;
			break;
		case 11:
			this.timestampTimeToLive = objPC.timestampTimeToLive;
			break;
		case 12:
			this.useMtom = objPC.useMtom;
			break;
		case 13:
			this.usernameToken = objPC.usernameToken;
			break;
		case 14:
			this.wsbpUsers = objPC.wsbpUsers;
			break;
		case 15:
			this.xpathsToEncrypt = objPC.xpathsToEncrypt;
			break;
		case 16:
			this.xpathsToSign = objPC.xpathsToSign;
			break;
		case 17:
			this.xpathsToUseMtom = objPC.xpathsToUseMtom;
			break;
		default:
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Both objects must share the same non-null state manager: a different manager gives
	 * IllegalArgumentException, and a null shared manager gives IllegalStateException.
	 */
	public void pcCopyFields(Object obj, int[] indices) {
		WebservicesMessageSecurity objPC = (WebservicesMessageSecurity)obj;
		if (objPC.pcStateManager != this.pcStateManager) {
			throw new IllegalArgumentException();
		}
		if (this.pcStateManager == null) {
			throw new IllegalStateException();
		}
		for (int i = 0; i < indices.length; i++)
			pcCopyField(objPC, indices[i]);
	}

	/**
	 * With no state manager the field is read directly. Otherwise accessingField is called first,
	 * so OpenJPA can load the lazy field before it is returned. Every pcGet helper below follows
	 * this pattern with its own index.
	 */
	private static final List pcGetcredentials(WebservicesMessageSecurity objPC)
	{
		if (objPC.pcStateManager == null) {
			return objPC.credentials;
		}
		objPC.pcStateManager.accessingField(pcInheritedFieldCount + 0);
		return objPC.credentials; 
	}

	/**
	 * A new or detached object takes the value at once, while a managed object passes the old and
	 * new value to settingObjectField and leaves the assignment to the state manager. The other
	 * pcSet helpers differ only in value type and index.
	 */
	private static final void pcSetcredentials(WebservicesMessageSecurity objPC, List val)
	{
		if (objPC.pcStateManager == null) {
			objPC.credentials = val; return;
		}
		objPC.pcStateManager.settingObjectField(objPC, 
				pcInheritedFieldCount + 0, objPC.credentials, val, 0);
	}

	private static final boolean pcGetenableRM(WebservicesMessageSecurity objPC)
	{
		if (objPC.pcStateManager == null) {
			return objPC.enableRM;
		}
		objPC.pcStateManager.accessingField(pcInheritedFieldCount + 1);
		return objPC.enableRM; 
	}

	private static final void pcSetenableRM(WebservicesMessageSecurity objPC, boolean val)
	{
		if (objPC.pcStateManager == null) {
			objPC.enableRM = val; return;
		}
		objPC.pcStateManager.settingBooleanField(objPC, 
				pcInheritedFieldCount + 1, objPC.enableRM, val, 0);
	}

	private static final boolean pcGetenableRMAnonymousAddressing(WebservicesMessageSecurity objPC)
	{
		if (objPC.pcStateManager == null) {
			return objPC.enableRMAnonymousAddressing;
		}
		objPC.pcStateManager.accessingField(pcInheritedFieldCount + 2);
		return objPC.enableRMAnonymousAddressing; 
	}

	private static final void pcSetenableRMAnonymousAddressing(WebservicesMessageSecurity objPC, boolean val)
	{
		if (objPC.pcStateManager == null) {
			objPC.enableRMAnonymousAddressing = val; return;
		}
		objPC.pcStateManager.settingBooleanField(objPC, 
				pcInheritedFieldCount + 2, objPC.enableRMAnonymousAddressing, val, 0);
	}

	private static final boolean pcGetencryptAttachments(WebservicesMessageSecurity objPC)
	{
		if (objPC.pcStateManager == null) {
			return objPC.encryptAttachments;
		}
		objPC.pcStateManager.accessingField(pcInheritedFieldCount + 3);
		return objPC.encryptAttachments; 
	}

	private static final void pcSetencryptAttachments(WebservicesMessageSecurity objPC, boolean val)
	{
		if (objPC.pcStateManager == null) {
			objPC.encryptAttachments = val; return;
		}
		objPC.pcStateManager.settingBooleanField(objPC, 
				pcInheritedFieldCount + 3, objPC.encryptAttachments, val, 0);
	}

	private static final boolean pcGetencryptBody(WebservicesMessageSecurity objPC)
	{
		if (objPC.pcStateManager == null) {
			return objPC.encryptBody;
		}
		objPC.pcStateManager.accessingField(pcInheritedFieldCount + 4);
		return objPC.encryptBody; 
	}

	private static final void pcSetencryptBody(WebservicesMessageSecurity objPC, boolean val)
	{
		if (objPC.pcStateManager == null) {
			objPC.encryptBody = val; return;
		}
		objPC.pcStateManager.settingBooleanField(objPC, 
				pcInheritedFieldCount + 4, objPC.encryptBody, val, 0);
	}

	private static final List pcGetidrefsToEncrypt(WebservicesMessageSecurity objPC)
	{
		if (objPC.pcStateManager == null) {
			return objPC.idrefsToEncrypt;
		}
		objPC.pcStateManager.accessingField(pcInheritedFieldCount + 5);
		return objPC.idrefsToEncrypt; 
	}

	private static final void pcSetidrefsToEncrypt(WebservicesMessageSecurity objPC, List val)
	{
		if (objPC.pcStateManager == null) {
			objPC.idrefsToEncrypt = val; return;
		}
		objPC.pcStateManager.settingObjectField(objPC, 
				pcInheritedFieldCount + 5, objPC.idrefsToEncrypt, val, 0);
	}

	private static final List pcGetidrefsToSign(WebservicesMessageSecurity objPC)
	{
		if (objPC.pcStateManager == null) {
			return objPC.idrefsToSign;
		}
		objPC.pcStateManager.accessingField(pcInheritedFieldCount + 6);
		return objPC.idrefsToSign; 
	}

	private static final void pcSetidrefsToSign(WebservicesMessageSecurity objPC, List val)
	{
		if (objPC.pcStateManager == null) {
			objPC.idrefsToSign = val; return;
		}
		objPC.pcStateManager.settingObjectField(objPC, 
				pcInheritedFieldCount + 6, objPC.idrefsToSign, val, 0);
	}

	private static final List pcGetidrefsToUseMtom(WebservicesMessageSecurity objPC)
	{
		if (objPC.pcStateManager == null) {
			return objPC.idrefsToUseMtom;
		}
		objPC.pcStateManager.accessingField(pcInheritedFieldCount + 7);
		return objPC.idrefsToUseMtom; 
	}

	private static final void pcSetidrefsToUseMtom(WebservicesMessageSecurity objPC, List val)
	{
		if (objPC.pcStateManager == null) {
			objPC.idrefsToUseMtom = val; return;
		}
		objPC.pcStateManager.settingObjectField(objPC, 
				pcInheritedFieldCount + 7, objPC.idrefsToUseMtom, val, 0);
	}

	private static final boolean pcGetincludeTimestamp(WebservicesMessageSecurity objPC)
	{
		if (objPC.pcStateManager == null) {
			return objPC.includeTimestamp;
		}
		objPC.pcStateManager.accessingField(pcInheritedFieldCount + 8);
		return objPC.includeTimestamp; 
	}

	private static final void pcSetincludeTimestamp(WebservicesMessageSecurity objPC, boolean val)
	{
		if (objPC.pcStateManager == null) {
			objPC.includeTimestamp = val; return;
		}
		objPC.pcStateManager.settingBooleanField(objPC, 
				pcInheritedFieldCount + 8, objPC.includeTimestamp, val, 0);
	}

	private static final boolean pcGetsignAttachments(WebservicesMessageSecurity objPC)
	{
		if (objPC.pcStateManager == null) {
			return objPC.signAttachments;
		}
		objPC.pcStateManager.accessingField(pcInheritedFieldCount + 9);
		return objPC.signAttachments; 
	}

	private static final void pcSetsignAttachments(WebservicesMessageSecurity objPC, boolean val)
	{
		if (objPC.pcStateManager == null) {
			objPC.signAttachments = val; return;
		}
		objPC.pcStateManager.settingBooleanField(objPC, 
				pcInheritedFieldCount + 9, objPC.signAttachments, val, 0);
	}

	private static final boolean pcGetsignBody(WebservicesMessageSecurity objPC)
	{
		if (objPC.pcStateManager == null) {
			return objPC.signBody;
		}
		objPC.pcStateManager.accessingField(pcInheritedFieldCount + 10);
		return objPC.signBody; 
	}

	private static final void pcSetsignBody(WebservicesMessageSecurity objPC, boolean val)
	{
		if (objPC.pcStateManager == null) {
			objPC.signBody = val; return;
		}
		objPC.pcStateManager.settingBooleanField(objPC, 
				pcInheritedFieldCount + 10, objPC.signBody, val, 0);
	}

	private static final long pcGettimestampTimeToLive(WebservicesMessageSecurity objPC)
	{
		if (objPC.pcStateManager == null) {
			return objPC.timestampTimeToLive;
		}
		objPC.pcStateManager.accessingField(pcInheritedFieldCount + 11);
		return objPC.timestampTimeToLive; 
	}

	private static final void pcSettimestampTimeToLive(WebservicesMessageSecurity objPC, long val)
	{
		if (objPC.pcStateManager == null) {
			objPC.timestampTimeToLive = val; return;
		}
		objPC.pcStateManager.settingLongField(objPC, 
				pcInheritedFieldCount + 11, objPC.timestampTimeToLive, val, 0);
	}

	private static final boolean pcGetuseMtom(WebservicesMessageSecurity objPC)
	{
		if (objPC.pcStateManager == null) {
			return objPC.useMtom;
		}
		objPC.pcStateManager.accessingField(pcInheritedFieldCount + 12);
		return objPC.useMtom; 
	}

	private static final void pcSetuseMtom(WebservicesMessageSecurity objPC, boolean val)
	{
		if (objPC.pcStateManager == null) {
			objPC.useMtom = val; return;
		}
		objPC.pcStateManager.settingBooleanField(objPC, 
				pcInheritedFieldCount + 12, objPC.useMtom, val, 0);
	}

	private static final UsernameToken pcGetusernameToken(WebservicesMessageSecurity objPC)
	{
		if (objPC.pcStateManager == null) {
			return objPC.usernameToken;
		}
		objPC.pcStateManager.accessingField(pcInheritedFieldCount + 13);
		return objPC.usernameToken; 
	}

	private static final void pcSetusernameToken(WebservicesMessageSecurity objPC, UsernameToken val)
	{
		if (objPC.pcStateManager == null) {
			objPC.usernameToken = val; return;
		}
		objPC.pcStateManager.settingObjectField(objPC, 
				pcInheritedFieldCount + 13, objPC.usernameToken, val, 0);
	}

	private static final List pcGetwsbpUsers(WebservicesMessageSecurity objPC)
	{
		if (objPC.pcStateManager == null) {
			return objPC.wsbpUsers;
		}
		objPC.pcStateManager.accessingField(pcInheritedFieldCount + 14);
		return objPC.wsbpUsers; 
	}

	private static final void pcSetwsbpUsers(WebservicesMessageSecurity objPC, List val)
	{
		if (objPC.pcStateManager == null) {
			objPC.wsbpUsers = val; return;
		}
		objPC.pcStateManager.settingObjectField(objPC, 
				pcInheritedFieldCount + 14, objPC.wsbpUsers, val, 0);
	}

	private static final List pcGetxpathsToEncrypt(WebservicesMessageSecurity objPC)
	{
		if (objPC.pcStateManager == null) {
			return objPC.xpathsToEncrypt;
		}
		objPC.pcStateManager.accessingField(pcInheritedFieldCount + 15);
		return objPC.xpathsToEncrypt; 
	}

	private static final void pcSetxpathsToEncrypt(WebservicesMessageSecurity objPC, List val)
	{
		if (objPC.pcStateManager == null) {
			objPC.xpathsToEncrypt = val; return;
		}
		objPC.pcStateManager.settingObjectField(objPC, 
				pcInheritedFieldCount + 15, objPC.xpathsToEncrypt, val, 0);
	}

	private static final List pcGetxpathsToSign(WebservicesMessageSecurity objPC)
	{
		if (objPC.pcStateManager == null) {
			return objPC.xpathsToSign;
		}
		objPC.pcStateManager.accessingField(pcInheritedFieldCount + 16);
		return objPC.xpathsToSign; 
	}

	private static final void pcSetxpathsToSign(WebservicesMessageSecurity objPC, List val)
	{
		if (objPC.pcStateManager == null) {
			objPC.xpathsToSign = val; return;
		}
		objPC.pcStateManager.settingObjectField(objPC, 
				pcInheritedFieldCount + 16, objPC.xpathsToSign, val, 0);
	}

	private static final List pcGetxpathsToUseMtom(WebservicesMessageSecurity objPC)
	{
		if (objPC.pcStateManager == null) {
			return objPC.xpathsToUseMtom;
		}
		objPC.pcStateManager.accessingField(pcInheritedFieldCount + 17);
		return objPC.xpathsToUseMtom; 
	}

	private static final void pcSetxpathsToUseMtom(WebservicesMessageSecurity objPC, List val)
	{
		if (objPC.pcStateManager == null) {
			objPC.xpathsToUseMtom = val; return;
		}
		objPC.pcStateManager.settingObjectField(objPC, 
				pcInheritedFieldCount + 17, objPC.xpathsToUseMtom, val, 0);
	}

	/**
	 * Reads exactly what writeExternal wrote, in the same order: unmanaged superclass data,
	 * detached state, state manager, the ten inherited fields, then the local fields in
	 * pcFieldNames order. A change to one side must be mirrored on the other.
	 */
	public void readExternal(ObjectInput stream)
			throws java.io.IOException, ClassNotFoundException
			{
		pcReadUnmanaged(stream);
		// The detached state is the first object and the state manager the second; writeExternal
		// writes null for the manager when none is attached.
		pcSetDetachedState(stream.readObject());
		pcReplaceStateManager((StateManager)stream.readObject());
		// Fields are assigned directly, bypassing the pcSet helpers, so no change tracking fires
		// while the object is rebuilt.
		this.digestAlgorithm = ((java.lang.String)stream.readObject());
		this.encryptMessage = stream.readBoolean();
		this.encryptionAlgorithm = ((java.lang.String)stream.readObject());
		this.encryptionCertificateId = ((java.lang.String)stream.readObject());
		this.encryptionStrength = stream.readInt();
		this.jpaId = stream.readLong();
		this.jpaVersion = stream.readInt();
		this.pseId = ((java.lang.String)stream.readObject());
		this.signMessage = stream.readBoolean();
		this.signingCertificateId = ((java.lang.String)stream.readObject());
		this.credentials = 
				(java.util.List)stream.readObject();
		if (this.pcStateManager != null) {
			// Each number passed to proxyDetachedDeserialized is the local index of the list just
			// read plus ten; for example credentials goes from 0 to 10 and wsbpUsers from 14 to
			// 24. Only the List fields get this call.
			this.pcStateManager.proxyDetachedDeserialized(10);
		}
		this.enableRM = stream.readBoolean();
		this.enableRMAnonymousAddressing = stream.readBoolean();
		this.encryptAttachments = stream.readBoolean();
		this.encryptBody = stream.readBoolean();
		this.idrefsToEncrypt = 
				(java.util.List)stream.readObject();
		if (this.pcStateManager != null) {
			this.pcStateManager.proxyDetachedDeserialized(15);
		}
		this.idrefsToSign = 
				(java.util.List)stream.readObject();
		if (this.pcStateManager != null) {
			this.pcStateManager.proxyDetachedDeserialized(16);
		}
		this.idrefsToUseMtom = 
				(java.util.List)stream.readObject();
		if (this.pcStateManager != null) {
			this.pcStateManager.proxyDetachedDeserialized(17);
		}
		this.includeTimestamp = stream.readBoolean();
		this.signAttachments = stream.readBoolean();
		this.signBody = stream.readBoolean();
		this.timestampTimeToLive = stream.readLong();
		this.useMtom = stream.readBoolean();
		this.usernameToken = 
				((com.elronor.webservices.collaboration.ws.UsernameToken)stream.readObject());
		this.wsbpUsers = 
				(java.util.List)stream.readObject();
		if (this.pcStateManager != null) {
			this.pcStateManager.proxyDetachedDeserialized(24);
		}
		this.xpathsToEncrypt = 
				(java.util.List)stream.readObject();
		if (this.pcStateManager != null) {
			this.pcStateManager.proxyDetachedDeserialized(25);
		}
		this.xpathsToSign = 
				(java.util.List)stream.readObject();
		if (this.pcStateManager != null) {
			this.pcStateManager.proxyDetachedDeserialized(26);
		}
		this.xpathsToUseMtom = 
				(java.util.List)stream.readObject();
		if (this.pcStateManager != null) {
			this.pcStateManager.proxyDetachedDeserialized(27);
		}
			}

	/**
	 * Adds nothing of its own, so only the superclass's unmanaged data is read.
	 */
	protected void pcReadUnmanaged(ObjectInput stream)
			throws java.io.IOException, ClassNotFoundException
			{
		super.pcReadUnmanaged(stream);
			}

	/**
	 * When a state manager is attached and writeDetached returns true, that call has written the
	 * object and this method stops. With no manager, the detached state and a null placeholder for
	 * the manager are written, so readExternal's two leading readObject calls line up. Field
	 * values are written raw, not through the pcGet helpers, so this method loads no lazy field.
	 */
	public void writeExternal(ObjectOutput stream) throws java.io.IOException
	{
		pcWriteUnmanaged(stream);
		if (this.pcStateManager != null) {
			if (this.pcStateManager.writeDetached(stream))
				return;
		} else {
			stream.writeObject(pcGetDetachedState());
			stream.writeObject(null);
		}
		// The inherited fields come first, in the same order readExternal reads them.
		stream.writeObject(this.digestAlgorithm);
		stream.writeBoolean(this.encryptMessage);
		stream.writeObject(this.encryptionAlgorithm);
		stream.writeObject(this.encryptionCertificateId);
		stream.writeInt(this.encryptionStrength);
		stream.writeLong(this.jpaId);
		stream.writeInt(this.jpaVersion);
		stream.writeObject(this.pseId);
		stream.writeBoolean(this.signMessage);
		stream.writeObject(this.signingCertificateId);
		// The local fields follow in pcFieldNames order.
		stream.writeObject(this.credentials);
		stream.writeBoolean(this.enableRM);
		stream.writeBoolean(this.enableRMAnonymousAddressing);
		stream.writeBoolean(this.encryptAttachments);
		stream.writeBoolean(this.encryptBody);
		stream.writeObject(this.idrefsToEncrypt);
		stream.writeObject(this.idrefsToSign);
		stream.writeObject(this.idrefsToUseMtom);
		stream.writeBoolean(this.includeTimestamp);
		stream.writeBoolean(this.signAttachments);
		stream.writeBoolean(this.signBody);
		stream.writeLong(this.timestampTimeToLive);
		stream.writeBoolean(this.useMtom);
		stream.writeObject(this.usernameToken);
		stream.writeObject(this.wsbpUsers);
		stream.writeObject(this.xpathsToEncrypt);
		stream.writeObject(this.xpathsToSign);
		stream.writeObject(this.xpathsToUseMtom);
	}

	/**
	 * Mirrors pcReadUnmanaged and writes only the superclass's unmanaged data.
	 */
	protected void pcWriteUnmanaged(ObjectOutput stream) throws IOException
	{
		super.pcWriteUnmanaged(stream);
	}
}
