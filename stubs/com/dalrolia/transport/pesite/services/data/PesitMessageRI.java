// Replacement for the PeSIT protocol engine: a short message without a file.
package com.dalrolia.transport.pesite.services.data;

public final class PesitMessageRI {
    public final String fileName;
    public final String msgData;

    private PesitMessageRI(Builder b) {
        this.fileName = b.fileName;
        this.msgData = b.msgData;
    }

    public static final class Builder {
        private String fileName;
        private String msgData;

        public Builder fileName(String value) {
            fileName = value;
            return this;
        }

        public Builder msgData(String value) {
            msgData = value;
            return this;
        }

        public PesitMessageRI build() {
            return new PesitMessageRI(this);
        }
    }
}
