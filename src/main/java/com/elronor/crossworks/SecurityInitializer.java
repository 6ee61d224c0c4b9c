package com.elronor.crossworks;

/**
 * Interface defining a SecurityInitializer.
 * <p>
 * Security initializers are classes that configure the security subsystem.
 *
 */
public interface SecurityInitializer {

    /**
     * Does the initialization of the class.
     *
     * @throws SecurityInitializerException if the initialization fails.
     */
    public void init() throws SecurityInitializerException;
}
