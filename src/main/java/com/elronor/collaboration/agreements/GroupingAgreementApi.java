/*
 * Copies submitted form fields onto EDIFACT or X12 grouping agreements, and checks whether a
 * grouping agreement is unique within its agreement standard. configureGroupingAgreement logs the
 * incoming map, upper-cases the first character of every key, then dispatches on the agreement's
 * standard to a chain of per-field setters. Every setter except the EDIFACT reference number one
 * goes through determineFunctionalGroupValues, which returns a one-entry map pairing a "use" flag
 * with a string value. The uniqueness checks branch on direction. Inbound agreements compare
 * grouping id hash codes; outbound ones compare functional group ids, and for X12 also the
 * identifier code and, for "FA" groups, the messaging ids. Apart from the static logger and the
 * shared instance, the class holds no state.
 */
package com.elronor.collaboration.agreements;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.messagingids.MessagingId;
import com.elronor.collaboration.messagingids.MessagingIdExtension;
import com.elronor.collaboration.messagingids.X12MessagingId;
import com.elronor.collaboration.profile.ProfileConstant;
import com.elronor.persistence.util.PersistenceUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import javax.persistence.EntityManager;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class GroupingAgreementApi {

    /**
     * Functional group id that marks acknowledgement groups. isDuplicate compares it ignoring
     * case, so "fa" also selects the acknowledgement rules.
     */
    public static final String ACK_FUNCTIONAL_GROUP_ID = "FA";
    private static final Logger logger = Logger.getLogger(GroupingAgreementApi.class);
    /**
     * Shared instance handed out by getInstance; it stays null until the first call.
     */
    private static GroupingAgreementApi instance;

    /**
     * The first call constructs the instance and every later call returns that same object.
     */
    public static GroupingAgreementApi getInstance() {
        if (instance == null) {
            instance = new GroupingAgreementApi();
        }
        return instance;
    }

    /**
     * Looks up the entity by primary key through the entity manager that PersistenceUtil reports
     * as current; JPA find yields null when no row has that oid.
     */
    public GroupingAgreement getGroupingAgreementByOid (long oid) {
        EntityManager entityManager = PersistenceUtil.currentEntityManager();
        return entityManager.find(GroupingAgreement.class, oid);
    }

    /**
     * The agreement's standard and type must already be set, because dispatch and every outbound
     * rule below read them. A standard other than "EDIFACT" or "X12" leaves the agreement
     * untouched, and a null standard throws NullPointerException at the equals call.
     */
    public void configureGroupingAgreement(Map<String, Object> fieldsPossiblyFromTheUi, GroupingAgreement groupingAgreement) {

        if (logger.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder()
            .append("map of objects used to create/modify an agreement:");
            // Keys are matched to the password constant ignoring case because the map still holds
            // the raw, uncapitalized keys at this point.
            for (Entry<String, Object> entry : fieldsPossiblyFromTheUi.entrySet()) {
                // the app password is not written to the log
                Object loggedValue = StringUtils.equalsIgnoreCase(entry.getKey(),
                        String.valueOf(ProfileConstant.GROUPING_AGREEMENT_EDIFACT_APP_PASSWORD.getValue()))
                        ? "****" : entry.getValue();
                // Each entry goes on its own tab-indented line, so the debug message lists the map
                // one field per line.
                sb.append("\r\n").append("\t").append(entry.getKey()).append(" => ").append(loggedValue);
            }

            logger.debug(sb.toString());
        }

        // All later lookups use the capitalized copy, so a key such as "useFoo" is read as
        // "UseFoo".
        Map<String, Object> capitalizedFields = makeFirstCharCapital(fieldsPossiblyFromTheUi);

        // The casts rely on the standard string matching the runtime subclass; a mismatch throws
        // ClassCastException.
        if (groupingAgreement.getStandard().equals("EDIFACT")) {
            configureEdifactGroupingAgreement(capitalizedFields,  (EdifactGroupingAgreement) groupingAgreement);
        } else if (groupingAgreement.getStandard().equals("X12")) {
            configureX12GroupingAgreement(capitalizedFields,  (X12GroupingAgreement) groupingAgreement);
        }
    }

    /**
     * Builds a new map and leaves the caller's map unchanged. An empty key makes substring(0, 1)
     * throw StringIndexOutOfBoundsException. Keys that differ only in the case of their first
     * letter, such as "name" and "Name", collapse to "Name", and the one iterated last wins.
     */
    private Map<String, Object> makeFirstCharCapital(Map<String, Object> fields) {
        Map<String, Object> capitalizedFields = new HashMap<String, Object>();

        for (Map.Entry<String, Object> entrySet : fields.entrySet()) {
            String firstChar  = entrySet.getKey().substring(0, 1);
            String theRest = entrySet.getKey().substring(1);
            capitalizedFields.put(firstChar.toUpperCase() + theRest, entrySet.getValue());
        }

        return capitalizedFields;
    }

    /**
     * Each setter reads and writes only its own flag/value pair, so their order does not change
     * the result.
     */
    private void configureEdifactGroupingAgreement(Map<String, Object> fields, EdifactGroupingAgreement edifactGroupingAgreement) {
        setFunctionalGroupId(fields, edifactGroupingAgreement);
        setAppSenderId(fields, edifactGroupingAgreement);
        setSenderIdCodeQualifier(fields, edifactGroupingAgreement);
        setAppRecipientId(fields, edifactGroupingAgreement);
        setRecipientIdCodeQualifier(fields, edifactGroupingAgreement);
        setReferenceNumber(fields, edifactGroupingAgreement);
        setAppPassword(fields, edifactGroupingAgreement);
    }

    /**
     * determineFunctionalGroupValues always returns exactly one entry, so iterator().next() is
     * safe to call; its key becomes the use flag and its value becomes the text. The flag constant
     * is shared with the X12 overload, while the value constant is EDIFACT-specific.
     */
    private void setFunctionalGroupId(Map<String, Object> fields, EdifactGroupingAgreement edifactGA) {
        Entry<Boolean, String> entrySet = determineFunctionalGroupValues(fields,
                ProfileConstant.GROUPING_AGREEMENT_USE_FUNC_GROUP_ID,
                ProfileConstant.GROUPING_AGREEMENT_EDIFACT_FUNC_GROUP_ID,
                edifactGA).entrySet().iterator().next();

        edifactGA.setUseFunctionalGroupId(entrySet.getKey());
        edifactGA.setFunctionalGroupId(entrySet.getValue());
    }

    /**
     * Same flag/value pattern, applied to the application sender id.
     */
    private void setAppSenderId(Map<String, Object> fields, EdifactGroupingAgreement edifactGA) {
        Entry<Boolean, String> entrySet = determineFunctionalGroupValues(fields,
                ProfileConstant.GROUPING_AGREEMENT_USE_APP_SENDERS_ID,
                ProfileConstant.GROUPING_AGREEMENT_EDIFACT_APP_SENDER_ID,
                edifactGA).entrySet().iterator().next();

        edifactGA.setUseAppSendersId(entrySet.getKey());
        edifactGA.setAppSendersId(entrySet.getValue());
    }

    private void setSenderIdCodeQualifier(Map<String, Object> fields, EdifactGroupingAgreement edifactGA) {
        Entry<Boolean, String> entrySet = determineFunctionalGroupValues(fields,
                ProfileConstant.GROUPING_AGREEMENT_USE_SENDER_ID_CODE_QUAL,
                ProfileConstant.GROUPING_AGREEMENT_EDIFACT_SENDER_ID_CODE_QUAL,
                edifactGA).entrySet().iterator().next();

        edifactGA.setUseSenderIdCodeQualifier(entrySet.getKey());
        edifactGA.setSenderIdCodeQualifier(entrySet.getValue());
    }

    /**
     * Same flag/value pattern, applied to the application recipient id.
     */
    private void setAppRecipientId(Map<String, Object> fields, EdifactGroupingAgreement edifactGA) {
        Entry<Boolean, String> entrySet = determineFunctionalGroupValues(fields,
                ProfileConstant.GROUPING_AGREEMENT_USE_APP_RECIPIENT_ID,
                ProfileConstant.GROUPING_AGREEMENT_EDIFACT_APP_RECIPIENT_ID,
                edifactGA).entrySet().iterator().next();

        edifactGA.setUseAppRecipientId(entrySet.getKey());
        edifactGA.setAppRecipientId(entrySet.getValue());
    }

    private void setRecipientIdCodeQualifier(Map<String, Object> fields, EdifactGroupingAgreement edifactGA) {
        Entry<Boolean, String> entrySet = determineFunctionalGroupValues(fields,
                ProfileConstant.GROUPING_AGREEMENT_USE_RECIPIENT_ID_CODE_QUAL,
                ProfileConstant.GROUPING_AGREEMENT_EDIFACT_RECIPIENT_ID_CODE_QUAL,
                edifactGA).entrySet().iterator().next();

        edifactGA.setUseRecipientIdCodeQualifier(entrySet.getKey());
        edifactGA.setRecipientIdCodeQualifier(entrySet.getValue());
    }

    /**
     * The reference number has no use flag. For inbound agreements the stored value is left as it
     * was. A missing key stores null, and a non-String value throws ClassCastException.
     */
    private void setReferenceNumber(Map<String, Object> fields, EdifactGroupingAgreement edifactGA) {
        //only set reference number if it's outbound
        if ("Outbound".equals(edifactGA.getType())) {
            edifactGA.setReferenceNumber((String) fields.get(ProfileConstant.GROUPING_AGREEMENT_EDIFACT_REF_NUMB.getValue()));
        }
    }

    /**
     * The password passes through the shared helper, which masks it in its own debug line.
     */
    private void setAppPassword (Map<String, Object> fields, EdifactGroupingAgreement edifactGA) {
        Entry<Boolean, String> entrySet = determineFunctionalGroupValues(fields,
                ProfileConstant.GROUPING_AGREEMENT_USE_APP_PASSWORD,
                ProfileConstant.GROUPING_AGREEMENT_EDIFACT_APP_PASSWORD,
                edifactGA).entrySet().iterator().next();

        edifactGA.setUseAppPassword(entrySet.getKey());
        edifactGA.setAppPassword(entrySet.getValue());
    }

    /**
     * The time format and control number are written only for outbound agreements; inbound ones
     * keep whatever values they already had.
     */
    private void configureX12GroupingAgreement(Map<String, Object> fields, X12GroupingAgreement x12GroupingAgreement) {
        setFunctionalGroupId(fields, x12GroupingAgreement);
        setIdentifierCode(fields, x12GroupingAgreement);
        setAppSenderCode(fields, x12GroupingAgreement);
        setAppReceiverCode(fields, x12GroupingAgreement);
        setResponsibleAgencyCode(fields, x12GroupingAgreement);

        // Type comparison is case-sensitive, so only exactly "Outbound" gets these two fields.
        if ("Outbound".equals(x12GroupingAgreement.getType())) {
            setGroupTimeFormat(fields, x12GroupingAgreement);
            setGroupControlNumber(fields, x12GroupingAgreement);
        }
    }

    /**
     * This overload is chosen by the static X12 type. It stores the functional group id that
     * isDuplicate later tests against "FA".
     */
    private void setFunctionalGroupId(Map<String, Object> fields, X12GroupingAgreement x12GA) {
        Entry<Boolean, String> entrySet = determineFunctionalGroupValues(fields,
                ProfileConstant.GROUPING_AGREEMENT_USE_FUNC_GROUP_ID,
                ProfileConstant.GROUPING_AGREEMENT_X12_FUNC_GROUP_ID,
                x12GA).entrySet().iterator().next();

        x12GA.setUseFunctionalGroupId(entrySet.getKey());
        x12GA.setFunctionalGroupId(entrySet.getValue());
    }

    private void setIdentifierCode(Map<String, Object> fields, X12GroupingAgreement x12GA) {
        Entry<Boolean, String> entrySet = determineFunctionalGroupValues(fields,
                ProfileConstant.GROUPING_AGREEMENT_USE_IDENTIFIER_CODE,
                ProfileConstant.GROUPING_AGREEMENT_X12_IDENTIFIER_CODE,
                x12GA).entrySet().iterator().next();

        x12GA.setUseIdentifierCode(entrySet.getKey());
        x12GA.setIdentifierCode(entrySet.getValue());
    }

    /**
     * Reads the parent agreement by the id field. When that agreement accepts any sender, the flag
     * is forced off and the messaging id cleared whatever the form says. Otherwise, the form value
     * is taken as the name of one of the sender party's messaging ids.
     */
    private void setAppSenderCode(Map<String, Object> fields, X12GroupingAgreement x12GA) {
        Agreement agreement = AgreementsApi.getInstance().getAgreementById((String) fields.get(ProfileConstant.GROUPING_AGREEMENT_AGREEMENT_ID.getValue()));

        if (agreement.isUseAnySender()) {
            x12GA.setUseAppSenderCode(Boolean.FALSE);
            x12GA.setSenderMessagingId(null);
        } else {
            Entry<Boolean, String> entrySet = determineFunctionalGroupValues(fields,
                    ProfileConstant.GROUPING_AGREEMENT_USE_APP_SENDER_CODE,
                    ProfileConstant.GROUPING_AGREEMENT_X12_APP_SENDER_CODE,
                    x12GA).entrySet().iterator().next();

            x12GA.setUseAppSenderCode(entrySet.getKey());

            if (x12GA.isUseAppSenderCode()) {
                MessagingId msgId = MessagingIdExtension.forParty(agreement.getSenderParty())
                        .getMessagingIdByName(entrySet.getValue());
                // If the name matches nothing, or matches a non-X12 id, the previously stored
                // sender id stays in place even though the flag is now true.
                if (msgId instanceof X12MessagingId) {
                    x12GA.setSenderMessagingId((X12MessagingId) msgId);
                }
            } else {
                x12GA.setSenderMessagingId(null);
            }
        }
    }

    /**
     * Mirrors setAppSenderCode for the receiver side. It uses isUseAnyReceiver and the receiver
     * party, and looks the agreement up again by the same id field.
     */
    private void setAppReceiverCode(Map<String, Object> fields, X12GroupingAgreement x12GA) {
        Agreement agreement = AgreementsApi.getInstance().getAgreementById((String) fields.get(ProfileConstant.GROUPING_AGREEMENT_AGREEMENT_ID.getValue()));

        if (agreement.isUseAnyReceiver()) {
            x12GA.setUseAppReceiverCode(Boolean.FALSE);
            x12GA.setReceiverMessagingId(null);
        } else {
            Entry<Boolean, String> entrySet = determineFunctionalGroupValues(fields,
                    ProfileConstant.GROUPING_AGREEMENT_USE_APP_RECEIVER_CODE,
                    ProfileConstant.GROUPING_AGREEMENT_X12_APP_RECEIVER_CODE,
                    x12GA).entrySet().iterator().next();

            x12GA.setUseAppReceiverCode(entrySet.getKey());
            if (x12GA.isUseAppReceiverCode()) {
                MessagingId msgId = MessagingIdExtension.forParty(agreement.getReceiverParty())
                        .getMessagingIdByName(entrySet.getValue());
                // As on the sender side, an unmatched or non-X12 id leaves the earlier receiver
                // messaging id unchanged.
                if (msgId instanceof X12MessagingId) {
                    x12GA.setReceiverMessagingId((X12MessagingId) msgId);
                }
            } else {
                x12GA.setReceiverMessagingId(null);
            }
        }
    }

    /**
     * Same flag/value pattern, applied to the responsible agency code.
     */
    private void setResponsibleAgencyCode(Map<String, Object> fields, X12GroupingAgreement x12GA) {
        Entry<Boolean, String> entrySet = determineFunctionalGroupValues(fields,
                ProfileConstant.GROUPING_AGREEMENT_USE_RESPONSIBLE_AGENCY_CODE,
                ProfileConstant.GROUPING_AGREEMENT_X12_RESPONSIBLE_AGENCY_CODE,
                x12GA).entrySet().iterator().next();

        x12GA.setUseResponsibleAgencyCode(entrySet.getKey());
        x12GA.setResponsibleAgencyCode(entrySet.getValue());
    }

    /**
     * Called only for outbound agreements, so the helper always returns true as the flag here.
     */
    private void setGroupTimeFormat(Map<String, Object> fields, X12GroupingAgreement x12GA) {
        Entry<Boolean, String> entrySet = determineFunctionalGroupValues(fields,
                ProfileConstant.GROUPING_AGREEMENT_USE_FUNC_GROUP_TIME_FORMAT,
                ProfileConstant.GROUPING_AGREEMENT_X12_FUNC_GROUP_TIME_FORMAT,
                x12GA).entrySet().iterator().next();

        x12GA.setUseFunctionalGroupTimeFormat(entrySet.getKey());
        x12GA.setFunctionalGroupTimeFormat(entrySet.getValue());
    }

    /**
     * Also outbound-only, so the use flag is always stored as true.
     */
    private void setGroupControlNumber(Map<String, Object> fields, X12GroupingAgreement x12GA) {
        Entry<Boolean, String> entrySet = determineFunctionalGroupValues(fields,
                ProfileConstant.GROUPING_AGREEMENT_USE_GROUP_CONTROL_NUMBER,
                ProfileConstant.GROUPING_AGREEMENT_X12_GROUP_CONTROL_NUMBER,
                x12GA).entrySet().iterator().next();

        x12GA.setUseGroupControlNumber(entrySet.getKey());
        x12GA.setGroupControlNumber(entrySet.getValue());
    }

    /**
     * The flag is true when the flag field holds the String "on" or "true", or the agreement type
     * is "Outbound"; a Boolean object in the map never matches. A null, empty or whitespace-only
     * value becomes "", and any other value is kept as given. For example, an inbound agreement
     * with no flag field and value "  " yields (false, ""), while an outbound one with value "IN"
     * yields (true, "IN"). A non-String value throws ClassCastException at the cast.
     */
    private Map<Boolean, String> determineFunctionalGroupValues(Map<String, Object> fields,
            ProfileConstant isUseConstant, ProfileConstant useConstant, GroupingAgreement groupingAgreement) {
        Map<Boolean, String> returnObject = new HashMap<Boolean, String>();

        //outbound grouping agreements always use the values
        Object isUseFieldValue = fields.get(isUseConstant.getValue());
        boolean isUseValue = "on".equals(isUseFieldValue)
                || "true".equals(isUseFieldValue)
                || "Outbound".equals(groupingAgreement.getType());
        String useValue = StringUtils.isBlank((String)fields.get(useConstant.getValue())) ? "" : (String)fields.get(useConstant.getValue());
        // Exactly one put, so the map always has one entry for the callers' iterator().next().
        returnObject.put(isUseValue, useValue);

        if (logger.isDebugEnabled()) {
            // the app password is not written to the log
            String loggedValue = useConstant == ProfileConstant.GROUPING_AGREEMENT_EDIFACT_APP_PASSWORD
                    ? "****" : useValue;
            StringBuilder sb = new StringBuilder()
            .append("isUseConstant [")
            .append(isUseConstant.getValue())
            .append("] is: [")
            .append(isUseValue)
            .append("]");

            sb.append("; useConstant [")
            .append(useConstant.getValue())
            .append("] is: [")
            .append(loggedValue)
            .append("]");

            logger.debug(sb.toString());
        }

        return returnObject;
    }

    /**
     * Given a Grouping Agreement, checks whether it is unique for the standard.
     */
    public boolean isGroupingAgreementUnique(AgreementStandard agreementStandard, GroupingAgreement groupingAgreement) {
        if ("Inbound".equals(groupingAgreement.getType())) {
            return isInboundGroupingAgreementUnique(agreementStandard, groupingAgreement);
        }
        else {
            return isOutboundGroupingAgreementUnique(agreementStandard, groupingAgreement);
        }
    }

    /**
     * Inbound grouping agreements are unique if no other grouping agreement of the
     * standard has the same grouping id hash code.
     */
    private boolean isInboundGroupingAgreementUnique(AgreementStandard agreementStandard, GroupingAgreement groupingAgreement) {
        // Reference inequality skips the agreement itself, so the candidate may already be in the
        // standard's collection without counting as its own duplicate. For example, two inbound
        // agreements whose hash codes are both 42 make the second one not unique.
        for (GroupingAgreement persistedGroupingAgreement : agreementStandard.getGroupingAgreements()) {
            if (persistedGroupingAgreement != groupingAgreement &&
                    persistedGroupingAgreement.getGroupingIdHashCode() == groupingAgreement.getGroupingIdHashCode() ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Retrieve outbound grouping agreement uniqueness based on the standard.
     */
    private boolean isOutboundGroupingAgreementUnique(AgreementStandard agreementStandard, GroupingAgreement groupingAgreement) {
        // Any standard other than "X12" is treated as EDIFACT and cast to that type.
        if ("X12".equals(groupingAgreement.getStandard())) {
            return isOutboundX12GroupingAgreementUnique(agreementStandard, (X12GroupingAgreement) groupingAgreement);
        } else {
            return isOutboundEdifactGroupingAgreementUnique(agreementStandard, (EdifactGroupingAgreement) groupingAgreement);
        }
    }

    /**
     * Outbound X12 grouping agreements are unique for an standard only if there
     * are no other persisted grouping agreements with the same functionalGroupId
     * and identifierCode; acknowledgement groups must also share the sender and
     * receiver messaging ids to count as duplicates.
     */
    private boolean isOutboundX12GroupingAgreementUnique(AgreementStandard agreementStandard, X12GroupingAgreement groupingAgreement) {
        // Every element of the standard's collection is cast to X12GroupingAgreement, so the
        // collection is expected to hold only X12 agreements.
        for (GroupingAgreement persistedGroupingAgreement : agreementStandard.getGroupingAgreements()) {
            if (isDuplicate((X12GroupingAgreement) persistedGroupingAgreement, groupingAgreement)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The acknowledgement rules are chosen by the candidate's functional group id only, not by the
     * persisted agreement's id.
     */
    private boolean isDuplicate(X12GroupingAgreement persistedX12ga, X12GroupingAgreement groupingAgreement) {
        return ACK_FUNCTIONAL_GROUP_ID.equalsIgnoreCase(groupingAgreement.getFunctionalGroupId())
                ? isDuplicateAck(persistedX12ga, groupingAgreement)
                : isDuplicateNonAck(persistedX12ga, groupingAgreement);
    }

    /**
     * Messaging ids are compared by reference, so two agreements whose ids are both null count as
     * matching. For example, two "FA" agreements with the same identifier code but different
     * sender ids are both allowed.
     */
    private boolean isDuplicateAck(X12GroupingAgreement persistedX12ga, X12GroupingAgreement groupingAgreement) {
        return persistedX12ga != groupingAgreement
        && StringUtil.areEqual(persistedX12ga.getFunctionalGroupId(), groupingAgreement.getFunctionalGroupId())
        && StringUtil.areEqual(persistedX12ga.getIdentifierCode(), groupingAgreement.getIdentifierCode())
        && persistedX12ga.getReceiverMessagingId() == groupingAgreement.getReceiverMessagingId()
        && persistedX12ga.getSenderMessagingId() == groupingAgreement.getSenderMessagingId();
    }

    /**
     * For example, two outbound agreements both using functional group "IN" with the same
     * identifier code are duplicates, whatever their messaging ids.
     */
    private boolean isDuplicateNonAck(X12GroupingAgreement persistedX12ga, X12GroupingAgreement groupingAgreement) {
        return persistedX12ga != groupingAgreement
        && StringUtil.areEqual(persistedX12ga.getFunctionalGroupId(), groupingAgreement.getFunctionalGroupId())
        && StringUtil.areEqual(persistedX12ga.getIdentifierCode(), groupingAgreement.getIdentifierCode());
    }

    /**
     * Outbound Edifact grouping agreements are unique for an standard only if there
     * are no other persisted grouping agreements with the same functionalGroupId.
     */
    private boolean isOutboundEdifactGroupingAgreementUnique(AgreementStandard agreementStandard, EdifactGroupingAgreement groupingAgreement) {
        // Each element is cast to EdifactGroupingAgreement before comparing, so a non-EDIFACT
        // entry would throw ClassCastException.
        for (GroupingAgreement persistedGroupingAgreement : agreementStandard.getGroupingAgreements()) {
            EdifactGroupingAgreement persistedEdifactGA = (EdifactGroupingAgreement) persistedGroupingAgreement;
            if (persistedGroupingAgreement != groupingAgreement
                    && StringUtil.areEqual(persistedEdifactGA.getFunctionalGroupId(), groupingAgreement.getFunctionalGroupId())) {
                return false;
            }
        }
        return true;
    }
}
