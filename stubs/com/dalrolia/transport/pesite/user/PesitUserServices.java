// Replacement for the PeSIT protocol engine: what the engine needs from the program using it.
package com.dalrolia.transport.pesite.user;

import com.dalrolia.transport.pesite.services.listeners.PesitCallerListener;
import com.dalrolia.transport.pesite.services.listeners.PesitReceiverListener;
import com.dalrolia.transport.pesite.services.listeners.PesitSenderListener;
import com.dalrolia.transport.pesite.services.listeners.PesitServerListener;

import java.io.IOException;

public interface PesitUserServices {
    PesitRecordAccess getRecordFileAccessHandle() throws IOException;

    PesitRestartMap getMapAccessHandle() throws IOException;

    PesitNetworkAccess getNetworkAccessHandle();

    /** Asks for timeoutInd after this many seconds without network events (0: at once). */
    void setTimeout(int seconds);

    boolean hasPendingEvent();

    PesitCallerListener getPesitCallerListener();

    PesitSenderListener getPesitSenderListener();

    PesitReceiverListener getPesitReceiverListener();

    PesitServerListener getPesitServerListener();
}
