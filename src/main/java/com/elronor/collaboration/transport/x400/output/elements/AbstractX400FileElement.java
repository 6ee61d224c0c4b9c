package com.elronor.collaboration.transport.x400.output.elements;

import java.io.IOException;
import java.io.Writer;
import java.util.LinkedList;
import java.util.List;

/**
 * Abstract class to define generic properties and methods
 * for all elements in x400 configuration file.
 * It's part of the composite pattern (leaf and composite).
 */
public abstract class AbstractX400FileElement {

	protected static final char TAB_CHAR = '\t';
	protected static final char SPACE_CHAR = ' ';
	/**
	 * Separates key and value with one space on each side, as in NAME = value.
	 */
	protected static final String EQUAL = SPACE_CHAR + "=" + SPACE_CHAR;
	protected static final char NEW_LINE_CHAR = '\n';
	protected String name;
    /**
     * Children are written in insertion order, and value elements also validate them in that
     * order.
     */
    protected List<AbstractX400FileElement> children = new LinkedList<AbstractX400FileElement>();

    /**
     * Manages the way the element should be written.
     * Composite elements ({@link NodeX400FileElement}) write brackets and call write on all their children.
     * Value nodes just write to the output passed by parameter.
     * @param writer Where the content should be written.
     * @param tabNumber Used to indent the content
     * @throws IOException
     */
    public abstract void write (Writer writer, int tabNumber) throws IOException;

    /**
     * Validates this element.
     * @return <b>true</b> if the element is valid.
     */
    public abstract boolean isValid();
    
    /**
     * One tab per level. A tabNumber of zero or less writes nothing.
     */
    protected void writeTabs (Writer writer, int tabNumber) throws IOException {
    	for (int x = 0; x < tabNumber ; x++) {
    		writer.write(TAB_CHAR);
    	}
    }

	public String getName() {
		return this.name;
	}

	/**
	 * Adds a child element.
	 * @param element
	 */
	public void addElement(AbstractX400FileElement element) {
		children.add(element);
	}
}
