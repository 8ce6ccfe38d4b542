/*
 * Stores a short setting as a ValueType subclass; JAXB maps the Value element to the primitive
 * field, so a missing element reads back as 0.
 */
package si.elmevo.common.settings.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ShortValueType", propOrder = {
    "value"
})
public class ShortValueType extends ValueType {

    @XmlElement(name = "Value")
    protected short value;

    public short getValue() {
        return value;
    }

    public void setValue(short value) {
        this.value = value;
    }

}
