package com.elronor.collaboration;

import java.io.Serializable;

/**
 * Identifies a category by its id string. Two ids are equal when their strings are equal, and
 * toString returns the id string.
 */
public class CategoryId implements Serializable {

	private final String id;

	public CategoryId(String id) {
		this.id = id;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof CategoryId)) return false;
		String other = ((CategoryId) o).id;
		return id == null ? other == null : id.equals(other);
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}

	@Override
	public String toString() {
		return id;
	}
}
