/*
 * One node of the settings tree: a name, its list of values, and a list of child sections that may
 * nest further SectionType nodes. propOrder fixes the element order as Name, Values, SubSections.
 */
package si.elmevo.common.settings.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SectionType", propOrder = {
    "name",
    "values",
    "subSections"
})
public class SectionType {

    // Marked required for the schema, yet each field stays null until a setter or unmarshalling
    // fills it, so callers must check.
    @XmlElement(name = "Name", required = true)
    protected String name;
    @XmlElement(name = "Values", required = true)
    protected ValueListType values;
    @XmlElement(name = "SubSections", required = true)
    protected SectionListType subSections;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public ValueListType getValues() {
        return values;
    }

    public void setValues(ValueListType value) {
        this.values = value;
    }

    public SectionListType getSubSections() {
        return subSections;
    }

    public void setSubSections(SectionListType value) {
        this.subSections = value;
    }

}
