// SSH replacement (no registry serves the original library): an ordered set of named algorithms (ciphers, compressions, authentication mechanisms) that a context offers.
package com.maverick.ssh.components;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ComponentFactory {

    private final Map<String, Class<?>> components = new LinkedHashMap<String, Class<?>>();

    public synchronized void clear() {
        components.clear();
    }

    public synchronized void add(String name, Class<?> implementation) {
        components.put(name, implementation);
    }

    public synchronized boolean contains(String name) {
        return components.containsKey(name);
    }

    public synchronized Class<?> get(String name) {
        return components.get(name);
    }

    /** The names in order. */
    public synchronized List<String> names() {
        return new ArrayList<String>(components.keySet());
    }

    /** The names as a comma-separated list, the preferred one first when present. */
    public synchronized String list(String preferred) {
        StringBuilder sb = new StringBuilder();
        if (preferred != null && components.containsKey(preferred)) {
            sb.append(preferred);
        }
        for (String name : components.keySet()) {
            if (!name.equals(preferred)) {
                sb.append(sb.length() > 0 ? "," : "").append(name);
            }
        }
        return sb.toString();
    }
}
