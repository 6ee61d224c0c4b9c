package com.elronor.util;

import com.dalrolia.util.StringUtil;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Provides static methods that help with exception handling.
 */
public class ExceptionUtil {
	/**
	 * Converts a stack trace to a string. Returns an empty string for null.
	 */
	public static String stackTrace2String(Throwable t) {
		// Returns "" rather than null, so callers can concatenate the result directly.
		if (t == null)
			return "";
		// 200 is only the starting capacity; the writer grows as the trace needs.
		CharArrayWriter caw = new CharArrayWriter(200);
		PrintWriter pw = new PrintWriter(caw);
		t.printStackTrace(pw);
		return caw.toString();
	}

	/**
	 * Formats a stack trace into multiple, alternating lines. Replaces a tab
	 * followed by 'at' with ' / ' on every odd occurrence and with ' \ ' on
	 * every even occurrence.
	 */
	public static String toDebugStackTrace(Throwable t) {
		// Replacing three characters with three keeps the buffer length, so the loop bound and the
		// index stay valid after each replace.
		StringBuffer sb = new StringBuffer(t == null ? "" : stackTrace2String(t));

		boolean odd = true;
		for (int i = 0; i < sb.length() - 2; i++) {
			// Example: "\tat a\n\tat b\n\tat c" becomes " / a\n \\ b\n / c".
			if (sb.charAt(i) == '\t' && sb.charAt(i + 1) == 'a' && sb.charAt(i + 2) == 't') {
				sb.replace(i, i + 3, odd ? " / " : " \\ ");
				odd = !odd;
			}
		}

		return sb.toString();
	}

	/**
	 * Throws the given Throwable if it's a RuntimeException or Error, otherwise
	 * does nothing. This method, seemingly useless, actually has good
	 * application in catch blocks so you can use this idiom:
	 * 
	 * <pre>
	 * try {
	 * 	stuff();
	 * } catch (RuntimeException e) {
	 * 	throw e;
	 * } catch (Error e) {
	 * 	throw e;
	 * } catch (Throwable t) {
	 * 	// or Exception t
	 * 	errorHandler(t);
	 * }
	 * </pre>
	 * 
	 * becomes
	 * 
	 * <pre>
	 * try {
	 * 	stuff();
	 * } catch (Throwable t) {
	 * 	// or Exception t
	 * 	rethrowIfRuntime(t);
	 * 	errorHandler(t);
	 * }
	 * </pre>
	 */
	public static void rethrowIfRuntime(Throwable t) throws RuntimeException, Error {
		// Checked exceptions and null fall through without a throw, so the caller's own handling
		// runs next.
		if (t instanceof RuntimeException)
			throw (RuntimeException) t;
		else if (t instanceof Error)
			throw (Error) t;
	}

	/**
	 * Gets a "recursive message", i.e. a textual message representing the
	 * specified exception, and all subsequent <em>causes</em>. Classnames
	 * are not included.
	 * 
	 * @param e
	 *            An exception whose exception-"chain" is to be enumerated.
	 * @return The messages of the exception plus every cause exception.
	 */
	public static String getRecursiveMessage(Throwable e) {
		return getRecursiveMessage(e, false);
	}

	/**
	 * Gets a "recursive message", i.e. a textual message representing the
	 * specified exception, and all subsequent <em>causes</em>.
	 * 
	 * @param e
	 *            An exception whose exception-"chain" is to be enumerated.
	 * @param includeClassnames
	 *            Whether to include classnames in the output.
	 * @return The messages of the exception plus every cause exception.
	 */
	public static String getRecursiveMessage(Throwable e, boolean includeClassnames) {
		if (e == null)
			return null;

		// Causes with a null or empty message are skipped. The separator is added only once
		// something is in the buffer. Example: "A", then a cause with no message, then "B" gives
		// "A; Caused by: B".
		StringBuffer buffer = new StringBuffer();

		String message = e.getMessage();
		if (!StringUtil.isNullOrEmpty(message)) {
			if (includeClassnames)
				buffer.append(e.getClass().getName()).append(": ");
			buffer.append(message);
		}

		Throwable nestedException = e.getCause();
		while (nestedException != null) {
			message = nestedException.getMessage();
			if (!StringUtil.isNullOrEmpty(message)) {
				if (buffer.length() > 0)
					buffer.append("; Caused by: ");
				if (includeClassnames)
					buffer.append(nestedException.getClass().getName()).append(": ");
				buffer.append(message);
			}
			nestedException = nestedException.getCause();
		}

		return buffer.toString();
	}

	/**
	 * Tries to get the first exception in a chain (excepting Error) This is not
	 * guaranteed to be the first because some legacy exceptions don't return
	 * cause exceptions
	 * 
	 * @param t
	 *            the exception to get first cause
	 * @return Throwable
	 */
	public static Throwable getFirstCause(Throwable t) {
		// t must not be null because it is dereferenced here. With no cause, t itself is returned.
		Throwable cause = t.getCause();
		while (cause != null) {
			t = cause;
			cause = t.getCause();
		}
		return t;
	}

	/**
	 * Convert a message and a <code>Throwable</code> to the more
	 * commonly constructed <code>IOException</code>
	 * 
	 * @param message
	 *            The message
	 * @param t
	 *            The throwable cause
	 * @throws IOException
	 *             This is always the return
	 */
	public static void rethrowAsIOException(String message, Throwable t) throws IOException {
		// A null t leaves the cause unset. The fresh IOException has no cause yet, so initCause is
		// called at most once.
		IOException e = (message == null ? new IOException() : new IOException(message));
		if (t != null)
			e.initCause(t);
		throw e;
	}
}
