// Stand-in for the integration engine's API (the engine is a host program not available here): an
// application (delivery or pickup) method: type and info tags.
package b2bx.server;

import java.io.Serializable;
import java.util.Arrays;

public class ApplMethod implements Serializable {
    private final String type;
    private final String[] tags;
    private final String[] values;

    public ApplMethod(String type, String[] tags, String[] values) {
        if (type == null || (tags == null ? 0 : tags.length) != (values == null ? 0 : values.length)) {
            throw new IllegalArgumentException("Application method needs a type and as many values as tags");
        }
        this.type = type;
        this.tags = tags == null ? new String[0] : tags.clone();
        this.values = values == null ? new String[0] : values.clone();
    }

    public String getType() {
        return type;
    }

    public String[] getTags() {
        return tags.clone();
    }

    public String[] getValues() {
        return values.clone();
    }

    public boolean equals(Object o) {
        if (!(o instanceof ApplMethod)) {
            return false;
        }
        ApplMethod m = (ApplMethod) o;
        return type.equals(m.type) && Arrays.equals(tags, m.tags) && Arrays.equals(values, m.values);
    }

    public int hashCode() {
        return type.hashCode() * 31 + Arrays.hashCode(tags) * 17 + Arrays.hashCode(values);
    }
}
