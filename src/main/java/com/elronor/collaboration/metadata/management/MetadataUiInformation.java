package com.elronor.collaboration.metadata.management;

import com.elronor.collaboration.metadata.information.Type;

import java.util.List;

/**
 * What a user interface needs to edit a metadata value: its type, the values to choose from
 * and whether a list value may be edited.
 */
public class MetadataUiInformation {

	private final Type type;
	private List<String> values;
	private boolean editableList;

	public MetadataUiInformation(Type type) {
		this.type = type;
	}

	public Type getType() {
		return type;
	}

	public List<String> getValues() {
		return values;
	}

	public void setValues(List<String> values) {
		this.values = values;
	}

	public boolean isEditableList() {
		return editableList;
	}

	public void setEditableList(boolean editableList) {
		this.editableList = editableList;
	}
}
