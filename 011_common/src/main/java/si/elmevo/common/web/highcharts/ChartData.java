package si.elmevo.common.web.highcharts;

import java.util.List;

/**
 * One Highcharts series as Jackson writes it: {"name": ..., "data": [...]}.
 */
public class ChartData<K> {
	private String name;
	/**
	 * Jackson takes the JSON keys from the getter names, so renaming a getter changes what
	 * Highcharts receives.
	 */
	private List<K> data;

	public ChartData(String name, List<K> data) {
		this.name = name;
		this.data = data;
	}

	public String getName() {
		return name;
	}

	public List<K> getData() {
		return data;
	}
}
