/*
 * Checks three annotation-driven formatter factories, for dates, decimal numbers and durations, by
 * registering them with a FormattingConversionService and converting through annotated fields of
 * Form. A pattern in braces is looked up as a message key in the application context for the
 * current locale, and the date factory converts in the time zone its resolver supplies. Each
 * conversion uses a TypeDescriptor built from the field, which is how the service finds that
 * field's annotation.
 */
package si.elmevo.common.web.formatter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.context.support.StaticApplicationContext;
import org.springframework.core.convert.TypeDescriptor;
import org.springframework.format.Printer;
import org.springframework.format.support.FormattingConversionService;

class FormatterFactoryTest {

  static class Form {
    @DateFormatter("{date.pattern}")
    Date date;
    @DecimalNumberFormatter("#,##0.00")
    Double amount;
    @TimeFormatter
    Long duration;
    @TimeFormatter(hour = false)
    Long minutes;
    /**
     * A primitive double field, to check that the number parser also answers for double.class.
     */
    @DecimalNumberFormatter("0.00")
    double rate;
  }

  @AfterEach
  void resetLocale() {
    // LocaleContextHolder keeps the locale per thread, so it is reset to keep later tests from
    // seeing English.
    LocaleContextHolder.resetLocaleContext();
  }

  @Test
  void annotatedFieldsArePrintedAndParsed() throws Exception {
    StaticApplicationContext context = new StaticApplicationContext();
    context.getStaticMessageSource().addMessage("date.pattern", Locale.ENGLISH, "dd.MM.yyyy HH:mm");
    context.refresh();
    LocaleContextHolder.setLocale(Locale.ENGLISH);

    DateFormatterFactory dateFactory = new DateFormatterFactory();
    dateFactory.setApplicationContext(context);
    dateFactory.setTimezoneResolver(() -> TimeZone.getTimeZone("GMT+05:00"));
    DecimalNumberFormatterFactory decimalFactory = new DecimalNumberFormatterFactory();
    decimalFactory.setApplicationContext(context);
    TimeFormatterFactory timeFactory = new TimeFormatterFactory();
    timeFactory.setApplicationContext(context);
    FormattingConversionService service = new FormattingConversionService();
    service.addFormatterForFieldAnnotation(dateFactory);
    service.addFormatterForFieldAnnotation(decimalFactory);
    service.addFormatterForFieldAnnotation(timeFactory);

    // The resolver's zone is five hours ahead of GMT, so epoch 0 prints as 05:00 on 1 January
    // 1970, and parsing that text in the same zone gives epoch 0 back.
    assertEquals("01.01.1970 05:00", print(service, "date", new Date(0)));
    assertEquals(new Date(0), parse(service, "date", "01.01.1970 05:00"));
    assertEquals("1,234.50", print(service, "amount", 1234.5));
    assertEquals(1234.5, parse(service, "amount", "1,234.50"));
    // 3723 splits as 1 × 3600 + 2 × 60 + 3, printed as hours, minutes and seconds: 01:02:03.
    assertEquals("01:02:03", print(service, "duration", 3723L));
    assertEquals(3723L, parse(service, "duration", "01:02:03"));

    DateFormatter annotation = Form.class.getDeclaredField("date").getAnnotation(DateFormatter.class);
    // A parser taken straight from the factory returns null for blank text instead of failing.
    assertNull(dateFactory.getParser(annotation, Date.class).parse("  ", Locale.ENGLISH));
  }

  @Test
  void durationWithoutHoursRoundTrips() throws Exception {
    TimeFormatter annotation = Form.class.getDeclaredField("minutes").getAnnotation(TimeFormatter.class);
    TimeFormatterFactory factory = new TimeFormatterFactory();
    // With hour = false only two fields are written: 307 is 5 × 60 + 7, shown as 05:07. This
    // factory is used here with no application context set.
    assertEquals("05:07", ((Printer<Long>) factory.getPrinter(annotation, Long.class)).print(307L, Locale.ENGLISH));
    assertEquals(307L, factory.getParser(annotation, Long.class).parse("05:07", Locale.ENGLISH));
  }

  @Test
  void primitiveNumberFieldIsParsed() throws Exception {
    DecimalNumberFormatter annotation = Form.class.getDeclaredField("rate").getAnnotation(DecimalNumberFormatter.class);
    assertEquals(2.5, new DecimalNumberFormatterFactory().getParser(annotation, double.class).parse("2.50", Locale.ENGLISH));
  }

  private static String print(FormattingConversionService service, String field, Object value) throws Exception {
    return (String) service.convert(value, new TypeDescriptor(Form.class.getDeclaredField(field)), TypeDescriptor.valueOf(String.class));
  }

  private static Object parse(FormattingConversionService service, String field, String text) throws Exception {
    return service.convert(text, TypeDescriptor.valueOf(String.class), new TypeDescriptor(Form.class.getDeclaredField(field)));
  }
}
