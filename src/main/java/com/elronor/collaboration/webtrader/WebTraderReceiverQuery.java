/*
 * Assembles the JPA query that lists the parties a WebTrader sender may choose as receivers.
 * buildQuery picks an access predicate based on whether the sender trades restricted. It turns the
 * attribute map into predicates through getAttributesPredicate and picks the finalQueryPredicate
 * overload that fits whether a name pattern and an attribute map are given. The query is ordered
 * by partyName and built on the entity manager from PersistenceUtil.currentEntityManager, so the
 * returned TypedQuery belongs to that manager.
 */
package com.elronor.collaboration.webtrader;

import com.elronor.collaboration.Party;
import com.elronor.collaboration.PropertyField;
import com.elronor.collaboration.WebTraderParty;
import com.elronor.persistence.util.PersistenceUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Order;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

@edu.umd.cs.findbugs.annotations.SuppressWarnings(value="CD_CIRCULAR_DEPENDENCY", justification = "This is UI code")
public class WebTraderReceiverQuery {

    private static Logger logger = Logger.getLogger(WebTraderReceiverQuery.class); 

    /**
     * This method constructs a receiver query based on a variety of parameters
     *
     * @param webTraderPartner - the sending WebTrader party.
     * @param searchPartnerName - the party name pattern to search for, matched case-insensitively with LIKE.
     * @param usePartnerNameQuery - true if the party name search should be done - false otherwise
     * @param attributes - a map of property fields to the values the receivers must match.
     * @return TypedQuery<Party> - the party query.
     */
    public static TypedQuery<Party> buildQuery(WebTraderParty webTraderPartner,
                                               String searchPartnerName,
                                               boolean usePartnerNameQuery,
                                               Map<PropertyField, String[]> attributes) {

        // The builder, query and root all come from this one entity manager, and the helper joins
        // and subqueries are built against this same query.
        EntityManager em = PersistenceUtil.currentEntityManager();
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<Party> receiverQuery = cb.createQuery(Party.class);
        Root<Party> rt = receiverQuery.from(Party.class);

        receiverQuery.select(rt).distinct(true);  // distinct to avoid duplicated entities which can
                                                  // happen due joins with the property fields

        Predicate restOfQuery;

        // Restricted senders may reach only their sponsor's representatives; all other senders are
        // limited by authorization lists and may not send to their sponsor.
        if (webTraderPartner.isRestrictedTrading()) {
            restOfQuery = ReceiverQueryHelper.buildRestrictedPredicate(cb, 
            		                                                   rt,
                                                                       ReceiverQueryHelper.buildSponsorRepresentativeQuery(cb, receiverQuery, webTraderPartner.getSponsor()));
        }
        else {
            restOfQuery = ReceiverQueryHelper.buildNotRestrictedPredicate(cb,
            		                                                      rt,
                                                                          ReceiverQueryHelper.buildAuthorizationQuery(cb, receiverQuery, webTraderPartner),
                                                                          webTraderPartner.getSponsor());
        }

        Predicate finalQueryPredicate;

        // A null map takes the overloads without an attribute list. An empty map yields an empty
        // list, and the list overloads then give the same predicate.
        if (attributes != null) {
            List<Predicate> attributesPlist = getAttributesPredicate(cb, rt, attributes);
            if (usePartnerNameQuery) {
                // searchPartnerName must not be null on this path. It is lowercased to match
                // partyNameLowercased, but % and _ in it still act as wildcards unless escaped
                // with a backslash.
                finalQueryPredicate = ReceiverQueryHelper.finalQueryPredicate(
                    cb, rt, webTraderPartner, searchPartnerName.toLowerCase(),
                    restOfQuery, attributesPlist);
            }
            else {
                finalQueryPredicate = ReceiverQueryHelper.finalQueryPredicate(cb,
            		                                                              rt, 
                                                                                  webTraderPartner, 
                                                                                  restOfQuery,
            		                                                              attributesPlist);
            }
        }
        else {
            if (usePartnerNameQuery) {
                finalQueryPredicate = ReceiverQueryHelper.finalQueryPredicate(
                    cb, rt, webTraderPartner, searchPartnerName.toLowerCase(),
                    restOfQuery);
            }
            else {
                finalQueryPredicate = ReceiverQueryHelper.finalQueryPredicate(cb,
            		                                                              rt, 
                                                                                  webTraderPartner, 
                                                                                  restOfQuery);
            }
        }

        // Rows are sorted by partyName ascending, not by the lowercased column that the name
        // pattern tests.
        receiverQuery.orderBy(new Order[]{cb.asc(rt.get("partyName"))});
        receiverQuery.where(finalQueryPredicate);

        if (logger.isDebugEnabled()) {
            logger.debug("Receiver Query: " + receiverQuery);
        }

        // The query is returned without being executed.
        return em.createQuery(receiverQuery); 
    }


    /**
     * Turns each property-to-values entry into one predicate, and the caller ANDs them, so a
     * receiver must match every property. An entry with a blank field name, a null array or an
     * empty array adds nothing, and a null or empty map returns an empty list.
     */
    public static List<Predicate> getAttributesPredicate(CriteriaBuilder cb,
                                                         Root<Party> rt, 
                                                         Map<PropertyField, String[]> properties) {

        List<Predicate> plist = new ArrayList<Predicate>();
        if (properties != null && properties.size() > 0) {
            for (Map.Entry<PropertyField, String[]> entry : properties.entrySet()) {
                PropertyField propertyField = entry.getKey();
                PropertyField.FieldStyles fieldStyle = propertyField.getStyle(); 
                String[] values = entry.getValue();
                String fieldName = propertyField.getName();

                if (StringUtils.isNotBlank(fieldName)) {
                    if (values != null) {
                        // With one value, free-text fields use a trimmed, lowercased LIKE and
                        // every other style an exact match.
                        if (values.length == 1) {
                            String svValue = values[0];
                            if (fieldStyle == PropertyField.FieldStyles.FREETEXT) {
                                if (logger.isDebugEnabled()) {
                                    logger.debug(" Freetext valued property name:" + fieldName + " value:" + svValue);
                                }
                                Predicate p = ReceiverQueryHelper.buildFTAttribute(cb, rt, fieldName, svValue);
                                plist.add(p);
                            }
                            else {
                                if (logger.isDebugEnabled()) {
                                    logger.debug(" Single valued property name:" + fieldName + " value:" + svValue);
                                }
                                Predicate p = ReceiverQueryHelper.buildSVAttribute(cb, rt, fieldName, svValue);
                                plist.add(p);
                            }
                        }
                        else if (values.length >= 2){
                            // The values are copied into a new array of equal length before the
                            // call, and each one is logged at debug level.
                            String[] mvValue = new String[values.length];
                            if (logger.isDebugEnabled()) {
                                logger.debug(" Multi valued property name:" + fieldName + " values:");
                            }
                            int count = 0;
                            for (String v : values) {
                                mvValue[count++] = v;
                                if (logger.isDebugEnabled()) {
                                    logger.debug(" " + v);
                                }
                            }
                            Predicate p = ReceiverQueryHelper.buildMVAttribute(cb, rt, fieldName, mvValue);
                            plist.add(p);
                        }
                    }
                }
            }
        }
        return plist;
    }

}
