/*
 * Builds Spring printers and parsers for fields annotated with DateFormatter, converting between
 * text and Date, Calendar, Instant, or an epoch-millisecond Long or BigInteger. Each call resolves
 * the annotation's pattern, which may be a braced message key, for the request locale and builds a
 * fresh SimpleDateFormat, so no formatter instance is shared between calls. When the optional
 * TimezoneResolver is set, it fixes the zone used for both printing and parsing; otherwise the JVM
 * default zone applies.
 */
package si.elmevo.common.web.formatter;

import java.math.BigInteger;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.springframework.format.Parser;
import org.springframework.format.Printer;
import org.springframework.util.ClassUtils;

import si.elmevo.common.utils.StringUtil;

public class DateFormatterFactory extends AbstractFormatterFactory<DateFormatter> {

  /**
   * Optional; if left null, every formatter keeps the JVM's default time zone.
   */
  private TimezoneResolver timezoneResolver;

  public void setTimezoneResolver(TimezoneResolver timezoneResolver) {
    this.timezoneResolver = timezoneResolver;
  }

  public DateFormatterFactory() {
    // long is listed as a supported type and is resolved to Long before the checks below.
    super(new Class<?>[] { Date.class, Calendar.class, Instant.class, Long.class, long.class, BigInteger.class });
  }

  @Override
  public Printer<?> getPrinter(final DateFormatter annotation, Class<?> fieldType) {
    // Maps long to Long so a primitive field reaches the Long branch. The isAssignableFrom checks
    // below also let subclasses such as GregorianCalendar or java.sql.Timestamp take their
    // parent's branch.
    fieldType = ClassUtils.resolvePrimitiveIfNecessary(fieldType);

    if (Date.class.isAssignableFrom(fieldType)) {

      return new Printer<Date>() {

        @Override
        public String print(Date date, Locale locale) {

          // The pattern is resolved on every call because a braced key can yield a different
          // pattern for each locale.
          DateFormat dateFormat = new SimpleDateFormat(getLocalizedMessage(annotation.value(), locale), locale);
          if (timezoneResolver != null) {
            dateFormat.setTimeZone(timezoneResolver.getTimeZone());
          }

          return dateFormat.format(date);
        }
      };
    } else if (Calendar.class.isAssignableFrom(fieldType)) {

      return new Printer<Calendar>() {

        @Override
        public String print(Calendar date, Locale locale) {

          DateFormat dateFormat = new SimpleDateFormat(getLocalizedMessage(annotation.value(), locale), locale);
          if (timezoneResolver != null) {
            dateFormat.setTimeZone(timezoneResolver.getTimeZone());
          }

          return dateFormat.format(date.getTime());
        }
      };
    } else if (Instant.class.isAssignableFrom(fieldType)) {

      return new Printer<Instant>() {

        @Override
        public String print(Instant date, Locale locale) {

          DateFormat dateFormat = new SimpleDateFormat(getLocalizedMessage(annotation.value(), locale), locale);
          if (timezoneResolver != null) {
            dateFormat.setTimeZone(timezoneResolver.getTimeZone());
          }

          // Instant is reduced to epoch milliseconds, so any sub-millisecond part is dropped
          // before formatting.
          return dateFormat.format(new Date(date.toEpochMilli()));
        }
      };
    } else if (Long.class.isAssignableFrom(fieldType)) {

      return new Printer<Long>() {

        @Override
        public String print(Long date, Locale locale) {

          DateFormat dateFormat = new SimpleDateFormat(getLocalizedMessage(annotation.value(), locale), locale);
          if (timezoneResolver != null) {
            dateFormat.setTimeZone(timezoneResolver.getTimeZone());
          }

          // The Long is read as milliseconds since the epoch: 0 with pattern yyyy-MM-dd and zone
          // UTC prints 1970-01-01.
          return dateFormat.format(new Date(date));
        }
      };
    } else if (BigInteger.class.isAssignableFrom(fieldType)) {

      return new Printer<BigInteger>() {

        @Override
        public String print(BigInteger date, Locale locale) {

          DateFormat dateFormat = new SimpleDateFormat(getLocalizedMessage(annotation.value(), locale), locale);
          if (timezoneResolver != null) {
            dateFormat.setTimeZone(timezoneResolver.getTimeZone());
          }

          return dateFormat.format(new Date(date.longValue()));
        }
      };
    } else {

      // Matching is by assignability, so only a type outside these five families ends here.
      throw new RuntimeException("Printer not found for type " + fieldType.getName());
    }
  }

  @Override
  public Parser<?> getParser(final DateFormatter annotation, Class<?> fieldType) {
    fieldType = ClassUtils.resolvePrimitiveIfNecessary(fieldType);

    if (Date.class.isAssignableFrom(fieldType)) {

      return new Parser<Date>() {

        @Override
        public Date parse(String text, Locale locale) throws ParseException {

          // Blank input binds as null instead of failing, which leaves the field empty.
          if (StringUtil.isBlank(text)) {
            return null;
          }

          DateFormat dateFormat = new SimpleDateFormat(getLocalizedMessage(annotation.value(), locale), locale);
          if (timezoneResolver != null) {
            dateFormat.setTimeZone(timezoneResolver.getTimeZone());
          }

          // SimpleDateFormat is lenient by default and parse reads only a leading match. With
          // yyyy-MM-dd, "2021-02-30" gives 2 March 2021, and any text after a valid date is
          // ignored.
          return dateFormat.parse(text.trim());
        }
      };
    } else if (Calendar.class.isAssignableFrom(fieldType)) {

      return new Parser<Calendar>() {

        @Override
        public Calendar parse(String text, Locale locale) throws ParseException {

          if (StringUtil.isBlank(text)) {
            return null;
          }

          DateFormat dateFormat = new SimpleDateFormat(getLocalizedMessage(annotation.value(), locale), locale);

          Calendar calendar = null;
          if (timezoneResolver != null) {
            dateFormat.setTimeZone(timezoneResolver.getTimeZone());
            // The returned Calendar uses the resolver's zone, so fields such as HOUR_OF_DAY read
            // in the same zone the text was parsed in.
            calendar = Calendar.getInstance(timezoneResolver.getTimeZone());
          } else {
            calendar = Calendar.getInstance();
          }

          Date date = dateFormat.parse(text.trim());

          // setTime copies only the parsed instant; the calendar keeps the zone chosen above.
          calendar.setTime(date);

          return calendar;
        }
      };
    } else if (Instant.class.isAssignableFrom(fieldType)) {

      return new Parser<Instant>() {

        @Override
        public Instant parse(String text, Locale locale) throws ParseException {

          if (StringUtil.isBlank(text)) {
            return null;
          }

          DateFormat dateFormat = new SimpleDateFormat(getLocalizedMessage(annotation.value(), locale), locale);
          if (timezoneResolver != null) {
            dateFormat.setTimeZone(timezoneResolver.getTimeZone());
          }

          Date date = dateFormat.parse(text.trim());

          return Instant.ofEpochMilli(date.getTime());
        }
      };
    } else if (Long.class.isAssignableFrom(fieldType)) {

      return new Parser<Long>() {

        @Override
        public Long parse(String text, Locale locale) throws ParseException {

          if (StringUtil.isBlank(text)) {
            return null;
          }

          DateFormat dateFormat = new SimpleDateFormat(getLocalizedMessage(annotation.value(), locale), locale);
          if (timezoneResolver != null) {
            dateFormat.setTimeZone(timezoneResolver.getTimeZone());
          }

          Date date = dateFormat.parse(text.trim());

          // Epoch milliseconds of the parsed instant, the form the Long printer reads back.
          return date.getTime();
        }
      };
    } else if (BigInteger.class.isAssignableFrom(fieldType)) {

      return new Parser<BigInteger>() {

        @Override
        public BigInteger parse(String text, Locale locale) throws ParseException {

          if (StringUtil.isBlank(text)) {
            return null;
          }

          DateFormat dateFormat = new SimpleDateFormat(getLocalizedMessage(annotation.value(), locale), locale);
          if (timezoneResolver != null) {
            dateFormat.setTimeZone(timezoneResolver.getTimeZone());
          }

          Date date = dateFormat.parse(text.trim());

          // Stores the parsed instant as epoch milliseconds, the same value the Long parser
          // returns.
          return new BigInteger(String.valueOf(date.getTime()));
        }
      };
    } else {

      // The branches mirror the printer's, so printer and parser support the same type families.
      throw new RuntimeException("Parser not found for type " + fieldType.getName());
    }
  }
}
