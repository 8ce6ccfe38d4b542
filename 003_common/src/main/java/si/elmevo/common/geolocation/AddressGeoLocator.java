/*
 * Contract for turning an Address into geographic coordinates.
 */
package si.elmevo.common.geolocation;

public interface AddressGeoLocator {

	GeoCoordinates findGeoCoordinates(Address address);

}
