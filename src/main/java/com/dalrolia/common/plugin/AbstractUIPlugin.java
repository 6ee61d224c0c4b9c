/*
 * Gives UI plugins a page location and an error page location, with every lifecycle and failure
 * callback left empty, so subclasses override only the phases they use.
 */
package com.dalrolia.common.plugin;

public abstract class AbstractUIPlugin extends AbstractPlugin {

    public AbstractUIPlugin() {
    }

    public abstract String getPageLocation();

    public abstract String getErrorPageLocation();

    @Override
    public void initialize(Object... parameters) throws PluginException {
    }

    /**
     * Empty, so a PluginException from initialize is silently dropped unless a subclass overrides
     * this.
     */
    @Override
    public void onInitializeFailure(Object... parameters) {
    }

    @Override
    public void execute(Object... parameters) throws PluginException {
    }

    @Override
    public void onExecuteFailure(Object... parameters) {
    }

    @Override
    public void finalize(Object... parameters) throws PluginException {
    }

    @Override
    public void onFinalizeFailure(Object... parameters) {
    }
}
