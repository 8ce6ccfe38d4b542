/*
 * Wraps a repeated Section element list so that a section can nest child sections.
 */
package si.elmevo.common.settings.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SectionListType", propOrder = {
    "section"
})
public class SectionListType {

    @XmlElement(name = "Section")
    protected List<SectionType> section;

    public List<SectionType> getSection() {
        // Created lazily and never replaced; with no setter, callers add children through the
        // returned live list, while JAXB fills the field directly.
        if (section == null) {
            section = new ArrayList<>();
        }
        return this.section;
    }

}
