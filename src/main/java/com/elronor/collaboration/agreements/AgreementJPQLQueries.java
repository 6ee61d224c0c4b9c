/*
 * Looks up Agreement entities through named JPQL queries. The query is chosen by which document
 * fields are in use and by whether sender and receiver are null, and a parameter is bound only
 * when its value is not blank. The public getBestMatch methods pick the query name and pass it to
 * executeQuery or executeDocQuery. Those create the query from the current EntityManager, bind the
 * flag and field parameters, run it, log timings at debug level and log results at trace level.
 * When the standard is exactly "VDA", a second named query runs with sender and receiver swapped,
 * and its rows are merged into the first result by JpaId.
 */
package com.elronor.collaboration.agreements;

import com.elronor.persistence.util.PersistenceUtil;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Queries for Agreements using the following fields: Standard, Type, Sender Name, Receiver Name, Document Type and Document Version
 */
public class AgreementJPQLQueries {	


	/**
	 * Shared by all instances; timing output goes to debug level and per-agreement detail goes to
	 * trace level.
	 */
	private static Logger logger = Logger.getLogger(AgreementJPQLQueries.class);


	/**
	 * Binding for the non-document queries, with sender and receiver kept in their normal slots.
	 */
	private void substituteParameters(Query query, String standard, String agreementType, String sender, String receiver) {
		substituteParameters(query, standard, agreementType, sender, receiver, false);
	}
	

	/**
	 * Binds both flags unconditionally and binds each text field only when it is not blank. A
	 * blank standard, type, sender or receiver is never bound. When reverseSenderReceiver is true,
	 * the receiver value goes into senderName and the sender value into receiverName. Example:
	 * sender "A", receiver "B", reversed gives senderName="B" and receiverName="A".
	 */
	private void substituteParameters(Query query, String standard, String agreementType, String sender, String receiver, boolean reverseSenderReceiver) {
		
      query.setParameter("agreementEnabled", Boolean.valueOf(true));
      query.setParameter("complete", Boolean.valueOf(true));
	  if(StringUtils.isNotBlank(standard)) {                                 
		  query.setParameter("standard", standard);
	  }
	  if(StringUtils.isNotBlank(agreementType)) {  	  
		  query.setParameter("type", agreementType); 		  
	  }
	  // The swap lets the secondary VDA query look for the same pair of parties recorded the other
	  // way round.
	  if(reverseSenderReceiver) {
          if(StringUtils.isNotBlank(receiver)) {
        	  query.setParameter("senderName", receiver);
          }
          if(StringUtils.isNotBlank(sender)) {
        	  query.setParameter("receiverName", sender);
          }
      } else {		    
		  if(StringUtils.isNotBlank(sender)) {
			  query.setParameter("senderName", sender);
		  }
		  if(StringUtils.isNotBlank(receiver)) {
			  query.setParameter("receiverName", receiver);
		  }
      }		         
	}
	
	/**
	 * Binding for the document queries, with sender and receiver kept in their normal slots.
	 */
	private void substituteParameters(Query query, String standard, String agreementType, String sender, String receiver, String docVersion, String docType) {
		substituteParameters(query, standard, agreementType, sender, receiver, docVersion, docType, false);
	}
		
	/**
	 * Unlike the six-argument overload, this one binds no enabled or complete flags. Callers that
	 * need them call setDocEnabledAndComplete first. docVersion and docType follow the same
	 * not-blank rule as the other fields, so passing null for either leaves that parameter
	 * unbound.
	 */
	private void substituteParameters(Query query, String standard, String agreementType, String sender, String receiver, String docVersion, String docType, boolean reverseSenderReceiver) {		
		if(StringUtils.isNotBlank(standard)) {                                 
			query.setParameter("standard", standard);
		}
		if(StringUtils.isNotBlank(agreementType)) {  
			query.setParameter("type", agreementType);  
		}
		if(StringUtils.isNotBlank(docVersion)) { 
		  	query.setParameter("docVersion", docVersion);       
		}
		if(StringUtils.isNotBlank(docType)) {
		  	query.setParameter("docType", docType);            
		}
		
		if(reverseSenderReceiver) {
	         if(StringUtils.isNotBlank(receiver)) {
	        	 query.setParameter("senderName", receiver);
	         }
	         if(StringUtils.isNotBlank(sender)) {
	        	 query.setParameter("receiverName", sender);
	         }
	     } else {		    
			  if(StringUtils.isNotBlank(sender)) {
				  query.setParameter("senderName", sender);
			  }
			  if(StringUtils.isNotBlank(receiver)) {
				  query.setParameter("receiverName", receiver);
			  }
	     }	    			
	}	
	
	/**
	 * Sets the three boolean filters used by the document queries: agreementEnabled, complete and
	 * docAgreementEnabled, each bound to true.
	 */
	private void setDocEnabledAndComplete(Query query) {
		query.setParameter("agreementEnabled", Boolean.valueOf(true));
        query.setParameter("complete", Boolean.valueOf(true));
        query.setParameter("docAgreementEnabled", Boolean.valueOf(true));
        
	}
	
	/**
	 * Splits the run into three phases by subtracting consecutive timestamps. Example: start 1000,
	 * created 1003, bound 1004, executed 1050 logs 3, 1 and 46 milliseconds.
	 */
	private void logQueryTiming(long startTime, long executeCreateQueryTime, long executeSubstituteParameterTime, long executeJPQLQueryTime) {
		long createQueryTime = executeCreateQueryTime - startTime;
		long substituteParameterTime = executeSubstituteParameterTime - executeCreateQueryTime;
		long executeQueryTime = executeJPQLQueryTime - executeSubstituteParameterTime;
		logger.debug("QueryTiming:  createQuery: " + createQueryTime + "substituteParameterTime: " + substituteParameterTime + " executeQuery: " + executeQueryTime);
	}
	
	/**
	 * Only called when trace is enabled, because it walks every agreement and builds a log line
	 * for each.
	 */
	private void logAgreements(List<Agreement> agreements) {
		if(agreements.isEmpty()) {
			logger.trace(" No agreements returned ");
		} else {
		    logger.trace( " Returned " + agreements.size() + " agreements");
		    for(Agreement agreement : agreements) {
		    	logger.trace("agreement.name = " + agreement.getName() + ", sender = " + agreement.getSender() + ", senderId = " + agreement.getSenderRoutingId() + ", receiver = " +
	                  agreement.getReceiver() + ", receiverId = " + agreement.getReceiverRoutingId());	    	
		    }
		}
	}	
	
	/**
	 * Runs a document query with the flags and the non-blank fields bound, then merges in the
	 * swapped VDA results when the standard calls for it.
	 */
	private List<Agreement> executeDocQuery(EntityManager em, String queryName, String standard, String agreementType, String sender, String receiver, String docVersion, String docType) {
		long startTime = System.currentTimeMillis();
		TypedQuery<Agreement> query = em.createNamedQuery(queryName, Agreement.class);
	    long executeCreateQueryTime = System.currentTimeMillis();
		// The flags are bound before the field values because the seven-argument overload never
		// sets them, and every parameter must be bound before getResultList runs.
		setDocEnabledAndComplete(query);
	    substituteParameters(query, standard, agreementType, sender, receiver, docVersion, docType);
	    long executeSubstituteParameterTime = System.currentTimeMillis();
	    List<Agreement> agreements = query.getResultList();
	    
	    long executeJPQLQueryTime = System.currentTimeMillis();
	    
	    if(logger.isDebugEnabled()) {
	    	logQueryTiming(startTime, executeCreateQueryTime, executeSubstituteParameterTime, executeJPQLQueryTime);
	    }
	    
	    // The match is case-sensitive, and a null standard simply skips this step because equals
	    // is called on the literal. The true argument makes the secondary query bind the same
	    // three flags.
	    if("VDA".equals(standard)) {
	    	agreements = addSecondaryVdaAgreementsToResults(agreements,em, queryName, standard, agreementType, sender, receiver, docVersion, docType, true);
	    }
	    
	    // Trace logging covers the merged list, so it includes any VDA secondary rows.
	    if(logger.isTraceEnabled()) {
            logAgreements(agreements);	    
		}
	       
	    return agreements;
	}
	
	//Runs a debug query to show which agreements could have matched.
	//Does not set the enabled/complete parameters used by the regular query.
	private List<Agreement> executeDebugDocQuery(EntityManager em, String queryName, String standard, String agreementType, String sender, String receiver, String docVersion, String docType) {
		// Same timing steps as executeDocQuery, but with no setDocEnabledAndComplete call, so the
		// flag filters are left off.
		long startTime = System.currentTimeMillis();
	    TypedQuery<Agreement> query = em.createNamedQuery(queryName, Agreement.class);
	    long executeCreateQueryTime = System.currentTimeMillis();
	    substituteParameters(query, standard, agreementType, sender, receiver, docVersion, docType);
	    long executeSubstituteParameterTime = System.currentTimeMillis();
	    List<Agreement> agreements = query.getResultList();    
	    long executeJPQLQueryTime = System.currentTimeMillis();
	    if(logger.isDebugEnabled()) {
	    	logQueryTiming(startTime, executeCreateQueryTime, executeSubstituteParameterTime, executeJPQLQueryTime);
	    }	 
	    
	    //swapping sender and receiver for additional query
	    if("VDA".equals(standard)) {
	    	// Passing false keeps the secondary query free of the docAgreementEnabled flag as
	    	// well, matching the unflagged primary debug query.
	    	agreements = addSecondaryVdaAgreementsToResults(agreements,em, queryName, standard, agreementType, sender, receiver, docVersion, docType, false);
	    }
	    	    
	    return agreements;
	}
	
	
	/**
	 * Non-document path: the six-argument substituteParameters call binds agreementEnabled and
	 * complete itself.
	 */
	private List<Agreement> executeQuery(EntityManager em, String queryName, String standard, String agreementType, String sender, String receiver) {
		long startTime = System.currentTimeMillis();
	    TypedQuery<Agreement> query = em.createNamedQuery(queryName, Agreement.class);
	    long executeCreateQueryTime = System.currentTimeMillis();
	    substituteParameters(query, standard, agreementType, sender, receiver);
	    long executeSubstituteParameterTime = System.currentTimeMillis();
	    List<Agreement> agreements = query.getResultList();    
	    long executeJPQLQueryTime = System.currentTimeMillis();
	    if(logger.isDebugEnabled()) {
	    	logQueryTiming(startTime, executeCreateQueryTime, executeSubstituteParameterTime, executeJPQLQueryTime);
	    }
	    
	    if("VDA".equals(standard)) {
	    	// With docVersion and docType both null, the secondary query goes through the
	    	// six-argument overload, so it gets the enabled and complete flags too.
	    	agreements = addSecondaryVdaAgreementsToResults(agreements,em, queryName, standard, agreementType, sender, receiver, null, null, false);
	    }
	    
	    if(logger.isTraceEnabled()) {
            logAgreements(agreements);	    
		}
	    
	    return agreements;
	}
	
	/**
	 * Picks one of four named queries from the two null flags and returns its result, including
	 * VDA secondary rows. The sender and receiver strings are used only when their null flag is
	 * false.
	 */
	public List<Agreement> getBestMatchSimpleAgreement(String standard, String agreementType, String sender, String receiver, boolean senderIsNull, boolean receiverIsNull) {	
		
		if(logger.isTraceEnabled()) {
        	logger.trace(" standard = " + standard + " agreementType=" + agreementType + " sender= " + sender + " receiver=" + receiver );
		}
        
		EntityManager entityManager = PersistenceUtil.currentEntityManager();
		String queryName = "";
		// Example: senderIsNull true and receiverIsNull false selects
		// "Agreement.findAgreementSenderNull".
		if(senderIsNull && receiverIsNull) {
			queryName = "Agreement.findAgreementSenderReceiverNull";
		} else if (senderIsNull && !receiverIsNull) {
			queryName = "Agreement.findAgreementSenderNull";
		} else if (!senderIsNull && receiverIsNull) {
			queryName = "Agreement.findAgreementReceiverNull";
		} else {
			queryName = "Agreement.findAgreement";
		}		
		// A value is replaced by null when its null flag is set, so no senderName or receiverName
		// parameter is bound for the side that the chosen query treats as null.
		return executeQuery(entityManager, queryName, standard, agreementType, !senderIsNull ? sender : null, !receiverIsNull ? receiver : null);
	}
	
	
	
	
	/**
	 * Same lookup without the debug pass.
	 */
	public List<Agreement> getBestMatchSimpleDocAgreement(String standard, String agreementType, String docVersion, String docType, String sender, String receiver, boolean useDocVersion, boolean useDocType, boolean senderIsNull, boolean receiverIsNull ) {
		return getBestMatchSimpleDocAgreement(standard, agreementType, docVersion, docType, sender, receiver, useDocVersion, useDocType, senderIsNull, receiverIsNull, false);
	}
	
	/**
	 * 
	 * get best match for Doc Agreement.  Use this for both doc agreement and non-doc agreement case.
	 * 
	 * @param standard
	 * @param agreementType
	 * @param docVersion
	 * @param docType
	 * @param sender
	 * @param receiver
	 * @param useDocVersion
	 * @param useDocType
	 * @param senderIsNull
	 * @param receiverIsNull
	 * @param debug if true, and if no agreements were found with first query, run debug query to see
	 * 		which agreements could have been valid if all values in query set to "match any",
	 * 		results will be logged
	 * @return the matching agreements
	 */
	public List<Agreement> getBestMatchSimpleDocAgreement(String standard, String agreementType, String docVersion, String docType, String sender, String receiver, boolean useDocVersion, boolean useDocType, boolean senderIsNull, boolean receiverIsNull, boolean debug) {
		
		// When trace is enabled the inputs are logged at trace and the debug info line is skipped.
		// Otherwise, debug logs them at info, adding the two null flags.
		if(logger.isTraceEnabled()) {
        	logger.trace(" standard = " + standard + " agreementType=" + agreementType + " docVersion=" + docVersion + " docType=" + docType + " sender= " + sender + " receiver=" + receiver + " useDocVersion=" + useDocVersion + " useDocType=" + useDocType );
		} else if(debug) {	
	        logger.info(" standard = " + standard + " agreementType=" + agreementType + " docVersion=" + docVersion + " docType=" + docType + " sender= " + sender + " receiver=" + receiver + " useDocVersion=" + useDocVersion + " useDocType=" + useDocType + " senderIsNull=" + senderIsNull + " receiverIsNull=" + receiverIsNull);
		}	        
	    
		EntityManager entityManager = PersistenceUtil.currentEntityManager();
		// Stays null when neither useDocVersion nor useDocType is true, because no branch below
		// runs. That null is what gets returned.
		List<Agreement> agreements = null;
		String queryName = "";
		String debugQueryName = "";
		// Both document fields are in use: docVersion and docType are both passed through for
		// binding.
		if(useDocVersion && useDocType) {
		  if(senderIsNull && receiverIsNull) {
			  queryName = "Agreement.findAgreementDocAgreementSenderReceiverNull";
		  } else if (senderIsNull && !receiverIsNull) {
			  queryName = "Agreement.findAgreementDocAgreementSenderNull";
		  } else if (!senderIsNull && receiverIsNull) {
			  queryName = "Agreement.findAgreementDocAgreementReceiverNull";
		  } else {
			  queryName = "Agreement.findAgreementDocAgreement";
		  }
          // The sender and receiver are nulled in the same way as in getBestMatchSimpleAgreement,
          // so the bound parameters fit the chosen null variant.
          agreements = executeDocQuery(entityManager, queryName, standard, agreementType, !senderIsNull ? sender : null, !receiverIsNull ? receiver : null, docVersion, docType);
		  
          //only run debug query if already tried exact match query, and we did not find a match
		  if(debug && (agreements == null || agreements.size() == 0)) {
              // Each exact query name maps to its findAll counterpart with the same null variant.
              // Example: "Agreement.findAgreementDocAgreementSenderNull" maps to
              // "Agreement.findAllAgreementDocAgreementSenderNull".
              if("Agreement.findAgreementDocAgreement".equals(queryName)) {
                  debugQueryName = "Agreement.findAllAgreementDocAgreement";
              } else if("Agreement.findAgreementDocAgreementReceiverNull".equals(queryName)) {
                 debugQueryName = "Agreement.findAllAgreementDocAgreementReceiverNull";
              } else if("Agreement.findAgreementDocAgreementSenderNull".equals(queryName)) {
                 debugQueryName = "Agreement.findAllAgreementDocAgreementSenderNull";
              } else if("Agreement.findAgreementDocAgreementSenderReceiverNull".equals(queryName)) {
                  debugQueryName = "Agreement.findAllAgreementDocAgreementSenderReceiverNull";
              }	
		      logger.info("Agreement query did not find any matching agreements.  Running debug query ");
              // Uses the same argument values as the primary query, so only the query and the
              // missing flag bindings differ.
              List<Agreement> debugAgreements = executeDebugDocQuery(entityManager, debugQueryName, standard, agreementType, !senderIsNull ? sender : null, !receiverIsNull ? receiver : null, docVersion, docType);
		      if(debugAgreements.size() == 0) {
		    	  logger.info("Agreement debug query did not find any matching agreements.");
		      } else {
		    	  logger.info("Agreement debug query returned " + debugAgreements.size() + " agreements");
		      }
		      for (Agreement ag : debugAgreements) {
		    	  logger.info("Agreement found:" + ag.toString());
		      }		  
          }                    
		} else if (useDocType && !useDocVersion) {
		  // Same four-way sender and receiver choice as the first branch, using the NoVersion
		  // query names.
		  if(senderIsNull && receiverIsNull) {
			  queryName = "Agreement.findAgreementDocAgreementNoVersionSenderReceiverNull";
		  } else if (senderIsNull && !receiverIsNull) {
			  queryName = "Agreement.findAgreementDocAgreementNoVersionSenderNull";
		  } else if (!senderIsNull && receiverIsNull) {
			  queryName = "Agreement.findAgreementDocAgreementNoVersionReceiverNull";
		  } else {
			  queryName = "Agreement.findAgreementDocAgreementNoVersion";
		  }
		  // docVersion is passed as null so it is never bound. For VDA, the secondary query
		  // likewise binds only docType.
		  agreements = executeDocQuery(entityManager, queryName, standard, agreementType, !senderIsNull ? sender : null, !receiverIsNull ? receiver : null, null, docType);
		  // Same debug fallback as the first branch, mapped to the NoVersion findAll names.
		  if(debug && (agreements == null || agreements.size() == 0)) {
              if("Agreement.findAgreementDocAgreementNoVersion".equals(queryName)) {
                  debugQueryName = "Agreement.findAllAgreementDocAgreementNoVersion";
              } else if("Agreement.findAgreementDocAgreementNoVersionReceiverNull".equals(queryName)) {
                 debugQueryName = "Agreement.findAllAgreementDocAgreementNoVersionReceiverNull";
              } else if("Agreement.findAgreementDocAgreementNoVersionSenderNull".equals(queryName)) {
                 debugQueryName = "Agreement.findAllAgreementDocAgreementNoVersionSenderNull";
              } else if("Agreement.findAgreementDocAgreementNoVersionSenderReceiverNull".equals(queryName)) {
                  debugQueryName = "Agreement.findAllAgreementDocAgreementNoVersionSenderReceiverNull";
              }	              
		      logger.info("Agreement query did not find any matching agreements.  Running debug query ");
              List<Agreement> debugAgreements = executeDebugDocQuery(entityManager, debugQueryName, standard, agreementType, !senderIsNull ? sender : null, !receiverIsNull ? receiver : null, null, docType);
		      if(debugAgreements.size() == 0) {
		    	  logger.info("Agreement debug query did not find any matching agreements.");
		      } else {
		    	  logger.info("Agreement debug query returned " + debugAgreements.size() + " agreements");
		      }
		      for (Agreement ag : debugAgreements) {
		    	  logger.info("Agreement found:" + ag.toString());
		      }		  
		  }
		} else if(!useDocType && useDocVersion) {
		   if(senderIsNull && receiverIsNull) {		          
			  queryName = "Agreement.findAgreementDocAgreementNoTypeSenderReceiverNull";
		   } else if (senderIsNull && !receiverIsNull) {
			  queryName = "Agreement.findAgreementDocAgreementNoTypeSenderNull";
		   } else if (!senderIsNull && receiverIsNull) {
			  queryName = "Agreement.findAgreementDocAgreementNoTypeReceiverNull";
		   } else {
			  queryName = "Agreement.findAgreementDocAgreementNoType";
		   }    
		 // The NoType queries get docVersion while docType stays unbound.
		 agreements = executeDocQuery(entityManager, queryName, standard, agreementType, !senderIsNull ? sender : null, !receiverIsNull ? receiver : null, docVersion, null);
	     // Same debug fallback again, mapped to the NoType findAll names.
	     if(debug && (agreements == null || agreements.size() == 0)) {
              if("Agreement.findAgreementDocAgreementNoType".equals(queryName)) {
                  debugQueryName = "Agreement.findAllAgreementDocAgreementNoType";
              } else if("Agreement.findAgreementDocAgreementNoTypeReceiverNull".equals(queryName)) {
                 debugQueryName = "Agreement.findAllAgreementDocAgreementNoTypeReceiverNull";
              } else if("Agreement.findAgreementDocAgreementNoTypeSenderNull".equals(queryName)) {
                 debugQueryName = "Agreement.findAllAgreementDocAgreementNoTypeSenderNull";
              } else if("Agreement.findAgreementDocAgreementNoTypeSenderReceiverNull".equals(queryName)) {
                  debugQueryName = "Agreement.findAllAgreementDocAgreementNoTypeSenderReceiverNull";
              }	              
	             logger.info("Agreement query did not find any matching agreements.  Running debug query ");
	              List<Agreement> debugAgreements = executeDebugDocQuery(entityManager, debugQueryName, standard, agreementType, !senderIsNull ? sender : null, !receiverIsNull ? receiver : null, docVersion, null);
	    		      if(debugAgreements.size() == 0) {
	    		    	  logger.info("Agreement debug query did not find any matching agreements.");
	    		      } else {
	    		    	  logger.info("Agreement debug query returned " + debugAgreements.size() + " agreements");
	    		      }
	    		      for (Agreement ag : debugAgreements) {
	    		    	  logger.info("Agreement found:" + ag.toString());
	    		      }		  
	    		  }
		}
		// Returns the primary result list; any debug rows found above were only written to the
		// log.
		return agreements;
	}

	
		
	/**
	 * Adds additional agreements to the results returned by the primary vda query.
	 * basically, since sender or receiver can be wildcarded, we need to switch them and requery to get any agreements missed
	 * by the sender or receiver being wildcarded
	 * e.g. if sender is wildcarded, search by selecting agreements where sender is wildcarded and where receiver is wildcarded
	 * and compare sender fields from first one to receiver fields from second one (and vice versa)
	 * 
	 * @param primaryResults
	 * @param queryName
	 * @param standard
	 * @param agreementType
	 * @param sender
	 * @param receiver
	 * @return the primary results plus any distinct secondary results
	 */
	private List<Agreement> addSecondaryVdaAgreementsToResults(List<Agreement> primaryResults, EntityManager em, String queryName, String standard, String agreementType, String sender, String receiver, String docVersion, String docType, boolean addDocEnabledAndCompleteParams) {
				
        // A null name means the primary query has no swapped counterpart. Every SenderReceiverNull
        // variant falls into this case.
        String secondaryVdaQueryName = getSecondaryVdaQueryName(queryName);
		
        // Without a counterpart, the primary list itself is returned unchanged, not a copy.
        if(secondaryVdaQueryName == null) {
		  	return primaryResults;
		}
		  	  
		long secondaryStartTime = System.currentTimeMillis();
		TypedQuery<Agreement> secondaryQuery = em.createNamedQuery(secondaryVdaQueryName, Agreement.class);
		long secondaryCreateQueryTime = System.currentTimeMillis();
		// Only the executeDocQuery path asks for this, so debug and non-document secondary queries
		// never get docAgreementEnabled bound.
		if(addDocEnabledAndCompleteParams) {
		    setDocEnabledAndComplete(secondaryQuery);
		}
		
		// Doc parameters are bound when docVersion or docType is non-null. Otherwise
		// the six-argument overload runs, which binds agreementEnabled and complete itself and
		// never binds docVersion or docType.
		if(docVersion != null || docType != null) {
		   // Passing true swaps the slots. Example: primary
		   // "Agreement.findAgreementDocAgreementSenderNull" with sender null and receiver "B"
		   // runs "Agreement.findAgreementDocAgreementReceiverNull" with senderName="B" and
		   // receiverName left unbound.
		   substituteParameters(secondaryQuery, standard, agreementType, sender, receiver, docVersion, docType, true);
		} else {
		   substituteParameters(secondaryQuery, standard, agreementType, sender, receiver, true);
		}
		    
		long secondaryExecuteSubstituteParameterTime = System.currentTimeMillis();
		
	    List<Agreement> secondaryAgreements = secondaryQuery.getResultList();    
	    long secondaryExecuteJPQLQueryTime = System.currentTimeMillis();
	    
	    // A new list is built so the primary list is not modified. Primary rows keep their order
	    // and come first.
	    List<Agreement> results = new ArrayList<Agreement>();
	    results.addAll(primaryResults);
	    
	    //add distinct results to primary results so don't get duplicate agreements
	    for(Agreement secondaryAgreement : secondaryAgreements) {
	    	// Checks against the growing results list, so a row repeated within the secondary
	    	// result is also added only once. The cost is primary size times secondary size
	    	// comparisons in the worst case.
	    	boolean addAgreement = true;
	    	for (Agreement agreement : results) {
	    		// Rows are treated as the same agreement when getJpaId() compares equal here. A
	    		// matching secondary row is dropped in favour of the one already in the list.
	    		if(agreement.getJpaId() == secondaryAgreement.getJpaId()) {
	    			addAgreement = false;
	    			break;
	    		}
	    	}
	    	if(addAgreement) {
	    	   results.add(secondaryAgreement);
	    	}
	    }
	    	    	    
	    // Timing covers only the secondary query's create, bind and execute phases, not the merge
	    // loop.
	    if(logger.isDebugEnabled()) {
	    	logQueryTiming(secondaryStartTime, secondaryCreateQueryTime, secondaryExecuteSubstituteParameterTime, secondaryExecuteJPQLQueryTime);
	    }    
	    
	    if(logger.isTraceEnabled()) {
            logAgreements(results);	    
		}
	    	    
	    return results;		
	}
	
	/**
	 * returns name of named query to use to run against agreements database
	 * in second pass done to test swapping vda sender/receiver values
	 * e.g. if vda sender is not wildcarded, second pass must check for agreements with vda sender = null
	 * 
	 * @param primaryVdaQueryName
	 * @return the name of the secondary query
	 */
	private String getSecondaryVdaQueryName(String primaryVdaQueryName) {

        // Stays null for any name not listed, including all SenderReceiverNull variants, which
        // makes the caller skip the secondary pass.
        String result = null;
		
		// SenderNull and ReceiverNull names map to each other, so the swapped binding lands on the
		// side that the other query still filters on.
		if("Agreement.findAgreementDocAgreementSenderNull".equals(primaryVdaQueryName)) {
			result = "Agreement.findAgreementDocAgreementReceiverNull";
		} else if("Agreement.findAgreementDocAgreementReceiverNull".equals(primaryVdaQueryName)) {
			result = "Agreement.findAgreementDocAgreementSenderNull";
		} else if("Agreement.findAgreementDocAgreement".equals(primaryVdaQueryName)) {
			// The full-match name maps to itself. The secondary run differs only in that sender
			// and receiver are swapped when the parameters are bound.
			result = "Agreement.findAgreementDocAgreement";
		} else if("Agreement.findAllAgreementDocAgreementReceiverNull".equals(primaryVdaQueryName)) {
			// The findAll debug names pair up the same way, so the debug pass also gets a swapped
			// VDA lookup.
			result = "Agreement.findAllAgreementDocAgreementSenderNull";
		} else if("Agreement.findAllAgreementDocAgreementSenderNull".equals(primaryVdaQueryName)) {
			result = "Agreement.findAllAgreementDocAgreementReceiverNull";
	    } else if("Agreement.findAllAgreementDocAgreement".equals(primaryVdaQueryName)) {
			result = "Agreement.findAllAgreementDocAgreement";
		} else if("Agreement.findAgreementDocAgreementNoVersionReceiverNull".equals(primaryVdaQueryName)) {
			result = "Agreement.findAgreementDocAgreementNoVersionSenderNull";
		} else if("Agreement.findAgreementDocAgreementNoVersionSenderNull".equals(primaryVdaQueryName)) {
			result = "Agreement.findAgreementDocAgreementNoVersionReceiverNull";
		} else if("Agreement.findAgreementDocAgreementNoVersion".equals(primaryVdaQueryName)) {
			result = "Agreement.findAgreementDocAgreementNoVersion";
		} else if("Agreement.findAllAgreementDocAgreementNoVersionReceiverNull".equals(primaryVdaQueryName)) {
			result = "Agreement.findAllAgreementDocAgreementNoVersionSenderNull";
		} else if("Agreement.findAllAgreementDocAgreementNoVersionSenderNull".equals(primaryVdaQueryName)) {
			result = "Agreement.findAllAgreementDocAgreementNoVersionReceiverNull";
	    } else if("Agreement.findAllAgreementDocAgreementNoVersion".equals(primaryVdaQueryName)) {
			result = "Agreement.findAllAgreementDocAgreementNoVersion";
		} else if("Agreement.findAgreementDocAgreementNoTypeReceiverNull".equals(primaryVdaQueryName)) {
			result = "Agreement.findAgreementDocAgreementNoTypeSenderNull";
		} else if("Agreement.findAgreementDocAgreementNoTypeSenderNull".equals(primaryVdaQueryName)) {
			result = "Agreement.findAgreementDocAgreementNoTypeReceiverNull";
		} else if("Agreement.findAgreementDocAgreementNoType".equals(primaryVdaQueryName)) {
			result = "Agreement.findAgreementDocAgreementNoType";
		} else if("Agreement.findAllAgreementDocAgreementNoTypeReceiverNull".equals(primaryVdaQueryName)) {
			result = "Agreement.findAllAgreementDocAgreementNoTypeSenderNull";
		} else if("Agreement.findAllAgreementDocAgreementNoTypeSenderNull".equals(primaryVdaQueryName)) {
			result = "Agreement.findAllAgreementDocAgreementNoTypeReceiverNull";
	    } else if("Agreement.findAllAgreementDocAgreementNoType".equals(primaryVdaQueryName)) {
			result = "Agreement.findAllAgreementDocAgreementNoType";
		} else if("Agreement.findAgreementReceiverNull".equals(primaryVdaQueryName)) {
			result = "Agreement.findAgreementSenderNull";
		} else if("Agreement.findAgreementSenderNull".equals(primaryVdaQueryName)) {
			result = "Agreement.findAgreementReceiverNull";
		} else if("Agreement.findAgreement".equals(primaryVdaQueryName)) {
			result = "Agreement.findAgreement";
		}
        // Callers compare this against null before creating a query, so an unmapped name never
        // reaches createNamedQuery.
        return 	result;
    }
	
}
