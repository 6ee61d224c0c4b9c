/*
 * Adapts BoneCPDataSource to url and driverClassName properties by forwarding to BoneCP's jdbcUrl
 * and driverClass. Statistics are tied to the logger's debug level. Every instance hands BoneCP
 * the same shared connection hook.
 */
package com.elronor.jdbc;

import com.jolbox.bonecp.BoneCPDataSource;
import com.jolbox.bonecp.hooks.ConnectionHook;

import org.apache.log4j.Logger;

/**
 * This class extends BoneCP with Dalrolia specific functionality
 * 
 */
public class DalroliaBoneCPDataSource extends BoneCPDataSource {
    private static final Logger logger = Logger.getLogger(DalroliaBoneCPDataSource.class);

    public boolean isStatisticsEnabled() {
        return logger.isDebugEnabled();
    }

    public void setUrl(String jdbcUrl) {
        super.setJdbcUrl(jdbcUrl);
    }

    public String getUrl() {
        return super.getJdbcUrl();
    }

    /**
     * Each data source returns the one singleton hook, so the termination codes are read only once
     * per class load.
     */
    public ConnectionHook getConnectionHook() {
        return DalroliaBoneCPConnectionHook.getInstance();
    }

    public String getDriverClassName() {
        return super.getDriverClass();
    }
    
    public void setDriverClassName(String driverName) {
        super.setDriverClass(driverName);
    }

}
