package com.elronor.businessprotocols.oftp2.scx.tsl.xml;

import com.elronor.businessprotocols.oftp2.scx.tsl.TslException;
import com.elronor.businessprotocols.oftp2.scx.tsl.TslParseException;
import com.elronor.businessprotocols.oftp2.scx.tsl.processing.TslManager;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.xml.util.XMLDomDocumentFactory;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.ElementDependent;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;
import org.apache.xml.security.Init;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.signature.XMLSignature;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Trust-service Status List. */
@Entity
@Table(name = "oftpscxTsls")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(
	justification = "these findbugs are in the OpenJPA code, not fixable from our code.",
	value= {"DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL"}
)
public class TrustServiceStatusList extends AbstractPersistableObject implements PersistenceCapable, Externalizable {

	// Fields
	
	@Id @Column(name = "OID") @GeneratedValue
	private long jpaId;
	// Optimistic-lock counter maintained by the persistence layer; pcIsDetached treats any nonzero
	// value as evidence of an earlier load.
	@Version @Column(name = "JdoVersion")
	private int jpaVersion;
	@Column(name = "VersionId")
	private int versionIdentifier;
	@Column(name = "SequenceNum")
	private int sequenceNumber;
	@Column(name = "SchemeName")
	private String schemeName;
	// Stored as epoch milliseconds; getIssueDateTime rebuilds a Calendar from it on every call.
	@Column(name = "IssueDateTime")
	private long issueDateTime;
	// Epoch milliseconds, with 0 as a sentinel meaning NextUpdate had no dateTime child;
	// getNextUpdate maps 0 to null and toString skips formatting in that case.
	@Column(name = "NextUpdate")
	private long nextUpdate;
	@Column(name = "IsSigned")
	private boolean isSigned;
	// Remains false when the list is unsigned, when no certificate can be found in the signature,
	// or when verification throws.
	@Column(name = "IsSignatureVerified")
	private boolean isSignatureVerified;
	// Parsing never fills this; only setSigningCertificateId does.
	@Column(name = "SigningCertId")
	private String signingCertificateId;
	// Not taken from the XML; set only through setUrl.
	@Column(name = "Url")
	private String url;
	// The join column lives in the provider rows, and the order column preserves list order.
	// Persist and remove cascade to providers, and ElementDependent makes providers dropped from
	// the list dependent deletions.
	@JoinColumn(name = "TslOID", nullable = false)
	@OneToMany(cascade = {CascadeType.PERSIST, CascadeType.REMOVE}, fetch = FetchType.LAZY)
	@OrderColumn(name = "Sequence")
	@ElementDependent(true)
	private List<TrustServiceProvider> trustServiceProviders;

	// Transient and absent from pcFieldNames, so it is null on instances loaded from the database
	// or built by the no-arg constructor.
	private transient Document document;
	// Transient Base64 text of the X509Certificate element. It is set only by parseSignature on a
	// signed list, so it is null after reloading.
	private transient String encodedSigningCertificate;
	
	// Constants
	
	/** For logging. */
	private static final Logger logger = Logger.getLogger(TrustServiceStatusList.class);
	/** Trust-service status list attribute &quot;schemeName&quot;. */
	public static final String ATTRIBUTE_SCHEME_NAME = "schemeName";
	
	/**
	 * Construct an instance from the specified input stream.
	 */
	public static TrustServiceStatusList getInstance(InputStream trustServiceStatusListAsXml) throws TslParseException {
		// Any failure, including a TslException from the constructor or a reader error, is logged
		// and rethrown as a TslParseException with the cause attached.
		try {
			return new TrustServiceStatusList(XMLDomDocumentFactory.getInstance().getXmlDocument(trustServiceStatusListAsXml));
		} catch (Exception e) {
			final String errorText = "Unable to construct TSL from input stream";
			logger.error(errorText, e);
			throw new TslParseException(errorText, e);
		}
	}

	/**
	 * Constructs a new trust-service status list for the specified document.
	 * 
	 * 
	 * @param tslDocument trust-service status list document
	 * @throws TslException if document doesn't contain a valid Trust-service Status List
	 */
	public TrustServiceStatusList(Document tslDocument) throws TslException {
		this.document = tslDocument;
		// The list must exist before parse runs, because parseTrustServiceProviders appends to it
		// through pcGettrustServiceProviders. With no StateManager attached, that accessor returns
		// this field directly.
		this.trustServiceProviders = new LinkedList<TrustServiceProvider>();
		parse(tslDocument);
	}

	/**
	 * Gets the persistence identifier.
	 * 
	 * 
	 * @return persistence identifier
	 */
	public long getJpaId() {
		// Every getter reads through a pcGet accessor, so a managed instance lets the StateManager
		// load the field before it is returned.
		return pcGetjpaId(this);
	}

	/**
	 * Gets the persistence version.
	 * 
	 * 
	 * @return persistence version
	 */
	public int getJpaVersion() {
		return pcGetjpaVersion(this);
	}
		
	/**
	 * Gets the <tt>TSLVersionIdentifier</tt> element.
	 * 
	 * 
	 * @return version number
	 */
	public int getVersionIdentifier() {
		return pcGetversionIdentifier(this);
	}
	
	/**
	 * Gets the <tt>TSLSequenceNumber</tt> element.
	 * 
	 * 
	 * @return sequence number
	 */
	public int getSequenceNumber() {
		return pcGetsequenceNumber(this);
	}
	
	/**
	 * Gets the scheme name.
	 * 
	 * 
	 * @return scheme name
	 */
	public String getSchemeName() {
		return pcGetschemeName(this);
	}
	
	/**
	 * Gets the list issue date and time.
	 * 
	 * 
	 * @return issue date and time
	 */
	public Calendar getIssueDateTime() {
		// A new Calendar in the default time zone is created per call, so callers may mutate the
		// result without affecting the stored millisecond value.
		Calendar issueDateTime = Calendar.getInstance();
		issueDateTime.setTimeInMillis(pcGetissueDateTime(this));
		
		return issueDateTime;
	}
	
	/**
	 * Gets the date and time of the next update to the list.
	 * 
	 * 
	 * @return date and time of the next update or <tt>null</tt> if no date is specified
	 * (i.e., optional element is not present)
	 */
	public Calendar getNextUpdate() {
		// Zero is the sentinel written by parseSchemeInformation when the NextUpdate element is
		// empty.
		if (0 == pcGetnextUpdate(this)) {
			return null;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(pcGetnextUpdate(this));
		
		return calendar;
	}

	/**
	 * Determines whether or not list is signed.
	 * 
	 * 
	 * @return <tt>true</tt> if list is signed, otherwise <tt>false</tt>
	 */
	public boolean isSigned() {
		return pcGetisSigned(this);
	}
	
	/**
	 * Determines whether or not the entire list is valid as of now.
	 * 
	 * 
	 * @return <tt>true</tt> if issue date <= now <= issue date + maximum list validity period, otherwise <tt>false</tt>
	 */
	public boolean isValid() {
		// Uses the current time in the default time zone.
		return isValid(Calendar.getInstance());
	}

	/**
	 * Determines whether or not the entire list is valid as of the specified time.
	 * 
	 * 
	 * @param now date and time used to validate list
	 * @return <tt>true</tt> if issue date time <= now <= issue date time + max validity period, otherwise <tt>false</tt>
	 */
	public boolean isValid(Calendar now) {
		Calendar issueDateTime = getIssueDateTime();
		// The clone is needed because add mutates in place; without it, issueDateTime would also
		// move and the lower bound would be lost.
		Calendar maxIssueDateTime = (Calendar) issueDateTime.clone();
		// Adds TslManager's validity period in days, rolling over months and years. For example,
		// an issue time of 1 March 10:00 with a 30-day period gives an upper bound of 31 March
		// 10:00.
		maxIssueDateTime.add(Calendar.DAY_OF_YEAR, TslManager.getValidityPeriod());

		// compareTo compares instants, so time zones do not matter. Both bounds are inclusive: a
		// now equal to the issue time or to the upper bound counts as valid, and anything earlier
		// or later does not.
		return 0 <= now.compareTo(issueDateTime) && now.compareTo(maxIssueDateTime) <= 0;
	}

	/**
	 * Determines whether or not the signature is verified
	 * 
	 *
	 * @return <tt>true</tt> if signature is verified, otherwise <tt>false</tt>
	 */
	public boolean isSignatureVerified() {
		return pcGetisSignatureVerified(this);
	}
	
	/**
	 * Gets the identifier of the certificate used to verify the signature.
	 * 
	 * 
	 * @return certificate identifier
	 */
	public String getSigningCertificateId() {
		return pcGetsigningCertificateId(this);
	}
	
	/**
	 * Sets the identifier of the certificate used to verify the signature.
	 * 
	 * 
	 * @param certificateId certificate identifier
	 */
	public void setSigningCertificateId(String certificateId) {
		// Goes through pcSet so a managed instance records the change for the next flush.
		pcSetsigningCertificateId(this, certificateId);
	}

	/**
	 * Gets the BASE64-encoded signing certificate.
	 * 
	 * 
	 * @return signing certificate
	 */
	public String getEncodedSigningCertificate() {
		return encodedSigningCertificate;
	}
	
	/**
	 * Sets the URL where the next version of this document is located
	 * 
	 * 
	 * @param url URL
	 */
	public void setUrl(String url) {
		pcSeturl(this, url);
	}
	
	/**
	 * Gets the URL where the next version of this document is located
	 * 
	 * 
	 * @return URL
	 */
	public String getUrl() {
		return pcGeturl(this);
	}

	/**
	 * Gets a list of the trust-service providers.
	 * 
	 * 
	 * @return list of trust-service providers
	 */
	public List<TrustServiceProvider> getTrustServiceProviders() {
		// Read-only view over the live backing list, so later changes to that list show through.
		// On a managed instance, the access may trigger the lazy load.
		return Collections.unmodifiableList(pcGettrustServiceProviders(this));
	}
	
	/**
	 * Gets the XML document used to construct this trust-service status list.
	 * 
	 * 
	 * @return document used to construct this trust-service status list
	 */
	public Document getDocument() {
		return document;
	}
	
	@Override
	public String toString() {
		// Prints both the raw milliseconds and a formatted date. The nextUpdate date is formatted
		// only when the value is nonzero, because getNextUpdate returns null for 0 and calling
		// getTime on it would fail.
		return
			"TrustServiceStatusList{" +
			"versionIdentifier=" + pcGetversionIdentifier(this) +
			", sequenceNumber=" + pcGetsequenceNumber(this) +
			", schemeName='" + pcGetschemeName(this) + '\'' +
			", issueDateTime=" + pcGetissueDateTime(this) + "(" + getIssueDateTime().getTime() +")" +
			", nextUpdate=" + pcGetnextUpdate(this) + ((pcGetnextUpdate(this) == 0) ? "" : '(' + getNextUpdate().getTime().toString() + ')')  +
			", isSigned=" + pcGetisSigned(this) +
			", isSignatureVerified=" + pcGetisSignatureVerified(this) +
			", signingCertificateId='" + pcGetsigningCertificateId(this) + '\'' +
			", url='" + pcGeturl(this) + '\'' +
			", " + pcGettrustServiceProviders(this).size() + " providers}";
	}
	
	/**
	 * Get an extended events content object with all of the
	 * details of this object.
	 */
	public ExtendedEventContent getExtendedEventContent() {
		// add returns the content object, which allows the chained calls below. NextUpdate and URL
		// entries are added only when a value exists, while signing flags are added as the strings
		// true or false.
		ExtendedEventContent eev = new ExtendedEventContent("TSL");
		eev.add("SchemeName", pcGetschemeName(this))
			.add("VersionIdentifier", Integer.valueOf(pcGetversionIdentifier(this)))
			.add("SequenceNumber", Integer.valueOf(pcGetsequenceNumber(this)))
			.add("IssueDateTime", getIssueDateTime().getTime().toString());
		// Each getNextUpdate call builds a fresh Calendar from the stored milliseconds; the null
		// check is the 0 sentinel test.
		if (getNextUpdate() != null) {
			eev.add("NextUpdate", getNextUpdate().getTime().toString());
		}
		eev.add("IsSigned", String.valueOf(pcGetisSigned(this)))
			.add("IsSignatureVerified", String.valueOf(pcGetisSignatureVerified(this)));
		if (null != pcGeturl(this)) {
			eev.add("URL", pcGeturl(this));
		}
		return eev;
	}
	
	/**
	 * Parse the Trust-service Status List.
	 * 
	 * 
	 * @param tslDocument trust-service status list document
	 * @throws TslParseException exception if document doesn't parse
	 */
	private void parse(Document tslDocument) throws TslParseException {
		// The order matters because parseSignature's log messages use schemeName, which is set
		// only once scheme information has been read. SchemeInformation is required, while the
		// provider list and the Signature element are passed on as possibly null.
		final Element root = tslDocument.getDocumentElement();
		// getNodeName returns the qualified name, so only an unprefixed TrustServiceStatusList
		// root passes this check.
		if (!"TrustServiceStatusList".equals(root.getNodeName())) {
			final String errorText = "Expected root element <TrustServiceStatusList> but got element <" + root.getNodeName() + '>';
			logger.error(errorText);
			throw new TslParseException(errorText);
		}
		parseSchemeInformation(Util.getRequiredElement(root, "SchemeInformation"));
		parseTrustServiceProviders(Util.getOptionalElement(root, "TrustServiceProviderList"));
		parseSignature(Util.getOptionalElement(root, "Signature"));
	}
	
	/**
	 * Parses the <tt>SchemeInformation</tt> element.
	 * 
	 * 
	 * @param schemeInformationElement <tt>SchemeInformation</tt> element
	 * @throws TslParseException exception if anything required is missing
	 */
	private void parseSchemeInformation(Element schemeInformationElement) throws TslParseException {
		// Version, sequence number, scheme name and issue time come from mandatory child elements,
		// as documented for this method. Values are written through pcSet so a managed instance
		// tracks them.
		pcSetversionIdentifier(this, Util.getInteger(Util.getRequiredElement(schemeInformationElement, "TSLVersionIdentifier")));
		pcSetsequenceNumber(this, Util.getInteger(Util.getRequiredElement(schemeInformationElement, "TSLSequenceNumber")));
		pcSetschemeName(this, Util.getName(Util.getRequiredElement(schemeInformationElement, "SchemeName")));
		pcSetissueDateTime(this, Util.getDateTime(
			Util.getRequiredElement(schemeInformationElement, "ListIssueDateTime")).getTimeInMillis());
		
		// Get next update date and time element, which may be empty
		Element nextUpdateElement = Util.getRequiredElement(schemeInformationElement, "NextUpdate");
		// The NextUpdate element itself is required but may be empty; only its dateTime child
		// carries the value, and its absence leaves 0.
		nextUpdateElement = Util.getOptionalElement(nextUpdateElement, "dateTime");
		pcSetnextUpdate(this, (null == nextUpdateElement) ? 0 : Util.getDateTime(nextUpdateElement).getTimeInMillis());
		
		// The guard avoids building the message when debug is off. The inner 0 test avoids calling
		// getNextUpdate when it would return null.
		if (logger.isDebugEnabled()) {
			logger.debug(
				"Parsed scheme information: versionIdentifier=" + pcGetversionIdentifier(this) +
				", sequenceNumber=" + pcGetsequenceNumber(this) +
				", schemeName=" + pcGetschemeName(this) +
				", issueDateTime=" + pcGetissueDateTime(this) + "(" + getIssueDateTime().getTime() + ")" +
				", nextUpdate=" + pcGetnextUpdate(this) + ((pcGetnextUpdate(this) == 0) ? "" : "(" + getNextUpdate().getTime() + ")") );
		}
	}

	/**
	 * Parse the <tt>TrustServiceProviderList</tt> element.
	 * 
	 * 
	 * @param element DOM element
	 * @throws TslParseException if unable to parse element
	 */
	private void parseTrustServiceProviders(Element element) throws TslParseException {
		// A list without TrustServiceProviderList keeps an empty provider list rather than
		// failing.
		if (null == element) {
			return;
		}
		// Initializes the Apache XML Security library before any TrustServiceProvider is built
		// from the DOM.
		Init.init();
		// getElementsByTagName matches every descendant with this qualified name in document
		// order, not only direct children.
		final NodeList nodes = element.getElementsByTagName("TrustServiceProvider");
		for (int i = 0; i < nodes.getLength(); ++i) {
			// Providers are appended in document order, and the order column persists that order.
			pcGettrustServiceProviders(this).add(
				new TrustServiceProvider((Element)nodes.item(i)));
		}
		if (logger.isDebugEnabled()) {
			logger.debug(
				"Parsed " + pcGettrustServiceProviders(this).size() + " <" + "TrustServiceProvider" +
				"> elements");
		}
	}
	
	/**
	 * Verifies the signature for the Trust-service Status List.
	 * 
	 * 
	 * @param signatureElement <tt>Signature</tt> element
	 * @throws TslParseException exception if a signed document lacks the signing certificate
	 */
	private void parseSignature(Element signatureElement) throws TslParseException {
		// Signedness depends only on whether a Signature element is present, not on whether
		// verification succeeds.
		pcSetisSigned(this, signatureElement != null);
		if (!pcGetisSigned(this)) {
			return;
		}
		 
		// Walks Signature, then KeyInfo, X509Data and X509Certificate, all required. A Signature
		// lacking the embedded certificate therefore fails parsing, as the javadoc states, before
		// any verification is attempted.
		Element element = signatureElement;
		element = Util.getRequiredElement(element, "KeyInfo");
		element = Util.getRequiredElement(element, "X509Data");
		element = Util.getRequiredElement(element, "X509Certificate");
		encodedSigningCertificate = Util.getText(element);
		// Reset to false first, so every early exit below and any exception leave the list marked
		// unverified.
		pcSetisSignatureVerified(this, false);
		try {
			// Builds the signature model from the existing element with an empty base URI.
			final XMLSignature signature = new XMLSignature(signatureElement, "");
			final KeyInfo ki = signature.getKeyInfo();
			if (ki != null) {
				final X509Certificate cert = ki.getX509Certificate();
				if (cert != null) {
					// The verdict is whether the signature value checks against the certificate
					// taken from the signature's own KeyInfo.
					pcSetisSignatureVerified(this, signature.checkSignatureValue(cert));
					if (logger.isDebugEnabled()) {
						logger.debug("Signature verification " +
								(pcGetisSignatureVerified(this) ? "succeeded" : "failed") +
								" for TSL " + pcGetschemeName(this));
					}
				} else {
					logger.warn("Unable to verify signature for TSL " + pcGetschemeName(this) + ": no X.509 certificate in TSL signature");
				}
			} else {
				logger.warn("Unable to verify signature for TSL " + pcGetschemeName(this) + ": no key info in TSL signature");
			}
		} catch (Exception e) {
			// Verification errors are logged and swallowed, so the constructor still succeeds with
			// isSignatureVerified false.
			logger.error("Unable to verify Trust-service Status List signature", e);
		}
	}

// Cached Class objects, filled lazily through class$ on first use.
static Class stringClass;
static Class listClass;
static Class trustServiceStatusListClass;
// Set whenever jpaVersion is assigned through the unmanaged path or replaced by the StateManager;
// pcIsDetached reads it.
protected transient boolean pcVersionInit;
// Tells OpenJPA which PersistenceCapable contract version these methods follow.
public int pcGetEnhancementContractVersion() { return 2; }
// Needed by OpenJPA and by Externalizable. It leaves the provider list, document and encoded
// certificate null, unlike the parsing constructor.
public TrustServiceStatusList () { }
// Holds detached state for pcGetDetachedState; it is also read back and written in the serialized
// form.
private transient Object pcDetachedState;
// Null while the instance is unmanaged; every accessor and status query checks it first.
protected transient StateManager pcStateManager;
// Not assigned here, so it holds its default 0 and an absolute field index equals the local index
// used in every switch.
private static int pcInheritedFieldCount;
// Names are in alphabetical order, and their positions define the field indexes: for example,
// jpaId is 3, jpaVersion is 4 and trustServiceProviders is 9.
private static String[] pcFieldNames = { "isSignatureVerified", "isSigned", "issueDateTime", "jpaId", "jpaVersion", "nextUpdate", "schemeName", "sequenceNumber", "signingCertificateId", "trustServiceProviders", "url", "versionIdentifier" };
// Types are listed parallel to pcFieldNames and filled in by the static initializer before
// registration.
private static Class[] pcFieldTypes;
// Per-field flags, parallel to pcFieldNames, handed unchanged to PCRegistry.register.
private static byte[] pcFieldFlags = { 26, 26, 26, 26, 21, 26, 26, 26, 26, 5, 26, 26 };
// Left null, so the registry sees no persistent superclass.
private static Class pcPCSuperclass;
// Turns a ClassNotFoundException into a NoClassDefFoundError carrying the same message.
static Class class$(String className) { try { return Class.forName(className); }catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage());} }
// Resets all twelve managed fields to Java defaults; the transient document and encoded
// certificate are not touched.
protected void pcClearFields() { isSignatureVerified = false;
isSigned = false;
issueDateTime = 0L;
jpaId = 0L;
jpaVersion = 0;
nextUpdate = 0L;
schemeName = null;
sequenceNumber = 0;
signingCertificateId = null;
trustServiceProviders = null;
url = null;
versionIdentifier = 0; }
// When clear is true all managed fields are reset before the key is copied from the object id in
// oid.
public PersistenceCapable pcNewInstance (StateManager sm, Object oid, boolean clear) { TrustServiceStatusList result = new TrustServiceStatusList();
if (clear) result.pcClearFields();
result.pcStateManager = sm;
// The key is written straight into jpaId from the LongId after the StateManager is attached.
result.pcCopyKeyFieldsFromObjectId(oid);
return (PersistenceCapable)result ; }
// Same as the variant above but without an object id, so jpaId stays 0.
public PersistenceCapable pcNewInstance (StateManager sm, boolean clear) { TrustServiceStatusList result = new TrustServiceStatusList();
if (clear) result.pcClearFields();
result.pcStateManager = sm;
return (PersistenceCapable)result ; }
// Must match the length of pcFieldNames and the number of switch cases below.
protected static int pcGetManagedFieldCount () { return 12; }
// Pulls a value from the StateManager into one field. A negative local index would denote an
// inherited field, of which this class has none.
public void pcReplaceField (int index) { int i = index - pcInheritedFieldCount;
if (i < 0) throw new IllegalArgumentException ();
switch (i) { case 0:
this.isSignatureVerified = this.pcStateManager.replaceBooleanField ((PersistenceCapable) this, index);return;
case 1:
this.isSigned = this.pcStateManager.replaceBooleanField ((PersistenceCapable) this, index);return;
case 2:
this.issueDateTime = this.pcStateManager.replaceLongField ((PersistenceCapable) this, index);return;
case 3:
this.jpaId = this.pcStateManager.replaceLongField ((PersistenceCapable) this, index);return;
case 4:
// The version case also sets pcVersionInit, which pcIsDetached relies on.
this.jpaVersion = this.pcStateManager.replaceIntField ((PersistenceCapable) this, index);this.pcVersionInit = true;return;
case 5:
this.nextUpdate = this.pcStateManager.replaceLongField ((PersistenceCapable) this, index);return;
case 6:
this.schemeName = this.pcStateManager.replaceStringField ((PersistenceCapable) this, index);return;
case 7:
this.sequenceNumber = this.pcStateManager.replaceIntField ((PersistenceCapable) this, index);return;
case 8:
this.signingCertificateId = this.pcStateManager.replaceStringField ((PersistenceCapable) this, index);return;
case 9:
this.trustServiceProviders = ((List) this.pcStateManager.replaceObjectField ((PersistenceCapable) this, index));return;
case 10:
this.url = this.pcStateManager.replaceStringField ((PersistenceCapable) this, index);return;
case 11:
this.versionIdentifier = this.pcStateManager.replaceIntField ((PersistenceCapable) this, index);return;
}
// Indexes above 11 fall through the switch and are rejected.
throw new IllegalArgumentException (); }
public void pcReplaceFields (int[] fields) { for (int i = 0; i < fields.length; i++) pcReplaceField(fields[i]); }
// Pushes the current value of one field to the StateManager, using the same index order as
// pcReplaceField.
public void pcProvideField (int index) { int i = index - pcInheritedFieldCount;
if (i < 0) throw new IllegalArgumentException ();
switch (i) { case 0:
this.pcStateManager.providedBooleanField ((PersistenceCapable) this, index, this.isSignatureVerified);return;
case 1:
this.pcStateManager.providedBooleanField ((PersistenceCapable) this, index, this.isSigned);return;
case 2:
this.pcStateManager.providedLongField ((PersistenceCapable) this, index, this.issueDateTime);return;
case 3:
this.pcStateManager.providedLongField ((PersistenceCapable) this, index, this.jpaId);return;
case 4:
this.pcStateManager.providedIntField ((PersistenceCapable) this, index, this.jpaVersion);return;
case 5:
this.pcStateManager.providedLongField ((PersistenceCapable) this, index, this.nextUpdate);return;
case 6:
this.pcStateManager.providedStringField ((PersistenceCapable) this, index, this.schemeName);return;
case 7:
this.pcStateManager.providedIntField ((PersistenceCapable) this, index, this.sequenceNumber);return;
case 8:
this.pcStateManager.providedStringField ((PersistenceCapable) this, index, this.signingCertificateId);return;
case 9:
this.pcStateManager.providedObjectField ((PersistenceCapable) this, index, this.trustServiceProviders);return;
case 10:
this.pcStateManager.providedStringField ((PersistenceCapable) this, index, this.url);return;
case 11:
this.pcStateManager.providedIntField ((PersistenceCapable) this, index, this.versionIdentifier);return;
}
throw new IllegalArgumentException (); }
public void pcProvideFields (int[] fields) { for (int i = 0; i < fields.length; i++) pcProvideField(fields[i]); }
// Copies raw field values from another instance of this class without going through any
// StateManager callbacks.
protected void pcCopyField (TrustServiceStatusList source, int fieldIndex) { int i = fieldIndex - pcInheritedFieldCount;
if (i < 0) throw new IllegalArgumentException ();
switch (i) { case 0:
this.isSignatureVerified = source.isSignatureVerified;return;
case 1:
this.isSigned = source.isSigned;return;
case 2:
this.issueDateTime = source.issueDateTime;return;
case 3:
this.jpaId = source.jpaId;return;
case 4:
this.jpaVersion = source.jpaVersion;return;
case 5:
this.nextUpdate = source.nextUpdate;return;
case 6:
this.schemeName = source.schemeName;return;
case 7:
this.sequenceNumber = source.sequenceNumber;return;
case 8:
this.signingCertificateId = source.signingCertificateId;return;
case 9:
// Only the reference is copied, so both instances then share the same provider list.
this.trustServiceProviders = source.trustServiceProviders;return;
case 10:
this.url = source.url;return;
case 11:
this.versionIdentifier = source.versionIdentifier;return;
}
throw new IllegalArgumentException (); }
public void pcCopyFields (Object other, int[] fieldIndices) { TrustServiceStatusList source = (TrustServiceStatusList) other;
// Copying is allowed only between instances managed by the same non-null StateManager.
if (source.pcStateManager != this.pcStateManager) throw new IllegalArgumentException ();
if (this.pcStateManager == null) throw new IllegalStateException ();
for (int i = 0; i < fieldIndices.length; i++) pcCopyField(source, fieldIndices[i]); }
// This and the status queries below return null or false when no StateManager is attached, and
// otherwise delegate to it.
public Object pcGetGenericContext () { if (this.pcStateManager == null) return null;
return this.pcStateManager.getGenericContext (); }
public Object pcFetchObjectId () { if (this.pcStateManager == null) return null;
return this.pcStateManager.fetchObjectId (); }
public boolean pcIsDeleted () { if (this.pcStateManager == null) return false;
return this.pcStateManager.isDeleted (); }
public boolean pcIsDirty () { if (this.pcStateManager == null) return false;
StateManager sm = this.pcStateManager;
// A dirty check is run on the StateManager before its dirty flag is read.
RedefinitionHelper.dirtyCheck (sm);
return sm.isDirty (); }
public boolean pcIsNew () { if (this.pcStateManager == null) return false;
return this.pcStateManager.isNew (); }
public boolean pcIsPersistent () { if (this.pcStateManager == null) return false;
return this.pcStateManager.isPersistent (); }
public boolean pcIsTransactional () { if (this.pcStateManager == null) return false;
return this.pcStateManager.isTransactional (); }
public boolean pcSerializing () { if (this.pcStateManager == null) return false;
return this.pcStateManager.serializing (); }
// Marking a field dirty is a no-op when unmanaged.
public void pcDirty (String fieldName) { if (this.pcStateManager == null) return ;
this.pcStateManager.dirty (fieldName); }
public StateManager pcGetStateManager () { return this.pcStateManager; }
// Unmanaged instances report their version as a boxed copy of the raw jpaVersion field.
public Object pcGetVersion () { if (this.pcStateManager == null) return new Integer (this.jpaVersion);
return this.pcStateManager.getVersion (); }
// When a StateManager is already attached, it decides what replaces it; otherwise the given one is
// stored directly. The method is synchronized so concurrent replacements do not interleave.
public synchronized void pcReplaceStateManager (StateManager sm) throws SecurityException { if (this.pcStateManager != null) this.pcStateManager = this.pcStateManager.replaceStateManager (sm);
else { this.pcStateManager = sm;
 }
 }
// The identity is a LongId built from jpaId; copying key fields into an object id is not supported
// and always throws.
public void pcCopyKeyFieldsToObjectId (FieldSupplier fs, Object oid) { throw new InternalException (); }
public void pcCopyKeyFieldsToObjectId (Object oid) { throw new InternalException (); }
public void pcCopyKeyFieldsFromObjectId (FieldConsumer fc, Object oid) { LongId o = (LongId) oid;
// Index 3 is jpaId, so the consumer receives the LongId's value as that field.
fc.storeLongField (3 + pcInheritedFieldCount, o.getId ()); }
public void pcCopyKeyFieldsFromObjectId (Object oid) { LongId o = (LongId) oid;
this.jpaId = o.getId (); }
// Treats the argument as the String form of the key, paired with this class.
public Object pcNewObjectIdInstance (Object oid) { return new LongId (trustServiceStatusListClass != null ? trustServiceStatusListClass : (trustServiceStatusListClass = class$ ("com.elronor.businessprotocols.oftp2.scx.tsl.xml.TrustServiceStatusList")), (String) oid); }
public Object pcNewObjectIdInstance () { return new LongId (trustServiceStatusListClass != null ? trustServiceStatusListClass : (trustServiceStatusListClass = class$ ("com.elronor.businessprotocols.oftp2.scx.tsl.xml.TrustServiceStatusList")), this.jpaId); }
// Accessor pattern shared by all getters: unmanaged instances read the field directly, while
// managed ones first call accessingField with the field index so the StateManager can load it.
private static final boolean pcGetisSignatureVerified (TrustServiceStatusList instance) { if (instance.pcStateManager == null) return instance.isSignatureVerified;
int i = pcInheritedFieldCount + 0;
instance.pcStateManager.accessingField (i);
return instance.isSignatureVerified; }
// Setter pattern shared by all setters: unmanaged instances assign the field directly, while
// managed ones only pass the old and new values to the StateManager, which handles storing the
// value.
private static final void pcSetisSignatureVerified (TrustServiceStatusList instance, boolean val) { if (instance.pcStateManager == null) { instance.isSignatureVerified = val;
return; }
 instance.pcStateManager.settingBooleanField ((PersistenceCapable) instance, pcInheritedFieldCount + 0, instance.isSignatureVerified, val, 0); }
private static final boolean pcGetisSigned (TrustServiceStatusList instance) { if (instance.pcStateManager == null) return instance.isSigned;
int i = pcInheritedFieldCount + 1;
instance.pcStateManager.accessingField (i);
return instance.isSigned; }
private static final void pcSetisSigned (TrustServiceStatusList instance, boolean val) { if (instance.pcStateManager == null) { instance.isSigned = val;
return; }
 instance.pcStateManager.settingBooleanField ((PersistenceCapable) instance, pcInheritedFieldCount + 1, instance.isSigned, val, 0); }
private static final long pcGetissueDateTime (TrustServiceStatusList instance) { if (instance.pcStateManager == null) return instance.issueDateTime;
int i = pcInheritedFieldCount + 2;
instance.pcStateManager.accessingField (i);
return instance.issueDateTime; }
private static final void pcSetissueDateTime (TrustServiceStatusList instance, long val) { if (instance.pcStateManager == null) { instance.issueDateTime = val;
return; }
 instance.pcStateManager.settingLongField ((PersistenceCapable) instance, pcInheritedFieldCount + 2, instance.issueDateTime, val, 0); }
private static final long pcGetjpaId (TrustServiceStatusList instance) { if (instance.pcStateManager == null) return instance.jpaId;
int i = pcInheritedFieldCount + 3;
instance.pcStateManager.accessingField (i);
return instance.jpaId; }
private static final void pcSetjpaId (TrustServiceStatusList instance, long val) { if (instance.pcStateManager == null) { instance.jpaId = val;
return; }
 instance.pcStateManager.settingLongField ((PersistenceCapable) instance, pcInheritedFieldCount + 3, instance.jpaId, val, 0); }
private static final int pcGetjpaVersion (TrustServiceStatusList instance) { if (instance.pcStateManager == null) return instance.jpaVersion;
int i = pcInheritedFieldCount + 4;
instance.pcStateManager.accessingField (i);
return instance.jpaVersion; }
// Only the unmanaged path sets pcVersionInit here; the managed path leaves that to pcReplaceField.
private static final void pcSetjpaVersion (TrustServiceStatusList instance, int val) { if (instance.pcStateManager == null) { instance.jpaVersion = val;
instance.pcVersionInit = true;
return; }
 instance.pcStateManager.settingIntField ((PersistenceCapable) instance, pcInheritedFieldCount + 4, instance.jpaVersion, val, 0); }
private static final long pcGetnextUpdate (TrustServiceStatusList instance) { if (instance.pcStateManager == null) return instance.nextUpdate;
int i = pcInheritedFieldCount + 5;
instance.pcStateManager.accessingField (i);
return instance.nextUpdate; }
private static final void pcSetnextUpdate (TrustServiceStatusList instance, long val) { if (instance.pcStateManager == null) { instance.nextUpdate = val;
return; }
 instance.pcStateManager.settingLongField ((PersistenceCapable) instance, pcInheritedFieldCount + 5, instance.nextUpdate, val, 0); }
private static final String pcGetschemeName (TrustServiceStatusList instance) { if (instance.pcStateManager == null) return instance.schemeName;
int i = pcInheritedFieldCount + 6;
instance.pcStateManager.accessingField (i);
return instance.schemeName; }
private static final void pcSetschemeName (TrustServiceStatusList instance, String val) { if (instance.pcStateManager == null) { instance.schemeName = val;
return; }
 instance.pcStateManager.settingStringField ((PersistenceCapable) instance, pcInheritedFieldCount + 6, instance.schemeName, val, 0); }
private static final int pcGetsequenceNumber (TrustServiceStatusList instance) { if (instance.pcStateManager == null) return instance.sequenceNumber;
int i = pcInheritedFieldCount + 7;
instance.pcStateManager.accessingField (i);
return instance.sequenceNumber; }
private static final void pcSetsequenceNumber (TrustServiceStatusList instance, int val) { if (instance.pcStateManager == null) { instance.sequenceNumber = val;
return; }
 instance.pcStateManager.settingIntField ((PersistenceCapable) instance, pcInheritedFieldCount + 7, instance.sequenceNumber, val, 0); }
private static final String pcGetsigningCertificateId (TrustServiceStatusList instance) { if (instance.pcStateManager == null) return instance.signingCertificateId;
int i = pcInheritedFieldCount + 8;
instance.pcStateManager.accessingField (i);
return instance.signingCertificateId; }
private static final void pcSetsigningCertificateId (TrustServiceStatusList instance, String val) { if (instance.pcStateManager == null) { instance.signingCertificateId = val;
return; }
 instance.pcStateManager.settingStringField ((PersistenceCapable) instance, pcInheritedFieldCount + 8, instance.signingCertificateId, val, 0); }
// Returns the raw list, which getTrustServiceProviders wraps and parseTrustServiceProviders
// appends to.
private static final List pcGettrustServiceProviders (TrustServiceStatusList instance) { if (instance.pcStateManager == null) return instance.trustServiceProviders;
int i = pcInheritedFieldCount + 9;
instance.pcStateManager.accessingField (i);
return instance.trustServiceProviders; }
private static final void pcSettrustServiceProviders (TrustServiceStatusList instance, List val) { if (instance.pcStateManager == null) { instance.trustServiceProviders = val;
return; }
 instance.pcStateManager.settingObjectField ((PersistenceCapable) instance, pcInheritedFieldCount + 9, instance.trustServiceProviders, val, 0); }
private static final String pcGeturl (TrustServiceStatusList instance) { if (instance.pcStateManager == null) return instance.url;
int i = pcInheritedFieldCount + 10;
instance.pcStateManager.accessingField (i);
return instance.url; }
private static final void pcSeturl (TrustServiceStatusList instance, String val) { if (instance.pcStateManager == null) { instance.url = val;
return; }
 instance.pcStateManager.settingStringField ((PersistenceCapable) instance, pcInheritedFieldCount + 10, instance.url, val, 0); }
private static final int pcGetversionIdentifier (TrustServiceStatusList instance) { if (instance.pcStateManager == null) return instance.versionIdentifier;
int i = pcInheritedFieldCount + 11;
instance.pcStateManager.accessingField (i);
return instance.versionIdentifier; }
private static final void pcSetversionIdentifier (TrustServiceStatusList instance, int val) { if (instance.pcStateManager == null) { instance.versionIdentifier = val;
return; }
 instance.pcStateManager.settingIntField ((PersistenceCapable) instance, pcInheritedFieldCount + 11, instance.versionIdentifier, val, 0); }
// A managed instance asks its StateManager. An unmanaged one counts as detached if it has real
// detached state, other than the DESERIALIZED marker, a nonzero version, or an initialized
// version. A freshly parsed list has none of these and yields null, meaning undetermined.
public Boolean pcIsDetached () { if (this.pcStateManager != null) { if (this.pcStateManager.isDetached ()) return Boolean.TRUE;
return Boolean.FALSE; }
 if ((this.pcGetDetachedState () != null) && (this.pcGetDetachedState () != PersistenceCapable.DESERIALIZED)) return Boolean.TRUE;
if (this.jpaVersion != 0) return Boolean.TRUE;
if (this.pcVersionInit == true) return Boolean.TRUE;
return null; }
public Object pcGetDetachedState () { return this.pcDetachedState; }
// Stores the state returned by pcGetDetachedState; readExternal restores it first.
public void pcSetDetachedState (Object state) { this.pcDetachedState = state; }
static { pcFieldTypes = new Class[] { Boolean.TYPE, Boolean.TYPE, Long.TYPE, Long.TYPE, Integer.TYPE, Long.TYPE, stringClass != null ? stringClass : (stringClass = class$ ("java.lang.String")), Integer.TYPE, stringClass != null ? stringClass : (stringClass = class$ ("java.lang.String")), listClass != null ? listClass : (listClass = class$ ("java.util.List")), stringClass != null ? stringClass : (stringClass = class$ ("java.lang.String")), Integer.TYPE }; PCRegistry.register (trustServiceStatusListClass != null ? trustServiceStatusListClass : (trustServiceStatusListClass = class$ ("com.elronor.businessprotocols.oftp2.scx.tsl.xml.TrustServiceStatusList")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "TrustServiceStatusList", new TrustServiceStatusList ()); }
// Reads in exactly the order writeExternal writes: detached state, StateManager, then the fields
// by index, with strings and the list as objects. After the list is read, the StateManager is
// asked to re-proxy field 9. Transient fields are not restored.
public void readExternal (ObjectInput in) throws IOException, ClassNotFoundException { pcReadUnmanaged(in);
 this.pcSetDetachedState(in.readObject()); this.pcReplaceStateManager((StateManager)in.readObject()); this.isSignatureVerified = in.readBoolean(); this.isSigned = in.readBoolean(); this.issueDateTime = in.readLong(); this.jpaId = in.readLong(); this.jpaVersion = in.readInt(); this.nextUpdate = in.readLong(); this.schemeName = (String)in.readObject(); this.sequenceNumber = in.readInt(); this.signingCertificateId = (String)in.readObject(); this.trustServiceProviders = (List)in.readObject(); if (this.pcStateManager != null) { this.pcStateManager.proxyDetachedDeserialized(9); } this.url = (String)in.readObject(); this.versionIdentifier = in.readInt(); }
// Hook for unmanaged state; it reads nothing, matching pcWriteUnmanaged.
protected void pcReadUnmanaged (ObjectInput in) throws IOException, ClassNotFoundException { }
// If an attached StateManager's writeDetached returns true, nothing else is written. When
// unmanaged, the detached state and a null placeholder are written, so readExternal's two leading
// readObject calls line up. The fields then follow in index order, with null strings or lists
// written as null objects.
public void writeExternal (ObjectOutput out) throws IOException { pcWriteUnmanaged(out);
 if (this.pcStateManager != null) { if (this.pcStateManager.writeDetached(out)) {return;} } else{ out.writeObject(this.pcGetDetachedState()); out.writeObject(null); }  out.writeBoolean(this.isSignatureVerified); out.writeBoolean(this.isSigned); out.writeLong(this.issueDateTime); out.writeLong(this.jpaId); out.writeInt(this.jpaVersion); out.writeLong(this.nextUpdate); if (this.schemeName != null) { out.writeObject(this.schemeName); } else { out.writeObject(null); } out.writeInt(this.sequenceNumber); if (this.signingCertificateId != null) { out.writeObject(this.signingCertificateId); } else { out.writeObject(null); } if (this.trustServiceProviders != null) { out.writeObject(this.trustServiceProviders); } else { out.writeObject(null); } if (this.url != null) { out.writeObject(this.url); } else { out.writeObject(null); } out.writeInt(this.versionIdentifier); }
// Hook for unmanaged state; it writes nothing, matching pcReadUnmanaged.
protected void pcWriteUnmanaged (ObjectOutput out) throws IOException { }
}
