/*
 * Serializable holder for two JSON strings that are already serialized, one with series data and
 * one with category labels. It does no parsing or checking and hands them on unchanged.
 */
package si.elmevo.common.web.highcharts;

import java.io.Serializable;

public class HighchartsData implements Serializable {
	private static final long serialVersionUID = 8419456641926955064L;

	private String dataJson;
	private String categoriesJson;
	
	/**
	 * The no-arg constructor leaves both strings null until the setters fill them, and toString
	 * then prints null for each.
	 */
	public HighchartsData() {
	}
	
	/**
	 * @param dataJson data in JSON format
	 * @param categoriesJson categories (x axis data) in JSON format
	 */
	public HighchartsData(String dataJson, String categoriesJson) {
		this.dataJson = dataJson;
		this.categoriesJson = categoriesJson;
	}

	public String getDataJson() {
		return dataJson;
	}
	
	public void setDataJson(String dataJson) {
		this.dataJson = dataJson;
	}
	
	public String getCategoriesJson() {
		return categoriesJson;
	}
	
	public void setCategoriesJson(String categoriesJson) {
		this.categoriesJson = categoriesJson;
	}

	@Override
	public String toString() {
		return "HighchartsData [dataJson=" + dataJson + ", categoriesJson=" + categoriesJson + "]";
	}
}
