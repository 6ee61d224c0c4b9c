package com.elronor.xml.tree;

import java.io.IOException;
import java.io.OutputStream;

import org.w3c.dom.Node;

/**
 * Common write and convert operations shared by documents and elements. Implementations here close
 * the stream after writing, except AbstractSequenceableElement, whose three-argument writeTo
 * leaves it open.
 */
public interface INodeOperator
{
    /**
     * Converts this element to an XML
     * {@link java.lang.String}.
     *
     * @return XML representation of this element.
     */
    String toXMLString() throws AbstractNodeException;

    /**
     * Converts this element to an XML
     * {@link java.lang.String}.
     *
     * @param newline Whether there should be new lines after elements.
     * @return XML representation of this element.
     */
    String toXMLString(boolean newline) throws AbstractNodeException;

    /**
     * Writes this element as XML using the given
     * {@link java.io.OutputStream}.
     *
     * @param out the {@link java.io.OutputStream} used to write this
     * element
     */
    void writeTo(OutputStream out) throws AbstractNodeException, IOException;

    /**
     * Writes this element as XML using the given
     * {@link java.io.OutputStream}.
     * @param out the {@link java.io.OutputStream} used to write this
     * element
     * @param newline Whether there should be new lines after elements.
     */
    void writeTo(OutputStream out, boolean newline) throws AbstractNodeException, IOException;

    /**
     * Returns a reference to this element represented as a
     * {@link Node}.
     *
     * @return org.w3c.dom.Node instance which represents this element but uses
     * referenced (not copied) contents of this element.
     */
    Node asDOMNode() throws AbstractNodeException;

}
