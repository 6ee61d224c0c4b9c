// Replacement for the PeSIT protocol engine: connection answer (server to caller); diagCode 0
// accepts.
package com.dalrolia.transport.pesite.services.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class PesitConnectRC {
    public final int version;
    public final String serverPassword;
    public final int checkPointInterval;
    public final int checkPointWindow;
    public final int diagCode;
    public final String diagText;

    private PesitConnectRC(Builder b) {
        this.version = b.version;
        this.serverPassword = b.serverPassword;
        this.checkPointInterval = b.checkPointInterval;
        this.checkPointWindow = b.checkPointWindow;
        this.diagCode = b.diagCode;
        this.diagText = b.diagText;
    }

    public static final class Builder {
        private int version;
        private String serverPassword;
        private int checkPointInterval;
        private int checkPointWindow;
        private int diagCode;
        private String diagText;

        public Builder version(int value) {
            version = value;
            return this;
        }

        public Builder serverPassword(String value) {
            serverPassword = value;
            return this;
        }

        public Builder checkPointInterval(int value) {
            checkPointInterval = value;
            return this;
        }

        public Builder checkPointWindow(int value) {
            checkPointWindow = value;
            return this;
        }

        public Builder diagCode(int value) {
            diagCode = value;
            return this;
        }

        public Builder diagText(String value) {
            diagText = value;
            return this;
        }

        public PesitConnectRC build() {
            return new PesitConnectRC(this);
        }
    }

    /** Writes the fields in declaration order; a null text is written as absent. */
    public void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(version);
        out.writeBoolean(serverPassword != null);
        if (serverPassword != null) {
            out.writeUTF(serverPassword);
        }
        out.writeInt(checkPointInterval);
        out.writeInt(checkPointWindow);
        out.writeInt(diagCode);
        out.writeBoolean(diagText != null);
        if (diagText != null) {
            out.writeUTF(diagText);
        }
    }

    public static PesitConnectRC readFrom(DataInputStream in) throws IOException {
        Builder b = new Builder();
        b.version(in.readInt());
        b.serverPassword(in.readBoolean() ? in.readUTF() : null);
        b.checkPointInterval(in.readInt());
        b.checkPointWindow(in.readInt());
        b.diagCode(in.readInt());
        b.diagText(in.readBoolean() ? in.readUTF() : null);
        return b.build();
    }
}
