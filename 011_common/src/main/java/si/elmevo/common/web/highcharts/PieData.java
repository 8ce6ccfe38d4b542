package si.elmevo.common.web.highcharts;

/**
 * One pie slice as Highcharts reads it: {"name": ..., "y": ...}.
 */
public class PieData<K> {
	private String name;
	private K y;

	public PieData(String name, K y) {
		this.name = name;
		this.y = y;
	}

	public String getName() {
		return name;
	}

	/**
	 * Jackson names this property y, the key Highcharts reads as the slice size.
	 */
	public K getY() {
		return y;
	}
}
