/*
 * Holds an ordered list of PropertyField children for one assigned type, looked up by name or
 * added, removed and created here. The link is stored on the field side through its template
 * column, so addField and removeField set the field's back-reference along with the list. The six
 * nested entities share one table, told apart by the Class column. Each one's name constructor
 * fixes the type to the same PropertyFieldValue constant it uses as its discriminator value, so
 * getAssignedType matches the stored class value. isDefault only compares a name against the fixed
 * list of built-in names.
 */
package com.elronor.collaboration;

import com.elronor.persistence.AbstractPersistableObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.openjpa.persistence.ElementDependent;

/**
 * A named set of attribute fields for one kind of object. Each subclass is the template for the
 * kind named by its assigned type, which is the same string as the discriminator of the
 * matching PropertyFieldValue subclass.
 */
@Entity
@Table(name = "PropertyTemplates")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "Class", discriminatorType = DiscriminatorType.STRING)
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"UWF_UNWRITTEN_FIELD","DM_NUMBER_CTOR","NP_BOOLEAN_RETURN_NULL"}, justification="these findbugs are in the OpenJPA code, not fixable from our code.")
public abstract class PropertyTemplate extends AbstractPersistableObject {

	/**
	 * Names of the built-in templates, one per assigned type.
	 */
	private static final List<String> DEFAULT_TEMPLATES = Arrays.asList("DefaultPartyAttributeTemplate",
			"DefaultDocumentAttributeTemplate", "DefaultAgreementAttributeTemplate",
			"DefaultDocumentAgreementAttributeTemplate", "DefaultDocumentServiceAttributeTemplate",
			"DefaultMetadataProfileAttributeTemplate");

	@Id
	@GeneratedValue()
	@Column(name="OID")
	private long jpaId;

	// JPA raises this on each update and rejects an update made from a stale copy.
	@Version
	@Column(name="JdoVersion")
	private int jpaVersion;

	@Column(name="Name")
	private String name;

	// Set only through the protected constructor; no setter changes it afterwards.
	@Column(name="Type")
	private String type;

	// Because of mappedBy, adding to this list alone does not link a field; the field's own
	// template reference must be set too. Persisting or removing the template cascades to its
	// fields, and Sequence keeps their list order.
	@OneToMany(fetch=FetchType.LAZY, cascade={CascadeType.PERSIST,CascadeType.REMOVE}, mappedBy="template")
	@OrderColumn(name="Sequence")
	@ElementDependent(true)
	private List<PropertyField> fields = new ArrayList<PropertyField>();

	// Used by JPA, which leaves the name and type null until it loads them.
	protected PropertyTemplate() {}

	protected PropertyTemplate(String name, String type) {
		this.name = name;
		this.type = type;
	}

	/**
	 * Whether the name is one of the built-in templates.
	 */
	public static boolean isDefault(String templateName) {
		// Exact, case-sensitive match; a null name returns false because the list holds no null.
		return DEFAULT_TEMPLATES.contains(templateName);
	}

	public long getJpaId() {
		return jpaId;
	}

	public String getName() {
		return name;
	}

	/**
	 * The kind of object this template is for, for example "Party" or "WTDocument".
	 */
	public String getAssignedType() {
		return type;
	}

	public List<PropertyField> getFields() {
		return fields;
	}

	/**
	 * @return the field with the given name, or null
	 */
	public PropertyField getFieldByName(String fieldName) {
		// Linear scan in list order, so with duplicate names the first match wins; fields with a
		// null name are skipped, and a null fieldName matches nothing.
		for (PropertyField field : fields) {
			if (field.getName() != null && field.getName().equals(fieldName)) {
				return field;
			}
		}
		return null;
	}

	public void addField(PropertyField field) {
		// Sets the owning side first so the field's template column is written when it is flushed.
		field.setTemplate(this);
		fields.add(field);
	}

	/**
	 * Removes the field; being dependent, it is deleted when the change is flushed.
	 */
	public void removeField(PropertyField field) {
		fields.remove(field);
		// Clears the back-reference so the removed field no longer points at this template.
		field.setTemplate(null);
	}

	/**
	 * Creates, persists and adds a free text field.
	 */
	public PropertyField addFreeTextField(EntityManager entityManager, String fieldName, boolean required,
			boolean usedForSearching, boolean usedForProcessing) {
		PropertyField field = new PropertyField();
		field.setName(fieldName);
		field.setStyle(PropertyField.FieldStyles.FREETEXT);
		field.setRequired(required);
		field.setUsedForSearching(usedForSearching);
		field.setUsedForProcessing(usedForProcessing);
		// Linked before persist, so the field already carries its template when it becomes
		// managed.
		addField(field);
		entityManager.persist(field);
		return field;
	}

	// The no-argument constructor is for JPA; the name constructor is the one that sets the
	// assigned type.
	@Entity
	@DiscriminatorValue(PropertyFieldValue.DISCRIMINATOR_PARTY)
	public static class PartyPropertyTemplate extends PropertyTemplate {
		public PartyPropertyTemplate() {}

		public PartyPropertyTemplate(String name) {
			super(name, PropertyFieldValue.DISCRIMINATOR_PARTY);
		}
	}

	@Entity
	@DiscriminatorValue(PropertyFieldValue.DISCRIMINATOR_DOCUMENT)
	public static class DocumentPropertyTemplate extends PropertyTemplate {
		public DocumentPropertyTemplate() {}

		public DocumentPropertyTemplate(String name) {
			super(name, PropertyFieldValue.DISCRIMINATOR_DOCUMENT);
		}
	}

	@Entity
	@DiscriminatorValue(PropertyFieldValue.DISCRIMINATOR_AGREEMENT)
	public static class AgreementPropertyTemplate extends PropertyTemplate {
		public AgreementPropertyTemplate() {}

		public AgreementPropertyTemplate(String name) {
			super(name, PropertyFieldValue.DISCRIMINATOR_AGREEMENT);
		}
	}

	@Entity
	@DiscriminatorValue(PropertyFieldValue.DISCRIMINATOR_DOCUMENT_AGREEMENT)
	public static class DocumentAgreementPropertyTemplate extends PropertyTemplate {
		public DocumentAgreementPropertyTemplate() {}

		public DocumentAgreementPropertyTemplate(String name) {
			super(name, PropertyFieldValue.DISCRIMINATOR_DOCUMENT_AGREEMENT);
		}
	}

	@Entity
	@DiscriminatorValue(PropertyFieldValue.DISCRIMINATOR_DOCUMENT_SERVICE)
	public static class DocumentServiceAttributeTemplate extends PropertyTemplate {
		public DocumentServiceAttributeTemplate() {}

		public DocumentServiceAttributeTemplate(String name) {
			super(name, PropertyFieldValue.DISCRIMINATOR_DOCUMENT_SERVICE);
		}
	}

	@Entity
	@DiscriminatorValue(PropertyFieldValue.DISCRIMINATOR_METADATA_PROFILE)
	public static class MetadataProfileAttributeTemplate extends PropertyTemplate {
		public MetadataProfileAttributeTemplate() {}

		public MetadataProfileAttributeTemplate(String name) {
			super(name, PropertyFieldValue.DISCRIMINATOR_METADATA_PROFILE);
		}
	}
}
