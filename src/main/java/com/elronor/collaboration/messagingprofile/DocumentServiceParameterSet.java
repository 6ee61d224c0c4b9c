/*
 * Stores a parameter set owned by a DocumentService as a JPA entity, built the same way as the
 * output-step variant but with a different owner type. setOwningComponent accepts any Object and
 * stores it only if it is a DocumentService. copy clones through the no-argument constructor plus
 * the inherited copyInto, and getOwningType reports the fixed OWNING_TYPE.
 */
package com.elronor.collaboration.messagingprofile;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class DocumentServiceParameterSet extends ProcessingStepParameterSet
{
    public static final String OWNING_TYPE = "DocumentService";


    /**
     * Lazy many-to-one on the required OwningComponentOID column, the same column name the
     * output-step set uses. The PERSIST cascade saves a new DocumentService together with this
     * set.
     */
    @ManyToOne(fetch = FetchType.LAZY, cascade=CascadeType.PERSIST)
    @JoinColumn(name="OwningComponentOID", nullable=false)
    private com.elronor.collaboration.messagingprofile.DocumentService owningDocumentService;


    public DocumentServiceParameterSet(final String name,
                                       final String type,
                                       final String description)
    {
        super(name, type, description);
    }

    /**
     * Used by JPA and by copy, and leaves the owner null until setOwningComponent runs.
     */
    public DocumentServiceParameterSet() {}

    /**
     * Gets the owning component
     */
    public com.elronor.collaboration.messagingprofile.DocumentService getOwningComponent()
    {
        return this.owningDocumentService;
    }

    /**
     * Sets the owning component of this parameter set
     *
     * @throws IllegalArgumentException if the owning component type is not valid
     */
    public void setOwningComponent(Object obj)
    {
        //validate
        if (!(obj instanceof DocumentService)) {
            // Reached for null as well as for a wrong type such as a String, and the stored owner
            // is left untouched.
            throw new IllegalArgumentException("Invalid component type. "
                                               + " Owning component must be of type "
                                               + "com.elronor.collaboration.messagingprofile."
                                               + "DocumentService");
        }

        this.owningDocumentService = (DocumentService)obj;
    }

    public String getOwningType()
    {
        return OWNING_TYPE;
    }

    public Object copy()
    {
        DocumentServiceParameterSet copy = new DocumentServiceParameterSet();
        copyInto(copy);

        return copy;
    }
}
