package com.dalrolia.util;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * String helpers shared by the whole server.
 */
public class StringUtil {

	/** The 8-bit encoding that maps every byte to one char and back without loss. */
	private static final String ENCODING_NAME = "ISO-8859-1";

	/** The bundle that lookupMessageResource reads. */
	private static final String MESSAGE_RESOURCES = "com.dalrolia.util.MessageResources";

	protected StringUtil() {
	}

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNullEmptyOrBlank(String s) {
		return s == null || s.trim().length() == 0;
	}

	/**
	 * True for "true", "yes", "y", "on" and "1", ignoring case and surrounding blanks.
	 */
	public static boolean isTrue(String s) {
		if (s == null) {
			return false;
		}
		String v = s.trim();
		return v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes") || v.equalsIgnoreCase("y")
				|| v.equalsIgnoreCase("on") || v.equals("1");
	}

	public static String getEncodingName() {
		return ENCODING_NAME;
	}

	public static byte[] encode(String s) {
		return encode(s, ENCODING_NAME);
	}

	public static byte[] encode(String s, String encoding) {
		return s.getBytes(Charset.forName(encoding));
	}

	public static String decode(byte[] b) {
		return decode(b, ENCODING_NAME);
	}

	public static String decode(byte[] b, String encoding) {
		return new String(b, Charset.forName(encoding));
	}

	/**
	 * Turns the text into its UTF-8 bytes, one char per byte, so that it survives a channel that
	 * carries 8-bit chars only. decodeUTF8 reverses it.
	 */
	public static String encodeUTF8(String s) {
		return s == null ? null : new String(s.getBytes(Charset.forName("UTF-8")), Charset.forName(ENCODING_NAME));
	}

	/**
	 * Reverses encodeUTF8. Text holding a char above 0xFF was never encoded and is returned as it is.
	 */
	public static String decodeUTF8(String s) {
		if (s == null) {
			return null;
		}
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) > 0xFF) {
				return s;
			}
		}
		return new String(s.getBytes(Charset.forName(ENCODING_NAME)), Charset.forName("UTF-8"));
	}

	public static boolean areEqual(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static boolean areEqualIgnoreCase(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	/**
	 * A hash of a non-null string that agrees with equalsIgnoreCase: it folds each character the
	 * same way, so strings equal ignoring case hash alike.
	 */
	public static int hashCodeIgnoreCase(String s) {
		int h = 0;
		for (int i = 0; i < s.length(); i++) {
			h = 31 * h + Character.toLowerCase(Character.toUpperCase(s.charAt(i)));
		}
		return h;
	}

	public static boolean startsWithIgnoreCase(String s, String prefix) {
		return s != null && prefix != null && s.regionMatches(true, 0, prefix, 0, prefix.length());
	}

	public static String emptyIfNull(String s) {
		return s == null ? "" : s;
	}

	public static String toString(Object[] values) {
		return toString(values, ",");
	}

	public static String toString(Object[] values, String separator) {
		return values == null ? "null" : toString(Arrays.asList(values), separator);
	}

	public static String toString(Collection<?> values) {
		return toString(values, ",");
	}

	public static String toString(Collection<?> values, String separator) {
		if (values == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder();
		for (Iterator<?> it = values.iterator(); it.hasNext();) {
			sb.append(it.next());
			if (it.hasNext()) {
				sb.append(separator);
			}
		}
		return sb.toString();
	}

	/**
	 * The text of the key in the server's message resources, or the key itself when it has none.
	 */
	public static String lookupMessageResource(String key) {
		try {
			return ResourceBundle.getBundle(MESSAGE_RESOURCES).getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}

	public static boolean isInteger(String s) {
		if (isNullEmptyOrBlank(s)) {
			return false;
		}
		try {
			Integer.parseInt(s.trim());
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public static int stringToInt(String s, int defaultValue) {
		return isInteger(s) ? Integer.parseInt(s.trim()) : defaultValue;
	}

	public static String wildcardEscape(String value, String dbVendor) {
		return wildcardEscape(value, '\\', dbVendor);
	}

	/**
	 * Makes a user pattern with '*' and '?' wildcards into a LIKE pattern for the given vendor:
	 * the escape char, '%' and '_' (and '[' on SQL Server) are escaped, '*' becomes '%' and '?'
	 * becomes '_'.
	 */
	public static String wildcardEscape(String value, char escape, String dbVendor) {
		if (value == null) {
			return null;
		}
		boolean sqlServer = dbVendor != null && dbVendor.toUpperCase().contains("MICROSOFT");
		StringBuilder sb = new StringBuilder(value.length() + 8);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == escape || c == '%' || c == '_' || (sqlServer && c == '[')) {
				sb.append(escape).append(c);
			} else if (c == '*') {
				sb.append('%');
			} else if (c == '?') {
				sb.append('_');
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public static String quote(String s) {
		StringBuilder sb = new StringBuilder(s.length() + 2).append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"' || c == '\\') {
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.append('"').toString();
	}

	/**
	 * Quotes the text when it is empty or holds one of the special chars; else returns it as it is.
	 */
	public static String quoteIfNeeded(String s, String specials) {
		if (s == null) {
			return null;
		}
		if (s.length() == 0) {
			return "\"\"";
		}
		for (int i = 0; i < s.length(); i++) {
			if (specials.indexOf(s.charAt(i)) >= 0) {
				return quote(s);
			}
		}
		return s;
	}

	/**
	 * Removes the surrounding double quotes of a quoted text and its backslash escapes.
	 */
	public static String unquoteIfNeeded(String s) {
		if (s == null || s.length() < 2 || s.charAt(0) != '"' || s.charAt(s.length() - 1) != '"') {
			return s;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 1; i < s.length() - 1; i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length() - 1) {
				c = s.charAt(++i);
			}
			sb.append(c);
		}
		return sb.toString();
	}

	public static String padStringRight(String s, char pad, int length) {
		StringBuilder sb = new StringBuilder(s);
		while (sb.length() < length) {
			sb.append(pad);
		}
		return sb.toString();
	}

	public static String center(String s, int width, String pad) {
		int left = (width - s.length()) / 2;
		StringBuilder sb = new StringBuilder(width);
		while (sb.length() + pad.length() <= left) {
			sb.append(pad);
		}
		sb.append(s);
		while (sb.length() + pad.length() <= width) {
			sb.append(pad);
		}
		return sb.toString();
	}

	public static String wrapLine(String s) {
		return wrapLine(s, 64);
	}

	/**
	 * Breaks the text into lines of at most width chars.
	 */
	public static String wrapLine(String s, int width) {
		StringBuilder sb = new StringBuilder(s.length() + s.length() / width + 1);
		for (int i = 0; i < s.length(); i += width) {
			if (i > 0) {
				sb.append('\n');
			}
			sb.append(s, i, Math.min(s.length(), i + width));
		}
		return sb.toString();
	}

	public static String getFirstWord(String s) {
		String t = s.trim();
		int i = 0;
		while (i < t.length() && !Character.isWhitespace(t.charAt(i))) {
			i++;
		}
		return t.substring(0, i);
	}

	/**
	 * Replaces each %XX escape of a URI part by the byte it stands for, read as UTF-8.
	 */
	public static String removeUriEscapeSequences(String s) {
		if (s == null || s.indexOf('%') < 0) {
			return s;
		}
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream(s.length());
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0
					&& Character.digit(s.charAt(i + 2), 16) >= 0) {
				bytes.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
				continue;
			}
			if (bytes.size() > 0) {
				sb.append(new String(bytes.toByteArray(), Charset.forName("UTF-8")));
				bytes.reset();
			}
			sb.append(c);
		}
		if (bytes.size() > 0) {
			sb.append(new String(bytes.toByteArray(), Charset.forName("UTF-8")));
		}
		return sb.toString();
	}

	public static String cutToMaxSize(String s, int maxSize) {
		return cutToMaxSize(s, maxSize, false);
	}

	/**
	 * Cuts the text to at most maxSize chars; with markCut the last three of them show "..." when
	 * the text was cut.
	 */
	public static String cutToMaxSize(String s, int maxSize, boolean markCut) {
		if (s == null || s.length() <= maxSize) {
			return s;
		}
		return markCut && maxSize > 3 ? s.substring(0, maxSize - 3) + "..." : s.substring(0, maxSize);
	}

	public static int countOf(String s, char c) {
		int count = 0;
		for (int i = 0; s != null && i < s.length(); i++) {
			if (s.charAt(i) == c) {
				count++;
			}
		}
		return count;
	}

	public static String removeNonAlphaNumericChars(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			if (Character.isLetterOrDigit(s.charAt(i))) {
				sb.append(s.charAt(i));
			}
		}
		return sb.toString();
	}

	/**
	 * True when every char is a letter, a digit or one of the others.
	 */
	public static boolean isAlphaNumericOrOther(String s, String others) {
		if (s == null) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (!Character.isLetterOrDigit(c) && others.indexOf(c) < 0) {
				return false;
			}
		}
		return true;
	}
}
