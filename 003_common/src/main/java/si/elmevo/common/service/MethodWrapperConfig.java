package si.elmevo.common.service;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Defines method wrapper config. If annotation is associated with method, then
 * {@link ServiceWrapper} wraps the method and logs its errors according to
 * configuration that is associated with this method.
 */
@Target({ ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface MethodWrapperConfig {
	
	/**
	 * If {@link ServiceWrapper} will be used for current method.
	 * 
	 * @return If {@link ServiceWrapper} will be used for current method.
	 */	
	public boolean value() default true;

	/**
	 * If error caught while executing method, will be logged.
	 * 
	 * @return If error caught while executing method, will be logged.
	 */
	public boolean logError() default true;
}
