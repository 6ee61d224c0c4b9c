/*
 * Holds one comparison of a filter: a data type name compared against a value with an operator,
 * plus the condition type linking it to the others. It can be built from plain fields or from an
 * existing CompareOperator, and buildExpression turns it back into a CompareOperator of the same
 * shape.
 */
package com.elronor.filters;

import com.elronor.alerts.sources.criteria.CompareOperator;
import com.elronor.alerts.sources.criteria.CompareOperatorType;
import com.elronor.alerts.sources.criteria.Expression;
import com.elronor.alerts.sources.criteria.LogicalOperatorType;
import com.elronor.alerts.sources.criteria.SourceDataOperand;
import com.elronor.alerts.sources.criteria.ValueOperand;

public class FilterExpressionSubCondition {

    /**
     * Both constructors overwrite this AND default.
     */
    private FilterConditionType conditionType = FilterConditionType.AND;
    private String dataType;
    private String value;
    private CompareOperatorType operatorType;

    public FilterExpressionSubCondition(String dataType,
                                        String value,
                                        FilterConditionType type,
                                        CompareOperatorType operType) {

        this.conditionType = type;
        this.operatorType = operType;
        setTypeAndValue(dataType, value);
    }

    /**
     * Expects a SourceDataOperand on the left and a ValueOperand on the right, both holding
     * strings; any other shape throws ClassCastException.
     */
    public FilterExpressionSubCondition(CompareOperator operator, LogicalOperatorType type){
        this.conditionType = FilterConditionType.fromLogicalOperatorType(type);
        this.operatorType = operator.getType();

        SourceDataOperand dataOperand = (SourceDataOperand)operator.getLeftOperand();
        ValueOperand valueOperand = (ValueOperand)operator.getRightOperand();

        setTypeAndValue((String)dataOperand.getValue(), (String)valueOperand.getValue());
    }

    public Expression buildExpression() {
        return createCompareOperator();
    }

    public FilterConditionType getConditionType()
    { return conditionType; }

    public void setConditionType(FilterConditionType type)
    { conditionType = type; }

    public String getDataType()
    { return dataType; }

    public String getValue()
    { return value; }

    public CompareOperatorType getOperatorType() { return operatorType; }

    public void setOperatorType(CompareOperatorType operType)
    { operatorType = operType; }

    public void setTypeAndValue(String dataType, String value) {
        this.dataType = dataType;
        this.value = value;
    }

    /**
     * Builds a new operator on each call, with the data type on the left and the value on the
     * right, the layout the second constructor reads.
     */
    private CompareOperator createCompareOperator() {
        return new CompareOperator(operatorType,
                                   new SourceDataOperand(dataType),
                                   new ValueOperand(value));
    }
}
