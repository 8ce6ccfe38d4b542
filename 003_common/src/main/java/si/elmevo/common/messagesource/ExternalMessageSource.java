/*
 * Serves Spring message lookups from a pluggable MessageLoader store, optionally seeded at startup
 * from per-locale properties files. afterPropertiesSet checks that a loader and a default locale
 * are set. It then copies each initial properties entry into the loader unless the entry is
 * already stored and overriding is off. Each lookup walks a locale fallback chain in loadMessage
 * and then fills indexed {n} placeholders in the text found. When nothing matches, the default
 * message is used if one is given; otherwise a marker string or a NoSuchMessageException results,
 * depending on returnKeyIfMessageNotFound.
 */
package si.elmevo.common.messagesource;

import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.MessageSource;
import org.springframework.context.MessageSourceResolvable;
import org.springframework.context.NoSuchMessageException;
import org.springframework.core.io.Resource;

import si.elmevo.common.utils.PlaceholderUtil;

public class ExternalMessageSource implements MessageSource, InitializingBean {

    private static final Logger log = LoggerFactory.getLogger(ExternalMessageSource.class);


    // ========
    // Fields ========
    private boolean returnKeyIfMessageNotFound = true;
    /**
     * False keeps messages the loader already holds, so startup seeding fills only the gaps.
     */
    private boolean overrideSavedValues = false;
    private MessageLoader messageLoader;
    private Map<Locale, Resource> initialMessages;
    private Locale defaultLocale;
    /**
     * Passed to InputStreamReader by name; an unknown charset name makes loading that locale
     * throw, and the error is logged.
     */
    private String charset = "UTF8";


    // ========
    // Setters & getters ========
    public boolean isReturnKeyIfMessageNotFound() {
        return returnKeyIfMessageNotFound;
    }

    /**
     * Show message key if message code is not found in resources
     */
    public void setReturnKeyIfMessageNotFound(boolean returnKeyIfMessageNotFound) {
        this.returnKeyIfMessageNotFound = returnKeyIfMessageNotFound;
    }

    public boolean isOverrideSavedValues() {
        return overrideSavedValues;
    }

    /**
     * Override saved values with initial messages
     */
    public void setOverrideSavedValues(boolean overrideSavedValues) {
        this.overrideSavedValues = overrideSavedValues;
    }

    public MessageLoader getMessageLoader() {
        return messageLoader;
    }

    /**
     * Message loader that stores and retrieves the messages
     */
    public void setMessageLoader(MessageLoader messageLoader) {
        this.messageLoader = messageLoader;
    }

    public Map<Locale, Resource> getInitialMessages() {
        return initialMessages;
    }

    /**
     * Set default (initial) messages, if messages are not already stored by the message loader
     */
    public void setInitialMessages(Map<Locale, Resource> initialMessages) {
        this.initialMessages = initialMessages;
    }

    public Locale getDefaultLocale() {
        return defaultLocale;
    }

    /**
     * Fallback locale if message not found for requested locale
     */
    public void setDefaultLocale(Locale defaultLocale) {
        this.defaultLocale = defaultLocale;
    }

    public String getCharset() {
        return charset;
    }

    /**
     * Character set with which to parse properties file.
     */
    public void setCharset(String charset) {
        this.charset = charset;
    }


    @Override
    public void afterPropertiesSet() throws Exception {
        // Both checks run before seeding, because seeding writes through messageLoader and every
        // lookup falls back to defaultLocale.
        if (messageLoader == null) {
            throw new IllegalArgumentException("Property 'messageLoader' is requied");
        }
        if (defaultLocale == null) {
            throw new IllegalArgumentException("Property 'defaultLocale' is requied");
        }

        if (initialMessages != null) {
            for (Map.Entry<Locale, Resource> resourceEntry : initialMessages.entrySet()) {
                try {
                    Locale locale = resourceEntry.getKey();
                    Resource resource = resourceEntry.getValue();
                    log.debug("Loading initial messages for locale {}", locale);

                    Properties properties = new Properties();
                    // Reading through a Reader with the configured charset lets non-ASCII text
                    // load; Properties.load on a raw stream would assume ISO-8859-1.
                    properties.load(new InputStreamReader(resource.getInputStream(), charset));
                    for (Map.Entry<Object, Object> messageEntry : properties.entrySet()) {
                        String key = messageEntry.getKey().toString();
                        String message = messageEntry.getValue().toString();
                        if (overrideSavedValues || !messageLoader.isMessagePresent(locale, key)) {
                            messageLoader.setMessage(locale, key, message);
                        }
                    }
                } catch (Exception e) {
                    // Caught per resource, so a bad file skips only its own locale and seeding
                    // continues with the rest; entries already written from that file stay.
                    log.error("Error loading initial messages", e);
                }
            }
        }
    }


    @Override
    public String getMessage(String code, Object[] args, String defaultMessage, Locale locale) {
        log.trace("Fetching message for code {} and locale {}", code, locale);

        // A null locale means defaultLocale, so loadMessage gets a non-null locale on this path.
        if (locale == null) {
            locale = defaultLocale;
        }

        String message = loadMessage(code, locale);
        if (message == null) {
            if (defaultMessage == null) {
                if (returnKeyIfMessageNotFound) {
                    // Example: a missing code "user.name" with no default gives "##user.name##",
                    // returned without placeholder substitution.
                    return "##" + code + "##";
                } else {
                    throw new NoSuchMessageException(code, locale);
                }
            } else {
                message = defaultMessage;
            }
        }

        // The default message also goes through substitution, so a "{0}" in it is filled from
        // args.
        message = replacePlaceholders(message, args);

        return message;
    }

    @Override
    public String getMessage(String code, Object[] args, Locale locale) throws NoSuchMessageException {
        // Delegates with a null default message, so a missing code yields the marker or the
        // exception, depending on returnKeyIfMessageNotFound.
        return getMessage(code, args, null, locale);
    }

    @Override
    public String getMessage(MessageSourceResolvable resolvable, Locale locale) throws NoSuchMessageException {
        String defaultMessage = resolvable.getDefaultMessage();
        // Rejects a resolvable that has neither codes nor a default message. Codes are tried in
        // order and the first one found wins; the locale is passed on as given.
        if ((resolvable.getCodes() != null && resolvable.getCodes().length != 0) || defaultMessage != null) {
            Object[] args = resolvable.getArguments();
            if (resolvable.getCodes() != null) {
                for (String code : resolvable.getCodes()) {
                    String message = loadMessage(code, locale);
                    if (message != null) {
                        message = replacePlaceholders(message, args);
                        return message;
                    }
                }
            }

            if (defaultMessage != null) {
                defaultMessage = replacePlaceholders(defaultMessage, args);
                return defaultMessage;
            }

            // Reached only when codes are non-null and non-empty and there is no default, so
            // iterating them cannot meet null. It builds text such as "[a.b, c.d]"; the length > 1
            // test skips the separator before the first code, because "[" alone has length 1.
            StringBuilder messageCodesText = new StringBuilder();
            messageCodesText.append("[");
            for (String code : resolvable.getCodes()) {
                if (messageCodesText.length() > 1) {
                    messageCodesText.append(", ");
                }
                messageCodesText.append(code);
            }
            messageCodesText.append("]");
            throw new NoSuchMessageException(messageCodesText.toString(), locale);
        }
        throw new IllegalArgumentException("Property resolvable.codes is null or empty");
    }

    /**
     * Fallback chain, stopping at the first non-null result: the exact locale, then language plus
     * country when a variant is set, then language alone when a country is set, then
     * defaultLocale. Example: sl_SI_X tries sl_SI_X, sl_SI, sl and then the default.
     */
    private String loadMessage(String code, Locale locale) {
        String message = messageLoader.getMessage(locale, code);
        if (message == null && locale.getVariant() != null && !locale.getVariant().isEmpty()) {
            message = messageLoader.getMessage(new Locale(locale.getLanguage(), locale.getCountry()), code);
        }
        if (message == null && locale.getCountry() != null && !locale.getCountry().isEmpty()) {
            message = messageLoader.getMessage(new Locale(locale.getLanguage()), code);
        }
        if (message == null) {
            message = messageLoader.getMessage(defaultLocale, code);
        }
        return message;
    }

    /**
     * Arguments are matched by index, so {0} takes args[0]; every element is turned into a string
     * with String.valueOf.
     */
    private String replacePlaceholders(String message, Object[] args) {
        // Null or empty args leave the text untouched, so literal braces survive.
        if (args != null && args.length > 0) {
            Map<String, String> placeholders = new LinkedHashMap<>();
            for (int i = 0; i < args.length; i++) {
                placeholders.put(String.valueOf(i), String.valueOf(args[i]));
            }

            // PlaceholderUtil gets "{" and "}" as delimiters and the index-keyed map, so "Count
            // {0}" with args [5] has "0" mapped to "5".
            message = PlaceholderUtil.replacePlaceHolders(message, placeholders, "{", "}");
        }
        return message;
    }

}
