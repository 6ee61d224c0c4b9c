/*
 * Holds a list of ElementGuideline children and validates an element against them, which drives
 * the recursive walk of the guideline tree. The Element constructor builds the children from
 * ElementGuidelines/ElementGuideline entries, and addElementGuideline links each child back as its
 * parent. validate finds each child's matches with SimpleXPath, checks how many there are, then
 * calls the child's validate on every match. That call in turn runs the child's own children
 * relative to the match.
 */
package com.elronor.rosettanet.validation;

import com.elronor.rosettanet.xml.SimpleXPath;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.dom4j.Element;

public class Guideline {
    private List elementGuidelines = new LinkedList();

    public Guideline() { }

    public Guideline(Element e) {
        Element elementGuidelinesE = e.element("ElementGuidelines");
        if (elementGuidelinesE != null) {
            Iterator i = elementGuidelinesE.elementIterator("ElementGuideline");
            while (i.hasNext()) {
                addElementGuideline(new ElementGuideline((Element) i.next()));
            }
        }
    }

    public void addElementGuideline(ElementGuideline guideline) {
        guideline.setParent(this);
        elementGuidelines.add(guideline);
    }

    public List getElementGuidelines() {
        return elementGuidelines;
    }

    public void validate(Element e) throws GuidelineValidationException {
        Iterator i = elementGuidelines.iterator();
        while (i.hasNext()) {
            ElementGuideline guideline = (ElementGuideline) i.next();
            SimpleXPath xPath = new SimpleXPath(guideline.getXPath());
            List matches = xPath.selectNodes(e);
            if (matches == null) {
                matches = new ArrayList();
            }
            // validate number of matching elements
            if (matches.size() < guideline.getMinOccurs() ||
                    matches.size() > guideline.getMaxOccurs()) {
                throw new GuidelineValidationException(
                        "Cardinality of " + guideline.getMinOccurs() + ".." + guideline.getMaxOccurs() +
                        " expected for element " + guideline);
            }

            // validate contents for each match
            Iterator matchIterator = matches.iterator();
            while (matchIterator.hasNext()) {
                guideline.validate((Element) matchIterator.next());
            }
        }
    }
}
