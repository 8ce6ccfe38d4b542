/*
 * JAXB binding of a date setting: ValueType's Name element, then one Value element mapped to an
 * XMLGregorianCalendar. The calendar keeps the fields as written, including a time-zone offset
 * when one is present; this class does no conversion.
 */
package si.elmevo.common.settings.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Holds one date setting as an xs:dateTime.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DateValueType", propOrder = {
    "value"
})
public class DateValueType extends ValueType {

    // @XmlSchemaType fixes the schema type as dateTime, so both the date and the time of day are
    // written.
    @XmlElement(name = "Value")
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar value;

    public XMLGregorianCalendar getValue() {
        return value;
    }

    public void setValue(XMLGregorianCalendar value) {
        this.value = value;
    }

}
