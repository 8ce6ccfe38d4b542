package si.elmevo.common.clusterlock;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to lock method in same way {@link Lock} interface from {@link LockService} does.
 */
@Target ( { ElementType.METHOD })
@Retention (RetentionPolicy.RUNTIME)
public @interface ClusterLock {

    /**
     * Lock service manager to use for obtaining lock.
     * If evaluates to empty string than default one is used.
     *
     * @return LockService bean name
     */
    String lockService() default "";

    /**
     * Optional key expression used for difference separate locks while locking methods with annotation.
     * <p/>
     * By default locking is generated using method name and parameter types.
     *
     * @return Key expression added on generated lock name
     */
    String key() default "";

    /**
     * Timeout in miliseconds for which this method tries to obtain lock and terminates after timeout.
     * <p/>
     * Default value is zero which means wait indefinetly for lock.
     *
     * @return timeout in miliseconds
     */
    long acquireLockTimeout() default 0;
}
