package com.elronor.ediintmsg.cem;

import com.dalrolia.collaboration.certexchange.CertExchangeCertificateStatus;
import com.dalrolia.util.StringUtil;
import com.elronor.events2.event.ExtendedEventContent;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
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
 * This class's two columns are stored with JOINED inheritance in ediintcemTrustResponseDocs,
 * joined to the parent table's row by OID.
 */
@Entity
@Table(name = "ediintcemTrustResponseDocs")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class EdiintCemTrustResponseDoc extends EdiintCemTrustRequestResponse implements PersistenceCapable,
        Externalizable {
    /**
     * The status is stored as the enum constant's name, so renaming a constant breaks rows already
     * written.
     */
    @Column(name = "CertStatus")
    @Enumerated(EnumType.STRING)
    private CertExchangeCertificateStatus certificateStatus;
    @Column(name = "ReasonForRejection")
    private String reasonForRejection;
    /**
     * The logger category is not this class's name, so log configuration must use the string given
     * here.
     */
    private static final Logger logger =
                    Logger.getLogger("com.elronor.ediintmsg.cem.EdiintCemTrustResponse");
    
    /**
     * Constructs an empty object.
     */
    public EdiintCemTrustResponseDoc() {
        // empty
    }
    
    /**
     * Constructor that takes a document and an element as input.
     */
    protected EdiintCemTrustResponseDoc(EdiintCemResponseDoc doc,
                                            Element element) {
        super(doc, element);
    }
    
    /**
     * Returns the certificate status element's data.  Will create an object from
     * the information in the DOM element if that object is not loaded yet.
     * @return CertificateStatus if it exists, else null.
     */
    public CertExchangeCertificateStatus getCertificateStatus() {
        // The field is loaded lazily from the DOM. A missing CertStatus node leaves the field
        // null, so every later call repeats the XPath lookup. A status that was set explicitly is
        // never overwritten by the element.
        if ((pcGetcertificateStatus(this) == null) && (getElement() != null)) {
            Node node = getElement().selectSingleNode(getCertificateStatusXPath());
            // Surrounding whitespace in the element text is trimmed before conversion.
            pcSetcertificateStatus(this,
                            (node == null) ? null :
                                                 EdiintCemCertificateStatus.fromString(node.getText().
                                                                 trim()));
            if (logger.isDebugEnabled()) {
                logger.debug("Built certificateStatus from XML element: " + pcGetcertificateStatus(this));
            }
        }
        return pcGetcertificateStatus(this);
    }
    
    /**
     * Sets certificate status.
     * @param status of certificate.
     */
    public void setCertificateStatus(CertExchangeCertificateStatus status) {
        pcSetcertificateStatus(this, status);
    }
    
    /**
     * Returns the reason for rejection element's data. Will create an object
     * from the information in the DOM element if that object is not loaded yet.
     * @return reason for rejection if it exists, else null.
     */
    public String getReasonForRejection() {
        // This follows the same lazy rule as getCertificateStatus: an absent node keeps the field
        // null and is looked up again on each call. An empty element yields an empty string, not
        // null.
        if ((pcGetreasonForRejection(this) == null) && (getElement() != null)) {
            Node node = getElement().selectSingleNode(getReasonForRejectionXPath());
            pcSetreasonForRejection(this, (node == null) ? null : node.getText().trim());
            if (logger.isDebugEnabled()) {
                logger.debug("Built reasonForRejection from XML element: " + pcGetreasonForRejection(this));
            }
        }
        return pcGetreasonForRejection(this);
    }
    
    /**
     * Sets reason for rejection.
     * @param rejection the reason the certificate was rejected.
     */
    public void setReasonForRejection(String rejection) {
        pcSetreasonForRejection(this, rejection);
    }
    
    /**
     * Loads this object's fields from the XML element, the parent classes'
     * fields first.
     */
    @Override
    public void populateFields() {
        // Parent fields are loaded first, then these two. The getters are called only for their
        // side effect of copying element data into the fields.
        super.populateFields();
        getCertificateStatus();
        getReasonForRejection();
    }
    
    /**
     * Returns a descriptive string representing this trust response.
     * @return a String.
     */
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder(super.toString());
        if (pcGetcertificateStatus(this) != null) {
            buf.append("certificateStatus=").append(pcGetcertificateStatus(this)).append(", ");
        }
        if (pcGetreasonForRejection(this) != null) {
            buf.append("reasonForRejection=\"").append(pcGetreasonForRejection(this)).append("\", ");
        }
        
        // remove the last ", "
        if (buf.length() > 0) {
            buf.delete(buf.length() - 2,
                       buf.length());
        }
        return buf.toString();
    }
    
    /**
     * Gets an event content object which can be used during eventing.
     * @return an event content object.
     */
    public ExtendedEventContent getExtendedEventContent() {
        // The event content is named with the string given here, not with this class's name.
        return populateExtendedEventContent(new ExtendedEventContent("EdiintCemTrustResponse"));
    }
    
    /**
     * Populates the given event content with the parent classes' data followed
     * by the certificate status and reason for rejection of this document.
     * @param content which to populate.
     * @return the populated event content object.
     */
    @Override
    protected ExtendedEventContent populateExtendedEventContent(ExtendedEventContent content) {
        // This reads the raw fields, not the lazy getters. Values not yet loaded from the element
        // are added as null, so populateFields must run first for them to appear.
        super.populateExtendedEventContent(content); // Get the parents' data first
        content.add("CertStatus",
                    pcGetcertificateStatus(this));
        content.add("ReasonForRejection",
                    pcGetreasonForRejection(this));
        return content;
    }
    
    // Creation/population methods (writing to elements).
    /**
     * Creates the element for this document using the factory. Never returns
     * null.
     * @return Element of the child document (transaction) object.
     * @param factory which creates the element.
     * @throws DocumentException if a child element can't be created.
     */
    protected Element createElement(DocumentFactory factory) throws DocumentException {
        // The factory must be set first, because each create*Element call below builds through
        // getDocumentFactory().
        setDocumentFactory(factory);
        // Children are added in the order CertStatus, optional ReasonForRejection,
        // CertificateReference, and that is the order written to the XML.
        Element element = getDocumentFactory().createElement("TrustResponse");
        element.add(createCertStatusElement());
        // This is the same test as in createReasonForRejectionElement, so a null, empty or blank
        // reason is left out rather than raising that method's exception.
        if (!StringUtil.isNullEmptyOrBlank(pcGetreasonForRejection(this))) {
            element.add(createReasonForRejectionElement());
        }
        element.add(createCertificateReferenceElement());
        return element;
    }
    
    /**
     * Creates the cert status element. Will not be necessary for new instances
     * where the element exists.
     * @return the created cert status element.
     * @throws DocumentException if can't create it.
     */
    protected Element createCertStatusElement() throws DocumentException {
        // A certificate status is mandatory; without it no TrustResponse element can be built.
        if (pcGetcertificateStatus(this) == null) {
            throw new DocumentException("Can not create TrustResponse without certificate status");
        }
        Element element = getDocumentFactory().createElement("CertStatus");
        // The status is written with EdiintCemCertificateStatus.toString, the counterpart of the
        // fromString used when reading the element back.
        element.addText(EdiintCemCertificateStatus.toString(pcGetcertificateStatus(this)));
        return element;
    }
    
    /**
     * Creates the reason for rejection element. Will not be necessary for new
     * instances where the element exists.
     * @return the created reason for rejection element.
     * @throws DocumentException if can't create it.
     */
    protected Element createReasonForRejectionElement() throws DocumentException {
        if (StringUtil.isNullEmptyOrBlank(pcGetreasonForRejection(this))) {
            throw new DocumentException("Can not create TrustResponse without reason for rejection");
        }
        Element element = getDocumentFactory().createElement("ReasonForRejection");
        element.addText(pcGetreasonForRejection(this));
        return element;
    }
    
    /**
     * Creates the certificate reference element. Will not be necessary for new
     * instances where the element exists.
     * @return the created certificate reference element.
     * @throws DocumentException if can't create it.
     */
    protected Element createCertificateReferenceElement() throws DocumentException {
        Element element = getDocumentFactory().createElement("CertificateReference");
        element.add(createX509IssuerNameElement());
        element.add(createX509SerialNumberElement());
        return element;
    }
    
    // Xpath methods.
    /**
     * Returns the XPATH for the certificate element.
     * @return the String.
     */
    protected String getCertificateStatusXPath() {
        // The path is relative to this document's element; with prefix cem it is cem:CertStatus.
        return getEdiintCemNamespacePrefix() + ":" + "CertStatus";
    }
    
    /**
     * Returns the XPATH for the reason for rejection element.
     * @return the String.
     */
    protected String getReasonForRejectionXPath() {
        return getEdiintCemNamespacePrefix() + ":" + "ReasonForRejection";
    }
    
    /**
     * Returns the XPATH for the certificate issuer name element.
     * @return the String.
     */
    @Override
    protected String getX509IssuerNameXPath() {
        // The issuer name is nested under CertificateReference and qualified with the XML DSig
        // prefix. With prefixes cem and ds the result is
        // cem:CertificateReference/ds:X509IssuerName.
        return getCertificateReferenceXPath() + "/" + getXmlDsigNamespacePrefix() + ":" +
               "X509IssuerName";
    }
    
    /**
     * Returns the XPATH for the certificate serial number element.
     * @return the String.
     */
    @Override
    protected String getX509SerialNumberXPath() {
        // With prefixes cem and ds the result is cem:CertificateReference/ds:X509SerialNumber.
        return getCertificateReferenceXPath() + "/" + getXmlDsigNamespacePrefix() + ":" +
               "X509SerialNumber";
    }
    
    /**
     * Returns the XPATH for the certificate reference element.
     * @return the String.
     */
    protected String getCertificateReferenceXPath() {
        return getEdiintCemNamespacePrefix() + ":" + "CertificateReference";
    }

    /**
     * These Class objects are cached on first use by pcClassForName during static initialization.
     */
    static Class trustRequestResponseClass;
    static Class certificateStatusClass;
    static Class stringClass;
    static Class trustResponseDocClass;

    /**
     * This class's managed fields are numbered after the superclass's. If the superclass manages 5
     * fields, certificateStatus is index 5 and reasonForRejection index 6.
     */
    private static int pcInheritedFieldCount = EdiintCemTrustRequestResponse.pcGetManagedFieldCount();

    /**
     * The order here fixes the relative indexes 0 and 1 used by every switch and pc accessor
     * below. pcFieldTypes and pcFieldFlags follow the same order.
     */
    private static String[] pcFieldNames = new String[] { "certificateStatus", "reasonForRejection" };
    private static Class[] pcFieldTypes = new Class[] { (certificateStatusClass == null ?
                                                         (certificateStatusClass = pcClassForName("com.dalrolia.collaboration.certexchange.CertExchangeCertificateStatus")) :
                                                         certificateStatusClass), (stringClass ==
                                                                                   null ?
                                                                                   (stringClass =
                                                                                    pcClassForName("java.lang.String")) :
                                                                                   stringClass) };
    private static byte[] pcFieldFlags =
        new byte[] { 26, 26 };
    private static Class pcPCSuperclass = ((trustRequestResponseClass == null) ?
                                           (trustRequestResponseClass =
                                            pcClassForName("com.elronor.ediintmsg.cem.EdiintCemTrustRequestResponse")) :
                                           trustRequestResponseClass);

    protected transient boolean pcVersionInit;

    // Registration must run after the field metadata above is initialized.
    static {
        pcRegister();
    }

    private static void pcRegister() {
        // Field metadata is registered with the OpenJPA registry together with a prototype built
        // by the public no-arg constructor, which therefore runs during class initialization.
        PCRegistry.register((trustResponseDocClass == null ?
                             (trustResponseDocClass =
                              pcClassForName("com.elronor.ediintmsg.cem.EdiintCemTrustResponseDoc")) :
                             trustResponseDocClass), pcFieldNames,
                            pcFieldTypes, pcFieldFlags, pcPCSuperclass, "EdiintCemTrustResponseDoc",
                            new EdiintCemTrustResponseDoc());
    }

    @Override
    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    /**
     * A missing class becomes an Error. Thrown from the static initializer, it leaves this class
     * unusable.
     */
    static Class pcClassForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    @Override
    protected void pcClearFields() {
        // Superclass fields are cleared before this class's.
        super.pcClearFields();
        certificateStatus = null;
        reasonForRejection = null;
    }

    /**
     * A fresh instance is bound to the given state manager and takes its primary key from
     * objectId.
     */
    @Override
    public PersistenceCapable pcNewInstance(StateManager sm, Object objectId, boolean clearFields) {
        EdiintCemTrustResponseDoc doc = new EdiintCemTrustResponseDoc();
        if (clearFields) {
            doc.pcClearFields();
        }
        doc.pcStateManager = sm;
        doc.pcCopyKeyFieldsFromObjectId(objectId);
        return doc;
    }

    @Override
    public PersistenceCapable pcNewInstance(StateManager sm, boolean clearFields) {
        EdiintCemTrustResponseDoc doc = new EdiintCemTrustResponseDoc();
        if (clearFields) {
            doc.pcClearFields();
        }
        doc.pcStateManager = sm;
        return doc;
    }

    /**
     * Subclasses use this as their inherited count, so the 2 must equal the length of
     * pcFieldNames.
     */
    protected static int pcGetManagedFieldCount() {
        return 2 + EdiintCemTrustRequestResponse.pcGetManagedFieldCount();
    }

    @Override
    public void pcReplaceField(int index) {
        // The absolute index is converted to this class's own. Negative values belong to
        // superclasses, and any value above 1 is rejected.
        int relative = index - pcInheritedFieldCount;
        if (relative < 0) {
            super.pcReplaceField(index);
            return;
        }
        switch (relative) {
            default:
                throw new IllegalArgumentException();
            case 0:
                // The state manager supplies the new value, and the field is assigned directly
                // without further notification.
                certificateStatus =
                    (CertExchangeCertificateStatus)pcStateManager.replaceObjectField(this, index);
                return;
            case 1:
                reasonForRejection = pcStateManager.replaceStringField(this, index);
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
    public void pcProvideField(int index) {
        int relative = index - pcInheritedFieldCount;
        if (relative < 0) {
            super.pcProvideField(index);
            return;
        }
        switch (relative) {
            default:
                throw new IllegalArgumentException();
            case 0:
                // The current value is handed to the state manager; the field itself is not
                // changed.
                pcStateManager.providedObjectField(this, index, certificateStatus);
                return;
            case 1:
                pcStateManager.providedStringField(this, index, reasonForRejection);
                return;
            }
    }

    @Override
    public void pcProvideFields(int fieldIndices[]) {
        for (int i = 0; i < fieldIndices.length; i++) {
            pcProvideField(fieldIndices[i]);
        }
    }

    /**
     * This is a plain field copy between instances; pcCopyFields has already checked that both
     * share one state manager.
     */
    protected void pcCopyField(EdiintCemTrustResponseDoc doc, int index) {
        int relative = index - pcInheritedFieldCount;
        if (relative < 0) {
            super.pcCopyField(doc, index);
            return;
        }
        switch (relative) {
            default:
                throw new IllegalArgumentException();
            case 0:
                certificateStatus = doc.certificateStatus;
                return;
            case 1:
                reasonForRejection = doc.reasonForRejection;
                return;
            }
    }

    @Override
    public void pcCopyFields(Object other, int fieldIndices[]) {
        EdiintCemTrustResponseDoc doc = (EdiintCemTrustResponseDoc)other;
        // Both instances must share the same state manager, and it must be non-null. Two unmanaged
        // instances pass the first test and fail the second with IllegalStateException.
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

    private static final CertExchangeCertificateStatus pcGetcertificateStatus(EdiintCemTrustResponseDoc doc) {
        // Unmanaged instances read the field directly. Managed ones first notify the state
        // manager, which can load the field before it is read.
        if (doc.pcStateManager == null) {
            return doc.certificateStatus;
        }
        int i = pcInheritedFieldCount + 0;
        doc.pcStateManager.accessingField(i);
        return doc.certificateStatus;
    }

    private static final void pcSetcertificateStatus(EdiintCemTrustResponseDoc doc, CertExchangeCertificateStatus status) {
        // Managed instances do not assign the field here. The old and new values go to the state
        // manager, which makes the change.
        if (doc.pcStateManager == null) {
            doc.certificateStatus = status;
            return;
        }
        doc.pcStateManager.settingObjectField(doc,
                                              pcInheritedFieldCount + 0,
                                              doc.certificateStatus,
                                              status, 0);
    }

    private static final String pcGetreasonForRejection(EdiintCemTrustResponseDoc doc) {
        if (doc.pcStateManager == null) {
            return doc.reasonForRejection;
        }
        int i = pcInheritedFieldCount + 1;
        doc.pcStateManager.accessingField(i);
        return doc.reasonForRejection;
    }

    private static final void pcSetreasonForRejection(EdiintCemTrustResponseDoc doc, String reason) {
        if (doc.pcStateManager == null) {
            doc.reasonForRejection = reason;
            return;
        }
        doc.pcStateManager.settingStringField(doc,
                                              pcInheritedFieldCount + 1,
                                              doc.reasonForRejection,
                                              reason, 0);
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        // The read order must mirror writeExternal: unmanaged data, detached state, state manager,
        // issuer name, serial number, jpaId, jpaVersion, status, reason.
        pcReadUnmanaged(input);
        pcSetDetachedState(input.readObject());
        pcReplaceStateManager((StateManager)input.readObject());
        // Inherited and own fields are assigned directly, bypassing the state manager.
        certificateIssuerName = (String)input.readObject();
        certificateSerialNumber = (String)input.readObject();
        jpaId = input.readLong();
        jpaVersion = input.readInt();
        certificateStatus = (CertExchangeCertificateStatus)input.readObject();
        reasonForRejection = (String)input.readObject();
    }

    @Override
    protected void pcReadUnmanaged(ObjectInput input) throws IOException,
                                                             ClassNotFoundException {
        super.pcReadUnmanaged(input);
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        pcWriteUnmanaged(output);
        // If the state manager writes the detached form itself, nothing else is written.
        if (pcStateManager != null) {
            if (pcStateManager.writeDetached(output)) {
                return;
            }
        } else {
            // For an unmanaged instance, the detached state and a null state manager fill the two
            // slots that readExternal reads next.
            output.writeObject(pcGetDetachedState());
            output.writeObject(null);
        }
        // These writes must stay in the same order as the reads in readExternal.
        output.writeObject(certificateIssuerName);
        output.writeObject(certificateSerialNumber);
        output.writeLong(jpaId);
        output.writeInt(jpaVersion);
        output.writeObject(certificateStatus);
        output.writeObject(reasonForRejection);
    }

    @Override
    protected void pcWriteUnmanaged(ObjectOutput output) throws IOException {
        super.pcWriteUnmanaged(output);
    }
}
