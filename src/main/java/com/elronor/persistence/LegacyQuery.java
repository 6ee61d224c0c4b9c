package com.elronor.persistence;

import java.util.List;

/**
 * Query over a single entity type T. Filter expressions are appended in call order and joined by
 * AND unless appendOr and the block methods are used. The append methods return a LegacyQuery<T>,
 * so calls can be chained. Range arguments use an exclusive end index: execute(0, 10) and
 * executeRangedQuery(0, 10) cover results 0 through 9. PagedView calls close() right after
 * executePagedQuery, and RangedView calls it after executeRangedQuery when autoclose is set. Both
 * views then drop their reference, so a query is not reused after close there. RangedView also
 * relies on executeCountQuery returning a non-null Long, since it calls intValue() on the result.
 */
public interface LegacyQuery<T>
{

	/**
	 * Gets the type of object that this query will be performed against.
	 * 
	 * @return the type of object that the query will be performed against
	 */
	public Class<T> getType();

	/**
	 * Gets whether this query will be flushed prior to querying.
	 * 
	 * @return whether this query will be flushed prior to querying
	 */
	public boolean getFlushBeforeQueries();

	/**
	 * Specifies whether this query should be flushed prior to querying.
	 * Flushing can be an expensive operation but may be neccessary if the
	 * result set should include objects that have not yet been persisted.
	 * 
	 * @param flushBeforeQueries
	 */
	public void setFlushBeforeQueries(boolean flushBeforeQueries);

	/**
	 * Gets whether changes made to objects within this transaction will be
	 * 'ignored' when executing this query. If ignoreChanges is true this query
	 * will show an object modified within this transaction in its original
	 * pre-modification state. If ignoreChanges is false this query will show
	 * the object in its modified state.
	 * 
	 * @return whether changes made to objects within this transactions will be
	 *         ignored when executing this query.
	 */
	public boolean getIgnoreChanges();

	/**
	 * Sets whether changes made to objects within this transaction will be
	 * 'ignored' when executing this query. If ignoreChanges is true this query
	 * will show an object modified within this transaction in its original
	 * pre-modification state. If ignoreChanges is false this query will show
	 * the object in its modified state.
	 * 
	 * @param ignoreChanges true or false
	 */
	public void setIgnoreChangess(boolean ignoreChanges);

	public T findFirst();

	public T findOnly();

	/**
	 * Executes the query and returns a List.
	 * 
	 * @return List List of matching objects.
	 */
	public List<T> execute();

	/**
	 * Executes the query and returns a List.
	 * 
	 * @param pinToCache Tells whether to pin the queries results to the cache or not.
	 * @return List List of matching objects.
	 */
	public List<T> execute(boolean pinToCache);

	/**
	 * Executes the query and returns a List.
	 *
	 * @param maxResults Maximum number of results to limit the query to.
	 * @return List List of matching objects.
	 */
	public List<T> execute(int maxResults);

	/**
	 * Executes the query and returns a List.
	 *
	 * @param startIndex Index of the first result to return.
	 * @param endIndex Index 1 past the last result to return.
	 * @return List List of matching objects.
	 */
	public List<T> execute(int startIndex, int endIndex);

	/**
	 * Executes this query for paged viewing.
	 * 
	 * @param pageSize
	 *            The number of results per page
	 * @return List the query results
	 */
	public List<T> executePagedQuery(int pageSize);

	/**
	 * This method executes a ranged query and returns the results between
	 * the given indexes.
	 * 
	 * @param startIndex
	 *            The starting index to return
	 * @param endIndex
	 *            The ending index to return (not inclusive)
	 * 
	 * @return List
	 */
	public List<T> executeRangedQuery(long startIndex, long endIndex);
	
	
	/**
	 * This method executes a ranged SQL query and returns the results between
	 * the given indexes.
	 * 
	 * @param sqlQuery The SQL query to be executed
	 * @param sqlQueryClasses List of classes represented in the SQL query
	 * @param startIndex The starting index to return
	 * @param endIndex The ending index to return (not inclusive)
	 * 
	 * @return List
	 */
	public List<T> executeRangedSQLQuery(String sqlQuery, Object[] sqlQueryClasses,
											long startIndex, long endIndex);
	
	
	/**
	 * This method executes a count query, returning number of records for this query.
	 */
	public Long executeCountQuery();

	/**
	 * This method executes a count query, returning number of records for this query.
	 * 
	 * @param sqlQuery The query to be executed
	 */
	public Long executeCountSQLQuery(String sqlQuery, Object[] queryClasses);

	/**
	 * Close this Query and release any resources held by the implementation.
	 */
	public void close();

	/**
	 * Appends equal expression (==) to the current filter. All filter
	 * expressions are AND'd together.
	 * 
	 * @param str
	 *            is the property name.
	 * @param obj
	 *            is the object to compare to
	 */
	public LegacyQuery<T> appendEQ(String str, Object obj);

	/**
	 * Appends equal expression (==) to the current filter. All filter
	 * expressions are AND'd together.
	 * 
	 * @param str
	 *            is the property name.
	 * @param obj
	 *            is the object to compare to
	 * @param ignoreCase
	 *            is true only if a property of the object's class can be
	 *            converted to a String
	 */
	public LegacyQuery<T> appendEQ(String str, Object obj, boolean ignoreCase);
	
	public LegacyQuery<T> appendUpperEQ(String str, Object obj);

	public LegacyQuery<T> appendLowerEQ(String str, Object obj);

	public LegacyQuery<T> appendLowerEQ(String str, Object obj, boolean ignoreCase);

	
	/**
	 * Appends not equal expression (!=) to the current filter. All filter
	 * expressions are AND'd together.
	 * 
	 * @param str
	 *            is the property name.
	 * @param obj
	 *            is the object to compare to.
	 */
	public LegacyQuery<T> appendNE(String str, Object obj);

	/**
	 * Appends greater-than expression (>) to the current filter. All filter
	 * expressions are AND'd together.
	 * 
	 * @param str
	 *            is the property name.
	 * @param obj
	 *            is the object to compare to.
	 */
	public LegacyQuery<T> appendGT(String str, Object obj);

	/**
	 * Appends greater-than or equal expression (>=) to the current filter. All
	 * filter expressions are AND'd together.
	 * 
	 * @param str
	 *            is the property name.
	 * @param obj
	 *            is the object to compare to.
	 */
	public LegacyQuery<T> appendGE(String str, Object obj);

	/**
	 * Appends less-than expression (<) to the current filter. All filter
	 * expressions are AND'd together.
	 * 
	 * @param str
	 *            is the property name.
	 * @param obj
	 *            is the object to compare to.
	 */
	public LegacyQuery<T> appendLT(String str, Object obj);

	/**
	 * Appends less-than or equal expression (<=) to the current filter. All
	 * filter expressions are AND'd together.
	 * 
	 * @param str
	 *            is the property name.
	 * @param obj
	 *            is the object to compare to.
	 */
	public LegacyQuery<T> appendLE(String str, Object obj);

	/**
	 * Appends is null expression to the current filter. All filter expressions
	 * are AND'd together.
	 * 
	 * @param str
	 *            is the property name.
	 */
	public LegacyQuery<T> appendIsNull(String str);

	/**
	 * Appends is not null expression to the current filter. All filter
	 * expressions are AND'd together.
	 * 
	 * @param str
	 *            is the property name.
	 */
	public LegacyQuery<T> appendIsNotNull(String str);

	/**
	 * Appends a NOT filter expression to the current filter. All filter
	 * expressions are AND'd together.
	 */
	public LegacyQuery<T> appendNot();

	/**
	 * Appends a startsWith filter expression comparison to the current filter.
	 * All filter expressions are AND'd together.
	 * 
	 * @param prop
	 *            is the property name.
	 * @param obj
	 *            is the String to look for.
	 */
	public LegacyQuery<T> appendStartsWith(String prop, Object obj);

	/**
	 * Appends a endsWith filter expression comparison to the current filter.
	 * All filter expressions are AND'd together.
	 * 
	 * @param prop
	 *            is the property name.
	 * @param str
	 *            is the String to look for.
	 */
	public LegacyQuery<T> appendEndsWith(String prop, Object str);

	/**
	 * Appends a contains filter expression comparison to the current filter.
	 * All filter expressions are AND'd together.
	 * 
	 * @param prop
	 *            is the property name.
	 * @param obj
	 *            is the String to look for.
	 */
	public LegacyQuery<T> appendContains(String prop, Object obj);

	/**
	 * Appends a "collection contains" filter expression comparison to the
	 * current filter. All filter expressions are AND'd together.
	 * 
	 * @param prop
	 *            is the property name.
	 * @param obj
	 *            is the object to look for.
	 */
	public LegacyQuery<T> appendCollectionContains(String prop, Object obj);

	/**
	 * Appends a "collection contains" expression to the current filter. All
	 * filter expressions are AND'd together.
	 * 
	 * @param prop
	 *            is the property name.
	 * @param collectionClass
	 *            is the element's class of the collection being checked for
	 *            containment.
	 * @param collectionVariableName
	 *            is the variable name for the collection
	 */
	public LegacyQuery<T> appendCollectionContainsVariable(String prop,
			Class collectionClass, String collectionVariableName);

	/**
	 * Appends a "collection contains" expression, using a left outer join, to
	 * the current filter. All filter expressions are AND'd together.
	 * 
	 * @param prop
	 *            is the property name.
	 * @param collectionClass
	 *            is the element's class of the collection being checked for
	 *            containment.
	 * @param collectionVariableName
	 *            is the variable name for the collection
	 */
	public LegacyQuery<T> appendCollectionContainsVariableUsingLeftOuterJoin(
			String prop, Class collectionClass, String collectionVariableName);

	/**
	 * Appends a "collection contains" expression, using a right outer join, to
	 * the current filter. All filter expressions are AND'd together.
	 * 
	 * @param prop
	 *            is the property name.
	 * @param collectionClass
	 *            is the element's class of the collection being checked for
	 *            containment.
	 * @param collectionVariableName
	 *            is the variable name for the collection
	 */
	public LegacyQuery<T> appendCollectionContainsVariableUsingRightOuterJoin(
			String prop, Class collectionClass, String collectionVariableName);

	/**
	 * Appends a "map contains key" expression to the current filter. All
	 * filter expressions are AND'd together.
	 * 
	 * @param prop
	 *            is the property name.
	 * @param obj
	 *            is the key to look for.
	 */
	public LegacyQuery<T> appendMapContainsKey(String prop, Object obj);

	/**
	 * Appends a "map contains value" expression to the current filter. All
	 * filter expressions are AND'd together.
	 * 
	 * @param prop
	 *            is the property name.
	 * @param obj
	 *            is the value to look for.
	 */
	public LegacyQuery<T> appendMapContainsValue(String prop, Object obj);

	/**
	 * Appends an AND (&&) expression to the current filter.
	 */
	public LegacyQuery<T> appendAnd();

	/**
	 * Appends an OR (||) expression to the current filter.
	 */
	public LegacyQuery<T> appendOr();

	/**
	 * Appends a '(' expression to the current filter.
	 */
	public LegacyQuery<T> appendBeginBlock();

	/**
	 * Appends a ')' expression to the current filter.
	 */
	public LegacyQuery<T> appendEndBlock();

	/**
	 * @return true if this query filter is empty.
	 */
	public boolean isFilterEmpty();

	/**
	 * Defines a grouping to the current query.
	 * 
	 * @param str
	 *            is the property name that defines the grouping
	 */
	public void appendGroupBy(String str);

	/**
	 * Indicates that this query should be ordered by the named property in an
	 * ascending manner, without trimming null values before sorting.
	 * 
	 * @param str
	 *            The name of the property to order by.
	 */
	public void appendAscendingOrderWithoutTrimingNulls(String str);

	/**
	 * Indicates that this query should be ordered by the named property in a
	 * descending manner, without trimming null values before sorting.
	 * 
	 * @param str
	 *            The name of the property to order by.
	 */
	public void appendDescendingOrderWithoutTrimingNulls(String str);

	/**
	 * Indicates that this query should be ordered by the property named in
	 * propertyName in an ascending manner.
	 * 
	 * @param str
	 *            The name of the property to order by.
	 */
	public void appendAscendingOrder(String str);

	/**
	 * Indicates that this query should be ordered by the property named in
	 * propertyName in a descending manner.
	 * 
	 * @param str
	 *            The name of the property to order by.
	 */
	public void appendDescendingOrder(String str);

/**
	 * Indicates that the query should be ordered in an ascending manner by the
	 * values in a Map property.
	 * 
	 * @param str
	 *            The name of the map property to order by.
	 */
	public void appendAscendingOrderByMapValue(String str);

	/**
	 * Indicates that the query should be ordered in a descending manner by the
	 * values in a Map property.
	 * 
	 * @param str
	 *            The name of the map property to order by.
	 */
	public void appendDescendingOrderByMapValue(String str);

	/**
	 * @param pinObjectsToCache true or false
	 */
	public void setPinToCache(boolean pinObjectsToCache);

	/**
	 * @return true if the objects to be returned are to be pinned to the DSM
	 *         cache, false otherwise
	 */
	public boolean getPinToCache();

}
