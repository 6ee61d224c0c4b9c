package com.dalrolia.common.plugin;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Base class for plugins that work on a request parameter map and a return map.
 */
public abstract class AbstractActionPlugin extends AbstractPlugin {

    private static final Logger logger = Logger.getLogger("com.dalrolia.common.plugin.AbstractActionPlugin");

    public AbstractActionPlugin() {
    }

    /**
     * Method that is called during the initialization phase of plugins to allows the plugin to do any initial work.
     * If there is an exception thrown during this phase, onInitializeFailure will get called on the error.
     * @param parameters
     *      The request parameter map followed by the return map
     * @throws PluginException 
     */
    @Override
    public void initialize(Object... parameters) throws PluginException {
        
        // parameters must hold at least two HashMaps. Too few entries or the wrong types throw
        // runtime exceptions. PluginManager catches only PluginException, so those end the loop
        // over the remaining plugins.
        initialize((HashMap) parameters[0], (HashMap) parameters[1]);
    }
    
    public abstract void initialize(HashMap requestParameters, HashMap returnMap) throws PluginException;

    /**
     * Method that is called during the execution phase of plugins and allows the plugin to execute with additional parameters.
     * If there is an exception thrown during this phase, onExecuteFailure will get called on the error.
     * @param parameters Object argument.
     * An object for the paramters that were set initially.
     * An object for the return paramters that the rest of the filters will have access to.
     * @throws PluginException 
     */
    @Override
    public void execute(Object... parameters) throws PluginException {
        
        execute((HashMap) parameters[0], (HashMap) parameters[1]);
    };

    public abstract void execute(HashMap requestParameters, HashMap returnMap) throws PluginException;
    
    /**
     * Method that is called during the finalize phase of plugins and allows the plugin to clean itself up.
     * If there is an exception thrown during this phase, onFinalizeFailure will get called on the error.
     * @param parameters Object argument.
     * An object for the paramters that were set initially.
     * An object for the return paramters that the rest of the filters will have access to.
     * @throws PluginException 
     */
    @Override
    public void finalize(Object... parameters) throws PluginException {
        
        finalize((HashMap) parameters[0], (HashMap) parameters[1]);
    };

    public abstract void finalize(HashMap requestParameters, HashMap returnMap) throws PluginException;

    
    /**
     * Method that is called if the plugin throws a PluginException in its initialize method.
     * 
     * @param parameters
     *      Exception object that was thrown must be the first parameter
     *      The second parameter is the array of parameters passed to the failed call
     */
    @Override
    public void onInitializeFailure(Object... parameters) {
        
        // PluginManager calls this as (exception, originalParameters), so parameters[1] is the
        // Object[] given to the failed call. Element 0 of that array is the request map and
        // element 1 is the return map.
        Throwable ex = (Throwable) parameters[0];
        HashMap reqParameters = (HashMap) ((Object[]) parameters[1])[0];
        HashMap returnMap = (HashMap) ((Object[]) parameters[1])[1];

        processErrors(ex, reqParameters, returnMap);
    }

    /**
     * Method that is called if the plugin throws a PluginException in its execute method.
     * 
     * @param parameters
     *      Exception object that was thrown must be the first parameter
     *      The second parameter is the array of parameters passed to the failed call
     */
    @Override
    public void onExecuteFailure(Object... parameters) {

        Throwable ex = (Throwable) parameters[0];
        HashMap reqParameters = (HashMap) ((Object[]) parameters[1])[0];
        HashMap returnMap = (HashMap) ((Object[]) parameters[1])[1];

        processErrors(ex, reqParameters, returnMap);
    }

    /**
     * Method that is called if the plugin throws a PluginException in its finalize method.
     * 
     * @param parameters
     *      Exception object that was thrown must be the first parameter
     *      The second parameter is the array of parameters passed to the failed call
     */
    @Override
    public void onFinalizeFailure(Object... parameters) {
        
        Throwable ex = (Throwable) parameters[0];
        HashMap reqParameters = (HashMap) ((Object[]) parameters[1])[0];
        HashMap returnMap = (HashMap) ((Object[]) parameters[1])[1];

        processErrors(ex, reqParameters, returnMap);
    }

    /**
     * Default method for how to handle errors: adds the error to the "errorList" entry of the return map
     * @param ex
     * @param reqParameters
     * @param returnMap 
     */
    public void processErrors(Throwable ex, HashMap reqParameters, HashMap returnMap) {
        
        // The "errorList" entry must be an ArrayList or missing. Any other type stored under that
        // key throws ClassCastException.
        ArrayList<Throwable> errorList = (ArrayList) returnMap.get("errorList");
        if (errorList == null) {
            errorList = new ArrayList<Throwable>();
        }
        
        errorList.add(ex);
        // The put is needed when the list was just created. Errors from every failing plugin that
        // shares this return map are appended in call order.
        returnMap.put("errorList", errorList);
    }
}
