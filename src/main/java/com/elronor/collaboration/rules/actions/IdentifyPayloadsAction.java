package com.elronor.collaboration.rules.actions;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.documentidentification.DocumentIdentifier;
import com.elronor.collaboration.documentidentification.ParsingException;
import com.elronor.collaboration.rules.MessageContext;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;

import org.apache.log4j.Logger;
import org.apache.openjpa.persistence.Dependent;
import org.apache.openjpa.persistence.ElementDependent;
import org.apache.openjpa.persistence.PersistentMap;
import org.apache.openjpa.persistence.jdbc.ContainerTable;
import org.apache.openjpa.persistence.jdbc.ElementJoinColumn;
import org.apache.openjpa.persistence.jdbc.KeyColumn;
import org.apache.openjpa.persistence.jdbc.XJoinColumn;

/**
 * Inspects the payloads of a message searching for data matching a
 * criteria. If the data is found the message will be assigned appropriate
 * metadata.
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public abstract class IdentifyPayloadsAction extends Action {
	/**
	 * Logger for this class
	 */
	private static Logger logger = Logger.getLogger(IdentifyPayloadsAction.class.getName());

    /**
     * Metadata is written to the message whenever the identifier matches. It is stored as
     * name/value rows in its own table and loaded lazily.
     */
    @ElementDependent
    @PersistentMap(keyType=String.class, elementType=String.class, keyCascade=CascadeType.PERSIST, elementCascade=CascadeType.PERSIST, fetch=FetchType.LAZY)
    @ContainerTable(name="IdentifyPayloadActionsMetadata", 
                    joinColumns={@XJoinColumn(name="IdentifyPayloadActionOID")})
    @ElementJoinColumn(name="MetadataValue")
    @KeyColumn(name="MetadataName")
    Map<String,String> metadata = new HashMap<String,String>();

    @Dependent
	@OneToOne(fetch=FetchType.LAZY,cascade={CascadeType.PERSIST,CascadeType.REMOVE})
	@JoinColumn(name="DocumentIdentifierOID", nullable=false)
    protected DocumentIdentifier identifier;
    
    public Map<String, String> getMetadata() {
        return metadata;
    }

    public void setMetadata(Map<String, String> metadata) {
        this.metadata = metadata;
    }

    /**
     * Copies the settings from this instance of an IdentifyPayloadsAction into
     * the given instance.
     *
     * @param destination The instance to copy to.
     */
    public void copyInto(Object destination) {
    	if (destination == null) {
    		return;
    	}
    	IdentifyPayloadsAction theCopy = (IdentifyPayloadsAction) destination;
		// putAll merges into the destination's map. Entries already there are kept unless the same
		// key is copied, and the destination map must be non-null.
		theCopy.metadata.putAll(metadata);
        // The copy gets its own identifier rather than sharing this one. The identifier is
        // dependent and cascades REMOVE, so deleting one action must not delete an identifier the
        // other still refers to.
        DocumentIdentifier copyIdentifier =
            identifier == null ? null : (DocumentIdentifier) identifier.copy();
        theCopy.identifier = copyIdentifier;
        super.copyInto(theCopy);
    }

	/**
	 * Replaces the metadata of this action with the entries of the optional
	 * "assignMetadataIfMatch" map in the provided parameters.
     *
     * @param parameters A Map of parameters in key/value form.
     * @return Always true.
	 */
	@SuppressWarnings("unchecked")
    public boolean acceptParameters(Map<String, Object> parameters) {
        // A fresh map means no earlier entries survive. Parameters without "assignMetadataIfMatch"
        // leave the action with empty metadata.
        metadata = new HashMap<String, String>();
        
        Map<String, String> assignments = (Map<String, String>)
            parameters.get("assignMetadataIfMatch");
        if (assignments != null) {
    		metadata.putAll(assignments);
        }

    	return true;
	}

    /**
     * Helper method for applying metadata to the specified
     * <code>Message</code>. This method may be called by sub-classes if they
     * determine metadata is to be applied to the message.
     *
     * @param message The message to which metadata will be applied if defined
     *            in this action.
     */
    protected void applyMetadata(Message message) {
    	// A null or empty map leaves the message unchanged.
    	if (metadata != null && metadata.size() > 0) {
    		Iterator<Entry<String, String>> entries = metadata.entrySet().iterator();
    		while (entries.hasNext()) {
    			Entry<String, String> entry = entries.next();
    			message.setMetadata(entry.getKey(), entry.getValue());
    		}
    	}
    }

    /**
     * Helper method for attempting to identify a document based on the
     * identifier property. Does nothing if the identifier was not defined.
     *
     * @param context The message context to be inspected.
     */
    protected void evaluateIdentifier(MessageContext context) {
    	if (context != null && identifier != null) {
    		try {
				Message message = context.getMessage();
				if (identifier.matches(context)) {
					if (identifier.getDocumentType() != null) {
						// Exactly one of DocumentTypeId or DocumentType is set. The resolved
						// type's id takes precedence over the plain name.
						message.setMetadata("DocumentTypeId",
								identifier.getDocumentType().getId());
					} else {
						message.setMetadata("DocumentType",
								identifier.getDocumentTypeName());
					}
					identifier.parseAttributes(context);
			        // Configured metadata is applied last, so an entry named DocumentTypeId or
			        // DocumentType overwrites the value set above.
			        applyMetadata(message);
				}
			} catch (ParsingException e) {
				// The exception is logged and not rethrown, so evaluation continues. Metadata
				// already set before the failure, such as the document type, stays on the message.
				logger.error("An error occurred while trying to identify a payload.", e);
			}
    	}
    }
}
