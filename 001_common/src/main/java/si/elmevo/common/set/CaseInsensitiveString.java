/*
 * Wraps a string so that equality and hashing use its lower-case form, taken with Locale.ROOT,
 * while the original spelling is kept for display, letting hash-based collections treat spellings
 * that differ only in case as one element.
 */
package si.elmevo.common.set;

import java.io.Serializable;
import java.util.Locale;
import java.util.Objects;

/**
 * String that equals another ignoring case, and keeps its original spelling.
 */
public class CaseInsensitiveString implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String originalValue;
    /**
     * The lower-case form decides equality and hash. It is null for a null value, and two
     * null-valued instances compare equal.
     */
    private final String key;

    public CaseInsensitiveString(String originalValue) {
        this.originalValue = originalValue;
        this.key = originalValue == null ? null : originalValue.toLowerCase(Locale.ROOT);
    }

    public String getOriginalValue() {
        return originalValue;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof CaseInsensitiveString && Objects.equals(key, ((CaseInsensitiveString) obj).key);
    }

    @Override
    public int hashCode() {
        return key == null ? 0 : key.hashCode();
    }

    @Override
    public String toString() {
        return originalValue;
    }
}
