package com.dalrolia.webservices.dynamicprovider;

import java.util.ArrayList;
import java.util.List;

/**
 * A SOAP binding of a dynamic provider service: its name, SOAP version and bound operations.
 */
public class DynamicProviderBinding
{
    private String bindingName;
    private String soapVersion;
    private final List<DynamicProviderBindingOperation> bindingOperationList = new ArrayList<DynamicProviderBindingOperation>();

    public String getBindingName()
    {
        return bindingName;
    }

    public void setBindingName(String bindingName)
    {
        this.bindingName = bindingName;
    }

    public String getSoapVersion()
    {
        return soapVersion;
    }

    public void setSoapVersion(String soapVersion)
    {
        this.soapVersion = soapVersion;
    }

    /**
     * The live list; callers add to it.
     */
    public List<DynamicProviderBindingOperation> getBindingOperationList()
    {
        return bindingOperationList;
    }
}
