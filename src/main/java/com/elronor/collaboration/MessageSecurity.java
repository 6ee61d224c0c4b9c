package com.elronor.collaboration;

import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.PSEId;
import com.elronor.lang.Copyable;
import com.elronor.lang.Refreshable;
import com.elronor.persistence.AbstractPersistableObject;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.jdbc.DiscriminatorStrategy;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

/**
 * Represents the security settings for encryption and signing as utilized in B2B
 * transactions.  It provides the information describing which key to use for encrypting the
 * contents of a package.  It also describes how and if message signing should occur, as well
 * as the key used to sign the contents of the package.
 * 
 * <h3>Appropriate Use</h3>
 * 
 * Application code will specify the <code>MessageSecurity</code> attributes when setting up
 * a new {@link TradingPartner} or {@link DocumentAddress}.  Additionally,
 * <code>MessageSecurity</code> settings can be submitted in a {@link PackageSendInfo} when
 * sending a document.
 * 
 */
@Entity
@Table(name="MessageSecurity")
@DiscriminatorColumn(name="Class")
@DiscriminatorStrategy("class-name")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value={"UWF_UNWRITTEN_FIELD",
	"DM_NUMBER_CTOR","NP_BOOLEAN_RETURN_NULL"}, justification="these findbugs are in the OpenJPA code, not fixable from our code.")
public class MessageSecurity extends AbstractPersistableObject implements Copyable, Refreshable, PersistenceCapable,
		Externalizable {
	// Generated key. It is carried in a LongId object id and sits at managed field index 5.
	@Id
	@Column(name="OID", insertable=true)
	@GeneratedValue
	public long jpaId;

	// Used by JPA as the optimistic-lock version column; it sits at managed field index 6.
	@Version
	@Column(name="JdoVersion")
    public int jpaVersion;
	
	// Holds an algorithm name, not an AlgorithmIdentifier. Null means no encryption algorithm is
	// set.
	@Column(name="EncryptionAlgorithm")
	public String encryptionAlgorithm;
	// Key length in bits. isComplete rejects 0 or a negative value when encryptMessage is true.
	@Column(name="EncryptionStrength")
	public int encryptionStrength;
	@Column(name="EncryptionCertificateId")
	public String encryptionCertificateId;
	@Column(name="SigningCertificateId")
	public String signingCertificateId;
	@Column(name="DigestAlgorithm")
	public String digestAlgorithm;
	// Holds PSEId's string form. isComplete requires it when signMessage is true.
	@Column(name="PSEId")
	public String pseId;
	@Column(name="SignMessage")
	public boolean signMessage;
	@Column(name="EncryptMessage")
	public boolean encryptMessage;

	public long getJpaId() {
		// Goes through the accessor so that a managed instance can load the id before it is
		// returned.
		return pcGetjpaId(this);
	}

	public int getJpaVersion() {
		return pcGetjpaVersion(this);
	}

	// A public no-argument constructor is required for Externalizable deserialization. copy() and
	// pcNewInstance also use it.
	public MessageSecurity() { }
	
	/**
	 * Performs a "deep" copy of this <code>MessageSecurity</code>.
	 */
	public Object copy() {
	    // The copy starts unmanaged, so the pcSet calls in copyInto write its fields directly.
	    // jpaId and jpaVersion keep their constructor defaults of 0 and are not taken from the
	    // source.
	    Object theCopy = new MessageSecurity();
	    copyInto(theCopy);
	    return theCopy;
	}

	/**
	 * Performs a "deep" copy of this <code>MessageSecurity</code>, performing a deep copy.
	 */
	public void copyInto(Object destination) {
		// A null destination is ignored. Any destination that is not a MessageSecurity throws
		// ClassCastException.
		if (destination == null)
			return;
	
		MessageSecurity theCopy = (MessageSecurity)destination;

		pcSetencryptionAlgorithm(theCopy, pcGetencryptionAlgorithm(this));
		pcSetencryptionStrength(theCopy, pcGetencryptionStrength(this));
		pcSetencryptionCertificateId(theCopy, pcGetencryptionCertificateId(this));
		pcSetsigningCertificateId(theCopy, pcGetsigningCertificateId(this));
		pcSetdigestAlgorithm(theCopy, pcGetdigestAlgorithm(this));
		pcSetpseId(theCopy, pcGetpseId(this));
		pcSetsignMessage(theCopy, pcGetsignMessage(this));
		pcSetencryptMessage(theCopy, pcGetencryptMessage(this));
	}

	/**
	 * Performs deep refresh operation on this object.
	 * <p>
	 *  Swizzles this object, and its server-side components, into the client's memory.
	 */
	@Override
	public void refreshDeep() {

		// Swizzle this object, and its server-side components,
		// into the client's memory.
		this.refresh();
	}

	/**
	 * Returns the algorithm used for encrypting messages sent to this particular
	 * <code>PackageDestination<code>.
	 * 
	 * @return the <code>AlgorithmIdentifier</code> for the encryption algorithm used when
	 * encrypting the contents of a package.
	 */
	public AlgorithmIdentifier getEncryptionAlgorithm() {
		if (pcGetencryptionAlgorithm(this) == null)
			return null;
		return AlgorithmIdentifier.getInstance(pcGetencryptionAlgorithm(this));
	}
	
	/**
	 * Sets the encryption algorithm to use for the contents of the package. The
	 * <code>encryptionAlgorithm</code> determines which algorithm to use when encrypting
	 * the contents of the package.  The <code>encryptionAlgorithm</code> may be
	 * <code>null</code>, in which case no encryption will be performed with the contents of
	 * the package.
	 * 
	 * @param encryptionAlgorithm the <code>AlgorithmIdentifier</code> for the algorithm to
	 * be used when encrypting the contents of the package.
	 * 
	 * @see Algorithm
	 */
	public void setEncryptionAlgorithm(AlgorithmIdentifier encryptionAlgorithm) {
		// Only the algorithm name is stored. getEncryptionAlgorithm rebuilds the identifier from
		// that name, and null round-trips as null, meaning no encryption algorithm.
		pcSetencryptionAlgorithm(this, encryptionAlgorithm != null ? encryptionAlgorithm.getAlgorithm().getName() : null);
	}
	/**
	 * Returns the strength setting for the encryption key.
	 * <p>
	 * The encryption strengths are specified in bits and are organized as follows:
	 * <ul>
	 * <li>40 bits: Exportable</li>
	 * <li>64 bits: <strong>not</strong> exportable</li>
	 * <li>96 bits: <strong>not</strong> exportable</li>
	 * <li>112 bits: <strong>not</strong> exportable</li>
	 * <li>128 bits: <strong>not</strong> exportable</li>
	 * <li>192 bits: <strong>not</strong> exportable</li>
	 * <li>256 bits: <strong>not</strong> exportable</li>
	 * <li>512 bits: <strong>not</strong> exportable</li>
	 * <li>1024 bits: <strong>not</strong> exportable</li>
	 * </ul>
	 * 
	 * <b>The method of representing the encryption strength $is likely to see change
	 * between releases.</b>
	 * 
	 * @return the encryption key length.
	 */
	public int getEncryptionStrength() {
		return pcGetencryptionStrength(this);
	}
	/**
	 * Sets the strength for the encryption key.
	 * <p>
	 * The TranX Server determines the <code>algorithmStrength</code> by loading the key metadata
	 * and parsing for key length information.
	 * <p>
	 * The encryption strengths are specified in bits and are organized as follows:
	 * <ul>
	 * <li>40 bits: Exportable</li>
	 * <li>64 bits: <strong>not</strong> exportable</li>
	 * <li>96 bits: <strong>not</strong> exportable</li>
	 * <li>112 bits: <strong>not</strong> exportable</li>
	 * <li>128 bits: <strong>not</strong> exportable</li>
	 * <li>192 bits: <strong>not</strong> exportable</li>
	 * <li>256 bits: <strong>not</strong> exportable</li>
	 * <li>512 bits: <strong>not</strong> exportable</li>
	 * <li>1024 bits: <strong>not</strong> exportable</li>
	 * </ul>
	 * 
	 * <b>The method of representing the encryption strength is likely to see change
	 * between releases.</b>
	 * 
	 * @param encryptionStrength the encryption key length, in bits.
	 */
	public void setEncryptionStrength(int encryptionStrength) {
		pcSetencryptionStrength(this, encryptionStrength);
	}
	/**
	 * Returns the certificate ID for the encryption key pair.  The private keys for the encryption
	 * key pair are stored in the <code>SecurityStore</code> associated with the
	 * <code>PSEId</code> of the <code>MessageSecurity</code> instance containing this encryption
	 * <code>CertificateId</code>.
	 * 
	 * @return the <code>CertificateId</code> of the encryption key pair.
	 */
	public CertificateId getEncryptionCertificateId() {
		return CertificateId.getInstance(pcGetencryptionCertificateId(this));
	}
	/**
	 * Sets the certificate and key to use for encrypting message contents.  The private keys for
	 * the encryption key pair are stored in the <code>SecurityStore</code> associated with the
	 * <code>PSEId</code> of the <code>MessageSecurity</code> instance containing the encryption
	 * key.
	 * 
	 * @param encryptionCertificateId the <code>CertificateId</code> of the encryption key pair.
	 */
	public void setEncryptionCertificateId(CertificateId encryptionCertificateId) {
		// Stored as the CertificateId's string form; getEncryptionCertificateId rebuilds it
		// through CertificateId.getInstance.
		pcSetencryptionCertificateId(this, encryptionCertificateId != null ? encryptionCertificateId.toString() : null);
	}

	/**
	 * Returns the certificate ID for the signing key pair.  The private keys for the signing key
	 * pair are stored in the <code>SecurityStore</code> associated with the
	 * <code>PSEId</code> of the <code>MessageSecurity</code> instance containing this signing
	 * <code>CertificateId</code>.
	 * 
	 * @return the <code>CertificateId</code> of the signing key pair.
	 */
	public CertificateId getSigningCertificateId() {
		return CertificateId.getInstance(pcGetsigningCertificateId(this));
	}

	/**
	 * Sets the certificate and key to use for signing message contents.  The private keys for the
	 * signing key pair are stored in the <code>SecurityStore</code> associated with the
	 * <code>PSEId</code> of the <code>MessageSecurity</code> instance containing the
	 * <code>CertificateId</code>.
	 * 
	 * @param signingCertificateId the <code>CertificateId</code> of the signing key pair.
	 */
	public void setSigningCertificateId(CertificateId signingCertificateId) {
		// Stored as the CertificateId's string form; getSigningCertificateId rebuilds it through
		// CertificateId.getInstance.
		pcSetsigningCertificateId(this, signingCertificateId != null ? signingCertificateId.toString() : null);
	}

	/**
	 * Returns the digest algorithm to use when signing messages.
	 * 
	 * @return the digest algorithm.
	 */
	public AlgorithmIdentifier getDigestAlgorithm() {
		return pcGetdigestAlgorithm(this) != null ? AlgorithmIdentifier.getInstance(pcGetdigestAlgorithm(this)) : null;
	}
	/**
	 * Sets the digest algorithm to use when signing messages.
	 * 
	 * @param digestAlgorithm the digest algorithm as specified by a <code>AlgorithmIdentifier</code>.
	 * @see com.elronor.crossworks.AlgorithmIdentifier
	 * @see AlgorithmIdentifier
	 */
	public void setDigestAlgorithm(AlgorithmIdentifier digestAlgorithm) {
		// Stores the algorithm name; getDigestAlgorithm rebuilds the identifier from it, and null
		// stays null.
		pcSetdigestAlgorithm(this, digestAlgorithm != null ? digestAlgorithm.getAlgorithm().getName() : null);
	}
	/**
	 * Returns the ID of the Personal Security Environment (PSE).  The PSE contains the private keys
	 * used for digital signing and for decyprting message contents.
	 * 
	 * @return the PSE ID
	 */
	public PSEId getPSEId() {
		return pcGetpseId(this) != null ? PSEId.getInstance(pcGetpseId(this)) : null;
	}
	/**
	 * Sets the ID of the Personal Security Environment (PSE).  The sending and receiving of
	 * encrypted messages will not succeed if the Personal Security Environment is set to an
	 * unknown or invalid value.
	 * 
	 * @param pseId the PSE Identifier.
	 */
	public void setPSEId(PSEId pseId) {
		// Stored as the PSEId's string form; null clears it.
		pcSetpseId(this, pseId != null ? pseId.toString() : null);
	}
	/**
	 * Indicates whether encryption has been enabled.
	 * 
	 * @return <code>true</code> if message encryption is enabled.
	 */
	public boolean isEncryptionEnabled() {
		// Depends only on the encryption certificate ID. The encryptMessage flag is not consulted.
		return getEncryptionCertificateId() != null;
	}

	/**
	 * Indicates whether message signing should occur.
	 * 
	 * @return <code>true</code> if message signing is enabled.
	 * @see MessageSecurity#setSigningCertificateId(CertificateId)
	 */
	public boolean isSignMessage() {
		return pcGetsignMessage(this);
	}
	/**
	 * Sets whether message signing should occur.
	 * 
	 * @param signMessage <code>true</code> if message signing is enabled.
	 */
	public void setSignMessage(boolean signMessage) {
		pcSetsignMessage( this, signMessage);
	}
	/**
	 * Returns whether message encryption should occur.
	 * 
	 * @return <code>true</code> if message encryption is enabled.
	 */
	public boolean isEncryptMessage() {
		return pcGetencryptMessage(this);
	}
	/**
	 * Sets whether message encryption should occur.  Setting this value to <code>true</code> does
	 * not in itself enable encryption; a valid certificate ID must be set via the method
	 * <code>setEncryptionCertificateId</code>.
	 * 
	 * @param encryptMessage <code>true</code> if message encryption is enabled.
	 */
	public void setEncryptMessage(boolean encryptMessage) {
		pcSetencryptMessage(this, encryptMessage);
	}

	/**
	 * A valid <code>MessageSecurity</code> contains the minimum set of attributes necessary for
	 * the enabled encryption and signing options.  This method tests those criteria.
	 * 
	 * @return <code>true</code> if the attributes are sufficient for encryption and signing.
	 */
	public boolean isComplete() {
		// Encryption needs a certificate ID, an algorithm and a strength above 0. Signing needs a
		// PSE ID and a digest algorithm. A side whose flag is false is not checked at all, so an
		// instance with both flags false is always complete.
		if (pcGetencryptMessage(this)) {
			if (pcGetencryptionCertificateId(this) == null) return false;
			if (pcGetencryptionAlgorithm(this) == null) return false;
			if (pcGetencryptionStrength(this) <= 0) return false;
		}
		if (pcGetsignMessage(this)) {
			if (pcGetpseId(this) == null) return false;
			if (pcGetdigestAlgorithm(this) == null) return false;
		}
		return true;
	}

	/**
	 * Returns a human-readable, String representation of this
	 * <code>MessageSecurity</code> object.
	 * 
	 * @return a human-readable, String representation of this
	 *         <code>MessageSecurity</code> object.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		boolean firstPrinted=false;
		if (pcGetencryptionAlgorithm(this) != null) {
			sb.append("encryptionAlgorithm=").append(pcGetencryptionAlgorithm(this));firstPrinted=true;}
		// The separator is written only when the algorithm was printed before it. The strength,
		// signMessage and encryptMessage are always printed, so a default instance prints
		// "encryptionStrength=0, signMessage=false, encryptMessage=false".
		if (firstPrinted) sb.append(", ");
		sb.append("encryptionStrength=").append(pcGetencryptionStrength(this));
		if (pcGetencryptionCertificateId(this) != null) sb.append(", encryptionCertificateId=").append(pcGetencryptionCertificateId(this));
		if (pcGetdigestAlgorithm(this) != null) sb.append(", digestAlgorithm=").append(pcGetdigestAlgorithm(this));
		if (pcGetpseId(this) != null) sb.append(", pseId=").append(pcGetpseId(this));
		sb.append(", signMessage=").append(pcGetsignMessage(this));
		sb.append(", encryptMessage=").append(pcGetencryptMessage(this));

		return sb.toString();
	}

	/**
	 * Returns true if the given object is equal to this object.
	 * 
	 * @return true if the given object is equal to this object, false otherwise.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof MessageSecurity)) return false;
		MessageSecurity messageSecurity = (MessageSecurity)o;
		// Compares the stored strings rather than rebuilt AlgorithmIdentifier, CertificateId or
		// PSEId objects. jpaId and jpaVersion are ignored, so two rows with the same settings are
		// equal.
		if (pcGetencryptMessage(this) != pcGetencryptMessage(messageSecurity)) return false;
		if (pcGetencryptionStrength(this) != pcGetencryptionStrength(messageSecurity)) return false;
		if (pcGetsignMessage(this) != pcGetsignMessage(messageSecurity)) return false;
		if (pcGetdigestAlgorithm(this) != null) {
			if (!pcGetdigestAlgorithm(this).equals(pcGetdigestAlgorithm(messageSecurity))) return false;
		} else if (pcGetdigestAlgorithm(messageSecurity) != null) return false;
		if (pcGetencryptionAlgorithm(this) != null) {
			if (!pcGetencryptionAlgorithm(this).equals(pcGetencryptionAlgorithm(messageSecurity))) return false;
		} else if (pcGetencryptionAlgorithm(messageSecurity) != null) return false;
		if (pcGetencryptionCertificateId(this) != null) {
			if (!pcGetencryptionCertificateId(this).equals(pcGetencryptionCertificateId(messageSecurity))) return false;
		} else if (pcGetencryptionCertificateId(messageSecurity) != null) return false;
		if (pcGetpseId(this) != null) {
			if (!pcGetpseId(this).equals(pcGetpseId(messageSecurity))) return false;
		} else if (pcGetpseId(messageSecurity) != null) return false;
		if (pcGetsigningCertificateId(this) != null) {
			return pcGetsigningCertificateId(this).equals(pcGetsigningCertificateId(messageSecurity));
		} else return pcGetsigningCertificateId(messageSecurity) == null;
	}

	/**
	 * Returns a hash code for this object.
	 * <p>
	 * The hash code is constructed such that any two instances that are
	 * equivalent will have the same hash code.
	 * 
	 * @return the hash code.
	 */
	@Override
	public int hashCode() {
		int result;
		result = pcGetencryptionAlgorithm(this) != null ? pcGetencryptionAlgorithm(this).hashCode() : 0;
		// Multiplier 29 over all fields that equals compares; jpaId and jpaVersion are left out of
		// both. An instance with all defaults hashes to 0. With only encryptMessage set to true
		// the result is 1; with only signMessage set to true it is 29.
		result = 29 * result + pcGetencryptionStrength(this);
		result = 29 * result + (pcGetencryptionCertificateId(this) != null ? pcGetencryptionCertificateId(this).hashCode() : 0);
		result = 29 * result + (pcGetsigningCertificateId(this) != null ? pcGetsigningCertificateId(this).hashCode() : 0);
		result = 29 * result + (pcGetdigestAlgorithm(this) != null ? pcGetdigestAlgorithm(this).hashCode() : 0);
		result = 29 * result + (pcGetpseId(this) != null ? pcGetpseId(this).hashCode() : 0);
		result = 29 * result + (pcGetsignMessage(this) ? 1 : 0);
		result = 29 * result + (pcGetencryptMessage(this) ? 1 : 0);
		return result;
	}

	// ===========================================================
	// JDO Implementation
	// ===========================================================
	
    /**
     * Return the code generation "contract" version. This is part of internal contract
     * between PCEnhancer and MessageSecurity (or PCEnhancer and PCRegistry). It is
     * used to detect version mismatches.
     *
     * WARNING: Never change the signature of this!
     */
    public int pcGetEnhancementContractVersion() {
        // Must match the contract version expected by the enhancement runtime.
        return 2;
    }
    
    // Converts the checked ClassNotFoundException into an Error, so this can be called from static
    // field initializers.
    static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException cnfe) {
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}
    
	/**
     * Resets all managed fields to their default values.
     */
    protected void pcClearFields() {
		digestAlgorithm = null;
 		encryptMessage = false;
 		encryptionAlgorithm = null;
 		encryptionCertificateId = null;
 		encryptionStrength = 0;
 		jpaId = 0L;
 		jpaVersion = 0;
 		pseId = null;
 		signMessage = false;
 		signingCertificateId = null;
    }

    /**
     * Creates a new instance managed by the given state manager, with its key
     * taken from the given object id.
     */
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
		MessageSecurity result = new MessageSecurity();
		// Fields are cleared before the state manager is attached, so the reset writes the fields
		// directly.
		if (clear) result.pcClearFields();
		result.pcStateManager = sm;
		// The key is filled from the object id after the state manager is set. The oid must be a
		// LongId.
		result.pcCopyKeyFieldsFromObjectId(oid);
		return result;
	}
    
    /**
     * Creates a new instance managed by the given state manager.
     */
    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
		MessageSecurity result = new MessageSecurity();
		if (clear) result.pcClearFields();
		result.pcStateManager = sm;
		return result;
	}

    /**
     * Returns the number of managed fields.
     */
    protected static int pcGetManagedFieldCount() {
	// Must equal the length of pcFieldNames, pcFieldTypes and pcFieldFlags.
	return 10;
    }
    
    /**
	 * The index is offset by the inherited field count; the fields of this class
	 * start at 0 after that offset.
	 */
    public void pcReplaceField(int index) {
		int i=index-pcInheritedFieldCount;
		switch (i) {
		case 0:
			digestAlgorithm = pcStateManager.replaceStringField(this,i+pcInheritedFieldCount);
			break;
		case 1:
			encryptMessage = pcStateManager.replaceBooleanField(this,i+pcInheritedFieldCount);
			break;
		case 2:
			encryptionAlgorithm = pcStateManager.replaceStringField(this,i+pcInheritedFieldCount);
			break;
		case 3:
			encryptionCertificateId = pcStateManager.replaceStringField(this,i+pcInheritedFieldCount);
			break;
		case 4:
			encryptionStrength = pcStateManager.replaceIntField(this,i+pcInheritedFieldCount);
			break;
		case 5:
			jpaId = pcStateManager.replaceLongField(this,i+pcInheritedFieldCount);
			break;
		case 6:
			jpaVersion = pcStateManager.replaceIntField(this,i+pcInheritedFieldCount);
		    // Marks the version as initialized whenever the state manager supplies it, even when
		    // the value supplied is 0.
		    pcVersionInit = true;
			break;
		case 7:
			pseId = pcStateManager.replaceStringField(this,i+pcInheritedFieldCount);
			break;
		case 8:
			signMessage = pcStateManager.replaceBooleanField(this,i+pcInheritedFieldCount);
			break;
		case 9:
			signingCertificateId = pcStateManager.replaceStringField(this,i+pcInheritedFieldCount);
			break;
		default:
			throw new IllegalArgumentException();
		}
    }

    /**
	 * The field values are replaced in index order.
	 */
    public void pcReplaceFields(int[] indices) {
		// Fields are replaced in the order the indices appear in the array. Any index outside this
		// class's range throws IllegalArgumentException.
		for (int i = 0; i < indices.length; i++) {
		    pcReplaceField(indices[i]);
		}
    }

    /**
	 * The field values are retrieved based on the "field" index of this instance.
	 */
    public void pcProvideField(int index) {
		int i=index-pcInheritedFieldCount;
		switch (i) {
		case 0:
			pcStateManager.providedStringField(this,i+pcInheritedFieldCount,digestAlgorithm);
			break;
		case 1:
			pcStateManager.providedBooleanField(this,i+pcInheritedFieldCount,encryptMessage);
			break;
		case 2:
			pcStateManager.providedStringField(this,i+pcInheritedFieldCount,encryptionAlgorithm);
			break;
		case 3:
			pcStateManager.providedStringField(this,i+pcInheritedFieldCount,encryptionCertificateId);
			break;
		case 4:
			pcStateManager.providedIntField(this,i+pcInheritedFieldCount,encryptionStrength);
			break;
		case 5:
			pcStateManager.providedLongField(this,i+pcInheritedFieldCount,jpaId);
			break;
		case 6:
			pcStateManager.providedIntField(this,i+pcInheritedFieldCount,jpaVersion);
			break;
		case 7:
			pcStateManager.providedStringField(this,i+pcInheritedFieldCount,pseId);
			break;
		case 8:
			pcStateManager.providedBooleanField(this,i+pcInheritedFieldCount,signMessage);
			break;
		case 9:
			pcStateManager.providedStringField(this,i+pcInheritedFieldCount,signingCertificateId);
			break;
		default:
			throw new IllegalArgumentException();
		}
    }

    /**
     * The field values are retrieved in index order.
     */
    public void pcProvideFields(int[] indices) {
		// Fields are provided in array order; an out-of-range index throws
		// IllegalArgumentException.
		for (int i = 0; i < indices.length; i++) {
		    pcProvideField(indices[i]);
		}
    }

    /**
	 * Copies a field from a given instance to this instance based on the given field number.
	 */
    protected void pcCopyField(MessageSecurity fromObject, int index) {
		int i=index-pcInheritedFieldCount;
		switch (i) {
		case 0:
			digestAlgorithm = fromObject.digestAlgorithm;
			break;
		case 1:
			encryptMessage = fromObject.encryptMessage;
			break;
		case 2:
			encryptionAlgorithm = fromObject.encryptionAlgorithm;
			break;
		case 3:
			encryptionCertificateId = fromObject.encryptionCertificateId;
			break;
		case 4:
			encryptionStrength = fromObject.encryptionStrength;
			break;
		case 5:
			jpaId = fromObject.jpaId;
			break;
		case 6:
			jpaVersion = fromObject.jpaVersion;
			break;
		case 7:
			pseId = fromObject.pseId;
			break;
		case 8:
			signMessage = fromObject.signMessage;
			break;
		case 9:
			signingCertificateId = fromObject.signingCertificateId;
			break;
		default:
			throw new IllegalArgumentException();
		}
    }

    /**
     * Method which gets called from (e.g.) detach() to populate
     * the detached instance from this instance.
     */
    public void pcCopyFields(Object fromObject, int[] indices) {
		MessageSecurity thatObj = (MessageSecurity) fromObject;
		// Fields may only be copied between instances that share the same non-null state manager.
		// A mismatch throws IllegalArgumentException; no state manager at all throws
		// IllegalStateException.
		if (thatObj.pcStateManager != pcStateManager) {
		    throw new IllegalArgumentException(); 
		}
		if (pcStateManager == null) {
		    throw new IllegalStateException(); 
		}
		for (int i = 0; i < indices.length; i++) {
		    pcCopyField(thatObj, indices[i]);
		}
    }

    public Object pcGetGenericContext() {
		return pcStateManager == null ? null : pcStateManager.getGenericContext();
    }

    @Override
    public Object pcFetchObjectId() {
		return pcStateManager == null ? null : pcStateManager.fetchObjectId();
    }


	/**
	 * @see PersistenceCapable#pcIsDeleted
     */
    public boolean pcIsDeleted() {
        return pcStateManager == null ? false : pcStateManager.isDeleted();
	}
	
	/**
     * Runs the redefinition dirty check before asking the state manager.
     */
    public boolean pcIsDirty() {
        if (pcStateManager == null)
            return false;

        StateManager sm = pcStateManager;
        // The redefinition dirty check runs before isDirty so that any pending field changes are
        // counted.
        RedefinitionHelper.dirtyCheck(sm);
        return sm.isDirty();
    }
	
	/**
	 * Whether this managed instance is in the new state for the transaction
	 * @see PersistenceCapable#pcIsNew
     */
    public boolean pcIsNew() {
        return pcStateManager == null ? false : pcStateManager.isNew();
	}
	
	/**
	 * @see PersistenceCapable#pcIsPersistent
     */
    public boolean pcIsPersistent() {
        return pcStateManager == null ? false : pcStateManager.isPersistent();
	}
    
	/**
	 * @see PersistenceCapable#pcIsTransactional
     */
	public boolean pcIsTransactional() {
        return pcStateManager == null ? false : pcStateManager.isTransactional();
	}

    /**
     * Return whether this instance is in the process of being serialized.
     * @see org.apache.openjpa.enhance.PersistenceCapable#pcSerializing 
     */
    public boolean pcSerializing(){
        return pcStateManager == null ? false : pcStateManager.serializing();
    }	

    /**
	 * @see PersistenceCapable#pcDirty
     */
    public void pcDirty(String fieldName) {
        if (pcStateManager == null) return;
        pcStateManager.dirty(fieldName);
	}
	
	/**
	 * @see org.apache.openjpa.enhance.PersistenceCapable#pcGetStateManager
     */ 
    public StateManager pcGetStateManager() {
        return pcStateManager;
	}
    
	/**
	 * @see org.apache.openjpa.enhance.PersistenceCapable#pcGetVersion
     */ 
	public Object pcGetVersion() {
        // Without a state manager, the raw version field is returned boxed.
        return pcStateManager == null ? new Integer(jpaVersion) : pcStateManager.getVersion();
	}
    
    public synchronized void pcReplaceStateManager(StateManager sm)
    throws SecurityException {
        // An existing state manager decides what replaces it. Only a fresh instance takes sm
        // directly.
        if (pcStateManager != null)
            pcStateManager = pcStateManager.replaceStateManager(sm);
        else
            pcStateManager = sm;
    }
    
	public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier, Object o) {
        // bad call...
        throw new InternalException();
    }
    
    public void pcCopyKeyFieldsToObjectId(Object o) {
        // bad call...
        throw new InternalException();
    }
    
	public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer, Object oid) {
		LongId o = (LongId)oid;
		// Index 5 is jpaId. The oid must be a LongId, otherwise the cast throws
		// ClassCastException.
		consumer.storeLongField(pcInheritedFieldCount + 5,o.getId());
		return;
	}
	
	public void pcCopyKeyFieldsFromObjectId(Object o) {
		// Restores the primary key from a LongId; any other id type throws ClassCastException.
		jpaId = ((LongId)o).getId();
		return;
	}
   
	public Object pcNewObjectIdInstance(Object oid) {
		// oid must be a String key, otherwise the cast throws ClassCastException. The class object
		// is loaded once and cached in messageSecurityClass.
		return new LongId((((messageSecurityClass != null) ? messageSecurityClass : (messageSecurityClass = loadClass("com.elronor.collaboration.MessageSecurity")))), (String)oid);
	}
  
    public Object pcNewObjectIdInstance() {
		return new LongId((((messageSecurityClass != null) ? messageSecurityClass : (messageSecurityClass = loadClass("com.elronor.collaboration.MessageSecurity")))), this.jpaId);
	}
    
    // Every pcGet/pcSet pair follows one rule. With no state manager, the field is read or written
    // directly. When managed, reads first call accessingField so the field can be loaded, and
    // writes go through the state manager with the old and new values so it can track the change.
    private static final String pcGetdigestAlgorithm(MessageSecurity that) {
		if (that.pcStateManager == null) return that.digestAlgorithm;
        int field_index = (pcInheritedFieldCount + 0);
        that.pcStateManager.accessingField(field_index);
        return that.digestAlgorithm;
	 }
    private static final void pcSetdigestAlgorithm(MessageSecurity that, String val) {
		if (that.pcStateManager == null) {that.digestAlgorithm = val;return;}
        that.pcStateManager.settingStringField(that, (pcInheritedFieldCount + 0), that.digestAlgorithm, val, 0);
	 }
    private static final boolean pcGetencryptMessage(MessageSecurity that) {
		if (that.pcStateManager == null) return that.encryptMessage;
        int field_index = (pcInheritedFieldCount + 1);
        that.pcStateManager.accessingField(field_index);
        return that.encryptMessage;
	 }
    private static final void pcSetencryptMessage(MessageSecurity that, boolean val) {
		if (that.pcStateManager == null) {that.encryptMessage = val;return;}
        that.pcStateManager.settingBooleanField(that, (pcInheritedFieldCount + 1), that.encryptMessage, val, 0);
	 }
    private static final String pcGetencryptionAlgorithm(MessageSecurity that) {
		if (that.pcStateManager == null) return that.encryptionAlgorithm;
        int field_index = (pcInheritedFieldCount + 2);
        that.pcStateManager.accessingField(field_index);
        return that.encryptionAlgorithm;
	 }
    private static final void pcSetencryptionAlgorithm(MessageSecurity that, String val) {
		if (that.pcStateManager == null) {that.encryptionAlgorithm = val;return;}
        that.pcStateManager.settingStringField(that, (pcInheritedFieldCount + 2), that.encryptionAlgorithm, val, 0);
	 }
    private static final String pcGetencryptionCertificateId(MessageSecurity that) {
		if (that.pcStateManager == null) return that.encryptionCertificateId;
        int field_index = (pcInheritedFieldCount + 3);
        that.pcStateManager.accessingField(field_index);
        return that.encryptionCertificateId;
	 }
    private static final void pcSetencryptionCertificateId(MessageSecurity that, String val) {
		if (that.pcStateManager == null) {that.encryptionCertificateId = val;return;}
        that.pcStateManager.settingStringField(that, (pcInheritedFieldCount + 3), that.encryptionCertificateId, val, 0);
	 }
    private static final int pcGetencryptionStrength(MessageSecurity that) {
		if (that.pcStateManager == null) return that.encryptionStrength;
        int field_index = (pcInheritedFieldCount + 4);
        that.pcStateManager.accessingField(field_index);
        return that.encryptionStrength;
	 }
    private static final void pcSetencryptionStrength(MessageSecurity that, int val) {
		if (that.pcStateManager == null) {that.encryptionStrength = val;return;}
        that.pcStateManager.settingIntField(that, (pcInheritedFieldCount + 4), that.encryptionStrength, val, 0);
	 }
    private static final long pcGetjpaId(MessageSecurity that) {
		if (that.pcStateManager == null) return that.jpaId;
        int field_index = (pcInheritedFieldCount + 5);
        that.pcStateManager.accessingField(field_index);
        return that.jpaId;
	 }
    private static final void pcSetjpaId(MessageSecurity that, long val) {
		if (that.pcStateManager == null) {that.jpaId = val;return;}
        that.pcStateManager.settingLongField(that, (pcInheritedFieldCount + 5), that.jpaId, val, 0);
	 }
    private static final int pcGetjpaVersion(MessageSecurity that) {
		if (that.pcStateManager == null) return that.jpaVersion;
        int field_index = (pcInheritedFieldCount + 6);
        that.pcStateManager.accessingField(field_index);
        return that.jpaVersion;
	 }
    private static final void pcSetjpaVersion(MessageSecurity that, int val) {
		// On an unmanaged instance, this also records that the version was initialized, which
		// pcIsDetached relies on.
		if (that.pcStateManager == null) {that.jpaVersion = val;that.pcVersionInit = true;return;}
        that.pcStateManager.settingIntField(that, (pcInheritedFieldCount + 6), that.jpaVersion, val, 0);
	 }
    private static final String pcGetpseId(MessageSecurity that) {
		if (that.pcStateManager == null) return that.pseId;
        int field_index = (pcInheritedFieldCount + 7);
        that.pcStateManager.accessingField(field_index);
        return that.pseId;
	 }
    private static final void pcSetpseId(MessageSecurity that, String val) {
		if (that.pcStateManager == null) {that.pseId = val;return;}
        that.pcStateManager.settingStringField(that, (pcInheritedFieldCount + 7), that.pseId, val, 0);
	 }
    private static final boolean pcGetsignMessage(MessageSecurity that) {
		if (that.pcStateManager == null) return that.signMessage;
        int field_index = (pcInheritedFieldCount + 8);
        that.pcStateManager.accessingField(field_index);
        return that.signMessage;
	 }
    private static final void pcSetsignMessage(MessageSecurity that, boolean val) {
		if (that.pcStateManager == null) {that.signMessage = val;return;}
        that.pcStateManager.settingBooleanField(that, (pcInheritedFieldCount + 8), that.signMessage, val, 0);
	 }
    private static final String pcGetsigningCertificateId(MessageSecurity that) {
		if (that.pcStateManager == null) return that.signingCertificateId;
        int field_index = (pcInheritedFieldCount + 9);
        that.pcStateManager.accessingField(field_index);
        return that.signingCertificateId;
	 }
    private static final void pcSetsigningCertificateId(MessageSecurity that, String val) {
		if (that.pcStateManager == null) {that.signingCertificateId = val;return;}
        that.pcStateManager.settingStringField(that, (pcInheritedFieldCount + 9), that.signingCertificateId, val, 0);
	 }
    
	/**
	 * Returns the detached state of this instance.
	 */
    public Object pcGetDetachedState() {
        return pcDetachedState;	
    }

	/**
	 * Sets the detached state of this instance.
	 */
    public void pcSetDetachedState(Object state) {
        pcDetachedState = state;	
	}
	
	/**
	 * Returns whether this instance is detached, or <code>null</code> if that cannot be
	 * determined without a state manager.
	 */
	public Boolean pcIsDetached() {
		if (pcStateManager != null) {
			if (pcStateManager.isDetached()) {
				return Boolean.TRUE;
			}
			return Boolean.FALSE;
		}
		// Without a state manager, any of these counts as detached: a detached state other than
		// the DESERIALIZED marker, a non-zero version, or a version that was explicitly set. Null
		// means the state cannot be decided.
		if (pcGetDetachedState() != null &&
			pcGetDetachedState() != PersistenceCapable.DESERIALIZED) return Boolean.TRUE;
		if (jpaVersion != 0) return Boolean.TRUE;
		// pcVersionInit lets an instance whose version was explicitly set to 0 still count as
		// detached. The jpaVersion check above cannot catch that case.
		if (pcVersionInit) return Boolean.TRUE;
		return null;
	}

	/**
     * Read external simple and array fields into the persistent instance.
     * @see org.apache.openjpa.enhance.PersistenceCapable#pcReadUnmanaged 
     */
    protected void pcReadUnmanaged(ObjectInput in) throws IOException,
         ClassNotFoundException {
        // No unmanaged fields.
    }
    
	/**
	 * Reads the persistent instance from the stream.
	 * @see java.io.Externalizable#readExternal
	 */
    public void readExternal(ObjectInput in) throws IOException,
         ClassNotFoundException {
		// Reads must mirror writeExternal exactly: detached state, then state manager, then the
		// ten fields in index order with the same primitive or object calls. A mismatch shifts
		// every later value in the stream.
		pcReadUnmanaged(in);
		this.pcSetDetachedState(in.readObject()); 
		this.pcReplaceStateManager((StateManager)in.readObject());
		digestAlgorithm = (String)in.readObject();
		encryptMessage = in.readBoolean();
		encryptionAlgorithm = (String)in.readObject();
		encryptionCertificateId = (String)in.readObject();
		encryptionStrength = in.readInt();
		jpaId = in.readLong();
		jpaVersion = in.readInt();
		pseId = (String)in.readObject();
		signMessage = in.readBoolean();
		signingCertificateId = (String)in.readObject();
	}	
	
    /**
     * Write external simple and array fields into the stream.
     * @see org.apache.openjpa.enhance.PersistenceCapable#pcWriteUnmanaged 
     */
    protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
        // No unmanaged fields.
    }

	/**
	 * Write the persistenct instance to the stream.
	 * @see java.io.Externalizable#writeExternal
	 */
    public void writeExternal(ObjectOutput out) throws IOException {
        pcWriteUnmanaged(out);
        // When the state manager writes the detached form itself, nothing more is written here.
        // Without a state manager, the detached state and a null state manager are written first,
        // so readExternal always finds two objects ahead of the field values.
        if (pcStateManager != null) {
            if (pcStateManager.writeDetached(out))
                return;
        } else {
        	out.writeObject(pcGetDetachedState());
        	out.writeObject(null);
        }
		out.writeObject(digestAlgorithm);
		out.writeBoolean(encryptMessage);
		out.writeObject(encryptionAlgorithm);
		out.writeObject(encryptionCertificateId);
		out.writeInt(encryptionStrength);
		out.writeLong(jpaId);
		out.writeInt(jpaVersion);
		out.writeObject(pseId);
		out.writeBoolean(signMessage);
		out.writeObject(signingCertificateId);
	}
    
    // Each field's index is this offset plus its position in pcFieldNames. The offset is 0 here,
    // so index 5 is jpaId and index 6 is jpaVersion. The switch cases, the type and flag arrays,
    // the accessor constants and the external stream order all depend on this same alphabetical
    // order, so adding or renaming a field means updating all of them together.
    private static int pcInheritedFieldCount = 0 ;

    /**
     * The field name array contains the name of persistent fields managed
     * by this class. It does NOT include the field names of persistent superclasses.
     */
    private static String[] pcFieldNames = new String[] {
	"digestAlgorithm",
	"encryptMessage",
	"encryptionAlgorithm",
	"encryptionCertificateId",
	"encryptionStrength",
	"jpaId",
	"jpaVersion",
	"pseId",
	"signMessage",
	"signingCertificateId",
    };
    
    /**
     * The field type array contains the class type of persistent fields managed
     * by this class. It does NOT include the field types of persistent superclasses.
     */
	static Class stringClass;
    // Entries must line up one-to-one with pcFieldNames: position 0 is String for digestAlgorithm,
    // position 4 is int for encryptionStrength, and so on. pcGetManagedFieldCount must equal the
    // length of these arrays.
    private static Class[] pcFieldTypes = new Class[] {
    	(	(stringClass != null) ? stringClass : (stringClass = loadClass("java.lang.String"))),
	boolean.class,
	(	(stringClass != null) ? stringClass : (stringClass = loadClass("java.lang.String"))),
	(	(stringClass != null) ? stringClass : (stringClass = loadClass("java.lang.String"))),
	int.class,
	long.class,
	int.class,
	(	(stringClass != null) ? stringClass : (stringClass = loadClass("java.lang.String"))),
	boolean.class,
	(	(stringClass != null) ? stringClass : (stringClass = loadClass("java.lang.String"))),
    };
    
    /**
     * The flags array contains the enhancement meta data for each persistent fields.
     */
    private static byte[] pcFieldFlags = new byte[] {
	26,
	26,
	26,
	26,
	26,
	26,
	21,
	26,
	26,
	26,
    };
    /**
     * The persistence-capable-superclass value is the Class instance for the persistent-capable
     * superclass of the persistent class; or null if the class is not in a persistence-powered
     * hierarchy or if the direct superclass is not persistence-capable. For JPA entity, it should
     * always be null :-).
     */
    private static Class pcPCSuperclass = null;

    /**
     * Whether the version field has been initialized.
     */
        protected transient boolean pcVersionInit;

    /**
     * The StateManager in charge of this instance if any.
     */
        protected transient StateManager pcStateManager;
	static Class messageSecurityClass;
	private transient Object pcDetachedState;
		    
	static {
		// Register this class's persistence metadata with OpenJPA.
	    PCRegistry.register(
				    (((messageSecurityClass != null) ? messageSecurityClass : (messageSecurityClass = loadClass("com.elronor.collaboration.MessageSecurity")))),
				    pcFieldNames,
				    pcFieldTypes,
				    pcFieldFlags,
				    pcPCSuperclass,
				    "MessageSecurity",
				    new MessageSecurity());
	}
}
