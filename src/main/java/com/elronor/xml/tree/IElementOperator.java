package com.elronor.xml.tree;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Adds the namespace-declaration flag to the element write methods. A true flag omits the
 * declarations from the output.
 */
public interface IElementOperator extends INodeOperator
{
    /**
     * Converts this element to an XML
     * {@link java.lang.String}.
     *
     * @param newline Whether there should be new lines after elements.
     * @param omitNamespaceDecls Whether namespace declarations should be
     * omitted from the XML.
     * @return XML representation of this elemnt.
     */
    String toXMLString(boolean newline, boolean omitNamespaceDecls) throws AbstractNodeException;

    /**
     * Writes this element as XML using the given
     * {@link java.io.OutputStream}.
     *
     * @param out the {@link java.io.OutputStream} used to write this
     * element
     * @param newline Whether there should be new lines after elements.
     * @param noNamespace Whether namespace declarations should be
     * omitted from the XML.
     */
    void writeTo(OutputStream out, boolean newline, boolean noNamespace) throws AbstractNodeException, IOException;
}
