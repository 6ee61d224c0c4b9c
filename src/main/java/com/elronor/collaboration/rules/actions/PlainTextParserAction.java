package com.elronor.collaboration.rules.actions;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.rules.MessageContext;
import com.elronor.common.system.SystemProperties;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStream;
import com.elronor.util.io.IoUtil;

import java.io.BufferedReader;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * Parses the payload of a document to search for specific information
 * designated by a user supplied regular expression. Normally this action
 * only looks at the first 4k of a document, but if configured by setting
 * the <i>lineMode</i> in which case it scans every line of text in the
 * document.
 *
 * <p>
 * 3rd Party users may supply the following parameters:
 * <ul>
 * <li><b>bufferSize</b> : (Optional) the number of characters to "peek"
 * into the binary.</li>
 * <li><b>lineMode</b> : (Optional) determines if the bufferSize parameter is
 * respected or if the entire document is scanned line-by-line.</li>
 * <li><b>metadataName</b> : (Mandatory) the name of the metadata to put
 * the results into, if any results can be found.</li>
 * <li><b>regularExpression</b> : (Mandatory) the regular expression to use
 * when searching through the document.</li>
 * </ul>
 * </p>
 *
 * <pre>
 * <action triggerType="" eventDescriptor="">
 *   <parameter name="regularExpression" value="BPI"/>
 *   <parameter name="metadataName" value="Bpi"/>
 * </action>
 * </pre>
 */

@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class PlainTextParserAction extends Action implements PersistenceCapable, Externalizable {

    private static Logger logger = Logger
            .getLogger("com.elronor.collaboration.rules.actions.PlainTextParserAction");

    @Column(name = "BufferSize")
    private int bufferSize = 0;

    @Column(name = "LineMode")
    private boolean lineMode = false;

    @Column(name = "MetadataName")
    private String metadataName;

    @Column(name = "RegularExpression")
    private String regularExpression;

    /**
     * Default constructor.
     */
    public PlainTextParserAction() {
    }

    /**
     * Creates an action with the given metadata name and regular expression.
     *
     * @param metadataName
     * @param regularExpression
     */
    public PlainTextParserAction(String metadataName, String regularExpression) {
        this.metadataName = metadataName;
        this.regularExpression = regularExpression;
    }

    /**
     * Returns the metadataName property.
     *
     * @return the metadataName
     */
    public String getMetadataName() {
        return pcGetmetadataName(this);
    }

    /**
     * Sets the metadataName property to the incoming value.
     *
     * @param metadataName
     */
    public void setMetadataName(String metadataName) {
        pcSetmetadataName(this, metadataName);
    }

    /**
     * Returns the regularExpression property.
     *
     * @return the regularExpression
     */
    public String getRegularExpression() {
        return pcGetregularExpression(this);
    }

    /**
     * Sets the regularExpression property to the incoming value.
     *
     * @param regularExpression
     */
    public void setRegularExpression(String regularExpression) {
        pcSetregularExpression(this, regularExpression);
    }

    /**
     * Returns the lineMode property.
     *
     * @return the lineMode status
     */
    public boolean isLineMode() {
        return pcGetlineMode(this);
    }

    /**
     * Sets the lineMode property to the incoming value.
     *
     * @param lineMode
     */
    public void setLineMode(boolean lineMode) {
        pcSetlineMode(this, lineMode);
    }

    /*
     * Return the number of characters to scan when looking at a document for a given
     * piece of text
     */
    public int getBufferSize() {
        // A stored size of zero or less means "not set". The value then comes from the system
        // property plainTextParser.bufferCharacterSize, or 4096 if that property is absent. For
        // example, acceptParameters stores 0, so the action reads 4096 characters unless the
        // property says otherwise.
        return (pcGetbufferSize(this) > 0) ? pcGetbufferSize(this) : SystemProperties.getValueAsInteger(
                "plainTextParser.bufferCharacterSize",
                Integer.parseInt("4096"));

    }

    public void setBufferSize(int bufferSize) {
        pcSetbufferSize(this, bufferSize);
    }

    @Override
    protected MessageContext[] doAction(MessageContext context) throws ActionException {

        VirtualData vd = context.getMessage().getContent();

        // If the metadata name and regular expression are not valid or the
        // Message content is empty, abort
        if (StringUtil.isNullEmptyOrBlank(pcGetmetadataName(this))
                || StringUtil.isNullEmptyOrBlank(pcGetregularExpression(this))
                || vd == null || vd.length() == 0) {
            return new MessageContext[] { context };
        }

        // The expression is compiled on every run. An invalid expression throws
        // PatternSyntaxException out of this method, because acceptParameters does not compile it.
        Pattern thePattern = Pattern.compile(pcGetregularExpression(this));
        String results;
        if (pcGetlineMode(this)) {
            results = parseOneLineAtATime(vd, thePattern);
        } else {
            results = parseBeginningOfPayload(vd, thePattern);
        }

        // When nothing matches, any existing value under metadataName is left as it was.
        if (results != null) {
            context.getMessage().setMetadata(pcGetmetadataName(this), results);
        }
        return new MessageContext[] { context };
    }

    /*
     * Run regular expression on the beginning of the document
     */
    private String parseBeginningOfPayload(VirtualData vd, Pattern thePattern) {
        Matcher theMatcher = thePattern.matcher(buildStringBuffer(vd));
        // group() returns the whole match, not a capture group.
        return theMatcher.find() ? theMatcher.group() : null;
    }

    /*
     * Run regular expression on a file line-based. The first matched pattern is returned
     */
    private String parseOneLineAtATime(VirtualData vd, Pattern thePattern) {
        String results = null;

        // Each line is matched on its own, so a pattern cannot span a line break. getBufferSize()
        // sizes only the reader's internal buffer here and does not limit how much of the document
        // is scanned.
        BufferedReader in = new BufferedReader(
                new InputStreamReader(new VirtualDataInputStream((vd))), getBufferSize());
        try {
            String aLine = in.readLine();
            // The scan stops at the first line whose match is non-blank. A match of only
            // whitespace keeps the scan going, and a later match replaces it. If no later line
            // matches, the blank text is returned and stored as metadata.
            while (aLine != null && StringUtil.isNullEmptyOrBlank(results)) {
                Matcher theMatcher = thePattern.matcher(aLine);
                if (theMatcher.find()) {
                    results = theMatcher.group();
                }
                aLine = in.readLine();
            }
        } catch (IOException e) {
            logger.error("Plain text parsing failed.", e);
        } finally {
            IoUtil.close(in);
        }
        return results;
    }

    /*
     * Reads vd into a buffer of bufferSize size
     */
    private CharSequence buildStringBuffer(VirtualData vd) {
        char[] data = new char[getBufferSize()];
        InputStreamReader reader = null;
        try {
            reader = new InputStreamReader(new VirtualDataInputStream(vd));
            // One read call fills at most bufferSize characters. It returns -1 when the content
            // has no characters, and Math.max turns that into an empty string.
            int count = reader.read(data);
            // Only the characters actually read are part of the text
            return new String(data, 0, Math.max(count, 0));
        } catch (IOException e) {
            logger.error(null, e);
        } finally {
            IoUtil.close(reader);
        }
        // On a read failure the pattern runs against empty text. A pattern that can match empty
        // text then yields "" as the result.
        return "";
    }

    /*
     * Copy contents from the implicit object into a destination PlainTextParserAction object.
     * @param destination the object into which this objet's contents will be copied
     */
    public void copyInto(Object destination) {
        if (destination == null) {
            return;
        }
        // A destination of another type throws ClassCastException.
        PlainTextParserAction theCopy = (PlainTextParserAction) destination;
        pcSetmetadataName(theCopy, pcGetmetadataName(this));
        pcSetregularExpression(theCopy, pcGetregularExpression(this));
        pcSetbufferSize(theCopy, pcGetbufferSize(this));
        pcSetlineMode(theCopy, pcGetlineMode(this));
        super.copyInto(destination);
    }

    /**
     * Make a copy of ourselves as a default (non-persistent) PlainTextParserAction
     * object.
     *
     * @return an Object that is a PlainTextParserAction instance.
     */
    public Object copy() {
        Object theCopy = new PlainTextParserAction();
        copyInto(theCopy);
        return theCopy;
    }

    /*
     * Set the parameters from the input map
     */
    /**
     * Set the parameters message recipient acceptParameters method is called
     * at run time.
     * @param parameters MUST CONTAIN the regular expression to parse with and
     * the metadata name to store any results in. If the map is null or the regular
     * expression and/or metadata is missing then no parsing will take place. Otherwise,
     * any other optional parameters will be used as well.
     */
    public boolean acceptParameters(Map<String, Object> parameters) {
        if (parameters == null) {
            return false;
        }

        // Values must be Strings; any other type throws ClassCastException.
        String metadataNameStr = (String) parameters.get("metadataName");
        String regularExpressionStr = (String) parameters.get("regularExpression");
        if (StringUtil.isNullEmptyOrBlank(metadataNameStr) ||
                StringUtil.isNullEmptyOrBlank(regularExpressionStr)) {
            return false;
        }

        // These are set only after both mandatory values are present, so a rejected map leaves the
        // previous settings untouched. bufferSize and lineMode are reset first so that values from
        // an earlier call do not carry over when a parameter is omitted.
        pcSetmetadataName(this, metadataNameStr);
        pcSetregularExpression(this, regularExpressionStr);
        setBufferSize(0);
        pcSetlineMode(this, false);

        String paramStr = (String) parameters.get("bufferSize");
        if (!StringUtil.isNullEmptyOrBlank(paramStr)) {
            try {
                // A negative number is stored as given, and getBufferSize() then treats it the
                // same as 0.
                setBufferSize(Integer.parseInt(paramStr));
            } catch (NumberFormatException e) {
                logger.warn("Bad bufferSize parameter value: " + paramStr);
                setBufferSize(0); // Make bufferSize the default
            }
        }

        paramStr = (String) parameters.get("lineMode");
        if (!StringUtil.isNullEmptyOrBlank(paramStr)) {
            // Only "true", in any letter case, turns line mode on; any other text turns it off.
            pcSetlineMode(this, Boolean.parseBoolean(paramStr));
        }

        return true;
    }

    /**
     * For informative purposes only
     *
     * @see com.elronor.collaboration.rules.actions.Action#toString()
     */
    public String toString() {
        StringBuilder sb = new StringBuilder(super.toString());
        sb.append(", bufferSize=").append(pcGetbufferSize(this));
        sb.append(", lineMode=").append(pcGetlineMode(this));
        if (pcGetmetadataName(this) != null) {
            sb.append(", metadataName=").append(pcGetmetadataName(this));
        }
        if (pcGetregularExpression(this) != null) {
            sb.append(", regularExpression=").append(pcGetregularExpression(this));
        }
        return sb.toString();
    }

    @Override
    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    /**
     * A field's absolute index is this inherited count plus its local offset, 0 to 3. The offsets
     * must follow one order in pcFieldNames, pcFieldTypes, pcFieldFlags, every switch below and
     * the accessor methods.
     */
    private static int pcInheritedFieldCount = Action.pcGetManagedFieldCount();

    private static Class pcPCSuperclass;

    private static Class stringClass;
    private static Class actionClass;
    private static Class plainTextParserActionClass;

    /**
     * A missing class becomes NoClassDefFoundError, so the static initialization of this class
     * fails.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    private static String[] pcFieldNames = new String[] {
        "bufferSize",
        "lineMode",
        "metadataName",
        "regularExpression"
    };
    /**
     * stringClass is loaded on first use. This initializer runs before the static block, because
     * static initializers execute in textual order.
     */
    private static Class[] pcFieldTypes = new Class[] {
        int.class,
        boolean.class,
        stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")),
        stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String"))
    };
    /**
     * There is one flag per field, in the same order as pcFieldNames.
     */
    private static byte[] pcFieldFlags = new byte[] {
        26,
        26,
        26,
        26
    };

    @Override
    protected void pcClearFields() {
        super.pcClearFields();
        bufferSize = 0;
        lineMode = false;
        metadataName = null;
        regularExpression = null;
    }

    @Override
    public PersistenceCapable pcNewInstance(StateManager objPCSV,
            Object oid, boolean clear) {
        PlainTextParserAction objClone = new PlainTextParserAction();
        if (clear)
        {
            // With the clear set, every managed field, including inherited ones, is reset to null,
            // zero or false.
            objClone.pcClearFields();
        }
        objClone.pcStateManager = objPCSV;
        // Only the key fields are filled in from the object id; other fields keep their defaults.
        objClone.pcCopyKeyFieldsFromObjectId(oid);
        return objClone;
    }

    @Override
    public PersistenceCapable pcNewInstance(StateManager objPCSV,
            boolean clear) {
        PlainTextParserAction objClone = new PlainTextParserAction();
        if (clear)
        {
            objClone.pcClearFields();
        }
        objClone.pcStateManager = objPCSV;
        return objClone;
    }

    protected static int pcGetManagedFieldCount() {
        // The 4 must equal the number of managed fields declared in this class.
        return 4 + Action.pcGetManagedFieldCount();
    }

    @Override
    public void pcReplaceField(int index) {
        // A negative offset belongs to a field of Action, so the call is passed to the superclass.
        int i = index - pcInheritedFieldCount;
        if (i < 0)
        {
            super.pcReplaceField(index);
            return;
        }
        switch (i) {
            case 0:
                this.bufferSize = this.pcStateManager.replaceIntField(this, index);
                return;
            case 1:
                this.lineMode = this.pcStateManager.replaceBooleanField(this, index);
                return;
            case 2:
                this.metadataName = this.pcStateManager.replaceStringField(this, index);
                return;
            case 3:
                this.regularExpression = this.pcStateManager.replaceStringField(this, index);
                return;
        }
        // An index past the last local field is rejected.
        throw new IllegalArgumentException();
    }

    @Override
    public void pcReplaceFields(int[] indices) {
        for (int i = 0; i < indices.length; i++) {
            pcReplaceField(indices[i]);
        }
    }

    @Override
    public void pcProvideField(int index) {
        int i = index - pcInheritedFieldCount;
        if (i < 0)
        {
            super.pcProvideField(index);
            return;
        }
        switch (i) {
            case 0:
                this.pcStateManager.providedIntField(this, index, this.bufferSize);
                return;
            case 1:
                this.pcStateManager.providedBooleanField(this, index, this.lineMode);
                return;
            case 2:
                this.pcStateManager.providedStringField(this, index, this.metadataName);
                return;
            case 3:
                this.pcStateManager.providedStringField(this, index, this.regularExpression);
                return;
        }
        throw new IllegalArgumentException();
    }

    @Override
    public void pcProvideFields(int[] indices) {
        for (int i = 0; i < indices.length; i++) {
            pcProvideField(indices[i]);
        }
    }

    protected void pcCopyField(PlainTextParserAction source, int index) {
        int i = index - pcInheritedFieldCount;
        if (i < 0)
        {
            super.pcCopyField(source, index);
            return;
        }
        switch (i) {
            case 0:
                this.bufferSize = source.bufferSize;
                return;
            case 1:
                this.lineMode = source.lineMode;
                return;
            case 2:
                this.metadataName = source.metadataName;
                return;
            case 3:
                this.regularExpression = source.regularExpression;
                return;
        }
        throw new IllegalArgumentException();
    }

    public void pcCopyFields(Object other, int[] indices) {
        PlainTextParserAction temp = (PlainTextParserAction) other;
        // Fields are copied only between instances managed by the same, non-null state manager.
        if (temp.pcStateManager != this.pcStateManager) {
            throw new IllegalArgumentException();
        }
        if (this.pcStateManager == null) {
            throw new IllegalStateException();
        }
        for (int i = 0; i < indices.length; i++)
            pcCopyField(temp, indices[i]);
    }

    private static final int pcGetbufferSize(PlainTextParserAction instance) {
        // Without a state manager the instance is not managed, so the field is read directly.
        // Otherwise the manager is told first, so it can load the field.
        if (instance.pcStateManager == null) {
            return instance.bufferSize;
        }
        instance.pcStateManager.accessingField(pcInheritedFieldCount + 0);
        return instance.bufferSize;
    }

    private static final void pcSetbufferSize(PlainTextParserAction instance, int val) {
        if (instance.pcStateManager == null) {
            instance.bufferSize = val;
            return;
        }
        // The state manager records the change, along with the old value, and writes the field
        // itself.
        instance.pcStateManager.settingIntField(instance, pcInheritedFieldCount + 0, instance.bufferSize, val, 0);
    }

    private static final boolean pcGetlineMode(PlainTextParserAction instance) {
        if (instance.pcStateManager == null) {
            return instance.lineMode;
        }
        instance.pcStateManager.accessingField(pcInheritedFieldCount + 1);
        return instance.lineMode;
    }

    private static final void pcSetlineMode(PlainTextParserAction instance, boolean val) {
        if (instance.pcStateManager == null) {
            instance.lineMode = val;
            return;
        }
        instance.pcStateManager.settingBooleanField(instance, pcInheritedFieldCount + 1, instance.lineMode, val, 0);
    }

    private static final String pcGetmetadataName(PlainTextParserAction instance) {
        if (instance.pcStateManager == null) {
            return instance.metadataName;
        }
        instance.pcStateManager.accessingField(pcInheritedFieldCount + 2);
        return instance.metadataName;
    }

    private static final void pcSetmetadataName(PlainTextParserAction instance, String val) {
        if (instance.pcStateManager == null) {
            instance.metadataName = val;
            return;
        }
        instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 2, instance.metadataName, val, 0);
    }

    private static final String pcGetregularExpression(PlainTextParserAction instance) {
        if (instance.pcStateManager == null) {
            return instance.regularExpression;
        }
        instance.pcStateManager.accessingField(pcInheritedFieldCount + 3);
        return instance.regularExpression;
    }

    private static final void pcSetregularExpression(PlainTextParserAction instance, String val) {
        if (instance.pcStateManager == null) {
            instance.regularExpression = val;
            return;
        }
        instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 3, instance.regularExpression, val, 0);
    }

    static {
        pcPCSuperclass = (actionClass != null) ? actionClass : (actionClass = loadClass("com.elronor.collaboration.rules.actions.Action"));
        // This must stay after the static field initializers, because it passes the field tables
        // and an instance to PCRegistry.
        PCRegistry.register(plainTextParserActionClass != null ? plainTextParserActionClass : (plainTextParserActionClass = loadClass("com.elronor.collaboration.rules.actions.PlainTextParserAction")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "PlainTextParserAction", new PlainTextParserAction());
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        // The read order must mirror writeExternal exactly: unmanaged state, detached state, state
        // manager, jpaId, jpaVersion, updateTimestamp, then the four fields in index order.
        pcReadUnmanaged(input);
        pcSetDetachedState(input.readObject());
        pcReplaceStateManager((StateManager) input.readObject());
        jpaId = input.readLong();
        jpaVersion = input.readInt();
        updateTimestamp = input.readLong();
        // The fields are assigned directly, without the state manager being notified.
        this.bufferSize = input.readInt();
        this.lineMode = input.readBoolean();
        this.metadataName = (String) input.readObject();
        this.regularExpression = (String) input.readObject();
    }

    @Override
    protected void pcReadUnmanaged(ObjectInput input) throws IOException, ClassNotFoundException {
        super.pcReadUnmanaged(input);
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        pcWriteUnmanaged(output);
        if (this.pcStateManager != null) {
            // When this returns true the state manager has written the object itself, and nothing
            // more is written here.
            if (this.pcStateManager.writeDetached(output)) {
                return;
            }
        } else {
            output.writeObject(pcGetDetachedState());
            // A null is written in the state manager's place so that readExternal's cast reads
            // null.
            output.writeObject(null);
        }

        // This order must match the reads in readExternal; changing either side alone breaks
        // existing serialized data.
        output.writeLong(jpaId);
        output.writeInt(jpaVersion);
        output.writeLong(updateTimestamp);
        output.writeInt(this.bufferSize);
        output.writeBoolean(this.lineMode);
        output.writeObject(this.metadataName);
        output.writeObject(this.regularExpression);

    }

    @Override
    protected void pcWriteUnmanaged(ObjectOutput output) throws IOException {
        super.pcWriteUnmanaged(output);
    }

}
