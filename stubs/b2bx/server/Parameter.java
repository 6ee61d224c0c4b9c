// Stand-in for the integration engine's API (the engine is a host program not available here): a
// parameter of a component's parameter set.
package b2bx.server;

import java.io.Serializable;

public class Parameter implements Serializable {
    private final String name;
    private final String value;

    public Parameter(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
