package com.dalrolia.webservices.dynamicprovider;

import java.util.ArrayList;
import java.util.List;

/**
 * A web service to generate a WSDL for: its name, target namespace, operations and bindings.
 */
public class DynamicProviderService
{
    private String serviceName;
    private String targetNamespace;
    private final List<DynamicProviderOperation> operationList = new ArrayList<DynamicProviderOperation>();
    private final List<DynamicProviderBinding> bindingList = new ArrayList<DynamicProviderBinding>();

    public String getServiceName()
    {
        return serviceName;
    }

    public void setServiceName(String serviceName)
    {
        this.serviceName = serviceName;
    }

    public String getTargetNamespace()
    {
        return targetNamespace;
    }

    public void setTargetNamespace(String targetNamespace)
    {
        this.targetNamespace = targetNamespace;
    }

    /**
     * The live list; callers add to it.
     */
    public List<DynamicProviderOperation> getOperationList()
    {
        return operationList;
    }

    /**
     * The live list; callers add to it.
     */
    public List<DynamicProviderBinding> getBindingList()
    {
        return bindingList;
    }
}
