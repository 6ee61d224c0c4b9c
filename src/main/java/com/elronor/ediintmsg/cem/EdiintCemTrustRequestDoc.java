/*
 * Models one TrustRequest of an EDIINT certificate exchange as a JPA entity that is either read
 * from a received XML element or filled through setters and then written out as XML. Each lazy
 * getter fills its column field from the element by a namespace-prefixed XPath, the first time it
 * finds that field null. populateFields calls those getters so that toString and the event
 * content, which read the fields directly, see the loaded values. createElement builds the XML
 * from the fields and throws DocumentException when the response URL, the usages or the content ID
 * is missing. writeExternal and readExternal handle the superclass state, then the five string
 * columns in one fixed order.
 */
package com.elronor.ediintmsg.cem;

import com.dalrolia.collaboration.certexchange.CertExchangeCertificateUsage;
import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.transport.ServerSettings;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.ManagedX509Certificate;
import com.elronor.crossworks.x509.X509Certificate;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.xml.util.XMLUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.log4j.Logger;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * A TrustRequest of an EDIINT certificate exchange request: the end entity certificate that the
 * partner is asked to trust, the usages it is offered for, where and by when to respond.
 * <pre>
 * &lt;TrustRequest&gt;
 *   &lt;ResponseURL&gt;...&lt;/ResponseURL&gt;
 *   &lt;RespondByDate&gt;...&lt;/RespondByDate&gt;
 *   &lt;CertUsage&gt;keyEncipherment&lt;/CertUsage&gt; ...
 *   &lt;EndEntity&gt;
 *     &lt;CertificateIdentifier&gt;&lt;ds:X509IssuerName/&gt;&lt;ds:X509SerialNumber/&gt;&lt;/CertificateIdentifier&gt;
 *     &lt;CertificateContentID&gt;...&lt;/CertificateContentID&gt;
 *   &lt;/EndEntity&gt;
 * &lt;/TrustRequest&gt;
 * </pre>
 * Fields are read lazily from the XML element, as in {@link EdiintCemTrustResponseDoc}. The usages
 * are stored as their CertUsage texts separated by blanks, the date in xsd:dateTime form. The
 * server settings are not stored.
 */
@Entity
@Table(name = "ediintcemTrustRequestDocs")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class EdiintCemTrustRequestDoc extends EdiintCemTrustRequestResponse implements Externalizable {
    /**
     * Loaded from EndEntity/CertificateContentID; null means not yet read, not set, or absent from
     * the element.
     */
    @Column(name = "CertContentID")
    private String certificateContentID;
    /**
     * String form of a CertificateId; only setCertificateId and setAllCertificateInfo fill it, and
     * no getter reads it from the XML.
     */
    @Column(name = "CertificateId")
    private String certificateId;
    /**
     * An empty string here means the element had no CertUsage nodes; because it is not null, the
     * element is not searched again.
     */
    @Column(name = "CertUsage")
    private String certificateUsage;
    /**
     * Kept as text and parsed on each getRespondByDate call, so each call returns a new Calendar.
     */
    @Column(name = "RespondByDate")
    private String respondByDate;
    @Column(name = "ResponseURL")
    private String responseURL;
    /**
     * Not written by writeExternal, so a copy made by readExternal has no server settings.
     */
    private transient ServerSettings serverSettings;
    private static final Logger logger =
                    Logger.getLogger("com.elronor.ediintmsg.cem.EdiintCemTrustRequest");

    /**
     * Externalizable needs a public no-argument constructor; it runs before readExternal. JPA also
     * needs one.
     */
    public EdiintCemTrustRequestDoc() {
    }

    /**
     * Only the element is kept here; every field stays null until a getter or populateFields reads
     * it.
     */
    protected EdiintCemTrustRequestDoc(EdiintCemRequestDoc doc, Element element) {
        super(doc, element);
    }

    /**
     * Resolves the path relative to this request's element and returns the first match's trimmed
     * text. No element or no match gives null, while an empty element gives "", which the getters
     * then keep.
     */
    private String text(String xpath) {
        if (getElement() == null) {
            return null;
        }
        Node node = getElement().selectSingleNode(xpath);
        return (node == null) ? null : node.getText().trim();
    }

    public String getResponseURL() {
        // A null result from text leaves the field null, so a later call searches the element
        // again.
        if (this.responseURL == null) {
            this.responseURL = text(getCemXPath(EdiintCemConstants.RESPONSE_URL_ElEMENT));
        }
        return this.responseURL;
    }

    public void setResponseURL(String responseURL) {
        this.responseURL = responseURL;
    }

    public Calendar getRespondByDate() {
        if (this.respondByDate == null) {
            this.respondByDate = text(getCemXPath(EdiintCemConstants.RESPOND_BY_DATE_ELEMENT));
        }
        // A missing or blank date yields null rather than a parse attempt.
        return StringUtil.isNullEmptyOrBlank(this.respondByDate) ? null
                : XMLUtil.parseDateTime(this.respondByDate);
    }

    public void setRespondByDate(Calendar respondByDate) {
        // A null argument clears the field, so the next getRespondByDate looks in the element
        // again.
        this.respondByDate = respondByDate == null ? null : XMLUtil.formatDateTime(respondByDate);
    }

    public String getCertificateContentID() {
        if (this.certificateContentID == null) {
            this.certificateContentID = text(getEndEntityXPath() + "/" + getEdiintCemNamespacePrefix() + ":"
                    + EdiintCemConstants.CERTIFICATE_CONTENT_ID_ELEMENT);
        }
        return this.certificateContentID;
    }

    public void setCertificateContentID(String certificateContentID) {
        this.certificateContentID = certificateContentID;
    }

    public Set<CertExchangeCertificateUsage> getCertificateUsage() {
        // With no element and no stored text, nothing is loaded and an empty set is returned.
        if (this.certificateUsage == null && getElement() != null) {
            StringBuilder usages = new StringBuilder();
            List nodes = getElement().selectNodes(getCemXPath(EdiintCemConstants.CERT_USAGE_ELEMENT));
            for (Object node : nodes) {
                // Joins every CertUsage text with one blank; the trim below drops the last blank.
                usages.append(((Node) node).getText().trim()).append(' ');
            }
            this.certificateUsage = usages.toString().trim();
        }
        // A new set is built on each call. LinkedHashSet keeps the CertUsage order and drops
        // repeated usages, and createElement writes them in that order.
        Set<CertExchangeCertificateUsage> result = new LinkedHashSet<CertExchangeCertificateUsage>();
        if (this.certificateUsage != null) {
            for (String usage : this.certificateUsage.split(" ")) {
                // A text that fromString returns null for is dropped, not stored in the set.
                CertExchangeCertificateUsage value = EdiintCemCertificateUsage.fromString(usage);
                if (value != null) {
                    result.add(value);
                }
            }
        }
        return result;
    }

    public void setCertificateUsage(Set<CertExchangeCertificateUsage> certificateUsage) {
        // A null argument is stored just like an empty set.
        StringBuilder usages = new StringBuilder();
        if (certificateUsage != null) {
            for (CertExchangeCertificateUsage usage : certificateUsage) {
                usages.append(EdiintCemCertificateUsage.toString(usage)).append(' ');
            }
        }
        this.certificateUsage = usages.toString().trim();
    }

    /**
     * @return the id of the local certificate, or null for a received request.
     */
    public CertificateId getCertificateId() {
        // Rebuilt from the stored string on each call.
        return this.certificateId == null ? null : CertificateId.getInstance(this.certificateId);
    }

    public void setCertificateId(CertificateId certificateId) {
        this.certificateId = certificateId == null ? null : certificateId.toString();
    }

    /**
     * Sets the certificate id, issuer name and serial number from the stored certificate.
     */
    public void setAllCertificateInfo(CertificateId certificateId) throws CertificateManagementException {
        // Loads the managed certificate for the id, then takes the other overload.
        setAllCertificateInfo(ManagedX509Certificate.getInstance(certificateId));
    }

    public void setAllCertificateInfo(ManagedX509Certificate managedCertificate)
            throws CertificateManagementException {
        X509Certificate certificate = managedCertificate.getCertificate();
        // The id is stored before the issuer name and serial number; those two go through
        // inherited setters, which createElement's identifier children draw on.
        setCertificateId(managedCertificate.getId());
        setCertificateIssuerName(certificate.getIssuer().toString());
        setCertificateSerialNumber(certificate.getSerialNumber());
    }

    public ServerSettings getServerSettings() {
        return serverSettings;
    }

    public void setServerSettings(ServerSettings serverSettings) {
        this.serverSettings = serverSettings;
    }

    /**
     * The getters are called only for their side effect of filling the fields. The certificate id
     * is left out because no getter reads it from the XML.
     */
    @Override
    public void populateFields() {
        super.populateFields();
        getResponseURL();
        getRespondByDate();
        getCertificateUsage();
        getCertificateContentID();
    }

    @Override
    public String toString() {
        // Reads the fields as they stand, so values not yet loaded print as null.
        StringBuilder buf = new StringBuilder(super.toString());
        buf.append("responseURL=").append(this.responseURL).append(", ");
        buf.append("respondByDate=").append(this.respondByDate).append(", ");
        buf.append("certUsage=").append(this.certificateUsage).append(", ");
        buf.append("certificateContentID=").append(this.certificateContentID);
        return buf.toString();
    }

    public ExtendedEventContent getExtendedEventContent() {
        // The event name given here is the type name of the event content.
        return populateExtendedEventContent(new ExtendedEventContent("EdiintCemTrustRequest"));
    }

    @Override
    protected ExtendedEventContent populateExtendedEventContent(ExtendedEventContent content) {
        super.populateExtendedEventContent(content);
        // Raw fields are added, so populateFields must run first or unloaded values are added as
        // null.
        content.add("ResponseURL", this.responseURL);
        content.add("RespondByDate", this.respondByDate);
        content.add("CertUsage", this.certificateUsage);
        content.add("CertificateContentID", this.certificateContentID);
        return content;
    }

    /**
     * Creates the TrustRequest element for this request.
     */
    protected Element createElement(DocumentFactory factory) throws DocumentException {
        // The factory is stored before any check can throw.
        setDocumentFactory(factory);
        // The response URL and the content ID are checked as the fields stand, without their lazy
        // getters.
        if (StringUtil.isNullEmptyOrBlank(this.responseURL)) {
            throw new DocumentException("Can not create TrustRequest without response URL");
        }
        Element element = factory.createElement(EdiintCemConstants.TRUST_REQUEST_ELEMENT);
        element.addElement(EdiintCemConstants.RESPONSE_URL_ElEMENT).addText(this.responseURL);
        // RespondByDate is optional and left out when the field is blank.
        if (!StringUtil.isNullEmptyOrBlank(this.respondByDate)) {
            element.addElement(EdiintCemConstants.RESPOND_BY_DATE_ELEMENT).addText(this.respondByDate);
        }
        // Unlike the checks on the URL and content ID, this goes through the getter, so for a
        // parsed request the element's CertUsage nodes are used.
        Set<CertExchangeCertificateUsage> usages = getCertificateUsage();
        if (usages.isEmpty()) {
            throw new DocumentException("Can not create TrustRequest without certificate usage");
        }
        for (CertExchangeCertificateUsage usage : usages) {
            element.addElement(EdiintCemConstants.CERT_USAGE_ELEMENT).addText(EdiintCemCertificateUsage.toString(usage));
        }
        // Children of EndEntity are added in the order of the layout: CertificateIdentifier, then
        // CertificateContentID.
        Element endEntity = element.addElement(EdiintCemConstants.END_ENTITY_ELEMENT);
        Element identifier = endEntity.addElement(EdiintCemConstants.CERTIFICATE_IDENTIFIER_ELEMENT);
        identifier.add(createX509IssuerNameElement());
        identifier.add(createX509SerialNumberElement());
        // On this throw or the ones above, the partly built element is never returned.
        if (StringUtil.isNullEmptyOrBlank(this.certificateContentID)) {
            throw new DocumentException("Can not create TrustRequest without certificate content ID");
        }
        endEntity.addElement(EdiintCemConstants.CERTIFICATE_CONTENT_ID_ELEMENT).addText(this.certificateContentID);
        return element;
    }

    /**
     * For a prefix p and element name E the result is "p:E", relative to the TrustRequest element.
     */
    private String getCemXPath(String element) {
        return getEdiintCemNamespacePrefix() + ":" + element;
    }

    protected String getEndEntityXPath() {
        return getCemXPath(EdiintCemConstants.END_ENTITY_ELEMENT);
    }

    protected String getCertificateIdentifierXPath() {
        // The path is EndEntity/CertificateIdentifier, both with the CEM prefix.
        return getEndEntityXPath() + "/" + getCemXPath(EdiintCemConstants.CERTIFICATE_IDENTIFIER_ELEMENT);
    }

    @Override
    protected String getX509IssuerNameXPath() {
        // The issuer name sits under CertificateIdentifier with the XML-DSig prefix, not the CEM
        // prefix. This gives the superclass the path for this layout.
        return getCertificateIdentifierXPath() + "/" + getXmlDsigNamespacePrefix() + ":"
               + EdiintCemConstants.X509_ISSUER_NAME_ELEMENT;
    }

    @Override
    protected String getX509SerialNumberXPath() {
        return getCertificateIdentifierXPath() + "/" + getXmlDsigNamespacePrefix() + ":"
               + EdiintCemConstants.X509_SERIAL_NUMBER_ELEMENT;
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        // The fields are read in exactly the order writeExternal writes them, after the superclass
        // state. Adding a column means adding it to both methods at the same place.
        super.readExternal(input);
        certificateContentID = (String)input.readObject();
        certificateId = (String)input.readObject();
        certificateUsage = (String)input.readObject();
        respondByDate = (String)input.readObject();
        responseURL = (String)input.readObject();
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        // The order here is the stream format that readExternal depends on.
        output.writeObject(certificateContentID);
        output.writeObject(certificateId);
        output.writeObject(certificateUsage);
        output.writeObject(respondByDate);
        output.writeObject(responseURL);
    }
}
