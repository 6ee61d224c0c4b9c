/*
 * Minimal path lookup over dom4j child elements; Guideline uses it to find the elements each
 * ElementGuideline checks.
 */
package com.elronor.rosettanet.xml;

import java.util.Collections;
import java.util.List;

import org.dom4j.Element;

public class SimpleXPath {
    private String path;

    public SimpleXPath(String path) {
        this.path = path;
    }

    /**
     * For "A/B/C", steps into the first A child, then into its first B child, and returns all C
     * children of that B. A missing step yields an empty list.
     */
    public List selectNodes(Element e) {
        String[] elementNames = path.split("/");
        Element current = e;
        int i;
        for (i = 0; i < elementNames.length - 1; i++) {
        	current = current.element(elementNames[i]);
        	if (current == null) {
        		return Collections.EMPTY_LIST;
        	}
        }
    	return current.elements(elementNames[elementNames.length-1]);
    }
    
    public Element selectNode(Element e) {
    	List l = selectNodes(e);
    	if (l.isEmpty()) {
    		return null;
    	}
    	return (Element) l.get(0);
    }
    
}
