/*
 * A reflection-based adapter that copies matching properties from a source class to a target
 * class, and that can turn an example object into an SQL condition fragment. afterPropertiesSet
 * must run once fromClass and toClass are set: it pairs each target field with a same-named source
 * field, the source getter and the target setter, and stores them in toFieldInfos. create and
 * applyFilterByExample only walk that map, so any field left out at setup is never copied or
 * filtered. Nested Pojo or Dto values and collection elements are converted by calling back into
 * the pool given through setAdapterPool.
 */
package si.elmevo.common.dl.adapters.database;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Date;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

import si.elmevo.common.dl.CollectionType;
import si.elmevo.common.dl.Dto;
import si.elmevo.common.dl.ParamsBinder;
import si.elmevo.common.dl.Pojo;
import si.elmevo.common.dl.adapters.AdapterPool;
import si.elmevo.common.dl.adapters.AdapterPoolAware;
import si.elmevo.common.dl.adapters.AdapterProvider;
import si.elmevo.common.utils.ClassUtil;
import si.elmevo.common.utils.ObjectUtil;

/**
 * Implementation of {@link AdapterProvider} that implements {@link DatabaseAdapterProvider}<br/>
 * If implemented to {@link AdapterProvider} then pool will set a reference to itself.
 */
public class SimpleDatabaseAdapterProvider implements AdapterProvider<Object, Object>,
        DatabaseAdapterProvider<Object, Object>, AdapterPoolAware, InitializingBean {

    private static final Logger LOGGER = LoggerFactory
            .getLogger(SimpleDatabaseAdapterProvider.class);

    /**
     * Set by the pool through setAdapterPool; create relies on it to convert nested objects and
     * collection elements.
     */
    protected DatabaseAdapterPool adapterPool;

    protected Class<?> fromClass;

    protected Class<?> toClass;

    /** Simulate provided class */
    protected Class<?> simulateToClass = null;

    /**
     * Filled by afterPropertiesSet. Each key is a target field, and each value holds the source
     * getter, the target setter, the source field and, for collections, the element class. Because
     * this is a HashMap, the order of iteration, and so the order of clauses in a filter, is not
     * declaration order.
     */
    protected Map<Field, FieldInfo> toFieldInfos = new HashMap<Field, FieldInfo>();

    /** Creates empty adapter which can create one to one mapping */
    public SimpleDatabaseAdapterProvider() {
    }

    /**
     * Creates simple empty adapter which can create only one to one mapping
     * 
     * @param fromClass - source class
     * @param toClass - target class
     */
    public SimpleDatabaseAdapterProvider(Class<?> fromClass, Class<?> toClass) {
        // The classes are only stored here; afterPropertiesSet must still run to build the field
        // mappings.
        this.fromClass = fromClass;
        this.toClass = toClass;
    }

    @Override
    public void setAdapterPool(AdapterPool adapterPool) {
        // The cast means this provider can only be added to a DatabaseAdapterPool; any other pool
        // raises ClassCastException here.
        this.adapterPool = (DatabaseAdapterPool) adapterPool;
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public Object create(Object source) {
        try {
            // toClass needs an accessible no-argument constructor. Any failure in this method
            // outside nested-object conversion is logged, and null is returned instead of a partly
            // filled object.
            final Object to = toClass.newInstance();

            for (Field field : toFieldInfos.keySet()) {
                FieldInfo fieldInfo = toFieldInfos.get(field);
                Field mappingField = fieldInfo.getMappingField();
                // Collections are copied element by element, and the pool converts each element to
                // the class named by @CollectionType.
                if (Collection.class.isAssignableFrom(field.getType())) {
                    final Collection fromCollection = (Collection) fieldInfo.getGetter().invoke(source);
                    Collection toCollection = null;
                    // Only a Set source gets a new HashSet. A List, any other collection or a null
                    // value leaves toCollection null, and the target field is not set.
                    if (fromCollection instanceof Set) {
                        toCollection = new HashSet();
                    }
                    if (toCollection != null) {
                        for (Object fromData : fromCollection) {
                            // A null element converts to null and is still added.
                            Object toData = adapterPool.create(fieldInfo.getCollectionType(), fromData);
                            toCollection.add(toData);
                        }
                        fieldInfo.getSetter().invoke(to, toCollection);
                    }
                } else {
                    // Nested Pojo or Dto values go through the pool, which picks the adapter from
                    // the value's runtime class. A failure here is logged and skips only this
                    // field.
                    if (Pojo.class.isAssignableFrom(field.getType()) || Dto.class.isAssignableFrom(field.getType())) {
                        // nested object is converted by the pool
                        try {
                            if (mappingField != null) {
                                Object value = fieldInfo.getGetter().invoke(source);
                                if (value != null) {
                                    Object fieldValue = adapterPool.create(field.getType(), value);
                                    fieldInfo.getSetter().invoke(to, fieldValue);
                                }
                            }
                        } catch (Exception e) {
                            LOGGER.error("Error mapping field " + field.getName(), e);
                        }

                    } else {
                        // Plain values are copied by reference, and a null source value leaves the
                        // target's default in place.
                        Object value = fieldInfo.getGetter().invoke(source);
                        if (mappingField != null && value != null) {
                            fieldInfo.getSetter().invoke(to, value);
                        }
                    }
                }
            }
            return to;
        } catch (Exception e) {
            LOGGER.error("Error while copying data", e);
        }
        return null;
    }

    @Override
    public void applyFilterByExample(StringBuilder sqlQuery, ParamsBinder params, Object example) {
        applyFilterByExample(sqlQuery, params, example, true);
    }

    @Override
    public void applyFilterByExample(StringBuilder sqlQuery, ParamsBinder params, Object example,
            boolean caseSensitive) {
        // This check runs before the null test, so toClass must be a Dto even when the example is
        // null.
        if (!Dto.class.isAssignableFrom(toClass)) {
            throw new UnsupportedOperationException(toClass.getName() + " is not sub class from Dto");
        }
        if (example == null) {
            return;
        }
        try {
            StringBuilder sql = new StringBuilder();
            // Each non-null value read from the example becomes one condition. Conditions are
            // joined with " and", and the column is the target field's Java name prefixed by the
            // alias main.
            for (Field field : toFieldInfos.keySet()) {
                FieldInfo fieldInfo = toFieldInfos.get(field);
                // The getter belongs to the source class, so the example should be a fromClass
                // instance; the pool's lookup by runtime class supplies one. A mismatch fails
                // inside invoke and ends up in the catch below.
                Object value = fieldInfo.getGetter().invoke(example);

                if (value == null) {
                    continue;
                }

                final String tableFieldName = field.getName();

                if (sql.length() > 0) {
                    sql.append(" and");
                }

                // Example: a String field name holding "Jo%" with caseSensitive false yields "
                // UPPER(main.name) like UPPER(p)", where p is whatever params.addParam returns.
                // The same field holding "Jo" yields " main.name=p" regardless of caseSensitive.
                if (field.getGenericType().equals(String.class)) {
                    String val = (String) value;
                    if (val.indexOf('%') >= 0) {
                        if (caseSensitive) {
                            sql.append(" main.");
                            sql.append(tableFieldName);
                            sql.append(" like ");
                            sql.append(params.addParam(val));
                        } else {
                            sql.append(" UPPER(main.");
                            sql.append(tableFieldName);
                            sql.append(") like UPPER(");
                            sql.append(params.addParam(val));
                            sql.append(")");
                        }
                    } else {
                        sql.append(" main.");
                        sql.append(tableFieldName);
                        sql.append("=");
                        sql.append(params.addParam(val));
                    }
                } else if (field.getGenericType().equals(Character.class)) {
                    sql.append(" main.");
                    sql.append(tableFieldName);
                    sql.append("=");
                    sql.append(params.addParam((Character) value));
                } else if (field.getGenericType().equals(Byte.class)) {
                    sql.append(" main.");
                    sql.append(tableFieldName);
                    sql.append("=");
                    sql.append(params.addParam((Byte) value));
                } else if (field.getGenericType().equals(Short.class)) {
                    sql.append(" main.");
                    sql.append(tableFieldName);
                    sql.append("=");
                    sql.append(params.addParam((Short) value));
                } else if (field.getGenericType().equals(Integer.class)) {
                    sql.append(" main.");
                    sql.append(tableFieldName);
                    sql.append("=");
                    sql.append(params.addParam((Integer) value));
                } else if (field.getGenericType().equals(Long.class)) {
                    sql.append(" main.");
                    sql.append(tableFieldName);
                    sql.append("=");
                    sql.append(params.addParam((Long) value));
                } else if (field.getGenericType().equals(Float.class)) {
                    sql.append(" main.");
                    sql.append(tableFieldName);
                    sql.append("=");
                    sql.append(params.addParam((Float) value));
                } else if (field.getGenericType().equals(Double.class)) {
                    sql.append(" main.");
                    sql.append(tableFieldName);
                    sql.append("=");
                    sql.append(params.addParam((Double) value));
                } else if (field.getGenericType().equals(Date.class)) {
                    sql.append(" main.");
                    sql.append(tableFieldName);
                    sql.append("=");
                    sql.append(params.addParam((Date) value));
                } else if (field.getGenericType().equals(Calendar.class)) {
                    sql.append(" main.");
                    sql.append(tableFieldName);
                    sql.append("=");
                    sql.append(params.addParam((Calendar) value));
                } else if (field.getGenericType().equals(Boolean.class)) {
                    sql.append(" main.");
                    sql.append(tableFieldName);
                    sql.append("=");
                    sql.append(params.addParam((Boolean) value));
                } else if (value instanceof Pojo) {
                    sql.append(" main.");
                    sql.append(tableFieldName);
                    sql.append(".id=");
                    Pojo<?> subPojo = (Pojo<?>) value;
                    if (subPojo.getId() instanceof Integer) {
                        sql.append(params.addParam((Integer) subPojo.getId()));
                    } else if (subPojo.getId() instanceof Long) {
                        sql.append(params.addParam((Long) subPojo.getId()));
                    } else {
                        sql.append(params.addParam((Object) subPojo.getId()));
                    }
                } else {
                    sql.append(" main.");
                    sql.append(tableFieldName);
                    sql.append("=");
                    sql.append(params.addParam(value));
                }
            }
            // With no non-null values nothing is appended. Otherwise the fragment is wrapped in
            // parentheses and appended with no leading "where" or "and".
            if (sql.length() > 0) {
                sqlQuery.append(" (");
                sqlQuery.append(sql);
                sqlQuery.append(")");
            }

        } catch (Exception e) {
            // The fragment is built in its own buffer, so sqlQuery is unchanged when reflection or
            // binding fails. The failure is logged and rethrown as IllegalStateException.
            LOGGER.error("Error adding example filter", e);
            throw new IllegalStateException("Error adding example filter", e);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public Class<Object> getFromClass() {
        return (Class<Object>) fromClass;
    }

    /** @param fromClass - source class */
    public void setFromClass(Class<?> fromClass) {
        this.fromClass = fromClass;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Class<Object> getToClass() {
        // When set, simulateToClass is the class the pool registers this adapter under, while
        // create still instantiates toClass. A request for the simulated class is therefore
        // answered with toClass instances.
        if (simulateToClass != null) {
            return (Class<Object>) simulateToClass;
        }
        return (Class<Object>) toClass;
    }

    /** @param toClass - target class */
    public void setToClass(Class<?> toClass) {
        this.toClass = toClass;
    }

    /** @param simulateToClass - provided class will be simulated */
    public void setSimulateToClass(Class<?> simulateToClass) {
        this.simulateToClass = simulateToClass;
    }

    /** @return simulated class */
    public Class<?> getSimulateToClass() {
        return simulateToClass;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Spring calls this through InitializingBean; both classes must be set before any mapping
        // is built.
        if (fromClass == null) {
            throw new IllegalArgumentException("Property 'fromClass' is requied");
        }
        if (toClass == null) {
            throw new IllegalArgumentException("Property 'toClass' is requied");
        }

        List<Field> fromFields = null;
        List<Field> toFields = null;

        // A Dto class contributes only its annotation-mapped fields. Any other class is read as a
        // Pojo hierarchy, which yields no fields if the class is not a Pojo at all.
        if (Dto.class.isAssignableFrom(fromClass)) {
            fromFields = getDtoFields(fromClass);
        } else {
            fromFields = getPojoFields(fromClass);
        }

        if (Dto.class.isAssignableFrom(toClass)) {
            toFields = getDtoFields(toClass);
        } else {
            toFields = getPojoFields(toClass);
        }

        for (Field toField : toFields) {
            final Method toSetter = findSetterMethod(toField);
            Field fromField = null;
            Method fromGetter = null;
            // A Dto-typed target field pairs with a Pojo-typed source field of the same name, and
            // the reverse, because the pool converts between them. For other fields the source
            // type must be the target type or a subtype of it. Names are compared
            // case-insensitively.
            if (Dto.class.isAssignableFrom(toField.getType())) {
                fromField = findMappingField(toField.getName(), Pojo.class, fromFields);
            } else if (Pojo.class.isAssignableFrom(toField.getType())) {
                fromField = findMappingField(toField.getName(), Dto.class, fromFields);
            } else {
                fromField = findMappingField(toField.getName(), toField.getType(), fromFields);
            }
            if (fromField != null) {
                fromGetter = findGetterMethod(fromField);
            }

            // A field with no setter, no matching source field or no getter is left out of the
            // mapping without any error.
            if (toSetter == null || fromField == null || fromGetter == null) {
                continue;
            }

            // Lazy relationships on the source are left out, so create never reads them and
            // filters never include them.
            if (isMarkedAsLazy(fromField)) {
                continue;
            }

            Class<?> collectionType = null;
            // A collection field needs @CollectionType naming a Pojo or Dto element class;
            // otherwise it is skipped.
            if (Collection.class.isAssignableFrom(toField.getType())) {
                collectionType = getCollectionType(toField);
                if (collectionType == null) {
                    continue;
                }
                if (!Pojo.class.isAssignableFrom(collectionType) && !Dto.class.isAssignableFrom(collectionType)) {
                    continue;
                }
            }

            toFieldInfos.put(toField, new FieldInfo(fromGetter, toSetter, fromField, collectionType));
        }

    }

    // helper methods

    /**
     * @param field - field to find setter
     * @return setter that can set provided field if not found or there is no mathing property then null is returned
     */
    protected static Method findSetterMethod(Field field) {
        return ClassUtil.findSetterMethod(field);
    }

    /**
     * @param c - {@link Pojo} class
     * @return pojo fields
     */
    @SuppressWarnings("rawtypes")
    protected static List<Field> getPojoFields(Class c) {
        List<Field> fields = new LinkedList<Field>();
        Class currentClass = c;
        // Walks up the hierarchy while each class is still a Pojo type and collects every declared
        // field, static ones included; subclass fields come first.
        while (Pojo.class.isAssignableFrom(currentClass)) {
            Field[] declaredFields = currentClass.getDeclaredFields();
            for (int i = 0; i < declaredFields.length; i++) {
                fields.add(declaredFields[i]);
            }
            currentClass = currentClass.getSuperclass();
        }
        return fields;
    }

    /**
     * @param c - {@link Dto} class
     * @return dto fields mapped to database
     */
    @SuppressWarnings("rawtypes")
    protected static List<Field> getDtoFields(Class c) {
        List<Field> fields = new LinkedList<Field>();
        Class currentClass = c;
        // The same walk for Dto types, but only fields that pass isDtoFieldMapped are kept.
        while (Dto.class.isAssignableFrom(currentClass)) {
            Field[] declaredFields = currentClass.getDeclaredFields();
            for (int i = 0; i < declaredFields.length; i++) {
                Field field = declaredFields[i];

                // is field mapped to database?
                if (isDtoFieldMapped(field)) {
                    fields.add(field);
                }
            }
            currentClass = currentClass.getSuperclass();
        }
        return fields;
    }

    /** Searches annotations */
    protected static boolean isDtoFieldMapped(Field field) {
        // A field counts as mapped when it carries Column, JoinColumn, OneToMany, JoinTable or
        // OneToOne. ManyToOne and ManyToMany alone do not qualify.
        for (Annotation annotation : field.getAnnotations()) {
            if (annotation instanceof Column) {
                return true;
            } else if (annotation instanceof JoinColumn) {
                return true;
            } else if (annotation instanceof OneToMany) {
                return true;
            } else if (annotation instanceof JoinTable) {
                return true;
            } else if (annotation instanceof OneToOne) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param fieldName - field name
     * @param targetFieldValueClass - type of class
     * @param fields - field that has to be searched
     * @return field that has the same name and value class
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    protected static Field findMappingField(String fieldName, Class targetFieldValueClass, List<Field> fields) {
        // Returns the first match in list order, so a subclass field wins over a same-named
        // superclass field. A same-named field of an unsuitable type is passed over and the search
        // continues.
        for (Field field : fields) {
            if (field.getName().equalsIgnoreCase(fieldName)) {
                if (targetFieldValueClass.isAssignableFrom(field.getType())) {
                    return field;
                }
            }
        }
        return null;
    }

    /** @return value of field for object */
    protected static Object getValue(Field field, Object object) {
        try {
            // Failures are logged and returned as null, so a caller cannot tell a failure from a
            // null field value.
            return ObjectUtil.getValue(field, object);
        } catch (Exception e) {
            LOGGER.error("Error while getting field value for field " + field.getDeclaringClass().getName() + "." + field.getName(), e);
        }
        return null;
    }

    /**
     * Find getter method for field.
     * 
     * @param field - field to search
     * @return getter that can read provided field if not found or there is no mathing property then null is returned
     */
    protected static Method findGetterMethod(Field field) {
        return ClassUtil.findGetterMethod(field);
    }

    /** sets value for field to object */
    protected static void setValue(Field field, Object object, Object value) {
        try {
            ObjectUtil.setValue(field, object, value);
        } catch (Exception e) {
            LOGGER.error("Error while setting field value for field " + field.getDeclaringClass().getName() + "." + field.getName(), e);
        }
    }

    /** @return true if field is marked as lazy */
    protected boolean isMarkedAsLazy(Field field) {
        // Only the first relationship annotation found decides; a field without one is not lazy.
        for (Annotation annotation : field.getAnnotations()) {
            if (annotation instanceof ManyToOne) {
                final ManyToOne manyToOne = (ManyToOne) annotation;
                return manyToOne.fetch() == FetchType.LAZY;
            } else if (annotation instanceof OneToOne) {
                final OneToOne oneToOne = (OneToOne) annotation;
                return oneToOne.fetch() == FetchType.LAZY;
            } else if (annotation instanceof OneToMany) {
                final OneToMany oneToMany = (OneToMany) annotation;
                return oneToMany.fetch() == FetchType.LAZY;
            } else if (annotation instanceof ManyToMany) {
                final ManyToMany manyToMany = (ManyToMany) annotation;
                return manyToMany.fetch() == FetchType.LAZY;
            }
        }
        return false;
    }

    /** @return Collection type from annotation */
    protected Class<?> getCollectionType(Field field) {
        // Returns null when the annotation is absent, which makes afterPropertiesSet skip the
        // collection field.
        for (Annotation annotation : field.getAnnotations()) {
            if (annotation instanceof CollectionType) {
                final CollectionType collectionType = (CollectionType) annotation;
                return collectionType.value();
            }
        }
        return null;
    }

}
