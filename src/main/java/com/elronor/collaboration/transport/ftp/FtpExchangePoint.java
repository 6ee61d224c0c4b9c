/*
 * Holds the persisted settings of one FTP exchange point: connect and read timeouts, passive or
 * active connection, transfer mode and type, restart and temporary-file options, filename
 * preservation and duplicate handling, download filtering, inbox use and metadata directory
 * mapping. It also derives delivery decisions, a completeness check and a fingerprint from those
 * settings. Public getters and setters reach every field through private static pcGet/pcSet
 * accessors. These read or write the field directly when no OpenJPA StateManager is attached, and
 * otherwise route the access through that manager. The replace, provide and copy switches, the
 * pcFieldNames and pcFieldTypes tables and the static PCRegistry registration all share one
 * alphabetical numbering of the 29 fields, offset by pcInheritedFieldCount. readExternal and
 * writeExternal stream the inherited fields and then these fields in one fixed order that the two
 * methods must keep identical.
 */
package com.elronor.collaboration.transport.ftp;

import com.dalrolia.dmznode.DmzZone;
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
import com.elronor.tradingengine.transport.ftp.FtpConstants;
import com.elronor.util.UnitOfTime;
import com.elronor.util.Url;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;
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

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.ElementDependent;

/**
 * Stored with JOINED inheritance: the columns declared here live in table FtpExchangePoints, and
 * each row joins to its parent ExchangePoint row on OID. The class implements PersistenceCapable
 * and Externalizable itself, so persistence state tracking and Java serialization both go through
 * the pc* members and the readExternal/writeExternal pair further down.
 */
@Entity
@Table(name = "FtpExchangePoints")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class FtpExchangePoint extends ExchangePoint implements FtpConstants, MetadataMappingSupport, FilenameDelivery,
        PersistenceCapable, Externalizable {

    /**
     * Built from the FTP enum constant's name, so getTransportType always returns the same string
     * as ExchangePointType.FTP.name().
     */
    public static final String TRANSPORT_TYPE = ExchangePointType.FTP.name();
    public static final String LINE_SEPARATOR_WINDOWS = "\r\n";
    /**
     * setUserCommands uses this separator to join the stored commands, which matches the "\n"
     * split in getUserCommands; the two must change together.
     */
    public static final String LINE_SEPARATOR_UNIX = "\n";
    public static final String LINE_SEPARATOR_AUTO = "";

    /**
     * The 30000 default is 30 seconds, in milliseconds. isComplete rejects zero or negative values
     * for this field and for readTimeoutMs, and pcClearFields resets both to 0.
     */
    @Column(name = "ConnectTimeout")
    long connectTimeoutMs = 30000;
    @Column(name = "ReadTimeout")
    long readTimeoutMs = 30000;
    @Column(name = "Passive")
    boolean passive = true;
    /**
     * Stored as the protocol argument string rather than as the enum. setMode writes
     * FtpMode.getProtocolArg() here and getMode converts it back with FtpMode.fromProtocolArg, so
     * the column holds whatever text that argument is. The default is the STREAM argument.
     */
    @Column(name = "TransferMode")
    String transferMode = FtpMode.STREAM.getProtocolArg();
    /**
     * Stored the same way as transferMode, through FtpType's protocol argument, with the BINARY
     * argument as the default. isComplete fails while this is null.
     */
    @Column(name = "Type")
    String type = FtpType.BINARY.getProtocolArg();
    /**
     * Null until setLineSeparator is called. That setter needs a non-null value, because it
     * records the separator's length as the change value.
     */
    @Column(name = "LineSeparator")
    String lineSeparator = null;
    @Column(name = "CommandSetConfigPath")
    String commandSetConfigPath = "ftpcommandset.xml";
    /**
     * Restart settings: attemptRestarts is off by default, and restartableMinBytes defaults to
     * 102400, which is 100 × 1024 bytes.
     */
    @Column(name = "AttemptRestarts")
    boolean attemptRestarts = false;
    @Column(name = "RestartableMinimumBytes")
    int restartableMinBytes = 102400;
    /**
     * 240 minutes is four hours. isComplete requires a positive value here only when
     * attemptRestarts is true.
     */
    @Column(name = "TempFileMinutesToLive")
    int tempFileMinutesToLive = 240;
    @Column(name = "PreserveFilename")
    boolean preserveFilename = true;
    /**
     * Persisted by ordinal. Reordering or inserting FileNamePreserveMode constants would change
     * the mode that existing rows load as. The default comes from an inherited constant.
     */
    @Enumerated(EnumType.ORDINAL)
    @Column(name = "PreserveFilenameMode")
    FileNamePreserveMode preserveFilenameMode = DEFAULT_OVERWRITE_DUPLICATES_PRESERVEMODE;
    /**
     * filterConditions holds a comma-delimited expression list. filterOption turns filtering on,
     * and negativeFilterOption inverts its sense. The conditions and the negative flag only enter
     * the fingerprint while filterOption is true.
     */
    @Column(name = "FilterConditions")
    String filterConditions = DEFAULT_FILTER_CONDITIONS;
    @Column(name = "FilterOption")
    boolean filterOption = false;
    @Column(name = "NegativeFilterOption")
    boolean negativeFilterOption = false;
    @Column(name = "PrependNodeName")
    boolean prependNodeName = false;
    /**
     * The user commands as one string, joined with "\n"; it stays null until setUserCommands
     * stores at least an empty string.
     */
    @Column(name = "UserCmds")
    String userCmds = null;
    @Column(name = "UseDebounce")
    boolean useDebounce = true;
    @Column(name = "FixOutputFilenames")
    boolean fixOutputFilenames = false;
    /**
     * When useInbox is true, isComplete also requires inboxPath to be non-blank. The default
     * "inbox" satisfies that.
     */
    @Column(name = "UseInbox")
    boolean useInbox = true;
    @Column(name = "InboxPath")
    String inboxPath = "inbox";
    /**
     * setTempFileExtension guarantees a leading period, so this default already has the stored
     * form.
     */
    @Column(name = "TempFileExtension")
    String tempFileExtension = ".tmp";
    @Column(name = "DeleteAfterDownload")
    boolean deleteAfterDownload = true;

    /**
     * An ordered collection of names kept in table FtpMetadataHierarchy, keyed back to this row by
     * FtpExchangePointsOID. The list position is saved in the Sequence column, so element order
     * survives a reload. It is fetched lazily.
     */
    @ElementCollection(targetClass = String.class, fetch = FetchType.LAZY)
    @Column(name = "MetadataName")
    @CollectionTable(name = "FtpMetadataHierarchy", joinColumns = @JoinColumn(name = "FtpExchangePointsOID"))
    @OrderColumn(name = "Sequence")
    @ElementDependent(true)
    List<String> metadataHierarchy = new ArrayList<String>(0);

    @Column(name = "UseImplicitSSL")
    boolean useImplicitSSL = true;

    /**
     * Has no initializer, so it is null until setActivePorts or a load assigns it.
     */
    @Column(name = "ActivePorts")
    String activePorts;

    /**
     * The two user-defined filename patterns default to "". Their setters turn null into "", so
     * only a load or pcClearFields can leave them null.
     */
    @Column(name = "UserDefDeliveryFilename")
    String userDefDeliveryFilename = "";

    @Column(name = "UserDefDuplicateFilename")
    String userDefDuplicateFilename = "";

    /**
     * Persisted by constant name (EnumType.STRING), so renaming a FtpProcessingMode constant would
     * break existing rows, while reordering constants would not.
     */
    @Column(name = "FtpProcessingMode")
    @Enumerated(EnumType.STRING)
    FtpProcessingMode ftpProcessingMode = FtpProcessingMode.USE_DEFAULT;

    /**
     * The field initializers above supply every default; pcNewInstance may wipe them straight
     * after construction through pcClearFields.
     */
    public FtpExchangePoint() {
    }

    @Override
    public String getTransportType() {
        // Returns the shared FTP type name rather than reading any field.
        return TRANSPORT_TYPE;
    }

    /**
     * Copy the contents of this object into a new, different FtpExchangePoint object.
     */
    public Object copy() {
        // The new instance starts with the initializer defaults, and copyInto then overwrites
        // every inherited and local setting. The result is returned typed as Object.
        Object theCopy = new FtpExchangePoint();
        copyInto(theCopy);
        return theCopy;
    }

    /**
     * Copies the contents of this object into the given FtpExchangePoint object.
     */
    public void copyInto(Object destination) {

        // A null destination is ignored silently, with no exception and no copying.
        if (destination == null)
            return;

        // The parent copies its fields first. If the destination is not an FtpExchangePoint, the
        // cast on the next statement throws ClassCastException after those inherited fields have
        // already been written.
        super.copyInto(destination);

        FtpExchangePoint theCopy = (FtpExchangePoint) destination;

        // Each value is read through pcGet on this instance and written through pcSet on the copy,
        // so a state manager attached to either side sees the access and the change.
        pcSetconnectTimeoutMs(theCopy, pcGetconnectTimeoutMs(this));
        pcSetreadTimeoutMs(theCopy, pcGetreadTimeoutMs(this));
        pcSetpassive(theCopy, pcGetpassive(this));
        pcSettransferMode(theCopy, pcGettransferMode(this));
        pcSettype(theCopy, pcGettype(this));
        pcSetlineSeparator(theCopy, pcGetlineSeparator(this));
        pcSetcommandSetConfigPath(theCopy, pcGetcommandSetConfigPath(this));
        pcSetattemptRestarts(theCopy, pcGetattemptRestarts(this));
        pcSetrestartableMinBytes(theCopy, pcGetrestartableMinBytes(this));
        pcSettempFileMinutesToLive(theCopy, pcGettempFileMinutesToLive(this));
        pcSetpreserveFilenameMode(theCopy, pcGetpreserveFilenameMode(this));
        pcSetpreserveFilename(theCopy, pcGetpreserveFilename(this));
        pcSetuserDefDeliveryFilename(theCopy, pcGetuserDefDeliveryFilename(this));
        pcSetuserDefDuplicateFilename(theCopy, pcGetuserDefDuplicateFilename(this));
        pcSetprependNodeName(theCopy, pcGetprependNodeName(this));
        pcSetuserCmds(theCopy, pcGetuserCmds(this));
        pcSetuseDebounce(theCopy, pcGetuseDebounce(this));
        pcSetuseInbox(theCopy, pcGetuseInbox(this));
        pcSetinboxPath(theCopy, pcGetinboxPath(this));
        pcSetfixOutputFilenames(theCopy, pcGetfixOutputFilenames(this));
        pcSettempFileExtension(theCopy, pcGettempFileExtension(this));
        pcSetfilterConditions(theCopy, pcGetfilterConditions(this));
        pcSetfilterOption(theCopy, pcGetfilterOption(this));
        pcSetnegativeFilterOption(theCopy, pcGetnegativeFilterOption(this));
        pcSetdeleteAfterDownload(theCopy, pcGetdeleteAfterDownload(this));
        // Wraps the hierarchy in a new ArrayList so the two exchange points never share one list
        // instance; later edits to one hierarchy do not show in the other. The source hierarchy
        // must be non-null for the ArrayList constructor to succeed.
        pcSetmetadataHierarchy(theCopy, new ArrayList<String>(pcGetmetadataHierarchy(this))); // set a copy of the original hierarchy
        pcSetuseImplicitSSL(theCopy, pcGetuseImplicitSSL(this));
        pcSetactivePorts(theCopy, pcGetactivePorts(this));
        pcSetftpProcessingMode(theCopy, pcGetftpProcessingMode(this));
    }

    // ------------------------------------------------------------------------
    // Getters/Setters
    // ------------------------------------------------------------------------

    /**
     * Set whether passive mode should be used for this exchange point.
     */
    public void setPassive(boolean passive) {
        // Stores the flag and then records a "SetPassive" change entry that carries the new value.
        pcSetpassive(this, passive);
        addChange("SetPassive", passive);
    }

    /**
     * Return whether passive mode is used for this exchange point.
     */
    public boolean isPassive() {
        return pcGetpassive(this);
    }

    /**
     * Set the transfer mode for this exchange point.
     */
    public void setMode(FtpMode mode) {
        // The mode must be non-null, because its protocol argument is read before anything is
        // stored. The change entry records the enum itself, not the stored string.
        pcSettransferMode(this, mode.getProtocolArg());
        addChange("SetMode", mode);
    }

    /**
     * Return the transfer mode for this exchange point.
     */
    public FtpMode getMode() {
        // Converts the stored protocol argument back to an enum on every call, so the result
        // depends on FtpMode.fromProtocolArg accepting whatever string is persisted.
        return FtpMode.fromProtocolArg(pcGettransferMode(this));
    }

    /**
     * Set the type for this exchange point.
     */
    public void setType(FtpType type) {
        // Same pattern as setMode: a non-null type is required, its protocol argument is what gets
        // stored, and the change entry holds the enum.
        pcSettype(this, type.getProtocolArg());
        addChange("SetType", type);
    }

    /**
     * Return the type for this exchange point.
     */
    public FtpType getType() {
        // Rebuilds the enum from the stored argument on each call.
        return FtpType.fromProtocolArg(pcGettype(this));
    }

    /**
     * Set the path to the file containing the command set for this
     * exchange point.
     */
    public void setCommandSetConfigPath(String commandSetConfigPath) {
        // Stores the path as given, and records it as the change value.
        pcSetcommandSetConfigPath(this, commandSetConfigPath);
        addChange("SetCommandSetConfigPath", commandSetConfigPath);
    }

    /**
     * Return the path to the file containing the command set for
     * this exchange point.
     */
    public String getCommandSetConfigPath() {
        return pcGetcommandSetConfigPath(this);
    }

    /**
     * Set whether restarts should be attempted on this exchange
     * point.
     */
    public void setAttemptRestarts(boolean attemptRestarts) {
        // The flag also decides whether isComplete checks tempFileMinutesToLive.
        pcSetattemptRestarts(this, attemptRestarts);
        addChange("SetAttemptRestarts", attemptRestarts);
    }

    /**
     * Return whether restarts are attempted on this exchange
     * point.
     */
    public boolean isAttemptRestarts() {
        return pcGetattemptRestarts(this);
    }

    /**
     * Set the minimum bytes required to be sent before restarts
     * can be attempted.
     */
    public void setRestartableMinBytes(int restartableMinBytes) {
        // The value is stored as given, with no range check.
        pcSetrestartableMinBytes(this, restartableMinBytes);
        addChange("SetRestartableMinBytes", restartableMinBytes);
    }

    /**
     * Return the minimum bytes required to be sent before restarts
     * can be attempted.
     */
    public int getRestartableMinBytes() {
        return pcGetrestartableMinBytes(this);
    }

    /**
     * Set the time, stored in minutes, for which temporary upload files
     * are allowed to live.
     */
    public void setTempFileTimeToLive(UnitOfTime timeToLive) {
        // Converts the given time to whole minutes and narrows it to int. For example, a four-hour
        // value is stored as 240.
        pcSettempFileMinutesToLive(this, (int) timeToLive.toMinutes());
        addChange("SetTempFileMinutesToLive", timeToLive);
    }

    /**
     * Return the time for which temporary upload files are allowed
     * to live.
     */
    public UnitOfTime getTempFileTimeToLive() {
        // Always returns a minutes-based value, whatever unit was passed in. Setting two hours
        // gives back 120 minutes.
        return UnitOfTime.createMinutes(pcGettempFileMinutesToLive(this));
    }

    /**
     * Set the amount of time to wait for a connection to become
     * established before timing out.
     */
    public void setConnectTimeout(UnitOfTime connectTimeout) {
        // Stores the timeout in milliseconds: 30 seconds becomes 30000. The value is narrowed to
        // int before being widened into the long field.
        pcSetconnectTimeoutMs(this, (int) connectTimeout.toMilliseconds());
        addChange("SetConnectTimeout", connectTimeout);
    }

    /**
     * Return the amount of time to wait for a connection to become
     * established before timing out.
     */
    public UnitOfTime getConnectTimeout() {
        // Always rebuilt in milliseconds, so a timeout set in seconds comes back expressed in
        // milliseconds.
        return UnitOfTime.createMilliseconds(pcGetconnectTimeoutMs(this));
    }

    /**
     * Set the amount of time to wait for a read to complete before
     * timing out.
     */
    public void setReadTimeout(UnitOfTime readTimeout) {
        // Same conversion as setConnectTimeout: the value becomes milliseconds, narrowed to int.
        pcSetreadTimeoutMs(this, (int) readTimeout.toMilliseconds());
        addChange("SetReadTimeout", readTimeout);
    }

    /**
     * Return the amount of time to wait for a read to complete before
     * timing out.
     */
    public UnitOfTime getReadTimeout() {
        return UnitOfTime.createMilliseconds(pcGetreadTimeoutMs(this));
    }

    /**
     * Return whether we should delete consumption files from the FTP
     * server after transfer.
     *
     * @return boolean
     */
    public boolean deleteAfterDownload() {
        // Reads the flag that decides whether consumed files are removed from the server; it
        // defaults to true.
        return pcGetdeleteAfterDownload(this);
    }

    /**
     * Set whether we should delete consumption files from the FTP server after transfer
     *
     * @param  deleteAfterDownload boolean
     */
    public void setDeleteAfterDownload(boolean deleteAfterDownload) {
        pcSetdeleteAfterDownload(this, deleteAfterDownload);
    }

    /**
     * Check whether this endpoint should filter messages that do (or,
     * if <code>negativeFilterOption</code> is true, do not) match
     * the conditions specified in <code>filterConditions</code>.
     *
     * @return Returns the value of filterOption
     */
    public boolean shouldFilter() {
        // Returns filterOption. createFingerprint also calls this to decide whether filter
        // settings take part in the hash.
        return pcGetfilterOption(this);
    }

    /**
     * Set whether or not positive filtering is applied to files we
     * download.
     * @param shouldFilter <code>true</code> to enable positive
     *        filtering
     */
    public void setFilterOption(boolean shouldFilter) {
        pcSetfilterOption(this, shouldFilter);
        // The change entry takes the value read back through the accessor after the write, not the
        // argument itself.
        addChange("SetFilterOption", pcGetfilterOption(this));
    }

    /**
     * Check whether or not negative filtering is applied to files we
     * download.
     * @return <code>true</code> if negative filtering is enabled
     */
    public boolean shouldNegativeFilter() {
        return pcGetnegativeFilterOption(this);
    }

    /**
     * Set whether or not negative filtering is applied to files we
     * download.
     * @param applyNegativeFiltering <code>true</code> to enable
     *        negative filtering
     */
    public void setNegativeFilterOption(boolean applyNegativeFiltering) {
        pcSetnegativeFilterOption(this, applyNegativeFiltering);
        // As with setFilterOption, the recorded change value is the one read back after storing.
        addChange("SetNegativeFilterOption", pcGetnegativeFilterOption(this));
    }

    /**
     * Retrieves a comma-delimited list of the filter conditions that are checked
     * against specified file attributes when determining if the file should be
     * consumed or not.  If the file satifies the filter condition then it is
     * consumed.
     *
     * @return the value of filterConditions.
     */
    public String getFilterConditions() {
        // Returns the raw comma-delimited string as stored. No splitting or validation happens
        // here.
        return pcGetfilterConditions(this);
    }

    /**
     * Specifies the filter condition(s) that is/are applied against files to be
     * downloaded.
     *
     * @param filterConditions - the filter expression(s) to apply.  Multiple conditions should be
     *        separated by a comma (,).
     */
    public void setFilterConditions(String filterConditions) {
        pcSetfilterConditions(this, filterConditions);
        addChange("SetFilterConditions", filterConditions);
    }

    /**
     * Retrieves the preserveFilename.
     *
     * @return the value of preserveFilename.
     */
    public boolean preserveFilename() {
        return pcGetpreserveFilename(this);
    }

    /**
     * User defined filename used for the constructed filename (instead of using preserved or uuid)
     */
    public boolean customGenerateFilenameName() {
        // True only when filename preservation is off and a non-blank pattern exists. For example,
        // preserveFilename false with pattern "abc" gives true; preserveFilename true gives false
        // whatever the pattern; a pattern of spaces gives false.
        return !preserveFilename() && StringUtils.isNotBlank(pcGetuserDefDeliveryFilename(this));
    }

    /**
     * @param preserveFilename the preserveFilename flag to set/override.
     */
    public void setPreserveFilename(boolean preserveFilename) {
        pcSetpreserveFilename(this, preserveFilename);
        addChange("SetPreserveFilename", preserveFilename);
    }

    /** Flag to indicate whether we should overwrite a duplicate filename if one exists in the
     *  location to which the outgoing file is being delivered; also true when appending.
     */
    public boolean overwriteIfDuplicate() {
        // True for modes that report isOverwrite or isAppend. Both are read from the stored mode,
        // which must be non-null, so this throws after pcClearFields until the mode is reloaded.
        return (pcGetpreserveFilenameMode(this).isOverwrite() || pcGetpreserveFilenameMode(this).isAppend());
    }

    /**
     * Whether duplicate filenames are resolved by a sequence built from a user defined filename.
     */
    public boolean isCustomDuplicateSequence() {
        // Needs both a sequence mode and a non-blank duplicate pattern. Sequence mode with an
        // empty pattern returns false.
        return (pcGetpreserveFilenameMode(this).isSequence() && StringUtils.isNotBlank(pcGetuserDefDuplicateFilename(this)));
    }

    /**
     * Returns true if the outgoing upload file should be appended to a filename
     * that already exists.
     */
    public boolean appendIfDuplicate() {
        // A narrower test than overwriteIfDuplicate: an append mode makes both methods true, and
        // an overwrite mode makes only overwriteIfDuplicate true.
        return pcGetpreserveFilenameMode(this).isAppend();
    }

    public FileNamePreserveMode getPreserveMode() {
        return pcGetpreserveFilenameMode(this);
    }

    public void setPreserveFilenameMode(FileNamePreserveMode mode) {
        pcSetpreserveFilenameMode(this, mode);
        // Records the mode read back after storing it.
        addChange("SetPreserveFilenameMode", pcGetpreserveFilenameMode(this));
    }

    /** Set the overwriteIfDuplicate() flag and record it as a configuration change */
    public void setOverwriteIfDuplicate(boolean overwrite) {
        // Collapses the choice to two modes: true stores OVERWRITE and false stores SEQUENCE. A
        // previous append mode is replaced either way, so appendIfDuplicate returns false
        // afterwards.
        pcSetpreserveFilenameMode(this, overwrite ? FileNamePreserveMode.OVERWRITE : FileNamePreserveMode.SEQUENCE);
        addChange("SetOverwriteIfDuplicate", pcGetpreserveFilenameMode(this));
    }

    public String getUserDefDeliveryFilename() {
        // Never returns null: a null stored value, which can follow a load or pcClearFields, is
        // reported as "". This keeps callers' blank checks simple.
        return pcGetuserDefDeliveryFilename(this) == null ? "" : pcGetuserDefDeliveryFilename(this);
    }

    public String getUserDefDuplicateFilename() {
        // Same null-to-empty mapping as getUserDefDeliveryFilename.
        return pcGetuserDefDuplicateFilename(this) == null ? "" : pcGetuserDefDuplicateFilename(this);
    }

    public void setUserDefDeliveryFilename(String customFileBuilder) {
        // Null is stored as "", so after this call the field is never null.
        pcSetuserDefDeliveryFilename(this, customFileBuilder == null ? "" : customFileBuilder);
    }

    public void setUserDefDuplicateFilename(String customFileBuilder) {
        // Null is stored as "", matching the delivery pattern setter.
        pcSetuserDefDuplicateFilename(this, customFileBuilder == null ? "" : customFileBuilder);
    }

    public String getSequenceCounterName() {
        // Produces one counter name per exchange point from its object id. For example, an id of
        // 42 yields "ftpDESeq42".
        return "ftpDESeq" + getObjectId();
    }

    /**
     * Returns whether the node's name should be prepended to the filename.
     *
     * @return boolean The value of the <code>prependNodeName</code> variable
     */
    public boolean prependNodeName() {
        // Reads the flag on every call; the stored filename itself is not changed here.
        return pcGetprependNodeName(this);
    }

    /**
     * If set to true, this will prepend the node's name to the Document's filename.
     * If false, the Document's filename will be untouched.
     *
     * @param prependNodeName true if the node's name should be prepended to the filename,
     *                false otherwise.
     */
    public void setPrependNodeName(boolean prependNodeName) {
        // Stores the flag and records the new value as a change entry.
        pcSetprependNodeName(this, prependNodeName);
        addChange("SetPrependNodeName", prependNodeName);
    }

    /**
     * Retrieves a list of user commands from the <code>userCmds</code>
     * string.
     *
     * @return the list of user commands.
     */
    public ArrayList<String> getUserCommands() {
        // Any blank stored value (null, empty or only whitespace) gives a new empty list rather
        // than a list holding one empty command.
        if (StringUtils.isBlank(pcGetuserCmds(this))) {
            return new ArrayList<String>();
        }

        // String.split drops trailing empty strings, so "A\nB\n" yields two entries, while
        // "A\n\nB" keeps an empty middle entry, giving three.
        String[] userCmdsArray = pcGetuserCmds(this).split("\n");

        // The result is always a fresh list, so callers may change it without affecting the stored
        // string.
        ArrayList<String> arrayList = new ArrayList<String>(userCmdsArray.length);
        arrayList.addAll(Arrays.asList(userCmdsArray));

        return arrayList;
    }

    /**
     * Based on the contents of <code>theUserCommands</code>,
     * creates a newline delimited list of the commands.
     */
    public void setUserCommands(List theUserCommands) {
        // The stored string is reset first, so a null or empty argument leaves "" behind. In that
        // case the method returns early and records no change entry.
        pcSetuserCmds(this, "");

        if (theUserCommands == null || theUserCommands.size() == 0) {
            return;

        } else {
            int numCmds = theUserCommands.size();

            // Every command except the last is followed by the separator, and the last is appended
            // bare, so there is no trailing newline. For example, A, B and C become "A\nB\nC",
            // which getUserCommands splits back into the same three entries.
            for (int i = 0; i < numCmds-1; ++i) {
                // The list is raw, so each element is concatenated through string conversion. A
                // null element becomes the text "null", and an element containing "\n" comes back
                // from getUserCommands as several commands.
                pcSetuserCmds(this, pcGetuserCmds(this) + theUserCommands.get(i) + LINE_SEPARATOR_UNIX);
            }

            pcSetuserCmds(this, pcGetuserCmds(this) + theUserCommands.get(numCmds - 1));

            // The change entry records only how many commands there are, not their text.
            addChange("SetUserCommands", theUserCommands.size());
        }
    }

    /**
     * @return The lineSeparator.<br><br>
     */
    public String getLineSeparator() {
        return pcGetlineSeparator(this);
    }

    /**
     * @param lineSeparator The lineSeparator to set.<br><br>
     */
    public void setLineSeparator(String lineSeparator) {
        // The argument must be non-null, because its length is taken for the change entry. For
        // example, "\r\n" records 2 and "\n" records 1.
        pcSetlineSeparator(this, lineSeparator);
        addChange("SetLineSeparator", lineSeparator.length());
    }

    /**
     * @return The useDebounce to use.<br>
     */
    public boolean useDebounce() {
        // Returns the flag as stored; it defaults to true.
        return pcGetuseDebounce(this);
    }

    /**
     * @param useDebounce The useDebounce to set.<br><br>
     */
    public void setUseDebounce(boolean useDebounce) {
        pcSetuseDebounce(this, useDebounce);
    }

    /**
     * For an incoming FTP upload, whether the filename of the document should be fixed.
     *
     * @return true if the filename should be fixed, false otherwise.
     */
    public boolean fixOutputFilenames() {
        // Returns the flag as stored; it defaults to false.
        return pcGetfixOutputFilenames(this);
    }

    /**
     * For an incoming FTP upload, whether the filename of the document should be fixed
     * or not. This value is false by default.
     *
     * @param fixOutputFilenames true to fix output filenames, false to leave them dynamic.
     */
    public void setFixOutputFilenames(boolean fixOutputFilenames) {
        pcSetfixOutputFilenames(this, fixOutputFilenames);
    }

    /**
     * Return whether the inbox path will be used to consume documents.
     */
    public boolean useInbox() {
        // When true, isComplete also demands a non-blank inbox path.
        return pcGetuseInbox(this);
    }

    public void setUseInbox(boolean useInbox) {
        pcSetuseInbox(this, useInbox);
    }

    public String getInboxPath() {
        return pcGetinboxPath(this);
    }

    public void setInboxPath(String inboxPath) {
        pcSetinboxPath(this, inboxPath);
    }

    public String getTempFileExtension() {
        return pcGettempFileExtension(this);
    }

    public void setTempFileExtension(String tempFileExtension) {
        // check for a leading period; prepend one if it is missing
        if (tempFileExtension.charAt(0) == '.') {
            pcSettempFileExtension(this, tempFileExtension);
        } else {
            pcSettempFileExtension(this, "." + tempFileExtension);
        }
    }

    public boolean supportsMultipleMessagesPerConnection() {
        // FTP connections for this point accept several messages each, whatever the settings are.
        return true;
    }

    /**
     * Pull host from url string.<br><br>
     * @return host portion of url string.
     */
    public String getHostFromUrl() {
        // Parses the URL string again on each call; nothing is cached, so a changed URL is seen
        // right away.
        Url url = new Url(getUrlSpecifically());
        return url.getHost();
    }

    /**
     * Pull port from url string.<br><br>
     * @return port portion of url string.
     */
    public String getPortFromUrl() {
        Url url = new Url(getUrlSpecifically());
        // Converts the parsed port to text with String.valueOf. isComplete checks that text for
        // blankness.
        return String.valueOf(url.getPort());
    }

    /**
     * Pull path from url string.<br><br>
     * @return path portion of url string.
     */
    public String getPathFromUrl() {
        // Returns the path component of a fresh parse of the same URL string used for host and
        // port.
        Url url = new Url(getUrlSpecifically());
        return url.getPath();
    }

    /**
     * Checks the values of the fields being set in this exchange point.
     * @return whether exchange point is complete and ready for use.
     */
    public boolean isComplete() {
        // Checks run in a fixed order and the first failure returns false. Only when every local
        // check passes does the parent's own check decide the result.
        if (pcGetconnectTimeoutMs(this) <= 0) {
            return false;
        }
        if (pcGetreadTimeoutMs(this) <= 0) {
            return false;
        }
        if (pcGettransferMode(this) == null) {
            return false;
        }
        if (pcGettype(this) == null) {
            return false;
        }
        // The temporary-file lifetime only matters when restarts are attempted. For example,
        // attemptRestarts true with a lifetime of 0 fails, while attemptRestarts false with 0
        // passes this step.
        if (pcGetattemptRestarts(this)) {
            if (pcGettempFileMinutesToLive(this) <= 0) {
                return false;
            }
        }
        if (pcGetuseInbox(this)) {
            if (StringUtils.isBlank(pcGetinboxPath(this))) {
                return false;
            }
        }
        // Both values come from parsing the URL here, so a URL without a host makes the exchange
        // point incomplete even when every other setting is valid.
        if ((StringUtils.isBlank(getHostFromUrl())) || (StringUtils.isBlank(getPortFromUrl()))) {
            return false;
        }
        return super.isComplete();
    }

    @Override
    public void accept(ExchangePointVisitor visitor) throws VisitException {
        // Double dispatch: the visitor receives this object through its FTP-specific method, so
        // visitor code needs no type checks.
        visitor.visitFtpExchangePoint(this);
    }

    @Override
    protected int createFingerprint() {
        // Builds a hash that identifies the remote endpoint and credentials. The URL is always
        // included, and the username and filter settings are added only on the path below.
        HashCodeBuilder builder = new HashCodeBuilder();

        String u = getUrl();
        builder.append(u);

        if (u != null && u.indexOf('@') != -1) {
            // url itself contained the username
            // therefore there's no chance we are trying to use credentials
            return builder.toHashCode();
        }

        // Without '@' in the URL, the settings username is added, so two points with the same URL
        // but different users get different fingerprints.
        builder.append(getUsernameFromSettings());

        // Filter conditions and the negative flag count only while filtering is on. Editing the
        // conditions while filterOption is false leaves the fingerprint unchanged.
        if (shouldFilter()) {
            builder.append(getFilterConditions())
                .append(shouldNegativeFilter());
        }
        return builder.toHashCode();
    }

    public String getUrlForDisplay() {
        // Maps a null URL to "" so display code always gets a string.
        return getUrl() == null ? "" : getUrl();
    }

    @Override
    public boolean doesSupportDirectoryMapping() {
        return true;
    }

    @Override
    public List<String> getMetadataHierarchy() {
        // Returns the stored list itself, not a copy, so a caller's edits change this exchange
        // point's hierarchy directly.
        return pcGetmetadataHierarchy(this);
    }

    @Override
    public void setMetadataHierarchy(List<String> metadataHierarchy) {
        // Stores the caller's list by reference, with no copy. The list must be non-null, because
        // its toString text becomes the change value.
        pcSetmetadataHierarchy(this, metadataHierarchy);
        addChange("setMetadataHierarchy", metadataHierarchy.toString());
    }

    public boolean isUseImplicitSSL() {
        return pcGetuseImplicitSSL(this);
    }

    public void setUseImplicitSSL(boolean useImplicitSSL) {
        pcSetuseImplicitSSL(this, useImplicitSSL);
    }

    public String getActivePorts() {
        return pcGetactivePorts(this);
    }

    public void setActivePorts(String activePorts) {
        pcSetactivePorts(this, activePorts);
    }

    public FtpProcessingMode getFtpProcessingMode() {
        return pcGetftpProcessingMode(this);
    }

    public void setFtpProcessingMode(FtpProcessingMode ftpProcessingMode) {
        pcSetftpProcessingMode(this, ftpProcessingMode);
        // The mode must be non-null, since its name() is recorded as the change value.
        addChange("setFtpProcessingMode", ftpProcessingMode.name());
    }
	/**
	 * Returns the fixed value 2.
	 */
	public int pcGetEnhancementContractVersion()
    {    return 2;
    }
	protected transient boolean pcVersionInit;
	/**
	 * Loads a class by name for the lazily filled class$ cache fields. A missing class is turned
	 * into NoClassDefFoundError, so a failure during static initialization surfaces as an Error
	 * rather than a checked exception.
	 */
	static Class class$(String s) {
        try {
            return Class.forName(s);
        }
        catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    /**
     * Clears the inherited fields first, then sets every local field to its Java zero value, not
     * to the initializer defaults. After this, for example, connectTimeoutMs is 0, useInbox is
     * false and metadataHierarchy is null, so isComplete returns false until real values are
     * loaded.
     */
    protected void pcClearFields() {
        super.pcClearFields();
        this.activePorts = null;
        this.attemptRestarts = false;
        this.commandSetConfigPath = null;
        this.connectTimeoutMs = 0;
        this.deleteAfterDownload = false;
        this.filterConditions = null;
        this.filterOption = false;
        this.fixOutputFilenames = false;
        this.ftpProcessingMode = null;
        this.inboxPath = null;
        this.lineSeparator = null;
        this.metadataHierarchy = null;
        this.negativeFilterOption = false;
        this.passive = false;
        this.prependNodeName = false;
        this.preserveFilename = false;
        this.preserveFilenameMode = null;
        this.readTimeoutMs = 0;
        this.restartableMinBytes = 0;
        this.tempFileExtension = null;
        this.tempFileMinutesToLive = 0;
        this.transferMode = null;
        this.type = null;
        this.useDebounce = false;
        this.useImplicitSSL = false;
        this.useInbox = false;
        this.userCmds = null;
        this.userDefDeliveryFilename = null;
        this.userDefDuplicateFilename = null;
    }

    /**
     * Builds a fresh instance, optionally wipes its defaults, attaches the given state manager and
     * then fills key fields from the supplied object id. The manager is set before the key fields
     * are copied, so that copy runs on an attached instance.
     */
    public PersistenceCapable pcNewInstance(StateManager stateManager, Object objectId, boolean clearFields) {
        FtpExchangePoint ftpExchangePoint = new FtpExchangePoint();
        if (clearFields) {
            ftpExchangePoint.pcClearFields();
        }
        ftpExchangePoint.pcStateManager = stateManager;
        ftpExchangePoint.pcCopyKeyFieldsFromObjectId(objectId);
        return ftpExchangePoint;
    }

    /**
     * Same as the id-taking variant, but no key fields are copied from an object id.
     */
    public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clearFields) {
        FtpExchangePoint ftpExchangePoint = new FtpExchangePoint();
        if (clearFields) {
            ftpExchangePoint.pcClearFields();
        }
        ftpExchangePoint.pcStateManager = stateManager;
        return ftpExchangePoint;
    }

    protected static int pcGetManagedFieldCount() {
        // The 29 local fields are counted on top of the parent's count. This number must match the
        // length of pcFieldNames, pcFieldTypes and pcFieldFlags, and the switch cases 0 to 28;
        // adding a persistent field means updating all of them together.
        return 29 + ExchangePoint.pcGetManagedFieldCount();
    }

    public void pcReplaceField(int index) {
        // Turns the absolute index into a local one. For example, pcInheritedFieldCount + 3
        // becomes local 3, which is connectTimeoutMs.
        index -= FtpExchangePoint.pcInheritedFieldCount;
        if (index < 0) {
            // A negative local index belongs to the parent, so the original absolute index is
            // rebuilt and handed to ExchangePoint.
            super.pcReplaceField(index + FtpExchangePoint.pcInheritedFieldCount);
            return;
        }
        switch (index) {
            case 0: {
                // Each case asks the state manager for the new value, passing the absolute index
                // back, and assigns the field directly without going through the pcSet accessors.
                this.activePorts = this.pcStateManager.replaceStringField(this, index + FtpExchangePoint.pcInheritedFieldCount);
                return;
            }
            case 1: {
                this.attemptRestarts = this.pcStateManager.replaceBooleanField(this, index + FtpExchangePoint.pcInheritedFieldCount);
                return;
            }
            case 2: {
                this.commandSetConfigPath = this.pcStateManager.replaceStringField(this, index + FtpExchangePoint.pcInheritedFieldCount);
                return;
            }
            case 3: {
                this.connectTimeoutMs = this.pcStateManager.replaceLongField(this, index + FtpExchangePoint.pcInheritedFieldCount);
                return;
            }
            case 4: {
                this.deleteAfterDownload = this.pcStateManager.replaceBooleanField(this, index + FtpExchangePoint.pcInheritedFieldCount);
                return;
            }
            case 5: {
                this.filterConditions = this.pcStateManager.replaceStringField(this, index + FtpExchangePoint.pcInheritedFieldCount);
                return;
            }
            case 6: {
                this.filterOption = this.pcStateManager.replaceBooleanField(this, index + FtpExchangePoint.pcInheritedFieldCount);
                return;
            }
            case 7: {
                this.fixOutputFilenames = this.pcStateManager.replaceBooleanField(this, index + FtpExchangePoint.pcInheritedFieldCount);
                return;
            }
            case 8: {
                // Object-valued fields come back untyped and are cast to the declared enum or list
                // type.
                this.ftpProcessingMode = (FtpProcessingMode) this.pcStateManager.replaceObjectField(this, index + FtpExchangePoint.pcInheritedFieldCount);
                return;
            }
            case 9: {
                this.inboxPath = this.pcStateManager.replaceStringField(this, index + FtpExchangePoint.pcInheritedFieldCount);
                return;
            }
            case 10: {
                this.lineSeparator = this.pcStateManager.replaceStringField(this, index + FtpExchangePoint.pcInheritedFieldCount);
                return;
            }
            case 11: {
                // The list arrives untyped and is stored under a raw List cast, without element
                // checks.
                this.metadataHierarchy = (List) this.pcStateManager.replaceObjectField(this, index + FtpExchangePoint.pcInheritedFieldCount);
                return;
            }
            case 12: {
                this.negativeFilterOption = this.pcStateManager.replaceBooleanField(this, index + FtpExchangePoint.pcInheritedFieldCount);
                return;
            }
            case 13: {
                this.passive = this.pcStateManager.replaceBooleanField(this, index + FtpExchangePoint.pcInheritedFieldCount);
                return;
            }
            case 14: {
                this.prependNodeName = this.pcStateManager.replaceBooleanField(this, index + FtpExchangePoint.pcInheritedFieldCount);
                return;
            }
            case 15: {
                this.preserveFilename = this.pcStateManager.replaceBooleanField(this, index + FtpExchangePoint.pcInheritedFieldCount);
                return;
            }
            case 16: {
                this.preserveFilenameMode = (FileNamePreserveMode) this.pcStateManager.replaceObjectField(this, index + FtpExchangePoint.pcInheritedFieldCount);
                return;
            }
            case 17: {
                this.readTimeoutMs = this.pcStateManager.replaceLongField(this, index + FtpExchangePoint.pcInheritedFieldCount);
                return;
            }
            case 18: {
                this.restartableMinBytes = this.pcStateManager.replaceIntField(this, index + FtpExchangePoint.pcInheritedFieldCount);
                return;
            }
            case 19: {
                this.tempFileExtension = this.pcStateManager.replaceStringField(this, index + FtpExchangePoint.pcInheritedFieldCount);
                return;
            }
            case 20: {
                this.tempFileMinutesToLive = this.pcStateManager.replaceIntField(this, index + FtpExchangePoint.pcInheritedFieldCount);
                return;
            }
            case 21: {
                this.transferMode = this.pcStateManager.replaceStringField(this, index + FtpExchangePoint.pcInheritedFieldCount);
                return;
            }
            case 22: {
                this.type = this.pcStateManager.replaceStringField(this, index + FtpExchangePoint.pcInheritedFieldCount);
                return;
            }
            case 23: {
                this.useDebounce = this.pcStateManager.replaceBooleanField(this, index + FtpExchangePoint.pcInheritedFieldCount);
                return;
            }
            case 24: {
                this.useImplicitSSL = this.pcStateManager.replaceBooleanField(this, index + FtpExchangePoint.pcInheritedFieldCount);
                return;
            }
            case 25: {
                this.useInbox = this.pcStateManager.replaceBooleanField(this, index + FtpExchangePoint.pcInheritedFieldCount);
                return;
            }
            case 26: {
                this.userCmds = this.pcStateManager.replaceStringField(this, index + FtpExchangePoint.pcInheritedFieldCount);
                return;
            }
            case 27: {
                this.userDefDeliveryFilename = this.pcStateManager.replaceStringField(this, index + FtpExchangePoint.pcInheritedFieldCount);
                return;
            }
            case 28: {
                this.userDefDuplicateFilename = this.pcStateManager.replaceStringField(this, index + FtpExchangePoint.pcInheritedFieldCount);
                return;
            }
        }
        // Any local index of 29 or more falls through every case and is rejected.
        throw new IllegalArgumentException();
    }

    /**
     * Replaces fields one by one in the order given; an empty array does nothing.
     */
    public void pcReplaceFields(int[] indexes) {
        int i = 0;
        while (i < indexes.length) {
            this.pcReplaceField(indexes[i]);
            ++i;
        }
    }

    public void pcProvideField(int index) {
        // Uses the same index translation as pcReplaceField, but pushes each current field value
        // to the state manager instead of pulling one in.
        index -= FtpExchangePoint.pcInheritedFieldCount;
        if (index < 0) {
            super.pcProvideField(index + FtpExchangePoint.pcInheritedFieldCount);
            return;
        }
        switch (index) {
            case 0: {
                // Each case reports the raw field value with the absolute index, bypassing the
                // pcGet accessors so no access is recorded.
                this.pcStateManager.providedStringField(this, index + FtpExchangePoint.pcInheritedFieldCount, this.activePorts);
                return;
            }
            case 1: {
                this.pcStateManager.providedBooleanField(this, index + FtpExchangePoint.pcInheritedFieldCount, this.attemptRestarts);
                return;
            }
            case 2: {
                this.pcStateManager.providedStringField(this, index + FtpExchangePoint.pcInheritedFieldCount, this.commandSetConfigPath);
                return;
            }
            case 3: {
                this.pcStateManager.providedLongField(this, index + FtpExchangePoint.pcInheritedFieldCount, this.connectTimeoutMs);
                return;
            }
            case 4: {
                this.pcStateManager.providedBooleanField(this, index + FtpExchangePoint.pcInheritedFieldCount, this.deleteAfterDownload);
                return;
            }
            case 5: {
                this.pcStateManager.providedStringField(this, index + FtpExchangePoint.pcInheritedFieldCount, this.filterConditions);
                return;
            }
            case 6: {
                this.pcStateManager.providedBooleanField(this, index + FtpExchangePoint.pcInheritedFieldCount, this.filterOption);
                return;
            }
            case 7: {
                this.pcStateManager.providedBooleanField(this, index + FtpExchangePoint.pcInheritedFieldCount, this.fixOutputFilenames);
                return;
            }
            case 8: {
                this.pcStateManager.providedObjectField(this, index + FtpExchangePoint.pcInheritedFieldCount, this.ftpProcessingMode);
                return;
            }
            case 9: {
                this.pcStateManager.providedStringField(this, index + FtpExchangePoint.pcInheritedFieldCount, this.inboxPath);
                return;
            }
            case 10: {
                this.pcStateManager.providedStringField(this, index + FtpExchangePoint.pcInheritedFieldCount, this.lineSeparator);
                return;
            }
            case 11: {
                // The list is provided as the field's own reference, not a copy.
                this.pcStateManager.providedObjectField(this, index + FtpExchangePoint.pcInheritedFieldCount, this.metadataHierarchy);
                return;
            }
            case 12: {
                this.pcStateManager.providedBooleanField(this, index + FtpExchangePoint.pcInheritedFieldCount, this.negativeFilterOption);
                return;
            }
            case 13: {
                this.pcStateManager.providedBooleanField(this, index + FtpExchangePoint.pcInheritedFieldCount, this.passive);
                return;
            }
            case 14: {
                this.pcStateManager.providedBooleanField(this, index + FtpExchangePoint.pcInheritedFieldCount, this.prependNodeName);
                return;
            }
            case 15: {
                this.pcStateManager.providedBooleanField(this, index + FtpExchangePoint.pcInheritedFieldCount, this.preserveFilename);
                return;
            }
            case 16: {
                this.pcStateManager.providedObjectField(this, index + FtpExchangePoint.pcInheritedFieldCount, this.preserveFilenameMode);
                return;
            }
            case 17: {
                this.pcStateManager.providedLongField(this, index + FtpExchangePoint.pcInheritedFieldCount, this.readTimeoutMs);
                return;
            }
            case 18: {
                this.pcStateManager.providedIntField(this, index + FtpExchangePoint.pcInheritedFieldCount, this.restartableMinBytes);
                return;
            }
            case 19: {
                this.pcStateManager.providedStringField(this, index + FtpExchangePoint.pcInheritedFieldCount, this.tempFileExtension);
                return;
            }
            case 20: {
                this.pcStateManager.providedIntField(this, index + FtpExchangePoint.pcInheritedFieldCount, this.tempFileMinutesToLive);
                return;
            }
            case 21: {
                this.pcStateManager.providedStringField(this, index + FtpExchangePoint.pcInheritedFieldCount, this.transferMode);
                return;
            }
            case 22: {
                this.pcStateManager.providedStringField(this, index + FtpExchangePoint.pcInheritedFieldCount, this.type);
                return;
            }
            case 23: {
                this.pcStateManager.providedBooleanField(this, index + FtpExchangePoint.pcInheritedFieldCount, this.useDebounce);
                return;
            }
            case 24: {
                this.pcStateManager.providedBooleanField(this, index + FtpExchangePoint.pcInheritedFieldCount, this.useImplicitSSL);
                return;
            }
            case 25: {
                this.pcStateManager.providedBooleanField(this, index + FtpExchangePoint.pcInheritedFieldCount, this.useInbox);
                return;
            }
            case 26: {
                this.pcStateManager.providedStringField(this, index + FtpExchangePoint.pcInheritedFieldCount, this.userCmds);
                return;
            }
            case 27: {
                this.pcStateManager.providedStringField(this, index + FtpExchangePoint.pcInheritedFieldCount, this.userDefDeliveryFilename);
                return;
            }
            case 28: {
                this.pcStateManager.providedStringField(this, index + FtpExchangePoint.pcInheritedFieldCount, this.userDefDuplicateFilename);
                return;
            }
        }
        // Indexes past the last local field are rejected the same way as in pcReplaceField.
        throw new IllegalArgumentException();
    }

    /**
     * Provides each listed field in array order.
     */
    public void pcProvideFields(int[] indexes) {
        int i = 0;
        while (i < indexes.length) {
            this.pcProvideField(indexes[i]);
            ++i;
        }
    }

    /**
     * Copies raw field values from another instance of this class by index, with no state manager
     * notification. References are shared rather than duplicated.
     */
    protected void pcCopyField(FtpExchangePoint ftpExchangePoint, int index) {
        index -= FtpExchangePoint.pcInheritedFieldCount;
        if (index < 0) {
            super.pcCopyField(ftpExchangePoint, index + FtpExchangePoint.pcInheritedFieldCount);
            return;
        }
        switch (index) {
            case 0: {
                this.activePorts = ftpExchangePoint.activePorts;
                return;
            }
            case 1: {
                this.attemptRestarts = ftpExchangePoint.attemptRestarts;
                return;
            }
            case 2: {
                this.commandSetConfigPath = ftpExchangePoint.commandSetConfigPath;
                return;
            }
            case 3: {
                this.connectTimeoutMs = ftpExchangePoint.connectTimeoutMs;
                return;
            }
            case 4: {
                this.deleteAfterDownload = ftpExchangePoint.deleteAfterDownload;
                return;
            }
            case 5: {
                this.filterConditions = ftpExchangePoint.filterConditions;
                return;
            }
            case 6: {
                this.filterOption = ftpExchangePoint.filterOption;
                return;
            }
            case 7: {
                this.fixOutputFilenames = ftpExchangePoint.fixOutputFilenames;
                return;
            }
            case 8: {
                this.ftpProcessingMode = ftpExchangePoint.ftpProcessingMode;
                return;
            }
            case 9: {
                this.inboxPath = ftpExchangePoint.inboxPath;
                return;
            }
            case 10: {
                this.lineSeparator = ftpExchangePoint.lineSeparator;
                return;
            }
            case 11: {
                // Both instances end up holding the same list object, unlike copyInto, which
                // builds a new list.
                this.metadataHierarchy = ftpExchangePoint.metadataHierarchy;
                return;
            }
            case 12: {
                this.negativeFilterOption = ftpExchangePoint.negativeFilterOption;
                return;
            }
            case 13: {
                this.passive = ftpExchangePoint.passive;
                return;
            }
            case 14: {
                this.prependNodeName = ftpExchangePoint.prependNodeName;
                return;
            }
            case 15: {
                this.preserveFilename = ftpExchangePoint.preserveFilename;
                return;
            }
            case 16: {
                this.preserveFilenameMode = ftpExchangePoint.preserveFilenameMode;
                return;
            }
            case 17: {
                this.readTimeoutMs = ftpExchangePoint.readTimeoutMs;
                return;
            }
            case 18: {
                this.restartableMinBytes = ftpExchangePoint.restartableMinBytes;
                return;
            }
            case 19: {
                this.tempFileExtension = ftpExchangePoint.tempFileExtension;
                return;
            }
            case 20: {
                this.tempFileMinutesToLive = ftpExchangePoint.tempFileMinutesToLive;
                return;
            }
            case 21: {
                this.transferMode = ftpExchangePoint.transferMode;
                return;
            }
            case 22: {
                this.type = ftpExchangePoint.type;
                return;
            }
            case 23: {
                this.useDebounce = ftpExchangePoint.useDebounce;
                return;
            }
            case 24: {
                this.useImplicitSSL = ftpExchangePoint.useImplicitSSL;
                return;
            }
            case 25: {
                this.useInbox = ftpExchangePoint.useInbox;
                return;
            }
            case 26: {
                this.userCmds = ftpExchangePoint.userCmds;
                return;
            }
            case 27: {
                this.userDefDeliveryFilename = ftpExchangePoint.userDefDeliveryFilename;
                return;
            }
            case 28: {
                this.userDefDuplicateFilename = ftpExchangePoint.userDefDuplicateFilename;
                return;
            }
        }
        // Unknown local indexes throw, matching the other two switches.
        throw new IllegalArgumentException();
    }

    /**
     * Both instances must share one state manager, and that manager must exist. The checks run in
     * order: different managers give IllegalArgumentException, and two null managers pass the
     * first check but then give IllegalStateException. An argument of another class fails the cast
     * with ClassCastException before either check.
     */
    public void pcCopyFields(Object object, int[] indexes) {
        FtpExchangePoint ftpExchangePoint = (FtpExchangePoint) object;
        if (ftpExchangePoint.pcStateManager != this.pcStateManager) {
            throw new IllegalArgumentException();
        }
        if (this.pcStateManager == null) {
            throw new IllegalStateException();
        }
        int i = 0;
        while (i < indexes.length) {
            this.pcCopyField(ftpExchangePoint, indexes[i]);
            ++i;
        }
    }

    /**
     * Accessor pattern shared by every pcGet method: with no state manager the field is read
     * directly, and otherwise the manager is first told which absolute field is being accessed.
     */
    private static final String pcGetactivePorts(FtpExchangePoint ftpExchangePoint) {
        if (ftpExchangePoint.pcStateManager == null) {
            return ftpExchangePoint.activePorts;
        }
        // Local index 0 matches the first name in pcFieldNames. Each accessor adds
        // pcInheritedFieldCount to turn its local index into an absolute one.
        ftpExchangePoint.pcStateManager.accessingField(0 + FtpExchangePoint.pcInheritedFieldCount);
        return ftpExchangePoint.activePorts;
    }

    /**
     * Setter pattern shared by every pcSet method: with no state manager the field is assigned
     * directly, and otherwise the old and new values are handed to the manager, which does the
     * assignment itself.
     */
    private static final void pcSetactivePorts(FtpExchangePoint ftpExchangePoint, String value) {
        if (ftpExchangePoint.pcStateManager == null) {
            ftpExchangePoint.activePorts = value;
            return;
        }
        // This branch never assigns the field directly; it relies on the state manager to store
        // the value.
        ftpExchangePoint.pcStateManager.settingStringField(ftpExchangePoint, 0 + FtpExchangePoint.pcInheritedFieldCount, ftpExchangePoint.activePorts, value, 0);
    }

    private static final boolean pcGetattemptRestarts(FtpExchangePoint ftpExchangePoint) {
        if (ftpExchangePoint.pcStateManager == null) {
            return ftpExchangePoint.attemptRestarts;
        }
        ftpExchangePoint.pcStateManager.accessingField(1 + FtpExchangePoint.pcInheritedFieldCount);
        return ftpExchangePoint.attemptRestarts;
    }

    private static final void pcSetattemptRestarts(FtpExchangePoint ftpExchangePoint, boolean value) {
        if (ftpExchangePoint.pcStateManager == null) {
            ftpExchangePoint.attemptRestarts = value;
            return;
        }
        ftpExchangePoint.pcStateManager.settingBooleanField(ftpExchangePoint, 1 + FtpExchangePoint.pcInheritedFieldCount, ftpExchangePoint.attemptRestarts, value, 0);
    }

    private static final String pcGetcommandSetConfigPath(FtpExchangePoint ftpExchangePoint) {
        if (ftpExchangePoint.pcStateManager == null) {
            return ftpExchangePoint.commandSetConfigPath;
        }
        ftpExchangePoint.pcStateManager.accessingField(2 + FtpExchangePoint.pcInheritedFieldCount);
        return ftpExchangePoint.commandSetConfigPath;
    }

    private static final void pcSetcommandSetConfigPath(FtpExchangePoint ftpExchangePoint, String value) {
        if (ftpExchangePoint.pcStateManager == null) {
            ftpExchangePoint.commandSetConfigPath = value;
            return;
        }
        ftpExchangePoint.pcStateManager.settingStringField(ftpExchangePoint, 2 + FtpExchangePoint.pcInheritedFieldCount, ftpExchangePoint.commandSetConfigPath, value, 0);
    }

    /**
     * The long-typed accessors use accessingField the same way, and the matching setter uses
     * settingLongField.
     */
    private static final long pcGetconnectTimeoutMs(FtpExchangePoint ftpExchangePoint) {
        if (ftpExchangePoint.pcStateManager == null) {
            return ftpExchangePoint.connectTimeoutMs;
        }
        ftpExchangePoint.pcStateManager.accessingField(3 + FtpExchangePoint.pcInheritedFieldCount);
        return ftpExchangePoint.connectTimeoutMs;
    }

    private static final void pcSetconnectTimeoutMs(FtpExchangePoint ftpExchangePoint, long value) {
        if (ftpExchangePoint.pcStateManager == null) {
            ftpExchangePoint.connectTimeoutMs = value;
            return;
        }
        // The old timeout is passed along with the new one, so the manager sees both values.
        ftpExchangePoint.pcStateManager.settingLongField(ftpExchangePoint, 3 + FtpExchangePoint.pcInheritedFieldCount, ftpExchangePoint.connectTimeoutMs, value, 0);
    }

    private static final boolean pcGetdeleteAfterDownload(FtpExchangePoint ftpExchangePoint) {
        if (ftpExchangePoint.pcStateManager == null) {
            return ftpExchangePoint.deleteAfterDownload;
        }
        ftpExchangePoint.pcStateManager.accessingField(4 + FtpExchangePoint.pcInheritedFieldCount);
        return ftpExchangePoint.deleteAfterDownload;
    }

    private static final void pcSetdeleteAfterDownload(FtpExchangePoint ftpExchangePoint, boolean value) {
        if (ftpExchangePoint.pcStateManager == null) {
            ftpExchangePoint.deleteAfterDownload = value;
            return;
        }
        ftpExchangePoint.pcStateManager.settingBooleanField(ftpExchangePoint, 4 + FtpExchangePoint.pcInheritedFieldCount, ftpExchangePoint.deleteAfterDownload, value, 0);
    }

    private static final String pcGetfilterConditions(FtpExchangePoint ftpExchangePoint) {
        if (ftpExchangePoint.pcStateManager == null) {
            return ftpExchangePoint.filterConditions;
        }
        ftpExchangePoint.pcStateManager.accessingField(5 + FtpExchangePoint.pcInheritedFieldCount);
        return ftpExchangePoint.filterConditions;
    }

    private static final void pcSetfilterConditions(FtpExchangePoint ftpExchangePoint, String value) {
        if (ftpExchangePoint.pcStateManager == null) {
            ftpExchangePoint.filterConditions = value;
            return;
        }
        ftpExchangePoint.pcStateManager.settingStringField(ftpExchangePoint, 5 + FtpExchangePoint.pcInheritedFieldCount, ftpExchangePoint.filterConditions, value, 0);
    }

    private static final boolean pcGetfilterOption(FtpExchangePoint ftpExchangePoint) {
        if (ftpExchangePoint.pcStateManager == null) {
            return ftpExchangePoint.filterOption;
        }
        ftpExchangePoint.pcStateManager.accessingField(6 + FtpExchangePoint.pcInheritedFieldCount);
        return ftpExchangePoint.filterOption;
    }

    private static final void pcSetfilterOption(FtpExchangePoint ftpExchangePoint, boolean value) {
        if (ftpExchangePoint.pcStateManager == null) {
            ftpExchangePoint.filterOption = value;
            return;
        }
        ftpExchangePoint.pcStateManager.settingBooleanField(ftpExchangePoint, 6 + FtpExchangePoint.pcInheritedFieldCount, ftpExchangePoint.filterOption, value, 0);
    }

    private static final boolean pcGetfixOutputFilenames(FtpExchangePoint ftpExchangePoint) {
        if (ftpExchangePoint.pcStateManager == null) {
            return ftpExchangePoint.fixOutputFilenames;
        }
        ftpExchangePoint.pcStateManager.accessingField(7 + FtpExchangePoint.pcInheritedFieldCount);
        return ftpExchangePoint.fixOutputFilenames;
    }

    private static final void pcSetfixOutputFilenames(FtpExchangePoint ftpExchangePoint, boolean value) {
        if (ftpExchangePoint.pcStateManager == null) {
            ftpExchangePoint.fixOutputFilenames = value;
            return;
        }
        ftpExchangePoint.pcStateManager.settingBooleanField(ftpExchangePoint, 7 + FtpExchangePoint.pcInheritedFieldCount, ftpExchangePoint.fixOutputFilenames, value, 0);
    }

    /**
     * Enum fields go through the object variants, settingObjectField and replaceObjectField,
     * rather than a typed variant.
     */
    private static final FtpProcessingMode pcGetftpProcessingMode(FtpExchangePoint ftpExchangePoint) {
        if (ftpExchangePoint.pcStateManager == null) {
            return ftpExchangePoint.ftpProcessingMode;
        }
        ftpExchangePoint.pcStateManager.accessingField(8 + FtpExchangePoint.pcInheritedFieldCount);
        return ftpExchangePoint.ftpProcessingMode;
    }

    private static final void pcSetftpProcessingMode(FtpExchangePoint ftpExchangePoint, FtpProcessingMode ftpProcessingMode) {
        if (ftpExchangePoint.pcStateManager == null) {
            ftpExchangePoint.ftpProcessingMode = ftpProcessingMode;
            return;
        }
        ftpExchangePoint.pcStateManager.settingObjectField(ftpExchangePoint, 8 + FtpExchangePoint.pcInheritedFieldCount, ftpExchangePoint.ftpProcessingMode, ftpProcessingMode, 0);
    }

    private static final String pcGetinboxPath(FtpExchangePoint ftpExchangePoint) {
        if (ftpExchangePoint.pcStateManager == null) {
            return ftpExchangePoint.inboxPath;
        }
        ftpExchangePoint.pcStateManager.accessingField(9 + FtpExchangePoint.pcInheritedFieldCount);
        return ftpExchangePoint.inboxPath;
    }

    private static final void pcSetinboxPath(FtpExchangePoint ftpExchangePoint, String value) {
        if (ftpExchangePoint.pcStateManager == null) {
            ftpExchangePoint.inboxPath = value;
            return;
        }
        ftpExchangePoint.pcStateManager.settingStringField(ftpExchangePoint, 9 + FtpExchangePoint.pcInheritedFieldCount, ftpExchangePoint.inboxPath, value, 0);
    }

    private static final String pcGetlineSeparator(FtpExchangePoint ftpExchangePoint) {
        if (ftpExchangePoint.pcStateManager == null) {
            return ftpExchangePoint.lineSeparator;
        }
        ftpExchangePoint.pcStateManager.accessingField(10 + FtpExchangePoint.pcInheritedFieldCount);
        return ftpExchangePoint.lineSeparator;
    }

    private static final void pcSetlineSeparator(FtpExchangePoint ftpExchangePoint, String value) {
        if (ftpExchangePoint.pcStateManager == null) {
            ftpExchangePoint.lineSeparator = value;
            return;
        }
        ftpExchangePoint.pcStateManager.settingStringField(ftpExchangePoint, 10 + FtpExchangePoint.pcInheritedFieldCount, ftpExchangePoint.lineSeparator, value, 0);
    }

    /**
     * Returns a raw List. The public getter passes it on as List<String> without checking the
     * elements.
     */
    private static final List pcGetmetadataHierarchy(FtpExchangePoint ftpExchangePoint) {
        if (ftpExchangePoint.pcStateManager == null) {
            return ftpExchangePoint.metadataHierarchy;
        }
        ftpExchangePoint.pcStateManager.accessingField(11 + FtpExchangePoint.pcInheritedFieldCount);
        return ftpExchangePoint.metadataHierarchy;
    }

    /**
     * Assigns or hands over the given list reference as is. copyInto relies on being given a fresh
     * list here, while setMetadataHierarchy passes the caller's own list.
     */
    private static final void pcSetmetadataHierarchy(FtpExchangePoint ftpExchangePoint, List list) {
        if (ftpExchangePoint.pcStateManager == null) {
            ftpExchangePoint.metadataHierarchy = list;
            return;
        }
        ftpExchangePoint.pcStateManager.settingObjectField(ftpExchangePoint, 11 + FtpExchangePoint.pcInheritedFieldCount, ftpExchangePoint.metadataHierarchy, list, 0);
    }

    private static final boolean pcGetnegativeFilterOption(FtpExchangePoint ftpExchangePoint) {
        if (ftpExchangePoint.pcStateManager == null) {
            return ftpExchangePoint.negativeFilterOption;
        }
        ftpExchangePoint.pcStateManager.accessingField(12 + FtpExchangePoint.pcInheritedFieldCount);
        return ftpExchangePoint.negativeFilterOption;
    }

    private static final void pcSetnegativeFilterOption(FtpExchangePoint ftpExchangePoint, boolean value) {
        if (ftpExchangePoint.pcStateManager == null) {
            ftpExchangePoint.negativeFilterOption = value;
            return;
        }
        ftpExchangePoint.pcStateManager.settingBooleanField(ftpExchangePoint, 12 + FtpExchangePoint.pcInheritedFieldCount, ftpExchangePoint.negativeFilterOption, value, 0);
    }

    private static final boolean pcGetpassive(FtpExchangePoint ftpExchangePoint) {
        if (ftpExchangePoint.pcStateManager == null) {
            return ftpExchangePoint.passive;
        }
        ftpExchangePoint.pcStateManager.accessingField(13 + FtpExchangePoint.pcInheritedFieldCount);
        return ftpExchangePoint.passive;
    }

    private static final void pcSetpassive(FtpExchangePoint ftpExchangePoint, boolean value) {
        if (ftpExchangePoint.pcStateManager == null) {
            ftpExchangePoint.passive = value;
            return;
        }
        ftpExchangePoint.pcStateManager.settingBooleanField(ftpExchangePoint, 13 + FtpExchangePoint.pcInheritedFieldCount, ftpExchangePoint.passive, value, 0);
    }

    private static final boolean pcGetprependNodeName(FtpExchangePoint ftpExchangePoint) {
        if (ftpExchangePoint.pcStateManager == null) {
            return ftpExchangePoint.prependNodeName;
        }
        ftpExchangePoint.pcStateManager.accessingField(14 + FtpExchangePoint.pcInheritedFieldCount);
        return ftpExchangePoint.prependNodeName;
    }

    private static final void pcSetprependNodeName(FtpExchangePoint ftpExchangePoint, boolean value) {
        if (ftpExchangePoint.pcStateManager == null) {
            ftpExchangePoint.prependNodeName = value;
            return;
        }
        ftpExchangePoint.pcStateManager.settingBooleanField(ftpExchangePoint, 14 + FtpExchangePoint.pcInheritedFieldCount, ftpExchangePoint.prependNodeName, value, 0);
    }

    private static final boolean pcGetpreserveFilename(FtpExchangePoint ftpExchangePoint) {
        if (ftpExchangePoint.pcStateManager == null) {
            return ftpExchangePoint.preserveFilename;
        }
        ftpExchangePoint.pcStateManager.accessingField(15 + FtpExchangePoint.pcInheritedFieldCount);
        return ftpExchangePoint.preserveFilename;
    }

    private static final void pcSetpreserveFilename(FtpExchangePoint ftpExchangePoint, boolean value) {
        if (ftpExchangePoint.pcStateManager == null) {
            ftpExchangePoint.preserveFilename = value;
            return;
        }
        ftpExchangePoint.pcStateManager.settingBooleanField(ftpExchangePoint, 15 + FtpExchangePoint.pcInheritedFieldCount, ftpExchangePoint.preserveFilename, value, 0);
    }

    /**
     * Local index 16, the position of preserveFilenameMode in pcFieldNames. The duplicate-handling
     * queries all read through this accessor.
     */
    private static final FileNamePreserveMode pcGetpreserveFilenameMode(FtpExchangePoint ftpExchangePoint) {
        if (ftpExchangePoint.pcStateManager == null) {
            return ftpExchangePoint.preserveFilenameMode;
        }
        ftpExchangePoint.pcStateManager.accessingField(16 + FtpExchangePoint.pcInheritedFieldCount);
        return ftpExchangePoint.preserveFilenameMode;
    }

    private static final void pcSetpreserveFilenameMode(FtpExchangePoint ftpExchangePoint, FileNamePreserveMode fileNamePreserveMode) {
        if (ftpExchangePoint.pcStateManager == null) {
            ftpExchangePoint.preserveFilenameMode = fileNamePreserveMode;
            return;
        }
        ftpExchangePoint.pcStateManager.settingObjectField(ftpExchangePoint, 16 + FtpExchangePoint.pcInheritedFieldCount, ftpExchangePoint.preserveFilenameMode, fileNamePreserveMode, 0);
    }

    private static final long pcGetreadTimeoutMs(FtpExchangePoint ftpExchangePoint) {
        if (ftpExchangePoint.pcStateManager == null) {
            return ftpExchangePoint.readTimeoutMs;
        }
        ftpExchangePoint.pcStateManager.accessingField(17 + FtpExchangePoint.pcInheritedFieldCount);
        return ftpExchangePoint.readTimeoutMs;
    }

    private static final void pcSetreadTimeoutMs(FtpExchangePoint ftpExchangePoint, long value) {
        if (ftpExchangePoint.pcStateManager == null) {
            ftpExchangePoint.readTimeoutMs = value;
            return;
        }
        ftpExchangePoint.pcStateManager.settingLongField(ftpExchangePoint, 17 + FtpExchangePoint.pcInheritedFieldCount, ftpExchangePoint.readTimeoutMs, value, 0);
    }

    /**
     * The int fields use the int-typed manager calls, settingIntField here and replaceIntField in
     * the switch.
     */
    private static final int pcGetrestartableMinBytes(FtpExchangePoint ftpExchangePoint) {
        if (ftpExchangePoint.pcStateManager == null) {
            return ftpExchangePoint.restartableMinBytes;
        }
        ftpExchangePoint.pcStateManager.accessingField(18 + FtpExchangePoint.pcInheritedFieldCount);
        return ftpExchangePoint.restartableMinBytes;
    }

    private static final void pcSetrestartableMinBytes(FtpExchangePoint ftpExchangePoint, int value) {
        if (ftpExchangePoint.pcStateManager == null) {
            ftpExchangePoint.restartableMinBytes = value;
            return;
        }
        ftpExchangePoint.pcStateManager.settingIntField(ftpExchangePoint, 18 + FtpExchangePoint.pcInheritedFieldCount, ftpExchangePoint.restartableMinBytes, value, 0);
    }

    private static final String pcGettempFileExtension(FtpExchangePoint ftpExchangePoint) {
        if (ftpExchangePoint.pcStateManager == null) {
            return ftpExchangePoint.tempFileExtension;
        }
        ftpExchangePoint.pcStateManager.accessingField(19 + FtpExchangePoint.pcInheritedFieldCount);
        return ftpExchangePoint.tempFileExtension;
    }

    private static final void pcSettempFileExtension(FtpExchangePoint ftpExchangePoint, String value) {
        if (ftpExchangePoint.pcStateManager == null) {
            ftpExchangePoint.tempFileExtension = value;
            return;
        }
        ftpExchangePoint.pcStateManager.settingStringField(ftpExchangePoint, 19 + FtpExchangePoint.pcInheritedFieldCount, ftpExchangePoint.tempFileExtension, value, 0);
    }

    /**
     * Read by isComplete and getTempFileTimeToLive; local index 20.
     */
    private static final int pcGettempFileMinutesToLive(FtpExchangePoint ftpExchangePoint) {
        if (ftpExchangePoint.pcStateManager == null) {
            return ftpExchangePoint.tempFileMinutesToLive;
        }
        ftpExchangePoint.pcStateManager.accessingField(20 + FtpExchangePoint.pcInheritedFieldCount);
        return ftpExchangePoint.tempFileMinutesToLive;
    }

    private static final void pcSettempFileMinutesToLive(FtpExchangePoint ftpExchangePoint, int value) {
        if (ftpExchangePoint.pcStateManager == null) {
            ftpExchangePoint.tempFileMinutesToLive = value;
            return;
        }
        ftpExchangePoint.pcStateManager.settingIntField(ftpExchangePoint, 20 + FtpExchangePoint.pcInheritedFieldCount, ftpExchangePoint.tempFileMinutesToLive, value, 0);
    }

    /**
     * Local index 21. isComplete fails when this returns null.
     */
    private static final String pcGettransferMode(FtpExchangePoint ftpExchangePoint) {
        if (ftpExchangePoint.pcStateManager == null) {
            return ftpExchangePoint.transferMode;
        }
        ftpExchangePoint.pcStateManager.accessingField(21 + FtpExchangePoint.pcInheritedFieldCount);
        return ftpExchangePoint.transferMode;
    }

    private static final void pcSettransferMode(FtpExchangePoint ftpExchangePoint, String value) {
        if (ftpExchangePoint.pcStateManager == null) {
            ftpExchangePoint.transferMode = value;
            return;
        }
        ftpExchangePoint.pcStateManager.settingStringField(ftpExchangePoint, 21 + FtpExchangePoint.pcInheritedFieldCount, ftpExchangePoint.transferMode, value, 0);
    }

    private static final String pcGettype(FtpExchangePoint ftpExchangePoint) {
        if (ftpExchangePoint.pcStateManager == null) {
            return ftpExchangePoint.type;
        }
        ftpExchangePoint.pcStateManager.accessingField(22 + FtpExchangePoint.pcInheritedFieldCount);
        return ftpExchangePoint.type;
    }

    private static final void pcSettype(FtpExchangePoint ftpExchangePoint, String value) {
        if (ftpExchangePoint.pcStateManager == null) {
            ftpExchangePoint.type = value;
            return;
        }
        ftpExchangePoint.pcStateManager.settingStringField(ftpExchangePoint, 22 + FtpExchangePoint.pcInheritedFieldCount, ftpExchangePoint.type, value, 0);
    }

    private static final boolean pcGetuseDebounce(FtpExchangePoint ftpExchangePoint) {
        if (ftpExchangePoint.pcStateManager == null) {
            return ftpExchangePoint.useDebounce;
        }
        ftpExchangePoint.pcStateManager.accessingField(23 + FtpExchangePoint.pcInheritedFieldCount);
        return ftpExchangePoint.useDebounce;
    }

    private static final void pcSetuseDebounce(FtpExchangePoint ftpExchangePoint, boolean value) {
        if (ftpExchangePoint.pcStateManager == null) {
            ftpExchangePoint.useDebounce = value;
            return;
        }
        ftpExchangePoint.pcStateManager.settingBooleanField(ftpExchangePoint, 23 + FtpExchangePoint.pcInheritedFieldCount, ftpExchangePoint.useDebounce, value, 0);
    }

    private static final boolean pcGetuseImplicitSSL(FtpExchangePoint ftpExchangePoint) {
        if (ftpExchangePoint.pcStateManager == null) {
            return ftpExchangePoint.useImplicitSSL;
        }
        ftpExchangePoint.pcStateManager.accessingField(24 + FtpExchangePoint.pcInheritedFieldCount);
        return ftpExchangePoint.useImplicitSSL;
    }

    private static final void pcSetuseImplicitSSL(FtpExchangePoint ftpExchangePoint, boolean value) {
        if (ftpExchangePoint.pcStateManager == null) {
            ftpExchangePoint.useImplicitSSL = value;
            return;
        }
        ftpExchangePoint.pcStateManager.settingBooleanField(ftpExchangePoint, 24 + FtpExchangePoint.pcInheritedFieldCount, ftpExchangePoint.useImplicitSSL, value, 0);
    }

    private static final boolean pcGetuseInbox(FtpExchangePoint ftpExchangePoint) {
        if (ftpExchangePoint.pcStateManager == null) {
            return ftpExchangePoint.useInbox;
        }
        ftpExchangePoint.pcStateManager.accessingField(25 + FtpExchangePoint.pcInheritedFieldCount);
        return ftpExchangePoint.useInbox;
    }

    private static final void pcSetuseInbox(FtpExchangePoint ftpExchangePoint, boolean value) {
        if (ftpExchangePoint.pcStateManager == null) {
            ftpExchangePoint.useInbox = value;
            return;
        }
        ftpExchangePoint.pcStateManager.settingBooleanField(ftpExchangePoint, 25 + FtpExchangePoint.pcInheritedFieldCount, ftpExchangePoint.useInbox, value, 0);
    }

    /**
     * Read twice by getUserCommands, once for the blank check and once for the split, and read
     * repeatedly while setUserCommands builds the string.
     */
    private static final String pcGetuserCmds(FtpExchangePoint ftpExchangePoint) {
        if (ftpExchangePoint.pcStateManager == null) {
            return ftpExchangePoint.userCmds;
        }
        ftpExchangePoint.pcStateManager.accessingField(26 + FtpExchangePoint.pcInheritedFieldCount);
        return ftpExchangePoint.userCmds;
    }

    private static final void pcSetuserCmds(FtpExchangePoint ftpExchangePoint, String value) {
        if (ftpExchangePoint.pcStateManager == null) {
            ftpExchangePoint.userCmds = value;
            return;
        }
        ftpExchangePoint.pcStateManager.settingStringField(ftpExchangePoint, 26 + FtpExchangePoint.pcInheritedFieldCount, ftpExchangePoint.userCmds, value, 0);
    }

    /**
     * Local index 27; a null result is turned into "" by the public getter.
     */
    private static final String pcGetuserDefDeliveryFilename(FtpExchangePoint ftpExchangePoint) {
        if (ftpExchangePoint.pcStateManager == null) {
            return ftpExchangePoint.userDefDeliveryFilename;
        }
        ftpExchangePoint.pcStateManager.accessingField(27 + FtpExchangePoint.pcInheritedFieldCount);
        return ftpExchangePoint.userDefDeliveryFilename;
    }

    private static final void pcSetuserDefDeliveryFilename(FtpExchangePoint ftpExchangePoint, String value) {
        if (ftpExchangePoint.pcStateManager == null) {
            ftpExchangePoint.userDefDeliveryFilename = value;
            return;
        }
        ftpExchangePoint.pcStateManager.settingStringField(ftpExchangePoint, 27 + FtpExchangePoint.pcInheritedFieldCount, ftpExchangePoint.userDefDeliveryFilename, value, 0);
    }

    private static final String pcGetuserDefDuplicateFilename(FtpExchangePoint ftpExchangePoint) {
        if (ftpExchangePoint.pcStateManager == null) {
            return ftpExchangePoint.userDefDuplicateFilename;
        }
        ftpExchangePoint.pcStateManager.accessingField(28 + FtpExchangePoint.pcInheritedFieldCount);
        return ftpExchangePoint.userDefDuplicateFilename;
    }

    /**
     * Local index 28, the last one, matching the final entries of pcFieldNames and pcFieldTypes.
     */
    private static final void pcSetuserDefDuplicateFilename(FtpExchangePoint ftpExchangePoint, String value) {
        if (ftpExchangePoint.pcStateManager == null) {
            ftpExchangePoint.userDefDuplicateFilename = value;
            return;
        }
        ftpExchangePoint.pcStateManager.settingStringField(ftpExchangePoint, 28 + FtpExchangePoint.pcInheritedFieldCount, ftpExchangePoint.userDefDuplicateFilename, value, 0);
    }

    /**
     * Cache fields for Class objects. Each is filled on first use through class$ by the null-check
     * ternaries below.
     */
    static Class class$com$elronor$collaboration$transport$ExchangePoint;
    static Class class$java$lang$String;
    static Class class$com$elronor$collaboration$transport$ftp$FtpProcessingMode;
    static Class class$java$util$List;
    static Class class$com$elronor$collaboration$transport$FileNamePreserveMode;
    static Class class$com$elronor$collaboration$transport$ftp$FtpExchangePoint;
    /**
     * Field names in alphabetical order. A name's position is its local index in every switch and
     * accessor, so adding a field means renumbering everything after its alphabetical slot.
     */
    private static String[] pcFieldNames = new String[]{
        "activePorts", "attemptRestarts", "commandSetConfigPath", "connectTimeoutMs", "deleteAfterDownload", "filterConditions", "filterOption", "fixOutputFilenames", "ftpProcessingMode", "inboxPath", "lineSeparator", "metadataHierarchy", "negativeFilterOption", "passive", "prependNodeName", "preserveFilename", "preserveFilenameMode", "readTimeoutMs", "restartableMinBytes", "tempFileExtension", "tempFileMinutesToLive", "transferMode", "type", "useDebounce", "useImplicitSSL", "useInbox", "userCmds", "userDefDeliveryFilename", "userDefDuplicateFilename"
    };
    /**
     * The declared type of each field, parallel to pcFieldNames. Primitive fields use the wrapper
     * TYPE constants, and reference fields use the cached Class objects.
     */
    private static Class[] pcFieldTypes = new Class[]{
        class$java$lang$String == null ? (FtpExchangePoint.class$java$lang$String = FtpExchangePoint.class$("java.lang.String")) : class$java$lang$String, Boolean.TYPE, class$java$lang$String == null ? (FtpExchangePoint.class$java$lang$String = FtpExchangePoint.class$("java.lang.String")) : class$java$lang$String, Long.TYPE, Boolean.TYPE, class$java$lang$String == null ? (FtpExchangePoint.class$java$lang$String = FtpExchangePoint.class$("java.lang.String")) : class$java$lang$String, Boolean.TYPE, Boolean.TYPE, class$com$elronor$collaboration$transport$ftp$FtpProcessingMode == null ? (FtpExchangePoint.class$com$elronor$collaboration$transport$ftp$FtpProcessingMode = FtpExchangePoint.class$("com.elronor.collaboration.transport.ftp.FtpProcessingMode")) : class$com$elronor$collaboration$transport$ftp$FtpProcessingMode, class$java$lang$String == null ? (FtpExchangePoint.class$java$lang$String = FtpExchangePoint.class$("java.lang.String")) : class$java$lang$String, class$java$lang$String == null ? (FtpExchangePoint.class$java$lang$String = FtpExchangePoint.class$("java.lang.String")) : class$java$lang$String, class$java$util$List == null ? (FtpExchangePoint.class$java$util$List = FtpExchangePoint.class$("java.util.List")) : class$java$util$List, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, class$com$elronor$collaboration$transport$FileNamePreserveMode == null ? (FtpExchangePoint.class$com$elronor$collaboration$transport$FileNamePreserveMode = FtpExchangePoint.class$("com.elronor.collaboration.transport.FileNamePreserveMode")) : class$com$elronor$collaboration$transport$FileNamePreserveMode, Long.TYPE, Integer.TYPE, class$java$lang$String == null ? (FtpExchangePoint.class$java$lang$String = FtpExchangePoint.class$("java.lang.String")) : class$java$lang$String, Integer.TYPE, class$java$lang$String == null ? (FtpExchangePoint.class$java$lang$String = FtpExchangePoint.class$("java.lang.String")) : class$java$lang$String, class$java$lang$String == null ? (FtpExchangePoint.class$java$lang$String = FtpExchangePoint.class$("java.lang.String")) : class$java$lang$String, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, class$java$lang$String == null ? (FtpExchangePoint.class$java$lang$String = FtpExchangePoint.class$("java.lang.String")) : class$java$lang$String, class$java$lang$String == null ? (FtpExchangePoint.class$java$lang$String = FtpExchangePoint.class$("java.lang.String")) : class$java$lang$String, class$java$lang$String == null ? (FtpExchangePoint.class$java$lang$String = FtpExchangePoint.class$("java.lang.String")) : class$java$lang$String
    };
    /**
     * One flag byte per field, in the same order as pcFieldNames; every entry must stay aligned
     * with its field.
     */
    private static byte[] pcFieldFlags = new byte[]{26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 5, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26};
    /**
     * Records ExchangePoint as the persistent superclass for registration, loading it through the
     * class$ cache.
     */
    private static Class pcPCSuperclass = class$com$elronor$collaboration$transport$ExchangePoint != null ? class$com$elronor$collaboration$transport$ExchangePoint : (class$com$elronor$collaboration$transport$ExchangePoint = FtpExchangePoint.class$("com.elronor.collaboration.transport.ExchangePoint"));
    /**
     * Computed once during class initialization from the parent's managed field count. Every
     * absolute index in this class is the local index plus this value.
     */
    private static int pcInheritedFieldCount = ExchangePoint.pcGetManagedFieldCount();

    static {
        // Static initializers run in textual order, so the name, type and flag arrays above are
        // already built when this registration reads them. A prototype instance is also created
        // here, which runs the constructor during class initialization.
        PCRegistry.register(class$com$elronor$collaboration$transport$ftp$FtpExchangePoint != null ? class$com$elronor$collaboration$transport$ftp$FtpExchangePoint : (FtpExchangePoint.class$com$elronor$collaboration$transport$ftp$FtpExchangePoint = FtpExchangePoint.class$("com.elronor.collaboration.transport.ftp.FtpExchangePoint")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "FtpExchangePoint", new FtpExchangePoint());
    }

    /**
     * Reads in exactly the order writeExternal writes: unmanaged state, detached state, state
     * manager, the inherited fields alphabetically, then the local fields alphabetically. Any
     * change to one method must be mirrored in the other.
     */
    public void readExternal(ObjectInput objectInput) throws IOException, ClassNotFoundException {
        this.pcReadUnmanaged(objectInput);
        this.pcSetDetachedState(objectInput.readObject());
        // The state manager slot is always read. When the writer had no manager, this slot holds
        // the null that writeExternal wrote in its place.
        this.pcReplaceStateManager((StateManager) objectInput.readObject());
        // Inherited fields are assigned straight to their protected fields, with no state manager
        // notification, in the same order writeExternal uses.
        this.className = (String) objectInput.readObject();
        this.consumptionProps = (ConsumptionProperties) objectInput.readObject();
        this.dmzZone = (DmzZone) objectInput.readObject();
        this.doBackup = objectInput.readBoolean();
        this.documentService = (DocumentService) objectInput.readObject();
        this.enabled = objectInput.readBoolean();
        this.fingerprint = objectInput.readInt();
        this.friendlyName = (String) objectInput.readObject();
        this.friendlyUrl = (String) objectInput.readObject();
        this.holdMessagesForPickup = objectInput.readBoolean();
        this.inlinePostProcessors = (InlineProcessorList) objectInput.readObject();
        this.inlineProcessors = (InlineProcessorList) objectInput.readObject();
        this.integration = objectInput.readBoolean();
        this.isSequenced = objectInput.readBoolean();
        this.jpaId = objectInput.readLong();
        this.jpaVersion = objectInput.readInt();
        this.maxConcurrentConnections = objectInput.readInt();
        this.maxConsumableFileSize = objectInput.readLong();
        this.maxMessagesPerConnection = objectInput.readInt();
        this.metadataTemplateConsumption = (MetadataTemplateConsumptionProperties) objectInput.readObject();
        this.notifyListeners = objectInput.readBoolean();
        this.owningProtocol = (BusinessProtocol) objectInput.readObject();
        this.party = (Party) objectInput.readObject();
        this.postProcessingScript = (String) objectInput.readObject();
        this.privateExchangePoint = (ExchangePoint) objectInput.readObject();
        this.remoteUrl = (String) objectInput.readObject();
        this.restrictConsumableFileSize = objectInput.readBoolean();
        this.retries = objectInput.readInt();
        this.schedule = (List) objectInput.readObject();
        // After the schedule list is read, an attached state manager is notified with a fixed
        // absolute field index.
        if (this.pcStateManager != null) {
            this.pcStateManager.proxyDetachedDeserialized(28);
        }
        this.security = (ExchangePointSecurity) objectInput.readObject();
        this.sequenceTimeout = objectInput.readLong();
        this.url = (String) objectInput.readObject();
        this.useCommunityMessageDelivery = objectInput.readBoolean();
        // The local fields follow in pcFieldNames order, so local index 0, activePorts, comes
        // first.
        this.activePorts = (String) objectInput.readObject();
        this.attemptRestarts = objectInput.readBoolean();
        this.commandSetConfigPath = (String) objectInput.readObject();
        this.connectTimeoutMs = objectInput.readLong();
        this.deleteAfterDownload = objectInput.readBoolean();
        this.filterConditions = (String) objectInput.readObject();
        this.filterOption = objectInput.readBoolean();
        this.fixOutputFilenames = objectInput.readBoolean();
        this.ftpProcessingMode = (FtpProcessingMode) objectInput.readObject();
        this.inboxPath = (String) objectInput.readObject();
        this.lineSeparator = (String) objectInput.readObject();
        this.metadataHierarchy = (List) objectInput.readObject();
        // After the metadata hierarchy list is read, the state manager is notified in the same
        // way, with its own fixed absolute index.
        if (this.pcStateManager != null) {
            this.pcStateManager.proxyDetachedDeserialized(44);
        }
        this.negativeFilterOption = objectInput.readBoolean();
        this.passive = objectInput.readBoolean();
        this.prependNodeName = objectInput.readBoolean();
        this.preserveFilename = objectInput.readBoolean();
        this.preserveFilenameMode = (FileNamePreserveMode) objectInput.readObject();
        this.readTimeoutMs = objectInput.readLong();
        this.restartableMinBytes = objectInput.readInt();
        this.tempFileExtension = (String) objectInput.readObject();
        this.tempFileMinutesToLive = objectInput.readInt();
        this.transferMode = (String) objectInput.readObject();
        this.type = (String) objectInput.readObject();
        this.useDebounce = objectInput.readBoolean();
        this.useImplicitSSL = objectInput.readBoolean();
        this.useInbox = objectInput.readBoolean();
        this.userCmds = (String) objectInput.readObject();
        this.userDefDeliveryFilename = (String) objectInput.readObject();
        this.userDefDuplicateFilename = (String) objectInput.readObject();
    }

    /**
     * Only delegates to the parent, so nothing extra is read for this class.
     */
    protected void pcReadUnmanaged(ObjectInput objectInput) throws IOException, ClassNotFoundException {
        super.pcReadUnmanaged(objectInput);
    }

    /**
     * Writes unmanaged state first, then either lets an attached state manager write the detached
     * form, or writes the detached state with a null manager slot, followed by every field in the
     * order readExternal expects.
     */
    public void writeExternal(ObjectOutput objectOutput) throws IOException {
        this.pcWriteUnmanaged(objectOutput);
        if (this.pcStateManager != null) {
            // When the state manager reports that it wrote the object, nothing else is written
            // here.
            if (this.pcStateManager.writeDetached(objectOutput)) {
                return;
            }
        } else {
            // Without a manager, the detached state is written and then a null fills the slot that
            // readExternal reads back as the state manager.
            objectOutput.writeObject(this.pcGetDetachedState());
            objectOutput.writeObject(null);
        }
        // The inherited fields are written in alphabetical order, with primitives using typed
        // writes and everything else written as objects.
        objectOutput.writeObject(this.className);
        objectOutput.writeObject(this.consumptionProps);
        objectOutput.writeObject(this.dmzZone);
        objectOutput.writeBoolean(this.doBackup);
        objectOutput.writeObject(this.documentService);
        objectOutput.writeBoolean(this.enabled);
        objectOutput.writeInt(this.fingerprint);
        objectOutput.writeObject(this.friendlyName);
        objectOutput.writeObject(this.friendlyUrl);
        objectOutput.writeBoolean(this.holdMessagesForPickup);
        objectOutput.writeObject(this.inlinePostProcessors);
        objectOutput.writeObject(this.inlineProcessors);
        objectOutput.writeBoolean(this.integration);
        objectOutput.writeBoolean(this.isSequenced);
        objectOutput.writeLong(this.jpaId);
        objectOutput.writeInt(this.jpaVersion);
        objectOutput.writeInt(this.maxConcurrentConnections);
        objectOutput.writeLong(this.maxConsumableFileSize);
        objectOutput.writeInt(this.maxMessagesPerConnection);
        objectOutput.writeObject(this.metadataTemplateConsumption);
        objectOutput.writeBoolean(this.notifyListeners);
        objectOutput.writeObject(this.owningProtocol);
        objectOutput.writeObject(this.party);
        objectOutput.writeObject(this.postProcessingScript);
        objectOutput.writeObject(this.privateExchangePoint);
        objectOutput.writeObject(this.remoteUrl);
        objectOutput.writeBoolean(this.restrictConsumableFileSize);
        objectOutput.writeInt(this.retries);
        objectOutput.writeObject(this.schedule);
        objectOutput.writeObject(this.security);
        objectOutput.writeLong(this.sequenceTimeout);
        objectOutput.writeObject(this.url);
        objectOutput.writeBoolean(this.useCommunityMessageDelivery);
        // The local fields follow in pcFieldNames order. Each write type (Object, boolean, int or
        // long) must match the read used for that field in readExternal.
        objectOutput.writeObject(this.activePorts);
        objectOutput.writeBoolean(this.attemptRestarts);
        objectOutput.writeObject(this.commandSetConfigPath);
        objectOutput.writeLong(this.connectTimeoutMs);
        objectOutput.writeBoolean(this.deleteAfterDownload);
        objectOutput.writeObject(this.filterConditions);
        objectOutput.writeBoolean(this.filterOption);
        objectOutput.writeBoolean(this.fixOutputFilenames);
        objectOutput.writeObject(this.ftpProcessingMode);
        objectOutput.writeObject(this.inboxPath);
        objectOutput.writeObject(this.lineSeparator);
        objectOutput.writeObject(this.metadataHierarchy);
        objectOutput.writeBoolean(this.negativeFilterOption);
        objectOutput.writeBoolean(this.passive);
        objectOutput.writeBoolean(this.prependNodeName);
        objectOutput.writeBoolean(this.preserveFilename);
        objectOutput.writeObject(this.preserveFilenameMode);
        objectOutput.writeLong(this.readTimeoutMs);
        objectOutput.writeInt(this.restartableMinBytes);
        objectOutput.writeObject(this.tempFileExtension);
        objectOutput.writeInt(this.tempFileMinutesToLive);
        objectOutput.writeObject(this.transferMode);
        objectOutput.writeObject(this.type);
        objectOutput.writeBoolean(this.useDebounce);
        objectOutput.writeBoolean(this.useImplicitSSL);
        objectOutput.writeBoolean(this.useInbox);
        objectOutput.writeObject(this.userCmds);
        objectOutput.writeObject(this.userDefDeliveryFilename);
        objectOutput.writeObject(this.userDefDuplicateFilename);
    }

    /**
     * Only delegates to the parent, so this class writes no unmanaged state of its own.
     */
    protected void pcWriteUnmanaged(ObjectOutput objectOutput) throws IOException {
        super.pcWriteUnmanaged(objectOutput);
    }

}
