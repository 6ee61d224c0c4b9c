package com.elronor.persistence.audit;

import org.dom4j.Element;

/**
 * Defines the method to process audited transactions that have been committed against the data source. Implementations of this interface would 
 * do things like store the information to an XML file or submit to a service endpoint.
 * <p>
 * Implementations should record the following information per audited transaction:
 * <ul>
 * <li>transaction id</li>
 * <li>timestamp</li>
 * <li>user id</li>
 * </ul>
 * <p>
 * Audited instances have the following information and should be logged for each <code>AuditedObject</code> instance in the audited transaction:
 * <ul>
 * <li>id</li>
 * <li>type</li>
 * <li>version</li>
 * <li>action</li>
 * </ul>
 * <p>
 * If an audited instance has audit fields, each audit field should be individually logged per audited instance. Audit fields have the following 
 * information:
 * <ul>
 * <li>field name</li>
 * <li>original value</li>
 * <li>new value</li>
 * </ul>
 * <p>
 * If an audited instance has audit attributes, they should be recorded as a series of key-value pairs.
 */
public interface AuditedTransactionHandler 
{
	/**
	 * Initializes the transaction handler from its configuration element.
	 * 
	 * @param transactionHandlerElement the configuration element for the transaction handler.
	 */
  void init(Element transactionHandlerElement);
  
  /**
   * Processes an audited transaction that has been committed against the data source. Implementations could do things such as write the 
   * transaction object to a log file or submit the transaction to a service. 
   * 
   * @param transaction the audited transaction object, must not be <code>null</code>.
   */
  void handle(AuditedTransaction transaction);
}
