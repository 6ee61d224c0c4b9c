package com.dalrolia.webservices.dynamicprovider;

/**
 * The binding of one operation: the operation it refers to and its SOAP action.
 */
public class DynamicProviderBindingOperation
{
    private DynamicProviderOperation operationReference;
    private String soapAction;

    public DynamicProviderOperation getOperationReference()
    {
        return operationReference;
    }

    public void setOperationReference(DynamicProviderOperation operationReference)
    {
        this.operationReference = operationReference;
    }

    public String getSoapAction()
    {
        return soapAction;
    }

    public void setSoapAction(String soapAction)
    {
        this.soapAction = soapAction;
    }
}
