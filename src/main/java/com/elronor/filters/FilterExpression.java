/*
 * JPA entity stored in the FilterExpressions table that pairs a FilterExpressionUsage with the
 * root of one Expression tree. The generated OID is the key and JdoVersion holds the version
 * number JPA uses for optimistic locking. The expression is loaded lazily, and persisting or
 * removing this entity cascades to it. Because its join column is not nullable, an expression must
 * be set before the entity is stored. The OpenJPA @Dependent marker also deletes the referenced
 * expression when it is no longer referenced from here.
 */
package com.elronor.filters;

import com.elronor.alerts.sources.criteria.Expression;
import com.elronor.persistence.AbstractPersistableObject;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.openjpa.persistence.Dependent;

@Entity
@Table( name = "FilterExpressions" )
@edu.umd.cs.findbugs.annotations.SuppressWarnings(
    value = { "UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL" },
    justification = "these findbugs are in the OpenJPA code, not fixable from our code." )
public class FilterExpression extends AbstractPersistableObject
{
    @Id @Column(name="OID") @GeneratedValue
    private long jpaId;

    @Version @Column(name="JdoVersion")
    private int jpaVersion;

    // The no-argument constructor below leaves expressionUsage null until JPA fills it from the
    // ExpressionUsage column.
    public FilterExpression( FilterExpressionUsage filterExpressionUsage )
    {
        expressionUsage = FilterExpressionUsage.INTEGRATION;
        expressionUsage = filterExpressionUsage;
    }

    public FilterExpression() {}

    public long getJpaId()
    {
        return jpaId;
    }

    public int getJpaVersion()
    {
        return jpaVersion;
    }

    @Column(name="ExpressionUsage")
    @Enumerated(EnumType.STRING)
    private FilterExpressionUsage expressionUsage;

    public FilterExpressionUsage getUsage()
    {
        return expressionUsage;
    }

    @OneToOne(cascade = { CascadeType.PERSIST, CascadeType.REMOVE }, fetch = FetchType.LAZY)
    @JoinColumn(name="ExpressionOID", nullable = false) @Dependent
    private Expression expression;

    public Expression getExpression() { return expression; }
    public void setExpression( Expression expression ) { this.expression = expression; }


    @Override
    public String toString()
    {
        // Prints the expression tree's own text, or an empty string before an expression has been
        // set.
        return expression != null ? expression.toString() : "";
    }
}
