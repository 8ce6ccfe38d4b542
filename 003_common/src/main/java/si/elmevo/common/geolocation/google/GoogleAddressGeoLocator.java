/*
 * Geocodes an address over HTTP. It builds a one-line text address and sends it with the API key
 * to a JSON geocoding endpoint, which is the Google Maps one by default. The response is parsed
 * into GoogleResult, and the first result's latitude and longitude are returned. Any failure is
 * logged and yields null, so callers must handle a null result.
 */
package si.elmevo.common.geolocation.google;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import si.elmevo.common.geolocation.Address;
import si.elmevo.common.geolocation.AddressGeoLocator;
import si.elmevo.common.geolocation.GeoCoordinates;

public class GoogleAddressGeoLocator implements AddressGeoLocator {

	private static final Logger log = LoggerFactory.getLogger(GoogleAddressGeoLocator.class);

	/**
	 * Default endpoint; setServiceAddress replaces it, and the query string is appended to it.
	 */
	private String serviceAddress = "https://maps.googleapis.com/maps/api/geocode/json";
	/**
	 * Sent URL-encoded as the key query parameter of every request.
	 */
	private String apiKey = null;

	public void setServiceAddress(String serviceAddress) {
		this.serviceAddress = serviceAddress;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	@Override
	public GeoCoordinates findGeoCoordinates(Address address) {
		HttpURLConnection connection = null;
		try {
			// Gives text such as "Main 5, 1000 Town"; a null postal code throws here and ends in a
			// null result.
			String fullAddress = address.getStreet() + " " + address.getStreetNumber() + ", "
					+ address.getPostalCode().toString() + " " + address.getPostName();
			URL url = new URL(serviceAddress + "?address="
					+ URLEncoder.encode(fullAddress, "UTF-8") + "&sensor=false&key=" + URLEncoder.encode(apiKey, "UTF-8"));
			connection = (HttpURLConnection) url.openConnection();
			connection.connect();

			int responseCode = connection.getResponseCode();
			String responseMessage = connection.getResponseMessage();
			if (log.isTraceEnabled()) {
				log.trace("Response status {}: {}", responseCode, responseMessage);
			}
			// Any status other than 200 is thrown and handled by the catch below, so the method
			// returns null.
			if (responseCode != HttpURLConnection.HTTP_OK) {
				throw new RuntimeException("Invalid server response " + responseCode + ": " + responseMessage);
			}
			InputStream responseStream = connection.getInputStream();

			ObjectMapper mapper = new ObjectMapper();
			// Fields in the JSON that GoogleResult does not declare are ignored rather than
			// failing the parse.
			mapper.disable(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES);
			GoogleResult result = mapper.readValue(responseStream, GoogleResult.class);
			if (log.isTraceEnabled()) {
				log.trace("Result data: {}", result);
			}
			connection.disconnect();

			// No match counts as a failure and returns null; with several matches the first is
			// used.
			if (result.getResults().isEmpty()) {
				throw new RuntimeException("Search for coordinates returned no results");
			} else if (result.getResults().size() > 1) {
				log.warn("Search for coordinates returned multiple results. Using first one");
			}

			GeoCoordinates geoCoordinates = new GeoCoordinates();
			geoCoordinates.setLatitude(result.getResults().get(0).getGeometry().getLocation().getLat());
			geoCoordinates.setLongitude(result.getResults().get(0).getGeometry().getLocation().getLng());

			return geoCoordinates;
		} catch (Exception ex) {
			try {
				// The connection is still null if the failure came before it was opened; the inner
				// catch absorbs that case.
				connection.disconnect();
			} catch (Exception e) {
				// ignore
			}
			log.error("Error while fetching geo locations", ex);
		}
		return null;
	}

}
