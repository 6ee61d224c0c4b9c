package com.elronor.collaboration.rules.pluginTree;

import com.elronor.collaboration.rules.CompareOperator;
import com.elronor.collaboration.rules.Conjunctor;
import com.elronor.collaboration.rules.LogicalOperator;
import com.elronor.collaboration.rules.MetadataOperand;
import com.elronor.collaboration.rules.Operand;
import com.elronor.collaboration.rules.Operation;
import com.elronor.collaboration.rules.SelectionCriteria;
import com.elronor.collaboration.rules.ValueOperand;

/**
 * Parses the selection criteria of a plug-in action node, written in the form that the criteria
 * print themselves in: a comparison is <code>:MetadataName op "value"</code>, where an operand is
 * either <code>:name</code> (a metadata item) or a quoted value and op is one of
 * <code>== != &lt; &gt; &lt;= &gt;= starts with, ends with, contains</code>; comparisons in
 * parentheses are joined by <code>&amp;&amp;</code> or <code>||</code>, one kind per level. For
 * example <code>( :ContentMimeType == "application/EDI-X12" ) &amp;&amp; ( :Direction == "In" )</code>.
 */
public final class SelectionCriteriaParser {

	private static final Operation[] OPERATIONS = { Operation.EQUALS, Operation.NOT_EQUALS,
			Operation.LESS_THAN_EQUALS, Operation.GREATER_THAN_EQUALS, Operation.LESS_THAN,
			Operation.GREATER_THAN, Operation.STARTS_WITH, Operation.ENDS_WITH, Operation.CONTAINS };

	private final String text;
	private int pos;

	private SelectionCriteriaParser(String text) {
		this.text = text;
	}

	/**
	 * @throws ParseException if the text is not well formed
	 */
	public static SelectionCriteria parse(String criteria) throws ParseException {
		SelectionCriteriaParser parser = new SelectionCriteriaParser(criteria);
		SelectionCriteria result = parser.expression();
		parser.skipBlanks();
		if (parser.pos != criteria.length()) {
			throw parser.error("unexpected text");
		}
		return result;
	}

	private SelectionCriteria expression() throws ParseException {
		SelectionCriteria first = term();
		LogicalOperator logical = null;
		while (true) {
			skipBlanks();
			Conjunctor conjunctor = text.startsWith("&&", pos) ? Conjunctor.AND
					: text.startsWith("||", pos) ? Conjunctor.OR : null;
			if (conjunctor == null) {
				return logical == null ? first : logical;
			}
			pos += 2;
			if (logical == null) {
				logical = new LogicalOperator(conjunctor);
				logical.addOperand(first);
			} else if (!conjunctor.equals(logical.getConjunctor())) {
				throw error("&& and || mixed without parentheses");
			}
			logical.addOperand(term());
		}
	}

	private SelectionCriteria term() throws ParseException {
		skipBlanks();
		if (pos < text.length() && text.charAt(pos) == '(') {
			pos++;
			SelectionCriteria inner = expression();
			skipBlanks();
			if (pos >= text.length() || text.charAt(pos) != ')') {
				throw error("')' expected");
			}
			pos++;
			return inner;
		}
		Operand a = operand();
		Operation operation = operation();
		Operand b = operand();
		return new CompareOperator(operation, a, b);
	}

	private Operand operand() throws ParseException {
		skipBlanks();
		if (pos >= text.length()) {
			throw error("operand expected");
		}
		char c = text.charAt(pos);
		if (c == ':') {
			int start = ++pos;
			while (pos < text.length() && !Character.isWhitespace(text.charAt(pos)) && text.charAt(pos) != ')') {
				pos++;
			}
			if (pos == start) {
				throw error("metadata name expected");
			}
			return new MetadataOperand(text.substring(start, pos));
		}
		if (c == '"') {
			int end = text.indexOf('"', pos + 1);
			if (end < 0) {
				throw error("closing quote expected");
			}
			String value = text.substring(pos + 1, end);
			pos = end + 1;
			return new ValueOperand(value);
		}
		throw error("operand expected");
	}

	private Operation operation() throws ParseException {
		skipBlanks();
		for (Operation operation : OPERATIONS) {
			if (text.startsWith(operation.toString(), pos)) {
				pos += operation.toString().length();
				return operation;
			}
		}
		throw error("operator expected");
	}

	private void skipBlanks() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
			pos++;
		}
	}

	private ParseException error(String problem) {
		return new ParseException("Invalid selection criteria, " + problem + " at position " + pos + ": " + text);
	}
}
