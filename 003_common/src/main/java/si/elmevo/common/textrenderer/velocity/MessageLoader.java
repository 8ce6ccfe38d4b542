/*
 * Lookup of localized message text by key and locale, with optional positional arguments.
 */
package si.elmevo.common.textrenderer.velocity;

import java.util.List;
import java.util.Locale;

public interface MessageLoader {

    public abstract String getMessage(String key, Locale locale);

    public abstract String getMessage(String key, Locale locale, Object[] args);

    public abstract String getMessage(String key, Locale locale, List<?> args);

}
