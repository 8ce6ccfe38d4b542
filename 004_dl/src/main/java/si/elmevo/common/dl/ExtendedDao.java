/*
 * Generic DAO that stores POJOs by turning them into DTO entities through a DatabaseAdapterPool,
 * and turns loaded DTOs back into POJOs. Single-instance create, save, update and delete retry the
 * session call when Hibernate reports a lock acquisition failure, while the list variants make one
 * attempt per item. find assembles an HQL string against the DTO class aliased as main, appending
 * clauses built by addFilter and addSort. It collects placeholder values in one ParamsBinder,
 * which is bound to both the count query and the list query. Every public operation ends with
 * flush, which also clears the session.
 */
package si.elmevo.common.dl;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.exception.LockAcquisitionException;
import org.hibernate.query.Query;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

import si.elmevo.common.dl.adapters.database.DatabaseAdapterPool;
import si.elmevo.common.dl.query.DataFilter;
import si.elmevo.common.dl.query.ExampleFilter;
import si.elmevo.common.dl.query.FieldFilter;
import si.elmevo.common.dl.query.FieldFilter.Comparator;
import si.elmevo.common.dl.query.Filter;
import si.elmevo.common.dl.query.GroupFilter;
import si.elmevo.common.dl.query.GroupFilter.Combine;
import si.elmevo.common.dl.query.ListDataResult;
import si.elmevo.common.dl.query.PageDataResult;
import si.elmevo.common.dl.query.Sort;
import si.elmevo.common.utils.StringUtil;

public abstract class ExtendedDao<P, DTO extends Dto<P>, POJO extends Pojo<P>>
    extends
      CoreDao
    implements
      InitializingBean {
  private static final Logger LOGGER = LoggerFactory.getLogger(ExtendedDao.class);
  /**
   * Single-instance writes make up to 10 attempts, and waitForRetry sleeps 5 milliseconds after
   * each failed one, so a write that fails every time waits about 50 ms in total.
   */
  private final static int databaseLockRetries = 10;
  private final static int databaseLockTimeout = 5;

  private Class<DTO> dtoClass;
  private Class<POJO> pojoClass;
  private DatabaseAdapterPool adapterPool;

  /**
   * Maps a POJO field name to the property name placed after "main." in generated HQL; the result
   * is inserted verbatim into the query text, so it must be a valid property path of the DTO.
   */
  abstract protected String getTableFieldName(String fieldName);

  public Class<DTO> getDtoClass() {
    return dtoClass;
  }

  public Class<POJO> getPojoClass() {
    return pojoClass;
  }

  public DatabaseAdapterPool getAdapterPool() {
    return adapterPool;
  }

  /**
   * dtoClass names the entity in the from clause of find and is the target of POJO-to-DTO
   * conversion; pojoClass is the target of the reverse conversion.
   */
  public ExtendedDao(Class<DTO> dtoClass, Class<POJO> pojoClass) {
    this.dtoClass = dtoClass;
    this.pojoClass = pojoClass;
  }

  public void setDatabaseAdapterPool(DatabaseAdapterPool adapterPool) {
    this.adapterPool = adapterPool;
  }

  /**
   * An interrupt ends the pause early, and the retry loop then simply continues with its next
   * attempt.
   */
  private void waitForRetry() {
    try {
      Thread.sleep(databaseLockTimeout);
    } catch (InterruptedException e) {
    }
  }

  /**
   * Spring runs this after injection; the adapter pool is checked here and the session factory
   * through the super call, so both must be set.
   */
  @Override
  public void afterPropertiesSet() throws Exception {
    if (adapterPool == null)
      throw new IllegalArgumentException("Property 'adapterPool' is requied");
    super.afterPropertiesSet();
  }

  @SuppressWarnings("unchecked")
  public POJO create(POJO inst) {
    // The DTO is built once, outside the loop, so every retry saves the same DTO; on success the
    // generated id is copied back onto the POJO that the caller receives.
    DTO dto = (DTO) getAdapterPool().create(dtoClass, inst);
    boolean executed = false;
    // Only LockAcquisitionException is retried, with a sleep after each one; any other exception
    // leaves the method at once and skips the flush below.
    for (int i = 0; i < databaseLockRetries; i++) {
      try {
        dto = (DTO) super.createInstance(dto);
        inst.setId(dto.getId());
        executed = true;
        break;
      } catch (LockAcquisitionException e) {
        LOGGER.trace("Database deadlock detected", e);
        waitForRetry();
      }
    }
    // flush runs even when all 10 attempts failed, and only then is the HibernateException thrown.
    flush();
    if (!executed)
      throw new HibernateException("Error creating instance");
    return inst;
  }

  @SuppressWarnings("unchecked")
  public List<POJO> createList(List<POJO> instList) {
    for (POJO inst : instList) {
      DTO dto = (DTO) getAdapterPool().create(dtoClass, inst);
      dto = (DTO) super.createInstance(dto);
      inst.setId(dto.getId());
    }
    flush();
    return instList;
  }

  @SuppressWarnings("unchecked")
  public POJO save(POJO inst) {
    DTO dto = (DTO) getAdapterPool().create(dtoClass, inst);
    boolean executed = false;
    for (int i = 0; i < databaseLockRetries; i++) {
      try {
        dto = (DTO) super.saveInstance(dto);
        inst.setId(dto.getId());
        executed = true;
        break;
      } catch (LockAcquisitionException e) {
        LOGGER.trace("Database deadlock detected", e);
        waitForRetry();
      }
    }
    flush();
    if (!executed)
      throw new HibernateException("Error saving instance");
    return inst;
  }

  @SuppressWarnings("unchecked")
  public List<POJO> saveList(List<POJO> instList) {
    for (POJO inst : instList) {
      DTO dto = (DTO) getAdapterPool().create(dtoClass, inst);
      dto = (DTO) super.saveInstance(dto);
      inst.setId(dto.getId());
    }
    flush();
    return instList;
  }

  @SuppressWarnings("unchecked")
  public POJO update(POJO inst) {
    DTO dto = (DTO) getAdapterPool().create(dtoClass, inst);
    boolean executed = false;
    for (int i = 0; i < databaseLockRetries; i++) {
      try {
        super.updateInstance(dto);
        executed = true;
        break;
      } catch (LockAcquisitionException e) {
        LOGGER.trace("Database deadlock detected", e);
        waitForRetry();
      }
    }
    flush();
    if (!executed)
      throw new HibernateException("Error updating instance");
    return inst;
  }

  @SuppressWarnings("unchecked")
  public List<POJO> updateList(List<POJO> instList) {
    for (POJO inst : instList) {
      DTO dto = (DTO) getAdapterPool().create(dtoClass, inst);
      super.updateInstance(dto);
    }
    flush();
    return instList;
  }

  @SuppressWarnings("unchecked")
  public void delete(POJO inst) {
    boolean executed = false;
    for (int i = 0; i < databaseLockRetries; i++) {
      try {
        DTO dto = (DTO) getAdapterPool().create(dtoClass, inst);
        super.deleteInstance(dto);
        executed = true;
        break;
      } catch (LockAcquisitionException e) {
        LOGGER.trace("Database deadlock detected", e);
        waitForRetry();
      }
    }
    flush();
    if (!executed)
      throw new HibernateException("Error deleting instance");
  }

  @SuppressWarnings("unchecked")
  public void deleteList(List<POJO> instList) {
    for (POJO inst : instList) {
      DTO dto = (DTO) getAdapterPool().create(dtoClass, inst);
      super.deleteInstance(dto);
    }
    flush();
  }

  /**
   * Example: a case-insensitive ascending field a followed by a case-sensitive descending field b
   * appends " order by UPPER(main.<a>), main.<b> desc", with the column names supplied by
   * getTableFieldName. A null sort or an empty field list appends nothing.
   */
  protected void addSort(StringBuilder sqlQuery, Sort sort) {
    if (sort == null) {
      return;
    }
    boolean first = true;
    for (Sort.Field sortField : sort.getFieldList()) {
      if (first) {
        first = false;
        sqlQuery.append(" order by");
      } else {
        sqlQuery.append(",");
      }
      sqlQuery.append(" ");
      if (!sortField.isCaseSensitive()) {
        sqlQuery.append("UPPER(main.");
        sqlQuery.append(getTableFieldName(sortField.getFieldName()));
        sqlQuery.append(")");
      } else {
        sqlQuery.append("main." + getTableFieldName(sortField.getFieldName()));
      }
      if (sortField.getDirection() == Sort.Field.Direction.DESC) {
        sqlQuery.append(" desc");
      }
    }
  }

  protected void addFilter(StringBuilder sqlQuery, ParamsBinder params, Filter filter)
      throws Exception {
    addFilter(sqlQuery, params, filter, true);
  }

  @SuppressWarnings("unchecked")
  protected void addFilter(StringBuilder sqlQuery, ParamsBinder params, Filter filter,
      boolean caseSensitive) throws Exception {
    if (filter == null) {
      return;
    }
    if (filter instanceof ExampleFilter) {
      ExampleFilter<POJO> exampleFilter = (ExampleFilter<POJO>) filter;
      this.getAdapterPool().applyFilterByExample(this.dtoClass, sqlQuery, params,
        exampleFilter.getExample(), caseSensitive);
    } else if (filter instanceof FieldFilter) {
      FieldFilter fieldFilter = (FieldFilter) filter;
      sqlQuery.append(" ");
      // The four case-insensitive comparators wrap both the column and the bound value in UPPER,
      // so the comparison ignores case on both sides.
      if ((fieldFilter.getComparator() == Comparator.LIKECASEISENSITIVE)
          || (fieldFilter.getComparator() == Comparator.NOTLIKECASEISENSITIVE)
          || (fieldFilter.getComparator() == Comparator.EQUALCASEISENSITIVE)
          || (fieldFilter.getComparator() == Comparator.NOTEQUALCASEISENSITIVE)) {
        sqlQuery.append("UPPER(main.");
        sqlQuery.append(getTableFieldName(fieldFilter.getFieldName()));
        sqlQuery.append(")");
      } else {
        sqlQuery.append("main.");
        sqlQuery.append(getTableFieldName(fieldFilter.getFieldName()));
      }
      // Example on a fresh binder: a LIKECASEISENSITIVE filter on field n with value "ab%" yields
      // " UPPER(main.<n>) like UPPER(:param1)", and an EQUAL filter yields " main.<n>=:param1".
      if ((fieldFilter.getComparator() == Comparator.EQUAL)
          || (fieldFilter.getComparator() == Comparator.EQUALCASEISENSITIVE)) {
        sqlQuery.append("=");
      } else if ((fieldFilter.getComparator() == Comparator.NOTEQUAL)
          || (fieldFilter.getComparator() == Comparator.NOTEQUALCASEISENSITIVE)) {
        sqlQuery.append("!=");
      } else if (fieldFilter.getComparator() == Comparator.LESS) {
        sqlQuery.append("<");
      } else if (fieldFilter.getComparator() == Comparator.LESSOREQUAL) {
        sqlQuery.append("<=");
      } else if (fieldFilter.getComparator() == Comparator.MORE) {
        sqlQuery.append(">");
      } else if (fieldFilter.getComparator() == Comparator.MOREOREQUAL) {
        sqlQuery.append(">=");
      } else if ((fieldFilter.getComparator() == Comparator.LIKE)
          || (fieldFilter.getComparator() == Comparator.LIKECASEISENSITIVE)) {
        sqlQuery.append(" like ");
      } else if ((fieldFilter.getComparator() == Comparator.NOTLIKE)
          || (fieldFilter.getComparator() == Comparator.NOTLIKECASEISENSITIVE)) {
        sqlQuery.append(" not like ");
      } else if (fieldFilter.getComparator() == Comparator.ISNULL) {
        sqlQuery.append(" is null");
      } else if (fieldFilter.getComparator() == Comparator.ISNOTNULL) {
        sqlQuery.append(" is not null");
      } else if (fieldFilter.getComparator() == Comparator.IN) {
        sqlQuery.append(" in ");
      } else if (fieldFilter.getComparator() == Comparator.NOTIN) {
        sqlQuery.append(" not in ");
      }
      // The null checks are complete conditions and take no value, so no parameter is added for
      // them.
      if (fieldFilter.getComparator() != Comparator.ISNULL
          && fieldFilter.getComparator() != Comparator.ISNOTNULL) {
        if ((fieldFilter.getComparator() == Comparator.LIKECASEISENSITIVE)
            || (fieldFilter.getComparator() == Comparator.NOTLIKECASEISENSITIVE)
            || (fieldFilter.getComparator() == Comparator.EQUALCASEISENSITIVE)
            || (fieldFilter.getComparator() == Comparator.NOTEQUALCASEISENSITIVE)) {
          sqlQuery.append("UPPER(" + params.addParam(fieldFilter.getValue()) + ")");
        } else {
          sqlQuery.append(params.addParam(fieldFilter.getValue()));
        }
      }
    } else if (filter instanceof GroupFilter) {
      // Each child is rendered into its own builder, and children that produce nothing are
      // skipped, so no leading or doubled and/or appears. Example: an AND group of two EQUAL
      // filters on a fresh binder gives " ( main.<a>=:param1 and main.<b>=:param2)", with
      // numbering shared through the one binder.
      StringBuilder subQuery = new StringBuilder();
      GroupFilter groupFilter = (GroupFilter) filter;
      boolean first = true;
      for (Filter subFilter : groupFilter.getFilters()) {
        StringBuilder filterQuery = new StringBuilder();
        addFilter(filterQuery, params, subFilter, caseSensitive);
        if (filterQuery.length() == 0) {
          continue;
        } else if (first) {
          first = false;
        } else {
          // Any combining value other than AND joins children with or.
          if (groupFilter.getCombining() == Combine.AND) {
            subQuery.append(" and");
          } else {
            subQuery.append(" or");
          }
        }
        subQuery.append(filterQuery);
      }
      // A group whose children all produce nothing adds nothing, not an empty pair of parentheses.
      if (subQuery.length() > 0) {
        sqlQuery.append(" (");
        sqlQuery.append(subQuery);
        sqlQuery.append(")");
      }
    } else {
      // An unsupported filter only logs a warning and appends nothing, so the query runs without
      // that condition.
      LOGGER.warn("Unsupported filter type " + filter.getClass().getName());
    }
  }

  /**
   * Returns null when no DTO has that id; the POJO is built before flush clears the session.
   */
  public POJO getById(P id) {
    DTO dto = getCurrentSession().get(dtoClass, (Serializable) id);
    POJO pojo = null;
    if (dto != null) {
      pojo = getAdapterPool().create(pojoClass, dto);
    }
    flush();
    return pojo;
  }

  public PageDataResult<POJO> find(DataFilter dataFilter) {
    return find(dataFilter, true);
  }

  public PageDataResult<POJO> find(DataFilter dataFilter, boolean caseSensitive) {
    return find(dataFilter, caseSensitive, null, null, null, null);
  }

  @SuppressWarnings("unchecked")
  public PageDataResult<POJO> find(DataFilter dataFilter, boolean caseSensitive,
      ParamsBinder params, String afterFrom, String additionalConditions, String additionalSort) {
    StringBuilder sqlQuery = new StringBuilder();
    sqlQuery.append("from " + dtoClass.getName() + " as main");
    if (StringUtil.isNotEmpty(afterFrom)) {
      sqlQuery.append(" ");
      sqlQuery.append(afterFrom);
    }
    // A caller-supplied binder may already hold placeholders used in afterFrom or
    // additionalConditions; filter parameters continue its numbering, and all of them are bound
    // together.
    if (params == null) {
      params = new ParamsBinder();
    }
    // filter
    StringBuilder filterQuery = new StringBuilder();
    if (dataFilter.getFilter() != null) {
      // A failure while building the filter is logged and rethrown, so the query never runs with
      // a partial filter.
      try {
        addFilter(filterQuery, params, dataFilter.getFilter(), caseSensitive);
      } catch (Exception e) {
        LOGGER.error("Error adding filters", e);
        throw new HibernateException("Error adding filters", e);
      }
    }
    // Example: a filter of " main.<a>=:param1" plus extra conditions x gives " where
    // main.<a>=:param1 and x"; extra conditions alone give " where x".
    if (filterQuery.length() > 0 || StringUtil.isNotEmpty(additionalConditions)) {
      sqlQuery.append(" where");
      if (filterQuery.length() > 0) {
        sqlQuery.append(filterQuery);
        if (StringUtil.isNotEmpty(additionalConditions)) {
          sqlQuery.append(" and");
        }
      }
      if (StringUtil.isNotEmpty(additionalConditions)) {
        sqlQuery.append(" ");
        sqlQuery.append(additionalConditions);
      }
    }
    // fetch total record count
    long totalRowCount = 0L;
    // When the count is not requested, totalCount stays 0.
    if (dataFilter.isFetchTotalCount()) {
      Query<?> query = createQuery("select count(main) " + sqlQuery.toString());
      params.bindParams(query);
      totalRowCount = (Long) query.getSingleResult();
    }
    // add sort
    boolean hasMore = false;
    LinkedList<POJO> list = new LinkedList<POJO>();
    if (dataFilter.isFetchList()) {
      StringBuilder sortQuery = new StringBuilder();
      // Unlike a filter failure, a sort failure is only logged, and the query still runs.
      try {
        addSort(sortQuery, dataFilter.getSort());
      } catch (Exception e) {
        LOGGER.error("Error adding sort conditions", e);
      }
      // With a sort from the data filter, additionalSort follows it after a comma; without one it
      // is appended as is, so it must then carry its own order by.
      if (StringUtil.isNotEmpty(additionalSort)) {
        if (sortQuery.length() > 0) {
          sqlQuery.append(sortQuery);
          sqlQuery.append(",");
        }
        sqlQuery.append(" ");
        sqlQuery.append(additionalSort);
      } else if (sortQuery.length() > 0) {
        sqlQuery.append(sortQuery);
      }
      // query
      Query query = createQuery("select main " + sqlQuery.toString());
      params.bindParams(query);
      if (dataFilter.getStartIndex() != null) {
        query.setFirstResult(dataFilter.getStartIndex());
      }
      if (dataFilter.getItemLimit() != null) {
        // To detect a further page, one extra row is fetched: with a limit of 20, 21 rows are
        // requested.
        if (dataFilter.isFetchHasMore()) {
          query.setMaxResults(dataFilter.getItemLimit() + 1);
        } else {
          query.setMaxResults(dataFilter.getItemLimit());
        }
      }
      List result = query.getResultList();
      for (Object item : result) {
        DTO dto = (DTO) item;
        POJO pojo = getAdapterPool().create(pojoClass, dto);
        list.add(pojo);
      }
      // If that extra row came back, it is dropped and hasMore is set, so the list never holds
      // more than the limit.
      if (dataFilter.getItemLimit() != null && dataFilter.isFetchHasMore()
          && list.size() > dataFilter.getItemLimit()) {
        list.removeLast();
        hasMore = true;
      }
    }
    // create result
    ListDataResult<POJO> dataResult = new ListDataResult<POJO>();
    dataResult.setData(list);
    dataResult.setTotalCount(totalRowCount);
    dataResult.setDisplayItemsPerPage(dataFilter.getItemLimit());
    dataResult.setHasMore(hasMore);
    flush();
    return dataResult;
  }

}
