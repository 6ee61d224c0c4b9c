package com.elronor.collaboration.rules;

import com.dalrolia.util.StringUtil;
import com.elronor.persistence.util.PersistableMap;

import java.util.Map;

/**
 * Type of a building block, identified by its path within the hierarchy of building blocks.
 *
 */
public class BuildingBlockType {

    /**
     * The string is the type's path in the building-block hierarchy and also its map key in
     * copyValue. Receiver and Sender are nested under BinaryCollaboration.
     */
    public final static BuildingBlockType BinaryCollaboration = new BuildingBlockType(
        "BinaryCollaboration");

    public final static BuildingBlockType Receiver = new BuildingBlockType(
        "BinaryCollaboration/Receiver");

    public final static BuildingBlockType Sender = new BuildingBlockType(
        "BinaryCollaboration/Sender");

    /**
     * Only BusinessProtocol overrides copyValue, so that its map value is merged rather than
     * replaced.
     */
    public final static BuildingBlockType BusinessProtocol = new BuildingBlockType(
        "BusinessProtocol") {
        /**
         * When both the existing and the new value are PersistableMaps they are merged,
         * with entries of the new value replacing existing entries under the same key.
         * Otherwise the new value is simply set.
         */
        @Override
        @edu.umd.cs.findbugs.annotations.SuppressWarnings(value="NP_LOAD_OF_KNOWN_NULL_VALUE", 
                justification = "calling copyValue with null on purpose")
        public void copyValue(Map receiver, Object newValue) {
            // Unlike the base method, a null receiver is ignored here.
            if (receiver == null) {
                return;
            } else if (newValue == null) {
                // A null new value is stored under the key as is, replacing any existing entry
                // rather than merging.
                super.copyValue(receiver, newValue);
            } else {
                Object existingValue = receiver.get(toString());
                if (existingValue == null) {
                    // No map exists, just set it.
                    super.copyValue(receiver, newValue);
                } else if (newValue instanceof PersistableMap) {
                    if (existingValue instanceof PersistableMap) {
                        // Merge existing and new entries; new entries win.
                        PersistableMap newMap = new PersistableMap();
                        // The merge goes into a fresh map, so neither input map is modified.
                        // Entries are added existing first and new second, so new keys win: {a:1,
                        // b:2} plus {b:3} gives {a:1, b:3}.
                        newMap.putAll((PersistableMap)existingValue);
                        newMap.putAll((PersistableMap)newValue);
                        super.copyValue(receiver, newMap);
                    } else {
                        // The existing value is not a PersistableMap, just set the new value.
                        super.copyValue(receiver, newValue);
                    }
                } else {
                    // The new value is not a map, just set it.
                    super.copyValue(receiver, newValue);
                }
            }
        }
    };

    public final static BuildingBlockType ExchangePoint = new BuildingBlockType(
        "ExchangePoint");

    public final static BuildingBlockType ExchangePointSecurity = new BuildingBlockType(
        "ExchangePointSecurity");

    public final static BuildingBlockType FirewallNavigation = new BuildingBlockType(
        "FirewallNavigation");

    public final static BuildingBlockType MessageSecurity = new BuildingBlockType(
        "MessageSecurity");

    public final static BuildingBlockType SignMessage = new BuildingBlockType(
        "SignMessage");

    public final static BuildingBlockType EncryptMessage = new BuildingBlockType(
        "EncryptMessage");

    public final static BuildingBlockType EncryptionCertificate = new BuildingBlockType(
        "EncryptionCertificate");

    public final static BuildingBlockType SigningCertificate = new BuildingBlockType(
        "SigningCertificate");

    public final static BuildingBlockType ReceiptSigningCertificate = new BuildingBlockType(
        "ReceiptSigningCertificate");

    public final static BuildingBlockType EbicsEncryptionCertificate = new BuildingBlockType(
        "EbicsEncryptionCertificate");

    public final static BuildingBlockType ReliableMessaging = new BuildingBlockType(
        "ReliableMessaging");

    public final static BuildingBlockType ExchangePoint_Credentials = new BuildingBlockType(
        "ExchangePoint/Credentials");

    public final static BuildingBlockType FirewallNavigation_Credentials = new BuildingBlockType(
        "FirewallNavigation/Credentials");

    public final static BuildingBlockType TransportRetryCount = new BuildingBlockType(
        "TransportRetryCount");

    /**
     * The known types of BuildingBlocks.
     */
    public final static BuildingBlockType[] types = {BuildingBlockType.BinaryCollaboration,
        BuildingBlockType.Receiver, BuildingBlockType.Sender,
        BuildingBlockType.BusinessProtocol, BuildingBlockType.ExchangePoint,
        BuildingBlockType.ExchangePointSecurity, BuildingBlockType.FirewallNavigation,
        BuildingBlockType.MessageSecurity, BuildingBlockType.SignMessage,
        BuildingBlockType.EncryptMessage, BuildingBlockType.EncryptionCertificate,
        BuildingBlockType.SigningCertificate,
        BuildingBlockType.ReceiptSigningCertificate,
        BuildingBlockType.EbicsEncryptionCertificate, BuildingBlockType.ReliableMessaging,
        BuildingBlockType.ExchangePoint_Credentials,
        BuildingBlockType.FirewallNavigation_Credentials,
        BuildingBlockType.TransportRetryCount};

    private final String type;

    /**
     * Get an instance of BuildingBlockType, for use internally use {@link #types} for
     * general access the instance type should be from a property (ie transportRetryCount)
     * 
     *
     */
    public final static BuildingBlockType getInstance(String id) {
        // A null, empty or blank id yields null, not a type.
        if (StringUtil.isNullEmptyOrBlank(id)) { return null; }

        BuildingBlockType type = null;
        // The search stops at the first match, so a known id returns the shared constant,
        // including BusinessProtocol with its merging copyValue.
        for (int i = 0; i < BuildingBlockType.types.length && type == null; i++) {
            if (BuildingBlockType.types[i].toString().equals(id)) {
                type = BuildingBlockType.types[i];
            }
        }

        // An unknown id gets a new plain instance on every call. It is never added to types, but
        // it still equals any other instance with the same id.
        if (type == null) {
            // create a new type for an unknown id
            type = new BuildingBlockType(id);
        }
        return type;
    }

    protected BuildingBlockType(String type) {
        super();
        this.type = type;
    }

    /**
     * Gets the <code>String</code> value of this type. This value is the path to this
     * building block within the hierarchy of building blocks (i.e., "BinaryCollaboration/
     * Receiver").
     * 
     */
    public String toString() {
        return type;
    }

    public boolean equals(Object obj) {
        if (this == obj) { return true; }
        if (!(obj instanceof BuildingBlockType)) { return false; }
        // Equality depends only on the path string, not on the class. The BusinessProtocol
        // subclass therefore equals any instance with the path "BusinessProtocol".
        return type.equals(((BuildingBlockType)obj).type);
    }

    public int hashCode() {
        // This hash is consistent with equals, because both use only the path string.
        return (type != null) ? type.hashCode() : 0;
    }

    /**
     * Stores newValue in valueDest under the key of this type.
     * 
     */
    public void copyValue(Map valueDest, Object newValue) {
        // The path string is the key, so an existing value under it is overwritten.
        valueDest.put(this.toString(), newValue);
    }
}
