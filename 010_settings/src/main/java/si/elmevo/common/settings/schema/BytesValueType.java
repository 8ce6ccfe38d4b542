/*
 * JAXB binding of a byte-array setting: ValueType's Name element, then one Value element, filled
 * by field access. The array is stored and returned as given, not copied.
 */
package si.elmevo.common.settings.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Holds one byte array setting, written as base64.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BytesValueType", propOrder = {
    "value"
})
public class BytesValueType extends ValueType {

    @XmlElement(name = "Value")
    protected byte[] value;

    public byte[] getValue() {
        return value;
    }

    public void setValue(byte[] value) {
        this.value = value;
    }

}
