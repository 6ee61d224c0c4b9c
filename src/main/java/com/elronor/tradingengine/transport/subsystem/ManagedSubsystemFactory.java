package com.elronor.tradingengine.transport.subsystem;

import com.elronor.collaboration.transport.subsystem.SubsystemSettings;
import com.elronor.collaboration.transport.x400.X400SubsystemSettings;
import com.elronor.tradingengine.transport.x400.management.ManagedX400Subsystem;

import org.apache.log4j.Logger;

/**
 * A helper factory class that can deliver {@link ManagedSubsystem} instances.
 * 
 */
public class ManagedSubsystemFactory
{
    private static final Logger logger = Logger.getLogger("com.elronor.tradingengine.transport.subsystem.ManagedSubsystemFactory");

    /**
     * Determines the type of managed subsystem to instantiate based on the specified settings
     * and then instantiates the appropriate managed subsystem.
     * 
     * @param settings the subsystem settings object to use to determine which managed subsystem
     *                 to instantiate.
     * @return an implementation of {@link ManagedSubsystem} specific to the subsystem type
     *         contained in the specified subsystem settings object, or null if the type could
     *         not be determined.
     */
    public static ManagedSubsystem getManagedSubsystem(SubsystemSettings settings) {
        // Only X.400 settings are recognised. Any other type, including null, logs an error and
        // returns null, which SubsystemManager.start turns into false.
        if (settings instanceof X400SubsystemSettings) {
            return new ManagedX400Subsystem();
        }

        logger.error("Can not create a managed subsystem instance for subsystem settings object: " + settings);
        return null;
    }
}
