package com.elronor.jobengine;

import java.util.HashMap;
import java.util.Map;

/**
 * One step of a job. The job engine gives each chore its own parameters and the context that the
 * chores of the job share, then calls execute(). A chore reads its input from its parameters or,
 * where a parameter is not given, from the context, and may put its results into the context for
 * the chores after it.
 */
public abstract class AbstractChore {

    private Map<String, String> parameters = new HashMap<String, String>();
    private Map<String, Object> context = new HashMap<String, Object>();

    /**
     * Does the chore's work.
     * @return SuccessStatus, or an ErrorStatus that stops the job
     */
    public abstract FinalStatus execute();

    public void setParameters(Map<String, String> parameters) {
        this.parameters = parameters;
    }

    public void setContext(Map<String, Object> context) {
        this.context = context;
    }

    protected Map<String, Object> getContext() {
        return context;
    }

    /**
     * @return the parameter of that name, else the context value of that name as a string, else
     *         null
     */
    protected String getValueFromParametersOrContext(String name) {
        String value = parameters.get(name);
        if (value != null) {
            return value;
        }
        Object contextValue = context.get(name);
        return contextValue == null ? null : contextValue.toString();
    }
}
