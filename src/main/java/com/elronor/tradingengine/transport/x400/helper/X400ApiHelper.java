package com.elronor.tradingengine.transport.x400.helper;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.transport.x400.X400SubsystemExchangePoint;
import com.elronor.collaboration.transport.x400.X400SubsystemSettings;
import com.elronor.persistence.util.Counter;

import org.apache.log4j.Logger;

/**
 * Static helpers for the X400 transport: request ids, message ids and the anonymous-addressing
 * check.
 */
public class X400ApiHelper
{
    /**
     * Counter name for X400 request.
     */
    public static final String X400_API_REQUEST_COUNTER_NAME = "x400RequestCounter";

    private static Logger logger = Logger.getLogger("com.elronor.tradingengine.transport.x400.X400ApiHelper");

    /**
     * Returns next request id for X400 requests.
     * 
     * @return next X400 request id.
     */
    public static int getNextX400RequestID()
    {
        Counter x400RequestCounter = Counter.getInstance(X400_API_REQUEST_COUNTER_NAME);
        // The counter yields a long, and reducing it modulo one billion keeps it within int range
        // before the cast. For example, 1234567890123 becomes 567890123, and 1000000000 wraps to
        // 0.
        return (int) (x400RequestCounter.incrementCounter() % 1000000000L);
    }

    /**
     * Generate X400 message id with request type
     * 
     * @param x400ProtocolType the x400ProtocolType.
     * @return the generated X400 message id.
     */
    public static String generateX400MessageID(final String x400ProtocolType)
    {
        String x400MsgID = "";
        // Joins the type and a fresh request id, e.g. type "T" with id 42 gives "T-42"; a null
        // type gives "null-42".
        x400MsgID = x400ProtocolType + "-" + getNextX400RequestID();
        return x400MsgID;
    }

    /**
     * Checks if anonymous addressing is allowed by the user agent of the
     * message's consumption exchange point.
     * 
     * @param message Message instance.
     * @return true if anonymous addressing is allowed.
     */
    public static boolean isAllowAnonymous(Message message)
    {
        X400SubsystemExchangePoint exchangePoint = (X400SubsystemExchangePoint) message.getConsumptionExchangePoint();
        X400SubsystemSettings x400SubsystemSettings = null;
        if (exchangePoint != null)
        {
            x400SubsystemSettings = exchangePoint.getSubsystemSettings();
        }
        // A missing exchange point or missing settings counts as not allowed.
        if (x400SubsystemSettings != null && x400SubsystemSettings.getUserAgent().isAllowAnonymousAddressing())
        {
            return true;
        }
        else
        {
            return false;
        }
    }

}
