/*
 * Runtime-visible annotation for fields that records a class value, which reflection can read
 * while the program runs.
 */
package si.elmevo.common.dl;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface CollectionType {

    Class<?> value();

}
