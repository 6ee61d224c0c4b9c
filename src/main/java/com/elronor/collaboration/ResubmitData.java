/*
 * Stores one name and value pair for its owning message. The value always passes through setValue,
 * both in the constructor and later, which cuts it to at most 4000 characters so that it fits the
 * DataValue column.
 */
package com.elronor.collaboration;

import com.elronor.persistence.AbstractPersistableObject;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Version;

/**
 * One metadata item of a message, kept so that the message can be resubmitted with it.
 */
@Entity
@Table(name = "ResubmitData")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"UWF_UNWRITTEN_FIELD","DM_NUMBER_CTOR","NP_BOOLEAN_RETURN_NULL"}, justification="these findbugs are in the OpenJPA code, not fixable from our code.")
public class ResubmitData extends AbstractPersistableObject implements Metadata {

	/**
	 * Values are cut to the column length.
	 */
	private static final int MAX_VALUE_LENGTH = 4000;

	@Id
	@GeneratedValue()
	@Column(name="OID")
	private long jpaId;

	@Version
	@Column(name="JdoVersion")
	private int jpaVersion;

	@Column(name="Name")
	private String name;

	@Column(name="DataValue", length=MAX_VALUE_LENGTH)
	private String value;

	// Loaded lazily; stored in the MessageOID column.
	@ManyToOne(fetch=FetchType.LAZY)
	@JoinColumn(name="MessageOID")
	private Message owningMessage;

	// Used by JPA; leaves the name, value and message null.
	public ResubmitData() {}

	public ResubmitData(String name, String value, Message owningMessage) {
		this.name = name;
		setValue(value);
		this.owningMessage = owningMessage;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		// A 4500-character value keeps only its first 4000 characters; a value of exactly 4000
		// characters, or null, is stored unchanged.
		this.value = (value != null && value.length() > MAX_VALUE_LENGTH) ? value.substring(0, MAX_VALUE_LENGTH) : value;
	}

	public Message getOwningMessage() {
		return owningMessage;
	}
}
