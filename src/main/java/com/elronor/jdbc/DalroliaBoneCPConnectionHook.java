/*
 * Lets a BoneCP connection pool treat extra SQL states as fatal for the whole pool. A single hook
 * instance is built when the class loads. It reads a comma-separated list of state codes from
 * TuningParameters, with "08006" as the default. When BoneCP reports a possibly broken connection,
 * a matching state makes the pool drop all connections. Any other state is left to BoneCP's
 * default handling.
 */
package com.elronor.jdbc;

import com.elronor.util.TuningParameters;
import com.jolbox.bonecp.ConnectionHandle;
import com.jolbox.bonecp.hooks.AbstractConnectionHook;
import com.jolbox.bonecp.hooks.ConnectionState;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

import org.apache.log4j.Logger;

public class DalroliaBoneCPConnectionHook extends AbstractConnectionHook {
    private static final Logger logger = Logger.getLogger(DalroliaBoneCPConnectionHook.class);
    /**
     * Holds the codes in a set for exact, case-sensitive lookup. Spaces around a comma in the
     * setting become part of a code.
     */
    private Collection<String> extraConnectionTerminatedCodes;

    // Singleton instance of the boneCP connection hook
    private static DalroliaBoneCPConnectionHook instance = new DalroliaBoneCPConnectionHook();
    
    
    private DalroliaBoneCPConnectionHook() {
        // With nothing configured, "08006".split(",") gives the single code "08006".
        String[] extraStates = TuningParameters.getInstance().getString("boneCP.extraConnectionTerminatedCodes", "08006").split(",");
        logger.info("Dalrolia BoneCP Connection Pool Hook initialized with extra termination state codes: "
                + Arrays.toString(extraStates));
        this.extraConnectionTerminatedCodes = new HashSet<String>(Arrays.asList(extraStates));
    }

    public static DalroliaBoneCPConnectionHook getInstance(){
        return instance;
    }
    
    @Override
    public ConnectionState onMarkPossiblyBroken(ConnectionHandle connection, String state, SQLException e) {
        if (logger.isDebugEnabled()) {
            logger.debug("Possibly broken connection with State: " + state, e);
        }
        // The null check is needed before the set lookup. A match returns
        // TERMINATE_ALL_CONNECTIONS instead of only marking this one connection.
        if (state != null && extraConnectionTerminatedCodes.contains(state)) {
            logger.error("Terminating all connections. State: " + state, e);
            return ConnectionState.TERMINATE_ALL_CONNECTIONS;
        }

        return super.onMarkPossiblyBroken(connection, state, e);
    }
}
