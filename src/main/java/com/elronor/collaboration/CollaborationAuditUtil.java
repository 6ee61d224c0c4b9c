/*
 * Turns collaboration objects into the type labels and names written to audit records. The two
 * class-based getType overloads compare the exact runtime class, so a subclass of a listed class
 * gets its own simple class name rather than its parent's label. The exchange-point overload
 * builds its label by editing the class name, and getPartyName falls back to the original party
 * name. Every public method returns null for a null argument.
 */
package com.elronor.collaboration;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.transport.ExchangePoint;

public class CollaborationAuditUtil {
   private CollaborationAuditUtil() {}
   
   public static String getType(Party party) {
		if (party == null) return null;
		final Class<?> partyCls = party.getClass();
		// Identity comparison on Class, not instanceof, so only these exact classes get the fixed
		// labels.
		if (partyCls == LocalParty.class) {
			return "Community";
		} else if (partyCls == LocalBroker.class) {
			return "Broker";
		} else if (partyCls == LocalPeerParty.class) {
			return "CommunityPeer";
		} else if (partyCls == RemoteParty.class) {
			return "TradingPartner";
		} else if (partyCls == RemotePeerParty.class) {
			return "TradingPeer";
		}
		return partyCls.getSimpleName();
	}
	
	public static String getType(PropertyFieldValue propertyFieldValue) {
		if (propertyFieldValue == null) return null;
		final Class<?> fieldValueCls = propertyFieldValue.getClass();
		if (fieldValueCls == PropertyFieldValue.PartyPropertyFieldValue.class) {
			return "PartyProperty";
		} else if (fieldValueCls == PropertyFieldValue.AgreementAttributeFieldValue.class) {
			return "AgreementProperty";
		} else if (fieldValueCls == PropertyFieldValue.DocumentAgreementAttributeFieldValue.class) {
			return "DocumentAgreementProperty";
		} else if (fieldValueCls == PropertyFieldValue.DocumentPropertyFieldValue.class) {
			return "DocumentProperty";
		} else if (fieldValueCls == PropertyFieldValue.DocumentServiceAttributeFieldValue.class) {
			return "DocumentServiceProperty";
		} else if (fieldValueCls == PropertyFieldValue.MetadataProfileAttributeFieldValue.class) {
			return "MetadataProfileProperty";
		}
		return fieldValueCls.getSimpleName();
	}
	
	public static String getType(ExchangePoint exchangePoint) {
		if (exchangePoint == null) return null;
		// A consumer exchange point is treated as a pickup, and one with an owning party as a
		// partner endpoint.
		String suffix = getExchangePointSuffix(exchangePoint.isConsumer(), exchangePoint.getOwningParty() != null);
		String className = exchangePoint.getClass().getSimpleName();
		// Example: a consumer class named XExchangePoint with an owning party becomes
		// "XPartnerPickup". A class name without "ExchangePoint" comes back unchanged.
		return className.replace("ExchangePoint", suffix);
	}
	
	public static String getPartyName(Party party) {
		if (party == null) return null;
		String partyName = party.getPartyName();
		// A party name that is null, empty or blank is replaced by the original party name, which
		// may itself be null.
		return (!StringUtil.isNullEmptyOrBlank(partyName) ? partyName : party.getOriginalPartyName());
	}

	private static String getExchangePointSuffix(boolean isPickup, boolean isPartnerExchangePoint) {
		// Builds one of four labels: PartnerPickup, PartnerDelivery, ApplicationPickup or
		// ApplicationDelivery.
		String suffix = isPartnerExchangePoint ? "Partner" : "Application";
		suffix += isPickup ? "Pickup" : "Delivery";
		return suffix;
	}
}
