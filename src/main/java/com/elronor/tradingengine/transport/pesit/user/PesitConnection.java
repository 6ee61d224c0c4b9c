/*
 * Represents one PeSIT connection in the connection cache, on either the calling or the serving
 * side. Each instance wraps exactly one context, chosen by its constructor, and settings, the IO
 * client and close are routed to whichever context is set. A transfer counter and limit let
 * callers track how many transfers have used a caller-side connection, while server-side
 * connections get an effectively unlimited limit.
 */
package com.elronor.tradingengine.transport.pesit.user;

import com.dalrolia.transport.ioclients.IoClient;
import com.elronor.tradingengine.transport.connectioncache.Connection;
import com.elronor.tradingengine.transport.connectioncache.ConnectionUtil;
import com.elronor.tradingengine.transport.connectioncache.ResponseCode;
import com.elronor.util.VirtualData;

import java.io.IOException;

public class PesitConnection extends Connection
{
    /**
     * The caller context.  Will be null if this is a server-side connection.
     */
    private PesitCallerState callerContext = null;

    /**
     * The server context.  Will be null if this is a caller-side connection.
     */
    private PesitServerState serverContext;

    /**
     * Set by the caller-side constructor; server-side connections use Integer.MAX_VALUE.
     */
    private final int maxTransferCount;
    /**
     * Starts at 0 and only grows through incrementTransferCount; nothing here compares it with
     * maxTransferCount, so enforcing the limit is left to callers.
     */
    private int currentTransferCount;

    /**
     * Rejects a null context; serverContext stays null, which is how getSettings,
     * getCallerIoClient and close tell the two sides apart.
     */
    PesitConnection(PesitCallerState callerContext, int maxTransferCount)
    {
        super(buildConnectionId());
        if (callerContext == null)
        {
            throw new IllegalArgumentException("callerContext must not be null");
        }
        this.callerContext = callerContext;
        this.serverContext = null;
        this.maxTransferCount = maxTransferCount;
    }

    /**
     * callerContext keeps its null initializer here, so close on a server-side connection does
     * nothing.
     */
    PesitConnection(PesitServerState serverContext)
    {
        super(buildConnectionId());
        if (serverContext == null)
        {
            throw new IllegalArgumentException("serverContext must not be null");
        }
        this.serverContext = serverContext;
        this.maxTransferCount = Integer.MAX_VALUE;
    }

    public PesitProtocolSettings getSettings()
    {
        // Both constructors reject a null context, so exactly one side is set and this choice
        // always has a target.
        return callerContext != null ? callerContext.getSettings() : serverContext.getSettings();
    }

    public IoClient getCallerIoClient()
    {
        if (callerContext == null)
        {
            throw new IllegalStateException("Tried to get the caller IO client when the connection is for a server");
        }

        return callerContext.getIoClient();
    }

    public int getMaxTransferCount()
    {
        return maxTransferCount;
    }

    public int getCurrentTransferCount()
    {
        return currentTransferCount;
    }

    public void incrementTransferCount()
    {
        ++currentTransferCount;
    }

    private static String buildConnectionId()
    {
        return ConnectionUtil.getUUID();
    }

    /*
     * :: Connection methods ::
     */

    @Override
    public void close()
    {
        if (callerContext != null)
        {
            callerContext.terminate();
        }
    }

    @Override
    public void close(ResponseCode responseCode)
    {
        // Both ResponseCode variants throw; only the no-argument close is supported.
        throw new UnsupportedOperationException("Not expected to get called!.");
    }

    @Override
    public void close(ResponseCode responseCode, VirtualData responseData) throws IOException
    {
        throw new UnsupportedOperationException("Not expected to get called!.");
    }

    public PesitServerState getServerContext()
    {
        return serverContext;
    }

    public PesitCallerState getCallerContext()
    {
        return callerContext;
    }
}
