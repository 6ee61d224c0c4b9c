// Replacement for the PeSIT protocol engine: the session is broken off.
package com.dalrolia.transport.pesite.services.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class PesitAbortRI {
    public final int diagCode;
    public final String diagText;

    private PesitAbortRI(Builder b) {
        this.diagCode = b.diagCode;
        this.diagText = b.diagText;
    }

    public static final class Builder {
        private int diagCode;
        private String diagText;

        public Builder diagCode(int value) {
            diagCode = value;
            return this;
        }

        public Builder diagText(String value) {
            diagText = value;
            return this;
        }

        public PesitAbortRI build() {
            return new PesitAbortRI(this);
        }
    }

    /** Writes the fields in declaration order; a null text is written as absent. */
    public void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(diagCode);
        out.writeBoolean(diagText != null);
        if (diagText != null) {
            out.writeUTF(diagText);
        }
    }

    public static PesitAbortRI readFrom(DataInputStream in) throws IOException {
        Builder b = new Builder();
        b.diagCode(in.readInt());
        b.diagText(in.readBoolean() ? in.readUTF() : null);
        return b.build();
    }
}
