/*
 * Persists an FTP-server exchange point and manages its ordered list of FTP subdirectories, each
 * linked to an FTP user. It also holds the file naming, duplicate handling and download deletion
 * settings. Subdirectory changes go through methods that rebuild a transient cache of the first
 * subdirectory whose user belongs to the owning party. The default subdirectory, the URL, the
 * completeness check and the fingerprint are all built from that cache and the list order. Each
 * persistent field is read and written through static pc accessors that notify an attached OpenJPA
 * StateManager, or touch the field directly when none is attached. Externalization writes
 * inherited and own fields in one fixed order, and reading must follow that same order.
 */
package com.elronor.collaboration.transport.ftp.server;

import com.dalrolia.dmznode.DmzZone;
import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.inlineprocessing.InlineProcessorList;
import com.elronor.collaboration.messagingprofile.DocumentService;
import com.elronor.collaboration.transport.ConsumptionProperties;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointSecurity;
import com.elronor.collaboration.transport.FileNamePreserveMode;
import com.elronor.collaboration.transport.MetadataMappingSupport;
import com.elronor.collaboration.transport.MetadataTemplateConsumptionProperties;
import com.elronor.collaboration.transport.ServerExchangePoint;
import com.elronor.collaboration.transport.ServerSettings;
import com.elronor.tradingengine.transport.FilenameDelivery;
import com.elronor.tradingengine.transport.ftp.FtpConstants;
import com.elronor.util.UrlUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.ElementDependent;
import org.apache.openjpa.util.UserException;

/**
 * Exchange point that uses the FTP server
 * as the server transport implementation.
 */
@Entity
@Table( name="FtpServerExchangePoints" )
@PrimaryKeyJoinColumn(name="OID")
@Inheritance( strategy=InheritanceType.JOINED )
public abstract class FtpServerExchangePoint extends ServerExchangePoint
						               implements MetadataMappingSupport, FilenameDelivery,
						                          PersistenceCapable, Externalizable {

    // Constants
	
	private static final Logger logger = Logger.getLogger( FtpServerExchangePoint.class );

    // Constants that refer to object attributes
	
    public static final String ATTR_FTP_SUBDIRECTORIES = "ftpSubdirectories";

    // Instance variables
    
    @JoinColumn(name="FtpServerExchangePointsOID", nullable=false)
    @OneToMany(cascade={CascadeType.PERSIST, CascadeType.REMOVE}, fetch=FetchType.LAZY)
    @OrderColumn(name="Sequence")
    @ElementDependent(true)
    public List<FtpSubdirectory> ftpSubdirectories = new ArrayList<FtpSubdirectory>( 0 );
    
    /**
     * Ordered metadata names kept in their own collection table. The Sequence column keeps the
     * list order across loads, and the elements depend on this exchange point.
     */
    @ElementCollection(targetClass=String.class, fetch=FetchType.LAZY)
    @Column(name="MetadataName")
    @CollectionTable(name="FtpServerMetadataHierarchy",
                     joinColumns=@JoinColumn(name="FtpServerExchangePointsOID"))
    @OrderColumn(name="Sequence")
    @ElementDependent(true)
    public List<String> metadataHierarchy = new ArrayList<String>( 0 );
    
    /**
     * Defaults to true for new instances, but pcClearFields resets it to false, so a cleared
     * instance does not carry this default.
     */
    @Column(name="AlwaysConsumeFromSubdirs")
    public boolean alwaysConsumeFromSubdirs = true;
    
    /**
     * Defaults to true. It is read by preserveFilename() and customGenerateFilenameName(), and a
     * custom delivery name applies only while this is false.
     */
    @Column(name="PreserveFilename")
    public boolean preserveFilename = true;
    
    /**
     * Stored by enum ordinal, so reordering the FileNamePreserveMode constants would change how
     * stored rows are read back.
     */
    @Enumerated(EnumType.ORDINAL)
    @Column(name="PreserveFilenameMode")
    public FileNamePreserveMode preserveFilenameMode = FtpConstants.DEFAULT_OVERWRITE_DUPLICATES_PRESERVEMODE;
    
    /**
     * Defaults to false. When true, the exchange point reports that it will try to delete the
     * partner's file after a successful download.
     */
    @Column(name="DeleteAfterDownload")
    public boolean deleteAfterDownload = false;
    
    /**
     * Defaults to false. It is read and written only through modifyFtpServerDirectory() and
     * setModifyFtpServerDirectory().
     */
    @Column(name="ModifyFtpServerDirectory")
    public boolean modifyFtpServerDirectory = false;
    
    /**
     * Starts as an empty string, and the setter turns null into an empty string. A blank value
     * disables the custom delivery name in customGenerateFilenameName().
     */
    @Column(name="UserDefDeliveryFilename")
    public String userDefDeliveryFilename = "";

    /**
     * Starts as an empty string. In SEQUENCE mode a non-blank value makes
     * isCustomDuplicateSequence() return true.
     */
    @Column(name="UserDefDuplicateFilename")
    public String userDefDuplicateFilename= "";

    /**
     * Cache of the first subdirectory whose user belongs to the owning party. It is not persisted,
     * so postLoad, every list mutator, and getOwnersFirstSubdirectory() on first use must rebuild
     * it through updateOwnersSubdirectory().
     */
    private transient FtpSubdirectory ownersSubdirectory = null;
    
    /*
     * Object state/lifecycle methods
     */
    
    public FtpServerExchangePoint() {
        // Field initializers run after this call, so a new instance starts with an empty
        // subdirectory list and the defaults declared on the fields.
        super();
    }

    /**
     * Compare equality.
     *
     * @param o the Object to be compared; can be <B>null</B>
     * @return true if the specified object is equal to this object.
     */
    @Override
	public boolean equals( Object o ) {
        // Requires the exact same runtime class and super.equals to pass, then compares the flags,
        // the mode, both lists element by element, and the cached owner subdirectory. The two
        // user-defined filename strings are not compared.
        if ( this == o ) {
            return true;
        } else if (   ( o == null ) ||
        		      ( getClass() != o.getClass() ) ) {
            return false;
        } else if ( !super.equals( o ) ) {
            return false;
        }

        @SuppressWarnings("hiding")
        FtpServerExchangePoint that = (FtpServerExchangePoint)o;

        // The pc getters are used instead of the fields so that lazily loaded values are fetched
        // before they are compared.
        if ( pcGetalwaysConsumeFromSubdirs( this ) != pcGetalwaysConsumeFromSubdirs( that ) ) {
            return false;
        }

        if ( pcGetdeleteAfterDownload( this ) != pcGetdeleteAfterDownload( that ) ) {
            return false;
        }

        // Enum constants are singletons, so comparing them by reference is correct here.
        if ( pcGetpreserveFilenameMode( this ) != pcGetpreserveFilenameMode( that ) ) {
            return false;
        }
        
        if ( pcGetpreserveFilename( this ) != pcGetpreserveFilename( that ) ) {
            return false;
        }
        
        // This is a null-safe list comparison: it calls List.equals when this side is non-null,
        // and otherwise checks that the other side is null as well.
        if ( pcGetftpSubdirectories( this ) != null ?
        		!pcGetftpSubdirectories( this ).equals( pcGetftpSubdirectories( that ) ) :
                pcGetftpSubdirectories( that ) != null ) {
            return false;
        }
        
        if ( pcGetmetadataHierarchy( this ) != null ?
        		!pcGetmetadataHierarchy( this ).equals( pcGetmetadataHierarchy( that ) ) :
                pcGetmetadataHierarchy( that ) != null ) {
            return false;
        }

        // The transient cache takes part in equality, so two points with the same lists but caches
        // built at different times can compare unequal.
        if ( this.ownersSubdirectory != null ?
        	 !this.ownersSubdirectory.equals( that.ownersSubdirectory ) :
        	 that.ownersSubdirectory != null ) {
            return false;
        }

        if ( pcGetmodifyFtpServerDirectory( this ) != pcGetmodifyFtpServerDirectory( that ) ) {
            return false;
        }

        return true;
    }

    /**
     * Generate a hash code for the object.
     *
     * @return the hash code.
     */
    @Override
	public int hashCode() {
        // Uses the usual 31-multiplier chain over the same fields that equals compares. The mode
        // only contributes through overwriteIfDuplicate(), so OVERWRITE and APPEND give the same
        // hash, which stays consistent with equals.
        int result = super.hashCode();

        result = 31 * result + ( pcGetftpSubdirectories( this ) != null ? pcGetftpSubdirectories( this ).hashCode() : 0 );
        result = 31 * result + ( pcGetmetadataHierarchy( this ) != null ? pcGetmetadataHierarchy( this ).hashCode() : 0 );
        result = 31 * result + ( pcGetalwaysConsumeFromSubdirs( this ) ? 1 : 0 );
        result = 31 * result + ( pcGetpreserveFilename( this ) ? 1 : 0 );
        result = 31 * result + ( overwriteIfDuplicate() ? 1 : 0 );
        result = 31 * result + ( pcGetdeleteAfterDownload( this ) ? 1 : 0 );
        result = 31 * result + ( ownersSubdirectory != null ? ownersSubdirectory.hashCode() : 0 );
        result = 31 * result + ( pcGetmodifyFtpServerDirectory( this ) ? 1 : 0 );
        
        return result;
    }
    
    /**
     * Set ftp subdirs associated with exchange point
     * @param ftpSubdirectories list of {@link FtpSubdirectory}s 
     */
    public void setFtpSubdirectories( List<FtpSubdirectory> ftpSubdirectories ) throws FtpServerException {
        
    	// A null list is rejected so that later code can iterate over the field without null
    	// checks. An empty list is accepted.
    	if (ftpSubdirectories == null) {
    		throw new FtpServerException( "FtpSubdirectory list may not be null" );
    	}
        // The caller's list becomes the stored list, and the cache is rebuilt afterwards so that
        // it never points at a subdirectory from the old list.
        pcSetftpSubdirectories( this, ftpSubdirectories );
        
        // regenerate ownersSubdirectory
        updateOwnersSubdirectory();
    }
    
    /**
     * Return list of the ftp subdirectories.
     *
     * @return list of subdirectories
     */
    public List<FtpSubdirectory> getFtpSubdirectories() {
    	
        // The result is a read-only view over the stored list. Changes must go through
        // addFtpSubdirectory, removeFtpSubdirectory or setDefaultSubdirectory so the owner cache
        // stays in step.
        return Collections.unmodifiableList( pcGetftpSubdirectories( this ) );
    }
    
    /**
     * Get the Ftp sub-directories related to the owner Party of the exchange point. 
     * In most cases there will be only one owner subdirectory
     *  getDefaultSubdirectory() makes use of one if found
     *  
     * Note - If an ownersSubdirectory is set,
     * that FtpSubdirectory will first in the list
     * @return List of FtpSubdirectories corresponding to the owning party, 
     * may just be empty list if no owner FtpSubdirectories exist.
     */
    public List<FtpSubdirectory> getOwnerFtpSubdirectories() {
        
        // A new list is built on every call, so callers get a snapshot. If the owning party is
        // null, an empty list is returned.
        List<FtpSubdirectory> ownerFTPSubdirectories = new ArrayList<FtpSubdirectory>( 0 );
        Party owningParty = getOwningParty();
        
        if ( owningParty != null ) {
            
            // Walks the subdirectories in stored order, so owner subdirectories keep their
            // relative order apart from the cached one.
            for ( FtpSubdirectory ftpSubdirectory : (List<FtpSubdirectory>) pcGetftpSubdirectories( this ) ) {
            	
            	FtpUser ftpUser = ftpSubdirectory.getFtpUser();
                
                // A cached owner subdirectory is moved to index 0. The check compares references,
                // not equals. Example: [A(partner), B(owner), C(owner)] with B cached gives [B,
                // C]; with C cached it gives [C, B].
                if ( isUserForOwningParty( owningParty, ftpUser )) {
                	if ( ( ownersSubdirectory != null ) &&
                		 ( ownersSubdirectory == ftpSubdirectory) ) {
                		
                		ownerFTPSubdirectories.add(0, ftpSubdirectory);
                	}
                	else {
                		ownerFTPSubdirectories.add(ftpSubdirectory);
                	}
                }
                else if ( logger.isDebugEnabled() ) {
                	if (ftpUser != null) {
                		// The debug message tolerates a user without a party by printing null for
                		// its id.
                		logger.debug( "ftpUser id " + ((ftpUser.getParty() != null) ? ftpUser.getParty().getId() : null) + 
                				"and owningParty id " + owningParty.getId() + " is not equal");         			
                	}
                	else {
                		logger.debug( "ftpUser is null for ftpSubdirectory " + ftpSubdirectory.getSubdirectory());                		
                	}
                }
            }
        }
        // The result is wrapped read-only, even though the list was built here.
        return Collections.unmodifiableList( ownerFTPSubdirectories );
    }
    
    /**
     * Check whether given user belongs to the given party
     *
     * Note owningParty can be another party
     * @param owningParty
     * @param ftpUser
     * @return true if ftpUser party is not null and ftpUser's party id is the same as the owningparty id
     */
    private boolean isUserForOwningParty( Party owningParty, FtpUser ftpUser) {
    	
    	// Matches on party id rather than on the Party instance, so two separately loaded Party
    	// objects with the same id count as the same party. The caller must pass a non-null
    	// owningParty.
    	return (ftpUser != null &&
    			ftpUser.getParty() != null &&
    			ftpUser.getParty().getId().equals( owningParty.getId() ));
    }

    /**
     * Get the Ftp sub-directories related to the partner Party of the exchange point. 
     * In most cases there will be only one partner subdirectory
     *  
     * @return List of FtpSubdirectories corresponding to the partner party, 
     * may just be empty list if no partner directories exist.
     */
    public List<FtpSubdirectory> getPartnerFtpSubdirectories() {
        
        // Returns an empty list when there is no owning party, because a partner is defined
        // relative to the owner.
        List<FtpSubdirectory> partnerFTPSubdirectories = new ArrayList<FtpSubdirectory>( 0 );
        Party owningParty = getOwningParty();
        
        if ( owningParty != null ) {
        
            for ( FtpSubdirectory subdirectory : (List<FtpSubdirectory>) pcGetftpSubdirectories( this ) ) {
            	
                FtpUser ftpUser = subdirectory.getFtpUser();
                
                // Each match goes to the end of the list, so the result keeps the stored order of
                // the subdirectories.
                if ( doesUserHavePartnerOwner( owningParty, ftpUser ) ) {
                    partnerFTPSubdirectories.add( subdirectory );
                }
            }
        }
        
        return Collections.unmodifiableList( partnerFTPSubdirectories );
    }
    
    /**
     * Checks whether a user has a PartnerParty owner.
     *
     * @param ftpUser
     * @return true if user has a party and the party is neither the owning party nor a local party
     */
    private boolean doesUserHavePartnerOwner( Party owningParty, FtpUser ftpUser ) {
    	
    	// A partner user must have a party that is neither the owning party (compared by id) nor a
    	// local party. A user without a party is never a partner.
    	return (ftpUser != null &&
    			ftpUser.getParty() != null &&
    			!ftpUser.getParty().getId().equals(owningParty.getId()) &&
    			!ftpUser.getParty().isLocal());
    }
    
    /**
     * Return true if passed FtpSubdirectory is used by default
     * @param ftpSubdirectory
     * @return true if specified subdirectory is the default
     *
     */
    public boolean isDefaultOwnerFtpSubdirectory( FtpSubdirectory ftpSubdirectory ) {
        
        // Uses equals, while getOwnerFtpSubdirectories uses reference identity. The result is
        // false whenever the cache is empty.
        return ( ( ownersSubdirectory != null ) && 
                 ( ownersSubdirectory.equals( ftpSubdirectory ) ) );
    }
    
	/**
	 * Return true if the subdirectory with the given object id is used by default
	 * 
	 * @param ftpSubdirectoryObjectId objectId of the subdirectory
	 * @return true if specified subdirectory is the default
	 */
    public boolean isDefaultOwnerFtpSubdirectory( String ftpSubdirectoryObjectId ) {
        
        // Compares the cached subdirectory's object id string with the given id. A null id yields
        // false, because the call is String.equals(null).
        return ( ( ownersSubdirectory != null ) &&
        		 ( ownersSubdirectory.getObjectIdAsString().equals( ftpSubdirectoryObjectId ) ) );
    }
    
    /**
     * Returns a fresh, modifiable list of the subdirectories assigned to the user, in stored
     * order. Matching uses the user's equals method.
     */
    public List<FtpSubdirectory> getFtpSubdirectories( FtpUser ftpUser ) {
    	
        List<FtpSubdirectory> ftpSubdirs = new ArrayList<FtpSubdirectory>();
        
        // A null user matches nothing, and returns an empty list instead of throwing.
        if ( ftpUser == null ) {
            return ftpSubdirs;
        }

        for ( FtpSubdirectory ftpSubdir : (List<FtpSubdirectory>) pcGetftpSubdirectories( this ) ) {
            
            if ( ftpUser.equals( ftpSubdir.getFtpUser() ) ) {
                ftpSubdirs.add( ftpSubdir );
            }
        }
        
        return ftpSubdirs;
    }
    
    /**
     * Get the subdirectories as String. 
     * 
     * @param ftpUser user for which we want a list of subdirectories
     * @return comma-delimited list of sub directories 
     */
    public String getFtpSubdirectoriesAsString( FtpUser ftpUser ) {
        
        // Builds the subdirectory names for this user, separated by commas. Example: names "in"
        // and "out" give "in, out", and a user with no subdirectories gives "".
        StringBuilder sb = new StringBuilder();
        
        for ( FtpSubdirectory ftpSubdir : getFtpSubdirectories( ftpUser ) ) {
            
            // A separator is added only before the second and later entries, so the text has no
            // leading or trailing comma.
            if ( sb.length() > 0 ) {
                sb.append( ", " );
            }
            
            sb.append( ftpSubdir.getSubdirectory() );
        }
        
        return sb.toString();
    }
    
    /**
     * Add a new {@link FtpSubdirectory} to this exchange point
     * @param ftpSubdirectory subdirectory associated with exchange point
     */
    public void addFtpSubdirectory( FtpSubdirectory ftpSubdirectory ) {
        
        // Null is ignored without error. Duplicates are not checked, so adding the same
        // subdirectory twice lists it twice.
        if ( ftpSubdirectory == null ) {
            return;
        }
        
        // Appends at the end, so the new entry becomes the default only when no owner subdirectory
        // exists and the list was empty.
        pcGetftpSubdirectories( this ).add( ftpSubdirectory );
        
        // recheck and regenerate the ownersSubdirectory
        updateOwnersSubdirectory();
    }
    
    /**
     * Remove an {@link FtpSubdirectory} from this exchange point
     * 
     * @param ftpSubdirectory subdirectory associated with exchange point
     */
    public boolean removeFtpSubdirectory( FtpSubdirectory ftpSubdirectory ) {
        
        // A null argument returns false without touching the list or the cache.
        if ( ftpSubdirectory == null ) {
            return false;
        }

        if ( logger.isDebugEnabled() ) {
            logger.debug( "Removing " + ftpSubdirectory );
        }
        
        // List.remove drops only the first element that equals the argument. The cache is rebuilt
        // even when nothing was removed.
        boolean removed = pcGetftpSubdirectories( this ).remove( ftpSubdirectory );
        
        // recheck and regenerate the ownersSubdirectory
        updateOwnersSubdirectory();
        
        return removed;
    }
    
    /**
     * Get owner first subdirectory, otherwise the first subdirectory
     * @return {@link FtpSubdirectory} object
     */
    public FtpSubdirectory getDefaultSubdirectory() {
        
        // The owner's subdirectory takes priority. The first list entry is used only when no owner
        // subdirectory exists, and null is returned only when the list is empty.
        FtpSubdirectory ftpSubdir = getOwnersFirstSubdirectory();
        
        if ( ftpSubdir == null ) {
            ftpSubdir = getFirstSubdirectory();
        }
        
        return ftpSubdir;
    }
    
    /**
     * Get first subdirectory from list
     * @return {@link FtpSubdirectory} object
     */
    public FtpSubdirectory getFirstSubdirectory() {
        
        // Returns the entry at index 0 without looking at users, and returns null for a null or
        // empty list.
        return ( pcGetftpSubdirectories( this ) != null &&
                 !pcGetftpSubdirectories( this ).isEmpty() ) ? (FtpSubdirectory) pcGetftpSubdirectories( this ).get( 0 ) : null;
    }
    
    /**
     * Get the first subdirectory corresponding to the owning party user
     * @return {@link FtpSubdirectory} object
     */
    public FtpSubdirectory getOwnersFirstSubdirectory() {
    	
    	// The ownersSubdirectory may not have been set yet;
    	// regenerate it unless this is an integration exchange point.
    	if ( !isIntegration() && ( ownersSubdirectory == null )) {
    		
            // The cache is also filled lazily here, because the persisted list may have been set
            // before an owning party was available.
            updateOwnersSubdirectory();
        }
        
        return ownersSubdirectory;
    }
    
    /**
     * Reset the ownersSubirectory based on the current 
     * list of ftpSubdirectories and the owningparty id.
     */
    private void updateOwnersSubdirectory() {
    	
        // The cache is cleared first, so a removed subdirectory or a changed owner never leaves a
        // stale entry behind.
        ownersSubdirectory = null;
        Party owningParty = getOwningParty();

        // Without an owning party the cache stays null, and callers fall back to the first
        // subdirectory.
        if ( owningParty != null ) {
        	
            for (FtpSubdirectory subdirectory : (List<FtpSubdirectory>) pcGetftpSubdirectories( this )) {
            	
                FtpUser ftpUser = subdirectory.getFtpUser();
                
                // The first match in list order wins, so moving an owner subdirectory to the front
                // with setDefaultSubdirectory makes it the cached one.
                if ( isUserForOwningParty( owningParty, ftpUser ) ) {
                	ownersSubdirectory = subdirectory;
                    break;
                }
            }
        }
    }
    
    /**
     * Insert the given subdirectory at the start of the list
     * 
     * @param ftpSubdirectory the subdirectory
     */
    public void setOwnersFirstSubdirectory( FtpSubdirectory ftpSubdirectory ) {
        // Delegates directly, so the two method names behave the same way.
        setDefaultSubdirectory( ftpSubdirectory );
    }
    
    /**
     * Move the given subdirectory to the start of the list
     * 
     * @param ftpSubdirectory the subdirectory
     */
    public void setDefaultSubdirectory( FtpSubdirectory ftpSubdirectory ) {
        
        // Null is ignored. A subdirectory that is not already in the list is still inserted at the
        // front, because the result of remove is not checked.
        if ( ftpSubdirectory != null ) {
            
            // Removing before inserting avoids a second copy. Example: [A, B, C] with C gives [C,
            // A, B].
            pcGetftpSubdirectories( this ).remove( ftpSubdirectory );
            pcGetftpSubdirectories( this ).add( 0, ftpSubdirectory );
            
            // recheck and regenerate the ownersSubdirectory
            updateOwnersSubdirectory();
        }
    }
    
    /**
     * Checks if each subdir is available and logs a warning if not.
     */
    public void verifySubdirectoriesExist() {

        // Each subdirectory is checked on its own, so one failing entry does not stop the others
        // from being checked.
        for ( FtpSubdirectory subdir : (List<FtpSubdirectory>) pcGetftpSubdirectories( this ) ) {
        	
            try {
				// Only the exception matters here. The resolved directory is thrown away.
				subdir.getFullDir();
				
			} catch (IOException | FtpServerException e) {
				
				// The failure is logged as a warning and not rethrown, so this method never fails
				// because of a bad subdirectory.
				logger.warn( "Problem with subdir [" + subdir + "]", e );
			}
        }
    }

    @Override
    public List<String> getMetadataHierarchy() {

        // Returns the stored list itself, so changes made by the caller go straight into the
        // persistent field.
        return pcGetmetadataHierarchy( this );
    }
    
    @Override
    public void setMetadataHierarchy( List<String> metadataHierarchy ) {

        if ( metadataHierarchy == null ) {
            // Null becomes an empty list, so the field is never null after this setter runs.
            metadataHierarchy = new ArrayList<String>( 0 );
        }

        pcSetmetadataHierarchy( this, metadataHierarchy );

        // The change is recorded after the value is stored, using the list's toString text.
        addChange( "setMetadataHierarchy", metadataHierarchy.toString() );
    }

    @Override
    public boolean doesSupportDirectoryMapping() {
        
        // FTP server exchange points always report support for directory mapping.
        return true;
    }

    /**
     * Determine if a subfolder of the path attribute will be used for dir mapping.
     */
    public boolean isAlwaysConsumeFromSubdirs() {
        
        return pcGetalwaysConsumeFromSubdirs( this );
    }

    /**
     * Set if a subfolder of the path attribute will be used for dir mapping.
     */
    public void setAlwaysConsumeFromSubdirs( boolean alwaysConsumeFromSubdirs ) {
        
        pcSetalwaysConsumeFromSubdirs( this, alwaysConsumeFromSubdirs );
    }

    @Override
    public boolean preserveFilename() {
        
        return pcGetpreserveFilename( this );
    }
    
    /**
     * Whether we should generate a custom filename when
     * preserve filename is turned off.
     */
    public boolean customGenerateFilenameName() {
        
        // True only when filenames are not preserved and a non-blank custom delivery name is set.
        // Example: preserveFilename=false with "" gives false.
        return !preserveFilename() && 
        	   !StringUtil.isNullEmptyOrBlank( pcGetuserDefDeliveryFilename( this ) ) ;
    }

    @Override
    public void setPreserveFilename( boolean preserveFilename ) {
        
        // Unlike setAlwaysConsumeFromSubdirs, this setter also records the change through
        // addChange.
        pcSetpreserveFilename( this, preserveFilename );
        
        addChange( "SetPreserveFilename", preserveFilename );
    }

    /**
     * Whether we want to overwrite any file duplicates
     */
    public boolean overwriteIfDuplicate() {
        
        // Both OVERWRITE and APPEND count as overwriting here. Any other mode returns false.
        return pcGetpreserveFilenameMode( this ).isOverwrite() || pcGetpreserveFilenameMode( this ).isAppend();
    }
    
    /**
     * Whether alternate duplicate sequence defined
     */
    public boolean isCustomDuplicateSequence() {
        
        // Needs SEQUENCE mode and a non-blank duplicate filename. If either one is missing, the
        // default duplicate handling applies.
        return pcGetpreserveFilenameMode( this ).isSequence() && 
        	   !StringUtil.isNullEmptyOrBlank( pcGetuserDefDuplicateFilename( this ) );
    }
    
    public boolean appendIfDuplicate() {
        
        // True only in APPEND mode, which is narrower than overwriteIfDuplicate().
        return pcGetpreserveFilenameMode( this ).isAppend();
    }
    
    @Override
    public FileNamePreserveMode getPreserveMode(){
    	
    	// Returns the stored mode without any null substitution.
    	return pcGetpreserveFilenameMode( this );
    }

    @Override
    public void setPreserveFilenameMode( FileNamePreserveMode mode ) {
    	
        // The recorded change value is read back through the getter after the value is set.
        pcSetpreserveFilenameMode( this, mode );        
        addChange( "SetPreserveFilenameMode", pcGetpreserveFilenameMode( this ) );
    }
    
    public void setOverwriteIfDuplicate( boolean overwriteIfDuplicate ) {

        // The boolean maps onto two modes only: true gives OVERWRITE and false gives SEQUENCE. An
        // APPEND mode is replaced either way.
        pcSetpreserveFilenameMode( this, overwriteIfDuplicate ? 
        		FileNamePreserveMode.OVERWRITE : FileNamePreserveMode.SEQUENCE );
        
        addChange( "SetOverwriteIfDuplicate", pcGetpreserveFilenameMode( this ) );
    }
    
    @Override
    public String getUserDefDeliveryFilename() {
    	
    	// Null is reported as "" so that callers can work with the string without checking for
    	// null.
    	return pcGetuserDefDeliveryFilename( this ) == null ? "" : pcGetuserDefDeliveryFilename( this );
    }

    @Override
    public String getUserDefDuplicateFilename() {
    	
    	// Null is reported as "", just as in the delivery filename getter.
    	return pcGetuserDefDuplicateFilename( this ) == null ? "" : pcGetuserDefDuplicateFilename( this );
    }
    
    @Override
    public void setUserDefDeliveryFilename( String customFileBuilder ){

    	// Null input is stored as "", so the field holds a string once this setter has run.
    	customFileBuilder = customFileBuilder == null ? "" : customFileBuilder;
		pcSetuserDefDeliveryFilename( this, customFileBuilder );
    }

    @Override
    public void setUserDefDuplicateFilename( String customFileBuilder ){

    	// Null input is stored as "", matching the delivery filename setter.
    	customFileBuilder = customFileBuilder == null ? "" : customFileBuilder;
    	pcSetuserDefDuplicateFilename( this, customFileBuilder );
    }

    public String getSequenceCounterName() {

        // Each exchange point gets its own counter name from its object id. Example: an object id
        // of 42 gives "FTPDESeq42".
        return "FTPDESeq" + getObjectId();
    }
    
    /////////////////////////////////////////////////////////////////////////////////////
    //
    // Collaboration FilenameDelivery methods - not supported
    //
    @Override
    public boolean fixOutputFilenames(){
    	
    	// Always false, because fixing output filenames is not supported for this exchange point.
    	return false;
    }

    @Override
    public void setFixOutputFilenames( boolean fixOutputFilenames ){

    	//
    	// no-op
    	//
    }
    //
    ///////////////////////////////////////////////////////////////////////////////
    
    /**
     * Copy this object.
     */
    @Override
    public void copyInto( Object destination ) {

        // A null destination is ignored. Otherwise the destination must be an
        // FtpServerExchangePoint, or the cast below throws ClassCastException.
        if ( destination == null ) {
        	
            return;
        }

        // The superclass copies its own state first, and then the server settings it copied are
        // replaced with a copy of this point's settings.
        super.copyInto( destination );
        
        FtpServerExchangePoint theCopy = (FtpServerExchangePoint)destination;

        if ( ServerExchangePoint.pcGetserverSettings( this ) != null ) {
        	
            // Server settings must be FtpServerSettings, because the copy is cast to that type.
            ServerExchangePoint.pcSetserverSettings( theCopy,
            		(FtpServerSettings)ServerExchangePoint.pcGetserverSettings( this ).copy() );
        }

        // The copy gets a new list filled with copies of each subdirectory, so changes to the
        // copy's subdirectories do not reach this instance.
        pcSetftpSubdirectories( theCopy, new ArrayList<FtpSubdirectory>( pcGetftpSubdirectories( this ).size() ) );

        for (FtpSubdirectory ftpSubdir : (List<FtpSubdirectory>) pcGetftpSubdirectories( this )) {
            pcGetftpSubdirectories( theCopy ).add( ((FtpSubdirectory)ftpSubdir.copy() ));
        }   
        
        if ( ownersSubdirectory != null ) {
        	
            // The cached owner subdirectory is copied separately, so it is a distinct object from
            // the copied list entries.
            theCopy.ownersSubdirectory = (FtpSubdirectory)ownersSubdirectory.copy();
        }

        // The metadata names are copied into a new list. The strings themselves are shared, which
        // is harmless because strings cannot change.
        pcSetmetadataHierarchy( theCopy, new ArrayList<String>( pcGetmetadataHierarchy( this ) ) );
        pcSetalwaysConsumeFromSubdirs( theCopy, pcGetalwaysConsumeFromSubdirs( this ) );
        pcSetpreserveFilename( theCopy, pcGetpreserveFilename( this ) );
        pcSetpreserveFilenameMode( theCopy, pcGetpreserveFilenameMode( this ) );
        pcSetuserDefDeliveryFilename( theCopy, pcGetuserDefDeliveryFilename( this ) ); 
        pcSetuserDefDuplicateFilename( theCopy, pcGetuserDefDuplicateFilename( this ) );
        pcSetdeleteAfterDownload( theCopy, pcGetdeleteAfterDownload( this ) );
        pcSetmodifyFtpServerDirectory( theCopy, pcGetmodifyFtpServerDirectory( this ) );

    }
    
    @Override
    public String getRemoteUrl() {
    	
        // The remote port is used here, while getUrl() uses the local port.
        return getUrl( true );
    }
    
    @Override
    public String getUrl() {
    	
    	return getUrl( false );
    }
    
    /**
     * Builds the URL from the settings (host, and the remote or local port) and from the default
     * subdirectory (user name and path). Any part that is unavailable stays null.
     */
    private String getUrl( boolean useRemotePort ) {

        String username  = null;
        String host      = null;
        String port      = null;
        String path      = null;
        
        FtpServerSettings settings = (FtpServerSettings)getServerSettings();
        
        if ( settings != null ) {
        	
            host = settings.getRemoteHost();
            // The port is converted to text before it is handed to the URL builder.
            port = Integer.toString( useRemotePort ? 
            						 settings.getRemotePort() : 
            						 settings.getLocalPort() );
        }

        // Uses the same default as elsewhere: the owner's subdirectory if there is one, otherwise
        // the first in the list.
        FtpSubdirectory primarySubDir = getDefaultSubdirectory();
        
        if ( primarySubDir != null ) {
        	
            FtpUser ftpUser = primarySubDir.getFtpUser();
            
            // A subdirectory without a user still gives a path, but the username stays null.
            if ( ftpUser != null ) {
            	
                username = ftpUser.getName();
            }
            
            path = primarySubDir.getSubdirectory();
        }

        return UrlUtil.buildFtpUrl( username, host, port, path );
    }

    @Override
    public boolean isSsl() {

        // SSL is reported when settings exist and name a certificate id.
        return (getServerSettings() != null && getServerSettings().getCertificateId() != null);
    }
    
    @Override
    public boolean shouldTrackMaxConcurrent() {

        // FTP server exchange points always return false here, so maximum concurrent connections
        // are not tracked.
        return false;
    }
    
    /**
     * Delete the trading partner's file after successfully downloading it?
     * 
     * @return True if an attempt to delete the partner's file will be made.
     */
    public boolean deleteAfterDownload() {
    	
        // Read through the pc getter, so an attached state manager sees the access.
        return pcGetdeleteAfterDownload( this );
    }
    
    /**
     * Set whether or not to delete the trading partner's file after successfully downloading it.
     * 
     * @param deleteAfterDownload Delete the trading partner's file after successfully downloading it?
     */
    public void setDeleteAfterDownload( boolean deleteAfterDownload ){
    	
        // Unlike the filename setters, this setter records no change.
        pcSetdeleteAfterDownload( this, deleteAfterDownload );
    }

    /**
     * Should the FTP Server's root directory be modified?
     *  
     * <p>This defaults to false. Applies to FTP Server exchange points.</p>
     *  
     * @return true if allowing modification to the ftp server root directory
     */
    public boolean modifyFtpServerDirectory() {
    	
    	// Defaults to false, as set by the field initializer.
    	return pcGetmodifyFtpServerDirectory( this );
    }
    
    /**
     * Should the FTP Servers root directory be modified?
     * 
     * <p>Applies to FTP Server exchange points.</p>
     *  
     * @param modify
     */
    public void setModifyFtpServerDirectory( boolean modify ) {
    	
    	// No change entry is recorded for this flag.
    	pcSetmodifyFtpServerDirectory( this, modify );
    }

    @Override
	public boolean isComplete() {
    	
        // Checks run in order and stop at the first failure: a non-blank remote URL, settings
        // present and complete, at least one subdirectory, and then the superclass checks.
        if ( StringUtil.isNullEmptyOrBlank( getRemoteUrl() ) ||
             getServerSettings() == null ||
             !getServerSettings().isComplete() ||
             getFtpSubdirectories() == null ||
             getFtpSubdirectories().isEmpty() || 
             !super.isComplete() ) {
        	
            return false;
        }
        
        return true;
    }
    
    @Override
    protected int createFingerprint() {
    	
        // The fingerprint depends only on the transport type and the first subdirectory, so
        // reordering the list changes it and later entries do not affect it.
        HashCodeBuilder builder = new HashCodeBuilder();

        builder.append( getTransportType() );
        
        if ( pcGetftpSubdirectories( this ) != null &&
        	 pcGetftpSubdirectories( this ).size() >= 1 ) {
        	
        	// Only index 0 is used. The size check above guarantees that this entry exists.
        	FtpUser ftpUser = ( ((FtpSubdirectory) pcGetftpSubdirectories( this ).get( 0 )).getFtpUser() );
        	
        	if ( ftpUser == null ) {
        		
        		// Fixed placeholder text lets a point with no user still get a stable fingerprint.
        		builder.append( "noUser" ).append( "noNamespace" );
        	}
        	else {
        		
        		builder.append( ftpUser.getName() ).append( ftpUser.getNamespace() );
        	}
        	
            builder.append( ((FtpSubdirectory) pcGetftpSubdirectories( this ).get( 0 )).getSubdirectory() );
            
        } else {
        	// An empty or null list gives a fixed marker, so all such points share one fingerprint
        	// for a given transport type.
        	builder.append( "(uninitialized)" );
        }

        return builder.toHashCode();
    }

    /**
     * Return whether all ftp users of the exchange point's subdirectories are disabled.
     *
     * @return true only if there are subdirectories and all of their users are disabled
     */
    public boolean hasNoEnabledFTPDirectoryUsers(){
    	
    	// An empty list gives false, so a true result needs at least one subdirectory.
    	// A subdirectory without a user counts as having no enabled user.
    	List<FtpSubdirectory> subDirs = getFtpSubdirectories();
    	
    	// Uses the read-only view, so the check cannot change the list.
    	if ( subDirs.isEmpty() ) {
    		
    		return false;
    	}
    	
		for ( FtpSubdirectory subDir : subDirs ) {
		
			FtpUser ftpUser = subDir.getFtpUser();
			
			// One enabled user is enough to return false right away. Example: users [disabled,
			// none] give true, and [disabled, enabled] give false.
			if ( ftpUser != null && ftpUser.getEnabled() ) {
				
				return false;
			}
		}
	
    	return true;
    }

    /**
     * Runs after a load to rebuild the transient owner cache from the loaded list and party.
     */
    @Override
    protected void postLoad() {
    	
    	// Set the ownersSubdirectory
    	updateOwnersSubdirectory();
    }

	/*
	 * Persistence enhancement metadata for the managed fields of this object.
	 */

	static Class classServerExchangePoint;
	/**
	 * Class objects cached here are filled in on first use by classForName in the static metadata
	 * arrays.
	 */
	static Class classList;
	static Class classFileNamePreserveMode;
	static Class classString;
	/**
	 * The cached Class for this type, used when the class registers with PCRegistry.
	 */
	static Class classFtpServerExchangePoint;

	/**
	 * This class's field indexes start after the superclass's managed fields. With N inherited
	 * fields, alwaysConsumeFromSubdirs is N+0 and userDefDuplicateFilename is N+8.
	 */
	private static int    pcInheritedFieldCount  = ServerExchangePoint.pcGetManagedFieldCount();
	/**
	 * The names are sorted alphabetically. This order defines the relative index of each field
	 * used by every switch and pc accessor below, so all of them must be changed together.
	 */
	private static String[] pcFieldNames          =
		new String [] {
			"alwaysConsumeFromSubdirs",
			"deleteAfterDownload",
			"ftpSubdirectories",
			"metadataHierarchy",
			"modifyFtpServerDirectory",
			"preserveFilename",
			"preserveFilenameMode",
			"userDefDeliveryFilename",
			"userDefDuplicateFilename"
		};
		
/**
 * Gives one type per name, in the same order as pcFieldNames.
 */
private static Class[] pcFieldTypes           =
{
	Boolean.TYPE,
	Boolean.TYPE,
	
	( classList != null ) ? classList : 
							( classList = classForName( "java.util.List" )),
							
	( classList != null ) ? classList : 
							( classList = classForName( "java.util.List" )),
							
	Boolean.TYPE,
	Boolean.TYPE,
	
	( classFileNamePreserveMode != null ) ? classFileNamePreserveMode : 
											( classFileNamePreserveMode = classForName( "com.elronor.collaboration.transport.FileNamePreserveMode" )),
											
	( classString != null ) ? classString : 
							( classString = classForName( "java.lang.String" )),
							
	( classString != null ) ? classString : 
							( classString = classForName( "java.lang.String" ))					
};


    /**
     * Holds one flag byte per field name, in the same order. The values are passed to the registry
     * unchanged.
     */
    private static byte[] pcFieldFlags            =
		new byte [] {
			26,
			26,
			5,
			5,
			26,
			26,
			26,
			26,
			26
		};

	/**
	 * Names the persistent superclass that is registered together with this class's metadata.
	 */
	private static Class pcPCSuperclass           = FtpServerExchangePoint.classServerExchangePoint      != null
														? FtpServerExchangePoint.classServerExchangePoint 
														: (FtpServerExchangePoint.classServerExchangePoint = classForName( "com.elronor.collaboration.transport.ServerExchangePoint" ));

	static {
		// Registers this class's field metadata when the class is initialized, so the persistence
		// runtime knows the names, types and flags in this order.
		PCRegistry.register
			(
				FtpServerExchangePoint.classFtpServerExchangePoint != null
					? FtpServerExchangePoint.classFtpServerExchangePoint 
					: ( FtpServerExchangePoint.classFtpServerExchangePoint = classForName( "com.elronor.collaboration.transport.ftp.server.FtpServerExchangePoint" )),

				pcFieldNames,
				pcFieldTypes,
				pcFieldFlags,
				pcPCSuperclass,
				"FtpServerExchangePoint",
				null
			);
	}

	protected transient boolean pcVersionInit;

	@Override
	public int pcGetEnhancementContractVersion() {
		return 2;
	}

	/**
	 * Turns ClassNotFoundException into NoClassDefFoundError, so a missing class stops static
	 * initialization with an error.
	 */
	static Class classForName( String name ){
		try {
			return Class.forName( name );
		} catch( ClassNotFoundException ex ){
			// Only the message of the original exception is kept in the error.
			throw new NoClassDefFoundError( ex.getMessage() );
		}
	}

	@Override
	protected void pcClearFields() {
		// Clears the inherited fields first, then sets each of this class's fields to its Java
		// default, not to its declared initial value.
		super.pcClearFields();
		// Note that this sets false even though the field's declared default is true.
		alwaysConsumeFromSubdirs = false;
		deleteAfterDownload = false;
		ftpSubdirectories = null;
		metadataHierarchy = null;
		modifyFtpServerDirectory = false;
		preserveFilename = false;
		preserveFilenameMode = null;
		userDefDeliveryFilename = null;
		userDefDuplicateFilename = null;
	}

	@Override
	public PersistenceCapable pcNewInstance( StateManager sm, Object oid, boolean clear ){
		// Any request for a new instance is refused with UserException.
		throw new UserException();
	}

	@Override
	public PersistenceCapable pcNewInstance( StateManager sm, boolean clear ){
		// Refuses the request the same way as the three-argument overload.
		throw new UserException();
	}

	protected static int pcGetManagedFieldCount(){
		// Nine fields are managed here, one for each entry in pcFieldNames.
		return 9 + ServerExchangePoint.pcGetManagedFieldCount();
	}

	@Override
	public void pcReplaceField( int fieldIndex ){
		// Converts an absolute index into this class's relative index. A negative result means the
		// field belongs to a superclass.
		int field = fieldIndex - pcInheritedFieldCount;
		if( field < 0 ){
			super.pcReplaceField( fieldIndex );
			return;
		}
		// Each case takes the value from the state manager using the accessor for that field's
		// type.
		switch( field ){
			case 0: alwaysConsumeFromSubdirs = pcStateManager.replaceBooleanField( this, fieldIndex );
				return;
			case 1: deleteAfterDownload = pcStateManager.replaceBooleanField( this, fieldIndex );
				return;
			case 2: ftpSubdirectories = (List) pcStateManager.replaceObjectField( this, fieldIndex );
				return;
			case 3: metadataHierarchy = (List) pcStateManager.replaceObjectField( this, fieldIndex );
				return;
			case 4: modifyFtpServerDirectory = pcStateManager.replaceBooleanField( this, fieldIndex );
				return;
			case 5: preserveFilename = pcStateManager.replaceBooleanField( this, fieldIndex );
				return;
			case 6: preserveFilenameMode = (FileNamePreserveMode) pcStateManager.replaceObjectField( this, fieldIndex );
				return;
			case 7: userDefDeliveryFilename = pcStateManager.replaceStringField( this, fieldIndex );
				return;
			case 8: userDefDuplicateFilename = pcStateManager.replaceStringField( this, fieldIndex );
				return;
		}
		// An index past this class's nine fields is rejected.
		throw new IllegalArgumentException();
	}

	@Override
	public void pcReplaceFields( int fields[] ){
		// Replaces each requested field in turn, so a bad index fails part way through the loop.
		for( int i = 0; i < fields.length; i++ ){
			pcReplaceField( fields[i] );
		}
	}

	@Override
	public void pcProvideField( int fieldIndex ){
		// Uses the same absolute-to-relative index mapping as pcReplaceField.
		int field = fieldIndex - pcInheritedFieldCount;
		if( field < 0 ){
			super.pcProvideField( fieldIndex );
			return;
		}
		// Hands the current field value to the state manager without notifying it of an access.
		switch( field ){
			case 0: pcStateManager.providedBooleanField( this, fieldIndex, alwaysConsumeFromSubdirs );
				return;
			case 1: pcStateManager.providedBooleanField( this, fieldIndex, deleteAfterDownload );
				return;
			case 2: pcStateManager.providedObjectField( this, fieldIndex, ftpSubdirectories );
				return;
			case 3: pcStateManager.providedObjectField( this, fieldIndex, metadataHierarchy );
				return;
			case 4: pcStateManager.providedBooleanField( this, fieldIndex, modifyFtpServerDirectory );
				return;
			case 5: pcStateManager.providedBooleanField( this, fieldIndex, preserveFilename );
				return;
			case 6: pcStateManager.providedObjectField( this, fieldIndex, preserveFilenameMode );
				return;
			case 7: pcStateManager.providedStringField( this, fieldIndex, userDefDeliveryFilename );
				return;
			case 8: pcStateManager.providedStringField( this, fieldIndex, userDefDuplicateFilename );
				return;
		}
		// An index past this class's nine fields is rejected.
		throw new IllegalArgumentException();
	}

	@Override
	public void pcProvideFields( int fields[] ){
		// Provides each requested field in turn.
		for( int i = 0; i < fields.length; i++ ){
			pcProvideField( fields[i] );
		}
	}

	/**
	 * Copies the value directly, so a list field ends up shared between the two instances, not
	 * duplicated.
	 */
	protected void pcCopyField( FtpServerExchangePoint o, int fieldIndex ){
		int field = fieldIndex - pcInheritedFieldCount;
		if( field < 0 ){
			super.pcCopyField( o, fieldIndex );
			return;
		}
		// The cases follow the same relative indexes as pcFieldNames.
		switch( field ){
			case 0: alwaysConsumeFromSubdirs = o.alwaysConsumeFromSubdirs;
				return;
			case 1: deleteAfterDownload = o.deleteAfterDownload;
				return;
			case 2: ftpSubdirectories = o.ftpSubdirectories;
				return;
			case 3: metadataHierarchy = o.metadataHierarchy;
				return;
			case 4: modifyFtpServerDirectory = o.modifyFtpServerDirectory;
				return;
			case 5: preserveFilename = o.preserveFilename;
				return;
			case 6: preserveFilenameMode = o.preserveFilenameMode;
				return;
			case 7: userDefDeliveryFilename = o.userDefDeliveryFilename;
				return;
			case 8: userDefDuplicateFilename = o.userDefDuplicateFilename;
				return;
		}
		// An index past this class's nine fields is rejected.
		throw new IllegalArgumentException();
	}

	@Override
	public void pcCopyFields( Object other, int fields[] ){
		// A non-FtpServerExchangePoint argument fails this cast with ClassCastException.
		FtpServerExchangePoint o = (FtpServerExchangePoint) other;
		// Both instances must share one state manager. Two unmanaged instances pass this check but
		// fail the null check that follows.
		if( o.pcStateManager != pcStateManager ){
			throw new IllegalArgumentException();
		}
		if( pcStateManager == null ){
			throw new IllegalStateException();
		}
		// Copies each requested field in turn.
		for( int i = 0; i < fields.length; i++ ){
			pcCopyField( o, fields[i] );
		}
	}

	/**
	 * This getter pattern repeats for every field: with no state manager it reads the field
	 * directly, and otherwise it first calls accessingField so a lazy value can be loaded.
	 */
	private static final boolean pcGetalwaysConsumeFromSubdirs( FtpServerExchangePoint o ){
		if( o.pcStateManager == null ){
			return o.alwaysConsumeFromSubdirs;
		}
		int field = FtpServerExchangePoint.pcInheritedFieldCount + 0;
		o.pcStateManager.accessingField( field );
		return o.alwaysConsumeFromSubdirs;
	}

	/**
	 * This setter pattern repeats for every field: with no state manager it assigns directly, and
	 * otherwise it passes the old and new values to the state manager, and the field is not
	 * assigned here.
	 */
	private static final void pcSetalwaysConsumeFromSubdirs( FtpServerExchangePoint o, boolean val ){
		if( o.pcStateManager == null ){
			o.alwaysConsumeFromSubdirs = val;
			return;
		}
		o.pcStateManager.settingBooleanField( o, FtpServerExchangePoint.pcInheritedFieldCount + 0, o.alwaysConsumeFromSubdirs, val, 0 );
	}

	private static final boolean pcGetdeleteAfterDownload( FtpServerExchangePoint o ){
		if( o.pcStateManager == null ){
			return o.deleteAfterDownload;
		}
		int field = FtpServerExchangePoint.pcInheritedFieldCount + 1;
		o.pcStateManager.accessingField( field );
		return o.deleteAfterDownload;
	}

	private static final void pcSetdeleteAfterDownload( FtpServerExchangePoint o, boolean val ){
		if( o.pcStateManager == null ){
			o.deleteAfterDownload = val;
			return;
		}
		o.pcStateManager.settingBooleanField( o, FtpServerExchangePoint.pcInheritedFieldCount + 1, o.deleteAfterDownload, val, 0 );
	}

	/**
	 * The list may be loaded lazily, so reading it through this getter when managed gives the
	 * state manager a chance to fill it first.
	 */
	private static final List pcGetftpSubdirectories( FtpServerExchangePoint o ){
		if( o.pcStateManager == null ){
			return o.ftpSubdirectories;
		}
		int field = FtpServerExchangePoint.pcInheritedFieldCount + 2;
		o.pcStateManager.accessingField( field );
		return o.ftpSubdirectories;
	}

	/**
	 * Used by setFtpSubdirectories and copyInto, so a managed instance records the new list
	 * through its state manager.
	 */
	private static final void pcSetftpSubdirectories( FtpServerExchangePoint o, List val ){
		if( o.pcStateManager == null ){
			o.ftpSubdirectories = val;
			return;
		}
		o.pcStateManager.settingObjectField( o, FtpServerExchangePoint.pcInheritedFieldCount + 2, o.ftpSubdirectories, val, 0 );
	}

	/**
	 * Same lazy-access handling as the subdirectory list getter.
	 */
	private static final List pcGetmetadataHierarchy( FtpServerExchangePoint o ){
		if( o.pcStateManager == null ){
			return o.metadataHierarchy;
		}
		int field = FtpServerExchangePoint.pcInheritedFieldCount + 3;
		o.pcStateManager.accessingField( field );
		return o.metadataHierarchy;
	}

	/**
	 * Same managed-set handling as the subdirectory list setter.
	 */
	private static final void pcSetmetadataHierarchy( FtpServerExchangePoint o, List val ){
		if( o.pcStateManager == null ){
			o.metadataHierarchy = val;
			return;
		}
		o.pcStateManager.settingObjectField( o, FtpServerExchangePoint.pcInheritedFieldCount + 3, o.metadataHierarchy, val, 0 );
	}

	private static final boolean pcGetmodifyFtpServerDirectory( FtpServerExchangePoint o ){
		if( o.pcStateManager == null ){
			return o.modifyFtpServerDirectory;
		}
		int field = FtpServerExchangePoint.pcInheritedFieldCount + 4;
		o.pcStateManager.accessingField( field );
		return o.modifyFtpServerDirectory;
	}

	private static final void pcSetmodifyFtpServerDirectory( FtpServerExchangePoint o, boolean val ){
		if( o.pcStateManager == null ){
			o.modifyFtpServerDirectory = val;
			return;
		}
		o.pcStateManager.settingBooleanField( o, FtpServerExchangePoint.pcInheritedFieldCount + 4, o.modifyFtpServerDirectory, val, 0 );
	}

	private static final boolean pcGetpreserveFilename( FtpServerExchangePoint o ){
		if( o.pcStateManager == null ){
			return o.preserveFilename;
		}
		int field = FtpServerExchangePoint.pcInheritedFieldCount + 5;
		o.pcStateManager.accessingField( field );
		return o.preserveFilename;
	}

	private static final void pcSetpreserveFilename( FtpServerExchangePoint o, boolean val ){
		if( o.pcStateManager == null ){
			o.preserveFilename = val;
			return;
		}
		o.pcStateManager.settingBooleanField( o, FtpServerExchangePoint.pcInheritedFieldCount + 5, o.preserveFilename, val, 0 );
	}

	/**
	 * Returns whatever is stored, including null after pcClearFields.
	 */
	private static final FileNamePreserveMode pcGetpreserveFilenameMode( FtpServerExchangePoint o ){
		if( o.pcStateManager == null ){
			return o.preserveFilenameMode;
		}
		int field = FtpServerExchangePoint.pcInheritedFieldCount + 6;
		o.pcStateManager.accessingField( field );
		return o.preserveFilenameMode;
	}

	/**
	 * Called by both mode setters.
	 */
	private static final void pcSetpreserveFilenameMode( FtpServerExchangePoint o, FileNamePreserveMode val ){
		if( o.pcStateManager == null ){
			o.preserveFilenameMode = val;
			return;
		}
		o.pcStateManager.settingObjectField( o, FtpServerExchangePoint.pcInheritedFieldCount + 6, o.preserveFilenameMode, val, 0 );
	}

	/**
	 * Can return null, for example after pcClearFields, which is why the public getter substitutes
	 * "".
	 */
	private static final String pcGetuserDefDeliveryFilename( FtpServerExchangePoint o ){
		if( o.pcStateManager == null ){
			return o.userDefDeliveryFilename;
		}
		int field = FtpServerExchangePoint.pcInheritedFieldCount + 7;
		o.pcStateManager.accessingField( field );
		return o.userDefDeliveryFilename;
	}

	private static final void pcSetuserDefDeliveryFilename( FtpServerExchangePoint o, String val ){
		if( o.pcStateManager == null ){
			o.userDefDeliveryFilename = val;
			return;
		}
		o.pcStateManager.settingStringField( o, FtpServerExchangePoint.pcInheritedFieldCount + 7, o.userDefDeliveryFilename, val, 0 );
	}

	/**
	 * Can return null, which the public getter turns into "".
	 */
	private static final String pcGetuserDefDuplicateFilename( FtpServerExchangePoint o ){
		if( o.pcStateManager == null ){
			return o.userDefDuplicateFilename;
		}
		int field = FtpServerExchangePoint.pcInheritedFieldCount + 8;
		o.pcStateManager.accessingField( field );
		return o.userDefDuplicateFilename;
	}

	private static final void pcSetuserDefDuplicateFilename( FtpServerExchangePoint o, String val ){
		if( o.pcStateManager == null ){
			o.userDefDuplicateFilename = val;
			return;
		}
		o.pcStateManager.settingStringField( o, FtpServerExchangePoint.pcInheritedFieldCount + 8, o.userDefDuplicateFilename, val, 0 );
	}

	/**
	 * Must read values in exactly the order writeExternal writes them: unmanaged data, detached
	 * state, state manager, inherited fields, and then this class's fields.
	 */
	@Override
	public void readExternal( ObjectInput input ) throws IOException, ClassNotFoundException {
		
		pcReadUnmanaged( input );
		// This reads the detached state and then the state manager object that writeExternal wrote
		// as the pair of detached state and null.
		pcSetDetachedState( input.readObject() );
		pcReplaceStateManager( (StateManager) input.readObject() );

        // From here on, the inherited fields are read straight into their fields without the pc
        // setters, so nothing is recorded as a change.
        className =  (String)input.readObject();
        consumptionProps =  (ConsumptionProperties)input.readObject();
        dmzZone =  (DmzZone)input.readObject();
        doBackup =  input.readBoolean();
        documentService =  (DocumentService)input.readObject();
        enabled =  input.readBoolean();
        fingerprint =  input.readInt();
        friendlyName =  (String)input.readObject();
        friendlyUrl =  (String)input.readObject();
        holdMessagesForPickup =  input.readBoolean();
        inlinePostProcessors =  (InlineProcessorList)input.readObject();
        inlineProcessors =  (InlineProcessorList)input.readObject();
        integration =  input.readBoolean();
        isSequenced =  input.readBoolean();
        jpaId =  input.readLong();
        jpaVersion =  input.readInt();
        maxConcurrentConnections =  input.readInt();
        maxConsumableFileSize =  input.readLong();
        maxMessagesPerConnection =  input.readInt();
        metadataTemplateConsumption =  (MetadataTemplateConsumptionProperties)input.readObject();
        notifyListeners =  input.readBoolean();
        owningProtocol =  (BusinessProtocol)input.readObject();
        party = (Party)input.readObject();
        postProcessingScript = (String)input.readObject();
        privateExchangePoint = (ExchangePoint)input.readObject();
        remoteUrl = (String)input.readObject();
        restrictConsumableFileSize = input.readBoolean();
        retries = input.readInt();
        schedule = (List)input.readObject();
		// After the schedule list is read, an attached state manager is told so it can handle the
		// collection it just received.
		if ( pcStateManager != null )	{
			pcStateManager.proxyDetachedDeserialized(28);
		}
        security = (ExchangePointSecurity)input.readObject();
        sequenceTimeout = input.readLong();
        url = (String)input.readObject();
        useCommunityMessageDelivery = input.readBoolean();
        serverSettings = (ServerSettings)input.readObject();
        // This class's own fields follow, in the same order as pcFieldNames.
        alwaysConsumeFromSubdirs = input.readBoolean();
        deleteAfterDownload = input.readBoolean();
        ftpSubdirectories = (List)input.readObject();
		// The same notification is given for each collection field of this class that has just
		// been read.
		if ( pcStateManager != null )	{
			pcStateManager.proxyDetachedDeserialized(36);
		}
        metadataHierarchy = (List)input.readObject();
		if ( pcStateManager != null )	{
			pcStateManager.proxyDetachedDeserialized(37);
		}
        // The transient owner cache is not serialized. It stays empty until a later call rebuilds
        // it.
        modifyFtpServerDirectory = input.readBoolean();
        preserveFilename = input.readBoolean();
        preserveFilenameMode = (FileNamePreserveMode)input.readObject();
        userDefDeliveryFilename = (String)input.readObject();
        userDefDuplicateFilename = (String)input.readObject();

	}

	@Override
	protected void pcReadUnmanaged( ObjectInput input ) throws IOException, ClassNotFoundException {
		// There is no unmanaged state of its own, so this passes straight through.
		super.pcReadUnmanaged( input );
	}

	@Override
	public void writeExternal( ObjectOutput output ) throws IOException {
		
		// Unmanaged data is written first so that readExternal can read it back first.
		pcWriteUnmanaged( output );
		
		if ( pcStateManager != null ) {
			// If the state manager writes the object in detached form, nothing else is written.
			if ( pcStateManager.writeDetached( output ) ){
				return;
			}
		} else {
			// An unmanaged instance writes its detached state followed by null, which readExternal
			// reads back as the state manager.
			output.writeObject( pcGetDetachedState() );
			output.writeObject( null );
		}

        // Field order here must match readExternal. Adding, removing or reordering a field in only
        // one of the two methods breaks deserialization.
        output.writeObject( className );
        output.writeObject( consumptionProps );
        output.writeObject( dmzZone );
        output.writeBoolean( doBackup );
        output.writeObject( documentService );
        output.writeBoolean( enabled );
        output.writeInt( fingerprint );
        output.writeObject( friendlyName );
        output.writeObject( friendlyUrl );
        output.writeBoolean( holdMessagesForPickup );
        output.writeObject( inlinePostProcessors );
        output.writeObject( inlineProcessors );
        output.writeBoolean( integration );
        output.writeBoolean( isSequenced );
        output.writeLong( jpaId );
        output.writeInt( jpaVersion );
        output.writeInt( maxConcurrentConnections );
        output.writeLong( maxConsumableFileSize );
        output.writeInt( maxMessagesPerConnection );
        output.writeObject( metadataTemplateConsumption );
        output.writeBoolean( notifyListeners );
        output.writeObject( owningProtocol );
        output.writeObject( party );
        output.writeObject( postProcessingScript );
        output.writeObject( privateExchangePoint );
        output.writeObject( remoteUrl );
        output.writeBoolean( restrictConsumableFileSize );
        output.writeInt( retries );
        output.writeObject( schedule );
        output.writeObject( security );
        output.writeLong( sequenceTimeout );
        output.writeObject( url );
        output.writeBoolean( useCommunityMessageDelivery );
        output.writeObject( serverSettings );
        // This class's own fields are written last, in the same order as pcFieldNames.
        output.writeBoolean( alwaysConsumeFromSubdirs );
        output.writeBoolean( deleteAfterDownload );
        output.writeObject( ftpSubdirectories );
        output.writeObject( metadataHierarchy );
        output.writeBoolean( modifyFtpServerDirectory );
        output.writeBoolean( preserveFilename );
        output.writeObject( preserveFilenameMode );
        output.writeObject( userDefDeliveryFilename );
        output.writeObject( userDefDuplicateFilename );

	}

	@Override
	protected void pcWriteUnmanaged( ObjectOutput output ) throws IOException {
		// There is no unmanaged state of its own, so this passes straight through.
		super.pcWriteUnmanaged( output );
	}

}
