/*
 * JAXB binding for a long setting: a ValueType subclass whose only content is a Value element,
 * mapped on the field itself, so the accessors add no checks.
 */
package si.elmevo.common.settings.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LongValueType", propOrder = {
    "value"
})
public class LongValueType extends ValueType {

    @XmlElement(name = "Value")
    protected long value;

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }

}
