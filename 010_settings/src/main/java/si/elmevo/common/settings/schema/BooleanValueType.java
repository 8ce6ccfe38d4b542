package si.elmevo.common.settings.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Holds one boolean setting; the primitive field reads false when the element is absent.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BooleanValueType", propOrder = {
    "value"
})
public class BooleanValueType extends ValueType {

    // Primitive, so a stored false and a missing Value element read back alike. Value follows Name
    // from ValueType.
    @XmlElement(name = "Value")
    protected boolean value;

    public boolean isValue() {
        return value;
    }

    public void setValue(boolean value) {
        this.value = value;
    }

}
