/*
 * A JPA entity message state, kept in the "messages" data cache and the single-table state
 * hierarchy, that reports its name as TYPE and otherwise takes all behavior from
 * UnpackagedMessageState.
 */
package com.elronor.collaboration;

import java.io.Externalizable;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.openjpa.persistence.DataCache;

/**
 * Message state of type {@value #TYPE}.
 */
@Entity
@DataCache(name = "messages")
@Inheritance(strategy=InheritanceType.SINGLE_TABLE)
public class CreatedReceiptState extends UnpackagedMessageState implements
		Externalizable {

	public static final String TYPE = "CreatedReceipt";

	@Override
	public String getName() {
		return TYPE;
	}

	// Public no-argument constructor required by Externalizable
	public CreatedReceiptState() {
	}
}
