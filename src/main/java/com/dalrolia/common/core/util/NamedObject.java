package com.dalrolia.common.core.util;

import java.io.Serializable;

/**
 * A value with a name, such as one line of a server message and its level.
 */
public class NamedObject implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final Object value;

	public NamedObject(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	@Override
	public String toString() {
		return name + "=" + value;
	}
}
