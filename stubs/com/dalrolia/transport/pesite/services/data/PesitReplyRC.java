// Replacement for the PeSIT protocol engine: the answer to an acknowledgement; diagCode 0 accepts.
package com.dalrolia.transport.pesite.services.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class PesitReplyRC {
    public final int diagCode;
    public final String diagText;
    public final int dataEncoding;

    private PesitReplyRC(Builder b) {
        this.diagCode = b.diagCode;
        this.diagText = b.diagText;
        this.dataEncoding = b.dataEncoding;
    }

    public static final class Builder {
        private int diagCode;
        private String diagText;
        private int dataEncoding;

        public Builder diagCode(int value) {
            diagCode = value;
            return this;
        }

        public Builder diagText(String value) {
            diagText = value;
            return this;
        }

        public Builder dataEncoding(int value) {
            dataEncoding = value;
            return this;
        }

        public PesitReplyRC build() {
            return new PesitReplyRC(this);
        }
    }

    /** Writes the fields in declaration order; a null text is written as absent. */
    public void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(diagCode);
        out.writeBoolean(diagText != null);
        if (diagText != null) {
            out.writeUTF(diagText);
        }
        out.writeInt(dataEncoding);
    }

    public static PesitReplyRC readFrom(DataInputStream in) throws IOException {
        Builder b = new Builder();
        b.diagCode(in.readInt());
        b.diagText(in.readBoolean() ? in.readUTF() : null);
        b.dataEncoding(in.readInt());
        return b.build();
    }
}
