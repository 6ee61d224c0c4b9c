/*
 * A serializable name and value pair; the no-argument constructor leaves both null until the
 * setters are called.
 */
package com.elronor.api.metadata;

import java.io.Serializable;

/**
 * A metadata name and its value.
 */
public class SimpleMetadataItem implements MetadataItem, Serializable {

	public SimpleMetadataItem() {
	}

	public SimpleMetadataItem(String name, String value) {
		this.name = name;
		this.value = value;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getValue() {
		return value;
	}

	@Override
	public void setValue(String value) {
		this.value = value;
	}

	protected String name;

	protected String value;

}
