/*
 * JAXB binding of a char setting: ValueType's Name element, then one Value element. The field is a
 * String, so nothing here limits it to one character, and it may be null.
 */
package si.elmevo.common.settings.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Holds one char setting as a one-character string.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CharValueType", propOrder = {
    "value"
})
public class CharValueType extends ValueType {

    @XmlElement(name = "Value")
    protected String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
