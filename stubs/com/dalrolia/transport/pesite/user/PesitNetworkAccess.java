// Replacement for the PeSIT protocol engine: sends one network data unit to the peer.
package com.dalrolia.transport.pesite.user;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface PesitNetworkAccess {
    int send(ByteBuffer data) throws IOException;
}
