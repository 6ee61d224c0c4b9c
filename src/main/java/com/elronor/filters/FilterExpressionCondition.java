/*
 * Edits a flat list of comparison sub-conditions joined by a single logical operator, and converts
 * between that list and an Expression tree. One constructor builds the list from an existing tree;
 * the other starts it with one comparison. Every addition rewrites the join type of all
 * sub-conditions to that of the newest one, so the list always shares one type. buildExpression
 * turns the list back into a tree, taking the operator from the first sub-condition rather than
 * from the conditionType field.
 */
package com.elronor.filters;

import com.elronor.alerts.sources.criteria.CompareOperator;
import com.elronor.alerts.sources.criteria.CompareOperatorType;
import com.elronor.alerts.sources.criteria.Expression;
import com.elronor.alerts.sources.criteria.LogicalOperator;
import com.elronor.alerts.sources.criteria.LogicalOperatorType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class FilterExpressionCondition
{
    private FilterConditionType conditionType = FilterConditionType.AND;
    private ArrayList<FilterExpressionSubCondition> subConditions = new ArrayList<FilterExpressionSubCondition>();


    public FilterExpressionCondition( String dataType,
                                      String value,
                                      FilterConditionType conditionType,
                                      CompareOperatorType opType )
    {
        // The field and the first sub-condition take the same type here, so they agree at the
        // start.
        this.conditionType = conditionType;
        addSubCondition(dataType, value, conditionType, opType);
    }

    public FilterExpressionCondition( Expression expression,
                                      LogicalOperatorType opType )
    {
        // conditionType comes from the opType argument, while sub-conditions built from a
        // LogicalOperator take that operator's own type, so the two can differ.
        conditionType = FilterConditionType.fromLogicalOperatorType(opType);
        if ( expression instanceof CompareOperator )
        {
            initSubCondition((CompareOperator) expression, opType);
        }
        else if ( expression instanceof LogicalOperator )
        {
            LogicalOperator logOp = (LogicalOperator)expression;
            // Each operand is handled as a CompareOperator, so only one level of the tree is read
            // into sub-conditions; expressions of any other kind leave the list empty.
            @SuppressWarnings("unchecked")
            List<CompareOperator> operands = logOp.getOperands();
            if( operands.size() > 0 )
            {
                for( int i = 0; i < operands.size(); i++ )
                {
                    initSubCondition(operands.get(i), logOp.getType());
                }
            }
        }
    }

    private void initSubCondition( CompareOperator op, LogicalOperatorType opType )
    {
        addSubCondition(new FilterExpressionSubCondition(op, opType));
    }

    public Expression buildExpression()
    {
        // A single comparison is returned bare instead of being wrapped in a one-operand
        // LogicalOperator.
        if ( subConditions.size() == 1 )
        {
            return subConditions.get(0).buildExpression();
        }

        // With an empty list this yields an And operator with no operands.
        LogicalOperator expression = new LogicalOperator(getLogicalOperatorType());
        for( FilterExpressionSubCondition condition : subConditions )
        {
            expression.addOperand(condition.buildExpression());
        }
        return expression;
    }

    public int getSubConditionCount()
    {
        return subConditions.size();
    }

    public Collection<FilterExpressionSubCondition> getSubConditions()
    {
        // Returns the live list, so changes made through it skip the type unification done in
        // addSubCondition.
        return subConditions;
    }

    public FilterConditionType getConditionType()
    {
        return conditionType;
    }

    private LogicalOperatorType getLogicalOperatorType()
    {
        // Reads the type from the first sub-condition only; this is enough because addSubCondition
        // keeps every entry on the same type.
        return subConditions.size() > 0 ?
            (subConditions.get(0).getConditionType().equals(FilterConditionType.AND) ?
             LogicalOperatorType.And :
             LogicalOperatorType.Or ) :
             LogicalOperatorType.And;
    }

    public void setConditionType(FilterConditionType conditionType)
    {
        this.conditionType = conditionType;
    }

    public void addSubCondition( FilterExpressionSubCondition condition )
    {
        subConditions.add(condition);
        // The newest sub-condition's type wins: adding an AND entry and then an OR entry leaves
        // both set to OR.
        unifySubConditions(condition.getConditionType());
    }

    private void unifySubConditions(FilterConditionType subCondType)
    {
        Iterator<FilterExpressionSubCondition> it = subConditions.iterator();
        while ( it.hasNext() )
        {
            FilterExpressionSubCondition subCond = it.next();
            subCond.setConditionType(subCondType);
        }
    }   

    public void addSubCondition( String dataType,
                                 String value,
                                 FilterConditionType conditionType,
                                 CompareOperatorType opType )
    {
        addSubCondition(new FilterExpressionSubCondition(dataType, value, conditionType, opType));
    }

    public void removeSubCondition(int index)
    {
        // Removing an entry does not re-unify the remaining ones, which already share one type.
        subConditions.remove(index);
    }

    public FilterExpressionSubCondition getSubCondition( int index )
    {
        return subConditions.get(index);
    }


}
