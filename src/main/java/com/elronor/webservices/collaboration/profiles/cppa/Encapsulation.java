/*
 * Maps a CPA encapsulation from its JAXB form into a JPA entity in the CpaEncapsulations table,
 * joined to its parent table by the OID key. The parseChild override lets the parent parse the
 * shared composite-list fields, then casts its argument to the encapsulation type and builds the
 * owned Constituent. That Constituent is persisted and removed along with this entity and is
 * loaded lazily.
 */
package com.elronor.webservices.collaboration.profiles.cppa;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.log4j.Logger;
import org.apache.openjpa.persistence.Dependent;

@Entity
@Table(name="CpaEncapsulations")
@PrimaryKeyJoinColumn(name="OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class Encapsulation
    extends AbstractCompositeListChild
{
    /**
     * Get private logger instance
     */
    private static final Logger logger = Logger.getLogger( Encapsulation.class.getName() );

    public Encapsulation()
    {
    }
    /**
     * @param v20bEncapsulation JAXB encapsulation to parse
     */
    public Encapsulation( com.elronor.webservices.collaboration.profiles.cppa.v20b.Encapsulation v20bEncapsulation )
        throws CpaException
    {
        super( v20bEncapsulation );
    }
    
    @OneToOne(cascade={CascadeType.PERSIST,CascadeType.REMOVE},fetch=FetchType.LAZY)
    @JoinColumn(name="ConstituentOID",nullable=false)
    @Dependent(true)
    private Constituent constituent;
    public Constituent getConstituent()
    {
        return constituent;
    }
    public void setConstituent( Constituent constituent)
    {
        this.constituent = constituent;
    }
    
    /**
     * @param v20bEncapsulation JAXB encapsulation whose constituent is parsed
     */
    private void parseConstituent( com.elronor.webservices.collaboration.profiles.cppa.v20b.Encapsulation v20bEncapsulation )
        throws CpaException
    {
        // Every call replaces the current constituent with a newly built one.
        this.constituent = new Constituent( v20bEncapsulation.getConstituent() );
    }
    
    /**
     * @param v20bEncapsulation JAXB encapsulation to parse into this JPA instance
     * @throws CpaException
     */
    @Override
    protected void parseChild( com.elronor.webservices.collaboration.profiles.cppa.v20b.AbstractCompositeListChild v20bEncapsulation )
        throws CpaException
    {
        super.parseChild( v20bEncapsulation );
        
        // Parent parsing runs first; the cast throws ClassCastException if the argument is not an
        // Encapsulation.
        parseConstituent( (com.elronor.webservices.collaboration.profiles.cppa.v20b.Encapsulation)v20bEncapsulation );
    }
}
