/*
 * Converts between the in-memory Section tree and the JAXB-bound schema types used for the
 * settings file, in both directions and recursively over child sections. toSectionType maps each
 * stored Java object to the schema value type matching its runtime class, and toSection does the
 * reverse with instanceof chains over the same set of types. A shared DatatypeFactory, created
 * once when the class loads, turns Calendar values into XML dates. Values and children are read
 * through snapshot copies, so the conversion sees a stable view while other threads keep changing
 * the section.
 */
package si.elmevo.common.settings;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;

import javax.xml.datatype.DatatypeFactory;

import si.elmevo.common.settings.schema.BooleanValueType;
import si.elmevo.common.settings.schema.ByteValueType;
import si.elmevo.common.settings.schema.BytesValueType;
import si.elmevo.common.settings.schema.CharValueType;
import si.elmevo.common.settings.schema.DateValueType;
import si.elmevo.common.settings.schema.DoubleValueType;
import si.elmevo.common.settings.schema.FloatValueType;
import si.elmevo.common.settings.schema.IntegerValueType;
import si.elmevo.common.settings.schema.LongValueType;
import si.elmevo.common.settings.schema.SectionListType;
import si.elmevo.common.settings.schema.SectionType;
import si.elmevo.common.settings.schema.ShortValueType;
import si.elmevo.common.settings.schema.StringValueType;
import si.elmevo.common.settings.schema.ValueListType;
import si.elmevo.common.settings.schema.ValueType;

public class SectionTransformer {

	/**
	 * Created in the static initializer; the Calendar branch of toSectionType depends on it.
	 */
	private static DatatypeFactory datatypeFactory;

	static {
		try {
			datatypeFactory = DatatypeFactory.newInstance();
		} catch (Exception e) {
		}
	}

	/**
	 * Builds new schema objects from a snapshot of the section; the value list and subsection list
	 * are set even when the section has no entries.
	 */
	public static SectionType toSectionType(Section section) {
		SectionType sectionType = new SectionType();
		sectionType.setName(section.getName());
		sectionType.setValues(new ValueListType());
		for (Map.Entry<String, Object> entry : section.getCopyOfValues().entrySet()) {
			ValueType valueType = null;
			Object value = entry.getValue();
			if (value instanceof String) {
				valueType = new StringValueType();
				((StringValueType) valueType).setValue((String) value);
			}
			else if (value instanceof Byte) {
				valueType = new ByteValueType();
				((ByteValueType) valueType).setValue((Byte) value);
			}
			else if (value instanceof Short) {
				valueType = new ShortValueType();
				((ShortValueType) valueType).setValue((Short) value);
			}
			else if (value instanceof Integer) {
				valueType = new IntegerValueType();
				((IntegerValueType) valueType).setValue((Integer) value);
			}
			else if (value instanceof Long) {
				valueType = new LongValueType();
				((LongValueType) valueType).setValue((Long) value);
			}
			else if (value instanceof Float) {
				valueType = new FloatValueType();
				((FloatValueType) valueType).setValue((Float) value);
			}
			else if (value instanceof Double) {
				valueType = new DoubleValueType();
				((DoubleValueType) valueType).setValue((Double) value);
			}
			else if (value instanceof Calendar) {
				// Only the instant is carried over: the new GregorianCalendar keeps the default
				// time zone, so the original calendar's zone is not written.
				valueType = new DateValueType();
				GregorianCalendar calendar = new GregorianCalendar();
				calendar.setTimeInMillis(((Calendar) value).getTimeInMillis());
				((DateValueType) valueType).setValue(datatypeFactory.newXMLGregorianCalendar(calendar));
			}
			else if (value instanceof Boolean) {
				valueType = new BooleanValueType();
				((BooleanValueType) valueType).setValue((Boolean) value);
			}
			else if (value instanceof Character) {
				// A char is written as a one-character string and read back with charAt(0).
				valueType = new CharValueType();
				((CharValueType) valueType).setValue(((Character) value).toString());
			}
			else if (value instanceof byte[]) {
				valueType = new BytesValueType();
				((BytesValueType) valueType).setValue((byte[]) value);
			}
			valueType.setName(entry.getKey());
			sectionType.getValues().getValue().add(valueType);
		}
		sectionType.setSubSections(new SectionListType());
		// Each child becomes one nested SectionType, so the schema tree has the same shape and
		// depth as the section tree.
		for (Map.Entry<String, Section> entry : section.getCopyOfSections().entrySet()) {
			SectionType subSectionType = toSectionType(entry.getValue());
			sectionType.getSubSections().getSection().add(subSectionType);
		}
		return sectionType;
	}

	/**
	 * Rebuilds a section owned by the given Settings; each setValue call below also invokes
	 * markChange, so loading a tree with values schedules a delayed save. A schema value whose
	 * type is not in the chain is skipped.
	 */
	public static Section toSection(Settings settings, SectionType sectionType) {
		Section section = new Section(sectionType.getName(), settings);
		for (ValueType valueType : sectionType.getValues().getValue()) {
			if (valueType instanceof StringValueType)
				section.setValue(valueType.getName(), ((StringValueType) valueType).getValue());
			else if (valueType instanceof ByteValueType)
				section.setValue(valueType.getName(), ((ByteValueType) valueType).getValue());
			else if (valueType instanceof ShortValueType)
				section.setValue(valueType.getName(), ((ShortValueType) valueType).getValue());
			else if (valueType instanceof IntegerValueType)
				section.setValue(valueType.getName(), ((IntegerValueType) valueType).getValue());
			else if (valueType instanceof LongValueType)
				section.setValue(valueType.getName(), ((LongValueType) valueType).getValue());
			else if (valueType instanceof FloatValueType)
				section.setValue(valueType.getName(), ((FloatValueType) valueType).getValue());
			else if (valueType instanceof DoubleValueType)
				section.setValue(valueType.getName(), ((DoubleValueType) valueType).getValue());
			else if (valueType instanceof DateValueType)
				section.setValue(valueType.getName(), ((DateValueType) valueType).getValue().toGregorianCalendar());
			else if (valueType instanceof BooleanValueType)
				section.setValue(valueType.getName(), ((BooleanValueType) valueType).isValue());
			else if (valueType instanceof CharValueType)
				section.setValue(valueType.getName(), ((CharValueType) valueType).getValue().charAt(0));
			else if (valueType instanceof BytesValueType)
				section.setValue(valueType.getName(), ((BytesValueType) valueType).getValue());
		}
		// Children are attached with addSection, which replaces a same-named child and marks no
		// change of its own.
		for (SectionType subSectionType : sectionType.getSubSections().getSection()) {
			Section subSection = toSection(settings, subSectionType);
			section.addSection(subSection);
		}
		return section;
	}

}
