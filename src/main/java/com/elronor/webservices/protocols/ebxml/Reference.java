package com.elronor.webservices.protocols.ebxml;

import com.elronor.webservices.soap.util.MessageUtil;

import java.util.LinkedList;

/**
 * A <code>Reference</code> identifies a payload (Attachment) that
 * is associated with the message.
 */
public class Reference {

    private String id;
    private String xlinkType;
    private String xlinkHref;
    private String xlinkRole;
    /**
     * Both lists start empty. The setters store the caller's list itself, so the caller's later
     * changes are visible, and a null list makes later add calls throw NullPointerException.
     */
    private LinkedList<Schema> schemas;
    private LinkedList<Description> descriptions;
    /**
     * Null unless set, which means the payload is not HL7.
     */
    private Hl7Payload hl7Payload;

    /**
     * Creates a <code>Reference</code> to the supplied link.
     * @param link A <code>String</code> href for this <code>Reference</code>
     */
    public Reference(String link) {
        // Produces a generated id, type "simple", and a null role.
        this(null, null, link, null);
    }

    /**
     * Creates a <code>Reference</code> with the supplied link and attributes.
     * @param id An identifier the attached payload.
     * @param link A <code>String</code> href for this <code>Reference</code>
     * @param role A <code>String</code> role attribute for the payload.
     */
    public Reference(String id, String type, String link, String role) {
        this.schemas = new LinkedList<>();
        this.descriptions = new LinkedList<>();

        // A null or empty type becomes "simple". A blank type is kept.
        if (type == null || type.length() == 0) {
            type = "simple";
        }

        // A null or empty id is replaced by a generated value.
        if (id == null || id.length() == 0) {
            id = MessageUtil.generateIDValue();
        }

        this.id = id;
        this.xlinkType = type;
        this.xlinkHref = link;
        // The link and role are stored as given and may be null.
        this.xlinkRole = role;
    }

    /**
     * Sets the descriptions associated with the attached payload.
     * @param descriptions A <code>LinkedList</code> of <code>Description</code>
     * objects
     */
    public void setDescriptions(LinkedList<Description> descriptions) {
        this.descriptions = descriptions;
    }

    /**
     * Adds a description for the attached payload.
     * @param desc A <code>Description</code> of the attached payload.
     */
    public void addDescription(Description desc) {
        descriptions.add(desc);
    }

    /**
     * Returns a <code>LinkedList</code> of <code>Description</code> objects for this
     * <code>Reference</code>.
     * @return A <code>LinkedList</code> of <code>Description</code>s
     */
    public LinkedList<Description> getDescriptions() {
        // Returns the live list, so changes made through it alter this Reference.
        return descriptions;
    }

    /**
     * Sets the schemas that define the structure of the associated payload.
     * @param schemas A <code>LinkedList</code> of <code>Schema</code> objects.
     */
    public void setSchemas(LinkedList<Schema> schemas) {
        this.schemas = schemas;
    }

    /**
     * Adds a schema to include the <code>Reference</code>  definition.
     * @param schema A <code>Schema</code> that defines the structure of the payload.
     */
    public void addSchema(Schema schema) {
        schemas.add(schema);
    }

    /**
     * Returns a <code>LinkedList</code> of <code>Schema</code>s defined for this
     * <code>Reference<code>.
     * @return A <code>LinkedList</code> of <code>Schema</code>s.
     */
    public LinkedList<Schema> getSchemas() {
        return schemas;
    }

    /**
     * Returns the id of the attached payload.
     * @return A <code>String</code> id.
     */
    public String getId() {
        return id;
    }

    /**
     * Returns the type of the link to the payload.  Defaults to "simple".
     * @return A <code>String</code> xlink type.
     */
    public String getXLinkType() {
        return xlinkType;
    }

    /**
     * Returns the role of the Reference link to the payload.
     * @return A <code>String</code> xlink role.
     */
    public String getXLinkRole() {
        return xlinkRole;
    }

    /**
     * Returns the link to the payload.
     * @return A <code>String</code> href.
     */
    public String getXLinkHref() {
        return xlinkHref;
    }

    /**
     * Returns the <code>Hl7Payload</code> associated with the payload.
     * @return A <code>Hl7Payload<code> or null if the payload is not Hl7
     */
    public Hl7Payload getHl7Payload() {
        return hl7Payload;
    }

    /**
     * Sets the <code>Hl7Payload</code> associated with the payload.  If
     * the payload is not a Hl7 payload (Attachment) then null should be passed in.
     * @param obj A <code>Hl7Payload</code> or null
     */
    public void setHl7Payload(Hl7Payload obj) {
        hl7Payload = obj;
    }
}
