// XML Signature replacement (no registry serves the original library): how generated elements are indented (no indenting by default).
package com.ibm.dom.util;

public class IndentConfig {

    private final boolean indent;
    private final int unit;

    public IndentConfig() {
        this(false, 0);
    }

    public IndentConfig(boolean indent, int unit) {
        this.indent = indent;
        this.unit = unit;
    }

    public boolean isIndenting() { return indent; }
    public int getUnit() { return unit; }
}
