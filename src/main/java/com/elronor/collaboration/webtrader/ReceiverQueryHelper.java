/*
 * Builds the JPA Criteria pieces of the receiver search over Party entities: attribute predicates,
 * two subqueries that decide which parties a sender may reach, and final predicates that AND these
 * together. WebTraderReceiverQuery builds an access predicate from one subquery, adds optional
 * attribute predicates, then ties them to the root with one finalQueryPredicate overload. Every
 * join and subquery is attached to the builder, root and query passed in, so all arguments must
 * come from the same CriteriaQuery.
 */
package com.elronor.collaboration.webtrader;

import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.WebTraderParty;

import java.util.List;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.Subquery;

public class ReceiverQueryHelper {

	
	/**
	 * Escape character for every LIKE here: in a pattern it makes the next % or _ match literally,
	 * so 50\% matches the text 50%.
	 */
	static final char escapeChar = '\\';
	
	// Entity property names the receiver query relies on;
    // renaming them in the entities breaks the query
	static final String ATTRIBUTES_FIELD = "attributes";
	static final String VALUES_FIELD = "values";
	static final String PROPERTY_FIELD = "propertyField";
	static final String FIELD_NAME = "fieldName";
	static final String SPONSOR_FIELD = "sponsor";
	static final String AUTHORIZATION_PARTY_FIELD = "authorizationParties";
	static final String REPRESENTS_SPONSOR_FIELD = "representsSponsor";
	static final String PARTY_NAME_LOWERCASED = "partyNameLowercased";

	
    /**
     * Matches parties with an attribute whose property field is named propertyName and that holds
     * a value equal to value. The property join starts from valuesJoin.getParent(), the attributes
     * join, so the name and the value are checked on the same attribute row. Each call makes fresh
     * joins, so two such predicates ANDed together may be met by different attributes of one
     * party.
     */
    public static Predicate buildSVAttribute(CriteriaBuilder queryBuilder, Root rt, String propertyName, String value) {
    	Join valuesJoin = rt.join(ATTRIBUTES_FIELD).join(VALUES_FIELD);
    	Join propertyJoin = valuesJoin.getParent().join(PROPERTY_FIELD);
    	return  queryBuilder.and(
			     queryBuilder.equal(propertyJoin.get(FIELD_NAME), propertyName),
			     queryBuilder.equal(valuesJoin, value)
			);
    
    }
    
    /**
     * Like buildSVAttribute, but the stored value is trimmed and lowercased before a LIKE with the
     * backslash escape. The value is used as the pattern unchanged, so its wildcards apply and its
     * case is not altered here.
     */
    public static Predicate buildFTAttribute(CriteriaBuilder queryBuilder, Root rt, String propertyName, String value) {
    	Join valuesJoin = rt.join(ATTRIBUTES_FIELD).join(VALUES_FIELD);
    	Join propertyJoin = valuesJoin.getParent().join(PROPERTY_FIELD);    	
		return queryBuilder.and(
				queryBuilder.equal(propertyJoin.get(FIELD_NAME), propertyName),
				queryBuilder.like(
						queryBuilder.lower(
								queryBuilder.trim((Expression<String>) valuesJoin)
								), value, escapeChar
						)
				);
    }

	/**
	 * Same joins as buildSVAttribute, with the value test an OR of equalities. For values {a, b}
	 * the result is name = propertyName AND (value = a OR value = b); the first value seeds the OR
	 * chain, which is why mvAttributes starts null.
	 */
	public static Predicate buildMVAttribute(CriteriaBuilder queryBuilder, Root rt, String propertyName, String[] values) {
    	Join valuesJoin = rt.join(ATTRIBUTES_FIELD).join(VALUES_FIELD);
    	Join propertyJoin = valuesJoin.getParent().join(PROPERTY_FIELD);
    	Expression<Boolean> namePredicate = queryBuilder.equal(propertyJoin.get(FIELD_NAME),propertyName);
    	Expression<Boolean> mvAttributes = null;
    	for (String value : values) {
    		Expression<Boolean> mvAttribute = queryBuilder.equal(valuesJoin, value);
    		if (mvAttributes == null) {
    			mvAttributes = mvAttribute;
    		}
    		else {
    			mvAttributes = queryBuilder.or(mvAttributes, mvAttribute);   			
    		}
    	}
    	return queryBuilder.and(namePredicate, mvAttributes);
    }
	
	/**
	 * Subquery selecting the entries of the sender's authorizationParties collection; the where
	 * clause pins the subquery root to the sender itself.
	 */
	public static Subquery<Party> buildAuthorizationQuery(CriteriaBuilder cb, CriteriaQuery<Party> q, WebTraderParty senderParty) {
		Subquery<Party> authQuery = q.subquery(Party.class);
		Root<Party> authRt = authQuery.from(Party.class);
		Expression<Party> expr = authRt.get(AUTHORIZATION_PARTY_FIELD);
		authQuery.select(expr);
		authQuery.where(cb.equal(authRt, senderParty));	
		return authQuery;
	}
	
	/**
	 * Subquery selecting each WebTraderParty flagged representsSponsor whose sponsor is the given
	 * party.
	 */
	public static Subquery<WebTraderParty> buildSponsorRepresentativeQuery(CriteriaBuilder cb, CriteriaQuery<Party> q, LocalParty sponsor) {
		Subquery<WebTraderParty> restrictQuery = q.subquery(WebTraderParty.class);
		Root<WebTraderParty> restRt = restrictQuery.from(WebTraderParty.class);
		restrictQuery.select(restRt);
		Expression<Boolean> restExpr = restRt.get(REPRESENTS_SPONSOR_FIELD);
		Predicate restrictedP = cb.and(
                                       cb.isTrue(restExpr),
		     					       cb.equal(restRt.get(SPONSOR_FIELD), sponsor));
		restrictQuery.where(restrictedP);
		return restrictQuery;
	}
	
	
	public static Predicate finalQueryPredicate(CriteriaBuilder cb, Root<Party> rt, 
			                                    WebTraderParty senderParty, Predicate restOfQuery) {
		return cb.and(
                     cb.notEqual(rt, senderParty),   // not myself
                     restOfQuery
              );		
	}
	
	/**
	 * receiverMatch is used as the LIKE pattern unchanged, so the caller must lowercase it to
	 * match partyNameLowercased.
	 */
	public static Predicate finalQueryPredicate(CriteriaBuilder cb, Root<Party> rt, 
                                                WebTraderParty  senderParty, String receiverMatch, 
                                                Predicate restOfQuery) {
		return cb.and(
                     cb.notEqual(rt, senderParty),   // not myself
                     cb.like(rt.get(PARTY_NAME_LOWERCASED), receiverMatch, escapeChar),
                     restOfQuery
            );		
	}
	
	
	/**
	 * Puts the two fixed predicates, then each attribute predicate, into one array for a single
	 * AND. With two attribute predicates the array has length 4: [not sender, restOfQuery, attr1,
	 * attr2]. An empty list gives the same result as the two-predicate overload.
	 */
	public static Predicate finalQueryPredicate(CriteriaBuilder cb, Root<Party> rt,
                                                WebTraderParty  senderParty, 
                                                Predicate restOfQuery, 
                                                List<Predicate> attributeExpressions) {
		// In the case of no receiverMatch, the array holds two fixed
		// expressions followed by the attribute expressions
		final int TWO_EXPRESSIONS = 2;
		int count;
		Predicate [] predArray = new Predicate[attributeExpressions.size() + TWO_EXPRESSIONS];
		
		predArray[0] = cb.notEqual(rt, senderParty); 
		predArray[1] = restOfQuery;
		count = TWO_EXPRESSIONS;
		for (Predicate p : attributeExpressions) {
			predArray[count++] = p;
		}
		return cb.and(predArray);		
	}
	
	/**
	 * Same layout with the name LIKE in slot 1, so two attribute predicates give an array of
	 * length 5 with them in slots 3 and 4.
	 */
	public static Predicate finalQueryPredicate(CriteriaBuilder cb, Root<Party> rt,
                                                WebTraderParty  senderParty, 
                                                String receiverMatch, 
                                                Predicate restOfQuery, 
                                                List<Predicate> attributeExpressions) {
		// In the case of receiverMatch, the array holds three fixed
		// expressions followed by the attribute expressions
		final int THREE_EXPRESSIONS = 3;
		int count;
		Predicate [] predArray = new Predicate[attributeExpressions.size() + THREE_EXPRESSIONS];
		
		predArray[0] = cb.notEqual(rt, senderParty);
		predArray[1] = cb.like(rt.get(PARTY_NAME_LOWERCASED), receiverMatch, escapeChar);
		predArray[2] = restOfQuery;
		count = THREE_EXPRESSIONS;
		for (Predicate p : attributeExpressions) {
			predArray[count++] = p;
		}
		return cb.and(predArray);		
	}
	
	/**
	 * Restricted access: the receiver must be one of the sponsor representatives the subquery
	 * selects.
	 */
	public static Predicate buildRestrictedPredicate(CriteriaBuilder cb, Root<Party> rt,
			                                         Subquery<WebTraderParty> sponsorRepresentativeQuery) {
		return cb.in(rt)
		         .value(sponsorRepresentativeQuery);
	}
	
	/**
	 * Read by the code, the two IN tests pass when one of the receiver's authorizationParties is
	 * in the sender's authorization list, or when the receiver is itself in that list.
	 */
	public static Predicate buildNotRestrictedPredicate(CriteriaBuilder cb, Root<Party> rt, 
			                                            Subquery<Party> authQuery, LocalParty sponsor) {
		// Either I appear in the receiver's auth list or the auth list of any receiver
		// AND the sponsor is not a receiver party
		return cb.and(
		              cb.or(
		            		  cb.in(rt.get(AUTHORIZATION_PARTY_FIELD)).value(authQuery),
		            		  cb.in(rt).value(authQuery)
		                   ),
		              cb.notEqual(rt, sponsor)        // sponsor is not a receiver
		           );		
	}
}
