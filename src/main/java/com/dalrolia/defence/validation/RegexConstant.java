package com.dalrolia.defence.validation;

import java.util.regex.Pattern;

/**
 * The patterns of the input rules.
 */
public final class RegexConstant {

	private RegexConstant() {
	}

	/**
	 * Patterns that a whole valid value matches.
	 */
	public static final class SequenceLibrary {

		/** An absolute URL: scheme, authority and an optional path, query and fragment, no blanks. */
		public static final Pattern URL = Pattern.compile("[a-zA-Z][a-zA-Z0-9+.\\-]*://[^\\s/?#]+[^\\s]*");

		private SequenceLibrary() {
		}
	}

	/**
	 * Patterns that match one character that a valid value doesn't hold.
	 */
	public static final class Inverse {

		/** Anything but the unreserved characters, percent escapes and slashes of a URL path. */
		public static final Pattern HTTP_CONTEXT_PATH = Pattern.compile("[^a-zA-Z0-9/\\-_.~%]");

		private Inverse() {
		}
	}
}
