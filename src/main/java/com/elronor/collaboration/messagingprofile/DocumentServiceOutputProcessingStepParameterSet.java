/*
 * Holds a named, typed and described parameter set that belongs to a
 * DocumentServiceOutputProcessingStep, persisted as a JPA entity. The owner is attached through
 * setOwningComponent, which checks the runtime type before storing it in the lazily loaded
 * many-to-one link. getOwningType reports the fixed owner kind, and copy builds a fresh instance
 * that the inherited copyInto fills.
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
public class DocumentServiceOutputProcessingStepParameterSet extends ProcessingStepParameterSet
{
    /**
     * Returned by getOwningType, so callers learn the owner kind from a constant and the lazy
     * owner field is never touched.
     */
    public static final String OWNING_TYPE = "DocumentServiceOutputProcessingStep";


    /**
     * The OwningComponentOID column is non-null, so a set needs an owner before it is flushed. The
     * PERSIST cascade also saves a new owner when this set is persisted.
     */
    @ManyToOne(fetch = FetchType.LAZY, cascade=CascadeType.PERSIST)
    @JoinColumn(name="OwningComponentOID", nullable=false)
    private com.elronor.collaboration.messagingprofile.DocumentServiceOutputProcessingStep owningDocumentServiceOutputProcessingStep;


    public DocumentServiceOutputProcessingStepParameterSet(final String name,
                                                           final String type,
                                                           final String description)
    {
        super(name, type, description);
    }

    /**
     * No-argument constructor, needed by JPA and used by copy.
     */
    public DocumentServiceOutputProcessingStepParameterSet() {super();}

    /**
     * Gets the owning component
     */
    public com.elronor.collaboration.messagingprofile.DocumentServiceOutputProcessingStep getOwningComponent()
    {
        return this.owningDocumentServiceOutputProcessingStep;
    }

    /**
     * Sets the owning component of this parameter set
     *
     * @throws IllegalArgumentException if the owning component type is not valid
     */
    public void setOwningComponent(Object obj)
    {
        //validate
        if (!(obj instanceof DocumentServiceOutputProcessingStep)) {
            // A null argument also fails the instanceof test and lands here, and the current owner
            // stays unchanged.
            throw new IllegalArgumentException("Invalid component type. "
                                               + " Owning component must be of type "
                                               + "com.elronor.collaboration.messagingprofile."
                                               + "DocumentServiceOutputProcessingStep");
        }

        this.owningDocumentServiceOutputProcessingStep = (DocumentServiceOutputProcessingStep)obj;
    }

    public String getOwningType()
    {
        return OWNING_TYPE;
    }

    public Object copy()
    {
        DocumentServiceOutputProcessingStepParameterSet copy = new DocumentServiceOutputProcessingStepParameterSet();
        // The new instance starts with a null owner, and whatever copyInto carries over decides
        // the rest.
        copyInto(copy);

        return copy;
    }
}
