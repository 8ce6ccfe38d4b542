/*
 * Method annotation kept at runtime and read by UsageCollector; value false excludes that method
 * from usage tracking, and the default true keeps it.
 */
package si.elmevo.common.usage;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = { ElementType.METHOD })
@Retention(value = RetentionPolicy.RUNTIME)
public @interface UsageLoggerConfig {

  public abstract boolean value() default true;

}
