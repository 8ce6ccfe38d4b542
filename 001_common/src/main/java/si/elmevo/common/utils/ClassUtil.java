package si.elmevo.common.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class ClassUtil {

    private ClassUtil() {
    }

    /** Public no-argument "get" + field name method (any case) whose return type accepts the field's type. */
    public static Method findGetterMethod(Field field) {
        String methodName = "get" + field.getName();
        for (Method method : field.getDeclaringClass().getMethods()) {
            // Names match ignoring case, so field "url" finds getURL; the first match found wins.
            if (method.getParameterCount() == 0 && method.getName().equalsIgnoreCase(methodName)
                    && method.getReturnType().isAssignableFrom(field.getType())) {
                return method;
            }
        }
        // Null when no public method matches, including inherited ones.
        return null;
    }

    /** Public one-argument "set" + field name method (any case) that takes the field's type. */
    public static Method findSetterMethod(Field field) {
        String methodName = "set" + field.getName();
        for (Method method : field.getDeclaringClass().getMethods()) {
            if (method.getParameterCount() == 1 && method.getName().equalsIgnoreCase(methodName)
                    && method.getParameterTypes()[0].isAssignableFrom(field.getType())) {
                return method;
            }
        }
        return null;
    }
}
