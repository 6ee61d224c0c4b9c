/*
 * Contract for types that build their own dom4j element.
 */
package com.elronor.rosettanet.standards;

import org.dom4j.Element;

public interface HeaderElement {
	Element buildElement();
}
