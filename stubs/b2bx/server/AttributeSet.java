// Stand-in for the integration engine's API (the engine is a host program not available here): a
// set of metadata attribute names.
package b2bx.server;

import java.io.Serializable;

public class AttributeSet implements Serializable {
    private final String[] attributeNames;

    public AttributeSet(String[] attributeNames) {
        this.attributeNames = attributeNames.clone();
    }

    public String[] getAttributeNames() {
        return attributeNames.clone();
    }
}
