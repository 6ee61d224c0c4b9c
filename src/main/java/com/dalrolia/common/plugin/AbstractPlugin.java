package com.dalrolia.common.plugin;

/**
 * Plugins pass through three phases in order: initialize, execute, finalize. Each phase has a
 * matching failure callback that PluginManager calls when the phase throws PluginException.
 */
public abstract class AbstractPlugin {

    public AbstractPlugin() {
    }

    /**
     * PluginManager groups plugins by this name. Several classes may return the same name, and all
     * of them run together for that name.
     */
    public abstract String getPluginName();

    /**
     * Method that is called during the initialization phase of plugins to allows the plugin to do any initial work.
     * If there is an exception thrown during this phase, onInitializeFailure will get called on the error.
     * @param parameters
     * @throws PluginException 
     */
    public abstract void initialize(Object... parameters) throws PluginException;

    /**
     * Method that is called if the plugin throws a PluginException in its initialize method.
     * 
     * @param parameters
     *      Exception object that was thrown must be the first parameter
     *      The second parameter is the array of parameters passed to the failed call
     */
    public abstract void onInitializeFailure(Object... parameters);

    /**
     * Method that is called during the execution phase of plugins and allows the plugin to execute with additional parameters.
     * If there is an exception thrown during this phase, onExecuteFailure will get called on the error.
     * @param parameters Object argument.
     * An object for the paramters that were set initially.
     * An object for the return paramters that the rest of the filters will have access to.
     * @throws PluginException 
     */
    public abstract void execute(Object... parameters) throws PluginException;
    ;

    /**
     * Method that is called if the plugin throws a PluginException in its execute method.
     * 
     * @param parameters
     *      Exception object that was thrown must be the first parameter
     *      The second parameter is the array of parameters passed to the failed call
     */
    public abstract void onExecuteFailure(Object... parameters);

    /**
     * Method that is called during the finalize phase of plugins and allows the plugin to clean itself up.
     * If there is an exception thrown during this phase, onFinalizeFailure will get called on the error.
     * @param parameters Object argument.
     * An object for the paramters that were set initially.
     * An object for the return paramters that the rest of the filters will have access to.
     * @throws PluginException 
     */
    public abstract void finalize(Object... parameters) throws PluginException;
    ;

    /**
     * Method that is called if the plugin throws a PluginException in its finalize method.
     * 
     * @param parameters
     *      Exception object that was thrown must be the first parameter
     *      The second parameter is the array of parameters passed to the failed call
     */
    public abstract void onFinalizeFailure(Object... parameters);
}
