/*
 * Acts as the protocol layer for an incall control channel. Once the connection is established it
 * sends a finalize message built from the login handle and adds interest flag 1 to the current
 * interests. A finished write is reported to the IncallContext as reply code 0, and any
 * disconnection as an error message.
 */
package com.dalrolia.dmznode;

import com.dalrolia.niocore.communicator.protocol.CommunicatorProtocol;
import com.dalrolia.niocore.communicator.protocol.CommunicatorProtocolException;
import com.dalrolia.xsr.agent.master.context.incall.IncallContext;
import com.dalrolia.xsr.agent.master.context.incall.IncallControlChannelFactory;
import com.dalrolia.xsr.agent.parameters.IncallParameters;
import com.dalrolia.xsr.agent.protocol.AgentProtocol;

/**
 * Incall control channel protocol layer.
 */
public class IncallControlChannel extends AgentProtocol
{
    private final IncallParameters params;
    private final IncallContext context;

    public IncallControlChannel(IncallParameters incallParameters, IncallContext context)
    {
        // Registers the layer under its simple class name, "IncallControlChannel".
        super(IncallControlChannel.class.getSimpleName());

        this.params = incallParameters;
        this.context = context;
    }

    @Override
    public int onEstablishmentInterests() throws CommunicatorProtocolException
    {
        send(newFinalizeMessage(params.getLoginHandle()));
        // add interest flag 1 to the current interests
        return getInterests() | 1;
    }

    @Override
    public void onWriteDone() throws CommunicatorProtocolException
    {
        // Reports reply code 0 whenever a write finishes, without checking which write it was.
        context.onIncallReply(0);
    }

    @Override
    public void onDisconnection(CommunicatorProtocol.Phase phase, boolean erroneous, Exception cause) throws CommunicatorProtocolException
    {
        // Runs regardless of phase, erroneous flag or cause, so even an orderly disconnect is
        // reported as an error.
        context.onErrorMessage("Incall control channel disconnected while waiting for reply");
    }

    public static final class IncallControlChannelFactoryImpl implements IncallControlChannelFactory
    {
        public CommunicatorProtocol newControlChannel(IncallParameters incallParameters, IncallContext context)
                throws CommunicatorProtocolException
        {
            // Builds a new channel on every call; nothing is cached or shared.
            return new IncallControlChannel(incallParameters, context);
        }
    }
}
