package com.elronor.events2.metadata;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * For processors that can render metadata as DOM. toXML adds to the caller's document and returns
 * the element that represents the metadata.
 */
public interface XMLMetadataProcessor extends MetadataProcessor {

	/**
	 * Invoke toXML(Document doc) on this <code>XMLMetadataProcessor</code>, allowing
	 * it to populate the given Document with some representation of itself.
	 * If this <code>XMLMetadataProcessor</code> can not provide an XML representation
   * for some reason, then it should simply leave the document unaltered.
	 * 
   * @param document The <code>Document</code> to populate
   * @return The populated <code>org.w3c.dom.Element</code> represening this object
	 */
	public Element toXML(Document document);
	
}
