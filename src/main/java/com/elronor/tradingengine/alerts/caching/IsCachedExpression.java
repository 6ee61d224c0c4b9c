/*
 * Acts as a criteria expression that lets an event through only when AlertIntervalManager accepts
 * its fingerprint. Repeats of the same alert are therefore held back for the configured interval.
 * The fingerprint joins eight named values taken from the first source data entry. Only the
 * one-list evaluate is supported, and neither getValue form yields a value.
 */
package com.elronor.tradingengine.alerts.caching;

import com.dalrolia.util.StringUtil;
import com.elronor.alerts.DataElement;
import com.elronor.alerts.DataType;
import com.elronor.alerts.SourceData;
import com.elronor.alerts.sources.criteria.Expression;

import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.log4j.Logger;

@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class IsCachedExpression extends Expression {
    private static final Logger logger = Logger.getLogger(IsCachedExpression.class.getName());

    @Override
    public Object getValue(List sourceData) {
        return null;
    }

    @Override
    public Object getValue(List leftSourceData, List rightSourceData) {
        return null;
    }

    /**
     * Reads only the first list entry, so an empty list fails on get(0). canFire records the fire
     * time whenever it returns true, so evaluating the same event twice rejects the second call.
     */
    @Override
    public boolean evaluate(List sourceData) {
        SourceData data = (SourceData) sourceData.get(0);
        return (AlertIntervalManager.getInstance().canFire(buildFingerPrint(data)));
    }

    @Override
    public boolean evaluate(List leftSourceData, List rightSourceData) {
        throw new RuntimeException("Method is not supported.");
    }

    /**
     * Values are joined with no separator, and missing or empty fields are skipped. For example,
     * "ab" then "c" and "a" then "bc" both give "abc", and an event with none of these fields
     * gives an empty fingerprint that all such events share.
     */
    String buildFingerPrint(SourceData data) {
        StringBuffer fingerprintBuf = new StringBuffer();
        appendFingerPrint(data.getData("AlertDefinition.Name"), fingerprintBuf);
        appendFingerPrint(data.getData("Event.EventType"), fingerprintBuf);
        appendFingerPrint(data.getData("Event.EventLevel"), fingerprintBuf);
        appendFingerPrint(data.getData("Event.ExtendedEventContent"), fingerprintBuf);
        appendFingerPrint(data.getData("Message.SenderRoutingId"), fingerprintBuf);
        appendFingerPrint(data.getData("Message.ReceiverRoutingId"), fingerprintBuf);
        appendFingerPrint(data.getData("Message.BusinessProtocolType"), fingerprintBuf);
        appendFingerPrint(data.getData("Message.BusinessProtocolVersion"), fingerprintBuf);
        return fingerprintBuf.toString();
    }

    /**
     * A null element, or a value whose string form is null or empty, adds nothing to the buffer.
     */
    private void appendFingerPrint(DataElement element, StringBuffer fingerprintBuf) {
        if (element == null) return;
        String dataValue = DataType.toString(element.getValue());
        if (StringUtil.isNullOrEmpty(dataValue))
            return;

        if (logger.isDebugEnabled())
            logger.debug("Adding fingerprint " + element.getName() + " value (" + dataValue + ").");

        fingerprintBuf.append(dataValue);
    }
}
