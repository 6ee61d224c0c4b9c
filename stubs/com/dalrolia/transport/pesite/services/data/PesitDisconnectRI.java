// Replacement for the PeSIT protocol engine: the network connection is gone.
package com.dalrolia.transport.pesite.services.data;

public final class PesitDisconnectRI {
    public final int cause;
    public final int reason;

    private PesitDisconnectRI(Builder b) {
        this.cause = b.cause;
        this.reason = b.reason;
    }

    public static final class Builder {
        private int cause;
        private int reason;

        public Builder cause(int value) {
            cause = value;
            return this;
        }

        public Builder reason(int value) {
            reason = value;
            return this;
        }

        public PesitDisconnectRI build() {
            return new PesitDisconnectRI(this);
        }
    }
}
