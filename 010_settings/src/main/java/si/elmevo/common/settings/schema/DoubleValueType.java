package si.elmevo.common.settings.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Holds one double setting; the primitive field defaults to 0 when the element is absent.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DoubleValueType", propOrder = {
    "value"
})
public class DoubleValueType extends ValueType {

    // Primitive, so a stored 0.0 and a missing Value element read back the same way.
    @XmlElement(name = "Value")
    protected double value;

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

}
