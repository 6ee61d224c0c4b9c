// Replacement for the Integrator import/export client: collects the server's message lines as
// (level, text) pairs.
package com.dalrolia.integrator.importexport.logger;

import com.dalrolia.common.core.util.NamedObject;

import java.util.ArrayList;
import java.util.List;

public class ImportListLogger {

    private final List<NamedObject> lines = new ArrayList<NamedObject>();

    public synchronized void log(String level, String text) {
        lines.add(new NamedObject(level, text));
    }

    public synchronized void clear() {
        lines.clear();
    }

    public synchronized List<NamedObject> getLines() {
        return new ArrayList<NamedObject>(lines);
    }
}
