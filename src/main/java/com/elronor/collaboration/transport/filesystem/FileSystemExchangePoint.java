/*
 * Holds the persistent settings of an exchange point that works against a local directory: the
 * path (kept in the inherited URL field), how delivered file names are chosen or preserved on
 * duplicates, an optional filter with a negative variant, and an ordered metadata hierarchy.
 * Public getters and setters never touch fields directly but go through the static pcGet/pcSet
 * accessors, which read or write the field on their own when no OpenJPA state manager is attached
 * and report to the manager when one is. Most setters also record an audit entry through
 * addChange. The eight own fields share one local numbering, 0 to 7 in alphabetical order and
 * offset by the superclass field count, which the replace, provide and copy switches and the
 * static registration all rely on. Java serialization writes superclass fields and then own fields
 * in a fixed order that readExternal must read back identically.
 */
package com.elronor.collaboration.transport.filesystem;

import com.dalrolia.dmznode.DmzZone;
import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.VisitException;
import com.elronor.collaboration.inlineprocessing.InlineProcessorList;
import com.elronor.collaboration.messagingprofile.DocumentService;
import com.elronor.collaboration.transport.ConsumptionProperties;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointSecurity;
import com.elronor.collaboration.transport.ExchangePointType;
import com.elronor.collaboration.transport.ExchangePointVisitor;
import com.elronor.collaboration.transport.FileNamePreserveMode;
import com.elronor.collaboration.transport.MetadataMappingSupport;
import com.elronor.collaboration.transport.MetadataTemplateConsumptionProperties;
import com.elronor.tradingengine.transport.FilenameDelivery;
import com.elronor.util.file.FileUtil;

import java.io.Externalizable;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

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
import javax.persistence.OrderColumn;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.ElementDependent;

@Entity 
@Table(name = "FilesystemExchangePoints")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class FileSystemExchangePoint extends ExchangePoint implements MetadataMappingSupport, FilenameDelivery, PersistenceCapable, Externalizable {
    /**
     * Used only by setPath, to report a directory that could not be validated without failing the
     * call.
     */
    private static final Logger logger = Logger.getLogger(FileSystemExchangePoint.class);
    
    /**
     * Taken from the enum constant's name, so it always equals
     * ExchangePointType.FILESYSTEM.name(); getTransportType returns it.
     */
    public static final String TRANSPORT_TYPE = ExchangePointType.FILESYSTEM.name();

    /**
     * Persisted by ordinal, so reordering the FileNamePreserveMode constants would change what
     * stored rows mean. It defaults to SEQUENCE and drives overwriteIfDuplicate, appendIfDuplicate
     * and isCustomDuplicateSequence.
     */
    @Enumerated(EnumType.ORDINAL)
    @Column(name = "PreserveFilenameMode")
    private FileNamePreserveMode preserveFilenameMode = FileNamePreserveMode.SEQUENCE;

    /**
     * Defaults to true; while true, customGenerateFilenameName returns false whatever delivery
     * name is set.
     */
    @Column(name = "PreserveFilename")
    private boolean preserveFilename = true;

    /**
     * Besides turning filtering on, this flag decides whether the filter conditions and negative
     * flag feed createFingerprint.
     */
    @Column(name = "FilterOption")
    private boolean filterOption = false;

    @Column(name = "NegativeFilterOption")
    private boolean negativeFilterOption = false;

    /**
     * Starts as null and is returned unchanged by getFilterConditions, unlike the two user-defined
     * names, which are mapped to empty strings.
     */
    @Column(name = "FilterConditions")
    private String filterConditions = null;
    
    /**
     * Ordered metadata names kept in their own table keyed by this point's OID, with list order
     * preserved through the Sequence column and elements marked dependent for OpenJPA.
     */
    @ElementCollection(targetClass = String.class, fetch = FetchType.LAZY)
    @Column(name = "MetadataName")
    @CollectionTable(name = "FileSystemMetadataHierarchy", joinColumns = @JoinColumn(name = "FileSystemExchangePointOID"))
    @OrderColumn(name = "Sequence")
    @ElementDependent(true)
    private List<String> metadataHierarchy = new ArrayList<String>(0);

    /**
     * Starts as an empty string; both the setter and the getter map null to "", because
     * pcClearFields can leave it null.
     */
    @Column(name = "UserDefDeliveryFilename")
    private String userDefDeliveryFilename = "";

    /**
     * Same null-to-empty handling as the delivery name; read by isCustomDuplicateSequence to
     * decide whether a custom duplicate name applies.
     */
    @Column(name = "UserDefDuplicateFilename")
    private String userDefDuplicateFilename = "";

    @Override
    public String getTransportType() {
        return TRANSPORT_TYPE;
    }

    @Override
    public Object copy() {
        // The copy is always a plain FileSystemExchangePoint, even if this object is a subclass;
        // copyInto then fills it.
        Object theCopy = new FileSystemExchangePoint();
        this.copyInto(theCopy);
        return theCopy;
    }

    @Override
    public void copyInto(Object destination) {
        // A null destination is ignored. A destination that is not a FileSystemExchangePoint
        // passes the superclass copy and then fails at the cast.
        if (destination == null) {
            return;
        }
        // Inherited settings such as the URL, and so the path, are copied before this class's own
        // fields.
        super.copyInto(destination);

        FileSystemExchangePoint theCopy = (FileSystemExchangePoint) destination;
        // Writes go through the pcSet accessors, so a destination that is managed by OpenJPA has
        // its state manager told of each change.
        pcSetpreserveFilenameMode(theCopy, pcGetpreserveFilenameMode(this));
        pcSetpreserveFilename(theCopy, pcGetpreserveFilename(this));
        pcSetuserDefDeliveryFilename(theCopy, pcGetuserDefDeliveryFilename(this));
        pcSetuserDefDuplicateFilename(theCopy, pcGetuserDefDuplicateFilename(this));

        pcSetfilterConditions(theCopy, pcGetfilterConditions(this));
        pcSetfilterOption(theCopy, pcGetfilterOption(this));
        pcSetnegativeFilterOption(theCopy, pcGetnegativeFilterOption(this));
        // The hierarchy is copied into a new ArrayList so that source and copy do not share one
        // list; a null list here would throw.
        pcSetmetadataHierarchy(theCopy, new ArrayList<String>(pcGetmetadataHierarchy(this)));
    }

    public boolean shouldFilter() {
        // Reading through the accessor lets an attached state manager load the field before it is
        // returned.
        return pcGetfilterOption(this);
    }

    public void setFilterOption(boolean shouldFilter) {
        pcSetfilterOption(this, shouldFilter);
        // The audit entry records the value read back after the set, which is the value actually
        // stored.
        addChange("SetFilterOption", pcGetfilterOption(this));
    }

    public boolean shouldNegativeFilter() {
        return pcGetnegativeFilterOption(this);
    }

    public void setNegativeFilterOption(boolean applyNegativeFiltering) {
        pcSetnegativeFilterOption(this, applyNegativeFiltering);
        // As with the positive filter flag, the change entry carries the stored value.
        addChange("SetNegativeFilterOption", pcGetnegativeFilterOption(this));
    }

    public String getFilterConditions() {
        return pcGetfilterConditions(this);
    }

    public void setFilterConditions(String filterConditions) {
        pcSetfilterConditions(this, filterConditions);
        // This entry records the argument itself, null included.
        addChange("SetFilterConditions", filterConditions);
    }

    @Override
    public boolean preserveFilename() {
        return pcGetpreserveFilename(this);
    }

    public boolean customGenerateFilenameName() {
        // A custom name is used only when preservation is off and the delivery template has
        // non-blank text. For example, preserveFilename false with "   " gives false, and false
        // with "out.txt" gives true.
        return !preserveFilename() && !StringUtil.isNullEmptyOrBlank(pcGetuserDefDeliveryFilename(this));
    }

    @Override
    public void setPreserveFilename(boolean preserveFilename) {
        pcSetpreserveFilename(this, preserveFilename);
        addChange("SetPreserveFilename", preserveFilename);
    }

    public boolean overwriteIfDuplicate() {
        // True for both OVERWRITE and APPEND, so a point set to append also counts as overwriting
        // duplicates; SEQUENCE gives false.
        return pcGetpreserveFilenameMode(this).isOverwrite() || pcGetpreserveFilenameMode(this).isAppend();
    }

    public boolean isCustomDuplicateSequence() {
        // Needs SEQUENCE mode and a non-blank duplicate template. OVERWRITE with a template set
        // still returns false.
        return pcGetpreserveFilenameMode(this).isSequence() && !StringUtil.isNullEmptyOrBlank(pcGetuserDefDuplicateFilename(this));
    }

    public boolean appendIfDuplicate() {
        // Only APPEND gives true, which makes this a narrower test than overwriteIfDuplicate.
        return pcGetpreserveFilenameMode(this).isAppend();
    }

    @Override
    public FileNamePreserveMode getPreserveMode() {
        return pcGetpreserveFilenameMode(this);
    }

    @Override
    public void setPreserveFilenameMode(FileNamePreserveMode mode) {
        pcSetpreserveFilenameMode(this, mode);
        // As with the flags, the recorded value is the mode read back after the set.
        addChange("SetPreserveFilenameMode", pcGetpreserveFilenameMode(this));
    }

    public void setOverwriteIfDuplicate(boolean overwriteIfDuplicate) {
        // Maps true to OVERWRITE and false to SEQUENCE. Calling it with false on an APPEND point
        // therefore moves it to SEQUENCE, not back to APPEND. The change entry holds the boolean,
        // not the resulting mode.
        pcSetpreserveFilenameMode(this, overwriteIfDuplicate ? FileNamePreserveMode.OVERWRITE : FileNamePreserveMode.SEQUENCE);
        addChange("SetOverwriteIfDuplicate", overwriteIfDuplicate);
    }

    @Override
    public String getUserDefDeliveryFilename() {
        // The accessor is called twice, so a managed instance reports two accesses. A null left by
        // pcClearFields comes back as "".
        return pcGetuserDefDeliveryFilename(this) == null ? "" : pcGetuserDefDeliveryFilename(this);
    }

    @Override
    public String getUserDefDuplicateFilename() {
        // Same null-to-empty mapping as the delivery name, so callers never see null here.
        return pcGetuserDefDuplicateFilename(this) == null ? "" : pcGetuserDefDuplicateFilename(this);
    }

    @Override
    public void setUserDefDeliveryFilename(String userDefDeliveryFilename) {
        // Null is stored as "". This setter records no addChange entry, unlike the filter and
        // preserve setters.
        pcSetuserDefDeliveryFilename(this, userDefDeliveryFilename == null ? "" : userDefDeliveryFilename);
    }

    @Override
    public void setUserDefDuplicateFilename(String userDefDuplicateFilename) {
        // Normalises null to "" and, like the delivery setter, records no change entry.
        pcSetuserDefDuplicateFilename(this, userDefDuplicateFilename == null ? "" : userDefDuplicateFilename);
    }

    public String getSequenceCounterName() {
        // Builds one counter name per exchange point from a fixed prefix and the object id; an id
        // of 42 gives "FSDESeq42".
        return "FSDESeq" + getObjectId();
    }

    //MetadataMappingSupport
    @Override
    public boolean fixOutputFilenames() {
        // Always false for this type of point, and the matching setter ignores its argument.
        return false;
    }

    @Override
    public void setFixOutputFilenames(boolean fixOutputFilenames) {
    }

    @Override
    public List<String> getMetadataHierarchy() {
        // Returns the managed list itself rather than a copy, so changes a caller makes go
        // straight into the entity.
        return pcGetmetadataHierarchy(this);
    }

    @Override
    public void setMetadataHierarchy(List<String> metadataHierarchy) {
        // The list is stored as given, without a copy.
        pcSetmetadataHierarchy(this, metadataHierarchy);
        // The change entry stores the list's toString form, for example "[region, customer]"; a
        // null list would fail here after being stored.
        addChange("setMetadataHierarchy", metadataHierarchy.toString());
    }

    @Override
    public boolean doesSupportDirectoryMapping() {
        // Always true: this type of point supports mapping metadata onto directories.
        return true;
    }

    public boolean isAlwaysConsumeFromSubdirs() {
        // Always false; the paired setter below ignores its input.
        return false;
    }

    public void setAlwaysConsumeFromSubdirs(boolean alwaysConsumeFromSubdirs) {
        //Does not apply to file system exchange points
    }

    @Override
    public boolean isComplete() {
        // The path is tested first, so a blank or null path makes the point incomplete without
        // running the superclass checks.
        return !StringUtil.isNullEmptyOrBlank(getPath()) && super.isComplete();
    }

    @Override
    public void accept(ExchangePointVisitor visitor) throws VisitException {
        // Double dispatch: the visitor's filesystem-specific method receives this object.
        visitor.visitFileSystemExchangePoint(this);
    }

    //The path is kept in the URL field
    public String getPath() {
        return getUrl();
    }

    public void setPath(String path) {
        // The URL is set before validation, so the path is stored even when validation fails.
        setUrl(path);
        try {
            // An IOException from validation is only logged as a warning; setPath itself never
            // throws it.
            FileUtil.validateDirectory(new File(path));
        } catch (IOException e) {
            logger.warn("Failure creating exchange directory", e);
        }
    }

    @Override
    public boolean shouldTrackMaxConcurrent() {
        // Always false: concurrent connections are not tracked for this type of point.
        return false;
    }

    @Override
    protected int createFingerprint() {
        // The hash always covers the path. Filter conditions and the negative flag are added only
        // while filtering is on, so changing the conditions with filtering off leaves the
        // fingerprint as it was.
        HashCodeBuilder builder = new HashCodeBuilder();

        builder.append(getPath());
        // Reads the raw flag through its accessor; shouldFilter would return the same value.
        if (pcGetfilterOption(this)) {
            builder.append(getFilterConditions());
            builder.append(shouldNegativeFilter());
        }

        return builder.toHashCode();
    }

    @Override
    public String getUrlForDisplay() {
        // A null path is shown as an empty string.
        return getPath() == null ? "" : getPath();
    }

    //////////Generated persistence enhancement code below/////////////
    private static int pcInheritedFieldCount;

    /**
     * These three arrays run in parallel, indexed by local field number 0 to 7 in the same
     * alphabetical order as the switch cases, and are handed to PCRegistry by the static
     * initialiser.
     */
    private static String[] pcFieldNames;
    private static Class[] pcFieldTypes;
    private static byte[] pcFieldFlags;
    private static Class pcPCSuperclass;
    protected transient boolean pcVersionInit;

    /**
     * Class caches filled lazily by the static initialiser through classForName, so each class is
     * looked up once.
     */
    static Class stringClass;
    static Class listClass;
    static Class fileNamePreserveModeClass;
    static Class fileSystemExchangePointClass;
    static Class exchangePointClass;

    @Override
    public int pcGetEnhancementContractVersion() {
        // Tells OpenJPA which enhancement contract version this class follows.
        return 2;
    }

    static Class classForName(String name) {
        try {
            // Turns the checked ClassNotFoundException into a NoClassDefFoundError, so the static
            // initialiser does not have to handle a checked exception.
            return Class.forName(name);
        } catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

    @Override
    protected void pcClearFields() {
        // The superclass fields are reset first. The own fields then go to Java defaults, not
        // their declared initialisers, so afterwards preserveFilename is false and the mode and
        // both names are null.
        super.pcClearFields();

        filterConditions = null;
        filterOption = false;
        metadataHierarchy = null;
        negativeFilterOption = false;
        preserveFilename = false;
        preserveFilenameMode = null;
        userDefDeliveryFilename = null;
        userDefDuplicateFilename = null;
    }

    @Override
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
        // Builds a blank instance for OpenJPA and clears it if asked. The state manager is
        // attached only after the clear, so clearing reaches no manager. The key fields then come
        // from the object id.
        FileSystemExchangePoint result = new FileSystemExchangePoint();
        if (clear) {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;
    }

    @Override
    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
        // Same as the overload above, but no key fields are copied from an object id.
        FileSystemExchangePoint result = new FileSystemExchangePoint();
        if (clear) {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        return result;
    }

    protected static int pcGetManagedFieldCount() {
        // Eight own fields plus the superclass count. This total must match the eight switch cases
        // and the eight-entry arrays.
        return 8 + ExchangePoint.pcGetManagedFieldCount();
    }

    @Override
    public void pcReplaceField(int index) {
        // Indices arrive as absolute positions across the whole hierarchy. If the superclass had
        // 10 fields, index 12 becomes local 2 (metadataHierarchy), and index 7 goes up to the
        // superclass unchanged.
        index -= pcInheritedFieldCount;
        if (index < 0) {
            super.pcReplaceField(index + pcInheritedFieldCount);
            return;
        }
        // Each case pulls a new value from the state manager into the raw field, passing back the
        // absolute index. An index past the eighth own field throws IllegalArgumentException.
        switch (index) {
            case 0:
                this.filterConditions = pcStateManager.replaceStringField(this, index+pcInheritedFieldCount);
                break;
            case 1:
                this.filterOption = pcStateManager.replaceBooleanField(this, index+pcInheritedFieldCount);
                break;
            case 2:
                this.metadataHierarchy = (List) pcStateManager.replaceObjectField(this, index+pcInheritedFieldCount);
                break;
            case 3:
                this.negativeFilterOption = pcStateManager.replaceBooleanField(this, index+pcInheritedFieldCount);
                break;
            case 4:
                this.preserveFilename = pcStateManager.replaceBooleanField(this, index+pcInheritedFieldCount);
                break;
            case 5:
                this.preserveFilenameMode = (FileNamePreserveMode) pcStateManager.replaceObjectField(this, index+pcInheritedFieldCount);
                break;
            case 6:
                this.userDefDeliveryFilename = pcStateManager.replaceStringField(this, index+pcInheritedFieldCount);
                break;
            case 7:
                this.userDefDuplicateFilename = pcStateManager.replaceStringField(this, index+pcInheritedFieldCount);
                break;
            default:
                throw new IllegalArgumentException();

        }
    }

    @Override
    public void pcReplaceFields(int[] indices) {
        int length = indices.length;
        // Replaces the given fields one at a time, in array order.
        for (int i = 0; i < length; i++) {
            pcReplaceField(indices[i]);
        }
    }

    @Override
    public void pcProvideField(int index) {
        // Mirrors pcReplaceField, but hands the current field value to the state manager instead
        // of taking one from it.
        index -= pcInheritedFieldCount;
        if (index < 0) {
            super.pcProvideField(index + pcInheritedFieldCount);
            return;
        }
        // The case order has to match pcReplaceField and pcFieldNames, or the manager would pair
        // values with the wrong field.
        switch (index) {
            case 0:
                pcStateManager.providedStringField(this, index+pcInheritedFieldCount, this.filterConditions);
                break;
            case 1:
                pcStateManager.providedBooleanField(this, index+pcInheritedFieldCount, this.filterOption);
                break;
            case 2:
                pcStateManager.providedObjectField(this, index+pcInheritedFieldCount, this.metadataHierarchy);
                break;
            case 3:
                pcStateManager.providedBooleanField(this, index+pcInheritedFieldCount, this.negativeFilterOption);
                break;
            case 4:
                pcStateManager.providedBooleanField(this, index+pcInheritedFieldCount, this.preserveFilename);
                break;
            case 5:
                pcStateManager.providedObjectField(this, index+pcInheritedFieldCount, this.preserveFilenameMode);
                break;
            case 6:
                pcStateManager.providedStringField(this, index+pcInheritedFieldCount, this.userDefDeliveryFilename);
                break;
            case 7:
                pcStateManager.providedStringField(this, index+pcInheritedFieldCount, this.userDefDuplicateFilename);
                break;
            default:
                throw new IllegalArgumentException();

        }
    }

    @Override
    public void pcProvideFields(int[] indices) {
        int length = indices.length;
        for (int i = 0; i < length; i++) {
            pcProvideField(indices[i]);
        }
    }

    protected void pcCopyField(FileSystemExchangePoint other, int i) {
        // Copies raw fields between instances, bypassing the accessors. The metadata list
        // reference is shared, not duplicated.
        i -= pcInheritedFieldCount;
        if (i < 0) {
            super.pcCopyField(other, i + pcInheritedFieldCount);
            return;
        }
        switch (i) {
            case 0:
                this.filterConditions = other.filterConditions;
                break;
            case 1:
                this.filterOption = other.filterOption;
                break;
            case 2:
                this.metadataHierarchy = other.metadataHierarchy;
                break;
            case 3:
                this.negativeFilterOption = other.negativeFilterOption;
                break;
            case 4:
                this.preserveFilename = other.preserveFilename;
                break;
            case 5:
                this.preserveFilenameMode = other.preserveFilenameMode;
                break;
            case 6:
                this.userDefDeliveryFilename = other.userDefDeliveryFilename;
                break;
            case 7:
                this.userDefDuplicateFilename = other.userDefDuplicateFilename;
                break;
            default:
                throw new IllegalArgumentException();

        }
    }

    @Override
    public void pcCopyFields(Object source, int[] indices) {
        FileSystemExchangePoint other = (FileSystemExchangePoint) source;
        // Both objects must share the same state manager, and it must be non-null, before any
        // field is copied.
        if (other.pcStateManager != pcStateManager) {
            throw new IllegalArgumentException();
        }
        if (pcStateManager == null) {
            throw new IllegalStateException();
        }
        for (int i = 0; i < indices.length; i++) {
            pcCopyField(other, indices[i]);
        }
    }

    private static final String pcGetfilterConditions(FileSystemExchangePoint point) {
        // Getter pattern used by every pcGet accessor: an unmanaged object returns the field
        // directly. A managed one first reports the access under the absolute index, here
        // pcInheritedFieldCount plus 0, so the manager can load the value.
        if (point.pcStateManager == null) {
            return point.filterConditions;
        }
        point.pcStateManager.accessingField(pcInheritedFieldCount+0);
        return point.filterConditions;
    }


    private static final void pcSetfilterConditions(FileSystemExchangePoint point, String val) {
        // Setter pattern used by every pcSet accessor: an unmanaged object assigns the field
        // directly. A managed one passes the old and new values to the state manager and leaves
        // the assignment to it.
        if (point.pcStateManager == null) {
            point.filterConditions = val;
            return;
        }
        point.pcStateManager.settingStringField(point, pcInheritedFieldCount+0, point.filterConditions, val, 0);
    }


    /**
     * Local index 1. Must stay in line with case 1 in each switch.
     */
    private static final boolean pcGetfilterOption(FileSystemExchangePoint point) {
        if (point.pcStateManager == null) {
            return point.filterOption;
        }
        point.pcStateManager.accessingField(pcInheritedFieldCount+1);
        return point.filterOption;
    }


    private static final void pcSetfilterOption(FileSystemExchangePoint point, boolean val) {
        if (point.pcStateManager == null) {
            point.filterOption = val;
            return;
        }
        point.pcStateManager.settingBooleanField(point, pcInheritedFieldCount+1, point.filterOption, val, 0);
    }


    /**
     * Uses the raw List type; local index 2.
     */
    private static final List pcGetmetadataHierarchy(FileSystemExchangePoint point) {
        if (point.pcStateManager == null) {
            return point.metadataHierarchy;
        }
        point.pcStateManager.accessingField(pcInheritedFieldCount+2);
        return point.metadataHierarchy;
    }


    private static final void pcSetmetadataHierarchy(FileSystemExchangePoint point, List val) {
        if (point.pcStateManager == null) {
            point.metadataHierarchy = val;
            return;
        }
        point.pcStateManager.settingObjectField(point, pcInheritedFieldCount+2, point.metadataHierarchy, val, 0);
    }


    /**
     * Local index 3, the negative filter flag.
     */
    private static final boolean pcGetnegativeFilterOption(FileSystemExchangePoint point) {
        if (point.pcStateManager == null) {
            return point.negativeFilterOption;
        }
        point.pcStateManager.accessingField(pcInheritedFieldCount+3);
        return point.negativeFilterOption;
    }


    private static final void pcSetnegativeFilterOption(FileSystemExchangePoint point, boolean val) {
        if (point.pcStateManager == null) {
            point.negativeFilterOption = val;
            return;
        }
        point.pcStateManager.settingBooleanField(point, pcInheritedFieldCount+3, point.negativeFilterOption, val, 0);
    }


    /**
     * Local index 4. Read by preserveFilename and customGenerateFilenameName.
     */
    private static final boolean pcGetpreserveFilename(FileSystemExchangePoint point) {
        if (point.pcStateManager == null) {
            return point.preserveFilename;
        }
        point.pcStateManager.accessingField(pcInheritedFieldCount+4);
        return point.preserveFilename;
    }


    private static final void pcSetpreserveFilename(FileSystemExchangePoint point, boolean val) {
        if (point.pcStateManager == null) {
            point.preserveFilename = val;
            return;
        }
        point.pcStateManager.settingBooleanField(point, pcInheritedFieldCount+4, point.preserveFilename, val, 0);
    }


    /**
     * Local index 5. Every duplicate-handling query reads the mode through here.
     */
    private static final FileNamePreserveMode pcGetpreserveFilenameMode(FileSystemExchangePoint point) {
        if (point.pcStateManager == null) {
            return point.preserveFilenameMode;
        }
        point.pcStateManager.accessingField(pcInheritedFieldCount+5);
        return point.preserveFilenameMode;
    }


    private static final void pcSetpreserveFilenameMode(FileSystemExchangePoint point, FileNamePreserveMode val) {
        if (point.pcStateManager == null) {
            point.preserveFilenameMode = val;
            return;
        }
        point.pcStateManager.settingObjectField(point, pcInheritedFieldCount+5, point.preserveFilenameMode, val, 0);
    }


    /**
     * Local index 6. May return null after pcClearFields, which is why the public getter guards
     * against it.
     */
    private static final String pcGetuserDefDeliveryFilename(FileSystemExchangePoint point) {
        if (point.pcStateManager == null) {
            return point.userDefDeliveryFilename;
        }
        point.pcStateManager.accessingField(pcInheritedFieldCount+6);
        return point.userDefDeliveryFilename;
    }


    private static final void pcSetuserDefDeliveryFilename(FileSystemExchangePoint point, String val) {
        if (point.pcStateManager == null) {
            point.userDefDeliveryFilename = val;
            return;
        }
        point.pcStateManager.settingStringField(point, pcInheritedFieldCount+6, point.userDefDeliveryFilename, val, 0);
    }


    /**
     * Local index 7, the last own field.
     */
    private static final String pcGetuserDefDuplicateFilename(FileSystemExchangePoint point) {
        if (point.pcStateManager == null) {
            return point.userDefDuplicateFilename;
        }
        point.pcStateManager.accessingField(pcInheritedFieldCount+7);
        return point.userDefDuplicateFilename;
    }


    private static final void pcSetuserDefDuplicateFilename(FileSystemExchangePoint point, String val) {
        if (point.pcStateManager == null) {
            point.userDefDuplicateFilename = val;
            return;
        }
        point.pcStateManager.settingStringField(point, pcInheritedFieldCount+7, point.userDefDuplicateFilename, val, 0);
    }

    static {
        // The inherited count must be set before anything else, since every accessor and switch
        // offsets by it.
        pcInheritedFieldCount = ExchangePoint.pcGetManagedFieldCount();
        pcPCSuperclass = (exchangePointClass == null) ? (exchangePointClass = classForName("com.elronor.collaboration.transport.ExchangePoint")) : exchangePointClass;
        // Names sorted alphabetically; each position is the local index used in the switches and
        // accessors.
        pcFieldNames = new String[]{"filterConditions", "filterOption", "metadataHierarchy", "negativeFilterOption", "preserveFilename", "preserveFilenameMode", "userDefDeliveryFilename", "userDefDuplicateFilename"};
        // Types in the same order as the names; the three String entries share the one cached
        // stringClass.
        pcFieldTypes = new Class[]{(stringClass == null) ? (stringClass = classForName("java.lang.String")) : stringClass, Boolean.TYPE, (listClass == null) ? (listClass = classForName("java.util.List")) : listClass, Boolean.TYPE, Boolean.TYPE, (fileNamePreserveModeClass == null) ? (fileNamePreserveModeClass = classForName("com.elronor.collaboration.transport.FileNamePreserveMode")) : fileNamePreserveModeClass, (stringClass == null) ? (stringClass = classForName("java.lang.String")) : stringClass, (stringClass == null) ? (stringClass = classForName("java.lang.String")) : stringClass,};
        // One flag per field, in name order, passed to the registry as given.
        pcFieldFlags = new byte[]{26, 26, 5, 26, 26, 26, 26, 26,};
        // Registers the metadata under the alias "FileSystemExchangePoint", with a prototype
        // instance built during class initialisation.
        PCRegistry.register((fileSystemExchangePointClass == null) ? (fileSystemExchangePointClass = classForName("com.elronor.collaboration.transport.filesystem.FileSystemExchangePoint")) : fileSystemExchangePointClass, pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "FileSystemExchangePoint", new FileSystemExchangePoint());
    }

    @Override
    public void readExternal(ObjectInput oi)
            throws IOException, ClassNotFoundException {
        // Order of reads: unmanaged data, detached state, state manager, then superclass fields
        // alphabetically, then own fields alphabetically. It must match writeExternal exactly or
        // every later value would be misread.
        this.pcReadUnmanaged(oi);
        this.pcSetDetachedState(oi.readObject());
        this.pcReplaceStateManager((StateManager) oi.readObject());
        this.className = (String) oi.readObject();
        this.consumptionProps = (ConsumptionProperties) oi.readObject();
        this.dmzZone = (DmzZone) oi.readObject();
        this.doBackup = oi.readBoolean();
        this.documentService = (DocumentService) oi.readObject();
        this.enabled = oi.readBoolean();
        this.fingerprint = oi.readInt();
        this.friendlyName = (String) oi.readObject();
        this.friendlyUrl = (String) oi.readObject();
        this.holdMessagesForPickup = oi.readBoolean();
        this.inlinePostProcessors = (InlineProcessorList) oi.readObject();
        this.inlineProcessors = (InlineProcessorList) oi.readObject();
        this.integration = oi.readBoolean();
        this.isSequenced = oi.readBoolean();
        this.jpaId = oi.readLong();
        this.jpaVersion = oi.readInt();
        this.maxConcurrentConnections = oi.readInt();
        this.maxConsumableFileSize = oi.readLong();
        this.maxMessagesPerConnection = oi.readInt();
        this.metadataTemplateConsumption = (MetadataTemplateConsumptionProperties) oi.readObject();
        this.notifyListeners = oi.readBoolean();
        this.owningProtocol = (BusinessProtocol) oi.readObject();
        this.party = (Party) oi.readObject();
        this.postProcessingScript = (String) oi.readObject();
        this.privateExchangePoint = (ExchangePoint) oi.readObject();
        this.remoteUrl = (String) oi.readObject();
        this.restrictConsumableFileSize = oi.readBoolean();
        this.retries = oi.readInt();
        this.schedule = (List) oi.readObject();
        // Right after the schedule list is read, an attached state manager is told about it so it
        // can replace the list with a proxy.
        if (pcStateManager != null) {
            this.pcStateManager.proxyDetachedDeserialized(28);
        }
        this.security = (ExchangePointSecurity) oi.readObject();
        this.sequenceTimeout = oi.readLong();
        this.url = (String) oi.readObject();
        this.useCommunityMessageDelivery = oi.readBoolean();
        // Own fields start here, in the same alphabetical order used everywhere else in the class.
        this.filterConditions = (String) oi.readObject();
        this.filterOption = oi.readBoolean();
        this.metadataHierarchy = (List) oi.readObject();
        // Same proxy step, right after the metadata list is read.
        if (pcStateManager != null) {
            this.pcStateManager.proxyDetachedDeserialized(35);
        }
        this.negativeFilterOption = oi.readBoolean();
        this.preserveFilename = oi.readBoolean();
        this.preserveFilenameMode = (FileNamePreserveMode) oi.readObject();
        this.userDefDeliveryFilename = (String) oi.readObject();
        this.userDefDuplicateFilename = (String) oi.readObject();
    }

    @Override
    protected void pcReadUnmanaged(ObjectInput oi)
            throws IOException, ClassNotFoundException {
        // Adds nothing to the superclass; this class has no unmanaged state of its own.
        super.pcReadUnmanaged(oi);
    }

    @Override
    public void writeExternal(ObjectOutput oo)
            throws IOException {
        // Unmanaged data is written first, matching pcReadUnmanaged at the start of readExternal.
        this.pcWriteUnmanaged(oo);
        if (this.pcStateManager != null) {
            // When an attached manager's writeDetached returns true, it has written the rest of
            // the stream and this method stops.
            if (this.pcStateManager.writeDetached(oo)) {
                return;
            }
        } else {
            // Without a manager, the detached state is written, then a null where readExternal
            // expects the state manager.
            oo.writeObject(this.pcGetDetachedState());
            oo.writeObject(null);
        }
        // Superclass fields follow alphabetically, one write per read in readExternal, each with
        // the matching primitive or object call.
        oo.writeObject(this.className);
        oo.writeObject(this.consumptionProps);
        oo.writeObject(this.dmzZone);
        oo.writeBoolean(this.doBackup);
        oo.writeObject(this.documentService);
        oo.writeBoolean(this.enabled);
        oo.writeInt(this.fingerprint);
        oo.writeObject(this.friendlyName);
        oo.writeObject(this.friendlyUrl);
        oo.writeBoolean(this.holdMessagesForPickup);
        oo.writeObject(this.inlinePostProcessors);
        oo.writeObject(this.inlineProcessors);
        oo.writeBoolean(this.integration);
        oo.writeBoolean(this.isSequenced);
        oo.writeLong(this.jpaId);
        oo.writeInt(this.jpaVersion);
        oo.writeInt(this.maxConcurrentConnections);
        oo.writeLong(this.maxConsumableFileSize);
        oo.writeInt(this.maxMessagesPerConnection);
        oo.writeObject(this.metadataTemplateConsumption);
        oo.writeBoolean(this.notifyListeners);
        oo.writeObject(this.owningProtocol);
        oo.writeObject(this.party);
        oo.writeObject(this.postProcessingScript);
        oo.writeObject(this.privateExchangePoint);
        oo.writeObject(this.remoteUrl);
        oo.writeBoolean(this.restrictConsumableFileSize);
        oo.writeInt(this.retries);
        oo.writeObject(this.schedule);
        oo.writeObject(this.security);
        oo.writeLong(this.sequenceTimeout);
        oo.writeObject(this.url);
        oo.writeBoolean(this.useCommunityMessageDelivery);
        // Own fields last, in the same order readExternal reads them back.
        oo.writeObject(this.filterConditions);
        oo.writeBoolean(this.filterOption);
        oo.writeObject(this.metadataHierarchy);
        oo.writeBoolean(this.negativeFilterOption);
        oo.writeBoolean(this.preserveFilename);
        oo.writeObject(this.preserveFilenameMode);
        oo.writeObject(this.userDefDeliveryFilename);
        oo.writeObject(this.userDefDuplicateFilename);
    }

    @Override
    protected void pcWriteUnmanaged(ObjectOutput oo)
            throws IOException {
        // Only delegates, matching pcReadUnmanaged on the read side.
        super.pcWriteUnmanaged(oo);
    }
    //////////Generated persistence enhancement code above/////////////
}
