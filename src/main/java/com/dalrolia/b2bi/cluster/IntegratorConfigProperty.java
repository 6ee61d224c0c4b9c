/*
 * JPA entity mapping one row of the IntegratorConfigProperty table to a free-form name/value
 * string pair. Rows are built with the two-argument constructor or loaded by the persistence
 * provider through the no-argument one, and only name and value can be changed afterwards.
 */
package com.dalrolia.b2bi.cluster;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 *  Modeling the IntegratorConfigProperty table
 */
@Entity
@Table(name = "IntegratorConfigProperty")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"NP_BOOLEAN_RETURN_NULL", "UWF_UNWRITTEN_FIELD"}, justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class IntegratorConfigProperty {
    // Surrogate key from column OID, filled by the persistence provider; it has no setter, so a
    // new object reads 0 until persisted.
    @Id
    @GeneratedValue
    @Column(name = "OID")
    private long jpaId;
    @Column(name = "Name")
    private String name;
    @Column(name = "Value")
    private String value;

    // Needed by JPA to create instances when loading rows; leaves name and value null.
    public IntegratorConfigProperty() {
    }

    public IntegratorConfigProperty(final String name, final String value) {
        this.name = name;
        this.value = value;
    }

    public long getJpaId() {
        return jpaId;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(final String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // Shows only name and value, not the generated id.
        return "IntegratorConfigProperty{" +
                "name='" + name + '\'' +
                ", value='" + value + '\'' +
                '}';
    }
}
