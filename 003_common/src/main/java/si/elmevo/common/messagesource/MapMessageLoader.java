/*
 * Keeps messages in memory as a two-level map: locale language tag first, then message key, both
 * in insertion order. A locale's inner map is created on the first setMessage for that locale.
 * Reads for an unseen locale return null or false without creating anything. Nothing is persisted,
 * so each new instance starts empty.
 */
package si.elmevo.common.messagesource;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapMessageLoader implements MessageLoader {

    private static final Logger log = LoggerFactory.getLogger(MapMessageLoader.class);


    private Map<String, Map<String, String>> messages = new LinkedHashMap<>();


    @Override
    public void setMessage(Locale locale, String key, String message) {
        if (log.isTraceEnabled()) {
            log.trace("Setting message for locale {} with key {} to {}", locale, key, message);
        }

        String localeId = getLocaleId(locale);
        Map<String, String> messagesMap = messages.get(localeId);
        if (messagesMap == null) {
            messagesMap = new LinkedHashMap<>();
            messages.put(localeId, messagesMap);
        }

        messagesMap.put(key, message);
    }

    @Override
    public String getMessage(Locale locale, String key) {
        String localeId = getLocaleId(locale);

        Map<String, String> messagesMap = messages.get(localeId);
        if (messagesMap == null) {
            return null;
        }

        return messagesMap.get(key);
    }

    @Override
    public boolean isMessagePresent(Locale locale, String key) {
        String localeId = getLocaleId(locale);
        Map<String, String> messagesMap = messages.get(localeId);
        if (messagesMap == null) {
            return false;
        }

        // Uses containsKey, so a key stored with a null message counts as present while getMessage
        // returns null for it.
        return messagesMap.containsKey(key);
    }


    private String getLocaleId(Locale locale) {
        // Uses the BCP 47 tag, e.g. Locale("sl","SI") becomes "sl-SI"; locales with the same tag
        // share one bucket.
        return locale.toLanguageTag();
    }
}
