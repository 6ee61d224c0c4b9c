/*
 * Maps the NACHA-specific settings of an agreement to the NachaAgreement table, joined to the
 * AgreementStandard parent row through the shared OID key. The class keeps fifteen strings, one
 * int and eight booleans. copyInto, both hash methods and the readExternal/writeExternal pair each
 * walk these fields. Each field feeds exactly one of the two hashes: twelve go to identification
 * and twelve to enveloping, so any new field has to be placed in one of them and added to the copy
 * and stream code. copy builds an empty instance and fills it through copyInto.
 * isNachaDocAgreementUnique searches the inherited documentAgreements collection for enabled NACHA
 * document agreements with the same five key values.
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
 * Holds the NACHA standard settings of an agreement: identification of the partners, enveloping, control numbers and acknowledgements.
 */
@Entity
@Table(name = "NachaAgreement")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class NachaAgreement extends AgreementStandard implements Externalizable {

    public static final String STANDARD = "NACHA";

    /**
     * Each field below maps to the column named in its annotation. The booleans default to false,
     * the strings to null and maxNumbDocs to 0 on a new instance.
     */
    @Column(name = "AcceptGroups")
    private boolean acceptGroups;

    @Column(name = "BatchRejectionRule")
    private String batchRejectionRule;

    @Column(name = "CompanyEntryDescription")
    private String companyEntryDescription;

    @Column(name = "CompanyName")
    private String companyName;

    @Column(name = "CustomRejectionTypes")
    private String customRejectionTypes;

    @Column(name = "EnvelopeTimeout")
    private String envelopeTimeout;

    @Column(name = "FileIdModifier")
    private String fileIdModifier;

    @Column(name = "FileRejectionRule")
    private String fileRejectionRule;

    @Column(name = "FormatCode")
    private String formatCode;

    @Column(name = "GroupTimeout")
    private String groupTimeout;

    @Column(name = "GroupTimeoutAction")
    private String groupTimeoutAction;

    /**
     * The only int field. It is copied by value, streamed with writeInt and readInt, and adds its
     * own value to the enveloping hash.
     */
    @Column(name = "MaxNumbDocs")
    private int maxNumbDocs;

    @Column(name = "OriginatingDFIId")
    private String originatingDFIId;

    @Column(name = "PriorityCode")
    private String priorityCode;

    @Column(name = "ReferenceCode")
    private String referenceCode;

    @Column(name = "ScheduleTimeToEnvelope")
    private String scheduleTimeToEnvelope;

    @Column(name = "StdEntryClassCode")
    private String stdEntryClassCode;

    @Column(name = "UseFileIdModifier")
    private boolean useFileIdModifier;

    @Column(name = "UseImmediateIdReceiver")
    private boolean useImmediateIdReceiver;

    @Column(name = "UseImmediateIdSender")
    private boolean useImmediateIdSender;

    @Column(name = "UseImmediateNameReceiver")
    private boolean useImmediateNameReceiver;

    @Column(name = "UseImmediateNameSender")
    private boolean useImmediateNameSender;

    @Column(name = "UseReferenceCode")
    private boolean useReferenceCode;

    @Column(name = "UseTriggerMessage")
    private boolean useTriggerMessage;

    /**
     * Externalizable deserialization and JPA both create instances through a public no-argument
     * constructor, so this one has to stay public.
     */
    public NachaAgreement() {
        super();
    }

    /**
     * Creates the NACHA settings of the given agreement.
     */
    public NachaAgreement(final Agreement agreement) {
        // Only the parent state is set from the agreement; every NACHA field keeps its default
        // until a setter or copyInto fills it.
        super(agreement);
    }

    public boolean isAcceptGroups() {
        return this.acceptGroups;
    }

    public void setAcceptGroups(final boolean acceptGroups) {
        this.acceptGroups = acceptGroups;
    }

    public String getBatchRejectionRule() {
        return this.batchRejectionRule;
    }

    public void setBatchRejectionRule(final String batchRejectionRule) {
        this.batchRejectionRule = batchRejectionRule;
    }

    public String getCompanyEntryDescription() {
        return this.companyEntryDescription;
    }

    public void setCompanyEntryDescription(final String companyEntryDescription) {
        this.companyEntryDescription = companyEntryDescription;
    }

    public String getCompanyName() {
        return this.companyName;
    }

    public void setCompanyName(final String companyName) {
        this.companyName = companyName;
    }

    public String getCustomRejectionTypes() {
        return this.customRejectionTypes;
    }

    public void setCustomRejectionTypes(final String customRejectionTypes) {
        this.customRejectionTypes = customRejectionTypes;
    }

    public String getEnvelopeTimeout() {
        return this.envelopeTimeout;
    }

    public void setEnvelopeTimeout(final String envelopeTimeout) {
        this.envelopeTimeout = envelopeTimeout;
    }

    public String getFileIdModifier() {
        return this.fileIdModifier;
    }

    public void setFileIdModifier(final String fileIdModifier) {
        this.fileIdModifier = fileIdModifier;
    }

    public String getFileRejectionRule() {
        return this.fileRejectionRule;
    }

    public void setFileRejectionRule(final String fileRejectionRule) {
        this.fileRejectionRule = fileRejectionRule;
    }

    public String getFormatCode() {
        return this.formatCode;
    }

    public void setFormatCode(final String formatCode) {
        this.formatCode = formatCode;
    }

    public String getGroupTimeout() {
        return this.groupTimeout;
    }

    public void setGroupTimeout(final String groupTimeout) {
        this.groupTimeout = groupTimeout;
    }

    public String getGroupTimeoutAction() {
        return this.groupTimeoutAction;
    }

    public void setGroupTimeoutAction(final String groupTimeoutAction) {
        this.groupTimeoutAction = groupTimeoutAction;
    }

    public int getMaxNumbDocs() {
        return this.maxNumbDocs;
    }

    public void setMaxNumbDocs(final int maxNumbDocs) {
        this.maxNumbDocs = maxNumbDocs;
    }

    public String getOriginatingDFIId() {
        return this.originatingDFIId;
    }

    public void setOriginatingDFIId(final String originatingDFIId) {
        this.originatingDFIId = originatingDFIId;
    }

    public String getPriorityCode() {
        return this.priorityCode;
    }

    public void setPriorityCode(final String priorityCode) {
        this.priorityCode = priorityCode;
    }

    public String getReferenceCode() {
        return this.referenceCode;
    }

    public void setReferenceCode(final String referenceCode) {
        this.referenceCode = referenceCode;
    }

    public String getScheduleTimeToEnvelope() {
        return this.scheduleTimeToEnvelope;
    }

    public void setScheduleTimeToEnvelope(final String scheduleTimeToEnvelope) {
        this.scheduleTimeToEnvelope = scheduleTimeToEnvelope;
    }

    public String getStdEntryClassCode() {
        return this.stdEntryClassCode;
    }

    public void setStdEntryClassCode(final String stdEntryClassCode) {
        this.stdEntryClassCode = stdEntryClassCode;
    }

    public boolean isUseFileIdModifier() {
        return this.useFileIdModifier;
    }

    public void setUseFileIdModifier(final boolean useFileIdModifier) {
        this.useFileIdModifier = useFileIdModifier;
    }

    public boolean isUseImmediateIdReceiver() {
        return this.useImmediateIdReceiver;
    }

    public void setUseImmediateIdReceiver(final boolean useImmediateIdReceiver) {
        this.useImmediateIdReceiver = useImmediateIdReceiver;
    }

    public boolean isUseImmediateIdSender() {
        return this.useImmediateIdSender;
    }

    public void setUseImmediateIdSender(final boolean useImmediateIdSender) {
        this.useImmediateIdSender = useImmediateIdSender;
    }

    public boolean isUseImmediateNameReceiver() {
        return this.useImmediateNameReceiver;
    }

    public void setUseImmediateNameReceiver(final boolean useImmediateNameReceiver) {
        this.useImmediateNameReceiver = useImmediateNameReceiver;
    }

    public boolean isUseImmediateNameSender() {
        return this.useImmediateNameSender;
    }

    public void setUseImmediateNameSender(final boolean useImmediateNameSender) {
        this.useImmediateNameSender = useImmediateNameSender;
    }

    public boolean isUseReferenceCode() {
        return this.useReferenceCode;
    }

    public void setUseReferenceCode(final boolean useReferenceCode) {
        this.useReferenceCode = useReferenceCode;
    }

    public boolean isUseTriggerMessage() {
        return this.useTriggerMessage;
    }

    public void setUseTriggerMessage(final boolean useTriggerMessage) {
        this.useTriggerMessage = useTriggerMessage;
    }

    /**
     * Builds the copy through copyInto so that parent and NACHA fields are copied by the same code
     * path.
     */
    public Object copy() {
        final NachaAgreement copy = new NachaAgreement();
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
        // The parent copy has already run when this cast happens, so a target that is not a
        // NachaAgreement throws ClassCastException only after the inherited fields were written.
        final NachaAgreement t = (NachaAgreement) target;
        // All 24 fields are assigned one by one. Strings are shared by reference, which is
        // harmless because String is immutable.
        t.acceptGroups = this.acceptGroups;
        t.batchRejectionRule = this.batchRejectionRule;
        t.companyEntryDescription = this.companyEntryDescription;
        t.companyName = this.companyName;
        t.customRejectionTypes = this.customRejectionTypes;
        t.envelopeTimeout = this.envelopeTimeout;
        t.fileIdModifier = this.fileIdModifier;
        t.fileRejectionRule = this.fileRejectionRule;
        t.formatCode = this.formatCode;
        t.groupTimeout = this.groupTimeout;
        t.groupTimeoutAction = this.groupTimeoutAction;
        t.maxNumbDocs = this.maxNumbDocs;
        t.originatingDFIId = this.originatingDFIId;
        t.priorityCode = this.priorityCode;
        t.referenceCode = this.referenceCode;
        t.scheduleTimeToEnvelope = this.scheduleTimeToEnvelope;
        t.stdEntryClassCode = this.stdEntryClassCode;
        t.useFileIdModifier = this.useFileIdModifier;
        t.useImmediateIdReceiver = this.useImmediateIdReceiver;
        t.useImmediateIdSender = this.useImmediateIdSender;
        t.useImmediateNameReceiver = this.useImmediateNameReceiver;
        t.useImmediateNameSender = this.useImmediateNameSender;
        t.useReferenceCode = this.useReferenceCode;
        t.useTriggerMessage = this.useTriggerMessage;
    }

    /**
     * Hash of the settings that identify the partners.
     */
    public int getIdentificationHashCode() {
        // Takes six strings and six flags in a fixed order. HashCodeBuilder starts at 17 and
        // multiplies by 37 before each append: a string adds its hashCode, a null adds nothing,
        // true adds 0 and false adds 1. Swapping two appends changes the result for most inputs.
        // Equal settings always give equal values, but unequal settings can collide, so a match
        // does not prove the settings are the same.
        return new HashCodeBuilder()
                .append(this.fileIdModifier)
                .append(this.formatCode)
                .append(this.originatingDFIId)
                .append(this.priorityCode)
                .append(this.referenceCode)
                .append(this.stdEntryClassCode)
                .append(this.useFileIdModifier)
                .append(this.useImmediateIdReceiver)
                .append(this.useImmediateIdSender)
                .append(this.useImmediateNameReceiver)
                .append(this.useImmediateNameSender)
                .append(this.useReferenceCode)
                .toHashCode();
    }

    /**
     * Hash of the enveloping settings.
     */
    public int computeEnvelopingHashCode() {
        // With every field at its default, the first step is 17*37+1=630 for acceptGroups false
        // and the second is 630*37=23310 for a null batchRejectionRule. The int maxNumbDocs adds
        // its own value, so 0 and null both only multiply. Larger totals wrap around on int
        // overflow without error.
        return new HashCodeBuilder()
                .append(this.acceptGroups)
                .append(this.batchRejectionRule)
                .append(this.companyEntryDescription)
                .append(this.companyName)
                .append(this.customRejectionTypes)
                .append(this.envelopeTimeout)
                .append(this.fileRejectionRule)
                .append(this.groupTimeout)
                .append(this.groupTimeoutAction)
                .append(this.maxNumbDocs)
                .append(this.scheduleTimeToEnvelope)
                .append(this.useTriggerMessage)
                .toHashCode();
    }

    /**
     * Whether no enabled document agreement of this standard, other than the excluded one, has the
     * given version, type and nacha key values.
     *
     * @param exclude the document agreement being edited, or null to check against every one
     */
    public boolean isNachaDocAgreementUnique(final String docVersion, final String docType, final String addendaType, final String addendaVersion, final String addendaDocument, final DocumentAgreement exclude) {
        // Each element is cast to DocumentAgreement, so an element of another type throws
        // ClassCastException. An empty collection skips the loop and the method returns true.
        for (Object o : this.documentAgreements) {
            DocumentAgreement documentAgreement = (DocumentAgreement) o;
            // exclude is compared by identity, not equals, so an equal but distinct instance is
            // still checked. Disabled entries and those that are not NachaDocumentAgreement never
            // count as duplicates.
            if (documentAgreement == exclude || !documentAgreement.isEnabled() || !(documentAgreement instanceof NachaDocumentAgreement)) {
                continue;
            }
            NachaDocumentAgreement other = (NachaDocumentAgreement) documentAgreement;
            // A duplicate needs all five values to match under same. For example, an enabled entry
            // with the same version, type, addendaType and addendaVersion whose addendaDocument is
            // null, while the argument is non-null, does not count; if that argument were also
            // null, the method would return false.
            if (same(docVersion, other.getVersion()) && same(docType, other.getType()) && same(addendaType, other.getAddendaType()) && same(addendaVersion, other.getAddendaVersion()) && same(addendaDocument, other.getAddendaDocument())) {
                // Returns on the first duplicate found; later entries are not examined.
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
        // state. The mix of readBoolean, readObject and readInt has to match each write call type
        // by type, or later values are read from the wrong bytes.
        super.readExternal(input);
        this.acceptGroups = input.readBoolean();
        this.batchRejectionRule = (String) input.readObject();
        this.companyEntryDescription = (String) input.readObject();
        this.companyName = (String) input.readObject();
        this.customRejectionTypes = (String) input.readObject();
        this.envelopeTimeout = (String) input.readObject();
        this.fileIdModifier = (String) input.readObject();
        this.fileRejectionRule = (String) input.readObject();
        this.formatCode = (String) input.readObject();
        this.groupTimeout = (String) input.readObject();
        this.groupTimeoutAction = (String) input.readObject();
        // readInt pairs with writeInt for maxNumbDocs; reading it as an object would desynchronize
        // every following field.
        this.maxNumbDocs = input.readInt();
        this.originatingDFIId = (String) input.readObject();
        this.priorityCode = (String) input.readObject();
        this.referenceCode = (String) input.readObject();
        this.scheduleTimeToEnvelope = (String) input.readObject();
        this.stdEntryClassCode = (String) input.readObject();
        this.useFileIdModifier = input.readBoolean();
        this.useImmediateIdReceiver = input.readBoolean();
        this.useImmediateIdSender = input.readBoolean();
        this.useImmediateNameReceiver = input.readBoolean();
        this.useImmediateNameSender = input.readBoolean();
        this.useReferenceCode = input.readBoolean();
        this.useTriggerMessage = input.readBoolean();
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        // The parent state is written first, then the fields in alphabetical order. Strings go
        // through writeObject so null survives the round trip. Reordering, adding or removing a
        // field breaks reading of streams written before the change.
        super.writeExternal(output);
        output.writeBoolean(this.acceptGroups);
        output.writeObject(this.batchRejectionRule);
        output.writeObject(this.companyEntryDescription);
        output.writeObject(this.companyName);
        output.writeObject(this.customRejectionTypes);
        output.writeObject(this.envelopeTimeout);
        output.writeObject(this.fileIdModifier);
        output.writeObject(this.fileRejectionRule);
        output.writeObject(this.formatCode);
        output.writeObject(this.groupTimeout);
        output.writeObject(this.groupTimeoutAction);
        output.writeInt(this.maxNumbDocs);
        output.writeObject(this.originatingDFIId);
        output.writeObject(this.priorityCode);
        output.writeObject(this.referenceCode);
        output.writeObject(this.scheduleTimeToEnvelope);
        output.writeObject(this.stdEntryClassCode);
        output.writeBoolean(this.useFileIdModifier);
        output.writeBoolean(this.useImmediateIdReceiver);
        output.writeBoolean(this.useImmediateIdSender);
        output.writeBoolean(this.useImmediateNameReceiver);
        output.writeBoolean(this.useImmediateNameSender);
        output.writeBoolean(this.useReferenceCode);
        output.writeBoolean(this.useTriggerMessage);
    }
}
