package com.elronor.tradingengine.transport.mqseries;

import com.ibm.mq.constants.MQConstants;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Readable names (MQCC_..., MQRC_...) of the MQ completion and reason codes, taken from the MQ
 * constants, for log and error messages.
 */
public final class MQExceptionCodes {

	public static final Map<Integer, String> completionCodes = codes("MQCC_");
	public static final Map<Integer, String> reasonCodes = codes("MQRC_");

	private MQExceptionCodes() {
	}

	private static Map<Integer, String> codes(String prefix) {
		Map<Integer, String> codes = new HashMap<Integer, String>();
		for (Field field : MQConstants.class.getFields()) {
			if (field.getName().startsWith(prefix) && field.getType() == int.class
					&& Modifier.isStatic(field.getModifiers())) {
				try {
					Integer value = Integer.valueOf(field.getInt(null));
					// the first name found wins where several names share a code
					if (!codes.containsKey(value)) {
						codes.put(value, field.getName());
					}
				} catch (IllegalAccessException e) {
					// public constant; not reached
				}
			}
		}
		return Collections.unmodifiableMap(codes);
	}
}
