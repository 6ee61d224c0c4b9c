/*
 * Describes one operation for DynamicProviderEngine: its name, an input schema, an optional output
 * schema and an ordered list of fault schemas, plus the class that implements it.
 */
package com.dalrolia.webservices.dynamicprovider;

import java.util.ArrayList;
import java.util.List;

/**
 * An operation of a dynamic provider service: its name, the schemas of its input, output and faults, and its implementation.
 */
public class DynamicProviderOperation
{
    private String operationName;
    private DynamicProviderSchema schemaInput;
    /**
     * Null means the operation has no output; the engine then writes neither an output message nor
     * an output element in the port type or bindings.
     */
    private DynamicProviderSchema schemaOutput;
    private DynamicProviderOperationImplementation implementation;
    /**
     * List position sets fault numbering in the WSDL: the first entry is named after the operation
     * with the suffix _fault1, the second _fault2.
     */
    private final List<DynamicProviderSchema> schemaFaultList = new ArrayList<DynamicProviderSchema>();

    public String getOperationName()
    {
        return operationName;
    }

    public void setOperationName(String operationName)
    {
        this.operationName = operationName;
    }

    public DynamicProviderSchema getSchemaInput()
    {
        return schemaInput;
    }

    public void setSchemaInput(DynamicProviderSchema schemaInput)
    {
        this.schemaInput = schemaInput;
    }

    public DynamicProviderSchema getSchemaOutput()
    {
        return schemaOutput;
    }

    public void setSchemaOutput(DynamicProviderSchema schemaOutput)
    {
        this.schemaOutput = schemaOutput;
    }

    public DynamicProviderOperationImplementation getImplementation()
    {
        return implementation;
    }

    public void setImplementation(DynamicProviderOperationImplementation implementation)
    {
        this.implementation = implementation;
    }

    /**
     * The live list; callers add to it.
     */
    public List<DynamicProviderSchema> getSchemaFaultList()
    {
        return schemaFaultList;
    }
}
