package si.elmevo.common.dl.adapters.database;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * How {@link SimpleDatabaseAdapterProvider} fills one target field: the source getter, the target
 * setter, the source field and, for collections, the element class.
 */
public class FieldInfo {

    private Method getter;

    private Method setter;

    private Field mappingField;

    private Class<?> collectionType;

    /**
     * All four values are fixed at construction; there are no setters.
     */
    public FieldInfo(Method getter, Method setter, Field mappingField, Class<?> collectionType) {
        this.getter = getter;
        this.setter = setter;
        this.mappingField = mappingField;
        this.collectionType = collectionType;
    }

    public Method getGetter() {
        return getter;
    }

    public Method getSetter() {
        return setter;
    }

    public Field getMappingField() {
        return mappingField;
    }

    public Class<?> getCollectionType() {
        return collectionType;
    }

}
