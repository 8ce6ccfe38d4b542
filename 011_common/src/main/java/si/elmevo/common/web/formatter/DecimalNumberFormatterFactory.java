/*
 * Builds Spring printers and parsers for fields annotated with DecimalNumberFormatter, covering
 * byte through BigDecimal. Each call builds a new DecimalFormat via createDecimalFormat from the
 * annotation's pattern and separators, each of which may be a braced message key resolved for the
 * locale. Printers turn null into an empty string. Parsers never return null: they substitute the
 * annotation's defaultValue for blank or unparseable input, and can optionally treat both '.' and
 * ',' as the decimal separator.
 */
package si.elmevo.common.web.formatter;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.Locale;

import org.springframework.format.Parser;
import org.springframework.format.Printer;
import org.springframework.util.ClassUtils;

import si.elmevo.common.utils.StringUtil;

public class DecimalNumberFormatterFactory extends AbstractFormatterFactory<DecimalNumberFormatter> {

  public DecimalNumberFormatterFactory() {
    // Primitive types are declared and resolved to their boxed types before the equals checks
    // below.
    super(new Class<?>[] { Byte.class, byte.class, Short.class, short.class, Integer.class, int.class, Long.class, long.class, Float.class, float.class, Double.class, double.class, BigInteger.class,
        BigDecimal.class });
  }

  @Override
  public Printer<?> getPrinter(final DecimalNumberFormatter annotation, Class<?> fieldType) {
    // Types are matched with equals, so only the exact boxed types listed in the constructor are
    // accepted. This call lets int reach the Integer branch.
    fieldType = ClassUtils.resolvePrimitiveIfNecessary(fieldType);

    if (fieldType.equals(Byte.class)) {

      return new Printer<Byte>() {

        @Override
        public String print(Byte number, Locale locale) {

          // A null field prints as an empty string instead of reaching format, which rejects null
          // with an IllegalArgumentException.
          if (number == null) {
            return "";
          }

          // With pattern #,##0.00, the default separators and 1234.5, this prints 1,234.50.
          DecimalFormat decimalFormat = createDecimalFormat(annotation, locale);

          return decimalFormat.format(number);
        }
      };
    } else if (fieldType.equals(Short.class)) {

      return new Printer<Short>() {

        @Override
        public String print(Short number, Locale locale) {

          if (number == null) {
            return "";
          }

          DecimalFormat decimalFormat = createDecimalFormat(annotation, locale);

          return decimalFormat.format(number);
        }
      };
    } else if (fieldType.equals(Integer.class)) {

      return new Printer<Integer>() {

        @Override
        public String print(Integer number, Locale locale) {

          if (number == null) {
            return "";
          }

          DecimalFormat decimalFormat = createDecimalFormat(annotation, locale);

          return decimalFormat.format(number);
        }
      };
    } else if (fieldType.equals(Long.class)) {

      return new Printer<Long>() {

        @Override
        public String print(Long number, Locale locale) {

          if (number == null) {
            return "";
          }

          DecimalFormat decimalFormat = createDecimalFormat(annotation, locale);

          return decimalFormat.format(number);
        }
      };
    } else if (fieldType.equals(Float.class)) {

      return new Printer<Float>() {

        @Override
        public String print(Float number, Locale locale) {

          if (number == null) {
            return "";
          }

          DecimalFormat decimalFormat = createDecimalFormat(annotation, locale);

          return decimalFormat.format(number);
        }
      };
    } else if (fieldType.equals(Double.class)) {

      return new Printer<Double>() {

        @Override
        public String print(Double number, Locale locale) {

          if (number == null) {
            return "";
          }

          DecimalFormat decimalFormat = createDecimalFormat(annotation, locale);

          return decimalFormat.format(number);
        }
      };
    } else if (fieldType.equals(BigInteger.class)) {

      return new Printer<BigInteger>() {

        @Override
        public String print(BigInteger number, Locale locale) {

          if (number == null) {
            return "";
          }

          DecimalFormat decimalFormat = createDecimalFormat(annotation, locale);

          // DecimalFormat formats BigInteger and BigDecimal through its own big-number path,
          // keeping digits a double would lose.
          return decimalFormat.format(number);
        }
      };
    } else if (fieldType.equals(BigDecimal.class)) {

      return new Printer<BigDecimal>() {

        @Override
        public String print(BigDecimal number, Locale locale) {

          if (number == null) {
            return "";
          }

          DecimalFormat decimalFormat = createDecimalFormat(annotation, locale);

          return decimalFormat.format(number);
        }
      };
    } else {

      // Any type besides the eight boxed number types listed in the constructor ends here.
      throw new RuntimeException("Printer not found for type " + fieldType.getName());
    }
  }

  @Override
  public Parser<?> getParser(final DecimalNumberFormatter annotation, Class<?> fieldType) {
    fieldType = ClassUtils.resolvePrimitiveIfNecessary(fieldType);

    // Each branch below differs only in the boxed type it returns and the conversion applied to
    // the parsed Number.
    if (fieldType.equals(Byte.class)) {

      return new Parser<Byte>() {

        @Override
        public Byte parse(String text, Locale locale) throws ParseException {

          if (StringUtil.isBlank(text)) {
            // Blank input returns the parsed defaultValue, so "0" gives 0. A defaultValue the
            // target type cannot parse makes this line, and the fallback below, throw
            // NumberFormatException.
            return Byte.parseByte(annotation.defaultValue());
          }

          DecimalFormat decimalFormat = createDecimalFormat(annotation, locale);

          if (annotation.unifyDecimalSeperator()) {
            // With unifyDecimalSeperator set and decimal separator '.', both "1,5" and "1.5"
            // become "1.5" before parsing.
            text = text.replace('.', decimalFormat.getDecimalFormatSymbols().getDecimalSeparator());
            text = text.replace(',', decimalFormat.getDecimalFormatSymbols().getDecimalSeparator());
          }

          try {
            // parse reads only a leading number and returns a Long or Double, which byteValue then
            // narrows. So "12.7" gives 12, and "12abc" also gives 12.
            return decimalFormat.parse(text.trim()).byteValue();
          } catch (Exception e) {
            return Byte.parseByte(annotation.defaultValue());
          }
        }
      };
    } else if (fieldType.equals(Short.class)) {

      return new Parser<Short>() {

        @Override
        public Short parse(String text, Locale locale) throws ParseException {

          if (StringUtil.isBlank(text)) {
            return Short.parseShort(annotation.defaultValue());
          }

          DecimalFormat decimalFormat = createDecimalFormat(annotation, locale);

          if (annotation.unifyDecimalSeperator()) {
            text = text.replace('.', decimalFormat.getDecimalFormatSymbols().getDecimalSeparator());
            text = text.replace(',', decimalFormat.getDecimalFormatSymbols().getDecimalSeparator());
          }

          try {
            return decimalFormat.parse(text.trim()).shortValue();
          } catch (Exception e) {
            return Short.parseShort(annotation.defaultValue());
          }
        }
      };
    } else if (fieldType.equals(Integer.class)) {

      return new Parser<Integer>() {

        @Override
        public Integer parse(String text, Locale locale) throws ParseException {

          if (StringUtil.isBlank(text)) {
            return Integer.parseInt(annotation.defaultValue());
          }

          DecimalFormat decimalFormat = createDecimalFormat(annotation, locale);

          if (annotation.unifyDecimalSeperator()) {
            text = text.replace('.', decimalFormat.getDecimalFormatSymbols().getDecimalSeparator());
            text = text.replace(',', decimalFormat.getDecimalFormatSymbols().getDecimalSeparator());
          }

          try {
            return decimalFormat.parse(text.trim()).intValue();
          } catch (Exception e) {
            return Integer.parseInt(annotation.defaultValue());
          }
        }
      };
    } else if (fieldType.equals(Long.class)) {
      return new Parser<Long>() {

        @Override
        public Long parse(String text, Locale locale) throws ParseException {

          if (StringUtil.isBlank(text)) {
            // The default must be an integer string such as "0"; Long.parseLong rejects "0.0" with
            // NumberFormatException.
            return Long.parseLong(annotation.defaultValue());
          }

          DecimalFormat decimalFormat = createDecimalFormat(annotation, locale);

          if (annotation.unifyDecimalSeperator()) {
            text = text.replace('.', decimalFormat.getDecimalFormatSymbols().getDecimalSeparator());
            text = text.replace(',', decimalFormat.getDecimalFormatSymbols().getDecimalSeparator());
          }

          try {
            // With unifyDecimalSeperator off and pattern #,##0, "1,234" is read with its grouping
            // separator and gives 1234.
            return decimalFormat.parse(text.trim()).longValue();
          } catch (Exception e) {
            return Long.parseLong(annotation.defaultValue());
          }
        }
      };
    } else if (fieldType.equals(Float.class)) {
      return new Parser<Float>() {

        @Override
        public Float parse(String text, Locale locale) throws ParseException {

          if (StringUtil.isBlank(text)) {
            // Float.parseFloat accepts decimal defaults, so both "0" and "0.5" work here.
            return Float.parseFloat(annotation.defaultValue());
          }

          DecimalFormat decimalFormat = createDecimalFormat(annotation, locale);

          if (annotation.unifyDecimalSeperator()) {
            text = text.replace('.', decimalFormat.getDecimalFormatSymbols().getDecimalSeparator());
            text = text.replace(',', decimalFormat.getDecimalFormatSymbols().getDecimalSeparator());
          }

          try {
            // floatValue converts the parsed Long or Double, so digits beyond float precision are
            // rounded away.
            return decimalFormat.parse(text.trim()).floatValue();
          } catch (Exception e) {
            return Float.parseFloat(annotation.defaultValue());
          }
        }
      };
    } else if (fieldType.equals(Double.class)) {

      return new Parser<Double>() {

        @Override
        public Double parse(String text, Locale locale) throws ParseException {

          if (StringUtil.isBlank(text)) {
            return Double.parseDouble(annotation.defaultValue());
          }

          DecimalFormat decimalFormat = createDecimalFormat(annotation, locale);

          if (annotation.unifyDecimalSeperator()) {
            text = text.replace('.', decimalFormat.getDecimalFormatSymbols().getDecimalSeparator());
            text = text.replace(',', decimalFormat.getDecimalFormatSymbols().getDecimalSeparator());
          }

          try {
            // An integral text such as "3" comes back from parse as Long 3, and doubleValue turns
            // it into 3.0.
            return decimalFormat.parse(text.trim()).doubleValue();
          } catch (Exception e) {
            return Double.parseDouble(annotation.defaultValue());
          }
        }
      };
    } else if (fieldType.equals(BigInteger.class)) {
      return new Parser<BigInteger>() {

        @Override
        public BigInteger parse(String text, Locale locale) throws ParseException {

          if (StringUtil.isBlank(text)) {
            // new BigInteger needs an integer string; "0" gives zero.
            return new BigInteger(annotation.defaultValue());
          }

          DecimalFormat decimalFormat = createDecimalFormat(annotation, locale);

          if (annotation.unifyDecimalSeperator()) {
            text = text.replace('.', decimalFormat.getDecimalFormatSymbols().getDecimalSeparator());
            text = text.replace(',', decimalFormat.getDecimalFormatSymbols().getDecimalSeparator());
          }

          try {
            // Makes parse return a BigDecimal instead of a Long or Double, which the cast below
            // relies on.
            decimalFormat.setParseBigDecimal(true);
            Number number = decimalFormat.parse(text.trim());
            // A fractional number makes toBigIntegerExact throw, so e.g. "2.5" throws
            // here and falls back to the default.
            return ((BigDecimal) number).toBigIntegerExact();
          } catch (Exception e) {
            return new BigInteger(annotation.defaultValue());
          }
        }
      };
    } else if (fieldType.equals(BigDecimal.class)) {
      return new Parser<BigDecimal>() {

        @Override
        public BigDecimal parse(String text, Locale locale) throws ParseException {

          if (StringUtil.isBlank(text)) {
            // A default such as "0.00" keeps its scale of 2 in the resulting BigDecimal.
            return new BigDecimal(annotation.defaultValue());
          }

          DecimalFormat decimalFormat = createDecimalFormat(annotation, locale);

          if (annotation.unifyDecimalSeperator()) {
            text = text.replace('.', decimalFormat.getDecimalFormatSymbols().getDecimalSeparator());
            text = text.replace(',', decimalFormat.getDecimalFormatSymbols().getDecimalSeparator());
          }

          try {
            // Without setParseBigDecimal the result is a Long or Double, so "2.5" arrives as
            // Double 2.5 and its toString "2.5" builds the BigDecimal.
            Number number = decimalFormat.parse(text.trim());
            return new BigDecimal(number.toString());
          } catch (Exception e) {
            return new BigDecimal(annotation.defaultValue());
          }
        }
      };
    } else {

      throw new RuntimeException("Parser not found for type " + fieldType.getName());
    }
  }

  /**
   * Starts from the locale's symbols and overrides the decimal and grouping separators with the
   * first character of each resolved annotation value. It then applies the resolved pattern, whose
   * '.' and ',' keep their standard pattern meaning whatever symbols are set.
   */
  private DecimalFormat createDecimalFormat(DecimalNumberFormatter annotation, Locale locale) {

    DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols(locale);

    // The defaults are "." and ",", so the locale's own separators survive only when an annotation
    // sets one to the empty string.
    if (annotation.decimalSeparator() != null && !annotation.decimalSeparator().isEmpty()) {
      // Only the first character counts, so a resolved value of ", " sets ',' as the separator.
      char decimalSeparator = getLocalizedMessage(annotation.decimalSeparator(), locale).charAt(0);
      decimalFormatSymbols.setDecimalSeparator(decimalSeparator);
    }

    if (annotation.groupingSeparator() != null && !annotation.groupingSeparator().isEmpty()) {
      char groupingSeparator = getLocalizedMessage(annotation.groupingSeparator(), locale).charAt(0);
      decimalFormatSymbols.setGroupingSeparator(groupingSeparator);
    }

    // The pattern may also be a braced key, so one annotation can yield a different pattern for
    // each locale.
    return new DecimalFormat(getLocalizedMessage(annotation.value(), locale), decimalFormatSymbols);
  }
}
