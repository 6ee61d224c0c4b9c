// Stand-in for the integration engine's API (the engine is a host program not available here): a
// document type of a document version.
package b2bx.server;

import java.io.Serializable;

public class Document implements Serializable {
    private final String name;
    private final String description;

    public Document(String name, String description) {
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
