// Stand-in for the integration engine's API (the engine is a host program not available here): an
// application known to the engine.
package b2bx.server;

import java.io.Serializable;

public class Application implements Serializable {
    private final ApplMethod method;
    private final boolean enabled;

    public Application(ApplMethod method, boolean enabled) {
        this.method = method;
        this.enabled = enabled;
    }

    public String getType() {
        return method.getType();
    }

    public String[] getInfoTags() {
        return method.getTags();
    }

    public String[] getInfoValues() {
        return method.getValues();
    }

    public boolean isEnabled() {
        return enabled;
    }
}
