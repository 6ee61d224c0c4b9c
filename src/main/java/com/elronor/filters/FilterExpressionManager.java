/*
 * Loads stored filter expressions through the current entity manager, and converts them to and
 * from a dom4j XML tree. Export walks a TransientFilterExpression view of the stored expression.
 * It nests one element per condition, and each condition element holds one element per
 * sub-condition with its type, operator, data type and value attributes. Import reads the same
 * layout back into a transient view, then calls prepareForStore to build the expression tree on a
 * new FilterExpression. Persistence failures are logged and rethrown wrapped in
 * FilterExpressionException, while the XML methods let runtime exceptions propagate.
 */
package com.elronor.filters;

import com.dalrolia.cluster.tokenmanager.TokenManager;
import com.elronor.alerts.sources.criteria.CompareOperatorType;
import com.elronor.collaboration.profile.ProfileConstant;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.xml.Dom4jUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.dom4j.Namespace;

public class FilterExpressionManager {

    private static final Logger logger =
        Logger.getLogger("com.elronor.filters.FilterExpressionManager");

    private static FilterExpressionManager theInstance = null;

    public static FilterExpressionManager getInstance() {
        try {
            // cluster-wide token guards the lazy creation
            TokenManager.getInstance().getToken("CreatingFilterExpressionManager");
            // The null check runs while the token is held, and the finally block returns the token
            // even when construction throws.
            if (theInstance == null) {
                theInstance = new FilterExpressionManager();
            }
        }
        finally {
            TokenManager.getInstance().returnToken("CreatingFilterExpressionManager");

        }
        return theInstance;
    }

    private FilterExpressionManager() {
    }

    /**
     * Queries all FilterExpression entities in the current persistence context; any failure is
     * logged and rethrown with the cause's text appended to the message.
     */
    public Collection<FilterExpression> getFilters()
        throws FilterExpressionException
    {
        try {
            EntityManager em = getEntityManager();

            LegacyQuery<FilterExpression> getAllExpressions =
                PersistenceUtil.createLegacyQuery(em, FilterExpression.class);

            return getAllExpressions.execute();
        }
        catch(Exception e) {
            String msg = "FilterExpressionManager: Error getting collection of FilterExpressions";
            logger.error(msg,e);
            throw new FilterExpressionException(msg + "; " + e.toString(),e);
        }
    }

    /**
     * A null id returns null before persistence is touched. A non-numeric id such as "abc" makes
     * Long.valueOf throw NumberFormatException, which is wrapped like any lookup failure. An id
     * with no matching row yields null from find.
     */
    public FilterExpression getFilterExpression(String filterId)
        throws FilterExpressionException
    {
        try {
            if (filterId == null) {
                return null;
            }

            EntityManager em = getEntityManager();

            return em.find(FilterExpression.class, Long.valueOf(filterId));
        }
        catch (Exception e) {
            String msg = "FilterExpressionManager: Error getting FilterExpression with id = " +
                filterId;
            logger.error(msg,e);
            throw new FilterExpressionException(msg + "; " + e.toString(),e);
        }
    }

    private EntityManager getEntityManager() {
        return PersistenceUtil.currentEntityManager();
    }

    /**
     * The conditions come from the stored expression tree, so element order follows the operand
     * order of its root operator; an expression with no stored tree exports an empty element.
     */
    public Element exportFilterExpression(FilterExpression filterExpression,
                                          Namespace ns) {

        Element filterExpressionElement = Dom4jUtil.createElement(
            ProfileConstant.FILTER_EXPRESSION_ELEMENT, ns);

        TransientFilterExpression transientExpression =
            new TransientFilterExpression(filterExpression);

        List<Element> conditionElementList = exportCondition(transientExpression, ns);

        for(Element e : conditionElementList) {
            filterExpressionElement.add(e);
        }

        return filterExpressionElement;
    }

    /**
     * Produces one condition element per condition in list order, each carrying the condition's
     * type and its sub-condition elements.
     */
    private List<Element> exportCondition(TransientFilterExpression transientExpression,
                                          Namespace ns) {

        Collection<FilterExpressionCondition> conditions = transientExpression.getConditions();

        List<Element> conditionElementList = new ArrayList<Element>(conditions.size());

        for(FilterExpressionCondition condition : conditions) {

            Element conditionElement =
                Dom4jUtil.createElement(ProfileConstant.FILTER_EXPRESSION_CONDITION_ELEMENT, ns);

            conditionElement.addAttribute(ProfileConstant.CONDITION_TYPE_ATTRIBUTE.getValue(),
                                          condition.getConditionType().toString());

            List<Element> subConditionElementList = exportSubCondition(condition, ns);

            for(Element e : subConditionElementList) {
                conditionElement.add(e);
            }
            conditionElementList.add(conditionElement);
        }
        return conditionElementList;
    }

    /**
     * Writes each sub-condition as a childless element whose four attributes are the ones
     * importSubCondition reads back; the enums are written with toString, so the round trip needs
     * that text to be accepted by valueOf and getCompareOperatorTypeForString.
     */
    private List<Element> exportSubCondition(FilterExpressionCondition condition,
                                             Namespace ns) {

        Collection<FilterExpressionSubCondition> subConditions = condition.getSubConditions();

        List<Element> subConditionElementList = new ArrayList<Element>(subConditions.size());

        for(FilterExpressionSubCondition subCondition : subConditions) {
            Element subConditionElement =
                Dom4jUtil.createElement(ProfileConstant.FILTER_EXPRESSION_SUB_CONDITION_ELEMENT, ns);

            subConditionElement.addAttribute(ProfileConstant.CONDITION_TYPE_ATTRIBUTE.getValue(),
                                             subCondition.getConditionType().toString());

            subConditionElement.addAttribute(ProfileConstant.OPERATOR_TYPE_ATTRIBUTE.getValue(),
                                             subCondition.getOperatorType().toString());

            subConditionElement.addAttribute(ProfileConstant.DATA_TYPE_ATTRIBUTE.getValue(),
                                             subCondition.getDataType());

            subConditionElement.addAttribute(ProfileConstant.VALUE.getValue(),
                                             subCondition.getValue());
            subConditionElementList.add(subConditionElement);
        }
        return subConditionElementList;
    }

    /**
     * Returns null when the config element has no filter expression child or that child yields no
     * conditions, for example when its condition elements have no sub-condition elements;
     * otherwise the expression tree is built on the new entity before it is returned.
     */
    public FilterExpression importFilterExpression(Element configElement, FilterExpressionUsage usage) {
        FilterExpression filterExp = new FilterExpression(usage);
        TransientFilterExpression tempExp = new TransientFilterExpression(filterExp);

        Element filterElement = configElement.element(ProfileConstant.FILTER_EXPRESSION_ELEMENT.getValue());

        if (filterElement != null) {
            importCondition(tempExp, filterElement);
        }
        if (tempExp.getConditionCount() == 0) {
            return null;
        } else {
            tempExp.prepareForStore();
            return filterExp;
        }
    }
    private void importCondition(TransientFilterExpression tempExp, Element filterElement) {

        // elements(name) returns only direct children with that name, so condition elements nested
        // deeper are skipped.
        List<Element> conditionElements =
            filterElement.elements(ProfileConstant.FILTER_EXPRESSION_CONDITION_ELEMENT.getValue());

        for(Element conditionElement : conditionElements) {
            String conditionType =
                conditionElement.attributeValue(ProfileConstant.CONDITION_TYPE_ATTRIBUTE.getValue());
            // The condition element's type is passed down because the first sub-condition, not the
            // condition element, creates the condition.
            importSubCondition(tempExp, conditionType, conditionElement);
        }

    }

    /**
     * The first sub-condition element creates a new condition typed by the enclosing condition
     * element, and its own condition-type attribute is ignored; later ones join that condition
     * with their own type. A missing or unknown type makes FilterConditionType.valueOf throw,
     * uncaught up through importFilterExpression.
     */
    private void importSubCondition(TransientFilterExpression tempExp, String conditionType,
                                    Element conditionElement){
        String operatorType;
        String subConditionType;
        String dataType;
        String value;

        List<Element>subConditionElements =
            conditionElement.elements(ProfileConstant.FILTER_EXPRESSION_SUB_CONDITION_ELEMENT.getValue());

        boolean first = true;

        for(Element subConditionElement : subConditionElements) {
            operatorType =
                subConditionElement.attributeValue(ProfileConstant.OPERATOR_TYPE_ATTRIBUTE.getValue());
            subConditionType =
                subConditionElement.attributeValue(ProfileConstant.CONDITION_TYPE_ATTRIBUTE.getValue());
            dataType =
                subConditionElement.attributeValue(ProfileConstant.DATA_TYPE_ATTRIBUTE.getValue());
            value =
                subConditionElement.attributeValue(ProfileConstant.VALUE.getValue());

            // Adding a condition retypes every earlier one to its type, so condition elements
            // typed AND then OR both end up OR.
            if(first) {
                //the first sub condition starts a new condition
                tempExp.addCondition(dataType,
                                value,
                                FilterConditionType.valueOf(conditionType),
                                CompareOperatorType.getCompareOperatorTypeForString(operatorType));
                first = false;
            } else {
                FilterExpressionCondition condition;
                //the following ones are attached to the last added condition
                int idx = tempExp.getConditionCount() - 1;
                // count - 1 is the condition created on this element's first pass, since that pass
                // always runs before any later one.
                condition = tempExp.getCondition(idx);

                condition.addSubCondition(dataType,
                                          value,
                                          FilterConditionType.valueOf(subConditionType),
                                          CompareOperatorType
                                              .getCompareOperatorTypeForString(operatorType));
            }
        }
    }
}
