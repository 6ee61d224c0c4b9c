// Stand-in for the integration engine's API (the engine is a host program not available here):
// starts, stops and reports the engine processes that B2BXServer keeps in memory. State codes:
// STOPPED, STARTING, STARTED (all processes), PARTIALLY_STARTED, STOPPING.
package b2bx.server;

public class IntegratorController {

    public static final int STOPPED = 0;
    public static final int STARTING = 1;
    public static final int STARTED = 2;
    public static final int PARTIALLY_STARTED = 3;
    public static final int STOPPING = 4;

    private boolean connected;

    IntegratorController() {
    }

    public void connect() throws B2BXException {
        connected = true;
    }

    public void disconnect() {
        connected = false;
    }

    private void checkConnected() throws B2BXException {
        if (!connected) {
            throw new B2BXException("Integrator controller is not connected");
        }
    }

    public IntegratorTask[] getTaskList() throws B2BXException {
        checkConnected();
        return B2BXServer.tasks();
    }

    public void startProcesses(String[] processNames) throws B2BXException {
        checkConnected();
        B2BXServer.setProcesses(processNames, true);
    }

    public void stopProcesses(String[] processNames) throws B2BXException {
        checkConnected();
        B2BXServer.setProcesses(processNames, false);
    }

    public int getState() throws B2BXException {
        checkConnected();
        return B2BXServer.state();
    }

    /** Names the processes that are not started, or null when the state is all started. */
    public String getAllNotStartedInfo(int state) throws B2BXException {
        checkConnected();
        if (isAllStarted(state)) {
            return null;
        }
        StringBuilder info = new StringBuilder();
        for (IntegratorTask task : B2BXServer.tasks()) {
            if (!task.isStarted()) {
                info.append(info.length() == 0 ? "" : ", ").append(task.getName());
            }
        }
        return info.length() == 0 ? "Integrator is not started" : "Not started: " + info;
    }

    public boolean isAllStarted(int state) {
        return state == STARTED;
    }

    public boolean isStarted(int state) {
        return state == STARTED || state == PARTIALLY_STARTED;
    }

    public boolean isStarting(int state) {
        return state == STARTING;
    }

    public boolean isStopped(int state) {
        return state == STOPPED;
    }

    public boolean isStopping(int state) {
        return state == STOPPING;
    }
}
