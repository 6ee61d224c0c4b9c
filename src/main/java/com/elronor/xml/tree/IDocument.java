package com.elronor.xml.tree;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.xml.transform.TransformerException;

/**
 * The <code>IDocument</code> interface is the media to
 * create a CYCLONE Document Interface, there is some
 * part of CYCLONE legacy code that require a difect access
 * to underlying doc.
 */
public interface IDocument extends INodeOperator
{
	///// Methods /////

   /**
	* This method returns the underlying <code>Document</code>.
	*
    * @return Object representing the underlying TYPE.
    */
    Object getDocument();

	/**
	 * This method can be use to ++TRANSFORM++ this document
	 * using for example an XSLT stylesheet.
	 * This method write the result of the tranformation to
	 * the specified <code>OutputStream</code>
	 *
	  * @param stylesheet <code>xsl</code> resource representing the transformation sheet
	 * @param params variable parameters used for the tranformation
	 * @param output <code>OutputStream</code> where the resulting document will be written
	 */
	void transform(InputStream stylesheet, Hashtable params, OutputStream output) throws TransformerException;

	/**
      * This method can be use to ++TRANSFORM++ this document
      * using for example an XSLT stylesheet.
      * This method returns the result of the tranformation as a
	  * <code>InputStream</code>
      *
      * @param stylesheet <code>xsl</code> resource representing the transformation sheet
      * @param params <code>Hashtable</code> containing parameters used by the stylesheet
     */
    InputStream transform(InputStream stylesheet, Hashtable params)
        throws TransformerException;
}
