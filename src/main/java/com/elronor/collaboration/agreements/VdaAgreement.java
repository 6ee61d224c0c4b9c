package com.elronor.collaboration.agreements;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.messagingids.VdaMessagingId;
import com.elronor.collaboration.messagingprofile.DocumentService;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * Every persistent field of this class is read and written through the static pcGet/pcSet
 * accessors below rather than directly, so that an attached OpenJPA state manager sees each access
 * and change.
 */
@Entity
@Table(name = "VdaAgreement")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class VdaAgreement extends AgreementStandard implements PersistenceCapable, Externalizable {

    public static final String STANDARD = "VDA";
    /**
     * Keep this value unchanged while previously serialized instances must still be readable.
     */
    private static final long serialVersionUID = 8648490309469234967L;

    public static final String VDA_ROLE_CUSTOMER = "Customer";
    public static final String VDA_ROLE_SUPPLIER = "Supplier";

    /**
     * setRoleIfValid accepts only these two values, with an exact, case-sensitive match.
     */
    private static final String[] VALID_ROLES = new String[]{VDA_ROLE_CUSTOMER, VDA_ROLE_SUPPLIER};

    /**
     * Determine if the partner code properties will be set on the sender when sending an outbound
     * VDA message.
     *
     * @return <code>true</code>.
     */
    public boolean isUsePartnerCodeSender() {

        // This is always true for VDA, whatever the other settings hold.
        return true;
    }

    /**
     * Determine if the partner code properties will be set on the receiver when sending an inbound
     * VDA message.
     *
     * @return <code>true</code>.
     */
    public boolean isUsePartnerCodeReceiver() {
        return true;
    }

    /**
     * Get the appropriate partner code for the given agreement depending on if we are building an outbound or inbound
     * message type.
     *
     * @param forOutbound <code>true</code> if we are sending an outbound message, <code>false</code> if inbound.
     * @return The appropriate partner code value.
     */
    public String getPartnerCode(final boolean forOutbound) {
        // The identifier is resolved by the agreements API from this agreement, the VdaMessagingId
        // type and the direction; nothing is stored here.
        return AgreementsApi.getInstance().getPartnerIdentifier(VdaMessagingId.class, "getPartnerCode", this,
                forOutbound);
    }

    /**
     * This attribute is used to store if a VDA messaging interface is
     * using the VDA Role (Customer or Supplier) to set the partner code.
     */
    @Column(name="UseVdaRole")
    private boolean useVdaRole = true;

    /**
     * This attribute is used to indicate if a VDA messaging interface is
     * using the VDA Role (Customer or Supplier) to set the partner code.
     *
     * @return <code>true</code> if the VDA role is being used.
     */

    public boolean isUseVdaRole() {
        return pcGetuseVdaRole(this);
    }

    /**
     * used to store whether a VDA messaging interface is using the VDA Role (Customer or Supplier) to set the partner
     * code.
     *
     * @param useVdaRole indicates whether the the VDA role is being used
     */
    public void setUseVdaRole(final boolean useVdaRole) {
        pcSetuseVdaRole(this, useVdaRole);
    }

    /**
     * role attribute.
     */
    @Column(name="VdaRole")
    private String role = VDA_ROLE_CUSTOMER;

    /**
     * Retrieves the value of the role attribute.
     * @return the value of the role attribute
     */
    public String getRole() {
        return pcGetrole(this);
    }

    /**
     * Sets the value of the role attribute.
     * @param role the value of the role attribute
     */
    public void setRole(final String role) {
        pcSetrole(this, role);
    }

    /**
      * customer property attribute.
      */
    @Column(name="CustomerProperty")
    private String customerProperty;

    /**
     * Return the customer partner identifier name.
     *
     * @return Current value of the partner code for the customer partner identifier.
     */
    public String getCustomerProperty() {
        return pcGetcustomerProperty(this);
    }

    /**
     * Sets the customer partner identifier name.
     *
     * @param customerProperty The customer partner identifier name.
     */
    public void setCustomerProperty(final String customerProperty) {
        pcSetcustomerProperty(this, customerProperty);
    }

    /**
      * supplier property attribute.
      */
    @Column(name="SupplierProperty")
    private String supplierProperty;

    /**
     * Return the supplier partner identifier name.
     *
     * @return Current value of the partner identifier for the supplier partner identifier.
     */
    public String getSupplierProperty() {
        return pcGetsupplierProperty(this);
    }

    /**
     * Sets the supplier partner identifier name to set values in.
     *
     * @param supplierProperty The partner identifier name that holds supplier partner identifier values.
     */
    public void setSupplierProperty(final String supplierProperty) {
        pcSetsupplierProperty(this, supplierProperty);
    }

    /**
     * Specifies a transmission number generator for the agreement. This value
     * is used by the generation process to create a unique transmission number for the message.
     */
    @Column(name="TransmissionNumberGenerator")
    private String transmissionNumberGenerator = "$TransNumber:5$";

    /**
     * Retrieves the value of the transmission number generator name.
     * @return the value of the transmission number generator name.
     */
    public String getTransmissionNumberGenerator() {
        return pcGettransmissionNumberGenerator(this);
    }

    /**
     * Sets the value of the transmission number generator name.
     * @param transmissionNumberGenerator the value of the transmission number generator name
     */
    public void setTransmissionNumberGenerator(final String transmissionNumberGenerator) {
        pcSettransmissionNumberGenerator(this, transmissionNumberGenerator);
    }

    /**
     * Retrieves the value of the transmission number generator tag from the TransmissionNumberGenerator Property
     * @return the value of the transmission number generator tag string.
     */
    public String getTransmissionNumberGeneratorTag() {
        // Returns the text between the first '$' and the first ':'; for "$TransNumber:5$" that is
        // "TransNumber". It returns an empty string when the value is null or lacks either
        // character.
        String transTag = "";
        if (pcGettransmissionNumberGenerator(this) != null) {
            int firstIndex = pcGettransmissionNumberGenerator(this).indexOf('$');
            int lastIndex = pcGettransmissionNumberGenerator(this).indexOf(':');
            if (firstIndex != -1 && lastIndex != -1) {
                transTag = pcGettransmissionNumberGenerator(this).substring(firstIndex + 1, lastIndex);
            }
        }
        return transTag;
    }

    /**
     * Sets the role property of the agreement, defaulting to CUSTOMER when empty.
     *
     * @param role the new value to set
     * @throws IllegalArgumentException if role is not one of the valid values (CUSTOMER
     * or SUPPLIER)
     */
    public void setRoleIfValid(final String role) {
        // A null or empty role falls back to Customer instead of failing.
        if (StringUtil.isNullOrEmpty(role)) {
            pcSetrole(this, VDA_ROLE_CUSTOMER);
        } else {
            boolean isValid = false;
            for (final String validRole : VALID_ROLES) {
                if (validRole.equals(role)) {
                    pcSetrole(this, role);
                    isValid = true;
                    break;
                }
            }

            // An unknown role throws and leaves the current role unchanged.
            if (!isValid) {
                throw new IllegalArgumentException(String.format("Illegal VDA role '%s' (must be one of: %s)",
                        role, Arrays.toString(VALID_ROLES)));
            }
        }
    }

    /**
     * Whether the old transmission number validation is used.
     */
    @Column(name="ValidateTransNumOld")
     private boolean validateTransNumOld = false;

    /**
     * This attribute is used to indicate if a VDA messaging interface is
     * using the old transmission number validation.
     *
     * @return <code>true</code> if old validation is being used.
     */

    public boolean isValidateTransNumOld() {
        return pcGetvalidateTransNumOld(this);
    }

    /**
     * used to store whether a VDA messaging interface is using the old transmission number validation.
     *
     * @param validateTransNumOld indicates whether old validation is being used.
     */
    public void setValidateTransNumOld(final boolean validateTransNumOld) {
        pcSetvalidateTransNumOld(this, validateTransNumOld);
    }

    /**
     * Creates an empty VdaAgreement.
     */
    public VdaAgreement() {
        super();
    }

    /**
     * Creates a VdaAgreement based on the values specified in the supplied Agreement
     * object.
     *
     * @param copyTarget The agreement to copy to this object.
     */
    public VdaAgreement(final Agreement copyTarget) {
        super(copyTarget);
    }

    /**
     * Make a copy of this Agreement.
     *
     * @return Agreement Object
     */
    public Object copy() {
        // The default constructor sets the declared defaults first, and copyInto then overwrites
        // the copied fields.
        final VdaAgreement copy = new VdaAgreement();
        copyInto(copy);
        return copy;
    }

    /**
     * Copy this object into the target.
     * @param target the agreement receiving the values
     */
    public void copyInto(final Object target) {
        // A null target is silently ignored.
        if (target == null) {
            return;
        }

        super.copyInto(target);
        // Throws ClassCastException when the target is not a VdaAgreement; the superclass part has
        // already been copied by then.
        final VdaAgreement t = (VdaAgreement) target;

        // VDA specific properties
        pcSetrole(t, pcGetrole(this));
        pcSettransmissionNumberGenerator(t, pcGettransmissionNumberGenerator(this));
        pcSetuseVdaRole(t, pcGetuseVdaRole(this));
        pcSetvalidateTransNumOld(t, pcGetvalidateTransNumOld(this));

        pcSetcustomerProperty(t, pcGetcustomerProperty(this));
        pcSetsupplierProperty(t, pcGetsupplierProperty(this));
    }

    /**
     * Create a hash code for the identification fields.
     * @return An int that represents the identification section
     */
    public int getIdentificationHashCode() {
        // Only these three fields affect the identification hash.
        return new HashCodeBuilder()
                .append(pcGetuseVdaRole(this))
                .append(pcGetcustomerProperty(this))
                .append(pcGetsupplierProperty(this))
                .toHashCode();
    }

    /**
     * Generates a hashcode for the enveloping section of the connection.
     * @return An int representing the envelope of the settings
     */
    public int computeEnvelopingHashCode() {
        // Only the transmission number generator affects the enveloping hash.
        return new HashCodeBuilder()
                .append(pcGettransmissionNumberGenerator(this))
                .toHashCode();
    }
    public static final String CLASS_PACKAGE = "class com.elronor.collaboration.agreements.VdaAgreement";

    static Class class$com$elronor$collaboration$agreements$AgreementStandard;

    static Class class$java$lang$String;

    static Class class$com$elronor$collaboration$agreements$VdaAgreement;

    /**
     * The absolute field index used with the state manager is this count plus the local index. If
     * the superclass manages 10 fields, customerProperty is 10 and validateTransNumOld is 15.
     */
    private static int pcInheritedFieldCount = AgreementStandard.pcGetManagedFieldCount();

    /**
     * The order here defines the local indexes 0 to 5. pcFieldTypes, pcFieldFlags, every switch
     * below and the offsets in the pcGet/pcSet accessors must follow the same order.
     */
    private static String[] pcFieldNames = new String[] { "customerProperty", "role", "supplierProperty", "transmissionNumberGenerator", "useVdaRole", "validateTransNumOld" };

    private static Class[] pcFieldTypes = new Class[] { (class$java$lang$String != null ? class$java$lang$String : (class$java$lang$String = class$("java.lang.String"))), (class$java$lang$String != null ? class$java$lang$String : (class$java$lang$String = class$("java.lang.String"))), (class$java$lang$String != null ? class$java$lang$String : (class$java$lang$String = class$("java.lang.String"))), (class$java$lang$String != null ? class$java$lang$String : (class$java$lang$String = class$("java.lang.String"))), Boolean.TYPE, Boolean.TYPE };

    /**
     * There is one flag per field, in pcFieldNames order.
     */
    private static byte[] pcFieldFlags = new byte[] { 26, 26, 26, 26, 26, 26 };

    private static Class pcPCSuperclass = (class$com$elronor$collaboration$agreements$AgreementStandard != null ? class$com$elronor$collaboration$agreements$AgreementStandard : (class$com$elronor$collaboration$agreements$AgreementStandard = class$("com.elronor.collaboration.agreements.AgreementStandard")));

    protected transient boolean pcVersionInit;

    // Registers the persistent field metadata of this class with OpenJPA.
    static {
        // Registration passes a new instance, so the constructor and its field defaults run while
        // this class is being initialized.
        PCRegistry.register(class$com$elronor$collaboration$agreements$VdaAgreement != null
                ? class$com$elronor$collaboration$agreements$VdaAgreement
                : (class$com$elronor$collaboration$agreements$VdaAgreement = class$("com.elronor.collaboration.agreements.VdaAgreement")),
                pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "VdaAgreement", new VdaAgreement());
    }

    static Class class$(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // A class that cannot be found here is reported as a linkage error rather than a
            // checked exception.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Resets to Java defaults, not the declared ones: role becomes null rather than Customer, and
     * useVdaRole becomes false rather than true.
     */
    protected void pcClearFields() {
        super.pcClearFields();
        this.customerProperty = null;
        this.role = null;
        this.supplierProperty = null;
        this.transmissionNumberGenerator = null;
        this.useVdaRole = false;
        this.validateTransNumOld = false;
    }

    /**
     * With clear set, the instance drops the constructor defaults before the state manager fills
     * it, and the key fields come from the object id.
     */
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
        VdaAgreement inst = new VdaAgreement();
        if (clear) {
            inst.pcClearFields();
        }
        inst.pcStateManager = sm;
        inst.pcCopyKeyFieldsFromObjectId(oid);
        return inst;
    }

    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
        VdaAgreement inst = new VdaAgreement();
        if (clear) {
            inst.pcClearFields();
        }
        inst.pcStateManager = sm;
        return inst;
    }

    protected static int pcGetManagedFieldCount() {
        // The 6 must equal the number of entries in pcFieldNames.
        return 6 + AgreementStandard.pcGetManagedFieldCount();
    }

    public void pcReplaceField(int index) {
        // Converts the absolute index to a local one; a negative result belongs to a superclass
        // field and is handed up with its absolute index restored.
        index -= pcInheritedFieldCount;
        if (index < 0) {
            super.pcReplaceField(index + pcInheritedFieldCount);
            return;
        }
        switch (index) {
            case 0:
                this.customerProperty = this.pcStateManager.replaceStringField(this,
                        index + pcInheritedFieldCount);
                return;
            case 1:
                this.role = this.pcStateManager.replaceStringField(this,
                        index + pcInheritedFieldCount);
                return;
            case 2:
                this.supplierProperty = this.pcStateManager.replaceStringField(this,
                        index + pcInheritedFieldCount);
                return;
            case 3:
                this.transmissionNumberGenerator = this.pcStateManager.replaceStringField(this,
                        index + pcInheritedFieldCount);
                return;
            case 4:
                this.useVdaRole = this.pcStateManager.replaceBooleanField(this,
                        index + pcInheritedFieldCount);
                return;
            case 5:
                this.validateTransNumOld = this.pcStateManager.replaceBooleanField(this,
                        index + pcInheritedFieldCount);
                return;
        }
        // An index past this class's last field is rejected.
        throw new IllegalArgumentException();
    }

    public void pcReplaceFields(int[] fields) {
        for (int i = 0; i < fields.length; i++) {
            pcReplaceField(fields[i]);
        }
    }

    /**
     * Hands the current value of one field to the state manager, and uses the same index mapping
     * as pcReplaceField.
     */
    public void pcProvideField(int index) {
        index -= pcInheritedFieldCount;
        if (index < 0) {
            super.pcProvideField(index + pcInheritedFieldCount);
            return;
        }
        switch (index) {
            case 0:
                this.pcStateManager.providedStringField(this, index + pcInheritedFieldCount,
                        this.customerProperty);
                return;
            case 1:
                this.pcStateManager.providedStringField(this, index + pcInheritedFieldCount, this.role);
                return;
            case 2:
                this.pcStateManager.providedStringField(this, index + pcInheritedFieldCount,
                        this.supplierProperty);
                return;
            case 3:
                this.pcStateManager.providedStringField(this, index + pcInheritedFieldCount,
                        this.transmissionNumberGenerator);
                return;
            case 4:
                this.pcStateManager.providedBooleanField(this, index + pcInheritedFieldCount,
                        this.useVdaRole);
                return;
            case 5:
                this.pcStateManager.providedBooleanField(this, index + pcInheritedFieldCount,
                        this.validateTransNumOld);
                return;
        }
        throw new IllegalArgumentException();
    }

    public void pcProvideFields(int[] fields) {
        for (int i = 0; i < fields.length; i++) {
            pcProvideField(fields[i]);
        }
    }

    /**
     * Copies raw field values from another instance without notifying any state manager.
     */
    protected void pcCopyField(VdaAgreement instance, int index) {
        index -= pcInheritedFieldCount;
        if (index < 0) {
            super.pcCopyField(instance, index + pcInheritedFieldCount);
            return;
        }
        switch (index) {
            case 0:
                this.customerProperty = instance.customerProperty;
                return;
            case 1:
                this.role = instance.role;
                return;
            case 2:
                this.supplierProperty = instance.supplierProperty;
                return;
            case 3:
                this.transmissionNumberGenerator = instance.transmissionNumberGenerator;
                return;
            case 4:
                this.useVdaRole = instance.useVdaRole;
                return;
            case 5:
                this.validateTransNumOld = instance.validateTransNumOld;
                return;
        }
        throw new IllegalArgumentException();
    }

    public void pcCopyFields(Object instance, int[] fields) {
        VdaAgreement inst = (VdaAgreement) instance;
        // Both instances must share one state manager, and it must not be null.
        if (inst.pcStateManager != this.pcStateManager) {
            throw new IllegalArgumentException();
        }
        if (this.pcStateManager == null) {
            throw new IllegalStateException();
        }
        for (int i = 0; i < fields.length; i++) {
            pcCopyField(inst, fields[i]);
        }
    }

    private static final String pcGetcustomerProperty(VdaAgreement that) {
        // A transient or detached instance has no state manager, so the field is read directly.
        if (that.pcStateManager == null) {
            return that.customerProperty;
        }
        // Lets the state manager load the field before it is returned.
        that.pcStateManager.accessingField(pcInheritedFieldCount + 0);
        return that.customerProperty;
    }

    private static final void pcSetcustomerProperty(VdaAgreement that, String val) {
        if (that.pcStateManager == null) {
            that.customerProperty = val;
            return;
        }
        // The state manager records the old and new values so the change can be tracked; the field
        // itself is assigned through pcReplaceField.
        that.pcStateManager.settingStringField(that, pcInheritedFieldCount + 0,
                that.customerProperty, val, 0);
    }

    private static final String pcGetrole(VdaAgreement that) {
        if (that.pcStateManager == null) {
            return that.role;
        }
        that.pcStateManager.accessingField(pcInheritedFieldCount + 1);
        return that.role;
    }

    private static final void pcSetrole(VdaAgreement that, String val) {
        if (that.pcStateManager == null) {
            that.role = val;
            return;
        }
        that.pcStateManager.settingStringField(that, pcInheritedFieldCount + 1, that.role, val,
                0);
    }

    private static final String pcGetsupplierProperty(VdaAgreement that) {
        if (that.pcStateManager == null) {
            return that.supplierProperty;
        }
        that.pcStateManager.accessingField(pcInheritedFieldCount + 2);
        return that.supplierProperty;
    }

    private static final void pcSetsupplierProperty(VdaAgreement that, String val) {
        if (that.pcStateManager == null) {
            that.supplierProperty = val;
            return;
        }
        that.pcStateManager.settingStringField(that, pcInheritedFieldCount + 2,
                that.supplierProperty, val, 0);
    }

    private static final String pcGettransmissionNumberGenerator(VdaAgreement that) {
        if (that.pcStateManager == null) {
            return that.transmissionNumberGenerator;
        }
        that.pcStateManager.accessingField(pcInheritedFieldCount + 3);
        return that.transmissionNumberGenerator;
    }

    private static final void pcSettransmissionNumberGenerator(VdaAgreement that, String val) {
        if (that.pcStateManager == null) {
            that.transmissionNumberGenerator = val;
            return;
        }
        that.pcStateManager.settingStringField(that, pcInheritedFieldCount + 3,
                that.transmissionNumberGenerator, val, 0);
    }

    private static final boolean pcGetuseVdaRole(VdaAgreement that) {
        if (that.pcStateManager == null) {
            return that.useVdaRole;
        }
        that.pcStateManager.accessingField(pcInheritedFieldCount + 4);
        return that.useVdaRole;
    }

    private static final void pcSetuseVdaRole(VdaAgreement that, boolean val) {
        if (that.pcStateManager == null) {
            that.useVdaRole = val;
            return;
        }
        that.pcStateManager.settingBooleanField(that, pcInheritedFieldCount + 4,
                that.useVdaRole, val, 0);
    }

    private static final boolean pcGetvalidateTransNumOld(VdaAgreement that) {
        if (that.pcStateManager == null) {
            return that.validateTransNumOld;
        }
        that.pcStateManager.accessingField(pcInheritedFieldCount + 5);
        return that.validateTransNumOld;
    }

    private static final void pcSetvalidateTransNumOld(VdaAgreement that, boolean val) {
        if (that.pcStateManager == null) {
            that.validateTransNumOld = val;
            return;
        }
        that.pcStateManager
                .settingBooleanField(that, pcInheritedFieldCount + 5, that.validateTransNumOld, val, 0);
    }

    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    /**
     * The read order must exactly mirror writeExternal: unmanaged state, detached state, state
     * manager, then the superclass fields and the VDA fields.
     */
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        pcReadUnmanaged(input);
        pcSetDetachedState(input.readObject());
        // This is null when the writer had no state manager.
        pcReplaceStateManager((StateManager) input.readObject());
        this.community = ((LocalParty) input.readObject());
        this.communityRoutingId = ((RoutingId) input.readObject());
        this.documentAgreements = ((List) input.readObject());
        if (this.pcStateManager != null) {
            // Runs right after the list is read, so the state manager can process the deserialized
            // list before the next field.
            this.pcStateManager.proxyDetachedDeserialized(2);
        }
        this.documentService = ((DocumentService) input.readObject());
        this.groupingAgreements = ((List) input.readObject());
        if (this.pcStateManager != null) {
            this.pcStateManager.proxyDetachedDeserialized(4);
        }
        this.isComplete = input.readBoolean();
        this.jpaId = input.readLong();
        this.jpaVersion = input.readInt();
        this.name = ((String) input.readObject());
        this.owningAgreement = ((Agreement) input.readObject());
        this.standard = ((String) input.readObject());
        this.useDocumentService = input.readBoolean();
        // The VDA fields follow the inherited ones in pcFieldNames order.
        this.customerProperty = ((String) input.readObject());
        this.role = ((String) input.readObject());
        this.supplierProperty = ((String) input.readObject());
        this.transmissionNumberGenerator = ((String) input.readObject());
        this.useVdaRole = input.readBoolean();
        this.validateTransNumOld = input.readBoolean();

    }

    protected void pcReadUnmanaged(ObjectInput input) throws IOException,
            ClassNotFoundException {
        super.pcReadUnmanaged(input);
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        pcWriteUnmanaged(output);
        // When writeDetached returns true, the state manager has written the instance itself and
        // the field values below are skipped.
        if (pcStateManager != null) {
            if (this.pcStateManager.writeDetached(output))
                return;
        } else {
            output.writeObject(pcGetDetachedState());
            // The null takes the place of the state manager, so readExternal still finds two
            // objects at the same positions.
            output.writeObject(null);
        }
        // Any change to this order or to the field set must be made in readExternal too, or
        // existing streams will misread.
        output.writeObject(this.community);
        output.writeObject(this.communityRoutingId);
        output.writeObject(this.documentAgreements);
        output.writeObject(this.documentService);
        output.writeObject(this.groupingAgreements);
        output.writeBoolean(this.isComplete);
        output.writeLong(this.jpaId);
        output.writeInt(this.jpaVersion);
        output.writeObject(this.name);
        output.writeObject(this.owningAgreement);
        output.writeObject(this.standard);
        output.writeBoolean(this.useDocumentService);
        output.writeObject(this.customerProperty);
        output.writeObject(this.role);
        output.writeObject(this.supplierProperty);
        output.writeObject(this.transmissionNumberGenerator);
        output.writeBoolean(this.useVdaRole);
        output.writeBoolean(this.validateTransNumOld);

    }

    protected void pcWriteUnmanaged(ObjectOutput output) throws IOException {
        super.pcWriteUnmanaged(output);
    }

}
