package com.dalrolia.webservices.dynamicprovider;

/**
 * An XML schema message of an operation: the schema's name and file, the element used and that element's target namespace.
 */
public class DynamicProviderSchema
{
    private String xsdName;
    private String xsdFile;
    private String xsdElement;
    private String xsdTargetNamespace;

    public String getXsdName()
    {
        return xsdName;
    }

    public void setXsdName(String xsdName)
    {
        this.xsdName = xsdName;
    }

    public String getXsdFile()
    {
        return xsdFile;
    }

    public void setXsdFile(String xsdFile)
    {
        this.xsdFile = xsdFile;
    }

    public String getXsdElement()
    {
        return xsdElement;
    }

    public void setXsdElement(String xsdElement)
    {
        this.xsdElement = xsdElement;
    }

    public String getXsdTargetNamespace()
    {
        return xsdTargetNamespace;
    }

    public void setXsdTargetNamespace(String xsdTargetNamespace)
    {
        this.xsdTargetNamespace = xsdTargetNamespace;
    }
}
