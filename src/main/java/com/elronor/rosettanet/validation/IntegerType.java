package com.elronor.rosettanet.validation;

import org.dom4j.Element;

/**
 * Length bounds are read but never enforced here, so any element text passes.
 */
public class IntegerType extends DataType {
    public IntegerType(Element e) {
        super(e);
    }

    public void validate(Element e) {
        // integer values are accepted without checks
    }
}
