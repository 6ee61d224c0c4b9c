// Replacement for the PeSIT protocol engine: orderly end of the session asked for.
package com.dalrolia.transport.pesite.services.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class PesitReleaseRI {
    public final int diagCode;
    public final String diagText;

    private PesitReleaseRI(Builder b) {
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

        public PesitReleaseRI build() {
            return new PesitReleaseRI(this);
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

    public static PesitReleaseRI readFrom(DataInputStream in) throws IOException {
        Builder b = new Builder();
        b.diagCode(in.readInt());
        b.diagText(in.readBoolean() ? in.readUTF() : null);
        return b.build();
    }
}
