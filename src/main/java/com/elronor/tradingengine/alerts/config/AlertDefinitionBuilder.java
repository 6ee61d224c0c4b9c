/*
 * Turns the AlertDefinitions section of a dom4j configuration document into AlertDefinition
 * objects. Each AlertDefinition element goes through buildAlertDefinition, which gets a
 * MessageSource from its Events element and enabled actions from its Actions element. Every source
 * is given an IsCachedExpression, so firing is throttled by the interval manager. A definition is
 * dropped, and not returned, when it has no Events element or no enabled action. Only Email and
 * Database actions and text or xml formats are built; anything else is logged and skipped.
 */
package com.elronor.tradingengine.alerts.config;

import com.dalrolia.util.StringUtil;
import com.elronor.alerts.AlertDefinition;
import com.elronor.alerts.Trigger;
import com.elronor.alerts.TriggerSourceDefinition;
import com.elronor.alerts.actions.AbstractAlertAction;
import com.elronor.alerts.actions.DBAction;
import com.elronor.alerts.actions.formatters.AlertFormatter;
import com.elronor.alerts.actions.formatters.TextFormatter;
import com.elronor.alerts.actions.formatters.XmlFormatter;
import com.elronor.alerts.sources.EventSource;
import com.elronor.collaboration.alerts.MessageSource;
import com.elronor.events2.event.EventType;
import com.elronor.tradingengine.alerts.actions.CommunityEmailAction;
import com.elronor.tradingengine.alerts.caching.IsCachedExpression;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;

public class AlertDefinitionBuilder {
    private static Logger logger = Logger.getLogger(AlertDefinitionBuilder.class.getName());

    public static final String ALERT_TYPE = "TE_Alert";

    private Document document;

    public AlertDefinitionBuilder(Document aDocument) {
         document = aDocument;
    }

    /**
     * Leaves document null, so getAlertDefinitionsElement and buildAlertDefinitions cannot be used
     * on an instance built this way. The per-element builders still work.
     */
    AlertDefinitionBuilder() {
    }

    /**
     * Returns only the definitions that survived building; nulls from skipped definitions are
     * filtered out here.
     */
    public List buildAlertDefinitions() throws AlertConfigurationException {
        List alertDefinitionElements = getAlertDefinitionsElement().elements("AlertDefinition");
        List<AlertDefinition> alertDefinitions = new LinkedList<AlertDefinition>();
        for (Object alertDefinitionElement : alertDefinitionElements) {
            AlertDefinition alertDefinition = buildAlertDefinition((Element) alertDefinitionElement);
            if (alertDefinition != null) {
                alertDefinitions.add(alertDefinition);
            }
        }
        return alertDefinitions;
    }

    AlertDefinition buildAlertDefinition(Element alertDefinitionElem) {
        String alertDefinitionName = alertDefinitionElem.attributeValue("name");
        AlertDefinition alert = new AlertDefinition(alertDefinitionName, ALERT_TYPE);
        if (logger.isDebugEnabled()) {
            logger.debug("Building alert definition (" + alertDefinitionName + ")");
        }
        TriggerSourceDefinition triggerSource = buildTriggerSourceDefinition(alertDefinitionElem);
        if (triggerSource == null) {
            return null;
        }
        // Fails when no action was enabled or none was built; the whole definition is then
        // discarded.
        if (triggerSource.getAlertActions().size() == 0) {
            logger.info("AlertDefinition " + alertDefinitionName + " has no enabled actions, ignored.");
            return null;
        }
        alert.setInitialTrigger(new Trigger(triggerSource));
        return alert;
    }

    TriggerSourceDefinition buildTriggerSourceDefinition(Element alertDefinitionElem) {
        EventSource source = buildEventSource(alertDefinitionElem.element("Events"));
        if (source == null) {
            return null;
        }
        // Replaces whatever criteria the source had, so every event of these types passes through
        // the per-fingerprint throttle.
        source.setCriteria(new IsCachedExpression());
        List actions = buildActions(alertDefinitionElem.element("Actions"));
        TriggerSourceDefinition triggerSource = new TriggerSourceDefinition(source);
        for (Object actionObject : actions) {
            AbstractAlertAction action = (AbstractAlertAction) actionObject;
            // buildActions already drops disabled actions, so this check only repeats that filter.
            if (action.isEnabled()) {
                triggerSource.addAlertAction(action);
            }
        }
        return triggerSource;
    }

    /**
     * Only OrFilter children are read, and the match ignores case. Each EventType child adds a
     * type to the source. An Events element with no usable types still returns a source with no
     * types, so the definition is kept.
     */
    EventSource buildEventSource(Element eventsElement) {
        if (eventsElement == null) {
            logger.warn("No events defined.  Alerts will not be generated.");
            return null;
        }
        List filterElements = eventsElement.elements();
        EventSource source = new MessageSource();
        for (Object filterElement : filterElements) {
            Element currentFilterElement = (Element) filterElement;
            if (!currentFilterElement.getName().equalsIgnoreCase("OrFilter")) {
                logger.warn("Event filter of type (" + currentFilterElement.getName() + ") is not supported.");
                continue;
            }
            List eventElements = currentFilterElement.elements("EventType");
            for (Object eventElement : eventElements) {
                String typeName = ((Element) eventElement).attributeValue("type");
                EventType eventType = EventType.getTypeFromString(typeName);
                if (eventType != null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Adding event type (" + typeName + ") to event source.");
                    }
                    source.addEventType(eventType);
                } else {
                    logger.warn("Event type (" + typeName + ") not found.  Event will not be handled.");
                }
            }
        }
        return source;
    }

    List buildActions(Element actionsElement) {
        List<AbstractAlertAction> actions = new LinkedList<AbstractAlertAction>();
        // Expects a non-null Actions element; only its Action children are read.
        List actionElements = actionsElement.elements("Action");
        for (Object actionElement : actionElements) {
            AbstractAlertAction action = buildAction((Element) actionElement);
            if (action != null && action.isEnabled()) {
                actions.add(action);
            }
        }
        return actions;
    }

    /**
     * Returns null for an unknown type, or for an Email action whose format is unsupported. The
     * type attribute must be present, because it is compared by calling equalsIgnoreCase on it.
     */
    AbstractAlertAction buildAction(Element actionElement) {
        AbstractAlertAction action = null;
        String actionType = actionElement.attributeValue("type");
        if (actionType.equalsIgnoreCase("Email")) {
            List parameterElements = actionElement.elements("Parameter");
            HashMap<String, String> parameters = new HashMap<String, String>();
            for (Object parameterElement : parameterElements) {
                Element current = (Element) parameterElement;
                // A Parameter name that repeats keeps the last value; only the Address entry is
                // used, and it is null if absent.
                parameters.put(current.attributeValue("name"), current.attributeValue("value"));
            }
            AlertFormatter formatter = buildFormatter(actionElement.element("Format"));
            if (formatter != null) {
                action = new CommunityEmailAction(parameters.get("Address"), formatter);
                String enabled = actionElement.attributeValue("enabled");
                // A missing or blank enabled attribute means enabled. Otherwise Boolean.valueOf is
                // true only for "true" in any case, so "yes" disables the action.
                if (StringUtil.isNullEmptyOrBlank(enabled)) {
                    enabled = "true";
                }
                action.enable(Boolean.valueOf(enabled));
            }
        } else if (actionType.equalsIgnoreCase("Database")) {
            action = new DBAction();
            // Only an explicit "false", in any case, disables the Database action; any other value
            // leaves it as constructed.
            if ("false".equalsIgnoreCase(actionElement.attributeValue("enabled"))) {
                action.enable(false);
            }
        } else {
            logger.warn("Action type (" + actionType + ") not supported.  Ignoring action");
        }
        return action;
    }

    AlertFormatter buildFormatter(Element formatElement) {
        AlertFormatter formatter = null;
        // The Format element and its type attribute must both be present, because both are
        // dereferenced here.
        String type = formatElement.attributeValue("type");
        if (type.equalsIgnoreCase("text")) {
            formatter = new TextFormatter(buildTextFormatMessage(formatElement));
        } else if (type.equalsIgnoreCase("xml")) {
            formatter = new XmlFormatter();
        } else {
            logger.warn("Formatter type (" + type + ") not supported. Ignoring action.");
        }
        return formatter;
    }

    /**
     * Builds one line per Field: the label, a space, then either the literal value or a "{1,ref}"
     * placeholder. For example, label "From:" with ref "Message.SenderRoutingId" gives "From:
     * {1,Message.SenderRoutingId}\n". A missing label appends the text "null".
     */
    String buildTextFormatMessage(Element formatElement) {
        StringBuilder format = new StringBuilder(); 
        List fieldElements = formatElement.elements("Field");
        for (Object fieldObject : fieldElements) {
            Element fieldElement = (Element) fieldObject;
            format.append(fieldElement.attributeValue("label"));
            format.append(' ');
            Attribute valueAttribute = fieldElement.attribute("value");
            if (valueAttribute != null) {
                format.append(valueAttribute.getValue());
                format.append("\n");
            } else {
                format.append("{1,");
                format.append(fieldElement.attributeValue("ref"));
                format.append("}\n");
            }
        }
        return format.toString();
    }
    
    Element getAlertDefinitionsElement() {
        return document.getRootElement().element("AlertDefinitions");
    }
}
