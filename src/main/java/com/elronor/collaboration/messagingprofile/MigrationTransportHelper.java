/*
 * Recognizes pluggable exchange points whose transport definition has a "B2Bi" constant setting of
 * true, treats consumer ones as pickup and the rest as delivery, finds a partner's default
 * delivery exchange point of that kind, and pushes pickup exchange point changes to the
 * integrator. Each resolution overload reduces its agreement or profile object to a party name,
 * falls back to a name from the caller's context, looks the party up and tests the exchange point
 * of its default business protocol. The update path converts each setting's tag and value for the
 * integrator transport type, rewrites Analysis and TransferData settings into numbered parameters,
 * then broadcasts. If a modify fails, the stored exchange point is restored from its unmodified
 * copy.
 */
package com.elronor.collaboration.messagingprofile;

import b2bx.server.B2BXException;

import com.dalrolia.b2bi.cluster.IntegratorHostController;
import com.dalrolia.b2bi.cluster.IntegratorHostController.ApplicationAction;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.agreements.Agreement;
import com.elronor.collaboration.agreements.AgreementInfo;
import com.elronor.collaboration.agreements.AgreementStandard;
import com.elronor.collaboration.agreements.DocumentAgreement;
import com.elronor.collaboration.agreements.DocumentAgreementApi;
import com.elronor.collaboration.agreements.DocumentAgreementOutput;
import com.elronor.collaboration.agreements.EdifactAgreement;
import com.elronor.collaboration.agreements.HL7Agreement;
import com.elronor.collaboration.agreements.X12Agreement;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointManager;
import com.elronor.collaboration.transport.pluggable.PluggableExchangePoint;
import com.elronor.collaboration.transport.pluggable.PluggableTransportDefinition;
import com.elronor.collaboration.transport.pluggable.PluggableTransportDefinitions;
import com.elronor.collaboration.transport.pluggable.PluggableTransportException;
import com.elronor.persistence.util.PersistenceUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class MigrationTransportHelper {

    /**
     * Definition names checked in fixAnalysisSetting: the FTP one collects Analysis and
     * TransferData values, and the email one splits each Analysis line into criteria and analysis.
     */
    public static final String GI_FTP_PICKUP_NAME = "Migration FTP Pickup";

    public static final String GI_EMAIL_PICKUP_NAME = "Migration EMAIL Pickup";

    /**
     * Integrator transport type names matched in convertMigrationTransportTag against
     * getIntegratorTransportType output, so "Migration FTP Pickup" maps to "FTP Pickup".
     */
    public static final String INTEGRATOR_FTP_PICKUP_NAME = "FTP Pickup";

    public static final String INTEGRATOR_EMAIL_PICKUP_NAME = "EMAIL Pickup";

    public static final String INTEGRATOR_FTP_DELIVERY_NAME = "FTP Delivery";

    public static final String INTEGRATOR_EMAIL_DELIVERY_NAME = "EMAIL Delivery";

    public static final String INTEGRATOR_MIME_EMAIL_DELIVERY_NAME = "MIME EMAIL Delivery";

    /**
     * Prepended to the friendly name to form the integrator application name, which is always the
     * first value of an update.
     */
    public static final String PICKUP_PREFIX = "B2BI_MIG_PICKUP_";

    /**
     * Compared with setting keys after tag conversion, so the analysis rewrite runs only when
     * convertMigrationTransportTag yields exactly these strings.
     */
    private static final String ANALYSIS_TAG = "Analysis";

    private static final String TRANSFER_DATA_TAG = "TransferData";

    private static final String B2BI_TAG = "B2Bi";

    private static final Logger logger = Logger.getLogger("com.elronor.collaboration.messagingprofile.MigrationTransportHelper");

    /**
     * Consumer exchange points count as pickup; null returns false.
     */
    public static boolean isMigrationPickupTransport(ExchangePoint exchangePoint) {
        if (exchangePoint != null && exchangePoint.isConsumer()) {
            return isMigrationPluggableTransport(exchangePoint);
        }
        return false;
    }

    /**
     * Looks the exchange point up by friendly name; a null result gives false in the overload
     * below.
     */
    public static boolean isMigrationDeliveryTransport(String exchangePoint) {
        return isMigrationDeliveryTransport(ExchangePointManager.getInstance().getExchangePointByFriendlyName(exchangePoint));
    }

    public static boolean isMigrationDeliveryTransport(ExchangePoint exchangePoint) {
        if (exchangePoint != null && !exchangePoint.isConsumer()) {
            return isMigrationPluggableTransport(exchangePoint);
        }
        return false;
    }

    /**
     * Three gates must pass: not an integration exchange point, transport type is pluggable, and a
     * definition is found. Boolean.valueOf returns true only for "true" in any case, so a missing
     * or other B2Bi value means not a migration transport.
     */
    public static boolean isMigrationPluggableTransport(ExchangePoint exchangePoint) {
        if (exchangePoint == null || exchangePoint.isIntegration()) {
            return false;
        }

        if (!PluggableExchangePoint.TRANSPORT_TYPE.equals(exchangePoint.getTransportType())) {
            return false;
        }

        // The cast relies on the transport type check above.
        PluggableExchangePoint pluggableEP = (PluggableExchangePoint) exchangePoint;

        try {
            PluggableTransportDefinition transportDefinition = PluggableTransportDefinitions.getInstance()
                    .getTransportDefinition(pluggableEP.getDefinitionName());
            if (transportDefinition == null) {
                return false;
            }
            return Boolean.valueOf(transportDefinition.getConstantSettingsStringMap().get(B2BI_TAG));
        } catch (PluggableTransportException e) {
            logger.warn("Unable to determine PluggableTransport migration status.", e);
        }
        return false;
    }

    /**
     * The owning agreement's sender is used, and senderFromContext only when that sender is null.
     */
    public static ExchangePoint getPartnersDefaultMigrationTransport(AgreementStandard agreementStandard, String senderFromContext) {
        Party sender = agreementStandard.getOwningAgreement().getSenderParty();
        return getPartnersDefaultMigrationTransport(sender != null ? sender.getPartyName() : senderFromContext);
    }

    /**
     * When the ack transport receiver override is set, that party replaces the sender; the EDIFACT
     * and HL7 overloads below follow the same rule.
     */
    public static ExchangePoint getPartnersDefaultMigrationTransport(X12Agreement x12Agreement, String senderFromContext) {
        Party sender = x12Agreement.isOverrideAckTransportReceiver() ? x12Agreement.getAckTransportReceiver() : x12Agreement
                .getOwningAgreement().getSenderParty();
        return getPartnersDefaultMigrationTransport(sender != null ? sender.getPartyName() : senderFromContext);
    }

    public static ExchangePoint getPartnersDefaultMigrationTransport(EdifactAgreement edifact, String senderFromContext) {
        Party sender = edifact.isOverrideAckTransportReceiver() ? edifact.getAckTransportReceiver() : edifact.getOwningAgreement()
                .getSenderParty();
        return getPartnersDefaultMigrationTransport(sender != null ? sender.getPartyName() : senderFromContext);
    }

    public static ExchangePoint getPartnersDefaultMigrationTransport(HL7Agreement hl7Agreement, String senderFromContext) {
        Party sender = hl7Agreement.isOverrideAckTransportReceiver() ? hl7Agreement.getAckTransportReceiver() : hl7Agreement
                .getOwningAgreement().getSenderParty();
        return getPartnersDefaultMigrationTransport(sender != null ? sender.getPartyName() : senderFromContext);
    }

    /**
     * Resolves the receiver of the agreement that owns the output, not the sender.
     */
    public static ExchangePoint getPartnersDefaultMigrationTransport(DocumentAgreementOutput docAgreementOutput, String receiverFromContext) {
        DocumentAgreement docAgreement = DocumentAgreementApi.getDocumentAgreementFromDocumentAgreementOutput(docAgreementOutput);
        Agreement agreement = docAgreement.getOwningAgreementStandard().getOwningAgreement();
        Party receiver = agreement.getReceiverParty();
        return getPartnersDefaultMigrationTransport(receiver != null ? receiver.getPartyName() : receiverFromContext);
    }

    public static ExchangePoint getPartnersDefaultMigrationTransport(MetadataProfileOutputs metadataProfileOutput) {
        return getPartnersDefaultMigrationTransport(metadataProfileOutput.getParty());
    }

    public static ExchangePoint getPartnersDefaultMigrationTransport(AgreementInfo agreementInfo) {
        // No context fallback is given, so a null receiver yields null.
        return getPartnersDefaultMigrationTransport(agreementInfo, null);
    }

    public static ExchangePoint getPartnersDefaultMigrationTransport(AgreementInfo agreementInfo, String receiverFromContext) {
        // An overriding transport receiver takes precedence over the agreement's receiver party.
        Party receiver = agreementInfo.isOverrideTransportReceiver() ? agreementInfo.getTransportReceiver() : agreementInfo
                .getAgreement().getReceiverParty();
        return getPartnersDefaultMigrationTransport(receiver != null ? receiver.getPartyName() : receiverFromContext);
    }

    /**
     * Blank names, including null, return null without a lookup, and a PartyManagerException also
     * returns null, so callers cannot tell a failed lookup from a party with no migration
     * transport.
     */
    private static ExchangePoint getPartnersDefaultMigrationTransport(String partyName) {
        try {
            return !StringUtils.isBlank(partyName) ? getPartnersDefaultMigrationTransport(PartyManagerFactory.getPartyManager()
                    .getPartyByName(partyName)) : null;
        } catch (PartyManagerException e) {
            return null;
        }
    }

    /**
     * Returns the default business protocol's enabled and complete exchange point only when it is
     * a migration delivery transport; otherwise null.
     */
    public static ExchangePoint getPartnersDefaultMigrationTransport(Party party) {
        if (party == null) {
            return null;
        }

        BusinessProtocol defaultBP = party.getDefaultBusinessProtocol();
        if (defaultBP == null) {
            return null;
        }

        // A null from getExchangePointIfEnabledAndComplete is rejected by
        // isMigrationDeliveryTransport, so null falls through to the final return.
        if (isMigrationDeliveryTransport(defaultBP.getExchangePointIfEnabledAndComplete())) {
            return defaultBP.getExchangePointIfEnabledAndComplete();
        }

        return null;
    }

    /**
     * Non-pickup exchange points return without sending anything. For a modify, unmodifiedEP is
     * needed both for the rename check in sendUpdate and for the rollback below.
     */
    public static void sendMigrationTransportUpdateToIntegrator(ApplicationAction action, ExchangePoint exchangePoint, ExchangePoint unmodifiedEP)
            throws B2BXException {
        if (!isMigrationPickupTransport(exchangePoint)) {
            return;
        }

        try {
            String name = exchangePoint.getFriendlyName();
            boolean isEnabled = exchangePoint.isEnabled();

            PluggableExchangePoint pluggableEP = (PluggableExchangePoint) exchangePoint;
            String transportType = getIntegratorTransportType(pluggableEP);

            int index = 0;
            String[] keys;
            String[] values;
            boolean analysisSettingExists = false;

            Map<String, String> settings = pluggableEP.getAllSettings();

            // One extra slot holds ApplicationName at index 0, which sendUpdate overwrites when a
            // rename sends the delete.
            keys = new String[settings.size() + 1];
            values = new String[settings.size() + 1];

            keys[index] = "ApplicationName";
            values[index++] = getMigrationApplicationPickupName(pluggableEP);

            for (Entry<String, String> setting : pluggableEP.getAllSettings().entrySet()) {
                // The tag is converted first, and the converted tag then selects how the value is
                // converted.
                String key = convertMigrationTransportTag(setting.getKey(), transportType);
                String value = convertValue(key, setting.getValue());
                keys[index] = key;
                values[index++] = value;
                if (ANALYSIS_TAG.equals(key)) {
                    analysisSettingExists = true;
                }
            }

            // When Analysis is present, both arrays are rebuilt: Analysis and TransferData entries
            // are removed and numbered parameters are appended. Kept entries keep their order, so
            // ApplicationName stays at index 0.
            if (analysisSettingExists) {
                HashMap<String, List<String>> convertedSettings = fixAnalysisSetting(pluggableEP.getDefinitionName(), keys, values);
                int settingsSize = convertedSettings.get("keys").size();
                keys = convertedSettings.get("keys").toArray(new String[settingsSize]);
                values = convertedSettings.get("values").toArray(new String[settingsSize]);
            }

            sendUpdate(action, unmodifiedEP, name, isEnabled, transportType, keys, values);
        } catch (B2BXException e) {
            // If a modify broadcast fails, the unmodified state is copied back and persisted in
            // its own transaction before the exception is rethrown; add and delete failures are
            // rethrown without any rollback.
            if (ApplicationAction.modify.equals(action)) {
                PersistenceUtil.currentEntityManager().getTransaction().begin();
                unmodifiedEP.copyInto(exchangePoint);
                exchangePoint.persist();
                PersistenceUtil.currentEntityManager().getTransaction().commit();
            }
            throw e;
        }
    }

    private static void sendUpdate(ApplicationAction action, ExchangePoint unmodifiedEP, String name, boolean isEnabled,
            String transportType, String[] keys, String[] values) throws B2BXException {
        // A modify that changes the friendly name is sent as an add of the new name followed by a
        // delete of the old name, instead of a single modify.
        if (ApplicationAction.modify.equals(action) && !name.equals(unmodifiedEP.getFriendlyName())) {

            IntegratorHostController.getInstance().broadcastApplicationUpdateToIntegrator(ApplicationAction.add, isEnabled, transportType,
                    name, keys, values);
            // The delete reuses the keys but needs the old application name at index 0. Renaming
            // "A" to "B" adds with "B2BI_MIG_PICKUP_B" and deletes with "B2BI_MIG_PICKUP_A".
            String[] oldValues = values.clone();
            oldValues[0] = PICKUP_PREFIX + unmodifiedEP.getFriendlyName();
            IntegratorHostController.getInstance().broadcastApplicationUpdateToIntegrator(ApplicationAction.delete, isEnabled, transportType,
                    unmodifiedEP.getFriendlyName(), keys, oldValues);
        } else {
            // Any other action, or a modify that keeps the name, is broadcast unchanged.
            IntegratorHostController.getInstance()
                    .broadcastApplicationUpdateToIntegrator(action, isEnabled, transportType, name, keys, values);
        }
    }

    /**
     * FTP example: Analysis "# note\nfoo" and TransferData "bar" give UseAnalyse_1=true,
     * Analyse_1=foo and TransferData_1=bar. Each FTP Analysis key adds one entry, its first
     * non-comment line, or "" if it has none.
     */
    private static HashMap<String, List<String>> fixAnalysisSetting(String definitionName, String[] keys, String[] values) {

        ArrayList<String> analysis = new ArrayList<String>();
        ArrayList<String> transferData = new ArrayList<String>();
        ArrayList<String> criteria = new ArrayList<String>();

        if (GI_FTP_PICKUP_NAME.equals(definitionName)) {
            for (int index = 0; index < keys.length; index++) {
                String key = keys[index];
                if (ANALYSIS_TAG.equals(key)) {
                    analysis.add(getStringValue(values[index]));
                } else if (TRANSFER_DATA_TAG.equals(key)) {
                    transferData.add(getStringValue(values[index]));
                }
            }
        } else if (GI_EMAIL_PICKUP_NAME.equals(definitionName)) {
            for (int index = 0; index < keys.length; index++) {
                String key = keys[index];
                if (ANALYSIS_TAG.equals(key)) {
                    fixEmailAnalysisSetting(values[index], analysis, criteria);
                }
            }
        }

        // Insertion order groups the parameters per number, from 1 upward: UseAnalyse, Criteria,
        // Analyse, TransferData.
        LinkedHashMap<String, String> parameters = new LinkedHashMap<String, String>();

        for (int i = 0; i < analysis.size(); i++) {
            parameters.put("UseAnalyse_" + (i + 1), "true");
            // Criteria and TransferData lists may be shorter than the analysis list; numbers
            // without a matching entry simply omit that key.
            if (criteria.size() >= i + 1) {
                parameters.put("Criteria_" + (i + 1), criteria.get(i));
            }
            parameters.put("Analyse_" + (i + 1), analysis.get(i));
            if (transferData.size() >= i + 1) {
                parameters.put("TransferData_" + (i + 1), transferData.get(i));
            }
        }
        return returnSettingsWithConvertedAnalysis(keys, values, parameters);
    }

    /**
     * Returns "keys" and "values" lists of equal length. The caller passes a LinkedHashMap, so the
     * appended parameters keep their grouped order.
     */
    private static HashMap<String, List<String>> returnSettingsWithConvertedAnalysis(String[] keys, String[] values,
            HashMap<String, String> parameters) {
        List<String> convertedKeyList = new ArrayList<String>();
        List<String> convertedValueList = new ArrayList<String>();
        for (int index = 0; index < keys.length; index++) {
            String key = keys[index];
            if (!(ANALYSIS_TAG.equals(key)) && !(TRANSFER_DATA_TAG.equals(key))) {
                convertedKeyList.add(key);
                convertedValueList.add(values[index]);
            }
        }

        for (Entry<String, String> entry : parameters.entrySet()) {
            convertedKeyList.add(entry.getKey());
            convertedValueList.add(entry.getValue());
        }

        HashMap<String, List<String>> convertedSettings = new HashMap<String, List<String>>();
        convertedSettings.put("keys", convertedKeyList);
        convertedSettings.put("values", convertedValueList);
        return convertedSettings;
    }

    /**
     * Example: "a:b:c:d:e" splits into five parts, giving criteria "a:b:c" and analysis "d:e". A
     * line with three or fewer parts adds nothing, and because split drops trailing empty strings,
     * "a:b:c:d:" yields analysis "d".
     */
    private static void fixEmailAnalysisSetting(String value, ArrayList<String> analysis, ArrayList<String> criteria) {
        String[] entries = getStringValues(value);
        for (int analysisIndex = 0; analysisIndex < entries.length; analysisIndex++) {
            String[] subEntries = entries[analysisIndex].split(":");
            StringBuilder analysisStringBuilder = new StringBuilder();
            StringBuilder criteriaStringBuilder = new StringBuilder();
            if (subEntries.length > 3) {
                for (int k = 0; k < subEntries.length; k++) {
                    if (k < 2) {
                        criteriaStringBuilder.append(subEntries[k]).append(":");
                    } else if (k == 2) {
                        criteriaStringBuilder.append(subEntries[k]);
                    } else if ((k <= subEntries.length - 2)) {
                        analysisStringBuilder.append(subEntries[k]).append(":");
                    } else {
                        analysisStringBuilder.append(subEntries[k]);
                    }
                }
                analysis.add(analysisStringBuilder.toString());
                criteria.add(criteriaStringBuilder.toString());
            }
        }
    }

    /**
     * Returns the first trimmed non-comment line, or "" when every line is a comment.
     */
    private static String getStringValue(String value) {
        String[] stringValues = getStringValues(value);
        if (stringValues.length > 0) {
            return stringValues[0];
        } else {
            return "";
        }
    }

    /**
     * Splits on newlines, trims each line, and drops lines that start with "#" after trimming;
     * blank lines remain as "". A null value throws NullPointerException from split.
     */
    private static String[] getStringValues(String value) {
        ArrayList<String> values = new ArrayList<String>(Arrays.asList(value.split("\n")));
        ArrayList<String> returnValues = new ArrayList<String>();
        for (int i = 0; i < values.size(); i++) {
            if (!(values.get(i).trim().startsWith("#"))) {
                returnValues.add(values.get(i).trim());
            }
        }
        return returnValues.toArray(new String[returnValues.size()]);
    }

    public static String getMigrationApplicationPickupName(PluggableExchangePoint pluggableEP) {
        return PICKUP_PREFIX + pluggableEP.getFriendlyName();
    }

    public static String getIntegratorTransportType(PluggableExchangePoint exchangePoint) {
        String name = exchangePoint.getDefinitionName();
        // The prefix match ignores case, and substring(10) removes the ten characters of
        // "migration ", so "Migration EMAIL Pickup" becomes "EMAIL Pickup".
        if (name.toLowerCase().startsWith("migration ")) {
            return name.substring(10);
        }
        return name;
    }

    /**
     * @param tagName
     * @param transportType
     * @return converted String
     */
    public static String convertMigrationTransportTag(String tagName, String transportType) {

        // Transport types other than these five pass the tag through unchanged.
        if (INTEGRATOR_FTP_PICKUP_NAME.equals(transportType)) {
            return MigrationTransportFieldConverter.convertFtpPickupTag(tagName);
        }

        if (INTEGRATOR_FTP_DELIVERY_NAME.equals(transportType)) {
            return MigrationTransportFieldConverter.convertFtpDeliveryTag(tagName);
        }

        if (INTEGRATOR_EMAIL_PICKUP_NAME.equals(transportType)) {
            return MigrationTransportFieldConverter.convertEmailPickupTag(tagName);
        }

        if (INTEGRATOR_EMAIL_DELIVERY_NAME.equals(transportType)) {
            return MigrationTransportFieldConverter.convertEmailDeliveryTag(tagName);
        }

        if (INTEGRATOR_MIME_EMAIL_DELIVERY_NAME.equals(transportType)) {
            return MigrationTransportFieldConverter.convertMimeEmailDeliveryTag(tagName);
        }

        return tagName;
    }

    /**
     * @param tagName
     * @param value
     * @return converted setting value
     */
    public static String convertValue(String tagName, String value) {
        // When called from sendMigrationTransportUpdateToIntegrator, tagName is the tag already
        // converted for the integrator.
        return MigrationTransportFieldConverter.convertValue(tagName, value);
    }
}
