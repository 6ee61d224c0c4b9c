/*
 * Translates the filter, grouping and ordering held by the inherited FilterQuery into JPQL text
 * and runs it through the OpenJPA entity manager as list, ranged, paged, count or single-column
 * queries. Every JPQL build calls buildJoins first, which records join aliases in joinAliases.
 * formatAttribute and the filter, grouping and ordering builders then read those aliases to decide
 * whether a path gets the root alias e0. Literal values never enter the text: buildFilterString
 * emits :p0, :p1 placeholders and buildParamMap recomputes the values with the same numbering. The
 * last built query is kept in jpaQuery so close() can release it.
 */
package com.elronor.persistence.providers.jpa;

import com.dalrolia.util.StringUtil;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.query.Expression;
import com.elronor.persistence.query.FilterConstant;
import com.elronor.persistence.query.FilterQuery;
import com.elronor.persistence.query.NullComparison;
import com.elronor.persistence.query.Ordering;
import com.elronor.persistence.query.Variable;
import com.elronor.persistence.util.DBInfo;
import com.elronor.util.GUIDGenerator;
import com.elronor.util.TuningParameters;
import com.fortify.annotations.FortifySQLValidate;
import com.fortify.annotations.FortifyValidate;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.FlushModeType;

import org.apache.log4j.Logger;
import org.apache.openjpa.persistence.OpenJPAEntityManager;
import org.apache.openjpa.persistence.OpenJPAQuery;
import org.apache.openjpa.persistence.jdbc.FetchDirection;
import org.apache.openjpa.persistence.jdbc.JDBCFetchPlan;
import org.apache.openjpa.persistence.jdbc.LRSSizeAlgorithm;
import org.apache.openjpa.persistence.jdbc.ResultSetType;
import org.apache.openjpa.util.OpenJPAException;

/**
 * This class takes a FilterQuery object and converts it to JPA filter string.
 */
public class JpaQuery<T>
    extends FilterQuery<T> {

  /**
   * The common logger used to debug information and errors
   */
  protected static final Logger logger = Logger.getLogger(JpaQuery.class);

  /**
   * Operands whose expressions add a JOIN to the FROM clause in buildJoins. COLLECTION_CONTAINS is
   * absent because it renders as MEMBER OF and needs no join.
   */
  private static final HashSet<FilterConstant> joinConstants;
  /**
   * Comparison templates appended after the attribute, with {0} receiving the placeholder, e.g.
   * 'e0.age >= :p2'.
   */
  private static final HashMap<FilterConstant, String> expressionMap;
  private static final HashMap<FilterConstant, String> nullComparisonMap;
  /**
   * Method templates where {0} is the parameter placeholder and {1} the attribute. The three LIKE
   * forms are identical because buildParamMap adds the percent signs to the value instead.
   */
  private static final HashMap<FilterConstant, String> methodMap;
  /**
   * Conjunctors are emitted padded with spaces in buildFilterString, while parentheses from
   * parenMap are appended bare.
   */
  private static final HashMap<FilterConstant, String> conjunctorMap;
  private static final HashMap<FilterConstant, String> parenMap;

  /**
   * Alias of the queried entity in every generated FROM clause. Attributes not rooted at a join
   * alias are prefixed with it.
   */
  private static final String PRIMARY_ENTITY_ALIAS = "e0";
  /**
   * Prefix of the LEFT JOIN aliases built for DONT_TRIM_NULL_VALUES orderings, suffixed with the
   * ordering's index, e.g. ordering1.
   */
  private static final String ORDERING_ALIAS = "ordering";

  /* reduced JPA identifier: '.' separated words of [\w]+ */
  private static final Pattern jpaIdPattern = Pattern.compile("(\\w+\\.?)*\\w+");
  private static final String JPA_VALIDATION_MODE_REJECT = "reject";
  private static final String JPA_VALIDATION_MODE_DISABLED = "disabled";
  private static final String JPA_VALIDATION_MODE_LOG_DEBUG = "logDebug";
  private static final String JPA_VALIDATION_MODE_LOG_WARN = "logWarn";
  /**
   * Read once when the class loads, defaulting to reject. Nothing here reassigns it afterwards.
   */
  private static String jpdIdValidationMode = TuningParameters.getInstance().
          getString("jpa.provider.id.validation.mode", JPA_VALIDATION_MODE_REJECT);
  private OpenJPAEntityManager manager;
  /**
   * Most recently built query, replaced by each build and released by close().
   */
  private transient OpenJPAQuery jpaQuery;
  /**
   * Aliases recorded by the last buildJoins call. formatAttribute reads them, so they must be
   * filled before filter, grouping and ordering text is built.
   */
  private HashSet<String> joinAliases = new HashSet<String>();
  /**
   * Applied to each built query. The boolean accessors map true to AUTO and false to COMMIT.
   */
  private FlushModeType flushModeType;
  private boolean ignoreChanges;
  /**
   * Forces DISTINCT in SELECT and COUNT even when no JOIN is generated. It is set by
   * appendCollectionContains and carried over by the copy constructor.
   */
  private boolean useDistinct = false;

  protected String guid;

  static {
    joinConstants = new HashSet<FilterConstant>();
    joinConstants.add(FilterConstant.COLLECTION_CONTAINS_VARIABLE);
    joinConstants.add(FilterConstant.MAP_CONTAINS_KEY);
    joinConstants.add(FilterConstant.MAP_CONTAINS_VALUE);

    expressionMap = new HashMap<FilterConstant, String>();
    expressionMap.put(FilterConstant.OPERAND_EQUAL, "= {0}");
    expressionMap.put(FilterConstant.OPERAND_NOT_EQUAL, "<> {0}");
    expressionMap.put(FilterConstant.OPERAND_GT, "> {0}");
    expressionMap.put(FilterConstant.OPERAND_GE, ">= {0}");
    expressionMap.put(FilterConstant.OPERAND_LT, "< {0}");
    expressionMap.put(FilterConstant.OPERAND_LE, "<= {0}");

    nullComparisonMap = new HashMap<FilterConstant, String>();
    nullComparisonMap.put(FilterConstant.OPERAND_IS_NULL, "IS NULL");
    nullComparisonMap.put(FilterConstant.OPERAND_IS_NOT_NULL, "IS NOT NULL");

    methodMap = new HashMap<FilterConstant, String>();
    methodMap.put(FilterConstant.STARTS_WITH, " LIKE {0}");
    methodMap.put(FilterConstant.ENDS_WITH, " LIKE {0}");
    methodMap.put(FilterConstant.CONTAINS, " LIKE {0}");
    // Case templates wrap the attribute, e.g. 'LOWER(TRIM(e0.name)) = :p0'. buildParamMap does not
    // case-convert the bound value.
    methodMap.put(FilterConstant.LOWER, "LOWER(TRIM({1})) = {0}");
    methodMap.put(FilterConstant.UPPER, "UPPER(TRIM({1})) = {0}");
    // Renders e.g. ' :p0 MEMBER OF e0.tags', testing the bound value against the collection
    // without a join.
    methodMap.put(FilterConstant.COLLECTION_CONTAINS, " {0} MEMBER OF {1}");
    // Here {1} is the join alias built for the map, since buildExpression leaves map attributes
    // unprefixed.
    methodMap.put(FilterConstant.MAP_CONTAINS_KEY, " KEY({1}) = {0}");
    methodMap.put(FilterConstant.MAP_CONTAINS_VALUE, " VALUE({1}) = {0}");

    conjunctorMap = new HashMap<FilterConstant, String>();
    conjunctorMap.put(FilterConstant.AND, "AND");
    conjunctorMap.put(FilterConstant.OR, "OR");
    conjunctorMap.put(FilterConstant.NOT, "NOT");

    parenMap = new HashMap<FilterConstant, String>();
    parenMap.put(FilterConstant.LEFT_PAREN, "(");
    parenMap.put(FilterConstant.RIGHT_PAREN, ")");
  }

  /**
   * Constructs a new <code>JpaQuery</code> instance for the specified
   * type of persistent object
   *
   * @param type the class of persistent object to query
   */
  public JpaQuery(OpenJPAEntityManager manager, Class<T> type) {
    super(type);
    this.manager = manager;
    // The GUID prefix embeds the current thread's name.
    this.guid =
        GUIDGenerator.getInstance().getGUID(Thread.currentThread().getName() + "-JpaQuery-");
    // Flush mode and ignore-changes default to the manager's settings at construction. They are
    // applied to every query built later.
    flushModeType = manager.getFlushMode();
    ignoreChanges = manager.getIgnoreChanges();
  }

  /**
   * Constructs a new <code>JpaQuery</code> instance given an existing JPA query. Reuses the
   * existing query's flush state and filter.
   *
   * @param query existing JPA query used for state and filter
   */
  public JpaQuery(OpenJPAEntityManager manager, JpaQuery<T> query) {
    // Shares the source query's type and filter. Flush settings and the DISTINCT flag come from
    // the source query, not from the new manager.
    super(query.getType(), query.getFilter());
    this.manager = manager;
    this.guid =
        GUIDGenerator.getInstance().getGUID(Thread.currentThread().getName() + "-JpaQuery-");
    flushModeType = query.flushModeType;
    ignoreChanges = query.ignoreChanges;
    useDistinct = query.useDistinct;
  }

  public boolean getFlushBeforeQueries() {
    // AUTO means pending changes are flushed before the query runs. Any other mode reads as false.
    return flushModeType == FlushModeType.AUTO;
  }

  public void setFlushBeforeQueries(boolean flushBeforeQueries) {
    flushModeType = (flushBeforeQueries ? FlushModeType.AUTO : FlushModeType.COMMIT);
  }

  public boolean getIgnoreChanges() {
    return ignoreChanges;
  }

  public void setIgnoreChangess(boolean ignoreChanges) {
    this.ignoreChanges = ignoreChanges;
  }

  public T findOnly() {
    // The range 0 to 1 asks the database for at most one row.
    List<T> results = executeRangedQuery(0, 1);
    if (results.size() > 1) {
      throw new IllegalStateException("Expected one element in result list");
    }
    return results.isEmpty() ? null : results.get(0);
  }

  public T findFirst() {
    List<T> results = executeRangedQuery(0, 1);
    return results.isEmpty() ? null : results.get(0);
  }

  public List<T> execute() {
    return execute(true);
  }

  public List<T> execute(boolean autoClose) {
    try {
      OpenJPAQuery query = null;
      List<T> results;

      // Retries the whole build and execution for as long as each failure's message mentions
      // deadlock, compared case-insensitively. Any other OpenJPAException, or one without a
      // message, propagates.
      while (true) {
        try {
          if (query != null) {
            // Releases the previous attempt's query before a new one replaces it in jpaQuery.
            query.closeAll();
          }

          query = buildSelectQuery();
          // Copies the rows into a plain list so they stay readable after close() releases the
          // query's results.
          results = new ArrayList<T>(query.getResultList());
          break;
        } catch (OpenJPAException e) {
          if (e.getMessage() == null || !e.getMessage().toLowerCase().contains("deadlock")) {
            throw e;
          } else {
            logger.warn("Deadlock detected during query.  Retrying");
          }
        }
      }

      // With autoClose false, the query stays open until the caller calls close().
      if (autoClose) {
        close();
      }

      return results;
    } catch (Throwable e) {
      throw e;
    }
  }

  public List<T> execute(int max) {
    try {
      // Returns at most max rows from the first match, leaving the query open until close().
      OpenJPAQuery query = buildSelectQuery();
      query.setHint("openjpa.hint.OptimizeResultCount", max);
      query.setMaxResults(max);

      return query.getResultList();
    } catch (Throwable e) {
      throw e;
    }
  }

  public List<T> execute(int cursor, int max) {
    try {
      OpenJPAQuery query = buildSelectQuery();
      query.setMaxResults(max);
      // cursor is the zero-based first row, so cursor 40 with max 20 returns rows 40 to 59.
      query.setFirstResult(cursor);

      return query.getResultList();
    } catch (Throwable e) {
      throw e;
    }
  }

  @Override
  public List<T> executePagedQuery(final int pageSize) {
    try {
      OpenJPAQuery query = buildSelectQuery();
      query.setHint("openjpa.hint.OptimizeResultCount", pageSize);
      // The cast requires a JDBC fetch plan; any other plan type throws ClassCastException.
      JDBCFetchPlan fetch = (JDBCFetchPlan) query.getFetchPlan();
      // No max results is set, so the list covers every match. pageSize only sets how many rows
      // each database round trip fetches.
      fetch.setFetchBatchSize(pageSize);
      fetch.setFetchDirection(FetchDirection.FORWARD);
      // A scrollable result set with LRSSizeAlgorithm.LAST lets the list size be found by moving
      // to the last row rather than loading every row.
      fetch.setResultSetType(ResultSetType.SCROLL_INSENSITIVE);
      fetch.setLRSSizeAlgorithm(LRSSizeAlgorithm.LAST);

      return query.getResultList();
    } catch (Throwable e) {
      throw e;
    }
  }

  public List<T> executeRangedQuery(long startIndex, long endIndex) {
    try {
      OpenJPAQuery query = buildSelectQuery();
      // Example: startIndex 20 and endIndex 30 give 10 rows starting at row 20. An end before the
      // start is clamped to 0 rows.
      long max = endIndex - startIndex;
      max = Math.max(0, max);

      query.setHint("openjpa.hint.OptimizeResultCount", max);
      // Both bounds are narrowed to int here.
      query.setMaxResults((int) max);
      query.setFirstResult((int) startIndex);

      return query.getResultList();
    } catch (Throwable e) {
      throw e;
    }
  }

  public List<T> executeRangedSQLQuery(
      String sql,
      Object[] parameters,
      long startIndex,
      long endIndex) {
    try {
      // Runs the caller's SQL as given, mapping rows to the queried type. No filter, join or
      // ordering from this object is applied.
      OpenJPAQuery query = manager.createNativeQuery(sql, getType());
      long max = endIndex - startIndex;
      max = Math.max(0, max);

      query.setHint("openjpa.hint.OptimizeResultCount", max);
      query.setMaxResults((int) max);
      query.setFirstResult((int) startIndex);
      query.setParameters(parameters);

      return query.getResultList();
    } catch (Throwable e) {
      throw e;
    }
  }

  public Long executeCountQuery() {
    try {
      StringBuilder jpql = new StringBuilder();
      jpql.append("SELECT COUNT(");

      String joins = buildJoins();
      // DISTINCT keeps a join from counting one entity once per matched element. For example, an
      // entity with three matching tags counts once, not three times.
      if (!StringUtil.isNullEmptyOrBlank(joins) || useDistinct) {
        jpql.append("DISTINCT ");
      }

      // Only the root alias is counted, and ordering, grouping and ordering joins are left out.
      jpql.append(PRIMARY_ENTITY_ALIAS).append(")");
      jpql.append(" FROM ").append(getType().getName()).append(" ").append(PRIMARY_ENTITY_ALIAS)
          .append(joins);

      String filter = buildFilterString();
      if (logger.isDebugEnabled()) {
        logger.debug("filter=" + filter);
      }
      if (filter.length() > 0) {
        jpql.append(" WHERE ").append(filter);
      }

      jpaQuery = (OpenJPAQuery) manager.createQuery(jpql.toString(), Long.class);
      jpaQuery.setFlushMode(flushModeType);
      jpaQuery.setIgnoreChanges(ignoreChanges);

      // Built after the filter text with the same numbering, so the :pN placeholders line up with
      // their values.
      Map paramMap = buildParamMap();
      if (paramMap != null && paramMap.size() > 0) {
        jpaQuery.setParameters(paramMap);
      }
      return (Long) jpaQuery.getSingleResult();
    } catch (Throwable e) {
      throw e;
    }
  }

  /**
   * Executes a native SQL count query with the given parameters.
   *
   * @param sql native SQL string to execute
   * @param parameters input parameters to the SQL query
   * @return the single count result of the query
   */
  @Override
  public Long executeCountSQLQuery(String sql, Object[] parameters) {
    try {
      OpenJPAQuery query = manager.createNativeQuery(sql, Long.class);
      query.setParameters(parameters);
      // getSingleResult expects exactly one row, and its value is cast to Long.
      return (Long) query.getSingleResult();
    } catch (Throwable e) {
      throw e;
    }
  }

  /**
   * Executes a JPQL query given the appropriate filter conditions specified in the object, and
   * returns a single scalar result, as a List.
   *
   * @param resultType - expression to use as result set query
   * @return List containing the results of the query
   */
  public List<T> executeResultSetQuery(final String resultType, final Class<T> resultClassType) {
    try {
      StringBuilder jpql = new StringBuilder();

      String joins = buildJoins();

      jpql.append("SELECT ");
      if (!StringUtil.isNullEmptyOrBlank(joins) || useDistinct) {
        jpql.append("DISTINCT ");
      }
      // The selected column is always a path on the root entity. For example, resultType
      // 'address.city' selects e0.address.city.
      jpql.append(PRIMARY_ENTITY_ALIAS).append(".").append(validateJpaIdentifierVariable(resultType));

      jpql.append(" FROM ").append(getType().getName()).append(" ").append(PRIMARY_ENTITY_ALIAS)
          .append(joins);

      String filter = buildFilterString();
      if (logger.isDebugEnabled()) {
        logger.debug("filter=" + filter);
      }
      if (filter.length() > 0) {
        jpql.append(" WHERE ").append(filter);
      }

      // Typed by resultClassType and kept in jpaQuery so close() can release it.
      jpaQuery = (OpenJPAQuery) manager.createQuery(jpql.toString(), resultClassType);
      jpaQuery.setFlushMode(flushModeType);
      jpaQuery.setIgnoreChanges(ignoreChanges);
      Map paramMap = buildParamMap();
      if (paramMap != null && paramMap.size() > 0) {
        jpaQuery.setParameters(paramMap);
      }

      return jpaQuery.getResultList();
    } catch (Throwable e) {
      throw e;
    }
  }

  public void close() {
    try {
      if (jpaQuery != null) {
        jpaQuery.closeAll();
      }
      // Clearing the field makes a second close() do nothing.
      jpaQuery = null;
    } catch (Throwable e) {
      throw e;
    }
  }

  @Override
  public LegacyQuery<T> appendCollectionContains(String attribute, Object value) {
    // MEMBER OF adds no JOIN, so this flag alone makes later SELECT and COUNT text use DISTINCT.
    useDistinct = true;
    return super.appendCollectionContains(attribute, value);
  }

  /**************************************************
   * Private Methods
   **************************************************/

  private OpenJPAQuery buildSelectQuery() {
    if (logger.isDebugEnabled()) {
      logger.debug("Entered");
    }

    // Each call builds fresh JPQL and parameters from the current filter, so filter changes made
    // after construction are picked up.
    jpaQuery = manager.createQuery(buildSelectJpql());
    jpaQuery.setFlushMode(flushModeType);
    jpaQuery.setIgnoreChanges(ignoreChanges);

    Map paramMap = buildParamMap();
    if (paramMap != null && paramMap.size() > 0) {
      jpaQuery.setParameters(paramMap);
    }

    return jpaQuery;
  }

  private String buildSelectJpql() {
    StringBuilder jpql = new StringBuilder();

    // Built first so that joinAliases is filled before formatAttribute is used by the filter,
    // grouping and ordering builders.
    String joins = buildJoins();

    //
    // BUILD THE SELECT CLAUSE
    //
    jpql.append("SELECT ");
    // Any join, or the DISTINCT flag, makes the select DISTINCT so that joined rows do not repeat
    // a root entity.
    if (!StringUtil.isNullEmptyOrBlank(joins) || useDistinct) {
      jpql.append("DISTINCT ");
    }
    jpql.append(PRIMARY_ENTITY_ALIAS);

    //
    // BUILD THE FROM CLAUSE
    //
    jpql.append(" FROM ").append(getType().getName()).append(" ").append(PRIMARY_ENTITY_ALIAS)
        .append(joins);

    // Ordering joins follow the filter joins, and their aliases are never added to joinAliases.
    String joinsForNulls = buildOrderingJoins();
    if (joinsForNulls.length() > 0) {
      jpql.append(" ").append(joinsForNulls);
    }

    //
    // BUILD THE WHERE CLAUSE
    //
    String filter = buildFilterString();
    if (filter.length() > 0) {
      jpql.append(" WHERE ").append(filter);
    }

    //
    // BUILD THE GROUP BY CLAUSE
    //
    String group = buildGroupingString();
    if (group.length() > 0) {
      jpql.append(" GROUP BY ").append(group);
    }

    //
    // BUILD THE ORDER BY CLAUSE
    //
    String ordering = buildOrderingString();
    if (ordering.length() > 0) {
      jpql.append(" ORDER BY ").append(ordering);
    }

    // Example result: 'SELECT e0 FROM <type> e0 LEFT JOIN e0.address ordering0 WHERE e0.name = :p0
    // ORDER BY ordering0.city  asc'.
    String jpqls = jpql.toString();
    logDebug(jpqls);

    return jpqls;
  }

  private String buildJoins() {
    // Cleared on each call so aliases from an earlier build do not leak into this one.
    joinAliases.clear();
    StringBuilder buff = new StringBuilder();

    List filterElements = getFilter().getFilterElements();
    for (Object element : filterElements) {
      if (element instanceof Expression == false) {
        continue;
      }

      Expression expression = (Expression) element;
      if (joinConstants.contains(expression.getOperand())) {
        String alias;
        String attribute = expression.getAttribute();
        // Example: if an earlier join registered alias t, attribute 't.items' joins from t itself.
        // Otherwise attribute 'items' becomes 'e0.items'.
        String parentAlias = attribute.contains(".")
                             ? attribute.substring(0, attribute.indexOf(".")) : null;
        String path = joinAliases.contains(parentAlias)
                        ? expression.getAttribute() : (PRIMARY_ENTITY_ALIAS + "." + expression.getAttribute());

        // A Variable supplies the alias name. Otherwise the attribute itself becomes the alias,
        // which is why map expressions later use the bare attribute.
        if (expression.getValue() instanceof Variable) {
          alias = ((Variable) expression.getValue()).getVariableName();
        } else {
          alias = expression.getAttribute();
        }

        alias = validateJpaIdentifierVariable(alias);
        path = validateJpaIdentifierVariable(path);
        Join join = expression.getJoin();
        if (join == null || join == Join.JOIN) {
          // MessageFormat puts the path before the alias, so alias t and path e0.tags give ' JOIN
          // e0.tags t'.
          buff.append(MessageFormat.format(" JOIN {1} {0}", alias, path));
        } else if (join == Join.LEFT_OUTER_JOIN) {
          buff.append(MessageFormat.format(" LEFT OUTER JOIN {1} {0}", alias, path));
        } else if (join == Join.RIGHT_OUTER_JOIN) {
          buff.append(MessageFormat.format(" RIGHT OUTER JOIN {1} {0}", alias, path));
        }

        // Later joins and attributes starting with this alias are then treated as rooted at the
        // join.
        joinAliases.add(alias);
      }
    }
    return buff.toString();
  }

  /*
   *  POSSIBLE VALUES for the jpa.provider.id.validation.mode tuning parameter:
   *
   *  disabled   *no* validation of {@code id}, the {@code JpaIdentifierVariable}
   *  logDebug   logs a suspicious {@code id} at DEBUG level, but continues as normal
   *  logWarn    logs a suspicious {@code id} at WARN level, but continues as normal
   *  reject     throws a {@code RuntimeException} when encountered an invalid {@code id}  (DEFAULT)
   */

  @FortifyValidate({"return"})
  @FortifySQLValidate({"return"})
  public static String validateJpaIdentifierVariable(String s) {
    // Disabled mode skips matching and returns the input unchanged.
    if (jpdIdValidationMode.equals(JPA_VALIDATION_MODE_DISABLED)) {
      return s;
    }

    // The pattern accepts runs of word characters joined by single dots. 'address.city' matches,
    // but 'a..b', 'a b', a trailing dot and an empty string do not.
    Matcher m = jpaIdPattern.matcher(s);
    if (!m.matches()) {
      RuntimeException e = new RuntimeException("Suspicious Jpa Identifier (SQL Injection Defense): " + s);
      if (jpdIdValidationMode.equals(JPA_VALIDATION_MODE_LOG_DEBUG)) {
        logger.debug("Continuing...", e);
      } else if (jpdIdValidationMode.equals(JPA_VALIDATION_MODE_LOG_WARN)) {
        logger.warn("Continuing...", e);
      } else {
        // Any mode other than disabled, logDebug or logWarn throws, including an unrecognised
        // value.
        throw e;
      }
    }
    // In the logging modes, text that fails the match is still returned and spliced in.
    return s;
  }

  private String buildFilterString() {
    StringBuilder filterBuff = new StringBuilder(128);
    // Incremented only for expressions with a non-Variable value, in list order, exactly as
    // buildParamMap numbers its keys. The two methods must stay in step.
    int paramIndex = 0;

    List filterElements = getFilter().getFilterElements();
    for (Object element : filterElements) {
      if (element instanceof Expression) {
        Expression expression = (Expression) element;
        // Variable expressions bind no parameter, so they leave paramIndex unchanged.
        if (expression.getValue() instanceof Variable) {
          filterBuff.append(buildVariableExpression(expression));
        } else {
          filterBuff.append(buildExpression(expression, paramIndex++));
        }
      } else if (element instanceof NullComparison) {
        filterBuff.append(buildNullComparison((NullComparison) element));
      } else {
        // Remaining elements are looked up as FilterConstant tokens, first as conjunctors and then
        // as parentheses.
        String conjunctor = conjunctorMap.get(element);
        if (conjunctor != null) {
          filterBuff.append(" ").append(conjunctor).append(" ");
        } else {
          filterBuff.append(parenMap.get(element));
        }
      }
    }

    return filterBuff.toString();
  }

  private String buildExpression(Expression expression, int paramIndex) {
    String attribute = expression.getAttribute();
    String rtnVal;
    // Map attributes are already join aliases from buildJoins, so they get no e0 prefix.
    if (isMapExpression(expression)) {
      rtnVal = attribute;
    } else {
      rtnVal = formatAttribute(attribute);
    }
    rtnVal = validateJpaIdentifierVariable(rtnVal);

    String param = ":p" + paramIndex;
    String operandStr;
    operandStr = expressionMap.get(expression.getOperand());
    // Comparison operands get a trailing space so that '= :p0' follows the attribute. Method
    // templates carry their own leading space.
    if (operandStr != null) {
      rtnVal = rtnVal + " ";
    } else {
      operandStr = methodMap.get(expression.getOperand());
    }

    // Values with wildcard or escape-relevant characters switch the operand to LIKE with a
    // backslash escape. MessageFormat turns each doubled quote into one, so the text reads ESCAPE
    // '\'.
    if (needsWildcardEscape(expression)) {
      if (FilterConstant.LOWER.equals(expression.getOperand())) {
        operandStr = "LOWER(TRIM({1})) LIKE {0} ESCAPE ''\\'' ";
      } else if (FilterConstant.UPPER.equals(expression.getOperand())) {
        operandStr = "UPPER(TRIM({1})) LIKE {0} ESCAPE ''\\'' ";
      } else if (FilterConstant.MAP_CONTAINS_KEY.equals(expression.getOperand())) {
        operandStr = " KEY({1}) LIKE {0} ESCAPE ''\\'' ";
      } else if (FilterConstant.MAP_CONTAINS_VALUE.equals(expression.getOperand())) {
        operandStr = " VALUE({1}) LIKE {0} ESCAPE ''\\'' ";
      } else {
        // Every other operand, equality included, becomes a LIKE after the attribute, e.g.
        // 'e0.name  LIKE :p0 ESCAPE '\' '.
        operandStr = " LIKE {0} ESCAPE ''\\'' ";
      }
    }

    // These templates place the attribute inside themselves, so both arguments are passed. For
    // example, LOWER gives 'LOWER(TRIM(e0.name)) = :p1', while GT is appended to give 'e0.age >
    // :p1'.
    if (isCaseExpression(expression) || isMapExpression(expression) || expression.getOperand().equals(FilterConstant.COLLECTION_CONTAINS)) {
      rtnVal = MessageFormat.format(operandStr, param, rtnVal);
    } else {
      rtnVal = rtnVal + MessageFormat.format(operandStr, param);
    }

    return rtnVal;
  }

  private boolean isCaseExpression(Expression expression) {
    return (FilterConstant.UPPER.equals(expression.getOperand()) || FilterConstant.LOWER.equals(expression.getOperand()));
  }

  private boolean isMapExpression(Expression expression) {
    return (FilterConstant.MAP_CONTAINS_KEY.equals(expression.getOperand()) || FilterConstant.MAP_CONTAINS_VALUE.equals(expression.getOperand()));
  }

  private String buildNullComparison(NullComparison comparison) {
    // Example: attribute 'deletedAt' with OPERAND_IS_NULL gives 'e0.deletedAt IS NULL'. Null
    // comparisons bind no parameter.
    String attribute = validateJpaIdentifierVariable(comparison.getAttribute());

    String rtnVal = formatAttribute(attribute);
    rtnVal = rtnVal + " " + nullComparisonMap.get(comparison.getComparison());
    return rtnVal;
  }

  private String buildVariableExpression(Expression expression) {
    String rtnVal;
    if (expression.getOperand().equals(FilterConstant.COLLECTION_CONTAINS_VARIABLE)) {
      // The condition is carried by the JOIN that buildJoins adds, so this tautology keeps the
      // surrounding conjunctors and parentheses well formed.
      rtnVal = "1 = 1";
    } else {
      // Other Variable expressions render only the bare path, e.g. 'e0.active', with no operator
      // or parameter.
      rtnVal = PRIMARY_ENTITY_ALIAS + "." + validateJpaIdentifierVariable(expression.getAttribute());
    }
    return rtnVal;
  }

  private String buildGroupingString() {
    StringBuilder groupBuff = new StringBuilder(128);
    List<String> groupings = getGroupings();

    for (String group : groupings) {
      group = validateJpaIdentifierVariable(group);
      if (groupBuff.length() > 0) {
        groupBuff.append(", ");
      }
      // Groupings are separated by ', ' and resolved through formatAttribute like filter
      // attributes.
      groupBuff.append(formatAttribute(group));
    }

    return groupBuff.toString();
  }

  private String buildOrderingJoins() {
    StringBuilder orderingJoinsBuff = new StringBuilder();
    // Counts every ordering, not only joined ones, so the alias index matches the counter in
    // buildOrderingString.
    int orderingCounter = 0;

    for (Ordering ordering : getOrderings()) {

      if (ordering.getOrderingType() == Ordering.Type.DONT_TRIM_NULL_VALUES) {
        // The attribute must contain a dot, and the part before the last dot is the joined parent,
        // e.g. 'address.city' joins e0.address. With no dot, substring receives -1 and throws.
        String parentObjectName =
            validateJpaIdentifierVariable(ordering.getAttribute()
                .substring(0, ordering.getAttribute().lastIndexOf(".")));

        // A LEFT JOIN keeps entities whose parent is null in the result.
        orderingJoinsBuff.append(" LEFT JOIN ")
            .append(PRIMARY_ENTITY_ALIAS).append(".").append(parentObjectName)
            .append(" ").append(ORDERING_ALIAS).append(orderingCounter);
      }

      orderingCounter++;
    }

    return orderingJoinsBuff.toString();
  }

  private String buildOrderingString() {
    StringBuilder orderingBuff = new StringBuilder(128);

    int orderingCounter = 0;
    for (Ordering ordering : getOrderings()) {
      if (orderingBuff.length() > 0) {
        orderingBuff.append(", ");
      }
      orderingBuff.append(buildOrdering(ordering, orderingCounter));
      orderingCounter++;
    }

    return orderingBuff.toString();
  }

  private String buildOrdering(Ordering ordering, int counter) {
    String attribute = validateJpaIdentifierVariable(ordering.getAttribute());
    Ordering.Type type = ordering.getOrderingType();

    String direction = (ordering.isDescending() ? " desc" : " asc");
    // MAP_VALUES sorts by VALUE(attribute) with no e0 prefix, so the attribute must name a join
    // alias.
    if (type == Ordering.Type.MAP_VALUES) {
      return "VALUE(" + attribute + ")" + direction;
    } else {

      if (type == Ordering.Type.DONT_TRIM_NULL_VALUES) {
        // Uses the last path segment on the alias from buildOrderingJoins. For example, counter 1
        // and 'address.city' give 'ordering1.city  desc', where the double space comes from
        // direction's own leading space.
        String attributeName = attribute.substring(attribute.lastIndexOf(".") + 1);
        return ORDERING_ALIAS + counter + "." + attributeName + " " + direction;
      } else {
        return formatAttribute(attribute) + direction;
      }
    }
  }

  private String formatAttribute(String attribute) {
    final int idx = attribute.indexOf('.');
    // Only the segment before the first dot is checked; an attribute with no dot is compared
    // whole. With join alias t, 't.name' and 't' stay as they are, while 'name' becomes 'e0.name'.
    if (idx > 0) {
      final String alias = attribute.substring(0, idx);
      if (joinAliases.contains(alias)) {
        return attribute;
      }
    } else if (joinAliases.contains(attribute)) {
      return attribute;
    }
    return PRIMARY_ENTITY_ALIAS + "." + attribute;
  }

  private Map buildParamMap() {
    Map<String, Object> paramMap = new HashMap<String, Object>();
    int paramIndex = 0;

    List filterElements = getFilter().getFilterElements();
    for (Object element : filterElements) {
      if (element instanceof Expression == false) {
        continue;
      }

      Expression expression = (Expression) element;
      // Skips Variable values exactly as buildFilterString does, so key pN matches placeholder
      // :pN.
      if (expression.getValue() instanceof Variable == false) {
        Object value = expression.getValue();

        // For the three LIKE operands the wildcards go into the value, e.g. STARTS_WITH 'ab' binds
        // 'ab%'. For these operands the escape branch below is not reached.
        if (expression.getOperand() == FilterConstant.STARTS_WITH) {
          value = value + "%";
        } else if (expression.getOperand() == FilterConstant.ENDS_WITH) {
          value = "%" + value;
        } else if (expression.getOperand() == FilterConstant.CONTAINS) {
          value = "%" + value + "%";
        } else if (needsWildcardEscape(expression)) {
          // Other values needing escapes are rewritten by StringUtil.wildcardEscape for the
          // current database vendor, pairing with the ESCAPE clause that buildExpression adds.
          value = StringUtil.wildcardEscape(value.toString(), DBInfo.getInstance().getDBVendor());
        }
        paramMap.put("p" + paramIndex++, value);
      }
    }

    return paramMap;
  }

  /**
   * Method returns true if there is wildcard in the expression found in a LIKE clause.
   *
   * @param expression the expression to check
   * @return true if the string value contains '*' or '?'
   */
  private boolean isWildcardExpression(Expression expression) {
    String strValue =
        (expression.allowWildcards() && (expression.getValue() instanceof String))
        ? (expression.getValue().toString())
        : null;

    return ((strValue != null)
            && (strValue.contains("*") || strValue.contains("?")));
  }

  /**
   * Method returns true if the string value contains characters that need escaping.
   *
   * @param expression the expression to check
   * @return true if the value contains a wildcard or escape-relevant character
   */
  private boolean needsWildcardEscape(Expression expression) {
    String strValue =
        (expression.allowWildcards() && (expression.getValue() instanceof String)
         && !FilterConstant.COLLECTION_CONTAINS.equals(expression.getOperand()))
        ? (expression.getValue().toString())
        : null;

    // Requires both allowWildcards and a String value; non-String values never trigger escaping.
    return ((strValue != null)
            && (strValue.contains("*")
                || strValue.contains("?")
                || strValue.contains("\\")
                || strValue.contains("'")
                || strValue.contains("_")
                || strValue.contains("%")));
  }

  private String getValueString(Object value) {
    String valueString = null;
    try {
      // String.valueOf calls toString on non-null values, and toString can throw.
      valueString = String.valueOf(value);
    } catch (Exception e) /* catch Exception since String.valueOf may throw anything */ {
      if (logger.isDebugEnabled()) {
        logger.debug("Exception while getting String value", e);
      }
    }

    if (valueString == null) {
      // Falls back to a label such as 'a java.lang.Object' when toString failed.
      valueString = "a " + value.getClass().getName();
    }
    return valueString;
  }

  /**
   * Runs only at debug level. It rebuilds the parameter map and inlines values for readability.
   * replaceFirst treats the name as a regular expression, takes the quoted value literally and
   * replaces only the first match, so the logged text is approximate.
   */
  private void logDebug(String jpql) {

    if (!logger.isDebugEnabled()) {
      return;
    }

    // Rebuilt only for the log text; the executed query binds its own map.
    Map paramMap = buildParamMap();

    for (Object o : paramMap.keySet()) {
      String paramName = (String) o;
      jpql = jpql.replaceFirst(paramName,
          Matcher.quoteReplacement(getValueString(paramMap.get(paramName))));
    }

    logger.debug(jpql);
  }
}
