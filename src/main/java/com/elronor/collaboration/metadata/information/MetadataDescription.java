/*
 * Holds a metadata name and its usage lines, with equals and hashCode both computed over those two
 * fields.
 */
package com.elronor.collaboration.metadata.information;

import java.util.List;

/**
 * The name of a metadata and the usage text that its type annotation gives.
 */
public class MetadataDescription {

	private String name;
	private List<String> usage;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<String> getUsage() {
		return usage;
	}

	public void setUsage(List<String> usage) {
		this.usage = usage;
	}

	@Override
	public int hashCode() {
		// A null field counts as 0, so a null name and null usage hash to 0, in line with equals
		// treating two nulls as equal. Changing a field after hashing changes the hash.
		return 31 * (name == null ? 0 : name.hashCode()) + (usage == null ? 0 : usage.hashCode());
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof MetadataDescription)) return false;
		MetadataDescription other = (MetadataDescription) o;
		return (name == null ? other.name == null : name.equals(other.name))
				&& (usage == null ? other.usage == null : usage.equals(other.usage));
	}
}
