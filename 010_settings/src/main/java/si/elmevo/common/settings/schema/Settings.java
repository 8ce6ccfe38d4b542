/*
 * Root document of the settings file: an unnamed type bound to the Settings element, holding when
 * the file was saved and the single top-level section under which all other sections nest.
 */
package si.elmevo.common.settings.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "saved",
    "section"
})
@XmlRootElement(name = "Settings")
public class Settings {

    // Mapped to xs:dateTime, so the calendar is written with its date, its time and any timezone
    // it holds.
    @XmlElement(name = "Saved", required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar saved;
    @XmlElement(name = "Section", required = true)
    protected SectionType section;

    public XMLGregorianCalendar getSaved() {
        return saved;
    }

    public void setSaved(XMLGregorianCalendar value) {
        this.saved = value;
    }

    public SectionType getSection() {
        return section;
    }

    public void setSection(SectionType value) {
        this.section = value;
    }

}
