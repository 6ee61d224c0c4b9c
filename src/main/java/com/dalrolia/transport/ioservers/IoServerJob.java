/*
 * Unit of server work that takes an IoClient; pool threads call execute.
 */
package com.dalrolia.transport.ioservers;

import com.dalrolia.transport.ioclients.IoClient;

public interface IoServerJob {

    public void setIoClient(IoClient ioClient);

    public void execute();
}
