package com.elronor.collaboration;

import com.elronor.persistence.AbstractPersistableObject;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import javax.persistence.Version;

/**
 * One attribute field of a property template: its name, its style, the values it may take when
 * enumerated, and whether it is required and used for searching or processing. The attribute
 * values that parties, documents and agreements hold for it refer back to it.
 */
@Entity
@Table(name = "PropertyFields")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"UWF_UNWRITTEN_FIELD","DM_NUMBER_CTOR","NP_BOOLEAN_RETURN_NULL"}, justification="these findbugs are in the OpenJPA code, not fixable from our code.")
public class PropertyField extends AbstractPersistableObject {

	/**
	 * How a field is entered: as free text, or by selecting among its values.
	 */
	public static enum FieldStyles {
		FREETEXT,
		MULTISELECT
	}

	@Id
	@GeneratedValue()
	@Column(name="OID")
	private long jpaId;

	@Version
	@Column(name="JdoVersion")
	private int jpaVersion;

	@Column(name="Name")
	private String name;

	@Enumerated(EnumType.STRING)
	@Column(name="Style")
	private FieldStyles style = FieldStyles.FREETEXT;

	@Column(name="Required")
	private boolean required;

	@Column(name="UsedForSearching")
	private boolean usedForSearching;

	@Column(name="UsedForProcessing")
	private boolean usedForProcessing;

	@ElementCollection(fetch=FetchType.EAGER)
	@CollectionTable(name="PropertyFieldItems", joinColumns=@JoinColumn(name="PropertyFieldOID"))
	@OrderColumn(name="Sequence")
	@Column(name="Value")
	private List<String> values = new ArrayList<String>();

	@ManyToOne(fetch=FetchType.LAZY)
	@JoinColumn(name="PropertyTemplateOID")
	private PropertyTemplate template;

	@OneToMany(fetch=FetchType.LAZY, mappedBy="propertyField")
	private List<PropertyFieldValue> propertyFieldValues = new ArrayList<PropertyFieldValue>();

	public PropertyField() {}

	public long getJpaId() {
		return jpaId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public FieldStyles getStyle() {
		return style;
	}

	public void setStyle(FieldStyles style) {
		this.style = style;
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public boolean isUsedForSearching() {
		return usedForSearching;
	}

	public void setUsedForSearching(boolean usedForSearching) {
		this.usedForSearching = usedForSearching;
	}

	public boolean isUsedForProcessing() {
		return usedForProcessing;
	}

	public void setUsedForProcessing(boolean usedForProcessing) {
		this.usedForProcessing = usedForProcessing;
	}

	public List<String> getValues() {
		return values;
	}

	public void setValues(List<String> values) {
		this.values = values;
	}

	/**
	 * A field is enumerated when it has a list of values to choose from.
	 */
	public boolean isEnumerated() {
		return values != null && !values.isEmpty();
	}

	public PropertyTemplate getTemplate() {
		return template;
	}

	void setTemplate(PropertyTemplate template) {
		this.template = template;
	}

	public void addPropertyFieldValue(PropertyFieldValue value) {
		propertyFieldValues.add(value);
	}

	public void removePropertyFieldValue(PropertyFieldValue value) {
		propertyFieldValues.remove(value);
	}
}
