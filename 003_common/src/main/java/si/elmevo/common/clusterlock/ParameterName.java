package si.elmevo.common.clusterlock;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Defines the name of the parameter as it is used by SpEL in {@link ClusterLock} annotation.
 */
@Target (ElementType.PARAMETER)
@Retention (RetentionPolicy.RUNTIME)
public @interface ParameterName {
    // Variable name under which the argument is bound for the key expression, referenced there as
    // #name.
    String value();
}
