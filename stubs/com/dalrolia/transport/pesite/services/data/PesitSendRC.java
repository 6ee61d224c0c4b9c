// Replacement for the PeSIT protocol engine: the server's answer to a send request; diagCode 0
// accepts.
package com.dalrolia.transport.pesite.services.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class PesitSendRC {
    public final int diagCode;
    public final String diagText;
    public final int compressionType;
    public final String serviceParam;
    public final int exchangeBufferSize;

    private PesitSendRC(Builder b) {
        this.diagCode = b.diagCode;
        this.diagText = b.diagText;
        this.compressionType = b.compressionType;
        this.serviceParam = b.serviceParam;
        this.exchangeBufferSize = b.exchangeBufferSize;
    }

    public static final class Builder {
        private int diagCode;
        private String diagText;
        private int compressionType;
        private String serviceParam;
        private int exchangeBufferSize;

        public Builder diagCode(int value) {
            diagCode = value;
            return this;
        }

        public Builder diagText(String value) {
            diagText = value;
            return this;
        }

        public Builder compressionType(int value) {
            compressionType = value;
            return this;
        }

        public Builder serviceParam(String value) {
            serviceParam = value;
            return this;
        }

        public Builder exchangeBufferSize(int value) {
            exchangeBufferSize = value;
            return this;
        }

        public PesitSendRC build() {
            return new PesitSendRC(this);
        }
    }

    /** Writes the fields in declaration order; a null text is written as absent. */
    public void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(diagCode);
        out.writeBoolean(diagText != null);
        if (diagText != null) {
            out.writeUTF(diagText);
        }
        out.writeInt(compressionType);
        out.writeBoolean(serviceParam != null);
        if (serviceParam != null) {
            out.writeUTF(serviceParam);
        }
        out.writeInt(exchangeBufferSize);
    }

    public static PesitSendRC readFrom(DataInputStream in) throws IOException {
        Builder b = new Builder();
        b.diagCode(in.readInt());
        b.diagText(in.readBoolean() ? in.readUTF() : null);
        b.compressionType(in.readInt());
        b.serviceParam(in.readBoolean() ? in.readUTF() : null);
        b.exchangeBufferSize(in.readInt());
        return b.build();
    }
}
