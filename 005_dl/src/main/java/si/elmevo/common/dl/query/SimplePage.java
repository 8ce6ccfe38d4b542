/*
 * Builds a Page whose filter comes from an example object, wrapped in an ExampleFilter.
 */
package si.elmevo.common.dl.query;

import java.io.Serializable;

public class SimplePage<T> extends Page<T> implements Serializable {
	private static final long serialVersionUID = 6168345733619078916L;

	public SimplePage() {
	}

	public SimplePage(T example) {
		setExample(example);
	}

	public SimplePage(ExampleFilter<T> example) {
		setFilter(example);
	}

	/**
	 * Replaces any filter already set.
	 */
	public void setExample(T example) {
		setFilter(new ExampleFilter<T>(example));
	}
}
