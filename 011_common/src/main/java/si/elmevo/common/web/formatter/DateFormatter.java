package si.elmevo.common.web.formatter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a date-like field with a SimpleDateFormat pattern for DateFormatterFactory.
 */
@Target({ ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER })
@Retention(RetentionPolicy.RUNTIME)
public @interface DateFormatter {

  /*
   * Date pattern, or a {message.key} resolved from the language resources
   */
  String value();
}
