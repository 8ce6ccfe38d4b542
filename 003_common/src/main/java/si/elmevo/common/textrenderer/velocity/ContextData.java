/*
 * Per-render holder of the locale and message loader that VelocityTextRenderer places into each
 * template context. Its getters give templates one-call access to translated messages. Without a
 * loader, every method returns the key unchanged.
 */
package si.elmevo.common.textrenderer.velocity;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Locale contextual sensitive data store.
 */
public class ContextData {

    private Locale locale;
    private MessageLoader messageLoader;

    public ContextData() {
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public MessageLoader getMessageLoader() {
        return messageLoader;
    }

    public void setMessageLoader(MessageLoader messageLoader) {
        this.messageLoader = messageLoader;
    }

    public String getSpringMessage(String key) {
        if (messageLoader == null) {
            return key;
        }
        // A null locale is passed through; ClasspathMessageLoader replaces it with the JVM
        // default.
        return messageLoader.getMessage(key, locale);
    }

    public String getSpringMessageText(String key, Object[] args) {
        if (messageLoader == null) {
            return key;
        }
        return messageLoader.getMessage(key, locale, args);
    }
    
    public String getSpringMessageText(String key, ArrayList<?> args) {
        if (messageLoader == null) {
            return key;
        }
        return messageLoader.getMessage(key, locale, args);
    }
}
