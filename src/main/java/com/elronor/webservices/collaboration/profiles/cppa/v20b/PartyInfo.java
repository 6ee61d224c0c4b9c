package com.elronor.webservices.collaboration.profiles.cppa.v20b;

import com.dalrolia.util.StringUtil;
import com.elronor.xml.util.NodeName;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PartyInfo extends AbstractCpaElement
{
	private static final Logger logger = Logger.getLogger(PartyInfo.class);
	private String partyName;
	private String defaultMshChannelId;
	private String defaultMshPackageId;
	private List<PartyId> partyIds = new LinkedList<PartyId>();
	private List<PartyRef> partyRefs = new LinkedList<PartyRef>(); 
	private List<CollaborationRole> collaborationRoles = new LinkedList<CollaborationRole>();
	/**
	 * Keyed maps are LinkedHashMaps, so serialization follows insertion order. Putting a second
	 * value under an existing key replaces the value but keeps the key's original position. For
	 * example, adding certs A, B and then a new A serializes as A(new), B.
	 */
	private HashMap<String, Certificate> certificates = new LinkedHashMap<String, Certificate>();
	private HashMap<String, SecurityDetails> securityDetails = new LinkedHashMap<String, SecurityDetails>();
	private HashMap<String, DeliveryChannel> deliveryChannels = new LinkedHashMap<String, DeliveryChannel>();
	private HashMap<String, Transport> transports = new LinkedHashMap<String, Transport>();
	private HashMap<String, DocExchange> docExchanges = new LinkedHashMap<String, DocExchange>();
	private HashMap<String, OverrideMshActionBinding> actionOverrides = new LinkedHashMap<String, OverrideMshActionBinding>();
	private boolean validate;
	
	/**
	 * Default constructor
	 */
	public PartyInfo()
	{
		
	}
	
	/**
	 * Instantiates a <code>PartyInfo</code> from the DOM
	 * @param partyInfo
	 * @throws CPPAParserException
	 */
	public PartyInfo(Element partyInfo) throws CPPAParserException
	{
		// The single-argument form always parses with strict validation.
		this(partyInfo, true);
	}
	
	/**
	 * Instantiates a <code>PartyInfo</code> from the DOM
	 * 
	 * @param partyInfo
	 * @param validate strict validation is performed if this param is true
	 * @throws CPPAParserException
	 */
	public PartyInfo(Element partyInfo, boolean validate) 
		throws CPPAParserException
	{
		super(partyInfo);
		// Must be set before parsePartyInfo, because the parse methods read it.
		this.validate = validate;
		parsePartyInfo(partyInfo);
	}

	/**
	 * Returns the partyName attribute for this <code>PartyInfo</code>
	 * @return
	 */
	public String getPartyName()
	{
		return partyName;
	}

	/**
	 * Sets the partyName attribute for this <code>PartyInfo</code>
	 * 
	 * @param partyName
	 */
	public void setPartyName(String partyName)
	{
		this.partyName = partyName;
	}

	/**
	 * Returns the defaultMshChannelId attribute for this <code>PartyInfo</code>
	 * @return
	 */
	public String getDefaultMshChannelId()
	{
		return defaultMshChannelId;
	}

	/**
	 * Sets the defaultMshChannelId attribute for this <code>PartyInfo</code>
	 * 
	 * @param defaultMshChannelId
	 */
	public void setDefaultMshChannelId(String defaultMshChannelId)
	{
		this.defaultMshChannelId = defaultMshChannelId;
	}

	/**
	 * Returns the defaultMshPackageId attribute for this <code>PartyInfo</code>
	 * @return
	 */
	public String getDefaultMshPackageId()
	{
		return defaultMshPackageId;
	}

	/**
	 * Sets the defaultMshPackageId attribute for this <code>PartyInfo</code>
	 * 
	 * @param defaultMshPackageId
	 */
	public void setDefaultMshPackageId(String defaultMshPackageId)
	{
		this.defaultMshPackageId = defaultMshPackageId;
	}

	/**
	 * Returns a list of <code>PartyId</code> elements for this <code>PartyInfo</code>
	 * @return
	 */
	public Collection<PartyId> getPartyIds()
	{
		// The returned view is read-only but reflects later changes to this PartyInfo. Callers
		// must modify it through the add and remove methods.
		return Collections.unmodifiableCollection(partyIds);
	}

	/**
	 * Appends the given <code>PartyId</code> to this <code>PartyInfo</code>
	 * 
	 * @param partyId
	 */
	public void addPartyId(PartyId partyId)
	{
		// An equal entry already present is removed and the new one appended, so re-adding an
		// entry moves it to the end rather than creating a duplicate.
		if (partyIds.contains(partyId))
		{
			partyIds.remove(partyId);
		}
		
		partyIds.add(partyId);
	}
	
	/**
	 * Inserts a <code>PartyId</code> in the list for this <code>PartyInfo</code>
	 * at the given index
	 * 
	 * @param partyId
	 * @param index
	 */
	public void addPartyId(PartyId partyId, int index)
	{
		// The index refers to positions in the list without any equal entry, which is removed only
		// once the index passes. The index must be below that size, which means this method
		// inserts before an existing entry. Use addPartyId(PartyId) to append.
		int size = partyIds.contains(partyId) ? partyIds.size() - 1 : partyIds.size();
		
		if ((index >= 0) && (index < size))
		{
			partyIds.remove(partyId);
			partyIds.add(index, partyId);
		}
		else
		{
			throw new IllegalArgumentException("Invalid index "+index+" size of Collection = "+size);
		}
	}

	/**
	 * Removes the given <code>PartyId</code> from the list for this <code>PartyInfo</code>
	 * 
	 * @param partyId
	 * @return
	 */
	public boolean removePartyId(PartyId partyId)
	{
		return partyIds.remove(partyId);
	}
	
	/**
	 * Removes the <code>PartyId</code> located at the given index from the list 
	 * for this <code>PartyInfo</code>
	 * 
	 * @param index
	 * @return
	 */
	public PartyId removePartyId(int index)
	{
		// Out-of-range indexes throw IllegalArgumentException rather than the list's
		// IndexOutOfBoundsException. The same applies to the other index-based methods.
		if ((index >= 0) && (index < partyIds.size()))
		{
			return partyIds.remove(index);
		}
		
		throw new IllegalArgumentException("Invalid index "+index+" size of Collection = "+partyIds.size());
	}

	/**
	 * Removes all <code>PartyId</code> elements from this <code>PartyInfo</code>
	 */
	public void removeAllPartyIds()
	{
		partyIds.clear();
	}
	
	/**
	 * Returns the <code>PartyId</code> located at the given index from the list 
	 * for this <code>PartyInfo</code>
	 * @param index
	 * @return
	 */
	public PartyId getPartyId(int index)
	{
		if ((index >= 0) && (index < partyIds.size()))
		{
			return partyIds.get(index);
		}
		
		throw new IllegalArgumentException("Invalid index "+index+" size of Collection = "+partyIds.size());
	}
	
	/**
	 * Returns a list of <code>PartyRef</code> elements for this <code>PartyInfo</code>
	 * @return
	 */
	public Collection<PartyRef> getPartyRefs()
	{
		return Collections.unmodifiableCollection(partyRefs);
	}

	/**
	 * Adds the given <code>PartyRef</code> element for this <code>PartyInfo</code>
	 * 
	 * @param partyRef
	 */
	public void addPartyRef(PartyRef partyRef)
	{
		if (partyRefs.contains(partyRef))
		{
			partyRefs.remove(partyRef);
		}
		
		partyRefs.add(partyRef);
	}
	
	/**
	 * Inserts a <code>PartyRef</code> in the list for this <code>PartyInfo</code>
	 * at the given index
	 * 
	 * @param partyRef
	 * @param index
	 */
	public void addPartyRef(PartyRef partyRef, int index)
	{
		int size = partyRefs.contains(partyRef) ? partyRefs.size() - 1 : partyRefs.size();
		
		if ((index >= 0) && (index < size))
		{
			partyRefs.remove(partyRef);
			partyRefs.add(index, partyRef);
		}
		else
		{
			throw new IllegalArgumentException("Invalid index "+index+" size of Collection = "+size);
		}
	}

	/**
	 * Removes the given <code>PartyRef</code> element from this <code>PartyInfo</code>
	 * 
	 * @param partyRef
	 * @return
	 */
	public boolean removePartyRef(PartyRef partyRef)
	{
		return partyRefs.remove(partyRef);
	}
	
	/**
	 * Removes the <code>PartyRef</code> element located at the given index
	 * in this <code>PartyInfo</code>
	 * 
	 * @param index
	 * @return The <code>PartyRef</code> element that was removed.
	 */
	public PartyRef removePartyRef(int index)
	{
		if ((index >= 0) && (index < partyRefs.size()))
		{
			return partyRefs.remove(index);
		}
		
		throw new IllegalArgumentException("Invalid index "+index+" size of Collection = "+partyRefs.size());
	}
	
	/**
	 * Removes all <code>PartyRef</code> elements from this <code>PartyInfo</code>
	 */
	public void removeAllPartyRefs()
	{
		partyRefs.clear();
	}
	
	/**
	 * Returns the <code>PartyRef</code> element located at the given 
	 * index in this <code>PartyInfo</code>
	 * 
	 * @param index
	 * @return
	 */
	public PartyRef getPartyRef(int index)
	{
		if ((index >= 0) && (index < partyRefs.size()))
		{
			return partyRefs.get(index);
		}
		
		throw new IllegalArgumentException("Invalid index "+index+" size of Collection = "+partyRefs.size());
	}
	
	/**
	 * Returns a list of all <code>CollaborationRole</code> elements 
	 * for this <code>PartyInfo</code>
	 * @return
	 */
	public Collection<CollaborationRole> getCollaborationRoles()
	{
		return Collections.unmodifiableCollection(collaborationRoles);
	}	

	/**
	 * Appends the given <code>CollaborationRole</code> to this <code>PartyInfo</code>
	 * 
	 * @param collaborationRole
	 */
	public void addCollaborationRole(CollaborationRole collaborationRole)
	{
		// Unlike addPartyId, an equal role already present is left in its original position and
		// the new one is ignored.
		if (!collaborationRoles.contains(collaborationRole))
		{
			collaborationRoles.add(collaborationRole);
		}
	}

	/**
	 * Removes the <code>CollaborationRole</code> specified by the 
	 * <code>RoleName</code> and <code>ProcessSpecificationUUID</code> keys
	 * 
	 * @param roleKey
	 * @param processSpecKey
	 * @return
	 */
	public CollaborationRole removeCollaborationRole(RoleName roleKey, ProcessSpecificationUUID processSpecKey)
	{
		// A null key returns null rather than throwing. Only the first role matching both keys is
		// removed; any later matches stay in the list.
		if ((roleKey == null) || (processSpecKey == null))
		{
			return null;
		}
		
		Iterator it = collaborationRoles.iterator();
		CollaborationRole collabRole = null;
		
		while (it.hasNext())
		{
			collabRole = (CollaborationRole)it.next();
			
			if ((collabRole.getRoleName().equals(roleKey.name)) &&
				(collabRole.getProcessSpecification().getUUID().equals(processSpecKey.uuid)))
			{
				it.remove();
				return collabRole;
			}
		}
		
		return null;	
	}
	
	/**
	 * Removes the <code>CollaborationRole</code> specified by the 
	 * <code>RoleName</code> and <code>ProcessSpecificationName</code> keys
	 * 
	 * @param roleKey
	 * @param processSpecKey
	 * @return
	 */	
	public CollaborationRole removeCollaborationRole(RoleName roleKey, ProcessSpecificationName processSpecKey)
	{
		if ((roleKey == null) || (processSpecKey == null))
		{
			return null;
		}
		
		Iterator it = collaborationRoles.iterator();
		CollaborationRole collabRole = null;
		
		while (it.hasNext())
		{
			collabRole = (CollaborationRole)it.next();
			
			if ((collabRole.getRoleName().equals(roleKey.name)) &&
				(collabRole.getProcessSpecification().getName().equals(processSpecKey.name)))
			{
				it.remove();
				return collabRole;
			}
		}
		
		return null;	
	}
	
	/**
	 * Removes all the <code>CollaborationRole</code> elements specified by 
	 * the given <code>RoleName</code>. 
	 * 
	 * @param roleKey
	 * @return List of removed roles
	 */
	public Collection<CollaborationRole> removeCollaborationRoles(RoleName roleKey)
	{
		// A null key returns null, whereas a key that matches nothing returns an empty list. Every
		// matching role is removed, in list order.
		if (roleKey == null)
		{
			return null;
		}
		
		LinkedList<CollaborationRole> removedList = new LinkedList<CollaborationRole>();
		Iterator 					  it          = collaborationRoles.iterator();
		CollaborationRole 			  collabRole  = null;
		
		while (it.hasNext())
		{
			collabRole = (CollaborationRole)it.next();
			
			if ((collabRole.getRoleName().equals(roleKey.name))) 
			{
				it.remove();
				removedList.add(collabRole);
			}
		}
		
		return removedList;	
	}	
	
	/**
	 * Removes all the <code>CollaborationRole</code> elements specified by 
	 * the given <code>ProcessSpecificationUUID</code>. 
	 * 
	 * @param processSpecKey
	 * @return List of removed roles
	 */
	public Collection<CollaborationRole> removeCollaborationRoles(ProcessSpecificationUUID processSpecKey)
	{
		if (processSpecKey == null)
		{
			return null;
		}
		
		LinkedList<CollaborationRole> removedList = new LinkedList<CollaborationRole>();
		Iterator 					  it          = collaborationRoles.iterator();
		CollaborationRole 			  collabRole  = null;
		
		while (it.hasNext())
		{
			collabRole = (CollaborationRole)it.next();
			
			if ((collabRole.getProcessSpecification().getUUID().equals(processSpecKey.uuid)))
			{
				it.remove();
				removedList.add(collabRole);
			}
		}
		
		return removedList;	
	}	

	/**
	 * Removes all the <code>CollaborationRole</code> elements specified by 
	 * the given <code>ProcessSpecificationName</code>. 
	 * 
	 * @param processSpecKey
	 * @return List of removed roles
	 */
	public Collection<CollaborationRole> removeCollaborationRoles(ProcessSpecificationName processSpecKey)
	{
		if (processSpecKey == null)
		{
			return null;
		}
		
		LinkedList<CollaborationRole> removedList = new LinkedList<CollaborationRole>();
		Iterator 					  it          = collaborationRoles.iterator();
		CollaborationRole 			  collabRole  = null;
		
		while (it.hasNext())
		{
			collabRole = (CollaborationRole)it.next();
			
			if ((collabRole.getProcessSpecification().getName().equals(processSpecKey.name)))
			{
				it.remove();
				removedList.add(collabRole);
			}
		}
		
		return removedList;	
	}

	/**
	 * Removes all <code>CollaborationRole</code> elements from this <code>PartyInfo</code>
	 */
	public void removeAllCollaborationRoles()
	{
		collaborationRoles.clear();
	}

	/**
	 * Returns the <code>CollaborationRole</code> specified by 
	 * the given <code>RoleName</code> and <code>ProcessSpecificationUUID</code>
	 * 
	 * @param roleKey
	 * @param processSpecKey
	 * @return
	 */
	public CollaborationRole getCollaborationRole(RoleName roleKey, ProcessSpecificationUUID processSpecKey)
	{
		if ((roleKey == null) || (processSpecKey == null))
		{
			return null;
		}		
		
		Iterator 					  it          = collaborationRoles.iterator();
		CollaborationRole 			  collabRole  = null;
		
		while (it.hasNext())
		{
			collabRole = (CollaborationRole)it.next();
			
			if ((collabRole.getRoleName().equals(roleKey.name)) &&
				(collabRole.getProcessSpecification().getUUID().equals(processSpecKey.uuid)))
			{
				return collabRole;
			}
		}
		
		return null;
	}
	
	/**
	 * Returns the <code>CollaborationRole</code> specified by 
	 * the given <code>RoleName</code> and <code>ProcessSpecificationName</code>
	 * 
	 * @param roleKey
	 * @param processSpecKey
	 * @return
	 */
	public CollaborationRole getCollaborationRole(RoleName roleKey, ProcessSpecificationName processSpecKey)
	{
		if ((roleKey == null) || (processSpecKey == null))
		{
			return null;
		}		
		
		Iterator 					  it          = collaborationRoles.iterator();
		CollaborationRole 			  collabRole  = null;
		
		while (it.hasNext())
		{
			collabRole = (CollaborationRole)it.next();
			
			if ((collabRole.getRoleName().equals(roleKey.name)) &&
				(collabRole.getProcessSpecification().getName().equals(processSpecKey.name)))
			{
				return collabRole;
			}
		}
		
		return null;
	}	

	/**
	 * Returns one <code>CollaborationRole</code> that is specified by 
	 * the given <code>RoleName</code>. This may not return all
	 * <code>CollaborationRole</code> elements specified by this
	 * <code>RoleName</code> 
	 * 
	 * @param roleKey
	 * @return
	 */
	public CollaborationRole getCollaborationRole(RoleName roleKey)
	{
		// Returns the first match in insertion order.
		if (roleKey == null)
		{
			return null;
		}
		
		Iterator 					  it          = collaborationRoles.iterator();
		CollaborationRole 			  collabRole  = null;
		
		while (it.hasNext())
		{
			collabRole = (CollaborationRole)it.next();
			
			if ((collabRole.getRoleName().equals(roleKey.name))) 
			{
				return collabRole;
			}
		}
		
		return null;		
	}

	/**
	 * Returns all <code>CollaborationRole</code> elements that are specified by 
	 * the given <code>RoleName</code>
	 * 
	 * @param roleKey
	 * @return List of <code>CollaborationRole</code> elements
	 */
	public Collection<CollaborationRole> getCollaborationRoles(RoleName roleKey)
	{
		// Returns a new list, so changing it does not affect this PartyInfo.
		if (roleKey == null)
		{
			return null;
		}
		
		LinkedList<CollaborationRole> getList    = new LinkedList<CollaborationRole>();
		Iterator 					  it         = collaborationRoles.iterator();
		CollaborationRole 			  collabRole = null;
		
		while (it.hasNext())
		{
			collabRole = (CollaborationRole)it.next();
			
			if ((collabRole.getRoleName().equals(roleKey.name))) 
			{
				getList.add(collabRole);
			}
		}
		
		return getList;		
	}
	
	/**
	 * Returns all <code>CollaborationRole</code> elements that are specified by 
	 * the given <code>ProcessSpecificationUUID</code>
	 * 
	 * @param processSpecKey
	 * @return List of <code>CollaborationRole</code> elements
	 */
	public Collection<CollaborationRole> getCollaborationRoles(ProcessSpecificationUUID processSpecKey)
	{
		if (processSpecKey == null)
		{
			return null;
		}
		
		LinkedList<CollaborationRole> getList    = new LinkedList<CollaborationRole>();
		Iterator 					  it         = collaborationRoles.iterator();
		CollaborationRole 			  collabRole = null;
		
		while (it.hasNext())
		{
			collabRole = (CollaborationRole)it.next();
			
			if (collabRole.getProcessSpecification().getUUID().equals(processSpecKey.uuid)) 
			{
				getList.add(collabRole);
			}
		}
		
		return getList;		
	}
	
	/**
	 * Returns all <code>CollaborationRole</code> elements that are specified by 
	 * the given <code>ProcessSpecificationName</code>
	 * 
	 * @param processSpecKey
	 * @return List of <code>CollaborationRole</code> elements
	 */
	public Collection<CollaborationRole> getCollaborationRoles(ProcessSpecificationName processSpecKey)
	{
		if (processSpecKey == null)
		{
			return null;
		}
		
		LinkedList<CollaborationRole> getList    = new LinkedList<CollaborationRole>();
		Iterator 					  it         = collaborationRoles.iterator();
		CollaborationRole 			  collabRole = null;
		
		while (it.hasNext())
		{
			collabRole = (CollaborationRole)it.next();
			
			if (collabRole.getProcessSpecification().getName().equals(processSpecKey.name)) 
			{
				getList.add(collabRole);
			}
		}
		
		return getList;		
	}

	/**
	 * Returns one <code>CollaborationRole</code> that is specified by 
	 * the given <code>ProcessSpecificationUUID</code>. This may not return 
	 * all <code>CollaborationRole</code> elements specified by this
	 * <code>ProcessSpecificationUUID</code> 
	 * 
	 * @param processSpecKey
	 * @return
	 */
	public CollaborationRole getCollaborationRole(ProcessSpecificationUUID processSpecKey)
	{
		if (processSpecKey == null)
		{
			return null;
		}
		
		Iterator 					  it          = collaborationRoles.iterator();
		CollaborationRole 			  collabRole  = null;
		
		while (it.hasNext())
		{
			collabRole = (CollaborationRole)it.next();
			
			if ((collabRole.getProcessSpecification().getUUID().equals(processSpecKey.uuid))) 
			{
				return collabRole;
			}
		}
		
		return null;		
	}

	/**
	 * Returns one <code>CollaborationRole</code> that is specified by 
	 * the given <code>ProcessSpecificationName</code>. This may not return 
	 * all <code>CollaborationRole</code> elements specified by this
	 * <code>ProcessSpecificationName</code> 
	 * 
	 * @param processSpecKey
	 * @return
	 */
	public CollaborationRole getCollaborationRole(ProcessSpecificationName processSpecKey)
	{
		if (processSpecKey == null)
		{
			return null;
		}
		
		Iterator 					  it          = collaborationRoles.iterator();
		CollaborationRole 			  collabRole  = null;
		
		while (it.hasNext())
		{
			collabRole = (CollaborationRole)it.next();
			
			if (collabRole.getProcessSpecification().getName().equals(processSpecKey.name)) 
			{
				return collabRole;
			}
		}
		
		return null;		
	}

	/**
	 * Returns a list containing all <code>Certificate</code> elements
	 * for this <code>PartyInfo</code>
	 * 
	 * @return
	 */
	public Collection<Certificate> getCertificates()
	{
		return Collections.unmodifiableCollection(certificates.values());
	}

	/**
	 * Adds the given <code>Certificate</code> element to this <code>PartyInfo</code>
	 * @param certificate
	 */
	public void addCertificate(Certificate certificate)
	{
		// Keyed by getCertId(). A Certificate with the same id replaces the stored one but keeps
		// its position.
		certificates.put(certificate.getCertId(), certificate);
	}

	/**
	 * Removes the <code>Certificate</code> specified by the given certId
	 * 
	 * @param certId
	 * @return
	 */
	public Certificate removeCertificate(String certId)
	{
		return certificates.remove(certId);
	}

	/**
	 * Returns the <code>Certificate</code> specified by the given certId
	 * 
	 * @param certId
	 * @return
	 */
	public Certificate getCertificate(String certId)
	{
		return certificates.get(certId);
	}
	
	/**
	 * Removes all <code>Certificate</code> elements from this <code>PartyInfo</code>
	 */
	public void removeAllCertificates()
	{
		certificates.clear();
	}

	/**
	 * Returns a list of all <code>SecurityDetails</code> elements
	 * for this <code>PartyInfo</code>
	 * 
	 * @return
	 */
	public Collection<SecurityDetails> getSecurityDetails()
	{
		return Collections.unmodifiableCollection(securityDetails.values());
	}

	/**
	 * Adds the given <code>SecurityDetails</code> element to this <code>PartyInfo</code>
	 * 
	 * @param securityDetails
	 */
	public void addSecurityDetails(SecurityDetails securityDetails)
	{
		// Keyed by getSecurityId(); a repeated id replaces the stored entry.
		this.securityDetails.put(securityDetails.getSecurityId(), securityDetails);
	}

	/**
	 * Removes the <code>SecurityDetails</code> element that is specified 
	 * by the given securityId 
	 * 
	 * @param securityId
	 * @return
	 */
	public SecurityDetails removeSecurityDetails(String securityId)
	{
		return securityDetails.remove(securityId);
	}

	/**
	 * Returns the <code>SecurityDetails</code> element that is specified 
	 * by the given securityId 
	 * 
	 * @param securityId
	 * @return
	 */
	public SecurityDetails getSecurityDetails(String securityId)
	{
		return securityDetails.get(securityId);
	}
	
	/**
	 * Removes all the <code>SecurityDetails</code> from this <code>PartyInfo</code>.
	 */
	public void removeAllSecurityDetails()
	{
		securityDetails.clear();
	}
	
	/**
	 * Returns a list of all <code>DeliveryChannel</code> elements from this <code>PartyInfo</code>
	 * 
	 * @return
	 */
	public Collection<DeliveryChannel> getDeliveryChannels()
	{
		return Collections.unmodifiableCollection(deliveryChannels.values());
	}

	/**
	 * Adds the given <code>DeliveryChannel</code> element to this <code>PartyInfo</code>
	 * 
	 * @param deliveryChannel
	 */
	public void addDeliveryChannel(DeliveryChannel deliveryChannel)
	{
		// Keyed by getChannelId(); a repeated id replaces the stored entry.
		deliveryChannels.put(deliveryChannel.getChannelId(), deliveryChannel);
	}

	/**
	 * Removes the <code>DeliveryChannel</code> element from this <code>PartyInfo</code>
	 * 
	 * @param channelId
	 * @return
	 */
	public DeliveryChannel removeDeliveryChannel(String channelId)
	{
		return deliveryChannels.remove(channelId);
	}

	/**
	 * Returns the <code>DeliveryChannel</code> element specified 
	 * by the given channelId
	 * 
	 * @param channelId
	 * @return
	 */
	public DeliveryChannel getDeliveryChannel(String channelId)
	{
		return deliveryChannels.get(channelId);
	}
	
	/**
	 * Removes all <code>DeliveryChannel</code> elements from this <code>PartyInfo</code>
	 */
	public void removeAllDeliveryChannels()
	{
		deliveryChannels.clear();
	}

	/**
	 * Returns a list containing all <code>Transport</code> elements for this <code>PartyInfo</code>
	 * 
	 * @return
	 */
	public Collection<Transport> getTransports()
	{
		return Collections.unmodifiableCollection(transports.values());
	}

	/**
	 * Adds the given <code>Transport</code> element to this <code>PartyInfo</code>
	 * 
	 * @param transport
	 */
	public void addTransport(Transport transport)
	{
		// Keyed by getTransportId(); a repeated id replaces the stored entry.
		transports.put(transport.getTransportId(), transport);
	}

	/**
	 * Removes the <code>Transport</code> element from this <code>PartyInfo</code>
	 * 
	 * @param transportId
	 * @return
	 */ 
	public Transport removeTransport(String transportId)
	{
		return transports.remove(transportId);
	}

	/**
	 * Returns the <code>Transport</code> specified by the given transportId
	 * 
	 * @param transportId
	 * @return
	 */
	public Transport getTransport(String transportId)
	{
		return transports.get(transportId);
	}
	
	/**
	 * Removes all <code>Transport</code> elements from this <code>PartyInfo</code>
	 */
	public void removeAllTransports()
	{
		transports.clear();
	}

	/**
	 * Returns a list containing all <code>DocExchange</code> elements 
	 * for this <code>PartyInfo</code>
	 * @return
	 */
	public Collection<DocExchange> getDocExchanges()
	{
		return Collections.unmodifiableCollection(docExchanges.values());
	}

	/**
	 * Adds the given <code>DocExchange</code> element to this <code>PartyInfo</code>
	 * 
	 * @param docExchange
	 */
	public void addDocExchange(DocExchange docExchange)
	{
		// Keyed by getDocExchangeId(); a repeated id replaces the stored entry.
		docExchanges.put(docExchange.getDocExchangeId(), docExchange);
	}

	/**
	 * Removes the <code>DocExchange</code> specified by the 
	 * given docExchangeId
	 * 
	 * @param docExchangeId
	 * @return
	 */
	public DocExchange removeDocExchange(String docExchangeId)
	{
		return docExchanges.remove(docExchangeId);
	}

	/**
	 * Returns the <code>DocExchange</code> specified by the given docExchangeId
	 * 
	 * @param docExchangeId
	 * @return
	 */
	public DocExchange getDocExchange(String docExchangeId)
	{
		return docExchanges.get(docExchangeId);
	}
	
	/**
	 * Removes all <code>DocExchange</code> elements from this <code>PartyInfo</code>
	 */
	public void removeAllDocExchanges()
	{
		docExchanges.clear();
	}

	/**
	 * Returns a list containing all <code>OverrideMshActionBinding</code> 
	 * elements for this <code>PartyInfo</code>
	 * 
	 * @return
	 */
	public Collection<OverrideMshActionBinding> getMshActionBindingOverrides()
	{
		return Collections.unmodifiableCollection(actionOverrides.values());
	}

	/**
	 * Adds the given <code>OverrideMshActionBinding</code> element to this
	 * <code>PartyInfo</code>
	 * 
	 * @param binding
	 */
	public void addOverrideMshActionBinding(OverrideMshActionBinding binding)
	{
		// Keyed by getAction(), so there is at most one override per action.
		actionOverrides.put(binding.getAction(), binding);
	}

	/**
	 * Removes the <code>OverrideMshActionBinding</code> element specified 
	 * by the given action 
	 * 
	 * @param action
	 * @return
	 */
	public OverrideMshActionBinding removeOverrideMshActionBinding(String action)
	{
		return actionOverrides.remove(action);
	}

	/**
	 * Returns the <code>OverrideMshActionBinding</code> specified by
	 * the given action
	 * 
	 * @param action
	 * @return
	 */
	public OverrideMshActionBinding getOverrideMshActionBinding(String action)
	{
		return actionOverrides.get(action);
	}
	
	/**
	 * Removes all <code>OverrideMshActionBinding</code> elements from this
	 * <code>PartyInfo</code>
	 */
	public void removeAllOverrideMshActionBindings()
	{
		actionOverrides.clear();
	}
	
	/**
	 * Parses out the PartyInfo element
	 * @param partyInfo
	 */
	private void parsePartyInfo(Element partyInfo) throws CPPAParserException
	{
		parsePartyName(partyInfo);
		parseDefaultMshChannelId(partyInfo);
		parseDefaultMshPackageId(partyInfo);
		parsePartyIds(partyInfo);
		parsePartyRefs(partyInfo);
		parseCollaborationRoles(partyInfo);
		parseCertificates(partyInfo);
		parseSecurityDetails(partyInfo);
		parseDeliveryChannels(partyInfo);
		parseTransports(partyInfo);
		parseDocExchanges(partyInfo);
		parseActionOverrides(partyInfo);
	}
	
	private void parsePartyName(Element partyInfo) throws CPPAParserException
	{
		// getAttributeNS returns an empty string, not null, when the attribute is absent. Without
		// validation, partyName may be left as "".
		partyName = partyInfo.getAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", "partyName");
		
		// Only this attribute check depends on validate. The defaultMshChannelId and
		// defaultMshPackageId checks below always apply.
		if (validate && StringUtil.isNullEmptyOrBlank(partyName))
		{
			throw new CPPAParserException("partyName attribute is not present or is empty");
		}
	}
	
	private void parseDefaultMshChannelId(Element partyInfo) throws CPPAParserException
	{
		defaultMshChannelId = partyInfo.getAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", "defaultMshChannelId");
		
		// Unlike partyName, this check applies even when validate is false.
		if (StringUtil.isNullEmptyOrBlank(defaultMshChannelId))
		{
			throw new CPPAParserException("defaultMshChannelId attribute is not present or is empty");
		}			
	}
	
	private void parseDefaultMshPackageId(Element partyInfo) throws CPPAParserException
	{
		defaultMshPackageId = partyInfo.getAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", "defaultMshPackageId");
		
		if (StringUtil.isNullEmptyOrBlank(defaultMshPackageId))
		{
			throw new CPPAParserException("defaultMshPackageId attribute is not present or is empty");
		}			
	}
	
	private void parsePartyIds(Element partyInfo) throws CPPAParserException
	{
		// getElementsByTagNameNS matches descendants at any depth, not only direct children. Every
		// PartyId nested anywhere under this element is collected. The same applies to all the
		// parse methods below.
		NodeList nodeList = partyInfo.getElementsByTagNameNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", "PartyId");
		
		if (nodeList.getLength() == 0)
		{
			if (!validate)
			{
				throw new CPPAParserException("PartyInfo requires at least one PartyId element");
			}
			else
			{
				return;
			}
		}
		
		PartyId partyId = null;
		
		for (int i = 0; i < nodeList.getLength(); i++)
		{
			partyId = new PartyId((Element)nodeList.item(i), validate);
			partyIds.add(partyId);
		}		
	}
	
	private void parsePartyRefs(Element partyInfo) throws CPPAParserException
	{
		NodeList nodeList = partyInfo.getElementsByTagNameNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", "PartyRef");
		
		if (nodeList.getLength() == 0)
		{
			if (!validate)
			{
				throw new CPPAParserException("PartyInfo requires at least one PartyRef element");
			}
			else
			{
				return;
			}
		}
		
		PartyRef partyRef = null;
		
		for (int i = 0; i < nodeList.getLength(); i++)
		{
			partyRef = new PartyRef((Element)nodeList.item(i));
			partyRefs.add(partyRef);
		}			
	}
	
	private void parseCollaborationRoles(Element partyInfo) throws CPPAParserException
	{
		NodeList nodeList = partyInfo.getElementsByTagNameNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", "CollaborationRole");
		
		// At least one CollaborationRole is required whatever the validate flag is.
		if (nodeList.getLength() == 0)
		{
			throw new CPPAParserException("At least one CollaborationRole must be present");
		}
		
		CollaborationRole cr = null;
		
		for (int i = 0; i < nodeList.getLength(); i++)
		{
			cr = new CollaborationRole((Element)nodeList.item(i));
			
			// This goes through addCollaborationRole, so roles that are equal collapse into one.
			// The other parse methods add every element they find.
			addCollaborationRole(cr);
		}			
	}
	
	private void parseCertificates(Element partyInfo) throws CPPAParserException
	{
		NodeList nodeList = partyInfo.getElementsByTagNameNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", "Certificate");
		
		Certificate cert = null;
		
		for (int i = 0; i < nodeList.getLength(); i++)
		{
			cert = new Certificate((Element)nodeList.item(i));
			// A later Certificate with the same certId replaces an earlier one, so only the last
			// of each id is kept.
			certificates.put(cert.getCertId(), cert);
		}			
	}
	
	private void parseSecurityDetails(Element partyInfo) throws CPPAParserException
	{
		NodeList nodeList = partyInfo.getElementsByTagNameNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", "SecurityDetails");
		
		SecurityDetails secDetails = null;
		
		for (int i = 0; i < nodeList.getLength(); i++)
		{
			secDetails = new SecurityDetails((Element)nodeList.item(i));
			securityDetails.put(secDetails.getSecurityId(), secDetails);
		}			
	}	
	
	private void parseDeliveryChannels(Element partyInfo) throws CPPAParserException
	{
		NodeList nodeList = partyInfo.getElementsByTagNameNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", "DeliveryChannel");
		
		DeliveryChannel deliveryChannel = null;
		
		for (int i = 0; i < nodeList.getLength(); i++)
		{
			deliveryChannel = new DeliveryChannel((Element)nodeList.item(i));
			deliveryChannels.put(deliveryChannel.getChannelId(), deliveryChannel);
		}			
	}	
	
	private void parseTransports(Element partyInfo) throws CPPAParserException
	{
		NodeList nodeList = partyInfo.getElementsByTagNameNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", "Transport");
		
		Transport transport = null;
		
		for (int i = 0; i < nodeList.getLength(); i++)
		{
			transport = new Transport((Element)nodeList.item(i));
			transports.put(transport.getTransportId(), transport);
		}			
	}	
	
	private void parseDocExchanges(Element partyInfo) throws CPPAParserException
	{
		NodeList nodeList = partyInfo.getElementsByTagNameNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", "DocExchange");
		
		DocExchange docExchange = null;
		
		for (int i = 0; i < nodeList.getLength(); i++)
		{
			docExchange = new DocExchange((Element)nodeList.item(i));
			docExchanges.put(docExchange.getDocExchangeId(), docExchange);
		}			
	}	
	
	private void parseActionOverrides(Element partyInfo) throws CPPAParserException
	{
		NodeList nodeList = partyInfo.getElementsByTagNameNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", "OverrideMshActionBinding");
		
		OverrideMshActionBinding actionOverride = null;
		
		for (int i = 0; i < nodeList.getLength(); i++)
		{
			actionOverride = new OverrideMshActionBinding((Element)nodeList.item(i));
			actionOverrides.put(actionOverride.getAction(), actionOverride);
		}			
	}		
	
	protected boolean isCorrectType(Element element)
	{
		// A null element returns false rather than throwing.
		if (element == null)
		{
			return false;
		}
		
		// Only the namespace URI and local name are compared, so any prefix is accepted. Comparing
		// from the literal side yields false when the element has no namespace or local name.
		return ("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd".equals(element.getNamespaceURI())) &&
		 	   ("PartyInfo".equals(element.getLocalName()));
	}

	/**
	 * Locates a ThisPartyActionBinding for this <code>PartyInfo</code>
	 * 
	 * @param partyActionBindingId
	 * @return
	 */
	public ThisPartyActionBinding getThisPartyActionBinding(String partyActionBindingId)
	{
		// Roles are visited in insertion order. Within each role, the CanReceive tree is searched
		// before the CanSend tree, so when the same id appears in both, the CanReceive binding is
		// returned. Returns null when no role holds the id.
		ThisPartyActionBinding action = null;
		
		for (CollaborationRole role : getCollaborationRoles())
		{
			// The guard avoids building the message string when debug logging is off.
			if (logger.isDebugEnabled())
			{
				logger.debug("Searching CollaborationRole "+role.getRoleName()+
					" for ThisPartyActionBinding="+partyActionBindingId);
			}
			
			action = findCanReceiveActionBinding(
						role.getServiceBinding().getCanReceives(),
						partyActionBindingId);
			
			if (action != null)
			{
				return action;
			}
			
			action = findCanSendActionBinding(
						role.getServiceBinding().getCanSends(),
						partyActionBindingId);
			
			if (action != null)
			{
				return action;
			}		
		}
		
		return null;
	}
	
	/**
	 * Depth-first search over CanSend elements. Each CanSend's own ThisPartyActionBinding id is
	 * compared first, case-insensitively, and only if it does not match are its nested CanReceive
	 * elements searched. A match at an outer level therefore wins over a deeper one. Returns null
	 * when no branch matches.
	 */
	protected ThisPartyActionBinding findCanSendActionBinding(Collection canSendsCollection, String partyActionBindingId)
	{
		Iterator 	 canSends  = canSendsCollection.iterator();
		String       currentId = null;
		ThisPartyActionBinding action    = null;
		CanSend 	 canSend   = null;
		
		while (canSends.hasNext())
		{
			canSend = (CanSend)canSends.next();
			
			currentId = canSend.getThisPartyActionBinding().getId();
			
			if (logger.isDebugEnabled())
			{
				logger.debug("Searching for ThisPartyActionBinding id="+
					partyActionBindingId+" - Current ThisPartyActionBinding id="+currentId);
			}
			
			if (currentId.equalsIgnoreCase(partyActionBindingId))
			{
				return canSend.getThisPartyActionBinding();
			}
			else
			{
				action = findCanReceiveActionBinding(canSend.getCanReceives(), partyActionBindingId);
				
				if (action != null)
				{
					return action;
				}
			}
		}
		
		return null;		
	}
	
	/**
	 * Mirror of findCanSendActionBinding with the roles swapped: a CanReceive's own
	 * ThisPartyActionBinding is checked first, and only if it does not match are its nested
	 * CanSend elements searched. The two methods call each other, so the search alternates
	 * CanReceive, CanSend, CanReceive down the tree until a match or until every branch is
	 * exhausted.
	 */
	protected ThisPartyActionBinding findCanReceiveActionBinding(Collection canReceivesCollection, String partyActionBindingId)
	{
		Iterator 	 canReceives = canReceivesCollection.iterator();
		String       currentId   = null;
		ThisPartyActionBinding action = null;
		CanReceive   canReceive   = null;
		
		while (canReceives.hasNext())
		{
			canReceive = (CanReceive)canReceives.next();
			
			currentId = canReceive.getThisPartyActionBinding().getId();
			
			if (logger.isDebugEnabled())
			{
				logger.debug("Searching for ThisPartyActionBinding id="+
					partyActionBindingId+" - Current ThisPartyActionBinding id="+currentId);
			}			
			
			if (currentId.equalsIgnoreCase(partyActionBindingId))
			{
				return canReceive.getThisPartyActionBinding();
			}
			else
			{
				action = findCanSendActionBinding(canReceive.getCanSends(), partyActionBindingId);
				
				if (action != null)
				{
					return action;
				}
			}
		}
		
		return null;		
	}

	/**
	 * Both validations run before any element is created, so a failing call leaves nothing
	 * attached to owningDocument. An object built with validate=false, or through the default
	 * constructor, can therefore parse successfully and still throw here.
	 */
	protected Element populateElement(Document owningDocument) throws CPPAException
	{
		validateAttributes();
		validateElements();
		
		// Children are appended in a fixed order: attributes first, then PartyId, PartyRef,
		// CollaborationRole, Certificate, SecurityDetails, DeliveryChannel, Transport, DocExchange
		// and OverrideMshActionBinding. This is the same order the parse methods use. Reordering
		// these calls changes the order of children in the output document.
		Element partyInfo = createElement(owningDocument);
		appendPartyName(partyInfo);
		appendDefaultMshChannelId(partyInfo);
		appendDefaultMshPackageId(partyInfo);
		appendPartyIds(partyInfo, owningDocument);
		appendPartyRefs(partyInfo, owningDocument);
		appendCollaborationRoles(partyInfo, owningDocument);
		appendCertificates(partyInfo, owningDocument);
		appendSecurityDetails(partyInfo, owningDocument);
		appendDeliveryChannels(partyInfo, owningDocument);
		appendTransports(partyInfo, owningDocument);
		appendDocExchanges(partyInfo, owningDocument);
		appendOverrideMshActionBindings(partyInfo, owningDocument);	
		
		return partyInfo;
	}
	
	private void appendPartyName(Element partyInfo)
	{
		NodeName partyName = new NodeName("partyName", CPPAConstants.CPPA_NAMESPACE);
		// The attribute is written under the parse namespace, with the prefix taken from NodeName.
		partyInfo.setAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", partyName.getQualifiedName(), this.partyName);
	}
	
	private void appendDefaultMshChannelId(Element partyInfo)
	{
		NodeName defMshName = new NodeName("defaultMshChannelId", CPPAConstants.CPPA_NAMESPACE);
		partyInfo.setAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", defMshName.getQualifiedName(), defaultMshChannelId);
	}
	
	private void appendDefaultMshPackageId(Element partyInfo)
	{
		NodeName defMshName = new NodeName("defaultMshPackageId", CPPAConstants.CPPA_NAMESPACE);
		partyInfo.setAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", defMshName.getQualifiedName(), defaultMshPackageId);
	}	
	
	private void appendPartyIds(Element partyInfo, Document owningDocument) throws CPPAException
	{
		Iterator it = getPartyIds().iterator();
		PartyId partyId = null;
		
		while (it.hasNext())
		{
			partyId = (PartyId)it.next();
			partyInfo.appendChild(partyId.populateElement(owningDocument));
		}
	}
	
	private void appendPartyRefs(Element partyInfo, Document owningDocument) throws CPPAException
	{
		Iterator 	it = getPartyRefs().iterator();
		PartyRef partyRef = null;
		
		while (it.hasNext())
		{
			partyRef = (PartyRef)it.next();
			partyInfo.appendChild(partyRef.populateElement(owningDocument));
		}
	}

	private void appendCollaborationRoles(Element partyInfo, Document owningDocument) throws CPPAException
	{
		Iterator 	   	  	it = getCollaborationRoles().iterator();
		CollaborationRole collabRole = null;
		
		while (it.hasNext())
		{
			collabRole = (CollaborationRole)it.next();
			partyInfo.appendChild(collabRole.populateElement(owningDocument));
		}
	}
	
	private void appendCertificates(Element partyInfo, Document owningDocument) throws CPPAException
	{
		Iterator 	it = getCertificates().iterator();
		Certificate cert = null;
		
		while (it.hasNext())
		{
			cert = (Certificate)it.next();
			partyInfo.appendChild(cert.populateElement(owningDocument));
		}
	}	

	private void appendSecurityDetails(Element partyInfo, Document owningDocument) throws CPPAException
	{
		Iterator 	    it = getSecurityDetails().iterator();
		SecurityDetails secDetails = null;
		
		while (it.hasNext())
		{
			secDetails = (SecurityDetails)it.next();
			partyInfo.appendChild(secDetails.populateElement(owningDocument));
		}
	}	
	
	private void appendDeliveryChannels(Element partyInfo, Document owningDocument) throws CPPAException
	{
		Iterator 	     it = getDeliveryChannels().iterator();
		DeliveryChannel deliveryChannel = null;
		
		while (it.hasNext())
		{
			deliveryChannel = (DeliveryChannel)it.next();
			partyInfo.appendChild(deliveryChannel.populateElement(owningDocument));
		}
	}	
	
	private void appendTransports(Element partyInfo, Document owningDocument) throws CPPAException
	{
		Iterator 	 	it = getTransports().iterator();
		Transport transport = null;	
		
		while (it.hasNext())
		{
			transport = (Transport)it.next();
			partyInfo.appendChild(transport.populateElement(owningDocument));
		}
	}	
	
	private void appendDocExchanges(Element partyInfo, Document owningDocument) throws CPPAException
	{
		Iterator 	 	it = getDocExchanges().iterator();
		DocExchange docExchange = null;
		
		while (it.hasNext())
		{
			docExchange = (DocExchange)it.next();
			partyInfo.appendChild(docExchange.populateElement(owningDocument));
		}		
	}	
	
	private void appendOverrideMshActionBindings(Element partyInfo, Document owningDocument) throws CPPAException
	{
		Iterator 		 		  it = getMshActionBindingOverrides().iterator();
		OverrideMshActionBinding	  binding = null;
		
		while (it.hasNext())
		{
			binding = (OverrideMshActionBinding)it.next();
			partyInfo.appendChild(binding.populateElement(owningDocument));
		}
	}	
	
	/**
	 * A blank value fails as well as a null or empty one, so a partyName of spaces is rejected
	 * here even though parsing without validation accepts it.
	 */
	private void validateAttributes() throws CPPAException
	{
		if (StringUtil.isNullEmptyOrBlank(partyName))
		{
			throw new CPPAException("partyName attribute is required");
		}
		
		if (StringUtil.isNullEmptyOrBlank(defaultMshChannelId))
		{
			throw new CPPAException("defaultMshChannelId is required");
		}
		
		if (StringUtil.isNullEmptyOrBlank(defaultMshPackageId))
		{
			throw new CPPAException("defaultMshPackageId is required");
		}
	}
	
	/**
	 * Serialization needs at least one PartyId, PartyRef, CollaborationRole, DeliveryChannel,
	 * Transport and DocExchange. Certificates, SecurityDetails and OverrideMshActionBindings may
	 * be empty.
	 */
	private void validateElements() throws CPPAException
	{	
		if (partyIds.size() == 0)
		{
			throw new CPPAException("At least one PartyId element is required");
		}		
		
		if (partyRefs.size() == 0)
		{
			throw new CPPAException("At least one PartyRef element is required");
		}
		
		if (getCollaborationRoles().size() == 0)
		{
			throw new CPPAException("At least one CollaborationRole element is required");
		}
		
		if (getDeliveryChannels().size() == 0)
		{
			throw new CPPAException("At least one DeliveryChannel element is required");
		}		
		
		if (getTransports().size() == 0)
		{
			throw new CPPAException("At least one Transport element is required");
		}	
		
		if (getDocExchanges().size() == 0)
		{
			throw new CPPAException("At least one DocExchange element is required");
		}		
	}
	
	protected NodeName getNodeName()
	{
		return new NodeName("PartyInfo", CPPAConstants.CPPA_NAMESPACE);
	}	
}
