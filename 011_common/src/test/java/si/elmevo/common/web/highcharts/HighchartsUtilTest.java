/*
 * Checks that HighchartsUtil turns maps into the series and category JSON a chart reads.
 */
package si.elmevo.common.web.highcharts;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.jupiter.api.Test;

class HighchartsUtilTest {

	private final ObjectMapper mapper = new ObjectMapper();

	@Test
	void seriesAndPieSlicesAreWrittenAsJson() throws Exception {
		Map<Integer, Integer> sales = new LinkedHashMap<>();
		sales.put(1, 10);
		sales.put(2, 20);
		Map<Integer, Integer> costs = new LinkedHashMap<>();
		costs.put(1, 5);
		costs.put(2, 7);
		Map<String, Map<Integer, Integer>> data = new LinkedHashMap<>();
		data.put("sales", sales);
		data.put("costs", costs);

		// Each outer key becomes a series name and its inner values that series' data, in map
		// order; the inner keys pass through the function to become categories, so 1 and 2 become
		// "Q1" and "Q2".
		HighchartsData chart = HighchartsUtil.generateHighchartsData(data, i -> "Q" + i);
		// Comparing parsed trees ignores spacing and field order, while the categories are checked
		// as exact text.
		assertEquals(mapper.readTree("[{\"name\":\"sales\",\"data\":[10,20]},{\"name\":\"costs\",\"data\":[5,7]}]"),
				mapper.readTree(chart.getDataJson()));
		assertEquals("[\"Q1\",\"Q2\"]", chart.getCategoriesJson());

		Map<String, Integer> shares = new LinkedHashMap<>();
		shares.put("a", 3);
		shares.put("b", 4);
		HighchartsData pie = HighchartsUtil.generateHighchartsPieData(shares, new IndexStringFormatter());
		assertEquals(mapper.readTree("[{\"name\":\"\",\"data\":[{\"name\":\"a\",\"y\":3},{\"name\":\"b\",\"y\":4}]}]"),
				mapper.readTree(pie.getDataJson()));
		assertEquals("[]", pie.getCategoriesJson());
	}
}
