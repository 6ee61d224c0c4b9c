// Stand-in for the integration engine's API (the engine is a host program not available here): one
// engine process and whether it runs.
package b2bx.server;

import java.io.Serializable;

public class IntegratorTask implements Serializable {
    private final String name;
    private final boolean started;

    public IntegratorTask(String name, boolean started) {
        this.name = name;
        this.started = started;
    }

    public String getName() {
        return name;
    }

    public boolean isStarted() {
        return started;
    }

    public String toString() {
        return name + (started ? " started" : " stopped");
    }
}
