/*
 * Keeps an in-memory whitelist of IP ranges that mirrors the persisted IpRange rows. It answers
 * whether an address falls inside a range, and optionally whether a party is registered to that
 * range. Add, modify, removePartyName, deleteIpRange and deleteAllIpRanges each run one
 * entity-manager transaction. Afterwards, even on failure, each asks UpdateIpListClusterSingleton
 * to refresh and broadcast, which rebuilds the list through updateIpRanges. Name checks read the
 * store, while overlap checks use the in-memory list. Ranges are also exported to and imported
 * from XML elements.
 */
package com.dalrolia.dmznode.addresscheck;

import com.elronor.collaboration.Party;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.profile.ImportExportDetails;
import com.elronor.collaboration.profile.ImportMode;
import com.elronor.collaboration.profile.ProfileConstant;
import com.elronor.collaboration.profile.ProfileIoUtil;
import com.elronor.persistence.DataStoreUtil;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;

public final class IpRangeManager {

    /**
     * Holds sorted copies of the persisted ranges and is replaced wholesale by updateIpRanges.
     * Because it is a synchronizedList, iteration must hold its lock, as checkAddress and
     * getIpRangesByRegisteredParty do.
     */
    private final List<IpRange> ipRanges = Collections.synchronizedList(new ArrayList<IpRange>());

    private static IpRangeManager instance;

    private static final Logger logger = Logger.getLogger(IpRangeManager.class);

    public static final String UPDATE_IP_RANGE_UI_TOKEN = "updateIpRangeUIToken";

    private IpRangeManager() {
    }

    /**
     * Synchronized so that concurrent first calls cannot create two managers with separate
     * whitelists.
     */
    public static synchronized IpRangeManager getInstance() {
        if (instance == null) {
            instance = new IpRangeManager();
        }

        return instance;
    }

    /**
     * canAddIpRange throws on every rejection rather than returning false, so the persist runs
     * whenever no exception escapes validation.
     */
    public void addIpRange(final IpRange ipRange) throws IpAddressException {
        if (canAddIpRange(ipRange)) {
            final EntityManager dsm = PersistenceUtil.currentEntityManager();
            
    	    try {
    	    	dsm.getTransaction().begin(); 
    	        dsm.persist(ipRange);
    	    	dsm.getTransaction().commit();
    	    } catch (Exception e) {
                throw new IpAddressException("Error while adding IP Range: " + ipRange.getName(), e);
    	    }
    	    finally {
    	    	// If persist or commit threw, the transaction is still active. It is rolled back
    	    	// before the refresh, so the rebuilt list reflects only committed rows.
    	    	if (dsm.getTransaction().isActive())
    				dsm.getTransaction().rollback();

    	    	UpdateIpListClusterSingleton.getInstance().updateAndBroadcastIpList();
    	    }
        }
    }

    /**
     * The range is matched by name, so a modification cannot rename it. The checks run in order
     * (existence, start not after end, overlap with the other ranges) before any write.
     */
    public void modifyIpRange(final IpRange ipRange) throws IpAddressException {
        if (!containsIpRange(ipRange.getName())) {
            throw new IpAddressException("Error while modifying IP Range: " + ipRange.getName()
                    + ", the IP Range doesn't exist");
        }

        if (ipRange.getIpStart().compareTo(ipRange.getIpEnd()) > 0) {
            throw new IpAddressException("Error while modifying IP Range: " + ipRange.getName()
                    + ", start > end");
        }

        final IpRange oldRange = getIpRangeByName(ipRange.getName());
        
        // Make sure we keep the registered parties
        ipRange.addRegisteredParties(oldRange.getRegisteredParties());

        // We remove the range being edited then check for overlap
        final List<IpRange> verifyOverlap = new ArrayList<IpRange>(ipRanges);
        // Without dropping the range being edited, its new bounds would almost always overlap its
        // own old bounds and every edit would be rejected.
        verifyOverlap.remove(oldRange);

        if (isOverlappingRange(ipRange, verifyOverlap)) {
            throw new IpAddressException("Error while modifying IP Range: " + ipRange.getName()
                    + ", overlapping another existing range");
        }

        final EntityManager dsm = PersistenceUtil.currentEntityManager();
        
	    try {
	    	dsm.getTransaction().begin(); 
     	    // The old row is removed and the new one persisted in the same transaction, so a
     	    // failed commit leaves the previous range in place.
     	    dsm.remove(oldRange);	
     	    dsm.persist(ipRange);
	    	dsm.getTransaction().commit();
	    } catch (Exception e) {
            throw new IpAddressException("Error while modifying IP Range: " + ipRange.getName(), e);
        }
	    finally {
	    	if (dsm.getTransaction().isActive())
	    		dsm.getTransaction().rollback();
	    	    	   
	        UpdateIpListClusterSingleton.getInstance().updateAndBroadcastIpList();
	    }
    }

    /**
     * Callers treat a null result as "no range with this name" (containsIpRange, removePartyName,
     * importIpRanges). Any query failure is wrapped in IpAddressException.
     */
    public IpRange getIpRangeByName(final String ipRangeName) throws IpAddressException {
        try {
        	final EntityManager dsm = PersistenceUtil.currentEntityManager();
        	final LegacyQuery query = PersistenceUtil.createLegacyQuery(dsm, IpRange.class);
        	
            query.appendEQ("name", ipRangeName);
            return (IpRange) query.findFirst();
        } catch (Exception e) {
            throw new IpAddressException("Error getting IP Range for name " + ipRangeName, e);
        }
    }

    /**
     * Sorts the shared list in place, so the new order is also what checkAddress scans and what
     * later getAllIpRanges() callers see, until updateIpRanges re-sorts ascending. Only
     * "descending" reverses the order. Any other value, including null, gives ascending.
     */
    public List<IpRange> getAllIpRanges(final String sortDirection) {
        sortIpListByValue(ipRanges, sortDirection);
        return getAllIpRanges();
    }

    /**
     * Returns a read-only view of the live list, not a snapshot, so a later refresh changes what
     * the caller sees.
     */
    public List<IpRange> getAllIpRanges() {
        return Collections.unmodifiableList(ipRanges);
    }

    /**
     * Runs an unconditional query, so every persisted range is returned. A read failure is logged
     * and yields an empty list, which updateIpRanges would turn into an empty whitelist.
     */
    @SuppressWarnings("unchecked")
	private List<IpRange> getDbIpRanges() {
        final EntityManager dsm = PersistenceUtil.currentEntityManager();

        try {
        	final LegacyQuery query = PersistenceUtil.createLegacyQuery(dsm, IpRange.class);
            return (List<IpRange>) query.execute();
        } catch (Exception e) {
            logger.error("Error retrieving all IP Ranges", e);
            return Collections.emptyList();
        }
    }

    /**
     * Scans the in-memory copies, not the store, so a registration made since the last refresh is
     * not visible here.
     */
    public Collection<IpRange> getIpRangesByRegisteredParty(final String partyId) {
        final Collection<IpRange> result = new ArrayList<IpRange>();

		synchronized (ipRanges) {
			for (final IpRange range : ipRanges) {
			    if (range.hasRegisteredParty(partyId)) {
			        result.add(range);
			    }
			}
		}

        return result;
    }

    /**
     * The party is removed from the persisted entity inside the transaction, and the commit writes
     * the change. The refresh afterwards brings the in-memory copy up to date.
     */
    public void removePartyName(final String ipRangeName, final String partyName) throws IpAddressException {
        final IpRange range = getIpRangeByName(ipRangeName);

        if (range == null) {
            throw new IpAddressException("Error while modifying IP Range: " + ipRangeName
                    + ", the IP Range does't exist");
        }

        final EntityManager dsm = PersistenceUtil.currentEntityManager();
        
        try {
        	dsm.getTransaction().begin();
            range.removeParty(partyName);   
        	dsm.getTransaction().commit();
        } catch (Exception e) {
            throw new IpAddressException("Error while modifying IP Range: " + ipRangeName, e);
        }
	    finally {
	    	if (dsm.getTransaction().isActive())
	    		dsm.getTransaction().rollback();

	        UpdateIpListClusterSingleton.getInstance().updateAndBroadcastIpList();
	    }
    }

    /**
     * Edits the persisted ranges without opening a transaction or triggering a refresh or
     * broadcast, so the in-memory whitelist still lists the party until the next updateIpRanges. A
     * null name is ignored.
     */
    public void deleteParty(final String partyName) {
        if (partyName == null) {
            return;
        }

        for (final IpRange range : getDbIpRanges()) {
            range.removeParty(partyName);
        }
    }

    /**
     * The lookup happens before the transaction. A name with no row yields null, and the remove
     * failure is wrapped like any other.
     */
    public void deleteIpRange(final String ipRangeName) throws IpAddressException {
        final IpRange ipRange = getIpRangeByName(ipRangeName);

        final EntityManager dsm = PersistenceUtil.currentEntityManager();
        
        try {
        	dsm.getTransaction().begin();
	  	    dsm.remove(ipRange);
        	dsm.getTransaction().commit();
        } catch (Exception e) {
            throw new IpAddressException("Error while deleting IP Range: " + ipRangeName, e);
        }
	    finally {
	    	if (dsm.getTransaction().isActive())
	    		dsm.getTransaction().rollback();	    	
	    	
	        UpdateIpListClusterSingleton.getInstance().updateAndBroadcastIpList();
	    }	
    }

    /**
     * After a successful commit, the refresh empties the whitelist, and both checkAddress methods
     * then return false for every address.
     */
    public void deleteAllIpRanges() throws IpAddressException {
        final EntityManager dsm = PersistenceUtil.currentEntityManager();
        
        try {
        	dsm.getTransaction().begin();
            DataStoreUtil.deleteAll(dsm, IpRange.class);
        	dsm.getTransaction().commit();
        } catch (Exception e) {
           throw new IpAddressException("Error while deleting all IP Ranges ", e);
        }
	    finally {
	    	if (dsm.getTransaction().isActive())
	    		dsm.getTransaction().rollback();

	        UpdateIpListClusterSingleton.getInstance().updateAndBroadcastIpList();
	    }	
    }

    public boolean checkAddress(final InetAddress ipAddress) throws IpAddressException {
        final IpAddress remoteAddress = new IpAddress(ipAddress);

		synchronized (ipRanges) {
			for (final IpRange ipRange : ipRanges) {
			    if (remoteAddress.compareTo(ipRange.getIpStart()) >= 0
			            && remoteAddress.compareTo(ipRange.getIpEnd()) <= 0) {
			        return true;
			    }
			}
		}

        return false;
    }

    /**
     * The first range containing the address decides the result, so an address inside a range to
     * which partyName is not registered fails without looking further. An address in no range
     * fails.
     */
    public boolean checkAddress(final InetAddress ipAddress, final String partyName) throws IpAddressException {
        final IpAddress remoteAddress = new IpAddress(ipAddress);

		synchronized (ipRanges) {
			for (final IpRange ipRange : ipRanges) {
			    if (remoteAddress.compareTo(ipRange.getIpStart()) >= 0
			            && remoteAddress.compareTo(ipRange.getIpEnd()) <= 0) {
			        return ipRange.hasRegisteredParty(partyName);
			    }
			}
		}

        return false;
    }

	/**
	 * Synchronized on the manager so that two refreshes cannot interleave. The sorted copy is
	 * built outside the list lock and swapped in under it, so readers never see a half-filled
	 * list.
	 */
	public synchronized void updateIpRanges() {
        final List<IpRange> dbRanges = getDbIpRanges();

        // Keep copies of the persisted ranges in memory
        final List<IpRange> temporaryList = new ArrayList<IpRange>(dbRanges.size());

        for (final IpRange range : dbRanges) {
            temporaryList.add((IpRange)range.copy());
        }

        sortIpListByValue(temporaryList);
        
        synchronized (ipRanges) {
            ipRanges.clear();
            ipRanges.addAll(temporaryList);
		}
	}

    /**
     * Never returns false, because each rejection throws. Start after end is checked first, then a
     * duplicate name in the store, then overlap against a snapshot of the in-memory list.
     */
    private boolean canAddIpRange(final IpRange ipRange) throws IpAddressException {
        if (ipRange.getIpStart().compareTo(ipRange.getIpEnd()) > 0) {
            throw new IpAddressException("Error while adding IP Range: " + ipRange.getName()
                    + ", start > end");
        }

        if (containsIpRange(ipRange.getName())) {
            throw new IpAddressException("Error while adding IP Range: " + ipRange.getName()
                    + ", the name already exists");
        }

        if (isOverlappingRange(ipRange, new ArrayList<IpRange>(ipRanges))) {
            throw new IpAddressException("Error while adding IP Range: " + ipRange.getName()
                    + ", overlapping another existing range");
        }

        return true;
    }

    private boolean containsIpRange(final String ipRangeName) throws IpAddressException {
        return getIpRangeByName(ipRangeName) != null;
    }

    /**
     * Two inclusive intervals overlap when the one starting no later ends at or after the other's
     * start. New 10–20 against 15–30: 10 ≤ 15 and 20 ≥ 15, so they overlap. New 31–40: 31 > 15 and
     * 31 > 30, so they do not. Touching ends, such as 10–15 with 15–30, count as overlap.
     */
    private boolean isOverlappingRange(final IpRange ipRange, final List<IpRange> rangeList) throws IpAddressException {
        for (final IpRange thisRange : rangeList) {
            if (ipRange.getIpStart().compareTo(thisRange.getIpStart()) <= 0) {
                if (ipRange.getIpEnd().compareTo(thisRange.getIpStart()) >= 0) {
                    return true;
                }
            } else {
                if (ipRange.getIpStart().compareTo(thisRange.getIpEnd()) <= 0) {
                    return true;
                }
            }
        }

        return false;
    }


    private void sortIpListByValue(final List<IpRange> list) {
        sortIpListByValue(list, "ascending");
    }

    private void sortIpListByValue(final List<IpRange> list, final String sortOrder) {
        Collections.sort(list, new IpRangeComparator(sortOrder));
    }

    /**
     * The root element is created lazily, so null is returned when there are no ranges. The ending
     * element is omitted when getEnd is null. The registered-party element is added only when at
     * least one party exists.
     */
    public Element exportIpRanges() {
        Element allIpsElement = null;
        ProfileIoUtil util = new ProfileIoUtil(new ImportExportDetails(), false);
        for (IpRange ipRange : getAllIpRanges()) {
            if (allIpsElement == null) allIpsElement = util.createIpWhitelistElement(ProfileConstant.IP_ADDRESS_WHITELIST);
            Element ipRangeElement = util.createIpWhitelistElement(ProfileConstant.IP_ADDRESS);
            ipRangeElement.addAttribute(ProfileConstant.NAME.getValue(), ipRange.getName());

            ipRangeElement.add(util.createIpWhitelistElement(ProfileConstant.STARTING_IP, ipRange.getStart()));
            
            if (ipRange.getEnd() != null) ipRangeElement.add(util.createIpWhitelistElement(ProfileConstant.ENDING_IP, ipRange.getEnd()));

            allIpsElement.add(ipRangeElement);
            
            Element ipPartiesElement = null;
            for (String partyName : ipRange.getRegisteredParties()) {
                if (ipPartiesElement == null) ipPartiesElement = util.createIpWhitelistElement(ProfileConstant.REGISTERED_TO_IP);
                ipPartiesElement.add(util.createIpWhitelistElement(ProfileConstant.NAME_ELEMENT, partyName));
            }
            
            if (ipPartiesElement != null) ipRangeElement.add(ipPartiesElement);
        }
        return allIpsElement;
    }
    
    /**
     * Each IP_ADDRESS child is handled on its own. An existing name is skipped under
     * ImportMode.IGNORE and otherwise deleted, then re-added. An IpAddressException or
     * PartyManagerException is logged as a warning and the loop continues with the next element.
     */
    public void importIpRanges(final Element element, final ProfileIoUtil util, final ImportMode importMode) {
        for (Object child : element.elements(ProfileConstant.IP_ADDRESS.getValue())) {
            Element rangeElement = (Element) child;

            try {
                String name = rangeElement.attributeValue(ProfileConstant.NAME.getValue());
                if (IpRangeManager.getInstance().getIpRangeByName(name) != null) {
                    if (ImportMode.IGNORE.equals(importMode)) {
                        util.getImportExportDetails().info(
                                "Ignoring IP range [" + name + "], it already exists.");
                        continue;
                    } else {
                        util.getImportExportDetails().info("Replacing ip range [" + name + "]");
                        IpRangeManager.getInstance().deleteIpRange(name);
                    }
                }
                
                String ipStart = util.getElementTextTrim(rangeElement.element(ProfileConstant.STARTING_IP.getValue()));
                String ipEnd = util.getElementTextTrim(rangeElement.element(ProfileConstant.ENDING_IP.getValue()));
                
                IpRange range;
                
                // A missing or blank ending IP uses the two-argument constructor with only the
                // start.
                if (StringUtils.isBlank(ipEnd)) {
                    range = new IpRange(name, ipStart);
                }
                else {
                    range = new IpRange(name, ipStart, ipEnd);
                }
                
                Element registeredPartiesEl = rangeElement.element(ProfileConstant.REGISTERED_TO_IP.getValue());
                if (registeredPartiesEl != null) {
                    for (Object partyNode : registeredPartiesEl.elements(ProfileConstant.NAME_ELEMENT.getValue())) {
                        String partyName = ((Element) partyNode).getText().trim();
                        // Only party names the party manager can resolve are registered. Unknown
                        // names are dropped without a warning.
                        Party party = PartyManagerFactory.getPartyManager().getPartyByName(partyName);
                        if (party != null) {
                            range.registerParty(partyName);
                        }

                    }
                }

                IpRangeManager.getInstance().addIpRange(range);
                util.getImportExportDetails().info("IP range [" + name + "] imported successfully.");
            } catch (IpAddressException e) {
                String msg = "Error creating ip range whitelist: " + e.getMessage();
                util.getImportExportDetails().warn(msg, e);
            } catch (PartyManagerException e) {
                String msg = "Error creating ip range whitelist: " + e.getMessage();
                util.getImportExportDetails().warn(msg, e);
            }
        }
    }

   /**
    * Orders ranges by start address only. The checked IpAddressException is rethrown as
    * IllegalArgumentException because Comparator.compare cannot declare it, so it surfaces from
    * Collections.sort.
    */
   private static class IpRangeComparator<T extends IpRange> implements Comparator<T>, Serializable {

       final String sortOrder;


       IpRangeComparator(final String sortOrder) {
           super();
           this.sortOrder = sortOrder;
       }

       /**
        *
        * {@inheritDoc}
        */
       @Override
       public int compare(final T o1, final T o2) {
           int value;

           try {
               value = o1.getIpStart().compareTo(o2.getIpStart());
           } catch (IpAddressException e) {
               throw new IllegalArgumentException("Error comparing two IP addresses", e);
           }

           return "descending".equals(sortOrder) ? -value : value;
       }
   }
}
