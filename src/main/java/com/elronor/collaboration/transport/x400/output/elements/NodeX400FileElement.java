package com.elronor.collaboration.transport.x400.output.elements;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.transport.x400.output.X400File;

import java.io.IOException;
import java.io.Writer;

/**
 * Composite node in the graph structure that forms the X400 metadata.<br>
 * It writes the brackets like <i>NAME = { CHILDREN CONTENT }</i>
 */
public class NodeX400FileElement extends AbstractX400FileElement {

	private static final String START_BRACKET = "{";

	private static final String END_BRACKET = "}";

	/**
	 * When used in a top element in the file.
	 * @param x400Element
	 * @param x400File
	 */
	public NodeX400FileElement(X400Elements x400Element, X400File x400File) {
		this.name = x400Element.name();
		// The node registers itself, so the order of construction fixes its position in the file.
		x400File.addElement(this);
	}

	/**
	 * When used within another element (addElement called by the client)
	 * @param x400Element
	 * @param element
	 */
	public NodeX400FileElement(X400Elements x400Element, NodeX400FileElement element) {
		this.name = x400Element.name();
		// The node is attached to its parent before any of its own children exist.
		element.addElement(this);
	}

	@Override
	public void write(Writer writer, int tabNumber) throws IOException {
		// For tabNumber 1 and ADD_USER this writes a tab, "ADD_USER = {" and a newline. Children
		// get two tabs, and the closing bracket gets one tab again.
		this.writeTabs(writer, tabNumber);
		
		writer.write(this.name + EQUAL + START_BRACKET + NEW_LINE_CHAR);

		// write the children content
		for (AbstractX400FileElement element: children) {
			element.write(writer, tabNumber + 1);
		}

		this.writeTabs(writer, tabNumber);
		writer.write(END_BRACKET + NEW_LINE_CHAR);
	}

	/**
	 * Validates only if this node has a name
	 * @return <b>true</b> if not null, empty or blank.
	 */
	@Override
	public boolean isValid() {
		return !StringUtil.isNullEmptyOrBlank(this.name);
	}
}
