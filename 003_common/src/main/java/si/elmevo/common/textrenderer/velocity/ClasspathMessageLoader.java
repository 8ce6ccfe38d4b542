/*
 * Resolves localized message keys from ResourceBundles on the classpath under a configurable base
 * name. Bundles are cached per requested locale. Lookups fall back to returning the key itself
 * when a bundle or entry is missing or any error occurs. Numbered placeholders such as {0} are
 * filled from an argument array or list.
 */
package si.elmevo.common.textrenderer.velocity;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.regex.Matcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClasspathMessageLoader implements MessageLoader {

    private static final Logger log = LoggerFactory.getLogger(ClasspathMessageLoader.class);

    private String baseName;

    /**
     * Keyed by the locale that was requested; guarded by synchronizing on the map itself. A locale
     * whose bundle is missing is never cached, so its lookup is retried on every call.
     */
    private Map<Locale, ResourceBundle> boundles = new HashMap<Locale, ResourceBundle>();

    public ClasspathMessageLoader() {
    }

    public String getBaseName() {
        return baseName;
    }

    public void setBaseName(String baseName) {
        this.baseName = baseName;
    }

    /* (non-Javadoc)
     * @see si.elmevo.common.textrenderer.velocity.MessageLoader#getMessage(java.lang.String, java.util.Locale)
     */
    public String getMessage(String key, Locale locale) {
        // An empty argument array means no placeholder substitution takes place.
        return getMessage(key, locale, new Object[]{});
    }

    /* (non-Javadoc)
     * @see si.elmevo.common.textrenderer.velocity.MessageLoader#getMessage(java.lang.String, java.util.Locale, java.lang.Object[])
     */
    public String getMessage(String key, Locale locale, Object[] args) {

        try {

            if (locale == null) {
                locale = Locale.getDefault();
            }

            synchronized (boundles) {

                if (!boundles.containsKey(locale)) {

                    try {

                        // baseName must be set before the first lookup.
                        ResourceBundle resourceBundle = ResourceBundle.getBundle(baseName, locale);

                        if (resourceBundle != null) {
                            boundles.put(locale, resourceBundle);
                        }

                    } catch (MissingResourceException e) {
                        log.warn("Messages not found for locale {}", locale.getDisplayName());
                    }

                }
            }

            ResourceBundle resourceBundle = boundles.get(locale);

            if (resourceBundle == null || !resourceBundle.containsKey(key)) {
                // The key doubles as fallback text, so a missing translation shows up as the raw
                // key instead of failing.
                return key;
            }

            String text = resourceBundle.getString(key);

            if (args != null) {
                for (int i = 0; i < args.length; ++i) {
                    // Replaces each {i} with the i-th argument as literal text. quoteReplacement
                    // keeps $ and \ in the value from being read as regex group syntax. For
                    // example, "Hi {0}" with ["world"] gives "Hi world". Placeholders with no
                    // matching argument stay unchanged.
                    text = text.replaceAll("\\{" + i + "\\}", Matcher.quoteReplacement(args[i] == null ? "null" : args[i].toString()));
                }
            }

            return text;

        } catch (Exception e) {
            log.error("Error while getting message for key " + key);
            return key;
        }
    }

    /* (non-Javadoc)
     * @see si.elmevo.common.textrenderer.velocity.MessageLoader#getMessage(java.lang.String, java.util.Locale, java.util.List)
     */
    public String getMessage(String key, Locale locale, List<?> args) {
        // A null list becomes a null array, which skips substitution entirely.
        Object[] argsList = args == null ? null : args.toArray();
        return getMessage(key, locale, argsList);
    }

}
