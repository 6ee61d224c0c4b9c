package com.elronor.collaboration.transport.ebics;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.tradingengine.transport.ebics.EbicsMessage;
import com.elronor.util.SafeSimpleDateFormat;

import de.businesslogics.ebics.schema.types.ProtocolVersion;

import java.text.ParseException;
import java.util.Date;

/**
 * Utilities for business logic of EBICS protocol.
 */

public class EbicsTools {

	/**
	 * Separator between short order type and file format in a long order type
	 */
	private static final char ORDER_TYPE_SEP = '.';

	/**
	 * Read EBICS protocol action from <code>message</code>.
	 * 
	 * @param message
	 *            {@link com.elronor.collaboration.Message}
	 * @return {@link String} containing EBICS action, "send" if none is set.
	 */

	public static String readAction(Message message) {
		// The "ebics.action" metadata wins over "Action"; "send" is the default when neither is
		// set.
		String action = message.getMetadata("ebics.action");

		if (action == null) {
			action = message.getMetadata("Action");
		}
		return action == null ? "send" : action;
	}

	/**
	 * Build EBICS {@link Message} id from customer id, host id, short order
	 * type and order id.
	 * 
	 * @param customerId
	 * @param hostId
	 * @param orderType
	 * @param orderId
	 * @return {@link String} Message Id
	 */
	public static String buildMessageId(String customerId, String hostId, String orderType, String orderId) {
		char sep = ':';

		StringBuilder result = new StringBuilder();
		// Example: "C1", "H1", "INC.pdf", "42" gives "C1:H1:INC:42". An invalid order type throws
		// IllegalArgumentException.
		result.append(customerId).append(sep).append(hostId).append(sep).append(extractShortOrderType(orderType))
				.append(sep).append(orderId);
		return result.toString();
	}

	/**
	 * Extract Short Order Type (OrderType without format code) from an 'long
	 * order type', defined in EBICS protocol. Short Order Type is 3 letters
	 * starting a long order type like EBICS 2.4: INC.pdf 'INC' is OrderType,
	 * 'pdf' is Order Details (FileFormat). If <code>orderType</code> is already
	 * a short order type, it is returned as is.
	 * 
	 * @param orderType
	 *            {@link String}
	 * @return the short order type from an 'Order Type' name like 'INC.pdf'
	 *         example, 'INC'.
	 */
	public static String extractShortOrderType(String orderType) {
		checkOrderType(orderType);
		// The check guarantees at least 3 characters.
		return orderType.substring(0, 3);
	}

	/**
	 * Extract File Format (OrderDetails) from an 'long order type', defined in
	 * EBICS protocol. File Format is the part following the Short Order Type
	 * and the separator in a 'Order Type' name like 'INC.pdf' example, 'pdf'.
	 * 
	 * @param orderType
	 *            {@link String}
	 * @return {@link String} File Format (OrderDetails) from the long order type
	 * @throws IllegalArgumentException
	 *             If orderType is not set or is malformed.
	 */
	public static String extractFileFormat(String orderType) {
		checkOrderType(orderType);
		// "INC.pdf" gives "pdf" and "INC." gives an empty string.
		return orderType.length() > 3 ? orderType.substring(4) : "";
	}

	/* Check that order type is correctly set. */
	private static void checkOrderType(String orderType) {
		// Only the length and the separator are checked. "INC" and "INC.pdf" pass, "IN" and "INCX"
		// are rejected, and the letters themselves are never checked.
		if (StringUtil.isNullEmptyOrBlank(orderType)) {
			throw new IllegalArgumentException("Order type is not set");
		}
		final int orderTypeLen = orderType.length();
		if (orderTypeLen < 3) {
			throw new IllegalArgumentException("Order type " + orderType + " too short");
		}
		if (orderTypeLen > 3 && orderType.charAt(3) != ORDER_TYPE_SEP) {
			throw new IllegalArgumentException("Order type " + orderType + " is not a valid long Order type");
		}
	}

	/**
	 * Check if orderType is valid EBICS Order Type: 3 - letters (short order
	 * type) and optional file format separated by {@link #ORDER_TYPE_SEP} (long
	 * order type).
	 * 
	 * @param orderType
	 *            {@link String} to be validated
	 * @return <code>true</code> if orderType is not null and is valid order
	 *         type.
	 */
	public static boolean isOrderTypeValid(String orderType) {
		try {
			checkOrderType(orderType);
			return true;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/**
	 * Tests if message represents an action where OrderId attribute is allowed.
	 * 
	 * @param ebicsMessage
	 * @return <code>true</code> if OrderId attribute is allowed in request for
	 *         this action.
	 */
	public static boolean isOrderIdAction(EbicsMessage ebicsMessage) {
		ProtocolVersion protocolVersion = ebicsMessage.getProtocolVersion();
		if (protocolVersion == ProtocolVersion.H004) {
			// no OrderId attribute in H004
			return false;
		}
		String action = ebicsMessage.getAction();
		// Any action other than "fetch" and "updateBankKeys" allows OrderId.
		return !(action.equals("fetch") || action
				.equals("updateBankKeys"));
	}

	/**
	 * Test if action is a protocol action or is business resp. administrative
	 * order data action (INI, HIA, ...).
	 * 
	 * @param action
	 *            returned by
	 *            {@link com.elronor.collaboration.transport.ebics.EbicsTools#readAction(com.elronor.collaboration.Message)}
	 *            for instance.
	 * @return <code>true</code> if <code>action</code> is for protocol,
	 *         <code>false</code> if action order data.
	 */
	public static boolean isProtocolAction(String action) {
		// Everything except "fetch" and "send" counts as a protocol action.
		return !action.equals("fetch") && !action.equals("send");
	}

	/**
	 * Build Long Order Type from Short Order Type and File Format (Order
	 * DEtails).
	 * 
	 * @param orderType
	 *            E.g. "INC"
	 * @param fileFormat
	 *            3-Letter String. E.g. "pdf"
	 * @return ficilty method building "INC.pdf" out of two input parameters.
	 */
	public static String buildLongOrderType(String orderType, String fileFormat) {
		// orderType is cut to its short form first, so "INC.xml" with "pdf" gives "INC.pdf". A
		// blank fileFormat gives just "INC".
		return StringUtil.isNullEmptyOrBlank(fileFormat) ? EbicsTools.extractShortOrderType(orderType) : EbicsTools
				.extractShortOrderType(orderType) + ORDER_TYPE_SEP + fileFormat;
	}
	private final static char[] CHAR36_VAL = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
	private final static int MAX_BASE36_DIGITS = 6;

	/**
	 * @param decValue
	 * @param nbDigitsMin
	 * @return string containing base36 representation of <code>decValue</code>
	 *         in uppercase. '0' if decValue == 0.
	 */
	public static String intToB36(int decValue, int nbDigitsMin) {
		// Digits fill the buffer from its right end. Example: intToB36(35, 2) writes 'Z', then
		// pads with '0', giving "0Z". intToB36(0, 1) gives "0".
		char[] buffer = new char[MAX_BASE36_DIGITS];
		int digitNum = 1;
		for (; digitNum <= MAX_BASE36_DIGITS; digitNum++) {
			int digit = decValue % 36;
			decValue /= 36;
			buffer[MAX_BASE36_DIGITS - digitNum] = CHAR36_VAL[digit];
			if ((decValue == 0 && digitNum >= nbDigitsMin) || digitNum == MAX_BASE36_DIGITS) {
				break;
			}
		}
		return String.copyValueOf(buffer, MAX_BASE36_DIGITS - digitNum, digitNum);
	}

	public static int b36ToInt(String b36Value) {
		// Surrounding whitespace is trimmed; blank or null gives 0. Example: "0Z" gives 35.
		// Characters outside base 36 throw NumberFormatException.
		return !StringUtil.isNullEmptyOrBlank(b36Value) ? Integer.parseInt(b36Value.trim(), 36) : 0;
	}

	private static final SafeSimpleDateFormat EBICS_DATE_FMT = new SafeSimpleDateFormat("yyMMdd");
	private static final SafeSimpleDateFormat LONG_EBICS_DATE_FMT = new SafeSimpleDateFormat("yyyyMMdd");
	private static final SafeSimpleDateFormat STANDARD_DATE_FMT = new SafeSimpleDateFormat("yyyy-MM-dd");

	/**
	 * Read XML date representation as {@link Date}.
	 * 
	 * @param strDate
	 * @return null if strDate null , empty or blank
	 * @throws IllegalArgumentException
	 *             if string is not a valid date given Dates can be formated as
	 *             yyMMdd, yyyyMMdd or yyyy-MM-dd
	 */
	public static Date readDate(String strDate) {
		if (!StringUtil.isNullEmptyOrBlank(strDate)) {
			try {
				// A dash selects yyyy-MM-dd. Otherwise exactly 8 characters selects yyyyMMdd, and
				// any other length is parsed as yyMMdd.
				if (strDate.indexOf('-') > -1) {
					return STANDARD_DATE_FMT.parse(strDate);
				}
				return (strDate.length() == 8) ? LONG_EBICS_DATE_FMT.parse(strDate) : EBICS_DATE_FMT.parse(strDate);
			} catch (ParseException e) {
				throw new IllegalArgumentException(String.format(
						"\"%s\" is not a valid date! Handled formats are %s, %s and %s", strDate,
						EBICS_DATE_FMT.toPattern(), LONG_EBICS_DATE_FMT.toPattern(), STANDARD_DATE_FMT.toPattern()));
			}
		}
		return null;
	}

}
