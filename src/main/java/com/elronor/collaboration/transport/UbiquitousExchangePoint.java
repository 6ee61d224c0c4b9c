package com.elronor.collaboration.transport;

import java.io.Externalizable;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

/**
 * Abstract base for exchange points that run on every trading engine node at once, such as the
 * bundled servers and the asynchronous JMS consumers; the ubiquitous distributor starts them on
 * all nodes. It adds no persistent fields of its own.
 */
@Entity
@Table(name = "UbiquitousExchangePoints")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public abstract class UbiquitousExchangePoint extends ExchangePoint implements Externalizable
{
	public UbiquitousExchangePoint()
	{
	}
}
