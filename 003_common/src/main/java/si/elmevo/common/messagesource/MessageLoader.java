package si.elmevo.common.messagesource;

import java.util.Locale;

/**
 * Storage behind ExternalMessageSource; getMessage returns null for an absent key, which drives
 * the locale fallback.
 */
public interface MessageLoader {

    /**
     * Store key -&gt; message pair in locale context
     */
    void setMessage(Locale locale, String key, String message);

    /**
     * Get message
     */
    String getMessage(Locale locale, String key);

    /**
     * Check if message is present
     */
    boolean isMessagePresent(Locale locale, String key);
}
