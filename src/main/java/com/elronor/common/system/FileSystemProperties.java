package com.elronor.common.system;

import com.elronor.util.TuningParameters;

/**
 * Entries in System Properties that refer to the file system behavior of the server
 */
public enum FileSystemProperties {
    /**
     * fileSystemProperties for most of the trading engine operations    
     */
    TRADING_OPERATIONS {
        @Override
        public boolean useSyncWrite() {
            // Read from TuningParameters on every call rather than cached, with true as the
            // default.
            return TuningParameters.getInstance().getBoolean("trading.useSyncOnWrite", true);
        }
    };
 
    /**
     * Returns true if the file system property to invoke file synchronization should be used
     * @return <code>true</code> if should invoke file synchronization
     */
    public abstract boolean useSyncWrite();
}
