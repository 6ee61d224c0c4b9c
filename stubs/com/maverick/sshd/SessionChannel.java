// SSH replacement (no registry serves the original library): a server session channel; a subsystem runs on it and sees its data.
package com.maverick.sshd;

public abstract class SessionChannel extends Channel {

    /** A command started on the channel. */
    public interface Command {
        int getExitCode();

        void kill();
    }

    protected Command command;
    private Subsystem subsystem;
    private Integer exitStatus;

    void setSubsystem(Subsystem subsystem) {
        this.subsystem = subsystem;
    }

    public abstract byte[] getSessionIdentifier();

    public abstract void sendChannelData(byte[] data, int off, int len);

    public abstract void onChannelData(byte[] data);

    protected abstract boolean allocatePseudoTerminal(String term, int cols, int rows, int width, int height, byte[] modes);

    protected abstract void changeWindowDimensions(int cols, int rows, int width, int height);

    protected abstract boolean executeCommand(String cmd);

    protected abstract void onSessionOpen();

    protected abstract void processSignal(String signal);

    protected abstract void processStdinData(byte[] data);

    protected abstract boolean setEnvironmentVariable(String name, String value);

    protected abstract boolean startShell();

    protected abstract void onLocalEOF();

    /**
     * In this stub the status is only stored for getExitStatus and is never sent to the client;
     * the library's SessionChannel sends it to the client as an exit-status channel request.
     */
    public void sendExitStatus(int status) {
        exitStatus = status;
    }

    public Integer getExitStatus() {
        return exitStatus;
    }

    @Override
    public synchronized void close() {
        boolean wasClosed = isClosed();
        super.close();
        if (!wasClosed && subsystem != null) {
            subsystem.onClose();
        }
    }
}
