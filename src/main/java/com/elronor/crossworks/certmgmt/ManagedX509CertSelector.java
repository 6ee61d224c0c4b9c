/*
 * Selects managed X.509 certificates by combining many optional criteria, and carries sort, paging
 * and result-size settings alongside them. match first requires a ManagedX509Certificate and tests
 * its id, friendly name, usage and self-signed flag. It then unwraps the X.509 certificate for the
 * date windows, the subject and issuer name filters, and the type, key usage, extension and state
 * lists, and finally hands that certificate to the superclass match; a failing check or a
 * CertificateManagementException yields false. Criteria of this class left null, blank or empty
 * don't filter. Name and friendly-name values use a wildcard syntax: unescaped * and ? turn into a
 * case-insensitive regex built by makeWildcardExpression, while values without them are unescaped
 * by stripFieldOfWildCards and compared case-insensitively.
 */
package com.elronor.crossworks.certmgmt;

import com.elronor.crossworks.asn1.ObjectID;
import com.elronor.crossworks.certmgmt.certificatefilters.CertificateFilterUtils.CertificateType;
import com.elronor.crossworks.certmgmt.certificatefilters.CertificateFilterUtils.KeyUsages;
import com.elronor.crossworks.certmgmt.certificatefilters.CertificateFilterUtils.States;
import com.elronor.crossworks.certmgmt.certificatefilters.CertificateFilterUtils.UsageType;
import com.elronor.crossworks.certmgmt.certificatefilters.CertificateOwnerFilter;
import com.elronor.crossworks.x509.X500Name;
import com.elronor.crossworks.x509.X509Certificate;

import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * A certificate filter based on several criteria.
 *
 */
public class ManagedX509CertSelector extends X509CertSelector {

    /**
     * The friendlyName is a non-unique name that different applications
     * may choose to use.
     */
    protected String friendlyName;

    /**
     * Id of the Managed Certificate
     */
    protected CertificateId id;

    /**
     * Desired usage of certificate.  Null means don't care.
     */
    protected CertificateUsage usage;

    /**
     * Whether the certificate is self-signed.  Null means don't care.
     */
    protected Boolean selfSigned;

    /**
     * Exclusive lower bound on the certificate's notBefore; match checks the notBefore window only
     * when validFromEnd is also set, so a single bound alone filters nothing.
     */
    protected Date validFromBegin;

    /**
     * Exclusive upper bound on notBefore, paired with validFromBegin; the setters and getters
     * clone, so the stored Date can't be changed through a caller's reference.
     */
    protected Date validFromEnd;

    /**
     * Exclusive lower bound on notAfter; like the notBefore window, it takes effect only together
     * with validToEnd.
     */
    protected Date validToBegin;

    /**
     * Exclusive upper bound on notAfter, paired with validToBegin.
     */
    protected Date validToEnd;

    /**
     * Name criteria for the certificate subject; created non-null by the constructor and
     * dereferenced by match without a null check, so a replacement passed to setSubjectFilter must
     * not be null.
     */
    protected CertificateOwnerFilter subjectFilter;

    /**
     * Name criteria for the issuer, under the same non-null rule as subjectFilter.
     */
    protected CertificateOwnerFilter issuerFilter;

    /**
     * Accepted certificate types; an empty list accepts every type, otherwise the certificate's
     * type must be one of them. match calls size() on it directly, so it must never be null.
     */
    protected List<CertificateType> certificateTypes;

    /**
     * Usage types kept unique by addUsageType; compared in equals and printed by toString.
     */
    protected List<UsageType> usagesTypes;

    /**
     * Accepted key usage categories; null or empty accepts any usage, otherwise at least one entry
     * must fit the certificate's usage flags.
     */
    protected List<KeyUsages> keyUsages;
    
    /**
     * Accepted lifecycle states; null or empty accepts any state, otherwise at least one entry
     * must fit the certificate's state.
     */
    protected List<States> states;

    /**
     * Extension OIDs of which the certificate must carry at least one; an empty list means no
     * extension check.
     */
    protected ArrayList<ObjectID> certificateExtensions;
    
    /**
     * Extension OIDs given as strings, turned into ObjectID instances on each match call; again
     * one present extension is enough.
     */
    protected ArrayList<String> certificateCustomExtensions;


    protected String sortField;
    
    protected boolean ascending;
    
    protected int selectedCerts;
    
    /**
     * Start of the paging window, 0 by default; setBeginIndex raises negatives to 0.
     */
    protected long beginIndex;
    
    /**
     * End of the paging window, 2000 by default; setEndIndex raises values below 1 to 1.
     */
    protected long endIndex = 2000;
    
    /**
     * Default chunk size of 1000; its setter stores any value, zero and negatives included.
     */
    protected int maxChunkSize = 1000;
    
    /**
     * Default cap of 500 results, stored unchecked by its setter.
     */
    protected int maximumSearchResults = 500;
    
    protected boolean pagingEnabled = false;


    /**
     * Constructs instance of <code>ManagedX509CertSelector</code> class.
     * Uses superclass constructor.
     */
    public ManagedX509CertSelector() {
        super();
        
        // The owner filters and every list start non-null so match, validatesOwnerFilter and the
        // add, has and remove methods can call them without null checks.
        subjectFilter = new CertificateOwnerFilter();
        issuerFilter = new CertificateOwnerFilter();
        
        certificateTypes = new ArrayList<CertificateType>();
        usagesTypes = new ArrayList<UsageType>();
        keyUsages = new ArrayList<KeyUsages>();
        states = new ArrayList<States>();
        
        certificateExtensions = new ArrayList<ObjectID>();
        certificateCustomExtensions = new ArrayList<String>();
    }

    /**
     * Returns the friendly name associate with this certificate.
     * @return the friendly name
     */
    public String getFriendlyName() {
        return friendlyName;
    }

    /**
     * Set the friendly name associated with this certificate.
     * @param friendlyName The new name
     */
    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    /**
     * Decides whether a <code>Certificate</code> should be selected.
     *
     * @param cert The <code>Certificate</code> to be matched
     * @return true if the <code>Certificate</code> matches, else false.
     */
    public boolean match(Certificate cert) {

        // Anything other than a ManagedX509Certificate is rejected, null included, because
        // instanceof is false for null.
        if (!(cert instanceof ManagedX509Certificate)) {
            return false;
        }
        ManagedX509Certificate mCert = (ManagedX509Certificate) cert;

        // Match native ids
        if (id != null) {
            // equals is called on the selector's own id, so a certificate whose getId() returns
            // null simply fails instead of throwing.
            if (!id.equals(mCert.getId())) {
                return false;
            }
        }

        // Match friendly name
        if (friendlyName != null) {
            // Uses the wildcard rules of isValidStringProperty; a non-wildcard, non-blank name is
            // compared case-insensitively.
            if (!isValidStringProperty(friendlyName, mCert.getFriendlyName())) {
                return false;
            }
        }

        // Match usage
        if (usage != null && !usage.equals(mCert.getUsage())) {
            return false;
        }

        // Match self-signed
        if (selfSigned != null && !selfSigned.equals(mCert.isSelfSigned())) {
            return false;
        }
        // The remaining checks need the wrapped X.509 certificate; getCertificate may throw
        // CertificateManagementException, which the catch below turns into a non-match.
        X509Certificate theX509Cert;
        try {
            theX509Cert = mCert.getCertificate();

            // Match not before
            if (null != validFromBegin && null != validFromEnd) {
                // Both ends are exclusive: with validFromBegin at time 100 and validFromEnd at
                // 200, a notBefore of 100 or 200 fails and only values strictly between pass.
                Date notBefore = theX509Cert.getNotBefore();
                if (!notBefore.after(validFromBegin) || !notBefore.before(validFromEnd)){
                    return false;
                }
            }
            // Match not after
            if (null != validToBegin && null != validToEnd) {
                // The same exclusive window, applied to notAfter against validToBegin and
                // validToEnd.
                Date notAfter = theX509Cert.getNotAfter();
                if (!notAfter.after(validToBegin) || !notAfter.before(validToEnd)){
                    return false;
                }
            }
            // Subject and issuer are checked attribute by attribute; blank filter fields accept
            // any name.
            if (!validatesOwnerFilter(subjectFilter,theX509Cert.getSubject())){
                return false;
            }
            if (!validatesOwnerFilter(issuerFilter,theX509Cert.getIssuer())){
                return false;
            }
            // A membership test written as a switch: each case sets the flag only when the
            // certificate's type equals that case, and the loop stops at the first hit. With
            // [rootCA, endEntity] an intermediary certificate fits neither case and is rejected.
            if (certificateTypes.size()!=0){
                CertificateType certificateType = mCert.getCertType();
                boolean inCertTypeList = false;
                for (CertificateType type : certificateTypes) {
                    switch (type){
                        case rootCA:
                            if (certificateType == CertificateType.rootCA) {
                                inCertTypeList = true;
                            }
                            break;
                        case selfSigned:
                            if (mCert.getCertType() == CertificateType.selfSigned) {
                                inCertTypeList = true;
                            }
                            break;
                        case endEntity:
                            if (certificateType == CertificateType.endEntity) {
                                inCertTypeList = true;
                            }
                            break;
                        case intermediary:
                            if (certificateType == CertificateType.intermediary) {
                                inCertTypeList = true;
                            }
                            break;
                    }
                    if (inCertTypeList) break;
                }
                if (!inCertTypeList){
                    return false;
                }
            }


            // Each category maps to usage flags: signingAndEncryption needs isAny, encryption
            // needs encryption without verification, signing needs verification without
            // encryption, and nonRepudiation and unknown test their own flags. A usage with both
            // encryption and verification set therefore fails the encryption and signing entries.
            // mCert.getUsage() must be non-null whenever this list is non-empty.
            if (null != keyUsages && keyUsages.size() != 0) {
                boolean inUsageList = false;
                CertificateUsage certificateUsage = mCert.getUsage();
                for (KeyUsages keyUsage : keyUsages) {
                    switch (keyUsage){
                        case signingAndEncryption:
                            if (certificateUsage.isAny()) {
                                inUsageList = true;
                            }
                            break;
                        case encryption:
                            if (certificateUsage.isEncryption() && !certificateUsage.isVerification()) {
                                inUsageList = true;
                            }
                            break;
                        case signing:
                            if (certificateUsage.isVerification() && !certificateUsage.isEncryption()) {
                                inUsageList = true;
                            }
                            break;
                        case nonRepudiation:
                            if (certificateUsage.isNonRepudiation()) {
                                inUsageList = true;
                            }
                            break;
                        case unknown:
                            if (certificateUsage.isOther()) {
                                inUsageList = true;
                            }
                            break;
                    }
                    if (inUsageList) break;
                }
                if (!inUsageList){
                    return false;
                }
            }
            // A certificate with no extensions fails outright; otherwise one listed OID found by
            // getExtension is enough, so the list is an any-of requirement, not an all-of one.
            if (certificateExtensions != null && certificateExtensions.size() != 0){
                if (!theX509Cert.hasExtensions()) {
                    return false;
                } else {
                    boolean foundAtLeastOneExtension = false;
                    for (ObjectID objectID : certificateExtensions){
                        if (theX509Cert.getExtension(objectID)!= null){
                            foundAtLeastOneExtension = true;
                            break;
                        }
                    }
                    if (!foundAtLeastOneExtension) {
                        return false;
                    }
                }
            }
            if (certificateCustomExtensions != null && certificateCustomExtensions.size() != 0){
                if (!theX509Cert.hasExtensions()) {
                    return false;
                } else {
                    boolean foundAtLeastOneExtension = false;
                    for (String objectID : certificateCustomExtensions){
                        // A fresh ObjectID is built from each string on every call, giving the
                        // same any-of meaning as the ObjectID list above.
                        ObjectID theObjectId = new ObjectID(objectID);
                        if (theX509Cert.getExtension(theObjectId)!= null){
                            foundAtLeastOneExtension = true;
                            break;
                        }
                    }
                    if (!foundAtLeastOneExtension) {
                        return false;
                    }
                }
            }
            // Each States entry calls the matching predicate on the certificate's state, and the
            // first true one ends the loop. mCert.getState() must be non-null whenever this list
            // is non-empty.
            if (states != null && states.size() != 0) {
                boolean inStatesList = false;
                CertificateState certificateState = mCert.getState();
                for (States state : states) {
                    switch (state) {
                        case pending:
                            if (certificateState.isPending()) {
                                inStatesList = true;
                            }
                            break;
                        case operational:
                            if (certificateState.isOperational()) {
                                inStatesList = true;
                            }
                            break;
                        case expired:
                            if (certificateState.isExpired()) {
                                inStatesList = true;
                            }
                            break;
                        case failed:
                            if (certificateState.isFailed()) {
                                inStatesList = true;
                            }
                            break;
                        case revoked:
                            if (certificateState.isRevoked()) {
                                inStatesList = true;
                            }
                            break;
                        case unknown:
                            if (certificateState.isUnknown()) {
                                inStatesList = true;
                            }
                            break;
                        default: break;
                    }
                    if (inStatesList) break;
                }
                if (!inStatesList) {
                    return false;
                }
            }
        } catch (CertificateManagementException e) {
            // Failing to get the wrapped certificate counts as no match rather than an error.
            // After all checks pass, the superclass criteria are applied to the unwrapped
            // X509Certificate, not to the managed wrapper.
            return false;
        }

        // Match remaining X509
        return super.match(theX509Cert);
    }

    /**
     * Each filter field is matched through isValidX500NameProperty against all values of one
     * attribute type in the name, and the first failing field rejects the name. Example: an
     * organizational unit of "Sales*" passes a name with OU=sales east, and fails when getAVAs
     * yields no organizational unit values.
     */
    private boolean validatesOwnerFilter(CertificateOwnerFilter theOwner, X500Name x500Name) {
        if (!isValidX500NameProperty(theOwner.getName(), x500Name.getAVAs(ObjectID.commonName))) {
            return false;
        }
        if (!isValidX500NameProperty(theOwner.getOrganization(), x500Name.getAVAs(ObjectID.organization))) {
            return false;
        }
        if (!isValidX500NameProperty(theOwner.getOrganizationalUnit(), x500Name.getAVAs(ObjectID.organizationalUnit))) {
            return false;
        }
        if (!isValidX500NameProperty(theOwner.getCountry(), x500Name.getAVAs(ObjectID.country))) {
            return false;
        }
        if (!isValidX500NameProperty(theOwner.getLocality(), x500Name.getAVAs(ObjectID.locality))) {
            return false;
        }
        if (!isValidX500NameProperty(theOwner.getStateOrProvince(), x500Name.getAVAs(ObjectID.stateOrProvince))) {
            return false;
        }
        if (!isValidX500NameProperty(theOwner.getEmail(), x500Name.getAVAs(ObjectID.emailAddress))) {
            return false;
        }
        if (!isValidX500NameProperty(theOwner.getStateOrProvince(), x500Name.getAVAs(ObjectID.stateOrProvince))) {
            return false;
        }
        return true;
    }

    /**
     * Blank search values accept anything. A value with unescaped * or ? becomes a
     * case-insensitive regex that must match a whole attribute value; any other value is unescaped
     * and compared with equalsIgnoreCase. One matching element among the values is enough. Each
     * element is cast to String, so the collection must hold only strings.
     */
    public static boolean isValidX500NameProperty(String searchedValue, Collection certificatePropertyValues) {
        Pattern propertyPattern = null;
        String strippedOfWildCardsProperty = null;
        if (!StringUtils.isBlank(searchedValue)){
            if (hasWildCardCharacters(searchedValue)){
                propertyPattern = Pattern.compile(makeWildcardExpression(searchedValue), Pattern.CASE_INSENSITIVE);
            } else { 
                strippedOfWildCardsProperty = stripFieldOfWildCards(searchedValue);
            }
            boolean foundMatchingElement = false;
            if ((certificatePropertyValues != null) && (certificatePropertyValues.size()>0)){
                for (Object propertyValue : certificatePropertyValues) {
                    String propertyAsString = (String) propertyValue;
                    if (propertyPattern != null) {
                        if (propertyPattern.matcher(propertyAsString).matches()){
                            foundMatchingElement = true;
                            break;
                        }
                    }  else {
                        if (propertyAsString.equalsIgnoreCase(strippedOfWildCardsProperty)) {
                            // we simply need a case insensitive match
                            foundMatchingElement = true;
                            break;
                        }
                    }
                }
            } else {
                // With no values to compare, only a bare "*" is accepted; "a*" or a literal value
                // returns false.
                if ("*".equals(searchedValue)){
                    return true;  // wildcards okay - not a problem
                } else {
                    return foundMatchingElement;
                }
            }
            return foundMatchingElement;
        }
        return true;
    }

    /**
     * Single-value form of isValidX500NameProperty. "*" passes before any other test, even when
     * the property is null, and a blank search value also passes. Otherwise
     * certificatePropertyValue must be non-null, since it is handed to the matcher or has
     * equalsIgnoreCase called on it.
     */
    private boolean isValidStringProperty(String searchedValue, String certificatePropertyValue) {
        if ("*".equals(searchedValue)) {
            return true;  // wildcards okay - not a problem
        }
        Pattern propertyPattern = null;
        String strippedOfWildCardsProperty = null;
        if (!StringUtils.isBlank(searchedValue)){
            if (hasWildCardCharacters(searchedValue)){
                propertyPattern = Pattern.compile(makeWildcardExpression(searchedValue), Pattern.CASE_INSENSITIVE);
            } else {
                strippedOfWildCardsProperty = stripFieldOfWildCards(searchedValue);
            }

            boolean foundMatchingElement = false;
                // matches() requires the whole value to fit: "web?" matches "WEB1" but not
                // "web12".
                if (propertyPattern != null) {
                    if (propertyPattern.matcher(certificatePropertyValue).matches()){
                        foundMatchingElement = true;

                    }
                }  else {
                    if (certificatePropertyValue.equalsIgnoreCase(strippedOfWildCardsProperty)) {
                        // we simply need a case insensitive match
                        foundMatchingElement = true;

                    }
                }
            return foundMatchingElement;
        }
        return true;
    }

    /**
     * Scans for the first * or ? not directly preceded by a backslash: "a\*b" gives false, while
     * "a\*b?" gives true at the final ?. Only the single preceding character is looked at, so a *
     * after any backslash counts as escaped.
     */
    public static boolean hasWildCardCharacters(String string) {
        boolean isWildcard = false;

        // Starting with a space means the first character is never treated as escaped.
        char beforeCH = ' ';
        for (int i=0; i < string.length() && !isWildcard; i++) {
            char currCH = string.charAt(i);
            if (i>0) {
                beforeCH = string.charAt(i-1);
            }
            switch(currCH) {
                case '*':
                case '?':
                    if (beforeCH != '\\') {
                        return true;
                    }
            }
        }

        return isWildcard;
    }

    /**
     * Used only when hasWildCardCharacters is false, so any * or ? reaching here is escaped. The
     * escaped form "\*" turns into "*" by overwriting the backslash that was already appended.
     * So "a\*b" gives "a*b", and every other character, a single quote too, is kept as it is.
     */
    public static String stripFieldOfWildCards(String string) {
        StringBuilder cleanedField = new StringBuilder(string.length());

        char beforeCH = ' ';
        for (int i=0; i < string.length(); i++)
        {
            char currCH = string.charAt(i);
            if (i>0) {
                beforeCH = string.charAt(i-1);
            }
            switch(currCH) {
                case '*':
                case '?':
                    if (beforeCH == '\\') { // first time through the loop, this should never be true
                        cleanedField.setCharAt(cleanedField.length()-1, currCH);
                    } else {
                        cleanedField.append(currCH);
                    }
                    break;
                default:

                    cleanedField.append(currCH);
            }
        }

        return cleanedField.toString();
    }

    /**
     * Translates the wildcard syntax into a regex for Pattern.compile: unescaped * becomes any run
     * of printable characters, unescaped ? exactly one, and escaped wildcards and brackets become
     * literal one-character classes. Example: "a?b\*" becomes "a[\p{Print}]b[*]". \p{Print} is an
     * ASCII-only class in java.util.regex unless Unicode classes are enabled, which they are not
     * here, so a wildcard does not match non-ASCII letters.
     */
    private static String makeWildcardExpression(String in)
    {
        StringBuilder out = new StringBuilder(in.length());

        /* Loop through the string, converting wildcards as we encounter
        * them
        */
        char beforeCH = ' ';
        for (int i=0; i < in.length(); i++)
        {
            char currCH = in.charAt(i);
            if (i>0) {
                beforeCH = in.charAt(i-1);
            }
            switch(currCH) {
                case '*':
                    if (beforeCH == '\\') { // first time through the loop, this should never be true
                        out.append("[*]");
                    } else {
                        // Zero or more printable characters, so "*" alone also matches an empty
                        // value.
                        out.append("[\\p{Print}]*");
                    }
                    break;
                case '?':
                    if (beforeCH == '\\') { // first time through the loop, this should never be true
                        out.append("[?]");
                    } else {
                        out.append("[\\p{Print}]");
                    }
                    break;
                // A backslash before * or ? is dropped here; the next iteration sees it as
                // beforeCH and emits the literal class. Any other backslash is kept as a literal
                // backslash through the class [\\].
                case '\\':
                    if (i+1 < in.length() &&
                            (in.charAt(i+1) == '?' ||
                            in.charAt(i+1) == '*'))    {
                        continue;
                    } else {
                        out.append("[").append("\\\\").append("]");
                    }
                    break;
                // Brackets are escaped inside a class, since a bare [ or ] would open or close
                // one.
                case '[':
                case ']':
                    out.append("[\\").append(currCH).append("]");
                    break;
                default: {
                    // Listed punctuation is wrapped in a one-character class so symbols such as
                    // '.', '+' or '(' match themselves rather than acting as regex operators; *
                    // and ? in the list are never reached because their own cases come first.
                    if ("!\"#$%&'()*+,-./:;<=>?@^_`{|}~".indexOf(currCH) != -1) {
                        out.append("[").append(currCH).append("]");
                    } else {
                        out.append(currCH);
                    }
                    break;
                }
            }
        }

        return out.toString();
    }

    /**
     * @return certificate's id
     */
    public CertificateId getId() {
        return this.id;
    }

    /**
     * Set the id of the certificate
     * @param id The new id
     */
    public void setId(CertificateId id) {
        this.id = id;
    }

    /**
     * Returns string representation of this object.
     *
     * @return This object in <code>String</code> format
     */
    public String toString() {
        // Id, friendly name and usage appear only when set, while the four dates are always
        // printed, as "null" when unset. The text ends with the superclass's own description.
        StringBuilder sb = new StringBuilder();

        sb.append("ManagedX509CertSelector: [\n");

        if (id != null) {
            sb.append("Id: ").append(id).append("\n");
        }
        if (friendlyName != null) {
            sb.append("Friendly Name: ").append(friendlyName).append("\n");
        }
        if (usage != null) {
            sb.append("Usage: ").append(usage).append("\n");
        }
        sb.append("Valid from begin: ");
        sb.append(validFromBegin);
        sb.append(" Valid from end: ");
        sb.append(validFromEnd).append("\n");

        sb.append("Valid to begin: ");
        sb.append(validToBegin);
        sb.append(" Valid to end: ");
        sb.append(validToEnd).append("\n");
        
    
        sb.append("Subject: ").append(subjectFilter).append("\n");
        sb.append("Issuer: ").append(issuerFilter).append("\n");

        // Types are written by enum name, each followed by a semicolon, e.g. "[Certificate types:
        // rootCA;endEntity;]".
        if(certificateTypes != null){
            sb.append("[Certificate types: ");
            for (CertificateType type : certificateTypes) {
                sb.append(type.name()).append(";");
            }
            sb.append("]");
        }
        
        if(usagesTypes != null){
            sb.append("Usage types: ");
            for (UsageType usageType : usagesTypes) {
                sb.append(usageType.name()).append(";");
            }
            sb.append("]");
        }
        
        sb.append("X509CertSelector: ").append(super.toString()).append("\n");



        sb.append("]");
        return sb.toString();
    }

    /**
     * Returns whether this object is equal to another object.
     *
     * @param other The other object to compare to
     * @return true if equal, else false
     */
    public boolean equals(Object other) {
        // The same instance short-circuits, and a null or non-selector other is unequal. The field
        // pairs are then compared in turn, and the result finally depends on super.equals, so the
        // superclass criteria must agree too.
        if (this == other) {
            return true;
        }
        if (!(other instanceof ManagedX509CertSelector)) {
            return false;
        }
        ManagedX509CertSelector otherSelector = (ManagedX509CertSelector) other;

        if (!equalObjects(this.friendlyName, otherSelector.friendlyName)) {
            return false;
        }

        if (!equalObjects(this.id, otherSelector.id)) {
            return false;
        }

        if (!equalObjects(this.usage, otherSelector.usage)) {
            return false;
        }
        
        if(!equalObjects(this.certificateExtensions, otherSelector.certificateExtensions)){
            return false;
        }
        if(!equalObjects(this.certificateCustomExtensions, otherSelector.certificateCustomExtensions)){
            return false;
        }

        if(!equalObjects(this.certificateTypes, otherSelector.certificateTypes)){
            return false;
        }
        if(!equalObjects(this.issuerFilter, otherSelector.issuerFilter)){
            return false;
        }
        if(!equalObjects(this.subjectFilter, otherSelector.subjectFilter)){
            return false;
        }

        if(!equalObjects(this.usagesTypes, otherSelector.usagesTypes)){
            return false;
        }
        if(!equalObjects(this.validFromBegin, otherSelector.validFromBegin)){
            return false;
        }
        if(!equalObjects(this.validFromEnd, otherSelector.validFromEnd)){
            return false;
        }
        if(!equalObjects(this.validToBegin, otherSelector.validToBegin)){
            return false;
        }
        if(!equalObjects(this.validToEnd, otherSelector.validToEnd)){
            return false;
        }

        return super.equals(other);
    }

    /**
     * The same constant for every instance keeps equal selectors' hashes equal but puts every
     * selector in one hash bucket; with assertions enabled the assert throws AssertionError
     * instead.
     */
    public int hashCode() {
        assert(false):"hashCode not designed";
        return 42;    // Any number will do
    }

    /**
     * Get certificate's usage
     * @return the certificate's usage
     */
    public CertificateUsage getUsage() {
        return this.usage;
    }

    /**
     * Set certificate's usage
     * @param newUsage the new certificate's usage
     */
    public void setUsage(CertificateUsage newUsage) {
        this.usage = newUsage;
    }

    /**
     * Return true if the certificate is self signed
     * @return true if the certificate is self signed
     */
    public Boolean getSelfSigned() {
        return this.selfSigned;
    }

    /**
     * Set true if the certificate is self signed
     * @param selfSigned true if the certificate is self signed
     */
    public void setSelfSigned(Boolean selfSigned) {
        this.selfSigned = selfSigned;
    }

    public Date getValidFromBegin() {
        // The getters and setters for the four window bounds copy the Date both ways, so neither
        // callers nor the selector can change each other's stored instant; null stays null.
        return null == this.validFromBegin ? null : (Date) this.validFromBegin.clone();
    }

    public void setValidFromBegin(Date validFromBegin) {
        this.validFromBegin = null == validFromBegin ? null : (Date) validFromBegin.clone();
    }

    public Date getValidToEnd() {
        return null == this.validToEnd ? null : (Date) this.validToEnd.clone();
    }

    public void setValidToEnd(Date validToEnd) {
        this.validToEnd = null == validToEnd ? null : (Date) validToEnd.clone();
    }

    public Date getValidToBegin() {
        return null == this.validToBegin ? null : (Date) this.validToBegin.clone();
    }

    public void setValidToBegin(Date validToBegin) {
        this.validToBegin = null == validToBegin ? null : (Date) validToBegin.clone();
    }

    public Date getValidFromEnd() {
        return null == this.validFromEnd ? null : (Date) this.validFromEnd.clone();
    }

    public void setValidFromEnd(Date validFromEnd) {
        this.validFromEnd = null == validFromEnd ? null : (Date) validFromEnd.clone();
    }

    public CertificateOwnerFilter getSubjectFilter() {
        // Returns the live filter, so edits made to it change this selector's matching directly.
        return subjectFilter;
    }

    public void setSubjectFilter(CertificateOwnerFilter subjectFilter) {
        // A null here would make match throw when it reads the filter's fields.
        this.subjectFilter = subjectFilter;
    }

    public CertificateOwnerFilter getIssuerFilter() {
        return issuerFilter;
    }

    public void setIssuerFilter(CertificateOwnerFilter issuerFilter) {
        this.issuerFilter = issuerFilter;
    }

    public List<CertificateType> getCertificateTypes() {
        // The live list is returned, and setCertificateTypes stores the caller's list as is, so
        // changes made through either side affect this selector.
        return certificateTypes;
    }

    public void setCertificateTypes(List<CertificateType> certificateTypes) {
        // Must not be null: match, hasCertificateType and the add and remove methods call the list
        // directly.
        this.certificateTypes = certificateTypes;
    }

    public void clearExtensionFilter(){
        // Replaces the list with a new empty one instead of clearing it in place, so a list
        // obtained earlier through the getter keeps its old contents.
        this.certificateExtensions = new ArrayList<ObjectID>();
    }
    public void clearCustomExtensionFilter(){
        this.certificateCustomExtensions = new ArrayList<String>();
    }


    public void addExtensionRestriction(ObjectID objectID){
        // Unlike the type, state, key usage and usage type adders, nothing checks for duplicates
        // here; a repeated OID is just tested twice by match.
        this.certificateExtensions.add(objectID);
    }
    public void addCustomExtensionRestriction(String objectID){
        this.certificateCustomExtensions.add(objectID);
    }

    public ArrayList<ObjectID> getCertificateExtensions(){
        return this.certificateExtensions;
    }
    public ArrayList<String> getCertificateCustomExtensions(){
        return this.certificateCustomExtensions;
    }



    public boolean hasCertificateType(CertificateType certificateType){
        return certificateTypes.contains(certificateType);
    }

    public void addCertificateType(CertificateType certificateType) {
        // Keeps the list free of duplicates, so when entries arrive only through this method,
        // removeCertificateType's single remove() takes out the only copy.
        if (!certificateTypes.contains(certificateType))
                certificateTypes.add(certificateType);
    }

    public void removeCertificateType(CertificateType certificateType) {
        if (certificateTypes.contains(certificateType))
                certificateTypes.remove(certificateType);
    }

    public void clearCertificatesTypes() {
        certificateTypes = new ArrayList<CertificateType>();
    }
    
    public void clearCertificateKeyUsages() {
        keyUsages = new ArrayList<KeyUsages>();
    }
    
    public void clearCertificateStates() {
        states = new ArrayList<States>();
    }
    
    public void addStateType(States state) {
    	if (!states.contains(state)) {
    		states.add(state);
    	}
    }
    
    public boolean hasStateType(States state) {
    	return states.contains(state);
    }
    
    public void removeStateType(States state) {
    	if (states.contains(state)) {
    		states.remove(state); 
    	}
    }
    
    public List<States> getStates() {
    	return states;
    }
    
    /**
     * Stores the caller's list uncopied; match tolerates null here, but addStateType, hasStateType
     * and removeStateType would throw on it.
     */
    public void setStates(List<States> states) {
    	this.states = states;
    }

    public void addKeyUsageType(KeyUsages keyUsage) {
        if (!keyUsages.contains(keyUsage))
                keyUsages.add(keyUsage);
    }
    
    public boolean hasKeyUsageType(KeyUsages keyUsage) {
        return keyUsages.contains(keyUsage);
    }
    
    public List<KeyUsages> getKeyUsages() {
        return keyUsages;
    }
    
    public void setKeyUsages(List<KeyUsages> usages) {
        // Like setStates: match skips a null list, while addKeyUsageType and hasKeyUsageType
        // dereference it.
        this.keyUsages = usages;
    }
    
    public List<UsageType> getUsagesTypes() {
        return usagesTypes;
    }

    public void setUsagesTypes(List<UsageType> usagesTypes) {
        this.usagesTypes = usagesTypes;
    }

    public void addUsageType(UsageType usageType) {
        if (!usagesTypes.contains(usageType))
                usagesTypes.add(usageType);
    }

    public void removeUsageType(UsageType usageType) {
        if (usagesTypes.contains(usageType))
                usagesTypes.remove(usageType);
    }

    public void clearUsages() {
        this.usagesTypes = new ArrayList<UsageType>();
    }

    public long getBeginIndex() {
        return beginIndex;
    }

    public void setBeginIndex(long beginIndex) {
        // Negative starts are raised to 0, e.g. -5 becomes 0.
        if (beginIndex < 0) beginIndex = 0;
        this.beginIndex = beginIndex;
    }

    public long getEndIndex() {
        return endIndex;
    }

    public void setEndIndex(long endIndex) {
        // Values below 1 are raised to 1, so 0 and -3 both store 1.
        if (endIndex < 1) endIndex = 1;
        this.endIndex = endIndex;
    }

    public String getSortField() {
        return sortField;
    }

    public void setSortField(String sortField) {
        this.sortField = sortField;
    }

    public boolean isAscending() {
        return ascending;
    }

    public void setAscending(boolean ascending) {
        this.ascending = ascending;
    }

    public boolean hasUsageType(UsageType usageType) {
        return usagesTypes.contains(usageType);
    }

    public int getSelectedCerts() {
        return selectedCerts;
    }

    public void setSelectedCerts(int selectedCerts) {
        this.selectedCerts = selectedCerts;
    }

    public int getMaxChunkSize() {
        return maxChunkSize;
    }

    public void setMaxChunkSize(int maxChunkSize) {
        // Stored as given, with no bound check, unlike the index setters.
        this.maxChunkSize = maxChunkSize;
    }    

    public int getMaximumSearchResults() {
        return maximumSearchResults;
    }

    public void setMaximumSearchResults(int maximumSearchResults) {
        this.maximumSearchResults = maximumSearchResults;
    }

    public boolean isPagingEnabled() {
        return pagingEnabled;
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        this.pagingEnabled = pagingEnabled;
    }


}
