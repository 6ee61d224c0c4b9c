// Stand-in for the integration engine's API (the engine is a host program not available here): a
// named value the engine reports, such as a port.
package b2bx.server;

import java.io.Serializable;

public class IntegratorInfo implements Serializable {
    private final String name;
    private final String value;

    public IntegratorInfo(String name, String value) {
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
