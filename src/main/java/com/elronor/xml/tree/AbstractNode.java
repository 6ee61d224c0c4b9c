package com.elronor.xml.tree;

import java.io.Serializable;

import org.dom4j.Namespace;

/**
 * Base of AbstractDocument and AbstractElement. Each subclass supplies the namespace and schema
 * location used when writing.
 */
public abstract class AbstractNode implements Serializable
{
	/**
	 * This returns the <code>Namespace</code> that should be used
	 * for when this element is written.
	 *
	 * @return the <code>Namespace</code> that should be used for when
	 * this element is written.
	 */
	public abstract Namespace getNamespace();

	/**
	 * This method returns the Schema location for this node.
	 *
	 * @return The Schema location.
	 */
	public abstract String getSchemaLocation();
}
