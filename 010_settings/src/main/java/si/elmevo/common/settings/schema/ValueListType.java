/*
 * JAXB list of setting values. Each Value element is unmarshalled as ValueType or, through
 * xsi:type, as one of its subclasses. There is no setter, so callers add values through the list
 * that getValue returns.
 */
package si.elmevo.common.settings.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ValueListType", propOrder = {
    "value"
})
public class ValueListType {

    @XmlElement(name = "Value")
    protected List<ValueType> value;

    // Returns the live list, created on first call, like SectionListType.getSection().
    public List<ValueType> getValue() {
        if (value == null) {
            value = new ArrayList<>();
        }
        return this.value;
    }

}
