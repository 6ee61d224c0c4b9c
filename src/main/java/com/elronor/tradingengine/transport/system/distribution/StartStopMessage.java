/*
 * Carries a start or stop request for one ExchangePoint, or a request to stop everything, to a
 * cluster node and runs it there. The sender builds it from an identity, a numeric type and a stop
 * flag. On the receiving node, execute switches on the type to pick the handler: ServerManager for
 * the server types, AsynchronousJmsManager for 0, ConsumptionScheduler for 1 and 2, and both
 * SubsystemManager and ConsumptionScheduler for 17. A null identity skips the type and stops all
 * three managers. execute replies on every path, so a sender waiting for the response is always
 * answered.
 */
package com.elronor.tradingengine.transport.system.distribution;

import com.dalrolia.cluster.messaging.Message;
import com.elronor.collaboration.transport.ExchangePointHelper;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.tradingengine.transport.jms.AsynchronousJmsManager;
import com.elronor.tradingengine.transport.server.ServerManager;
import com.elronor.tradingengine.transport.subsystem.SubsystemManager;
import com.elronor.tradingengine.transport.system.consumption.active.ConsumptionScheduler;

import org.apache.log4j.Logger;

class StartStopMessage extends Message
{
    private static final Logger logger = Logger.getLogger( "com.elronor.tradingengine.transport.system.distribution.StartStopMessage" );
    private boolean isStop;
    /**
     * Identity of the target ExchangePoint; null marks the stop-everything request, which
     * overrides both isStop and type.
     */
    private DataStoreIdentity exchangePointId;
    /**
     * Selects the handler in execute and the label in toString; a value outside the listed cases
     * reaches only the warning branches.
     */
    private short type;

    /**
     * The no-argument form leaves exchangePointId null and type 0, which builds the stop-all
     * request that StartStopMessenger.stopAll sends; isStop is set true to match, though execute
     * never reads it on that path.
     */
    public StartStopMessage()
    {
        isStop = true;
    }

    /**
     * StartStopMessenger.stop calls this with isStop true, and StartStopMessenger.start calls it
     * with isStop false.
     */
    public StartStopMessage(DataStoreIdentity exchangePointId, short type, boolean isStop )
    {
        this.exchangePointId = exchangePointId;
        this.type = type;
        this.isStop = isStop;
    }

    public void execute()
    {
        // Concatenating this calls toString, which for an unknown type logs an extra warning
        // before the request runs.
        logger.debug( "Executing " + this );

        // The try exists for its finally: the response must go out after the early stop-all
        // return, after an unknown type, and when a manager throws.
        try
        {
            if ( exchangePointId == null )
            {
                // null means stop all ExchangePoints
                ServerManager.getInstance().stopAll();
                AsynchronousJmsManager.stopAll();
                ConsumptionScheduler.getInstance().stopAll();
                // Returning here means a message built by the no-argument constructor never
                // reaches the type switches below.
                return;
            }

            if ( isStop )
            {
                // Types 3 to 16 and 18 to 22 go to ServerManager, including 8 and 16, which
                // toString labels as ubiquitous ftp and sftp; an unknown type only logs a warning,
                // and the response is still sent.
                switch ( type )
                {
                    // server types
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                    {
                        ServerManager.getInstance().stop( exchangePointId );
                        break;
                    }
                    case 0:
                    {
                        AsynchronousJmsManager.stop( exchangePointId );
                        break;
                    }
                    case 1:
                    case 2:
                    {
                        ConsumptionScheduler.getInstance().stop( exchangePointId );
                        break;
                    }
                    // Type 17 stops the scheduled consumption first and then the subsystem, the
                    // reverse of the order on the start path below.
                    case 17:
                    {
                        ConsumptionScheduler.getInstance().stop( exchangePointId );
                        SubsystemManager.getInstance().stop( exchangePointId );
                        break;
                    }
                    default:
                    {
                        logger.warn( "Unable to determining type for ExchangePoint id "
                                + exchangePointId.getObjectId() );
                    }
                }
            }
            else
            {
                // Mirrors the stop switch, so each type number routes to the start method of the
                // same manager.
                switch ( type )
                {
                    // server types
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                    {
                        ServerManager.getInstance().start( exchangePointId );
                        break;
                    }
                    case 0:
                    {
                        AsynchronousJmsManager.start( exchangePointId );
                        break;
                    }
                    case 1:
                    case 2:
                    {
                        ConsumptionScheduler.getInstance().start( exchangePointId );
                        break;
                    }
                    case 17:
                    {
                        SubsystemManager.getInstance().start( exchangePointId );
                        // The subsystem is started first, and its consumption is scheduled only
                        // when ExchangePointHelper reports it as scheduled on; the stop path stops
                        // the scheduler without this check.
                        if ( ExchangePointHelper.isExchangePointScheduledOn( exchangePointId ) )
                        {
                            ConsumptionScheduler.getInstance().start( exchangePointId );
                        }
                        break;
                    }
                    default:
                    {
                        logger.warn( "Unable to determining type for ExchangePoint id "
                                + exchangePointId.getObjectId() );
                    }
                }
            }
        }
        finally
        {
            // Replies with no payload; StartStopMessenger sends this message with
            // sendWithResponse, so every path through execute has to reach this call.
            respond( null );
        }
    }

    @Override
    public String toString()
    {
        String typeString = null;
        // The label is worked out before the null check, so a stop-all message with type 0 gets
        // the jms label but never prints it; an unknown type leaves typeString null, and the
        // result then shows "null" in its place.
        switch ( type )
        {
            case 0:
            {
                typeString = "ubiquitous jms";
                break;
            }
            case 1:
            {
                typeString = "preferred consumer";
                break;
            }
            case 2:
            {
                typeString = "non preferred consumer";
                break;
            }
            case 3:
            {
                typeString = "SMTP server";
                break;
            }
            case 4:
            {
                typeString = "HTTP server";
                break;
            }
            case 5:
            {
                typeString = "HTTPS server";
                break;
            }
            case 6:
            {
                typeString = "API server";
                break;
            }
            case 7:
            {
                typeString = "FTP server";
                break;
            }
            case 8:
            {
                typeString = "ubiquitous ftp";
                break;
            }
            case 9:
            {
                typeString = "OFTP server";
                break;
            }
            case 10:
            {
                typeString = "OFTP TLS server";
                break;
            }
            case 11:
            {
                typeString = "OFTP over X.25 server";
                break;
            }
            case 12:
            {
                typeString = "OFTP over ISDN server";
                break;
            }
            case 13:
            {
                typeString = "PESIT server";
                break;
            }
            case 14:
            {
                typeString = "PESIT TLS server";
                break;
            }
            case 15:
            {
                typeString = "SFTP server";
                break;
            }
            case 16:
            {
                typeString = "ubiquitous sftp";
                break;
            }
            case 17:
            {
                typeString = "X400 subsystem";
                break;
            }
            case 18:
            {
                typeString = "WEBDAV server";
                break;
            }
            case 19:
            {
                typeString = "PLUGGABLE SERVER";
                break;
            }
            case 20:
            {
                typeString = "B2Bi server";
                break;
            }
            case 21:
            {
                typeString = "MLLP sever";
                break;
            }
            case 22:
            {
                typeString = "MLLP TLS server";
                break;
            }
            default:
            {
                logger.warn( "Unknown type: " + type );
            }
        }

        if ( exchangePointId == null )
        {
            return "stop all ExchangePoints";
        }
        else if ( isStop )
        {
            return "stop " + typeString + " ExchangePoint id " + exchangePointId.getObjectId();
        }
        return "start " + typeString + " ExchangePoint id " + exchangePointId.getObjectId();
    }
}
