/*
 * Points GoogleAddressGeoLocator at a GeocodingStub service on the local machine, with a test key.
 * A known address must give its coordinates and an unknown one null. try-with-resources closes the
 * service after both lookups.
 */
package si.elmevo.common.geolocation.google;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import si.elmevo.common.geolocation.Address;
import si.elmevo.common.geolocation.GeoCoordinates;
import si.elmevo.stubs.geocoding.GeocodingStub;

/** Against the geocoding stand-in of stubs/ on 127.0.0.1. */
class GoogleAddressGeoLocatorTest {

	@Test
	void findsKnownAddressesOnly() throws Exception {
		try (GeocodingStub service = new GeocodingStub()) {
			GoogleAddressGeoLocator locator = new GoogleAddressGeoLocator();
			locator.setServiceAddress(service.getAddress());
			locator.setApiKey("test-key");

			GeoCoordinates coordinates = locator.findGeoCoordinates(address("Slovenska cesta", "1", 1000, "Ljubljana"));
			// assertEquals on doubles has no tolerance here, so the coordinates must come back
			// exactly as the service returns them.
			assertEquals(46.0514, coordinates.getLatitude());
			assertEquals(14.5060, coordinates.getLongitude());

			// An address the service does not know gives null, not an exception.
			assertNull(locator.findGeoCoordinates(address("Nobena ulica", "99", 9999, "Nikjer")));
		}
	}

	/**
	 * Sets only street, street number, postal code and post name; the other Address fields stay
	 * unset.
	 */
	private static Address address(String street, String streetNumber, int postalCode, String postName) {
		Address address = new Address();
		address.setStreet(street);
		address.setStreetNumber(streetNumber);
		address.setPostalCode(postalCode);
		address.setPostName(postName);
		return address;
	}
}
