/*
 * Marks methods for usage tracking; runtime retention lets reflection find it, and it carries no
 * settings.
 */
package si.elmevo.common.executiontracker;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface UsageTrackConfig {
    
}
