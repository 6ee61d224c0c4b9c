// Replacement for the PeSIT protocol engine: connection request (caller to server).
package com.dalrolia.transport.pesite.services.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class PesitConnectRI {
    public final String loginID;
    public final String loginPassword;
    public final String callerID;
    public final String callerPassword;
    public final String serverID;
    public final int version;
    public final int checkPointInterval;
    public final int checkPointWindow;
    public final int accessType;

    private PesitConnectRI(Builder b) {
        this.loginID = b.loginID;
        this.loginPassword = b.loginPassword;
        this.callerID = b.callerID;
        this.callerPassword = b.callerPassword;
        this.serverID = b.serverID;
        this.version = b.version;
        this.checkPointInterval = b.checkPointInterval;
        this.checkPointWindow = b.checkPointWindow;
        this.accessType = b.accessType;
    }

    public static final class Builder {
        private String loginID;
        private String loginPassword;
        private String callerID;
        private String callerPassword;
        private String serverID;
        private int version;
        private int checkPointInterval;
        private int checkPointWindow;
        private int accessType;

        public Builder loginID(String value) {
            loginID = value;
            return this;
        }

        public Builder loginPassword(String value) {
            loginPassword = value;
            return this;
        }

        public Builder callerID(String value) {
            callerID = value;
            return this;
        }

        public Builder callerPassword(String value) {
            callerPassword = value;
            return this;
        }

        public Builder serverID(String value) {
            serverID = value;
            return this;
        }

        public Builder version(int value) {
            version = value;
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

        public Builder accessType(int value) {
            accessType = value;
            return this;
        }

        public PesitConnectRI build() {
            return new PesitConnectRI(this);
        }
    }

    /** Writes the fields in declaration order; a null text is written as absent. */
    public void writeTo(DataOutputStream out) throws IOException {
        out.writeBoolean(loginID != null);
        if (loginID != null) {
            out.writeUTF(loginID);
        }
        out.writeBoolean(loginPassword != null);
        if (loginPassword != null) {
            out.writeUTF(loginPassword);
        }
        out.writeBoolean(callerID != null);
        if (callerID != null) {
            out.writeUTF(callerID);
        }
        out.writeBoolean(callerPassword != null);
        if (callerPassword != null) {
            out.writeUTF(callerPassword);
        }
        out.writeBoolean(serverID != null);
        if (serverID != null) {
            out.writeUTF(serverID);
        }
        out.writeInt(version);
        out.writeInt(checkPointInterval);
        out.writeInt(checkPointWindow);
        out.writeInt(accessType);
    }

    public static PesitConnectRI readFrom(DataInputStream in) throws IOException {
        Builder b = new Builder();
        b.loginID(in.readBoolean() ? in.readUTF() : null);
        b.loginPassword(in.readBoolean() ? in.readUTF() : null);
        b.callerID(in.readBoolean() ? in.readUTF() : null);
        b.callerPassword(in.readBoolean() ? in.readUTF() : null);
        b.serverID(in.readBoolean() ? in.readUTF() : null);
        b.version(in.readInt());
        b.checkPointInterval(in.readInt());
        b.checkPointWindow(in.readInt());
        b.accessType(in.readInt());
        return b.build();
    }
}
