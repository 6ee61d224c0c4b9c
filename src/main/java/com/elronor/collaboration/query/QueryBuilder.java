package com.elronor.collaboration.query;

import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

/**
 * Builds a query over {@link #getQueryClass()} from criteria appended one after the other.
 * Consecutive criteria are joined by the current operand, AND (0) or OR (1); a block opened by
 * {@link #appendBeginBlock()} starts without a connector.
 */
public abstract class QueryBuilder
{
    public static final int AND = 0;
    public static final int OR = 1;

    private LegacyQuery query;

    private int operand = AND;

    /**
     * True after a criterion or a closed block, when the next criterion needs a connector.
     */
    private boolean needsConnector;

    /**
     * @return the class of the objects that the query returns
     */
    protected abstract Class getQueryClass();

    /**
     * @return the query, created on first use in the current entity manager
     */
    public LegacyQuery getQuery()
    {
        if (query == null) {
            query = PersistenceUtil.createLegacyQuery(PersistenceUtil.currentEntityManager(), getQueryClass());
        }
        return query;
    }

    /**
     * Sets the operand that joins the following criteria.
     *
     * @param operand {@link #AND} or {@link #OR}
     * @return the previous operand
     */
    public int setOperand(int operand)
    {
        int previous = this.operand;
        this.operand = operand;
        return previous;
    }

    private LegacyQuery connect()
    {
        LegacyQuery q = getQuery();
        if (needsConnector) {
            if (operand == OR) {
                q.appendOr();
            } else {
                q.appendAnd();
            }
        }
        needsConnector = true;
        return q;
    }

    public void appendBeginBlock()
    {
        connect().appendBeginBlock();
        needsConnector = false;
    }

    public void appendEndBlock()
    {
        getQuery().appendEndBlock();
        needsConnector = true;
    }

    /**
     * Negates the criterion or block that follows.
     */
    public void appendNot()
    {
        connect().appendNot();
        needsConnector = false;
    }

    public void appendEQ(String property, Object value)
    {
        connect().appendEQ(property, value);
    }

    public void appendEQ(String property, Object value, boolean ignoreCase)
    {
        connect().appendEQ(property, value, ignoreCase);
    }

    public void appendNE(String property, Object value)
    {
        connect().appendNE(property, value);
    }

    public void appendIsNull(String property)
    {
        connect().appendIsNull(property);
    }

    /**
     * The collection property must contain the given object.
     */
    public void appendCollectionContainsObject(String property, Object value)
    {
        connect().appendCollectionContains(property, value);
    }

    /**
     * Joins the elements of the collection property under the variable name, so that later
     * criteria can test "variableName.property".
     */
    public void appendContains(String property, Class elementClass, String variableName)
    {
        connect().appendCollectionContainsVariable(property, elementClass, variableName);
    }
}
