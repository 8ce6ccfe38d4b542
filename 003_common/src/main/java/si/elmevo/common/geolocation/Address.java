/*
 * Mutable postal address made of street, street number, postal code and post name; every field
 * stays null until its setter is called.
 */
package si.elmevo.common.geolocation;

/**
 * Postal address to locate.
 */
public class Address {

	private String street;
	private String streetNumber;
	/**
	 * Integer rather than int, so an unset postal code is null instead of 0.
	 */
	private Integer postalCode;
	private String postName;

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getStreetNumber() {
		return streetNumber;
	}

	public void setStreetNumber(String streetNumber) {
		this.streetNumber = streetNumber;
	}

	public Integer getPostalCode() {
		return postalCode;
	}

	public void setPostalCode(Integer postalCode) {
		this.postalCode = postalCode;
	}

	public String getPostName() {
		return postName;
	}

	public void setPostName(String postName) {
		this.postName = postName;
	}

}
