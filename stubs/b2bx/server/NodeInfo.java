// Stand-in for the integration engine's API (the engine is a host program not available here): the
// role of the local engine node (a single node here, so both primary and system node).
package b2bx.server;

public class NodeInfo {
    public boolean isPrimaryNode() {
        return true;
    }

    public boolean isSystemNode() {
        return true;
    }
}
