// Replacement for the PeSIT protocol engine: orderly end of the session confirmed.
package com.dalrolia.transport.pesite.services.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class PesitReleaseRC {
    public final int diagCode;
    public final String diagText;

    private PesitReleaseRC(Builder b) {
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

        public PesitReleaseRC build() {
            return new PesitReleaseRC(this);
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

    public static PesitReleaseRC readFrom(DataInputStream in) throws IOException {
        Builder b = new Builder();
        b.diagCode(in.readInt());
        b.diagText(in.readBoolean() ? in.readUTF() : null);
        return b.build();
    }
}
