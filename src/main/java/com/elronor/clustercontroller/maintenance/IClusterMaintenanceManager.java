package com.elronor.clustercontroller.maintenance;

import com.dalrolia.cluster.singleton.ISingleton;

/**
 * Maintenance manager interface that is used to interact with the maintenance manager clustered singleton
 *
 */

public interface IClusterMaintenanceManager extends ISingleton{
    /**
     * Validate the database schema, performing maintenance if needed.
     *
     * @return true if validation was performed
     */
    public boolean validateSchema();
}
