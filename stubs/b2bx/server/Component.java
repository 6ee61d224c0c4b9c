// Stand-in for the integration engine's API (the engine is a host program not available here): a
// processing component deployed in the engine.
package b2bx.server;

import java.io.Serializable;

public class Component implements Serializable {
    private final String name;
    private final String type;
    private final String filePath;
    private final ParameterSet[] parameterSets;

    public Component(String name, String type, String filePath, ParameterSet[] parameterSets) {
        this.name = name;
        this.type = type;
        this.filePath = filePath;
        this.parameterSets = parameterSets == null ? new ParameterSet[0] : parameterSets.clone();
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getFilePath() {
        return filePath;
    }

    public ParameterSet[] getParameterSets() {
        return parameterSets.clone();
    }
}
