/*
 * Identity formatter that uses each String index unchanged as its label.
 */
package si.elmevo.common.web.highcharts;

public class IndexStringFormatter implements IndexFormatter<String> {
	@Override
	public String formatIndex(String t) {
		return t;
	}
}
