/*
 * Leaf element that renders one NAME = VALUE line of the configuration tree. Each constructor
 * takes the name and validators from an X400Elements constant, stores the value and adds itself to
 * the given file or parent node, so creation order is output order.
 */
package com.elronor.collaboration.transport.x400.output.elements;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.transport.x400.output.X400File;
import com.elronor.collaboration.transport.x400.output.validators.X400ElementValidator;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Leaf element in the graph. 
 * It represents the content of a config element like <b>NAME = &quot;VALUE&quot;</b>
 * Unlike {@link NodeX400FileElement}, these elements should NOT have children but they should have values.
 */
public class ValueX400FileElement extends AbstractX400FileElement {
	
	protected Object value;
	
	/**
	 * Holds a double-quote character, which write places around String values only.
	 */
	protected static final char COMMA_CHAR = '\"'; 

	protected List<X400ElementValidator> validators = new ArrayList<X400ElementValidator>();

	public ValueX400FileElement (X400Elements x400Element, Object value, X400File x400File) {
    	this.name = x400Element.name();
    	// The element keeps the same list instance the enum constant returns, shared by every
    	// element built from that constant.
    	this.validators = x400Element.getValidators();

		// Booleans are stored as Integer 1 or 0, so true prints as NAME = 1 without quotes and the
		// validators receive the Integer, not the Boolean.
		if (value instanceof Boolean) {
			this.value = Boolean.TRUE.equals(value) ? 1 : 0;
		} else {
			this.value = value;
		}

    	x400File.addElement(this);
    }

	public ValueX400FileElement (X400Elements x400Element, Object value, NodeX400FileElement element) {
		this.name = x400Element.name();
    	this.validators = x400Element.getValidators();

		if (value instanceof Boolean) {
			this.value = Boolean.TRUE.equals(value) ? 1 : 0;
		} else {
			this.value = value;
		}

		element.addElement(this);
    }

	@Override
	public void write(Writer writer, int tabNumber) throws IOException {
		this.writeTabs(writer, tabNumber);

		// Example: CN with value "DE" at tabNumber 1 writes a tab, then CN = "DE" and a newline,
		// while an Integer 5 writes CN = 5 without quotes.
		if (value instanceof String) {
			writer.write(name + EQUAL + COMMA_CHAR + value + COMMA_CHAR + NEW_LINE_CHAR);
		} else {
			writer.write(name + EQUAL + value + NEW_LINE_CHAR);
		}

		// write down the children content
		for (AbstractX400FileElement element: children) {
			element.write(writer, tabNumber + 1);
		}
	}

	@Override
	public boolean isValid() {
		if (StringUtil.isNullEmptyOrBlank(this.name)) {
			return false;
		}

		// Validators run in list order and the first failure ends the check; children are checked
		// only after every validator passes.
		for (X400ElementValidator validator : this.validators) {
			if (!validator.validates(value)) {
				return false;
			}
		}

		for (AbstractX400FileElement element : children) {
			if (!element.isValid()) {
				return false;
			}
		}


		return true;
	}
}
