/*
 * Describes how query results are ordered: an insertion-ordered list of Field entries, each naming
 * a property with a direction and a case-sensitivity switch. A Sort starts empty and fields are
 * appended with addField, while setFieldList swaps in a caller's list without copying it. A Field
 * defaults to ascending and case-sensitive when those values are not given. The equality and hash
 * of a Sort come from its field list, and each Field compares all three of its values.
 */
package si.elmevo.common.dl.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import si.elmevo.common.objects.ObjectEquals;
import si.elmevo.common.objects.ObjectHash;
import si.elmevo.common.objects.ObjectToString;

/**
 * Opisuje nacin sortiranja.
 *
 */
public class Sort implements Serializable {

    private static final long serialVersionUID = -127047129476784786L;

    public static class Field implements Serializable {

        private static final long serialVersionUID = -5927744250990539552L;

        public enum Direction {
            ASC,
            DESC
        }

        private String fieldName;
        private Direction direction;
        private boolean caseSensitive;

        /**
         * Leaves fieldName null, while direction and case sensitivity get the ascending,
         * case-sensitive defaults shared by the other constructors.
         */
        public Field() {
            this.direction = Direction.ASC;
            this.caseSensitive = true;
        }

        public Field(String fieldName) {
            this.fieldName = fieldName;
            this.direction = Direction.ASC;
            this.caseSensitive = true;
        }

        public Field(String fieldName, Direction direction) {
            this.fieldName = fieldName;
            this.direction = direction;
            this.caseSensitive = true;
        }

        /**
         * The only constructor that can turn case sensitivity off.
         */
        public Field(String fieldName, Direction direction, boolean caseSensitive) {
            this.fieldName = fieldName;
            this.direction = direction;
            this.caseSensitive = caseSensitive;
        }

        /**
         * Writes the value that getFieldName reads.
         */
        public void setName(String fieldName) {
            this.fieldName = fieldName;
        }

        public String getFieldName() {
            return fieldName;
        }

        public void setDirection(Direction direction) {
            this.direction = direction;
        }

        public Direction getDirection() {
            return direction;
        }

        public boolean isCaseSensitive() {
            return caseSensitive;
        }

        public void setCaseSensitive(boolean caseSensitive) {
            this.caseSensitive = caseSensitive;
        }

        @Override
        public int hashCode() {
            // Covers all three values, matching the comparison in equals.
            return new ObjectHash()
                    .addValue(caseSensitive)
                    .addValue(direction)
                    .addValue(fieldName)
                    .calculateHash();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof Field) {
                Field other = (Field) obj;
                return new ObjectEquals()
                        .addValue(caseSensitive, other.caseSensitive)
                        .addValue(direction, other.direction)
                        .addValue(fieldName, other.fieldName)
                        .calculateEquals();
            } else {
                return false;
            }
        }

        @Override
        public String toString() {
            return new ObjectToString(Field.class)
                    .addProperty("fieldName", fieldName)
                    .addProperty("direction", direction)
                    .addProperty("caseSensitive", caseSensitive)
                    .generateString();
        }

    }

    /**
     * Must stay non-null for addField to work. It keeps fields in the order they were added.
     */
    private List<Field> fieldList;

    public Sort() {
        fieldList = new ArrayList<>();
    }

    public void addField(Field field) {
        fieldList.add(field);
    }

    /**
     * Returns the live list, so callers adding to it change this Sort and its hash.
     */
    public List<Field> getFieldList() {
        return fieldList;
    }

    public void setFieldList(List<Field> fieldList) {
        this.fieldList = fieldList;
    }

    @Override
    public int hashCode() {
        return new ObjectHash()
                .addValue(fieldList)
                .calculateHash();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Sort) {
            Sort other = (Sort) obj;
            return new ObjectEquals()
                    .addValue(fieldList, other.fieldList)
                    .calculateEquals();
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        return new ObjectToString(Sort.class)
                .addProperty("fieldList", fieldList)
                .generateString();
    }

}
