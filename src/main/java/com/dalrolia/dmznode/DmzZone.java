package com.dalrolia.dmznode;

import com.elronor.persistence.AbstractPersistableObject;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.apache.log4j.Logger;

/**
 * This class holds the definition and attributes of a DMZ zone. DMZ nodes are grouped
 * into a zone.<br>
 * The DMZ nodes associated with a zone are held in the lazily fetched
 * {@link com.dalrolia.dmznode.DmzZone#dmzNodes} field.
 * <p/>
 */

@Entity
@Table(name = "DmzZones")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "NP_BOOLEAN_RETURN_NULL", justification = "false findbugs alerts for 'pcIsDetached' at line -1")
public class DmzZone extends AbstractPersistableObject {
    private transient static final String CLASS_NAME = DmzZone.class.getSimpleName();
    private transient final static Logger logger = Logger.getLogger(DmzZone.class);

    /**
     * JPA needs this constructor. The list is created here so that addDmzNode and copyInto work on
     * a zone that has not been loaded from the database.
     */
    public DmzZone() {
        // required by JPA
        dmzNodes = new ArrayList<>();
    }

    /**
     * Creates a new DMZ zone.
     *
     * @param name        - the name of the DMZ zone
     * @param description - a description of the zone
     */
    public DmzZone(String name, String description) throws DmzException {
        this.name = name;
        setDescription(description);
        dmzNodes = new ArrayList<>();
        // The guard skips building the toString() text when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug("Created " + this);
        }
    }

    /**
     * Return the unique ID of this DmzZone
     *
     * @return The unique ID of this DmzZone
     */
    public long getJpaId() {
        return jpaId;
    }

    /**
     * @return New copy of this DMZ zone
     */
    public Object copy() {
        Object theCopy = new DmzZone();
        // The copy shares the same DmzNodeDef objects as this zone. Those nodes still point their
        // zone at this zone, not at the copy.
        copyInto(theCopy);
        return theCopy;
    }

    /**
     * @param destination The Object to be copied into
     */
    public void copyInto(Object destination) {
        if (destination == null) {
            return;
        }
        // Throws ClassCastException if destination is not a DmzZone.
        DmzZone theCopy = (DmzZone) destination;

        theCopy.setName(getName());
        theCopy.setDescription(getDescription());
        // If this zone's list is null, the destination keeps whatever node list it already had.
        if (dmzNodes != null) {
            theCopy.dmzNodes = new ArrayList<>();
            for (int index = 0; index < dmzNodes.size(); index++) {
                theCopy.dmzNodes.add(dmzNodes.get(index));
            }
        }
    }

    /**
     * Returns the name of the zone
     *
     * @return the name of this zone
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the name of a DMZ zone
     *
     * @param name of the DMZ zone
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns a description of this zone
     *
     * @return -a description of this zone
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets a description for a DMZ zone
     *
     * @param descrition - a description for this DMZ zone
     */
    public void setDescription(String descrition) {
        this.description = descrition;
    }

    /**
     * Returns a list of all DMZ nodes associated with this DMZ zone
     *
     * @return the list of nodes associated with this DMZ zone
     */
    public List<DmzNodeDef> getDmzNodes() {
        return dmzNodes;
    }

    /**
     * Add a node to this DMZ zone
     *
     * @param dmzNode node to add
     */
    public void addDmzNode(DmzNodeDef dmzNode) {
        // Duplicates, judged by the node's equals, are ignored. The back-reference is set because
        // mappedBy makes the node's zone field the owning side of the relationship.
        if (!dmzNodes.contains(dmzNode)) {
            this.dmzNodes.add(dmzNode);
            dmzNode.setZone(this);
        }
    }

    /**
     * Remove a node from this DMZ zone
     *
     * @param dmzNode node to remove
     * @return true when the node was removed
     */
    public boolean removeDmzNode(DmzNodeDef dmzNode) {
        if (dmzNodes.contains(dmzNode)) {
            dmzNode.setZone(null);
            return this.dmzNodes.remove(dmzNode);
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("dmznode [" + dmzNode.getName() + "] is not a part of this zone [" + getName() + "]");
            }
            return false;
        }
    }

    /**
     * Compares this object with the specified object for equality.
     *
     * @param o object to compare this object to
     * @return true when equal
     */
    @Override
    public boolean equals(Object o) {
        // Equality uses only name and description. Two zones with different ids or node lists but
        // the same name and description are equal.
        if (this == o) return true;
        //noinspection SimplifiableIfStatement
        if (o == null || this.getClass() != o.getClass()) return false;
        DmzZone that = (DmzZone) o;
        if (name != null ? !name.equals(that.name) : that.name != null) {
            return false;
        }
        return description != null ? description.equals(that.description) : that.description == null;

    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal zones hash alike.
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (description != null ? description.hashCode() : 0);
        return result;
    }

    /**
     * Returns a string representation for this DMZ zone
     *
     * @return information related to this zone
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(CLASS_NAME);
        sb.append(": name=");
        sb.append(name);
        sb.append(", description=");
        sb.append(description);
        return sb.toString();
    }

    /**
     * The value is assigned by the persistence provider. Before persisting it is 0, the Java
     * default.
     */
    private @Id
    @Column(name = "OID") @GeneratedValue long jpaId;
    private @Column(name = "name") String name;
    private @Column(name = "description") String description;
    /**
     * Only persist cascades to the nodes. Merge and remove operations on the zone do not reach
     * them.
     */
    @OneToMany(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY, mappedBy = "zone")
    private List<DmzNodeDef> dmzNodes; // List of DMZ nodes associated with this DMZ zone.
}
