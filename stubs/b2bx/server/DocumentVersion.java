// Stand-in for the integration engine's API (the engine is a host program not available here): a
// messaging standard version (name, standard type, description).
package b2bx.server;

import java.io.Serializable;

public class DocumentVersion implements Serializable {
    private final String name;
    private final String type;
    private final String description;

    public DocumentVersion(String name, String type, String description) {
        this.name = name;
        this.type = type;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }
}
