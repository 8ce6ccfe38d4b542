package si.elmevo.common.web.highcharts;

import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Highcharts
 */
public class HighchartsUtil {
	/**
	 * Build Highcharts compatible data from input
	 * 
	 * @param data information with data, series is defined by first level keys, index is defined by second level keys, each index
	 *            for a serie should be defined
	 * @param indexFormatter format serie name, could be as simple as toString()
	 * @return data in javascript format
	 * @throws Exception
	 */
	public static <T, K> HighchartsData generateHighchartsData(Map<String, Map<T, K>> data, IndexFormatter<T> indexFormatter) throws Exception {
		// Categories keep first-seen order and drop duplicates, while each series keeps every
		// value, so series are only aligned with categories when every series has the same keys in
		// the same order.
		Set<String> categories = new LinkedHashSet<String>();
		List<ChartData<K>> chartDatas = new LinkedList<ChartData<K>>();

		for (Map.Entry<String, Map<T, K>> reportEntry : data.entrySet()) {
			// One series per first-level key, in the outer map's iteration order.
			ChartData<K> chartData = new ChartData<K>(reportEntry.getKey(), new LinkedList<K>());
			chartDatas.add(chartData);

			for (Map.Entry<T, K> dataEntry : reportEntry.getValue().entrySet()) {
				String indexText = indexFormatter.formatIndex(dataEntry.getKey());
				categories.add(indexText);
				chartData.getData().add(dataEntry.getValue());
			}
		}

		// write in JSON format
		ObjectMapper mapper = new ObjectMapper();
		String dataJson = mapper.writeValueAsString(chartDatas);
		String categoriesJson = mapper.writeValueAsString(categories);

		return new HighchartsData(dataJson, categoriesJson);
	}

	/**
	 * Build Highcharts compatible data from input
	 * 
	 * @param data data
	 * @param indexFormatter format index (serie name)
	 * @return data in javascript format
	 * @throws Exception
	 */
	public static <T, K> HighchartsData generateHighchartsPieData(Map<T, K> data, IndexFormatter<T> indexFormatter) throws Exception {
		List<ChartData<PieData<K>>> chartDatas = new LinkedList<ChartData<PieData<K>>>();
		// A pie chart is a single series with an empty name; each entry becomes one named slice.
		ChartData<PieData<K>> chartData = new ChartData<PieData<K>>("", new LinkedList<PieData<K>>());
		chartDatas.add(chartData);

		for (Map.Entry<T, K> dataEntry : data.entrySet()) {
			String indexText = indexFormatter.formatIndex(dataEntry.getKey());
			chartData.getData().add(new PieData<K>(indexText, dataEntry.getValue()));
		}

		// write in JSON format
		ObjectMapper mapper = new ObjectMapper();
		String dataJson = mapper.writeValueAsString(chartDatas);

		// Pie charts use no x-axis categories, so an empty JSON array is passed instead of null.
		return new HighchartsData(dataJson, "[]");
	}
}
