/*
 * Represents one query condition as a mutable bean implementing Filter, made of a field name, a
 * kind of comparison and an optional operand. Equality, hashing and the text form are each built
 * from all three fields through the shared helper builders.
 */
package si.elmevo.common.dl.query;

import si.elmevo.common.objects.ObjectEquals;
import si.elmevo.common.objects.ObjectHash;
import si.elmevo.common.objects.ObjectToString;

public class FieldFilter implements Filter {

	private static final long serialVersionUID = 8753518305366190639L;

	public enum Comparator {
		EQUAL,
		EQUALCASEISENSITIVE,
		NOTEQUAL,
		NOTEQUALCASEISENSITIVE,
		MORE,
		MOREOREQUAL,
		LESS,
		LESSOREQUAL,
		LIKE,
		LIKECASEISENSITIVE,
		NOTLIKE,
		NOTLIKECASEISENSITIVE,
		ISNULL,
		ISNOTNULL,
		IN,
		NOTIN
	}

	private String fieldName;
	private Comparator comparator;
	/**
	 * Operand of the comparison, typed as Object so any value kind fits; it may stay null.
	 */
	private Object value;

	/**
	 * Leaves every field null, so callers must fill them through the setters.
	 */
	public FieldFilter() {
	}

	/**
	 * Leaves value null.
	 */
	public FieldFilter(String fieldName, Comparator comparator) {
		this.fieldName = fieldName;
		this.comparator = comparator;
	}

	public FieldFilter(String fieldName, Comparator comparator, Object value) {
		this.fieldName = fieldName;
		this.comparator = comparator;
		this.value = value;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setComparator(Comparator comparator) {
		this.comparator = comparator;
	}

	public Comparator getComparator() {
		return comparator;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	@Override
	public int hashCode() {
		// Uses the same three fields that equals compares, keeping hashing consistent with
		// equality.
		return new ObjectHash().addValue(comparator).addValue(fieldName).addValue(value).calculateHash();
	}

	@Override
	public boolean equals(Object obj) {
		// A null argument fails this check, so equals(null) returns false; subclass instances pass
		// it.
		if (obj instanceof FieldFilter) {
			FieldFilter other = (FieldFilter) obj;
			return
					new ObjectEquals()
					.addValue(comparator, other.comparator)
					.addValue(fieldName, other.fieldName)
					.addValue(value, other.value)
					.calculateEquals();
		}
		return false;
	}

	@Override
	public String toString() {
		return
				new ObjectToString(FieldFilter.class)
				.addProperty("fieldName", fieldName)
				.addProperty("comparator", comparator)
				.addProperty("value", value)
				.generateString();
	}

}
