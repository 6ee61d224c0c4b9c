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
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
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
public class EdiintCemTrustRequestDoc extends EdiintCemTrustRequestResponse implements PersistenceCapable,
        Externalizable {
    @Column(name = "CertContentID")
    private String certificateContentID;
    @Column(name = "CertificateId")
    private String certificateId;
    @Column(name = "CertUsage")
    private String certificateUsage;
    @Column(name = "RespondByDate")
    private String respondByDate;
    @Column(name = "ResponseURL")
    private String responseURL;
    private transient ServerSettings serverSettings;
    private static final Logger logger =
                    Logger.getLogger("com.elronor.ediintmsg.cem.EdiintCemTrustRequest");

    public EdiintCemTrustRequestDoc() {
    }

    protected EdiintCemTrustRequestDoc(EdiintCemRequestDoc doc, Element element) {
        super(doc, element);
    }

    private String text(String xpath) {
        if (getElement() == null) {
            return null;
        }
        Node node = getElement().selectSingleNode(xpath);
        return (node == null) ? null : node.getText().trim();
    }

    public String getResponseURL() {
        if (pcGetresponseURL(this) == null) {
            pcSetresponseURL(this, text(getCemXPath(EdiintCemConstants.RESPONSE_URL_ElEMENT)));
        }
        return pcGetresponseURL(this);
    }

    public void setResponseURL(String responseURL) {
        pcSetresponseURL(this, responseURL);
    }

    public Calendar getRespondByDate() {
        if (pcGetrespondByDate(this) == null) {
            pcSetrespondByDate(this, text(getCemXPath(EdiintCemConstants.RESPOND_BY_DATE_ELEMENT)));
        }
        return StringUtil.isNullEmptyOrBlank(pcGetrespondByDate(this)) ? null
                : XMLUtil.parseDateTime(pcGetrespondByDate(this));
    }

    public void setRespondByDate(Calendar respondByDate) {
        pcSetrespondByDate(this, respondByDate == null ? null : XMLUtil.formatDateTime(respondByDate));
    }

    public String getCertificateContentID() {
        if (pcGetcertificateContentID(this) == null) {
            pcSetcertificateContentID(this, text(getEndEntityXPath() + "/" + getEdiintCemNamespacePrefix() + ":"
                    + EdiintCemConstants.CERTIFICATE_CONTENT_ID_ELEMENT));
        }
        return pcGetcertificateContentID(this);
    }

    public void setCertificateContentID(String certificateContentID) {
        pcSetcertificateContentID(this, certificateContentID);
    }

    public Set<CertExchangeCertificateUsage> getCertificateUsage() {
        if (pcGetcertificateUsage(this) == null && getElement() != null) {
            StringBuilder usages = new StringBuilder();
            List nodes = getElement().selectNodes(getCemXPath(EdiintCemConstants.CERT_USAGE_ELEMENT));
            for (Object node : nodes) {
                usages.append(((Node) node).getText().trim()).append(' ');
            }
            pcSetcertificateUsage(this, usages.toString().trim());
        }
        Set<CertExchangeCertificateUsage> result = new LinkedHashSet<CertExchangeCertificateUsage>();
        if (pcGetcertificateUsage(this) != null) {
            for (String usage : pcGetcertificateUsage(this).split(" ")) {
                CertExchangeCertificateUsage value = EdiintCemCertificateUsage.fromString(usage);
                if (value != null) {
                    result.add(value);
                }
            }
        }
        return result;
    }

    public void setCertificateUsage(Set<CertExchangeCertificateUsage> certificateUsage) {
        StringBuilder usages = new StringBuilder();
        if (certificateUsage != null) {
            for (CertExchangeCertificateUsage usage : certificateUsage) {
                usages.append(EdiintCemCertificateUsage.toString(usage)).append(' ');
            }
        }
        pcSetcertificateUsage(this, usages.toString().trim());
    }

    /**
     * @return the id of the local certificate, or null for a received request.
     */
    public CertificateId getCertificateId() {
        return pcGetcertificateId(this) == null ? null : CertificateId.getInstance(pcGetcertificateId(this));
    }

    public void setCertificateId(CertificateId certificateId) {
        pcSetcertificateId(this, certificateId == null ? null : certificateId.toString());
    }

    /**
     * Sets the certificate id, issuer name and serial number from the stored certificate.
     */
    public void setAllCertificateInfo(CertificateId certificateId) throws CertificateManagementException {
        setAllCertificateInfo(ManagedX509Certificate.getInstance(certificateId));
    }

    public void setAllCertificateInfo(ManagedX509Certificate managedCertificate)
            throws CertificateManagementException {
        X509Certificate certificate = managedCertificate.getCertificate();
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
        StringBuilder buf = new StringBuilder(super.toString());
        buf.append("responseURL=").append(pcGetresponseURL(this)).append(", ");
        buf.append("respondByDate=").append(pcGetrespondByDate(this)).append(", ");
        buf.append("certUsage=").append(pcGetcertificateUsage(this)).append(", ");
        buf.append("certificateContentID=").append(pcGetcertificateContentID(this));
        return buf.toString();
    }

    public ExtendedEventContent getExtendedEventContent() {
        return populateExtendedEventContent(new ExtendedEventContent("EdiintCemTrustRequest"));
    }

    @Override
    protected ExtendedEventContent populateExtendedEventContent(ExtendedEventContent content) {
        super.populateExtendedEventContent(content);
        content.add("ResponseURL", pcGetresponseURL(this));
        content.add("RespondByDate", pcGetrespondByDate(this));
        content.add("CertUsage", pcGetcertificateUsage(this));
        content.add("CertificateContentID", pcGetcertificateContentID(this));
        return content;
    }

    /**
     * Creates the TrustRequest element for this request.
     */
    protected Element createElement(DocumentFactory factory) throws DocumentException {
        setDocumentFactory(factory);
        if (StringUtil.isNullEmptyOrBlank(pcGetresponseURL(this))) {
            throw new DocumentException("Can not create TrustRequest without response URL");
        }
        Element element = factory.createElement(EdiintCemConstants.TRUST_REQUEST_ELEMENT);
        element.addElement(EdiintCemConstants.RESPONSE_URL_ElEMENT).addText(pcGetresponseURL(this));
        if (!StringUtil.isNullEmptyOrBlank(pcGetrespondByDate(this))) {
            element.addElement(EdiintCemConstants.RESPOND_BY_DATE_ELEMENT).addText(pcGetrespondByDate(this));
        }
        Set<CertExchangeCertificateUsage> usages = getCertificateUsage();
        if (usages.isEmpty()) {
            throw new DocumentException("Can not create TrustRequest without certificate usage");
        }
        for (CertExchangeCertificateUsage usage : usages) {
            element.addElement(EdiintCemConstants.CERT_USAGE_ELEMENT).addText(EdiintCemCertificateUsage.toString(usage));
        }
        Element endEntity = element.addElement(EdiintCemConstants.END_ENTITY_ELEMENT);
        Element identifier = endEntity.addElement(EdiintCemConstants.CERTIFICATE_IDENTIFIER_ELEMENT);
        identifier.add(createX509IssuerNameElement());
        identifier.add(createX509SerialNumberElement());
        if (StringUtil.isNullEmptyOrBlank(pcGetcertificateContentID(this))) {
            throw new DocumentException("Can not create TrustRequest without certificate content ID");
        }
        endEntity.addElement(EdiintCemConstants.CERTIFICATE_CONTENT_ID_ELEMENT).addText(pcGetcertificateContentID(this));
        return element;
    }

    private String getCemXPath(String element) {
        return getEdiintCemNamespacePrefix() + ":" + element;
    }

    protected String getEndEntityXPath() {
        return getCemXPath(EdiintCemConstants.END_ENTITY_ELEMENT);
    }

    protected String getCertificateIdentifierXPath() {
        return getEndEntityXPath() + "/" + getCemXPath(EdiintCemConstants.CERTIFICATE_IDENTIFIER_ELEMENT);
    }

    @Override
    protected String getX509IssuerNameXPath() {
        return getCertificateIdentifierXPath() + "/" + getXmlDsigNamespacePrefix() + ":"
               + EdiintCemConstants.X509_ISSUER_NAME_ELEMENT;
    }

    @Override
    protected String getX509SerialNumberXPath() {
        return getCertificateIdentifierXPath() + "/" + getXmlDsigNamespacePrefix() + ":"
               + EdiintCemConstants.X509_SERIAL_NUMBER_ELEMENT;
    }

    static Class trustRequestResponseClass;
    static Class stringClass;
    static Class trustRequestDocClass;

    private static int pcInheritedFieldCount = EdiintCemTrustRequestResponse.pcGetManagedFieldCount();

    private static String[] pcFieldNames = new String[] { "certificateContentID", "certificateId", "certificateUsage", "respondByDate", "responseURL" };
    private static Class[] pcFieldTypes = new Class[] { (stringClass == null ? (stringClass = pcClassForName("java.lang.String")) : stringClass), (stringClass == null ? (stringClass = pcClassForName("java.lang.String")) : stringClass), (stringClass == null ? (stringClass = pcClassForName("java.lang.String")) : stringClass), (stringClass == null ? (stringClass = pcClassForName("java.lang.String")) : stringClass), (stringClass == null ? (stringClass = pcClassForName("java.lang.String")) : stringClass) };
    private static byte[] pcFieldFlags = new byte[] { 26, 26, 26, 26, 26 };
    private static Class pcPCSuperclass = ((trustRequestResponseClass == null) ?
                                           (trustRequestResponseClass =
                                            pcClassForName("com.elronor.ediintmsg.cem.EdiintCemTrustRequestResponse")) :
                                           trustRequestResponseClass);

    protected transient boolean pcVersionInit;

    static {
        pcRegister();
    }

    private static void pcRegister() {
        PCRegistry.register((trustRequestDocClass == null ?
                             (trustRequestDocClass =
                              pcClassForName("com.elronor.ediintmsg.cem.EdiintCemTrustRequestDoc")) :
                             trustRequestDocClass), pcFieldNames,
                            pcFieldTypes, pcFieldFlags, pcPCSuperclass, "EdiintCemTrustRequestDoc",
                            new EdiintCemTrustRequestDoc());
    }

    @Override
    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    static Class pcClassForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    @Override
    protected void pcClearFields() {
        super.pcClearFields();
        certificateContentID = null;
        certificateId = null;
        certificateUsage = null;
        respondByDate = null;
        responseURL = null;
    }

    @Override
    public PersistenceCapable pcNewInstance(StateManager pcStateManager, Object objectId, boolean clearFields) {
        EdiintCemTrustRequestDoc doc = new EdiintCemTrustRequestDoc();
        if (clearFields) {
            doc.pcClearFields();
        }
        doc.pcStateManager = pcStateManager;
        doc.pcCopyKeyFieldsFromObjectId(objectId);
        return doc;
    }

    @Override
    public PersistenceCapable pcNewInstance(StateManager pcStateManager, boolean clearFields) {
        EdiintCemTrustRequestDoc doc = new EdiintCemTrustRequestDoc();
        if (clearFields) {
            doc.pcClearFields();
        }
        doc.pcStateManager = pcStateManager;
        return doc;
    }

    protected static int pcGetManagedFieldCount() {
        return 5 + EdiintCemTrustRequestResponse.pcGetManagedFieldCount();
    }

    @Override
    public void pcReplaceField(int i) {
        int relative = i - pcInheritedFieldCount;
        if (relative < 0) {
            super.pcReplaceField(i);
            return;
        }
        switch (relative) {
            default:
                throw new IllegalArgumentException();
            case 0:
                certificateContentID = pcStateManager.replaceStringField(this, i);
                return;
            case 1:
                certificateId = pcStateManager.replaceStringField(this, i);
                return;
            case 2:
                certificateUsage = pcStateManager.replaceStringField(this, i);
                return;
            case 3:
                respondByDate = pcStateManager.replaceStringField(this, i);
                return;
            case 4:
                responseURL = pcStateManager.replaceStringField(this, i);
                return;
        }
    }

    @Override
    public void pcReplaceFields(int fieldIndices[]) {
        for (int i = 0; i < fieldIndices.length; i++) {
            pcReplaceField(fieldIndices[i]);
        }
    }

    @Override
    public void pcProvideField(int i) {
        int relative = i - pcInheritedFieldCount;
        if (relative < 0) {
            super.pcProvideField(i);
            return;
        }
        switch (relative) {
            default:
                throw new IllegalArgumentException();
            case 0:
                pcStateManager.providedStringField(this, i, certificateContentID);
                return;
            case 1:
                pcStateManager.providedStringField(this, i, certificateId);
                return;
            case 2:
                pcStateManager.providedStringField(this, i, certificateUsage);
                return;
            case 3:
                pcStateManager.providedStringField(this, i, respondByDate);
                return;
            case 4:
                pcStateManager.providedStringField(this, i, responseURL);
                return;
        }
    }

    @Override
    public void pcProvideFields(int fieldIndices[]) {
        for (int i = 0; i < fieldIndices.length; i++) {
            pcProvideField(fieldIndices[i]);
        }
    }

    protected void pcCopyField(EdiintCemTrustRequestDoc doc, int i) {
        int relative = i - pcInheritedFieldCount;
        if (relative < 0) {
            super.pcCopyField(doc, i);
            return;
        }
        switch (relative) {
            default:
                throw new IllegalArgumentException();
            case 0:
                certificateContentID = doc.certificateContentID;
                return;
            case 1:
                certificateId = doc.certificateId;
                return;
            case 2:
                certificateUsage = doc.certificateUsage;
                return;
            case 3:
                respondByDate = doc.respondByDate;
                return;
            case 4:
                responseURL = doc.responseURL;
                return;
        }
    }

    @Override
    public void pcCopyFields(Object other, int fieldIndices[]) {
        EdiintCemTrustRequestDoc doc = (EdiintCemTrustRequestDoc)other;
        if (doc.pcStateManager != pcStateManager) {
            throw new IllegalArgumentException();
        }
        if (pcStateManager == null) {
            throw new IllegalStateException();
        }
        for (int i = 0; i < fieldIndices.length; i++) {
            pcCopyField(doc, fieldIndices[i]);
        }
    }

    private static final String pcGetcertificateContentID(EdiintCemTrustRequestDoc doc) {
        if (doc.pcStateManager == null) {
            return doc.certificateContentID;
        }
        doc.pcStateManager.accessingField(pcInheritedFieldCount + 0);
        return doc.certificateContentID;
    }

    private static final void pcSetcertificateContentID(EdiintCemTrustRequestDoc doc, String value) {
        if (doc.pcStateManager == null) {
            doc.certificateContentID = value;
            return;
        }
        doc.pcStateManager.settingStringField(doc, pcInheritedFieldCount + 0, doc.certificateContentID, value, 0);
    }

    private static final String pcGetcertificateId(EdiintCemTrustRequestDoc doc) {
        if (doc.pcStateManager == null) {
            return doc.certificateId;
        }
        doc.pcStateManager.accessingField(pcInheritedFieldCount + 1);
        return doc.certificateId;
    }

    private static final void pcSetcertificateId(EdiintCemTrustRequestDoc doc, String value) {
        if (doc.pcStateManager == null) {
            doc.certificateId = value;
            return;
        }
        doc.pcStateManager.settingStringField(doc, pcInheritedFieldCount + 1, doc.certificateId, value, 0);
    }

    private static final String pcGetcertificateUsage(EdiintCemTrustRequestDoc doc) {
        if (doc.pcStateManager == null) {
            return doc.certificateUsage;
        }
        doc.pcStateManager.accessingField(pcInheritedFieldCount + 2);
        return doc.certificateUsage;
    }

    private static final void pcSetcertificateUsage(EdiintCemTrustRequestDoc doc, String value) {
        if (doc.pcStateManager == null) {
            doc.certificateUsage = value;
            return;
        }
        doc.pcStateManager.settingStringField(doc, pcInheritedFieldCount + 2, doc.certificateUsage, value, 0);
    }

    private static final String pcGetrespondByDate(EdiintCemTrustRequestDoc doc) {
        if (doc.pcStateManager == null) {
            return doc.respondByDate;
        }
        doc.pcStateManager.accessingField(pcInheritedFieldCount + 3);
        return doc.respondByDate;
    }

    private static final void pcSetrespondByDate(EdiintCemTrustRequestDoc doc, String value) {
        if (doc.pcStateManager == null) {
            doc.respondByDate = value;
            return;
        }
        doc.pcStateManager.settingStringField(doc, pcInheritedFieldCount + 3, doc.respondByDate, value, 0);
    }

    private static final String pcGetresponseURL(EdiintCemTrustRequestDoc doc) {
        if (doc.pcStateManager == null) {
            return doc.responseURL;
        }
        doc.pcStateManager.accessingField(pcInheritedFieldCount + 4);
        return doc.responseURL;
    }

    private static final void pcSetresponseURL(EdiintCemTrustRequestDoc doc, String value) {
        if (doc.pcStateManager == null) {
            doc.responseURL = value;
            return;
        }
        doc.pcStateManager.settingStringField(doc, pcInheritedFieldCount + 4, doc.responseURL, value, 0);
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        pcReadUnmanaged(input);
        pcSetDetachedState(input.readObject());
        pcReplaceStateManager((StateManager)input.readObject());
        certificateIssuerName = (String)input.readObject();
        certificateSerialNumber = (String)input.readObject();
        jpaId = input.readLong();
        jpaVersion = input.readInt();
        certificateContentID = (String)input.readObject();
        certificateId = (String)input.readObject();
        certificateUsage = (String)input.readObject();
        respondByDate = (String)input.readObject();
        responseURL = (String)input.readObject();
    }

    @Override
    protected void pcReadUnmanaged(ObjectInput input) throws IOException, ClassNotFoundException {
        super.pcReadUnmanaged(input);
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        pcWriteUnmanaged(output);
        if (pcStateManager != null) {
            if (pcStateManager.writeDetached(output)) {
                return;
            }
        } else {
            output.writeObject(pcGetDetachedState());
            output.writeObject(null);
        }
        output.writeObject(certificateIssuerName);
        output.writeObject(certificateSerialNumber);
        output.writeLong(jpaId);
        output.writeInt(jpaVersion);
        output.writeObject(certificateContentID);
        output.writeObject(certificateId);
        output.writeObject(certificateUsage);
        output.writeObject(respondByDate);
        output.writeObject(responseURL);
    }

    @Override
    protected void pcWriteUnmanaged(ObjectOutput output) throws IOException {
        super.pcWriteUnmanaged(output);
    }
}
