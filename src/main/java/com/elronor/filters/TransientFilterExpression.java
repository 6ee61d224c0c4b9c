/*
 * Gives an editable list view of the expression tree stored on a FilterExpression. The constructor
 * flattens the stored root into conditions, and callers then add, remove or read conditions. The
 * entity's expression is replaced only when prepareForStore rebuilds a tree from the list.
 * FilterExpressionManager uses it both to export a stored expression and to build one on import.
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

public class TransientFilterExpression {

    private FilterExpression filterExpression;

    private ArrayList<FilterExpressionCondition> conditions =
        new ArrayList<FilterExpressionCondition>();


    public TransientFilterExpression(FilterExpression filterExpression) {
        this.filterExpression = filterExpression;

        initialize();
    }


    public void addCondition(String dataType, String value,
                             FilterConditionType conditionType,
                             CompareOperatorType operatorType) {

        addCondition(new FilterExpressionCondition(dataType, value,
                                                   conditionType, operatorType));
    }

    /**
     * Every condition is retyped to the new one's type, so a single logical operator fits the
     * whole list when it is stored.
     */
    public void addCondition(FilterExpressionCondition newCondition) {
        conditions.add(newCondition);
        unifyConditions(newCondition.getConditionType());
    }

    private void unifyConditions(FilterConditionType type) {
        for(FilterExpressionCondition condition : conditions) {
            condition.setConditionType(type);
        }

    }

    public void removeCondition(int pos) {
        conditions.remove(pos);
    }

    public FilterExpressionCondition getCondition(int index) {
        return conditions.get(index);
    }

    public int getConditionCount() {
        return conditions.size();
    }

    /**
     * Returns the internal list itself, so changes made through it skip the retyping done by
     * addCondition.
     */
    public Collection<FilterExpressionCondition> getConditions()
    { return conditions; }

    /**
     * Removes the old tree before attaching the new one. A single condition becomes the root
     * directly; any other count is wrapped in a LogicalOperator, so three OR conditions become one
     * Or operator with three operands and an empty list gives an empty And operator.
     */
    public void prepareForStore() {
        if(filterExpression.getExpression() != null) {
            Expression oldExpression = filterExpression.getExpression();
            oldExpression.remove();
        }

        if(conditions.size() == 1) {
            filterExpression.setExpression(conditions.get(0).buildExpression());
        }
        else {
            LogicalOperator op = new LogicalOperator(getLogicalOperatorType());
            for(FilterExpressionCondition eachCondition : conditions) {
                op.addOperand(eachCondition.buildExpression());
            }

            filterExpression.setExpression(op);
        }
    }
    /**
     * The first condition's type decides: AND gives And, any other type Or, and an empty list And.
     */
    private LogicalOperatorType getLogicalOperatorType(){
        return conditions.size() > 0 ? conditions.get(0).getConditionType().equals(FilterConditionType.AND) ?
            LogicalOperatorType.And : LogicalOperatorType.Or : LogicalOperatorType.And;
    }

    // recreate the condition list from the stored filter expression
    private void initialize() {

        Expression rootExpression = (filterExpression == null) ? null :
            filterExpression.getExpression();

        if(filterExpression == null || rootExpression == null)
            return;

        // Each operand of a logical root becomes one condition carrying the root's operator type;
        // a lone comparison becomes one And condition, and any other root kind leaves the list
        // empty.
        if(rootExpression instanceof LogicalOperator) {
            LogicalOperator op = (LogicalOperator)rootExpression;
            Iterator i = op.getOperands().iterator();
            while(i.hasNext()) {
                conditions.add(new FilterExpressionCondition((Expression)i.next(), op.getType()));
            }
        }
        else if(rootExpression instanceof CompareOperator) {

            conditions.add(new FilterExpressionCondition(rootExpression, LogicalOperatorType.And));
        }
    }
}
