/*
 * Marker for parameters, kept at runtime so reflection can detect it; it carries no elements.
 */
package si.elmevo.common.executiontracker;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface ExecutionTrackId
{
}
