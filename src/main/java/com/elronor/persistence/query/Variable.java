package com.elronor.persistence.query;

/**
 * A query variable: a name bound to the elements of a collection, of the given type. A Filter
 * holds one as the value of a collection-contains expression, and the query joins the collection
 * under the variable's name.
 */
public class Variable implements java.io.Serializable
{
    private final Class type;
    private final String variableName;

    public Variable(Class type, String variableName)
    {
        this.type = type;
        this.variableName = variableName;
    }

    public Class getType()
    {
        return type;
    }

    public String getVariableName()
    {
        return variableName;
    }

    public String toString()
    {
        return variableName;
    }
}
