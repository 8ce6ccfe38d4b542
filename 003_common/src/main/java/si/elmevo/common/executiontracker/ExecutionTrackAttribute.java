/*
 * Runtime-visible parameter annotation whose single required value element allows the short form
 * @ExecutionTrackAttribute("name").
 */
package si.elmevo.common.executiontracker;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface ExecutionTrackAttribute
{
	String value();
}
