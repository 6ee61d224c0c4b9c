/*
 * Decides per message whether a check runs, using persisted exception lists of sender parties,
 * party categories and consumption exchange points together with the enableCheck flag. Parties and
 * categories are kept as id strings and exchange points as Long object ids. Excepted categories
 * are widened to their descendants and turned into party ids by a PartyQuery on each lookup. All
 * field access goes through static pcGet/pcSet accessors that defer to an attached OpenJPA
 * StateManager. The index-based pcReplaceField, pcProvideField and pcCopyField methods and the
 * externalization methods move the same five fields, so their local order must agree everywhere.
 */
package com.elronor.collaboration.rules.actions;

import com.elronor.collaboration.Category;
import com.elronor.collaboration.CategoryId;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.PartyId;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.query.party.PartyQuery;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointManager;
import com.elronor.collaboration.transport.ExchangePointManagerException;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.ElementDependent;
import org.apache.openjpa.util.UserException;

/**
 * Abstract mechanism for allowing certain parties to be
 * exceptions from conditional checks.
 */
@Entity
@Inheritance(strategy=InheritanceType.SINGLE_TABLE)
public abstract class MessageCheckAction extends Action implements PersistenceCapable, Externalizable {
    
    /**
     * Shared logger for exchange point and party lookup failures, which are logged and not
     * rethrown.
     */
    private static final Logger logger = Logger.getLogger(MessageCheckAction.class);

	
	/**
	 * When true, the check runs for every sender except the excepted ones; when false, it runs
	 * only for the excepted ones, as shouldPerformCheck works out.
	 */
	@Column(name = "EnableCheck")
	protected boolean enableCheck;
	
    /**
     * Excepted party ids as strings, loaded lazily from the ActionExceptionPartyIds table joined
     * on ActionOID; entries are compared with PartyId.toString() of the sender.
     */
    @ElementCollection(targetClass = String.class, fetch=FetchType.LAZY)
    @Column(name = "PartyId")
    @CollectionTable(name = "ActionExceptionPartyIds",
            joinColumns = @JoinColumn(name = "ActionOID"))
    @ElementDependent(true)
	protected Set<String> exceptionParties = new HashSet<String>();
	
    /**
     * Excepted category ids as strings; each entry also stands for every descendant category, both
     * when matching senders and when addExceptionCategory(CategoryId) prunes or refuses entries.
     */
    @ElementCollection(targetClass = String.class, fetch=FetchType.LAZY)
    @Column(name = "CategoryId")
    @CollectionTable(name = "ActionExceptionCategoryIds",
            joinColumns = @JoinColumn(name = "ActionOID"))
    @ElementDependent(true)
	protected Set<String> exceptionCategories = new HashSet<String>();
	
    /**
     * Object ids of excepted exchange points, matched against the object id of the message's
     * consumption exchange point.
     */
    @ElementCollection(targetClass = Long.class, fetch=FetchType.LAZY)
    @Column(name = "ExchangePointOID")
    @CollectionTable(name = "ActionExceptionExchangePoints",
            joinColumns = @JoinColumn(name = "ActionOID"))
    @ElementDependent(true)
	protected Set<Long> exceptionExchangePoints = new HashSet<Long>();
	
    /**
     * Web-service exchange point object ids, kept in their own table but matched the same way as
     * exceptionExchangePoints; an id found in either set excepts the message.
     */
    @ElementCollection(targetClass = Long.class, fetch=FetchType.LAZY)
    @Column(name = "ExchangePointOID")
    @CollectionTable(name = "ActionExceptionWSExchangePts",
            joinColumns = @JoinColumn(name = "ActionOID"))
    @ElementDependent(true)
    protected Set<Long> exceptionWSExchangePoints = new HashSet<Long>();
	
    
    
	

	/**
	 * Determines whether the configured check applies to the message,
	 * subject to any exceptions.
	 * @param message the message to be checked
	 */
	protected boolean shouldPerformCheck(Message message){
		// A message with no sender is never checked, whatever the flag and the exception lists
		// say.
		if(message.getSenderPartyId() == null){
			return false;
		}
		// Party membership is evaluated even when the exchange point alone would decide the
		// result, so every call with a sender not listed directly may run the category PartyQuery.
		boolean isExceptionParty = isExceptionParty(message.getSenderPartyId());
		boolean isExceptionExchangePoint = isExceptionExchangePoint(message);
		
		// XOR with the flag. With enableCheck true, a sender that is not excepted gives false ^
		// true = true (checked) and an excepted one gives true ^ true = false. With enableCheck
		// false, only excepted messages give true ^ false = true.
		return (isExceptionParty | isExceptionExchangePoint)
		        ^ pcGetenableCheck(this);
	}
	
	private boolean isExceptionParty(PartyId senderPartyId){
	    // Direct string match comes first, so senders listed explicitly skip the category query.
	    boolean isInExceptionParties = pcGetexceptionParties(this).contains(senderPartyId.toString());
	    if(isInExceptionParties){
	        return true;
	    }
	    
	    // Falls back to every party in an excepted category or any of its descendants, recomputed
	    // on every call.
	    Collection<PartyId> partyIdsFromExceptionCategories = getPartyIdsFromExceptionCategories(); 
	    return partyIdsFromExceptionCategories.contains(senderPartyId);
	    
	}
	
	private boolean isExceptionExchangePoint(Message message){
		// Without a consumption exchange point only the party lists can except the message.
		if(message.getConsumptionExchangePoint() == null){
			return false;
		}
		// The exchange point's object id is looked up in the regular set first, then in the
		// web-service set.
		return pcGetexceptionExchangePoints(this).contains(message.getConsumptionExchangePoint().getObjectId()) ||
		       pcGetexceptionWSExchangePoints(this).contains(message.getConsumptionExchangePoint().getObjectId());
	}
	
	

    /**
     * Returns a string representation of this object, including the
     * check flag and all excepted parties, categories and exchange points.
     */
    public String toString(){
        // Starts from Action's text, then appends the flag and one labelled entry per element of
        // each of the four sets.
        StringBuilder sb = new StringBuilder(super.toString());
        sb.append(", enableCheck=").append(pcGetenableCheck(this));
        for(String ep : (Set<String>) pcGetexceptionParties(this)){
            sb.append(", ExceptionParty=").append(ep);
        }
        for(String ep : (Set<String>) pcGetexceptionCategories(this)){
            sb.append(", ExceptionCategories=").append(ep);
        }
        for(Long ep : (Set<Long>) pcGetexceptionExchangePoints(this)){
            sb.append(", ExceptionExchangePoints=").append(ep);
        }
        for(Long ep : (Set<Long>) pcGetexceptionWSExchangePoints(this)){
            sb.append(", ExceptionWSExchangePoints=").append(ep);
        }
        
        return sb.toString();
    }

	public boolean isEnableCheck() {
		// Reads through the accessor so an attached state manager sees the access.
		return pcGetenableCheck(this);
	}

	public void setEnableCheck(boolean enableCheck) {
		// Goes through pcSetenableCheck so a managed instance records the change, instead of
		// having the field overwritten directly.
		pcSetenableCheck(this, enableCheck);
	}
	
	
	/**
	 * Returns all parties that should either be checked
	 * or should be excluded from checking.
	 * @param includePartiesFromCategories If true, also includes the parties belonging to the excepted categories.
	 */
	public Collection<PartyId> getExceptionParties(boolean includePartiesFromCategories){	    
		// Each stored string is wrapped in a new PartyId; the list is a fresh copy, so changing it
		// does not alter the exceptions.
		List<PartyId> partyids = new LinkedList<PartyId>();
		for (Object exceptionParty : pcGetexceptionParties(this)) {
			partyids.add(new PartyId((String) exceptionParty));
		}
		// Category parties are appended after the direct ones, so a party listed directly and also
		// found through a category appears twice.
		if(includePartiesFromCategories) partyids.addAll(getPartyIdsFromExceptionCategories());
		return partyids;
	}

	
	private Collection<PartyId> getPartyIdsFromExceptionCategories(){	    
	      
        // No excepted categories means no query at all, and an empty list is returned.
        if(pcGetexceptionCategories(this) == null || pcGetexceptionCategories(this).isEmpty()){
            return new ArrayList<PartyId>();
        }
        // The set starts with every stored id, including ids Category.getInstance cannot resolve,
        // and then gains descendants. For example, excepting A, whose child is B and grandchild is
        // C, queries {A, B, C}.
        Set<String> allCategories = new HashSet<String>();
        allCategories.addAll(pcGetexceptionCategories(this));
        for (String exceptionCategoryId : (Set<String>) pcGetexceptionCategories(this)){
            Category category = Category.getInstance(new CategoryId(exceptionCategoryId));
            if (category != null)  {
                addChildCategories(allCategories,category);
            }
        }
        // One PartyQuery runs over all collected category ids. A null result yields an empty set,
        // and collecting into a set drops parties found through several categories.
        PartyQuery query = new PartyQuery();
        query.setCategoryIds(allCategories);
        List<Party> parties = query.getQuery().execute();
        Set<PartyId> partyids = new HashSet<PartyId>();
        if(parties != null){
            for (Party party: parties){
                partyids.add(party.getId());
            }
        }
        return partyids;
    }
	
    public Collection<ExchangePoint> getExceptionExchangePoints(){
      List<ExchangePoint> exchangePoints = new LinkedList<ExchangePoint>();
      // Iterates a snapshot of the stored ids, not the managed set itself.
      Set<Long> copyExchangePoints = new HashSet<Long>(pcGetexceptionExchangePoints(this));
      for (Long exceptionExchangePointId : copyExchangePoints) {
        try {
          // Each id is resolved by its decimal string. Ids that resolve to null are skipped, and a
          // failed lookup is logged and skipped, so the result can be shorter than the stored set.
          ExchangePoint ep = ExchangePointManager.getInstance().getExchangePoint(exceptionExchangePointId.toString());
          if(ep != null){
            exchangePoints.add(ep);
          }
        } catch (ExchangePointManagerException e) {
            logger.error(e);
        }
          
      }
      return exchangePoints;
    }
    
    public Collection<ExchangePoint> getExceptionWSExchangePoints(){
      List<ExchangePoint> exchangePoints = new LinkedList<ExchangePoint>();
      // Same resolution as getExceptionExchangePoints, applied to the web-service id set.
      Set<Long> copyExchangePoints = new HashSet<Long>(pcGetexceptionWSExchangePoints(this));
      for (Long exceptionExchangePointId : copyExchangePoints) {
        try {
          ExchangePoint ep = ExchangePointManager.getInstance().getExchangePoint(exceptionExchangePointId.toString());
          if(ep != null){
            exchangePoints.add(ep);
          }
        } catch (ExchangePointManagerException e) {
            logger.error(e);
        }
          
      }
      return exchangePoints;
    }
    
    /**
     * Depth-first walk that adds the string id of every descendant; the target set ignores ids
     * already present, so a category reached twice adds nothing new.
     */
    private void addChildCategories(Set<String> allCategories, Category category){
        
        if(category.getChildren() != null){
            for(Category childCategory : category.getChildren()){
                allCategories.add(childCategory.getId().toString());
                addChildCategories(allCategories, childCategory);
            }
        }
    }

    /**
     * Returns the list of excepted parties to the exceptions.
     *
     * @return The list of excepted parties to the exceptions.
     */
    public Collection<PartyId> getExceptionParties(){
        // Includes category members, so this runs the PartyQuery whenever any category is
        // excepted.
        return getExceptionParties(true);
    }

    /**
     * Returns list of categories ids to be excepted from the checks.
     *
     * @return list of categories ids to be excepted from the checks.
     */
    public Collection<CategoryId> getExceptionCategories(){
        // Wraps only the stored ids; descendants of these categories are not listed.
        List<CategoryId> categoryIds = new LinkedList<CategoryId>();
        for (Object exceptionCategory : pcGetexceptionCategories(this)) {
            categoryIds.add(new CategoryId((String) exceptionCategory));
        }
        return categoryIds;
    }

    /**
     * Adds a PartyId to the list of exempted parties.
     *
     * @param partyId The PartyId of the party to be exempt.
     */
    public void addExceptionParty(PartyId partyId){
        if(partyId == null){
            throw new IllegalArgumentException("partyId cannot be null");
        }
        // Stored as PartyId.toString(), the same form isExceptionParty compares against.
        pcGetexceptionParties(this).add(partyId.toString());
    }

    /**
     * Adds a category to the list of exempted categories, unless a parent
     * category is already exempted. Exempted child categories are replaced.
     *
     * @param categoryId The categoryId of the category to be exempt.
     */
    public void addExceptionCategory(CategoryId categoryId){
        if(categoryId == null){
            throw new IllegalArgumentException("categoryId cannot be null");
        }
        // Skips the add when any ancestor is already excepted, since that ancestor covers this
        // category. Example: with A excepted and C a grandchild of A through B, adding C walks
        // from C to B to A, finds A and changes nothing.
        if(isParentCategoryAlreadyAdded(Category.getInstance(categoryId))){
          //NOOP
        }else {
          // Excepted descendants are pruned only when the id resolves through
          // Category.getInstance; an unresolved id is stored as given.
          Category category = Category.getInstance(categoryId);
          if(category != null){
            // Excepted descendants are dropped before the id is added. Example: with B and C
            // excepted under A, adding A leaves just A.
            removeChildCategoriesIfFound(category);
          }
          pcGetexceptionCategories(this).add(categoryId.toString());
        }
    }
    
    /**
     * Adds an ExchangePoint to the list of exempted exchange points.
     *
     * @param exchangePointId The exchangePointId of the ExchangePoint to be exempted
     */
    public void addExceptionExchangePoint(String exchangePointId){
      // A null or non-numeric string makes Long.parseLong throw NumberFormatException before the
      // null check in the Long overload is reached.
      addExceptionExchangePoint(Long.parseLong(exchangePointId));
    }
    
    public void addExceptionExchangePoint(Long exchangePointId){
      if(exchangePointId == null){
          throw new IllegalArgumentException("exchangePointId cannot be null");
      }
      // Adding an id that is already present changes nothing, since the field is a set.
      pcGetexceptionExchangePoints(this).add(exchangePointId);
    }
    
    /**
     * Adds a wsExchangePoint (web service exch pt.) to the list of exempted web service exchange points.
     *
     * @param exchangePointId The exchangePointId of the ExchangePoint to be exempt
     */
    public void addExceptionWSExchangePoint(String exchangePointId){
      // Same parsing rule as addExceptionExchangePoint(String).
      addExceptionWSExchangePoint(Long.parseLong(exchangePointId));
    }
    
    public void addExceptionWSExchangePoint(Long exchangePointId){
      if(exchangePointId == null){
          throw new IllegalArgumentException("exchangePointId cannot be null");
      }
      pcGetexceptionWSExchangePoints(this).add(exchangePointId);
    }
    
    /**
     * Recurses through the whole subtree, removing each descendant id found in
     * exceptionCategories; ids that are not present are left alone.
     */
    private void removeChildCategoriesIfFound(Category category){
        Collection<Category> childCategories = category.getChildren();
        if(childCategories != null){
            for(Category childCategory : childCategories){
                if(pcGetexceptionCategories(this).contains(childCategory.getId().toString())){
                    pcGetexceptionCategories(this).remove(childCategory.getId().toString());
                }
                removeChildCategoriesIfFound(childCategory);
            }
        }
    }

    /**
     * Walks up the parent chain and returns true at the first ancestor whose id is excepted. The
     * category itself is not tested, and a null category or a root category gives false.
     */
    private boolean isParentCategoryAlreadyAdded(Category category){
        if(category != null){
            Category parent = category.getParent();
            if(parent != null){
                return pcGetexceptionCategories(this).contains(parent.getId().toString()) || 
                       isParentCategoryAlreadyAdded(parent);
            }
            
        }
        return false;
    }

    /**
     * Adds a String representation of a PartyId to the list of exempted parties.
     *
     * @param partyId The PartyId of the party to be exempt.
     */
    public void addExceptionParty(String partyId){
        if(partyId == null){
          throw new IllegalArgumentException("partyId cannot be null");
        }
        // Stored exactly as given, without going through PartyId.
        pcGetexceptionParties(this).add(partyId);
    }

    /**
     * Adds a String representation of a categoryId to the list of exempted categories.
     *
     * @param categoryId The categoryId of the category to be exempt.
     */
    public void addExceptionCategory(String categoryId){
        if(categoryId == null){
            throw new IllegalArgumentException("categoryId cannot be null");
        }
        // Unlike the CategoryId overload, this adds the string without checking ancestors or
        // pruning descendants, so a category and its ancestor can both end up stored.
        pcGetexceptionCategories(this).add(categoryId);
    }

    /**
     * Adds the parties given as opposed to replacing the current list.
     *
     * @param partyIds a collection of PartyIds.
     */
    public void addAllExceptionPartyIds(Collection partyIds){
       // Null or empty input is a no-op, and the existing exceptions are kept.
       if((partyIds == null) || (partyIds.size() == 0)){
          return;
       }
       // Strings and other objects are wrapped in a PartyId, and PartyId instances are used as
       // they are; every entry is then stored through addExceptionParty(PartyId) in its toString
       // form.
       for (Object partyId : partyIds) {
          if (partyId instanceof String) {
              addExceptionParty(new PartyId((String) partyId));
          } else if (partyId instanceof PartyId) {
              addExceptionParty((PartyId) partyId);
          } else {
              addExceptionParty(new PartyId(partyId.toString()));
          }
        }
    }

    /**
     * Removes all parties from the list of excepted parties.
     */
    public void clearExceptionParties(){
        // Only the direct list is emptied; excepted categories still except their member parties.
        pcGetexceptionParties(this).clear();
    }
    
    /**
     * Removes all categories from the exception list.
     */
    public void clearExceptionCategories(){
        pcGetexceptionCategories(this).clear();
    }
    
    /**
     * Removes all exchange points from the list
     */
    public void clearExceptionExchangePoints(){
      pcGetexceptionExchangePoints(this).clear();
    }
    
    /**
     * Removes all WS exchange points from the list
     */
    public void clearExceptionWSExchangePoints(){
      pcGetexceptionWSExchangePoints(this).clear();
    }    

    /**
     * Removes the specified PartyId from the exception list
     *
     * @param partyId The partyId to remove.
     */
    public void removeExceptionParty(PartyId partyId){
        if(partyId == null){
            throw new IllegalArgumentException("partyId cannot be null");
        }
        // Removes only the direct entry; the party stays excepted while one of its categories is
        // excepted.
        pcGetexceptionParties(this).remove(partyId.toString());
    }
    
    /**
     * Removes the specified ExchangePoint from both exchange point exception lists
     *
     * @param exchangePointId The ExchangePointId to remove.
     */
    public void removeAllExceptionExchangePoints(String exchangePointId){
      // Parsing follows the same rule as the add overloads.
      removeAllExceptionExchangePoints(Long.parseLong(exchangePointId));
    }
    
    public void removeAllExceptionExchangePoints(Long exchangePointId){
      if(exchangePointId == null){
          throw new IllegalArgumentException("exchangePointId cannot be null");
      }
      // The id is removed from both the regular and the web-service set; an id in neither set
      // leaves both unchanged.
      removeExceptionExchangePoint(exchangePointId);
      removeExceptionWSExchangePoint(exchangePointId);
    }
    
    /**
     * Removes the specified ExchangePoint from the exception list
     *
     * @param exchangePointId The ExchangePointId to remove.
     */
    public void removeExceptionExchangePoint(String exchangePointId){
      removeExceptionExchangePoint(Long.parseLong(exchangePointId));
    }
    
    public void removeExceptionExchangePoint(Long exchangePointId){
      if(exchangePointId == null){
          throw new IllegalArgumentException("exchangePointId cannot be null");
      }
      pcGetexceptionExchangePoints(this).remove(exchangePointId);
    }
    
    /**
     * Removes the specified ExchangePoint from the web service exchange points list
     *
     * @param exchangePointId The ExchangePointId to remove.
     */
    public void removeExceptionWSExchangePoint(String exchangePointId){
      removeExceptionWSExchangePoint(Long.parseLong(exchangePointId));
    }
    
    public void removeExceptionWSExchangePoint(Long exchangePointId){
      if(exchangePointId == null){
          throw new IllegalArgumentException("exchangePointId cannot be null");
      }
      pcGetexceptionWSExchangePoints(this).remove(exchangePointId);
    }
    
    /**
     * Removes a specified String represenatation of a PartyId from the exception list
     *
     * @param partyId The String representation of a PartyId to remove.
     */
    public void removeExceptionParty(String partyId){
        if(partyId == null){
            throw new IllegalArgumentException("partyId cannot be null");
        }
        pcGetexceptionParties(this).remove(partyId);
    }     
    
    /**
     * Removes all the ExchangePoint entities owned by a party from the web service exchange points list
     *
     * @param partyId The String representation of a PartyId whose exchange points to remove.
     */
    public void removeExceptionExchangePointsForParty(String partyId){
        if(partyId == null){
            throw new IllegalArgumentException("partyId cannot be null");
        }
        try {
            // find the exchangepointOIDs associated with the party
            Party p = PartyManagerFactory.getPartyManager().getPartyById(new PartyId(partyId));
            // Only the web-service list is changed. If the party or exchange point lookup fails,
            // the exception is logged and both lists stay as they were.
            Collection<ExchangePoint> eps = ExchangePointManager.getInstance().getExchangePointsOwnedByParty(ExchangePoint.class,p);
            // Each owned exchange point's object id is removed if present.
            for(ExchangePoint ep: eps) {
                pcGetexceptionWSExchangePoints(this).remove(ep.getObjectId());
            }
        }
        catch (PartyManagerException | ExchangePointManagerException e) {
            logger.error(null, e);
        }
    }

    /**
     * Removes a specified String representation of a categoryId from the exception list
     *
     * @param categoryId The String representation of a categoryId to remove.
     */
    public void removeExceptionCategory(String categoryId){
        if(categoryId == null){
            throw new IllegalArgumentException("categoryId cannot be null");
        }
        // Only the exact id is removed; child categories pruned when it was added are not
        // restored.
        pcGetexceptionCategories(this).remove(categoryId);
    }

    /**
     * Copies the state of this object into the given object.
     *
     * @param destination the object to copy into.
     */
    public void copyInto(Object destination){
        // A null destination is ignored; any type other than MessageCheckAction fails with
        // ClassCastException on the cast below.
        if(destination == null){
            return;
        }
        MessageCheckAction theCopy = (MessageCheckAction)destination;
        // Each destination set is emptied and refilled, so the destination keeps its own set
        // instances and ends with exactly the source's elements rather than a union.
        pcGetexceptionParties(theCopy).clear();
        pcGetexceptionParties(theCopy).addAll(pcGetexceptionParties(this));
        pcGetexceptionCategories(theCopy).clear();
        pcGetexceptionCategories(theCopy).addAll(pcGetexceptionCategories(this));
        pcGetexceptionExchangePoints(theCopy).clear();
        pcGetexceptionExchangePoints(theCopy).addAll(pcGetexceptionExchangePoints(this));
        pcGetexceptionWSExchangePoints(theCopy).clear();
        pcGetexceptionWSExchangePoints(theCopy).addAll(pcGetexceptionWSExchangePoints(this));        
        // The flag is set through pcSetenableCheck on the copy so a managed destination records
        // it; Action's fields are copied afterwards by the superclass.
        pcSetenableCheck(theCopy, pcGetenableCheck(this));
        super.copyInto(destination);
    }
    
    protected String getPartyName(Message message){
        try
        {
            // Looks up the sender by id. A missing party and a lookup failure, which is logged,
            // both yield the text unknown.
            Party party = PartyManagerFactory.getPartyManager().getPartyById(message.getSenderPartyId());
            if(party == null){
                return "unknown";
            }
            return party.getPartyName();
        } catch (PartyManagerException e){
            logger.error(null, e);
            return "unknown"; 
        }
    } 
    
    /**
     * Checks only the direct party list, not parties reached through categories.
     */
    public boolean isAnyExceptionParties(){
      return !pcGetexceptionParties(this).isEmpty();
    }
    
    public boolean isAnyExceptionCategories(){
      return !pcGetexceptionCategories(this).isEmpty();
    }
    
    public boolean isAnyExceptionExchangePoints(){
      return !pcGetexceptionExchangePoints(this).isEmpty();
    }
    
    public boolean isAnyExceptionWSExchangePoints(){
      return !pcGetexceptionWSExchangePoints(this).isEmpty();
    }

	/**
	 * Number of persistent fields declared by Action. The five local fields are numbered from this
	 * offset, so local index 0 (enableCheck) has the absolute index pcInheritedFieldCount.
	 */
	private static int pcInheritedFieldCount = Action.pcGetManagedFieldCount();
	/**
	 * Metadata arrays handed to PCRegistry in the static block; pcFieldNames fixes the local index
	 * of each field.
	 */
	private static String[] pcFieldNames;
	private static Class[] pcFieldTypes;
	private static byte[] pcFieldFlags;
	private static Class pcPCSuperclass;
	protected transient boolean pcVersionInit;
	/**
	 * Lazily filled Class caches used by the static block; each stays null until classForName
	 * resolves it on first use.
	 */
	static Class actionClass;
	static Class setClass;

	
	static {
		// Local field order, alphabetical by name. The switches in pcReplaceField, pcProvideField
		// and pcCopyField and the offsets in the accessors use the same positions.
		pcFieldNames = new String[] { "enableCheck", "exceptionCategories", "exceptionExchangePoints", "exceptionParties",
				"exceptionWSExchangePoints" };
		// One type per name: boolean for enableCheck and java.util.Set for the four collections,
		// resolved once and then reused from setClass.
		pcFieldTypes = new Class[] { Boolean.TYPE,
				setClass != null ? setClass : (setClass = classForName("java.util.Set")),
				setClass != null ? setClass : (setClass = classForName("java.util.Set")),
				setClass != null ? setClass : (setClass = classForName("java.util.Set")),
				setClass != null ? setClass : (setClass = classForName("java.util.Set")) };
		pcFieldFlags = new byte[] { 26, 5, 5, 5, 5 };
		// Action is named as the persistent superclass, whose fields are numbered before these
		// five.
		pcPCSuperclass = MessageCheckAction.actionClass != null ? MessageCheckAction.actionClass
				: (MessageCheckAction.actionClass = classForName("com.elronor.collaboration.rules.actions.Action"));
		// When the class is initialized, registers the field names, types, flags and superclass
		// with OpenJPA's PCRegistry under the alias MessageCheckAction.
		PCRegistry.register(MessageCheckAction.messageCheckActionClass != null ? MessageCheckAction.messageCheckActionClass
				: (MessageCheckAction.messageCheckActionClass = classForName("com.elronor.collaboration.rules.actions.MessageCheckAction")),
				pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "MessageCheckAction", null);
	}	
	
	@Override
	public int pcGetEnhancementContractVersion() {
		// Reports a fixed PersistenceCapable contract version.
		return 2;
	}

	static Class messageCheckActionClass;

	/**
	 * A class missing at initialization becomes a NoClassDefFoundError that carries the original
	 * message.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * Resets Action's fields first, then sets the flag to false and every set to null, so the set
	 * accessors return null until the fields are replaced again.
	 */
	protected void pcClearFields() {
		super.pcClearFields();
		this.enableCheck = false;
		this.exceptionCategories = null;
		this.exceptionExchangePoints = null;
		this.exceptionParties = null;
		this.exceptionWSExchangePoints = null;
	}

	/**
	 * The class is abstract, so both factory methods refuse to build an instance and throw
	 * UserException.
	 */
	public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
		throw new UserException();
	}

	public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
		throw new UserException();
	}

	protected static int pcGetManagedFieldCount() {
		// The five local fields plus Action's count; this is the offset from which any further
		// fields would be numbered.
		return 5 + Action.pcGetManagedFieldCount();
	}

	public void pcReplaceField(int fieldIndex) {
		// Converts an absolute index to a local one; negative results belong to Action, and
		// anything past the five local fields throws. Example: with an inherited count of 3, index
		// 6 gives local 3 and replaces exceptionParties.
		int i = fieldIndex - MessageCheckAction.pcInheritedFieldCount;
		if (i < 0) {
			super.pcReplaceField(fieldIndex);
			return;
		}
		switch (i) {
		case 0:
			// The state manager supplies the new value, which is stored straight into the field.
			this.enableCheck = (this.pcStateManager.replaceBooleanField(this, fieldIndex));
			return;
		case 1:
			this.exceptionCategories = ((Set) this.pcStateManager.replaceObjectField(this, fieldIndex));
			return;
		case 2:
			this.exceptionExchangePoints = ((Set) this.pcStateManager.replaceObjectField(this, fieldIndex));
			return;
		case 3:
			this.exceptionParties = ((Set) this.pcStateManager.replaceObjectField(this, fieldIndex));
			return;
		case 4:
			this.exceptionWSExchangePoints = ((Set) this.pcStateManager.replaceObjectField(this, fieldIndex));
			return;
		default:
			throw new IllegalArgumentException();
		}
	}

	public void pcReplaceFields(int[] fields) {
		// Replaces the given indices in array order.
		for (int i = 0; i < fields.length; i++) {
			this.pcReplaceField(fields[i]);
		}
	}

	public void pcProvideField(int fieldIndex) {
		// Same index mapping as pcReplaceField, but hands the current field value to the state
		// manager.
		int i = fieldIndex - MessageCheckAction.pcInheritedFieldCount;
		if (i < 0) {
			super.pcProvideField(fieldIndex);
			return;
		}
		switch (i) {
		case 0:
			this.pcStateManager.providedBooleanField(this, fieldIndex, this.enableCheck);
			return;
		case 1:
			this.pcStateManager.providedObjectField(this, fieldIndex, this.exceptionCategories);
			return;
		case 2:
			this.pcStateManager.providedObjectField(this, fieldIndex, this.exceptionExchangePoints);
			return;
		case 3:
			this.pcStateManager.providedObjectField(this, fieldIndex, this.exceptionParties);
			return;
		case 4:
			this.pcStateManager.providedObjectField(this, fieldIndex, this.exceptionWSExchangePoints);
			return;
		default:
			throw new IllegalArgumentException();
		}
	}

	public void pcProvideFields(int[] fields) {
		for (int i = 0; i < fields.length; i++) {
			this.pcProvideField(fields[i]);
		}
	}

	/**
	 * Copies field references from src, so the sets are shared with src, not duplicated.
	 */
	protected void pcCopyField(MessageCheckAction src, int fieldIndex) {
		int i = fieldIndex - MessageCheckAction.pcInheritedFieldCount;
		if (i < 0) {
			super.pcCopyField(src, fieldIndex);
			return;
		}
		switch (i) {
		case 0:
			this.enableCheck = src.enableCheck;
			return;
		case 1:
			this.exceptionCategories = src.exceptionCategories;
			return;
		case 2:
			this.exceptionExchangePoints = src.exceptionExchangePoints;
			return;
		case 3:
			this.exceptionParties = src.exceptionParties;
			return;
		case 4:
			this.exceptionWSExchangePoints = src.exceptionWSExchangePoints;
			return;
		default:
			throw new IllegalArgumentException();
		}
	}

	public void pcCopyFields(Object src, int[] fields) {
		MessageCheckAction one = (MessageCheckAction) src;
		// Both instances must share the same state manager, and that state manager must not be
		// null.
		if (one.pcStateManager != this.pcStateManager) {
			throw new IllegalArgumentException();
		}
		if (this.pcStateManager == null) {
			throw new IllegalStateException();
		}
		for (int i = 0; i < fields.length; i++) {
			this.pcCopyField(one, fields[i]);
		}
	}

	protected static final boolean pcGetenableCheck(MessageCheckAction managedObject) {
		// Without a state manager the field is read directly. Otherwise accessingField is called
		// first with the absolute index, so the state manager can load the lazily fetched field.
		if (managedObject.pcStateManager == null) {
			return managedObject.enableCheck;
		}
		int i = MessageCheckAction.pcInheritedFieldCount + 0;
		managedObject.pcStateManager.accessingField(i);
		return managedObject.enableCheck;
	}

	protected static final void pcSetenableCheck(MessageCheckAction managedObject, boolean name) {
		// With a state manager attached, the new value is handed over together with the current
		// one, and the field is not written here.
		if (managedObject.pcStateManager == null) {
			managedObject.enableCheck = name;
			return;
		}
		managedObject.pcStateManager.settingBooleanField(managedObject,
				MessageCheckAction.pcInheritedFieldCount + 0, managedObject.enableCheck, name, 0);
	}

	/**
	 * Same pattern as pcGetenableCheck, at local index 1.
	 */
	protected static final Set pcGetexceptionCategories(MessageCheckAction managedObject) {
		if (managedObject.pcStateManager == null) {
			return managedObject.exceptionCategories;
		}
		int i = MessageCheckAction.pcInheritedFieldCount + 1;
		managedObject.pcStateManager.accessingField(i);
		return managedObject.exceptionCategories;
	}

	protected static final void pcSetexceptionCategories(MessageCheckAction managedObject, Set name) {
		if (managedObject.pcStateManager == null) {
			managedObject.exceptionCategories = name;
			return;
		}
		managedObject.pcStateManager.settingObjectField(managedObject,
				MessageCheckAction.pcInheritedFieldCount + 1, managedObject.exceptionCategories, name, 0);
	}

	/**
	 * Same pattern as pcGetenableCheck, at local index 2.
	 */
	protected static final Set pcGetexceptionExchangePoints(MessageCheckAction managedObject) {
		if (managedObject.pcStateManager == null) {
			return managedObject.exceptionExchangePoints;
		}
		int i = MessageCheckAction.pcInheritedFieldCount + 2;
		managedObject.pcStateManager.accessingField(i);
		return managedObject.exceptionExchangePoints;
	}

	protected static final void pcSetexceptionExchangePoints(MessageCheckAction managedObject, Set name) {
		if (managedObject.pcStateManager == null) {
			managedObject.exceptionExchangePoints = name;
			return;
		}
		managedObject.pcStateManager.settingObjectField(managedObject,
				MessageCheckAction.pcInheritedFieldCount + 2, managedObject.exceptionExchangePoints, name, 0);
	}

	/**
	 * Same pattern as pcGetenableCheck, at local index 3.
	 */
	protected static final Set pcGetexceptionParties(MessageCheckAction managedObject) {
		if (managedObject.pcStateManager == null) {
			return managedObject.exceptionParties;
		}
		int i = MessageCheckAction.pcInheritedFieldCount + 3;
		managedObject.pcStateManager.accessingField(i);
		return managedObject.exceptionParties;
	}

	protected static final void pcSetexceptionParties(MessageCheckAction managedObject, Set name) {
		if (managedObject.pcStateManager == null) {
			managedObject.exceptionParties = name;
			return;
		}
		managedObject.pcStateManager.settingObjectField(managedObject,
				MessageCheckAction.pcInheritedFieldCount + 3, managedObject.exceptionParties, name, 0);
	}

	/**
	 * Same pattern as pcGetenableCheck, at local index 4.
	 */
	protected static final Set pcGetexceptionWSExchangePoints(MessageCheckAction managedObject) {
		if (managedObject.pcStateManager == null) {
			return managedObject.exceptionWSExchangePoints;
		}
		int i = MessageCheckAction.pcInheritedFieldCount + 4;
		managedObject.pcStateManager.accessingField(i);
		return managedObject.exceptionWSExchangePoints;
	}

	protected static final void pcSetexceptionWSExchangePoints(MessageCheckAction managedObject,
			Set name) {
		if (managedObject.pcStateManager == null) {
			managedObject.exceptionWSExchangePoints = name;
			return;
		}
		managedObject.pcStateManager.settingObjectField(managedObject,
				MessageCheckAction.pcInheritedFieldCount + 4, managedObject.exceptionWSExchangePoints, name, 0);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// Reads in the order writeExternal writes: Action's unmanaged data, the detached state,
		// the state manager, the id, version and timestamp, the flag, then the four sets
		// alphabetically.
		this.pcReadUnmanaged(in);
		this.pcSetDetachedState(in.readObject());
		this.pcReplaceStateManager((StateManager) in.readObject());
		this.jpaId = in.readLong();
		this.jpaVersion = in.readInt();
		this.updateTimestamp = in.readLong();
		this.enableCheck = in.readBoolean();
		this.exceptionCategories = ((Set) in.readObject());
		// When a state manager came back with the stream, it is notified after each set is read so
		// it can process the deserialized collection.
		if (this.pcStateManager != null) {
			this.pcStateManager.proxyDetachedDeserialized(4);
		}
		this.exceptionExchangePoints = ((Set) in.readObject());
		if (this.pcStateManager != null) {
			this.pcStateManager.proxyDetachedDeserialized(5);
		}
		this.exceptionParties = ((Set) in.readObject());
		if (this.pcStateManager != null) {
			this.pcStateManager.proxyDetachedDeserialized(6);
		}
		this.exceptionWSExchangePoints = ((Set) in.readObject());
		if (this.pcStateManager != null) {
			this.pcStateManager.proxyDetachedDeserialized(7);
		}
	}

	protected void pcReadUnmanaged(ObjectInput in) throws IOException, ClassNotFoundException {
		// Adds nothing of its own; only Action's unmanaged state is read.
		super.pcReadUnmanaged(in);
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		this.pcWriteUnmanaged(out);
		if (this.pcStateManager != null) {
			// If an attached state manager writes the detached form itself, nothing more is
			// written. Without one, the detached state and a null in place of the state manager
			// are written before the fields.
			if (this.pcStateManager.writeDetached(out)) {
				return;
			}
		} else {
			out.writeObject(this.pcGetDetachedState());
			out.writeObject(null);
		}
		// The order of these writes must match the reads in readExternal exactly.
		out.writeLong(this.jpaId);
		out.writeInt(this.jpaVersion);
		out.writeLong(this.updateTimestamp);
		out.writeBoolean(this.enableCheck);
		out.writeObject(this.exceptionCategories);
		out.writeObject(this.exceptionExchangePoints);
		out.writeObject(this.exceptionParties);
		out.writeObject(this.exceptionWSExchangePoints);
	}

	protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
		// Adds nothing of its own; only Action's unmanaged state is written.
		super.pcWriteUnmanaged(out);
	}

	
}
