/*
 * JAXB consults this registry to instantiate the schema classes while unmarshalling. Each create
 * method returns a fresh, empty instance of one bound type, from the Settings root down through
 * sections, section lists, value lists and the typed value holders. No state is kept between
 * calls, so one factory can be shared.
 */
package si.elmevo.common.settings.schema;

import jakarta.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }

    public Settings createSettings() {
        return new Settings();
    }

    public SectionType createSectionType() {
        return new SectionType();
    }

    public SectionListType createSectionListType() {
        return new SectionListType();
    }

    /**
     * ValueType itself is constructed here as well as its typed subclasses, so the base class must
     * stay concrete and keep a no-argument constructor.
     */
    public ValueType createValueType() {
        return new ValueType();
    }

    public StringValueType createStringValueType() {
        return new StringValueType();
    }

    public DateValueType createDateValueType() {
        return new DateValueType();
    }

    public ByteValueType createByteValueType() {
        return new ByteValueType();
    }

    public ShortValueType createShortValueType() {
        return new ShortValueType();
    }

    public IntegerValueType createIntegerValueType() {
        return new IntegerValueType();
    }

    public LongValueType createLongValueType() {
        return new LongValueType();
    }

    public FloatValueType createFloatValueType() {
        return new FloatValueType();
    }

    public DoubleValueType createDoubleValueType() {
        return new DoubleValueType();
    }

    public BooleanValueType createBooleanValueType() {
        return new BooleanValueType();
    }

    public CharValueType createCharValueType() {
        return new CharValueType();
    }

    public BytesValueType createBytesValueType() {
        return new BytesValueType();
    }

    public ValueListType createValueListType() {
        return new ValueListType();
    }

}
