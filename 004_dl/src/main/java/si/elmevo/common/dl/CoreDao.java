/*
 * Base data-access class that holds a Hibernate SessionFactory and gives subclasses protected
 * helpers for saving, updating, deleting, loading and querying. Every helper except openSession
 * goes through getCurrentSession, so it acts on the session bound to the calling context. Spring
 * calls afterPropertiesSet after wiring, and it rejects a missing factory before any helper can
 * run.
 */
package si.elmevo.common.dl;

import java.io.Serializable;
import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.query.NativeQuery;
import org.hibernate.query.Query;
import org.springframework.beans.factory.InitializingBean;

public abstract class CoreDao implements InitializingBean {

  private SessionFactory sessionFactory;

  public SessionFactory getSessionFactory() {
    return sessionFactory;
  }

  public void setSessionFactory(SessionFactory sessionFactory) {
    this.sessionFactory = sessionFactory;
  }

  protected Session getCurrentSession() throws HibernateException {
    return getSessionFactory().getCurrentSession();
  }

  /**
   * Unlike the other helpers, this returns a new session rather than the context-bound one, and
   * the caller owns it and must close it.
   */
  protected Session openSession() throws HibernateException {
    return getSessionFactory().openSession();
  }

  protected Object createInstance(Object inst) {
    getCurrentSession().save(inst);
    return inst;
  }

  protected Object saveInstance(Object inst) {
    getCurrentSession().saveOrUpdate(inst);
    return inst;
  }

  protected Object updateInstance(Object inst) {
    getCurrentSession().update(inst);
    return inst;
  }

  protected void deleteInstance(Object inst) {
    getCurrentSession().delete(inst);
  }

  /**
   * Returns null when no row has that id.
   */
  protected <T> T getInstance(Class<T> clazz, Serializable id) {
    return (T) getCurrentSession().get(clazz, id);
  }

  protected Query<?> createQuery(String sql) {
    return getCurrentSession().createQuery(sql);
  }

  /**
   * Parameters are bound as soon as the query is built, so every placeholder the binder holds must
   * appear in sql.
   */
  protected Query<?> createQuery(String sql, ParamsBinder paramsBinder) {
    Query<?> query = getCurrentSession().createQuery(sql);
    paramsBinder.bindParams(query);
    return query;
  }

  protected NativeQuery<?> createSQLQuery(String sql) {
    return getCurrentSession().createNativeQuery(sql);
  }

  protected NativeQuery<?> createSQLQuery(String sql, ParamsBinder paramsBinder) {
    NativeQuery<?> nativeQuery = getCurrentSession().createNativeQuery(sql);
    paramsBinder.bindParams(nativeQuery);
    return nativeQuery;
  }

  /**
   * Writes pending changes and then clears the session, so every entity loaded or saved earlier is
   * detached afterwards and later changes to it are no longer tracked.
   */
  protected void flush() {
    getCurrentSession().flush();
    getCurrentSession().clear();
  }

  /**
   * Returns the first row, or null for an empty result, where Query.getSingleResult would throw
   * when no row matches; extra rows are ignored.
   */
  public static Object getSingleResult(Query<?> query) {
    List<?> list = query.getResultList();
    if (list.isEmpty()) {
      return null;
    }
    return list.get(0);
  }

  @Override
  public void afterPropertiesSet() throws Exception {
    if (sessionFactory == null) {
      throw new IllegalArgumentException("Property 'sessionFactory' is requied");
    }
  }

}
