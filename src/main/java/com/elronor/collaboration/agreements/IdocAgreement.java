/*
 * Maps the IDOC-specific settings of an agreement to the IdocAgreement table, joined to the
 * AgreementStandard parent row through the shared OID key. Four string values and ten boolean
 * flags are kept here. copyInto, the two hash methods and the readExternal/writeExternal pair each
 * walk these fields, and each field feeds exactly one of the two hashes, so a new field has to be
 * added to all of them. copy builds an empty instance and fills it through copyInto after
 * super.copyInto has run. isIdocDocAgreementUnique scans the inherited documentAgreements
 * collection for enabled IDOC document agreements that already hold the same five key values.
 */
package com.elronor.collaboration.agreements;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Holds the IDOC standard settings of an agreement: identification of the partners, enveloping, control numbers and acknowledgements.
 */
@Entity
@Table(name = "IdocAgreement")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class IdocAgreement extends AgreementStandard implements Externalizable {

    public static final String STANDARD = "IDOC";

    /**
     * Each field below maps to the column named in its annotation; the four strings hold values
     * and the ten booleans hold flags, which default to false on a new instance.
     */
    @Column(name = "Client")
    private String client;

    @Column(name = "EdiStandardFlag")
    private String ediStandardFlag;

    @Column(name = "EdiVersion")
    private String ediVersion;

    @Column(name = "TestIndicator")
    private String testIndicator;

    @Column(name = "UseClient")
    private boolean useClient;

    @Column(name = "UseEdiStandardFlag")
    private boolean useEdiStandardFlag;

    @Column(name = "UseEdiVersion")
    private boolean useEdiVersion;

    @Column(name = "UsePartnerNumberReceiver")
    private boolean usePartnerNumberReceiver;

    @Column(name = "UsePartnerNumberSender")
    private boolean usePartnerNumberSender;

    @Column(name = "UsePartnerPortReceiver")
    private boolean usePartnerPortReceiver;

    @Column(name = "UsePartnerPortSender")
    private boolean usePartnerPortSender;

    @Column(name = "UsePartnerTypeReceiver")
    private boolean usePartnerTypeReceiver;

    @Column(name = "UsePartnerTypeSender")
    private boolean usePartnerTypeSender;

    @Column(name = "UseTestIndicator")
    private boolean useTestIndicator;

    /**
     * Externalizable deserialization and JPA both create instances through a public no-argument
     * constructor, so this one has to stay public; all fields start as null or false.
     */
    public IdocAgreement() {
        super();
    }

    /**
     * Creates the IDOC settings of the given agreement.
     */
    public IdocAgreement(final Agreement agreement) {
        // Only the parent state is set from the agreement; every IDOC field here keeps its default
        // of null or false until a setter or copyInto fills it.
        super(agreement);
    }

    public String getClient() {
        return this.client;
    }

    public void setClient(final String client) {
        this.client = client;
    }

    public String getEdiStandardFlag() {
        return this.ediStandardFlag;
    }

    public void setEdiStandardFlag(final String ediStandardFlag) {
        this.ediStandardFlag = ediStandardFlag;
    }

    public String getEdiVersion() {
        return this.ediVersion;
    }

    public void setEdiVersion(final String ediVersion) {
        this.ediVersion = ediVersion;
    }

    public String getTestIndicator() {
        return this.testIndicator;
    }

    public void setTestIndicator(final String testIndicator) {
        this.testIndicator = testIndicator;
    }

    public boolean isUseClient() {
        return this.useClient;
    }

    public void setUseClient(final boolean useClient) {
        this.useClient = useClient;
    }

    public boolean isUseEdiStandardFlag() {
        return this.useEdiStandardFlag;
    }

    public void setUseEdiStandardFlag(final boolean useEdiStandardFlag) {
        this.useEdiStandardFlag = useEdiStandardFlag;
    }

    public boolean isUseEdiVersion() {
        return this.useEdiVersion;
    }

    public void setUseEdiVersion(final boolean useEdiVersion) {
        this.useEdiVersion = useEdiVersion;
    }

    public boolean isUsePartnerNumberReceiver() {
        return this.usePartnerNumberReceiver;
    }

    public void setUsePartnerNumberReceiver(final boolean usePartnerNumberReceiver) {
        this.usePartnerNumberReceiver = usePartnerNumberReceiver;
    }

    public boolean isUsePartnerNumberSender() {
        return this.usePartnerNumberSender;
    }

    public void setUsePartnerNumberSender(final boolean usePartnerNumberSender) {
        this.usePartnerNumberSender = usePartnerNumberSender;
    }

    public boolean isUsePartnerPortReceiver() {
        return this.usePartnerPortReceiver;
    }

    public void setUsePartnerPortReceiver(final boolean usePartnerPortReceiver) {
        this.usePartnerPortReceiver = usePartnerPortReceiver;
    }

    public boolean isUsePartnerPortSender() {
        return this.usePartnerPortSender;
    }

    public void setUsePartnerPortSender(final boolean usePartnerPortSender) {
        this.usePartnerPortSender = usePartnerPortSender;
    }

    public boolean isUsePartnerTypeReceiver() {
        return this.usePartnerTypeReceiver;
    }

    public void setUsePartnerTypeReceiver(final boolean usePartnerTypeReceiver) {
        this.usePartnerTypeReceiver = usePartnerTypeReceiver;
    }

    public boolean isUsePartnerTypeSender() {
        return this.usePartnerTypeSender;
    }

    public void setUsePartnerTypeSender(final boolean usePartnerTypeSender) {
        this.usePartnerTypeSender = usePartnerTypeSender;
    }

    public boolean isUseTestIndicator() {
        return this.useTestIndicator;
    }

    public void setUseTestIndicator(final boolean useTestIndicator) {
        this.useTestIndicator = useTestIndicator;
    }

    /**
     * Builds the copy through copyInto so that parent and IDOC fields are copied by the same code
     * path.
     */
    public Object copy() {
        final IdocAgreement copy = new IdocAgreement();
        copyInto(copy);
        return copy;
    }

    /**
     * A null target is ignored silently, before super.copyInto is called.
     */
    public void copyInto(final Object target) {
        if (target == null) {
            return;
        }
        super.copyInto(target);
        // The parent copy has already run when this cast happens, so a target of another type
        // throws ClassCastException only after the inherited fields were written.
        final IdocAgreement t = (IdocAgreement) target;
        // Strings are shared by reference, which is harmless because String is immutable.
        t.client = this.client;
        t.ediStandardFlag = this.ediStandardFlag;
        t.ediVersion = this.ediVersion;
        t.testIndicator = this.testIndicator;
        t.useClient = this.useClient;
        t.useEdiStandardFlag = this.useEdiStandardFlag;
        t.useEdiVersion = this.useEdiVersion;
        t.usePartnerNumberReceiver = this.usePartnerNumberReceiver;
        t.usePartnerNumberSender = this.usePartnerNumberSender;
        t.usePartnerPortReceiver = this.usePartnerPortReceiver;
        t.usePartnerPortSender = this.usePartnerPortSender;
        t.usePartnerTypeReceiver = this.usePartnerTypeReceiver;
        t.usePartnerTypeSender = this.usePartnerTypeSender;
        t.useTestIndicator = this.useTestIndicator;
    }

    /**
     * Hash of the settings that identify the partners.
     */
    public int getIdentificationHashCode() {
        // Only the six partner flags feed this value. HashCodeBuilder starts at 17, multiplies by
        // 37 and adds 0 for true and 1 for false, so the order of appends matters. With all flags
        // false the first step gives 17*37+1=630 and the second 630*37+1=23311; later steps wrap
        // around on int overflow. Equal flags always give equal results, but different flags can
        // collide.
        return new HashCodeBuilder()
                .append(this.usePartnerNumberReceiver)
                .append(this.usePartnerNumberSender)
                .append(this.usePartnerPortReceiver)
                .append(this.usePartnerPortSender)
                .append(this.usePartnerTypeReceiver)
                .append(this.usePartnerTypeSender)
                .toHashCode();
    }

    /**
     * Hash of the enveloping settings.
     */
    public int computeEnvelopingHashCode() {
        // Covers the four strings and their four use flags. A null string only multiplies the
        // running total by 37, so a null and a string whose hashCode is 0 contribute the same.
        return new HashCodeBuilder()
                .append(this.client)
                .append(this.ediStandardFlag)
                .append(this.ediVersion)
                .append(this.testIndicator)
                .append(this.useClient)
                .append(this.useEdiStandardFlag)
                .append(this.useEdiVersion)
                .append(this.useTestIndicator)
                .toHashCode();
    }

    /**
     * Whether no enabled document agreement of this standard, other than the excluded one, has the
     * given version, type and idoc key values.
     *
     * @param exclude the document agreement being edited, or null to check against every one
     */
    public boolean isIdocDocAgreementUnique(final String docVersion, final String docType, final String typeExtended, final String messageType, final String ediMessageType, final DocumentAgreement exclude) {
        // Each element is cast to DocumentAgreement, so an element of another type throws
        // ClassCastException. An empty collection skips the loop and the method returns true.
        for (Object o : this.documentAgreements) {
            DocumentAgreement documentAgreement = (DocumentAgreement) o;
            // exclude is compared by identity, not equals. Disabled entries and those that are not
            // IdocDocumentAgreement never count as duplicates.
            if (documentAgreement == exclude || !documentAgreement.isEnabled() || !(documentAgreement instanceof IdocDocumentAgreement)) {
                continue;
            }
            IdocDocumentAgreement other = (IdocDocumentAgreement) documentAgreement;
            // A duplicate needs all five values to match under same. For example, if the arguments
            // equal an entry's values except that messageType is null while the entry holds a
            // non-null value, that entry does not count.
            if (same(docVersion, other.getVersion()) && same(docType, other.getType()) && same(typeExtended, other.getTypeExtended()) && same(messageType, other.getMessageType()) && same(ediMessageType, other.getEdiMessageType())) {
                return false;
            }
        }
        return true;
    }

    private static boolean same(final Object a, final Object b) {
        // Null-safe equality: null matches only null, and otherwise String.equals decides.
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        // Fields must be read in exactly the order writeExternal writes them, after the parent
        // state. Reordering, adding or removing a field breaks reading of streams written before
        // the change.
        super.readExternal(input);
        this.client = (String) input.readObject();
        this.ediStandardFlag = (String) input.readObject();
        this.ediVersion = (String) input.readObject();
        this.testIndicator = (String) input.readObject();
        this.useClient = input.readBoolean();
        this.useEdiStandardFlag = input.readBoolean();
        this.useEdiVersion = input.readBoolean();
        this.usePartnerNumberReceiver = input.readBoolean();
        this.usePartnerNumberSender = input.readBoolean();
        this.usePartnerPortReceiver = input.readBoolean();
        this.usePartnerPortSender = input.readBoolean();
        this.usePartnerTypeReceiver = input.readBoolean();
        this.usePartnerTypeSender = input.readBoolean();
        this.useTestIndicator = input.readBoolean();
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        // The parent state is written first, then the strings with writeObject (null allowed),
        // then the flags with writeBoolean, in the order readExternal expects.
        super.writeExternal(output);
        output.writeObject(this.client);
        output.writeObject(this.ediStandardFlag);
        output.writeObject(this.ediVersion);
        output.writeObject(this.testIndicator);
        output.writeBoolean(this.useClient);
        output.writeBoolean(this.useEdiStandardFlag);
        output.writeBoolean(this.useEdiVersion);
        output.writeBoolean(this.usePartnerNumberReceiver);
        output.writeBoolean(this.usePartnerNumberSender);
        output.writeBoolean(this.usePartnerPortReceiver);
        output.writeBoolean(this.usePartnerPortSender);
        output.writeBoolean(this.usePartnerTypeReceiver);
        output.writeBoolean(this.usePartnerTypeSender);
        output.writeBoolean(this.useTestIndicator);
    }
}
