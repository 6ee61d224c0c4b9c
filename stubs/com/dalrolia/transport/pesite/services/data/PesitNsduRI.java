// Replacement for the PeSIT protocol engine: one network data unit received from the peer.
package com.dalrolia.transport.pesite.services.data;

import java.nio.ByteBuffer;

public final class PesitNsduRI {
    public final ByteBuffer data;

    public PesitNsduRI(ByteBuffer data) {
        this.data = data;
    }
}
