package si.elmevo.common.web.headers;

import java.util.Map;

/**
 * One comma-separated part of a header value: its bare value and its name=value attributes.
 */
public class HeaderPart {
    private String value;
    /**
     * Stored as given, not copied, so later changes by the caller show through getAttributes.
     */
    private Map<String, String> attributes;

    public HeaderPart(String value, Map<String, String> attributes) {
        this.value = value;
        this.attributes = attributes;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }
}
