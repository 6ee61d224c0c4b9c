// Stand-in for the integration engine's API (the engine is a host program not available here): an
// application or connection type.
package b2bx.server;

import java.io.Serializable;

public class ApplType implements Serializable {
    private final String name;
    private final String description;

    public ApplType(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
