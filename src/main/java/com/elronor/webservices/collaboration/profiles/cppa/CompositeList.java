/*
 * Holds a persistent map from child id to either a Composite or an Encapsulation, filled directly
 * or by converting each child of a v20b CompositeList. Every typed accessor reads the same map and
 * filters entries with instanceof. Composites and encapsulations therefore share one key space, so
 * adding a child replaces any earlier child with the same id, whichever type it was.
 */
package com.elronor.webservices.collaboration.profiles.cppa;

import com.elronor.persistence.AbstractPersistableObject;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.openjpa.persistence.ElementDependent;
import org.apache.openjpa.persistence.PersistentMap;
import org.apache.openjpa.persistence.jdbc.ContainerTable;
import org.apache.openjpa.persistence.jdbc.ElementJoinColumn;
import org.apache.openjpa.persistence.jdbc.KeyColumn;
import org.apache.openjpa.persistence.jdbc.XJoinColumn;

@Entity
@Table(name = "CpaCompositeLists")
//findbug ignores
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL"}, justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class CompositeList extends AbstractPersistableObject {

	@Id
	@GeneratedValue
	@Column(name = "OID")
	private long jpaId;
	// JPA version column, used for optimistic locking when the entity is updated.
	@Version
	@Column(name = "JdoVersion")
	private int jpaVersion;
	// Map stored in its own join table, keyed by ChildId; OpenJPA deletes an element that is
	// removed from the map because it is marked dependent.
	@PersistentMap(keyType = String.class,
			keyCascade = {CascadeType.PERSIST},
			elementType = com.elronor.webservices.collaboration.profiles.cppa.AbstractCompositeListChild.class,
			elementCascade = {CascadeType.PERSIST},
			fetch = FetchType.LAZY)
	@ElementJoinColumn(name = "AbstractCompListChildOID")
	@ElementDependent
	@KeyColumn(name = "ChildId")
	@ContainerTable(name = "CompositeListChildren", joinColumns =  @XJoinColumn(name = "CompositeListOID"))
	private java.util.HashMap children;

	public CompositeList() {
		// The map starts empty, so the accessors never see a null map when no children have been
		// added.
		children = new HashMap();
	}

	public CompositeList(com.elronor.webservices.collaboration.profiles.cppa.v20b.CompositeList cppaList)
		throws CpaException {
		this();
		// Runs after this() so that the map exists before parsing adds children to it.
		parseCompositeList(cppaList);
	}

	public long getJpaId() {
		return jpaId;
	}

	public int getJpaVersion() {
		return jpaVersion;
	}

	/**
	 * Return a collection which contains composites and/or encapsulations.
	 * @see AbstractCompositeListChild
	 */
	public Collection getChildren() {
		// Read-only live view: callers cannot remove children through it, but it reflects later
		// changes to the map.
		return Collections.unmodifiableMap(children).values();
	}

	public Collection getEncapsulations() {
		// Builds a new list, so changing it does not affect the entity; its order follows HashMap
		// iteration, not insertion order.
		List list = new LinkedList();
		Iterator iter = children.values().iterator();
		while (iter.hasNext()) {
			Object value = iter.next();
			if (value instanceof Encapsulation) {
				list.add(value);
			}
		}
		return list;
	}

	public Encapsulation getEncapsulation(String id) {
		// Yields null both for an unknown id and for an id that belongs to a Composite.
		Object obj = children.get(id);
		if (obj instanceof Encapsulation) {
			return (Encapsulation)obj;
		}
		return null;
	}

	public void addEncapsulation(Encapsulation value) {
		// HashMap.put replaces any child already stored under this id, including a Composite.
		children.put(value.getId(), value);
	}

	public Encapsulation removeEncapsulation(String id) {
		// The type is checked first so that a Composite with this id stays in the map.
		Object obj = children.get(id);
		if (obj instanceof Encapsulation) {
			return (Encapsulation)children.remove(id);
		}
		return null;
	}

	public void removeAllEncapsulations() {
		Iterator iter = children.values().iterator();
		while (iter.hasNext()) {
			Object next = iter.next();
			if (next instanceof Encapsulation) {
				// Removing through the iterator avoids a ConcurrentModificationException while the
				// map is being walked.
				iter.remove();
			}
		}
	}

	public Collection getComposites() {
		List list = new LinkedList();
		Iterator iter = children.values().iterator();
		while (iter.hasNext()) {
			Object value = iter.next();
			if (value instanceof Composite) {
				list.add(value);
			}
		}
		return list;
	}

	public Composite getComposite(String id) {
		Object obj = children.get(id);
		if (obj instanceof Composite) {
			return (Composite)obj;
		}
		return null;
	}

	public void addComposite(Composite value) {
		children.put(value.getId(), value);
	}

	public Composite removeComposite(String id) {
		Object obj = children.get(id);
		if (obj instanceof Composite) {
			return (Composite)children.remove(id);
		}
		return null;
	}

	public void removeAllComposites() {
		Iterator iter = children.values().iterator();
		while (iter.hasNext()) {
			Object next = iter.next();
			if (next instanceof Composite) {
				iter.remove();
			}
		}
	}

	private void parseCompositeList(com.elronor.webservices.collaboration.profiles.cppa.v20b.CompositeList cppaList)
		throws CpaException {
		com.elronor.webservices.collaboration.profiles.cppa.v20b.AbstractCompositeListChild child;
		Iterator iter = cppaList.getChildren().iterator();
		while (iter.hasNext()) {
			// Any child that is not a v20b Composite is cast to a v20b Encapsulation, so a child
			// of any other type throws ClassCastException.
			child = (com.elronor.webservices.collaboration.profiles.cppa.v20b.AbstractCompositeListChild)iter.next();
			if (child instanceof com.elronor.webservices.collaboration.profiles.cppa.v20b.Composite) {
				addComposite(new Composite((com.elronor.webservices.collaboration.profiles.cppa.v20b.Composite)child));
			} else {
				addEncapsulation(new Encapsulation((com.elronor.webservices.collaboration.profiles.cppa.v20b.Encapsulation)child));
			}
		}
	}

}
