/*
 * Base for web controllers. It keeps the Spring ApplicationContext that the container hands over
 * and uses it to look up localized text. It also exposes static header helpers that delegate to
 * ControllerUtil.
 */
package si.elmevo.common.web;

import java.util.Locale;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

import si.elmevo.common.web.util.ControllerUtil;

public class BaseController implements ApplicationContextAware {

  private ApplicationContext applicationContext;

  @Override
  public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
    this.applicationContext = applicationContext;
  }

  public ApplicationContext getApplicationContext() {
    return applicationContext;
  }

  /**
   * Falls back to the key itself when no message exists, so a missing entry shows the raw key
   * instead of throwing. The context must be set before this is called.
   */
  public String getLanguageText(Locale locale, String key) {
    return applicationContext.getMessage(key, null, key, locale);
  }

  public String getLanguageText(Locale locale, String key, Object[] args) {
    return applicationContext.getMessage(key, args, key, locale);
  }

  public static void addNonCacheHeaders(HttpServletResponse response) {
    ControllerUtil.addNonCacheHeaders(response);
  }

  public static void addContentDispositionHeader(HttpServletResponse response, String fileName) {
    ControllerUtil.addContentDispositionHeader(response, fileName);
  }
}
