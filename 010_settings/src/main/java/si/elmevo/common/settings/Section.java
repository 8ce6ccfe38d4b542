/*
 * Holds one node of a settings tree: named values of a fixed set of types plus named child
 * sections, each kept in its own map and guarded by locking on that map. Every public mutation
 * updates a map and then calls markChange on the owning Settings, which schedules a delayed save.
 * Reads return the stored objects or snapshot copies of the key sets. Package-private copy and
 * addSection methods let the transformer read and rebuild the tree, and they call no markChange of
 * their own.
 */
package si.elmevo.common.settings;

import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Section {

	private String name;

	private Settings settings;

	Section(String name, Settings settings) {
		this.name = name;
		this.settings = settings;
	}

	/**
	 * Values are stored boxed; a primitive overload boxes first, so setValue("port", 8080) stores
	 * an Integer.
	 */
	private Map<String, Object> values = new HashMap<String, Object>();

	private Map<String, Section> sections = new HashMap<String, Section>();

	public String getName() {
		return name;
	}

	/**
	 * The cast is unchecked: a type mismatch surfaces only as a ClassCastException where the
	 * caller assigns the result.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getValue(String name) {
		synchronized (values) {
			return (T) values.get(name);
		}
	}

	/**
	 * An absent key and a key mapped to null both yield defaultValue, e.g. getValue("port", 80)
	 * returns 80 until a port is set.
	 */
	public <T> T getValue(String name, T defaultValue) {
		T value = getValue(name);
		if (value == null)
			return defaultValue;
		else
			return value;
	}

	public void setValue(String name, byte value) {
		setValue(name, (Byte) value);
	}

	public void setValue(String name, Byte value) {
		setValue(name, (Object) value);
	}

	public void setValue(String name, int value) {
		setValue(name, (Integer) value);
	}

	public void setValue(String name, Integer value) {
		setValue(name, (Object) value);
	}

	public void setValue(String name, long value) {
		setValue(name, (Long) value);
	}

	public void setValue(String name, Long value) {
		setValue(name, (Object) value);
	}

	public void setValue(String name, float value) {
		setValue(name, (Float) value);
	}

	public void setValue(String name, Float value) {
		setValue(name, (Object) value);
	}

	public void setValue(String name, double value) {
		setValue(name, (Double) value);
	}

	public void setValue(String name, Double value) {
		setValue(name, (Object) value);
	}

	public void setValue(String name, boolean value) {
		setValue(name, (Boolean) value);
	}

	public void setValue(String name, Boolean value) {
		setValue(name, (Object) value);
	}

	public void setValue(String name, char value) {
		setValue(name, (Character) value);
	}

	public void setValue(String name, Character value) {
		setValue(name, (Object) value);
	}

	public void setValue(String name, String value) {
		setValue(name, (Object) value);
	}

	public void setValue(String name, Calendar value) {
		setValue(name, (Object) value);
	}

	public void setValue(String name, byte[] value) {
		setValue(name, (Object) value);
	}

	/**
	 * All typed overloads end here; since this Object form is private, callers can store only the
	 * types the public overloads accept.
	 */
	private void setValue(String name, Object value) {
		synchronized (values) {
			values.put(name, value);
		}
		settings.markChange();
	}

	/**
	 * Returns a copy of the key set, so callers can iterate it while other threads change the
	 * section.
	 */
	public Set<String> getValues() {
		synchronized (values) {
			return new HashSet<String>(values.keySet());
		}
	}

	public boolean isValuePresent(String name) {
		synchronized (values) {
			return values.containsKey(name);
		}
	}

	public void removeValue(String name) {
		synchronized (values) {
			values.remove(name);
		}
		settings.markChange();
	}

	public Section getSection(String name) {
		synchronized (sections) {
			return sections.get(name);
		}
	}

	public Set<String> getSections() {
		synchronized (sections) {
			return new HashSet<String>(sections.keySet());
		}
	}

	/**
	 * An existing child is returned as is, without markChange; only a newly added child counts as
	 * a change.
	 */
	public Section createSection(String name) {
		Section section;
		synchronized (sections) {
			if (sections.containsKey(name))
				return sections.get(name);
			section = new Section(name, settings);
			sections.put(name, section);
		}
		settings.markChange();
		return section;
	}

	public boolean isSectionPresent(String name) {
		synchronized (sections) {
			return sections.containsKey(name);
		}
	}

	public void removeSection(String name) {
		synchronized (sections) {
			sections.remove(name);
		}
		settings.markChange();
	}

	/**
	 * Values and sections are emptied under their own separate locks, then one change mark covers
	 * both.
	 */
	public void clear() {
		synchronized (values) {
			values.clear();
		}
		synchronized (sections) {
			sections.clear();
		}
		settings.markChange();
	}

	Map<String, Object> getCopyOfValues() {
		synchronized (values) {
			return new HashMap<String, Object>(values);
		}
	}

	Map<String, Section> getCopyOfSections() {
		synchronized (sections) {
			return new HashMap<String, Section>(sections);
		}
	}

	/**
	 * Unlike createSection, this attaches a prebuilt child, replaces any child of the same name
	 * and marks no change.
	 */
	void addSection(Section section) {
		synchronized (sections) {
			sections.put(section.getName(), section);
		}
	}

}
