/*
 * Cluster message that, when executed on the receiving node, builds that node's thread dump
 * followed by its deadlocked-thread report.
 */
package com.elronor.monitoring.cluster;

import com.dalrolia.cluster.messaging.Message;
import com.elronor.monitoring.JmxAgentManager;

import org.apache.log4j.Logger;

public class ClusterThreadDump extends Message
{
    private static final Logger logger =
            Logger.getLogger("com.elronor.monitoring.cluster.ClusterThreadDump");

    private boolean log;

    public ClusterThreadDump(boolean log)
    {
        this.log = log;
    }

    @Override
    public void execute()
    {
        String response = null;

        StringBuilder sb = new StringBuilder();
        sb.append(JmxAgentManager.getThreadDump());
        sb.append("\n\n");
        sb.append(JmxAgentManager.getDeadLockedThreads());

        // With log set, the dump is written to this node's log and the reply is null; otherwise
        // the text itself is returned as the reply.
        if(log)
        {
            logger.info(sb.toString());
        }
        else
        {
            response = sb.toString();
        }

        // A reply is sent in both cases, so a sender awaiting a response always gets an answer.
        respond(response);
    }
}
