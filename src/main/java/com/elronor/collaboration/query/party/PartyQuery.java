package com.elronor.collaboration.query.party;

import com.dalrolia.haboob.util.CollectionUtil;
import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.Category;
import com.elronor.collaboration.CategoryHelper;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.PartyId;
import com.elronor.collaboration.PropertyField;
import com.elronor.collaboration.PropertyFieldValue;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.SponsoredParty;
import com.elronor.collaboration.WebTraderParty;
import com.elronor.collaboration.query.QueryBuilder;
import com.elronor.collaboration.transport.ExchangePointType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * A class used to perform queries for different
 * types of Parties, using set methods.
 */
public class PartyQuery extends QueryBuilder
{
    /**
     * Builder for Party queries. Each setter appends criteria joined by the current operand: 0 is
     * AND and 1 is OR, as setOperandAnd and setOperandOr show.
     */
    private static Logger logger = Logger.getLogger(PartyQuery.class);

    /**
     * Values accepted by setPeerPartyType; any other value, including ALL_PARTIES, adds no
     * criterion.
     */
    public static final int ALL_PARTIES = 0;
    public static final int PEER_PARTIES_ONLY = 1;
    public static final int NON_PEER_PARTIES_ONLY = 2;

    /**
     * Values for the categoryInListSet argument of setCategoryIds. Only IN_CATEGORY,
     * NOT_IN_CATEGORY and IN_CATEGORY_ALL change how categories are joined.
     */
    public final static int IN_CATEGORY_ANY = -2;
    public final static int IN_CATEGORY_NONE = -1;
    public final static int IN_CATEGORY = 0;
    public final static int NOT_IN_CATEGORY = 1;
    public final static int IN_CATEGORY_ALL = 2;

    /**
     * Set only by setNotAuthorizationParty and read by trimAuthorizedParties.
     */
    private PartyId authorizationPartyId;

    public PartyQuery()
    {
        super();
    }

    /**
     * Sets the party name on the query. Used largely to search for a
     * specific party by name.
     * @param partyName - the name to search for.
     */
    public void setPartyName(String partyName)
    {
        // The name is lowercased to match the lowercased column, which makes the search
        // case-insensitive; a null name is passed through unchanged.
        appendEQ("partyNameLowercased", (partyName != null ? partyName.toLowerCase()
                : null), true);
    }
    
    /**
     * Sets the local party type indicator on the query.
     * @param isLocal A flag that specifies whether the query should return local parties exclusively.
     */
    public void setIsLocal(boolean isLocal)
    {
        appendEQ("isLocal", Boolean.valueOf(isLocal));
    }
    
    /**
     * Sets the broker party type indicator on the query.
     * @param isBroker A flag that specifies whether the query should return broker parties exclusively.
     */
    public void setIsBroker(boolean isBroker)
    {
        appendEQ("isBroker", Boolean.valueOf(isBroker));
    }
    
    /**
     * Sets the routing id parties have to match.
     * @param routingId - the routing id to search for.
     */
    public void setRoutingId(RoutingId routingId)
    {
        // The routing id must not be null, because its id is read and lowercased for comparison
        // with idLowercased.
        appendContains("aliases",RoutingId.class,"routingId");
        appendEQ("routingId.idLowercased",routingId.getId().toLowerCase(),true);
    }
    
    /**
     * Sets the business protocol to the given protocol type.
     * @param protocolType - the type of protocol.
     */
    public void setBusinessProtocol(String protocolType)
    {
        appendContains("businessProtocols", BusinessProtocol.class, "businessProtocol");
        appendEQ("businessProtocol.type", protocolType);
    }
    
    /**
     * Sets the business protocol to the given protocol types list.
     * @param protocolTypes - a list of particular protocols.
     */
    public void setBusinessProtocols(ArrayList<String> protocolTypes)
    {
        // The list must not be null, because its iterator is taken directly. An empty list leaves
        // only the businessProtocols join inside the block.
        appendBeginBlock();
        appendContains("businessProtocols", BusinessProtocol.class, "businessProtocol");
        // The join is ANDed with the type tests, and the type tests are ORed with one another;
        // operand 1 is set only between items, so no trailing OR is left.
        int operand = setOperand(0);
        
        for (Iterator<String> protsIterator = protocolTypes.iterator(); protsIterator.hasNext();)
        {
            String protocol = protsIterator.next();
            appendEQ("businessProtocol.type", protocol);
            
            if (protsIterator.hasNext())
            {
                setOperand(1);
            }
        }
        
        appendEndBlock();
        setOperand(operand);
    }
    
    /**
     * Sets the business protocol to the given transport types list.
     * The business protocols are added as criteria if protocols have not been set as criteria.
     * @param transportTypes - a list of particular transport types.
     */
    public void setTransports(ArrayList<String> transportTypes, boolean isFilteringByProtocols)
    {
        // A null or empty list adds nothing, not even the protocol join.
        if (CollectionUtil.isNullOrEmpty(transportTypes))
        {
            return;
        }
        
        // Declares the "businessProtocol" alias that the exchangePoint paths below depend on. When
        // the caller already filters by protocols, that join is expected to exist and is not added
        // a second time.
        if (!isFilteringByProtocols)
        {
            setOperand(0);
            appendBeginBlock();
            appendContains("businessProtocols", BusinessProtocol.class, "businessProtocol");
            appendEndBlock();
        }
        
        int operand = setOperand(0);
        appendBeginBlock();
        
        for (Iterator<String> iterator = transportTypes.iterator(); iterator.hasNext();)
        {
            // One transport type can map to several exchange point class names. For example, two
            // types mapping to 2 and 1 names give three className tests, all joined by OR.
            Iterator<String> classNamesIterator = ExchangePointType.getClassNames(iterator.next()).iterator();
            while (classNamesIterator.hasNext())
            {
                appendEQ("businessProtocol.exchangePoint.className", classNamesIterator.next());
                if (classNamesIterator.hasNext())
                {
                    setOperand(1);
                }
            }

            // Also ORs the next type when this type yielded no class names.
            if (iterator.hasNext())
            {
                setOperand(1);
            }
        }

        appendEndBlock();
        setOperand(operand);
    }
    
    /**
     * Sets the business protocol to the given transport friendly url.
     * The business protocols are added as criteria if protocols have not been set as criteria.
     * @param url - a particular transport friendly url.
     */
    public void setTransportFriendlyUrl(String url, boolean isFilteringByProtocols)
    {
        // Same alias rule as setTransports: without the join, the friendlyUrl path has no
        // "businessProtocol" alias to refer to.
        if (!isFilteringByProtocols)
        {
            setOperand(0);
            appendBeginBlock();
            appendContains("businessProtocols", BusinessProtocol.class, "businessProtocol");
            appendEndBlock();
        }
        
        appendEQ("businessProtocol.exchangePoint.friendlyUrl", url, true);
    }

    /**
     * Sets the category ids on the query to search against. The ids
     * can be a single id, or a list of ids, and include
     * their children.
     *
     * The parentheses placement is the application of discrete math: "a and b or c and d" is:
     * &nbsp;&nbsp; a and ( b or c ) and d
     *
     * @param categoryIds - a list of category ids to search for
     */
    public void setCategoryIds(Collection<String> categoryIds)
    {
        // Categories are ORed with one another, and each one is expanded to include its
        // descendants. The operand in force before the call is restored afterwards, so later
        // setters join as they did before.
        if (CollectionUtil.isNullOrEmpty(categoryIds)) { return; }

        Set<Category> categories = CategoryHelper.normalizeCategories(categoryIds);
        int operand = setOperand(0);
        for (Category category : categories)
        {
            appendBeginBlock();
            appendCategoryAndChildren(category);
            appendEndBlock();
            setOperand(1);
        }

        setOperand(operand);
    }

    /**
     * Sets the category ids on the query to search against. The ids
     * can be a single id, or a list of ids, and include
     * their children.
     * @param categoryIds - a list of category ids to search for
     * @param isNoCategoryConditionSelected - was there a "No category" condition selected in Create Search window?
     * @param categoryInListSet - whether search in categories or not
     */
    public void setCategoryIds(Collection<String> categoryIds, boolean isNoCategoryConditionSelected, byte categoryInListSet)
    {
        // Selecting "no category" ignores categoryIds and appendIsNull("categories") is added
        // instead.
        if (isNoCategoryConditionSelected)
        {
            appendIsNull("categories");
        }
        else
        {
            if (CollectionUtil.isNullOrEmpty(categoryIds)) { return; }

            Set<Category> categories = CategoryHelper.normalizeCategories(categoryIds);
            int operand = setOperand(0);
            appendBeginBlock();
            
            // For NOT_IN_CATEGORY, the ORed categories are wrapped in NOT(...), which excludes
            // parties in any of them.
            if (categoryInListSet == NOT_IN_CATEGORY)
            {
                appendNot();
                appendBeginBlock();
            }
            
            for (Category category : categories)
            {
                appendCategoryAndChildren(category);

                // appendCategoryAndChildren always leaves operand 1, so IN_CATEGORY_ALL has to
                // reset to AND between top-level categories. With any other value, they stay ORed.
                if (categoryInListSet == IN_CATEGORY || categoryInListSet == NOT_IN_CATEGORY)
                {
                    setOperand(1);
                }

                // The difference between IN_CATEGORY and IN_CATEGORY_ALL selects
                // the logical OR/AND operation here.
                if (categoryInListSet == IN_CATEGORY_ALL)
                {
                    setOperand(0);
                }
            }
            
            if (categoryInListSet == NOT_IN_CATEGORY)
            {
                appendEndBlock();
            }

            appendEndBlock();
            setOperand(operand);
        }
    }
    
    @Override
    public void appendBeginBlock()
    {
        super.appendBeginBlock();
    }

    @Override
    public void appendEndBlock()
    {
        super.appendEndBlock();
    }

    /**
     * Recurses depth first and joins every category block with OR. For example, category A with
     * children B and C gives three contains blocks: A or B or C.
     */
    private void appendCategoryAndChildren(Category category)
    {
        appendBeginBlock();
        appendCollectionContainsObject("categories", category);
        appendEndBlock();
        setOperand(1);

        Collection<Category> children = category.getChildren();
        for (Category childCategory : children)
        {
            appendCategoryAndChildren(childCategory);
        }
    }

    /**
     * Sets the query to search for parties that are authorized by this
     * local party.
     * @param partyId - the id to search authorized parties for.
     */
    public void setAuthorizationParty(PartyId partyId)
    {
        // Both null and the id "-1" select parties with no authorization party.
        if (partyId == null || partyId.toString().equals("-1"))
        {
            appendIsNull("authorizationParties");
        }
        else
        {
            appendBeginBlock();
            appendContains("authorizationParties", LocalParty.class, "authParty");
            // Operand 0 ties the id test to the join inside the block; the caller's operand is
            // restored after the block.
            int currentOperand = setOperand(0);
            appendEQ("authParty.id", partyId);
            appendEndBlock();
            setOperand(currentOperand);
        }
    }

    /**
     * Sets the query to search for all parties that are
     * authorized by the local parties specified in the collection.
     * @param authorizingPartyIds - the collection of local party ids to find parties authorized by.
     */
    public void setAuthorizationParties(Collection<PartyId> authorizingPartyIds)
    {
        if (!CollectionUtil.isNullOrEmpty(authorizingPartyIds))
        {
            int currentOperand = setOperand(0);
            setOperand(currentOperand);
            appendBeginBlock();
            // Each id gets its own join-and-match block, and the blocks are ORed, so a party
            // authorized by any of the listed ids matches.
            for (PartyId pId : authorizingPartyIds)
            {
                appendBeginBlock();
                appendContains("authorizationParties", LocalParty.class, "authParty");
                setOperand(0);
                appendEQ("authParty.id", pId);
                appendEndBlock();
                setOperand(1);
            }
            appendEndBlock();
            setOperand(currentOperand);
        }
    }

    /**
     * Sets the party properties to search for.
     * @param properties - a map of the properties to search for.
     */
    public void setPartyProperties(Map<PropertyField, String[]> properties)
    {
        // A null or empty map adds nothing.
        if (properties != null && properties.size() > 0)
        {
            // Search must be done using and operator with the list
            // of properties we are looking for.
            int operand = setOperand(0);
            appendBeginBlock();
            for (Iterator<Map.Entry<PropertyField, String[]>> iterator = properties.entrySet().iterator(); iterator.hasNext();)
            {
                Map.Entry<PropertyField, String[]> entry = iterator.next();
                setOperand(0);

                PropertyField propertyField = entry.getKey();
                // Aliases include the field's jpaId so that each property gets its own join. For
                // example, jpaId 7 gives "party7" and "str7".
                String attributeAlias = "party" + propertyField.getJpaId();
                String valueAlias = "str" + propertyField.getJpaId();
                appendBeginBlock();
                appendContains("attributes", PropertyFieldValue.PartyPropertyFieldValue.class, attributeAlias); //$NON-NLS-1$
                setOperand(0);
                // This specific property.
                appendEQ(attributeAlias + ".propertyField.jpaId", Long.valueOf(propertyField.getJpaId()));  //$NON-NLS-1$
                setOperand(0);
                appendBeginBlock();
                // The value array must not be null. An empty array leaves an empty block, so only
                // the property field is matched, without any value test.
                if (entry.getValue().length > 0)
                {
                    appendContains(attributeAlias + ".values", String.class, valueAlias);
                    setOperand(0);
                    // Values of one property are ORed; separate properties are ANDed through the
                    // setOperand(0) at the top of each iteration.
                    for (Iterator<String> valuesIterator = Arrays.asList(
                            entry.getValue()).iterator(); valuesIterator.hasNext();)
                    {
                        String value = valuesIterator.next();
                        appendEQ(valueAlias, value, true);
                        if (valuesIterator.hasNext())
                        {
                            setOperand(1);
                        }
                    }
                }

                appendEndBlock();
                appendEndBlock();
            }
            appendEndBlock();
            setOperand(operand);
        }
    }

    /**
     * Sets the sponsor id to search sponsored parties against.
     * @param partyId - the partyId of the sponsor
     */
    public void setSponsorId(String partyId)
    {
        // A null, empty or blank id adds nothing. The filter applies only when the query class is
        // SponsoredParty or a subclass of it; "-1" selects parties without a sponsor.
        if (StringUtil.isNullEmptyOrBlank(partyId)) { return; }

        if (SponsoredParty.class.isAssignableFrom(getQueryClass()))
        {
            if (partyId.equals("-1"))
            {
                appendIsNull("sponsor");
            }
            else
            {
                appendEQ("sponsor.id", new PartyId(partyId));
            }
        }
    }

    /**
     * Allows for searching for a party with a specific party id.
     * @param partyId - the id of the party to search for
     */
    public void setPartyId(PartyId partyId)
    {
        appendEQ("id", partyId);
    }

    /**
     * Allows for searching for parties with a selection
     * of party ids.
     * @param partyIds - the collection of ids to search for
     */
    public void setPartyIds(Collection<PartyId> partyIds)
    {
        // A null collection adds nothing. An empty collection adds an is-null test on id instead
        // of leaving the query unfiltered.
        if (partyIds == null) { return; }

        if (partyIds.isEmpty())
        {
            appendIsNull("id");
        }
        else
        {
            int currentOperand = setOperand(0);
            setOperand(currentOperand);
            appendBeginBlock();
            // Operand 1 after each id ORs them; the saved operand is restored after the block.
            for (PartyId partyId : partyIds)
            {
                appendEQ("id", partyId);
                setOperand(1);
            }
            appendEndBlock();
            setOperand(currentOperand);
        }
    }

    /**
     * Sets the query to search for all parties that are NOT
     * authorized by the local party id specified.
     * @param partyId - the local party id to exclude
     */
    public void setNotAuthorizationParty(PartyId partyId)
    {
        // Build query such that partyId is not in authorizationParties
        // or authorizationParties is null, making it just one block.
        setOperand(0);
        // Either some authorization party has a different id, or there are none. A party
        // authorized by both this id and another still matches here, which is why the results are
        // also trimmed in memory.
        appendBeginBlock();
        appendContains("authorizationParties", Party.class, "party");
        appendNE("party.id", partyId);
        setOperand(1);
        appendBeginBlock();
        appendIsNull("authorizationParties");
        appendEndBlock();
        appendEndBlock();
        setOperand(0);

        // This will filter the parties in trimAuthorizedParties()
        authorizationPartyId = partyId;
    }
    
    /**
     * Adds a filter so that only parties that are not of the Class
     * WebTraderParty will be returned.
     */
    public void setExcludeWebtraders()
    {
        appendNE("className", WebTraderParty.class.getName());
    }

    /**
     * Specifies a filter on whether we should return only enabled
     * parties or not.
     *
     * @param isEnabled boolean determines whether the party is enabled
     */
    public void setIsEnabled(boolean isEnabled)
    {
        appendEQ("enabled",Boolean.valueOf(isEnabled));
    }

    /**
     * Sets the filter for searching peer parties.
     * @param type - the type of parties to search for: ALL_PARTIES,
     * PEER_PARTIES_ONLY, or NON_PEER_PARTIES_ONLY
     */
    public void setPeerPartyType(int type)
    {
        switch (type)
        {
            case PEER_PARTIES_ONLY:
                appendEQ("isPeer", Boolean.valueOf(true));
                break;

            case NON_PEER_PARTIES_ONLY:
                appendEQ("isPeer", Boolean.valueOf(false));
                break;
        }
    }

    /**
     * Sets the query up such that it returns all the parties except for the one
     * specified.
     * @param partyId the PartyId of the Party we wish to exclude from the query results
     * NOTE: this can be null.  When null it has no affect on the query.
     */
    public void setPartyToExclude(PartyId partyId)
    {
        if (partyId == null) { return; }

        appendNE("id", partyId);
    }

    /**
     * Sets the column used to sort the results and the direction.
     * @param attribute - the column used for sort
     * @param isAscending - true for ascending, false for descending
     */
    public void setSort(String attribute, boolean isAscending)
    {
        if (isAscending)
        {
            getQuery().appendAscendingOrder(attribute);
        }
        else
        {
            getQuery().appendDescendingOrder(attribute);
        }
    }

    @Override
    protected Class getQueryClass()
    {
        return Party.class;
    }

    /**
     * Drops null entries and any party authorized by the id given to setNotAuthorizationParty.
     * Every element must be a Party, or the cast fails.
     */
    public List<Party> trimAuthorizedParties(List parties)
    {
        List<Party> trimmed = new LinkedList<Party>();
        for (Object party : parties)
        {
            Party current = (Party) party;
            if (current != null && !current.isAuthorizedBy(authorizationPartyId))
            {
                trimmed.add(current);
            }
        }
        return trimmed;
    }
    
    public void setOperandAnd()
    {
        setOperand(0);
    }
    
    public void setOperandOr()
    {
        setOperand(1);
    }
}
