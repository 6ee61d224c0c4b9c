// Stand-in for the integration engine's API (the engine is a host program not available here): told
// the engine's state code when it changes.
package b2bx.server;

public interface IntegratorListener {
    void onIntegratorStateChanged(int newState);
}
