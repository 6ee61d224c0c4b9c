package com.elronor.collaboration.parsers;

/**
 * Describes one configurable property of a parser: its name, a description for the user and
 * the value used when none is configured.
 */
public class PropertyDescriptor {

	private final String name;
	private final String description;
	private final String defaultValue;

	public PropertyDescriptor(String name, String description, String defaultValue) {
		this.name = name;
		this.description = description;
		this.defaultValue = defaultValue;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getDefaultValue() {
		return defaultValue;
	}
}
