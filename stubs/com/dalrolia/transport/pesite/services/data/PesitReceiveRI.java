// Replacement for the PeSIT protocol engine: the caller asks to receive (select) a file.
package com.dalrolia.transport.pesite.services.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class PesitReceiveRI {
    public final int fileType;
    public final String fileName;
    public final int transferID;
    public final boolean restarted;
    public final int priority;
    public final int exchangeBufferSize;
    public final String serviceParam;

    private PesitReceiveRI(Builder b) {
        this.fileType = b.fileType;
        this.fileName = b.fileName;
        this.transferID = b.transferID;
        this.restarted = b.restarted;
        this.priority = b.priority;
        this.exchangeBufferSize = b.exchangeBufferSize;
        this.serviceParam = b.serviceParam;
    }

    public static final class Builder {
        private int fileType;
        private String fileName;
        private int transferID;
        private boolean restarted;
        private int priority;
        private int exchangeBufferSize;
        private String serviceParam;

        public Builder fileType(int value) {
            fileType = value;
            return this;
        }

        public Builder fileName(String value) {
            fileName = value;
            return this;
        }

        public Builder transferID(int value) {
            transferID = value;
            return this;
        }

        public Builder restarted(boolean value) {
            restarted = value;
            return this;
        }

        public Builder priority(int value) {
            priority = value;
            return this;
        }

        public Builder exchangeBufferSize(int value) {
            exchangeBufferSize = value;
            return this;
        }

        public Builder serviceParam(String value) {
            serviceParam = value;
            return this;
        }

        public PesitReceiveRI build() {
            return new PesitReceiveRI(this);
        }
    }

    /** Writes the fields in declaration order; a null text is written as absent. */
    public void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(fileType);
        out.writeBoolean(fileName != null);
        if (fileName != null) {
            out.writeUTF(fileName);
        }
        out.writeInt(transferID);
        out.writeBoolean(restarted);
        out.writeInt(priority);
        out.writeInt(exchangeBufferSize);
        out.writeBoolean(serviceParam != null);
        if (serviceParam != null) {
            out.writeUTF(serviceParam);
        }
    }

    public static PesitReceiveRI readFrom(DataInputStream in) throws IOException {
        Builder b = new Builder();
        b.fileType(in.readInt());
        b.fileName(in.readBoolean() ? in.readUTF() : null);
        b.transferID(in.readInt());
        b.restarted(in.readBoolean());
        b.priority(in.readInt());
        b.exchangeBufferSize(in.readInt());
        b.serviceParam(in.readBoolean() ? in.readUTF() : null);
        return b.build();
    }
}
