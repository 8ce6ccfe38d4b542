/*
 * Base for annotation-driven Spring formatter factories. A subclass passes its supported field
 * types to the constructor, and they become the fixed set Spring reads through getFieldTypes.
 * Printers and parsers call getLocalizedMessage to turn a braced message key into text from the
 * injected ApplicationContext.
 */
package si.elmevo.common.web.formatter;

import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.format.AnnotationFormatterFactory;

public abstract class AbstractFormatterFactory<T extends Annotation> implements AnnotationFormatterFactory<T>, ApplicationContextAware {

  private final Set<Class<?>> fieldTypes;

  private ApplicationContext applicationContext;

  public AbstractFormatterFactory(final Class<?>[] classes) {
    final Set<Class<?>> rawFieldTypes = new HashSet<Class<?>>();
    for (final Class<?> clazz : classes) {
      rawFieldTypes.add(clazz);
    }
    this.fieldTypes = Collections.unmodifiableSet(rawFieldTypes);
  }

  @Override
  public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
    this.applicationContext = applicationContext;
  }

  @Override
  public Set<Class<?>> getFieldTypes() {
    return fieldTypes;
  }

  /**
   * Only a value wrapped in braces is looked up: "{date.pattern}" reads key date.pattern and
   * returns the key itself if absent, while "dd.MM.yyyy" comes back unchanged. A braced lookup
   * needs setApplicationContext to have run.
   */
  public String getLocalizedMessage(String messageKey, Locale locale) {
    // search for key in language resources
    if (messageKey.startsWith("{") && messageKey.endsWith("}")) {
      messageKey = messageKey.substring(1, messageKey.length() - 1);
      return applicationContext.getMessage(messageKey, null, messageKey, locale);
    }
    return messageKey;
  }
}
