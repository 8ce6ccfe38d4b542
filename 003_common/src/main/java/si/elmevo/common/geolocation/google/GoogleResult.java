/*
 * The nested classes mirror the path results[].geometry.location.lat/lng with getters and setters,
 * so a JSON mapper can fill them by property name; other members of the answer are not modeled and
 * are not kept.
 */
package si.elmevo.common.geolocation.google;

import java.util.List;

/**
 * The part of the geocoding service's JSON answer that the locator reads:
 * {@code results[].geometry.location.lat/lng}.
 */
public class GoogleResult {

	/**
	 * Stays null if the JSON has no results member, so readers must check for null as well as for
	 * an empty list.
	 */
	private List<Result> results;

	public List<Result> getResults() {
		return results;
	}

	public void setResults(List<Result> results) {
		this.results = results;
	}

	public static class Result {

		private Geometry geometry;

		public Geometry getGeometry() {
			return geometry;
		}

		public void setGeometry(Geometry geometry) {
			this.geometry = geometry;
		}
	}

	public static class Geometry {

		private Location location;

		public Location getLocation() {
			return location;
		}

		public void setLocation(Location location) {
			this.location = location;
		}
	}

	public static class Location {

		/**
		 * Primitive doubles, so a missing lat or lng reads as 0.0 rather than null.
		 */
		private double lat;
		private double lng;

		public double getLat() {
			return lat;
		}

		public void setLat(double lat) {
			this.lat = lat;
		}

		public double getLng() {
			return lng;
		}

		public void setLng(double lng) {
			this.lng = lng;
		}
	}

}
