/*
 * Holds one byte setting as a typed ValueType subclass, bound by JAXB field access to a single
 * Value element; an absent element leaves the field at 0.
 */
package si.elmevo.common.settings.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ByteValueType", propOrder = {
    "value"
})
public class ByteValueType extends ValueType {

    @XmlElement(name = "Value")
    protected byte value;

    public byte getValue() {
        return value;
    }

    public void setValue(byte value) {
        this.value = value;
    }

}
