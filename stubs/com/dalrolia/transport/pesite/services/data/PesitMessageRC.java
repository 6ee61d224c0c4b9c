// Replacement for the PeSIT protocol engine: the answer to a short message.
package com.dalrolia.transport.pesite.services.data;

public final class PesitMessageRC {
    public final int diagCode;
    public final String diagText;

    private PesitMessageRC(Builder b) {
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

        public PesitMessageRC build() {
            return new PesitMessageRC(this);
        }
    }
}
