/*
 * Annotation naming the DecimalFormat pattern and separator characters used to print and parse a
 * number field.
 */
package si.elmevo.common.web.formatter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER })
@Retention(RetentionPolicy.RUNTIME)
public @interface DecimalNumberFormatter {
  /*
   * Decimal pattern, or a {message.key} resolved from the language resources
   */
  String value();

  String decimalSeparator() default ".";

  String groupingSeparator() default ",";

  boolean unifyDecimalSeperator() default false;

  // Text parsed into the field's type whenever input is blank or cannot be parsed.
  String defaultValue() default "0";
}
