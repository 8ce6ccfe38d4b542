package si.elmevo.common.settings.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Holds one int setting; the primitive field defaults to 0 when the element is absent.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IntegerValueType", propOrder = {
    "value"
})
public class IntegerValueType extends ValueType {

    // Primitive, so a stored 0 and a missing Value element read back the same.
    @XmlElement(name = "Value")
    protected int value;

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

}
