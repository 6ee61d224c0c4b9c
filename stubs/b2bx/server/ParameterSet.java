// Stand-in for the integration engine's API (the engine is a host program not available here): a
// typed set of parameters of a component.
package b2bx.server;

import java.io.Serializable;

public class ParameterSet implements Serializable {
    private final String name;
    private final int type;
    private final String description;
    private final Parameter[] parameters;

    public ParameterSet(String name, int type, String description, Parameter[] parameters) {
        this.name = name;
        this.type = type;
        this.description = description;
        this.parameters = parameters == null ? new Parameter[0] : parameters.clone();
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    public Parameter[] getParameters() {
        return parameters.clone();
    }
}
